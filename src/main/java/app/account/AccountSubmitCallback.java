/*
 * Handles the server's reply to a payment request. If the state is "Ok" and the returned code
 * matches the expected digest, the user is asked to confirm the purchase; in "add" mode a
 * confirmed purchase is then submitted for the first stored subscription. The fragment's progress
 * dialog is state shared across all of this: each branch that ends the flow dismisses it if it is
 * showing, and the confirmed path replaces it with a new waiting dialog. The confirmed submission
 * runs on a worker thread, posts dialog and toast work to the main looper, and hands its own reply
 * to OfferResponseCallback.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import app.dao.CompteDao;
import app.decoder.PaymentApi;
import app.decoder.PaymentResponse;
import app.model.Subscription;

import java.text.DecimalFormat;
import java.util.ArrayList;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class AccountSubmitCallback implements retrofit2.Callback<PaymentResponse> {

    /**
     * Supplies the progress dialog, text inputs, purchase details, mode and selected agency read
     * throughout, plus the context and strings used for every dialog and toast.
     */
    public final PurchaseFragment fragment;

    public AccountSubmitCallback(PurchaseFragment paymentFragment) {
        fragment = paymentFragment;
    }

    @Override
    public final void onResponse(retrofit2.Call<PaymentResponse> call, retrofit2.Response<PaymentResponse> response) {
        // Retrofit returns a null body for a non-successful HTTP status or an empty payload, so
        // that case goes to the final else branch rather than the state checks.
        PaymentResponse paymentResponse = response.body();
        
        if (paymentResponse != null) {
            // Only the exact string "Ok" proceeds; any other state ends the flow with an alert
            // carrying the server's own message.
            if (paymentResponse.getState().equals("Ok")) {
                try {
                    // A null digest is normalised and written back, so the equals call below
                    // compares against a real string instead of receiving null.
                    String digest = PurchaseFragment.lastDigest;
                    if (digest == null) {
                        digest = "";
                    }
                    PurchaseFragment.lastDigest = digest;
                    
                    // Le code renvoyé doit correspondre au dernier condensé attendu
                    if (paymentResponse.getCode().equals(PurchaseFragment.lastDigest)) {
                        // The waiting dialog from the request is closed before the confirmation
                        // dialog appears, so the two are never shown together.
                        if (fragment.progressDialog.isShowing()) {
                            fragment.progressDialog.dismiss();
                        }
                        
                        androidx.appcompat.app.AlertDialog.Builder builder = 
                                new androidx.appcompat.app.AlertDialog.Builder(fragment.getContext(), R.style.MyDialogTheme);
                        
                        String title = fragment.r(R.string.app_confirmation);
                        builder.setTitle(title);
                        builder.setIcon(R.drawable.ic_assistance);
                        
                        // Groups the total in threes using the default locale's separator, e.g.
                        // 25000 becomes "25,000" in an English locale.
                        DecimalFormat decimalFormat = new DecimalFormat("#,###");
                        decimalFormat.setGroupingSize(3);
                        
                        // Gives three lines (operation label, quantity, and the total formatted
                        // from purchase.discount), then a blank line and the confirmation
                        // question.
                        String message = 
                                ((((((fragment.r(R.string.operation) + " * : " + 
                                        fragment.r(R.string.achat_irb)) + 
                                        "\n") + fragment.r(R.string.app_quantite) + " " + 
                                        fragment.purchase.quantity) + 
                                        "\n") + fragment.r(R.string.app_total) + " " + 
                                        decimalFormat.format(fragment.purchase.discount)) + 
                                        "\n\n") + fragment.r(R.string.app_confirmation_op);
                        
                        builder.setMessage(message);
                        // Not cancellable, so the dialog closes only through the yes or cancel
                        // buttons.
                        builder.setCancelable(false);
                        
                        builder.setPositiveButton(fragment.getString(R.string.app_oui), 
                            new android.content.DialogInterface.OnClickListener() {
                            
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                (new Thread(
                                    new java.lang.Runnable() {
                                    @Override
                                    public final void run() {
                                        String mode = fragment.mode;
                                        
                                        // Only "add" mode does any work; in any other mode,
                                        // confirming starts the thread, which ends without sending
                                        // a request or showing feedback.
                                        boolean isAddMode = mode.equals("add");
                                        
                                        if (isAddMode) {
                                            // Posted after the waiting dialog's creation below, so
                                            // it runs on the main thread once that dialog exists.
                                            final java.lang.Runnable failure = new java.lang.Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (fragment.progressDialog.isShowing()) {
                                                        fragment.progressDialog.dismiss();
                                                    }
                                                    MainActivity.showToast(1, fragment.h().getApplicationContext(),
                                                            fragment.r(R.string.app_echec_op));
                                                }
                                            };
                                            // Cas add
                                            (new Handler(Looper.getMainLooper())).post(
                                                new java.lang.Runnable() {
                                                @Override
                                                public final void run() {
                                                    // Replaces the fragment's dialog reference, so the
                                                    // dismiss calls in the failure runnable act on this
                                                    // waiting dialog rather than the one dismissed
                                                    // earlier.
                                                    fragment.progressDialog = ProgressDialog.show(
                                                            fragment.k(), 
                                                            fragment.r(R.string.achat_irb), 
                                                            fragment.r(R.string.app_patienter), 
                                                            true);
                                                    fragment.progressDialog.setCancelable(false);
                                                }
                                            });
                                            
                                            try {
                                                // The accounts are read on this worker thread. Any
                                                // exception from opening, reading or submitting
                                                // falls to the catch below, which posts the failure
                                                // runnable.
                                                CompteDao compteDao = new CompteDao(fragment.k());
                                                compteDao.open();
                                                ArrayList<Subscription> subscriptions = new ArrayList<>();
                                                // The stored rows are copied into a fresh list. Only
                                                // the first subscription is used, and its
                                                // decoderNumber is sent as the profile id; an empty
                                                // list posts the failure instead of sending.
                                                subscriptions.addAll(compteDao.getAll());
                                                compteDao.close();
                                                if (!subscriptions.isEmpty()) {
                                                    Subscription subscription = subscriptions.get(0);
                                                    PaymentApi api = MainActivity.apiService;
                                                    String profileId = subscription.decoderNumber;
                                                    String name = fragment.nameInput.getText().toString().trim();
                                                    String number = fragment.phoneInput.getText().toString().trim();
                                                    String optional = fragment.otpInput.getText().toString().trim();
                                                    // Fields this flow does not use are sent as "-", and
                                                    // an empty OTP also becomes "-". The operator is
                                                    // derived from the trimmed phone number, and price,
                                                    // quantity and agency id are sent as strings. A null
                                                    // purchase or agency throws here and reaches the
                                                    // catch, while the reply is handled by
                                                    // OfferResponseCallback.
                                                    api.payDecoder(profileId, "-", "-", name, "-", number,
                                                            optional != null && !optional.isEmpty() ? optional : "-",
                                                            fragment.detectOperator(fragment.phoneInput.getText().toString().trim()),
                                                            fragment.purchase.price.toString(),
                                                            fragment.purchase.quantity.toString(),
                                                            fragment.selectedAgency.getId().toString(),
                                                            fragment.contactInput.getText().toString().trim(), "-",
                                                            MainActivity.language)
                                                            .enqueue(new OfferResponseCallback(fragment));
                                                } else {
                                                    (new Handler(Looper.getMainLooper())).post(failure);
                                                }
                                            } catch (Exception e) {
                                                // Any failure while reading accounts or submitting
                                                // closes the waiting dialog and reports the failure,
                                                // as above, and prints the stack trace.
                                                (new Handler(Looper.getMainLooper())).post(failure);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                })).start();
                            }
                        });
                        
                        // Cancel hands off to DismissClickListener, and no payment request is sent
                        // on that path.
                        builder.setNegativeButton(fragment.getString(R.string.app_annuler), new DismissClickListener());
                        builder.show();
                        
                    } else {
                        // A code that differs from the expected digest stops the flow here with
                        // the rqte_corompu message, and no confirmation dialog is shown.
                        if (fragment.progressDialog.isShowing()) {
                            fragment.progressDialog.dismiss();
                        }
                        MainActivity.showToast(1, fragment.k(), fragment.r(R.string.rqte_corompu));
                    }
                } catch (Exception e) {
                    // Catches anything thrown from the code check through builder.show(), such as
                    // a null code, and reports it with the same generic failure toast as the
                    // null-body case.
                    e.printStackTrace();
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
                }
            } else {
                if (fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }
                // The alert's context comes from the static PurchaseFragment.rootView rather than
                // from the fragment, and its text is the msg field returned by the server.
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, 
                        PurchaseFragment.rootView.getContext(), fragment.getString(R.string.echec), paymentResponse.getMsg());
            }
        } else {
            // Body est null
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }

    @Override
    public final void onFailure(retrofit2.Call<PaymentResponse> call, Throwable t) {
        // Network or conversion failures get the same cleanup as a null body: the dialog is
        // dismissed if showing and the generic failure toast appears.
        if (fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
    }

}
