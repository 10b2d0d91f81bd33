/*
 * Handles the server's reply to the withdraw request queued by AchatListFragment.startWithdraw.
 * Every outcome closes the shared progress dialog if it is showing, clears processing and
 * withdrawing, and calls confirmPendingPayment so the next check can start. A reply with state
 * "Ok" then either replaces the screen with a new AchatListFragment or shows a toast; other states
 * show the server's message, and a null body or failed call shows a failure toast.
 */
package app.account;

import android.content.Context;

import app.decoder.PaymentResponse;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class WithdrawCallback implements retrofit2.Callback<PaymentResponse> {
    public final Context context;
    /**
     * The flag startWithdraw sent as "1" or "0"; true means the user chose yes in the confirmation
     * dialog.
     */
    public final Boolean withdrawAll;

    public WithdrawCallback(Context context, Boolean bool) {
        this.context = context;
        this.withdrawAll = bool;
    }

    @Override
    public final void onResponse(retrofit2.Call<PaymentResponse> apiCall, retrofit2.Response<PaymentResponse> apiResponse) {
        PaymentResponse paymentResponse = apiResponse.body();
        Boolean bool = Boolean.FALSE;
        if (paymentResponse != null) {
            if (paymentResponse.getState().equals("Ok")) {
                try {
                    if (AchatListFragment.progressDialog.isShowing()) {
                        AchatListFragment.progressDialog.dismiss();
                    }
                    // Both flags are cleared first, since the guard in confirmPendingPayment skips
                    // the check while either is set.
                    Boolean valueOf = Boolean.valueOf(bool.booleanValue());
                    AchatListFragment.processing = valueOf;
                    AchatListFragment.withdrawing = valueOf;
                    // The next check is started before the screen swap below, so it is queued
                    // whether or not the swap succeeds.
                    AchatListFragment.confirmPendingPayment(this.context);
                    // When withdrawAll is true, the list screen is rebuilt so its onResume shows the
                    // success dialog. When false, only a toast is shown.
                    if (this.withdrawAll.booleanValue()) {
                        AchatListFragment achatListFragment = new AchatListFragment();
                        // This is set before the transaction so the new fragment's onResume sees it. For
                        // example, id 42 gives "Ok|42".
                        AchatListFragment.resultStatus = "Ok|" + AchatListFragment.selectedAchat.id;

                        androidx.fragment.app.FragmentManager manager = AchatListFragment.fragmentManager;
                        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                        transaction.replace(R.id.fragment_container, achatListFragment, "my_fragment");
                        // commitAllowingStateLoss lets the replace go through even after the
                        // activity has saved its state, where commit would throw.
                        transaction.commitAllowingStateLoss();
                        return;
                    }
                    MainActivity.showToast(1, this.context, this.context.getString(R.string.app_annulation_suc));
                    return;
                } catch (Exception unused) {
                    if (AchatListFragment.progressDialog.isShowing()) {
                        AchatListFragment.progressDialog.dismiss();
                    }
                }
            } else {
                if (AchatListFragment.progressDialog.isShowing()) {
                    AchatListFragment.progressDialog.dismiss();
                }
                // The server's own message becomes the alert text.
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, this.context, this.context.getString(R.string.echec), paymentResponse.getMsg());
            }
        } else {
            if (AchatListFragment.progressDialog.isShowing()) {
                AchatListFragment.progressDialog.dismiss();
            }
            MainActivity.showToast(1, this.context, this.context.getString(R.string.app_echec_op));
        }
        Boolean bool2 = Boolean.FALSE;
        AchatListFragment.processing = bool2;
        AchatListFragment.withdrawing = bool2;
        AchatListFragment.confirmPendingPayment(this.context);
    }

    @Override
    public final void onFailure(retrofit2.Call<PaymentResponse> apiCall, Throwable th) {
        // A failed call gets the same toast and cleanup as a null body.
        if (AchatListFragment.progressDialog.isShowing()) {
            AchatListFragment.progressDialog.dismiss();
        }
        MainActivity.showToast(1, this.context, this.context.getString(R.string.app_echec_op));
        Boolean bool = Boolean.FALSE;
        AchatListFragment.processing = bool;
        AchatListFragment.withdrawing = bool;
        AchatListFragment.confirmPendingPayment(this.context);
    }
}
