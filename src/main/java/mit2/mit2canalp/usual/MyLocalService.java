/*
 * A background Android service that, each time it is started or bound, picks a server and then
 * runs five checks that may post notifications: a messaging-app prompt, an app update, a survey, a
 * subscription renewal reminder and a news download. The account checks read the first stored
 * Subscription through CompteDao. The network checks send Retrofit requests through
 * MainActivity.apiService, keyed on HomeFragment.subscriber.decoderNumber, and act later on the
 * asynchronous response. The news check brings the local MultimediaDao table in line with the
 * server's list by link, downloads one missing image per run and stores it as JPEG bytes. Every
 * notification is built for channel "1", which createNotificationChannel2 registers, and each
 * check catches and prints its own exceptions so that a failing check does not stop the ones
 * called after it.
 */
package mit2.mit2canalp.usual;

import app.util.NetworkUtils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.MultimediaDao;
import app.dao.RenewalDao;

import app.model.Order;
import app.model.Subscription;
import app.model.Video;

import app.account.HomeFragment;

import app.decoder.AppVersionInfo;

import okhttp3.ResponseBody;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The checks are public and final, so an instance made with the second constructor can run them
 * outside the service lifecycle, using the supplied context for the databases, strings and
 * notifications.
 */
public class MyLocalService extends Service {

    /**
     * Zero serves as both the notification id and the PendingIntent request code for the
     * messaging-app notification; the survey and news notifications use the same value, so
     * whichever of these three is posted last replaces the one on screen, and because all three
     * target MainActivity with ACTION_VIEW, FLAG_UPDATE_CURRENT writes the newest NOTIFICATION_ID
     * extra into one shared pending intent.
     */
    public static final int NO_ID = 0;

    /**
     * Returned from onBind; LocalBinder declares no members, so a bound client receives only this
     * object and calls nothing through it.
     */
    public final LocalBinder binder = new LocalBinder();
    /**
     * Set in checkNews to the server item chosen for download; the download callback reads this
     * field when the response arrives, not when the request is made, so it stores the image into
     * whatever item the field holds at that moment.
     */
    public Video currentItem;
    /**
     * Source of strings, colours, DAOs and the notification manager for every method below; the
     * default constructor points it at the service itself.
     */
    public Context context;
    /**
     * Assigned in checkNews before removeDuplicates is called, because removeDuplicates and the
     * download callback both work through this field rather than a local variable.
     */
    public MultimediaDao database;
    /**
     * Rebuilt on each successful news response with the server items whose link is not yet stored;
     * only its first element is fetched.
     */
    public List<Video> pendingItems;

    /**
     * Default constructor
     */
    public MyLocalService() {
        // A Service is itself a Context, so the instance keeps a reference to itself; the
        // reference is used only later, in onBind and onStartCommand, after the system has
        // attached the service.
        this.context = MyLocalService.this;
    }

    /**
     * Alternative constructor
     *
     * @param context the context used for the databases and the notifications
     */
    public MyLocalService(Context context) {
        // Lets the checks run against a context other than a running service, for example an
        // activity that creates the object directly.
        this.context = context;
    }

    /**
     * Binding runs the same server choice and five checks as onStartCommand, so each bind from a
     * client triggers a fresh round of requests and possible notifications.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        try {
            // The server choice is made before the checks, whose requests go through
            // MainActivity.apiService and MainActivity.baseUrl; any exception here is ignored and
            // the checks run anyway.
            MainActivity.selectServer(context);
        } catch (Exception ignored) {
            
        }

        // These calls return quickly: the version, survey and news checks only enqueue requests,
        // so their notifications arrive later and in no fixed order, while the messaging-app and
        // renewal checks post theirs before returning.
        checkWhatsapp();
        checkVersion();
        checkSurvey();
        checkSubscription();
        checkNews();

        return binder;
    }

    /**
     * Works only from local data, with no network test: it takes the first stored account, finds
     * its decoder by number, takes the first Order that listByDecoder returns for that decoder id,
     * and compares the order's deliveryDate with the current time.
     */
    public final void checkSubscription() {
        try {
            CompteDao databaseAbonne = new CompteDao(context);
            databaseAbonne.open();
            if (!databaseAbonne.getAll().isEmpty()) {
                // Only the first stored account is considered; its decoderNumber selects the
                // decoder whose id drives the renewal lookup.
                Subscription abonneAux = (Subscription) databaseAbonne.getAll().get(0);
                ArrayList<Order> reabonnements;
                RenewalDao databaseReabonnement = new RenewalDao(context);
                databaseReabonnement.open();
                DecoderDao databaseDecodeur = new DecoderDao(context);
                databaseDecodeur.open();
                // If getByNumber returns null for this number, the getId call throws and the catch
                // at the end ends the check with no notification.
                reabonnements = databaseReabonnement.listByDecoder(databaseDecodeur.getByNumber(abonneAux.decoderNumber).getId(), true);
                databaseDecodeur.close();
                if (!reabonnements.isEmpty()) {
                    // Only the first order of the list decides the outcome, so which order counts
                    // depends on the ordering listByDecoder returns.
                    Order reabonnementAux = reabonnements.get(0);

                    // Three cases follow: a date more than four days ahead posts nothing, a date
                    // within four days ahead posts the countdown, and a date at or before now
                    // posts the expired message; the window is 4 * 24 * 60 * 60 * 1000 =
                    // 345,600,000 ms, which fits in an int before it is added to the long time.
                    if (reabonnementAux.deliveryDate.getTime() > System.currentTimeMillis()) {
                        //On verifie si la date de fin de l'abonnement est a moins de 4 jours
                        if ((reabonnementAux.deliveryDate.getTime() < (System.currentTimeMillis() + 4 * 24 * 60 * 60 * 1000))) {
                            // The long division truncates before Math.floor is applied, so 90
                            // hours left is 324,000,000 / 86,400,000 = 3 days, and anything under
                            // one day shows 0.
                            int joursRestants = (int) Math.floor((reabonnementAux.deliveryDate.getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
                            // The channel is registered before each post because on Android 8.0
                            // and later a notification for an unregistered channel is not shown;
                            // registering the same id again does not create a second channel.
                            createNotificationChannel2();
                            showRenewalNotification(context.getString(R.string.app_abonement_expire_dans) + " " + joursRestants + " " + context.getString(R.string.app_jours), context.getString(R.string.app_pas_oublier_genereuse), context.getString(R.string.app_semaine_genereuse));
                        }
                    } else {
                        // The expired branch has no lower bound on the date, so once an order has
                        // passed its date this message is posted on every start and every bind.
                        createNotificationChannel2();
                        showRenewalNotification(context.getString(R.string.app_abonement_expire), context.getString(R.string.app_pas_rate_prefere), context.getString(R.string.app_call_back_abone));
                    }
                }
                databaseReabonnement.close();
            }

            databaseAbonne.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a network and at least one stored account; it then asks the server for its media list,
     * deletes stored items the server no longer lists and downloads the first listed item that is
     * not stored.
     */
    public final void checkNews() {
        if (NetworkUtils.isOnline(context)) {
            try {
                CompteDao databaseAbonnement = new CompteDao(context);
                databaseAbonnement.open();
                ArrayList<Subscription> abonnements = new ArrayList<>();
                // The accounts are loaded only to test that at least one exists; the request
                // itself is keyed on HomeFragment.subscriber.
                abonnements.addAll(databaseAbonnement.getAll());
                databaseAbonnement.close();
                if (!abonnements.isEmpty()) {
                    database = new MultimediaDao(context);

                    // Repeated links are cleared before the comparison in the response handler, so
                    // each stored link is compared once.
                    removeDuplicates();

                    // The key is the subscriber's decoder number joined to "-" by ":", and "-"
                    // fills every unused parameter; if HomeFragment.subscriber is null the
                    // exception is caught below and no request is sent.
                    Call<AppVersionInfo> request = MainActivity.apiService.getVersionDetails(HomeFragment.subscriber.decoderNumber + ":" + "-",
                            "-",
                            "-",
                            "-",
                            "-",
                            "multim",
                            "-",
                            "-");
                    // The response is handled asynchronously; a failed call runs the empty
                    // onFailure and leaves the stored media as they were.
                    request.enqueue(new Callback<AppVersionInfo>() {
                        @Override
                        public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {
                            AppVersionInfo result = response.body();
                            if (result != null) {
                                // Only the state "Ok" changes storage; a null body or any other
                                // state leaves the table untouched.
                                if (result.getState().equals("Ok")) {

                                    try {
                                        database.open();
                                        ArrayList<Video> multimedias = new ArrayList<>();
                                        multimedias.addAll(result.getMultimedias());
                                        ArrayList<Video> multimediasBD = new ArrayList<>();
                                        multimediasBD.addAll(database.getAll());
                                        pendingItems = new ArrayList<>();
                                        ArrayList<Video> identique = new ArrayList<>();
                                        boolean mem;
                                        // Each server item is compared by link with every stored
                                        // item: server links [a, b, c] against stored links [a, d]
                                        // give identique [a] and pendingItems [b, c].
                                        for (Video testedPhoto : multimedias) {
                                            mem = false;
                                            for (Video fixedPhoto : multimediasBD) {
                                                if (testedPhoto.getLink().equals(fixedPhoto.getLink())) {
                                                    mem = true;
                                                }
                                            }

                                            if (mem) {
                                                identique.add(testedPhoto);
                                            } else {
                                                pendingItems.add(testedPhoto);
                                            }
                                        }
                                        //==========  MIS A JOUR DU STOCKAGE ==========
                                        //Supprimer les images obsoletes
                                        multimediasBD.removeAll(identique);
                                        // removeAll on the line above matches through
                                        // Video.equals, since identique holds the server's objects
                                        // while multimediasBD holds the stored ones; every stored
                                        // object still left in the list is deleted here.
                                        for (Video obsolete : multimediasBD) {
                                            database.delete(obsolete);
                                        }

                                        //Telechargement des nouvelles images
                                        if (!pendingItems.isEmpty()) {
                                            // Only the first pending item is fetched in this run;
                                            // the others stay missing from storage and show up as
                                            // pending again on a later start or bind.
                                            currentItem = pendingItems.get(0);
                                            database.open();
                                            // The link is looked up again so that nothing is
                                            // downloaded when a row with this link already exists.
                                            if(database.getByLien(currentItem.getLink())==null) {
                                                // The download URL is MainActivity.baseUrl()
                                                // followed directly by the item's link, so the
                                                // server's links are joined to that base with no
                                                // separator added.
                                                Call<ResponseBody> telechargement = MainActivity.apiService.sendBody(MainActivity.baseUrl() + currentItem.getLink());
                                                // This callback runs after the close further down in
                                                // this handler has already executed, which is why it
                                                // opens the table again before inserting.
                                                telechargement.enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        ResponseBody fichier = response.body();

                                                        if (fichier != null) {
                                                            // decodeStream consumes the body before it is
                                                            // closed; a body that cannot be decoded yields null.
                                                            Bitmap unite = BitmapFactory.decodeStream(fichier.byteStream());
                                                            fichier.close();
                                                            // A body that is not an image gives no picture.
                                                            if (unite == null) return;

                                                            ByteArrayOutputStream octet = new ByteArrayOutputStream();
                                                            // Re-encoding as JPEG at quality 100 makes the
                                                            // stored bytes one format whatever the server sent;
                                                            // a PNG, for example, is stored as JPEG bytes and
                                                            // loses its transparency.
                                                            unite.compress(Bitmap.CompressFormat.JPEG, 100, octet);
                                                            byte[] image = octet.toByteArray();

                                                            // The bytes are attached to whichever item
                                                            // currentItem holds when this response arrives.
                                                            currentItem.image = image;
                                                            database.open();
                                                            database.insert(currentItem);
                                                            database.close();
                                                            // Duplicates are removed again after the insert, so
                                                            // if a row for the same link was stored meanwhile
                                                            // only the first one is kept.
                                                            removeDuplicates();
                                                            // The news notification is built inline with the
                                                            // same look as the show methods, carrying the extra
                                                            // NOTIFICATION_ID set to NEWS.
                                                            createNotificationChannel2();
                                                            String ticker = context.getString(R.string.app_actualite_canal_p);
                                                            String title = context.getString(R.string.app_ne_pas_rate);
                                                            String text = context.getString(R.string.app_message_notification_news);

                                                            try {

                                                                // Prepare intent which is triggered if the
                                                                // notification is selected

                                                                Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                                                                intent.putExtra("NOTIFICATION_ID","NEWS");
                                                                intent.setAction(Intent.ACTION_VIEW);
                                                                // FLAG_ACTIVITY_NEW_TASK is required to start an
                                                                // activity from a non-activity context such as this
                                                                // service, and FLAG_ACTIVITY_CLEAR_TASK clears the
                                                                // existing task so MainActivity starts fresh on tap.
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                                // Recent Android versions require every
                                                                // PendingIntent to state its mutability, hence
                                                                // FLAG_IMMUTABLE next to FLAG_UPDATE_CURRENT.
                                                                PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), NO_ID, intent,
                                                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                                // The pattern alternates off and on durations in
                                                                // milliseconds: start at once, vibrate 100, pause
                                                                // 200, vibrate 300.
                                                                long[] vibPattern = {0, 100, 200, 300};
                                                                NotificationCompat.Builder mBuilder =
                                                                        new NotificationCompat.Builder(context.getApplicationContext(), "1");
                                                                mBuilder.setSound(RingtoneManager
                                                                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                                                mBuilder.setVibrate(vibPattern);
                                                                mBuilder.setColor(context.getResources().getColor(R.color.colorOrange));
                                                                mBuilder.setSmallIcon(R.drawable.ic_cm_notif);
                                                                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                                                                        R.mipmap.ic_launcher));
                                                                mBuilder.setContentTitle(ticker);
                                                                mBuilder.setContentText(title);
                                                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                                                bigTextStyle.bigText(text);
                                                                mBuilder.setStyle(bigTextStyle);
                                                                // The priority only matters before Android 8.0; from
                                                                // then on the channel's importance decides how the
                                                                // notification is shown.
                                                                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                                                                mBuilder.setContentIntent(pIntent);
                                                                mBuilder.setAutoCancel(true);
                                                                // Posting under id 0 replaces a survey or
                                                                // messaging-app notification that is still showing.
                                                                NotificationManagerCompat.from(context).notify(0, mBuilder.build());
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    // On failure nothing is stored, so the item is still
                                                    // missing and is fetched on a later run.
                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                                                    }
                                                });
                                            }
                                        }
                                        // The table is closed as soon as the download is enqueued,
                                        // not when it completes.
                                        database.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        database.close();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<AppVersionInfo> call, Throwable t) {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a request only when the device is online, at least one account is stored and that
     * first account has surveyMode set.
     */
    public final void checkSurvey() {
        if (NetworkUtils.isOnline(context)) {
            try {
                CompteDao databaseAbonnement = new CompteDao(context);
                databaseAbonnement.open();
                ArrayList<Subscription> abonnements = new ArrayList<>();
                abonnements.addAll(databaseAbonnement.getAll());
                databaseAbonnement.close();
                if (!abonnements.isEmpty()) {
                    // The survey is checked only for the first account, and only if that account
                    // is in survey mode.
                    if(abonnements.get(0).surveyMode) {


                        // The literal "survey" goes in the second argument and "-" fills the
                        // unused ones; the key is built the same way as in the other checks.
                        Call<AppVersionInfo> request = MainActivity.apiService.getVersionInfo(HomeFragment.subscriber.decoderNumber + ":" + "-",
                                "survey",
                                "-",
                                "-",
                                "-",
                                "-");
                        request.enqueue(new Callback<AppVersionInfo>() {
                            @Override
                            public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {
                                AppVersionInfo result = response.body();
                                if (result != null) {
                                    // Here the state "Ko" triggers the notification; the server's
                                    // link becomes the collapsed content text and its message the
                                    // expanded text, because showSurveyNotification passes its
                                    // title to setContentText and its text to bigText.
                                    if (result.getState().equals("Ko")) {
                                        createNotificationChannel2();
                                        showSurveyNotification(context.getString(R.string.app_survey_canal_p), result.getLink(), result.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<AppVersionInfo> call, Throwable t) {
                                // Any failed call, including a timeout or a lost connection, posts
                                // a survey-style notification stamped with the current time in the
                                // device's default locale; the annotation silences the lint
                                // warning about that implicit locale.
                                @SuppressLint("SimpleDateFormat") DateFormat dateFormat2 = new SimpleDateFormat("EEE dd/MMM/yyyy HH:mm");
                                createNotificationChannel2();
                                showSurveyNotification(context.getString(R.string.app_survey_canal_p), "Echec serveur", "-> " + dateFormat2.format(new Date(System.currentTimeMillis())) + " api-server.example met trop de temps à réagir! Veuillez aussi vérifier votre connexion internet.");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs only a network to send the request; the stored account is read later, inside the
     * response handler.
     */
    public final void checkVersion() {
        if (NetworkUtils.isOnline(context)) {
            try {
                // If HomeFragment.subscriber is null the request is never built and the catch
                // below prints the exception.
                Call<AppVersionInfo> request = MainActivity.apiService.getVersionDetails(HomeFragment.subscriber.decoderNumber + ":" + "-",
                        "-",
                        "-",
                        "-",
                        "-",
                        "cmv",
                        "-",
                        "-");
                request.enqueue(new Callback<AppVersionInfo>() {
                    @Override
                    public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {
                        AppVersionInfo result = response.body();
                        if (result != null) {
                            if (result.getState().equals("Ok")) {
                                try {
                                    // The account is read at response time, so the comparison uses
                                    // whatever version is stored when the reply arrives.
                                    CompteDao databaseAbonne = new CompteDao(context);
                                    databaseAbonne.open();
                                    ArrayList<Subscription> abonnes = databaseAbonne.getAll();
                                    databaseAbonne.close();
                                    if (!abonnes.isEmpty()) {

                                        // An account with no stored version never receives an
                                        // update notification.
                                        if (abonnes.get(0).version != null) {
                                            // substring(1) drops the first character of each
                                            // version and the rest is parsed as a float: "v2.5"
                                            // against a stored "v2.4" gives 2.5 > 2.4 and the
                                            // notification is posted, while a value that does not
                                            // parse throws and the catch below stops the check
                                            // silently.
                                            if (Float.parseFloat(result.getVersion().substring(1)) > Float.parseFloat(abonnes.get(0).version.substring(1))) {
                                                createNotificationChannel2();
                                                // The server's link becomes the collapsed text and
                                                // the release note the expanded text; tapping always
                                                // opens the fixed store page built in
                                                // showUpdateNotification.
                                                showUpdateNotification(context.getString(R.string.app_nouvelle_version), result.getLink(), result.getReleaseNote());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AppVersionInfo> call, Throwable t) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes no network test; the decision rests only on the first account's notes field.
     */
    public final void checkWhatsapp() {
        try {
            CompteDao databaseAbonne = new CompteDao(context);
            databaseAbonne.open();
            ArrayList<Subscription> abonnes = databaseAbonne.getAll();
            databaseAbonne.close();
            if (!abonnes.isEmpty()) {

                // A null or empty notes field, or one containing "-", posts the notification:
                // null, "" and "a-b" all post it, while "abc" returns without one.
                if (abonnes.get(0).notes != null) {
                    // Pas de notification si le champ est renseigne sans "-"
                    if (!abonnes.get(0).notes.isEmpty() && !abonnes.get(0).notes.contains("-")) {
                        return;
                    }
                }
                    // No channel call is needed here because showWhatsappNotification registers
                    // the channel itself.
                    showWhatsappNotification(context.getString(R.string.app_whatsapp_notif_title), context.getString(R.string.app_whatsapp_notif_text), context.getString(R.string.app_whatsapp_notif_longText));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android 8.0 nothing is registered, since channels do not exist there and the builders'
     * channel id is ignored.
     */
    public final void createNotificationChannel2() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                CharSequence nom = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_notification);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The id "1" must match the channel id given to every NotificationCompat.Builder
                // in this class, or notifications on Android 8.0 and later are not shown.
                NotificationChannel channel = new NotificationChannel("1", nom, importance);
                channel.setDescription(description);
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares every pair of stored rows in getAll order and deletes the later row of any pair
     * sharing a link, so the first row for each link is kept; links [a, b, a] delete the third
     * row, and with fewer than two rows the outer loop does not run.
     */
    public final void removeDuplicates() {
        try {
            database.open();
            ArrayList<Video> items = new ArrayList<>();
            items.addAll(database.getAll());
            // Deletes do not change the in-memory list, so the indexes stay valid while both loops
            // run.
            for (int i = 0; i < items.size() - 1; i++) {
                for (int j = i + 1; j < items.size(); j++) {
                    if (items.get(i).getLink().equals(items.get(j).getLink())) {
                        database.delete(items.get(j));
                    }
                }
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses notification id 2 and request code 2, which no other notification here uses, so a
     * renewal reminder is never replaced by the others; the extra is REABONNEMENT.
     */
    public final void showRenewalNotification(String ticker, String title, String text) {
        try {
            // Prepare intent which is triggered if the
            // notification is selected

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("NOTIFICATION_ID", "REABONNEMENT");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long[] vibPattern = {0, 100, 200, 300};
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "1");
            mBuilder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setVibrate(vibPattern);
            mBuilder.setColor(context.getResources().getColor(R.color.colorOrange));
            mBuilder.setSmallIcon(R.drawable.ic_cm_notif);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.mipmap.ic_launcher));
            mBuilder.setContentTitle(ticker);
            mBuilder.setContentText(title);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(2, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts under id 0 with request code NO_ID, sharing both with the news and messaging-app
     * notifications; the extra is SURVEY.
     */
    public final void showSurveyNotification(String ticker, String title, String text) {
        try {

            // Prepare intent which is triggered if the
            // notification is selected

            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            intent.putExtra("NOTIFICATION_ID","SURVEY");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), NO_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long[] vibPattern = {0, 100, 200, 300};
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context.getApplicationContext(), "1");
            mBuilder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setVibrate(vibPattern);
            mBuilder.setColor(context.getResources().getColor(R.color.colorOrange));
            mBuilder.setSmallIcon(R.drawable.ic_cm_notif);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.mipmap.ic_launcher));
            mBuilder.setContentTitle(ticker);
            mBuilder.setContentText(title);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(0, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses notification id 1 and request code 1, kept apart from the others; a tap opens the store
     * page for the fixed package instead of MainActivity.
     */
    public final void showUpdateNotification(String ticker, String title, String text) {
        try {

            String CHANNEL_ID = MainActivity.lastNotificationId;
            // Prepare intent which is triggered if the
            // notification is selected

            final String appPackageName = "mit2.mit2canalp";
            // The page address is built from the fixed package name, and the system chooses which
            // installed app handles the ACTION_VIEW intent.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                    + appPackageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long[] vibPattern = {0, 100, 200, 300};
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1");
            mBuilder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setVibrate(vibPattern);
            mBuilder.setColor(context.getResources().getColor(R.color.colorOrange));
            mBuilder.setSmallIcon(R.drawable.ic_cm_notif);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.mipmap.ic_launcher));
            mBuilder.setContentTitle(ticker);
            mBuilder.setContentText(title);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(1, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the channel itself so it can be called alone; it uses NO_ID for both the
     * notification and the request code, with the extra WHATSAPP.
     */
    public final void showWhatsappNotification(String ticker, String title, String text) {
        try {
            // Create the NotificationChannel
            createNotificationChannel2();

            // Prepare intent which is triggered if the
            // notification is selected

            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            intent.putExtra("NOTIFICATION_ID", "WHATSAPP");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), NO_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long[] vibPattern = {0, 100, 200, 300};
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context.getApplicationContext(), "1");
            mBuilder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setVibrate(vibPattern);
            mBuilder.setColor(context.getResources().getColor(R.color.colorOrange));
            mBuilder.setSmallIcon(R.drawable.ic_cm_notif);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.mipmap.ic_launcher));
            mBuilder.setContentTitle(ticker);
            mBuilder.setContentText(title);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(NO_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is set up here; the checks run in onStartCommand and onBind instead.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int idDemarrage) {


        try {
            MainActivity.selectServer(context);
        } catch (Exception ignored) {
         
        }

        checkWhatsapp();
        checkVersion();
        checkSurvey();
        checkSubscription();
        checkNews();

        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binder returned to clients that bind to this service
     */
    public final class LocalBinder extends Binder {
    }
}
