/*
 * Handles the decoder-status reply that precedes a subscription renewal or upgrade. On an "Ok"
 * state, it checks the returned hash against SubscriptionFragment.signature and parses the
 * balance. If that balance covers fragment.total minus price times quantity, it shows a
 * confirmation dialog that summarizes the order. Confirming starts a background thread that
 * branches on fragment.mode. "add" either builds and enqueues an updateSubscription request itself
 * (Mobile Money) or calls submitSubscription. "mod" first warns when the delivery date is seven
 * days away or less, then calls renewSubscription or submitSubscription. The static
 * SubscriptionFragment.progressDialog is shared throughout: the failure paths here dismiss it, and
 * the confirmed paths replace it.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Retrofit callback bound to one SubscriptionFragment; it reads the fragment's order state and
 * writes its selectedClient.
 */
public final class SubscriptionCallback implements retrofit2.Callback<app.decoder.DecoderStatus> {

    public final SubscriptionFragment fragment;

    /**
     * Transport or conversion failure: dismisses the shared progress dialog and shows the generic
     * failure toast.
     */
    @Override
    public final void onFailure(retrofit2.Call<app.decoder.DecoderStatus> call, Throwable t) {
        if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
        MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
    }

    @Override
    public final void onResponse(retrofit2.Call<app.decoder.DecoderStatus> call, retrofit2.Response<app.decoder.DecoderStatus> response) {
        // The title is only used by the non-"Ok" branch, where it is set again to the same value.
        int messTitle = R.string.echec;
        String messageBody;
        app.decoder.DecoderStatus responseBody = response.body();
        // Retrofit gives a null body for unsuccessful HTTP replies, and that case ends in the
        // generic failure toast at the end of this method.
        if (responseBody != null) {
            // Only the exact state "Ok" goes on to the hash and balance checks; any other state
            // shows the server's own message in an alert.
            if (responseBody.getState().equals("Ok")) {
                try {
                    String sig = SubscriptionFragment.signature;
                    // A null signature is stored back into the static field as an empty string, so
                    // later reads of it are non-null.
                    SubscriptionFragment.signature = sig == null ? "" : sig;
                    // A hash that does not match the stored signature ends in the rqte_corompu
                    // toast.
                    if (responseBody.getHashMatch().equals(SubscriptionFragment.signature)) {
                        // A non-numeric balance throws NumberFormatException here, and the catch at
                        // the end of the try reports the failure.
                        float tValue = Float.valueOf(responseBody.getCgaSolde());
                        // The balance must cover fragment.total minus the unit price times the
                        // month count; e.g. a total of 20000, a price of 5000 and 2 months require
                        // a balance of at least 10000.
                        if (tValue >= fragment.total - fragment.subscription.total * fragment.subscription.quantity) {
                            // The progress dialog from the status request is dismissed before the
                            // confirmation dialog appears; confirming creates a new one later.
                            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.MyDialogTheme);
                            AlertDialog.Builder params = builder;
                            params.setTitle(fragment.getString(R.string.app_confirmation));
                            params.setIcon(R.drawable.ic_assistance);
                            // Groups the integer part in threes with the default locale's
                            // separator; e.g. 12500 prints as "12,500" in an English locale.
                            DecimalFormat format = new DecimalFormat("#,###");
                            format.setGroupingSize(3);
                            // Mode "add" is labelled as a renewal, and any other mode as an
                            // upgrade.
                            String msg = fragment.r(R.string.operation) + " * : " + (fragment.mode.equals("add") ? fragment.r(R.string.app_reabonnement) : fragment.r(R.string.app_upgrade)) + "\n";
                            msg += fragment.getString(R.string.app_decodeur) + " " + fragment.subscription.client.getNumber() + "\n";
                            msg += fragment.getString(R.string.app_nom) + " " + fragment.subscription.client.getName() + "\n";
                            msg += fragment.getString(R.string.app_offre) + " " + fragment.subscription.product.getName() + "\n";
                            // The unit suffix follows MainActivity.language: "fr" gives " Mois",
                            // and any other value gives " Month(s)".
                            msg += fragment.r(R.string.app_quantite) + " " + fragment.subscription.quantity + (MainActivity.language.equals("fr") ? " Mois" : " Month(s)") + "\n";
                            // The total line formats subscription.discount with the grouping
                            // pattern above.
                            msg += fragment.getString(R.string.app_total) + " " + format.format(fragment.subscription.discount) + "\n\n";
                            msg += fragment.r(R.string.app_confirmation_op);
                            params.setMessage(msg);
                            // The dialog cannot be dismissed by back or an outside tap, so one of
                            // the two buttons must be chosen.
                            params.setCancelable(false);
                            // Confirming leaves the main thread: a new thread runs the mode
                            // switch, and any UI work inside it is posted back to the main looper.
                            builder.setPositiveButton(fragment.getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            new Thread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only "add" and "mod" are handled; any other mode
                                                            // makes the thread do nothing, and no progress
                                                            // dialog is shown.
                                                            switch (fragment.mode) {
                                                                case ("add"):
                                                                    // The handler posts to the main looper because
                                                                    // ProgressDialog must be shown on the UI thread, not
                                                                    // on this worker thread.
                                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                                    handler.post(
                                                                            new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // This replaces the static dialog, so the later
                                                                                    // dismiss calls and the one in
                                                                                    // RenewalResponseCallback act on this instance.
                                                                                    SubscriptionFragment.progressDialog = ProgressDialog.show(fragment.k(), fragment.r(R.string.app_reabonnement), fragment.r(R.string.app_patienter), true);
                                                                                    SubscriptionFragment.progressDialog.setCancelable(false);
                                                                                }
                                                                            });
                                                                    // For Mobile Money, this thread builds the renewal
                                                                    // request itself; every other payment mode goes
                                                                    // through submitSubscription.
                                                                    if (SubscriptionFragment.paymentMode.contains("Mobile Money")) {
                                                                        SubscriptionFragment subscriptionFragment = fragment;
                                                                        try {
                                                                            // The DAO is read on the worker thread, and the
                                                                            // first stored row becomes the profile whose fields
                                                                            // fill the request.
                                                                            app.dao.CompteDao dao = new app.dao.CompteDao(subscriptionFragment.getContext());
                                                                            dao.open();
                                                                            ArrayList users = new ArrayList<>();
                                                                            users.addAll(dao.getAll());
                                                                            dao.close();
                                                                            // With no stored row, no request is sent; the posted
                                                                            // runnable dismisses the dialog and shows the
                                                                            // failure toast.
                                                                            if (!users.isEmpty()) {
                                                                                // The row is cast to app.model.Subscription, so a
                                                                                // row of another type throws ClassCastException into
                                                                                // the catch below.
                                                                                subscriptionFragment.selectedClient = (app.model.Subscription) users.get(0);
                                                                                app.decoder.PaymentApi apiService = MainActivity.apiService;
                                                                                // Mode plus two flag digits; e.g. mode "add" with
                                                                                // refunded true and archived false gives "add-10".
                                                                                String operation = subscriptionFragment.mode
                                                                                        + (subscriptionFragment.subscription.refunded.booleanValue() ? "-1" : "-0")
                                                                                        + (subscriptionFragment.subscription.archived.booleanValue() ? "1" : "0");
                                                                                // the option fee is only added when the option box is ticked
                                                                                String amount = String.valueOf(subscriptionFragment.total
                                                                                        - subscriptionFragment.subscription.total.floatValue() * subscriptionFragment.subscription.quantity.intValue()
                                                                                        + (subscriptionFragment.cmfCheckBox.isChecked() ? Integer.parseInt(HomeFragment.subscriber.label) : 0));
                                                                                // A null in any of the Boolean fields used below
                                                                                // throws NullPointerException on unboxing, which
                                                                                // goes to the catch below.
                                                                                String decoderNumber = subscriptionFragment.subscription.client.getNumber();
                                                                                String offerCode = subscriptionFragment.subscription.product.getCode();
                                                                                String quantity = subscriptionFragment.subscription.quantity.toString();
                                                                                // Each flag is "1" for true and "0" for false, taken
                                                                                // from the client's active field and the order's
                                                                                // urgent, delivered and cancelled fields.
                                                                                String decoderFlag = subscriptionFragment.subscription.client.getActive().booleanValue() ? "1" : "0";
                                                                                String optionFlag = subscriptionFragment.subscription.urgent.booleanValue() ? "1" : "0";
                                                                                String extraFlag = subscriptionFragment.subscription.delivered.booleanValue() ? "1" : "0";
                                                                                String bonusFlag = subscriptionFragment.subscription.cancelled.booleanValue() ? "1" : "0";
                                                                                // Same difference as amount but without the option
                                                                                // fee; with 20000, 5000 and 2 it gives "10000.0"
                                                                                // even when the option box is ticked.
                                                                                String netAmount = Float.toString(subscriptionFragment.total
                                                                                        - subscriptionFragment.subscription.total.floatValue() * subscriptionFragment.subscription.quantity.intValue());
                                                                                // The phone number stored in subscription.comment
                                                                                // goes through operatorOf for this argument and is
                                                                                // also sent unchanged as phoneNumber and
                                                                                // contactNumber.
                                                                                String formattedNumber = subscriptionFragment.operatorOf(subscriptionFragment.subscription.comment);
                                                                                app.model.Order current = subscriptionFragment.subscription;
                                                                                String phoneNumber = current.comment;
                                                                                String secondaryNumber = current.remarks;
                                                                                // A null or empty secondary number is sent as "-".
                                                                                String secondaryOrDash = secondaryNumber != null && !secondaryNumber.isEmpty() ? secondaryNumber : "-";
                                                                                app.model.Subscription profile = subscriptionFragment.selectedClient;
                                                                                // The name argument is taken from the profile's
                                                                                // decoderNumber field and the email from its status
                                                                                // field, exactly as read here.
                                                                                String name = profile.decoderNumber;
                                                                                String surname = profile.lastName;
                                                                                String contactNumber = subscriptionFragment.subscription.comment;
                                                                                String email = profile.status;
                                                                                String emailOrDash;
                                                                                // A null or empty email is sent as "-"; otherwise
                                                                                // the value is read again from selectedClient, the
                                                                                // same object as profile.
                                                                                if (email != null && !email.equals("")) {
                                                                                    emailOrDash = subscriptionFragment.selectedClient.status;
                                                                                } else {
                                                                                    emailOrDash = "-";
                                                                                }
                                                                                // Arguments are positional, with fixed literals in
                                                                                // the third, sixteenth, eighteenth and nineteenth
                                                                                // places; RenewalResponseCallback handles the reply.
                                                                                apiService.updateSubscription(operation, amount, "ABT.000000000.19", decoderNumber, offerCode, quantity, decoderFlag, optionFlag,
                                                                                        extraFlag, bonusFlag, netAmount, formattedNumber, phoneNumber, secondaryOrDash, name, "Masculin", surname, "-",
                                                                                        "-", contactNumber, emailOrDash, MainActivity.language).enqueue(new RenewalResponseCallback(subscriptionFragment));
                                                                            } else {
                                                                                // Posted after the dialog's creation above, so both
                                                                                // run on the main thread once that dialog exists.
                                                                                handler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                                                                                        MainActivity.showToast(1, subscriptionFragment.h().getApplicationContext(), subscriptionFragment.r(R.string.app_echec_op));
                                                                                    }
                                                                                });
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Any exception while building the request only
                                                                            // dismisses the dialog on the main thread; no toast
                                                                            // is shown, and the trace is printed.
                                                                            handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                                                                                }
                                                                            });
                                                                            e.printStackTrace();
                                                                        }
                                                                    } else {
                                                                        // Non-Mobile-Money payments are delegated, still
                                                                        // called from this worker thread after the dialog
                                                                        // creation has been posted.
                                                                        fragment.submitSubscription();
                                                                    }
                                                                    break;
                                                                case ("mod"):
                                                                    // For "mod", all of the work is posted to the main
                                                                    // looper because it may build a warning dialog.
                                                                    Handler h1 = new Handler(Looper.getMainLooper());
                                                                    h1.post(new Runnable() {
                                                                        @Override public void run() {
                                                                            // Integer division truncates toward zero, so a
                                                                            // delivery date 3.5 days ahead gives 3, and 36 hours
                                                                            // in the past gives -1.
                                                                            int days = (int) Math.floor((fragment.subscription.deliveryDate.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000));
                                                                            // Seven days or fewer, past dates included, ask for
                                                                            // a second confirmation; larger values go straight
                                                                            // to the request.
                                                                            if (days <= 7) {
                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.MyDialogTheme);
                                                                                AlertDialog.Builder params = builder;
                                                                                params.setTitle(fragment.getString(R.string.app_confirmation));
                                                                                params.setIcon(R.drawable.ic_assistance);
                                                                                // The day count sits between the warn1 and warn2
                                                                                // strings.
                                                                                String str = fragment.r(R.string.warn1) + " " + days + " " + fragment.r(R.string.warn2);
                                                                                params.setMessage(str);
                                                                                params.setCancelable(false);
                                                                                builder.setPositiveButton(fragment.getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public final void onClick(DialogInterface dialog, int which) {
                                                                                                // As in the outer dialog, confirming starts a worker
                                                                                                // thread that posts the progress dialog to the main
                                                                                                // looper and then sends the request.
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
                                                                                                        // In "mod", Mobile Money goes through
                                                                                                        // renewSubscription instead of building the request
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
                                                                                builder.setNegativeButton(fragment.getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public final void onClick(DialogInterface dialog, int which) {
                                                                                                // Cancelling sends nothing and shows the reminder
                                                                                                // toast; no progress dialog is open at this point.
                                                                                                MainActivity.showToast(1, fragment.k(), fragment.r(R.string.app_inciter_reabonnement));
                                                                                            }
                                                                                        });
                                                                                AlertDialog dialog = builder.create();
                                                                                dialog.show();
                                                                                // Linkify runs after show(), once the message view
                                                                                // exists.
                                                                                Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), 15);
                                                                            } else {
                                                                                // Runs on the main thread, so the posted progress
                                                                                // dialog is queued and appears only after this
                                                                                // runnable returns, which is after the request
                                                                                // method has been called.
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
                            // Cancelling the summary dialog sends nothing and shows the reminder
                            // toast; the progress dialog was already dismissed above.
                            builder.setNegativeButton(fragment.getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            MainActivity.showToast(1, fragment.k(), fragment.r(R.string.app_inciter_reabonnement));
                                        }
                                    }
                            );
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // The links are added after show(), when the dialog's message TextView
                            // can be found.
                            Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), 15);
                        } else {
                            // A balance below the required amount shows the service-unavailable
                            // text with " (SVI)" appended.
                            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                            MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_service_indisponible) + " (SVI)");
                        }
                    } else {
                        // A hash mismatch dismisses the dialog and reports rqte_corompu.
                        if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                        MainActivity.showToast(1, fragment.k(), fragment.r(R.string.rqte_corompu));
                    }
                } catch (Exception e) {
                    // This catches failures from parsing the balance, comparing signatures and
                    // building the dialog. It closes the progress dialog and reports the failure.
                    e.printStackTrace();
                    if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                    MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
                }
            } else {
                if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
                messTitle = R.string.echec;
                // The server's msg text becomes the body of an alert that uses the static
                // rootView's context.
                messageBody = responseBody.getMsg();
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, SubscriptionFragment.rootView.getContext(), fragment.r(messTitle), messageBody);
            }
        } else {
            if (SubscriptionFragment.progressDialog.isShowing()) SubscriptionFragment.progressDialog.dismiss();
            MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }

    /**
     * Stores the fragment that every branch reads from and reports to.
     */
    public SubscriptionCallback(SubscriptionFragment subscriptionFragment) {
        fragment = subscriptionFragment;
    }

}
