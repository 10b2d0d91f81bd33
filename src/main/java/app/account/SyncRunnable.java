/*
 * Fetches a subscriber record from the remote API for the key in syncKey and, on an "Ok" reply,
 * turns it into local records. The fragment's helper account is filled and stored through
 * CompteDao, and a Customer row is stored through DecoderDao. When that subscription has not yet
 * expired, one or two renewal Orders are stored through RenewalDao. A pending renewal in the reply
 * is split from a pipe-separated string into fourteen values held on the OfferFragment through its
 * static setters, then read back through the matching getters to build the follow-on order. On
 * every path the fragment's progress dialog is dismissed and a toast reports the outcome; success
 * also reloads the offers and swaps in a HomeFragment.
 */
package app.account;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.decoder.SubscriberInfo;
import app.model.Category;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.model.Subscription;
import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * A one-shot task: nothing is requested until run is called, and all later work happens inside the
 * enqueued Retrofit callback, not in run itself.
 */
public final class SyncRunnable implements Runnable {
    /**
     * Supplies the progress dialog, context, string resources, the helper account, the container
     * context and the pending-renewal fields; every callback path reads or writes through it.
     */
    public final OfferFragment fragment;
    /**
     * Key of the subscriber to synchronize; it is used to build both request arguments and becomes
     * the stored account's name and the Customer's number.
     */
    public final String syncKey;

    @Override
    public final void run() {
        // Both request arguments are derived from syncKey alone: one by appending
        // ":update_synchronize-" and the other by appending a comma.
        Call<SubscriberInfo> verifyOperation = MainActivity.apiService.getSubscriberInfo(this.syncKey + ":update_synchronize-", this.syncKey + ",");
        // Inside the anonymous callback "this" is the callback, so this alias is how the callback
        // reaches the fragment and syncKey.
        final SyncRunnable syncRunnable = this;
        verifyOperation.enqueue(new Callback<SubscriberInfo>() {
            @Override
            public final void onFailure(Call<SubscriberInfo> call, Throwable t) {
                if (syncRunnable.fragment.progressDialog.isShowing()) {
                    syncRunnable.fragment.progressDialog.dismiss();
                }
                MainActivity.showToast(1, syncRunnable.fragment.k(), syncRunnable.fragment.r(R.string.app_echec_op));
            }

            @Override
            public final void onResponse(Call<SubscriberInfo> call, Response<SubscriberInfo> response) {
                // With Retrofit, body() is null when the HTTP response was not successful or
                // carried no body; that case skips to the block at the end of onResponse.
                SubscriberInfo decoderInfo = response.body();
                if (decoderInfo != null) {
                    // The comparison is exact and case-sensitive; any other state, such as "ok",
                    // falls through to the block that shows the server's own message.
                    if (decoderInfo.getState().equals("Ok")) {
                        try {
                            // These steps reset the fragment's helper account and fill it from the
                            // reply before it is inserted below; the order only matters in that
                            // all of them must finish before the insert.
                            OfferFragment.getHelper(syncRunnable.fragment).setSurveyMode(Boolean.valueOf(false));
                            OfferFragment.getHelper(syncRunnable.fragment).setName(syncRunnable.syncKey);
                            OfferFragment.getHelper(syncRunnable.fragment).setCategory(new Category(Integer.valueOf(1)));
                            String login = MainActivity.lastNotificationId;
                            OfferFragment.getHelper(syncRunnable.fragment).resetVersion();
                            OfferFragment.getHelper(syncRunnable.fragment).setLastName(decoderInfo.getSubscriberName());
                            OfferFragment.getHelper(syncRunnable.fragment).clearFirstName();
                            OfferFragment.getHelper(syncRunnable.fragment).setPhone(decoderInfo.getSponsorCode());
                            // The city is set from a string resource, not from the reply.
                            OfferFragment.getHelper(syncRunnable.fragment).setCity(syncRunnable.fragment.r(R.string.app_cameroun));
                            OfferFragment.getHelper(syncRunnable.fragment).clearStatus();
                            // Only the first pipe splits the contact: "A|B" gives reference "A"
                            // and notes "B", while "A|B|C" gives notes "B|C". Without a pipe the
                            // whole contact becomes the reference and the notes are left
                            // untouched.
                            if (decoderInfo.getContact().contains("|")) {
                                OfferFragment.getHelper(syncRunnable.fragment).setReference(decoderInfo.getContact().substring(0, decoderInfo.getContact().indexOf("|")));
                                OfferFragment.getHelper(syncRunnable.fragment).setNotes(decoderInfo.getContact().substring(decoderInfo.getContact().indexOf("|") + 1));
                            } else {
                                OfferFragment.getHelper(syncRunnable.fragment).setReference(decoderInfo.getContact());
                            }
                            OfferFragment.getHelper(syncRunnable.fragment).clearLabel();
                            OfferFragment.getHelper(syncRunnable.fragment).setActive(Boolean.valueOf(false));
                            // The bouquet DAO is opened only around each lookup; the same instance
                            // is reopened later to resolve the pending renewal's bouquet by code.
                            BouquetDao dao = new BouquetDao(OfferFragment.getContainer(syncRunnable.fragment).getContext());
                            dao.open();
                            // The reply's offer is matched by bouquet name; the Product found here
                            // becomes the account's and the Customer's bouquet and, through them,
                            // the base price of the renewal orders.
                            Product decoderProduct = dao.findByName(decoderInfo.getDecoderOffer());
                            dao.close();
                            OfferFragment.getHelper(syncRunnable.fragment).setProduct(decoderProduct);
                            try {
                                // Expects a day-first date such as "dd/MM/yyyy". A parse failure
                                // is only reported in a toast and the sync carries on, so later
                                // steps use whatever expiry date the helper already holds.
                                OfferFragment.getHelper(syncRunnable.fragment).setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(decoderInfo.getExpiryDate()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                MainActivity.showToast(1, syncRunnable.fragment.k(), ex.getMessage());
                            }
                            CompteDao accountDao = new CompteDao(OfferFragment.getContainer(syncRunnable.fragment).getContext());
                            accountDao.open();
                            // The filled helper is stored first; the helper is then replaced with
                            // the first row getAll returns, and that Subscription supplies the
                            // reference, name, product and expiry date copied into the Customer
                            // below.
                            accountDao.insert(OfferFragment.getHelper(syncRunnable.fragment));
                            OfferFragment.setHelper(syncRunnable.fragment, (Subscription) accountDao.getAll().get(0));
                            accountDao.close();
                            DecoderDao decoderDao = new DecoderDao(OfferFragment.getContainer(syncRunnable.fragment).getContext());
                            decoderDao.open();
                            // The Customer is built partly from the reply and partly from the
                            // stored account, so the account must be stored and reloaded before
                            // this point.
                            Customer customer = new Customer();
                            customer.setCity(decoderInfo.getSubscriberId());
                            customer.setNotes(decoderInfo.getGroup());
                            customer.setName(decoderInfo.getSubscriberName());
                            customer.setAddress(OfferFragment.getHelper(syncRunnable.fragment).getReference());
                            customer.setNumber(OfferFragment.getHelper(syncRunnable.fragment).getName());
                            customer.setBouquet(OfferFragment.getHelper(syncRunnable.fragment).getProduct());
                            customer.setExpiryDate(OfferFragment.getHelper(syncRunnable.fragment).getExpiryDate());
                            // Active means the expiry instant is at or after the current time in
                            // milliseconds; an expiry equal to now still counts as active.
                            customer.setActive(OfferFragment.getHelper(syncRunnable.fragment).getExpiryDate().getTime() >= System.currentTimeMillis());
                            customer.setValid(Boolean.valueOf(false));
                            // Only the exact string "1" marks a trial; any other value, including
                            // "true", gives false.
                            customer.setTrial(decoderInfo.getCategoryV().equals("1"));
                            decoderDao.insert(customer);
                            // Re-reads the stored row by its number; its id, bouquet and expiry
                            // date drive every renewal decision below.
                            Customer currentCustomer = decoderDao.getByNumber(customer.getNumber());
                            // The pending renewal arrives as pipe-separated fields
                            if (!decoderInfo.getFutureRenewal().isEmpty()) {
                                // The string is cut down after each field so that indexOf always
                                // finds the next separator from the start.
                                String batch = decoderInfo.getFutureRenewal();
                                OfferFragment.setNextField1(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextField2(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextBouquetCode(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextQuantity(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextCharm(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextSecondScreen(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextPvr(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextField8(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextBasicOption(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextSuperOption(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextActivationDate(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextExpiryDate(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                batch = String.valueOf(batch.substring(batch.indexOf("|") + 1));
                                OfferFragment.setNextField13(syncRunnable.fragment, batch.substring(0, batch.indexOf("|")));
                                // The fourteenth value takes the whole remainder, so it may itself
                                // contain pipes.
                                OfferFragment.setNextOperationDate(syncRunnable.fragment, String.valueOf(batch.substring(batch.indexOf("|") + 1)));
                            }
                            // Renewal orders are only considered while the stored expiry is not in
                            // the past; an expired customer gets no orders and only the decoder
                            // DAO is closed.
                            if (currentCustomer.getExpiryDate().getTime() >= System.currentTimeMillis()) {
                                RenewalDao renewalDao = new RenewalDao(OfferFragment.getContainer(syncRunnable.fragment).getContext());
                                try {
                                    ArrayList arrayList = new ArrayList();
                                    renewalDao.open();
                                    // The true flag is passed through to the DAO's filter
                                    // unchanged; only the first row of the result is examined by
                                    // the branches below.
                                    arrayList.addAll(renewalDao.listByDecoder(currentCustomer.getId(), Boolean.valueOf(true)));
                                    // Three cases create orders: no order is listed yet, the first
                                    // listed order's delivery date has passed, or the customer's
                                    // expiry is later than that delivery date. If the listed order
                                    // is still pending and reaches at least as far as the
                                    // customer's expiry, nothing is inserted.
                                    if (arrayList.isEmpty()) {
                                        Order order;
                                        // With a pending renewal two chained orders are stored:
                                        // the current period and the pending one. Without it a
                                        // single order for the current period is stored.
                                        if (!decoderInfo.getFutureRenewal().isEmpty()) {
                                            // The current order gets an explicit id, unlike every
                                            // other order built here, so it can be handed to the
                                            // pending order in the slot where the single-order
                                            // branches pass null.
                                            Integer nextId = renewalDao.nextId();
                                            Customer orderCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                            Product orderProduct = new Product(currentCustomer.getBouquet().getId());
                                            Integer quantity = Integer.parseInt(decoderInfo.getQuantity());
                                            Float amount = currentCustomer.getBouquet().getPrice();
                                            Boolean charm = decoderInfo.getCharm().equals("1");
                                            Boolean pvr = decoderInfo.getPvr().equals("1");
                                            Boolean secondScreen = decoderInfo.getSecondScreen().equals("1");
                                            // The reply's operation date carries only the day, so
                                            // a midnight time is appended to fit the pattern;
                                            // "dd/MM/yyyy" plus " 00:00:00" parses to the start of
                                            // that day.
                                            Date operationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(decoderInfo.getOperationDate() + " 00:00:00");
                                            // The current renewal ends the day before the pending one starts
                                            Date expiryDate = new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(OfferFragment.getNextActivationDate(syncRunnable.fragment)).getTime() - 86400000L);
                                            // Unit gain is the bouquet price plus an add-on for
                                            // each option flagged "1": charm adds tierPrice1, PVR
                                            // tierPrice3 and second screen tierPrice2. The basic
                                            // option wins over the super option, so with both
                                            // flagged only tierPrice7 is added. Example: price
                                            // 5000 with charm at 2000 and nothing else gives 7000.
                                            float unitGain = currentCustomer.getBouquet().getPrice() + (decoderInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (decoderInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (decoderInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (decoderInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : decoderInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                            // The total is unit gain times the reply's quantity;
                                            // with a unit gain of 7000 and quantity 2 the order
                                            // carries 14000.
                                            Order currentOrder = new Order(nextId, "ABT.000000000.19", orderCustomer, orderProduct, quantity, amount, charm, pvr, secondScreen, operationDate, expiryDate,
                                                    "", Boolean.valueOf(true), Boolean.valueOf(true), Float.valueOf(unitGain * ((float) Integer.parseInt(decoderInfo.getQuantity()))), Boolean.valueOf(decoderInfo.getBasicOption().equals("1")), Boolean.valueOf(decoderInfo.getSuperOption().equals("1")), null, Float.valueOf(0.0f));
                                            renewalDao.insert(currentOrder);
                                            // The DAO was closed after the first lookup, so it is
                                            // reopened for this one.
                                            dao.open();
                                            // The pending bouquet is found by code, not by name as
                                            // the current one was. Its price is the base of the
                                            // pending order's unit gain.
                                            Product nextProduct = dao.findByCode(OfferFragment.getNextBouquetCode(syncRunnable.fragment));
                                            dao.close();
                                            Customer nextCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                            Product nextOrderProduct = new Product(nextProduct.getId());
                                            // The pending order's options, quantity and dates come
                                            // from the fields split off the future-renewal string,
                                            // not from the reply's top-level values.
                                            Integer nextQuantity = Integer.parseInt(OfferFragment.getNextQuantity(syncRunnable.fragment));
                                            Float nextAmount = nextProduct.getPrice();
                                            Boolean nextCharm = OfferFragment.getNextCharm(syncRunnable.fragment).equals("1");
                                            Boolean nextPvr = OfferFragment.getNextPvr(syncRunnable.fragment).equals("1");
                                            Boolean nextSecondScreen = OfferFragment.getNextSecondScreen(syncRunnable.fragment).equals("1");
                                            // These dates need the millisecond pattern "dd/MM/yyyy
                                            // HH:mm:ss SSS". A parse failure here lands in the
                                            // inner catch after the current order has already been
                                            // inserted, so only that one order is kept and the
                                            // sync still reports success.
                                            Date nextOperationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(OfferFragment.getNextOperationDate(syncRunnable.fragment));
                                            Date nextExpiryDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(OfferFragment.getNextExpiryDate(syncRunnable.fragment));
                                            // Priced by the same rule as the current order: the
                                            // pending bouquet's price plus the tier add-ons for
                                            // each pending option flagged "1", with basic taking
                                            // precedence over super.
                                            float nextUnitGain = nextProduct.getPrice() + (OfferFragment.getNextCharm(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (OfferFragment.getNextPvr(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (OfferFragment.getNextSecondScreen(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (OfferFragment.getNextBasicOption(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice7.floatValue() : OfferFragment.getNextSuperOption(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                            // Takes a null id and receives the current order in
                                            // the slot that the single-order branches leave null;
                                            // it is inserted after the branch ends.
                                            order = new Order(null, "ABT.000000000.19", nextCustomer, nextOrderProduct, nextQuantity, nextAmount, nextCharm, nextPvr, nextSecondScreen, nextOperationDate, nextExpiryDate, "", Boolean.valueOf(true), Boolean.valueOf(true),
                                                    Float.valueOf(nextUnitGain * ((float) Integer.parseInt(OfferFragment.getNextQuantity(syncRunnable.fragment)))), Boolean.valueOf(OfferFragment.getNextBasicOption(syncRunnable.fragment).equals("1")), Boolean.valueOf(OfferFragment.getNextSuperOption(syncRunnable.fragment).equals("1")), currentOrder, Float.valueOf(0.0f));
                                        } else {
                                            Customer orderCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                            Product orderProduct = new Product(currentCustomer.getBouquet().getId());
                                            Integer quantity = Integer.parseInt(decoderInfo.getQuantity());
                                            Float amount = currentCustomer.getBouquet().getPrice();
                                            Boolean charm = decoderInfo.getCharm().equals("1");
                                            Boolean pvr = decoderInfo.getPvr().equals("1");
                                            Boolean secondScreen = decoderInfo.getSecondScreen().equals("1");
                                            Date operationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(decoderInfo.getOperationDate() + " 00:00:00");
                                            // Without a pending renewal the order simply ends at
                                            // the customer's stored expiry date.
                                            Date expiryDate = currentCustomer.getExpiryDate();
                                            float unitGain = currentCustomer.getBouquet().getPrice() + (decoderInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (decoderInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (decoderInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (decoderInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : decoderInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                            order = new Order(null, "ABT.000000000.19", orderCustomer, orderProduct, quantity, amount, charm, pvr, secondScreen, operationDate, expiryDate, "", Boolean.valueOf(true), Boolean.valueOf(true),
                                                    Float.valueOf(unitGain * ((float) Integer.parseInt(decoderInfo.getQuantity()))), Boolean.valueOf(decoderInfo.getBasicOption().equals("1")), Boolean.valueOf(decoderInfo.getSuperOption().equals("1")), null, Float.valueOf(0.0f));
                                        }
                                        // One insert serves both branches above: the pending order
                                        // when there is a future renewal, otherwise the single
                                        // current-period order.
                                        renewalDao.insert(order);
                                    } else if (((Order) arrayList.get(0)).getDeliveryDate().getTime() < System.currentTimeMillis()) {
                                        if (!decoderInfo.getFutureRenewal().isEmpty()) {
                                            Integer nextId = renewalDao.nextId();
                                            Customer orderCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                            Product orderProduct = new Product(currentCustomer.getBouquet().getId());
                                            Integer quantity = Integer.parseInt(decoderInfo.getQuantity());
                                            Float amount = currentCustomer.getBouquet().getPrice();
                                            Boolean charm = decoderInfo.getCharm().equals("1");
                                            Boolean pvr = decoderInfo.getPvr().equals("1");
                                            Boolean secondScreen = decoderInfo.getSecondScreen().equals("1");
                                            Date operationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(decoderInfo.getOperationDate() + " 00:00:00");
                                            // As in the empty-list case, the current period ends
                                            // one day (86400000 ms) before the pending activation,
                                            // so the two orders do not overlap.
                                            Date expiryDate = new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(OfferFragment.getNextActivationDate(syncRunnable.fragment)).getTime() - 86400000L);
                                            float unitGain = currentCustomer.getBouquet().getPrice() + (decoderInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (decoderInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (decoderInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (decoderInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : decoderInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                            Order currentOrder = new Order(nextId, "ABT.000000000.19", orderCustomer, orderProduct, quantity, amount, charm, pvr, secondScreen, operationDate, expiryDate, "", Boolean.valueOf(true), Boolean.valueOf(true),
                                                    Float.valueOf(unitGain * ((float) Integer.parseInt(decoderInfo.getQuantity()))), Boolean.valueOf(decoderInfo.getBasicOption().equals("1")), Boolean.valueOf(decoderInfo.getSuperOption().equals("1")), null, Float.valueOf(0.0f));
                                            renewalDao.insert(currentOrder);
                                            dao.open();
                                            Product nextProduct = dao.findByCode(OfferFragment.getNextBouquetCode(syncRunnable.fragment));
                                            dao.close();
                                            Customer nextCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                            Product nextOrderProduct = new Product(nextProduct.getId());
                                            Integer nextQuantity = Integer.parseInt(OfferFragment.getNextQuantity(syncRunnable.fragment));
                                            Float nextAmount = nextProduct.getPrice();
                                            Boolean nextCharm = OfferFragment.getNextCharm(syncRunnable.fragment).equals("1");
                                            Boolean nextPvr = OfferFragment.getNextPvr(syncRunnable.fragment).equals("1");
                                            Boolean nextSecondScreen = OfferFragment.getNextSecondScreen(syncRunnable.fragment).equals("1");
                                            Date nextOperationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(OfferFragment.getNextOperationDate(syncRunnable.fragment));
                                            Date nextExpiryDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(OfferFragment.getNextExpiryDate(syncRunnable.fragment));
                                            float nextUnitGain = nextProduct.getPrice() + (OfferFragment.getNextCharm(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (OfferFragment.getNextPvr(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (OfferFragment.getNextSecondScreen(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (OfferFragment.getNextBasicOption(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice7.floatValue() : OfferFragment.getNextSuperOption(syncRunnable.fragment).equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                            // Inserted directly and linked to the current order,
                                            // which was already stored above with its explicit id.
                                            renewalDao.insert(new Order(null, "ABT.000000000.19", nextCustomer, nextOrderProduct, nextQuantity, nextAmount, nextCharm, nextPvr, nextSecondScreen, nextOperationDate, nextExpiryDate, "", Boolean.valueOf(true), Boolean.valueOf(true),
                                                    Float.valueOf(nextUnitGain * ((float) Integer.parseInt(OfferFragment.getNextQuantity(syncRunnable.fragment)))), Boolean.valueOf(OfferFragment.getNextBasicOption(syncRunnable.fragment).equals("1")), Boolean.valueOf(OfferFragment.getNextSuperOption(syncRunnable.fragment).equals("1")), currentOrder, Float.valueOf(0.0f)));
                                        } else {
                                            Customer orderCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                            Product orderProduct = new Product(currentCustomer.getBouquet().getId());
                                            Integer quantity = Integer.parseInt(decoderInfo.getQuantity());
                                            Float amount = currentCustomer.getBouquet().getPrice();
                                            Boolean charm = decoderInfo.getCharm().equals("1");
                                            Boolean pvr = decoderInfo.getPvr().equals("1");
                                            Boolean secondScreen = decoderInfo.getSecondScreen().equals("1");
                                            Date operationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(decoderInfo.getOperationDate() + " 00:00:00");
                                            Date expiryDate = currentCustomer.getExpiryDate();
                                            float unitGain = currentCustomer.getBouquet().getPrice() + (decoderInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (decoderInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (decoderInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (decoderInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : decoderInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                            Order order = new Order(null, "ABT.000000000.19", orderCustomer, orderProduct, quantity, amount, charm, pvr, secondScreen, operationDate, expiryDate, "", Boolean.valueOf(true), Boolean.valueOf(true),
                                                    Float.valueOf(unitGain * ((float) Integer.parseInt(decoderInfo.getQuantity()))), Boolean.valueOf(decoderInfo.getBasicOption().equals("1")), Boolean.valueOf(decoderInfo.getSuperOption().equals("1")), null, Float.valueOf(0.0f));
                                            renewalDao.insert(order);
                                        }
                                    } else if (currentCustomer.getExpiryDate().getTime() > ((Order) arrayList.get(0)).getDeliveryDate().getTime()) {
                                        Customer orderCustomer = decoderDao.getByNumber(currentCustomer.getNumber());
                                        Product orderProduct = new Product(currentCustomer.getBouquet().getId());
                                        Integer quantity = Integer.parseInt(decoderInfo.getQuantity());
                                        Float amount = currentCustomer.getBouquet().getPrice();
                                        Boolean charm = decoderInfo.getCharm().equals("1");
                                        Boolean pvr = decoderInfo.getPvr().equals("1");
                                        Boolean secondScreen = decoderInfo.getSecondScreen().equals("1");
                                        Date operationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(decoderInfo.getOperationDate() + " 00:00:00");
                                        Date expiryDate = currentCustomer.getExpiryDate();
                                        float unitGain = currentCustomer.getBouquet().getPrice() + (decoderInfo.getCharm().equals("1") ? MainActivity.tierPrice1.floatValue() : 0.0f) + (decoderInfo.getPvr().equals("1") ? MainActivity.tierPrice3.floatValue() : 0.0f) + (decoderInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2.floatValue() : 0.0f) + (decoderInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7.floatValue() : decoderInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8.floatValue() : 0.0f);
                                        renewalDao.insert(new Order(null, "ABT.000000000.19", orderCustomer, orderProduct, quantity, amount, charm, pvr, secondScreen, operationDate, expiryDate, "", Boolean.valueOf(true), Boolean.valueOf(true),
                                                Float.valueOf(unitGain * ((float) Integer.parseInt(decoderInfo.getQuantity()))), Boolean.valueOf(decoderInfo.getBasicOption().equals("1")), Boolean.valueOf(decoderInfo.getSuperOption().equals("1")), (Order) arrayList.get(0), Float.valueOf(0.0f)));
                                    }
                                    // Both DAOs are closed on the normal path; the bouquet DAO was
                                    // already closed after each of its lookups.
                                    decoderDao.close();
                                    renewalDao.close();
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                    decoderDao.close();
                                    renewalDao.close();
                                }
                            } else {
                                // No renewal DAO was opened on this path, so only the decoder DAO
                                // needs closing.
                                decoderDao.close();
                            }
                            if (syncRunnable.fragment.progressDialog.isShowing()) {
                                syncRunnable.fragment.progressDialog.dismiss();
                            }
                            // The offers are reloaded after all inserts, so the list reflects the
                            // newly stored account and orders.
                            syncRunnable.fragment.loadOffers();
                            MainActivity.showToast(1, syncRunnable.fragment.k(), syncRunnable.fragment.r(R.string.app_succes_op));
                            // Replaces the fragment container with a new HomeFragment under the
                            // tag "my_fragment".
                            HomeFragment appConfigFragment = new HomeFragment();
                            androidx.fragment.app.FragmentTransaction appConfigTransaction = syncRunnable.fragment.getActivity().getSupportFragmentManager().beginTransaction();
                            appConfigTransaction.replace(R.id.fragment_container, appConfigFragment, "my_fragment");
                            appConfigTransaction.commit();
                            // Returning here keeps the success path from running the not-"Ok"
                            // handling that follows the if block.
                            return;
                        } catch (Exception uex) {
                            uex.printStackTrace();
                            // The sync stops: the dialog is closed and the failure shown.
                            if (syncRunnable.fragment.progressDialog.isShowing()) {
                                syncRunnable.fragment.progressDialog.dismiss();
                            }
                            MainActivity.showToast(1, syncRunnable.fragment.k(), syncRunnable.fragment.r(R.string.app_echec_op));
                            return;
                        }
                    }
                    // Reached only when the reply's state is not "Ok"; the text shown comes from
                    // the reply's own message instead of a local string.
                    if (syncRunnable.fragment.progressDialog.isShowing()) {
                        syncRunnable.fragment.progressDialog.dismiss();
                    }
                    // Passes an empty string to AccountFragment.writeFile for the named file, on
                    // both this path and the empty-body path.
                    AccountFragment.writeFile(OfferFragment.getContainer(syncRunnable.fragment).getContext(), "com_android_dcx_cm.fsl", "");
                    Context context = syncRunnable.fragment.k();
                    MainActivity.showToast(1, context, decoderInfo.getMessage());
                    return;
                }
                // Reached when the response had no body; the file call and toast mirror the
                // not-"Ok" case, but the message is the generic failure string.
                if (syncRunnable.fragment.progressDialog.isShowing()) {
                    syncRunnable.fragment.progressDialog.dismiss();
                }
                AccountFragment.writeFile(OfferFragment.getContainer(syncRunnable.fragment).getContext(), "com_android_dcx_cm.fsl", "");
                Context context2 = syncRunnable.fragment.k();
                MainActivity.showToast(1, context2, syncRunnable.fragment.r(R.string.app_echec_op));
            }
        });
    }

    /**
     * Only stores its two arguments; no request is made until run is called.
     */
    public SyncRunnable(OfferFragment offerFragment, String syncKey) {
        this.fragment = offerFragment;
        this.syncKey = syncKey;
    }
}
