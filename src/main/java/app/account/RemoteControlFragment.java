/*
 * Inflates whichever layout id MainActivity.layoutId holds at the moment the view is created, so
 * changing that static affects only views created afterwards.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mit2.mit2canalp.MainActivity;

/**
 * The remote-control screen opened from the drawer. It shows the layout the settings choose
 * (MainActivity.layoutId: commande_fragment or commande_ud_fragment).
 */
public class RemoteControlFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(MainActivity.layoutId, container, false);
    }
}
