/*
 * Test host that implements every ISyncPurchase callback by appending the callback's name and
 * argument to calls. A test can then assert the exact callbacks, and their order, with one list
 * equality. Purchases are recorded by order ID only.
 */
package com.evrorex.level;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: a host activity that shows the dialog and takes its callbacks. The tests
 * show the dialog from it and read the callbacks it noted.
 */
public class ExampleHostActivity extends FragmentActivity implements CustomAlertDialog.ISyncPurchase
{
    /**
     * Never cleared. Each test builds a new activity, so the list starts empty in every test.
     */
    public final List<String> calls = new ArrayList<>();

    public void showPurchaseDialog(CustomAlertDialog dialog) {
        // Tests find the dialog by this tag and idle the main looper to let the show take effect.
        dialog.show(getSupportFragmentManager(), "purchase");
    }

    @Override
    public void onSubSyncCompleted(boolean isBackPressed) {
        calls.add("onSubSyncCompleted " + isBackPressed);
    }

    @Override
    public void onIssueSyncCompleted(boolean isBackPressed) {
        calls.add("onIssueSyncCompleted " + isBackPressed);
    }

    @Override
    public void retryPayment() {
        calls.add("retryPayment");
    }

    @Override
    public void showOfferPopup(int position) {
        calls.add("showOfferPopup " + position);
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        calls.add("onInternetConnected " + purchase.getOrderId());
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        calls.add("onInternetNotConnected " + purchase.getOrderId());
    }
}
