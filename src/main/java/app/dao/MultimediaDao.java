/*
 * Persists Video items in the SQLite "multimedia" table, each with titles and comments in two
 * languages, an image blob and a link. Callers call open() before any query or write and close()
 * afterwards, since every method goes through db. Rows come back as Video objects whose integer id
 * is converted to a String.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.model.Video;

import java.util.ArrayList;

public final class MultimediaDao {
    /**
     * Null until open() is called.
     */
    public SQLiteDatabase db;
    public DatabaseHelper databaseHelper;

    public MultimediaDao(Context context) {
        this.databaseHelper = new DatabaseHelper(context);
    }

    public final void open() {
        db = databaseHelper.getWritableDatabase();
    }

    public final void close() {
        db.close();
    }



    @SuppressLint("Range")
    public final Video getByLien(String lien) {
        Cursor cursor = db.query("multimedia", new String[] {
                        "id", "titre", "titreen", "comentaire", "comentaireen", "image", "lien"},
                " lien = ?"
                , new String[] { String.valueOf(lien) }, null, null, null);
        if (cursor.getCount() == 0) { cursor.close(); return null; }

        cursor.moveToFirst();
        Video m = new Video();
        m.setId(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
        m.setTitle(cursor.getString(cursor.getColumnIndex("titre")));
        m.setTitleEn(cursor.getString(cursor.getColumnIndex("titreen")));
        m.setComment(cursor.getString(cursor.getColumnIndex("comentaire")));
        m.setCommentEn(cursor.getString(cursor.getColumnIndex("comentaireen")));
        m.image = cursor.getBlob(cursor.getColumnIndex("image"));
        m.setLink(cursor.getString(cursor.getColumnIndex("lien")));
        cursor.close();
        return m;
    }

    /**
     * No id is put, so the Video's id plays no part in the insert.
     */
    public final void insert(Video m) {
        ContentValues values = new ContentValues();
        values.put("titre", m.getTitle());
        values.put("titreen", m.getTitleEn());
        values.put("comentaire", m.getComment());
        values.put("comentaireen", m.getCommentEn());
        values.put("image", m.image);
        values.put("lien", m.getLink());
        db.insert("multimedia", null, values);
    }

    @SuppressLint("Range")
    public final ArrayList<Video> getAll() {
        Cursor cursor = db.query("multimedia",
                new String[] { "id", "titre", "titreen", "comentaire", "comentaireen", "image", "lien" },
                null, null, null, null, " id DESC");

        ArrayList<Video> medias = new ArrayList<>();
        while (cursor.moveToNext()) {
            Video m = new Video();
            m.setId(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
            m.setTitle(cursor.getString(cursor.getColumnIndex("titre")));
            m.setTitleEn(cursor.getString(cursor.getColumnIndex("titreen")));
            m.setComment(cursor.getString(cursor.getColumnIndex("comentaire")));
            m.setCommentEn(cursor.getString(cursor.getColumnIndex("comentaireen")));
            m.image = cursor.getBlob(cursor.getColumnIndex("image"));
            m.setLink(cursor.getString(cursor.getColumnIndex("lien")));
            medias.add(m);
        }
        cursor.close();
        return medias;
    }

    /**
     * The Video's String id is appended to the where clause, so it must hold the numeric id that
     * getAll or getByLien produced; an id that matches no row deletes nothing.
     */
    public final void delete(Video m) {
        db.delete("multimedia",
                "id = " + m.getId(), null);
    }



}
