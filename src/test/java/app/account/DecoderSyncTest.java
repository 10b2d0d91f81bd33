/*
 * Robolectric tests that press the decoder screen's synchronise and add buttons, or let the home
 * screen sync expired decoders in the background, then read the decoder, its orders and the
 * account back through the DAOs to check what the server's reply wrote. Each test starts
 * MainActivity through `start`, optionally seeding rows in its callback, and waits with
 * `Host.waitUntil` for the asynchronous work. The background tests share the static
 * `DecoderFragment.isProcessing` flag with the rest of the app.
 */
package app.account;

import static app.account.DecoderTest.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.net.NetworkInfo;

import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.model.Customer;
import app.model.Order;
import app.model.Subscription;

import java.util.ArrayList;
import java.util.Date;

import mit2.mit2canalp.Host;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Bringing decoders up to date from the server: by hand on one decoder, and in the background. */
@RunWith(RobolectricTestRunner.class)
public class DecoderSyncTest {

    @Test
    public void syncRewritesTheDecoderFromTheServerWithItsPricedRenewal() {
        MainActivity a = start(null);
        store("Old name", "600000002", 5, "", "Access");
        openDecoder(a, "600000002");
        a.findViewById(R.id.synchronise).performClick();
        assertEquals(a.getString(R.string.synchro_guide), message());
        // Sync only runs after the guide dialog is confirmed with the positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        // Returning to the decoder list is the sign that the sync finished; the wait gives up
        // after 10 seconds.
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof DecoderListFragment, 10000));
        assertEquals(a.getString(R.string.app_succes_op), ShadowToast.getTextOfLatestToast());

        Customer d = decoder("600000002");
        assertEquals("Fotso Alain|655000003|70003|Prestige|" + day(120) + "|true|false", row(d));
        assertEquals(1, orders(d).size());
        Order o = orders(d).get(0);
        assertEquals(12, (int) o.quantity);
        assertTrue(o.delivered && o.cancelled && o.archived && !o.urgent && !o.refunded);   // pvr, screen 2, super
        // The expected discount is one unit of the Prestige bouquet plus three tier prices, times
        // the quantity of 12; the 0.5 tolerance absorbs float rounding.
        float each = bouquet("Prestige").getPrice() + MainActivity.tierPrice3 + MainActivity.tierPrice2 + MainActivity.tierPrice8;
        assertEquals(each * 12, o.discount, 0.5);
        assertEquals(day(-245), fmt(o.orderDate));
        assertEquals(day(120), fmt(o.deliveryDate));
    }

    @Test
    public void syncOfTheAccountsDecoderUpdatesTheAccountAndExtendsItsRunningRenewal() {
        MainActivity a = start(() -> storeAccountDecoder("Access", 5));
        Order running = storeOrder(decoder(Host.DECODER), null, 10);
        openDecoder(a, Host.DECODER);
        a.findViewById(R.id.synchronise).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof DecoderListFragment, 10000));

        assertEquals("Evasion", account().getProduct().getName());
        assertEquals(day(20), fmt(account().getExpiryDate()));
        // The static `HomeFragment.subscriber` copy must be refreshed too, not only the stored
        // account row.
        assertEquals("Evasion", HomeFragment.subscriber.getProduct().getName());
        ArrayList<Order> orders = orders(decoder(Host.DECODER));
        assertEquals(2, orders.size());
        assertEquals(day(20), fmt(orders.get(0).deliveryDate));
        assertEquals(running.id, orders.get(0).parent.id);
    }

    @Test
    public void serverRefusalOfSyncOrResetShowsItsMessageAndChangesNothing() {
        MainActivity a = start(null);
        // A decoder number the server refuses, so both requests below should fail with its
        // message.
        store("Ghost", "999999999999", 30, "", "Access");
        openDecoder(a, "999999999999");
        a.findViewById(R.id.synchronise).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> "Unknown decoder 999999999999".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Host.screen(a) instanceof DecoderFragment);
        // Clearing the toasts keeps the second wait from being satisfied by the first refusal.
        ShadowToast.reset();
        a.findViewById(R.id.btn_add_deco).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> "Unknown decoder 999999999999".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Neither refusal may alter the stored name or expiry.
        assertEquals("Ghost", decoder("999999999999").getName());
        assertEquals(day(30), fmt(decoder("999999999999").getExpiryDate()));
    }

    @Test
    public void homeScreenSyncsTheExpiredDecodersInTheBackground() {
        // The flag is static and may still be set from an earlier test; the wait below needs it to
        // read false once the pass ends.
        DecoderFragment.isProcessing = false;
        start(() -> {
            // The account's decoder expired a day ago and "Old" ten days ago, while "Keep" still
            // runs for five days.
            storeAccountDecoder("Access", -1);
            store("Old", "12345678901234", -10, "", "Evasion");
            store("Keep", "600000002", 5, "", "Access");
        });
        assertTrue(Host.waitUntil(() -> "Ekane Marie".equals(decoder("12345678901234").getName())
                && "Ndongo Paul".equals(decoder(Host.DECODER).getName()) && !DecoderFragment.isProcessing, 15000));

        Customer old = decoder("12345678901234");
        assertEquals("Ekane Marie|677000002|70002|Access|" + day(-3) + "|false|true", row(old));
        // The synced expired decoder gets no order, unlike the account's decoder.
        assertTrue(orders(old).isEmpty());
        Customer mine = decoder(Host.DECODER);
        assertEquals("Ndongo Paul|699000001|70001|Evasion|" + day(20) + "|true|false", row(mine));
        assertEquals(1, orders(mine).size());
        assertEquals(day(20), fmt(account().getExpiryDate()));
        assertEquals("Evasion", account().getProduct().getName());
        assertEquals("Keep", decoder("600000002").getName());  // not expired: left alone
    }

    @Test
    public void backgroundSyncResumesAfterAnOfflinePass() {
        MainActivity a = start(null);
        DecoderFragment.isProcessing = false;
        store("Old", "12345678901234", -10, "", "Evasion");
        NetworkInfo online = network(a, null);
        DecoderFragment.loadDecoders(a);
        // Gives the offline pass time to run; the unchanged name shows nothing was synced.
        Host.pump(500);
        assertEquals("Old", decoder("12345678901234").getName());
        network(a, online);
        DecoderFragment.loadDecoders(a);
        assertTrue(Host.waitUntil(() -> "Ekane Marie".equals(decoder("12345678901234").getName()), 10000));
    }

    static Subscription account() {
        // The first stored subscription row is taken as the account.
        return (Subscription) dao(CompteDao.class).getAll().get(0);
    }

    /** The account and its decoder row as they were while the decoder had another bouquet and expiry. */
    static void storeAccountDecoder(String bouquet, int days) {
        Subscription account = account();
        account.product = bouquet(bouquet);
        // Days count from now, so a negative value such as -1 gives an expiry one day in the past.
        account.expiryDate = new Date(System.currentTimeMillis() + days * DAY);
        dao(CompteDao.class).update(account);
        Customer mine = decoder(Host.DECODER);
        // The decoder row gets the same bouquet and expiry as the account so the two agree before
        // the sync.
        mine.setBouquet(account.product);
        mine.setExpiryDate(account.expiryDate);
        dao(DecoderDao.class).update(mine);
    }
}
