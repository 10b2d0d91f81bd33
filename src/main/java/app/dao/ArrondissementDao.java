/*
 * Reads and writes Category rows in the "arrondissemnt" table, storing getId() in id and
 * getNomFr() in nom. A caller must call open before any query or write, because each one uses db,
 * which only open sets, and should call close when done. The static fromCursor turns the first row
 * of a cursor into a Category or null, and CompteDao calls it on its own queries as well.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.database.DatabaseHelper;
import app.model.Category;

public final class ArrondissementDao {

    public DatabaseHelper helper;
    public SQLiteDatabase db;

    public ArrondissementDao(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    public final void open() {
        this.db = this.helper.getWritableDatabase();
    }

    public final void close() {
        this.db.close();
    }

    public final void insert(Category category) {
        ContentValues valuesObj = new ContentValues();
        valuesObj.put("id", category.getId());
        valuesObj.put("nom", category.getNomFr());
        // The id is written as given rather than left to the database, and the row id that
        // SQLiteDatabase.insert returns is not used.
        this.db.insert("arrondissemnt", (String) null, valuesObj);
    }

    public final Category findById(Integer id) {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "nom"};
        String where = " id = " + id;
        return fromCursor(db.query("arrondissemnt", all, where, (String[]) null, (String) null, (String) null, (String) null));
    }

    public final Category findByName(String name) {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "nom"};
        String where = " nom like(?)";
        // The name is wrapped in % on both sides, so any nom containing it matches, e.g. "Nord"
        // also finds "Nord-Est"; with several matches fromCursor keeps only the first row.
        String[] args = new String[]{"%" + name + "%"};
        return fromCursor(db.query("arrondissemnt", all, where, args, (String) null, (String) null, (String) null));
    }

    public final void update(Category category) {
        ContentValues values = new ContentValues();
        values.put("nom", category.getNomFr());
        db.update("arrondissemnt", values, "id = " + category.getId(), (String[]) null);
    }

    @SuppressLint({"Range"})
    public final ArrayList getAll() {
        SQLiteDatabase db = this.db;
        String[] all = new String[]{"id", "nom"};
        // Sorted by nom ascending, so the list comes out alphabetical; an empty table gives an
        // empty list.
        Cursor c = db.query("arrondissemnt", all, (String) null, (String[]) null, (String) null, (String) null, "nom ASC");
        ArrayList list = new ArrayList();
        while (c.moveToNext()) {
            Category category = new Category();
            category.setId(c.getInt(c.getColumnIndex("id")));
            category.setNomFr(c.getString(c.getColumnIndex("nom")));
            list.add(category);
        }
        c.close();
        return list;
    }

    @SuppressLint({"Range"})
    public static Category fromCursor(Cursor c) {
        // No rows gives null, so callers must check for it; the cursor is closed on both paths and
        // must not be used afterward.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        Category category = new Category();
        category.setId(c.getInt(c.getColumnIndex("id")));
        category.setNomFr(c.getString(c.getColumnIndex("nom")));
        c.close();
        return category;
    }
}
