/*
 * Drives the decoder-kit purchase screens end to end under Robolectric. start() seeds an account
 * and three towns and opens the main window; openList, form and openStored then reach the purchase
 * list, the new-purchase form or one stored purchase, and rows/row read the local table the list
 * fills. A payment stays pending until Host.pay settles it at the backend, so each purchase is
 * submitted once to get its reference and again after paying. Static fields of AchatListFragment,
 * MainActivity and PurchaseFragment outlive a test, and dialogs and toasts are polled with
 * Host.waitUntil up to a timeout.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dao.ArrondissementDao;
import app.dao.CompteDao;
import app.dao.RenewalDao;
import app.decoder.AgencyItem;
import app.decoder.TransactionList;
import app.model.Category;
import app.model.Order;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.Gson;

import retrofit2.Response;

import mit2.mit2canalp.Host;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Area 9: decoder-kit purchases and the pending-withdrawal loop, against the backend replacement,
 * whose subscriber owns the paid, withdrawn purchase P0901 (2 kits at "Bastos roundabout"). Each
 * purchase a test places has its own payer phone and none is paid at Bastos: any test order works.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** The seeded subscriber's account and the towns the account form stores, then the main window. */
    static MainActivity start() {
        // Host.prepare comes first so the account and towns stored below are not lost. The static
        // result status and both busy flags of AchatListFragment would otherwise carry over from
        // an earlier test in the same JVM, and the loop tests assert on those flags.
        Host.prepare();
        AchatListFragment.resultStatus = "";
        AchatListFragment.processing = AchatListFragment.withdrawing = Boolean.FALSE;
        Host.storeAccount(30);
        ArrondissementDao towns = new ArrondissementDao(RuntimeEnvironment.getApplication());
        towns.open();
        // Ids are 1-based, so Yaounde 1 gets 1, Douala 1 gets 2 and Bastos gets 3. These are the
        // leading numbers of pickup texts such as "1 Yaounde 1 (...)" and "2 Douala 1 (...)"
        // asserted below.
        String[] names = {"Yaounde 1", "Douala 1", "Bastos"};
        for (int id = 1; id <= names.length; id++)
            towns.insert(new Category(id, names[id - 1]));
        towns.close();
        MainActivity a = Host.startMain();
        // The start-up work runs before the queue is drained.
        Host.pump(500);
        // Drains every activity queued so far, so a later getNextStartedActivity sees only what
        // the test itself caused, such as the dial intent or the receipt chooser.
        while (shadowOf(a).getNextStartedActivity() != null)
            ;   // the permission requests of the start
        return a;
    }

    /** The purchase list from the drawer, once its pickup points and the server's list are in. */
    static void openList(MainActivity a) {
        // Acts as a drawer tap on the purchases entry.
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_achat_irb, 0);
        // Four conditions must hold together within 8 seconds: the list screen shows; cart holds
        // three towns (an empty entry plus the two with pickup points, as the first test asserts);
        // the seeded P0901 has reached the local table; and the title count equals the stored
        // rows. Until all four hold, the rows a test asserts on may still change.
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof AchatListFragment && AchatListFragment.cart.size() == 3
                && row(a, "P0901") != null && text(a, R.id.lab_titre).equals("Achats IRB (" + rows(a).size() + ")"), 8000));
    }

    /** The new-purchase form from the list, filled as a person does, both payment gateways up. */
    static PurchaseFragment form(MainActivity a, String quantity, String town, String point, String phone) {
        // The form is opened from the list, so the list's sync has already run.
        openList(a);
        a.findViewById(R.id.btn_add_achat).performClick();
        PurchaseFragment form = (PurchaseFragment) Host.screen(a);
        // Quantity, town and point are set before the gateway flags and the phone, so the phone
        // notice comes last.
        select(a, R.id.val_qte, quantity);
        select(a, R.id.val_ville, town);
        select(a, R.id.val_agence, point);
        // Set just before the phone because typing the phone is what raises the operator's payment
        // notice, and the notice depends on the gateway state. paymentPhoneLeadsToTheOperatorsWay
        // gets the other wording once gatewayState is "offline".
        MainActivity.gatewayMode = MainActivity.gatewayState = "online";   // the seed's settings say not
        select(a, R.id.val_contact_irb, phone);
        return form;
    }

    /** Picks the item of a spinner, or types the text into a field. */
    static void select(MainActivity a, int id, String item) {
        // An EditText, such as val_qte, gets the text. Any other view is cast to Spinner and each
        // item whose string equals the text is selected in turn, so the last match wins. With no
        // match the selection stays as it was and nothing fails. An empty string picks the empty
        // town that cart starts with.
        View v = a.findViewById(id);
        if (v instanceof EditText)
            ((EditText) v).setText(item);
        else
            for (int i = 0; i < ((Spinner) v).getCount(); i++)
                if (String.valueOf(((Spinner) v).getItemAtPosition(i)).equals(item))
                    ((Spinner) v).setSelection(i);
        // Lets listeners fired by the change (price, total, pickup day, notices) run before the
        // next field is set.
        Host.pump(100);
    }

    /** A purchase placed earlier with the app's API client (the form's 2nd step): its reference. */
    static String placed(String phone) throws Exception {
        // execute() runs the request on the test thread, so the reference exists before any screen
        // opens. A null body ends the test with a NullPointerException.
        return MainActivity.apiService.payDecoder(Host.DECODER, "-", "-", "Kit Test", "-", phone, "-", "MTN", "1500.0", "1", "2",
                "699000001", "-", "fr").execute().body().getCode();
    }

    /**
     * Opens and closes the DAO on every call, so repeated polling inside waits holds no
     * connection. The purchase list is read with listByEncoursSortedById(false), while
     * RenewalTest.rows reads the same table with true.
     */
    static ArrayList<Order> rows(Context c) {
        RenewalDao dao = new RenewalDao(c);
        dao.open();
        ArrayList<Order> rows = new ArrayList<>(dao.listByEncoursSortedById(false));
        dao.close();
        return rows;
    }

    /**
     * Matches the first "|"-separated field of the reference; the added "|" keeps "P090" from
     * matching "P0901". It returns null when absent, which the waits and assertNull checks rely
     * on.
     */
    static Order row(Context c, String matricule) {
        return rows(c).stream().filter(o -> o.reference.startsWith(matricule + "|")).findFirst().orElse(null);
    }

    static void offline(MainActivity a) {
        // With no active network info the app sees no connection until the test ends.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The texts of the screen's fields (a spinner's selected item), joined by "|". */
    static String text(MainActivity a, int... ids) {
        // "|" is only added between values, so a single id gives its text alone. A Spinner adds
        // its selected item through append(Object), which writes "null" when nothing is selected.
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            View v = a.findViewById(id);
            out.append(out.length() > 0 ? "|" : "").append(v instanceof Spinner ? ((Spinner) v).getSelectedItem() : ((TextView) v).getText());
        }
        return out.toString();
    }

    static String message(Dialog d) {
        // A dialog without the standard message view yields "", so text searches never match it.
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** Waits for a showing dialog whose message contains part: the newest such. */
    static AlertDialog dialog(String part) {
        // The one-element array lets the lambda hand back its match. Every shown dialog is scanned
        // on each poll, so the last matching one in shown order, the newest, is kept. After 8
        // seconds the assertion fails and names the text.
        AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog with: " + part, Host.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && message(d).contains(part))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        }, 8000));
        return found[0];
    }

    static void press(AlertDialog d, int button) {
        // The pump lets the click's handlers and any request it starts move on before the caller
        // looks again.
        d.getButton(button).performClick();
        Host.pump(100);
    }

    /** "EEE dd/MMM/yyyy (N jour[s])" for pickup after working + 1 working days, as the form shows it. */
    static String pickup(int working) {
        // Steps one calendar day at a time from tomorrow. Saturdays and Sundays count in days but
        // do not reduce left, until working + 1 weekdays have passed. Called on a Friday with
        // working 0: Saturday and Sunday leave left at 1 and Monday brings it to 0, so days is 3
        // and the text ends "(3 jours)". On a Monday the result is Tuesday with "(1 jour)".
        Calendar day = Calendar.getInstance();
        int days = 0;
        for (int left = working + 1; left > 0; days++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            left -= day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 0 : 1;
        }
        // The plural "s" is added only when more than one day passed.
        return new SimpleDateFormat("EEE dd/MMM/yyyy").format(day.getTime()) + " (" + days + " jour" + (days > 1 ? "s" : "") + ")";
    }

    // ---------------------------------------------------------------- the purchase list

    @Test
    public void listSyncsTheServerPurchasesAndOpensTheForm() {
        MainActivity a = start();
        openList(a);
        Order seeded = row(a, "P0901");
        // The reference packs matricule, CIU, customer name, town-numbered pickup point and
        // payment mode, separated by "|".
        assertEquals("P0901|CIU0901|Ndongo Paul|1 Yaounde 1 (Bastos roundabout - Kit Shop Centre)|MTN", seeded.reference);
        // discount holds the amount, 2 × 1500 = 3000, and comment holds the payer phone.
        assertTrue(seeded.quantity == 2 && seeded.price == 1500f && seeded.discount == 3000f && "677000001".equals(seeded.comment));
        assertTrue(seeded.total == 1f && seeded.billed && seeded.urgent);   // at town 1, paid and withdrawn
        assertEquals("[, Douala 1, Yaounde 1]", AchatListFragment.cart.toString());   // towns with a pickup point
        ListView list = a.findViewById(R.id.listAchatView);     // its row, wherever the other purchases leave it
        // The table index is used as the adapter position, so this assumes the list shows rows in
        // the order listByEncoursSortedById(false) returns them.
        int at = rows(a).indexOf(seeded);
        assertTrue(HomeTest.texts(list.getAdapter().getView(at, null, list)).contains("IR Blaster (XAF 3,000) [2]"));

        // The add button works from the synced list and opens an empty form.
        a.findViewById(R.id.btn_add_achat).performClick();
        assertTrue(Host.screen(a) instanceof PurchaseFragment);
        assertEquals("Achat IRB (nouveau)", text(a, R.id.lab_titre));
    }

    @Test
    public void aServerPurchaseThatCannotBeReadIsSkippedAndTheOthersAreKept() {
        MainActivity a = start();
        openList(a);
        // One template for both server purchases; only matricule and pickup point differ between
        // them.
        String item = "{\"matricule\":\"%s\",\"ciu\":\"C\",\"nom\":\"Awa\",\"pointretrait\":\"%s\",\"modepaie\":\"MTN\","
                + "\"quantite\":1,\"montant\":1500,\"retrait\":\"0\",\"valide\":\"1\",\"numeropay\":\"677000001\","
                + "\"dateop\":\"01/12/2026 10:00:00 000\",\"delailiv\":\"03/12/2026 10:00:00 000\"}";
        // P0950's pickup "1 Bastos" has no parenthesised point, while P0951's does. The assertions
        // expect the first to be skipped and the second stored.
        TransactionList reply = new Gson().fromJson("{\"state\":\"Ok\",\"results\":[" + String.format(item, "P0950", "1 Bastos")
                + "," + String.format(item, "P0951", "2 Douala 1 (Akwa boulevard)") + "]}", TransactionList.class);
        // Calling the callback directly with a null Call and Response.success feeds the reply in
        // without the network.
        new SubscriptionSyncCallback((AchatListFragment) Host.screen(a)).onResponse(null, Response.success(reply));
        assertNull(row(a, "P0950"));
        assertEquals("2 Douala 1 (Akwa boulevard)", row(a, "P0951").reference.split("\\|")[3]);
        // The title is recounted from the table after the partial sync.
        assertEquals("Achats IRB (" + rows(a).size() + ")", text(a, R.id.lab_titre));
    }

    @Test
    public void equalPickupPointsAreOneInASet() {
        Gson gson = new Gson();
        // Same id and different lieu: the set keeps one, so equals and hashCode of AgencyItem must
        // not depend on lieu.
        Set<AgencyItem> points = new HashSet<>(Arrays.asList(gson.fromJson("{\"id\":\"7\",\"lieu\":\"Akwa\"}", AgencyItem.class),
                gson.fromJson("{\"id\":\"7\",\"lieu\":\"Akwa boulevard\"}", AgencyItem.class)));
        assertEquals(1, points.size());
    }

    // ---------------------------------------------------------------- a new purchase

    @Test
    public void newPurchaseStaysPendingUntilPaidThenIsListed() throws Exception {
        MainActivity a = start();
        form(a, "3", "Douala 1", "Akwa boulevard", "677000003");
        // The total is 3 × 1500 = 4,500, formatted with a grouping comma.
        assertEquals("1500.0|0.0|4,500|" + pickup(5),                   // none in stock: 5 working days
                text(a, R.id.val_prix, R.id.val_expedt, R.id.val_total_irb, R.id.val_rendezvous));
        // This notice was raised by the phone typed in form(), before any submission.
        dialog("Une demande de confirmation du paiement sera envoyée au numéro 677000003");

        // First submission: after confirming, the backend answers PENDING because nothing is paid
        // yet, and the form stays open.
        a.findViewById(R.id.btn_add_irb).performClick();
        press(dialog("Quantité : 3\nTotal : 4,500"), DialogInterface.BUTTON_POSITIVE);
        String pending = message(dialog("PENDING: payment"));
        // Takes the text between "PENDING: payment " and " is". From "PENDING: payment P1234 is
        // not confirmed yet" this gives P1234.
        String reference = pending.substring("PENDING: payment ".length(), pending.indexOf(" is"));
        assertTrue(Host.screen(a) instanceof PurchaseFragment);

        // With the payment settled, the same form is submitted again and the second confirmation
        // succeeds.
        Host.pay(reference);
        a.findViewById(R.id.btn_add_irb).performClick();
        press(dialog("Quantité : 3"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Opération réussie\n\nMerci de votre confiance.", message(dialog("Merci")));
        assertTrue(Host.screen(a) instanceof AchatListFragment);
        assertTrue(Host.waitUntil(() -> row(a, reference) != null, 5000));
        Order bought = row(a, reference);
        // total is 2 here because Douala 1 is town 2, as P0901 at town 1 has total 1. The discount
        // is 3 × 1500 = 4500.
        assertTrue(bought.billed && bought.quantity == 3 && bought.discount == 4500f && bought.total == 2f);
        assertTrue(bought.reference.endsWith("|2 Douala 1 (Akwa boulevard - Kit Shop Littoral)|MTN"));
    }

    @Test
    public void formChecksStopAtTheFirstBadFieldThenTheDigestCheckGuardsTheReply() {
        MainActivity a = start();
        // Town, point and phone start empty; the steps below fill them one at a time.
        PurchaseFragment form = form(a, "2", "", "", "");
        // The rows follow the order in which the form checks its fields.
        String[][] steps = {   // field, bad value, what the form says, good value
                {"val_nom_c", " ", "Le champ Nom est requis, sans dépasser la longueur permise.", "Awa Kit"},
                {"val_contacte", "66100000", "Le champ Contact est invalide.", "222300000"},   // Camtel passes
                {"val_ville", "", "Le champ Ville de retrait est requis.", "Douala 1"},
                {"val_agence", "", "Le champ Lieu de retrait est requis.", "Akwa boulevard"},
                {"val_contact_irb", "661000000", "Le champ Numéro de paiement est invalide.", "699000000"},   // not Nextel
                {"val_qte", "0", "Le montant doit être supérieur à zéro.", "1"},
                {"val_otp_irb", "12345", "Le champ Code de paiement est invalide.", "123456"},   // Orange's code
        };
        // Each step sets one bad value, submits, reads the toast, then puts the good value back.
        // Every earlier field is then already valid, so the toast can only name this step's field.
        for (String[] step : steps) {
            // Resolves the id from its name at run time, so the table can hold plain strings.
            int id = a.getResources().getIdentifier(step[0], "id", a.getPackageName());
            select(a, id, step[1]);
            a.findViewById(R.id.btn_add_irb).performClick();
            // The field name is the failure message, so a mismatch says which step failed.
            assertEquals(step[0], step[2], ShadowToast.getTextOfLatestToast());
            select(a, id, step[3]);
        }
        // A null progressDialog shows no request was started by any refused submission.
        assertNull(form.progressDialog);                     // nothing was sent

        a.findViewById(R.id.btn_add_irb).performClick();     // all good: sent for the digest check
        // Altered between the click and the wait, before the reply is handled, so the reply's
        // digest no longer matches the stored one.
        PurchaseFragment.lastDigest = "x" + PurchaseFragment.lastDigest.substring(1);   // as if the reply answered another request
        assertTrue(Host.waitUntil(() -> !form.progressDialog.isShowing(), 5000));
        assertEquals("Requête corrompue : la réponse du serveur ne correspond pas à la demande envoyée.",
                ShadowToast.getTextOfLatestToast());
        // The confirmation with "Quantité" never appears when the digest check fails.
        assertFalse(message(ShadowDialog.getLatestDialog()).contains("Quantité"));   // no confirmation
    }

    @Test
    public void tiersSetPriceAndCapQuantityAndStockSetsThePickupDay() {
        MainActivity a = start();
        form(a, "5", "Yaounde 1", "Bastos roundabout", "");
        EditText quantity = a.findViewById(R.id.val_qte);
        int[] shown = {R.id.val_qte, R.id.val_prix, R.id.val_total_irb};
        // 5 × 1500 = 7,500 at the first tier.
        assertEquals("5|1500.0|7,500", text(a, shown));
        a.findViewById(R.id.btn_plus).performClick();
        // Quantity 6 falls in the next tier: 6 × 1450 = 8,700.
        assertEquals("6|1450.0|8,700", text(a, shown));               // next tier
        quantity.setText("2000");
        // 2000 typed is capped at 1000, giving 1000 × 1300 = 1,300,000.
        assertEquals("1000|1300.0|1,300,000", text(a, shown));        // the last tier's max
        a.findViewById(R.id.btn_plus).performClick();
        // Plus does nothing at the cap.
        assertEquals("1000|1300.0|1,300,000", text(a, shown));
        quantity.setText("0");
        a.findViewById(R.id.btn_moins).performClick();
        // Minus does not go below 0, and the price keeps the last tier's 1300.0 while the total is
        // 0.
        assertEquals("0|1300.0|0", text(a, shown));

        quantity.setText("8");                                        // 12 in stock >= 4 ordered + 8
        // pickup(0) is the first working day after today.
        assertEquals(pickup(0), text(a, R.id.val_rendezvous));
        quantity.setText("9");                                        // short: the point's 3 days
        assertEquals(pickup(3), text(a, R.id.val_rendezvous));
    }

    @Test
    public void paymentPhoneLeadsToTheOperatorsWay() {
        MainActivity a = start();
        form(a, "3", "Yaounde 1", "Bastos roundabout", "699000009");
        AlertDialog orange = dialog("Pour payer avec le numéro 699000009");
        // Exactly one notice for this phone, though form() typed it: the notice is raised once per
        // phone.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> message(d).contains("numéro 699000009")).count());
        // The code field shows for this operator, and the "Obtenir" button dials the code-request
        // USSD.
        assertEquals(View.VISIBLE, a.findViewById(R.id.val_otp_irb).getVisibility());
        press(orange, DialogInterface.BUTTON_POSITIVE);                               // "Obtenir"
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // "%23" is the encoded "#". The amount in the dialed string is 3 × 1500 = 4500.
        assertEquals("tel:%23150*4*4*4500%23", dial.getDataString());

        // With the gateway offline, retyping a phone shows the manual-payment notice instead.
        MainActivity.gatewayState = "offline";
        ((EditText) a.findViewById(R.id.val_contact_irb)).setText("677000009");
        AlertDialog offline = dialog("composant le *126# depuis le numéro 677000009");
        // INVISIBLE, not GONE: the field keeps its place in the layout.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.val_otp_irb).getVisibility());
        press(offline, DialogInterface.BUTTON_NEGATIVE);                              // "Annuler"
        // Cancelling the notice leaves the form for the home screen.
        assertTrue(Host.screen(a) instanceof HomeFragment);
    }

    @Test
    public void aConfirmationWithoutAStoredAccountClosesTheWaitAndSaysSo() {
        MainActivity a = start();
        PurchaseFragment form = form(a, "1", "Douala 1", "Akwa boulevard", "677000011");
        a.findViewById(R.id.btn_add_irb).performClick();
        AlertDialog confirm = dialog("Quantité : 1");
        // The account row is removed after the confirmation shows but before it is accepted.
        RenewalTest.dao(a, CompteDao.class).db.delete("compte", null, null);   // the account left meanwhile
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The failure toast is awaited, and the wait dialog must be closed too, not left spinning.
        assertTrue(Host.waitUntil(() -> a.getString(R.string.app_echec_op).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(form.progressDialog.isShowing());
    }

    // ---------------------------------------------------------------- a stored purchase

    static PurchaseFragment openStored(MainActivity a, String matricule) {
        // The list is opened first so its sync has stored the wanted purchase.
        openList(a);
        ListView list = a.findViewById(R.id.listAchatView);
        // Clicks every row whose matricule matches, normally one; performItemClick accepts a null
        // view here.
        for (int i = 0; i < list.getCount(); i++)
            if (((Order) list.getItemAtPosition(i)).reference.startsWith(matricule + "|"))
                list.performItemClick(null, i, i);
        Host.pump(300);
        // If no row matched, the screen is still the list and the cast throws.
        return (PurchaseFragment) Host.screen(a);
    }

    @Test
    public void storedPurchaseIsReadOnlyGivesItsReceiptAndIsDeletedLocally() throws Exception {
        MainActivity a = start();
        PurchaseFragment stored = openStored(a, "P0901");
        // Fields show the stored values; the 3000.0 total is 2 × 1500.
        assertEquals("Achat IRB|Ndongo Paul|677000001|2|1500.0|Yaounde 1|Bastos roundabout|677000001|3000.0", text(a, R.id.lab_titre,
                R.id.val_nom_c, R.id.val_contacte, R.id.val_qte, R.id.val_prix, R.id.val_ville, R.id.val_agence, R.id.val_contact_irb,
                R.id.val_total_irb));
        // A stored purchase cannot be edited or paid again.
        assertFalse(a.findViewById(R.id.val_qte).isEnabled() || a.findViewById(R.id.val_contact_irb).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.btn_add_irb).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);          // as on a device
        a.findViewById(R.id.btn_receipt_irb).performClick();
        Intent[] chooser = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait.
        assertTrue(Host.waitUntil(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null, 8000));
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // One joined string compares chooser action, inner action, MIME type and content authority
        // at once.
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_VIEW + " application/pdf mit2.mit2canalp.provider",
                chooser[0].getAction() + " " + view.getAction() + " " + view.getType() + " " + view.getData().getAuthority());
        File pdf = new File(a.getExternalFilesDir(null), "achat_irb_receipt.pdf");
        // ISO-8859-1 maps each byte to one char, so the "%PDF" header can be compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        a.findViewById(R.id.btn_del_achat_irb).performClick();
        offline(a);                                  // so the list that follows can't sync it back
        press(dialog("Voulez-vous vraiment"), DialogInterface.BUTTON_POSITIVE);
        // The deletion is local and reports success before the list returns.
        assertEquals("Opération réussie", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.screen(a) instanceof AchatListFragment);
        assertNull(row(a, "P0901"));

        // Offline, the list shows what is stored, says so, and opens no form.
        AlertDialog alert = dialog("Vérifiez votre connexion Internet, puis réessayez.");
        // Offline, the title still counts the stored rows.
        assertEquals("Achats IRB (" + rows(a).size() + ")", text(a, R.id.lab_titre));
        assertEquals(rows(a).size(), ((ListView) a.findViewById(R.id.listAchatView)).getCount());
        a.findViewById(R.id.btn_add_achat).performClick();
        // Pressing add offline raises a new connection dialog, not the earlier one, and the screen
        // stays on the list.
        assertTrue(Host.screen(a) instanceof AchatListFragment && dialog("connexion Internet") != alert);
    }

    // ---------------------------------------------------------------- the pending-withdrawal loop

    /** A pending purchase stored by the list, then the home screen, whose start runs the loop. */
    static AlertDialog askedAbout(MainActivity a, String reference) {
        // The list's sync stores the server's pending purchase locally; the loop only asks about
        // stored rows.
        openList(a);
        assertNotNull(row(a, reference));
        // Opening home starts the loop, which asks about the pending row.
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_accueil, 0);
        AlertDialog asked = dialog("attend la confirmation de son paiement");
        // The loop keeps the purchase it asks about in a static field, which the answer handlers
        // use.
        assertTrue(AchatListFragment.selectedAchat.reference.startsWith(reference + "|"));
        return asked;
    }

    @Test
    public void pendingPurchaseIsAskedAgainUntilPaidThenConfirmed() throws Exception {
        MainActivity a = start();
        String reference = placed("677000009");
        AlertDialog asked = askedAbout(a, reference);
        press(asked, DialogInterface.BUTTON_POSITIVE);                                // "Oui", not paid yet
        // "Oui" checks the payment; unpaid, it reports PENDING with the reference.
        assertEquals("PENDING: payment " + reference + " is not confirmed yet", message(dialog("PENDING")));
        AlertDialog again = dialog("attend la confirmation de son paiement");
        // A new question dialog shows the loop asks again after a pending answer.
        assertTrue(again != asked);

        Host.pay(reference);
        // Paid now, the same answer ends in success and the list.
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Opération réussie\n\nMerci de votre confiance.", message(dialog("Merci")));
        assertTrue(Host.screen(a) instanceof AchatListFragment);
        assertTrue(Host.waitUntil(() -> row(a, reference) != null && row(a, reference).billed, 5000));
    }

    @Test
    public void anOfflineAnswerToThePendingPurchaseClosesTheWaitAndFreesTheLoop() throws Exception {
        MainActivity a = start();
        String reference = placed("677000012");
        AlertDialog asked = askedAbout(a, reference);
        // The network goes away after the question shows, so the answer meets the offline check.
        offline(a);
        press(asked, DialogInterface.BUTTON_NEGATIVE);
        dialog("Vérifiez votre connexion Internet");
        // The wait dialog is static and shared by the loop.
        assertFalse(AchatListFragment.progressDialog.isShowing());
        assertFalse(AchatListFragment.processing || AchatListFragment.withdrawing);   // the offline check let it go too

        RenewalTest.dao(a, RenewalDao.class).database.delete("reabonnement", "encours = 0", null);   // the purchase left the table
        AchatListFragment.confirmPendingPayment(a);                                    // with the count of before
        // With the row gone, another run returns without leaving processing set.
        assertFalse(AchatListFragment.processing);
    }

    @Test
    public void pendingPurchaseHasNoReceiptAndOnceCancelledLeavesTheList() throws Exception {
        MainActivity a = start();
        String reference = placed("677000010");
        PurchaseFragment stored = openStored(a, reference);
        a.findViewById(R.id.btn_receipt_irb).performClick();
        // The receipt request finishes and closes its wait dialog.
        assertTrue(Host.waitUntil(() -> !stored.progressDialog.isShowing(), 8000));
        assertEquals("Impossible de générer le document pour le moment.", ShadowToast.getTextOfLatestToast());
        // No viewer is started for a pending purchase.
        assertNull(shadowOf(a).getNextStartedActivity());

        // Cancelling from the loop's question cancels the purchase at the backend.
        press(askedAbout(a, reference), DialogInterface.BUTTON_NEGATIVE);             // "Annuler"
        assertTrue(Host.waitUntil(() -> "Annulation effectuée avec succès".equals(ShadowToast.getTextOfLatestToast()), 5000));
        openList(a);
        // The next sync drops the cancelled purchase while the paid P0901 stays.
        assertTrue(Host.waitUntil(() -> row(a, reference) == null, 5000));
        assertNotNull(row(a, "P0901"));
    }
}
