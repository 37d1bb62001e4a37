/*
 * Builds a form-encoded body once, at construction, from the cancel reason, purchase type, SKU,
 * device ID and the user's details. execute then posts that body on a new thread and only logs the
 * outcome. Nothing is reported back to the caller, so a failed post shows up only in the log.
 */
package com.newstand.tasks;

import android.content.Context;
import android.util.Log;

import com.evrorex.level.R;
import com.newstand.model.UserDetails;
import com.newstand.utils.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends why a purchase was cancelled, with the user's details, to the backend's "reasons".
 */
public class PurchaseFailureSendReasonTask
{
    private final String body;

    public PurchaseFailureSendReasonTask(String reason, String purchaseType, String sku, String androidId, UserDetails userDetails) {
        // formEncode turns null values into empty ones, so a null store ID goes out as storeId=.
        body = Utility.formEncode("reason", reason, "purchaseType", purchaseType, "sku", sku, "androidId", androidId,
                "userId", userDetails.getUserID(), "email", userDetails.getUsrEmail(), "storeId", userDetails.getStoreID());
    }

    /**
     * Posts the reason on a background thread, to the backend that R.string.backend_url names.
     */
    public void execute(Context context) {
        // The URL is read here on the calling thread, so the new thread never touches the Context.
        // backend_url needs a trailing slash for "reasons" to be its own path segment.
        String url = context.getString(R.string.backend_url) + "reasons";
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    // Closing the stream ends the request body. getResponseCode then waits for the
                    // backend's answer.
                    out.write(body.getBytes("UTF-8"));
                }
                // Any answer other than 200, including other 2xx codes, is logged as an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("SendReason", "The backend answered " + connection.getResponseCode());
                }
                connection.disconnect();
            } catch (IOException e) {
                // An exception skips disconnect.
                Log.e("SendReason", "Sending the reason failed", e);
            }
        }).start();
    }
}
