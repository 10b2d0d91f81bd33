/*
 * Shows the locally stored notifications in a searchable list and keeps that table in step with
 * the server. Each onResume wires the clear button, a search watcher and an item dialog, draws
 * every stored row, then either asks the server for the list or, when offline, redraws from the
 * table. A server reply is merged and redrawn by NotificationSyncCallback. Views are found through
 * the container kept by onCreateView. The static part, loadNotifications followed by
 * processNextPending, reports stored rows to the server one by one; it shares notifications, ind,
 * encour and notice across calls, so only one report is in flight at a time.
 */
package app.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.adapter.MixedRowAdapter;
import app.dao.NotificationDao;
import app.database.DatabaseHelper;
import app.decoder.AppVersionInfo;
import app.model.Banner;
import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class NotificationsFragment extends BaseFragment {
    public ListView listView;
    /**
     * Set on each onResume and used as the number in the reply link.
     */
    public String phoneNumber = "";
    /**
     * The parent passed to onCreateView; findViewById on it also reaches the inflated layout once
     * that layout is attached, so every lookup goes through it.
     */
    public ViewGroup container;
    public EditText searchInput;
    // The search watcher of the last onResume, which each run replaces rather than adding more.
    public TextWatcher searchWatcher;
    /**
     * The row handed to deleteNotification(true); NotificationSyncCallback also writes it while
     * merging.
     */
    public Banner itemToDelete;
    /**
     * The row of the last tapped list item, read by the buttons of its dialog.
     */
    public Banner clickedItem;

    /**
     * Rows whose valeur is not '0', newest id first, filled by loadNotifications and read from the
     * end by processNextPending.
     */
    public static ArrayList notifications = new ArrayList<>();
    /**
     * Count of rows still to report: -1 before any load, then the list size, lowered by one per
     * report, so 3 rows go out as index 2, 1, 0.
     */
    public static int ind = -1;
    /**
     * True while a report is in flight; volatile, so a value set in one thread is seen by reads in
     * another.
     */
    public static volatile Boolean encour = Boolean.FALSE;
    /**
     * The row being reported; the worker thread and its callbacks read it, which is why only one
     * report runs at a time.
     */
    public static Banner notice;

    /**
     * Called by the lifecycle and again from onStart, so this setup runs twice on a normal start;
     * listeners are replaced rather than stacked, and the list is redrawn each time.
     */
    @Override
    public final void onResume() {
        super.onResume();
        android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_notif, true);
        // Views are looked up through container, which onCreateView() stores, so onCreateView() must
        // run first.
        this.searchInput = this.container.findViewById(R.id.val_recher);
        // The clear button asks for confirmation first, and only the positive button deletes.
        this.container.findViewById(R.id.btn_vider).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsFragment.this.getContext(), R.style.MyDialogTheme);
                builder.setTitle(NotificationsFragment.this.getString(R.string.app_confirmation));
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage("" + NotificationsFragment.this.getString(R.string.app_confirmation_op));
                builder.setCancelable(false);
                builder.setPositiveButton(NotificationsFragment.this.getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        NotificationDao bdh = new NotificationDao(NotificationsFragment.this.container.getContext());
                        bdh.open();
                        // Deletes every row of the notification table, then clears the search box
                        // so the empty list is not shown under an old filter.
                        bdh.db.delete("notification", null, null);
                        NotificationsFragment.this.searchInput.setText("");
                        ArrayList resultList = new ArrayList();
                        resultList.addAll(bdh.getAll());
                        bdh.close();
                        ((TextView) NotificationsFragment.this.container.findViewById(R.id.lab_titre)).setText(NotificationsFragment.this.r(R.string.app_notifications) + " (" + resultList.size() + ")");
                        MixedRowAdapter adapter = new MixedRowAdapter(NotificationsFragment.this.container.getContext(), resultList, 1);
                        NotificationsFragment.this.listView = (ListView) NotificationsFragment.this.container.findViewById(R.id.listNotificationView);
                        NotificationsFragment.this.listView.setFastScrollEnabled(true);
                        NotificationsFragment.this.listView.setAdapter(adapter);
                        NotificationsFragment.this.container.invalidate();
                        MainActivity.showToast(1, NotificationsFragment.this.k(), NotificationsFragment.this.r(R.string.app_succes_op));
                    }
                });
                // CancelClickListener runs no code; the AlertDialog closes itself on any button
                // press.
                builder.setNegativeButton(NotificationsFragment.this.getString(R.string.app_non), new CancelClickListener());
                builder.show();
            }
        });
        // Dropping the previous watcher first means each onResume leaves exactly one, so one edit
        // runs one query instead of one per visit.
        this.searchInput.removeTextChangedListener(this.searchWatcher);
        this.searchInput.addTextChangedListener(this.searchWatcher = new TextWatcher() {
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Runs a fresh query on every edit, opening and closing the DAO each time, and
            // rebuilds the adapter and the count in the title.
            public final void afterTextChanged(Editable editable) {
                NotificationDao bdh = new NotificationDao(NotificationsFragment.this.container.getContext());
                bdh.open();
                ArrayList resultList = new ArrayList();
                String text = NotificationsFragment.this.searchInput.getText().toString().trim();
                // Text that is empty or only spaces shows every row through getAll.
                if (text.isEmpty()) {
                    resultList.addAll(bdh.getAll());
                } else {
                    // The search text is passed as a bound argument to every LIKE clause
                    String pattern = "%" + NotificationsFragment.this.searchInput.getText().toString() + "%";
                    Cursor curseur = bdh.db.query("notification", new String[]{"id", "idsvr", "titre", "titreen", "comentaire", "comentaireen", "image", "lien", "valeur"}, " (titre like ? or titreen like ? or comentaire like ? or comentaireen like ? or lien like ? or valeur like ?)", new String[]{pattern, pattern, pattern, pattern, pattern, pattern}, null, null, "id desc");
                    List<Banner> listerRess = new ArrayList<>();
                    while (curseur.moveToNext()) {
                        // Same row-to-Banner mapping as loadNotifications: idsvr goes into label
                        // and valeur into note.
                        Banner notif = new Banner();
                        notif.setId(curseur.getInt(curseur.getColumnIndex("id")));
                        notif.label = curseur.getString(curseur.getColumnIndex("idsvr"));
                        notif.setTitle(curseur.getString(curseur.getColumnIndex("titre")));
                        notif.setTitleEn(curseur.getString(curseur.getColumnIndex("titreen")));
                        notif.setComment(curseur.getString(curseur.getColumnIndex("comentaire")));
                        notif.setCommentEn(curseur.getString(curseur.getColumnIndex("comentaireen")));
                        notif.image = curseur.getBlob(curseur.getColumnIndex("image"));
                        notif.setLink(curseur.getString(curseur.getColumnIndex("lien")));
                        notif.note = curseur.getString(curseur.getColumnIndex("valeur"));
                        listerRess.add(notif);
                    }
                    curseur.close();
                    resultList.addAll(listerRess);
                }
                bdh.close();
                ((TextView) NotificationsFragment.this.container.findViewById(R.id.lab_titre)).setText(NotificationsFragment.this.r(R.string.app_notifications) + " (" + resultList.size() + ")");
                MixedRowAdapter adapter = new MixedRowAdapter(NotificationsFragment.this.container.getContext(), resultList, 1);
                NotificationsFragment.this.listView = (ListView) NotificationsFragment.this.container.findViewById(R.id.listNotificationView);
                NotificationsFragment.this.listView.setFastScrollEnabled(true);
                NotificationsFragment.this.listView.setAdapter(adapter);
                NotificationsFragment.this.container.invalidate();
            }
        });
        // When ledEnabled is true or irEnabled is false the number comes from accountId, otherwise
        // from deviceId.
        if (MainActivity.ledEnabled.booleanValue() || !MainActivity.irEnabled.booleanValue()) {
            this.phoneNumber = MainActivity.accountId;
        } else {
            this.phoneNumber = MainActivity.deviceId;
        }
        this.listView = this.h().findViewById(R.id.listNotificationView);
        // This first draw shows every stored row before any server reply arrives.
        ArrayList resultList = new ArrayList();
        NotificationDao bdh = new NotificationDao(this.container.getContext());
        bdh.open();
        resultList.addAll(bdh.getAll());
        bdh.close();
        ((TextView) this.container.findViewById(R.id.lab_titre)).setText(this.r(R.string.app_notifications) + " (" + resultList.size() + ")");
        MixedRowAdapter adapter = new MixedRowAdapter(this.k(), resultList, 1);
        this.listView.setFastScrollEnabled(true);
        this.listView.setAdapter(adapter);
        // Each tap opens a dialog for that row with three buttons: reply, Ok and delete.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long row_id) {
                NotificationsFragment.this.clickedItem = (Banner) NotificationsFragment.this.listView.getItemAtPosition(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsFragment.this.container.getContext(), R.style.MyDialogTheme);
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_see_black);
                // A language value containing "fr", such as "fr_FR", picks the French comment and
                // title; any other value picks the English ones.
                builder.setMessage(((MainActivity.language.contains("fr")) ? NotificationsFragment.this.clickedItem.getComment() : NotificationsFragment.this.clickedItem.getCommentEn()));
                builder.setTitle(((MainActivity.language.contains("fr")) ? NotificationsFragment.this.clickedItem.getTitle() : NotificationsFragment.this.clickedItem.getTitleEn()));
                builder.setPositiveButton(NotificationsFragment.this.getString(R.string.app_repondre), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // deleteNotification(false) does nothing, so the row is kept.
                        NotificationsFragment.this.deleteNotification(false);
                        dialogInterface.dismiss();
                        // Prefer WhatsApp, fall back to WhatsApp Business, else send to the store
                        String pckName = "com.whatsapp.w4b";
                        // Package choice, traced: if the first package looked up is found it is
                        // used. If it is not found but the second is, the initial value stays. If
                        // neither is found, pckName becomes empty and the store branch runs.
                        PackageManager pm_4 = NotificationsFragment.this.h().getPackageManager();
                        try {
                            pm_4.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                            pckName = "com.whatsapp";
                        } catch (PackageManager.NameNotFoundException e) {
                            try {
                                pm_4.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
                            } catch (PackageManager.NameNotFoundException ei) {
                                pckName = "";
                            }
                        }
                        if (!pckName.isEmpty()) {
                            PackageManager pm_5 = NotificationsFragment.this.h().getPackageManager();
                            Intent whatsApp = new Intent(Intent.ACTION_VIEW);
                            try {
                                // The link carries the fixed digits 237 before phoneNumber, and a
                                // text made of the bracketed title plus a greeting; URLEncoder
                                // turns spaces into + and brackets into %5B and %5D so the text
                                // fits in the query.
                                String url_1 = "https://api.whatsapp.com/send?phone="
                                        + "237" + NotificationsFragment.this.phoneNumber
                                        + "&text="
                                        + URLEncoder.encode("[" + ((MainActivity.language.contains("fr")) ? NotificationsFragment.this.clickedItem.getTitle() : NotificationsFragment.this.clickedItem.getTitleEn()) + "] "
                                        + NotificationsFragment.this.r(R.string.app_greet_tostartconverse), "UTF-8");
                                whatsApp.setPackage(pckName);
                                whatsApp.setData(Uri.parse(url_1));
                                // If no activity can handle the link, nothing starts and no
                                // message is shown.
                                if (whatsApp.resolveActivity(pm_5) != null)
                                    NotificationsFragment.this.S(whatsApp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With neither package installed, a toast is shown and the store page
                            // for the app is opened.
                            Uri uri = Uri.parse("market://details?id=com.whatsapp");
                            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                            MainActivity.showToast(1, NotificationsFragment.this.k(), NotificationsFragment.this.r(R.string.app_installer_whatsapp));
                            NotificationsFragment.this.S(facebookIntent);
                        }
                    }
                });
                // Ok only closes the dialog; the row stays.
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        NotificationsFragment.this.deleteNotification(false);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(NotificationsFragment.this.getString(R.string.app_supprimer), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // deleteNotification reads the field, not an argument, so the field must
                        // be set from clickedItem first.
                        NotificationsFragment.this.itemToDelete = clickedItem;
                        NotificationsFragment.this.deleteNotification(true);
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Links are added after show(), when the dialog's message view can be found; web
                // addresses, e-mail addresses and phone numbers in the comment become tappable.
                Linkify.addLinks((TextView) alertDialog.findViewById(android.R.id.message), Linkify.ALL);
            }
        });
        // Online, the server is asked for the subscriber's list with "notif" and the reply goes to
        // NotificationSyncCallback; offline, the stored rows are drawn again.
        boolean active = NetworkUtils.isOnline(k());
        try {
            if (active) {
                // HomeFragment.subscriber must already be set; if it is null the throw is
                // swallowed by the catch below, and the first draw stays in place.
                retrofit2.Call<AppVersionInfo> call = MainActivity.apiService.getVersionDetails(HomeFragment.subscriber.decoderNumber, "-", "-", "-", "-", "notif", "-", "-");
                call.enqueue(new NotificationSyncCallback(this));
            } else {
                ArrayList resultList_1 = new ArrayList();
                NotificationDao bdh_1 = new NotificationDao(this.k());
                bdh_1.open();
                resultList_1.addAll(bdh_1.getAll());
                bdh_1.close();
                ((TextView) this.container.findViewById(R.id.lab_titre)).setText(this.r(R.string.app_notifications) + " (" + resultList_1.size() + ")");
                MixedRowAdapter adapter_1 = new MixedRowAdapter(this.k(), resultList_1, 1);
                listView = this.container.findViewById(R.id.listNotificationView);
                listView.setFastScrollEnabled(true);
                listView.setAdapter(adapter_1);
                this.container.invalidate();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only when showConfirm is true: it deletes itemToDelete, shows a success toast and
     * redraws the list, so deleting one of five rows leaves the title count at (4). With false it
     * does nothing.
     */
    public final void deleteNotification(Boolean showConfirm) {
        if (showConfirm) {
            NotificationDao bdh = new NotificationDao(this.container.getContext());
            bdh.open();
            bdh.delete(this.itemToDelete);
            MainActivity.showToast(1, this.container.getContext(), this.r(R.string.app_succes_op));
            ArrayList resultList = new ArrayList();
            resultList.addAll(bdh.getAll());
            ((TextView) this.container.findViewById(R.id.lab_titre)).setText(this.r(R.string.app_notifications) + " (" + resultList.size() + ")");
            MixedRowAdapter adapter = new MixedRowAdapter(this.k(), resultList, 1);
            this.listView = this.container.findViewById(R.id.listNotificationView);
            this.listView.setFastScrollEnabled(true);
            this.listView.setAdapter(adapter);
            this.container.invalidate();
            // The DAO stays open until getAll has read the remaining rows.
            bdh.close();
        }
    }

    /**
     * Replaces the static notifications list with every row whose valeur is not '0', newest id
     * first, sets ind to its size and starts reporting with processNextPending. It reads through
     * DatabaseHelper directly, not the DAO. If a report is already in flight, the new call only
     * resets the list and ind, and the running chain carries on from the new ind.
     */
    public static void loadNotifications(Context context) {
        notifications = new ArrayList<>();
        DatabaseHelper manager = new DatabaseHelper(context);
        SQLiteDatabase bd = manager.getWritableDatabase();
        ArrayList notifications_2 = notifications;
        // A row with a NULL valeur is skipped too, since NULL <> '0' is not true in SQL.
        Cursor curseur = bd.query("notification", new String[]{"id", "idsvr", "titre", "titreen", "comentaire", "comentaireen", "image", "lien", "valeur"}, " valeur <> '0'", null, null, null, "id desc");
        List<Banner> listerRess = new ArrayList<>();
        while (curseur.moveToNext()) {
            Banner notif = new Banner();
            notif.setId(curseur.getInt(curseur.getColumnIndex("id")));
            notif.label = curseur.getString(curseur.getColumnIndex("idsvr"));
            notif.setTitle(curseur.getString(curseur.getColumnIndex("titre")));
            notif.setTitleEn(curseur.getString(curseur.getColumnIndex("titreen")));
            notif.setComment(curseur.getString(curseur.getColumnIndex("comentaire")));
            notif.setCommentEn(curseur.getString(curseur.getColumnIndex("comentaireen")));
            notif.image = curseur.getBlob(curseur.getColumnIndex("image"));
            notif.setLink(curseur.getString(curseur.getColumnIndex("lien")));
            notif.note = curseur.getString(curseur.getColumnIndex("valeur"));
            listerRess.add(notif);
        }
        curseur.close();
        notifications_2.addAll(listerRess);
        bd.close();
        // With 4 rows ind becomes 4, and the first report takes index 3, the row with the lowest
        // id.
        ind = notifications.size();
        processNextPending(context);
    }

    // Reports the pending notifications to the server one at a time, from the end of the list
    public static void processNextPending(final Context context) {
        try {
            // Once ind reaches 0 nothing is left, and the busy flag is cleared.
            if (ind > 0) {
                // While a report is in flight the call returns at once; that report's callback
                // calls back in when it ends.
                if (!encour) {
                    encour = Boolean.TRUE;
                    // Reading ind - 1 and then lowering ind keeps ind equal to the number of rows
                    // still waiting.
                    notice = (Banner) notifications.get(ind - 1);
                    ind -= 1;
                    if (NetworkUtils.isOnline(context)) {
                        // The thread only enqueues the request; the reply comes back through the
                        // callback below.
                        Thread thr = new Thread(new Runnable() {
                            public final void run() {
                                // The row's server id, kept in label, goes out with the "avoid"
                                // argument.
                                retrofit2.Call<AppVersionInfo> call = MainActivity.apiService.getVersionDetails("-", "-", "-", "-", notice.label, "avoid", "-", "-");
                                call.enqueue(new retrofit2.Callback<AppVersionInfo>() {
                                    @Override
                                    public final void onResponse(retrofit2.Call<AppVersionInfo> call, retrofit2.Response<AppVersionInfo> response) {
                                        AppVersionInfo data = response.body();
                                        if (data != null) {
                                            if (data.getState().equals("Ok")) {
                                                try {
                                                    NotificationDao bdh = new NotificationDao(context);
                                                    bdh.open();
                                                    // Traced: note "2" gives 1, which deletes the row.
                                                    // Note "1" gives 0, which is saved as "0", so
                                                    // loadNotifications skips the row later. Note "-1"
                                                    // gives -2, which is also saved as "0". A non-number
                                                    // throws NumberFormatException and the row is left
                                                    // as it was.
                                                    Integer note = Integer.parseInt(notice.note) - 1;
                                                    if (note > 0) {
                                                        bdh.delete(notice);
                                                    } else {
                                                        notice.note = "" + (note < 0 ? 0 : note);
                                                        bdh.update(notice);
                                                    }
                                                    bdh.close();
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                            }
                                        }
                                        // Every reply, Ok or not, clears the flag and moves to the
                                        // next row, so one bad row does not stop the chain; that
                                        // row is not retried until the next load.
                                        encour = Boolean.FALSE;
                                        processNextPending(context);
                                    }

                                    @Override
                                    public final void onFailure(retrofit2.Call<AppVersionInfo> call, Throwable t) {
                                        // A failed call also moves on to the next row.
                                        encour = Boolean.FALSE;
                                        processNextPending(context);
                                    }
                                });
                            }
                        });
                        thr.start();
                    } else {
                        // Offline no request goes out, so the busy flag is reset for the next load.
                        encour = Boolean.FALSE;
                    }
                }
            } else {
                encour = Boolean.FALSE;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onResume() and the callbacks, which look up every view through it.
        this.container = container;
        // attachToRoot is false, so the returned view is attached by the fragment system rather
        // than here.
        return inflater.inflate(R.layout.list_notifications_fragment, container, false);
    }

    @Override
    public final void onStart() {
        // Runs the whole setup in onResume() again, reloading the list.
        super.onStart();
        this.onResume();
    }

}
