package mit2.mit2canalp;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/** Drawer listener added by MainActivity; the drawer's moves need no action. */
public final class DrawerEventListener implements DrawerLayout.DrawerListener {

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
