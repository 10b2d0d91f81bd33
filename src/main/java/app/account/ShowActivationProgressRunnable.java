/*
 * Creates, themes with MyDialogTheme and shows a progress dialog titled app_activation with the
 * app_patienter message. It is stored in the static HomeFragment.progressDialog so other code can
 * later dismiss it.
 */
package app.account;

import android.app.ProgressDialog;

import androidx.appcompat.view.ContextThemeWrapper;

import mit2.mit2canalp.R;

public final class ShowActivationProgressRunnable implements Runnable {
    public ShowActivationProgressRunnable() {
    }

    @Override
    public final void run() {
        // Each run replaces the stored reference with a new dialog. Showing a dialog must happen
        // on the main thread, and HomeFragment.rootView must already be set.
        HomeFragment.progressDialog = new ProgressDialog(new ContextThemeWrapper(HomeFragment.rootView.getContext(), R.style.MyDialogTheme));
        // Non-cancelable: the back key does not close it, only an explicit dismiss does.
        HomeFragment.progressDialog.setCancelable(false);
        HomeFragment.progressDialog.setTitle(HomeFragment.rootView.getContext().getString(R.string.app_activation));
        HomeFragment.progressDialog.setMessage(HomeFragment.rootView.getContext().getString(R.string.app_patienter));
        HomeFragment.progressDialog.show();
    }
}
