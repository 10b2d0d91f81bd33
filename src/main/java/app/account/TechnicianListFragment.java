/*
 * Shows the technicians stored in the local database, filters them as the user types and refreshes
 * them from the server. onResume fills the list from TechnicianDao.search(""), sends item clicks
 * to a TechnicianFragment in "mod" mode, replaces the search watcher and sets up the add button.
 * It then posts loadTechnicians to the main thread. When the device is online, loadTechnicians
 * asks the server for the "techn" list, rewrites the technicien table from it and redraws the list
 * and the count in the title; each entry's arrondissement is resolved from the local arrondissemnt
 * table. Errors are logged or ignored, and the local list stays on screen.
 */
package app.account;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.adapter.MixedRowAdapter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.dao.ArrondissementDao;
import app.dao.TechnicianDao;
import app.database.DatabaseHelper;
import app.decoder.AppVersionInfo;
import app.model.Article;
import app.model.Category;
import app.model.Video;
import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Liste des techniciens
 */
public class TechnicianListFragment extends BaseFragment {
    /**
     * The parent view from onCreateView. Later lookups and the callback's database context go
     * through it, so it must be set before onResume runs.
     */
    public ViewGroup container;
    public EditText searchField;
    // The search watcher of the last onResume, which each run replaces rather than adding more.
    public TextWatcher searchWatcher;
    /**
     * Replaced on every redraw. The item click listener reads from whatever adapter the list holds
     * at click time.
     */
    public ListView listView;
    /**
     * Working slot for the loop in loadTechnicians. It holds the row found for the current server
     * id, or null.
     */
    public Article technician;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_technicien).setChecked(true);
        // This first lookup goes through the activity; later redraws look the list up through
        // container.
        listView = h().findViewById(R.id.listTechnicienView);

        ArrayList<Article> data = new ArrayList<>();
        TechnicianDao ventesCmdDao = new TechnicianDao(k());
        // The DAO's db field has to be opened by hand before search and closed right after.
        // search("") returns every row.
        ventesCmdDao.db = ventesCmdDao.dbHelper.getWritableDatabase();
        data.addAll(ventesCmdDao.search(""));
        ventesCmdDao.db.close();
        TextView labTitre = container.findViewById(R.id.lab_titre);
        // The title carries the row count: 12 rows give the title string followed by " (12)".
        labTitre.setText(getString(R.string.app_techniciens)+" ("+data.size()+")");
        MixedRowAdapter adapter = new MixedRowAdapter(k(), data, 2);

        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // getItemAtPosition reads from the adapter in place when the click happens, so
                // after a search it returns the filtered row.
                Article item = (Article) listView.getItemAtPosition(position);
                TechnicianFragment fragment = new TechnicianFragment();
                // The technician and the mode are handed over through public fields and not
                // through fragment arguments.
                fragment.technician = item;
                fragment.mode = "mod";
                androidx.fragment.app.FragmentTransaction f = getActivity().getSupportFragmentManager().beginTransaction();
                f.replace(R.id.fragment_container, fragment, "my_fragment");
                f.commit();
            }
        });

        searchField = container.findViewById(R.id.val_recherche);
        // onResume runs from onStart and again from the system. Without removing the old watcher,
        // each run would add one more database query per keystroke.
        searchField.removeTextChangedListener(searchWatcher);
        searchField.addTextChangedListener(searchWatcher = new TextWatcher() {

            // Runs after every edit and queries the database again with the trimmed text, so
            // surrounding spaces don't change the result. An empty field lists all rows again.
            public void afterTextChanged(Editable s) {
                try {
                    ArrayList<Article> data = new ArrayList<>();
                    TechnicianDao userDao = new TechnicianDao(k());
                    userDao.db = userDao.dbHelper.getWritableDatabase();
                    data.addAll(userDao.search(searchField.getText().toString().trim()));
                    userDao.db.close();

                    // Each keystroke builds a fresh adapter that replaces the old one. An error is
                    // only logged and leaves the previous list showing.
                    MixedRowAdapter adapter = new MixedRowAdapter(container.getContext(), data, 2);
                    TextView labTitre = container.findViewById(R.id.lab_titre);
                    labTitre.setText(getString(R.string.app_techniciens)+" ("+data.size()+")");
                    listView = container.findViewById(R.id.listTechnicienView);
                    listView.setFastScrollEnabled(true);
                    listView.setAdapter(adapter);
                    container.invalidate();
                } catch (Exception ex) { ex.printStackTrace(); }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Button btnAdd = container.findViewById(R.id.btn_add_tecnicien);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);
                // Not cancelable, so the Ok button, which dismisses the dialog, is the only way to
                // close it.
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_apropos);
                builder.setMessage(getString(R.string.app_invite_cpartner));
                builder.setTitle(getString(R.string.app_become_tech));
                builder.setNegativeButton("Ok", new DismissDialogListener());
                AlertDialog alert = builder.create();
                alert.show();
                // The message view exists only after show() has built the dialog, so the links are
                // added after show. Linkify turns web addresses, email addresses and phone numbers
                // in the message into tappable links.
                TextView msg = (TextView) alert.findViewById(android.R.id.message);
                Linkify.addLinks(msg, Linkify.ALL);
            }
        });

        // Exécution dans le Thread principal
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadTechnicians();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    // Chargement et mise à jour de la liste des techniciens
    public void loadTechnicians() {
        // When offline, nothing is requested and the local rows stay as they are.
        if (NetworkUtils.isConnected(k())) { // mise à jour effective
            try {
                // Every parameter except the sixth is "-". The reply uses the multimedia list of
                // AppVersionInfo to carry the technician entries.
                MainActivity.apiService.getVersionDetails("-", "-", "-", "-", "-", "techn", "-", "-").enqueue(new Callback<AppVersionInfo>() {
                    @Override
                    public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {
                        AppVersionInfo body = response.body();
                        if (body != null) {
                            // Any other state, an empty body or a failed request leaves both the
                            // table and the screen unchanged.
                            if (body.getState().equals("Ok")) { // Si la reponse du serveur est OK
                                TechnicianDao userDao;
                                try {
                                    List<Video> train_videos = body.getMultimedias();
                                    userDao = new TechnicianDao(container.getContext());
                                    userDao.db = userDao.dbHelper.getWritableDatabase();
                                    // Every row is deleted before the loop, so the table keeps
                                    // only what this reply brings. An entry whose arrondissement
                                    // cannot be found is dropped and not kept from before.
                                    userDao.db.delete("technicien", null, null);
                                    // Parcours de la liste des articles
                                    for (Video item : train_videos) {
                                        // Each entry has its own try block, so a malformed entry
                                        // is logged and skipped without stopping the rest.
                                        try {
                                            // getId() has the form "serverId|arrondissementId"; e.g.
                                            // "T42|7" gives server id "T42" and arrondissement 7. An
                                            // id without "|" throws, which skips that entry only.
                                            technician = userDao.findByServerId(item.getId().substring(0, item.getId().indexOf("|")));
                                            // Null means no row with this server id was found, so
                                            // a new Article is built. Otherwise the found row is
                                            // updated.
                                            if (technician == null) {
                                                DatabaseHelper dbHelper = new DatabaseHelper(container.getContext());
                                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                // A separate connection queries the arrondissemnt
                                                // table for the numeric id after "|". A non-numeric
                                                // id throws NumberFormatException and skips the
                                                // entry, and when fromCursor gives null the entry is
                                                // not stored.
                                                Category arrondissement = ArrondissementDao.fromCursor(db.query("arrondissemnt",
                                                        new String[]{
                                                                "id",
                                                                "nom"
                                                        },
                                                        " id = " + Integer.parseInt(item.getId().substring(item.getId().indexOf("|") + 1)), null, null, null, null));
                                                db.close();
                                                if (arrondissement != null) {
                                                    // replaceAll strips every occurrence of the
                                                    // substring "null", not only a whole "null" value. A
                                                    // link "a|b" is stored as the integer quotient, e.g.
                                                    // "10|4" gives "2", and a link without "|" gives "".
                                                    // A zero divisor or a non-numeric part throws and
                                                    // skips that entry.
                                                    Article newTechnician = new Article(
                                                            item.getId().substring(0, item.getId().indexOf("|")),
                                                            arrondissement,
                                                            item.getTitle().replaceAll("null", ""),
                                                            item.getTitleEn().replaceAll("null", ""),
                                                            item.getComment().replaceAll("null", ""),
                                                            item.getCommentEn().replaceAll("null", ""),
                                                            item.getLink().contains("|") ? "" + Integer.parseInt(item.getLink().substring(0, item.getLink().indexOf("|"))) / Integer.parseInt(item.getLink().substring(item.getLink().indexOf("|") + 1)) : ""
                                                    );
                                                    // tags takes the arrondissement's French name, or ""
                                                    // when the article has no category.
                                                    newTechnician.tags = newTechnician.category != null ? newTechnician.category.getNomFr() : "";
                                                    userDao.insert(newTechnician);
                                                }
                                            } else {
                                                DatabaseHelper dbHelper = new DatabaseHelper(container.getContext());
                                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                // The same arrondissement lookup as in the insert
                                                // branch. When it gives null, the found row is not
                                                // updated.
                                                Category arrondissement = ArrondissementDao.fromCursor(db.query("arrondissemnt",
                                                        new String[]{
                                                                "id",
                                                                "nom"
                                                        },
                                                        " id = " + Integer.parseInt(item.getId().substring(item.getId().indexOf("|") + 1)), null, null, null, null));
                                                db.close();
                                                if (arrondissement != null) {
                                                    technician.setTitle(item.getTitle().replaceAll("null", ""));
                                                    technician.setTitleEn(item.getTitleEn().replaceAll("null", ""));
                                                    technician.setComment(item.getComment().replaceAll("null", ""));
                                                    technician.setCommentEn(item.getCommentEn().replaceAll("null", ""));
                                                    // The link follows the same quotient rule as for new
                                                    // entries.
                                                    technician.setLink(item.getLink().contains("|") ? "" + Integer.parseInt(item.getLink().substring(0, item.getLink().indexOf("|"))) / Integer.parseInt(item.getLink().substring(item.getLink().indexOf("|") + 1)) : "");
                                                    technician.category = arrondissement;
                                                    // category was just set to the arrondissement found
                                                    // above, so no null check is needed here.
                                                    technician.tags = technician.category.getNomFr();
                                                    userDao.update(technician);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception ex) {
                                    // An error outside the per-entry handling returns before the
                                    // list is redrawn. This happens, for example, when
                                    // getMultimedias returns null or the database cannot be
                                    // opened.
                                    ex.printStackTrace();
                                    return;
                                }
                                try {
                                    ArrayList<Article> data3 = new ArrayList<>();
                                    // The whole table is read back after the loop, so the list and
                                    // the count show what was actually stored and not the raw
                                    // reply.
                                    data3.addAll(userDao.search(""));
                                    userDao.db.close();
                                    TextView labTitre = container.findViewById(R.id.lab_titre);
                                    // getString throws IllegalStateException once the fragment is
                                    // detached. The empty catch below then skips the redraw
                                    // without any message.
                                    labTitre.setText(getString(R.string.app_techniciens)+" (" + data3.size() + ")");
                                    MixedRowAdapter adapter = new MixedRowAdapter(container.getContext(), data3, 2);
                                    listView = container.findViewById(R.id.listTechnicienView);
                                    listView.setFastScrollEnabled(true);
                                    listView.setAdapter(adapter);
                                    container.invalidate(); // Mise à jour de la liste affichée
                                } catch (Exception t) { }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AppVersionInfo> call, Throwable t) { }
                });
            } catch (Exception t) { }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the lookups in onResume and in the callback of loadTechnicians. inflate gets
        // false because the fragment manager attaches the returned view.
        this.container = container;
        return inflater.inflate(R.layout.list_techniciens_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the system calls onResume again after this, a normal start posts two refreshes
        // from the server.
        onResume();
    }
}
