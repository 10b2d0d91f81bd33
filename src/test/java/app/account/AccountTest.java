/*
 * Robolectric tests that drive MainActivity through its drawer menu, fill form widgets by id,
 * answer dialogs and read toasts, then check the local DAOs and the backend's replies. Every test
 * begins with start, which resets state through Host.prepare and waits for the server's settings.
 * The static helpers wrap navigation, spinner picking, typing, clicking and dialog lookup, and
 * each is followed by Host.pump so that posted work runs before the next assertion. MainActivity's
 * static fields are set before and after start in the order the helpers use, and the shared
 * controller lets a test pause and resume the activity.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dao.ArrondissementDao;
import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.model.Category;
import app.model.Customer;
import app.model.Order;
import app.model.Subscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mit2.mit2canalp.Host;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Area 6: the account form (add and modify), the mobile-TV credentials, the contact screens and
 * loyalty, against the backend replacement. The suite shares one backend, whose seeded subscriber
 * 123456789012 gets unwithdrawn kit purchases from other tests; the form's server jobs therefore
 * use subscribers the test registers (and renews) itself, and the seeded expired trial decoder
 * 12345678901234, which no test renews.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Holds the controller of the activity built by the latest start call; it is static so a test
     * can drive that activity's lifecycle by hand.
     */
    static ActivityController<MainActivity> main;

    // ------------------------------------------------------------------ helpers

    static MainActivity start(boolean withAccount) {
        // Host.prepare runs first so that the flags set afterwards are not overwritten; LED on and
        // IR off give the default order of support numbers that the contact tests expect.
        Host.prepare();
        MainActivity.ledEnabled = true;
        MainActivity.irEnabled = false;
        if (withAccount) {
            Host.storeAccount(10);
            // With an account, -1 marks the price as not yet loaded, so the wait below ends only
            // once the server's settings replace it.
            MainActivity.extraPrice = -1f;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("NOTIFICATION_ID", "START");
        intent.setAction(Intent.ACTION_VIEW);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();   // as Host.startMain, kept to pause it
        MainActivity a = main.get();
        Host.pump(500);
        assertTrue(Host.waitUntil(() -> MainActivity.extraPrice != -1f, 8000));   // with an account, the server's settings
        // The empty loop drains every activity the start queued, so later getNextStartedActivity
        // calls see only the intents the test itself causes.
        while (shadowOf(a).getNextStartedActivity() != null)
            ;   // the permission requests of the start
        // These ids are set after the wait so that the settings load cannot replace them.
        MainActivity.accountId = "600000001";   // after the server's settings
        MainActivity.deviceId = "600000002";
        return a;
    }

    /** A subscriber registered on the server; renewed: 2 months of Evasion with charm, PVR and the super option. */
    static String subscriber(boolean renewed) throws Exception {
        // Registers with "-" in most fields and reads the new subscriber number from the reply's
        // code; the name, country and contact that later tests assert come from this call.
        String number = MainActivity.apiService.registerUser(" :-", "-", "677555444", "Nkoa", "Jean", "-", "Masculine", "Cameroon",
                "Bastos", "-", "677555444", "-", "en", "-", "-", "-", "-", "-", "-").execute().body().getCode();
        if (renewed) {
            // The first renew answers with a payment reference that Host.pay settles; the same
            // request sent again then has to come back with the state "Ok".
            Host.pay(renew(number).getReference());
            assertEquals("Ok", renew(number).getState());
        }
        return number;
    }

    static app.decoder.ApiResponse renew(String number) throws Exception {
        // The bouquet code comes from the local table, so the server request names Evasion by the
        // code the app itself stores.
        BouquetDao bouquets = new BouquetDao(RuntimeEnvironment.getApplication());
        bouquets.open();
        String evasion = bouquets.findByName("Evasion").getCode();
        bouquets.close();
        // Returns the reply body without checking the HTTP status, so callers read getState or
        // getReference from it directly.
        return MainActivity.apiService.updateSubscription("add-01", "0", "-", number, evasion, "2", "0", "1", "1", "0", "0",
                "MTN", "677555444", "-", number, "-", "-", "-", "-", "-", "-", "en").execute().body();
    }

    static void nav(MainActivity a, int item) {
        // Runs the drawer item as if it were tapped; the pump lets the screen change finish before
        // the next view lookup.
        a.navigationView.getMenu().performIdentifierAction(item, 0);
        Host.pump(200);
    }

    static void pick(MainActivity a, int spinner, String text) {
        Spinner s = a.findViewById(spinner);
        // Waits up to 5 s for the option, because a spinner's contents can arrive after the screen
        // opens (agencies and towns follow the country); the text also serves as the failure
        // message.
        assertTrue(text, Host.waitUntil(() -> items(s).contains(text), 5000));
        // Selects by the index of the first matching label, so a duplicated label always picks its
        // first position.
        s.setSelection(items(s).indexOf(text));
        Host.pump(200);
    }

    static List<String> items(Spinner s) {
        List<String> out = new ArrayList<>();
        // A spinner without an adapter gives an empty list instead of failing.
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++)
            out.add(s.getAdapter().getItem(i).toString());
        return out;
    }

    static void type(MainActivity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    static void click(MainActivity a, int button) {
        a.findViewById(button).performClick();
        Host.pump(100);
    }

    /**
     * Presses a button on the most recent dialog, which must be an AlertDialog or the cast fails;
     * a notification dialog shown later would be picked instead.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.pump(100);
    }

    static String message() {
        return message(ShadowDialog.getLatestDialog());
    }

    static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // A dialog without the standard message view, such as one with a custom layout, reads as
        // empty text.
        return t == null ? "" : t.getText().toString();
    }

    /** The open dialog showing this message (a notification may pop up over the screen). */
    static Dialog dialog(String text) {
        // The one-element array lets the lambda pass the match out; when several showing dialogs
        // have the same text, the last one in the list wins.
        Dialog[] found = new Dialog[1];
        assertTrue(text, Host.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && message(d).equals(text))
                    found[0] = d;
            return found[0] != null;
        }, 8000));
        return found[0];
    }

    static void answer(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        Host.pump(100);
    }

    static String toast() {
        // String.valueOf turns a missing toast into "null" instead of throwing, so a comparison
        // simply fails.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static List<Subscription> accounts() {
        CompteDao dao = new CompteDao(RuntimeEnvironment.getApplication());
        dao.open();
        // The rows are copied into a new list before the DAO is closed.
        List<Subscription> all = new ArrayList<>(dao.getAll());
        dao.close();
        return all;
    }

    static Customer decoder(String number) {
        DecoderDao dao = new DecoderDao(RuntimeEnvironment.getApplication());
        dao.open();
        Customer d = dao.getByNumber(number);
        dao.close();
        return d;
    }

    static List<Order> renewals(boolean running) {
        RenewalDao dao = new RenewalDao(RuntimeEnvironment.getApplication());
        dao.open();
        // With true it returns the running renewals, which the tests count to see which renewals
        // the form brought in from the server.
        List<Order> all = new ArrayList<>(dao.listByEncours(running));
        dao.close();
        return all;
    }

    /** The form in add mode, as a subscriber of Cameroon's first agency, confirmed. */
    static void fillSubscriber(MainActivity a, String decoder) {
        // The country comes first because the agency list depends on it; the confirmation is
        // accepted without waiting for the result, so callers check the server's answer
        // themselves.
        nav(a, R.id.nav_compte);
        pick(a, R.id.val_pays, "Cameroon");
        pick(a, R.id.val_agence, "Centre agency");
        pick(a, R.id.val_suis_acp, a.getString(R.string.app_acp));
        type(a, R.id.val_deco_cpt, decoder);
        ((CheckBox) a.findViewById(R.id.val_good_info)).setChecked(true);
        click(a, R.id.btn_add_account);
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
    }

    static void addSubscriber(MainActivity a, String decoder) {
        fillSubscriber(a, decoder);
        // Success means returning to HomeFragment within 8 s.
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
    }

    static String day(java.util.Date date) {
        // Compares dates by calendar day in the default time zone, so the time of day does not
        // matter.
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    // ------------------------------------------------------------------ account form, add mode

    @Test
    public void addModeSyncsAnExistingSubscriberWithDecoderAndRenewal() throws Exception {
        // No account is stored yet, so the form opens in add mode.
        MainActivity a = start(false);
        String number = subscriber(true);
        addSubscriber(a, number);

        assertEquals(a.getString(R.string.app_succes_op), toast());
        Subscription account = accounts().get(0);
        assertEquals(number, account.decoderNumber);
        assertEquals("Nkoa Jean", account.lastName);
        assertEquals("677555444", account.reference);
        assertEquals("Cameroon", account.city);
        Customer box = decoder(number);
        assertEquals("Nkoa Jean", box.getName());
        assertTrue(box.getActive());
        assertFalse(box.getValid());
        assertFalse(box.trial);
        assertEquals("Evasion", box.getBouquet().getName());
        List<Order> orders = renewals(true);
        assertEquals(1, orders.size());
        Order order = orders.get(0);
        // A quantity of 2 matches the 2 months that renew requests.
        assertEquals(2, (int) order.quantity);
        // The order date is today and the delivery date equals the decoder's expiry date.
        assertEquals(day(new java.util.Date()), day(order.orderDate));
        assertEquals(day(box.getExpiryDate()), day(order.deliveryDate));
        // bouquet + charm + PVR + super option, for each of the 2 months
        float month = box.getBouquet().getPrice() + MainActivity.tierPrice1 + MainActivity.tierPrice3 + MainActivity.tierPrice8;
        // The total is allowed 0.5 of float rounding; for example, with a bouquet of 10000 and
        // tier prices of 2000, 3000 and 1000, a month is 16000 and the discount must be about
        // 32000.
        assertEquals(month * 2, order.discount, 0.5f);
        // The subscriber number is also written as the first line of a local file, which
        // AccountFragment.readFirstLine reads back.
        assertEquals(number, AccountFragment.readFirstLine(a, "com_android_dcx_cm.fsl"));
    }

    /** The form in add mode for a new subscriber (not a CANAL+ one), up to the confirmation. */
    static Dialog fillNewSubscriber(MainActivity a) {
        nav(a, R.id.nav_compte);
        // Choosing the mobile-TV status shows the name line and hides the decoder line, because a
        // new subscriber has no decoder number yet.
        pick(a, R.id.val_suis_acp, a.getString(R.string.app_amtv));
        assertTrue(a.findViewById(R.id.line_nom).isShown());
        assertFalse(a.findViewById(R.id.line_decoder).isShown());
        pick(a, R.id.val_pays, "Cameroon");
        pick(a, R.id.val_agence, "Centre agency");
        pick(a, R.id.val_ville, "Bastos");
        type(a, R.id.val_nom, "Mbida");
        type(a, R.id.val_prenom, "Luc");
        pick(a, R.id.val_sexe, "Masculine");
        type(a, R.id.val_contact_part, "677123456");
        ((CheckBox) a.findViewById(R.id.val_good_info)).setChecked(true);
        click(a, R.id.btn_add_account);
        // Returns the confirmation dialog unanswered, so a test can accept it at once or after a
        // lifecycle change.
        return dialog(a.getString(R.string.app_confirmation_op));
    }

    @Test
    public void addModeRegistersANewSubscriberFirst() {
        MainActivity a = start(false);
        answer(fillNewSubscriber(a), DialogInterface.BUTTON_POSITIVE);

        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
        Subscription account = accounts().get(0);
        // The server assigns the number; the pattern expects 1000000 followed by five digits.
        assertTrue(account.decoderNumber, account.decoderNumber.matches("1000000\\d{5}"));
        assertEquals("Mbida Luc", account.lastName);
        // The contact typed on this path lands in notes, while the existing-subscriber path keeps
        // the registered contact in reference.
        assertEquals("677123456", account.notes);
        assertEquals("Bastos", account.category.getNomFr());
        assertEquals("Mbida Luc", decoder(account.decoderNumber).getName());
        // the home header, with the offer the server gave; no access right yet, so its payment opens by itself
        assertTrue(Host.texts(a), Host.texts(a).contains("Access | " + new SimpleDateFormat("EEE dd/MMM/yyyy").format(account.expiryDate)
                + " (0 jour)\nCameroon"));
        assertNotNull(((ImageView) a.findViewById(R.id.etat_deco)).getDrawable());   // the mood icon
        // Nobody opens the access-right payment dialog here; the test only waits for it to appear,
        // and HomeTest.texts gathers the dialog's texts.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && HomeTest.texts(d).contains(a.getString(R.string.app_droit_acces))), 8000));
    }

    @Test
    public void aPauseWhileConfirmingKeepsTheTownOfTheRegistration() {
        MainActivity a = start(false);
        Dialog confirm = fillNewSubscriber(a);
        main.pause().stop().restart().start().resume();   // a call comes in, say
        // Lets the work posted by the lifecycle callbacks run before the dialog from before the
        // pause is answered.
        Host.pump(1000);
        // Answers the dialog object shown before the pause, so its handler must still save the
        // town that was chosen earlier.
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
        assertEquals("Mbida Luc", accounts().get(0).lastName);
        assertEquals("Bastos", accounts().get(0).category.getNomFr());
    }

    @Test
    public void countryChoiceSetsPrefixAgenciesTownsAndContactRules() {
        MainActivity a = start(false);
        nav(a, R.id.nav_compte);
        pick(a, R.id.val_pays, "Cameroon");
        // Picking Cameroon fills in the +237 prefix and an agency list that starts with an empty
        // entry.
        assertEquals("+237", ((EditText) a.findViewById(R.id.lab_code_pays)).getText().toString());
        assertEquals(List.of("", "Centre agency", "Coast agency"), items(a.findViewById(R.id.val_agence)));
        pick(a, R.id.val_ville, "Yaounde 1");

        pick(a, R.id.val_pays, "Ivory Coast");
        assertEquals("+225", ((EditText) a.findViewById(R.id.lab_code_pays)).getText().toString());
        assertEquals(List.of("", "Plateau agency"), items(a.findViewById(R.id.val_agence)));
        pick(a, R.id.val_ville, "Plateau");
        // After the switch to Ivory Coast, the town table holds only the new country's single
        // town.
        ArrondissementDao towns = new ArrondissementDao(a);
        towns.open();
        assertEquals(1, towns.getAll().size());   // the towns of the first country are gone
        towns.close();

        pick(a, R.id.val_agence, "Plateau agency");
        pick(a, R.id.val_suis_acp, a.getString(R.string.app_acp));
        type(a, R.id.val_deco_cpt, "123456789012");
        ((CheckBox) a.findViewById(R.id.val_good_info)).setChecked(true);
        type(a, R.id.val_contact_part, "699000001");     // a Cameroon number, 9 digits
        click(a, R.id.btn_add_account);
        // A 9-digit number fails the contact rule for Ivory Coast, so the form stops at a toast
        // before any dialog; the 10-digit number then gets through.
        assertEquals(MainActivity.invalidFieldMessage("WhatsApp"), toast());
        type(a, R.id.val_contact_part, "0701020304");    // ORANGE, 10 digits
        click(a, R.id.btn_add_account);
        // Reaching the confirmation dialog is the pass condition, and the dialog is left
        // unanswered.
        dialog(a.getString(R.string.app_confirmation_op));
    }

    @Test
    public void addFormRefusesMissingOrInvalidFields() {
        MainActivity a = start(false);
        nav(a, R.id.nav_compte);
        pick(a, R.id.val_pays, "Cameroon");
        // Fields are checked in a fixed order: status, then agency, then decoder length, then the
        // certification box; each click reports only the first failure.
        click(a, R.id.btn_add_account);
        assertEquals(MainActivity.requiredFieldMessage(a.getString(R.string.statut)), toast());

        pick(a, R.id.val_suis_acp, a.getString(R.string.app_acp));
        click(a, R.id.btn_add_account);
        assertEquals(MainActivity.requiredFieldMessage(a.getString(R.string.agence)), toast());
        pick(a, R.id.val_agence, "Centre agency");
        // 13 digits are refused, while the 14-digit trial number moves on to the next check, as
        // the 12-digit subscriber numbers do elsewhere.
        type(a, R.id.val_deco_cpt, "1234567890123");
        click(a, R.id.btn_add_account);
        assertEquals(MainActivity.invalidFieldMessage(a.getString(R.string.decodeur)), toast());
        type(a, R.id.val_deco_cpt, "12345678901234");
        click(a, R.id.btn_add_account);
        // The certification box was never ticked, so its reminder comes next.
        assertEquals(a.getString(R.string.app_certifie_recall), toast());

        pick(a, R.id.val_suis_acp, a.getString(R.string.app_amtv));
        // For Cameroon, nine digits starting 61, eight digits and ten digits are all refused;
        // 222301234 then passes.
        for (String contact : new String[] {"612345678", "67712345", "2210123456"}) {
            type(a, R.id.val_contact_part, contact);
            click(a, R.id.btn_add_account);
            assertEquals(contact, MainActivity.invalidFieldMessage(a.getString(R.string.app_whatsapp)), toast());
        }
        type(a, R.id.val_contact_part, "222301234");     // CAMTEL fixed line
        click(a, R.id.btn_add_account);
        // Once the contact is valid, name and then sex are required, and nothing is saved along
        // the way.
        assertEquals(MainActivity.requiredFieldMessage(a.getString(R.string.nom)), toast());
        type(a, R.id.val_nom, "Mbida");
        click(a, R.id.btn_add_account);
        assertEquals(MainActivity.requiredFieldMessage(a.getString(R.string.sexe)), toast());
        assertTrue(accounts().isEmpty());
    }

    @Test
    public void serverRefusesABusyOrUnknownDecoder() throws Exception {
        MainActivity a = start(false);
        String busy = subscriber(false);
        MainActivity.apiService.payDecoder(busy, "-", "-", "Nkoa Jean", "-", "677555444", "-", "MTN", "1500", "1", "1",
                "677555444", "-", "en").execute();   // a decoder-kit purchase left unpaid, so not withdrawn
        fillSubscriber(a, busy);
        // The busy check answers with the in-use message plus the number in parentheses, and the
        // form stays open for another try.
        answer(dialog(a.getString(R.string.app_deco_inuse_irb) + " (" + busy + ")"), DialogInterface.BUTTON_POSITIVE);

        // A 12-digit number passes the local checks, so only the server can refuse it; the toast
        // quotes the server's message, which names the number.
        type(a, R.id.val_deco_cpt, "999999999999");
        click(a, R.id.btn_add_account);
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> toast().contains("999999999999"), 8000));   // the server's message
        // A refusal keeps the form on screen and stores no account.
        assertTrue(Host.screen(a) instanceof AccountFragment);
        assertTrue(accounts().isEmpty());
    }

    @Test
    public void expiredTrialDecoderIsStoredWithoutRenewal() {
        MainActivity a = start(false);
        // The account is stored even though the decoder is inactive; the owner's name comes from
        // the backend's seeded record.
        addSubscriber(a, "12345678901234");
        assertEquals("12345678901234", accounts().get(0).decoderNumber);
        Customer box = decoder("12345678901234");
        assertEquals("Ekane Marie", box.getName());
        assertFalse(box.getActive());
        assertTrue(box.trial);
        assertTrue(renewals(true).isEmpty());
    }

    // ------------------------------------------------------------------ account form, modify mode

    @Test
    public void modifyModeWithUnchangedDataOnlyUpdatesTheLocalRow() throws Exception {
        MainActivity a = start(false);
        String number = subscriber(false);
        addSubscriber(a, number);
        Subscription before = accounts().get(0);
        nav(a, R.id.nav_compte);
        // A second visit with an account opens the form in update mode, shown by the title suffix
        // and by the decoder already selected in the spinner.
        assertTrue(((TextView) a.findViewById(R.id.lab_titre)).getText().toString().endsWith("(" + a.getString(R.string.app_mise_jour) + ")"));
        assertEquals(number, ((Spinner) a.findViewById(R.id.val_deco_cpt_slt)).getSelectedItem().toString());
        // Clears earlier dialogs so that the progress-dialog check below sees only what this save
        // shows.
        ShadowDialog.reset();
        click(a, R.id.btn_add_account);
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);

        assertTrue(Host.screen(a) instanceof HomeFragment);   // at once: no server call
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
        assertEquals(a.getString(R.string.app_succes_op), toast());
        Subscription after = accounts().get(0);
        // Saving in update mode replaces the row and adds no new one.
        assertEquals(1, accounts().size());
        assertEquals(number, after.decoderNumber);
        assertEquals(before.notes, after.notes);
        assertEquals(before.lastName, after.lastName);
    }

    @Test
    public void modifyModeChecksThenRepointsTheChangedContactOnTheServer() throws Exception {
        MainActivity a = start(false);
        String number = subscriber(true);
        addSubscriber(a, number);
        nav(a, R.id.nav_compte);
        // Only the contact changes, which is what sends the save to the server.
        type(a, R.id.val_contact_part, "699111222");
        click(a, R.id.btn_add_account);
        // Clears toasts so that showedToast reports only those shown after the confirmation.
        ShadowToast.reset();
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);

        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.app_succes_op)));
        // The server keeps both contacts joined by "|", the registered one first, while the local
        // row stores the new one in notes.
        assertEquals("677555444|699111222", MainActivity.apiService.getSubscriberInfo(number + ":update_synchronize-", number + ",")
                .execute().body().getContact());      // the server's record
        Subscription account = accounts().get(0);
        assertEquals(1, accounts().size());
        assertEquals("699111222", account.notes);      // as the server now holds it
        assertEquals("677555444", account.reference);
        assertEquals("Nkoa Jean", account.lastName);
        assertEquals("Cameroon", account.city);
        // The renewal brought in when the account was added is still the only running one.
        assertEquals(1, renewals(true).size());
    }

    @Test
    public void modifyModeIsRefusedWhileALocalKitPurchaseIsOpen() throws Exception {
        MainActivity a = start(false);
        String number = subscriber(false);
        addSubscriber(a, number);
        RenewalDao dao = new RenewalDao(a);
        dao.open();
        // An unpaid kit purchase that has not been withdrawn, priced 1500, is built by hand so the
        // local check finds the decoder busy.
        Order kit = new Order(dao.nextId(), "P0999|CIU0999|Nkoa Jean|1 Yaounde 1 (Bastos)|MTN", new Customer(0), null, 1, 1500f,
                false, false, false, new java.util.Date(), new java.util.Date(), "677000003", false, false, 1500f, false, false, null, 1f);
        dao.insert(kit);   // as the purchase list stores an unpaid, not withdrawn kit
        dao.close();
        nav(a, R.id.nav_compte);
        type(a, R.id.val_contact_part, "699111333");
        click(a, R.id.btn_add_account);
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);

        // The same in-use dialog as the server's refusal, this time raised from the local renewal
        // table.
        dialog(a.getString(R.string.app_deco_inuse_irb) + " (" + number + ")");
        assertTrue(Host.screen(a) instanceof AccountFragment);
        // The new contact was not saved.
        assertFalse("699111333".equals(accounts().get(0).notes));
    }

    // ------------------------------------------------------------------ mobile-TV credentials

    static MainActivity credentials() {
        Host.prepare();
        // The "?" marker lets the wait below notice when start has loaded the stored mobile-TV
        // login.
        MainActivity.mobileTvLogin = "?";
        MainActivity.referenceDate = new java.util.Date();
        MainActivity a = start(true);
        assertTrue(Host.waitUntil(() -> !"?".equals(MainActivity.mobileTvLogin), 8000));
        // Blanked after loading so the settings screen opens with no stored login, in add mode.
        MainActivity.mobileTvLogin = " ";
        MainActivity.mobileTvPassword = " ";
        nav(a, R.id.nav_param_tv);
        assertTrue(Host.screen(a) instanceof MobileTvSettingsFragment);
        return a;
    }

    @Test
    public void mobileTvCredentialsAreSentOnConfirmAndKept() {
        MainActivity a = credentials();
        // The screen opens with an explanatory dialog, which is only looked for and left open.
        dialog(a.getString(R.string.app_mobile_tv_params));
        type(a, R.id.val_login, "paul.ndongo");
        type(a, R.id.val_mdp, "secret12");
        type(a, R.id.val_confirm, "secret12");
        click(a, R.id.btn_add_account);
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);

        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
        assertEquals(a.getString(R.string.app_succes_op), toast());
        assertEquals("secret12", MainActivity.mobileTvPassword);
        // The local file's first line ends with the login and the password, each after a #.
        assertTrue(AccountFragment.readFirstLine(a, "com_android_configx_cm.fsl").endsWith("#paul.ndongo#secret12"));
    }

    @Test
    public void mobileTvCredentialsAreCheckedAndAStoredLoginIsLocked() {
        MainActivity a = credentials();
        // A 13-character login and a 5-character password are each refused with a message naming
        // the field and the number 12; 3 and 6 characters pass.
        type(a, R.id.val_login, "abcdefghijklm");
        click(a, R.id.btn_add_account);
        assertTrue(toast(), toast().contains(a.getString(R.string.login)) && toast().contains("12"));
        type(a, R.id.val_login, "luc");
        type(a, R.id.val_mdp, "12345");
        click(a, R.id.btn_add_account);
        assertTrue(toast(), toast().contains(a.getString(R.string.mdp)) && toast().contains("12"));
        type(a, R.id.val_mdp, "123456");
        type(a, R.id.val_confirm, "123457");
        click(a, R.id.btn_add_account);
        assertEquals(MainActivity.invalidFieldMessage(a.getString(R.string.confirmer)), toast());
        type(a, R.id.val_confirm, "123456");
        click(a, R.id.btn_add_account);
        // After declining, the fields still hold the blanks set in credentials, and the file's
        // first line ends with those blanks.
        answer(dialog(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MainActivity.mobileTvLogin.trim().isEmpty() && MainActivity.mobileTvPassword.trim().isEmpty());
        assertTrue(AccountFragment.readFirstLine(a, "com_android_configx_cm.fsl").endsWith("# # "));

        // A stored login makes the next visit open in update mode with the login field locked;
        // visiting assistance first makes the settings screen open again.
        MainActivity.mobileTvLogin = "luc";
        nav(a, R.id.nav_assistance);
        nav(a, R.id.nav_param_tv);
        EditText login = a.findViewById(R.id.val_login);
        assertEquals("luc", login.getText().toString());
        assertFalse(login.isEnabled());
        assertTrue(((TextView) a.findViewById(R.id.lab_titre)).getText().toString().contains(a.getString(R.string.app_mise_jour)));

        MainActivity.mobileTvPassword = "123456";                       // an update offline keeps the stored login
        HomeTest.offline(a);
        type(a, R.id.val_mdp, "654321");
        type(a, R.id.val_confirm, "654321");
        click(a, R.id.btn_add_account);
        // Offline, the save stops at the internet-check dialog, and the stored login and password
        // stay as they were.
        dialog(a.getString(R.string.internet_check));
        assertEquals("luc", MainActivity.mobileTvLogin);
        assertEquals("123456", MainActivity.mobileTvPassword);
    }

    // ------------------------------------------------------------------ contact screens

    static void whatsapp(MainActivity a) throws Exception {
        // Registers a WhatsApp activity that handles https VIEW intents, so the chat button finds
        // it instead of falling back to the store.
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        pm.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(chat, filter);
    }

    @Test
    public void contactScreensCallOrWhatsAppTheTwoSupportNumbers() throws Exception {
        MainActivity a = start(true);
        // Six screens paired by index with their two contact buttons; the last one needs an extra
        // click to reach its contact section.
        Runnable[] screens = {
                () -> nav(a, R.id.nav_assistance), () -> nav(a, R.id.nav_politique), () -> nav(a, R.id.nav_apropos),
                () -> nav(a, R.id.nav_mycanal), () -> nav(a, R.id.nav_compte),
                () -> { nav(a, R.id.nav_achat_irb); click(a, R.id.btn_apropos_irb); }};
        int[][] buttons = {
                {R.id.contact_number_help, R.id.contact_number_help_2}, {R.id.contact_number_sec, R.id.contact_number_sec_2},
                {R.id.contact_number_about, R.id.contact_number_about_2}, {R.id.contact_number_mycanal, R.id.contact_number_mycanal_2},
                {R.id.contact_number_help, R.id.contact_number_help_2}, {R.id.contact_number, R.id.contact_number_2}};
        // Round 0 runs without WhatsApp installed, and round 1 registers it first.
        for (int round = 0; round < 2; round++) {
            if (round == 1)
                whatsapp(a);
            for (int i = 0; i < screens.length; i++) {
                screens[i].run();
                String where = Host.screen(a).getClass().getSimpleName();
                // The first button shows the first support number; answering its dialog with
                // positive dials that number, and with negative opens a chat.
                assertEquals(where, "+237 600 00 00 01 (WhatsApp)", ((TextView) a.findViewById(buttons[i][0])).getText().toString());
                click(a, buttons[i][0]);
                answer(DialogInterface.BUTTON_POSITIVE);
                Intent call = shadowOf(a).getNextStartedActivity();
                assertEquals(where, Intent.ACTION_DIAL, call.getAction());
                assertEquals(where, "+237600000001", call.getData().getSchemeSpecificPart());
                click(a, buttons[i][0]);
                answer(DialogInterface.BUTTON_NEGATIVE);
                Intent chat = shadowOf(a).getNextStartedActivity();
                // Without WhatsApp the store page opens and a toast asks to install it; with it,
                // an https send link carrying the first number goes to the WhatsApp package.
                if (round == 0) {
                    assertEquals(where, "market://details?id=com.whatsapp", chat.getDataString());
                    assertEquals(where, a.getString(R.string.app_installer_whatsapp), toast());
                } else {
                    assertEquals(where, "com.whatsapp", chat.getPackage());
                    assertTrue(where, chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=237600000001&text="));
                }
                // The second button dials the second number directly, with no dialog.
                click(a, buttons[i][1]);
                call = shadowOf(a).getNextStartedActivity();
                assertEquals(where, "+237600000002", call.getData().getSchemeSpecificPart());
            }
        }
    }

    @Test
    public void withoutWhatsAppOrAnAppStoreTheChatButtonOnlySaysSo() {
        MainActivity a = start(false);
        // With activity checking on, starting an intent that nothing resolves fails, so neither
        // the chat nor the store page can open and only the toast is left.
        shadowOf(a.getApplication()).checkActivities(true);
        nav(a, R.id.nav_apropos);
        click(a, R.id.contact_number_about);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.app_installer_whatsapp), toast());
        assertTrue(Host.screen(a) instanceof AboutFragment);
    }

    @Test
    public void supportNumbersSwapWhenTheSettingsSaySo() {
        MainActivity a = start(false);
        // With the flags flipped after start, the first button shows the second number and the
        // second button dials the first.
        MainActivity.ledEnabled = false;
        MainActivity.irEnabled = true;
        nav(a, R.id.nav_assistance);
        assertEquals("+237 600 00 00 02 (WhatsApp)", ((TextView) a.findViewById(R.id.contact_number_help)).getText().toString());
        click(a, R.id.contact_number_help_2);
        assertEquals("+237600000001", shadowOf(a).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void operatorAppOpensWhenInstalledElseItsStorePage() throws Exception {
        MainActivity a = start(false);
        nav(a, R.id.nav_mycanal);
        click(a, R.id.app_mycanal);
        // With the operator app absent, its store page opens in the app's language and a toast
        // explains why.
        assertEquals("market://details?id=com.canal.android.canal&hl=" + MainActivity.language,
                shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(a.getString(R.string.app_installer_mycanal), toast());

        // Registering a launcher activity for that package makes the same button start the app
        // directly.
        ComponentName app = new ComponentName("com.canal.android.canal", "com.canal.android.canal.Main");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, launcher);
        click(a, R.id.app_mycanal);
        assertEquals(app, shadowOf(a).getNextStartedActivity().getComponent());
    }

    // ------------------------------------------------------------------ loyalty

    static MainActivity loyalty(String points) {
        Host.prepare();
        Host.storeAccount(10);
        CompteDao dao = new CompteDao(RuntimeEnvironment.getApplication());
        dao.open();
        Subscription account = (Subscription) dao.getAll().get(0);
        // The points are written into the stored account's label before start, and the loyalty
        // screen shows them from there.
        account.label = points;
        dao.update(account);
        dao.close();
        MainActivity a = start(false);
        // The loyalty entry must be showing before it can be clicked.
        assertTrue(Host.waitUntil(() -> a.findViewById(R.id.cmf) != null && a.findViewById(R.id.cmf).isShown(), 8000));
        click(a, R.id.cmf);
        assertTrue(Host.screen(a) instanceof LoyaltyFragment);
        return a;
    }

    @Test
    public void loyaltyShowsThePointsAndConvertsFiftyOrMoreIntoARenewal() {
        MainActivity a = loyalty("120");
        assertEquals("120", ((TextView) a.findViewById(R.id.nbre_points)).getText().toString());
        // 120 points is at least 50, so converting opens the subscription screen with the loyalty
        // box ticked.
        click(a, R.id.btn_convertir);
        assertTrue(Host.screen(a) instanceof SubscriptionFragment);
        assertTrue(((CheckBox) a.findViewById(R.id.val_cmf)).isChecked());
    }

    @Test
    public void loyaltyRefusesFewerThanFiftyPoints() {
        // 49 is one under the threshold, so a dialog refuses the conversion and the loyalty screen
        // stays.
        MainActivity a = loyalty("49");
        click(a, R.id.btn_convertir);
        dialog(a.getString(R.string.app_zero_point));
        assertTrue(Host.screen(a) instanceof LoyaltyFragment);
    }
}
