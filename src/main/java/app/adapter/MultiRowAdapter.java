/*
 * Binds orders and customers to list rows in one of three layouts picked by the constructor's
 * mode: mode 0 shows purchases, mode 1 shows renewals, and any other mode shows a customer's
 * decoder row enriched from the database. For the decoder row, getView opens the RenewalDao kept
 * in helper, loads the customer's in-progress renewals that have a previous subscription, resolves
 * each one's decoder, bouquet and previous renewal, then closes the DAO before formatting days
 * remaining. Only mode 2 stores a RenewalDao in helper, so the database branch depends on that
 * mode. getCount returns the size captured at construction.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.dao.BouquetDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.database.DatabaseHelper;
import app.model.Customer;
import app.model.Order;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class MultiRowAdapter extends ArrayAdapter {

    public final int mMode;
    /**
     * Holds a RenewalDao in mode 2 and the constructor's Context in every other mode.
     */
    public Object helper;
    /**
     * List size recorded when the adapter is built; later changes to the list are not reflected
     * unless this is reassigned.
     */
    public Integer count;

    public MultiRowAdapter(Context context, ArrayList items, int mode) {
        super(context, 0, items);
        this.mMode = mode;
        this.count = Integer.valueOf(items.size());
        Object object = context;

        // Decoder rows (mode 2) read pending renewals from the database
        switch (mode) {
            case 2:
                object = new RenewalDao(context);
                break;
            default:
                break;
        }

        this.helper = object;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View retval = null;
        switch (this.mMode) {
            default:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.getContext())
                            .inflate(R.layout.list_row_decodeur, parent, false);
                }

                retval = convertView;

                Object object = this.getItem(position);
                Customer customer = (Customer) object;
                TextView name = (TextView) retval.findViewById(R.id.name);
                TextView number = (TextView) retval.findViewById(R.id.number);
                TextView offer = (TextView) retval.findViewById(R.id.offer);
                TextView expiry = (TextView) retval.findViewById(R.id.expiry);
                ImageView state = (ImageView) retval.findViewById(R.id.state);

                name.setText(customer.getNumber());
                number.setText(customer.getName());

                ArrayList<Order> list = new ArrayList();

                ((RenewalDao) this.helper).open();

                RenewalDao dao = (RenewalDao) this.helper;
                Integer integer = customer.getId();

                Boolean bool = Boolean.valueOf(true);

                // Selects renewal rows for this customer's id with encours = 1 (bool is always
                // non-null here) and a non-null id_previous, ordered by date_exp descending; the
                // same bool is passed to findById for the previous renewal.
                Cursor cursor = dao.database.query("reabonnement", new String[]{"id", "code", "id_decodeur", "id_bouquet", "qte", "pu", "charme", "pvr", "screen2", "date_op", "date_exp", "momo", "otp", "valide", "encours", "montant", "notifie", "upgrade", "id_previous", "old_montant"}, " id_decodeur = " + integer + " and encours " + (bool != null ? "= 1" : "is null") + " AND " + ("id_previous IS NOT NULL"), null, null, null, "date_exp DESC");

                ArrayList<Order> list2 = new ArrayList();

                while (cursor.moveToNext()) {
                    Order order = new Order();

                    // Each row gets its own DecoderDao and DatabaseHelper; the decoder DAO is
                    // opened and closed around getById, and the bouquet database is closed once
                    // BouquetDao.fromCursor has read the cursor.
                    DecoderDao decoderDao = new DecoderDao(dao.context);
                    Context context = dao.context;
                    SQLiteOpenHelper database = new DatabaseHelper(context);

                    order.id = cursor.getInt(cursor.getColumnIndex("id"));
                    order.reference = cursor.getString(cursor.getColumnIndex("code"));

                    decoderDao.open();

                    int id_decodeur = cursor.getInt(cursor.getColumnIndex("id_decodeur"));
                    order.client = decoderDao.getById(id_decodeur);
                    decoderDao.close();

                    SQLiteDatabase writableDatabase = database.getWritableDatabase();
                    String[] args = new String[]{"id", "name", "code", "prix"};
                    // The bouquet is selected by the row's id_bouquet, and fromCursor builds the
                    // product from that query's cursor.
                    Integer id_bouquet = cursor.getInt(cursor.getColumnIndex("id_bouquet"));

                    Cursor bouquetCursor = writableDatabase.query("bouquet", args, " id = " + id_bouquet, null, null, null, null);


                    order.product = BouquetDao.fromCursor(bouquetCursor);

                    writableDatabase.close();

                    order.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
                    order.price = cursor.getFloat(cursor.getColumnIndex("pu"));
                    order.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
                    order.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
                    order.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;

                    // Dates are stored as "yyyy-MM-dd HH:mm:ss.SSS"; when parsing fails the stack
                    // trace is printed and orderDate keeps its initial value, and deliveryDate
                    // below is handled the same way.
                    try {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        order.orderDate = format.parse(cursor.getString(cursor.getColumnIndex("date_op")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        order.deliveryDate = format.parse(cursor.getString(cursor.getColumnIndex("date_exp")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    order.comment = cursor.getString(cursor.getColumnIndex("momo"));
                    order.remarks = cursor.getString(cursor.getColumnIndex("otp"));
                    order.billed = cursor.getInt(cursor.getColumnIndex("valide")) == 1;
                    order.shipped = cursor.getInt(cursor.getColumnIndex("encours")) == 1;
                    order.discount = cursor.getFloat(cursor.getColumnIndex("montant"));
                    order.refunded = cursor.getInt(cursor.getColumnIndex("notifie")) == 1;
                    order.archived = cursor.getInt(cursor.getColumnIndex("upgrade")) == 1;
                    int id_previous = cursor.getInt(cursor.getColumnIndex("id_previous"));


                    // The previous renewal is loaded through the same open RenewalDao, so this
                    // must run before the DAO is closed.
                    order.parent = dao.findById(id_previous, bool);

                    order.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));

                    list2.add(order);
                }
                cursor.close();

                list.addAll(list2);

                // Days left before the previous subscription of the latest renewal ends
                int renouvellement = 0;

                // Only the last element matters, which in date_exp DESC order is the row with the
                // earliest date_exp. Its previous renewal must exist, have an id of at least 1,
                // differ from the row itself and end now or later; otherwise the list is emptied
                // so no upgrade is shown.
                if (!list.isEmpty() && list.get(list.size() - 1).parent != null && list.get(list.size() - 1).parent.id >= 1 && !((Order) list.get(list.size() - 1)).id.equals(((Order) list.get(list.size() - 1)).parent.id) && ((Order) list.get(list.size() - 1)).parent.deliveryDate.getTime() >= System.currentTimeMillis()) {
                    // Whole days left, truncated by long division: a previous renewal ending 3.5
                    // days from now gives 3.
                    renouvellement = (int) Math.floor((((Order) list.get(list.size() - 1)).parent.deliveryDate.getTime() - System.currentTimeMillis()) / 86400000);
                } else {
                    list.clear();
                }


                ((RenewalDao) this.helper).close();
                // Shows the customer's bouquet, followed by " -> product (days)" only when a
                // qualifying renewal remained, e.g. "A -> B (3)".
                offer.setText(customer.getBouquet().getName() + (list.isEmpty() ? "" : " -> " + ((Order) list.get(list.size() - 1)).product.getName() + " (" + renouvellement + ")"));

                // Signed days to the customer's expiry; long division truncates toward zero, so
                // 1.5 days past expiry gives -1 and Math.floor changes nothing.
                int expirationDate = (int) Math.floor((customer.getExpiryDate().getTime() - System.currentTimeMillis()) / 86400000L);

                String str = parent.getResources().getString(R.string.app_jour_abrev);
                // The day abbreviation gets an "s" only when the magnitude exceeds 1, so 0, 1 and
                // -1 stay singular while 10 or -2 are plural.
                if ((expirationDate < 0 ? -expirationDate : expirationDate) > 1) {
                    str = str + "s";
                }

                expiry.setText(new SimpleDateFormat("dd/MM/yyyy").format(customer.getExpiryDate()) + " (" + expirationDate + " " + str + ")");
                // Any expiry before the current time shows the dissatisfied icon; an expiry now or
                // later shows the satisfied one.
                state.setImageResource(customer.getExpiryDate().getTime() < new Date(System.currentTimeMillis()).getTime() ? R.drawable.ic_disatisfied : R.drawable.ic_satisfied);
                break;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.getContext())
                            .inflate(R.layout.list_row_reabonnement, parent, false);
                }
                retval = convertView;

                // Grouping every three digits with the default locale's separator turns 15000 into
                // "15,000" in an English locale.
                DecimalFormat format = new DecimalFormat("#,###");
                format.setGroupingSize(3);
                Object order = this.getItem(position);
                Order order1 = (Order) order;

                ImageView state1 = (ImageView) retval.findViewById(R.id.etat);
                TextView decodeur = (TextView) retval.findViewById(R.id.decodeur);
                TextView bouquet = (TextView) retval.findViewById(R.id.bouquet);
                TextView date = (TextView) retval.findViewById(R.id.date);
                TextView expDate = (TextView) retval.findViewById(R.id.exp_date);

                // Unbilled renewals show ic_nact. Billed ones whose deliveryDate is before
                // MainActivity.referenceDate show ic_off; the rest show ic_on when they have no
                // previous renewal and ic_nyet when they do.
                int image = R.drawable.ic_nact;
                if (order1.billed) {
                    if (order1.deliveryDate.getTime() < MainActivity.referenceDate.getTime()) {
                        image = R.drawable.ic_off;
                    } else {
                        image = order1.parent == null ? R.drawable.ic_on : R.drawable.ic_nyet;
                    }
                }

                state1.setImageResource(image);

                decodeur.setText(order1.client.getNumber() + " (" + order1.client.getName() + ")");
                // The amount in XAF is the order's discount field formatted with grouping, and the
                // quantity follows in brackets.
                bouquet.setText(order1.product.getName() + " (XAF " + format.format(order1.discount) + ") [" + order1.quantity + "]");
                date.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(order1.orderDate));
                expDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(order1.deliveryDate));
                break;
            case 0:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_row_achat, parent, false);
                }
                retval = convertView;

                DecimalFormat format1 = new DecimalFormat("#,###");
                format1.setGroupingSize(3);

                Object order2 = this.getItem(position);

                Order order3 = (Order) order2;

                ImageView state2 = (ImageView) retval.findViewById(R.id.etat);
                TextView decodeur2 = (TextView) retval.findViewById(R.id.decodeur);
                TextView bouquet2 = (TextView) retval.findViewById(R.id.bouquet);
                TextView date2 = (TextView) retval.findViewById(R.id.date);
                TextView expDate2 = (TextView) retval.findViewById(R.id.exp_date);

                // Unbilled purchases show ic_achat_bad; billed ones show ic_achat_retrait when
                // urgent and ic_achat_ok otherwise.
                int image1 = R.drawable.ic_achat_bad;
                if (order3.billed) {
                    image1 = order3.urgent ? R.drawable.ic_achat_retrait : R.drawable.ic_achat_ok;
                }

                state2.setImageResource(image1);

                // The decoder is the fourth "|"-separated field of the code
                String string = order3.reference.substring(order3.reference.indexOf("|") + 1);
                // Each step drops text up to and including the next "|"; with "a|b|c|D|e" the
                // three steps leave "D|e". If a step finds no "|", indexOf gives -1 and nothing is
                // dropped.
                string = string.substring(string.indexOf("|") + 1);
                string = string.substring(string.indexOf("|") + 1);

                // The reference needs a "|" after the decoder field, since substring(0, -1) throws
                // when none is left.
                decodeur2.setText(string.substring(0, string.indexOf("|")));
                // Purchase rows always label the product as IR Blaster, whatever the order's
                // product is.
                bouquet2.setText("IR Blaster (XAF " + format1.format(order3.discount) + ") [" + order3.quantity + "]");

                date2.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(order3.orderDate));
                expDate2.setText(new SimpleDateFormat("dd/MM/yyyy").format(order3.deliveryDate));
                break;
        }

        return retval;
    }

    @Override
    public final int getCount() {
        // Every mode returns the count captured in the constructor.
        int retval;
        switch (mMode) {
            case 0:
                retval = this.count.intValue();
                break;
            case 1:
                retval = this.count.intValue();
                break;
            default:
                retval = this.count.intValue();
                break;
        }
        return retval;
    }
}
