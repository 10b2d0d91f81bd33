/*
 * Screen fragment for registering a new decoder by its number, or for viewing, refreshing,
 * upgrading, renewing, deleting or reinitialising an existing one, plus a static background
 * routine that refreshes expired decoders one at a time from the remote subscriber service. Each
 * remote refresh rewrites the local decodeur row, may copy the result onto the home account, then
 * writes renewal orders whose layout depends on the decoder's existing renewals and on a
 * '|'-separated future renewal string that is first parsed into static fields. rootView,
 * dateExpField, the parsed renewal fields and the decoder queue are static, so they are shared by
 * every instance, by the nested date picker and by the background chain. onCreateView() must run
 * before onResume(), because every view lookup goes through rootView. mode, and for 'mod' also
 * decoder, must be set before the fragment starts, since onResume() configures the whole screen
 * from them.
 */
package app.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.dao.ArrondissementDao;
import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.database.DatabaseHelper;
import app.decoder.SubscriberInfo;
import app.model.Category;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Fragment whose onResume() builds the screen and wires every button, while its static members
 * hold state that outlives one instance. Three remote paths, the background chain, the sync button
 * and the add button, each update a decoder and then write renewal orders through the same case
 * analysis, repeated inline in each. A change to how orders are chosen, dated or priced has to be
 * made in all three places to keep them consistent.
 */
public class DecoderFragment extends BaseFragment {
    /**
     * Read by onResume() and by the add button. 'add' and 'mod' each set the screen up; any other value
     * leaves the views in their layout defaults, and the add button then does nothing.
     */
    public String mode = "add";

    /**
     * Offer picker. Its items are a blank Product at position 0 followed by BouquetDao.getAll() in
     * order. It stays disabled in both modes, so selection changes come only from code, and each
     * one overwrites decoder's bouquet through the listener set in onResume().
     */
    public Spinner offerSpinner;

    /**
     * Rows of the form for subscription reference, name, contact, offer and expiry date. 'add'
     * mode sets all five to GONE, so only the decoder number field and the add button remain
     * usable; 'mod' leaves them as the layout defines them.
     */
    public LinearLayout deco, nom, contact, offre, dte_exp;

    /**
     * Decoder number field. Its TextWatcher hides the soft keyboard once b_2.a returns 14 for it;
     * in 'mod' it is filled from decoder and made non-editable.
     */
    public EditText decode;
    /**
     * Add button. In 'add' mode its click validates the form and registers a new decoder; in 'mod'
     * it is relabelled with app_reinit_cp, shown only when the reference date rule in onResume()
     * allows it, and its click sends the reinitialisation request instead.
     */
    public Button btn_add_deco;

    /**
     * Set in onCreateView() to the container passed there, not to the inflated layout. Every findViewById in
     * this class, including DatePickerFragment's, searches from it.
     */
    public static ViewGroup rootView;

    /**
     * Expiry date field. It is static so the static nested DatePickerFragment can write the chosen
     * date into it; both onResume() and onDateSet() fetch it again from rootView before using it.
     */
    public static EditText dateExpField;

    /**
     * The decoder shown on screen. In 'mod' it must be non-null before the fragment starts,
     * because onResume() reads its number, city, name, address, notes, bouquet and expiry without
     * checks; in 'add' onResume() creates an empty one. The sync and add callbacks replace it with
     * the row reloaded from the database.
     */
    public Customer decoder;

    /**
     * This field and the static fields below it up to choix5 are filled by the future renewal
     * parse in each remote path and read back right after, when the follow-up order is built.
     * Being static, a value parsed for one decoder stays until the next parse overwrites it, and
     * the background chain and the screen buttons share these same fields. offerCode is passed to
     * BouquetDao.findByCode to choose the follow-up order's product and unit price.
     */
    public static String offerCode;

    /**
     * Fourth '|' field of the future renewal. It goes through Integer.parseInt and serves both as
     * the follow-up order's quantity and as the multiplier of its total, so a non-numeric value
     * throws NumberFormatException at that point.
     */
    public static String offerId;

    /**
     * Fifth field; '1' sets the follow-up order's first option flag and adds
     * MainActivity.tierPrice1 to its unit total.
     */
    public static String choix1;

    /**
     * Sixth field, yet it is passed as the follow-up order's third option flag and priced with
     * MainActivity.tierPrice2 when it is '1'.
     */
    public static String choix3;

    /**
     * Seventh field, passed as the follow-up order's second option flag and priced with
     * MainActivity.tierPrice3 when it is '1'.
     */
    public static String choix2;

    /**
     * Eleventh field, parsed with the pattern dd/MM/yyyy HH:mm:ss SSS. One day (86400000 ms) is
     * subtracted from it to get the second date of the current order that precedes the follow-up.
     */
    public static String dateDebut;

    /**
     * Twelfth field, parsed with dd/MM/yyyy HH:mm:ss SSS and passed as the follow-up order's
     * second date.
     */
    public static String dateFin;

    /**
     * Everything after the thirteenth '|', parsed with dd/MM/yyyy HH:mm:ss SSS and passed as the
     * follow-up order's first date.
     */
    public static String dateRenouv;

    /**
     * Ninth field; '1' sets the follow-up's first extra flag and adds tierPrice7. It takes
     * precedence over choix5, so when both are '1' only tierPrice7 is added to the total.
     */
    public static String choix4;

    /**
     * Tenth field; '1' sets the follow-up's last flag, but tierPrice8 is added only when choix4 is
     * not '1'.
     */
    public static String choix5;

    /**
     * Decoder being refreshed by the background chain. It is static because processNextDecoder()
     * is static and its callback reads it after the method has returned; inside the callback it is
     * replaced by the row reloaded from DecoderDao.
     */
    public static Customer currentDecoder;

    /**
     * Blocking progress dialog shared by the sync, add and reinitialisation flows. Each of them
     * shows it as non-cancelable, and it is dismissed in the matching Retrofit callback after an
     * isShowing() check.
     */
    public ProgressDialog progressDialog;

    /**
     * Access to the table that stores the daily deletion counter. The delete button opens it to
     * read the counter and closes it; the confirmation handler opens it again to write the new
     * value.
     */
    public ArrondissementDao decoderDb;

    /**
     * Deletion counter loaded by the delete button. Its nomFr holds 'cm_dl|dd/MM/yyyy|count'; the
     * click rewrites it in memory, and it is written back only when a deletion is confirmed.
     */
    public Category dayNumCount;

    /**
     * Queue of Customer objects built by loadDecoders(), already sorted by name.
     * processNextDecoder() consumes it from the last index down to 0 without removing any entry.
     */
    public static ArrayList decodeurs = new ArrayList();
    /**
     * How many queued decoders have not been taken yet; the next one sits at index
     * pendingDecoderCount - 1. It is -1 before any load, and any value that is not above 0 ends
     * the chain.
     */
    public static int pendingDecoderCount = -1;
    /**
     * True while a request of the background chain is in flight. processNextDecoder() sets it
     * before taking a decoder and both Retrofit callbacks end by clearing it and calling
     * processNextDecoder() again, so a call that arrives while it is true returns without taking a
     * decoder.
     */
    public static volatile Boolean isProcessing = false;

    /**
     * Tells the delete confirmation whether the counter row already exists: true makes it update
     * that row, false makes it insert a new one.
     */
    public Boolean out = false;

    /**
     * Listeners and callbacks use this to reach a Context and the form's views. It returns the
     * container passed to onCreateView(), so it is null until that has run.
     */
    public static ViewGroup getRootView() {
        return rootView;
    }

    public static String getChoix4() {
        return choix4;
    }

    public static void setChoix4(String choix4) {
        DecoderFragment.choix4 = choix4;
    }

    public static String getChoix5() {
        return choix5;
    }

    public static void setChoix5(String choix5) {
        DecoderFragment.choix5 = choix5;
    }

    public static String getDateDebut() {
        return dateDebut;
    }

    public static void setDateDebut(String dateDebut) {
        DecoderFragment.dateDebut = dateDebut;
    }

    public static String getDateFin() {
        return dateFin;
    }

    public static void setDateFin(String dateFin) {
        DecoderFragment.dateFin = dateFin;
    }

    public static String getDateRenouv() {
        return dateRenouv;
    }

    public static void setDateRenouv(String dateRenouv) {
        DecoderFragment.dateRenouv = dateRenouv;
    }

    /**
     * Static accessor that takes the fragment explicitly, so code holding only a DecoderFragment
     * reference can read that instance's decoder.
     */
    public static Customer getDecoder(DecoderFragment decoderFragment) {
        return decoderFragment.decoder;
    }

    /**
     * Sets the decoder that onResume() reads in 'mod'; it has to be called before the fragment
     * starts to take effect on the form.
     */
    public static void setDecoder(DecoderFragment decoderFragment, Customer decoder) {
        decoderFragment.decoder = decoder;
    }

    public static String getOfferCode() {
        return offerCode;
    }

    public static void setOfferCode(String offerCode) {
        DecoderFragment.offerCode = offerCode;
    }

    public static String getOfferId() {
        return offerId;
    }

    public static void setOfferId(String offerId) {
        DecoderFragment.offerId = offerId;
    }

    public static String getChoix1() {
        return choix1;
    }

    public static void setChoix1(String choix1) {
        DecoderFragment.choix1 = choix1;
    }

    public static String getChoix3() {
        return choix3;
    }

    public static void setChoix3(String choix3) {
        DecoderFragment.choix3 = choix3;
    }

    public static String getChoix2() {
        return choix2;
    }

    public static void setChoix2(String choix2) {
        DecoderFragment.choix2 = choix2;
    }

    // Charge la liste des décodeurs
    public static void loadDecoders(final Context context) {
        // Rebuilds the static queue and starts the background chain. Each decodeur row whose
        // date_exp is not later than now becomes a Customer, with its bouquet read through a
        // separate database handle; the list then replaces decodeurs, pendingDecoderCount is set
        // to its size and processNextDecoder() takes over. With no matching row the count is 0 and
        // the chain stops at once. Only the first step runs inside this call; the rest follows
        // from the Retrofit callbacks.
        decodeurs = new ArrayList();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        ArrayList liste_decodeur = new ArrayList();
        // date_exp is compared as text with now formatted as yyyy-MM-dd HH:mm:ss.SSS. Every field
        // of that pattern has a fixed width and runs from year down to millisecond, so text order
        // matches time order as long as the stored values use the same pattern. Rows come back
        // ordered by name.
        Cursor c = db.query("decodeur", new String[]{"id", "name", "contact", "number",
                "id_bouquet", "date_exp", "etat", "valide", "code", "cat_v", "groupe"}, " date_exp <= '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "'", null, null, null, "name");

        while (c.moveToNext()) {
            Customer decode = new Customer();
            decode.setId(c.getInt(c.getColumnIndex("id")));
            decode.setName(c.getString(c.getColumnIndex("name")));
            decode.address = c.getString(c.getColumnIndex("contact"));
            decode.setNumber(c.getString(c.getColumnIndex("number")));
            // A second handle is opened for each row to read the bouquet whose id equals
            // id_bouquet, and closed right after, while the outer cursor stays open on db.
            SQLiteDatabase bdb = new DatabaseHelper(context).getWritableDatabase();
            decode.setBouquet(BouquetDao.fromCursor(bdb.query("bouquet", new String[]{"id",
                            "name", "code", "prix"}, " id" + " = " + c.getInt(c.getColumnIndex("id_bouquet")),
                    null, null, null, null)));
            bdb.close();
            try {
                // A date_exp that does not parse is printed and skipped, leaving the Customer's
                // expiry as constructed; the row is still queued.
                decode.setExpiryDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(c.getString(c.getColumnIndex("date_exp"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // etat, valide and cat_v are stored as integers, and only the value 1 maps to true, so
            // 0, 2 or any other value gives false.
            decode.setActive(c.getInt(c.getColumnIndex("etat")) == 1);
            decode.setValid(c.getInt(c.getColumnIndex("valide")) == 1);
            decode.city = c.getString(c.getColumnIndex("code"));
            decode.trial = c.getInt(c.getColumnIndex("cat_v")) == 1;
            decode.notes = c.getString(c.getColumnIndex("groupe"));

            liste_decodeur.add(decode);
        }
        c.close();
        decodeurs.addAll(liste_decodeur);
        db.close();
        // The count is set only once the list is complete. processNextDecoder() reads index
        // pendingDecoderCount - 1, so for three decoders sorted A, B, C the chain refreshes C,
        // then B, then A.
        pendingDecoderCount = decodeurs.size();
        // Démarrage du traitement
        processNextDecoder(context);
    }

    // Synchronise les décodeurs chargés, un par un, en partant de la fin de la liste
    public static void processNextDecoder(final Context context) {
        // One step of the background chain. When decoders remain and no request is running, it
        // takes the entry at index pendingDecoderCount - 1, lowers the count and, if the device is
        // online, asks the subscriber service about that decoder from a new thread. The Retrofit
        // callback saves the reply, writes renewal orders, clears isProcessing and calls this
        // method again, so the queue is walked one request at a time. Going offline clears the
        // flag and stops the walk. Exceptions thrown directly in this method are swallowed by the
        // outer catch.
        try {
            if (pendingDecoderCount > 0) {
                // A request already running means its callback will make the next call, so this
                // one leaves the queue untouched.
                if (!isProcessing) {
                    isProcessing = true;
                    // Example: with pendingDecoderCount at 3 this takes index 2 and leaves 2, so
                    // the following step takes index 1.
                    currentDecoder = (Customer) decodeurs.get(pendingDecoderCount - 1);
                    pendingDecoderCount--;
                    if (NetworkUtils.isConnected(context)) {
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The request sends the decoder number twice, once
                                        // followed by ':update_synchronize-' and once followed by
                                        // ','; for the number 12345 that is
                                        // '12345:update_synchronize-' and '12345,'. The sync
                                        // button sends the same pair; the reinitialisation request
                                        // uses ':Reinit' instead.
                                        MainActivity.apiService.getSubscriberInfo(
                                                currentDecoder.getNumber() + ":update_synchronize-", currentDecoder.getNumber() + ",")
                                                .enqueue(new retrofit2.Callback<SubscriberInfo>() {

                                                    @Override
                                                    public void onResponse(retrofit2.Call<SubscriberInfo> call, retrofit2.Response<SubscriberInfo> response) {
                                                        // Retrofit's body() is null when the HTTP call did
                                                        // not succeed, so that case falls through to the
                                                        // flag reset below, as does a reply whose state is
                                                        // not 'Ok'.
                                                        SubscriberInfo subscriberInfo = response.body();

                                                        if (subscriberInfo != null && subscriberInfo.getState().equals("Ok")) {
                                                            try {
                                                                BouquetDao bouquetDao = new BouquetDao(context);
                                                                bouquetDao.open();
                                                                // The bouquet is taken from the local bouquet table,
                                                                // matched by the offer name given in the reply, and
                                                                // it replaces the one loaded from the decoder's row.
                                                                Product decoderOffer = bouquetDao.findByName(subscriberInfo.getDecoderOffer());
                                                                bouquetDao.close();
                                                                currentDecoder.setBouquet(decoderOffer);
                                                                try {
                                                                    // The reply's expiry uses dd/MM/yyyy; if it does not
                                                                    // parse, the expiry loaded from the local row stays
                                                                    // and the active flag and later date checks use that
                                                                    // one.
                                                                    currentDecoder.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(subscriberInfo.getExpiryDate()));
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                                // Active means the expiry instant is now or later;
                                                                // the same value is computed again below after the
                                                                // other fields are copied.
                                                                currentDecoder.setActive(currentDecoder.getExpiryDate().getTime() >= System.currentTimeMillis());
                                                                DecoderDao decodeurDao = new DecoderDao(context);

                                                                // Unlike the sync button, this path also replaces
                                                                // the number with the one the service returns, and
                                                                // that number is what the home account check below
                                                                // compares.
                                                                currentDecoder.setNumber(subscriberInfo.getNumber());
                                                                currentDecoder.setCity(subscriberInfo.getSubscriberId());
                                                                currentDecoder.setNotes(subscriberInfo.getGroup());
                                                                currentDecoder.setName(subscriberInfo.getSubscriberName());
                                                                // Only the part of the contact before the first '|'
                                                                // is kept: 'A|B|C' becomes 'A', and a contact
                                                                // without '|' is kept whole.
                                                                currentDecoder.setAddress(subscriberInfo.getContact().contains("|") ?
                                                                        subscriberInfo.getContact().substring(0, subscriberInfo.getContact().indexOf("|")) : subscriberInfo.getContact());
                                                                currentDecoder.setActive(currentDecoder.getExpiryDate().getTime() >= System.currentTimeMillis());
                                                                // Trial is true only when the reply's category value
                                                                // is exactly '1'.
                                                                currentDecoder.setTrial(subscriberInfo.getCategoryV().equals("1"));

                                                                decodeurDao.open();
                                                                // The row is updated by id and then reloaded, so the
                                                                // rest of the step, including the renewal orders,
                                                                // works on the values as stored.
                                                                decodeurDao.update(currentDecoder);
                                                                currentDecoder = decodeurDao.getById(currentDecoder.getId());

                                                                // When the home account's subscriber name equals
                                                                // this decoder's number, its product and expiry are
                                                                // copied from the decoder and saved through
                                                                // CompteDao, so that account follows the refresh.
                                                                if ((HomeFragment.subscriber != null) && (currentDecoder.getNumber().equals(HomeFragment.subscriber.getName()))) {
                                                                    HomeFragment.subscriber.setProduct(currentDecoder.getBouquet());
                                                                    HomeFragment.subscriber.setExpiryDate(currentDecoder.getExpiryDate());
                                                                    CompteDao compteDao = new CompteDao(context);
                                                                    compteDao.open();
                                                                    compteDao.update(HomeFragment.subscriber);
                                                                    compteDao.close();
                                                                }

                                                                // Champs du prochain réabonnement, séparés par "|"
                                                                if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                    try {
                                                                        // The value holds at least fourteen '|'-separated
                                                                        // fields read from left to right: the third is the
                                                                        // offer code, the fourth the quantity, the fifth to
                                                                        // seventh three option flags, the ninth and tenth
                                                                        // two more flags, the eleventh and twelfth the start
                                                                        // and end dates, and everything after the thirteenth
                                                                        // '|' the renewal date. With fewer separators
                                                                        // indexOf returns -1, substring throws, and the
                                                                        // catch below leaves the static fields not yet
                                                                        // reached as they were.
                                                                        String str = subscriberInfo.getFutureRenewal();

                                                                        // Each step splits off the text before the next '|'
                                                                        // as one field and keeps the text after it for the
                                                                        // next step; for 'a|b|c' the first step yields 'a'
                                                                        // and keeps 'b|c'.
                                                                        String test = str.substring(0, str.indexOf("|"));

                                                                        String test1 = str.substring(str.indexOf("|") + 1);

                                                                        String subscriptionId = test1.substring(0, test1.indexOf("|"));

                                                                        String test4 = test1.substring(test1.indexOf("|") + 1);

                                                                        setOfferCode(test4.substring(0, test4.indexOf("|")));

                                                                        String test5 = test4.substring(test4.indexOf("|") + 1);

                                                                        setOfferId(test5.substring(0, test5.indexOf("|")));

                                                                        String test6 = test5.substring(test5.indexOf("|") + 1);

                                                                        setChoix1(test6.substring(0, test6.indexOf("|")));

                                                                        String test7 = test6.substring(test6.indexOf("|") + 1);

                                                                        setChoix3(test7.substring(0, test7.indexOf("|")));

                                                                        String test8 = test7.substring(test7.indexOf("|") + 1);

                                                                        setChoix2(test8.substring(0, test8.indexOf("|")));

                                                                        String test9 = test8.substring(test8.indexOf("|") + 1);

                                                                        String test10 = test9.substring(0, test9.indexOf("|"));

                                                                        String test11 = test9.substring(test9.indexOf("|") + 1);

                                                                        setChoix4(test11.substring(0, test11.indexOf("|")));

                                                                        String test12 = test11.substring(test11.indexOf("|") + 1);

                                                                        setChoix5(test12.substring(0, test12.indexOf("|")));

                                                                        String test13 = test12.substring(test12.indexOf("|") + 1);

                                                                        setDateDebut(test13.substring(0, test13.indexOf("|")));

                                                                        String test14 = test13.substring(test13.indexOf("|") + 1);

                                                                        setDateFin(test14.substring(0, test14.indexOf("|")));

                                                                        String test15 = test14.substring(test14.indexOf("|") + 1);

                                                                        String test16 = test15.substring(0, test15.indexOf("|"));

                                                                        // The last step takes the whole remainder, so the
                                                                        // final field needs no '|' after it.
                                                                        setDateRenouv(test15.substring(test15.indexOf("|") + 1));
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                // Si La date actuelle est inferieur à la Date d'expiration du decodeur
                                                                if (currentDecoder.getExpiryDate().getTime() >= System.currentTimeMillis()) {
                                                                    // Orders are written only while the decoder's expiry
                                                                    // is now or later, and the first renewal listed for
                                                                    // it decides the case. With none, or with one whose
                                                                    // date has passed, the code writes either one order
                                                                    // up to the expiry, when the reply has no future
                                                                    // renewal, or a current order plus a linked
                                                                    // follow-up. With one whose date is still ahead, it
                                                                    // writes a single linked order only when the
                                                                    // decoder's expiry is later than that date, and
                                                                    // nothing otherwise.
                                                                    RenewalDao renewalDao = new RenewalDao(context);
                                                                    try {
                                                                        ArrayList reabonnement = new ArrayList();

                                                                        renewalDao.open();
                                                                        // listByDecoder is called with true, and only the
                                                                        // first element of its result is examined below, so
                                                                        // which renewal comes first is decided by
                                                                        // RenewalDao.
                                                                        reabonnement.addAll(renewalDao.listByDecoder(currentDecoder.getId(), true));

                                                                        if (reabonnement.isEmpty()) {

                                                                            if (subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                // Single order for the current period, built from
                                                                                // the reply: bouquet id and price, the quantity as
                                                                                // an integer, the charm, pvr and second screen
                                                                                // flags, the operation date at midnight and the
                                                                                // decoder's expiry. Its total is (bouquet price +
                                                                                // tierPrice1 if charm + tierPrice3 if pvr +
                                                                                // tierPrice2 if second screen + tierPrice7 if basic
                                                                                // option, otherwise tierPrice8 if super option) ×
                                                                                // quantity; price 5000 with charm at 1000, super
                                                                                // option at 2000 and quantity 2 gives (5000 + 1000 +
                                                                                // 2000) × 2 = 16000.
                                                                                Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(currentDecoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), currentDecoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), currentDecoder.getExpiryDate(),
                                                                                        "", true, true, (currentDecoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);
                                                                                renewalDao.insert(order1);
                                                                            } else {
                                                                                // With a future renewal the current order gets an
                                                                                // explicit id from nextId() instead of null, so the
                                                                                // Order object handed to the follow-up below was
                                                                                // built with that id.
                                                                                Integer idorder = renewalDao.nextId();
                                                                                // The current order ends one day (86400000 ms)
                                                                                // before dateDebut, so a follow-up starting at
                                                                                // midnight on some day leaves this order ending at
                                                                                // midnight the day before. dateDebut uses the
                                                                                // pattern with milliseconds, whereas the operation
                                                                                // date is completed with ' 00:00:00' to fit its own
                                                                                // pattern.
                                                                                Order order = new Order(idorder, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(currentDecoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), currentDecoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateDebut()).getTime() - 86400000L),
                                                                                        "", true, true, (currentDecoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                // The current order is inserted before the follow-up
                                                                                // is built, and the follow-up receives this same
                                                                                // Order object as its link.
                                                                                renewalDao.insert(order);
                                                                                bouquetDao.open();
                                                                                // The follow-up's product is found by the parsed
                                                                                // offer code; bouquetDao was closed after the first
                                                                                // lookup, so it is opened again for this one.
                                                                                Product find = bouquetDao.findByCode(getOfferCode());
                                                                                bouquetDao.close();
                                                                                // Follow-up order: product and unit price from that
                                                                                // lookup, quantity parseInt(offerId), flags choix1,
                                                                                // choix2, choix3 in that order, dates dateRenouv
                                                                                // then dateFin, and total (price + tierPrice1 if
                                                                                // choix1 + tierPrice3 if choix2 + tierPrice2 if
                                                                                // choix3 + tierPrice7 if choix4, otherwise
                                                                                // tierPrice8 if choix5) × quantity. For price 5000,
                                                                                // choix2 '1' priced at 1500 and offerId '3' that is
                                                                                // (5000 + 1500) × 3 = 19500.
                                                                                Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(find.getId()), Integer.parseInt(getOfferId()), find.getPrice(), getChoix1().equals("1"), getChoix2().equals("1"), getChoix3().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateRenouv()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateFin()),
                                                                                        "", true, true, (find.getPrice() + (getChoix1().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (getChoix2().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (getChoix3().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (getChoix4().equals("1") ? MainActivity.tierPrice7.floatValue() : getChoix5().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(getOfferId()),
                                                                                        getChoix4().equals("1"), getChoix5().equals("1"), order, 0.0F);
                                                                                renewalDao.insert(order1);
                                                                            }
                                                                        } else if (((Order) reabonnement.get(0)).getDeliveryDate().getTime() >= System.currentTimeMillis()) {
                                                                            // si date expiration decodeur > date expiration abonnement suivant
                                                                            if (currentDecoder.getExpiryDate().getTime() > ((Order) reabonnement.get(0)).getDeliveryDate().getTime()) {
                                                                                // The first listed renewal is still ahead: a new
                                                                                // order from the operation date to the decoder's
                                                                                // expiry is written only if that expiry is later,
                                                                                // and it is linked to that renewal; an equal or
                                                                                // earlier expiry writes nothing.
                                                                                Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(currentDecoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), currentDecoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), currentDecoder.getExpiryDate(),
                                                                                        "", true, true, (currentDecoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), (Order) reabonnement.get(0), 0.0F);
                                                                                renewalDao.insert(order1);
                                                                            }
                                                                        } else if (subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                            // The first listed renewal's date has passed and the
                                                                            // reply has no future renewal, so one unlinked order
                                                                            // up to the decoder's expiry is written, exactly as
                                                                            // when the list is empty.
                                                                            Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(currentDecoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), currentDecoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), currentDecoder.getExpiryDate(),
                                                                                    "", true, true, (currentDecoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                    subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);
                                                                            renewalDao.insert(order1);
                                                                        } else {
                                                                            // First renewal already past and a future renewal in
                                                                            // the reply: the same current-plus-follow-up pair as
                                                                            // in the empty-list case, the current order ending
                                                                            // one day before dateDebut.
                                                                            Integer idorder = renewalDao.nextId();
                                                                            Order order = new Order(idorder, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(currentDecoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), currentDecoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateDebut()).getTime() - 86400000L),
                                                                                    "", true, true, (currentDecoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                    subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                            renewalDao.insert(order);
                                                                            bouquetDao.open();
                                                                            Product find = bouquetDao.findByCode(getOfferCode());
                                                                            bouquetDao.close();
                                                                            Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(currentDecoder.getNumber()), new Product(find.getId()), Integer.parseInt(getOfferId()), find.getPrice(), getChoix1().equals("1"), getChoix2().equals("1"), getChoix3().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateRenouv()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateFin()),
                                                                                    "", true, true, (find.getPrice() + (getChoix1().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (getChoix2().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (getChoix3().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (getChoix4().equals("1") ? MainActivity.tierPrice7.floatValue() : getChoix5().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(getOfferId()),
                                                                                    getChoix4().equals("1"), getChoix5().equals("1"), order, 0.0F);
                                                                            renewalDao.insert(order1);
                                                                        }

                                                                        // Both DAOs are closed on the normal path and on the
                                                                        // exception path. A parse or lookup failure above
                                                                        // abandons the remaining inserts for this decoder,
                                                                        // while orders inserted before it stay in the
                                                                        // database.
                                                                        decodeurDao.close();
                                                                        renewalDao.close();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        decodeurDao.close();
                                                                        renewalDao.close();
                                                                    }
                                                                } else {
                                                                    // With an expiry in the past no order is written,
                                                                    // and only the decoder DAO, opened for the update,
                                                                    // needs closing.
                                                                    decodeurDao.close();
                                                                }

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // The flag is cleared and the next step started
                                                        // after every handled outcome above, so one
                                                        // decoder's rejected or malformed reply does not
                                                        // halt the walk.
                                                        isProcessing = false;
                                                        processNextDecoder(context);
                                                    }

                                                    @Override
                                                    public void onFailure(retrofit2.Call<SubscriberInfo> call, Throwable t) {
                                                        // A network failure is handled like a rejected
                                                        // reply: the decoder stays as stored and the chain
                                                        // moves on to the next index.
                                                        isProcessing = false;
                                                        processNextDecoder(context);
                                                    }
                                                });
                                    }
                                }).start();
                    } else {
                        isProcessing = false;
                    }
                }
            } else {
                // Nothing left to take: clearing the flag lets a later loadDecoders() start a new
                // walk.
                isProcessing = false;
            }

        } catch (Exception exception) {
        }
    }

    /**
     * onResume() is called from here as well as by the framework, so the whole screen setup runs
     * twice per start. Since every run looks the views up again and replaces all listeners,
     * anything added to onResume() has to stay harmless when repeated.
     */
    @Override
    public final void onStart() {
        super.onStart();
        onResume();
    }

    /**
     * Builds the screen from mode and decoder: finds every view under rootView, fills the offer
     * spinner from the bouquet table, shows or hides fields and buttons for 'add' or 'mod', then
     * attaches the listeners for help, renewal, upgrade, sync, delete, date picking and add or
     * reinitialise. The flows started by those buttons end either with a message or by replacing
     * fragment_container with DecoderListFragment.
     */
    @Override
    public final void onResume() {
        super.onResume();
        android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_list_decodeur, true);

        deco = (LinearLayout) rootView.findViewById(R.id.line_abone);
        nom = (LinearLayout) rootView.findViewById(R.id.line_nom);
        contact = (LinearLayout) rootView.findViewById(R.id.line_contact);
        offre = (LinearLayout) rootView.findViewById(R.id.line_offre);
        dte_exp = (LinearLayout) rootView.findViewById(R.id.line_date_exp);

        // Afficher un message d'information de l'ecran actuel (ajout des decodeur)
        ((ImageButton) rootView.findViewById(R.id.decodeur_info)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the help text about adding decoders; the button is wired the same
                        // way in both modes.
                        MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), "Information", r(R.string.app_deco_help_ajout));
                    }
                }
        );

        // Numero du decodeur à ajouter
        decode = (EditText) rootView.findViewById(R.id.val_deco_deco);
        decode.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Once b_2.a returns 14 for the number field, the soft keyboard is hidden
                        // through the window token of whatever view has focus; with no focused
                        // view nothing happens, and other values leave the keyboard as it is.
                        if (androidx.recyclerview.widget.b_2.a(decode) == 14) {
                            // Cacher le clavier après avoir saisi le numero du decodeur
                            View view = h().getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    }
                }
        );
        // Le numero de l'abonnement (Reference)
        EditText abone = (EditText) rootView.findViewById(R.id.val_deco_abone);
        // The three text fields start as '-'. In 'add' their rows are hidden, so the name field
        // keeps '-' and passes the add button's empty-name check; 'mod' overwrites all three from
        // decoder.
        abone.setText("-");
        // Le nom de l'abonne
        EditText name = (EditText) rootView.findViewById(R.id.val_nom_deco);
        name.setText("-");
        // Le contact de l'abonne
        EditText num = (EditText) rootView.findViewById(R.id.val_contact_deco);
        num.setText("-");
        // Bouton permettant de supprimer le decodeur
        Button btn_del_deco = (Button) rootView.findViewById(R.id.btn_del_deco);
        // offre d'abonnement au decodeur
        offerSpinner = (Spinner) rootView.findViewById(R.id.val_offre_deco);
        // The offer and the expiry date are read-only in both modes: dimmed to 75% opacity,
        // disabled and not focusable.
        offerSpinner.setAlpha(0.75f);
        offerSpinner.setEnabled(false);
        offerSpinner.setFocusable(false);
        // Date d'expiration de l'abonnement
        dateExpField = (EditText) rootView.findViewById(R.id.val_date_exp_deco);
        dateExpField.setAlpha(0.75f);
        dateExpField.setEnabled(false);
        dateExpField.setFocusable(false);

        // Visible by default; the mode switch below hides it for 'add' and decides it from the
        // decoder number for 'mod'.
        btn_del_deco.setVisibility(View.VISIBLE);

        List<Product> offers = new ArrayList<Product>();
        // A blank Product at position 0 shifts every stored offer by one, so spinner position n
        // shows the n-th entry of getAll().
        offers.add(new Product("", "", null));

        BouquetDao offreDao = new BouquetDao(k());
        offreDao.open();
        List<Product> ofr = offreDao.getAll();
        offreDao.close();
        offers.addAll(ofr);

        // ArrayAdapter displays each Product through its toString(); the closed spinner uses the
        // platform simple_spinner_item layout and the open list uses my_spinner_dropdown_item.
        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(k(), android.R.layout.simple_spinner_item, offers);
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        offerSpinner.setAdapter(adapter);

        offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back from the spinner at the reported position, so position 0
                // yields the blank Product and sets that as the bouquet.
                Product selectedProduct = (Product) offerSpinner.getItemAtPosition(position);
                // getChildAt(0) is the view showing the current selection; it can be null before
                // layout, so the white text colour is applied only when it exists.
                if (parent.getChildAt(0) != null) {
                    TextView selectedTextView = (TextView) parent.getChildAt(0);
                    selectedTextView.setTextColor(0xFFFFFFFF); // Utiliser un code couleur pour la couleur blanche
                }

                // Every selection change, including the programmatic ones in onResume(), overwrites
                // decoder's bouquet, so decoder has to exist before setSelection is called.
                decoder.setBouquet(selectedProduct);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView lab_titre = (TextView) rootView.findViewById(R.id.lab_titre);
        Button synchronization = (Button) rootView.findViewById(R.id.synchronise);
        Button btn_add_reabonmt = (Button) rootView.findViewById(R.id.btn_add_reabonmt);
        Button btn_add_upgrade = (Button) rootView.findViewById(R.id.btn_add_upgrade);

        // mode must be non-null, since a switch on a null String throws NullPointerException. The
        // listeners attached after this switch are the same in both modes; each one checks mode or
        // decoder itself where the difference matters.
        switch (mode) {

            case "add": // Ajout

                lab_titre.setText(r(R.string.app_decodeur_net) + " (" + r(R.string.app_nouveau) + ")");
                // Add mode hides delete, sync, renewal and upgrade, which all act on an existing
                // decoder, and the five detail rows, which the service fills once the decoder is
                // added.
                btn_del_deco.setVisibility(View.INVISIBLE);
                synchronization.setVisibility(View.INVISIBLE);
                btn_add_reabonmt.setVisibility(View.INVISIBLE);
                btn_add_upgrade.setVisibility(View.INVISIBLE);
                deco.setVisibility(View.GONE);
                nom.setVisibility(View.GONE);
                contact.setVisibility(View.GONE);
                offre.setVisibility(View.GONE);
                dte_exp.setVisibility(View.GONE);
                // A decoder is created only on the first setup; on the repeated run triggered by
                // onStart(), or when coming back to the screen, the existing decoder is kept and
                // neither the spinner nor the date is set again here.
                if (decoder == null) {
                    decoder = new Customer();
                    // Position 6 is the sixth stored offer, because position 0 is the blank entry;
                    // the listener then copies that offer into the new decoder.
                    this.offerSpinner.setSelection(6, true);
                    // Yesterday's date: now minus 86400000 ms, formatted dd/MM/yyyy.
                    dateExpField.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 86400000L)));
                }
                break;

            case "mod": // Modification
                lab_titre.setText(r(R.string.app_decodeur_net) + " (" + r(R.string.app_mise_jour) + ")");

                // 'mod' copies the decoder into the form: its number, its city into the reference
                // field, its name and its address.
                decode.setText(decoder.getNumber());
                abone.setText(decoder.city);
                name.setText(decoder.getName());
                // Every occurrence of the text 'null' is removed from the address, so 'null' shows
                // as empty and 'abcnull' as 'abc'; a null address shows as empty.
                num.setText(decoder.address != null ? decoder.address.replace("null", "") : "");

                SQLiteDatabase db = new DatabaseHelper(k()).getWritableDatabase();

                // TYPE_NULL stops the keyboard from editing these four fields, while
                // setTextIsSelectable keeps their text selectable for copying.
                decode.setInputType(InputType.TYPE_NULL);
                decode.setTextIsSelectable(true);

                abone.setInputType(InputType.TYPE_NULL);
                abone.setTextIsSelectable(true);

                num.setInputType(InputType.TYPE_NULL);
                num.setTextIsSelectable(true);

                name.setInputType(InputType.TYPE_NULL);
                name.setTextIsSelectable(true);

                // Renewal is offered for every existing decoder; only upgrade depends on the
                // expiry and the notes.
                btn_add_reabonmt.setVisibility(View.VISIBLE);
                // Upgrade is offered only while the decoder has not expired and its notes, which
                // hold the group returned by the service, do not contain 'SVOD'; notes must be
                // non-null at this point.
                if ((decoder.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime()) && (!decoder.notes.contains("SVOD"))) {
                    btn_add_upgrade.setVisibility(View.VISIBLE);
                } else {
                    btn_add_upgrade.setVisibility(View.INVISIBLE);
                }

                btn_add_deco = (Button) rootView.findViewById(R.id.btn_add_deco);
                // The add button becomes the reinitialise button only when the home account's
                // access end date is after MainActivity.referenceDate and the decoder's expiry is
                // not before it; otherwise it is hidden and reinitialisation is unavailable.
                // HomeFragment.subscriber must be non-null in this mode.
                if ((HomeFragment.subscriber.accessEndDate.after(MainActivity.referenceDate)) && (decoder.getExpiryDate().getTime() >= MainActivity.referenceDate.getTime())) {
                    btn_add_deco.setText(r(R.string.app_reinit_cp));
                    btn_add_deco.setVisibility(View.VISIBLE);
                } else {
                    btn_add_deco.setVisibility(View.INVISIBLE);
                }
                // The decoder whose number equals the home account's decoderNumber cannot be
                // deleted from here; the delete handler checks the same rule again before
                // confirming.
                btn_del_deco.setVisibility(!decoder.getNumber().equals(HomeFragment.subscriber.decoderNumber) ? View.VISIBLE : View.INVISIBLE);
                synchronization.setVisibility(View.VISIBLE);
                db.close();

                // ArrayAdapter.getPosition locates the decoder's bouquet among the items using
                // equals; the selection then passes through the listener, which sets the decoder's
                // bouquet to the item found at that position.
                offerSpinner.setSelection(((ArrayAdapter) offerSpinner.getAdapter()).getPosition(decoder.getBouquet()), true);
                offerSpinner.setEnabled(false);
                offerSpinner.setAlpha(0.75f);
                // Shows the stored expiry as dd/MM/yyyy; decoder's expiry must be non-null here,
                // as the upgrade rule above also reads it.
                dateExpField.setText(new SimpleDateFormat("dd/MM/yyyy").format(decoder.getExpiryDate()));
                dateExpField.setEnabled(false);
                dateExpField.setAlpha(0.75f);
                break;
        }

        // Bouton de reabonnement
        btn_add_reabonmt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the renewal screen for this decoder and its current bouquet; with
                        // no decoder the screen opens without either.
                        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                        if (decoder != null) {
                            subscriptionFragment.setSelectedDecoder(decoder);
                        }
                        if (decoder != null) {
                            subscriptionFragment.selectedOffer = decoder.getBouquet();
                        }
                        // From this button the renewal screen always opens in 'add'; the upgrade
                        // button below is the path that opens it in 'mod' with an existing
                        // renewal.
                        subscriptionFragment.mode = "add";
                        // Récupération du gestionnaire de fragments
                        FragmentManager fragmentManager = getParentFragmentManager();

                        // Transaction de fragment
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        // Remplacement du contenu du conteneur par le fragment
                        fragmentTransaction.replace(R.id.fragment_container, subscriptionFragment, null);

                        // Soumission de la transaction
                        fragmentTransaction.commit();
                    }

                }
        );

        btn_add_upgrade.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Looks for the renewal an upgrade should modify. Renewals are walked from
                        // the last listed to the first; a billed one whose linked order has
                        // already passed is detached and saved, and the first one still ahead with
                        // no link is opened in SubscriptionFragment in 'mod'. If none qualifies,
                        // or the decoder has no renewals, a toast says there is nothing to
                        // upgrade.
                        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                        RenewalDao renewalDao = new RenewalDao(getRootView().getContext());

                        renewalDao.open();
                        ArrayList reabonnement = new ArrayList();
                        // The renewals are read once and the DAO is closed; the loop below opens
                        // it again for each save it makes.
                        reabonnement.addAll(renewalDao.listByDecoder(decoder.getId(), true));
                        renewalDao.close();

                        if (!reabonnement.isEmpty()) {
                            // An empty mode means nothing has been found yet; only a match sets it
                            // to 'mod'.
                            subscriptionFragment.mode = "";
                            for (int i = reabonnement.size() - 1; i >= 0; i--) {

                                // Detach rule: the order has a linked order, that linked order's
                                // delivery date is before now, and the order is billed. The link
                                // is cleared and saved before the selection check below, so an
                                // order freed here can be chosen in the same pass.
                                if ((((Order) reabonnement.get(i)).parent != null) && (((Order) reabonnement.get(i)).parent.deliveryDate.getTime() < new Date(System.currentTimeMillis()).getTime()) && ((((Order) reabonnement.get(i)).billed))) {
                                    renewalDao.open();
                                    ((Order) reabonnement.get(i)).parent = null;
                                    renewalDao.update((Order) reabonnement.get(i));
                                    renewalDao.close();
                                }

                                // Example: with renewals [r0, r1] where r1 is billed, linked to a
                                // past order and due in the future, r1 is detached, then chosen,
                                // and the loop stops before reaching r0.
                                if ((((Order) reabonnement.get(i)).deliveryDate.getTime() > System.currentTimeMillis()) && (((Order) reabonnement.get(i)).parent == null)) {
                                    subscriptionFragment.subscription = (Order) reabonnement.get(i);
                                    subscriptionFragment.mode = "mod";
                                    break;
                                }

                            }

                            // The screen changes only when a renewal was chosen; otherwise the
                            // same toast as for an empty list is shown.
                            if (subscriptionFragment.mode.equals("mod")) {
                                // Récupération du gestionnaire de fragments
                                FragmentManager fragmentManager = getParentFragmentManager();

                                // Transaction de fragment
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                // Remplacement du contenu du conteneur par le fragment
                                fragmentTransaction.replace(R.id.fragment_container, subscriptionFragment, null);

                                // Soumission de la transaction
                                fragmentTransaction.commit();
                            } else {
                                MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_upgrade_vide));
                            }

                        } else {
                            MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_upgrade_vide));
                        }
                    }
                }
        );

        // Bouton de synchronisation d'un decodeur
        synchronization.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Connectivity is checked before asking for confirmation, so offline the
                        // user gets the connection alert instead of the dialog.
                        if (NetworkUtils.isConnected(k())) {
                            androidx.appcompat.app.AlertDialog.Builder mBuilderA = new androidx.appcompat.app.AlertDialog.Builder(getRootView().getContext(), R.style.MyDialogTheme);
                            mBuilderA.setTitle(getString(R.string.app_synchronisation));
                            mBuilderA.setIcon(R.drawable.ic_apropos);
                            mBuilderA.setMessage(getString(R.string.synchro_guide));
                            mBuilderA.setCancelable(false);
                            mBuilderA.setPositiveButton(getString(R.string.app_oui),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The progress dialog appears on confirmation and
                                            // stays until onResponse or onFailure dismisses it.
                                            progressDialog = ProgressDialog.show(k(), r(R.string.app_reactivation), r(R.string.app_relance_image), true);
                                            progressDialog.setCancelable(false);
                                            //code en cours provoque une attente d la part de l'utilisateur
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    CompteDao compteDao = new CompteDao(k());
                                                    compteDao.open();
                                                    ArrayList liste_compte = new ArrayList();
                                                    liste_compte.addAll(compteDao.getAll());
                                                    compteDao.close();

                                                    // Same request pair as the background chain, for
                                                    // this screen's decoder; the reply is applied to
                                                    // decoder rather than currentDecoder.
                                                    MainActivity.apiService.getSubscriberInfo(
                                                            decoder.getNumber() + ":update_synchronize-", decoder.getNumber() + ",")

                                                            .enqueue(new retrofit2.Callback<SubscriberInfo>() {

                                                                @Override
                                                                public void onResponse(retrofit2.Call<SubscriberInfo> call, retrofit2.Response<SubscriberInfo> response) {
                                                                    SubscriberInfo subscriberInfo = response.body();

                                                                    // Three outcomes: no body shows app_echec_op, a
                                                                    // state other than 'Ok' shows the service's own
                                                                    // message, and 'Ok' applies the reply, writes orders
                                                                    // and returns to the decoder list.
                                                                    if (subscriberInfo != null) {
                                                                        if ((subscriberInfo.getState()).equals("Ok")) {
                                                                            try {
                                                                                BouquetDao bouquetDao = new BouquetDao(getRootView().getContext());
                                                                                bouquetDao.open();
                                                                                Product decoderOffer = bouquetDao.findByName(subscriberInfo.getDecoderOffer());
                                                                                bouquetDao.close();
                                                                                // The bouquet is replaced by the local one whose
                                                                                // name matches the offer named in the reply.
                                                                                decoder.setBouquet(decoderOffer);
                                                                                try {
                                                                                    // If the expiry does not parse, its error message is
                                                                                    // shown and the previous expiry is kept for the
                                                                                    // checks that follow.
                                                                                    decoder.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(subscriberInfo.getExpiryDate()));
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                    MainActivity.showToast(Toast.LENGTH_LONG, k(), e.getMessage());
                                                                                }

                                                                                decoder.setActive(decoder.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime());
                                                                                DecoderDao decodeurDao = new DecoderDao(k());
                                                                                // Unlike the background chain, the decoder number is
                                                                                // not taken from the reply here; city, notes, name,
                                                                                // address, active and trial are.
                                                                                decoder.setCity(subscriberInfo.getSubscriberId());
                                                                                decoder.setNotes(subscriberInfo.getGroup());
                                                                                decoder.setName(subscriberInfo.getSubscriberName());
                                                                                decoder.setAddress(subscriberInfo.getContact().contains("|") ?
                                                                                        subscriberInfo.getContact().substring(0, subscriberInfo.getContact().indexOf("|")) : subscriberInfo.getContact());
                                                                                decoder.setActive(decoder.getExpiryDate().getTime() >= System.currentTimeMillis());
                                                                                decoder.setTrial(subscriberInfo.getCategoryV().equals("1"));
                                                                                decodeurDao.open();
                                                                                // Updated by id, then reloaded, so the orders below
                                                                                // and the home account copy use the stored row.
                                                                                decodeurDao.update(decoder);
                                                                                decoder = decodeurDao.getById(decoder.getId());
                                                                                // When the home account's subscriber name equals
                                                                                // this decoder's number, that account's product and
                                                                                // expiry follow the decoder and are saved through
                                                                                // CompteDao.
                                                                                if (decoder.getNumber().equals(HomeFragment.subscriber.getName())) {
                                                                                    HomeFragment.subscriber.setProduct(decoder.getBouquet());
                                                                                    HomeFragment.subscriber.setExpiryDate(decoder.getExpiryDate());
                                                                                    CompteDao accountDao = new CompteDao(getRootView().getContext());
                                                                                    accountDao.open();
                                                                                    accountDao.update(HomeFragment.subscriber);
                                                                                    accountDao.close();
                                                                                }
                                                                                // Champs du prochain réabonnement, séparés par "|"
                                                                                if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                    // Same fourteen-field layout as in
                                                                                    // processNextDecoder(). Here there is no inner
                                                                                    // catch, so a malformed value throws to the outer
                                                                                    // catch and skips the order writing, the success
                                                                                    // toast and the navigation, while the progress
                                                                                    // dialog is still dismissed afterwards.
                                                                                    String str = subscriberInfo.getFutureRenewal();

                                                                                    String test = str.substring(0, str.indexOf("|"));

                                                                                    String test1 = str.substring(str.indexOf("|") + 1);

                                                                                    String subscriptionId = test1.substring(0, test1.indexOf("|"));

                                                                                    String test4 = test1.substring(test1.indexOf("|") + 1);

                                                                                    setOfferCode(test4.substring(0, test4.indexOf("|")));

                                                                                    String test5 = test4.substring(test4.indexOf("|") + 1);

                                                                                    setOfferId(test5.substring(0, test5.indexOf("|")));

                                                                                    String test6 = test5.substring(test5.indexOf("|") + 1);

                                                                                    setChoix1(test6.substring(0, test6.indexOf("|")));

                                                                                    String test7 = test6.substring(test6.indexOf("|") + 1);

                                                                                    setChoix3(test7.substring(0, test7.indexOf("|")));

                                                                                    String test8 = test7.substring(test7.indexOf("|") + 1);

                                                                                    setChoix2(test8.substring(0, test8.indexOf("|")));

                                                                                    String test9 = test8.substring(test8.indexOf("|") + 1);

                                                                                    String test10 = test9.substring(0, test9.indexOf("|"));

                                                                                    String test11 = test9.substring(test9.indexOf("|") + 1);

                                                                                    setChoix4(test11.substring(0, test11.indexOf("|")));

                                                                                    String test12 = test11.substring(test11.indexOf("|") + 1);

                                                                                    setChoix5(test12.substring(0, test12.indexOf("|")));

                                                                                    String test13 = test12.substring(test12.indexOf("|") + 1);

                                                                                    setDateDebut(test13.substring(0, test13.indexOf("|")));

                                                                                    String test14 = test13.substring(test13.indexOf("|") + 1);

                                                                                    setDateFin(test14.substring(0, test14.indexOf("|")));

                                                                                    String test15 = test14.substring(test14.indexOf("|") + 1);

                                                                                    String test16 = test15.substring(0, test15.indexOf("|"));

                                                                                    setDateRenouv(test15.substring(test15.indexOf("|") + 1));
                                                                                }

                                                                                // Si La date actuelle est inferieur à la Date d'expiration du decodeur
                                                                                if (decoder.getExpiryDate().getTime() >= System.currentTimeMillis()) {
                                                                                    // Same cases as the background chain, with the
                                                                                    // empty-list case testing for a future renewal
                                                                                    // first: a pair when the reply has one, a single
                                                                                    // order up to the expiry otherwise.
                                                                                    RenewalDao renewalDao = new RenewalDao(getRootView().getContext());
                                                                                    try {
                                                                                        ArrayList reabonnement = new ArrayList();

                                                                                        renewalDao.open();
                                                                                        reabonnement.addAll(renewalDao.listByDecoder(decoder.getId(), true));

                                                                                        if (reabonnement.isEmpty()) {

                                                                                            if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                                Integer idorder = renewalDao.nextId();
                                                                                                // Current order with the id reserved by nextId(),
                                                                                                // running from the operation date at midnight to one
                                                                                                // day before dateDebut, so the follow-up built next
                                                                                                // can link to it.
                                                                                                Order order = new Order(idorder, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateDebut()).getTime() - 86400000L),
                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                                renewalDao.insert(order);
                                                                                                bouquetDao.open();
                                                                                                Product find = bouquetDao.findByCode(getOfferCode());
                                                                                                bouquetDao.close();
                                                                                                // Follow-up priced from the offer found by code.
                                                                                                // When choix4 and choix5 are both '1' only
                                                                                                // tierPrice7 counts: price 4000, tierPrice7 at 500
                                                                                                // and offerId '1' give (4000 + 500) × 1 = 4500.
                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(find.getId()), Integer.parseInt(getOfferId()), find.getPrice(), getChoix1().equals("1"), getChoix2().equals("1"), getChoix3().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateRenouv()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateFin()),
                                                                                                        "", true, true, (find.getPrice() + (getChoix1().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (getChoix2().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (getChoix3().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (getChoix4().equals("1") ? MainActivity.tierPrice7.floatValue() : getChoix5().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(getOfferId()),
                                                                                                        getChoix4().equals("1"), getChoix5().equals("1"), order, 0.0F);
                                                                                                renewalDao.insert(order1);

                                                                                            } else {
                                                                                                // No future renewal in the reply: one unlinked order
                                                                                                // from the operation date at midnight to the
                                                                                                // decoder's expiry.
                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), decoder.getExpiryDate(),
                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                                renewalDao.insert(order1);

                                                                                            }
                                                                                        } else if (((Order) reabonnement.get(0)).getDeliveryDate().getTime() >= System.currentTimeMillis()) {
                                                                                            // si date expiration decodeur > date expiration abonnement suivant
                                                                                            if (decoder.getExpiryDate().getTime() > ((Order) reabonnement.get(0)).getDeliveryDate().getTime()) {
                                                                                                // Linked to the first listed renewal, which is still
                                                                                                // ahead, and written only if the decoder's expiry is
                                                                                                // later than that renewal's date.
                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), decoder.getExpiryDate(),
                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), (Order) reabonnement.get(0), 0.0F);
                                                                                                renewalDao.insert(order1);
                                                                                            }
                                                                                        } else if (subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                            // First renewal already past and no future renewal:
                                                                                            // one unlinked order up to the decoder's expiry, as
                                                                                            // for an empty list.
                                                                                            Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), decoder.getExpiryDate(),
                                                                                                    "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                    subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);
                                                                                            renewalDao.insert(order1);
                                                                                        } else {
                                                                                            Integer idorder = renewalDao.nextId();
                                                                                            // First renewal already past with a future renewal:
                                                                                            // current order ending one day before dateDebut,
                                                                                            // inserted before its follow-up.
                                                                                            Order order = new Order(idorder, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateDebut()).getTime() - 86400000L),
                                                                                                    "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                    subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                            renewalDao.insert(order);
                                                                                            bouquetDao.open();
                                                                                            Product find = bouquetDao.findByCode(getOfferCode());
                                                                                            bouquetDao.close();
                                                                                            // Follow-up linked to the order just inserted, with
                                                                                            // its dates, quantity and options all taken from the
                                                                                            // parsed static fields.
                                                                                            Order order1 = new Order(null, "ABT.000000000.19", decodeurDao.getByNumber(decoder.getNumber()), new Product(find.getId()), Integer.parseInt(getOfferId()), find.getPrice(), getChoix1().equals("1"), getChoix2().equals("1"), getChoix3().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateRenouv()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateFin()),
                                                                                                    "", true, true, (find.getPrice() + (getChoix1().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (getChoix2().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (getChoix3().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (getChoix4().equals("1") ? MainActivity.tierPrice7.floatValue() : getChoix5().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(getOfferId()),
                                                                                                    getChoix4().equals("1"), getChoix5().equals("1"), order, 0.0F);
                                                                                            renewalDao.insert(order1);
                                                                                        }

                                                                                        // Both DAOs are closed on the normal and on the
                                                                                        // exception path; inserts made before a failure are
                                                                                        // kept.
                                                                                        decodeurDao.close();
                                                                                        renewalDao.close();
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                        decodeurDao.close();
                                                                                        renewalDao.close();
                                                                                    }
                                                                                } else {
                                                                                    // Expired decoder: no order is written, and only the
                                                                                    // decoder DAO opened for the update is closed.
                                                                                    decodeurDao.close();
                                                                                }

                                                                                try {
                                                                                    // The success toast and the return to the decoder
                                                                                    // list run in their own try, so a failed
                                                                                    // transaction, for example when getActivity() is
                                                                                    // null because the fragment is no longer attached,
                                                                                    // is printed without affecting the saved data.
                                                                                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_succes_op));
                                                                                    DecoderListFragment listFragment = new DecoderListFragment();

                                                                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                                                    transaction.replace(R.id.fragment_container, listFragment, "my_fragment");
                                                                                    transaction.commit();
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                        } else {
                                                                            MainActivity.showToast(Toast.LENGTH_LONG, k(), subscriberInfo.getMessage());
                                                                        }

                                                                    } else {
                                                                        MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_echec_op));
                                                                    }

                                                                    // Dismissed after every outcome of onResponse,
                                                                    // including exceptions caught above.
                                                                    if (progressDialog.isShowing()) {
                                                                        progressDialog.dismiss();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(retrofit2.Call<SubscriberInfo> call, Throwable t) {
                                                                    // On a network failure the decoder is left
                                                                    // unchanged; the dialog is dismissed and the generic
                                                                    // failure message shown.
                                                                    if (progressDialog.isShowing()) {
                                                                        progressDialog.dismiss();
                                                                    }
                                                                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_echec_op));
                                                                }
                                                            });
                                                }

                                            }).start();

                                        }
                                    });

                            mBuilderA.setNegativeButton(getString(R.string.app_annuler), new SkipClickListener());
                            mBuilderA.show();

                        } else {
                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.app_echec_connexion_internet), r(R.string.internet_check));
                        }

                    }
                });

        // Bouton de surpression d'un decodeur
        btn_del_deco.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Checks the daily deletion limit before asking for confirmation. The
                            // counter row named 'cm_dl' holds 'cm_dl|day|count'; the count grows
                            // while now is within 24 hours of that day's midnight, which in
                            // practice means the same calendar day, and a new day restarts it at
                            // 1. Four deletions pass per day, and the fifth attempt, with num1 at
                            // 5, gets the 'Maximum' dialog instead. The counter is saved only when
                            // a deletion is confirmed, so cancelled attempts are not counted.
                            Date dy = new Date();
                            dayNumCount = null;
                            // A new DAO is kept in the field so the confirmation handler can open
                            // the same one again to save the counter.
                            decoderDb = new ArrondissementDao(getRootView().getContext());
                            decoderDb.open();

                            // Compteur des suppressions du jour, enregistré sous la forme "cm_dl|date|nombre"
                            dayNumCount = decoderDb.findByName("cm_dl");
                            // Opened again only when the deletion is confirmed.
                            decoderDb.close();
                            // num1 stays 1 for a new counter or a new day; only the same-day case
                            // raises it.
                            int num1 = 1;

                            if (dayNumCount == null) {
                                // No counter yet: one is started for today with count 1, to be
                                // inserted on confirmation.
                                String string2 = "cm_dl|" + new SimpleDateFormat("dd/MM/yyyy").format(dy) + "|1";
                                dayNumCount = new Category();
                                dayNumCount.setNomFr(string2);
                                out = false;
                            } else {
                                // Drops the 'cm_dl|' prefix, leaving 'day|count'; 'cm_dl|D|3'
                                // becomes 'D|3'.
                                dayNumCount.setNomFr(dayNumCount.getNomFr().substring(dayNumCount.getNomFr().indexOf("|") + 1));
                                // The day is parsed as dd/MM/yyyy, so lastDay is that day's
                                // midnight in the device's time zone.
                                Date lastDay = new SimpleDateFormat("dd/MM/yyyy").parse(dayNumCount.getNomFr().substring(0, dayNumCount.getNomFr().indexOf("|")));
                                int previousCount = Integer.parseInt(dayNumCount.getNomFr().substring(dayNumCount.getNomFr().indexOf("|") + 1));
                                String string3;
                                // Within 24 hours of the stored day's midnight the count rises by
                                // one and the stored day is kept; a stored count of 3 gives num1 =
                                // 4, still allowed, and 'cm_dl|D|4' is saved if confirmed.
                                // Otherwise the counter restarts with today and 1, and num1 stays
                                // 1.
                                if (System.currentTimeMillis() - lastDay.getTime() < 86400000L) {
                                    num1 = 1 + previousCount;
                                    string3 = "cm_dl|" + new SimpleDateFormat("dd/MM/yyyy").format(lastDay) + "|" + num1;
                                } else {
                                    string3 = "cm_dl|" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "|1";
                                }
                                dayNumCount.setNomFr(string3);
                                // The row exists, so the confirmation updates it rather than
                                // inserting a new one.
                                out = true;
                            }

                            // num1 is the count this deletion would reach; 5 or more is refused.
                            if (num1 < 5) {
                                // Below the limit, the account's own decoder gets no confirmation
                                // dialog and nothing is deleted.
                                if (!(decoder.getNumber().equals(HomeFragment.subscriber.decoderNumber))) {
                                    new DatabaseHelper(k()).getWritableDatabase().close();
                                    androidx.appcompat.app.AlertDialog.Builder mBuilderA = new androidx.appcompat.app.AlertDialog.Builder(getRootView().getContext(), R.style.MyDialogTheme);
                                    mBuilderA.setTitle(getString(R.string.app_confirmation));
                                    mBuilderA.setIcon(R.drawable.ic_assistance);
                                    mBuilderA.setMessage(getString(R.string.app_confirmation_op));
                                    mBuilderA.setCancelable(false);
                                    mBuilderA.setPositiveButton(getString(R.string.app_oui),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    // Suppression des reabonnements en cours du decodeur à suppimer
                                                    RenewalDao decoderDao = new RenewalDao(k());
                                                    // Renewals are removed before the decoder row. Each
                                                    // listed renewal is deleted by id, and only if its
                                                    // encours column is 1: encours is always non-null
                                                    // here, so the clause always ends with 'and encours
                                                    // = 1'.
                                                    decoderDao.open();
                                                    ArrayList liste_decodeur = new ArrayList();
                                                    liste_decodeur.addAll(decoderDao.listByDecoder(decoder.getId(), true));

                                                    for (Order decodeur : (ArrayList<Order>) liste_decodeur) {
                                                        Boolean encours = Boolean.TRUE;
                                                        decoderDao.database.delete("reabonnement",
                                                                android.support.v4.media.a_2.c("id = ").append(decodeur.id)
                                                                        .append(" and encours ").append(encours != null ? "= 1" : "is null")
                                                                        .toString(), null);
                                                    }
                                                    decoderDao.close();

                                                    // Suppression du decodeur en parametre
                                                    SQLiteDatabase bdd = new DatabaseHelper(getRootView().getContext()).getWritableDatabase();
                                                    // Then the decodeur row itself is deleted by id
                                                    // through a fresh database handle.
                                                    bdd.delete("decodeur", android.support.v4.media.a_2.c("id = ").append(decoder.getId()).toString(), null);
                                                    bdd.close();
                                                    // The counter is written only now, after both
                                                    // deletions: an update when the row existed, an
                                                    // insert otherwise.
                                                    decoderDb.open();
                                                    if (out) {
                                                        decoderDb.update(dayNumCount);
                                                    } else {
                                                        decoderDb.insert(dayNumCount);
                                                    }
                                                    decoderDb.close();
                                                    // Confirms success and returns to the decoder list,
                                                    // replacing this fragment in fragment_container.
                                                    MainActivity.showToast(Toast.LENGTH_LONG, getRootView().getContext(), r(R.string.app_succes_op));
                                                    // Selection de l'onglet decodeur
                                                    DecoderListFragment confActivity = new DecoderListFragment();

                                                    // Récupération du gestionnaire de fragments
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                    // Transaction de fragment
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                                    // Remplacement du contenu du conteneur par le fragment
                                                    fragmentTransaction.replace(R.id.fragment_container, confActivity, "my_fragment");

                                                    // Soumission de la transaction
                                                    fragmentTransaction.commit();
                                                }
                                            });

                                    mBuilderA.setNegativeButton(getString(R.string.app_non), new IgnoreClickListener());
                                    mBuilderA.show();

                                }
                            } else {
                                // Limit reached: a non-cancelable 'Maximum' dialog shows
                                // app_max_sup_deco, and the counter is not saved.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getRootView().getContext(), R.style.MyDialogTheme);
                                builder.setCancelable(false);
                                builder.setIcon(R.drawable.ic_apropos);
                                builder.setMessage(r(R.string.app_max_sup_deco));
                                builder.setTitle("Maximum");
                                builder.setNegativeButton("Ok", new DismissClickListener());
                                Dialog dialog = builder.create();
                                dialog.show();

                                // The message view exists only after show(), so links are added
                                // afterwards; Linkify.ALL turns web addresses, e-mail addresses
                                // and phone numbers, among others, in the text into links.
                                TextView textView = (TextView) dialog.findViewById(android.R.id.message);

                                Linkify.addLinks(textView, Linkify.ALL);
                            }

                        } catch (Exception ex) {
                            // Any failure, such as a counter count that is not an integer or a day
                            // that does not parse, is printed and the click has no further effect.
                            ex.printStackTrace();
                        }
                    }
                });

        // Fetched again after the other listeners are attached; it is the same view found near the
        // top of this method.
        dateExpField = (EditText) rootView.findViewById(R.id.val_date_exp_deco);
        dateExpField.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent ev) {
                        // Acting only on ACTION_UP opens one picker per tap rather than one for
                        // the down and another for the up event.
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            androidx.fragment.app.DialogFragment newFragment = new DatePickerFragment();
                            FragmentManager fragmentManager = getParentFragmentManager();
                            newFragment.show(fragmentManager, "Select date");
                        }
                        // Returning true consumes every touch event, so the field's own touch
                        // handling never runs.
                        return true;
                    }
                }
        );

        // Bouton D'ajout du decodeur
        btn_add_deco = (Button) rootView.findViewById(R.id.btn_add_deco);
        btn_add_deco.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In 'mod' this button reinitialises the decoder; in any other mode it
                        // validates the form and registers a new decoder. Both paths need a
                        // connection and otherwise show the connection alert.
                        if (NetworkUtils.isConnected(k())) {
                            if (!mode.equals("mod")) {
                                // Numero du decodeur
                                EditText abon = (EditText) rootView.findViewById(R.id.val_deco_deco);
                                // Nom du détenteur
                                EditText namea = (EditText) rootView.findViewById(R.id.val_nom_deco);
                                // Contact du détenteur
                                EditText num = (EditText) rootView.findViewById(R.id.val_contact_deco);

                                offerSpinner = (Spinner) rootView.findViewById(R.id.val_offre_deco);

                                dateExpField = (EditText) rootView.findViewById(R.id.val_date_exp_deco);

                                String numberOfSubscription = abon.getText().toString().trim();
                                // Vérification du numero du decodeur
                                if (numberOfSubscription.isEmpty() || !(androidx.recyclerview.widget.b_2.a(abon) == 12 || androidx.recyclerview.widget.b_2.a(abon) == 14)) {
                                    MainActivity.showToast(Toast.LENGTH_LONG, rootView.getContext(), MainActivity.invalidFieldMessage(r(R.string.decodeur)));
                                    return;
                                }
                                // Vérification du nom du détenteur
                                if (namea.getText().toString().trim().isEmpty() || androidx.recyclerview.widget.b_2.a(namea) > 14) {
                                    MainActivity.showToast(Toast.LENGTH_LONG, rootView.getContext(), MainActivity.tooLongFieldMessage(r(R.string.label)));
                                    return;
                                }
                                // The trimmed number is stored on decoder now, so the duplicate
                                // check and the request below use it; the new decoder starts as
                                // not valid.
                                decoder.setNumber(abon.getText().toString().trim());
                                decoder.setValid(false);

                                androidx.appcompat.app.AlertDialog.Builder mBuilderA = new androidx.appcompat.app.AlertDialog.Builder(getRootView().getContext(), R.style.MyDialogTheme);
                                mBuilderA.setTitle(getString(R.string.app_confirmation));
                                mBuilderA.setIcon(R.drawable.ic_assistance);
                                mBuilderA.setMessage(getString(R.string.app_confirmation_op));
                                mBuilderA.setCancelable(false);
                                mBuilderA.setPositiveButton(getString(R.string.app_oui),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // Base de données SQLite
                                                DecoderDao decodeurDao = new DecoderDao(getRootView().getContext());
                                                // This confirmation is only offered when mode is not
                                                // 'mod', and its switch acts on 'add' alone.
                                                switch (mode) {
                                                    case "add": // Ajout
                                                        decodeurDao.open();
                                                        // A number already present in the decodeur table
                                                        // stops the flow here with a toast, before any
                                                        // network call.
                                                        if (decodeurDao.getByNumber(decoder.getNumber()) != null) {
                                                            MainActivity.showToast(Toast.LENGTH_LONG, getRootView().getContext(), decoder.getNumber() + " " + r(R.string.app_existe_deja));
                                                            decodeurDao.close();
                                                        } else {
                                                            decodeurDao.close();
                                                            // The progress dialog is shown before the request
                                                            // thread starts and is dismissed in either callback.
                                                            progressDialog = ProgressDialog.show(k(), r(R.string.app_notification), r(R.string.app_recuperation_offre_decodeur), true);
                                                            progressDialog.setCancelable(false);
                                                            //code en cours provoque une attente d la part de l'utilisateur
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    // Same request pair as the refresh paths, built from
                                                                    // the typed number.
                                                                    MainActivity.apiService.getSubscriberInfo(
                                                                            decoder.getNumber() + ":update_synchronize-", decoder.getNumber() + ",")

                                                                            .enqueue(new retrofit2.Callback<SubscriberInfo>() {

                                                                                @Override
                                                                                public void onResponse(retrofit2.Call<SubscriberInfo> call, retrofit2.Response<SubscriberInfo> response) {
                                                                                    SubscriberInfo subscriberInfo = response.body();

                                                                                    // A null body and a non-'Ok' state both leave the
                                                                                    // local database untouched; the decoder is inserted
                                                                                    // only on 'Ok', so a number the service rejects is
                                                                                    // never saved.
                                                                                    if (subscriberInfo != null) {
                                                                                        if ((subscriberInfo.getState()).equals("Ok")) {
                                                                                            try {

                                                                                                // The reply's number replaces the typed one and
                                                                                                // becomes the key used to reload the inserted row
                                                                                                // below.
                                                                                                decoder.setNumber(subscriberInfo.getNumber());

                                                                                                decoder.setCity(subscriberInfo.getSubscriberId());
                                                                                                decoder.setName(subscriberInfo.getSubscriberName());
                                                                                                decoder.setAddress(subscriberInfo.getContact().contains("|") ?
                                                                                                        subscriberInfo.getContact().substring(0, subscriberInfo.getContact().indexOf("|")) : subscriberInfo.getContact());
                                                                                                decoder.setNotes(subscriberInfo.getGroup());
                                                                                                decoder.setTrial(subscriberInfo.getCategoryV().equals("1"));
                                                                                                BouquetDao bouquetDao = new BouquetDao(getRootView().getContext());
                                                                                                bouquetDao.open();
                                                                                                // The offer named in the reply is matched by name in
                                                                                                // the local bouquet table to give the new decoder
                                                                                                // its bouquet.
                                                                                                Product decoderOffer = bouquetDao.findByName(subscriberInfo.getDecoderOffer());
                                                                                                bouquetDao.close();
                                                                                                decoder.setBouquet(decoderOffer);

                                                                                                try {
                                                                                                    // The reply's expiry uses dd/MM/yyyy; a parse error
                                                                                                    // is printed and its message shown.
                                                                                                    decoder.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(subscriberInfo.getExpiryDate()));
                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                    MainActivity.showToast(Toast.LENGTH_LONG, k(), e.getMessage());
                                                                                                }

                                                                                                // Active when the expiry is now or later; for a new
                                                                                                // decoder the expiry comes only from this reply.
                                                                                                decoder.setActive(decoder.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime());

                                                                                                // Connexion à la table decodeur de la base de données
                                                                                                DecoderDao decoderDao = new DecoderDao(getRootView().getContext());
                                                                                                decoderDao.open();
                                                                                                // Inserted, then reloaded by number, so decoder
                                                                                                // carries the row's database id, which listByDecoder
                                                                                                // and the orders below rely on.
                                                                                                decoderDao.insert(decoder);
                                                                                                decoder = decoderDao.getByNumber(decoder.getNumber());

                                                                                                // Champs du prochain réabonnement, séparés par "|"
                                                                                                if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                                    // Same fourteen-field layout as the other paths; a
                                                                                                    // malformed value throws to the outer catch and
                                                                                                    // skips the orders, the toast and the navigation,
                                                                                                    // but the inserted decoder stays.
                                                                                                    String str = subscriberInfo.getFutureRenewal();

                                                                                                    String test = str.substring(0, str.indexOf("|"));

                                                                                                    String test1 = str.substring(str.indexOf("|") + 1);

                                                                                                    String subscriptionId = test1.substring(0, test1.indexOf("|"));

                                                                                                    String test4 = test1.substring(test1.indexOf("|") + 1);

                                                                                                    setOfferCode(test4.substring(0, test4.indexOf("|")));

                                                                                                    String test5 = test4.substring(test4.indexOf("|") + 1);

                                                                                                    setOfferId(test5.substring(0, test5.indexOf("|")));

                                                                                                    String test6 = test5.substring(test5.indexOf("|") + 1);

                                                                                                    setChoix1(test6.substring(0, test6.indexOf("|")));

                                                                                                    String test7 = test6.substring(test6.indexOf("|") + 1);

                                                                                                    setChoix3(test7.substring(0, test7.indexOf("|")));

                                                                                                    String test8 = test7.substring(test7.indexOf("|") + 1);

                                                                                                    setChoix2(test8.substring(0, test8.indexOf("|")));

                                                                                                    String test9 = test8.substring(test8.indexOf("|") + 1);

                                                                                                    String test10 = test9.substring(0, test9.indexOf("|"));

                                                                                                    String test11 = test9.substring(test9.indexOf("|") + 1);

                                                                                                    setChoix4(test11.substring(0, test11.indexOf("|")));

                                                                                                    String test12 = test11.substring(test11.indexOf("|") + 1);

                                                                                                    setChoix5(test12.substring(0, test12.indexOf("|")));

                                                                                                    String test13 = test12.substring(test12.indexOf("|") + 1);

                                                                                                    setDateDebut(test13.substring(0, test13.indexOf("|")));

                                                                                                    String test14 = test13.substring(test13.indexOf("|") + 1);

                                                                                                    setDateFin(test14.substring(0, test14.indexOf("|")));

                                                                                                    String test15 = test14.substring(test14.indexOf("|") + 1);

                                                                                                    String test16 = test15.substring(0, test15.indexOf("|"));

                                                                                                    setDateRenouv(test15.substring(test15.indexOf("|") + 1));
                                                                                                }

                                                                                                // Si La date actuelle est inferieur à la Date d'expiration du decodeur
                                                                                                if (decoder.getExpiryDate().getTime() >= System.currentTimeMillis()) {
                                                                                                    // Same cases as the other two paths in a different
                                                                                                    // order: the empty list first, then a first renewal
                                                                                                    // already past, then a first renewal still ahead and
                                                                                                    // earlier than the decoder's expiry; a renewal ahead
                                                                                                    // and not earlier writes nothing.
                                                                                                    RenewalDao renewalDao = new RenewalDao(getRootView().getContext());
                                                                                                    try {
                                                                                                        ArrayList reabonnement = new ArrayList();

                                                                                                        renewalDao.open();
                                                                                                        reabonnement.addAll(renewalDao.listByDecoder(decoder.getId(), true));

                                                                                                        if (reabonnement.isEmpty()) {

                                                                                                            if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                                                // Empty list with a future renewal: the current
                                                                                                                // order gets a reserved id so the follow-up can link
                                                                                                                // to it.
                                                                                                                Integer idorder = renewalDao.nextId();

                                                                                                                // Current order with this decoder's bouquet and the
                                                                                                                // reply's quantity and options, running from the
                                                                                                                // operation date at midnight to one day before
                                                                                                                // dateDebut.
                                                                                                                Order order = new Order(idorder, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateDebut()).getTime() - 86400000L),
                                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                                                renewalDao.insert(order);
                                                                                                                bouquetDao.open();
                                                                                                                Product find = bouquetDao.findByCode(getOfferCode());
                                                                                                                bouquetDao.close();
                                                                                                                // Follow-up with the product found by offer code,
                                                                                                                // quantity parseInt(offerId) and the choix flags,
                                                                                                                // linked to the current order inserted just before.
                                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(find.getId()), Integer.parseInt(getOfferId()), find.getPrice(), getChoix1().equals("1"), getChoix2().equals("1"), getChoix3().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateRenouv()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateFin()),
                                                                                                                        "", true, true, (find.getPrice() + (getChoix1().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (getChoix2().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (getChoix3().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (getChoix4().equals("1") ? MainActivity.tierPrice7.floatValue() : getChoix5().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(getOfferId()),
                                                                                                                        getChoix4().equals("1"), getChoix5().equals("1"), order, 0.0F);
                                                                                                                renewalDao.insert(order1);

                                                                                                            } else {
                                                                                                                // Empty list and no future renewal: one unlinked
                                                                                                                // order from the operation date to the decoder's
                                                                                                                // expiry.
                                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), decoder.getExpiryDate(),
                                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                                                renewalDao.insert(order1);
                                                                                                            }
                                                                                                        } else if (((Order) reabonnement.get(0)).getDeliveryDate().getTime() < System.currentTimeMillis()) {
                                                                                                            // First renewal already past: a single order up to
                                                                                                            // the expiry when the reply has no future renewal,
                                                                                                            // the current-plus-follow-up pair otherwise.
                                                                                                            if (subscriberInfo.getFutureRenewal().isEmpty()) {
                                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), decoder.getExpiryDate(),
                                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                                                renewalDao.insert(order1);
                                                                                                            } else {
                                                                                                                Integer idorder = renewalDao.nextId();
                                                                                                                // Current order of the pair, with a reserved id and
                                                                                                                // an end one day before dateDebut.
                                                                                                                Order order = new Order(idorder, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateDebut()).getTime() - 86400000L),
                                                                                                                        "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                                        subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), null, 0.0F);

                                                                                                                renewalDao.insert(order);
                                                                                                                bouquetDao.open();
                                                                                                                Product find = bouquetDao.findByCode(getOfferCode());
                                                                                                                bouquetDao.close();
                                                                                                                // Follow-up of the pair, dated dateRenouv to dateFin
                                                                                                                // and linked to the current order.
                                                                                                                Order order1 = new Order(null, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(find.getId()), Integer.parseInt(getOfferId()), find.getPrice(), getChoix1().equals("1"), getChoix2().equals("1"), getChoix3().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateRenouv()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(getDateFin()),
                                                                                                                        "", true, true, (find.getPrice() + (getChoix1().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (getChoix2().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (getChoix3().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (getChoix4().equals("1") ? MainActivity.tierPrice7.floatValue() : getChoix5().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(getOfferId()),
                                                                                                                        getChoix4().equals("1"), getChoix5().equals("1"), order, 0.0F);
                                                                                                                renewalDao.insert(order1);
                                                                                                            }
                                                                                                        } else if (decoder.getExpiryDate().getTime() > ((Order) reabonnement.get(0)).getDeliveryDate().getTime()) {
                                                                                                            // First renewal still ahead but earlier than the
                                                                                                            // decoder's expiry: one order up to that expiry,
                                                                                                            // linked to that renewal.
                                                                                                            Order order1 = new Order(null, "ABT.000000000.19", decoderDao.getByNumber(decoder.getNumber()), new Product(decoder.getBouquet().getId()), Integer.parseInt(subscriberInfo.getQuantity()), decoder.getBouquet().getPrice(), subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"), decoder.getExpiryDate(),
                                                                                                                    "", true, true, (decoder.getBouquet().getPrice() + (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0F) + (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0F) + (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0F) + (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0F)) * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                                                                    subscriberInfo.getBasicOption().equals("1"), subscriberInfo.getSuperOption().equals("1"), (Order) reabonnement.get(0), 0.0F);
                                                                                                            renewalDao.insert(order1);
                                                                                                        }
                                                                                                        // Both DAOs are closed on the normal and exception
                                                                                                        // paths; inserts done before a failure remain.
                                                                                                        decoderDao.close();
                                                                                                        renewalDao.close();
                                                                                                    } catch (Exception e) {
                                                                                                        e.printStackTrace();
                                                                                                        decoderDao.close();
                                                                                                        renewalDao.close();
                                                                                                    }
                                                                                                } else {
                                                                                                    // Expired decoder: it is inserted but no order is
                                                                                                    // written, and only the decoder DAO is closed.
                                                                                                    decoderDao.close();
                                                                                                }

                                                                                                try {
                                                                                                    // Success toast and return to the decoder list, in
                                                                                                    // their own try so a failed transaction is only
                                                                                                    // printed.
                                                                                                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_succes_op));
                                                                                                    DecoderListFragment decoderListFragment = new DecoderListFragment();

                                                                                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                                                                    transaction.replace(R.id.fragment_container, decoderListFragment, "my_fragment");
                                                                                                    transaction.commit();
                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            } catch (Exception e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        } else {
                                                                                            // The service's own message explains the rejection.
                                                                                            MainActivity.showToast(Toast.LENGTH_LONG, k(), subscriberInfo.getMessage());
                                                                                        }

                                                                                    } else {
                                                                                        MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_echec_op));
                                                                                    }

                                                                                    // Dismissed after every outcome of onResponse.
                                                                                    if (progressDialog.isShowing()) {
                                                                                        progressDialog.dismiss();
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onFailure(retrofit2.Call<SubscriberInfo> call, Throwable t) {
                                                                                    // Network failure: nothing was saved locally; the
                                                                                    // dialog is dismissed and the generic failure
                                                                                    // message shown.
                                                                                    if (progressDialog.isShowing()) {
                                                                                        progressDialog.dismiss();
                                                                                    }
                                                                                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_echec_op));
                                                                                }
                                                                            });
                                                                }
                                                            }).start();

                                                        }
                                                        break;
                                                }
                                            }
                                        });

                                mBuilderA.setNegativeButton(getString(R.string.app_non), new NoOpClickListener());
                                mBuilderA.show();

                            } else {
                                // Réinitialisation du décodeur
                                androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(getRootView().getContext(), R.style.MyDialogTheme);
                                mBuilder.setTitle(getString(R.string.app_confirmation));
                                mBuilder.setIcon(R.drawable.ic_assistance);
                                mBuilder.setMessage(getString(R.string.app_confirmation_op));
                                mBuilder.setCancelable(false);
                                // Reinitialisation sends the number with ':Reinit' and changes
                                // nothing locally; the reply only decides which message is shown.
                                mBuilder.setPositiveButton(getString(R.string.app_oui),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // Shown on confirmation and dismissed in every
                                                // branch of both callbacks.
                                                progressDialog = ProgressDialog.show(k(), r(R.string.app_reinitialisation), r(R.string.app_patienter), true);
                                                progressDialog.setCancelable(false);
                                                //code en cours provoque une attente d la part de l'utilisateur
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        CompteDao compteDao = new CompteDao(getRootView().getContext());
                                                        compteDao.open();
                                                        ArrayList liste_compte = new ArrayList();
                                                        liste_compte.addAll(compteDao.getAll());
                                                        compteDao.close();

                                                        // Same second argument as the refresh request; only
                                                        // the suffix of the first argument differs.
                                                        MainActivity.apiService.getSubscriberInfo(
                                                                        decoder.getNumber() + ":Reinit", decoder.getNumber() + ",")

                                                                .enqueue(new retrofit2.Callback<SubscriberInfo>() {

                                                                    @Override
                                                                    public void onResponse(retrofit2.Call<SubscriberInfo> call, retrofit2.Response<SubscriberInfo> response) {
                                                                        SubscriberInfo subscriberInfo = response.body();

                                                                        if (subscriberInfo != null) {
                                                                            if ((subscriberInfo.getState()).equals("Ok")) {

                                                                                // The progress dialog is dismissed before the
                                                                                // success dialog is shown, so the two never overlap.
                                                                                if (progressDialog.isShowing()) {
                                                                                    progressDialog.dismiss();
                                                                                }

                                                                                androidx.appcompat.app.AlertDialog.Builder successBuilder = new androidx.appcompat.app.AlertDialog.Builder(getRootView().getContext(), R.style.MyDialogTheme);
                                                                                successBuilder.setCancelable(false);
                                                                                successBuilder.setIcon(R.drawable.success);
                                                                                successBuilder.setMessage(getString(R.string.app_succes_op_reinit_cp));
                                                                                successBuilder.setTitle(getString(R.string.app_infos));
                                                                                successBuilder.setPositiveButton("Ok", new DismissAlertListener());
                                                                                successBuilder.show();
                                                                            } else {
                                                                                if (progressDialog.isShowing()) {
                                                                                    progressDialog.dismiss();
                                                                                }
                                                                                // A rejected reinitialisation shows the service's
                                                                                // own message.
                                                                                MainActivity.showToast(Toast.LENGTH_LONG, k(), subscriberInfo.getMessage());
                                                                            }
                                                                        } else {
                                                                            if (progressDialog.isShowing()) {
                                                                                progressDialog.dismiss();
                                                                            }
                                                                            MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_echec_op));
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(retrofit2.Call<SubscriberInfo> call, Throwable t) {
                                                                        if (progressDialog.isShowing()) {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                        MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_echec_op));
                                                                    }
                                                                });
                                                    }
                                                }).start();
                                            }
                                        });

                                mBuilder.setNegativeButton(getString(R.string.app_annuler), new CancelClickListener());
                                mBuilder.show();
                            }
                        } else {

                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.app_echec_connexion_internet), r(R.string.internet_check));
                        }
                    }
                });
    }

    /**
     * Keeps the container as rootView and returns the inflated layout without attaching it; the
     * fragment manager attaches it to that container afterwards, which is what lets the lookups
     * from rootView in onResume() find the form's views.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = container;

        return inflater.inflate(R.layout.decodeur_fragment, container, false);

    }


    /**
     * Date dialog opened by touching the expiry field. It starts on today's date and writes the
     * chosen date into the field found through DecoderFragment.rootView, so it relies on that
     * static still pointing at a container that holds the form.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current date as the default date in the picker

            final Calendar c = Calendar.getInstance();

            int year = c.get(Calendar.YEAR);

            // Calendar.MONTH is zero-based, January being 0, and DatePickerDialog uses the same
            // numbering, so the value passes through unchanged.
            int month = c.get(Calendar.MONTH);

            int day = c.get(Calendar.DAY_OF_MONTH);

            // The fragment itself is the listener, so the chosen date comes back through
            // onDateSet().
            return new DatePickerDialog(getActivity(), this, year, month, day);

        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            dateExpField = (EditText) rootView.findViewById(R.id.val_date_exp_deco);
            // Formats as dd/MM/yyyy with zero padding and converts the zero-based month; day 5 and
            // month 2 become '05/03/' followed by the year as given.
            dateExpField.setText(((day < 10) ? "0" + String.valueOf(day) : String.valueOf(day)) + "/" + (((month + 1) < 10) ? "0" + String.valueOf(month + 1) : String.valueOf(month + 1)) + "/" + String.valueOf(year));

        }

    }

}
