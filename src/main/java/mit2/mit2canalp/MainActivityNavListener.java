/*
 * Sends NavigationView item selections to DrawerMenuCallback. It keeps the activity so that each
 * selection can reach the activity's current navigation view.
 */
package mit2.mit2canalp;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigation.DrawerMenuCallback;

/**
 * The drawer's item listener. The NavigationView calls it for every item, and it hands the item to
 * DrawerMenuCallback, which opens the item's screen in the activity.
 */
public final class MainActivityNavListener implements NavigationView.OnNavigationItemSelectedListener {

    public final MainActivity activity;

    public MainActivityNavListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // A fresh DrawerMenuCallback is built for every selection from the activity's
        // navigationView field, so a replaced view is picked up; the callback's boolean result is
        // returned unchanged.
        return new DrawerMenuCallback(activity.navigationView).onMenuItemSelected(null, item);
    }
}
