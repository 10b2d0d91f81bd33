/*
 * Persists Subscription objects in the compte table and rebuilds them, pulling in the linked
 * Category and Product from their own tables. insert and update turn the model into ContentValues,
 * writing dates as "yyyy-MM-dd HH:mm:ss.SSS" text. getAll and findById read the rows back, parse
 * those strings and resolve id_arrondissement and id_bouquet with separate queries. open must be
 * called before any method that uses db. The linked lookups open and close their own connections
 * through fresh DatabaseHelper or DAO instances, so this.db stays open for the outer cursor.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.database.DatabaseHelper;
import app.model.Category;
import app.model.Product;
import app.model.Subscription;

/**
 * Stores Subscription in the "compte" table, where field and column names differ: decoderNumber→numdeco,
 * lastName→name, phone→civilite, city→pays, status→email, reference→contact, notes→contact2,
 * remarks→code, label→code2, active→valide, surveyMode→ssl, expiryDate→date_exp, endDate→notifie,
 * renewalDate→notifie_version, cancelDate→notifie_news, accessEndDate→see_news. insert, update,
 * getAll and findById each repeat this mapping and must be kept in step.
 */
public final class CompteDao {
    public DatabaseHelper helper;
    public SQLiteDatabase db;
    /**
     * Kept so getAll and findById can build their own helpers and DAOs for the linked tables.
     */
    public Context context;

    public CompteDao(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context);
    }

    public final void open() {
        this.db = this.helper.getWritableDatabase();
    }

    public final void close() {
        this.db.close();
    }

    /**
     * classIns.id is not written, so the database supplies the key; open must already have set db.
     */
    public final void insert(Subscription classIns) {
        ContentValues values = new ContentValues();
        values.put("numdeco", classIns.decoderNumber);
        values.put("name", classIns.lastName);
        String firstName = classIns.firstName;
        values.put("firstname", firstName);
        values.put("civilite", classIns.phone);
        values.put("pays", classIns.city);
        Category category = classIns.category;
        // A null category leaves id_arrondissement out of the values, so the new row gets the
        // column's default.
        if (category != null) {
            values.put("id_arrondissement", category.getId());
        }

        values.put("email", classIns.status);
        values.put("contact", classIns.reference);
        values.put("contact2", classIns.notes);
        values.put("code", classIns.remarks);
        values.put("code2", classIns.label);
        // active and surveyMode go in as booleans, which SQLite stores as 1 or 0. The readers below
        // treat only 1 as true.
        values.put("valide", classIns.active);
        Product product = classIns.product;
        // Likewise a null product leaves id_bouquet at its default.
        if (product != null) {
            values.put("id_bouquet", product.getId());
        }

        // The expiration is stored as the last millisecond of its day
        if (classIns.expiryDate != null) {
            try {
                // The date is first cut to its day in the default time zone, so a time of 08:10 on
                // some day becomes 23:59:59.999 on that same day.
                String day = (new SimpleDateFormat("yyyy-MM-dd")).format(classIns.expiryDate);
                // If parsing fails the exception is printed and date_exp is left out of the row;
                // insert still goes ahead.
                Date endOfDay = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(day + " 23:59:59.999");
                String formatted = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(endOfDay);
                values.put("date_exp", formatted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.endDate != null) {
            try {
                // The other dates keep their exact time to the millisecond; a null date leaves its
                // column out of the values.
                values.put("notifie", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.endDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.renewalDate != null) {
            try {
                values.put("notifie_version", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.renewalDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.cancelDate != null) {
            try {
                values.put("notifie_news", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.cancelDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.accessEndDate != null) {
            try {
                values.put("see_news", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.accessEndDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // version is put even when null, which writes NULL into the column.
        values.put("version", classIns.version);
        values.put("ssl", classIns.surveyMode);
        // The returned row id is not copied back into classIns.id, so a caller that needs it must
        // read the row again.
        db.insert("compte", (String) null, values);
    }

    /**
     * Sends the same columns as insert, so the same rules hold, but here a null category, product
     * or date leaves the stored value unchanged rather than clearing it.
     */
    public final void update(Subscription classIns) {
        ContentValues values = new ContentValues();
        values.put("numdeco", classIns.decoderNumber);
        values.put("name", classIns.lastName);
        String firstName = classIns.firstName;
        values.put("firstname", firstName);
        values.put("civilite", classIns.phone);
        values.put("pays", classIns.city);
        Category category = classIns.category;
        if (category != null) {
            values.put("id_arrondissement", category.getId());
        }

        values.put("email", classIns.status);
        values.put("contact", classIns.reference);
        values.put("contact2", classIns.notes);
        values.put("code", classIns.remarks);
        values.put("code2", classIns.label);
        values.put("valide", classIns.active);
        Product product = classIns.product;
        if (product != null) {
            values.put("id_bouquet", product.getId());
        }

        // The expiration is stored as the last millisecond of its day
        if (classIns.expiryDate != null) {
            try {
                String day = (new SimpleDateFormat("yyyy-MM-dd")).format(classIns.expiryDate);
                Date endOfDay = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(day + " 23:59:59.999");
                String formatted = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(endOfDay);
                values.put("date_exp", formatted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.endDate != null) {
            try {
                values.put("notifie", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.endDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.renewalDate != null) {
            try {
                values.put("notifie_version", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.renewalDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.cancelDate != null) {
            try {
                values.put("notifie_news", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.cancelDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (classIns.accessEndDate != null) {
            try {
                values.put("see_news", ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))).format(classIns.accessEndDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        values.put("version", classIns.version);
        values.put("ssl", classIns.surveyMode);
        SQLiteDatabase database = db;
        StringBuilder where = (new StringBuilder()).append("id = ");
        Integer id = classIns.id;
        // The row is chosen by classIns.id; a null id builds "id = null", which matches no row, so
        // nothing is updated.
        database.update("compte", values, where.append(id).toString(), (String[]) null);
    }

    @SuppressLint("Range")
    public final ArrayList getAll() {
        // Columns are read by getColumnIndex, so their order in this list does not matter; there
        // is no ORDER BY, so rows come in SQLite's order.
        Cursor c = this.db.query("compte", new String[]{"id", "numdeco", "name", "firstname", "civilite", "pays", "id_arrondissement", "email", "contact", "contact2", "code", "code2", "valide", "id_bouquet", "date_exp", "notifie", "notifie_version", "notifie_news", "see_news", "version", "ssl"}, (String) null, (String[]) null, (String) null, (String) null, (String) null);
        ArrayList<Subscription> list = new ArrayList();

        while (c.moveToNext()) {
            Subscription sub = new Subscription();

            // Two fresh helpers per row give separate connections for the category and the product
            // lookup, each closed right after its query.
            DatabaseHelper db = new DatabaseHelper(context);
            DatabaseHelper db_ = new DatabaseHelper(context);
            sub.id = c.getInt(c.getColumnIndex("id"));
            sub.decoderNumber = c.getString(c.getColumnIndex("numdeco"));
            sub.lastName = c.getString(c.getColumnIndex("name"));
            String firstName = c.getString(c.getColumnIndex("firstname"));
            sub.firstName = firstName;
            sub.phone = c.getString(c.getColumnIndex("civilite"));
            sub.city = c.getString(c.getColumnIndex("pays"));
            SQLiteDatabase db_arron = db.getWritableDatabase();

            // SQLite cursors return 0 from getInt on NULL, so an unset link is looked up as id 0
            // and, unless such a row exists, leaves category null.
            int k = (c.getInt(c.getColumnIndex("id_arrondissement")));
            // This repeats ArrondissementDao.findById on the second connection so the static
            // fromCursor can be reused; fromCursor closes that cursor itself.
            sub.category = ArrondissementDao.fromCursor(db_arron.query("arrondissemnt", new String[]{"id", "nom"}, " id = " + (k), (String[]) null, (String) null, (String) null, (String) null));

            // Closing here ends only the per-row connection; the outer cursor on this.db stays
            // usable.
            db_arron.close();
            sub.status = c.getString(c.getColumnIndex("email"));
            sub.reference = c.getString(c.getColumnIndex("contact"));
            sub.notes = c.getString(c.getColumnIndex("contact2"));
            sub.remarks = c.getString(c.getColumnIndex("code"));
            sub.label = c.getString(c.getColumnIndex("code2"));
            boolean active = c.getInt(c.getColumnIndex("valide")) == 1;
            sub.active = active;
            SQLiteDatabase db_bq = db_.getWritableDatabase();
            int i = c.getInt(c.getColumnIndex("id_bouquet"));
            // The same lookup for the product, with the same 0-for-NULL rule on id_bouquet.
            sub.product = BouquetDao.fromCursor(db_bq.query("bouquet", new String[]{"id", "name", "code", "prix"}, " id = " + i, (String[]) null, (String) null, (String) null, (String) null));
            db_bq.close();

            // expiryDate comes back as the end-of-day value written by insert, not the caller's
            // original time. A NULL or unparsable date_exp is printed and leaves expiryDate null.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date expiry = dateFormat.parse(c.getString(c.getColumnIndex("date_exp")));
                sub.expiryDate = expiry;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Date endDate = null;
                String notifie = c.getString(c.getColumnIndex("notifie"));
                // NULL and empty text both give a null endDate without an exception; a malformed
                // string is printed and leaves endDate unassigned.
                if (notifie != null && !notifie.isEmpty()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    endDate = dateFormat.parse(c.getString(c.getColumnIndex("notifie")));
                }

                sub.endDate = endDate;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Date renewalDate = null;
                // Same null-or-empty rule as notifie.
                String notifieVersion = c.getString(c.getColumnIndex("notifie_version"));
                if (notifieVersion != null && !notifieVersion.isEmpty()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    renewalDate = dateFormat.parse(c.getString(c.getColumnIndex("notifie_version")));
                }

                sub.renewalDate = renewalDate;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Date cancelDate = null;
                // Same null-or-empty rule as notifie.
                String notifieNews = c.getString(c.getColumnIndex("notifie_news"));
                if (notifieNews != null && !notifieNews.isEmpty()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    cancelDate = dateFormat.parse(c.getString(c.getColumnIndex("notifie_news")));
                }

                sub.cancelDate = cancelDate;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Date validUntil = null;
                // Same null-or-empty rule as notifie.
                String seeNews = c.getString(c.getColumnIndex("see_news"));
                if (seeNews != null && !seeNews.isEmpty()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    validUntil = dateFormat.parse(c.getString(c.getColumnIndex("see_news")));
                }

                sub.accessEndDate = validUntil;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // version is copied as stored, so NULL gives null.
            sub.version = c.getString(c.getColumnIndex("version"));
            boolean surveyMode = c.getInt(c.getColumnIndex("ssl")) == 1;
            sub.surveyMode = surveyMode;
            list.add(sub);
        }

        c.close();
        // An empty table gives an empty list, never null.
        return list;
    }

    @SuppressLint("Range")
    public final Subscription findById(Integer id) {

        // A null id builds "id = null", which matches nothing, so the method returns null; a
        // missing id does the same.
        Cursor c = this.db.query("compte", new String[]{"id", "numdeco", "name", "firstname", "civilite", "pays", "id_arrondissement", "email", "contact", "contact2", "code", "code2", "valide", "id_bouquet", "date_exp", "notifie", "notifie_version", "notifie_news", "see_news", "version", "ssl"}, " id = " + id, (String[]) null, (String) null, (String) null, (String) null);
        Subscription sub = null;
        if (c.getCount() != 0) {
            c.moveToFirst();
            sub = new Subscription();
            // These DAOs open and close their own connections around each lookup, so a missing
            // linked row gives a null category or product.
            ArrondissementDao daoArrond = new ArrondissementDao(context);
            BouquetDao daoBq = new BouquetDao(context);
            sub.id = c.getInt(c.getColumnIndex("id"));
            sub.decoderNumber = c.getString(c.getColumnIndex("numdeco"));
            sub.lastName = c.getString(c.getColumnIndex("name"));
            String firstName = c.getString(c.getColumnIndex("firstname"));
            sub.firstName = firstName;
            sub.phone = c.getString(c.getColumnIndex("civilite"));
            sub.city = c.getString(c.getColumnIndex("pays"));
            daoArrond.open();
            // A NULL id_arrondissement is read as 0 and looked up as id 0.
            sub.category = daoArrond.findById((c.getInt(c.getColumnIndex("id_arrondissement"))));
            daoArrond.close();
            sub.status = c.getString(c.getColumnIndex("email"));
            sub.reference = c.getString(c.getColumnIndex("contact"));
            sub.notes = c.getString(c.getColumnIndex("contact2"));
            sub.remarks = c.getString(c.getColumnIndex("code"));
            sub.label = c.getString(c.getColumnIndex("code2"));
            boolean active = c.getInt(c.getColumnIndex("valide")) == 1;
            sub.active = active;
            daoBq.open();
            int bqId = c.getInt(c.getColumnIndex("id_bouquet"));
            sub.product = daoBq.findById(bqId);
            daoBq.close();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // A NULL date_exp makes parse throw; the exception is printed and expiryDate stays
                // unset.
                Date expiry = dateFormat.parse(c.getString(c.getColumnIndex("date_exp")));
                sub.expiryDate = expiry;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String notifie = c.getString(c.getColumnIndex("notifie"));
                Date parsed;
                // Only the empty string is tested here: a NULL notifie makes length() throw a
                // NullPointerException, which the catch prints, leaving endDate unset rather than
                // set to null.
                if (notifie.length() == 0) {
                    parsed = null;
                } else {
                    parsed = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(c.getString(c.getColumnIndex("notifie")));
                }

                Date date = parsed;
                sub.endDate = date;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String notifieVersion = c.getString(c.getColumnIndex("notifie_version"));
                Date parsed;
                // Same rule as notifie above.
                if (notifieVersion.length() == 0) {
                    parsed = null;
                } else {
                    parsed = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(c.getString(c.getColumnIndex("notifie_version")));
                }

                Date date = parsed;
                sub.renewalDate = date;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String notifieNews = c.getString(c.getColumnIndex("notifie_news"));
                Date parsed;
                // Same rule as notifie above.
                if (notifieNews.length() == 0) {
                    parsed = null;
                } else {
                    parsed = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(c.getString(c.getColumnIndex("notifie_news")));
                }

                Date date = parsed;
                sub.cancelDate = date;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Same rule as notifie above, with the length test done inline.
                boolean hasSeeNews = c.getString(c.getColumnIndex("see_news")).length() != 0;
                Date parsed;
                if (!hasSeeNews) {
                    parsed = null;
                } else {
                    parsed = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(c.getString(c.getColumnIndex("see_news")));
                }

                Date date = parsed;
                sub.accessEndDate = date;
            } catch (Exception e) {
                e.printStackTrace();
            }

            String version = c.getString(c.getColumnIndex("version"));
            sub.version = version;
            boolean surveyMode = c.getInt(c.getColumnIndex("ssl")) == 1;
            sub.surveyMode = surveyMode;
        }
        // The cursor is closed whether or not a row was found.
        c.close();

        return sub;
    }
}
