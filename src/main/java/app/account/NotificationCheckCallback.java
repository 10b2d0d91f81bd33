/*
 * An "Ok" reply stores its multimedia list and a starting index in HomeFragment statics, then
 * posts ShowReplyDialogRunnable to the main thread. Anything else, a network failure included,
 * clears HomeFragment.isChecking and calls checkSubscriptionAsync.
 */
package app.account;

import android.os.Handler;
import android.os.Looper;

import app.decoder.AppVersionInfo;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the multimedia list request for HomeFragment.
 */
public final class NotificationCheckCallback implements Callback<AppVersionInfo> {
    public NotificationCheckCallback() {
    }

    @Override
    public final void onFailure(Call<AppVersionInfo> apiCall, Throwable t) {
        // Clears isChecking before retrying through checkSubscriptionAsync. The same happens for a
        // missing body or a non-"Ok" state.
        HomeFragment.isChecking = Boolean.FALSE;
        HomeFragment.checkSubscriptionAsync();
    }

    @Override
    public final void onResponse(Call<AppVersionInfo> apiCall, Response<AppVersionInfo> apiResponse) {
        AppVersionInfo appVersionInfo = apiResponse.body();
        if (appVersionInfo == null || !appVersionInfo.getState().equals("Ok")) {
            HomeFragment.isChecking = Boolean.FALSE;
            HomeFragment.checkSubscriptionAsync();
        } else {
            // getMultimedias must not return null, since the next line calls size() on the result.
            HomeFragment.bannerList = appVersionInfo.getMultimedias();
            // The index starts at the list size, one past the last element.
            HomeFragment.bannerIndex = HomeFragment.bannerList.size();
            // Posted to the main looper so the dialog is built on the UI thread.
            new Handler(Looper.getMainLooper()).post(new ShowReplyDialogRunnable());
        }
    }
}
