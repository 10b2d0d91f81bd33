/*
 * A TextWatcher that hides the soft keyboard once HomeFragment.montantInput holds seven or more
 * characters, using HomeFragment.hostActivity for the input method service; both statics must be
 * set before any text change.
 */
package app.account;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

public final class AmountWatcher implements TextWatcher {
    public AmountWatcher() {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Checks montantInput whatever text changed. From 7 characters on, every change hides the
        // keyboard.
        if (HomeFragment.montantInput.getText().toString().length() >= 7) {
            ((InputMethodManager) HomeFragment.hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(HomeFragment.montantInput.getWindowToken(), 0);
        }
    }

    /**
     * Only the final text matters, so the before and during callbacks do nothing.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
