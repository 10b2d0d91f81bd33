/*
 * Toggles two floating action buttons between shown and hidden on each click, with the static
 * HomeFragment.checkEnabled flag recording the current state. The keyboard is hidden first. The
 * three buttons are then looked up again and stored in HomeFragment's static fields. blueFab
 * follows the toggle only when showing is allowed by mobileMoneyEnabled.
 */
package app.account;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mit2.mit2canalp.R;

public final class ToggleFabListener implements View.OnClickListener {
    public ToggleFabListener() {
    }

    @Override
    public final void onClick(View view) {
        try {
            // getCurrentFocus returns null when no view has focus, in which case there is no
            // keyboard window token to hide.
            View currentFocus = HomeFragment.hostActivity.getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) HomeFragment.hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            // The search starts from the top of the window's view hierarchy, not only rootView's
            // own subtree.
            HomeFragment.moneyAngelFab = (FloatingActionButton) HomeFragment.rootView.getRootView().findViewById(R.id.myMoneyAngelFab);
            HomeFragment.burotikFab = (FloatingActionButton) HomeFragment.rootView.getRootView().findViewById(R.id.myBurotikFab);
            HomeFragment.blueFab = (FloatingActionButton) HomeFragment.rootView.getRootView().findViewById(R.id.myBlueFab);
            // checkEnabled true means the buttons are currently shown, so this click hides them
            // and flips the flag.
            if (HomeFragment.checkEnabled.booleanValue()) {
                HomeFragment.checkEnabled = Boolean.FALSE;
                HomeFragment.moneyAngelFab.setVisibility(View.INVISIBLE);
                HomeFragment.burotikFab.setVisibility(View.INVISIBLE);
            } else {
                HomeFragment.checkEnabled = Boolean.TRUE;
                HomeFragment.moneyAngelFab.setVisibility(View.VISIBLE);
                HomeFragment.burotikFab.setVisibility(View.VISIBLE);
                // blueFab is shown only when mobile money is enabled; every other path hides it.
                // INVISIBLE keeps the layout space.
                if (HomeFragment.mobileMoneyEnabled) {
                    HomeFragment.blueFab.setVisibility(View.VISIBLE);
                    return;
                }
            }
            HomeFragment.blueFab.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
