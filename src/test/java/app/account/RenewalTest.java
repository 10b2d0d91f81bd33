/*
 * Robolectric tests for decoder subscription renewals: restoring the account from a remembered
 * decoder number; the renewal and upgrade forms paid by mobile money; one stored renewal with its
 * receipt; the renewal list, the home screen's check of pending renewals and the monthly chart.
 * start(), restore() and stored() build the three starting points: a fresh install, Ready pressed
 * with the decoder number written to KEY_FILE, or the seeded account stored with no window. As
 * with purchases, a payment stays pending until Host.pay settles it, and then the same submission
 * is repeated. prepare() resets the static fields of RenewalListFragment and SubscriptionFragment,
 * which outlive a test.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.model.Subscription;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class RenewalTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    /**
     * The file where the decoder number is remembered; Ready reads its first line.
     */
    static final String KEY_FILE = "com_android_dcx_cm.fsl";

    // ---------------------------------------------------------------- getting started

    @Test
    public void readyRestoresTheRememberedDecoderFromTheServer() {
        // The decoder number is written and Ready pressed, so the account comes from the server's
        // reply.
        MainActivity a = restore(Host.DECODER);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.app_succes_op)));
        // The first account row is the restored one.
        Subscription account = (Subscription) dao(a, CompteDao.class).getAll().get(0);
        assertEquals(Host.DECODER, account.decoderNumber);
        assertEquals("Ndongo Paul", account.lastName);
        Customer box = decoder(a);
        assertEquals("KU", box.notes);
        assertTrue(box.getActive());
        List<Order> rows = rows(a);
        assertEquals(1, rows.size());
        // Restoring writes one renewal row, carrying the decoder's bouquet and expiry.
        assertEquals(box.getBouquet(), rows.get(0).product);
        // Compared by day because the stored times can differ.
        assertEquals(day(box.getExpiryDate()), day(rows.get(0).deliveryDate));
    }

    @Test
    public void readyWithAReplyWhoseExpiryDoesNotReadClosesTheWaitAndSaysSo() throws Exception {
        MainActivity a = start();
        // Fetches the server's real reply first, so only its date is changed below.
        String reply = HomeTest.get("/WebApp/webresources/generic/" + Host.DECODER + ":update_synchronize-/" + Host.DECODER + ",");
        // The expiry becomes a word that does not parse as a date.
        byte[] body = reply.replaceAll("\"date_exp\":\"[^\"]*\"", "\"date_exp\":\"bientot\"").getBytes("UTF-8");
        HttpServer server = Host.serve(ex -> Host.answer(ex, body));                  // the server's reply, but for its date
        // The finally block stops the server even when an assertion fails.
        try {
            // Ready then asks the server for this number.
            AccountFragment.writeFile(a, KEY_FILE, Host.DECODER);
            a.findViewById(R.id.btn_ready).performClick();
            OfferFragment ready = (OfferFragment) Host.screen(a);
            assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(a.getString(R.string.app_echec_op)), 8000));
            // The wait dialog is closed after the failure, not left open.
            assertFalse(ready.progressDialog.isShowing());
        } finally {
            Host.unserve(server);
        }
    }

    @Test
    public void readyWithoutRememberedDecoderOpensTheAccountFormAndWithAnAccountTheRenewalForm() {
        MainActivity a = start();
        // With no remembered number, Ready opens the account form in "add" mode.
        a.findViewById(R.id.btn_ready).performClick();
        assertTrue(Host.screen(a) instanceof AccountFragment);
        assertEquals("add", ((AccountFragment) Host.screen(a)).formMode);

        // With an account stored, the same button opens the renewal form.
        Host.storeAccount(30);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_getstarted, 0);
        Host.pump(300);
        a.findViewById(R.id.btn_ready).performClick();
        assertTrue(Host.screen(a) instanceof SubscriptionFragment);
    }

    @Test
    public void syncForgetsAnUnknownDecoderAndRestoresAnExpiredOneWithoutRenewals() {
        MainActivity a = start();
        // A number the server does not know.
        AccountFragment.writeFile(a, KEY_FILE, "999999999");
        a.findViewById(R.id.btn_ready).performClick();
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast("Unknown decoder 999999999"), 8000));
        // The remembered number is cleared and no account is stored, so the next Ready starts
        // afresh.
        assertEquals("", AccountFragment.readFirstLine(a, KEY_FILE));
        assertTrue(Host.screen(a) instanceof OfferFragment);
        assertTrue(dao(a, CompteDao.class).getAll().isEmpty());

        // A 14-digit number the server knows but whose subscription is over: home opens, the
        // decoder is inactive and no renewal is written.
        AccountFragment.writeFile(a, KEY_FILE, "12345678901234");
        a.findViewById(R.id.btn_ready).performClick();
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
        DecoderDao decoders = dao(a, DecoderDao.class);
        assertFalse(decoders.getByNumber("12345678901234").getActive());
        assertTrue(rows(a).isEmpty());
    }

    // ---------------------------------------------------------------- new renewal

    @Test
    public void mobileMoneyRenewalWaitsForThePaymentThenWritesTheRowsAndGivesTheReceipt() throws Exception {
        MainActivity a = restore(Host.DECODER);
        Order running = rows(a).get(0);
        // "Evasion (" with the parenthesis picks Evasion and not Evasion+; "01" is the one-month
        // duration.
        openForm(a, "Evasion (", "01", "Mobile Money", "677000001");
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        Dialog pending = dialogSaying("PENDING");
        // Keeps only the "P" and digits after "payment " in the message.
        String reference = message(pending).replaceAll(".*payment (P\\d+).*", "$1");
        // Still one row: nothing is written while the payment is pending.
        assertEquals(1, rows(a).size());

        Host.pay(reference);
        // Closing the pending dialog leaves the filled form, so the same submission can be
        // repeated.
        press(pending, DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        Dialog success = dialogSaying(a.getString(R.string.app_bravo) + " 10 ");
        assertTrue(Host.screen(a) instanceof RenewalListFragment);
        Order made = rows(a).get(0);
        assertEquals(reference, made.reference);
        assertEquals("Evasion", made.product.getName());
        assertEquals(10000f, made.discount, 0f);
        // The new row links to the renewal it extends.
        assertEquals(running.id, made.parent.id);
        // The new expiry is the running one plus one month, and the decoder and the account take
        // the same day.
        assertEquals(day(plusMonths(running.deliveryDate, 1)), day(made.deliveryDate));
        assertEquals(day(made.deliveryDate), day(decoder(a).getExpiryDate()));
        assertEquals(day(made.deliveryDate), day(((Subscription) dao(a, CompteDao.class).getAll().get(0)).expiryDate));

        press(success, DialogInterface.BUTTON_POSITIVE);
        // Gives time for the receipt to be written before the chooser is checked.
        Host.pump(3000);
        assertReceiptOpened(a);
    }

    @Test
    public void aRenewalTheAppCannotRecordAfterThePaymentSaysSo() throws Exception {
        MainActivity a = restore(Host.DECODER);
        RenewalDao renewals = dao(a, RenewalDao.class);
        // With no expiry to extend from, the paid renewal cannot be recorded.
        renewals.database.execSQL("update reabonnement set date_exp = null");   // its expiry never came back
        // Closed so the app's own connection is the one in use when it writes.
        renewals.close();
        openForm(a, "Evasion (", "01", "Mobile Money", "677000002");
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        Dialog pending = dialogSaying("PENDING");
        Host.pay(message(pending).replaceAll(".*payment (P\\d+).*", "$1"));
        press(pending, DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(a.getString(R.string.app_echec_op)), 8000));
        assertFalse(SubscriptionFragment.progressDialog.isShowing());
        // The form stays open after the failure.
        assertTrue(Host.screen(a) instanceof SubscriptionFragment);
    }

    @Test
    public void aMobileMoneyRenewalConfirmedWithoutAStoredAccountClosesTheWaitAndSaysSo() {
        MainActivity a = restore(Host.DECODER);
        openForm(a, "Evasion (", "01", "Mobile Money", "677000003");
        a.findViewById(R.id.btn_add_reabo).performClick();
        Dialog confirm = dialogSaying(a.getString(R.string.app_confirmation_op));
        dao(a, CompteDao.class).db.delete("compte", null, null);                  // the account left meanwhile
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(a.getString(R.string.app_echec_op)), 5000));
        // As for a purchase, the wait dialog closes when the account is gone.
        assertFalse(SubscriptionFragment.progressDialog.isShowing());
    }

    @Test
    public void theFormRefusesIncompleteRequestsAndAnAmountAboveTheBalance() {
        MainActivity a = restore(Host.DECODER);
        // No payment mode and a null phone, so no notice is pressed.
        openForm(a, "Evasion (", "01", "", null);
        a.findViewById(R.id.btn_add_reabo).performClick();
        // The payment mode is checked first.
        assertEquals(MainActivity.invalidFieldMessage(a.getString(R.string.mode_paiement)), ShadowToast.getTextOfLatestToast());

        // The phone typed next has 8 digits, and the payment account field is refused.
        pick(a, R.id.val_mode_pay, "Mobile Money");
        ((EditText) a.findViewById(R.id.val_contact)).setText("67700000");
        a.findViewById(R.id.btn_add_reabo).performClick();
        assertEquals(MainActivity.invalidFieldMessage(a.getString(R.string.compte_reabo)), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.val_contact)).setText("699000001");
        // This number's notice names "#150#" and its way needs a code, which is still empty.
        press(dialogSaying("#150#"), DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_add_reabo).performClick();
        // For this operator the missing code is what the form refuses.
        assertEquals(MainActivity.invalidFieldMessage(a.getString(R.string.otp)), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.val_contact)).setText("677000001");
        // A number with the other operator's notice, which names the number.
        Dialog code = dialogSaying("*126#");
        assertTrue(message(code).contains("677000001"));
        press(code, DialogInterface.BUTTON_POSITIVE);
        // Prestige for 24 months, an amount above the balance, is refused by the server with
        // "(SVI)" appended.
        pick(a, R.id.val_offre, "Prestige");
        pick(a, R.id.val_qte, "24");
        a.findViewById(R.id.btn_add_reabo).performClick();
        String refused = a.getString(R.string.app_service_indisponible) + " (SVI)";
        assertTrue(Host.waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    // ---------------------------------------------------------------- upgrade

    @Test
    public void upgradeOfTheRunningRenewalKeepsItsLimitsAndStoresTheUpgrade() throws Exception {
        MainActivity a = restore(Host.DECODER);
        Order running = rows(a).get(0);
        SubscriptionFragment form = openUpgrade(a);
        // An upgrade form runs in "mod" mode: the decoder is locked, one duration is offered, and
        // only offers priced at least the running one.
        assertEquals("mod", form.mode);
        assertFalse(a.findViewById(R.id.val_deco).isEnabled());
        Spinner durations = a.findViewById(R.id.val_qte);
        assertEquals(1, durations.getCount());
        Spinner offers = a.findViewById(R.id.val_offre);
        for (int i = 0; i < offers.getCount(); i++)
            assertTrue(((Product) offers.getItemAtPosition(i)).getPrice() >= running.product.getPrice());

        pick(a, R.id.val_offre, "Evasion+");   // Prestige is left to the test below
        View charme = a.findViewById(R.id.val_charme);
        // val_charme is clicked only when the form enables it for the chosen offer.
        if (charme.isEnabled()) charme.performClick();
        ((EditText) a.findViewById(R.id.val_contact)).setText("677000001");
        press(dialogSaying("*126#"), DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        Dialog pending = dialogSaying("PENDING");
        Host.pay(message(pending).replaceAll(".*payment (P\\d+).*", "$1"));
        press(pending, DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        dialogSaying(a.getString(R.string.app_succes_op));

        List<Order> rows = rows(a);
        assertEquals(2, rows.size());   // the upgrade is stored as a row of its own
        assertEquals("Evasion+", rows.get(0).product.getName());
        // The decoder takes the upgraded bouquet.
        assertEquals("Evasion+", decoder(a).getBouquet().getName());
    }

    @Test
    public void upgradeWarnsWhenAWeekOrLessIsLeft() {
        MainActivity a = restore(Host.DECODER);
        RenewalDao renewals = dao(a, RenewalDao.class);
        Order running = rows(a).get(0);
        // Five days left before the upgrade.
        running.deliveryDate = new Date(System.currentTimeMillis() + 5 * DAY);
        renewals.update(running);
        openUpgrade(a);
        pick(a, R.id.val_offre, "Prestige");
        ((EditText) a.findViewById(R.id.val_contact)).setText("677000001");
        press(dialogSaying("*126#"), DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.btn_add_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        // The warning puts the days left between warn1 and warn2.
        Dialog warning = dialogSaying(a.getString(R.string.warn1) + " 5 " + a.getString(R.string.warn2));
        // Declining the warning gives a toast urging a renewal instead.
        press(warning, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.app_inciter_reabonnement)));
    }

    // ---------------------------------------------------------------- one renewal

    @Test
    public void oneRenewalIsShownReadOnlyGivesItsReceiptAndIsDeletedLocally() throws Exception {
        MainActivity a = restore(Host.DECODER);
        Order seeded = rows(a).get(0);
        // A null id makes insert add a second row, a copy of the running one with a reference of
        // its own.
        seeded.id = null;
        seeded.reference = "R0900";
        dao(a, RenewalDao.class).insert(seeded);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_reabonnement, 0);
        Host.pump(300);
        // Row 0 is the newest insert, the copy.
        openRow(a, 0);
        SubscriptionFragment view = (SubscriptionFragment) Host.screen(a);
        assertEquals("R0900", view.subscription.reference);
        assertFalse(a.findViewById(R.id.val_offre).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.btn_add_reabo).getVisibility());

        a.findViewById(R.id.btn_receipt).performClick();
        assertReceiptOpened(a);

        a.findViewById(R.id.btn_del_reabo).performClick();
        press(dialogSaying(a.getString(R.string.app_confirmation_op)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.screen(a) instanceof RenewalListFragment);
        assertEquals(a.getString(R.string.app_succes_op), ShadowToast.getTextOfLatestToast());
        // Only the copy is deleted; the original renewal stays.
        assertEquals(1, rows(a).size());
        assertEquals("ABT.000000000.19", rows(a).get(0).reference);
    }

    @Test
    public void receiptOfARenewalTheServerDoesNotKnowIsRefused() {
        MainActivity a = restore(Host.DECODER);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_reabonnement, 0);
        Host.pump(300);
        // The only row is the restored renewal, and its receipt is refused.
        openRow(a, 0);
        a.findViewById(R.id.btn_receipt).performClick();
        String refused = a.getString(R.string.app_bill_impossible);
        assertTrue(Host.waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
        // No viewer is started after the refusal.
        assertNull(nextStarted(a));
    }

    // ---------------------------------------------------------------- renewal list

    @Test
    public void renewalListCountsAddsChartsAndOpens() {
        MainActivity a = restore(Host.DECODER);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_reabonnement, 0);
        Host.pump(300);
        // The title counts the one restored renewal.
        assertEquals(a.getString(R.string.list_reabonnement) + " (1)", ((TextView) a.findViewById(R.id.lab_titre)).getText().toString());
        a.findViewById(R.id.btn_add_reabo).performClick();
        assertEquals("add", ((SubscriptionFragment) Host.screen(a)).mode);

        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_reabonnement, 0);
        Host.pump(300);
        a.findViewById(R.id.btn_analyse_reabon).performClick();
        assertTrue(Host.screen(a) instanceof SubscriptionChartFragment);
        a.findViewById(R.id.btn_list_reabo).performClick();
        assertTrue(Host.screen(a) instanceof RenewalListFragment);
        openRow(a, 0);
        // Opening a row gives the form in "sup" mode, showing that row.
        assertEquals("sup", ((SubscriptionFragment) Host.screen(a)).mode);
        assertEquals(rows(a).get(0).id, ((SubscriptionFragment) Host.screen(a)).subscription.id);
    }

    @Test
    public void listDropsTheLinkToAnExpiredParentOfABilledRenewalOnly() throws Exception {
        Customer box = stored();
        MainActivity a = Host.startMain();
        RenewalDao renewals = dao(a, RenewalDao.class);
        // Expired at the start of 2020.
        Order expired = renewal(box, "R1", "01/01/2020", 5000f, true, null);
        renewals.insert(expired);
        // Re-read because the list's first row is the newest insert, which carries the id the
        // database assigned.
        expired = (Order) renewals.listByEncoursSortedById(true).get(0);
        Order running = renewal(box, "R2", "01/01/2031", 5000f, true, null);
        renewals.insert(running);
        running = (Order) renewals.listByEncoursSortedById(true).get(0);
        // R3 is billed with an expired parent, so its link is dropped; R4 keeps the same parent
        // because it is not billed; R5 keeps its running parent.
        renewals.insert(renewal(box, "R3", "01/02/2030", 5000f, true, expired));
        renewals.insert(renewal(box, "R4", "01/02/2031", 5000f, false, expired));
        renewals.insert(renewal(box, "R5", "01/02/2032", 5000f, true, running));
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_reabonnement, 0);
        Host.pump(300);
        for (Order row : rows(a)) {
            if (row.reference.equals("R3")) assertNull(row.parent);
            if (row.reference.equals("R4")) assertEquals(expired.id, row.parent.id);
            if (row.reference.equals("R5")) assertEquals(running.id, row.parent.id);
        }
    }

    @Test
    public void homeChecksPendingRenewalsMarkingPaidOnesAndDroppingUnknownOnes() throws Exception {
        Customer box = stored();
        Context c = RuntimeEnvironment.getApplication();
        RenewalDao renewals = dao(c, RenewalDao.class);
        // Two pending rows: R0900 comes back paid and P9999 is dropped.
        renewals.insert(renewal(box, "R0900", "01/02/2030", 10000f, false, null));
        renewals.insert(renewal(box, "P9999", "01/03/2030", 10000f, false, null));

        OffersTechNotifTest.online(false);     // offline the check sends nothing and stays free for the next start
        Host.startMain();
        Host.pump(500);
        // Offline, no request is left running and both rows remain.
        assertFalse(RenewalListFragment.requestRunning);
        assertEquals(2, rows(c).size());
        OffersTechNotifTest.online(true);
        Host.startMain();
        // Online, the next start marks R0900 paid and drops P9999.
        assertTrue(Host.waitUntil(() -> rows(c).size() == 1 && rows(c).get(0).billed, 8000));
        assertEquals("R0900", rows(c).get(0).reference);
    }

    // ---------------------------------------------------------------- chart

    @Test
    public void chartSumsTheRunningRenewalsByMonthOfExpiry() throws Exception {
        Customer box = stored();
        MainActivity a = Host.startMain();
        RenewalDao renewals = dao(a, RenewalDao.class);
        // R1 and R2 both end in March, in different years, so March sums 10000 + 5000 = 15000.
        renewals.insert(renewal(box, "R1", "10/03/2030", 10000f, true, null));
        renewals.insert(renewal(box, "R2", "25/03/2031", 5000f, true, null));
        renewals.insert(renewal(box, "R3", "05/07/2030", 2500f, true, null));
        Order settled = renewal(box, "R4", "15/03/2030", 8000f, true, null);
        // With shipped false, R4 is not counted though it ends in March.
        settled.shipped = false;
        renewals.insert(settled);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_reabonnement, 0);
        Host.pump(300);
        a.findViewById(R.id.btn_analyse_reabon).performClick();
        LineChart chart = ((SubscriptionChartFragment) Host.screen(a)).chart;
        // The chart's data is read through the private mData field by reflection.
        java.lang.reflect.Field data = LineChart.class.getDeclaredField("mData");
        data.setAccessible(true);
        ILineDataSet months = ((LineData) data.get(chart)).getDataSets().get(0);
        assertEquals(12, months.getEntryCount());
        // The index is month − 1, so March is 2 and July is 6.
        float[] expected = {0, 0, 15000, 0, 0, 0, 2500, 0, 0, 0, 0, 0};
        for (int m = 0; m < 12; m++)
            assertEquals("month " + (m + 1), expected[m], months.getEntryForIndex(m).getY(), 0f);
        assertEquals(a.getString(R.string.app_mois), months.getLabel());
    }

    // ---------------------------------------------------------------- helpers

    /** The app as first installed: no account, the seeded bouquets in its table. */
    static MainActivity start() {
        // Static state is reset before the window starts.
        prepare();
        return Host.startMain();
    }

    /** Ready on the first screen with the decoder number remembered: the account comes from the server. */
    static MainActivity restore(String decoder) {
        // Waits first for home, then for the subscriber the server returned, with a status
        // starting "SC".
        MainActivity a = start();
        AccountFragment.writeFile(a, KEY_FILE, decoder);
        a.findViewById(R.id.btn_ready).performClick();
        assertTrue(Host.waitUntil(() -> Host.screen(a) instanceof HomeFragment, 8000));
        assertTrue(Host.waitUntil(() -> HomeFragment.subscriber != null && HomeFragment.subscriber.status != null
                && HomeFragment.subscriber.status.startsWith("SC"), 8000));
        return a;
    }

    /** The seeded subscriber's account and decoder stored after a first start; returns its decoder. */
    static Customer stored() {
        // No window is started; the account is stored directly.
        prepare();
        Host.storeAccount(30);
        return decoder(RuntimeEnvironment.getApplication());
    }

    static void prepare() {
        Host.prepare();
        // These statics outlive a test, so each test clears them.
        RenewalListFragment.pendingStatus = "";
        RenewalListFragment.pendingPoints = "0";
        RenewalListFragment.requestRunning = false;
        SubscriptionFragment.paymentMode = "";
        // Mounted storage lets receipts be written to the app's external files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A DAO of the app, opened. */
    static <T> T dao(Context c, Class<T> type) {
        // Built by reflection through a Context constructor and open(); any failure becomes an
        // AssertionError. The caller closes the DAO.
        try {
            T dao = type.getConstructor(Context.class).newInstance(c);
            type.getMethod("open").invoke(dao);
            return dao;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads with listByEncoursSortedById(true), the renewals' list; the first row is the newest
     * insert.
     */
    static List<Order> rows(Context c) {
        RenewalDao renewals = dao(c, RenewalDao.class);
        List<Order> rows = new ArrayList<>();
        for (Object row : renewals.listByEncoursSortedById(true)) rows.add((Order) row);
        renewals.close();
        return rows;
    }

    static Customer decoder(Context c) {
        DecoderDao decoders = dao(c, DecoderDao.class);
        Customer box = decoders.getByNumber(Host.DECODER);
        decoders.close();
        return box;
    }

    /**
     * Dates parse as dd/MM/yyyy; the amount is used twice and the creation date is now.
     */
    static Order renewal(Customer box, String reference, String end, float amount, boolean billed, Order parent) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return new Order(null, reference, box, box.getBouquet(), 1, amount, false, false, false,
                new Date(), format.parse(end), "677000001", billed, true, amount, false, false, parent, 0f);
    }

    /** The renewal form from the drawer, filled in; a phone number's operator notice is closed. */
    static void openForm(MainActivity a, String offer, String months, String payment, String phone) {
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_reabonnement, 0);
        Host.pump(300);
        pick(a, R.id.val_offre, offer);
        pick(a, R.id.val_qte, months);
        pick(a, R.id.val_mode_pay, payment);
        // A null phone skips the field and its notice.
        if (phone != null) {
            ((EditText) a.findViewById(R.id.val_contact)).setText(phone);
            // Closes the newest dialog, taken as the notice the phone just raised.
            press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Decoder list, the account's decoder, then its upgrade button. */
    static SubscriptionFragment openUpgrade(MainActivity a) {
        // Selects the account's decoder, then presses its upgrade button.
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_list_decodeur, 0);
        Host.pump(300);
        ListView list = a.findViewById(R.id.listDecodeurView);
        for (int i = 0; i < list.getCount(); i++)
            if (((Customer) list.getItemAtPosition(i)).getNumber().equals(Host.DECODER))
                list.performItemClick(null, i, i);
        Host.pump(300);
        a.findViewById(R.id.btn_add_upgrade).performClick();
        Host.pump(300);
        // Null when the button did not open the form.
        return Host.screen(a) instanceof SubscriptionFragment ? (SubscriptionFragment) Host.screen(a) : null;
    }

    static void openRow(MainActivity a, int position) {
        ListView list = a.findViewById(R.id.listReabonnementView);
        list.performItemClick(null, position, position);
        Host.pump(300);
    }

    /**
     * Takes the first item whose text starts with the prefix; "Evasion (" therefore never picks
     * "Evasion+".
     */
    public static void pick(MainActivity a, int spinner, String prefix) {
        Spinner s = a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().startsWith(prefix)) {
                s.setSelection(i);
                Host.pump(100);
                return;
            }
        // No item with the prefix fails the test at once.
        fail("no " + prefix + " in the spinner");
    }

    /** Waits for a shown dialog whose message holds text (a notification banner may show over it). */
    static Dialog dialogSaying(String text) {
        // The wait's own result is not asserted; the assertion after it names the wanted text and
        // the newest dialog's message.
        Dialog[] found = new Dialog[1];
        Host.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && message(d).contains(text)) found[0] = d;
            return found[0] != null;
        }, 8000);
        assertTrue("wanted \"" + text + "\", shown: " + message(ShadowDialog.getLatestDialog()), found[0] != null);
        return found[0];
    }

    static String message(Dialog d) {
        // Null-safe, so a missing latest dialog gives "".
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /**
     * Pump after the click, as in PurchaseTest but longer.
     */
    static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        Host.pump(200);
    }

    /** The next activity the app starts, leaving out the permission requests of the main window. */
    static Intent started(MainActivity a) {
        // Polls for up to 8 seconds, skipping permission requests.
        Intent[] next = new Intent[1];
        Host.waitUntil(() -> (next[0] = nextStarted(a)) != null, 8000);
        assertTrue("no activity started", next[0] != null);
        return next[0];
    }

    /**
     * Drops started activities whose action ends with "REQUEST_PERMISSIONS" and returns the first
     * other one, or null.
     */
    static Intent nextStarted(MainActivity a) {
        Intent next;
        do next = shadowOf(a).getNextStartedActivity();
        while (next != null && next.getAction() != null && next.getAction().endsWith("REQUEST_PERMISSIONS"));
        return next;
    }

    /** The PDF receipt is saved in the app's files and offered to the PDF viewers. */
    static void assertReceiptOpened(MainActivity a) throws Exception {
        // A chooser wraps the view intent.
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The receipt file is written before the chooser starts.
        byte[] pdf = Files.readAllBytes(new File(a.getExternalFilesDir(null), "c_mobile_receipt.pdf").toPath());
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
    }

    /**
     * Dates are compared by day only, so times do not matter.
     */
    static String day(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    /**
     * Calendar.add clamps to the month's end: 31 January plus one month gives the last day of
     * February.
     */
    static Date plusMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
