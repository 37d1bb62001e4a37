/*
 * Robolectric tests of the purchase dialog's other states. They cover its window, showing after
 * the host has saved state, payment failure with and without a billing result, the offer, a
 * purchase waiting on the network, and one whose acknowledgement is pending. Each test shows a
 * dialog through ExampleHostActivity and drives it with clicks that idle the main looper. It then
 * checks the callbacks the host recorded, the views, and whether the dialog was dismissed. The
 * static show, tap, click and purchase helpers are shared with the other test classes.
 */
package com.evrorex.level;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.newstand.utils.SharedPreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.Collections;

/** Failure, offer, no network, acknowledgement pending, showing. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest
{
    private ExampleHostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(ExampleHostActivity.class);
    }

    static CustomAlertDialog show(ExampleHostActivity host, CustomAlertDialog dialog) {
        host.showPurchaseDialog(dialog);
        // Showing commits a fragment transaction that runs later on the main looper. Idling runs
        // it, so getView and getDialog are set when the helper returns.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    private CustomAlertDialog show(CustomAlertDialog dialog) {
        return show(host, dialog);
    }

    static void tap(View view) {
        view.performClick();
        // Idling after the click runs whatever the click posted to the main looper, such as a
        // dismissal or a toast.
        shadowOf(getMainLooper()).idle();
    }

    static void click(CustomAlertDialog dialog, int id) {
        tap(dialog.getView().findViewById(id));
    }

    static Purchase purchase(String orderId, int jsonPurchaseState) throws Exception {
        // Only orderId and purchaseState are set, and the host records purchases by the orderId
        // that getOrderId reads back.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"purchaseState\":" + jsonPurchaseState + "}", "signature");
    }

    private void setNetworkWorking(boolean working) {
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // INTERNET is always added, so working and not working differ only in VALIDATED, the last
        // capability isActiveNetworkConnectedAndWorking checks.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (working) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Installs these capabilities for the current active network, so the next
        // getNetworkCapabilities call for it returns them.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void showFillsTheWidthAndIgnoresTouchesOutside() {
        CustomAlertDialog dialog = show(new CustomAlertDialog(false, host));
        WindowManager.LayoutParams params = dialog.getDialog().getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
        // The dialog must not close when the user touches outside it.
        assertFalse(shadowOf(dialog.getDialog()).isCancelableOnTouchOutside());
    }

    @Test
    public void showAfterTheHostSavedItsStateStillAddsTheDialog() {
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // After pause, stop and saveInstanceState, a plain commit throws IllegalStateException.
        // This test expects the dialog to be added anyway.
        controller.pause().stop().saveInstanceState(new Bundle());
        controller.get().showPurchaseDialog(new CustomAlertDialog(false, controller.get()));
        shadowOf(getMainLooper()).idle();
        // "purchase" is the tag that showPurchaseDialog passes.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("purchase"));
    }

    @Test
    public void failureWithABillingResultOffersRetry() {
        // With a BillingResult whose code is ERROR, Retry reaches the host's retryPayment and
        // dismisses the dialog.
        BillingResult error = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
        CustomAlertDialog dialog = show(new CustomAlertDialog(error, "sku", "inapp", false, host));
        assertEquals(host.getString(R.string.payment_failure), ((TextView) dialog.getView().findViewById(R.id.failureText)).getText().toString());
        click(dialog, R.id.btnRetry);
        assertEquals(Collections.singletonList("retryPayment"), host.calls);
        assertNull(dialog.getDialog());
    }

    @Test
    public void failureWithoutABillingResultOnlyAsksToTryAgain() {
        CustomAlertDialog dialog = show(new CustomAlertDialog(false, host));
        // With no BillingResult there is no Retry button, and closing reaches no host callback.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.btnRetry).getVisibility());
        assertEquals(host.getString(R.string.payment_tryagain), ((TextView) dialog.getView().findViewById(R.id.failureText)).getText().toString());
        click(dialog, R.id.close);
        assertNull(dialog.getDialog());
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void offerShowsThePricesClearsTheFlagAndShowsThePlaceholder() {
        // commit writes synchronously, so the flag is in place before the dialog is built.
        host.getSharedPreferences(SharedPreferenceUtility.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("show_offer_popup", true).commit();
        // The third argument picks the variant. As the end of the test checks, 0 shows the pay-via
        // line and 1 hides it.
        CustomAlertDialog dialog = show(new CustomAlertDialog("Mag", true, 0, host));
        View view = dialog.getView();
        assertEquals("Get a 1-year " + host.getString(R.string.app_name) + " Subscription", ((TextView) view.findViewById(R.id.txtOffer)).getText().toString());
        assertEquals("\u20b93900", ((TextView) view.findViewById(R.id.txtOldPrice)).getText().toString());
        assertEquals("\u20b93000", ((TextView) view.findViewById(R.id.txtNewPrice)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtPayVia).getVisibility());
        // A default of true makes this fail if the key were removed, so it checks that the flag
        // was written as false.
        assertFalse(host.getSharedPreferences(SharedPreferenceUtility.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean("show_offer_popup", true));
        ImageView logo = view.findViewById(R.id.imgMagzLogo);
        // getCreatedFromResId tells which drawable resource the logo came from. thumb_image is
        // expected here, where no latest_issue_thumb preference was set.
        assertEquals(R.drawable.thumb_image, shadowOf(logo.getDrawable()).getCreatedFromResId());

        CustomAlertDialog other = show(new CustomAlertDialog("Mag", true, 1, host));
        assertEquals(View.GONE, other.getView().findViewById(R.id.txtPayVia).getVisibility());
    }

    @Test
    public void noNetworkStaysOpenUntilTheNetworkWorks() throws Exception {
        // With INTERNET but not VALIDATED, Retry neither reaches the host nor dismisses the
        // dialog.
        setNetworkWorking(false);
        CustomAlertDialog dialog = show(new CustomAlertDialog(purchase("GPA.1", 1), false, true, host));
        click(dialog, R.id.btnRetry);
        assertTrue(host.calls.isEmpty());
        assertNotNull(dialog.getDialog());

        // Once the network validates, Retry on the same dialog hands the purchase to
        // onInternetConnected, which the host records by order ID.
        setNetworkWorking(true);
        click(dialog, R.id.btnRetry);
        assertEquals(Collections.singletonList("onInternetConnected GPA.1"), host.calls);
        assertNull(dialog.getDialog());
    }

    @Test
    public void acknowledgementPendingReportsTheNetworkStateAndCloses() throws Exception {
        setNetworkWorking(false);
        // With the network down, Close reports onInternetNotConnected for GPA.2. With it up, Retry
        // reports onInternetConnected for GPA.3. Both calls are checked together at the end.
        CustomAlertDialog down = show(new CustomAlertDialog(false, host, true, purchase("GPA.2", 1)));
        click(down, R.id.close);
        assertNull(down.getDialog());

        setNetworkWorking(true);
        CustomAlertDialog up = show(new CustomAlertDialog(false, host, true, purchase("GPA.3", 1)));
        click(up, R.id.btnRetry);
        assertNull(up.getDialog());
        assertEquals(Arrays.asList("onInternetNotConnected GPA.2", "onInternetConnected GPA.3"), host.calls);
    }
}
