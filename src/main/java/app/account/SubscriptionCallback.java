package app.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import java.text.DecimalFormat;
import java.util.ArrayList;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Handles the balance reply that comes before a subscription. If the signature matches and the
 * balance is enough, it asks for confirmation and then starts the "add" or "mod" flow. Every other
 * outcome dismisses the shared static progress dialog and reports the failure.
 */
public final class SubscriptionCallback implements m5.d_2<app.decoder.BalanceResponse> {

    public final SubscriptionFragment fragment;

    @Override
    public final void b(m5.b_2<app.decoder.BalanceResponse> call, Throwable t) {
        if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
        MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
    }

    @Override
    public final void e(m5.b_2<app.decoder.BalanceResponse> call, m5.b0_2<app.decoder.BalanceResponse> response) {
        int messTitle = R.string.echec;
        String messageBody;
        app.decoder.BalanceResponse responseBody = response.b;
        if (responseBody != null) {
            if (responseBody.getStatus().equals("Ok")) {
                try {
                    String sig = SubscriptionFragment.signature;
                    // A null stored signature is compared as "", so it matches only an empty
                    // signature in the response.
                    SubscriptionFragment.signature = sig == null ? "" : sig;
                    if (responseBody.getSignature().equals(SubscriptionFragment.signature)) {
                        // A non-numeric balance throws NumberFormatException here. The catch at
                        // the end of the try only prints the trace.
                        float tValue = Float.valueOf(responseBody.getBalance());
                        // The balance must cover the total minus the reduction times the quantity,
                        // and the option fee is not part of this check. For example, total 10000,
                        // reduction 500 and quantity 3 need a balance of at least 8500.
                        if (tValue >= fragment.total - fragment.subscription.reduction * fragment.subscription.quantity) {
                            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                            androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(fragment.k(), R.style.MyDialogTheme);
                            AlertController.b_2 params = builder.a;
                            params.e = fragment.r(R.string.app_confirmation);
                            params.c = R.drawable.ic_assistance;
                            // "#,###" groups digits in threes using the default locale's
                            // separator, so 15000 shows as "15,000" under an English locale.
                            DecimalFormat format = new DecimalFormat("#,###");
                            format.setGroupingSize(3);
                            // Mode "add" labels the operation with the app_reabonnement string,
                            // and any other mode with app_upgrade.
                            String msg = fragment.r(R.string.operation) + " * : " + (fragment.mode.equals("add") ? fragment.r(R.string.app_reabonnement) : fragment.r(R.string.app_upgrade)) + "\n";
                            msg += fragment.r(R.string.app_decodeur) + " " + fragment.subscription.decoder.getNumber() + "\n";
                            msg += fragment.r(R.string.app_nom) + " " + fragment.subscription.decoder.getName() + "\n";
                            msg += fragment.r(R.string.app_offre) + " " + fragment.subscription.offer.getName() + "\n";
                            // The unit follows the app language: " Mois" for "fr", " Month(s)"
                            // otherwise.
                            msg += fragment.r(R.string.app_quantite) + " " + fragment.subscription.quantity + (MainActivity.language.equals("fr") ? " Mois" : " Month(s)") + "\n";
                            msg += fragment.r(R.string.app_total) + " " + format.format(fragment.subscription.totalPrice) + "\n\n";
                            msg += fragment.r(R.string.app_confirmation_op);
                            params.g = msg;
                            params.n = false;
                            builder.d(fragment.r(R.string.app_oui), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // The work runs on a new thread. Each progress dialog
                                            // is posted to the main looper, because dialogs must
                                            // be created on the UI thread. The post does not wait,
                                            // so a request below can start before the dialog
                                            // appears.
                                            new Thread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only "add" and "mod" are handled. Any other mode
                                                            // does nothing after confirmation.
                                                            switch (fragment.mode) {
                                                                case ("add"):
                                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                                    handler.post(
                                                                            new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    SubscriptionFragment.progressDialog = ProgressDialog.show(fragment.k(), fragment.r(R.string.app_reabonnement), fragment.r(R.string.app_patienter), true);
                                                                                    SubscriptionFragment.progressDialog.setCancelable(false);
                                                                                }
                                                                            });
                                                                    // Under Mobile Money the payment request is built
                                                                    // and sent right here. Other payment modes go
                                                                    // through submitSubscription.
                                                                    if (SubscriptionFragment.paymentMode.contains("Mobile Money")) {
                                                                        SubscriptionFragment subscriptionFragment = fragment;
                                                                        try {
                                                                            app.dao.UserDao dao = new app.dao.UserDao(subscriptionFragment.k());
                                                                            dao.open();
                                                                            ArrayList users = new ArrayList<>();
                                                                            users.addAll(dao.getAll());
                                                                            dao.close();
                                                                            // The payer details come from the first stored user.
                                                                            // With none stored, the operation is reported as
                                                                            // failed.
                                                                            if (!users.isEmpty()) {
                                                                                subscriptionFragment.userProfile = (app.model.UserProfile) users.get(0);
                                                                                app.decoder.ApiService apiService = MainActivity.apiService;
                                                                                // For example, mode "add" with promotion true and
                                                                                // renewal false gives "add-10".
                                                                                String operation = subscriptionFragment.mode
                                                                                        + (subscriptionFragment.subscription.promotion.booleanValue() ? "-1" : "-0")
                                                                                        + (subscriptionFragment.subscription.renewal.booleanValue() ? "1" : "0");
                                                                                // the option fee is only added when the option box is ticked
                                                                                String amount = String.valueOf(subscriptionFragment.total
                                                                                        - subscriptionFragment.subscription.reduction.floatValue() * subscriptionFragment.subscription.quantity.intValue()
                                                                                        + (subscriptionFragment.optionCheckBox.isChecked() ? Integer.parseInt(AppSettings.current.optionFee) : 0));
                                                                                String decoderNumber = subscriptionFragment.subscription.decoder.getNumber();
                                                                                String offerCode = subscriptionFragment.subscription.offer.getCode();
                                                                                String quantity = subscriptionFragment.subscription.quantity.toString();
                                                                                String decoderFlag = subscriptionFragment.subscription.decoder.enabled.booleanValue() ? "1" : "0";
                                                                                String optionFlag = subscriptionFragment.subscription.hasOption.booleanValue() ? "1" : "0";
                                                                                String extraFlag = subscriptionFragment.subscription.hasExtra.booleanValue() ? "1" : "0";
                                                                                String bonusFlag = subscriptionFragment.subscription.hasBonus.booleanValue() ? "1" : "0";
                                                                                // This is the same figure as amount but without the
                                                                                // option fee, and both are float strings. With total
                                                                                // 10000, reduction 500, quantity 3 and a fee of 1000
                                                                                // ticked, amount is "9500.0" and netAmount is
                                                                                // "8500.0".
                                                                                String netAmount = Float.toString(subscriptionFragment.total
                                                                                        - subscriptionFragment.subscription.reduction.floatValue() * subscriptionFragment.subscription.quantity.intValue());
                                                                                String formattedNumber = subscriptionFragment.formatNumber(subscriptionFragment.subscription.phoneNumber);
                                                                                app.model.Subscription current = subscriptionFragment.subscription;
                                                                                String phoneNumber = current.phoneNumber;
                                                                                String secondaryNumber = current.secondaryNumber;
                                                                                // A null or empty secondary number is sent as "-".
                                                                                // The email below follows the same rule.
                                                                                String secondaryOrDash = secondaryNumber != null && !secondaryNumber.isEmpty() ? secondaryNumber : "-";
                                                                                app.model.UserProfile profile = subscriptionFragment.userProfile;
                                                                                String name = profile.name;
                                                                                String surname = profile.surname;
                                                                                String contactNumber = subscriptionFragment.subscription.phoneNumber;
                                                                                String email = profile.email;
                                                                                String emailOrDash;
                                                                                if (email != null && !email.equals("")) {
                                                                                    emailOrDash = subscriptionFragment.userProfile.email;
                                                                                } else {
                                                                                    emailOrDash = "-";
                                                                                }
                                                                                // The reply is handled by MobileMoneyCallback for
                                                                                // this fragment.
                                                                                apiService.payWithMobileMoney(operation, amount, "ABT.000000000.19", decoderNumber, offerCode, quantity, decoderFlag, optionFlag,
                                                                                        extraFlag, bonusFlag, netAmount, formattedNumber, phoneNumber, secondaryOrDash, name, "Masculin", surname, "-",
                                                                                        "-", contactNumber, emailOrDash, MainActivity.language).n(new MobileMoneyCallback(subscriptionFragment));
                                                                            } else {
                                                                                if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                                                                                MainActivity.showToast(1, subscriptionFragment.h().getApplicationContext(), subscriptionFragment.r(R.string.app_echec_op));
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Any exception here, including an option fee that
                                                                            // is not an integer, dismisses the dialog and prints
                                                                            // the trace without a toast.
                                                                            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                                                                            e.printStackTrace();
                                                                        }
                                                                    } else {
                                                                        fragment.submitSubscription();
                                                                    }
                                                                    break;
                                                                case ("mod"):
                                                                    Handler h1 = new Handler(Looper.getMainLooper());
                                                                    // Unlike "add", this whole branch runs on the main
                                                                    // looper, including the call to renewSubscription or
                                                                    // submitSubscription when no warning is needed.
                                                                    h1.post(new Runnable() {
                                                                        @Override public void run() {
                                                                            // This counts whole days left until expiry. The long
                                                                            // division truncates toward zero before floor
                                                                            // applies, so 36 hours left gives 1 and 12 hours
                                                                            // past expiry gives 0.
                                                                            int days = (int) Math.floor((fragment.subscription.expiryDate.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000));
                                                                            // Seven days or fewer, including a past expiry,
                                                                            // prompts a second confirmation. Otherwise the
                                                                            // change goes ahead directly.
                                                                            if (days <= 7) {
                                                                                androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(fragment.k(), R.style.MyDialogTheme);
                                                                                AlertController.b_2 params = builder.a;
                                                                                params.e = fragment.r(R.string.app_confirmation);
                                                                                params.c = R.drawable.ic_assistance;
                                                                                String str = fragment.r(R.string.warn1) + " " + days + " " + fragment.r(R.string.warn2);
                                                                                params.g = str;
                                                                                params.n = false;
                                                                                builder.d(fragment.r(R.string.app_oui), new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public final void onClick(DialogInterface dialog, int which) {
                                                                                                // Confirming starts a new thread again, so the
                                                                                                // request leaves the main thread, and the progress
                                                                                                // dialog is posted back to the main looper.
                                                                                                new Thread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        Handler h = new Handler(Looper.getMainLooper());
                                                                                                        h.post(
                                                                                                                new Runnable() {
                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        SubscriptionFragment.progressDialog = ProgressDialog.show(fragment.k(), fragment.r(R.string.app_upgrade), fragment.r(R.string.app_patienter), true);
                                                                                                                        SubscriptionFragment.progressDialog.setCancelable(false);
                                                                                                                    }
                                                                                                                });
                                                                                                        // In the "mod" flow, Mobile Money goes through
                                                                                                        // renewSubscription instead of building the payment
                                                                                                        // inline as "add" does.
                                                                                                        if (SubscriptionFragment.paymentMode.contains("Mobile Money")) {
                                                                                                            fragment.renewSubscription();
                                                                                                        } else {
                                                                                                            fragment.submitSubscription();
                                                                                                        }
                                                                                                    }
                                                                                                }).start();
                                                                                            }
                                                                                        });
                                                                                // Declining only shows the app_inciter_reabonnement
                                                                                // message. The progress dialog is not reopened.
                                                                                builder.b(fragment.r(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public final void onClick(DialogInterface dialog, int which) {
                                                                                                MainActivity.showToast(1, fragment.k(), fragment.r(R.string.app_inciter_reabonnement));
                                                                                            }
                                                                                        });
                                                                                androidx.appcompat.app.b_2 dialog = builder.a();
                                                                                dialog.show();
                                                                                Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), 15);
                                                                            } else {
                                                                                Handler handler = new Handler(Looper.getMainLooper());
                                                                                handler.post(
                                                                                        new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                SubscriptionFragment.progressDialog = ProgressDialog.show(fragment.k(), fragment.r(R.string.app_upgrade), fragment.r(R.string.app_patienter), true);
                                                                                                SubscriptionFragment.progressDialog.setCancelable(false);
                                                                                            }
                                                                                        });
                                                                                if (SubscriptionFragment.paymentMode.contains("Mobile Money")) {
                                                                                    fragment.renewSubscription();
                                                                                } else {
                                                                                    fragment.submitSubscription();
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                    break;
                                                            }
                                                        }
                                                    }).start();
                                        }
                                    }
                            );
                            // Cancelling the first confirmation shows the same message. The
                            // progress dialog was already dismissed before this dialog was built.
                            builder.b(fragment.r(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            MainActivity.showToast(1, fragment.k(), fragment.r(R.string.app_inciter_reabonnement));
                                        }
                                    }
                            );
                            androidx.appcompat.app.b_2 dialog = builder.a();
                            dialog.show();
                            Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), 15);
                        } else {
                            // An insufficient balance is reported as the service-unavailable
                            // message with " (SVI)" appended.
                            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                            MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_service_indisponible) + " (SVI)");
                        }
                    } else {
                        // A signature mismatch is reported with the rqte_corompu message instead
                        // of going on.
                        if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                        MainActivity.showToast(1, fragment.k(), fragment.r(R.string.rqte_corompu));
                    }
                } catch (Exception e) {
                    // This catches failures from parsing the balance, comparing signatures and
                    // building the dialog. It only prints the trace.
                    e.printStackTrace();
                }
            } else {
                // A non-"Ok" status shows the server's own message in an alert dialog rather than
                // a toast.
                if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                messTitle = R.string.echec;
                messageBody = responseBody.getMessage();
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, SubscriptionFragment.rootView.getContext(), fragment.r(messTitle), messageBody);
            }
        } else {
            // An empty body, as with a failed request, gets the generic app_echec_op toast.
            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
            MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }

    public SubscriptionCallback(SubscriptionFragment subscriptionFragment) {
        fragment = subscriptionFragment;
    }

}
