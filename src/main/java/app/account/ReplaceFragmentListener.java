/*
 * On click, builds a fresh HomeFragment and replaces whatever sits in R.id.fragment_container with
 * it, through the static HomeFragment.fragmentManager under the tag "my_fragment".
 */
package app.account;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import mit2.mit2canalp.R;

public final class ReplaceFragmentListener implements DialogInterface.OnClickListener {
    public ReplaceFragmentListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        HomeFragment homeFragment = new HomeFragment();
        FragmentManager fragmentManager = HomeFragment.fragmentManager;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, homeFragment, "my_fragment");
        // commit only schedules the transaction; the swap happens after onClick returns, on the
        // main thread.
        transaction.commit();
    }
}
