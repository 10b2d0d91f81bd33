package mit2.mit2canalp;

import androidx.drawerlayout.widget.DrawerLayout;

/** Drawer listener added by MainActivity; the drawer's moves need no action. */
public final class DrawerEventListener extends DrawerLayout.SimpleDrawerListener {
}
