/*
 * SQLiteOpenHelper for the database file named by DATABASE_NAME. When the file has no schema yet,
 * the first open runs onCreate once and builds all eight tables. Later opens at the same version
 * call neither hook. The schema declares no NOT NULL or foreign-key constraints, so SQLite does
 * not check cross-table ids such as id_bouquet, id_decodeur or id_arrondissement.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database and creates the tables that the DAOs in app.dao read and write.
 * Dates are stored as text, 'yyyy-MM-dd HH:mm:ss.SSS'; flags as 0/1.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the helper open a different file, and rows in the old file are not
     * read.
     */
    public static final String DATABASE_NAME = "mit2canalp.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already have the file,
     * not onCreate. An existing database then keeps its current tables unless onUpgrade changes
     * them.
     */
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        // A null cursor factory means queries use the default cursor class.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements run in order inside the transaction that SQLiteOpenHelper opens around
        // onCreate. If one fails, none of the tables remain and onCreate runs again on the next
        // open.
        db.execSQL("CREATE TABLE decodeur (id INTEGER PRIMARY KEY, name TEXT, contact TEXT, number TEXT,"
                + " id_bouquet INTEGER, date_exp TEXT, etat INTEGER, valide INTEGER, code TEXT, cat_v INTEGER, groupe TEXT)");
        db.execSQL("CREATE TABLE bouquet (id INTEGER PRIMARY KEY, name TEXT, code TEXT, prix REAL)");
        db.execSQL("CREATE TABLE compte (id INTEGER PRIMARY KEY, numdeco TEXT, name TEXT, firstname TEXT, civilite TEXT,"
                + " pays TEXT, id_arrondissement INTEGER, email TEXT, contact TEXT, contact2 TEXT, code TEXT, code2 TEXT,"
                + " valide INTEGER, id_bouquet INTEGER, date_exp TEXT, notifie TEXT, notifie_version TEXT,"
                + " notifie_news TEXT, see_news TEXT, version TEXT, ssl INTEGER)");
        db.execSQL("CREATE TABLE arrondissemnt (id INTEGER PRIMARY KEY, nom TEXT)");
        db.execSQL("CREATE TABLE multimedia (id INTEGER PRIMARY KEY, titre TEXT, titreen TEXT, comentaire TEXT,"
                + " comentaireen TEXT, image BLOB, lien TEXT)");
        db.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY, idsvr TEXT, titre TEXT, titreen TEXT,"
                + " comentaire TEXT, comentaireen TEXT, image BLOB, lien TEXT, valeur TEXT)");
        db.execSQL("CREATE TABLE technicien (id INTEGER PRIMARY KEY, idsvr TEXT, id_arrondissement INTEGER, titre TEXT,"
                + " titreen TEXT, comentaire TEXT, comentaireen TEXT, image BLOB, lien TEXT, note TEXT, valeur TEXT)");
        // Without AUTOINCREMENT, so that a new row takes MAX(id)+1, the id RenewalDao.nextId() reserves.
        db.execSQL("CREATE TABLE reabonnement (id INTEGER PRIMARY KEY, code TEXT, id_decodeur INTEGER, id_bouquet INTEGER,"
                + " qte INTEGER, pu REAL, charme INTEGER, pvr INTEGER, screen2 INTEGER, date_op TEXT, date_exp TEXT,"
                + " momo TEXT, otp TEXT, valide INTEGER, encours INTEGER, montant REAL, notifie INTEGER, upgrade INTEGER,"
                + " id_previous INTEGER, old_montant REAL)");
    }

    /**
     * Runs when DATABASE_VERSION is higher than the version stored in the file. With this body,
     * the stored version is raised while the tables stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
