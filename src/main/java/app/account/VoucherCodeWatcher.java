package app.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

public final class VoucherCodeWatcher implements TextWatcher {
    public VoucherCodeWatcher() {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Hides the keyboard only when blueOtpInput holds exactly 6 characters. Other lengths
        // leave it open.
        if (HomeFragment.otp1.getText().toString().length() == 6) {
            ((InputMethodManager) HomeFragment.hostActivity.getSystemService("input_method")).hideSoftInputFromWindow(HomeFragment.otp1.getWindowToken(), 0);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
