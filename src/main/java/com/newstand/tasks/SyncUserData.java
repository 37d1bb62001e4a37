/*
 * Each call starts one fetch on a new thread. The thread reads the stored user ID from DbHelper,
 * asks the backend for that user's purchases of the given magazine and type, parses the answer as
 * a JSON array and stores each product through insertPurchase. Only after every row is stored does
 * it post the type's success callback to the main looper, so listeners run on the UI thread and
 * can read the stored rows. dbHelper must already be open.
 */
package com.newstand.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrorex.level.R;
import com.newstand.db.DbHelper;
import com.newstand.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stored user's purchases of one magazine from the backend's "purchases", stores them
 * through DbHelper, then reports success on the main thread. A failed fetch reports nothing.
 */
public class SyncUserData
{
    public interface ISyncUserPurchase {
        void onSingleIssueSyncSuccess();
        void onSubscriptionSyncSuccess();
    }

    private final String baseUrl, magazineId;
    private final ISyncUserPurchase listener;
    private final DbHelper dbHelper;

    /**
     * isSubscription is the caller's choice of sync, which it starts with the matching method.
     */
    public SyncUserData(Context context, ISyncUserPurchase listener, DbHelper dbHelper, String magazineId, boolean isSubscription) {
        // Read now, on the caller's thread, so the worker thread never needs the Context.
        this.baseUrl = context.getString(R.string.backend_url);
        this.listener = listener;
        this.dbHelper = dbHelper;
        this.magazineId = magazineId;
    }

    public void starSyncingSubscriptions() {
        // The type string goes both into the request and into the stored rows, so subscriptions
        // are stored with type "subscription".
        sync("subscription", listener::onSubscriptionSyncSuccess);
    }

    public void starSyncingSingleIssue() {
        sync("issue", listener::onSingleIssueSyncSuccess);
    }

    private void sync(String type, Runnable onSuccess) {
        new Thread(() -> {
            // With no stored user the ID is empty, and the request is sent with user=.
            String userId = dbHelper.getUserDetails().getUserID();
            try {
                // For example, user u1001, magazine 2643 and type issue give backend_url followed
                // by purchases?user=u1001&magazine=2643&type=issue.
                URL url = new URL(baseUrl + "purchases?" + Utility.formEncode("user", userId, "magazine", magazineId, "type", type));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    // readLine drops line breaks, which the JSON parser does not need.
                    for (String line; (line = reader.readLine()) != null; ) body.append(line);
                }
                JSONArray purchases = new JSONArray(body.toString());
                for (int i = 0; i < purchases.length(); i++) {
                    // Each element must be an object with a "product" field. A missing field
                    // throws JSONException, which skips the callback, but rows already inserted
                    // stay.
                    dbHelper.insertPurchase(userId, magazineId, type, purchases.getJSONObject(i).getString("product"));
                }
            } catch (IOException | JSONException e) {
                Log.e("SyncUserData", "Syncing " + type + " purchases failed", e);
                // Returning here is what keeps the success callback from being posted.
                return;
            }
            // The Handler is built on the main looper because this worker thread has no looper of
            // its own.
            new Handler(Looper.getMainLooper()).post(onSuccess);
        }).start();
    }
}
