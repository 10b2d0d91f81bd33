/*
 * Handles the confirm button of a dialog owned by MobileTvSettingsFragment: it shows a
 * non-cancelable progress dialog, then starts a thread that enqueues a registerUser request built
 * from static fields of MainActivity and HomeFragment.subscriber. Every path of the callback, and
 * the catch around enqueuing, dismisses the progressDialog that onClick stored on the fragment, so
 * onClick must store it before the request starts. A body with state "Ok" saves the settings,
 * shows a toast and puts a new HomeFragment into fragment_container. Another state, an empty body
 * or a transport failure shows an alert dialog, and an exception while enqueuing shows a toast.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.decoder.PaymentResponse;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Envoie la demande au serveur puis revient à l'accueil en cas de succès
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Gives the callback its context, its strings and the progressDialog slot. The listener holds
     * the fragment for as long as the request is pending.
     */
    public final MobileTvSettingsFragment fragment;

    public ConfirmClickListener(MobileTvSettingsFragment fragment) { this.fragment = fragment; }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog is stored on the fragment rather than in a local variable so that the
        // callback can reach and dismiss it; the callback runs after onClick has returned. The
        // final true makes the progress indeterminate.
        fragment.progressDialog = ProgressDialog.show(fragment.k(), fragment.getString(R.string.app_notification), fragment.getString(R.string.app_patienter), true);
        // Not cancelable, so the user cannot close it while the request is pending; only the
        // callback paths and the catch below close it.
        fragment.progressDialog.setCancelable(false);

        // Démarrer le Thread
        new Thread(new Runnable() {
            public void run() {
                // Only building and enqueuing the request happen on this thread. Retrofit's
                // enqueue returns at once, runs the request itself and, on Android, delivers
                // onResponse or onFailure on the main thread.
                try {
                    // Only the subscriber name, agency code, language and the login and password carry
                    // values; "-" fills every other field.
                    MainActivity.apiService.registerUser(MainActivity.agencyCode, "-", HomeFragment.subscriber.decoderNumber, "-", "-", "-", "-", "-", "-", "-", "-", "-", MainActivity.language, MainActivity.mobileTvLogin, MainActivity.mobileTvPassword, "-", "-", "-", "-").enqueue(new Callback<PaymentResponse>() {
                        @Override
                        public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                            // body() is null when the HTTP status is not a success or no body
                            // could be converted. That case takes the generic failure branch at
                            // the end of onResponse.
                            PaymentResponse body = response.body();
                            if (body != null) {
                                // The comparison is case-sensitive, so any other state, "OK"
                                // included, takes the failure branch with the server's message.
                                if (body.getState().equals("Ok")) { // Si la reponse du serveur est OK
                                    // On success the login and password are saved as they are. Every failure
                                    // path instead resets both to a single space before saving.
                                    MainActivity.saveSettings();
                                    // isShowing keeps dismiss from being called on a dialog that
                                    // is already closed.
                                    if (fragment.progressDialog.isShowing()) {
                                        fragment.progressDialog.dismiss();
                                    }
                                    MainActivity.showToast(1, fragment.k(), fragment.getString(R.string.app_succes_op));
                                    // A fresh HomeFragment replaces whatever fragment_container
                                    // holds, under the tag "my_fragment". commit only schedules
                                    // the change and does not apply it at once.
                                    HomeFragment homeFragment = new HomeFragment();
                                    androidx.fragment.app.FragmentTransaction f = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                                    f.replace(R.id.fragment_container, homeFragment, "my_fragment");
                                    f.commit();
                                } else {
                                    MainActivity.mobileTvLogin = " ";
                                    MainActivity.mobileTvPassword = " ";
                                    MainActivity.saveSettings();
                                    if (fragment.progressDialog.isShowing()) {
                                        fragment.progressDialog.dismiss();
                                    }
                                    final String title = fragment.getString(R.string.echec);
                                    final String message = body.getMsg();
                                    // The alert's context comes from the static
                                    // MobileTvSettingsFragment.container and not from the fragment
                                    // field, so that container must still be set when the reply
                                    // arrives.
                                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, MobileTvSettingsFragment.container.getContext(), title, message);
                                }
                            } else {
                                MainActivity.mobileTvLogin = " ";
                                MainActivity.mobileTvPassword = " ";
                                MainActivity.saveSettings();
                                if (fragment.progressDialog.isShowing()) {
                                    fragment.progressDialog.dismiss();
                                }
                                final String title = fragment.getString(R.string.echec);
                                // The response has no body to read, so the generic failure string
                                // from resources is shown instead of a server message.
                                final String message = fragment.getString(R.string.app_echec_op);
                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, MobileTvSettingsFragment.container.getContext(), title, message);
                            }
                        }

                        @Override
                        public void onFailure(Call<PaymentResponse> call, Throwable t) {
                            // Network errors, timeouts and conversion failures arrive here without
                            // a response. They are handled the same way as the empty-body case.
                            MainActivity.mobileTvLogin = " ";
                            MainActivity.mobileTvPassword = " ";
                            MainActivity.saveSettings();
                            if (fragment.progressDialog.isShowing()) {
                                fragment.progressDialog.dismiss();
                            }
                            final String title = fragment.getString(R.string.echec);
                            final String message = fragment.getString(R.string.app_echec_op);
                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, MobileTvSettingsFragment.container.getContext(), title, message);
                        }
                    });
                } catch (Exception e) {
                    // Reached only when building or enqueuing the request throws on the worker
                    // thread, for example when apiService is null. Errors of the request itself go
                    // to onFailure instead.
                    MainActivity.mobileTvLogin = " ";
                    MainActivity.mobileTvPassword = " ";
                    MainActivity.saveSettings();
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    // Unlike the callback paths, this path reports the failure through a toast and
                    // not through an alert dialog.
                    MainActivity.showToast(1, fragment.k(), fragment.getString(R.string.app_echec_op));
                }
            }
        }).start();
    }
}
