/*
 * Displays one technician, held as an Article, in a read-only form with three actions: rate,
 * contact and delete. onCreateView saves the parent in the static container, which later view
 * lookups and dialogs use, and onResume, also called from onStart, fills the form and wires the
 * buttons. Rating posts a pipe-joined string through MainActivity.apiService. On an "Ok" reply it
 * either deletes the local technicien row or refreshes the Article from the first returned item
 * and saves it with TechnicianDao. Contacting opens the dialer or WhatsApp, and deleting removes
 * the local row and shows HomeFragment.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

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

public class TechnicianFragment extends BaseFragment {
    /**
     * Static and set by each onCreateView, so it holds the parent of the most recently created
     * fragment view. The form's findViewById calls and every dialog builder here go through it.
     */
    public static ViewGroup container;
    /**
     * Rebuilt on each rate-button click together with dialogSpinner. The dialog's save handler
     * reads the spinner from these fields, so they refer to the latest dialog.
     */
    public View dialogView;
    public Spinner dialogSpinner;
    /**
     * Disabled display of the current rating, so its selection changes only through setSelection:
     * in mod mode and after a successful save.
     */
    public Spinner adviceSpinner;
    /**
     * Shown when a rating is sent and dismissed by each branch of the request callback, after an
     * isShowing check.
     */
    public ProgressDialog progressDialog;
    /**
     * Only "mod" fills the form from technician and sets the update title; any other value leaves
     * the fields empty.
     */
    public String mode = "mod";
    /**
     * The technician shown and edited. getTitle is the name, the category's French name is the
     * city, getTitleEn the registration, getComment the phone, getCommentEn the email, and getLink
     * the rating position as decimal text. summary holds the last rating sent. It must be set
     * before the buttons are used and, in mod mode, before the fragment resumes.
     */
    public Article technician;
    /**
     * Six labels: index 0 is blank, then five ratings from Bad to Excellent. The display spinner
     * and the rating dialog share this list, so a spinner position equals the stored rating.
     */
    public ArrayList<String> adviceOptions = new ArrayList<>();
    /**
     * Dialog position of the last rating, from 1 to 5 because position 0 is rejected. It is sent
     * in the request and copied into summary after success.
     */
    public int selectedAdvice = 0;

    /**
     * The parent is kept in the static container before inflating. Passing attachToRoot false
     * leaves adding the view to the fragment manager.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        TechnicianFragment.container = parent;
        return inflater.inflate(R.layout.technicien_fragment, parent, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Its setup runs here and again when the fragment resumes. Because it clears adviceOptions
        // and replaces the listeners, the second run still leaves one set of six options and one
        // handler per button.
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();
        android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_technicien, true);
        // Each detail field is dimmed to 75% opacity and made non-focusable, so the form can be
        // read but not typed into.
        EditText nameField = (EditText) container.findViewById(R.id.val_nom);
        nameField.setAlpha(0.75F);
        nameField.setFocusable(false);
        EditText cityField = (EditText) container.findViewById(R.id.val_ville);
        cityField.setAlpha(0.75F);
        cityField.setFocusable(false);
        EditText contactField = (EditText) container.findViewById(R.id.val_contact);
        contactField.setAlpha(0.75F);
        contactField.setFocusable(false);
        EditText emailField = (EditText) container.findViewById(R.id.val_email);
        emailField.setAlpha(0.75F);
        emailField.setFocusable(false);
        EditText registrationField = (EditText) container.findViewById(R.id.val_matricule);
        registrationField.setAlpha(0.75F);
        registrationField.setFocusable(false);
        // The rating spinner is disabled too, so only setSelection calls in this class change it.
        this.adviceSpinner = (Spinner) container.findViewById(R.id.val_avis);
        this.adviceSpinner.setAlpha(0.75F);
        this.adviceSpinner.setEnabled(false);
        this.adviceSpinner.setFocusable(false);
        // Clearing first stops repeated onResume calls from appending a second set of labels to
        // the shared list.
        this.adviceOptions.clear();
        this.adviceOptions.add("");
        // Any language string containing "fr", such as "fr" or "fr_FR", selects the French labels;
        // anything else gets English.
        this.adviceOptions.add(MainActivity.language.contains("fr") ? "Mauvais" : "Bad");
        this.adviceOptions.add(MainActivity.language.contains("fr") ? "Médiocre" : "Poor");
        this.adviceOptions.add(MainActivity.language.contains("fr") ? "Moyen" : "Average");
        this.adviceOptions.add(MainActivity.language.contains("fr") ? "Assez bon" : "Pretty good");
        this.adviceOptions.add(MainActivity.language.contains("fr") ? "Excellent" : "Excellent");
        // The same adviceOptions list feeds this adapter and the dialog's adapter, which keeps
        // positions in both spinners aligned.
        ArrayAdapter<String> adviceAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, this.adviceOptions);
        adviceAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item_dark);
        this.adviceSpinner.setAdapter(adviceAdapter);
        this.adviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = (String) TechnicianFragment.this.adviceSpinner.getItemAtPosition(position);
                // -1 is white as an ARGB int. Child 0 is the view showing the chosen item, and it
                // may not exist yet on the first callback, hence the null check.
                if (parent.getChildAt(0) != null)
                    ((TextView) parent.getChildAt(0)).setTextColor(-1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        TextView titleView = (TextView) container.findViewById(R.id.lab_titre);
        // Only in mod mode is the form filled. The title joins two string resources as "first
        // (second)".
        if (this.mode.equals("mod")) {
            titleView.setText(r(R.string.app_technicien) + " (" + r(R.string.app_mise_jour) + ")");
            nameField.setText(this.technician.getTitle());
            Context context = k();
            SQLiteClosable database = new DatabaseHelper(context).getWritableDatabase();
            // The city shown is the category's French name. A successful save reloads that
            // category from the arrondissemnt table.
            cityField.setText(this.technician.category.getNomFr());
            database.close();
            registrationField.setText(this.technician.getTitleEn());
            contactField.setText(this.technician.getComment());
            emailField.setText(this.technician.getCommentEn());
            // link holds the rating position as text, so "3" selects index 3, the
            // "Moyen"/"Average" label. A null or empty link leaves the blank entry selected, and
            // non-numeric text throws NumberFormatException.
            if (this.technician.getLink() != null && !this.technician.getLink().isEmpty())
                this.adviceSpinner.setSelection(Integer.parseInt(this.technician.getLink()), true);
        }
        ((Button) container.findViewById(R.id.btn_add_noter)).setOnClickListener(new View.OnClickListener() {
            // Rate button: each click builds a new dialog, inflating dialog_input without a parent
            // and keeping its spinner in fields for the save handler.
            @Override
            public void onClick(View view) {
                TechnicianFragment.this.dialogView = LayoutInflater.from(TechnicianFragment.container.getContext()).inflate(R.layout.dialog_input, null, false);
                TechnicianFragment.this.dialogSpinner = (Spinner) TechnicianFragment.this.dialogView.findViewById(R.id.val_avis_dialog);
                // Built on the same adviceOptions list, so a dialog position equals the rating
                // index stored in link.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(TechnicianFragment.this.dialogView.getContext(), android.R.layout.simple_spinner_item, TechnicianFragment.this.adviceOptions);
                adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item_dark);
                TechnicianFragment.this.dialogSpinner.setAdapter(adapter);
                TechnicianFragment.this.dialogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        if (parent.getChildAt(0) != null)
                            ((TextView) parent.getChildAt(0)).setTextColor(-1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(TechnicianFragment.container.getContext(), R.style.MyDialogTheme);
                builder.setTitle(TechnicianFragment.this.getString(R.string.app_noter_tech));
                builder.setView(TechnicianFragment.this.dialogView);
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage(TechnicianFragment.this.technician.getTitle());
                // Because the dialog is not cancelable, back and outside taps do not close it;
                // only Save or Cancel does. Its message is the technician's name.
                builder.setCancelable(false);
                builder.setPositiveButton(TechnicianFragment.this.getString(R.string.app_enregistrer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no connection, no request is built and the offline alert is shown
                        // instead.
                        if (NetworkUtils.isConnected(TechnicianFragment.this.k())) {
                            // Catches exceptions thrown while building and enqueueing the request,
                            // for example a null summary. Exceptions inside the later Retrofit
                            // callbacks fall outside this try.
                            try {
                                // Position 0 holds an empty label, so choosing nothing gives a
                                // required-field toast and sends no request.
                                if (TechnicianFragment.this.dialogSpinner.getSelectedItem().toString().trim().isEmpty()) {
                                    MainActivity.showToast(1, TechnicianFragment.this.k(),
                                            MainActivity.requiredFieldMessage(TechnicianFragment.this.r(R.string.avis)));
                                } else {
                                    TechnicianFragment.this.selectedAdvice = TechnicianFragment.this.dialogSpinner.getSelectedItemPosition();
                                    // The progress dialog is indeterminate and stays up until one
                                    // of the callback branches dismisses it.
                                    TechnicianFragment.this.progressDialog = ProgressDialog.show(TechnicianFragment.this.k(),
                                            TechnicianFragment.this.r(R.string.app_enregistrement),
                                            TechnicianFragment.this.r(R.string.app_patienter), true);
                                    // The payload is reference|rating, or reference|summary|rating
                                    // once summary is set. With reference R, no prior rating and
                                    // choice 4 it is "R|4"; after an earlier save of 2 it is
                                    // "R|2|4".
                                    StringBuilder advice = new StringBuilder().append(TechnicianFragment.this.technician.reference).append("|");
                                    if (TechnicianFragment.this.technician.summary.isEmpty()) {
                                        advice.append(TechnicianFragment.this.selectedAdvice);
                                    } else {
                                        advice.append(TechnicianFragment.this.technician.summary).append("|").append(TechnicianFragment.this.selectedAdvice);
                                    }
                                    // Every argument except the sixth ("avoid") and the eighth
                                    // (the payload) is "-". enqueue sends asynchronously, and
                                    // Retrofit on Android delivers the callbacks on the main
                                    // thread, where the UI work in them must run.
                                    MainActivity.apiService.getVersionDetails("-", "-", "-", "-", "-", "avoid", "-", advice.toString())
                                            .enqueue(new Callback<AppVersionInfo>() {
                                        @Override
                                        public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {
                                            // body() is null for unsuccessful HTTP replies, and
                                            // that case gets the generic failure toast.
                                            AppVersionInfo result = response.body();
                                            if (result != null) {
                                                if (result.getState().equals("Ok")) {
                                                    List<Video> items = result.getMultimedias();
                                                    // When no items are returned, the local technicien
                                                    // row matching this technician's id is deleted
                                                    // instead of updated. The success dialog still
                                                    // follows.
                                                    if (items.isEmpty()) {
                                                        Context context = TechnicianFragment.container.getContext();
                                                        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
                                                        Article article = TechnicianFragment.this.technician;
                                                        database.delete("technicien",
                                                                android.support.v4.media.a_2.c("id = ").append(article.getId()).toString(), null);
                                                        database.close();
                                                    } else {
                                                        // Only the first returned item is used, and its
                                                        // fields replace the technician's one for one.
                                                        TechnicianFragment.this.technician.setLink(items.get(0).getLink());
                                                        TechnicianFragment.this.technician.setTitle(items.get(0).getTitle());
                                                        TechnicianFragment.this.technician.setTitleEn(items.get(0).getTitleEn());
                                                        TechnicianFragment.this.technician.setComment(items.get(0).getComment());
                                                        TechnicianFragment.this.technician.setCommentEn(items.get(0).getCommentEn());
                                                        // A rating given as "a|b" is kept as a / b.
                                                        if (items.get(0).getLink().contains("|")) {
                                                            // With link "14|4", total is 14 and count is 4, and
                                                            // integer division stores "3". A count of 0 throws
                                                            // ArithmeticException, which the outer try does not
                                                            // catch because this code runs later, in the
                                                            // callback.
                                                            int total = Integer.parseInt(items.get(0).getLink()
                                                                    .substring(0, items.get(0).getLink().indexOf("|")));
                                                            int count = Integer.parseInt(items.get(0).getLink()
                                                                    .substring(items.get(0).getLink().indexOf("|") + 1));
                                                            TechnicianFragment.this.technician.setLink(String.valueOf(total / count));
                                                        }
                                                        // Storing the rating just sent makes the next save
                                                        // send it as the middle part of the payload.
                                                        TechnicianFragment.this.technician.summary = String.valueOf(TechnicianFragment.this.selectedAdvice);
                                                        Context context = TechnicianFragment.container.getContext();
                                                        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
                                                        Article article = TechnicianFragment.this.technician;
                                                        // The district id follows the "|" in the item id.
                                                        Integer arrondissementId = Integer.parseInt(items.get(0).getId()
                                                                .substring(items.get(0).getId().indexOf("|") + 1));
                                                        // With item id "5|12", row 12 is queried. An id
                                                        // without "|" gives indexOf -1, so the whole id is
                                                        // parsed. The result becomes the technician's
                                                        // category, which may be null, as the check below
                                                        // allows.
                                                        article.category = ArrondissementDao.fromCursor(database.query("arrondissemnt",
                                                                new String[]{"id", "nom"}, " id = " + arrondissementId, null,
                                                                null, null, null));
                                                        database.close();
                                                        Article updated = TechnicianFragment.this.technician;
                                                        Category category = updated.category;
                                                        // tags copies the category's French name, or "" when
                                                        // no category was found.
                                                        updated.tags = category != null ? category.getNomFr() : "";
                                                        // The refreshed technician, with its new rating,
                                                        // summary, category and tags, is saved through
                                                        // TechnicianDao. The dao's db field is opened just
                                                        // for this update and then closed.
                                                        TechnicianDao dao = new TechnicianDao(TechnicianFragment.container.getContext());
                                                        dao.db = dao.dbHelper.getWritableDatabase();
                                                        dao.update(TechnicianFragment.this.technician);
                                                        dao.db.close();
                                                    }
                                                    // Each branch dismisses the progress dialog only if
                                                    // it is still showing, before any toast or dialog
                                                    // appears.
                                                    if (TechnicianFragment.this.progressDialog.isShowing())
                                                        TechnicianFragment.this.progressDialog.dismiss();
                                                    // A non-cancelable success dialog whose message
                                                    // joins two string resources with a blank line.
                                                    AlertDialog.Builder successBuilder = new AlertDialog.Builder(TechnicianFragment.container.getContext(), R.style.MyDialogTheme);
                                                    successBuilder.setCancelable(false);
                                                    successBuilder.setIcon(R.drawable.success);
                                                    successBuilder.setMessage(TechnicianFragment.this.getString(R.string.app_succes_op)
                                                            + "\n\n"
                                                            + TechnicianFragment.this.getString(R.string.app_mit2_merci));
                                                    successBuilder.setTitle(TechnicianFragment.this.getString(R.string.app_infos));
                                                    successBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface okDialog, int okWhich) {
                                                            // The spinner is looked up again through container
                                                            // and set from link. An empty or non-numeric link
                                                            // throws NumberFormatException here.
                                                            TechnicianFragment.this.adviceSpinner = (Spinner) TechnicianFragment.container.findViewById(R.id.val_avis);
                                                            TechnicianFragment.this.adviceSpinner.setSelection(Integer.parseInt(TechnicianFragment.this.technician.getLink()), true);
                                                            // invalidate asks the container to redraw with the
                                                            // new selection.
                                                            TechnicianFragment.container.invalidate();
                                                            okDialog.dismiss();
                                                        }
                                                    });
                                                    successBuilder.show();
                                                } else {
                                                    if (TechnicianFragment.this.progressDialog.isShowing())
                                                        TechnicianFragment.this.progressDialog.dismiss();
                                                    MainActivity.showToast(1, TechnicianFragment.this.h().getApplicationContext(), result.getMsg());
                                                }
                                            } else {
                                                if (TechnicianFragment.this.progressDialog.isShowing())
                                                    TechnicianFragment.this.progressDialog.dismiss();
                                                MainActivity.showToast(1, TechnicianFragment.this.h().getApplicationContext(),
                                                        TechnicianFragment.this.r(R.string.app_echec_op));
                                            }
                                        }

                                        // Retrofit calls onFailure for network errors or for
                                        // failures converting the reply; the user sees the generic
                                        // failure toast.
                                        @Override
                                        public void onFailure(Call<AppVersionInfo> call, Throwable error) {
                                            if (TechnicianFragment.this.progressDialog.isShowing())
                                                TechnicianFragment.this.progressDialog.dismiss();
                                            MainActivity.showToast(1, TechnicianFragment.this.h().getApplicationContext(),
                                                    TechnicianFragment.this.r(R.string.app_echec_op));
                                        }
                                    });
                                }
                            } catch (Exception exception) {
                                // The exception's localized message is appended so the toast shows
                                // the cause.
                                MainActivity.showToast(1, TechnicianFragment.this.k(),
                                        TechnicianFragment.this.r(R.string.app_echec_op) + ": " + exception.getLocalizedMessage());
                            }
                        } else {
                            // Offline case: an alert built from two string resources takes the
                            // place of the request.
                            String title = TechnicianFragment.this.r(R.string.app_echec_connexion_internet);
                            String message = TechnicianFragment.this.r(R.string.internet_check);
                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, TechnicianFragment.container.getContext(), title, message);
                        }
                    }
                });
                // Cancel has an empty listener because AlertDialog closes the dialog after a
                // button click by default.
                builder.setNegativeButton(TechnicianFragment.this.getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
        });
        ((Button) container.findViewById(R.id.btn_add_contacter)).setOnClickListener(new View.OnClickListener() {
            // Contact button: a cancelable choice dialog whose positive button dials the number
            // and whose negative button opens WhatsApp.
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TechnicianFragment.container.getContext(), R.style.MyDialogTheme);
                builder.setTitle(TechnicianFragment.this.getString(R.string.app_choix));
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage(TechnicianFragment.this.getString(R.string.app_choix_message));
                builder.setCancelable(true);
                builder.setPositiveButton(TechnicianFragment.this.getString(R.string.app_appel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialer URI is built from "tel:", the "+237" prefix and the contact
                        // field, with Uri.encode turning the plus into %2B. ACTION_DIAL only fills
                        // in the dialer, so no call permission is required.
                        Intent intent = new Intent("android.intent.action.DIAL",
                                Uri.parse(android.support.v4.media.a_2.c("tel:")
                                        .append(Uri.encode(android.support.v4.media.a_2.c("+237")
                                                .append(TechnicianFragment.this.technician.getComment()).toString()))
                                        .toString()));
                        TechnicianFragment.this.S(intent);
                    }
                });
                builder.setNegativeButton(TechnicianFragment.this.getString(R.string.app_whatsapp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = TechnicianFragment.this.technician.getComment();
                        // If com.whatsapp is installed it is used. Otherwise com.whatsapp.w4b
                        // stays when that is installed. With neither, the name becomes empty and
                        // the store branch runs.
                        String whatsappPackage = "com.whatsapp.w4b";
                        PackageManager packageManager = TechnicianFragment.this.h().getPackageManager();
                        try {
                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, and that exception drives the fallback.
                            packageManager.getPackageInfo("com.whatsapp", 1);
                            whatsappPackage = "com.whatsapp";
                        } catch (PackageManager.NameNotFoundException notFound) {
                            try {
                                packageManager.getPackageInfo("com.whatsapp.w4b", 1);
                            } catch (PackageManager.NameNotFoundException businessNotFound) {
                                whatsappPackage = "";
                            }
                        }
                        if (!whatsappPackage.isEmpty()) {
                            PackageManager viewPackageManager = TechnicianFragment.this.h().getPackageManager();
                            Intent intent = new Intent("android.intent.action.VIEW");
                            try {
                                // Here the number gets "237" without a plus, unlike the dialer
                                // path. The intent is pinned to the chosen package, and if
                                // resolveActivity returns null nothing is started.
                                String url = "https://api.whatsapp.com/send?phone=237" + phone;
                                intent.setPackage(whatsappPackage);
                                intent.setData(Uri.parse(url));
                                if (intent.resolveActivity(viewPackageManager) != null)
                                    TechnicianFragment.this.S(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            // With neither app present, a toast is shown and the store page for
                            // com.whatsapp is opened.
                            Uri uri = Uri.parse("market://details?id=com.whatsapp");
                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                            MainActivity.showToast(1, TechnicianFragment.this.k(), TechnicianFragment.this.r(R.string.app_installer_whatsapp));
                            TechnicianFragment.this.S(intent);
                        }
                    }
                });
                builder.show();
            }
        });
        ((Button) container.findViewById(R.id.btn_del_deco)).setOnClickListener(new View.OnClickListener() {
            // Delete button: shows a non-cancelable confirmation dialog.
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TechnicianFragment.container.getContext(), R.style.MyDialogTheme);
                builder.setTitle(TechnicianFragment.this.getString(R.string.app_confirmation));
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage(TechnicianFragment.this.getString(R.string.app_confirmation_op));
                builder.setCancelable(false);
                builder.setPositiveButton(TechnicianFragment.this.getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes deletes the local technicien row for this technician's id, then
                        // replaces fragment_container with a new HomeFragment tagged
                        // "my_fragment". commit schedules the transaction rather than running it
                        // at once.
                        Context context = TechnicianFragment.container.getContext();
                        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
                        Article article = TechnicianFragment.this.technician;
                        database.delete("technicien",
                                android.support.v4.media.a_2.c("id = ").append(article.getId()).toString(), null);
                        database.close();
                        MainActivity.showToast(1, TechnicianFragment.container.getContext(), TechnicianFragment.this.r(R.string.app_succes_op));
                        HomeFragment homeFragment = new HomeFragment();
                        androidx.fragment.app.FragmentManager fragmentManager = TechnicianFragment.this.getActivity().getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fragment_container, homeFragment, "my_fragment");
                        transaction.commit();
                    }
                });
                // No only closes the dialog, through AlertDialog's default dismissal.
                builder.setNegativeButton(TechnicianFragment.this.getString(R.string.app_non), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
        });
    }
}
