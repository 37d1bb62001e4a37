/*
 * Shows the dialog for a purchase whose JSON purchaseState is 4 and lets five seconds pass. The
 * first test checks the countdown, the text shown when it ends, and that tapping the mail text
 * opens a chooser for an email about the order. The tap is built from two raw MotionEvents aimed
 * at a character on the mail text's first line. The second test closes the dialog early and lets
 * the rest of the countdown pass.
 */
package com.evrorex.level;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** The pending payment's countdown, then its mail link. */
@RunWith(RobolectricTestRunner.class)
public class PendingPaymentTest
{
    private ExampleHostActivity host;
    private CustomAlertDialog dialog;

    @Before
    public void showThePendingPaymentForFiveSeconds() throws Exception {
        host = Robolectric.setupActivity(ExampleHostActivity.class);
        // A null billing result with a one-purchase list; GPA.7 is the order ID the mail body must
        // carry.
        dialog = new CustomAlertDialog(null, Collections.singletonList(DialogJobsTest.purchase("GPA.7", 4)), false, host);
        host.showPurchaseDialog(dialog);
        // Five seconds in, the test expects 0:25 left, so the countdown spans thirty seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share the same times and a metaState of 0; only the action and the point
        // change between the two events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void countsDownThenMailsTheOrderToTheTappedAddress() {
        View view = dialog.getView();
        assertEquals("0:25", ((TextView) view.findViewById(R.id.countdownText)).getText().toString());
        // The progress bar tracks the remaining seconds, 25 at this point.
        assertEquals(25, ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress());

        // 26 more seconds goes past the remaining 25, so the countdown has ended and its layout is
        // hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(View.GONE, view.findViewById(R.id.timerLayout).getVisibility());
        assertEquals(host.getString(R.string.payment_pending), ((TextView) view.findViewById(R.id.txtPaymentState)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.txtPendingDesc)).getText().toString().contains("Order ID-GPA.7 is pending."));

        TextView mail = view.findViewById(R.id.txtPendingMail);
        Layout layout = mail.getLayout();
        // x lands at character offset 2 and y at the middle of the first line, where the test
        // expects the mail link. Padding is added because the touch is in view coordinates and the
        // layout's are not.
        float x = mail.getTotalPaddingLeft() + layout.getPrimaryHorizontal(2);
        float y = mail.getTotalPaddingTop() + layout.getLineBottom(0) / 2f;
        touch(mail, MotionEvent.ACTION_DOWN, x, y);
        // A quick down then up counts as a single tap. Idling afterwards runs whatever the tap
        // posted.
        touch(mail, MotionEvent.ACTION_UP, x, y);
        shadowOf(getMainLooper()).idle();

        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mailIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mailIntent.getAction());
        assertArrayEquals(new String[]{host.getString(R.string.pending_mail)}, mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(host.getString(R.string.app_name) + " Android application", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mailIntent.getStringExtra(Intent.EXTRA_TEXT);
        // No user row is written in this test, and the body is expected to show Guest as the
        // email.
        assertTrue(body, body.contains("OrderId:GPA.7\n") && body.contains("Email: Guest\n"));
        // Opening the mail chooser also dismisses the dialog.
        assertNull(dialog.getDialog());
    }

    @Test
    public void closingBeforeTheCountdownEndsStopsIt() {
        dialog.dismiss();
        // Thirty more seconds runs past where the countdown would end. The test passes only if
        // nothing still scheduled fails against the dismissed dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(dialog.getDialog());
    }
}
