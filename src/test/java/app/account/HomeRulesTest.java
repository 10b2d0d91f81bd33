/*
 * Robolectric tests of the rules behind the home screen, run against the backend replacement
 * behind Host and built on HomeTest's statically imported helpers (home, fill, recharge, click,
 * toast). They follow an expired decoder through the access payment, then check that incomplete
 * input or a missing network stops before any payment call. A local HTTP server whose replies do
 * not echo the request shows that both payment flows stop after their first call. The row adapters
 * are also tested directly, outside any screen.
 */
package app.account;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static app.account.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import app.adapter.*;
import app.dao.RenewalDao;
import app.decoder.ApiClientFactory;
import app.model.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import mit2.mit2canalp.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the home screen's jobs (HomeTest) rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @Test
    public void expiredAccessShowsInTheHeaderAndLeadsMobileTvToPaymentThenToTheTvLoginScreen() throws Exception {
        // This decoder's access right has expired by three days, so the header counts 0 days and
        // shows the unhappy icons.
        MainActivity a = home("12345678901234", -3, false);
        assertTrue(Host.texts(a).contains("TV Mobile (0 jour)"));
        assertEquals(Arrays.asList(R.drawable.ic_disatisfied, R.drawable.ic_disatisfied_black, View.INVISIBLE),
                Arrays.asList(icon(MainActivity.acesIcon), icon(a.findViewById(R.id.etat_deco)), a.findViewById(R.id.cmf).getVisibility()));
        a.findViewById(R.id.etat_deco).performClick();
        assertEquals(a.getString(R.string.app_humeur_mecontent), toast());
        // Without access, mobile TV first shows a help dialog; its positive button leads on to the
        // access-right dialog.
        a.findViewById(R.id.mobile_tv).performClick();
        assertTrue(texts(latest()).contains(a.getString(R.string.app_aces_aide_text)));
        click(latest(), BUTTON_POSITIVE);
        assertTrue(texts(latest()).contains(a.getString(R.string.app_droit_acces)));
        click(fill(latest(), 1, 1, "677000002", ""), BUTTON_POSITIVE);    // MTN needs no code
        // Host.pay settles the pending payment on the backend by its reference. The dialog is then
        // filled again and resent, which completes the purchase.
        Host.pay(pendingRef());
        click(fill(null, 1, 1, "677000002", ""), BUTTON_POSITIVE);
        click(waitDialog(a.getString(R.string.app_succes_op)), BUTTON_POSITIVE);
        assertTrue(stored().accessEndDate.after(MainActivity.referenceDate));
        // With access paid but no TV login, the same button now opens the settings screen.
        a.findViewById(R.id.mobile_tv).performClick();
        assertTrue(Host.screen(a) instanceof MobileTvSettingsFragment);
    }

    @Test
    public void incompleteInputOrNoNetworkStopsAccessPaymentRechargeAndSyncBeforeAnyCall() throws Exception {
        MainActivity a = home(Host.DECODER, 20, false);
        // Payments recorded by the backend before the test; comparing them at the end shows that
        // no payment call was made.
        String before = get("/stub/payments"), ok = "222123456", mtn = "677000001";
        // Each row holds duration position, mode position, phone, code and expected toast.
        // Position 0 draws the required or invalid message, so it counts as no choice.
        Object[][] access = {{0, 1, "699000001", "123456", MainActivity.requiredFieldMessage(a.getString(R.string.echeance))},
                {1, 0, "", "", MainActivity.invalidFieldMessage(a.getString(R.string.mode_paiement))},
                {1, 1, "612345678", "", MainActivity.requiredFieldMessage(a.getString(R.string.compte_reabo))},
                {1, 1, "699000001", "12345", MainActivity.invalidFieldMessage(a.getString(R.string.otp))}};
        for (Object[] c : access) {
            click(fill(null, (Integer) c[0], (Integer) c[1], (String) c[2], (String) c[3]), BUTTON_POSITIVE);
            assertEquals(c[4], toast());
        }
        // Each row holds type position, amount, number, confirmed number, payer phone, code and
        // expected toast. Only one field per row is wrong.
        String[][] recharge = {{"0", "500", ok, ok, mtn, "", MainActivity.requiredFieldMessage(a.getString(R.string.type_recharge))},
                {"1", "99", ok, ok, mtn, "", MainActivity.invalidFieldMessage(a.getString(R.string.montant))},
                {"1", "500", "699000001", "699000001", mtn, "", MainActivity.invalidFieldMessage(a.getString(R.string.num_recharge))},
                {"1", "500", ok, "222123457", mtn, "", MainActivity.invalidFieldMessage(a.getString(R.string.confirm_num_recharge))},
                {"1", "500", ok, ok, "612345678", "", MainActivity.requiredFieldMessage(a.getString(R.string.compte_paie))},
                {"1", "500", ok, ok, "699000001", "12", MainActivity.invalidFieldMessage(a.getString(R.string.otp))}};
        for (String[] c : recharge) {
            click(recharge(a, Integer.parseInt(c[0]), c[1], c[2], c[3], c[4], c[5]), BUTTON_POSITIVE);
            assertEquals(c[6], toast());
        }
        // Offline, sync, the access payment and the recharge each stop at the connection-failure
        // dialog.
        offline(a);
        String offline = a.getString(R.string.app_echec_connexion_internet);
        a.findViewById(R.id.sync).performClick();
        assertTrue(texts(latest()).contains(offline));
        click(fill(null, 1, 2, "", ""), BUTTON_POSITIVE);
        assertTrue(texts(latest()).contains(offline));
        click(recharge(a, 1, "500", ok, ok, mtn, ""), BUTTON_POSITIVE);
        assertTrue(texts(latest()).contains(offline));
        // Waits half a second so any stray call would have reached the backend before the list is
        // compared.
        Host.pump(500);
        assertEquals(before, get("/stub/payments"));
    }

    @Test
    public void aReplyThatDoesNotEchoTheRequestHashStopsBothPaymentsBeforeTheSecondCall() throws Exception {
        MainActivity a = home(Host.DECODER, 20, false);
        // The server handler runs on its own thread while the test thread reads the list
        // afterwards, hence a concurrent list.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer forger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // answers Ok with a wrong echo
        // The reply's state is Ok, but its msg and code do not carry the request's values, which
        // the app must reject as corrupt.
        byte[] body = "{\"state\":\"Ok\",\"msg\":\"x|x|x\",\"code\":\"0123|x\",\"link\":\"\"}".getBytes("UTF-8");
        forger.createContext("/", ex -> { seen.add(ex.getRequestURI().getRawPath()); ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        forger.start();
        String corrupt = a.getString(R.string.rqte_corompu);
        try {
            // The app's base URL and API client are pointed at the local server for this test
            // only.
            MainActivity.serverUrl = "http://127.0.0.1:" + forger.getAddress().getPort();
            MainActivity.apiService = new ApiClientFactory(1).createApi();
            click(fill(null, 1, 2, "", ""), BUTTON_POSITIVE);
            assertTrue(Host.waitUntil(() -> toast().equals(corrupt), 8000));
            // The second wait needs a new toast, so it cannot pass on the corrupt toast left by
            // the first payment.
            int toasts = ShadowToast.shownToastCount();
            click(recharge(a, 1, "500", "222123456", "222123456", "677000001", ""), BUTTON_POSITIVE);
            assertTrue(Host.waitUntil(() -> ShadowToast.shownToastCount() > toasts && toast().equals(corrupt), 8000));
        } finally {
            forger.stop(0);
            // Restores Host and a fresh API client even when an assertion fails, so later tests
            // reach the normal backend.
            Host.prepare();
            MainActivity.apiService = new ApiClientFactory(1).createApi();
        }
        for (String path : seen) {       // second calls: access step "pay", recharge with its bundle code
            String[] p = path.split("/");
            // Splitting on "/" leaves an empty first element, so p[3] is the third path segment. A
            // 24-part generic path with p[5] other than "-" is a second access call.
            assertFalse(path, p.length == 24 && p[3].equals("generic") && !p[5].equals("-"));
            // A 14-part paymentWS path whose fourth segment is not security is a second recharge
            // call.
            assertFalse(path, p.length == 14 && p[3].equals("paymentWS") && !p[4].equals("security"));
        }
    }

    @Test
    public void rowsShowTheirStateMarksAndADecoderItsPendingUpgrade() {
        Context c = RuntimeEnvironment.getApplication();
        // Rows read the reference date and language from MainActivity's statics, so both are set
        // before any adapter is built.
        MainActivity.referenceDate = new Date();
        MainActivity.language = "fr";
        Banner unread = new Banner("1", "Titre", "Title", "abcdefghijklmnopqrstuvwxyz1", "en", "", "0");
        View row = row(new MixedRowAdapter(c, new ArrayList<>(Arrays.asList(unread)), 1), 0);
        // An unread banner shows its message as the name and the French title as the number, since
        // language is fr; its state mark is visible.
        assertEquals(Arrays.asList("abcdefghijklmnopqrstuvwxyz1", "Titre", View.VISIBLE), Arrays.asList(text(row, R.id.name), text(row, R.id.number), shown(row, R.id.state)));
        Category place = new Category(1, "Yaounde 1");
        Article rated = new Article("T1", place, "TEC-001", "", "Mbarga Jean", "", "4.3"), unrated = new Article("T2", place, "TEC-002", "", "Kamga Rose", "", "-");
        rated.summary = "4";
        MixedRowAdapter technicians = new MixedRowAdapter(c, new ArrayList<>(Arrays.asList(rated, unrated)), 2);
        // The rated technician ("4.3", summary "4") shows star and state mark. The "-" one shows
        // an empty rating and hides both.
        assertEquals(Arrays.asList("4.3", View.VISIBLE, View.VISIBLE, "", View.INVISIBLE, View.INVISIBLE), Arrays.asList(text(row(technicians, 0), R.id.expiry),
                shown(row(technicians, 0), R.id.star), shown(row(technicians, 0), R.id.state), text(row(technicians, 1), R.id.expiry), shown(row(technicians, 1), R.id.star), shown(row(technicians, 1), R.id.state)));

        Product evasion = bouquet(c, "Evasion", "B2EVA"), prestige = bouquet(c, "Prestige", "B4PRE");
        // The decoder expired three days ago, which gives its row the unhappy state icon.
        Customer box = decoder(c, Host.DECODER, evasion, -3);
        RenewalDao renewals = new RenewalDao(c);
        renewals.open();
        // The current renewal takes the next id explicitly, so the pending one inserted after it
        // can reference it as its parent.
        Order current = order(renewals.nextId(), box, evasion, true, 10, null);
        renewals.insert(current);
        renewals.insert(order(null, box, prestige, true, 40, current));
        renewals.close();
        row = row(new MultiRowAdapter(c, new ArrayList<>(Arrays.asList(box)), 2), 0);
        // The decoder row names the current bouquet, then the pending upgrade's bouquet, then the
        // number in parentheses.
        assertEquals(Arrays.asList("Evasion -> Prestige (10)", R.drawable.ic_disatisfied), Arrays.asList(text(row, R.id.offer), icon(row.findViewById(R.id.state))));
        // In order: unbilled; billed but ended and urgent; billed and running; billed, running and
        // with a parent.
        Order[] orders = {order(1, box, evasion, false, 10, null), order(2, box, evasion, true, -10, null),
                order(3, box, evasion, true, 10, null), order(4, box, evasion, true, 10, current)};
        orders[1].urgent = true;
        // Expected state icons per adapter mode: row 0 for mode 0 and row 1 for mode 1, matched
        // position by position to orders.
        int[][] icons = {{R.drawable.ic_achat_bad, R.drawable.ic_achat_retrait, R.drawable.ic_achat_ok, R.drawable.ic_achat_ok},
                {R.drawable.ic_nact, R.drawable.ic_off, R.drawable.ic_on, R.drawable.ic_nyet}};
        for (int mode = 0; mode < 2; mode++)
            for (int i = 0; i < orders.length; i++)
                assertEquals(icons[mode][i], icon(row(new MultiRowAdapter(c, new ArrayList<>(Arrays.asList(orders)), mode), i).findViewById(R.id.etat)));
        // Mode 0 takes the decoder number from the fourth "|" field of the reference built by
        // HomeTest.order.
        assertEquals(Host.DECODER, text(row(new MultiRowAdapter(c, new ArrayList<>(Arrays.asList(orders)), 0), 0), R.id.decodeur));
        // Mode 1 shows the bouquet with its price 10000 formatted as "XAF 10,000" and the quantity
        // 1 in brackets.
        assertEquals("Evasion (XAF 10,000) [1]", text(row(new MultiRowAdapter(c, new ArrayList<>(Arrays.asList(orders)), 1), 0), R.id.bouquet));
    }
}
