package app.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

public final class PhoneNumberWatcher implements TextWatcher {
    public PhoneNumberWatcher() {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Checks montantInput whatever text changed. From 7 characters on, every change hides the
        // keyboard.
        if (HomeFragment.montantInput.getText().toString().length() >= 7) {
            ((InputMethodManager) HomeFragment.hostActivity.getSystemService("input_method")).hideSoftInputFromWindow(HomeFragment.montantInput.getWindowToken(), 0);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
