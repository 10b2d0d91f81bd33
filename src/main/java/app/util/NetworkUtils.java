/*
 * Checks connectivity through ConnectivityManager.getActiveNetworkInfo. isOnline and
 * isNetworkAvailable only delegate to isConnected, so all three always agree.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The screens call the same check
 * isConnected, isOnline or isNetworkAvailable.
 */
public final class NetworkUtils {

    /** Marks a Lazy value that is not computed yet. */
    public static final NetworkUtils UNINITIALIZED = new NetworkUtils();

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and the absence of an active network both end in false rather than a
        // NullPointerException.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }
}
