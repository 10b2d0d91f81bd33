/*
 * Handles the reply to a transaction-list request for an AchatListFragment. When the body's state
 * is "Ok", it deletes the stored reabonnement rows whose encours is 0 and stores one Order for
 * each returned item that has a non-blank pickup point. It then reloads those rows and shows them,
 * with their count, in the fragment's list. An error outside the per-item handling stops the
 * callback before the list is refreshed, and errors during the refresh are ignored.
 */
package app.account;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.adapter.MultiRowAdapter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.dao.ArrondissementDao;
import app.dao.RenewalDao;
import app.database.DatabaseHelper;
import app.decoder.TransactionItem;
import app.decoder.TransactionList;
import app.model.Category;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import mit2.mit2canalp.R;

/**
 * Callback Api
 */
public final class SubscriptionSyncCallback implements Callback<TransactionList>{
    /**
     * Supplies k(), r() and the ListView to fill; the title label is found through the static
     * AchatListFragment.rootGroup instead.
     */
    public final AchatListFragment fragment;

    public SubscriptionSyncCallback(AchatListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call<TransactionList> call, Throwable t) {
    }

    @Override
    public void onResponse(Call<TransactionList> call, Response<TransactionList >response) {
        // A null body, or any state other than exactly "Ok", leaves the stored rows and the list
        // unchanged.
        if(response.body()!=null && response.body().getState().equals("Ok")){

            //Supprimer les anciens achats
            RenewalDao renewalDao = null;
            ArrayList<Order> achats;

            try{
                renewalDao = new RenewalDao(fragment.k());
                renewalDao.open();
                // The cast value is never null, so the clause is " encours = 0". Rows whose
                // encours is non-zero or null are kept, and the old rows are dropped before the
                // new ones are inserted.
                renewalDao.database.delete(
                        "reabonnement",
                        " encours " + ((Boolean)false != null ? "= 0" : "is null"),
                        null
                );
                for (TransactionItem transactionItem : response.body().getResults()) {
                    String arrsdtStr = transactionItem.getPickupPoint();

                    // getPickupPoint() is trimmed outside the inner try, so a null value throws to
                    // the outer catch, which ends the callback with no list refresh; blank values
                    // are skipped.
                    if(!arrsdtStr.trim().isEmpty()) {
                        try {
                            // Keeps the text between the first space and " (". For example, "X Bastos
                            // (12)" becomes "Bastos (12)" and then "Bastos". A value without "(", or
                            // a date that does not parse, throws: that item gets no row, and the loop
                            // goes on with the next one.
                            arrsdtStr = arrsdtStr.substring(arrsdtStr.indexOf(" ") + 1);
                            arrsdtStr = arrsdtStr.substring(0, arrsdtStr.indexOf("(") - 1);

                            Context context = fragment.k();
                            DatabaseHelper dbHelper = new DatabaseHelper(context);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            // The pickup name is bound as a parameter and wrapped in % on both
                            // sides, so "Bastos" matches any arrondissemnt name that contains it;
                            // the cursor goes to ArrondissementDao.fromCursor().
                            Cursor cursor = db.query(
                                    "arrondissemnt",
                                    new String[]{
                                            "id",
                                            "nom"
                                    },
                                    " nom like('%' || ? || '%')",
                                    new String[]{arrsdtStr},
                                    null,
                                    null,
                                    null
                            );

                            Category category = ArrondissementDao.fromCursor(cursor);
                            db.close();


                            Order renewal;
                            // The reference joins matricule, ciu, name, the full pickup point and
                            // payment mode with "|". The unit price is amount divided by quantity,
                            // for example 15000 for 2 gives 7500. Customer and product are built
                            // with 0, and the last argument is the found Category's id, or 0.0F
                            // when fromCursor() returned null.
                            renewal = new Order(
                                    renewalDao.nextId(),
                                    transactionItem.getMatricule() + "|" + transactionItem.getCiu() + "|" + transactionItem.getName() + "|" + transactionItem.getPickupPoint() + "|" + transactionItem.getPaymentMode(), // Reference
                                    new Customer((int) 0), // Customer
                                    new Product(0), // Product
                                    transactionItem.getQuantity(), // Quantity
                                    transactionItem.getAmount() / transactionItem.getQuantity(), // Unit price
                                    transactionItem.getWithdrawal().equals("1"),
                                    false,
                                    false,
                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(transactionItem.getOperationDate()), // Operation Date
                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(transactionItem.getDeliveryDelay()), // Delivery Date
                                    transactionItem.getPaymentNumber(), // Payment reference
                                    transactionItem.getValid().equals("1"), // Validity
                                    false,
                                    transactionItem.getAmount(), // Sale total price
                                    false,
                                    false,
                                    null,
                                    (category != null ? category.getId() : 0.0F)
                            );

                            renewalDao.insert(renewal);
                        } catch (final Exception e) {
                            // A failed item is only logged and the loop continues, so a reply can
                            // end up partly stored.
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (final Exception e){
                e.printStackTrace();
                return;
            }

            try{
                Boolean endYn = false;
                achats = new ArrayList<>() ;
                // Reloads the rows with encours false, the same set that was just cleared and
                // refilled, and shows their count in the title, for example "(4)".
                ArrayList<Order> orders = renewalDao.listByEncoursSortedById(endYn);
                achats.addAll(orders);

                renewalDao.close();

                ((TextView)AchatListFragment.rootGroup.findViewById(R.id.lab_titre)).setText(fragment.r(R.string.achats_irb)+" ("+achats.size()+")");

                //Rafraichir la listView
                MultiRowAdapter adAchat = new MultiRowAdapter(AchatListFragment.rootGroup.getContext(), achats, 0 );
                // The adapter is replaced rather than updated, and rootGroup is invalidated so
                // that the title and the list redraw.
                fragment.listView.setFastScrollEnabled(true);
                fragment.listView.setAdapter(adAchat);
                AchatListFragment.rootGroup.invalidate();
            }
            catch (final Exception ignored){
            }
        }
    }
}
