/*
 * Handles the reply to a payment request started from HomeFragment; every path first dismisses the
 * static HomeFragment.progressDialog, so that dialog must exist before the request is sent. A body
 * with state "Ok" hands the payment link, the subscriber, the amount, the date and two flags to
 * WebPayActivity through its static fields, then starts that activity. Other states, an empty body
 * and transport failures show an alert built on the context of HomeFragment.rootView.
 */
package app.account;

import android.content.Intent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.decoder.PaymentResponse;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import mit2.mit2canalp.WebPayActivity;

/**
 * Recoit reponse de paiement
 */
public final class PaymentCallback implements Callback<PaymentResponse> {
    /**
     * Provides the amount, the strings and the context used to start the payment screen.
     */
    public final HomeFragment fragment;

    public PaymentCallback(HomeFragment fragment) { this.fragment = fragment; }

    @Override
    public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
        PaymentResponse body = response.body();
        if (body != null) {
            if (body.getState().equals("Ok")) { // Si la reponse du serveur est OK
                if (HomeFragment.progressDialog.isShowing()) {
                    HomeFragment.progressDialog.dismiss();
                }

                // These fields are written before startActivity so the new activity finds them
                // already set; the intent itself carries no extras.
                WebPayActivity.payUrl = body.getLink();
                WebPayActivity.customer = HomeFragment.subscriber;
                WebPayActivity.amountText = fragment.amount;
                WebPayActivity.paymentType = "da";
                WebPayActivity.paymentDate = HomeFragment.operationDate;
                WebPayActivity.loadTimedOut = false;
                WebPayActivity.convertNoticeShown = true;

                try {
                    // A failure to start the activity is only logged. The user stays on the
                    // current screen, and the progress dialog is already gone.
                    fragment.startActivity(new Intent(fragment.k(), WebPayActivity.class));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (HomeFragment.progressDialog.isShowing()) {
                    HomeFragment.progressDialog.dismiss();
                }
                final String title = fragment.getString(R.string.echec);
                // A refusal from the server shows the server's own message, while the empty-body
                // and failure paths show a generic resource string.
                final String message = body.getMsg();
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, HomeFragment.rootView.getContext(), title, message);
            }
        } else {
            if (HomeFragment.progressDialog.isShowing()) {
                HomeFragment.progressDialog.dismiss();
            }
            final String title = fragment.getString(R.string.echec);
            final String message = fragment.getString(R.string.app_echec_op);
            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, HomeFragment.rootView.getContext(), title, message);
        }
    }

    @Override
    public void onFailure(Call<PaymentResponse> call, Throwable t) {
        if (HomeFragment.progressDialog.isShowing()) {
            HomeFragment.progressDialog.dismiss();
        }
        final String title = fragment.getString(R.string.echec);
        final String message = fragment.getString(R.string.app_echec_op);
        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, HomeFragment.rootView.getContext(), title, message);
    }
}
