/*
 * Handles the reply to a payment request from a PurchaseFragment, dismissing its progress dialog
 * in every case if it is showing. State "Ok" sets AchatListFragment.resultStatus and swaps
 * AchatListFragment into fragment_container; another state shows the server's message; a null body
 * or failed call shows a failure toast.
 */
package app.account;

import android.widget.Toast;

import app.decoder.PaymentResponse;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class OfferResponseCallback implements retrofit2.Callback<PaymentResponse> {
    public final PurchaseFragment fragment;

    public OfferResponseCallback(PurchaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(retrofit2.Call<PaymentResponse> call, retrofit2.Response<PaymentResponse> response) {
        PaymentResponse p = response.body();
        if (p != null) {
            if (p.getState().equals("Ok")) {
                // This local shadows the field, so the field is reached as this.fragment in this
                // block.
                AchatListFragment fragment = new AchatListFragment();
                AchatListFragment.resultStatus = "Ok";
                if (this.fragment.progressDialog.isShowing()) {
                    this.fragment.progressDialog.dismiss();
                }
                androidx.fragment.app.FragmentManager fragmentManager = this.fragment.getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, fragment, "my_fragment");
                // Lets the swap go through even if the reply arrives after state was saved, where
                // commit would throw.
                transaction.commitAllowingStateLoss();
            } else {
                if (this.fragment.progressDialog.isShowing()) {
                    this.fragment.progressDialog.dismiss();
                }
                // Here fragment is the PurchaseFragment field again, since the local is out of
                // scope.
                String title = fragment.r(R.string.echec);
                String message = p.getMsg();
                MainActivity.showAlertDialog(
                        R.drawable.ic_disatisfied_black,
                        PurchaseFragment.rootView.getContext(),
                        title,
                        message);
            }
        } else {
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }

    @Override
    public final void onFailure(retrofit2.Call<PaymentResponse> call, Throwable t) {
        if (fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
    }
}
