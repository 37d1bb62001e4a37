/*
 * Robolectric tests of the dialog paths that talk to the backend. In one, starting to read after a
 * subscription syncs purchases into DbHelper's database. In the others, the cancel dialog's
 * reasons are checked and posted. Once per class, setUp starts a backend process from
 * stubs/BackendStub.java on the port of R.string.backend_url. It feeds that process a temporary
 * file of tab-separated purchases and waits for its socket; stopBackend kills it after the class.
 * Sent reasons are read back with a GET on the same reasons path.
 */
package com.evrorex.level;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evrorex.level.DialogJobsTest.click;
import static com.evrorex.level.DialogJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.newstand.db.DbHelper;
import com.newstand.utils.SharedPreferenceUtility;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Success and cancel reasons, against the backend stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest
{
    /**
     * Static so one process serves every test instance of the class.
     */
    private static Process backend;
    private static String backendUrl;
    private ExampleHostActivity host;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.setupActivity(ExampleHostActivity.class);
        // JUnit builds a fresh instance for each test, so this static null check is what keeps a
        // second process from starting.
        if (backend == null) {
            backendUrl = host.getString(R.string.backend_url);
            File purchases = File.createTempFile("purchases", ".tsv");
            purchases.deleteOnExit();
            // Columns are user, magazine, type and product. The rows for another magazine, another
            // type and another user let the first test show that just one row matches.
            Files.write(purchases.toPath(), String.join("\n",
                    "u1001\t2643\tsubscription\tsub_1year",
                    "u1001\t2643\tissue\tissue_march",
                    "u1001\t9999\tsubscription\tsub_other_magazine",
                    "u2002\t2643\tsubscription\tsub_other_user").getBytes(StandardCharsets.UTF_8));
            // The port is taken from backend_url, so the app's requests and the launched process
            // agree on it.
            String port = String.valueOf(Uri.parse(backendUrl).getPort());
            // The launcher under java.home runs the single source file directly, and inheritIO
            // sends the process's output to the test console.
            backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendStub.java", port, purchases.getPath())
                    .inheritIO().start();
            waitFor(() -> {
                // A connection succeeds only once the backend is listening, so this polls until it
                // is ready.
                try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null) backend.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 50 ms apart, for about 15 seconds. Each round idles the main
        // looper so callbacks that background threads posted there can run. The final check fails
        // the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private CustomAlertDialog show(CustomAlertDialog dialog) {
        return DialogJobsTest.show(host, dialog);
    }

    /**
     * A failed GET becomes an AssertionError, so a backend that cannot be reached fails the test
     * at once instead of being polled again.
     */
    private static String receivedReasons() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl + "reasons").openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startReadingStoresTheUsersSubscriptionsThenDismisses() throws Exception {
        // Opens the same database file the dialog's DbHelper uses and seeds the user row that the
        // sync reads.
        SQLiteDatabase db = new DbHelper(host).getWritableDatabase();
        db.execSQL("INSERT INTO user VALUES (?, ?, ?)", new Object[]{"u1001", "reader@example.com", "play"});
        CustomAlertDialog dialog = show(new CustomAlertDialog("Mag", "", true, host));
        assertTrue(((TextView) dialog.getView().findViewById(R.id.txtMagName)).getText().toString().contains("Mag subscription"));

        // The click starts a sync on a background thread. waitFor idles the main looper until the
        // callback posted there reaches the host.
        dialog.getView().findViewById(R.id.btnStartReading).performClick();
        waitFor(() -> !host.calls.isEmpty());
        // false is the isBackPressed value, which tells this path apart from closing.
        assertEquals(Collections.singletonList("onSubSyncCompleted false"), host.calls);
        assertNull(dialog.getDialog());
        List<String> stored = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT user_id, magazine_id, type, product_id FROM purchase", null)) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3));
            }
        }
        // Of the four seeded rows, only one matches user u1001, magazine 2643 and type
        // subscription.
        assertEquals(Collections.singletonList("u1001 2643 subscription sub_1year"), stored);
    }

    @Test
    public void closingTheIssueSuccessReportsABackPress() {
        CustomAlertDialog dialog = show(new CustomAlertDialog("Mag", "March 2026", true, host));
        assertTrue(((TextView) dialog.getView().findViewById(R.id.txtMagName)).getText().toString().contains("March 2026 issue"));
        click(dialog, R.id.close);
        // Checked right after the click, with no waitFor, so this callback and the dismissal need
        // only the main looper.
        assertEquals(Collections.singletonList("onIssueSyncCompleted true"), host.calls);
        assertNull(dialog.getDialog());
    }

    private static CustomAlertDialog cancelDialog(ExampleHostActivity host) {
        BillingResult canceled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
        // A USER_CANCELED result with SKU sub_1year and type subs. The sending test expects these
        // values in the posted body.
        return new CustomAlertDialog(canceled, "sub_1year", "subs", false, host);
    }

    private static CheckBox reason(CustomAlertDialog dialog, int position) {
        RecyclerView reasons = dialog.getView().findViewById(R.id.recyclerview_reasons);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here; the show helper idles the looper first.
        return (CheckBox) reasons.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void continueNeedsAReasonAndOtherNeedsText() {
        CustomAlertDialog dialog = show(cancelDialog(host));
        View continueButton = dialog.getView().findViewById(R.id.btn_continue);
        // Continue with no reason checked only shows the select_reason toast.
        tap(continueButton);
        assertEquals(host.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());

        EditText text = dialog.getView().findViewById(R.id.edit_text_reason);
        // Position 4 shows the free-text field. With that field empty, Continue asks for feedback.
        tap(reason(dialog, 4));
        assertEquals(View.VISIBLE, text.getVisibility());
        tap(continueButton);
        assertEquals(host.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());

        // Switching to another reason unchecks "Other" and hides its text field.
        tap(reason(dialog, 2));
        assertFalse(reason(dialog, 4).isChecked());
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void theFirstReasonIsSentAndAsksForTheOffer() throws Exception {
        CustomAlertDialog dialog = show(cancelDialog(host));
        tap(reason(dialog, 0));
        click(dialog, R.id.btn_continue);
        // The flag is set by the click itself, so it is checked before waiting for the post.
        assertTrue(host.getSharedPreferences(SharedPreferenceUtility.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("show_offer_popup", false));
        // Polls the backend's record of posted bodies. The text of reason 0 comes first,
        // form-encoded with + for spaces, then the purchase type and SKU; the androidId value is
        // not checked.
        waitFor(() -> receivedReasons().contains("reason=Preferred+payment+mode+unavailable&purchaseType=subs&sku=sub_1year&androidId="));

        // Advancing the looper clock by a second lets anything posted with up to that much delay
        // run, here the toast and the dismissal.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(host.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertNull(dialog.getDialog());
    }

    @Test
    public void closingRightAfterSendingAReasonEndsQuietly() {
        CustomAlertDialog dialog = show(cancelDialog(host));
        tap(reason(dialog, 1));
        click(dialog, R.id.btn_continue);
        // Close is clicked while the post may still be under way. The second of idling then passes
        // only if the pending steps cope with a dialog that is already gone.
        click(dialog, R.id.txt_close);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(dialog.getDialog());
    }
}
