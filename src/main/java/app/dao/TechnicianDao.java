/*
 * Reads and writes rows of the technicien table as Article objects, turning each row's
 * id_arrondissement into a category object through a second table. All queries and writes go
 * through the public db field, which the constructor does not set, so a caller must assign an open
 * database to it before calling findByServerId, search, insert or update. Lookups copy the same
 * eleven columns into Article fields, and insert and update write ten of them back, leaving id to
 * the database.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.recyclerview.widget.b_2;

import app.database.DatabaseHelper;
import app.model.Article;

import java.util.ArrayList;

public final class TechnicianDao {
    public Context context;
    /**
     * Shared by every method here; if it is still null at the first db.query, db.insert or
     * db.update, that call throws NullPointerException.
     */
    public SQLiteDatabase db;
    public DatabaseHelper dbHelper;

    public TechnicianDao(Context context){
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns the first row whose idsvr equals value, or null when none matches; if several rows
     * share that idsvr, the rest are ignored. A null value becomes the text "null" through
     * String.valueOf, so it matches only a row storing that text.
     */
    public final Article findByServerId(String value){
        Cursor insertCursor = this.db.query("technicien",new String[]{"id","idsvr","id_arrondissement","titre","titreen","comentaire","comentaireen","image","lien","note","valeur"}, " idsvr = ?", new String[]{String.valueOf(value)},null,null,null);
        if(insertCursor.getCount() == 0){
            insertCursor.close();
            return null;
        }
        insertCursor.moveToFirst();
        Article article = new Article();
        ArrondissementDao dao = new ArrondissementDao(this.context);
        article.setId(insertCursor.getInt(insertCursor.getColumnIndex("id")));
        article.reference = insertCursor.getString(insertCursor.getColumnIndex("idsvr"));
        // The category is read through ArrondissementDao, which is opened just for this one
        // findById call and closed right after it.
        dao.open();
        article.category = dao.findById(insertCursor.getInt(insertCursor.getColumnIndex("id_arrondissement")));
        dao.close();
        article.setTitle(insertCursor.getString(insertCursor.getColumnIndex("titre")));
        article.setTitleEn(insertCursor.getString(insertCursor.getColumnIndex("titreen")));
        article.setComment(insertCursor.getString(insertCursor.getColumnIndex("comentaire")));
        article.setCommentEn(insertCursor.getString(insertCursor.getColumnIndex("comentaireen")));
        article.image = insertCursor.getBlob(insertCursor.getColumnIndex("image"));
        article.setLink(insertCursor.getString(insertCursor.getColumnIndex("lien")));
        article.summary = insertCursor.getString(insertCursor.getColumnIndex("note"));
        article.tags = insertCursor.getString(insertCursor.getColumnIndex("valeur"));
        insertCursor.close();
        return article;
    }

    @SuppressLint("Range")
    public final ArrayList search(String titre){
        // Wrapping in % makes a substring match: titre "eau" becomes "%eau%" and matches any row
        // whose valeur, titre, titreen, comentaire or lien contains "eau". A % or _ inside titre
        // also acts as a wildcard.
        String pattern = "%" + titre + "%";
        // All five ? are bound to the same pattern; rows sort by valeur ascending, then titreen
        // and lien descending, then titre ascending.
        Cursor insertCursor = this.db.query("technicien",new String[]{"id","idsvr","id_arrondissement","titre","titreen","comentaire","comentaireen","image","lien","note","valeur"},
                " (valeur like ?"
                        + " or " + "titre like ?"
                        + " or " + "titreen like ?"
                        + " or " + "comentaire like ?"
                        + " or lien like ?)" ,
                new String[]{pattern, pattern, pattern, pattern, pattern},null,null,"valeur, titreen desc, lien desc, titre");
        ArrayList<Article> articles = new ArrayList<>();
        while (insertCursor.moveToNext()){
            Article article = new Article();
            // A new helper and connection are created for every result row, so each match costs
            // one more database open and close.
            SQLiteOpenHelper helper = new DatabaseHelper(this.context);
            article.setId(insertCursor.getInt(insertCursor.getColumnIndex("id")));
            article.reference = insertCursor.getString(insertCursor.getColumnIndex("idsvr"));
            // Look up the arrondissement through a separate connection
            SQLiteDatabase database = helper.getWritableDatabase();
            // The category row comes from the arrondissemnt table, selected by the row's
            // arrondissement id, and is turned into the category by ArrondissementDao.fromCursor.
            Cursor cursor = database.query("arrondissemnt",new String[]{"id","nom"}, " id = "+ b_2.c(insertCursor,"id_arrondissement"), null,null,null,null);
            article.category = ArrondissementDao.fromCursor(cursor);
            database.close();
            article.setTitle(insertCursor.getString(insertCursor.getColumnIndex("titre")));
            article.setTitleEn(insertCursor.getString(insertCursor.getColumnIndex("titreen")));
            article.setComment(insertCursor.getString(insertCursor.getColumnIndex("comentaire")));
            article.setCommentEn(insertCursor.getString(insertCursor.getColumnIndex("comentaireen")));
            article.image = insertCursor.getBlob(insertCursor.getColumnIndex("image"));
            article.setLink(insertCursor.getString(insertCursor.getColumnIndex("lien")));
            article.summary = insertCursor.getString(insertCursor.getColumnIndex("note"));
            article.tags = insertCursor.getString(insertCursor.getColumnIndex("valeur"));
            articles.add(article);
        }
        // With no matches the loop never runs and an empty list is returned, not null as in
        // findByServerId.
        insertCursor.close();
        return articles;
    }

    public final void insert(Article article){
        ContentValues contentValues = new ContentValues();
        contentValues.put("idsvr", article.reference);
        // Without a category the column is left out, so the new row gets that column's default,
        // which is NULL unless the schema sets one.
        if(article.category != null) {
            contentValues.put("id_arrondissement", article.category.getId());
        }
        contentValues.put("titre", article.getTitle());
        contentValues.put("titreen", article.getTitleEn());
        contentValues.put("comentaire", article.getComment());
        contentValues.put("comentaireen", article.getCommentEn());
        contentValues.put("image", article.image);
        contentValues.put("lien", article.getLink());
        contentValues.put("note", article.summary);
        contentValues.put("valeur", article.tags);
        // SQLiteDatabase.insert returns the new row id or -1 on failure; that result is dropped
        // here, so the article's own id is not set.
        this.db.insert("technicien",null,contentValues);
    }

    public final void update(Article article) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("idsvr", article.reference);
        // With a null category the stored id_arrondissement is left as it was rather than cleared.
        if(article.category != null) {
            contentValues.put("id_arrondissement", article.category.getId());
        }
        contentValues.put("titre", article.getTitle());
        contentValues.put("titreen", article.getTitleEn());
        contentValues.put("comentaire", article.getComment());
        contentValues.put("comentaireen", article.getCommentEn());
        contentValues.put("image", article.image);
        contentValues.put("lien", article.getLink());
        contentValues.put("note", article.summary);
        contentValues.put("valeur", article.tags);
        // Rows are matched on the local id, not idsvr; an id with no row changes nothing and
        // raises no error.
        this.db.update("technicien",contentValues,"id = " +article.getId() ,null);
    }
}
