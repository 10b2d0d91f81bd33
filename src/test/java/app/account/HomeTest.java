/*
 * Robolectric tests of the home screen's main jobs against the backend replacement reached through
 * Host: header and shortcuts, access-right payment, floating buttons with recharge, banner
 * polling, mobile TV, sync and the side-menu lists. Every test starts with home. It resets Host,
 * sets HomeFragment's static switches, stores an account with its decoder and bouquet, launches
 * MainActivity and waits until startup replaces two sentinel values. Payments run in two rounds:
 * the first press returns PENDING with a reference, Host.pay settles it, and a second identical
 * submission completes it. The helpers here are shared with HomeRulesTest through a static import.
 */
package app.account;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.*;

import app.adapter.*;
import app.dao.*;
import app.decoder.ApiClientFactory;
import app.model.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

import mit2.mit2canalp.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/**
 * The home screen's jobs (its rules, branches and error paths: HomeRulesTest). Seeded decoders of the
 * backend replacement: 123456789012 (access right valid 15 days, mobile-TV login, loyalty on) is never
 * paid; 600000002 (here) and 12345678901234 (HomeRulesTest) each get their access right paid once.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final long DAY = 86400000L;

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeHeaderShowsTheAccountAndItsShortcutsOpenTheirScreens() {
        MainActivity a = home(Host.DECODER, 20, false);
        long left = (stored().accessEndDate.getTime() - MainActivity.referenceDate.getTime()) / DAY;   // 15 in the seed
        // The header groups the decoder number in threes and adds the decoder's city in
        // parentheses after the account's name.
        assertTrue(Host.texts(a), Host.texts(a).contains("TV Mobile (" + left + " jours)\nAbonnement TV\nNdongo : 123 456 789 012 (salon)\nEvasion | "
                + new SimpleDateFormat("EEE dd/MMM/yyyy").format(stored().expiryDate) + " (20 jours)\nCameroun"));
        assertEquals(R.drawable.ic_satisfied, icon(MainActivity.acesIcon));
        a.findViewById(R.id.etat_deco).performClick();
        assertEquals(a.getString(R.string.app_humeur_content), toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cmf).getVisibility());
        // Each shortcut button is paired with the screen class it must open, position by position.
        int[] buttons = {R.id.reabonmt, R.id.list_decodeur, R.id.tool_tech, R.id.cmf, R.id.assistance_ac, R.id.remote_con};
        Class<?>[] screens = {SubscriptionFragment.class, DecoderListFragment.class, TechnicianListFragment.class,
                LoyaltyFragment.class, AssistanceFragment.class, RemoteControlFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Goes home and idles before each click, so the button belongs to a freshly shown home
            // screen.
            a.navigationView.getMenu().performIdentifierAction(R.id.nav_accueil, 0);
            ShadowLooper.idleMainLooper();
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], Host.screen(a).getClass());
        }
    }

    @Test
    public void accessRightIsPaidByOrangeMoneyAfterTheTwoStepCheckAndStored() throws Exception {
        MainActivity a = home("600000002", 20, false);
        // The new access period counts from whichever is later, the current end or the reference
        // date, so an unexpired right is extended rather than restarted.
        long from = Math.max(stored().accessEndDate.getTime(), MainActivity.referenceDate.getTime());
        Dialog pay = fill(null, 1, 1, "699000001", "123456");
        assertEquals("1,000", text(pay, R.id.val_total));
        click(latest(), BUTTON_POSITIVE);     // Orange: dial for the payment code
        assertEquals("tel:%23150*4*4*1000%23", shadowOf(a).getNextStartedActivity().getData().toString());
        // The due date shown in the dialog before paying is kept, to compare with the stored end
        // once payment is done.
        String due = text(pay, R.id.infos_ech);
        // The same dialog stays open after the dial step; its second press sends the request,
        // which the server answers PENDING.
        click(pay, BUTTON_POSITIVE);
        Host.pay(pendingRef());
        click(fill(null, 1, 1, "699000001", "123456"), BUTTON_POSITIVE);
        click(waitDialog(a.getString(R.string.app_succes_op)), BUTTON_POSITIVE);
        Date end = stored().accessEndDate;
        assertEquals(due, a.getString(R.string.app_echeance) + " " + new SimpleDateFormat("EEE dd/MMM/yyyy").format(end));
        long days = (end.getTime() - from) / DAY;
        // The purchased span must fall between 27 and 31 days, which allows for month length and
        // time passed during the test.
        assertTrue(String.valueOf(days), days >= 27 && days <= 31);
        assertTrue(Host.texts(a).contains("Ndongo : 600 000 002 (salon)"));     // the rebuilt home shows its header
    }

    @Test
    public void floatingButtonsOpenThePartnerAppStorePageAndRechargeACamtelBundleAfterTheTwoStepCheck() throws Exception {
        MainActivity a = home(Host.DECODER, 20, false);
        int[] fabs = {R.id.myMoneyAngelFab, R.id.myBurotikFab, R.id.myBlueFab};
        // Each press of the main button toggles the three small buttons: shown, hidden, shown
        // again.
        for (int visible : new int[] {View.VISIBLE, View.INVISIBLE, View.VISIBLE}) {
            a.findViewById(R.id.myFab).performClick();
            for (int fab : fabs)
                assertEquals(visible, a.findViewById(fab).getVisibility());
        }
        a.findViewById(R.id.myMoneyAngelFab).performClick();
        Dialog partner = latest();
        assertTrue(texts(partner).contains(a.getString(R.string.app_fab_moneyangel)));
        // The dialog's button closes the dialog and opens the store page carrying the app's
        // current language.
        partner.findViewById(R.id.btn_fab).performClick();
        assertFalse(partner.isShowing());
        assertEquals("market://details?id=com.example.moneyangel&hl=" + MainActivity.language, shadowOf(a).getNextStartedActivity().getData().toString());

        // Amount null leaves the amount field to the bundle picker, which fills in 1000 for row 5.
        Dialog d = recharge(a, 2, null, "222123456", "222123456", "677000001", "");
        assertEquals(a.getString(R.string.app_blueMoxl), pickBundle(d, 5));
        assertEquals("1000", text(d, R.id.val_montant_dialog));
        click(d, BUTTON_POSITIVE);
        Host.pay(pendingRef());
        d = recharge(a, 2, null, "222123456", "222123456", "677000001", "");
        pickBundle(d, 5);
        click(d, BUTTON_POSITIVE);
        waitDialog(a.getString(R.string.app_succes_op));
        // The backend's payment list must record an applied recharge of 1000.
        assertTrue(get("/stub/payments").contains("\"kind\":\"recharge\",\"status\":\"applied\",\"amount\":\"1000\""));
    }

    @Test
    public void bannerPollingShowsTheServerNotificationsInTurnAndStoresEachAnswered() {
        // polling true leaves HomeFragment.isChecking false, so the banner loop starts with the
        // home screen.
        MainActivity a = home(Host.DECODER, 20, true);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_apropos, 0);   // away and home again while the first check waits
        ShadowLooper.idleMainLooper();
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_accueil, 0);
        try {
            Dialog first = waitDialog("Your subscription");
            Host.pump(5500);                                                       // time enough for a second check to answer
            // Coming home a second time must not queue a duplicate: after 5.5 s only one showing
            // dialog carries the first banner.
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && texts(d).contains("Your subscription")).count());
            click(first, BUTTON_NEUTRAL);                                          // Ok: the next one
            // Without the chat app installed, replying shows an install toast and opens its store
            // page.
            click(waitDialog("Maintenance"), BUTTON_POSITIVE);                     // reply, without the chat app
            assertEquals(a.getString(R.string.app_installer_whatsapp), toast());
            assertEquals("market://details?id=com.whatsapp", shadowOf(a).getNextStartedActivity().getData().toString());
            NotificationDao dao = new NotificationDao(a);
            dao.open();
            // Both answered banners have been stored under their server ids.
            assertTrue(dao.getByIdsvr("12") != null && dao.getByIdsvr("11") != null);
            // A banner stored locally with a marker in its text. From then on, each polling pass
            // queues only that banner, as the assertion below checks.
            dao.insert(new Banner("13", "Service", "Service", "Service suspendu #210!#", "Service suspended", "", ""));
            dao.close();
            Host.pump(6500);                                                       // a stored marker: each pass queues it alone
            assertEquals(1, HomeFragment.bannerList.size());
        } finally {     // without network the loop's next pass ends it
            offline(a);
            Host.pump(6000);
        }
    }

    @Test
    public void mobileTvOffersOnlineTvOrThePlayerWhenAccessAndTvLoginExist() {
        MainActivity a = home(Host.DECODER, 20, false);
        // With access and a TV login, the button asks for a mode: positive starts online TV and
        // checks its menu item, negative starts the player.
        a.findViewById(R.id.mobile_tv).performClick();
        assertTrue(texts(latest()).contains(a.getString(R.string.app_mobile_tv_mode)));
        click(latest(), BUTTON_POSITIVE);
        assertEquals(MobileTvActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.navigationView.getMenu().findItem(R.id.nav_mobile_tv).isChecked());
        a.findViewById(R.id.mobile_tv).performClick();
        click(latest(), BUTTON_NEGATIVE);
        assertEquals(MobilePlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncCopiesTheServerAccountDecoderAndRenewalOrderAndSevenCancelsSwitchTheSurveyMode() throws Exception {
        MainActivity a = home(Host.DECODER, 5, false);
        // Six cancels before the sync; the sync then resets the count, so those six never reach
        // the seventh that switches modes.
        cancelSync(a, 6);
        a.findViewById(R.id.sync).performClick();
        assertTrue(texts(latest()).contains(a.getString(R.string.app_synchronisation)));
        click(latest(), BUTTON_POSITIVE);      // also restarts the count of cancels
        assertTrue(Host.waitUntil(() -> toast().equals(a.getString(R.string.app_succes_op)), 8000));
        // The server's subscriber: name, contact "reference|notes", subscriber id, group, expiry.
        String info = get("/WebApp/webresources/generic/" + Host.DECODER + ":update_synchronize-/" + Host.DECODER + ",");
        String name = json(info, "nomabonne"), contact = json(info, "contact"), expiry = json(info, "date_exp");
        Subscription account = stored();
        // The server's contact splits at "|" into the account's reference and notes; expiry is
        // compared as a day string.
        assertEquals(Arrays.asList(name, contact, expiry), Arrays.asList(account.lastName, account.reference + "|" + account.notes, day(account.expiryDate)));
        DecoderDao decoders = new DecoderDao(a);
        decoders.open();
        Customer box = decoders.getByNumber(Host.DECODER);
        decoders.close();
        // Sync stores the subscriber id in the decoder's city, the group in its notes, and the
        // account reference in its address.
        assertEquals(Arrays.asList(json(info, "idabonne"), json(info, "groupe"), name, account.reference), Arrays.asList(box.city, box.notes, box.getName(), box.address));
        RenewalDao renewals = new RenewalDao(a);
        renewals.open();
        List<?> orders = renewals.listByDecoder(box.getId(), true);
        renewals.close();
        // Sync leaves exactly one renewal, delivered on the server's expiry day.
        assertEquals(Arrays.asList(1, expiry), Arrays.asList(orders.size(), day(((Order) orders.get(0)).deliveryDate)));
        assertTrue(Host.texts(a).contains(name + " : 123 456 789 012 (" + json(info, "idabonne") + ")"));
        // The count switches the survey mode on every seventh cancel: six leave it off, one more
        // (the seventh) turns it on, and seven further cancels turn it off again.
        cancelSync(a, 6);
        assertFalse(stored().surveyMode);
        cancelSync(a, 1);
        assertEquals(Arrays.asList(true, a.getString(R.string.mode_survey_on)), Arrays.asList(stored().surveyMode, toast()));
        cancelSync(a, 7);
        assertEquals(Arrays.asList(false, a.getString(R.string.mode_survey_off)), Arrays.asList(stored().surveyMode, toast()));
    }

    @Test
    public void listsShowTheirRowsForDecodersNotificationsAndPurchases() {
        MainActivity a = home(Host.DECODER, 20, false);
        // Each row holds the menu item's resource name and two texts its list must show; the
        // notification line is cut to 27 characters plus "...".
        String[][] lists = {{"nav_list_decodeur", "Salon", day(stored().expiryDate) + " (20 jrs)"},
                {"nav_notif", "Your subscription", "Remember to renew before th..."},
                {"nav_achat_irb", "IR Blaster (XAF 3,000) [2]", "(Bastos roundabout - Kit Shop Centre)"}};
        for (String[] list : lists) {
            // Menu ids are looked up by resource name, so the table can hold plain strings.
            a.navigationView.getMenu().performIdentifierAction(a.getResources().getIdentifier(list[0], "id", a.getPackageName()), 0);
            assertTrue(list[0] + "\n" + Host.texts(a), Host.waitUntil(() -> Host.texts(a).contains(list[1]) && Host.texts(a).contains(list[2]), 5000));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Stores an account, its decoder (expiring in expiryDays) and bouquet, opens the main window and waits for the server's access-right and settings replies. */
    static MainActivity home(String number, int expiryDays, boolean polling) {
        Host.prepare();
        HomeFragment.isChecking = !polling;         // the banner loop runs only when a test asks for it
        HomeFragment.mobileMoneyEnabled = Boolean.TRUE;
        HomeFragment.checkEnabled = Boolean.FALSE;
        MainActivity.mobileTvLogin = "?";
        MainActivity.extraPrice = -1f;
        Context c = RuntimeEnvironment.getApplication();
        Subscription account = new Subscription();
        account.decoderNumber = number;
        account.product = bouquet(c, "Evasion", "B2EVA");
        account.lastName = "Ndongo";
        account.city = "Cameroun";
        account.expiryDate = new Date(System.currentTimeMillis() + expiryDays * DAY);
        account.clearLabel();       // as the account screens store a new account
        account.clearStatus();
        CompteDao accounts = new CompteDao(c);
        accounts.open(); accounts.insert(account); accounts.close();
        // The account's decoder is stored with the same number, bouquet and expiry, named Salon
        // with city salon.
        decoder(c, number, account.product, expiryDays);
        MainActivity a = Host.startMain();
        assertTrue(Host.waitUntil(() -> !"?".equals(MainActivity.mobileTvLogin) && MainActivity.extraPrice != -1f, 8000));
        return a;
    }

    static Product bouquet(Context c, String name, String code) {
        BouquetDao bouquets = new BouquetDao(c);
        // Inserts the bouquet at price 10000 and reads it back by code, so the returned product
        // carries its id.
        bouquets.open(); bouquets.insert(new Product(name, code, 10000f));
        try { return bouquets.findByCode(code); } finally { bouquets.close(); }
    }

    static Customer decoder(Context c, String number, Product bouquet, int expiryDays) {
        Customer box = new Customer(true, true);
        // The city salon is what the header shows in parentheses after the number.
        box.setName("Salon"); box.setNumber(number); box.setBouquet(bouquet); box.city = "salon"; box.trial = false;
        box.setExpiryDate(new Date(System.currentTimeMillis() + expiryDays * DAY));
        DecoderDao decoders = new DecoderDao(c);
        decoders.open(); decoders.insert(box);
        try { return decoders.getByNumber(number); } finally { decoders.close(); }
    }

    /** A renewal, or a purchase (its reference holds the decoder in the fourth field), of one month. */
    static Order order(Integer id, Customer box, Product bouquet, boolean billed, int days, Order parent) {
        // Every order starts now and ends days from now; billed and parent are the only state the
        // adapters' icons depend on here.
        return new Order(id, "a|b|c|" + box.getNumber() + "|e", box, bouquet, 1, 10000f, false, false, false, new Date(),
                new Date(System.currentTimeMillis() + days * DAY), "", billed, true, 10000f, false, false, parent, 0f);
    }

    static Subscription stored() {
        CompteDao accounts = new CompteDao(RuntimeEnvironment.getApplication());
        accounts.open();
        // Reads the first stored account, which is the one home stored.
        try { return (Subscription) accounts.getAll().get(0); } finally { accounts.close(); }
    }

    /** Fills the access-right dialog d (null: opens it from the app-bar icon): duration and mode positions, payer phone and code. */
    static Dialog fill(Dialog d, int duration, int mode, String phone, String code) {
        // A null dialog is opened from the app-bar access icon, and the newly shown dialog is
        // taken as the one to fill.
        if (d == null)
            MainActivity.acesIcon.performClick();
        d = d == null ? latest() : d;
        ((Spinner) d.findViewById(R.id.val_echeance)).setSelection(duration);
        ((Spinner) d.findViewById(R.id.val_mode_pay)).setSelection(mode);
        // Idling lets the spinners' selection listeners run before the text fields are set, since
        // the mode choice can change the form.
        ShadowLooper.idleMainLooper();
        ((EditText) d.findViewById(R.id.val_contact)).setText(phone);
        ((EditText) d.findViewById(R.id.val_otp)).setText(code);
        return d;
    }

    /** Opens the CAMTEL recharge dialog from its floating button and fills it (amount null: left to the bundle picker). */
    static Dialog recharge(MainActivity a, int type, String amount, String number, String confirm, String phone, String code) {
        a.findViewById(R.id.myBlueFab).performClick();
        Dialog d = latest();
        ((Spinner) d.findViewById(R.id.val_type_recharge)).setSelection(type);
        // Idles after choosing the type so the form settles before the fields are typed.
        ShadowLooper.idleMainLooper();
        int[] fields = {R.id.val_montant_dialog, R.id.val_blue_dialog, R.id.val_blue_dialog_confirm, R.id.val_contact_blue, R.id.val_otp_blue};
        String[] values = {amount, number, confirm, phone, code};
        for (int i = 0; i < fields.length; i++)
            if (values[i] != null)
                ((EditText) d.findViewById(fields[i])).setText(values[i]);
        return d;
    }

    /** Taps the bundle field, picks row pos of the list and returns the row's text. */
    static String pickBundle(Dialog d, int pos) {
        // The bundle field opens its picker on a touch-up event rather than a click.
        d.findViewById(R.id.val_forfait_dialog).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog picker = latest();
        ListView list = picker.findViewById(R.id.listForfaits);
        // The row's text is read from a freshly built adapter view before the click, because the
        // picker closes once a row is chosen.
        String shown = text(list.getAdapter().getView(pos, null, list), R.id.bundlename);
        list.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
        assertFalse(picker.isShowing());
        return shown;
    }

    static void cancelSync(MainActivity a, int times) {
        for (int i = 0; i < times; i++) {
            // Each round opens the sync dialog and presses its negative button, which counts as
            // one cancel.
            a.findViewById(R.id.sync).performClick();
            click(latest(), BUTTON_NEGATIVE);
        }
    }

    static void click(Dialog d, int which) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Dialog waitDialog(String text) {
        // Polls for up to 15 s for a showing latest dialog that contains the text.
        assertTrue(text, Host.waitUntil(() -> latest() != null && latest().isShowing() && texts(latest()).contains(text), 15000));
        return latest();
    }

    /** Waits for the server's PENDING message and returns the payment reference it names. */
    static String pendingRef() {
        assertTrue(toast(), Host.waitUntil(() -> toast().startsWith("PENDING"), 8000));
        // Pulls the reference, P followed by digits, out of the PENDING toast; Host.pay needs it
        // to settle the payment.
        Matcher m = Pattern.compile("payment (P\\d+)").matcher(toast());
        assertTrue(m.find());
        return m.group(1);
    }

    /** A GET on the backend replacement. */
    static String get(String path) throws Exception {
        // Reads the whole response body as UTF-8 and closes the stream.
        try (InputStream in = new URL(Host.backendUrl + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static String json(String body, String key) {
        // A flat pattern that matches only string values without escaped quotes; a missing key
        // fails the test with the key as message.
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(body);
        assertTrue(key, m.find());
        return m.group(1);
    }

    static void offline(Context c) { shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); }
    static Dialog latest() { return ShadowDialog.getLatestDialog(); }
    /**
     * String.valueOf gives "null" when no toast has been shown, so callers can use equals and
     * startsWith without a null check.
     */
    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }
    static String day(Date date) { return new SimpleDateFormat("dd/MM/yyyy").format(date); }
    /**
     * Builds the row with a new ListView as parent and no view to recycle.
     */
    static View row(ArrayAdapter<?> adapter, int pos) { return adapter.getView(pos, null, new ListView(adapter.getContext())); }
    static int shown(View row, int id) { return row.findViewById(id).getVisibility(); }
    /**
     * Robolectric's drawable shadow records the resource id the drawable was created from, which
     * lets icons be compared as ids.
     */
    static int icon(View image) { return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId(); }

    static String text(Object in, int id) {
        return ((TextView) (in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    /** The texts of a dialog's or a view's text views, one a line. */
    static String texts(Object v) {
        if (v instanceof Dialog)
            return texts(((Dialog) v).getWindow().getDecorView());
        String out = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out += texts(((ViewGroup) v).getChildAt(i));
        return out;
    }
}
