package app.account;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapter.MultiRowAdapter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.dao.BouquetDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.database.DatabaseHelper;
import app.decoder.ApiResponse;
import app.model.Order;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import app.util.NetworkUtils;

public class RenewalListFragment extends BaseFragment {

    /**
     * Statut de la dernière opération ("Ok|id") et points gagnés.
     */
    public static String pendingStatus = "", pendingPoints = "0";
    public ProgressDialog progressDialog = null;
    public androidx.appcompat.app.AlertDialog resultDialog = null;
    public Order selectedRenewal;
    public ViewGroup container;
    public static File pdfFile;
    public ListView renewalListView;

    public static Order currentRenewal;
    public static ArrayList renewals = new ArrayList();
    public static int renewalIndex = -1;
    public static volatile Boolean requestRunning = false;

    /**
     * Recharger la liste au démarrage du fragment.
     */
    @Override
    public final void onStart() {

        super.onStart();

        this.onResume();

    }

    /**
     * Instancier la vue du fragment.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // récupère l'instance du conteneur.
        this.container = container;

        return inflater.inflate(R.layout.list_reabonnements_fragment, container, false);
    }

    /**
     * Construire la liste des réabonnements et ses actions.
     */
    @Override
    public final void onResume() {

        super.onResume();

        // met en surbrillance le bouton du menu en cours.
        ((MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_list_reabonnement).setChecked(true);

        renewalListView = (ListView) h().findViewById(R.id.listReabonnementView);
        /**
         * Consulter la liste des réabonnements.
         */
        final ArrayList renewals = new ArrayList();
        // The local renewals list shadows the static field of the same name, so rebuilding this
        // screen does not touch the queue used by loadPendingRenewals.
        final RenewalDao renewalDao = new RenewalDao(this.k());
        renewalDao.open();
        renewals.addAll(renewalDao.listByEncoursSortedById(true));

        /**
         * Mettre à jours les réabonnements dont la période est échue.
         */
        for(Order renewal : (ArrayList<Order>)renewals) {

            // Each renewal runs in its own try, so one failing row does not stop the cleanup of
            // the others.
            try {

                if(renewal.parent != null) {

                    // A renewal keeps its parent link only when all of these hold: the day one
                    // month before its delivery date is not earlier than
                    // MainActivity.referenceDate; the reloaded parent has an id of at least 1 that
                    // differs from its own; and either the parent's delivery date has not passed
                    // or the renewal is not billed. Every other case falls through and clears the
                    // link. A null deliveryDate makes subtractMonths return null and this call
                    // throw; the catch absorbs it and leaves the link as it was.
                    if(!subtractMonths(renewal.deliveryDate, 1).before(MainActivity.referenceDate)) {

                        Order parent = renewalDao.findById(renewal.parent.id, true);
                        if(parent != null && parent.id >= 1 && !renewal.id.equals(parent.id)
                                && (parent.deliveryDate.getTime() >= System.currentTimeMillis() || !renewal.billed)) {
                            continue;
                        }
                    }

                    /**
                     * Supprimer le lien avec le réabonnement parent.
                     */
                    renewal.parent = null;
                    renewalDao.update(renewal);
                    // update leaves id_previous as it was when parent is null, so the link is cleared here.
                    renewalDao.database.execSQL("UPDATE reabonnement SET id_previous = NULL WHERE id = ?", new Object[]{renewal.id});
                }

            } catch (Exception e) { e.printStackTrace(); }
        }

        renewals.clear();
        // The list is read again so the header and adapter reflect the links cleared above.
        renewals.addAll(renewalDao.listByEncoursSortedById(true));

        // ferme le répertoire.
        renewalDao.close();

        /**
         * Muter le titre de la fenêtre en vue annexe pour indiquer le nombre de réabonnements.
         */
        TextView txtHeader = (TextView) container.findViewById(R.id.lab_titre);
        // The header shows the size of the reloaded list, e.g. " (3)" after the title.
        txtHeader.setText(r(R.string.list_reabonnement) + " (" + renewals.size() + ")");

        // instancie l'adaptateur multi-colonnes.
        final MultiRowAdapter multiRowAdapter = new MultiRowAdapter(this.k(), renewals, 1);
        renewalListView.setFastScrollEnabled(true);
        renewalListView.setAdapter(multiRowAdapter);

        /**
         * Invoquer le formulaire de saisie pour consulter un reabonnement.
         */
        renewalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * Called when an item is clicked.
             * @param parent
             * @param view
             * @param position
             * @param id
             */
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Order renewal = (Order) renewalListView.getItemAtPosition(position);

                // invoque le formulaire de consultation du réabonnement.
                SubscriptionFragment fragment = new SubscriptionFragment();
                fragment.mode = "sup";
                fragment.subscription = renewal;

                // création d'un gestionnaire de fragment.
                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction action = manager.beginTransaction();
                action.replace(R.id.fragment_container, fragment, null);
                action.commit();

            }

        });

        /**
         * Invoquer le formulaire d'ajout de réabonnement.
         */
        Button btnAddSubscription = (Button) container.findViewById(R.id.btn_add_reabo);
        btnAddSubscription.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // invoque le formulaire d'ajout de réabonnement.
                SubscriptionFragment fragment = new SubscriptionFragment();

                // création d'un gestionnaire de fragment.
                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction action = manager.beginTransaction();
                action.replace(R.id.fragment_container, fragment, null);
                action.commit();

            }

        });

        /**
         * Invoquer le formulaire d'analyse des réabonnements.
         */
        Button btnAnalyzeSubscriptions = (Button) container.findViewById(R.id.btn_analyse_reabon);
        btnAnalyzeSubscriptions.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // invoque le formulaire d'analyse des réabonnements.
                SubscriptionChartFragment fragment = new SubscriptionChartFragment();

                // création d'un gestionnaire de fragment.
                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction action = manager.beginTransaction();
                action.replace(R.id.fragment_container, fragment, null);
                action.commit();

            }

        });

        /**
         * Générer le reçu de réabonnement enregistré.
         */
        if(pendingStatus.contains("Ok") && resultDialog == null) {

            // récupère l'identifiant du réabonnement.
            int renewalId = Integer.parseInt(pendingStatus.substring(pendingStatus.indexOf("|") + 1));

            // consulte les données du réabonnement.
            final RenewalDao dao = new RenewalDao(container.getContext());
            dao.open();
            // renewalId is the text after the first '|' of pendingStatus ("Ok|id"). That text has
            // to parse as an integer, or this method throws before the dialog is built.
            selectedRenewal = dao.findById(renewalId, true);
            dao.close();

            // instanciation du gerant d'affichage
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setIcon(R.drawable.success);

            // message d'alerte à afficher à l'utilisateur.
            String message = getString(R.string.app_succes_op) + (HomeFragment.subscriber.active && !pendingPoints.equals("0") ? "\n\n" + getString(R.string.app_bravo) + " " + pendingPoints + " " + getString(R.string.app_points) + " " + getString(R.string.app_consult_points) : "") + "\n\n" + getString(R.string.app_mit2_merci);
            // The points sentence is added only when pointsEnabled is set and pendingPoints is not
            // the string "0".
            dialogBuilder.setMessage(message);
            String title = r(R.string.app_infos);
            dialogBuilder.setTitle(title);

            // Add receipt button
            String buttonText = r(R.string.app_generer_recu);

            dialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // réinitialiser les variables.
                    pendingStatus = "";
                    // Both buttons clear pendingStatus and pendingPoints. Clearing them before the
                    // network check means the offline branch does not bring the dialog back on the
                    // next rebuild either.
                    pendingPoints = "0";

                    // Close dialog
                    dialog.dismiss();

                    if(NetworkUtils.isOnline(k())) {
                        // The progress dialog is stored in a public field, and the task receives
                        // this fragment, so the dialog is reachable from the background thread.
                        progressDialog = ProgressDialog.show(k(), r(R.string.app_recu), r(R.string.app_recu_generation), true);

                        // générer le reçu en arrière plan.
                        new Thread(new ReceiptRequestTask(RenewalListFragment.this)).start();

                    } else {

                        // entête et message d'information
                        String tStatus = r(R.string.internet_check);

                        // affiche la boite de dialogue.
                        MainActivity.showAlertDialog(R.drawable.ic_apropos, container.getContext(), "Information", tStatus);

                    }
                }
            });

            // Add close button
            dialogBuilder.setNegativeButton("Ok", new ReceiptDialogCloseListener());

            // Remember, create doesn't show the dialog
            resultDialog = dialogBuilder.create();
            // Once set here, resultDialog fails the condition above, so rebuilding the list while
            // pendingStatus still holds "Ok" does not stack a second dialog.
            resultDialog.show();
        }
    }

    /**
     * Ferme la boite d'information et réinitialise le statut de l'opération.
     */
    public static final class ReceiptDialogCloseListener implements DialogInterface.OnClickListener {
        /**
         * Handles the dialog's Ok button. It resets the same statics as the receipt button, so the
         * "Ok" condition no longer holds on the next rebuild.
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {

            // réinitialiser les variables.
            pendingStatus = "";
            pendingPoints = "0";

            dialog.dismiss();
        }
    }

    /**
     * Ouvrir le reçu de réabonnement en cours au format PDF.
     */
    public final void openPdf(File targetFile) {

        try {

            // The authority string has to match the FileProvider authority declared for the app,
            // or no content URI can be built for the file.
            Uri uri = FileProvider.getUriForFile(container.getContext(), "mit2.mit2canalp.provider", targetFile);
            Intent target = new Intent(Intent.ACTION_VIEW);

            target.setDataAndType(uri, "application/pdf");

            // MATCH_DEFAULT_ONLY keeps only activities that accept this implicit VIEW intent,
            // which is the set the chooser can offer.
            List<ResolveInfo> resInfoList = h().getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);

            // Must grant permission for every app that can "be the receiver", since we don't know which one the user will
            // eventually choose.
            for(ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                h().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            try {
                Intent intent = Intent.createChooser(target, "PDF Receipt");
                S(intent);
            } catch (ActivityNotFoundException e) {

                MainActivity.showToast(1, k(),"No Application available to open pdf");

                Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
                sendIntent.setDataAndType(Uri.fromFile(pdfFile), "*/*");
                S(sendIntent);

            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Charger les réabonnements en cours non validés puis lancer leur vérification.
     */
    public static void loadPendingRenewals(Context context) {

        // A fresh list replaces the previous queue, and renewalIndex is reset to its size once it
        // is filled.
        renewals = new ArrayList();
        RenewalDao renewalDao = new RenewalDao(context);
        renewalDao.open();
        ArrayList list = renewals;
        Boolean inProgress = Boolean.TRUE;
        // inProgress is non-null here, so the selection is always "valide = 0 and encours = 1".
        // Rows come back with the latest expiry first.
        Cursor cursor = renewalDao.database.query("reabonnement",
                new String[]{"id", "code", "id_decodeur", "id_bouquet", "qte", "pu", "charme", "pvr", "screen2",
                "date_op", "date_exp", "momo", "otp", "valide", "encours", "montant", "notifie", "upgrade",
                "id_previous", "old_montant"},
                " valide = 0 and encours " + (inProgress != null ? "= 1" : "is null"), null, null, null, "date_exp DESC");
        ArrayList pending = new ArrayList();

        while (cursor.moveToNext()) {

            Order renewal = new Order();
            DecoderDao decoderDao = new DecoderDao(renewalDao.context);
            SQLiteOpenHelper helper = new DatabaseHelper(renewalDao.context);
            renewal.id = androidx.recyclerview.widget.b_2.c(cursor, "id");
            renewal.reference = cursor.getString(cursor.getColumnIndex("code"));

            // consulte le décodeur associé.
            decoderDao.open();
            renewal.client = decoderDao.getById(cursor.getInt(cursor.getColumnIndex("id_decodeur")));
            decoderDao.close();

            // consulte le bouquet associé.
            SQLiteDatabase database = helper.getWritableDatabase();
            Integer bouquetId = androidx.recyclerview.widget.b_2.c(cursor, "id_bouquet");
            // A NULL id_bouquet gives the selection " id = null", which matches no row in SQL.
            renewal.product = BouquetDao.fromCursor(database.query("bouquet", new String[]{"id", "name", "code", "prix"},
                    " id = " + bouquetId, null, null, null, null));
            database.close();

            renewal.quantity = cursor.getInt(cursor.getColumnIndex("qte"));
            renewal.price = cursor.getFloat(cursor.getColumnIndex("pu"));
            renewal.urgent = cursor.getInt(cursor.getColumnIndex("charme")) == 1;
            renewal.delivered = cursor.getInt(cursor.getColumnIndex("pvr")) == 1;
            renewal.cancelled = cursor.getInt(cursor.getColumnIndex("screen2")) == 1;
            try {
                // Both columns must use the "yyyy-MM-dd HH:mm:ss.SSS" format. A parse failure is
                // only logged: the failing date stays unset, and the row is
                // still queued.
                renewal.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .parse(cursor.getString(cursor.getColumnIndex("date_op")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                renewal.deliveryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .parse(cursor.getString(cursor.getColumnIndex("date_exp")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            renewal.comment = cursor.getString(cursor.getColumnIndex("momo"));
            renewal.remarks = cursor.getString(cursor.getColumnIndex("otp"));
            renewal.billed = cursor.getInt(cursor.getColumnIndex("valide")) == 1;
            renewal.shipped = cursor.getInt(cursor.getColumnIndex("encours")) == 1;
            renewal.discount = cursor.getFloat(cursor.getColumnIndex("montant"));
            renewal.refunded = cursor.getInt(cursor.getColumnIndex("notifie")) == 1;
            renewal.archived = cursor.getInt(cursor.getColumnIndex("upgrade")) == 1;
            renewal.parent = renewalDao.findById(cursor.getInt(cursor.getColumnIndex("id_previous")), inProgress);
            renewal.total = cursor.getFloat(cursor.getColumnIndex("old_montant"));
            pending.add(renewal);
        }

        cursor.close();
        // list is the same object as the static renewals, so the pending rows land in the new
        // queue.
        list.addAll(pending);
        renewalDao.close();

        // démarre la vérification à partir du dernier réabonnement.
        renewalIndex = renewals.size();
        // Work starts at renewalIndex = size and walks down, so with date_exp DESC the earliest
        // expiry is checked first. For example, 3 rows give requests for indices 2, 1, then 0.
        syncNextRenewal(context);
    }

    /**
     * Basculer au prochain réabonnement.
     */
    public static void syncNextRenewal(final Context context) {

        try {

           /**
             * Investiguer le prochain réabonnement.
             */
            if (renewalIndex > 0) {

                // requestRunning keeps one server request in flight. Each callback clears it and
                // calls back here, so the queue drains one reply at a time.
                if(!requestRunning) {

                    requestRunning = true;
                    // The renewal is read at renewalIndex - 1 before the decrement, so index 0 is
                    // the last one sent. The callbacks read currentRenewal later; the
                    // requestRunning guard keeps it on this renewal while the reply is pending.
                    currentRenewal = (Order) renewals.get(renewalIndex - 1);
                    renewalIndex--;

                    if (NetworkUtils.isOnline(context)) {

                        // effectuer le traitement en arrière plan.
                        Thread thread = new Thread(new Runnable() {

                            /**
                             * Exécuter ce code dans une discussion
                             */
                            @Override
                            public void run() {

                                // L'appel de l'API.
                                MainActivity.apiService.updateSubscription("cor", "infos", currentRenewal.reference, "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "-").enqueue(new Callback<ApiResponse>() {

                                    @Override
                                    public void onResponse(Call<ApiResponse> c, Response<ApiResponse> r) {

                                        ApiResponse data = r.body();

                                        // vérifie si on a un code de statut.
                                        if (data != null && data.getStatus().equals("Ok")) {

                                            // Data "1" marks the renewal as billed and saves it.
                                            // Other data containing "null" deletes the row below,
                                            // and anything else leaves the row unchanged.
                                            if (data.getData().equals("1")) {

                                                /**
                                                 * Mettre à jour l'indicateur du réabonnement liquidé.
                                                 */
                                                RenewalDao renewalDao = new RenewalDao(context);
                                                renewalDao.open();
                                                currentRenewal.billed = true;
                                                renewalDao.update(currentRenewal);
                                                renewalDao.close();

                                            } else {

                                                if(data.getData().contains("null")) {

                                                    /**
                                                     * Supprimer le réabonnement courant.
                                                     */
                                                    DatabaseHelper databaseHandler = new DatabaseHelper(context);
                                                    SQLiteDatabase database = databaseHandler.getWritableDatabase();
                                                    // The delete is limited to rows still flagged
                                                    // encours = 1, because the conditional always yields
                                                    // "= 1".
                                                    database.delete("reabonnement", "id = " + currentRenewal.id + " and encours " + (true ? "= 1" : "is null"), null);
                                                    database.close();

                                                }

                                            }

                                        }

                                        // passer au prochain réabonnement.
                                        requestRunning = false;
                                        // Success and failure both clear the flag and move on, so
                                        // a failed or empty reply skips that renewal instead of
                                        // stopping the chain.
                                        syncNextRenewal(context);

                                    }

                                    @Override
                                    public void onFailure(Call<ApiResponse> c, Throwable t) {

                                        // passer au prochain réabonnement.
                                        requestRunning = false;
                                        syncNextRenewal(context);

                                    }

                                });

                            }

                        });

                        // exécuter le processus en arrière plan.
                        thread.start();
                    } else {
                        // hors ligne : libérer le verrou pour la prochaine vérification.
                        requestRunning = false;
                    }

                }

            } else {

                // notifier l'arrêt de l'exécution du traitement en cours.
                requestRunning = false;

            }

        } catch (Exception e) {

        }

    }

    /**
     * Soustraire le nombre de mois spécifié d'une date précise.
     * @param date Date sur laquelle on effectue l'opération.
     * @param months Nombre de mois.
     * @return La date résultante initiale
     */
    public final Date subtractMonths(Date date, Integer months) {

        Date calculatedDate = null;
        // A null date or months returns null, and callers that use the result then throw inside
        // their own try.
        if(date == null || months == null) { return null; }

        try {

            String dayFormat, monthFormat, yearFormat, dateFormat = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String formattedDate = sdf.format(date);
            // The date is pinned to 23:59:59.999 of its own day so it can compare equal to
            // addMonths results, which carry that time.
            Date convertedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(formattedDate + " 23:59:59.999");
            int dayOfMonth, month, year, month_day, terminate = (months * 6);

            /**
             * Chercher la date qui, augmentée du nombre de mois, retombe sur la date de référence.
             */
            Date refDate = new Date(convertedDate.getTime() - (months * 2678400000l));
            // Searches forward one day at a time from 31 days back (months × 2678400000 ms, where
            // 2678400000 = 31 × 86400000) for the refDate whose addMonths result equals
            // convertedDate. terminate caps the tries at months × 6, e.g. 6 one-day steps for one
            // month.
            while(terminate > 0) { // limite le nombre d'itérations de la recherche.

                Date soustractedDate = addMonths(refDate, months);

                // compareTo needs an exact millisecond match. Both convertedDate and the addMonths
                // results sit at 23:59:59.999, and refDate moves in whole 86400000 ms days.
                if(soustractedDate.compareTo(convertedDate) != 0) {

                    /**
                     * Incrémenter la date de référence et recommencer.
                     */
                    refDate = new Date(refDate.getTime() + 86400000l);

                } else {

                    // The match is the first day of the span that ends on date, because addMonths
                    // returns the day before the same day `months` later. For example, a date on
                    // day 9 of month 5 gives day 10 of month 4.
                    calculatedDate = refDate;   // on a atteint le mois souhaité.
                    break;

                }

                terminate--;

            }

            /**
             * La recherche a abouti.
             */
            if(calculatedDate != null) { return calculatedDate; }

            /**
             * Récupérer les valeurs de la date et du mois en cours.
             */
            dayFormat = "dd";
            monthFormat = "MM";
            yearFormat = "yyyy";
            SimpleDateFormat sdfDay = new SimpleDateFormat(dayFormat);
            SimpleDateFormat sdfMonth = new SimpleDateFormat(monthFormat);
            SimpleDateFormat sdfYear = new SimpleDateFormat(yearFormat);
            String formattedDay = sdfDay.format(date);
            String formattedMonth = sdfMonth.format(date);
            String formattedYear = sdfYear.format(date);

            month = Integer.parseInt(formattedMonth);
            year = Integer.parseInt(formattedYear);

            /**
             * Déterminer le jour de la date résultante.
             */
            dayOfMonth = Integer.parseInt(formattedDay); dayOfMonth = dayOfMonth == 31 ? 1 : dayOfMonth + 1;

            /**
             * Calculer la nouvelle date.
             */
            month_day = months;
            // This is the fallback when the search finds no match. The day moves one forward (31
            // becomes 1 with no month change), then the month steps back `months` times, dropping
            // a year each time it wraps from 1 to 12. The loop below clamps the day as addMonths
            // does.
            while(month_day > 0) {

                // détermine le mois.
                month = month == 1 ? 12 : month - 1;

                // détermine l'année à partir du mois et du jour déjà calculés.
                year = month == 12 ? year - 1 : year;

                // décrémenter!.
                month_day--;

            }

            // calculer la date résultante.
            calculatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(year + "-" + (month < 10 ? "0" + month : month) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + " 23:59:59.999");

            /**
             * Reculer le jour tant que la date déborde sur le mois suivant.
             */
            while(Integer.parseInt(sdfMonth.format(calculatedDate)) != month) {
                dayOfMonth--;
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                calculatedDate = sdf.parse(year + "-" + (month < 10 ? "0" + month : month) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + " 23:59:59.999");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return calculatedDate;

    }

    /**
     * Ajouter le nombre de mois spécifié à une date précise.
     * @param date Date sur laquelle on effectue l'opération.
     * @param months Nombre de mois.
     * @return La date résultante initiale
     */
    public final Date addMonths(Date date, Integer months) {

        Date calculatedDate = null;
        // A null months returns null. date must not be null, because the format calls that read it
        // sit outside the try.
        if(months == null) { return null; }

        /**
         * Récupérer les valeurs de la date et du mois en cours.
         */
        String dayFormat = "dd";
        String monthFormat = "MM";
        String yearFormat = "yyyy";
        SimpleDateFormat sdfDay = new SimpleDateFormat(dayFormat);
        SimpleDateFormat sdfMonth = new SimpleDateFormat(monthFormat);
        SimpleDateFormat sdfYear = new SimpleDateFormat(yearFormat);
        String formattedDay = sdfDay.format(date);
        String formattedMonth = sdfMonth.format(date);
        String formattedYear = sdfYear.format(date);

        int day = Integer.parseInt(formattedDay);
        int month = Integer.parseInt(formattedMonth);
        int year = Integer.parseInt(formattedYear);

        /**
         * Le jour résultant est la veille du jour de la date de référence.
         */
        int dayOfMonth = day == 1 ? 31 : day - 1;

        /**
         * Calculer la nouvelle date.
         */
        month = day == 1 ? (month == 1 ? 12 : month - 1) : month;
        // When the day is 1, the result day becomes 31 of the previous month before the months are
        // added. For example, day 1 of month 3 plus one month gives day 31 of month 3. The year
        // drops only when that step wraps month 1 back to 12.
        year = day == 1 && month == 12 ? year - 1 : year;

        // Each added month that wraps 12 to 1 carries one year. For example, month 11 plus 3 gives
        // month 2 of the next year.
        for(int m = months; m > 0; m--) {

            // détermine le mois.
            month = month == 12 ? 1 : month + 1;

            // détermine l'année à partir du mois et du jour déjà calculés.
            year = month == 1 ? year + 1 : year;

        }

        try {

            // calculer la date résultante.
            calculatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(year + "-" + (month < 10 ? "0" + month : month) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + " 23:59:59.999");

            /**
             * Remonter la date au dernier jour du mois.
             */
            sdfMonth = new SimpleDateFormat("MM");
            // SimpleDateFormat is lenient by default, so a day past the month's end rolls into the
            // next month. Stepping the day back until the month matches clamps it, e.g. day 31 of
            // a 30-day month becomes day 30.
            while(Integer.parseInt(sdfMonth.format(calculatedDate)) != month) {
                dayOfMonth--;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                calculatedDate = sdf.parse(year + "-" + (month < 10 ? "0" + month : month) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + " 23:59:59.999");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return calculatedDate;

    }

}
