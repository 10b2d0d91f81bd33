/*
 * Reads and writes Product rows in the bouquet table, where the price lives in the prix column. As
 * with the other DAOs here, open must run before any call that uses db, and close after. insert
 * leaves id to the database while update finds its row by product.getId(). fromCursor is static so
 * that CompteDao can turn its own bouquet queries into a Product.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.database.DatabaseHelper;
import app.model.Product;

public final class BouquetDao {

    public DatabaseHelper helper;
    public SQLiteDatabase db;

    public BouquetDao(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    public final void open() {
        this.db = this.helper.getWritableDatabase();
    }

    public final void close() {
        this.db.close();
    }

    /**
     * id is not among the values, so the database supplies it; the Product passed in is not given
     * the new id.
     */
    public final void insert(Product product) {
        ContentValues valuesObj = new ContentValues();
        valuesObj.put("name", product.getName());
        valuesObj.put("code", product.getCode());
        valuesObj.put("prix", product.getPrice());
        this.db.insert("bouquet", (String) null, valuesObj);
    }

    public final Product findById(Integer id) {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "name", "code", "prix"};
        String where = " id = " + id;
        return fromCursor(db.query("bouquet", all, where, (String[]) null, (String) null, (String) null, (String) null));
    }

    public final Product findByName(String name) {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "name", "code", "prix"};
        String where = " name LIKE(?)";
        // Unlike the category name search, no % is added, so LIKE matches the whole name unless
        // the caller passes wildcards; SQLite's LIKE ignores ASCII case, so "gold" finds "Gold".
        // String.valueOf turns a null name into the text "null".
        String[] args = new String[]{String.valueOf(name)};
        return fromCursor(db.query("bouquet", all, where, args, (String) null, (String) null, (String) null));
    }

    public final Product findByCode(String code) {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "name", "code", "prix"};
        String where = " code LIKE(?)";
        // Same matching rule as findByName, applied to code; if several rows match, fromCursor
        // keeps the first.
        String[] args = new String[]{String.valueOf(code)};
        return fromCursor(db.query("bouquet", all, where, args, (String) null, (String) null, (String) null));
    }

    public final void update(Product product) {
        ContentValues values = new ContentValues();
        values.put("name", product.getName());
        values.put("code", product.getCode());
        values.put("prix", product.getPrice());
        // Every column but id is overwritten; an id that matches no row changes nothing and raises
        // no error.
        db.update("bouquet", values, "id = " + product.getId(), (String[]) null);
    }

    @SuppressLint({"Range"})
    public final ArrayList getAll() {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "name", "code", "prix"};
        // No ordering is given, so the list follows whatever order SQLite returns the rows in.
        Cursor c = db.query("bouquet", all, (String) null, (String[]) null, (String) null, (String) null, (String) null);
        ArrayList list = new ArrayList();
        while (c.moveToNext()) {
            Product product = new Product();
            product.setId(c.getInt(c.getColumnIndex("id")));
            product.setName(c.getString(c.getColumnIndex("name")));
            product.setCode(c.getString(c.getColumnIndex("code")));
            product.setPrice(c.getFloat(c.getColumnIndex("prix")));
            list.add(product);
        }

        c.close();
        return list;
    }

    @SuppressLint({"Range"})
    public static Product fromCursor(Cursor c) {
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        Product product = new Product();
        product.setId(c.getInt(c.getColumnIndex("id")));
        product.setName(c.getString(c.getColumnIndex("name")));
        product.setCode(c.getString(c.getColumnIndex("code")));
        // prix is read as a float, so a stored 12.5 comes back as 12.5f.
        product.setPrice(c.getFloat(c.getColumnIndex("prix")));
        c.close();
        return product;
    }
}
