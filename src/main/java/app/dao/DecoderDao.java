/*
 * Stores and loads Customer records in the SQLite "decodeur" table, turning each row's id_bouquet
 * into a bouquet object through a second lookup on the "bouquet" table. Callers construct the DAO,
 * call open() to get the writable database into db, run queries or writes, then call close();
 * every method except the constructor needs db set. Single-row lookups hand their cursor to
 * mapCursor, while getAll maps its rows inline. Flags are kept as 1/0 integers, and the expiry is
 * kept as a "yyyy-MM-dd HH:mm:ss.SSS" string that both writers produce and both readers parse.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.model.Customer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class DecoderDao {
    /**
     * Null until open() runs; shared by every query, insert and update.
     */
    public SQLiteDatabase db;
    public DatabaseHelper databaseHelper;
    /**
     * Kept so that mapCursor and getAll can open their own connections for the bouquet lookups.
     */
    public Context context;



    public DecoderDao(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(context);
    }

    public final void open() {
        db = databaseHelper.getWritableDatabase();
    }

    public final void close() {
        db.close();
    }

    /**
     * Returns the row with this id as mapped by mapCursor, or null when no row matches.
     */
    public final Customer getById(Integer id) {
        Cursor cursor = db.query("decodeur", new String[] {
                "id", "name", "contact", "number", "id_bouquet", "date_exp", "etat", "valide", "code", "cat_v", "groupe"}
                , " id = " + id
                , null, null, null, null);
        return mapCursor(cursor);
    }

    /**
     * Binds the number as a selection argument; if several rows share it, mapCursor keeps only the
     * first row the query returns.
     */
    public final Customer getByNumber(String number) {
        Cursor cursor = db.query("decodeur", new String[] {
                        "id", "name", "contact", "number", "id_bouquet", "date_exp", "etat", "valide", "code", "cat_v", "groupe"}
                , " number = ?"
                , new String[] { String.valueOf(number) }, null, null, null);
        return mapCursor(cursor);
    }

    @SuppressLint("Range")
    public final ArrayList<Customer> getAll() {
        Cursor cursor = db.query("decodeur",
                new String[] { "id", "name", "contact", "number", "id_bouquet", "date_exp", "etat", "valide", "code", "cat_v", "groupe" },
                null, null, null, null, "name");

        ArrayList<Customer> customers = new ArrayList<>();
        while (cursor.moveToNext()) {
            Customer customer = new Customer();
            customer.setId(cursor.getInt(cursor.getColumnIndex("id")));
            customer.setName( cursor.getString(cursor.getColumnIndex("name")));
            customer.address = cursor.getString(cursor.getColumnIndex("contact"));
            customer.setNumber(cursor.getString(cursor.getColumnIndex("number")));
            DatabaseHelper helper = new DatabaseHelper(context);
            SQLiteDatabase database = helper.getWritableDatabase();

            // The id_bouquet of the current outer row is appended to the where clause of the
            // bouquet query.
            Cursor cursor2 = database.query("bouquet",
                    new String[] { "id", "name", "code", "prix" },
                    " id = " + cursor.getInt(cursor.getColumnIndex("id_bouquet")),
                    null, null, null, null);
            customer.setBouquet(BouquetDao.fromCursor(cursor2));
            database.close();
            // A null or malformed date_exp is caught and printed, so the rest of the row still
            // maps and only the expiry is left unset.
            try {
                customer.setExpiryDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(cursor.getString(cursor.getColumnIndex("date_exp"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a stored 1 reads as true; 0 or any other integer reads as false.
            customer.setActive(cursor.getInt(cursor.getColumnIndex("etat")) == 1);
            customer.setValid(cursor.getInt(cursor.getColumnIndex("valide")) == 1);
            customer.city = cursor.getString(cursor.getColumnIndex("code"));
            customer.trial = cursor.getInt(cursor.getColumnIndex("cat_v")) == 1;
            customer.notes = cursor.getString(cursor.getColumnIndex("groupe"));
            customers.add(customer);
        }
        cursor.close();
        return customers;
    }

    /**
     * No id is put, so the customer's own id plays no part in the insert; a null bouquet writes a
     * null id_bouquet.
     */
    public final void insert(Customer customer) {
        ContentValues values = new ContentValues();
        values.put("name", customer.getName());
        values.put("contact", customer.address);
        values.put("number", customer.getNumber());
        values.put("id_bouquet", customer.getBouquet() != null ? customer.getBouquet().getId() : null);

        if (customer.getExpiryDate() != null) {
            // Formatting with "yyyy-MM-dd" drops the time of day, and appending " 23:59:59.999"
            // moves any moment on that day to its end; the result uses the same pattern that
            // mapCursor and getAll parse, and if anything fails, date_exp is simply left out.
            try {
                // The expiry is stored as the last millisecond of its day
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                        new SimpleDateFormat("yyyy-MM-dd").format(customer.getExpiryDate()) + " 23:59:59.999"
                );                values.put("date_exp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Booleans are written as 1 or 0 to match the == 1 checks made when reading.
        values.put("etat", customer.getActive() ? 1 : 0);
        values.put("valide", customer.getValid() ? 1 : 0);
        values.put("code", customer.city);
        values.put("cat_v", customer.trial ? 1 : 0);
        values.put("groupe", customer.notes);
        db.insert("decodeur", null, values);
    }

    /**
     * Rewrites every mapped column of the row whose id equals customer.getId(); no row changes
     * when that id is absent.
     */
    public final void update(Customer customer) {
        ContentValues values = new ContentValues();
        values.put("name", customer.getName());
        values.put("contact", customer.address);
        values.put("number", customer.getNumber());
        values.put("id_bouquet", customer.getBouquet() != null ? customer.getBouquet().getId() : null);

        // With a null expiry, date_exp is not among the values, so the row keeps the expiry it
        // already has.
        if (customer.getExpiryDate() != null) {
            try {
                // The expiry is stored as the last millisecond of its day
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                        new SimpleDateFormat("yyyy-MM-dd").format(customer.getExpiryDate()) + " 23:59:59.999"
                );                values.put("date_exp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        values.put("etat", customer.getActive() ? 1 : 0);
        values.put("valide", customer.getValid() ? 1 : 0);
        values.put("code", customer.city);
        values.put("cat_v", customer.trial ? 1 : 0);
        values.put("groupe", customer.notes);
        db.update("decodeur", values,
                "id = " + customer.getId(), null);
    }

    @SuppressLint("Range")
    public final Customer mapCursor(Cursor cursor) {
        if (cursor.getCount() == 0) { cursor.close(); return null; }

        cursor.moveToFirst();
        Customer customer = new Customer();
        customer.setId(cursor.getInt(cursor.getColumnIndex("id")));
        customer.setName( cursor.getString(cursor.getColumnIndex("name")));
        customer.address = cursor.getString(cursor.getColumnIndex("contact"));
        customer.setNumber(cursor.getString(cursor.getColumnIndex("number")));
        // Unlike getAll, the bouquet is fetched through a separate BouquetDao that is opened and
        // closed around this single lookup.
        BouquetDao bouquetDao = new BouquetDao(context);
        bouquetDao.open();
        customer.setBouquet(bouquetDao.findById(cursor.getInt(cursor.getColumnIndex("id_bouquet"))));
        bouquetDao.close();
        try {
            customer.setExpiryDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(cursor.getString(cursor.getColumnIndex("date_exp"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        customer.setActive(cursor.getInt(cursor.getColumnIndex("etat")) == 1);
        customer.setValid(cursor.getInt(cursor.getColumnIndex("valide")) == 1);
        customer.city = cursor.getString(cursor.getColumnIndex("code"));
        customer.trial = cursor.getInt(cursor.getColumnIndex("cat_v")) == 1;
        customer.notes = cursor.getString(cursor.getColumnIndex("groupe"));
        cursor.close();
        return customer;
    }



}
