package app.account;

import android.os.Handler;
import android.os.Looper;

import app.decoder.AppVersionInfo;
import m5.ApiCall;
import m5.ApiCallback;
import m5.ApiResponse;

/**
 * Handles the multimedia list request for HomeFragment.
 */
public final class BillCountCallback implements ApiCallback<AppVersionInfo> {
    public BillCountCallback() {
    }

    @Override
    public final void onFailure(ApiCall<AppVersionInfo> apiCall, Throwable t) {
        // Clears isChecking before retrying through checkSubscriptionAsync. The same happens for a
        // missing body or a non-"Ok" state.
        HomeFragment.isChecking = Boolean.FALSE;
        HomeFragment.checkSubscriptionAsync();
    }

    @Override
    public final void onResponse(ApiCall<AppVersionInfo> apiCall, ApiResponse<AppVersionInfo> apiResponse) {
        AppVersionInfo appVersionInfo = apiResponse.body;
        if (appVersionInfo == null || !appVersionInfo.getState().equals("Ok")) {
            HomeFragment.isChecking = Boolean.FALSE;
            HomeFragment.checkSubscriptionAsync();
        } else {
            HomeFragment.subscriptionList = appVersionInfo.getMultimedias();
            // The index starts at the list size, one past the last element.
            HomeFragment.subscriptionIndex = HomeFragment.subscriptionList.size();
            // Posted to the main looper so the dialog is built on the UI thread.
            new Handler(Looper.getMainLooper()).post(new BillRefreshRunnable());
        }
    }
}
