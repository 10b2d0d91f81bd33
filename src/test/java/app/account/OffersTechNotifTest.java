/*
 * Robolectric tests that drive MainActivity through its navigation drawer to check the bouquet
 * catalogue and its offer pages, the technician screens (list, search, rating, contact, delete)
 * and the notification screens (list, search, clear, open, report). Each test starts a fresh
 * activity through Host, then acts with click, nav and press, which idle the main looper so posted
 * work has run before the asserts. Server-backed results are awaited with Host.waitUntil under a
 * timeout and then checked by reading the local tables back through TechnicianDao and
 * NotificationDao. Network state is set on the shadow ConnectivityManager by online. Static fields
 * such as MainActivity.apiService and NotificationsFragment.encour are shared across tests.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.MixedRowAdapter;
import app.dao.ArrondissementDao;
import app.dao.BouquetDao;
import app.dao.DecoderDao;
import app.dao.NotificationDao;
import app.dao.TechnicianDao;
import app.decoder.ApiClientFactory;
import app.decoder.PaymentApi;
import app.model.Article;
import app.model.Banner;
import app.model.Category;
import app.model.Customer;
import app.model.Product;
import app.web.OfferWebViewClient;
import mit2.mit2canalp.Host;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Area 10: the offers catalogue and its six pages, the technicians, the notifications. */
@RunWith(RobolectricTestRunner.class)
public class OffersTechNotifTest {

    // ------------------------------------------------------------------ offers

    @Test
    public void catalogueShowsEachBouquetWithItsPriceFromTheLocalTable() {
        // No account is stored, so the catalogue is opened as a visitor.
        MainActivity a = start(false);
        // The Evasion price is rewritten in the local table before the catalogue opens, so finding
        // 11000 on the evs button proves the label is read from the table rather than from fixed
        // text.
        BouquetDao dao = new BouquetDao(a);
        dao.open();
        Product evasion = dao.findByCode("35W2EV");
        evasion.setPrice(11000f);
        dao.update(evasion);
        dao.close();

        nav(a, R.id.nav_bouquets);
        assertTrue(Host.screen(a) instanceof BouquetsFragment);
        // "sion+" is told from "sion" and "cess+" from "cess": each button has its own bouquet.
        String[][] expected = {{"" + R.id.tcp, "Tout CANAL+ (XAF 45000"}, {"" + R.id.evs_p, "Evasion+ (XAF 22500"},
                {"" + R.id.acs_p, "Access+ (XAF 17000"}, {"" + R.id.estl_p, "Essentiel+ (XAF 13500"},
                {"" + R.id.evs, "Evasion (XAF 11000"}, {"" + R.id.acs, "Access (XAF 5000"}};
        // Each row holds a button id, kept as a string so it fits the String array and parsed
        // back, and the start of its label; startsWith leaves the rest of the label free, and the
        // actual text is the failure message.
        for (String[] button : expected)
            assertTrue(buttonText(a, Integer.parseInt(button[0])), buttonText(a, Integer.parseInt(button[0])).startsWith(button[1]));
    }

    @Test
    public void eachOfferButtonOpensItsPageWithTheCatalogueTitleAndItsWebPageAndComesBack() {
        // The loop depends on retour returning to the catalogue each time, so the next button can
        // be found.
        MainActivity a = start(false);
        nav(a, R.id.nav_bouquets);
        // Each row gives the button, the fragment class it must open, and the last path segment of
        // the web page that fragment loads.
        Object[][] pages = {{R.id.tcp, ToutCanalFragment.class, "tout-canal-485"}, {R.id.evs_p, EvasionPremiumFragment.class, "evasion-484"},
                {R.id.acs_p, AccessPremiumFragment.class, "access-483"}, {R.id.estl_p, EssentielFragment.class, "essentiel-482"},
                {R.id.evs, EvasionFragment.class, "evasion-481"}, {R.id.acs, AccessFragment.class, "access-93"}};
        for (Object[] page : pages) {
            // The label is read before the click because the catalogue leaves the screen
            // afterwards, and the page title must match it exactly.
            String label = buttonText(a, (Integer) page[0]);
            a.findViewById((Integer) page[0]).performClick();
            assertEquals(page[1], Host.screen(a).getClass());
            assertEquals(label, ((TextView) a.findViewById(R.id.lab_titre_bundle)).getText().toString());
            WebView web = a.findViewById(R.id.webview);
            String url = shadowOf(web).getLastLoadedUrl();
            // Only the https scheme and the path tail are checked, so the host is not pinned.
            assertTrue(url, url.startsWith("https://") && url.endsWith("/cm/offres/" + page[2]));
            assertTrue(shadowOf(web).getWebViewClient() instanceof OfferWebViewClient);
            assertTrue(web.getSettings().getJavaScriptEnabled());
            // shouldOverrideUrlLoading returning false for the page's own URL means the WebView
            // loads it in place instead of handing it to another app.
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            click(a, R.id.retour);
            assertTrue(Host.screen(a) instanceof BouquetsFragment);
        }
    }

    @Test
    public void offlineAnOfferPageWarnsInsteadOfLoadingAndItsButtonsStillWork() {
        MainActivity a = start(false);
        nav(a, R.id.nav_bouquets);
        // The network is cut only after the catalogue is shown, so the offline state is seen by
        // the offer page alone.
        online(false);
        click(a, R.id.evs);
        assertTrue(Host.screen(a) instanceof EvasionFragment);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.app_echec_connexion_internet)));
        // A null last loaded URL shows that no load was even attempted.
        assertNull(shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        click(a, R.id.retour);
        assertTrue(Host.screen(a) instanceof BouquetsFragment);
    }

    @Test
    public void withoutAccountChooseAndTheCatalogueBackButtonOpenTheAccountForm() {
        MainActivity a = start(false);
        nav(a, R.id.nav_bouquets);
        click(a, R.id.acs_p);
        // Without a stored account, choosing an offer leads to the account form in "add" mode
        // instead of a renewal.
        click(a, R.id.choisir);
        assertTrue(Host.screen(a) instanceof AccountFragment);
        assertEquals("add", ((AccountFragment) Host.screen(a)).formMode);

        // The second half enters the catalogue straight from the drawer, to check that its own
        // back button follows the same rule.
        nav(a, R.id.nav_bouquets);
        click(a, R.id.retour_bcp);
        assertTrue(Host.screen(a) instanceof AccountFragment);
        assertEquals("add", ((AccountFragment) Host.screen(a)).formMode);
    }

    @Test
    public void chooseOpensTheRenewalFormWithThatOfferForTheDecoderItCameWith() {
        Host.prepare();
        Host.storeAccount(30);
        MainActivity a = Host.startMain();
        nav(a, R.id.nav_reabonnement);
        SubscriptionFragment form = (SubscriptionFragment) Host.screen(a);
        // The renewal form starts with Host.DECODER already selected.
        assertEquals(Host.DECODER, form.selectedDecoder.getNumber());
        // les_b_cp opens the catalogue from the renewal form, which is what lets choosing come
        // back to it.
        click(a, R.id.les_b_cp);
        click(a, R.id.estl_p);
        assertTrue(Host.screen(a) instanceof EssentielFragment);
        click(a, R.id.choisir);

        // The screen is read again because choosing replaces the offer page with the form; the
        // decoder must survive the round trip and the offer must be set.
        form = (SubscriptionFragment) Host.screen(a);
        assertEquals(Host.DECODER, form.selectedDecoder.getNumber());
        assertEquals("35W3CP", form.selectedOffer.getCode());
        // The spinner selection is applied through the looper, so it is idled before the shown
        // item is read.
        ShadowLooper.idleMainLooper();
        Product shown = (Product) ((Spinner) a.findViewById(R.id.val_offre)).getSelectedItem();
        assertEquals("Essentiel+", shown.getName());
    }

    // ------------------------------------------------------------------ technicians

    @Test
    public void technicianListIsRefreshedFromTheServer() {
        // Districts 1 and 3 are stored so that technicians from both are kept by the refresh.
        MainActivity a = startWithDistricts(1, 3);
        nav(a, R.id.nav_technicien);
        // The title carries the row count, so "(2)" means the server list has been stored and
        // shown.
        assertTrue(Host.waitUntil(() -> title(a).equals(a.getString(R.string.app_techniciens) + " (2)"), 8000));
        // Each field of the stored Article is checked: title, titleEn, comment, commentEn, the
        // district name on category, and link.
        Article kamga = technician(a, "T2");
        assertEquals("Kamga Rose", kamga.getTitle());
        assertEquals("TEC-002", kamga.getTitleEn());
        assertEquals("677200002", kamga.getComment());
        assertEquals("rose.kamga@mail.example", kamga.getCommentEn());
        assertEquals("Bastos", kamga.category.getNomFr());
        // The expected link is written as 9 / 2, which Java integer division turns into "4".
        assertEquals(Integer.toString(9 / 2), kamga.getLink());
        // The table can fill before the list redraws, so the shown texts are awaited separately.
        assertTrue(Host.waitUntil(() -> Host.texts(a).contains("Kamga Rose") && Host.texts(a).contains("Mbarga Jean"), 3000));
    }

    @Test
    public void theServerListReplacesTheLocalOneAndSkipsTechniciansOfUnknownDistricts() {
        // Here only district 1 is stored, so a server technician from another district has no
        // place to go.
        Host.prepare();
        Host.storeAccount(30);
        districts(1);
        TechnicianDao dao = new TechnicianDao(RuntimeEnvironment.getApplication());
        // TechnicianDao is used without open, so its db is taken from the helper by hand and
        // closed again.
        dao.db = dao.dbHelper.getWritableDatabase();
        // T7 exists only locally; finding it gone after the refresh shows the server list replaces
        // the table.
        dao.insert(new Article("T7", new Category(1, "Yaounde 1"), "Ancien", "TEC-007", "699", "a@b", "3"));
        dao.db.close();
        MainActivity a = Host.startMain();
        nav(a, R.id.nav_technicien);
        // Exactly one row, T1, must remain: T7 is removed by the replacement and T2 is skipped for
        // its unknown district.
        assertTrue(Host.waitUntil(() -> technicians(a).size() == 1 && technician(a, "T1") != null, 8000));
        assertNull(technician(a, "T7"));
        assertNull(technician(a, "T2"));
    }

    @Test
    public void searchListsTheTechniciansMatchingTheTrimmedText() {
        MainActivity a = techniciansShown();
        EditText search = a.findViewById(R.id.val_recherche);
        // The filter runs as soon as the text changes, which is why the count is asserted without
        // waiting, and the surrounding spaces must not stop the match.
        search.setText("  Kamga ");
        assertEquals(a.getString(R.string.app_techniciens) + " (1)", title(a));
        ListView list = a.findViewById(R.id.listTechnicienView);
        assertEquals("T2", ((Article) list.getItemAtPosition(0)).reference);
        // Clearing the search brings back the whole list.
        search.setText("");
        assertEquals(a.getString(R.string.app_techniciens) + " (2)", title(a));

        ArrayList<Article> rated = new ArrayList<>(technicians(a));   // a row shown again for a technician without a rating
        // The second technician loses its rating, so its row must show an empty expiry.
        rated.get(1).setLink(null);
        MixedRowAdapter adapter = new MixedRowAdapter(a, rated, 2);
        View row = adapter.getView(0, null, list);
        assertEquals(rated.get(0).getLink(), ((TextView) row.findViewById(R.id.expiry)).getText().toString());
        // The first row is passed back as convertView, so this checks that a recycled row has its
        // old rating cleared and not kept.
        row = adapter.getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.expiry)).getText().toString());
    }

    @Test
    public void becomeATechnicianShowsTheInvitationUntilOk() {
        // An account is stored, so the technician screen opens with its add button.
        MainActivity a = start(true);
        nav(a, R.id.nav_technicien);
        click(a, R.id.btn_add_tecnicien);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text(d).contains(a.getString(R.string.app_become_tech)));
        assertTrue(text(d).contains(a.getString(R.string.app_invite_cpartner)));
        // The dialog cannot be cancelled, so it closes only through its button.
        assertFalse(shadowOf(d).isCancelable());
        // Pressing the negative button must close it.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
    }

    @Test
    public void ratingATechnicianIsSentToTheServerAndStoredThenChangedWithThePreviousRating() {
        MainActivity a = techniciansShown();
        openTechnician(a, "T1");
        assertEquals("Mbarga Jean", ((EditText) a.findViewById(R.id.val_nom)).getText().toString());
        assertEquals("Yaounde 1", ((EditText) a.findViewById(R.id.val_ville)).getText().toString());
        // Before any rating the detail spinner sits at position 4.
        assertEquals(4, ((Spinner) a.findViewById(R.id.val_avis)).getSelectedItemPosition());

        Dialog ok = rate(a, 1);   // first rating: T1|1, the server averages (17 + 1) / 5
        assertNotNull(ok);
        // After the reply the stored link is "3", since 18 / 5 truncates to 3, and summary keeps
        // the user's own choice, "1".
        assertEquals("3", technician(a, "T1").getLink());
        assertEquals("1", technician(a, "T1").summary);
        press(ok, DialogInterface.BUTTON_POSITIVE);
        // After OK the detail spinner moves to position 3.
        assertEquals(3, ((Spinner) a.findViewById(R.id.val_avis)).getSelectedItemPosition());

        // 22 / 5 truncates to 4, and summary becomes the new choice, "5".
        rate(a, 5);   // changed rating: T1|1|5 replaces the 1 by 5, (18 - 1 + 5) / 5
        assertEquals("4", technician(a, "T1").getLink());
        assertEquals("5", technician(a, "T1").summary);
    }

    @Test
    public void ratingNeedsAChoiceAConnectionAndTheServerAndDropsATechnicianTheServerNoLongerKnows() {
        MainActivity a = techniciansShown();
        Article gone = technician(a, "T1");
        gone.reference = "T99";   // as if the server had dropped this technician since the last refresh
        TechnicianDao dao = new TechnicianDao(a);
        dao.db = dao.dbHelper.getWritableDatabase();
        // The changed reference is written to the local table, so the detail screen opens a
        // technician the server does not have.
        dao.update(gone);
        dao.db.close();
        ((EditText) a.findViewById(R.id.val_recherche)).setText("Mbarga");
        openTechnician(a, "T99");

        // Position 0 counts as no choice: only the required-field toast appears.
        rateWithoutWaiting(a, 0);
        assertEquals(MainActivity.requiredFieldMessage(a.getString(R.string.avis)), ShadowToast.getTextOfLatestToast());
        online(false);
        // Offline, the connection warning is shown and nothing is stored, so summary stays empty.
        rateWithoutWaiting(a, 2);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.app_echec_connexion_internet)));
        assertEquals("", technician(a, "T99").summary);
        online(true);
        // The working client is kept so it can be put back after the failure case.
        PaymentApi api = MainActivity.apiService;
        MainActivity.serverUrl = "http://127.0.0.1:9";   // nothing listens there
        // A fresh client is built after the server URL is changed.
        MainActivity.apiService = new ApiClientFactory(1).createApi();
        rateWithoutWaiting(a, 2);
        // An unreachable server ends in the failure toast, and the row is left untouched.
        assertTrue(Host.waitUntil(() -> a.getString(R.string.app_echec_op).equals(ShadowToast.getTextOfLatestToast()), 8000));
        MainActivity.apiService = api;
        assertEquals("", technician(a, "T99").summary);
        // With the working client back, the rating goes through, and the server's answer makes the
        // app delete the unknown technician.
        assertNotNull(rate(a, 3));
        assertNull(technician(a, "T99"));
    }

    @Test
    public void contactDialsTheTechnicianOrOpensWhatsAppOrElseItsStorePage() {
        MainActivity a = techniciansShown();
        openTechnician(a, "T1");
        click(a, R.id.btn_add_contacter);
        // The positive button dials; the plus sign of the number arrives escaped as %2B.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent dial = started(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B237699200001", dial.getDataString());

        click(a, R.id.btn_add_contacter);
        // The negative button asks for the chat app; while it is not installed, a toast is shown
        // and its store page is opened.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.app_installer_whatsapp), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", started(a).getDataString());

        // Registering the package and an activity with a matching filter lets the chat intent
        // resolve.
        installWhatsApp(a);
        click(a, R.id.btn_add_contacter);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent chat = started(a);
        // The chat intent is addressed to the package, and the number is passed without the plus
        // sign.
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=237699200001", chat.getDataString());
    }

    @Test
    public void deletingATechnicianAsksFirstThenRemovesItsRowAndGoesHome() {
        MainActivity a = techniciansShown();
        openTechnician(a, "T2");
        click(a, R.id.btn_del_deco);
        // Refusing the confirmation must leave the row in place.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(technician(a, "T2"));
        click(a, R.id.btn_del_deco);
        // Confirming deletes the row, shows the success toast and returns to the home screen.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(technician(a, "T2"));
        assertEquals(a.getString(R.string.app_succes_op), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.screen(a) instanceof HomeFragment);
    }

    // ------------------------------------------------------------------ notifications

    @Test
    public void notificationsAreListedAndMergedWithTheServerList() {
        MainActivity a = start(true);
        NotificationDao dao = new NotificationDao(a);
        dao.open();
        // Row 12 is stored with old texts and a note of "0" before the screen opens.
        dao.insert(new Banner("12", "Ancien titre", "Old title", "Ancien texte", "Old text", "0", "0"));
        dao.close();
        nav(a, R.id.nav_notif);
        assertTrue(Host.waitUntil(() -> title(a).equals(a.getString(R.string.app_notifications) + " (2)"), 8000));
        Banner known = notification(a, "12"), added = notification(a, "11");
        // After merging, the server's texts replace the old ones while the local note "0" is kept.
        assertEquals("Votre abonnement", known.getTitle());
        assertEquals("Remember to renew before the end of the month.", known.getCommentEn());
        assertEquals("0", known.note);
        assertEquals("Maintenance", added.getTitle());
        // A row new from the server starts with its note equal to its link.
        assertEquals(added.getLink(), added.note);
        assertTrue(Host.waitUntil(() -> Host.texts(a).contains("Maintenance"), 3000));
    }

    @Test
    public void searchListsTheMatchingNotificationsAndClearAllEmptiesTheTableAfterConfirmation() {
        MainActivity a = notificationsShown();
        EditText search = a.findViewById(R.id.val_recher);
        // Only notification 12 contains this word, so one row remains.
        search.setText("renouveler");
        assertEquals(a.getString(R.string.app_notifications) + " (1)", title(a));
        assertEquals("12", ((Banner) ((ListView) a.findViewById(R.id.listNotificationView)).getItemAtPosition(0)).label);
        // A search of spaces counts as empty and shows both rows.
        search.setText("   ");
        assertEquals(a.getString(R.string.app_notifications) + " (2)", title(a));

        click(a, R.id.btn_vider);
        // Refusing the clear-all confirmation keeps both rows.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, notifications(a).size());
        click(a, R.id.btn_vider);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming empties the table, and the title count drops to (0).
        assertTrue(notifications(a).isEmpty());
        assertEquals(a.getString(R.string.app_notifications) + " (0)", title(a));
        assertEquals(a.getString(R.string.app_succes_op), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNotificationOpensWithReplyOkAndDelete() {
        MainActivity a = notificationsShown();
        ListView list = a.findViewById(R.id.listNotificationView);
        Dialog d = openNotification(a, list, "11");
        // The text expected in the dialog depends on MainActivity.language.
        String english = MainActivity.language.contains("fr") ? "Coupure du service" : "Service break on Sunday";
        assertTrue(text(d).contains(english));
        // The neutral button only closes the dialog; both rows stay.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(d.isShowing());
        assertEquals(2, notifications(a).size());

        // The positive button replies through the chat app, which is not installed, so the store
        // page is opened.
        press(openNotification(a, list, "11"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.app_installer_whatsapp), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", started(a).getDataString());

        // The negative button deletes the notification, and the count drops to (1).
        press(openNotification(a, list, "11"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(notification(a, "11"));
        assertEquals(a.getString(R.string.app_notifications) + " (1)", title(a));
    }

    @Test
    public void theHomeScreenReportsPendingNotificationsToTheServerOnceOnline() {
        // encour is static and so outlives a test; it is cleared first so the home screen is free
        // to report.
        NotificationsFragment.encour = Boolean.FALSE;
        MainActivity a = notificationsShown();
        String pending11 = notification(a, "11").note, pending12 = notification(a, "12").note;
        // At least one notification must have a pending count, or the report would have nothing to
        // send.
        assertTrue(Integer.parseInt(pending11) + Integer.parseInt(pending12) > 0);

        online(false);   // offline nothing is sent, and the queue stays free for the next visit
        nav(a, R.id.nav_accueil);
        // Time is given to any background work, so an unchanged note is meaningful.
        Host.pump(1000);
        assertEquals(pending11, notification(a, "11").note);
        assertFalse(NotificationsFragment.encour);

        online(true);
        // Visiting notifications and then home again gives the home screen another chance to
        // report, now online.
        nav(a, R.id.nav_notif);
        nav(a, R.id.nav_accueil);
        // one report each, oldest first: a row read for the last time is kept as read ("0"),
        // another is dropped and comes back from the server with one reading less
        String[][] rows = {{"11", pending11}, {"12", pending12}};
        // Each row is checked on its own: with more than one pending reading it is dropped,
        // otherwise its note becomes "0".
        for (String[] row : rows)
            assertTrue(row[0], Host.waitUntil(() -> Integer.parseInt(row[1]) > 1 ? notification(a, row[0]) == null
                    : notification(a, row[0]).note.equals("0"), 8000));
        // Opening the list again refetches from the server, so each row returns with a note of
        // max(0, pending - 1): 3 comes back as "2", 1 as "0".
        nav(a, R.id.nav_notif);
        for (String[] row : rows)
            assertTrue(row[0], Host.waitUntil(() -> notification(a, row[0]) != null && notification(a, row[0]).note
                    .equals("" + Math.max(0, Integer.parseInt(row[1]) - 1)), 8000));
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity start(boolean account) {
        // Every start goes through Host.prepare first; the account is stored only when asked.
        Host.prepare();
        if (account)
            Host.storeAccount(30);
        return Host.startMain();
    }

    private static MainActivity startWithDistricts(int... ids) {
        Host.prepare();
        Host.storeAccount(30);
        // Districts are written before the activity starts, so the first technician refresh
        // already sees them.
        districts(ids);
        return Host.startMain();
    }

    /** The districts the account form stores from the town list of the backend replacement's seed. */
    private static void districts(int... ids) {
        // The application context is used because no activity exists yet.
        ArrondissementDao dao = new ArrondissementDao(RuntimeEnvironment.getApplication());
        dao.open();
        for (int id : ids)
            dao.insert(new Category(id, id == 1 ? "Yaounde 1" : "Bastos"));
        dao.close();
    }

    private static MainActivity techniciansShown() {
        MainActivity a = startWithDistricts(1, 3);
        nav(a, R.id.nav_technicien);
        // Waiting for "(2)" means the server list has been stored and shown.
        assertTrue(Host.waitUntil(() -> title(a).endsWith("(2)"), 8000));
        Host.pump(1000);   // the screen asks twice (start and resume): let both replies land
        return a;
    }

    private static MainActivity notificationsShown() {
        MainActivity a = start(true);
        nav(a, R.id.nav_notif);
        assertTrue(Host.waitUntil(() -> title(a).endsWith("(2)"), 8000));
        Host.pump(1000);
        return a;
    }

    private static void nav(MainActivity a, int id) {
        // performIdentifierAction runs the drawer item's handler as if it had been chosen; idling
        // lets the fragment change finish.
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void installWhatsApp(MainActivity a) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(a.getPackageManager()).installPackage(info);
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        // The filter accepts VIEW intents with an https data URI on api.whatsapp.com, which
        // matches the chat link the app builds.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("api.whatsapp.com", null);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(chat, filter);
    }

    private static void openTechnician(MainActivity a, String reference) {
        ListView list = a.findViewById(R.id.listTechnicienView);
        // Every row whose reference matches is clicked, using a freshly built row view, and the
        // detail screen must then be open.
        for (int i = 0; i < list.getCount(); i++)
            if (reference.equals(((Article) list.getItemAtPosition(i)).reference))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        assertTrue(Host.screen(a) instanceof TechnicianFragment);
    }

    /** Rates the open technician with the spinner position, and waits for the success dialog. */
    private static Dialog rate(MainActivity a, int position) {
        rateWithoutWaiting(a, position);
        // A one-slot array holds the result because the lambda may capture only effectively final
        // locals.
        Dialog[] ok = new Dialog[1];
        // The result of waitUntil is ignored, so after the timeout null is returned and the caller
        // decides.
        Host.waitUntil(() -> (ok[0] = shown(a.getString(R.string.app_mit2_merci))) != null, 8000);
        return ok[0];
    }

    private static void rateWithoutWaiting(MainActivity a, int position) {
        click(a, R.id.btn_add_noter);
        Dialog d = null;
        // The last showing dialog that holds the rating spinner is used, since earlier dialogs
        // stay in the shown list; if none is found, d stays null and the test fails.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && shown.findViewById(R.id.val_avis_dialog) != null) d = shown;
        ((Spinner) d.findViewById(R.id.val_avis_dialog)).setSelection(position);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static Dialog openNotification(MainActivity a, ListView list, String idsvr) {
        // Every matching row is clicked, and whatever dialog came last is returned, so a missing
        // id returns an older dialog.
        for (int i = 0; i < list.getCount(); i++)
            if (idsvr.equals(((Banner) list.getItemAtPosition(i)).label))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog shown(String part) {
        // The first showing dialog whose text contains the part is returned, or null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && text(d).contains(part))
                return d;
        return null;
    }

    private static void click(MainActivity a, int id) {
        // Idling after the click lets the posted navigation or dialog work run before the caller
        // asserts.
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(Dialog d, int which) {
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        // Idling runs the click the dialog posted.
        ShadowLooper.idleMainLooper();
    }

    /** The activity the job started (the main window's periodic permission requests aside). */
    private static Intent started(MainActivity a) {
        Intent found = null;
        // The whole queue is drained so the next call starts empty; the first intent that is not a
        // permission request is kept.
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; )
            if (found == null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
                found = next;
        return found;
    }

    private static String text(Dialog d) {
        StringBuilder out = new StringBuilder();
        // All text in the dialog window is collected, buttons included, since Button is a
        // TextView.
        text(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void text(View v, StringBuilder out) {
        // Depth first, each TextView's text is added on its own line.
        if (v instanceof TextView)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                text(((ViewGroup) v).getChildAt(i), out);
    }

    private static String buttonText(MainActivity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity a) {
        TextView t = a.findViewById(R.id.lab_titre);
        // A screen without a title gives "", so the waitUntil lambdas do not throw.
        return t == null ? "" : t.getText().toString();
    }

    private static List<Article> technicians(Context c) {
        TechnicianDao dao = new TechnicianDao(c);
        // The db is opened by hand and closed again; search("") returns every row, copied before
        // closing.
        dao.db = dao.dbHelper.getWritableDatabase();
        List<Article> all = new ArrayList<>(dao.search(""));
        dao.db.close();
        return all;
    }

    private static Article technician(Context c, String reference) {
        // A linear scan by reference; null means the technician is not stored.
        for (Article t : technicians(c))
            if (reference.equals(t.reference))
                return t;
        return null;
    }

    private static List<Banner> notifications(Context c) {
        NotificationDao dao = new NotificationDao(c);
        // All rows are copied out before the DAO is closed.
        dao.open();
        List<Banner> all = new ArrayList<>(dao.getAll());
        dao.close();
        return all;
    }

    private static Banner notification(Context c, String idsvr) {
        // Notifications are matched on label, which carries the server id; null if none matches.
        for (Banner n : notifications(c))
            if (idsvr.equals(n.label))
                return n;
        return null;
    }
}
