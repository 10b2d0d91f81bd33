/*
 * Robolectric tests that drive the decoder list, the add form and the single-decoder screen of
 * MainActivity through menu actions and clicks, then read the stored rows back through the app's
 * DAOs. Every test begins with start, which resets Host, stores an account whose own decoder
 * counts as the first list row, and launches the activity. Helpers then store extra decoders,
 * renewals and the daily delete counter straight into the database. Dialogs are read and pressed
 * through ShadowDialog's latest dialog, so each press must follow the order in which the app opens
 * them. Dates are compared as dd/MM/yyyy strings built from the current clock.
 */
package app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.*;

import app.dao.*;
import app.model.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mit2.mit2canalp.Host;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The decoder screens: the list, adding a decoder and one decoder's actions (its sync: DecoderSyncTest). */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    /**
     * Milliseconds in a day (24 × 3,600,000). An int day count times this long is computed in
     * long, so offsets such as 30 or -3 days cannot overflow.
     */
    static final long DAY = 86400000L;

    @Test
    public void listShowsTheDecodersAndOpensRenewalsADecoderAndAddBelowFive() {
        MainActivity a = start(null);
        // Host.storeAccount already stored the account's own decoder, so after this row the title
        // counts two.
        store("Zoe", "600000002", 30, "", "Prestige");   // beside the account's own decoder
        openList(a);
        assertEquals(a.getString(R.string.list_decodeur) + " (2)", text(a, R.id.lab_titre));
        String shown = Host.texts(a);
        // The account's decoder is listed before the stored one; the failure message prints every
        // text on screen.
        assertTrue(shown, shown.indexOf(Host.DECODER) < shown.indexOf("600000002") && shown.contains("Zoe") && shown.contains("Prestige"));

        a.findViewById(R.id.btn_add_decodeur).performClick();
        // In add mode only the number field and the add button show; name, offer, expiry, delete,
        // sync and upgrade stay hidden.
        assertEquals("add", ((DecoderFragment) Host.screen(a)).mode);
        assertShown(a, true, R.id.val_deco_deco, R.id.btn_add_deco);
        assertShown(a, false, R.id.line_nom, R.id.line_offre, R.id.line_date_exp, R.id.btn_del_deco, R.id.synchronise, R.id.btn_add_upgrade);
        // openList returns the list fragment, whose view holds the button that opens the renewal
        // list.
        openList(a).getView().findViewById(R.id.btn_list_reabos).performClick();
        assertTrue(Host.screen(a) instanceof RenewalListFragment);
        DecoderFragment view = openDecoder(a, "600000002");
        assertEquals("mod", view.mode);
        assertEquals("600000002", view.decoder.getNumber());

        // Three more decoders make five in all, and the add button then answers with the limit
        // dialog instead of opening the form.
        for (int i = 0; i < 3; i++)                            // five decoders: no more
            store("D" + i, "10000000000" + i, 30, "", "Access");
        openList(a).getView().findViewById(R.id.btn_add_decodeur).performClick();
        assertEquals(a.getString(R.string.app_max_deco), message());
        assertTrue(Host.screen(a) instanceof DecoderListFragment);
    }

    @Test
    public void addFetchesTheDecoderFromTheServerAndStoresIt() {
        MainActivity a = start(null);
        // A 14-digit number passes the field check and raises the confirmation dialog; pressing
        // its positive button sends the server request.
        typeNewNumber(a, "12345678901234");
        assertEquals(a.getString(R.string.app_confirmation_op), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The server reply arrives off the main thread, so the test polls for up to 10 s until the
        // list screen returns.
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof DecoderListFragment, 10000));
        assertEquals(a.getString(R.string.app_succes_op), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.list_decodeur) + " (2)", text(a, R.id.lab_titre));

        // name, contact up to its '|', subscriber id, bouquet, expiry, active, trial; expired: no renewal
        Customer d = decoder("12345678901234");
        // The server reports this decoder as expired three days ago; address and city hold the
        // contact and subscriber id (see row).
        assertEquals("Ekane Marie|677000002|70002|Access|" + day(-3) + "|false|true", row(d));
        assertTrue(orders(d).isEmpty());
    }

    @Test
    public void addStopsAtABadNumberAStoredOneAnUnknownOneOrNoNetwork() {
        MainActivity a = start(null);
        // A 13-digit number is refused with the field's invalid message before any confirmation
        // dialog opens.
        typeNewNumber(a, "1234567890123");
        assertEquals(MainActivity.invalidFieldMessage(a.getString(R.string.decodeur)), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The account's own decoder is already stored, so the add is refused with the exists toast
        // and the stored name is unchanged.
        typeNewNumber(a, Host.DECODER);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Host.DECODER + " " + a.getString(R.string.app_existe_deja), ShadowToast.getTextOfLatestToast());
        assertEquals("Abonne Test", decoder(Host.DECODER).getName());

        typeNewNumber(a, "999999999999");
        press(DialogInterface.BUTTON_POSITIVE);
        // The server's own error text is shown as the toast; the progress dialog must be dismissed
        // and nothing is stored.
        assertTrue(Host.waitUntil(() -> "Unknown decoder 999999999999".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(((DecoderFragment) Host.screen(a)).progressDialog.isShowing());
        assertNull(decoder("999999999999"));

        // With no active network, pressing add on the same form shows the connection dialog
        // instead of the confirmation.
        network(a, null);
        a.findViewById(R.id.btn_add_deco).performClick();
        assertEquals(a.getString(R.string.internet_check), message());
    }

    @Test
    public void viewShowsTheDecoderReadOnlyWithTheActionsItsStateAllows() {
        MainActivity a = start(null);
        // Three extra decoders: valid for 30 days, expired two days ago, and valid but with notes
        // "SVOD".
        store("Bea", "600000002", 30, "", "Prestige");
        store("Cyr", "600000003", -2, "", "Access");
        store("Dan", "600000004", 30, "SVOD", "Access");

        DecoderFragment view = openDecoder(a, "600000002");
        assertEquals("600000002", text(a, R.id.val_deco_deco));
        assertEquals("Bea", text(a, R.id.val_nom_deco));
        assertEquals(day(30), text(a, R.id.val_date_exp_deco));
        assertEquals("Prestige", ((Product) view.offerSpinner.getSelectedItem()).getName());
        // In view mode the offer spinner still shows the stored bouquet but is disabled.
        assertFalse(a.findViewById(R.id.val_offre_deco).isEnabled());
        // For a stored decoder the add button is relabelled as the reset action.
        assertEquals(a.getString(R.string.app_reinit_cp), text(a, R.id.btn_add_deco));
        assertShown(a, true, R.id.btn_add_reabonmt, R.id.btn_add_upgrade, R.id.btn_add_deco, R.id.synchronise, R.id.btn_del_deco);

        // The account's own decoder hides only the delete button.
        openDecoder(a, Host.DECODER);
        assertShown(a, false, R.id.btn_del_deco);
        openDecoder(a, "600000003");                           // expired
        // An expired decoder loses upgrade and reset but keeps renewal and sync.
        assertShown(a, false, R.id.btn_add_upgrade, R.id.btn_add_deco);
        assertShown(a, true, R.id.btn_add_reabonmt, R.id.synchronise);
        openDecoder(a, "600000004");                           // SVOD group
        assertShown(a, false, R.id.btn_add_upgrade);
    }

    @Test
    public void renewOpensTheRenewalFormWithTheDecoder() {
        MainActivity a = start(null);
        store("Bea", "600000002", 30, "", "Prestige");
        openDecoder(a, "600000002");
        // Renewal opens the subscription form in add mode with this decoder preselected and shown.
        a.findViewById(R.id.btn_add_reabonmt).performClick();
        SubscriptionFragment form = (SubscriptionFragment) Host.screen(a);
        assertEquals("add", form.mode);
        assertEquals("600000002", form.selectedDecoder.getNumber());
        assertTrue(Host.texts(a).contains("600000002"));
    }

    @Test
    public void upgradeOpensOnlyARunningRenewalWithoutARunningParent() {
        MainActivity a = start(null);
        Customer d = store("Bea", "600000002", 30, "", "Prestige");
        openDecoder(a, "600000002");
        a.findViewById(R.id.btn_add_upgrade).performClick();  // no renewal
        assertEquals(a.getString(R.string.app_upgrade_vide), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A running renewal that ended yesterday (endDays -1) still yields the empty-upgrade
        // toast, and the screen stays put.
        Order ended = storeOrder(d, null, -1);
        a.findViewById(R.id.btn_add_upgrade).performClick();  // only an ended one
        assertEquals(a.getString(R.string.app_upgrade_vide), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.screen(a) instanceof DecoderFragment);

        Order next = storeOrder(d, ended, 30);                 // running, after the ended one
        a.findViewById(R.id.btn_add_upgrade).performClick();
        // The upgrade form opens in mod mode on the renewal whose end lies ahead; its id came from
        // storeOrder's nextId() - 1.
        SubscriptionFragment form = (SubscriptionFragment) Host.screen(a);
        assertEquals("mod", form.mode);
        assertEquals(next.id, form.subscription.id);
    }

    @Test
    public void resetAsksTheServerAndConfirms() {
        MainActivity a = start(null);
        store("Bea", "600000002", 30, "", "Prestige");
        openDecoder(a, "600000002");
        a.findViewById(R.id.btn_add_deco).performClick();
        assertEquals(a.getString(R.string.app_confirmation_op), message());
        // The reset reply is shown as a message dialog, not a toast, hence the wait on message();
        // the decoder row stays stored.
        press(DialogInterface.BUTTON_POSITIVE);
        String done = a.getString(R.string.app_succes_op_reinit_cp);
        assertTrue(Host.waitUntil(() -> done.equals(message()), 10000));
        assertEquals("Bea", decoder("600000002").getName());
    }

    @Test
    public void deleteRemovesTheDecoderAndItsRunningRenewalsAndCountsTheDay() {
        MainActivity a = start(null);
        Customer d = store("Bea", "600000002", 30, "", "Prestige");
        // A renewal running 30 more days, which the delete must remove with its decoder.
        storeOrder(d, null, 30);
        openDecoder(a, "600000002");
        a.findViewById(R.id.btn_del_deco).performClick();
        assertEquals(a.getString(R.string.app_confirmation_op), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.screen(a) instanceof DecoderListFragment);
        assertEquals(a.getString(R.string.app_succes_op), ShadowToast.getTextOfLatestToast());
        assertNull(decoder("600000002"));
        assertTrue(orders(d).isEmpty());
        // The first delete of the day leaves the counter at today's date with count 1.
        assertEquals("cm_dl|" + day(0) + "|1", counter().getNomFr());
    }

    @Test
    public void deleteStopsAtFourADayStartsAgainTheNextDayAndSparesTheAccountsDecoder() {
        MainActivity a = start(null);
        store("Bea", "600000002", 30, "", "Prestige");
        // A counter already at 4 for today makes the delete button show the limit dialog; neither
        // the decoder nor the counter changes.
        storeCounter(day(0) + "|4");
        openDecoder(a, "600000002");
        a.findViewById(R.id.btn_del_deco).performClick();
        assertEquals(a.getString(R.string.app_max_sup_deco), message());
        assertEquals("Bea", decoder("600000002").getName());
        assertEquals("cm_dl|" + day(0) + "|4", counter().getNomFr());

        // The same count dated yesterday no longer blocks: the delete goes through and the counter
        // restarts at 1 under today's date.
        storeCounter(day(-1) + "|4");
        a.findViewById(R.id.btn_del_deco).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(decoder("600000002"));
        assertEquals("cm_dl|" + day(0) + "|1", counter().getNomFr());

        openDecoder(a, Host.DECODER);
        // The account's decoder hides its delete button; clicking it anyway opens no dialog, so
        // the latest dialog is still the one from before.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.btn_del_deco).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Abonne Test", decoder(Host.DECODER).getName());
    }

    /** The app as a person with an account starts it, after setup has changed the stored rows. */
    static MainActivity start(Runnable setup) {
        // The order matters: reset, account row, caller's setup, and only then the activity, so
        // startup reads the final rows.
        Host.prepare();
        Host.storeAccount(30);
        if (setup != null)
            setup.run();
        MainActivity a = Host.startMain();
        // Lets startup work settle for 1.5 s, then clears toasts and dialogs so tests see only
        // what they cause themselves.
        Host.pump(1500);
        ShadowToast.reset();
        ShadowDialog.reset();
        return a;
    }

    static DecoderListFragment openList(MainActivity a) {
        // When the list is already showing, the helper goes home first, so the list item below is
        // always chosen from another screen.
        if (Host.screen(a) instanceof DecoderListFragment) {
            a.navigationView.getMenu().performIdentifierAction(R.id.nav_accueil, 0);
            Host.screen(a);
        }
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_decodeur, 0);
        return (DecoderListFragment) Host.screen(a);
    }

    /**
     * Walks the list from row 0 until the number matches. The number must be listed, since the
     * loop has no other exit.
     */
    static DecoderFragment openDecoder(MainActivity a, String number) {
        openList(a);
        ListView rows = a.findViewById(R.id.listDecodeurView);
        int row = 0;
        while (!number.equals(((Customer) rows.getItemAtPosition(row)).getNumber()))
            row++;
        // The click passes a freshly built row view together with the row's position and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return (DecoderFragment) Host.screen(a);
    }

    static void typeNewNumber(MainActivity a, String number) {
        openList(a).getView().findViewById(R.id.btn_add_decodeur).performClick();
        Host.screen(a);
        ((EditText) a.findViewById(R.id.val_deco_deco)).setText(number);
        a.findViewById(R.id.btn_add_deco).performClick();
        // Idling runs what the click posted, so the toast or dialog it raises exists before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Puts the device on the given network (null: none); returns the one it was on. */
    static NetworkInfo network(MainActivity a, NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow lets the active network be replaced; null makes the app see no
        // connection.
        NetworkInfo was = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return was;
    }

    /**
     * Returns the message text of the latest dialog, or null when there is no dialog or the dialog
     * has no message view.
     */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The app shows both AppCompat and framework alert dialogs, so the helper handles both;
        // any other dialog type fails the cast.
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void assertShown(MainActivity a, boolean shown, int... ids) {
        for (int id : ids)
            assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    static String day(int days) {
        // Formats the date that lies days days from now, using the same pattern the screens
        // display; negative days give past dates.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + days * DAY));
    }

    /** Name, contact, subscriber id, bouquet, expiry, active and trial of a stored decoder. */
    static String row(Customer d) {
        // Joins the fields with "|" in the order the expected strings use; address holds the
        // contact and city the subscriber id.
        return String.join("|", d.getName(), d.address, d.city, d.getBouquet().getName(), fmt(d.getExpiryDate()), "" + d.getActive(), "" + d.trial);
    }

    static String fmt(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    /** One of the app's DAOs, opened on its database. */
    static <T> T dao(Class<T> type) {
        try {
            T dao = type.getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication());
            type.getMethod("open").invoke(dao);
            return dao;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Product bouquet(String name) {
        return dao(BouquetDao.class).findByName(name);
    }

    static Customer decoder(String number) {
        return dao(DecoderDao.class).getByNumber(number);
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Order> orders(Customer d) {
        // The true argument is passed unchanged to listByDecoder; the result is cast, which is why
        // unchecked warnings are suppressed.
        return dao(RenewalDao.class).listByDecoder(d.getId(), true);
    }

    static Category counter() {
        // Looks the counter up by the key cm_dl; getNomFr returns the whole stored text, including
        // the day and the count.
        return dao(ArrondissementDao.class).findByName("cm_dl");
    }

    static Customer store(String name, String number, int days, String notes, String bouquet) {
        // The contact and subscriber id are fixed; a negative days value stores an already expired
        // decoder.
        Customer d = new Customer(true, true);
        d.setName(name);
        d.setNumber(number);
        d.setBouquet(bouquet(bouquet));
        d.setExpiryDate(new Date(System.currentTimeMillis() + days * DAY));
        d.address = "699000000";
        d.city = "70009";
        d.notes = notes;
        d.trial = false;
        dao(DecoderDao.class).insert(d);
        // Reads the row back so the returned decoder carries its database id, which the renewal
        // helpers need.
        return decoder(number);
    }

    /** A billed running ('encours') renewal ending in endDays days. */
    static Order storeOrder(Customer d, Order parent, int endDays) {
        // Starts 40 days ago and ends endDays from now; parent links this renewal to the one
        // before it.
        Order o = new Order(null, "ABT.000000000.19", d, d.getBouquet(), 1, 1000f, false, false, false,
                new Date(System.currentTimeMillis() - 40 * DAY), new Date(System.currentTimeMillis() + endDays * DAY),
                "", true, true, 1000f, false, false, parent, 0f);
        RenewalDao renewals = dao(RenewalDao.class);
        renewals.insert(o);
        // The id is taken as nextId() - 1 right after the insert, on the basis that the insert
        // used the next id.
        o.id = renewals.nextId() - 1;
        return o;
    }

    /** The day's delete counter as the delete button keeps it: "cm_dl|dd/MM/yyyy|n". */
    static void storeCounter(String dayAndCount) {
        // Updates the existing row under the same id, and inserts only when there is none, so
        // exactly one counter row exists.
        Category c = counter();
        if (c == null)
            dao(ArrondissementDao.class).insert(new Category(null, "cm_dl|" + dayAndCount));
        else
            dao(ArrondissementDao.class).update(new Category(c.getId(), "cm_dl|" + dayAndCount));
    }
}
