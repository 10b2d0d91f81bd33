/*
 * Persists Banner records in the SQLite "notification" table, keeping the field label in the idsvr
 * column and the field note in valeur. After open() sets db, the lookups by idsvr or by a marker
 * in the comment pass their cursor to the static mapCursor, which builds one Banner from the first
 * row, while getAll maps every row itself. Inserts and updates write the same set of columns.
 * Updates and deletes find the row by its local id rather than by idsvr.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.model.Banner;

import java.util.ArrayList;

public final class NotificationDao {
    /**
     * Null until open() runs; every instance method depends on it.
     */
    public SQLiteDatabase db;
    public DatabaseHelper databaseHelper;

    public NotificationDao(Context context) {
        this.databaseHelper = new DatabaseHelper(context);
    }

    public final void open() {
        db = databaseHelper.getWritableDatabase();
    }

    public final void close() {
        db.close();
    }

    /**
     * Finds rows whose comentaire contains the fixed marker text anywhere, since the pattern has %
     * on both sides; only the first match is returned, or null when there is none.
     */
    public final Banner getByComment() {
        Cursor cursor = db.query("notification", new String[] {
                        "id", "idsvr", "titre", "titreen", "comentaire", "comentaireen", "image", "lien", "valeur"}
                , " comentaire like('%#210!#%')"
                , null, null, null, null);
        return mapCursor(cursor);
    }

    /**
     * Looks up by the idsvr value that insert stores from label, bound as a selection argument so
     * the text is matched exactly as given.
     */
    public final Banner getByIdsvr(String idsvr) {
        Cursor cursor = db.query("notification", new String[] {
                        "id", "idsvr", "titre", "titreen", "comentaire", "comentaireen", "image", "lien", "valeur"}
                , " idsvr = ?"
                , new String[] { String.valueOf(idsvr) }, null, null, null);
        return mapCursor(cursor);
    }

    /**
     * No id is put, so n.getId() is not used on insert.
     */
    public final void insert(Banner n) {
        ContentValues values = new ContentValues();
        values.put("idsvr", n.label);
        values.put("titre", n.getTitle());
        values.put("titreen", n.getTitleEn());
        values.put("comentaire", n.getComment());
        values.put("comentaireen", n.getCommentEn());
        values.put("image", n.image);
        values.put("lien", n.getLink());
        values.put("valeur", n.note);
        db.insert("notification", null, values);
    }

    /**
     * Matches the row by the Banner's local id, so a Banner built by getAll or mapCursor already
     * carries the right key; idsvr itself can be changed here.
     */
    public final void update(Banner n) {
        ContentValues values = new ContentValues();
        values.put("idsvr", n.label);
        values.put("titre", n.getTitle());
        values.put("titreen", n.getTitleEn());
        values.put("comentaire", n.getComment());
        values.put("comentaireen", n.getCommentEn());
        values.put("image", n.image);
        values.put("lien", n.getLink());
        values.put("valeur", n.note);
        db.update("notification", values,
                "id = " + n.getId(), null);
    }

    @SuppressLint("Range")
    public final ArrayList<Banner> getAll() {
        Cursor cursor = db.query("notification",
                new String[] { "id", "idsvr", "titre", "titreen", "comentaire", "comentaireen", "image", "lien", "valeur" },
                null, null, null, null, "id desc");

        ArrayList<Banner> notifications = new ArrayList<>();
        while (cursor.moveToNext()) {
            Banner n = new Banner();
            n.setId(cursor.getInt(cursor.getColumnIndex("id")));
            n.label = cursor.getString(cursor.getColumnIndex("idsvr"));
            n.setTitle(cursor.getString(cursor.getColumnIndex("titre")));
            n.setTitleEn(cursor.getString(cursor.getColumnIndex("titreen")));
            n.setComment(cursor.getString(cursor.getColumnIndex("comentaire")));
            n.setCommentEn(cursor.getString(cursor.getColumnIndex("comentaireen")));
            n.image = cursor.getBlob(cursor.getColumnIndex("image"));
            n.setLink(cursor.getString(cursor.getColumnIndex("lien")));
            n.note = cursor.getString(cursor.getColumnIndex("valeur"));
            notifications.add(n);
        }
        cursor.close();
        return notifications;
    }

    public final void delete(Banner n) {
        db.delete("notification",
                "id = " + n.getId(), null);
    }

    @SuppressLint("Range")
    public static Banner mapCursor(Cursor cursor) {
        if (cursor.getCount() == 0) { cursor.close(); return null; }

        cursor.moveToFirst();
        Banner n = new Banner();
        n.setId(cursor.getInt(cursor.getColumnIndex("id")));
        n.label = cursor.getString(cursor.getColumnIndex("idsvr"));
        n.setTitle(cursor.getString(cursor.getColumnIndex("titre")));
        n.setTitleEn(cursor.getString(cursor.getColumnIndex("titreen")));
        n.setComment(cursor.getString(cursor.getColumnIndex("comentaire")));
        n.setCommentEn(cursor.getString(cursor.getColumnIndex("comentaireen")));
        n.image = cursor.getBlob(cursor.getColumnIndex("image"));
        n.setLink(cursor.getString(cursor.getColumnIndex("lien")));
        n.note = cursor.getString(cursor.getColumnIndex("valeur"));
        cursor.close();
        return n;
    }
}
