/*
 * Robolectric tests of the app's shell cover server choice and stored settings, reference data,
 * the navigation drawer, the background checks that post notifications, the card payment screen,
 * and the mobile TV and player screens. Most tests call Host.prepare, store the seeded
 * subscriber's account with Host.storeAccount and start MainActivity. They then let the backend's
 * replies arrive through Host.pump or Host.waitUntil before asserting. The app keeps its state in
 * static fields of MainActivity, HomeFragment, WebPayActivity and MobileTvActivity, so tests set
 * the fields they depend on first. The helpers at the end read and write the DAOs and unwrap
 * Robolectric's records of notifications, dialogs and started activities.
 */
package mit2.mit2canalp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.account.AccountFragment;
import app.account.MobileTvSettingsFragment;
import app.account.HomeFragment;
import app.account.OfferFragment;
import app.account.RemoteControlFragment;
import app.account.RenewalListFragment;
import app.account.RenewalTest;
import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.MultimediaDao;
import app.dao.RenewalDao;
import app.decoder.ApiClientFactory;
import app.decoder.TrustAllCertsManager;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.model.Subscription;
import app.model.Video;
import com.synnapps.carouselview.CarouselView;
import mit2.mit2canalp.usual.MyLocalService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Milliseconds in a day, kept as a long so that days * DAY never overflows int arithmetic.
     */
    static final long DAY = 86400000L;

    // ------------------------------------------------------------------ server selection, settings

    @Test
    public void startProbesTheServerAndKeepsItsAddressInTheAccount() {
        // The backend answers the start's probe, so the address in use stays and is also written
        // into the account's remarks.
        Host.prepare();
        Host.storeAccount(10);
        String url = MainActivity.serverUrl;
        Host.startMain();
        // Four seconds of looper time let the probe's reply arrive before the asserts.
        Host.pump(4000);
        assertEquals(url, MainActivity.serverUrl);
        assertEquals(url, account().remarks);
    }

    /**
     * An address kept in the account's remarks is used at start, even when MainActivity.serverUrl
     * has been set to another default beforehand.
     */
    @Test
    public void anAddressStoredInTheAccountWinsOverTheDefault() {
        Host.prepare();
        String url = MainActivity.serverUrl;
        Subscription stored = Host.storeAccount(10);
        stored.remarks = url;
        update(stored);
        MainActivity.serverUrl = "https://www.primary.example:8888";
        Host.startMain();
        Host.pump(3000);
        assertEquals(url, MainActivity.serverUrl);
        assertEquals(url, account().remarks);
    }

    /**
     * Settings are saved on stop and read back on start; the values written between the two prove
     * that the start reloads them instead of keeping what the fields hold.
     */
    @Test
    public void settingsSurviveAStopAndAStart() {
        Host.prepare();
        MainActivity.layoutId = R.layout.commande_ud_fragment;
        MainActivity.mobileTvLogin = "paul.ndongo";
        MainActivity.tierPrice3 = 5100f;
        MainActivity.irEnabled = true;
        ActivityController<MainActivity> main = start();
        main.pause().stop();
        MainActivity.layoutId = R.layout.commande_fragment;
        MainActivity.mobileTvLogin = " ";
        MainActivity.tierPrice3 = 1f;
        MainActivity.irEnabled = false;
        main.start();
        assertEquals(R.layout.commande_ud_fragment, MainActivity.layoutId);
        assertEquals("paul.ndongo", MainActivity.mobileTvLogin);
        assertEquals(5100f, MainActivity.tierPrice3, 0f);
        assertTrue(MainActivity.irEnabled);
    }

    @Test
    public void settingsFileKeepsValuesForEmptyFieldsAndRefusesAForeignLayout() {
        // The line's '#'-separated fields are counted from 0. An empty field keeps the current
        // value and absent fields leave theirs, so tierPrice4 stays 1234 and extraPrice stays 777.
        // Field 4 gives tierPrice5 1800 and field 20 gives tierPrice8 14600. Field 13 is not a
        // remote-control layout, so layoutId falls back to commande_fragment.
        Host.prepare();
        MainActivity.tierPrice4 = 1234f;
        MainActivity.extraPrice = 777f;
        // fields 0-21 only: tierPrice4 (3) empty, layoutId (13) not a remote layout, 22-24 missing
        String line = "7000#7000#5500##1800#3600#" + MainActivity.serverUrl + "#online#online#600000001#1#600000002#0#"
                + R.layout.splashfile + "# #1#01/01/2030 10:00:00 000#0#30#5000#14600#1_5_1500_0";
        // The file is written before the start, which is when it is read.
        AccountFragment.writeFile(RuntimeEnvironment.getApplication(), "com_android_configx_cm.fsl", line);
        start();
        assertEquals(1234f, MainActivity.tierPrice4, 0f);
        assertEquals(1800f, MainActivity.tierPrice5, 0f);
        assertEquals(14600f, MainActivity.tierPrice8, 0f);
        assertEquals(777f, MainActivity.extraPrice, 0f);
        assertEquals(R.layout.commande_fragment, MainActivity.layoutId);
    }

    // ------------------------------------------------------------------ reference data

    @Test
    public void startLoadsCountriesAndAgenciesAndSeedsTheBouquets() {
        Host.prepare();
        // countries is cleared first, so the wait below ends only once this start has loaded them.
        MainActivity.countries = null;
        Host.startMain();
        assertTrue(Host.waitUntil(() -> MainActivity.countries != null, 5000));
        // Two countries, three towns and eight seeded bouquets are the counts the backend
        // replacement's data gives here.
        assertEquals(2, MainActivity.countries.size());
        assertEquals(3, MainActivity.towns.size());
        BouquetDao bouquets = new BouquetDao(ctx());
        bouquets.open();
        assertEquals(8, bouquets.getAll().size());
        assertEquals(10000f, bouquets.findByCode("35W2EV").getPrice(), 0f);
        bouquets.close();
    }

    @Test
    public void startWithAnAccountRepricesStoredBouquetsAndTheTiers() {
        Host.prepare();
        BouquetDao bouquets = new BouquetDao(ctx());
        bouquets.open();
        // Both bouquets start at price 1, so any other price afterwards comes from the start's
        // repricing.
        bouquets.insert(new Product("Evasion", "35W2EV", 1f));
        bouquets.insert(new Product("Prestige", "35W7PR", 1f));
        bouquets.close();
        Host.storeAccount(10);
        MainActivity.tierPrice6 = 1f;
        MainActivity.tierPrice7 = 1f;
        ActivityController<MainActivity> main = start();
        // Repricing arrives with a server reply, hence the wait on the 35W7PR price; the other
        // price and the tiers are read after it.
        assertTrue(Host.waitUntil(() -> price("35W7PR") == 34000f, 5000));
        assertEquals(10000f, price("35W2EV"), 0f);
        assertEquals(3000f, MainActivity.tierPrice1, 0f);
        assertEquals(50000f, MainActivity.tierPrice6, 0f);
        assertEquals(2000f, MainActivity.tierPrice7, 0f);
        assertEquals(4500f, MainActivity.tierPrice8, 0f);
        bouquets.open();
        // The table already held rows, so the start repriced them without adding the seeded
        // bouquets: two rows, not eight.
        assertEquals(2, bouquets.getAll().size());
        bouquets.close();
        // the kit price table comes with the next start, once the home screen knows the decoder
        MainActivity.tierTable = "1_5_9999_0";
        // A stop and a new start fetch the kit table again, replacing the placeholder with the
        // backend's table.
        main.pause().stop().start();
        assertTrue(Host.waitUntil(() -> MainActivity.tierTable.startsWith("1_5_1500_0;6_25_1450_0"), 5000));
    }

    // ------------------------------------------------------------------ drawer, share, carousel, remote

    @Test
    public void accountItemsWithoutAnAccountOpenTheAccountForm() {
        // Without a stored account, the renewal item opens the account form in add mode with no
        // decoder number.
        Host.prepare();
        MainActivity a = Host.startMain();
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_reabonnement, 0);
        Fragment screen = Host.screen(a);
        assertTrue(screen instanceof AccountFragment);
        assertEquals("add", ((AccountFragment) screen).formMode);
        assertNull(AccountFragment.currentAccount.decoderNumber);
    }

    @Test
    public void expiredAccessSendsTheTvItemsToThePayDialog() {
        Host.prepare();
        // The access right ended three days ago; see storeExpiredAccount.
        storeExpiredAccount();
        MainActivity a = Host.startMain();
        Host.pump(2000);
        // Activities started during the start are dropped, so the null check below sees only what
        // the menu item starts.
        drain(a);
        // With the access expired, the player item starts no activity, keeps the home screen and
        // shows the access help dialog; the TV settings item does the same.
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_mobile_player, 0);
        assertTrue(Host.screen(a) instanceof HomeFragment);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.app_aces_aide_text), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_param_tv, 0);
        assertTrue(Host.screen(a) instanceof HomeFragment);
        assertEquals(a.getString(R.string.app_aces_aide_text), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void shareItemSendsTheRecommendationOrAsksToInstallWhatsapp() throws Exception {
        Host.prepare();
        MainActivity a = Host.startMain();
        drain(a);
        // No activity handles the messaging app's scheme yet, so sharing opens its store page and
        // shows a toast asking to install it.
        shadowOf(a).clickMenuItem(R.id.nav_partage);
        assertEquals("market://details?id=com.whatsapp", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(a.getString(R.string.app_installer_whatsapp), ShadowToast.getTextOfLatestToast());

        // Registering an activity for that scheme in the shadow package manager makes the second
        // tap send the recommendation as the link's text parameter.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("whatsapp");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        shadowOf(a).clickMenuItem(R.id.nav_partage);
        Uri sent = shadowOf(a).getNextStartedActivity().getData();
        assertEquals("whatsapp", sent.getScheme());
        assertEquals(a.getString(R.string.app_message_recomander), sent.getQueryParameter("text"));
    }

    @Test
    public void newsItemShowsTheStoredPicturesUntilAnotherItemIsChosen() {
        Host.prepare();
        // One stored picture gives the carousel one page.
        storePicture("media/21.png");
        MainActivity a = Host.startMain();
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_actualite, 0);
        // The news item empties the fragment container and shows the carousel in its place;
        // picking another item hides the carousel again and puts a screen back.
        assertNull(Host.screen(a));
        CarouselView carousel = a.findViewById(R.id.carouselView);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // Position -1 only counts pages, without building one.
        assertEquals(1, page(carousel, -1));
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_getstarted, 0);
        assertEquals(View.INVISIBLE, carousel.getVisibility());
        assertNotNull(Host.screen(a));
    }

    @Test
    public void remoteShowsTheLayoutTheSettingsChose() {
        Host.prepare();
        // As in settingsSurviveAStopAndAStart, the layout saved at stop wins over the value set
        // before the restart, and the remote control screen inflates that saved layout.
        MainActivity.layoutId = R.layout.commande_ud_fragment;
        ActivityController<MainActivity> main = start();
        main.pause().stop();
        MainActivity.layoutId = R.layout.commande_fragment;
        main.start().resume();
        MainActivity a = main.get();
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_remote, 0);
        Fragment screen = Host.screen(a);
        assertTrue(screen instanceof RemoteControlFragment);
        assertEquals(R.layout.commande_ud_fragment, screen.getView().getSourceLayoutResId());
        assertTrue(Host.texts(a).contains(a.getString(R.string.app_telecommande)));
    }

    // ------------------------------------------------------------------ background checks

    @Test
    public void startChecksPostTheUpdateAndRenewalNotices() {
        Host.prepare();
        // Notice ids: 0 holds the survey and news notices, 1 the update notice, 2 the renewal
        // notice.
        Host.storeAccount(10);
        // A renewal ending in two days triggers the renewal notice, with the day count in its
        // title.
        storeRenewal(storeDecoder(), 2);
        MainActivity a = Host.startMain();
        assertTrue(Host.waitUntil(() -> notice(1) != null, 5000));
        assertEquals(a.getString(R.string.app_nouvelle_version), title(notice(1)));
        assertEquals("https://apps.example/download", text(notice(1)));
        assertEquals("https://play.google.com/store/apps/details?id=mit2.mit2canalp", tapped(notice(1)).getDataString());
        assertEquals(a.getString(R.string.app_abonement_expire_dans) + " 2 " + a.getString(R.string.app_jours), title(notice(2)));
        // Opening MainActivity with the renewal notice's intent shows the renewal list.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, tapped(notice(2))).setup().get();
        assertTrue(Host.screen(b) instanceof RenewalListFragment);
    }

    @Test
    public void renewalNoticeOnlyInTheLastFourDaysOrOnceExpired() {
        Host.prepare();
        Host.storeAccount(10);
        Customer decoder = storeDecoder();
        // A renewal ten days out posts no notice. Once its end is moved to two days ago, the check
        // posts the expired notice, and tapping it carries REABONNEMENT.
        storeRenewal(decoder, 10);
        MyLocalService checks = new MyLocalService(ctx());
        // The asserts follow without any wait, so the check posts its notice before returning.
        checks.checkSubscription();
        assertNull(notice(2));
        RenewalDao renewals = new RenewalDao(ctx());
        renewals.open();
        Order order = (Order) renewals.listByDecoder(decoder.getId(), true).get(0);
        order.deliveryDate = new Date(System.currentTimeMillis() - 2 * DAY);
        renewals.update(order);
        renewals.close();
        checks.checkSubscription();
        assertEquals(ctx().getString(R.string.app_abonement_expire), title(notice(2)));
        assertEquals("REABONNEMENT", tapped(notice(2)).getStringExtra("NOTIFICATION_ID"));
    }

    @Test
    public void noUpdateNoticeWhenTheStoredVersionIsCurrent() {
        Subscription stored = checksReady();
        // With the stored version set to what the check takes as current, no update notice
        // appears.
        stored.version = "V20.3";
        update(stored);
        new MyLocalService(ctx()).checkVersion();
        // The pump gives a reply time to arrive, so the absence of notice 1 means none was posted.
        Host.pump(2000);
        assertNull(notice(1));
    }

    @Test
    public void surveyNoticeOnlyForAPaidAccountAndWhenTheServerFails() {
        Subscription stored = checksReady();
        MyLocalService checks = new MyLocalService(ctx());
        // storeAccount leaves surveyMode false, so this first check posts nothing.
        checks.checkSurvey();
        Host.pump(2000);
        assertNull(notice(0));
        stored.surveyMode = true;
        update(stored);
        checks.checkSurvey();
        assertTrue(Host.waitUntil(() -> notice(0) != null, 5000));
        assertEquals(ctx().getString(R.string.app_survey_canal_p), title(notice(0)));
        assertEquals("Your opinion", text(notice(0)));
        assertEquals("SURVEY", tapped(notice(0)).getStringExtra("NOTIFICATION_ID"));
        // Notices are cleared so the next wait can only end on the failure notice.
        notices().cancelAll();
        // Nothing is expected to answer at this address, so the survey call fails and the notice
        // carries the failure text.
        MainActivity.serverUrl = "http://127.0.0.1:1";
        MainActivity.apiService = new ApiClientFactory(1).createApi();
        checks.checkSurvey();
        assertTrue(Host.waitUntil(() -> notice(0) != null, 5000));
        assertEquals("Echec serveur", text(notice(0)));
    }

    @Test
    public void newsCheckDropsObsoletePicturesFetchesOnePerRunAndItsNoticeOpensTheCarousel() {
        checksReady();
        // A picture whose link the backend no longer lists; the check is expected to drop it.
        storePicture("media/99.png");
        MyLocalService checks = new MyLocalService(ctx());
        checks.checkNews();
        // One run fetches one picture: 21 arrives while 22 is still absent.
        assertTrue(Host.waitUntil(() -> picture("media/21.png") != null, 5000));
        assertNull(picture("media/99.png"));
        assertNull(picture("media/22.png"));
        assertEquals(ctx().getString(R.string.app_actualite_canal_p), title(notice(0)));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tapped(notice(0))).setup().get();
        CarouselView carousel = a.findViewById(R.id.carouselView);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // Tapping the news notice opens MainActivity with the carousel showing and its first page
        // holding a picture.
        assertEquals(1, page(carousel, 0));
        // A second run fetches the next picture.
        checks.checkNews();
        assertTrue(Host.waitUntil(() -> picture("media/22.png") != null, 5000));
    }

    @Test
    public void aNewsPictureThatIsNotAnImageIsLeftOutByEachOfItsDownloads() throws Exception {
        Host.prepare();
        Host.storeAccount(10);
        MainActivity a = Host.startMain();
        Host.pump(2000);
        drain(a);
        List<String> fetched = new CopyOnWriteArrayList<>();
        // The list names one picture, whose link answers an HTML page instead of an image.
        byte[] list = ("{\"state\":\"Ok\",\"multimedias\":[{\"id\":\"90\",\"titre\":\"Offre\",\"titreen\":\"Offer\","
                + "\"comentaire\":\"Texte\",\"comentaireen\":\"Text\",\"lien\":\"media/90.png\"}]}").getBytes("UTF-8");
        byte[] page = "<html>Moved</html>".getBytes("UTF-8");
        // The handler runs on the server's own thread, so fetched is a copy-on-write list the test
        // thread can read while it grows; unknown paths get 404 with no body.
        HttpServer server = Host.serve(ex -> {                     // its picture link answers a page
            String path = ex.getRequestURI().getRawPath();
            if (path.endsWith("media/90.png")) fetched.add(path);
            if (path.endsWith("media/90.png") || path.contains("/multim/")) Host.answer(ex, path.contains("/multim/") ? list : page);
            else { ex.sendResponseHeaders(404, -1); ex.close(); }
        });
        // The setting is undone in the finally block, together with pointing the app back at the
        // backend replacement.
        ShadowBitmapFactory.setAllowInvalidImageData(false);      // as on a device, where a page decodes to no picture
        try {
            new MyLocalService(ctx()).checkNews();
            // Each of the three download paths (the news check, the offer screen and the account
            // sync) fetches the link once more, so the count reaches 1, then 2, then 3.
            assertTrue(Host.waitUntil(() -> fetched.size() == 1, 5000));
            a.navigationView.getMenu().performIdentifierAction(R.id.nav_getstarted, 0);
            ((OfferFragment) Host.screen(a)).loadOffers();
            assertTrue(Host.waitUntil(() -> fetched.size() == 2, 5000));
            a.navigationView.getMenu().performIdentifierAction(R.id.nav_compte, 0);
            ((AccountFragment) Host.screen(a)).syncPictures();
            assertTrue(Host.waitUntil(() -> fetched.size() == 3, 5000));
            Host.pump(500);
            // After three downloads no row holds the link, because a page that does not decode is
            // never stored.
            assertNull(picture("media/90.png"));
        } finally {
            ShadowBitmapFactory.reset();
            Host.unserve(server);
        }
    }

    // ------------------------------------------------------------------ card payment page

    @Test
    public void cardPaymentOfTheAccessRightWaitsForThePaymentThenExtendsTheAccess() throws Exception {
        Host.prepare();
        storeExpiredAccount();
        MainActivity a = Host.startMain();
        Host.pump(2000);
        drain(a);
        // The access icon opens the payment form; the second term and the last payment mode, the
        // card, are chosen.
        MainActivity.acesIcon.performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        select(form.findViewById(R.id.val_echeance), 1);
        Spinner mode = form.findViewById(R.id.val_mode_pay);
        select(mode, mode.getCount() - 1);
        assertEquals(View.GONE, form.findViewById(R.id.line_paiement).getVisibility());   // no phone for a card
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The payment ends by reopening MainActivity with START, and the access end moves to the
        // operation date, more than 20 days ahead.
        Intent back = payOnCardPage(a);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("START", back.getStringExtra("NOTIFICATION_ID"));
        assertEquals(HomeFragment.operationDate, account().accessEndDate);
        assertTrue(account().accessEndDate.after(new Date(System.currentTimeMillis() + 20 * DAY)));
    }

    @Test
    public void cardPaymentOfARenewalWaitsForThePaymentThenRecordsItAndMovesTheExpiry() throws Exception {
        Host.prepare();
        Host.storeAccount(10);
        MainActivity a = Host.startMain();
        // The decoder row and the 35W2EV price come from the start's replies, so the renewal form
        // is used only after both are stored.
        assertTrue(Host.waitUntil(() -> decoder() != null && price("35W2EV") == 10000f, 5000));
        RenewalDao undated = new RenewalDao(ctx());        // a running renewal whose expiry never came back
        undated.open();
        undated.insert(new Order(null, "R0901", decoder(), decoder().getBouquet(), 1, 10000f, false, false, false, new Date(), null,
                "", true, true, 10000f, false, false, null, 0f));
        undated.close();
        drain(a);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_reabonnement, 0);
        Host.pump(300);
        // RenewalTest.pick chooses the offer, quantity 01 and the card mode.
        RenewalTest.pick(a, R.id.val_offre, "Evasion (");
        RenewalTest.pick(a, R.id.val_qte, "01");
        RenewalTest.pick(a, R.id.val_mode_pay, "VISA");
        a.findViewById(R.id.btn_add_reabo).performClick();
        // Adding shows a confirmation dialog, and its positive button sends the card payment.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = payOnCardPage(a);
        assertEquals("START", back.getStringExtra("NOTIFICATION_ID"));
        RenewalDao renewals = new RenewalDao(ctx());
        renewals.open();
        // The paid renewal is the first running order. Its reference starts with P, it holds the
        // 35W2EV code, and its end moved the decoder's expiry more than 40 days ahead.
        Order paid = (Order) renewals.listByEncours(true).get(0);
        renewals.close();
        assertTrue(paid.reference, paid.reference.startsWith("P"));
        assertEquals("35W2EV", paid.product.getCode());
        assertEquals(paid.deliveryDate, decoder().getExpiryDate());
        assertTrue(paid.deliveryDate.after(new Date(System.currentTimeMillis() + 40 * DAY)));
    }

    @Test
    public void aSecondPaymentScreenLoadsItsOwnPageAndAFailureBeforeTheReplyClosesTheWait() throws Exception {
        readyToPay("add");
        // The booking, amount and pay URL are static fields the payment screen reads when it is
        // built.
        WebPayActivity.booking = new Order(null, "ABT.000000000.19", decoder(), decoder().getBouquet(), 1, 10000f, false, false, false,
                new Date(), null, "", false, true, 10000f, false, false, null, 0f);
        WebPayActivity.amount = 10000f;
        WebPayActivity.payUrl = Host.backendUrl + "/stub/card/first";
        WebPayActivity first = Robolectric.buildActivity(WebPayActivity.class).setup().get();
        Host.pump(3500);                                   // the page stays after its first three seconds
        first.finish();

        // The second screen gets another page and applies the loyalty credit; its webview must
        // load this page, not the first screen's.
        WebPayActivity.payUrl = Host.backendUrl + "/stub/card/second";
        WebPayActivity.applyCredit = true;
        HomeFragment.subscriber = account();
        HomeFragment.subscriber.label = "";                // no loyalty credit in the settings
        WebPayActivity second = Robolectric.buildActivity(WebPayActivity.class).setup().get();
        WebView web = second.findViewById(R.id.webview);
        assertEquals(WebPayActivity.payUrl, shadowOf(web).getLastLoadedUrl());
        // A return with an unknown reference is intercepted, closes the progress dialog and shows
        // the failure toast.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.pay-return.example/return?ref=x"));
        assertFalse(second.progressDialog.isShowing());
        assertEquals(second.getString(R.string.app_echec_op), ShadowToast.getTextOfLatestToast());
        // A host that only begins with the return host's name is not intercepted.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.pay-return.example.net/"));
    }

    @Test
    public void theBackgroundReportOfAnUpgradeNamesItsOrder() throws Exception {
        MainActivity a = readyToPay("mod");
        // An upgrade booking with order id 7 and reference R0900, paid with an amount of 2000.
        WebPayActivity.booking = new Order(7, "R0900", decoder(), decoder().getBouquet(), 1, 10000f, false, false, false,
                new Date(), new Date(System.currentTimeMillis() + 20 * DAY), "", true, true, 12000f, false, false, null, 0f);
        WebPayActivity.amount = 2000f;
        List<String> seen = new CopyOnWriteArrayList<>();
        // A server of the test's own records each request path and answers Ok; the finally block
        // points the app back at the backend replacement.
        HttpServer server = Host.serve(ex -> { seen.add(ex.getRequestURI().getRawPath()); Host.answer(ex, "{\"state\":\"Ok\"}".getBytes("UTF-8")); });
        try {
            // submitPendingPayment reports in the background; the first request path must hold the
            // booking's reference and the capture segment.
            WebPayActivity.submitPendingPayment(new WebView(a));
            assertTrue(Host.waitUntil(() -> !seen.isEmpty(), 5000));
            assertTrue(seen.get(0), seen.get(0).contains("/R0900/") && seen.get(0).contains("/capture/"));
        } finally {
            Host.unserve(server);
        }
    }

    @Test
    public void theTrustManagerRefusesACertificateThatNoAuthoritySigned() throws Exception {
        String selfSigned = ""
                + "MIIBgzCCASmgAwIBAgIUTq3wxbz4XKDILheqdzn27pfEIvAwCgYIKoZIzj0EAwIw"
                + "FjEUMBIGA1UEAwwLcGF5LmV4YW1wbGUwIBcNMjYxMjE2MDA0ODEzWhgPMjEyNjEx"
                + "MjIwMDQ4MTNaMBYxFDASBgNVBAMMC3BheS5leGFtcGxlMFkwEwYHKoZIzj0CAQYI"
                + "KoZIzj0DAQcDQgAE8V7esvyvQnUViZNkjWwaG9zujB3bSXe9zH3hXPaq3WALSAvk"
                + "vc5M52Jt12ggWXTZpiCEH8qq/Z6cVODmbXDHc6NTMFEwHQYDVR0OBBYEFGGeKqUN"
                + "//WaxaAJ/d6c8w9Ag9PrMB8GA1UdIwQYMBaAFGGeKqUN//WaxaAJ/d6c8w9Ag9Pr"
                + "MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAJdak+yopUu2MLt0"
                + "Ix462MpJusHJa7E2emo6v6UTYDEDAiA/IfAWLsqPYAAgbp1GQcFWmHJ6xfAtkd7L"
                + "EVCXjAw8ug==";
        // The Base64 text is parsed as a DER-encoded X.509 certificate.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(selfSigned)));
        try {
            // checkServerTrusted must throw CertificateException for this one-certificate chain;
            // returning normally reaches fail.
            new TrustAllCertsManager().checkServerTrusted(new X509Certificate[] {certificate}, "ECDHE_ECDSA");
            fail("a self-signed certificate was trusted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void thePaymentScreenOpenedOfflineLeavesOnBack() {
        Host.prepare();
        WebPayActivity.webView = null;       // as in a new process
        // offline leaves no active network, so the screen shows the internet check dialog and the
        // back key finishes it.
        offline();
        WebPayActivity pay = Robolectric.buildActivity(WebPayActivity.class).setup().get();
        assertEquals(pay.getString(R.string.internet_check), message(ShadowDialog.getLatestDialog()));
        assertTrue(pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(pay.isFinishing());
    }

    // ------------------------------------------------------------------ mobile TV and player

    @Test
    public void mobileTvLoadsThePortalAndSendsOtherLinksToTheBrowser() {
        Host.prepare();
        // referenceDate, mobileTvLogin and mobileTvStarted are reset first, since they carry over
        // between tests in static fields.
        MainActivity.referenceDate = new Date();
        MainActivity.mobileTvLogin = " ";
        MainActivity.mobileTvStarted = false;
        Host.storeAccount(10);
        MainActivity a = Host.startMain();
        // A blank login is replaced by the one the start fetches, and the wait ends once it has
        // arrived.
        assertTrue(Host.waitUntil(() -> !MainActivity.mobileTvLogin.trim().isEmpty(), 5000));
        drain(a);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_mobile_tv, 0);
        Host.screen(a);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.app_mobile_tv_mode), message(choice));
        ((AlertDialog) choice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive choice started MobileTvActivity, which is built here from that
        // intent and loads the portal page.
        MobileTvActivity tv = Robolectric.buildActivity(MobileTvActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        WebView web = tv.findViewById(R.id.webview);
        assertEquals("https://watch.tvportal.example", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links on the portal's own host stay in the webview (false). Other hosts go to the
        // browser (true), including one whose name contains the portal's.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://watch.tvportal.example/live/2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/page"));
        assertEquals("https://news.example/page", shadowOf(tv).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://mytvportal.example/live"));   // another site, whose name holds the portal's
        assertEquals("https://mytvportal.example/live", shadowOf(tv).getNextStartedActivity().getDataString());
        // With checkActivities on, Robolectric throws when no activity takes the intent, and the
        // client must still answer true.
        shadowOf(tv.getApplication()).checkActivities(true);                                   // and no app here opens a link
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/page"));
        shadowOf(tv.getApplication()).checkActivities(false);
        // Back returns to MainActivity and clears mobileTvStarted.
        tv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainActivity.mobileTvStarted);
    }

    @Test
    public void mobileTvOpenedOfflineWarnsAndBackGoesHome() {
        Host.prepare();
        MobileTvActivity.webView = null;     // as in a new process
        MainActivity.mobileTvStarted = false;
        offline();
        // Opened offline with no webview left from an earlier test, the TV screen shows the
        // internet check dialog, and back returns to MainActivity.
        MobileTvActivity tv = Robolectric.buildActivity(MobileTvActivity.class).setup().get();
        assertEquals(tv.getString(R.string.internet_check), message(ShadowDialog.getLatestDialog()));
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(MainActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerPlaysThePickedVideosInALoop() {
        Host.prepare();
        MainActivity.referenceDate = new Date();
        // playerStarted and referenceDate are reset so that state left by earlier tests does not
        // carry over.
        MainActivity.playerStarted = false;
        Host.storeAccount(10);
        MainActivity a = Host.startMain();
        Host.pump(2000);
        drain(a);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_mobile_player, 0);
        // The player activity is built from the intent the player item started, as a device would
        // start it.
        ActivityController<MobilePlayerActivity> player = Robolectric.buildActivity(MobilePlayerActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        drain(a);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.app_mobile_player_select_media), message(ask));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The pick request uses request code 3 and asks for mp4 videos through
        // ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult request = shadowOf(player.get()).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        Intent pick = request.intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("video/mp4", pick.getType());
        // The result holds two videos as clip data items, in the order they should play.
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://videos/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://videos/2")));
        player.pause().stop().restart();              // back from the picker: onStart runs before the result
        Dialog again = ShadowDialog.getLatestDialog();
        // The ask dialog shown again by onStart must close once the result arrives.
        shadowOf(player.get()).receiveResult(pick, Activity.RESULT_OK, picked);
        player.resume();
        assertFalse(again.isShowing());
        VideoView video = player.get().findViewById(R.id.videoView);
        assertEquals("content://videos/1", shadowOf(video).getVideoURIString());
        // Each completion moves to the next video, and the last one wraps back to the first.
        player.get().onCompletion(null);
        assertEquals("content://videos/2", shadowOf(video).getVideoURIString());
        player.get().onCompletion(null);
        assertEquals("content://videos/1", shadowOf(video).getVideoURIString());
    }

    // ------------------------------------------------------------------ helpers

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Uses the same intent as Host.startMain, but returns the controller so tests can stop and
     * restart the activity.
     */
    static ActivityController<MainActivity> start() {
        Intent intent = new Intent(ctx(), MainActivity.class);
        intent.putExtra("NOTIFICATION_ID", "START");
        intent.setAction(Intent.ACTION_VIEW);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void offline() {
        // A null active network is what the app reads as being offline.
        shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Returns the first stored account, read through a fresh DAO so the asserts see what the app
     * last wrote.
     */
    static Subscription account() {
        CompteDao dao = new CompteDao(ctx());
        dao.open();
        Subscription stored = (Subscription) dao.getAll().get(0);
        dao.close();
        return stored;
    }

    static void update(Subscription stored) {
        CompteDao dao = new CompteDao(ctx());
        dao.open();
        dao.update(stored);
        dao.close();
    }

    /** The state MainActivity gives the checks before it runs them: an account, the home subscriber, the API. */
    static Subscription checksReady() {
        Host.prepare();
        Subscription stored = Host.storeAccount(10);
        HomeFragment.subscriber = stored;
        MainActivity.appContext = ctx();
        MainActivity.apiService = new ApiClientFactory(1).createApi();
        return stored;
    }

    /** The main window of the seeded account, and the payment screen's account and type as the renewal form sets them. */
    static MainActivity readyToPay(String type) {
        Host.prepare();
        Host.storeAccount(10);
        MainActivity a = Host.startMain();
        assertTrue(Host.waitUntil(() -> decoder() != null, 5000));
        WebPayActivity.customer = account();
        WebPayActivity.paymentType = type;
        WebPayActivity.applyCredit = false;
        WebPayActivity.convertNoticeShown = true;
        return a;
    }

    /** The account of the replacement's decoder whose access right has run out. */
    static void storeExpiredAccount() {
        // Passing -3 days puts the access end three days in the past; the decoder number differs
        // from Host.DECODER.
        Subscription stored = Host.storeAccount(-3);
        stored.decoderNumber = "12345678901234";
        update(stored);
    }

    /** Forgets the activities started so far (the permission request of each start, ...). */
    static void drain(Activity activity) {
        // Each call removes one recorded activity, so the loops run until both queues, plain
        // starts and starts for a result, are empty.
        while (shadowOf(activity).getNextStartedActivity() != null)
            ;
        while (shadowOf(activity).getNextStartedActivityForResult() != null)
            ;
    }

    /**
     * Returns null while the start has not yet stored the seeded decoder, which the waitUntil
     * conditions rely on.
     */
    static Customer decoder() {
        DecoderDao dao = new DecoderDao(ctx());
        dao.open();
        Customer decoder = dao.getByNumber(Host.DECODER);
        dao.close();
        return decoder;
    }

    static float price(String code) {
        BouquetDao dao = new BouquetDao(ctx());
        dao.open();
        float price = dao.findByCode(code).getPrice();
        dao.close();
        return price;
    }

    static Customer storeDecoder() {
        Customer decoder = new Customer(true, true);
        decoder.setName("Ndongo Paul");
        decoder.setNumber(Host.DECODER);
        decoder.setExpiryDate(new Date(System.currentTimeMillis() + 20 * DAY));
        decoder.city = "SUB1";
        decoder.address = "699000001";
        decoder.trial = false;
        decoder.notes = "KU";
        DecoderDao dao = new DecoderDao(ctx());
        dao.open();
        dao.insert(decoder);
        // Read back by number so the returned decoder carries the id the DAO gave it, which
        // listByDecoder needs.
        decoder = dao.getByNumber(Host.DECODER);
        dao.close();
        return decoder;
    }

    static void storeRenewal(Customer decoder, int days) {
        RenewalDao dao = new RenewalDao(ctx());
        dao.open();
        BouquetDao bouquets = new BouquetDao(ctx());
        bouquets.open();
        // The 35W2EV bouquet is inserted at 10000 on each call, then read back by code.
        bouquets.insert(new Product("Evasion", "35W2EV", 10000f));
        Product evasion = bouquets.findByCode("35W2EV");
        bouquets.close();
        // The renewal ends days from now; the tests pass 2 and 10.
        dao.insert(new Order(null, "R0900", decoder, evasion, 1, 10000f, false, false, false, new Date(),
                new Date(System.currentTimeMillis() + days * DAY), "MTN", true, true, 10000f, false, false, null, 0f));
        dao.close();
    }

    static void storePicture(String link) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 JPEG gives the row image bytes that decode, so the carousel can show a page.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Video video = new Video(null, "Nouvelle offre", "New offer", "Texte", "Text", link);
        video.image = jpeg.toByteArray();
        MultimediaDao dao = new MultimediaDao(ctx());
        dao.open();
        dao.insert(video);
        dao.close();
    }

    static Video picture(String link) {
        MultimediaDao dao = new MultimediaDao(ctx());
        dao.open();
        Video video = dao.getByLien(link);
        dao.close();
        return video;
    }

    /** The carousel's page count; with position >= 0, also checks that page's picture is shown. */
    static int page(CarouselView carousel, int position) {
        // The carousel's first child is taken to be its ViewPager.
        ViewPager pager = (ViewPager) carousel.getChildAt(0);
        if (position >= 0) {
            // instantiateItem builds the page's ImageView, whose drawable must hold a bitmap.
            ImageView image = (ImageView) pager.getAdapter().instantiateItem(pager, position);
            assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        return pager.getAdapter().getCount();
    }

    static NotificationManager notices() {
        return (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification notice(int id) {
        // Returns null when no notification with that id has been posted.
        return shadowOf(notices()).getNotification(id);
    }

    static String title(Notification notice) {
        // String.valueOf turns a missing extra into the text null instead of throwing.
        return String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notice) {
        return String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static Intent tapped(Notification notice) {
        // Returns the intent the notification's PendingIntent would deliver when tapped.
        return shadowOf(notice.contentIntent).getSavedIntent();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void select(Spinner spinner, int position) {
        // setSelection does not call the listener at once, so the listener is called directly,
        // with the position also passed as the row id.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), position, position);
    }

    /**
     * Waits for the payment screen the app opens, shows its card page, comes back to the app before
     * paying (the page stays, the payment is pending), pays, comes back again and accepts the
     * success message; returns the screen the app goes to next.
     */
    static Intent payOnCardPage(Activity opener) throws Exception {
        // peekNextStartedActivity waits without removing the intent, so it is still there for the
        // next line.
        assertTrue(Host.waitUntil(() -> shadowOf(opener).peekNextStartedActivity() != null, 8000));
        Intent open = shadowOf(opener).getNextStartedActivity();
        assertEquals(WebPayActivity.class.getName(), open.getComponent().getClassName());
        WebPayActivity pay = Robolectric.buildActivity(WebPayActivity.class, open).setup().get();
        WebView web = pay.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(Host.backendUrl + "/stub/card/"));
        // The reference is the card page's last path segment, and the return address carries it as
        // ref.
        String reference = page.substring(page.lastIndexOf('/') + 1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String back = "http://www.pay-return.example/return?ref=" + reference;

        // The first return comes before paying: the app shows the pending message, and dismissing
        // it starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, back));
        assertTrue(Host.waitUntil(() -> pay.getString(R.string.app_msg_pay_pending).equals(alertMessage()), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(pay).getNextStartedActivity());

        // After the backend marks the payment paid, the same return leads to the success message.
        Host.pay(reference);
        assertTrue(client.shouldOverrideUrlLoading(web, back));
        assertTrue(Host.waitUntil(() -> alertMessage().startsWith(pay.getString(R.string.app_succes_op)), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(pay).getNextStartedActivity();
        // The next screen must open in a new task that clears the old one, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        return next;
    }

    static String alertMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty text when no alert is showing lets the waits compare strings without null
        // checks.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }
}
