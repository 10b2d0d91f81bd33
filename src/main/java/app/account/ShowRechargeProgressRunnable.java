/*
 * Builds and shows a non-cancelable, MyDialogTheme-styled progress dialog for a recharge. The
 * dialog is kept in the static HomeFragment.progressDialog so the code finishing the recharge can
 * dismiss it.
 */
package app.account;

import android.app.ProgressDialog;

import androidx.appcompat.view.ContextThemeWrapper;

import mit2.mit2canalp.R;

public final class ShowRechargeProgressRunnable implements Runnable {
    public ShowRechargeProgressRunnable() {
    }

    @Override
    public final void run() {
        // A new dialog overwrites any previous reference each run, and rootView must be attached
        // before this runs.
        HomeFragment.progressDialog = new ProgressDialog(new ContextThemeWrapper(HomeFragment.rootView.getContext(), R.style.MyDialogTheme));
        HomeFragment.progressDialog.setCancelable(false);
        // The title is the app_recharge string with a fixed suffix appended after a space.
        HomeFragment.progressDialog.setTitle(HomeFragment.rootView.getContext().getString(R.string.app_recharge) + " CAMTEL");
        HomeFragment.progressDialog.setMessage(HomeFragment.rootView.getContext().getString(R.string.app_patienter));
        HomeFragment.progressDialog.show();
    }
}
