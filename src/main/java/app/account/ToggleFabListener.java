package app.account;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mit2.mit2canalp.R;

/**
 * Toggles the floating buttons. checkEnabled true means they are shown.
 */
public final class ToggleFabListener implements View.OnClickListener {
    public ToggleFabListener() {
    }

    @Override
    public final void onClick(View view) {
        try {
            // Hides the keyboard first; without a focused view there is no window token, so that
            // step is skipped.
            View currentFocus = HomeFragment.hostActivity.getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) HomeFragment.hostActivity.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            // The buttons are looked up from the root view on every click, so the static fields
            // follow the current layout.
            HomeFragment.moneyAngelFab = (FloatingActionButton) HomeFragment.rootView.getRootView().findViewById(R.id.myMoneyAngelFab);
            HomeFragment.burotikFab = (FloatingActionButton) HomeFragment.rootView.getRootView().findViewById(R.id.myBurotikFab);
            HomeFragment.blueFab = (FloatingActionButton) HomeFragment.rootView.getRootView().findViewById(R.id.myBlueFab);
            if (HomeFragment.checkEnabled.booleanValue()) {
                HomeFragment.checkEnabled = Boolean.FALSE;
                HomeFragment.moneyAngelFab.setVisibility(4);
                HomeFragment.burotikFab.setVisibility(4);
            } else {
                HomeFragment.checkEnabled = Boolean.TRUE;
                HomeFragment.moneyAngelFab.setVisibility(0);
                HomeFragment.burotikFab.setVisibility(0);
                // blueFab is shown only when mobile money is enabled; every other path hides it. 0
                // is VISIBLE; 4 is INVISIBLE, which keeps the layout space.
                if (HomeFragment.mobileMoneyEnabled) {
                    HomeFragment.blueFab.setVisibility(0);
                    return;
                }
            }
            HomeFragment.blueFab.setVisibility(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
