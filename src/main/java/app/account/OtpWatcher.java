/*
 * A TextWatcher that hides the soft keyboard when HomeFragment.otp1 holds six characters, using
 * HomeFragment.hostActivity for the input method service; both statics must be set before any
 * change reaches it.
 */
package app.account;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

public final class OtpWatcher implements TextWatcher {
    public OtpWatcher() {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Hides the keyboard only when otp1 holds exactly 6 characters. Other lengths
        // leave it open.
        if (HomeFragment.otp1.getText().toString().length() == 6) {
            ((InputMethodManager) HomeFragment.hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(HomeFragment.otp1.getWindowToken(), 0);
        }
    }

    /**
     * Only afterTextChanged acts, and it reads the field rather than the Editable passed to it.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
