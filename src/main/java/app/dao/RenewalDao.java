/*
 * Stores and loads Order records in the "reabonnement" SQLite table, mapping each Order field to
 * one column and back. A caller builds the DAO with a Context, calls open() to get a writable
 * database, runs inserts, updates or queries, then calls close(). The list and lookup methods
 * filter rows by the "encours" flag, which can be true, false or null. Each loaded row also pulls
 * in its decoder through DecoderDao, its bouquet through a second query on the "bouquet" table,
 * and its previous order by calling findById again.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.model.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every public method except the constructor uses the database field, so open() must be called
 * first and close() only afterwards.
 */
public final class RenewalDao {

    /**
     * Kept so that the list and lookup methods can build their own DecoderDao, BouquetDao and
     * DatabaseHelper for each row they load.
     */
    public Context context;

    public DatabaseHelper dbHelper;
    /**
     * Null until open() runs; every query, insert and update reads it.
     */
    public SQLiteDatabase database;

    /**
     * Only creates the helper; no database is opened until open() is called.
     */
    public RenewalDao(Context context) {
        this.context = context;
        dbHelper     = new DatabaseHelper(this.context);
    }

    /**
     * Must run before any query, insert or update, because those use the database field directly.
     */
    public final void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes only the handle that open() set, so calling it before open() fails on a null field.
     */
    public final void close() {
        database.close();
    }

    /**
     * Returns one more than the highest id stored in the table, for example 42 when the largest id
     * is 41.
     */
    @SuppressLint("Range")
    public final Integer nextId(){
        // A single MAX aggregate is read under the alias maxId, so no rows are loaded, only the
        // one computed value.
        Cursor cursor = database.query( "reabonnement", new String[]{"MAX(id) AS maxId"},
                null, null,null, null, null );

        if(cursor.getCount() == 0)
            return 1;

        cursor.moveToFirst();

        int maxId = cursor.getInt(cursor.getColumnIndex("maxId"));
        cursor.close();
        return maxId + 1;
    }

    /**
     * Writes a new row from the Order's fields; no id is put, so the id column takes whatever the
     * table itself assigns.
     */
    public final void insert(Order order){
        ContentValues values = new ContentValues();

        // Order fields map to differently named columns (reference to code, urgent to charme,
        // shipped to encours and so on), and every read method uses the same mapping in reverse.
        values.put( "code", order.reference );
        // A null client, product, order date, delivery date or parent leaves that column out of
        // the values, so the new row gets the column's default for it.
        if(order.client != null)
            values.put( "id_decodeur", order.client.getId() );
        if(order.product != null)
            values.put( "id_bouquet", order.product.getId() );
        values.put( "qte", order.quantity );
        values.put( "pu", order.price );
        // Boolean fields are stored as numbers, and the read methods turn them back into booleans
        // by comparing with 1.
        values.put( "charme", order.urgent );
        values.put( "pvr", order.delivered );
        values.put( "screen2", order.cancelled );
        // The millisecond timestamp pattern used here is the same one every read method uses to
        // parse date_op.
        if(order.orderDate != null)
            values.put( "date_op", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(order.orderDate) );
        // Only the calendar day of deliveryDate is kept; its time of day is replaced by the last
        // millisecond of that day.
        if(order.deliveryDate != null) {
            try {
                // the expiry is stored at the very end of its day
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // A delivery date at 10:15 on some day becomes that day's text plus "
                // 23:59:59.999".
                String date_exp = sdf.format(order.deliveryDate) + " 23:59:59.999";

                SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // The text is parsed back to a Date and formatted again in the full pattern, so
                // the stored value has the same layout as date_op.
                Date date = sdf_.parse(date_exp);

                values.put("date_exp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
            } catch (Exception e) {
                // If formatting or parsing fails, date_exp is left out of the values and the
                // insert still goes ahead with the remaining columns.
                e.printStackTrace();
            }
        }
        values.put( "momo", order.comment );
        values.put( "otp",  order.remarks );
        values.put( "valide",  order.billed );
        values.put( "encours",  order.shipped );
        values.put( "montant",  order.discount );
        values.put( "notifie", order.refunded );
        values.put( "upgrade", order.archived );
        // Only the id of the previous order is stored, and findById uses it later to rebuild the
        // parent chain.
        if(order.parent != null)
            values.put( "id_previous", order.parent.id);
        values.put( "old_montant", order.total );

        // The insert's return value is not checked, so the caller gets no row id back from this
        // method.
        database.insert( "reabonnement", null, values );
    }

    /**
     * Overwrites the row whose id equals order.id, using the same column mapping and date handling
     * as insert.
     */
    public final void update(Order order){
        ContentValues values = new ContentValues();

        values.put( "code", order.reference );
        // With update, a skipped column keeps its old value, so a null client, product, date or
        // parent does not clear what is stored.
        if(order.client != null)
            values.put( "id_decodeur", order.client.getId() );
        if(order.product != null)
            values.put( "id_bouquet", order.product.getId() );
        values.put( "qte", order.quantity );
        values.put( "pu", order.price );
        values.put( "charme", order.urgent );
        values.put( "pvr", order.delivered );
        values.put( "screen2", order.cancelled );
        if(order.orderDate != null)
            values.put( "date_op", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(order.orderDate) );
        if(order.deliveryDate != null) {
            try {
                // the expiry is stored at the very end of its day
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String date_exp = sdf.format(order.deliveryDate) + " 23:59:59.999";

                SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date date = sdf_.parse(date_exp);

                values.put("date_exp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        values.put( "momo", order.comment );
        values.put( "otp",  order.remarks );
        values.put( "valide",  order.billed );
        values.put( "encours",  order.shipped );
        values.put( "montant",  order.discount );
        values.put( "notifie", order.refunded );
        values.put( "upgrade", order.archived );
        if(order.parent != null)
            values.put( "id_previous", order.parent.id);
        values.put( "old_montant", order.total );

        // The id is joined into the where clause, and if no row has that id nothing is changed.
        database.update( "reabonnement", values, "id = " + order.id, null);
    }

    /**
     * Loads every order whose encours matches the given flag, newest expiry first, with its
     * decoder, bouquet and parent filled in.
     */
    @SuppressLint("Range")
    public final ArrayList listByEncours(Boolean enCours){
        ArrayList<Order> orderList = new ArrayList<>();
        Order order = null;

        // For enCours true the filter is " encours = 1", for false " encours = 0", and for null "
        // encours is null". Sorting date_exp as text gives time order because the stored layout is
        // fixed-width with the year first.
        Cursor cursor = database.query( "reabonnement",
                new String[]{
                        "id",
                        "code",
                        "id_decodeur",
                        "id_bouquet",
                        "qte",
                        "pu",
                        "charme",
                        "pvr",
                        "screen2",
                        "date_op",
                        "date_exp",
                        "momo",
                        "otp",
                        "valide",
                        "encours",
                        "montant",
                        "notifie",
                        "upgrade",
                        "id_previous",
                        "old_montant"}, " encours " + (enCours != null ? (enCours == true ? "= 1" :  "= 0") : "is null"),
                null, null, null, "date_exp DESC" );

        // With no matching rows the loop is skipped and an empty list is returned.
        if(cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                order = new Order();

                // A new DecoderDao and DatabaseHelper are created for every row, and each is
                // opened and closed inside the same loop pass.
                DecoderDao decoderDao = new DecoderDao(this.context);
                DatabaseHelper dbHelper = new DatabaseHelper(this.context);

                order.id = cursor.getInt(cursor.getColumnIndex("id"));
                order.reference = cursor.getString(cursor.getColumnIndex("code"));

                decoderDao.open();
                order.client = decoderDao.getById(cursor.getInt(cursor.getColumnIndex("id_decodeur")));
                decoderDao.close();

                // A second handle from a fresh helper reads the bouquet row whose id matches
                // id_bouquet, while the outer cursor stays open on the main handle.
                SQLiteDatabase db_ = dbHelper.getWritableDatabase();
                Cursor cursor_ = db_.query( "bouquet",
                        new String[]{"id", "name",
                                "code", "prix" }, " id = " + cursor.getInt(cursor.getColumnIndex("id_bouquet")),
                        null, null, null, null );

                // The bouquet cursor is handed to BouquetDao.fromCursor, and the handle is closed
                // right after the Order has its product.
                order.product = BouquetDao.fromCursor( cursor_ );
                db_.close();

                order.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
                order.price = cursor.getFloat(cursor.getColumnIndex("pu"));
                // A column value of 1 gives true, and any other value gives false.
                order.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
                order.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
                order.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;

                // Each date has its own try, so a NULL or unparsable date_op leaves only orderDate
                // unset, and date_exp is still read.
                try {
                    order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_op")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    order.deliveryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_exp")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                order.comment = cursor.getString(cursor.getColumnIndex("momo"));
                order.remarks = cursor.getString(cursor.getColumnIndex("otp"));
                order.billed = cursor.getInt(cursor.getColumnIndex("valide")) == 1;
                // shipped comes from encours, so when enCours is true or false every loaded order
                // has shipped equal to that flag.
                order.shipped = cursor.getInt(cursor.getColumnIndex("encours")) == 1;
                order.discount = cursor.getFloat(cursor.getColumnIndex("montant"));
                order.refunded = cursor.getInt(cursor.getColumnIndex("notifie")) == 1;
                order.archived = cursor.getInt(cursor.getColumnIndex("upgrade")) == 1;
                // The previous order is looked up with the same encours filter, so a parent whose
                // encours differs comes back as null. findById calls itself the same way, so the
                // whole chain of earlier orders is loaded for each row.
                order.parent = findById(cursor.getInt(cursor.getColumnIndex("id_previous")), enCours);
                order.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));

                // Each pass builds a new Order, so the list holds separate objects even when two
                // rows share a decoder or bouquet.
                orderList.add(order);
            }
        }

        // Only the outer cursor is closed here; the per-row handles were closed inside the loop.
        cursor.close();

        return orderList;
    }

    /**
     * Same loading as listByEncours, but the newest id comes first instead of the latest expiry.
     */
    @SuppressLint("Range")
    public final ArrayList listByEncoursSortedById(Boolean enCours){
        ArrayList<Order> orderList = new ArrayList<>();
        Order order = null;

        // Ordering by id DESC means that, when ids come from nextId, the most recently numbered
        // rows are listed first.
        Cursor cursor = database.query( "reabonnement",
                new String[]{
                        "id",
                        "code",
                        "id_decodeur",
                        "id_bouquet",
                        "qte",
                        "pu",
                        "charme",
                        "pvr",
                        "screen2",
                        "date_op",
                        "date_exp",
                        "momo",
                        "otp",
                        "valide",
                        "encours",
                        "montant",
                        "notifie",
                        "upgrade",
                        "id_previous",
                        "old_montant"}, " encours " + (enCours != null ? (enCours == true ? "= 1" :  "= 0") : "is null"),
                null, null, null, "id DESC" );

        if(cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                order = new Order();

                DecoderDao decoderDao = new DecoderDao(this.context);
                DatabaseHelper dbHelper = new DatabaseHelper(this.context);

                order.id = cursor.getInt(cursor.getColumnIndex("id"));
                order.reference = cursor.getString(cursor.getColumnIndex("code"));

                decoderDao.open();
                order.client = decoderDao.getById(cursor.getInt(cursor.getColumnIndex("id_decodeur")));
                decoderDao.close();

                SQLiteDatabase db_ = dbHelper.getWritableDatabase();
                Cursor cursor_ = db_.query( "bouquet",
                        new String[]{"id", "name",
                                "code", "prix" }, " id = " + cursor.getInt(cursor.getColumnIndex("id_bouquet")),
                        null, null, null, null );

                order.product = BouquetDao.fromCursor( cursor_ );
                db_.close();

                order.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
                order.price = cursor.getFloat(cursor.getColumnIndex("pu"));
                order.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
                order.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
                order.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;

                // As in the other readers, each date has its own catch, so a missing date_op does
                // not stop date_exp from being read.
                try {
                    order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_op")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    order.deliveryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_exp")));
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
                // The parent is found through findById with the same encours filter as the list
                // itself.
                order.parent = findById(cursor.getInt(cursor.getColumnIndex("id_previous")), enCours);
                order.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));

                orderList.add(order);
            }
        }

        cursor.close();

        return orderList;
    }

    /**
     * Loads orders that match both the charme flag and the encours flag, each of which can be
     * true, false or null, latest expiry first.
     */
    @SuppressLint("Range")
    public final ArrayList listByCharme(Boolean charme, Boolean enCours){
        ArrayList<Order> orderList = new ArrayList<>();
        Order order = null;

        // Both conditions are joined with "and"; for example charme true and enCours null gives "
        // charme = 1 and encours is null".
        Cursor cursor = database.query( "reabonnement",
                new String[]{
                        "id",
                        "code",
                        "id_decodeur",
                        "id_bouquet",
                        "qte",
                        "pu",
                        "charme",
                        "pvr",
                        "screen2",
                        "date_op",
                        "date_exp",
                        "momo",
                        "otp",
                        "valide",
                        "encours",
                        "montant",
                        "notifie",
                        "upgrade",
                        "id_previous",
                        "old_montant"}, " charme " + (charme != null ? (charme == true ? "= 1" :  "= 0") : "is null") + " and encours " + (enCours != null ? (enCours == true ? "= 1" :  "= 0") : "is null"),
                null, null, null, "date_exp DESC" );

        if(cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                order = new Order();

                DecoderDao decoderDao = new DecoderDao(this.context);
                DatabaseHelper dbHelper = new DatabaseHelper(this.context);

                order.id = cursor.getInt(cursor.getColumnIndex("id"));
                order.reference = cursor.getString(cursor.getColumnIndex("code"));

                decoderDao.open();
                order.client = decoderDao.getById(cursor.getInt(cursor.getColumnIndex("id_decodeur")));
                decoderDao.close();

                SQLiteDatabase db_ = dbHelper.getWritableDatabase();
                Cursor cursor_ = db_.query( "bouquet",
                        new String[]{"id", "name",
                                "code", "prix" }, " id = " + cursor.getInt(cursor.getColumnIndex("id_bouquet")),
                        null, null, null, null );

                order.product = BouquetDao.fromCursor( cursor_ );
                db_.close();

                order.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
                order.price = cursor.getFloat(cursor.getColumnIndex("pu"));
                // urgent is read from charme, so every order in the result has urgent equal to the
                // charme argument when that argument is not null.
                order.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
                order.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
                order.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;

                try {
                    order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_op")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    order.deliveryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_exp")));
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
                // The parent chain is loaded with enCours only; the charme filter does not apply
                // to parents.
                order.parent = findById(cursor.getInt(cursor.getColumnIndex("id_previous")), enCours);
                order.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));

                orderList.add(order);
            }
        }

        cursor.close();

        return orderList;
    }

    /**
     * Returns the single order with this id and encours state, or null if no row matches both,
     * including when id is null, because "id = null" matches nothing in SQL.
     */
    public final Order findById(Integer id, Boolean enCours) {
        Order order = null;

        // The id and the encours test are joined into one where clause, so an order with the right
        // id but another encours state is not found.
        Cursor cursor = database.query( "reabonnement",
                new String[]{
                        "id",
                        "code",
                        "id_decodeur",
                        "id_bouquet",
                        "qte",
                        "pu",
                        "charme",
                        "pvr",
                        "screen2",
                        "date_op",
                        "date_exp",
                        "momo",
                        "otp",
                        "valide",
                        "encours",
                        "montant",
                        "notifie",
                        "upgrade",
                        "id_previous",
                        "old_montant"}, " id = " + id + " and encours " + (enCours != null ? (enCours == true ? "= 1" :  "= 0") : "is null"),
                null, null, null, null );

        // Only the first row is read; id is expected to pick out at most one row.
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();

            order = new Order();

            DecoderDao decoderDao = new DecoderDao(this.context);
            // Unlike the list methods, the bouquet here is loaded through BouquetDao.findById
            // rather than through a query on the bouquet table.
            BouquetDao bouquetDao = new BouquetDao(this.context);

            order.id = cursor.getInt(cursor.getColumnIndex("id"));
            order.reference = cursor.getString(cursor.getColumnIndex("code"));

            decoderDao.open();
            order.client = decoderDao.getById(cursor.getInt(cursor.getColumnIndex("id_decodeur")));
            decoderDao.close();

            // The bouquet DAO is opened just for this one lookup and closed right after it.
            bouquetDao.open();
            order.product = bouquetDao.findById(cursor.getInt(cursor.getColumnIndex("id_bouquet")));
            bouquetDao.close();

            order.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
            order.price = cursor.getFloat(cursor.getColumnIndex("pu"));
            order.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
            order.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
            order.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;

            try {
                order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                        parse(cursor.getString(cursor.getColumnIndex("date_op")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                order.deliveryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                        parse(cursor.getString(cursor.getColumnIndex("date_exp")));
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
            // This recursive call follows id_previous back through earlier orders, and it stops
            // once a lookup finds no row and returns null.
            order.parent = findById(cursor.getInt(cursor.getColumnIndex("id_previous")), enCours);
            order.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));
        }

        cursor.close();

        // Null means either that no row had this id or that its encours value did not match the
        // filter.
        return order;
    }

    /**
     * Loads the orders of one decoder that match the encours flag, latest expiry first.
     */
    @SuppressLint("Range")
    public final ArrayList listByDecoder(Integer idDecoder, Boolean enCours){
        ArrayList<Order> orderList = new ArrayList<>();
        Order order = null;

        // For decoder 7 and enCours false the filter reads " id_decodeur = 7 and encours = 0"; a
        // null idDecoder gives "= null", which matches no rows.
        Cursor cursor = database.query( "reabonnement",
                new String[]{
                        "id",
                        "code",
                        "id_decodeur",
                        "id_bouquet",
                        "qte",
                        "pu",
                        "charme",
                        "pvr",
                        "screen2",
                        "date_op",
                        "date_exp",
                        "momo",
                        "otp",
                        "valide",
                        "encours",
                        "montant",
                        "notifie",
                        "upgrade",
                        "id_previous",
                        "old_montant"}, " id_decodeur = " + idDecoder + " and encours " + (enCours != null ? (enCours == true ? "= 1" :  "= 0") : "is null"),
                null, null, null, "date_exp DESC" );

        if(cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                order = new Order();

                DecoderDao decoderDao = new DecoderDao(this.context);
                DatabaseHelper dbHelper = new DatabaseHelper(this.context);

                order.id = cursor.getInt(cursor.getColumnIndex("id"));
                order.reference = cursor.getString(cursor.getColumnIndex("code"));

                decoderDao.open();
                // The client is loaded again for each row, even though every row in this result
                // has the same id_decodeur.
                order.client = decoderDao.getById(cursor.getInt(cursor.getColumnIndex("id_decodeur")));
                decoderDao.close();

                SQLiteDatabase db_ = dbHelper.getWritableDatabase();
                Cursor cursor_ = db_.query( "bouquet",
                        new String[]{"id", "name",
                                "code", "prix" }, " id = " + cursor.getInt(cursor.getColumnIndex("id_bouquet")),
                        null, null, null, null );

                order.product = BouquetDao.fromCursor( cursor_ );
                db_.close();

                order.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
                order.price = cursor.getFloat(cursor.getColumnIndex("pu"));
                order.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
                order.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
                order.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;

                try {
                    order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_op")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    order.deliveryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").
                            parse(cursor.getString(cursor.getColumnIndex("date_exp")));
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
                // Parents are loaded with the same encours filter and are not limited to this
                // decoder.
                order.parent = findById(cursor.getInt(cursor.getColumnIndex("id_previous")), enCours);
                order.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));

                orderList.add(order);
            }
        }

        cursor.close();

        // The list is empty when no order of this decoder has the requested encours state.
        return orderList;
    }

}
