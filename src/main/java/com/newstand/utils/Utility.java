/*
 * Static helpers: a network check that asks ConnectivityManager, and formEncode, which builds the
 * query strings and POST bodies that the backend tasks send.
 */
package com.newstand.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utility
{
    /**
     * True when the active network is connected and the system has validated that it reaches the
     * internet. It only asks ConnectivityManager, so it is safe on the main thread.
     */
    public static boolean isActiveNetworkConnectedAndWorking(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // This NetworkInfo check runs first, so when there is no active network, getActiveNetwork
        // is never asked.
        if (info == null || !info.isConnected()) return false;
        // VALIDATED is set only after the system's own probe has reached the internet. A network
        // with INTERNET alone, such as one held at a sign-in page, therefore gives false.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Form-encodes name, value, name, value, …; a null value is sent empty.
     */
    public static String formEncode(String... namesAndValues) {
        StringBuilder sb = new StringBuilder();
        try {
            // Arguments are read two at a time, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (i > 0) sb.append('&');
                String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
                // Only values are encoded; names go out as written. For example, ("reason", "Other
                // reason", "sku", null) gives reason=Other+reason&sku=.
                sb.append(namesAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this is not expected. Wrapping it
            // keeps the checked exception out of callers.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
