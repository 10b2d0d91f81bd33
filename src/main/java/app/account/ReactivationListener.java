/*
 * Resynchronizes the current subscriber's decoder with the server when a dialog button is clicked,
 * and records the resulting renewal periods locally. onClick shows a progress dialog that cannot
 * be cancelled, then a background thread enqueues a Retrofit getSubscriberInfo call, and all
 * further work happens in that call's callbacks. When the server reports "Ok", the callback copies
 * server fields into the shared HomeFragment.subscriber, saves it through CompteDao and refreshes
 * the matching Customer through DecoderDao. It then stores the pipe-separated future-renewal
 * fields on the owner fragment and, while the decoder has not expired, may insert one or two Order
 * rows through RenewalDao. The success, failure and error branches dismiss
 * HomeFragment.progressDialog if it is showing and show a toast.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.decoder.SubscriberInfo;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.model.Subscription;
import util.QueryBuilder;

/**
 * Click listener bound to one HomeFragment. It reads and writes static state on HomeFragment and
 * MainActivity (subscriber, progressDialog, apiService, the tier prices and referenceDate), so
 * that state has to be set before a click arrives.
 */
public final class ReactivationListener implements DialogInterface.OnClickListener {

    /**
     * Fragment the listener works for: owner.k() and owner.r(...) feed the dialog and toasts, and
     * owner is the first argument to every HomeFragment static setter and getter used for the
     * future-renewal fields.
     */
    public final HomeFragment owner;

    public ReactivationListener(HomeFragment fragment) {
        owner = fragment;
    }

    /**
     * Returns as soon as the dialog is shown and the thread is started, so the dialog that
     * delivered the click can close while the sync carries on in the background.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The owner's loadingState is set to 0 before any other work starts.
        owner.loadingState = 0;
        // The dialog is kept in the static HomeFragment.progressDialog because the Retrofit
        // callbacks run after onClick has returned and must be able to dismiss it; the final true
        // makes it indeterminate.
        HomeFragment.progressDialog = ProgressDialog.show(owner.k(),
                owner.r(R.string.app_reactivation),
                owner.r(R.string.app_relance_image),
                true);
        // The user cannot back out while the account, decoder and renewal tables are being
        // rewritten; the dialog only goes away through the dismiss calls in the callbacks.
        HomeFragment.progressDialog.setCancelable(false);
        // The thread performs a local read and the enqueue; enqueue returns immediately, so the
        // thread ends soon after. The response work runs in Retrofit's callbacks, which on Android
        // are delivered on the main thread by default.
        new Thread(new Runnable() {

            @Override
            public final void run() {
                // Opens CompteDao, copies every stored subscription into a local list and closes
                // the DAO again, all before the network request is made.
                CompteDao dao = new CompteDao(owner.k());
                dao.open();
                ArrayList<Subscription> subs = new ArrayList<>();
                subs.addAll(dao.getAll());
                dao.close();

                // Both request arguments come from the current subscriber's decoderNumber: one is
                // built by QueryBuilder.buildKey with the ":update_synchronize-" literal, the
                // other is the number followed by a comma.
                Call<SubscriberInfo> apiCall = MainActivity.apiService.getSubscriberInfo(QueryBuilder.buildKey(new StringBuilder(), HomeFragment.subscriber.decoderNumber, ":update_synchronize-"), HomeFragment.subscriber.decoderNumber + ",");

                // enqueue sends the request asynchronously; afterwards Retrofit calls exactly one
                // of onResponse or onFailure.
                apiCall.enqueue(new Callback<SubscriberInfo>() {

                    // Called for every HTTP response, error status codes included. body() is null
                    // when the call was unsuccessful or had no body, and that case takes the last
                    // else branch with the failure toast.
                    @Override
                    public final void onResponse(Call<SubscriberInfo> apiCall,
                                        Response<SubscriberInfo> response) {
                        SubscriberInfo subInfo = response.body();

                        if (subInfo != null){

                            // Only the exact string "Ok" counts as success, since equals is
                            // case-sensitive, so "OK" or "ok" take the failure branch. That branch
                            // still reaches refreshAccountView below.
                            if(subInfo.getState().equals("Ok")){

                                // Declared outside the try so the final catch can close it. It is
                                // still null if the failure happens before it is opened, which is
                                // why that catch checks for null.
                                DecoderDao decoderDao = null;
                                try{
                                    // Every DAO in this callback takes its context from
                                    // HomeFragment.getRootView() rather than from owner.
                                    Context context = HomeFragment.getRootView().getContext();
                                    // productDao stays in scope after this first use because the
                                    // renewal branches reopen it to look up the promo bouquet by
                                    // code.
                                    BouquetDao productDao = new BouquetDao(context);
                                    productDao.open();

                                    // The product is found by the offer name the server returned,
                                    // and whatever findByName gives back is set on the subscriber
                                    // without a check.
                                    final Product product = productDao.findByName(subInfo.getDecoderOffer());
                                    productDao.close();
                                    HomeFragment.subscriber.setProduct(product);

                                    try {
                                        // The server expiry is day-only dd/MM/yyyy, so the parse
                                        // gives local midnight of that day. If the parse fails,
                                        // setExpiryDate is never reached, the subscriber keeps its
                                        // previous expiry, and the flow continues after the error
                                        // is logged.
                                        HomeFragment.subscriber.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(subInfo.getExpiryDate()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The subscriber's phone field is filled from the server's
                                    // sponsor code.
                                    HomeFragment.subscriber.setPhone(subInfo.getSponsorCode());
                                    String lastNotificationId = MainActivity.lastNotificationId;
                                    HomeFragment.subscriber.resetVersion();
                                    // The last name is overwritten with the server's subscriber
                                    // name.
                                    HomeFragment.subscriber.setLastName(subInfo.getSubscriberName());
                                    // getContact is split at its first pipe: "A|B" gives reference
                                    // "A" and notes "B", and "A|B|C" gives "A" and "B|C". A value
                                    // with no pipe becomes the whole reference, with empty notes.
                                    HomeFragment.subscriber.setReference(subInfo.getContact().contains("|") ? subInfo.getContact().substring(0, subInfo.getContact().indexOf("|")): subInfo.getContact());
                                    HomeFragment.subscriber.setNotes(subInfo.getContact().contains("|") ? subInfo.getContact().substring(subInfo.getContact().indexOf("|")+1) : "");

                                    Context context1 = HomeFragment.getRootView().getContext();

                                    CompteDao dao = new CompteDao(context1);

                                    dao.open();

                                    // The updated subscriber is written before the table is
                                    // reread, so the reread row already carries the server values.
                                    dao.update(HomeFragment.subscriber);

                                    ArrayList<Subscription> subs = new ArrayList<>();
                                    subs.addAll(dao.getAll());

                                    // The shared subscriber is replaced by the first stored row,
                                    // on the assumption that this row is the account just updated.
                                    // An empty table throws here, which ends in the failure toast
                                    // through the outer catch.
                                    HomeFragment.subscriber = subs.get(0);

                                    dao.close();

                                    Context context21 = HomeFragment.getRootView().getContext();

                                    decoderDao = new DecoderDao(context21);
                                    decoderDao.open();

                                    // The decoder row is looked up by the subscriber's getName()
                                    // value. When nothing is found, the decoder part is skipped,
                                    // the DAO is closed and the success toast is still shown.
                                    Customer decoder = decoderDao.getByNumber(HomeFragment.subscriber.getName());

                                    if (decoder != null) {

                                        // Customer fields are refreshed from the subscriber and
                                        // the server: address from the reference part of the
                                        // contact, city from the subscriber id, notes from the
                                        // group and name from the subscriber name.
                                        decoder.setAddress(HomeFragment.subscriber.getReference());
                                        decoder.setExpiryDate(HomeFragment.subscriber.getExpiryDate());
                                        // Active is first set by comparing the expiry with
                                        // MainActivity.referenceDate. It is then set again from
                                        // the device clock, and that second value is the one
                                        // passed to decoderDao.update.
                                        decoder.setActive((HomeFragment.subscriber.getExpiryDate().getTime() >= MainActivity.referenceDate.getTime()) ? true : false);
                                        decoder.setCity(subInfo.getSubscriberId());
                                        decoder.setNotes(subInfo.getGroup());
                                        decoder.setName(subInfo.getSubscriberName());
                                        decoder.setActive((decoder.getExpiryDate().getTime() >= System.currentTimeMillis()) ? true : false);
                                        // Trial is on only when getCategoryV is exactly "1".
                                        decoder.setTrial(subInfo.getCategoryV().equals("1") ? true : false);
                                        decoderDao.update(decoder);
                                        // Rereads the row by id so the later steps use the stored
                                        // values, including getBouquet() for prices and
                                        // getExpiryDate() for the branch tests.
                                        decoder = decoderDao.getById(decoder.getId());

                                        // Any error in this block, such as a future-renewal string
                                        // with too few pipes, is logged by the catch below, and
                                        // the success toast is still shown afterwards.
                                        try{
                                            //On recupere les info de l'offre bouquet promo
                                            if (!subInfo.getFutureRenewal().isEmpty()){

                                                // The string is consumed one field at a time: take
                                                // the text before the first pipe, hand it to a
                                                // HomeFragment static setter with owner, then drop
                                                // that text and its pipe. Thirteen fields are taken
                                                // this way and the remainder becomes the fourteenth.
                                                // With fewer than thirteen pipes, indexOf returns -1
                                                // and substring throws, and the fields already
                                                // stored stay set on owner.
                                                String packageInfo = subInfo.getFutureRenewal();


                                                HomeFragment.resetPhone(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);

                                                HomeFragment.resetCode(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);

                                                // The third field goes to setPendingRef.
                                                // getPendingRef later supplies the code used to look
                                                // up the promo bouquet.
                                                HomeFragment.setPendingRef(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);

                                                // The fourth field goes to setDealerName.
                                                // getDealerName later supplies the promo order's
                                                // quantity, so it must parse as an int.
                                                HomeFragment.setDealerName(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The fifth field goes to setDealerCode.
                                                // getDealerCode later turns on the charm flag and
                                                // adds tierPrice1 when it is "1".
                                                HomeFragment.setDealerCode(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The sixth field goes to setPackageTitle.
                                                // getPackageTitle later turns on the second-screen
                                                // flag and adds tierPrice2 when it is "1".
                                                HomeFragment.setPackageTitle(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The seventh field goes to setPackageActive.
                                                // getPackageActive later turns on the PVR flag and
                                                // adds tierPrice3 when it is "1".
                                                HomeFragment.setPackageActive(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                HomeFragment.resetLevel(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The ninth field goes to setOfferDays. getOfferDays
                                                // later controls the basic option and tierPrice7.
                                                HomeFragment.setOfferDays(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The tenth field goes to setExpiryDate.
                                                // getExpiryDate later controls the super option and
                                                // tierPrice8, but only when the basic flag is not
                                                // "1".
                                                HomeFragment.setExpiryDate(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The eleventh field goes to setOfferTitle.
                                                // getOfferTitle later supplies a dd/MM/yyyy HH:mm:ss
                                                // SSS date, and the first order ends one day before
                                                // it.
                                                HomeFragment.setOfferTitle(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // The twelfth field goes to setOfferActive.
                                                // getOfferActive later supplies the promo order's
                                                // end date.
                                                HomeFragment.setOfferActive(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                HomeFragment.resetAmount(owner, packageInfo.substring(0, packageInfo.indexOf("|")));
                                                packageInfo = packageInfo.substring(packageInfo.indexOf("|")+1);
                                                // Everything after the thirteenth pipe, including
                                                // any further pipes, goes to setLevel. getLevel
                                                // later supplies the promo order's start date.
                                                HomeFragment.setLevel(owner, packageInfo);

                                            }

                                            // Pending renewals are only recorded while the decoder is still active
                                            if (decoder.getExpiryDate().getTime() >= System.currentTimeMillis()){

                                                Context context3 = HomeFragment.getRootView().getContext();
                                                RenewalDao renewalDao = new RenewalDao(context3);
                                                try {
                                                    ArrayList<Order> calls = new ArrayList<>();

                                                    renewalDao.open();
                                                    // Lists this decoder's renewal orders with the true
                                                    // flag. Only the first entry is examined further on,
                                                    // so which one is compared depends on the order
                                                    // listByDecoder returns.
                                                    calls.addAll(renewalDao.listByDecoder(decoder.getId(), true));

                                                    // No renewal on record: store the current
                                                    // subscription period, plus a linked promo order
                                                    // when the server sent a future renewal.
                                                    if (calls.isEmpty()) {

                                                        if (!subInfo.getFutureRenewal().isEmpty()){

                                                            // The first order gets an explicit id from nextId(),
                                                            // so the Order object passed to the promo order
                                                            // below already carries an id rather than null.
                                                            Integer pendingId = renewalDao.nextId();

                                                            Customer pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                            // This Product is built only from the decoder
                                                            // bouquet's id; the unit price is taken separately
                                                            // from getBouquet().getPrice().
                                                            Product pendingProduct = new Product(decoder.getBouquet().getId());
                                                            // A quantity that is not a plain integer throws
                                                            // NumberFormatException, which ends this block
                                                            // through its catch before anything is inserted.
                                                            Integer pendingQuantity = Integer.parseInt(subInfo.getQuantity());
                                                            Float promoPendingPrice;
                                                            Float decoderPrice = decoder.getBouquet().getPrice();
                                                            boolean charmOption = (subInfo.getCharm().equals("1") ? true : false);
                                                            boolean pvrOption = (subInfo.getPvr().equals("1") ? true : false);
                                                            boolean secondOption = (subInfo.getSecondScreen().equals("1") ? true : false);

                                                            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                                            // The operation date is day-only, so appending "
                                                            // 00:00:00" lets the seconds-precision pattern parse
                                                            // it as local midnight.
                                                            Date startPending = dateFormat1.parse(subInfo.getOperationDate()+" 00:00:00");

                                                            dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

                                                            // The expiry is 86400000 ms, one day, before the
                                                            // instant parsed from getOfferTitle's value. That
                                                            // value must match dd/MM/yyyy HH:mm:ss SSS,
                                                            // milliseconds included, or ParseException ends the
                                                            // block.
                                                            Date expiryPending = new Date(dateFormat1.parse(HomeFragment.getOfferTitle(owner)).getTime() - 86400000L);

                                                            // Total = (bouquet price + tierPrice1 if charm +
                                                            // tierPrice3 if PVR + tierPrice2 if second screen +
                                                            // tierPrice7 if basic, otherwise tierPrice8 if
                                                            // super) × quantity. For example, a price of 5000,
                                                            // charm on with tierPrice1 = 1000, basic and super
                                                            // off and a quantity of 2 give (5000 + 1000) × 2 =
                                                            // 12000. If both basic and super are "1", only
                                                            // tierPrice7 is added, yet both flags are stored as
                                                            // true.
                                                            float priceOption = decoder.getBouquet().getPrice();

                                                            if (subInfo.getCharm().equals("1")){
                                                                priceOption += MainActivity.tierPrice1;
                                                            }

                                                            if (subInfo.getPvr().equals("1")){
                                                                priceOption += MainActivity.tierPrice3;
                                                            }

                                                            if (subInfo.getSecondScreen().equals("1")){
                                                                priceOption += MainActivity.tierPrice2;
                                                            }

                                                            if(subInfo.getBasicOption().equals("1")){
                                                                priceOption += MainActivity.tierPrice7;
                                                            }
                                                            else if(subInfo.getSuperOption().equals("1")){
                                                                priceOption += MainActivity.tierPrice8;
                                                            }

                                                            priceOption *= Integer.parseInt(subInfo.getQuantity());
                                                            boolean basicOption = (subInfo.getBasicOption().equals("1") ? true : false);
                                                            boolean superOption = (subInfo.getSuperOption().equals("1") ? true : false);

                                                            // The arguments are, in order: id, a fixed string
                                                            // literal, customer, product, quantity, unit price,
                                                            // the three option flags, start, expiry, an empty
                                                            // string, two true flags, the computed total, the
                                                            // basic and super flags, a linked order (none here)
                                                            // and 0f.
                                                            Order order = new Order(pendingId,
                                                                    "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, decoderPrice, charmOption, pvrOption, secondOption,
                                                                    startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, null, 0f
                                                            );

                                                            // This order is inserted before the promo bouquet is
                                                            // looked up, so if that lookup or a later parse
                                                            // fails, it stays stored on its own.
                                                            renewalDao.insert(order);

                                                            productDao.open();
                                                            // productDao is reopened after its earlier close. If
                                                            // findByCode returns null for getPendingRef's code,
                                                            // bouquet.getId() throws on the next use and the
                                                            // catch below ends the block.
                                                            Product bouquet = productDao.findByCode(HomeFragment.getPendingRef(owner));
                                                            productDao.close();

                                                            pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                            // The promo order uses the promo bouquet's id and
                                                            // its own price as the unit price, in place of the
                                                            // decoder bouquet.
                                                            pendingProduct = new Product(bouquet.getId());
                                                            pendingQuantity = Integer.parseInt(HomeFragment.getDealerName(owner));
                                                            promoPendingPrice = bouquet.getPrice();
                                                            charmOption = (HomeFragment.getDealerCode(owner).equals("1") ? true : false);
                                                            pvrOption = (HomeFragment.getPackageActive(owner).equals("1") ? true : false);
                                                            secondOption = (HomeFragment.getPackageTitle(owner).equals("1") ? true : false);


                                                            dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

                                                            // Both promo dates use the millisecond pattern: the
                                                            // start comes from getLevel and the end from
                                                            // getOfferActive, with no one-day shift.
                                                            startPending = dateFormat1.parse(HomeFragment.getLevel(owner));

                                                            expiryPending = dateFormat1.parse(HomeFragment.getOfferActive(owner));

                                                            // Same price rule as the first order, applied to the
                                                            // promo bouquet's price. The flags come from the
                                                            // owner's stored fields: getDealerCode,
                                                            // getPackageActive, getPackageTitle, getOfferDays
                                                            // and getExpiryDate, and the result is multiplied by
                                                            // getDealerName's quantity.
                                                            priceOption = bouquet.getPrice();

                                                            if (HomeFragment.getDealerCode(owner).equals("1")){
                                                                priceOption += MainActivity.tierPrice1;
                                                            }

                                                            if (HomeFragment.getPackageActive(owner).equals("1")){
                                                                priceOption += MainActivity.tierPrice3;
                                                            }

                                                            if (HomeFragment.getPackageTitle(owner).equals("1")){
                                                                priceOption += MainActivity.tierPrice2;
                                                            }

                                                            if(HomeFragment.getOfferDays(owner).equals("1")){
                                                                priceOption += MainActivity.tierPrice7;
                                                            }
                                                            else if(HomeFragment.getExpiryDate(owner).equals("1")){
                                                                priceOption += MainActivity.tierPrice8;
                                                            }

                                                            priceOption *= Integer.parseInt(HomeFragment.getDealerName(owner));
                                                            basicOption = (HomeFragment.getOfferDays(owner).equals("1") ? true : false);
                                                            superOption = (HomeFragment.getExpiryDate(owner).equals("1") ? true : false);

                                                            // The null id is passed along with the first order
                                                            // as the linked order, which ties the promo period
                                                            // to the period inserted just before it.
                                                            order = new Order(null,
                                                                    "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, promoPendingPrice, charmOption, pvrOption, secondOption,
                                                                    startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, order, 0f
                                                            );

                                                            renewalDao.insert(order);

                                                        }
                                                        else{
                                                            // With no future-renewal data, a single order runs
                                                            // from the operation date to the decoder's own
                                                            // expiry and is priced from the decoder bouquet.
                                                            Customer pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                            Product pendingProduct = new Product(decoder.getBouquet().getId());
                                                            Integer pendingQuantity = Integer.parseInt(subInfo.getQuantity());
                                                            Float promoPendingPrice = decoder.getBouquet().getPrice();
                                                            boolean charmOption = (subInfo.getCharm().equals("1") ? true : false);
                                                            boolean pvrOption = (subInfo.getPvr().equals("1") ? true : false);
                                                            boolean secondOption = (subInfo.getSecondScreen().equals("1") ? true : false);

                                                            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                                            Date startPending = dateFormat1.parse(subInfo.getOperationDate()+" 00:00:00");
                                                            // The end date is the decoder's stored expiry,
                                                            // unchanged, so no one-day shift applies here.
                                                            Date expiryPending = decoder.getExpiryDate();

                                                            float priceOption = decoder.getBouquet().getPrice();

                                                            if (subInfo.getCharm().equals("1")){
                                                                priceOption += MainActivity.tierPrice1;
                                                            }

                                                            if (subInfo.getPvr().equals("1")){
                                                                priceOption += MainActivity.tierPrice3;
                                                            }

                                                            if (subInfo.getSecondScreen().equals("1")){
                                                                priceOption += MainActivity.tierPrice2;
                                                            }

                                                            if(subInfo.getBasicOption().equals("1")){
                                                                priceOption += MainActivity.tierPrice7;
                                                            }
                                                            else if(subInfo.getSuperOption().equals("1")){
                                                                priceOption += MainActivity.tierPrice8;
                                                            }

                                                            priceOption *= Integer.parseInt(subInfo.getQuantity());
                                                            boolean basicOption = (subInfo.getBasicOption().equals("1") ? true : false);
                                                            boolean superOption = (subInfo.getSuperOption().equals("1") ? true : false);

                                                            Order order = new Order(null,
                                                                    "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, promoPendingPrice, charmOption, pvrOption, secondOption,
                                                                    startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, null, 0f
                                                            );

                                                            renewalDao.insert(order);
                                                        }


                                                    } else {

                                                        // Only the first listed renewal is compared with the
                                                        // decoder.
                                                        Order renewal = calls.get(0);

                                                        // That renewal's delivery date has passed: a new
                                                        // period is stored as if none existed, with or
                                                        // without the promo order depending on the
                                                        // future-renewal string.
                                                        if (renewal.getDeliveryDate().getTime() < System.currentTimeMillis()) {

                                                            if (subInfo.getFutureRenewal().isEmpty()){

                                                                // Same single order as the empty-list case: from the
                                                                // operation date to the decoder's expiry, unlinked,
                                                                // with a null id.
                                                                Customer pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                                Product pendingProduct = new Product(decoder.getBouquet().getId());
                                                                Integer pendingQuantity = Integer.parseInt(subInfo.getQuantity());
                                                                Float decoderPrice = decoder.getBouquet().getPrice();
                                                                boolean charmOption = (subInfo.getCharm().equals("1") ? true : false);
                                                                boolean pvrOption = (subInfo.getPvr().equals("1") ? true : false);
                                                                boolean secondOption = (subInfo.getSecondScreen().equals("1") ? true : false);

                                                                SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                                                Date startPending = dateFormat1.parse(subInfo.getOperationDate()+" 00:00:00");
                                                                Date expiryPending = decoder.getExpiryDate();

                                                                float priceOption = decoder.getBouquet().getPrice();

                                                                if (subInfo.getCharm().equals("1")){
                                                                    priceOption += MainActivity.tierPrice1;
                                                                }

                                                                if (subInfo.getPvr().equals("1")){
                                                                    priceOption += MainActivity.tierPrice3;
                                                                }

                                                                if (subInfo.getSecondScreen().equals("1")){
                                                                    priceOption += MainActivity.tierPrice2;
                                                                }

                                                                if(subInfo.getBasicOption().equals("1")){
                                                                    priceOption += MainActivity.tierPrice7;
                                                                }
                                                                else if(subInfo.getSuperOption().equals("1")){
                                                                    priceOption += MainActivity.tierPrice8;
                                                                }

                                                                priceOption *= Integer.parseInt(subInfo.getQuantity());
                                                                boolean basicOption = (subInfo.getBasicOption().equals("1") ? true : false);
                                                                boolean superOption = (subInfo.getSuperOption().equals("1") ? true : false);

                                                                Order order1 = new Order(null,
                                                                        "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, decoderPrice, charmOption, pvrOption, secondOption,
                                                                        startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, null, 0f
                                                                );

                                                                renewalDao.insert(order1);
                                                            }
                                                            else{
                                                                // Same two-order sequence as the empty-list case: an
                                                                // explicit id for the current period, then a promo
                                                                // order linked to it.
                                                                Integer pendingId = renewalDao.nextId();

                                                                Customer pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                                Product pendingProduct = new Product(decoder.getBouquet().getId());
                                                                Integer pendingQuantity = Integer.parseInt(subInfo.getQuantity());
                                                                Float promoPendingPrice;
                                                                Float decoderPrice = decoder.getBouquet().getPrice();
                                                                boolean charmOption = (subInfo.getCharm().equals("1") ? true : false);
                                                                boolean pvrOption = (subInfo.getPvr().equals("1") ? true : false);
                                                                boolean secondOption = (subInfo.getSecondScreen().equals("1") ? true : false);

                                                                SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                                                Date startPending = dateFormat1.parse(subInfo.getOperationDate()+" 00:00:00");

                                                                dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

                                                                Date expiryPending = new Date(dateFormat1.parse(HomeFragment.getOfferTitle(owner)).getTime() - 86400000L);

                                                                float priceOption = decoder.getBouquet().getPrice();

                                                                if (subInfo.getCharm().equals("1")){
                                                                    priceOption += MainActivity.tierPrice1;
                                                                }

                                                                if (subInfo.getPvr().equals("1")){
                                                                    priceOption += MainActivity.tierPrice3;
                                                                }

                                                                if (subInfo.getSecondScreen().equals("1")){
                                                                    priceOption += MainActivity.tierPrice2;
                                                                }

                                                                if(subInfo.getBasicOption().equals("1")){
                                                                    priceOption += MainActivity.tierPrice7;
                                                                }
                                                                else if(subInfo.getSuperOption().equals("1")){
                                                                    priceOption += MainActivity.tierPrice8;
                                                                }

                                                                priceOption *= Integer.parseInt(subInfo.getQuantity());
                                                                boolean basicOption = (subInfo.getBasicOption().equals("1") ? true : false);
                                                                boolean superOption = (subInfo.getSuperOption().equals("1") ? true : false);

                                                                Order order1 = new Order(pendingId,
                                                                        "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, decoderPrice, charmOption, pvrOption, secondOption,
                                                                        startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, null, 0f
                                                                );

                                                                renewalDao.insert(order1);

                                                                // As in the empty-list case, the promo bouquet is
                                                                // looked up only after the first order is inserted,
                                                                // so a failure here leaves that order stored alone.
                                                                productDao.open();
                                                                Product bouquet = productDao.findByCode(HomeFragment.getPendingRef(owner));
                                                                productDao.close();

                                                                pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                                pendingProduct = new Product(bouquet.getId());
                                                                pendingQuantity = Integer.parseInt(HomeFragment.getDealerName(owner));
                                                                promoPendingPrice = bouquet.getPrice();
                                                                charmOption = (HomeFragment.getDealerCode(owner).equals("1") ? true : false);
                                                                pvrOption = (HomeFragment.getPackageActive(owner).equals("1") ? true : false);
                                                                secondOption = (HomeFragment.getPackageTitle(owner).equals("1") ? true : false);


                                                                dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

                                                                startPending = dateFormat1.parse(HomeFragment.getLevel(owner));

                                                                expiryPending = dateFormat1.parse(HomeFragment.getOfferActive(owner));

                                                                priceOption = bouquet.getPrice();

                                                                if (HomeFragment.getDealerCode(owner).equals("1")){
                                                                    priceOption += MainActivity.tierPrice1;
                                                                }

                                                                if (HomeFragment.getPackageActive(owner).equals("1")){
                                                                    priceOption += MainActivity.tierPrice3;
                                                                }

                                                                if (HomeFragment.getPackageTitle(owner).equals("1")){
                                                                    priceOption += MainActivity.tierPrice2;
                                                                }

                                                                if(HomeFragment.getOfferDays(owner).equals("1")){
                                                                    priceOption += MainActivity.tierPrice7;
                                                                }
                                                                else if(HomeFragment.getExpiryDate(owner).equals("1")){
                                                                    priceOption += MainActivity.tierPrice8;
                                                                }

                                                                priceOption *= Integer.parseInt(HomeFragment.getDealerName(owner));
                                                                basicOption = (HomeFragment.getOfferDays(owner).equals("1") ? true : false);
                                                                superOption = (HomeFragment.getExpiryDate(owner).equals("1") ? true : false);

                                                                // The promo order takes order1 as its linked order,
                                                                // matching the structure of the empty-list case.
                                                                Order order2 = new Order(null,
                                                                        "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, promoPendingPrice, charmOption, pvrOption, secondOption,
                                                                        startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, order1, 0f
                                                                );

                                                                renewalDao.insert(order2);
                                                            }

                                                        }
                                                        else if (decoder.getExpiryDate().getTime() > renewal.getDeliveryDate().getTime()){

                                                            Customer pendingDec = decoderDao.getByNumber(decoder.getNumber());

                                                            Product pendingProduct = new Product(decoder.getBouquet().getId());
                                                            Integer pendingQuantity = Integer.parseInt(subInfo.getQuantity());
                                                            Float promoPendingPrice = decoder.getBouquet().getPrice();
                                                            boolean charmOption = (subInfo.getCharm().equals("1") ? true : false);
                                                            boolean pvrOption = (subInfo.getPvr().equals("1") ? true : false);
                                                            boolean secondOption = (subInfo.getSecondScreen().equals("1") ? true : false);

                                                            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                                            Date startPending = dateFormat1.parse(subInfo.getOperationDate()+" 00:00:00");
                                                            // This period ends at the decoder's current expiry,
                                                            // which this branch has just found to be later than
                                                            // the existing renewal's delivery date.
                                                            Date expiryPending = decoder.getExpiryDate();

                                                            float priceOption = decoder.getBouquet().getPrice();

                                                            if (subInfo.getCharm().equals("1")){
                                                                priceOption += MainActivity.tierPrice1;
                                                            }

                                                            if (subInfo.getPvr().equals("1")){
                                                                priceOption += MainActivity.tierPrice3;
                                                            }

                                                            if (subInfo.getSecondScreen().equals("1")){
                                                                priceOption += MainActivity.tierPrice2;
                                                            }

                                                            if(subInfo.getBasicOption().equals("1")){
                                                                priceOption += MainActivity.tierPrice7;
                                                            }
                                                            else if(subInfo.getSuperOption().equals("1")){
                                                                priceOption += MainActivity.tierPrice8;
                                                            }

                                                            priceOption *= Integer.parseInt(subInfo.getQuantity());
                                                            boolean basicOption = (subInfo.getBasicOption().equals("1") ? true : false);
                                                            boolean superOption = (subInfo.getSuperOption().equals("1") ? true : false);

                                                            // The existing renewal is passed as the linked
                                                            // order, so the extension points back to the period
                                                            // it follows.
                                                            Order order = new Order(null,
                                                                    "ABT.000000000.19", pendingDec, pendingProduct, pendingQuantity, promoPendingPrice, charmOption, pvrOption, secondOption,
                                                                    startPending, expiryPending, "", true, true, priceOption, basicOption, superOption, renewal, 0f
                                                            );

                                                            renewalDao.insert(order);

                                                        }
                                                    }

                                                    // Both DAOs are closed here on the normal path; the
                                                    // catch below closes the same two when a step fails.
                                                    decoderDao.close();
                                                    renewalDao.close();

                                                }catch (Exception e){
                                                    // A failed parse, lookup or insert is only logged.
                                                    // Orders inserted before the failure remain stored,
                                                    // and the success toast still follows.
                                                    e.printStackTrace();
                                                    decoderDao.close();
                                                    renewalDao.close();
                                                }
                                            } else {
                                                // Decoder already expired: no renewal orders are
                                                // written and only the decoder DAO needs closing.
                                                decoderDao.close();
                                            }
                                        }
                                        catch (Exception e){
                                            // Reached mostly when the future-renewal string is
                                            // malformed. The customer update is already saved, so
                                            // the flow continues to the success toast.
                                            e.printStackTrace();
                                            decoderDao.close();
                                        }

                                    } else {
                                        // No decoder row matched the subscriber, so there is only
                                        // the DAO to close.
                                        decoderDao.close();
                                    }

                                    // Success path: dismiss the dialog and show the toast; the
                                    // later isShowing check then finds the dialog already gone.
                                    if (HomeFragment.progressDialog.isShowing()) {
                                        HomeFragment.progressDialog.dismiss();
                                    }

                                    MainActivity.showToast(1, owner.k(),
                                            owner.r(R.string.app_succes_op));

                                }
                                catch (Exception e) {
                                    // Failures before or during the customer update end here with
                                    // the failure toast. The dialog is not dismissed in this catch
                                    // but by the check that follows the if/else.
                                    e.printStackTrace();
                                    if (decoderDao != null) decoderDao.close();
                                    MainActivity.showToast(1, owner.k(),
                                            owner.r(R.string.app_echec_op));
                                }
                            }
                            else {
                                // State other than "Ok": nothing local is changed, and the dialog
                                // and failure toast are handled here.
                                if (HomeFragment.progressDialog.isShowing()) {
                                    HomeFragment.progressDialog.dismiss();
                                }
                                MainActivity.showToast(1, owner.k(),
                                        owner.r(R.string.app_echec_op));
                            }

                            // Reached after both the "Ok" and non-"Ok" states, so it also covers
                            // an "Ok" path that threw before its own dismiss.
                            if (HomeFragment.progressDialog.isShowing()) {
                                HomeFragment.progressDialog.dismiss();
                            }

                            // Redraws the account from the updated static state. It runs for any
                            // non-null body, including non-"Ok" states, and after a caught
                            // failure.
                            HomeFragment.refreshAccountView();
                        }
                        else {
                            // Null body, for example an HTTP error status: no local data was
                            // touched, so only the dialog and the failure toast are handled.
                            if (HomeFragment.progressDialog.isShowing()) {
                                HomeFragment.progressDialog.dismiss();
                            }

                            MainActivity.showToast(1, owner.k(), owner.r(R.string.app_echec_op));

                        }
                    }

                    // Called on network or response-conversion errors. onResponse never ran, so no
                    // local table was changed, and only the dialog and failure toast remain to
                    // handle.
                    @Override
                    public final void onFailure(Call<SubscriberInfo> call, Throwable error) {
                        if (HomeFragment.progressDialog.isShowing()) {
                            HomeFragment.progressDialog.dismiss();
                        }
                        MainActivity.showToast(1, owner.k(),
                                owner.r(R.string.app_echec_op));
                    }
                });
            }
        }).start();
    }
}
