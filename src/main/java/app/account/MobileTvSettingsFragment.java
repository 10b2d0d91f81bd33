/*
 * Each resume marks the drawer item, alerts when no login is stored, locks an existing login,
 * titles the screen as new or update and wires the save button. The button hides the keyboard,
 * then checks the login, the password length and the confirmation in that order, each failure
 * ending in a long toast. On success the new values go into the MainActivity statics; when
 * connected, a non-cancelable dialog hands off to ConfirmClickListener or
 * ResetCredentialsListener, and offline the previous values are restored and saved.
 */
package app.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Screen that creates or updates the login and password held in MainActivity.mobileTvLogin and
 * MainActivity.mobileTvPassword.
 */
public class MobileTvSettingsFragment extends BaseFragment {

    /**
     * Static and set only in onCreateView(), so onCreateView() must have run before onResume()
     * or the click handler looks up
     * views.
     */
    public static ViewGroup container;
    /**
     * Looked up again on every resume from the static container, so they always point to the
     * current layout's views.
     */
    public EditText loginField;
    public EditText passwordField;
    public EditText confirmField;
    public ProgressDialog progressDialog;

    @Override
    public final void onStart() {
        // onStart runs onResume itself, so each start performs the resume work here as well as
        // through the normal lifecycle call.
        super.onStart();
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();
        android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_param_tv, true);
        
        // trim is called directly on the statics, so mobileTvLogin must never be null when this
        // screen resumes.
        String mobileTvLogin = MainActivity.mobileTvLogin;
        // Blank after trimming, including the single space written on reset, means no login is
        // stored yet, and an information alert is shown.
        if (mobileTvLogin.trim().isEmpty()) {
            String message = r(R.string.app_mobile_tv_params);
            MainActivity.showAlertDialog(R.drawable.ic_apropos, container.getContext(), "Information", message);
        }
        
        loginField = (EditText) container.findViewById(R.id.val_login);
        passwordField = (EditText) container.findViewById(R.id.val_mdp);
        confirmField = (EditText) container.findViewById(R.id.val_confirm);
        
        // An existing login is locked: disabled and dimmed to 0.75 alpha, so that only the
        // password can change.
        if (!MainActivity.mobileTvLogin.trim().isEmpty()) {
            // The trimmed login is what the field shows, so spaces around the stored value do not
            // appear.
            loginField.setText(MainActivity.mobileTvLogin.trim());
            // The click handler still reads this disabled field, so a locked login is resubmitted
            // exactly as shown.
            loginField.setEnabled(false);
            loginField.setAlpha(0.75f);
        }
        
        TextView titleLabel = (TextView) container.findViewById(R.id.lab_titre);
        
        // The title suffix says whether this is a new setup or an update, using the same blank
        // test as above.
        if (MainActivity.mobileTvLogin.trim().isEmpty()) {
            String prefix = r(R.string.app_param_tv);
            String badge = r(R.string.app_nouveau);
            titleLabel.setText(
                new StringBuilder()
                    .append(prefix)
                    .append(" (")
                    .append(badge)
                    .append(")")
                    .toString()
            );
        } else {
            String prefix = r(R.string.app_param_tv);
            String badge = r(R.string.app_mise_jour);
            titleLabel.setText(
                new StringBuilder()
                    .append(prefix)
                    .append(" (")
                    .append(badge)
                    .append(")")
                    .toString()
            );
        }
        
        ((Button) container.findViewById(R.id.btn_add_account))
                .setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // getCurrentFocus is null when no view has focus, and then the keyboard is left as
                // it is.
                View focusedView = h().getCurrentFocus();
                if (focusedView != null) {
                    // "input_method" is the standard system service name for the keyboard, used
                    // here to hide it before validating.
                    InputMethodManager imm = (InputMethodManager) h().getSystemService("input_method");
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                
                String loginText = loginField.getText().toString().trim();
                // The login must be non-blank and the value from b_2.a must be at most 12,
                // matching the "Max 12" message below.
                if (!loginText.isEmpty() && androidx.recyclerview.widget.b_2.a(loginField) <= 12) {
                    String passwordText = passwordField.getText().toString().trim();
                    // The password limits are inclusive, 6 to 12, the same range the error text
                    // states.
                    if (!passwordText.isEmpty() && androidx.recyclerview.widget.b_2.a(passwordField) >= 6
                            && androidx.recyclerview.widget.b_2.a(passwordField) <= 12) {
                        String currentPassword = android.support.v4.media.a_2.a(passwordField);
                        // The confirmation is trimmed before the comparison, so spaces typed
                        // around it are ignored.
                        String confirmText = confirmField.getText().toString().trim();
                        
                        // equals is case-sensitive, so "Abc123" and "abc123" do not match.
                        if (currentPassword.equals(confirmText)) {
                            // The credentials are stored in the statics before the user confirms.
                            // Answering "no" must reset them to a single space; offline, the
                            // stored ones come back.
                            final String storedLogin = MainActivity.mobileTvLogin, storedPassword = MainActivity.mobileTvPassword;
                            MainActivity.mobileTvLogin = android.support.v4.media.a_2.a(loginField);
                            MainActivity.mobileTvPassword = android.support.v4.media.a_2.a(passwordField);
                            
                            if (NetworkUtils.isConnected(k())) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);
                                String title = r(R.string.app_confirmation);
                                builder.setTitle(title);
                                builder.setIcon(R.drawable.ic_assistance);
                                
                                String message = r(R.string.app_confirmation_op);
                                builder.setMessage(message);
                                // Since it is not cancelable, back or a tap outside cannot dismiss
                                // it; one of the two buttons must close it.
                                builder.setCancelable(false);
                                
                                // ConfirmClickListener is given this fragment, while
                                // ResetCredentialsListener takes no arguments.
                                builder.setPositiveButton(getString(R.string.app_oui), new ConfirmClickListener(MobileTvSettingsFragment.this));
                                builder.setNegativeButton(getString(R.string.app_non), new ResetCredentialsListener());
                                builder.show();
                            } else {
                                // Offline: the values from before this attempt are put back and
                                // saved, so nothing from this attempt persists.
                                MainActivity.mobileTvLogin = storedLogin;
                                MainActivity.mobileTvPassword = storedPassword;
                                // Only this offline path calls saveSettings within the click
                                // handler.
                                MainActivity.saveSettings();
                                
                                String errorTitle = r(R.string.app_echec_connexion_internet);
                                String internetCheck = r(R.string.internet_check);
                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, container.getContext(), errorTitle, internetCheck);
                            }
                        } else {
                            String confirmError = r(R.string.confirmer);
                            // A mismatch is reported under the confirmation label, not the
                            // password one.
                            String invalidFieldMessage = MainActivity.invalidFieldMessage(confirmError);
                            // The first argument is 1, the value of Toast.LENGTH_LONG, which
                            // RenewalReceiptDownloader passes by name.
                            MainActivity.showToast(1, container.getContext(), invalidFieldMessage);
                        }
                    } else {
                        String mdpErr = r(R.string.mdp);

                        // Only the exact language code "fr" gets the French hint; any other value
                        // gets English.
                        if (MainActivity.language.equals("fr")) {
                            mdpErr += " (Entre 6 et 12 caractères)";
                        } else {
                            mdpErr += " (Between 6 and 12 characters)";
                        }
                        String tooLongFieldMessage = MainActivity.invalidFieldMessage(mdpErr);
                        MainActivity.showToast(1, container.getContext(), tooLongFieldMessage);
                    }
                } else {
                    String loginErr = r(R.string.login);

                    if (MainActivity.language.equals("fr")) {
                        loginErr += " (Max 12 caractères)";
                    } else {
                        loginErr += " (Max 12 characters)";
                    }
                    // A blank login and an over-long one both reach this branch and get the same
                    // tooLongFieldMessage text.
                    String tooLongFieldMessage = MainActivity.tooLongFieldMessage(loginErr);
                    MainActivity.showToast(1, container.getContext(), tooLongFieldMessage);
                }
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Kept statically so onResume() and the click handler can find views in the inflated layout.
        container = viewGroup;
        // container is static, so creating another instance of this screen replaces the group that
        // every instance reads from.
        return inflater.inflate(R.layout.param_tv_fragment, viewGroup, false);
    }
}
