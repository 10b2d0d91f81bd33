package app.account;

import android.widget.Toast;

import app.decoder.PaymentResponse;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Handles the payment reply by dismissing the progress dialog if it is showing, then either moving
 * to the confirmation screen or reporting the failure.
 */
public final class OfferResponseCallback implements m5.d_2<PaymentResponse> {
    public final PaymentFragment fragment;

    public OfferResponseCallback(PaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void e(m5.b_2<PaymentResponse> call, m5.b0_2<PaymentResponse> response) {
        PaymentResponse p = response.b;
        if (p != null) {
            if (p.getState().equals("Ok")) {
                // This local shadows the field; this.fragment is still the PaymentFragment.
                IrbConfirmFragment fragment = new IrbConfirmFragment();
                // statusCode is static and is set before the new screen is committed.
                IrbConfirmFragment.statusCode = "Ok";
                if (this.fragment.progressDialog.isShowing()) {
                    this.fragment.progressDialog.dismiss();
                }
                androidx.fragment.app.x fragmentManager = this.fragment.n();
                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                transaction.d(R.id.fragment_container, fragment, "my_fragment");
                transaction.g();
            } else {
                if (this.fragment.progressDialog.isShowing()) {
                    this.fragment.progressDialog.dismiss();
                }
                // The local from the if-branch is out of scope here, so fragment is the
                // PaymentFragment field.
                String title = fragment.r(R.string.echec);
                // The server's message is shown as received.
                String message = p.getMsg();
                MainActivity.showAlertDialog(
                        R.drawable.ic_disatisfied_black,
                        PaymentFragment.hostContext.getContext(),
                        title,
                        message);
            }
        } else {
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            // A null body gets the same toast as a failed call.
            MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }

    @Override
    public final void b(m5.b_2<PaymentResponse> call, Throwable t) {
        if (fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
    }
}
