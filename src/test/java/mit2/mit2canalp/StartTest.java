package mit2.mit2canalp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.account.AboutFragment;
import app.account.MobileTvSettingsFragment;
import app.account.AchatListFragment;
import app.account.AccountFragment;
import app.account.AssistanceFragment;
import app.account.BouquetsFragment;
import app.account.DecoderListFragment;
import app.account.HomeFragment;
import app.account.MyCanalFragment;
import app.account.NotificationsFragment;
import app.account.OfferFragment;
import app.account.RemoteControlFragment;
import app.account.RenewalListFragment;
import app.account.SecurityFragment;
import app.account.SubscriptionFragment;
import app.account.TechnicianListFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAccountTheSplashLeadsToTheGettingStartedScreen() {
        Host.prepare();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Host.screen(main) instanceof OfferFragment);
        assertTrue(Host.texts(main).contains(main.getString(R.string.app_name)));
    }

    @Test
    public void withAccountTheMainWindowShowsHome() {
        Host.prepare();
        Host.storeAccount(10);
        MainActivity main = Host.startMain();
        assertTrue(Host.screen(main) instanceof HomeFragment);
        String header = Host.texts(main);
        assertTrue(header, header.contains("Abonne Test : 123 456 789 012") && header.contains("Evasion"));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        Host.prepare();
        Host.storeAccount(10);
        MainActivity main = Host.startMain();
        Host.pump(2000);
        Object[][] items = {
                {R.id.nav_getstarted, OfferFragment.class}, {R.id.nav_compte, AccountFragment.class},
                {R.id.nav_list_decodeur, DecoderListFragment.class}, {R.id.nav_reabonnement, SubscriptionFragment.class},
                {R.id.nav_upgrade, DecoderListFragment.class}, {R.id.nav_list_reabonnement, RenewalListFragment.class},
                {R.id.nav_achat_irb, AchatListFragment.class}, {R.id.nav_bouquets, BouquetsFragment.class},
                {R.id.nav_mycanal, MyCanalFragment.class}, {R.id.nav_param_tv, MobileTvSettingsFragment.class},
                {R.id.nav_remote, RemoteControlFragment.class}, {R.id.nav_technicien, TechnicianListFragment.class},
                {R.id.nav_notif, NotificationsFragment.class}, {R.id.nav_assistance, AssistanceFragment.class},
                {R.id.nav_politique, SecurityFragment.class}, {R.id.nav_apropos, AboutFragment.class},
                {R.id.nav_accueil, HomeFragment.class}, {R.id.nav_mobile_tv, HomeFragment.class}};
        for (Object[] item : items) {
            main.navigationView.getMenu().performIdentifierAction((Integer) item[0], 0);
            Fragment screen = Host.screen(main);
            String name = main.getResources().getResourceEntryName((Integer) item[0]);
            assertEquals(name, item[1], screen.getClass());
            assertTrue(name, screen.getView() != null && screen.getView().isShown());
        }

        main.navigationView.getMenu().performIdentifierAction(R.id.nav_actualite, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.carouselView).getVisibility());

        main.navigationView.getMenu().performIdentifierAction(R.id.nav_mobile_player, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertNotNull(player);
        assertEquals(MobilePlayerActivity.class.getName(), player.getComponent().getClassName());
    }
}
