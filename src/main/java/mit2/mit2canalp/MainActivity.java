/*
 * Runs the app's main screen and holds much of its shared state: public static fields keep
 * settings, prices, the server address, the API client and a few views, so fragments, callbacks
 * and helpers read and change them directly. onCreate binds the views, records the launch intent's
 * notification id and starts probing servers. onStart restores settings from a '#'-separated line,
 * seeds and syncs reference data, then picks the fragment to show from the stored accounts and
 * that id. onResume and onStop register and unregister the headset receiver, and onStop writes the
 * settings back. Network work runs in Retrofit enqueue callbacks that update static fields and
 * local DAOs after the lifecycle method has returned, and back presses are handled here, with a
 * two-second double-press window to leave.
 */
package mit2.mit2canalp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.ConsumerIrManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.x;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.synnapps.carouselview.CarouselView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.synnapps.carouselview.ImageListener;

import app.compat.ColorStateListCompat;

import app.account.DismissListener;
import helper.ToastRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.NetworkUtils;

import mit2.mit2canalp.usual.MyLocalService;

import app.model.Category;
import app.model.Product;
import app.model.Subscription;
import app.model.Video;

import app.dao.ArrondissementDao;
import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.MultimediaDao;

import app.decoder.ApiClientFactory;
import app.decoder.PaymentApi;
import app.decoder.AppVersionInfo;
import app.decoder.DecoderStatus;
import app.decoder.ResponseState;


import task.TaskExecutor;

import app.account.AccountFragment;
import app.account.HomeFragment;
import app.account.OfferFragment;
import app.account.RenewalListFragment;

/**
 * Most state sits in public static fields so that fragments, services and Retrofit callbacks can
 * read and change it without a reference to the activity. The static views are rebound each time
 * onCreate runs, so they always point at the views of the latest instance.
 */
public class MainActivity extends AppCompatActivity
{

    /**
     * Set in onCreate and used by setDrawerEnabled, onOptionsItemSelected and showNewsCarousel, so
     * none of those may run before onCreate has bound it.
     */
    public DrawerLayout drawerLayout;

    public NavigationView navigationView;
    /**
     * Filled from the NOTIFICATION_ID extra in onNewIntent and read by the fragment switch in
     * onStart. A value that matches no case label routes to the default branch, and a back press
     * resets it to "" so the next start routes normally.
     */
    public static String  lastNotificationId = "";
    /**
     * Built by selectServer and rebuilt on each fallback step. When it is still null, the call
     * throws: syncTowns, syncCountries and fetchPrices swallow that in their own catch, and
     * onStart's catch absorbs it for syncBouquets.
     */
    public static PaymentApi apiService;

    /**
     * True only during the two-second window after a back press on the home fragment. A helper
     * thread writes it and the UI thread reads it, which is why it is volatile.
     */
    public volatile Boolean exiting = Boolean.valueOf( false );
    /**
     * Comma-joined bouquet codes built by syncBouquets. The response callback splits it again and
     * pairs each code with a price by position, so it must keep its value between the request and
     * the response.
     */
    public String bouquetCodes = "";
    /**
     * Kept as a field so the asynchronous price callback in syncBouquets can reopen the same DAO
     * after the method has returned.
     */
    public BouquetDao bouquetDb;
    /**
     * Created in onCreate, registered in onResume and unregistered in onStop. Both calls are
     * wrapped in try blocks, so a double register or an unregister without a register is ignored.
     */
    public HeadsetPlugReceiver headsetReceiver;
    public CarouselView carousel;
    /**
     * Filled from MultimediaDao by showNewsCarousel. The carousel's image listener indexes it by
     * page position, so the page count must equal its size.
     */
    public ArrayList<Video> favourites = new ArrayList<>();
    /**
     * Starts as "fr". onStart replaces it with the device locale's language code, and fetchPrices
     * sends it with the price request.
     */
    public static String language = "fr";
    public ActionBar actionBar;
    /**
     * acesIcon, lineAppBar and titleText are static views bound in onCreate; onStart later sets
     * their icon, visibility and day count from the first account's end date.
     */
    public static ImageView acesIcon;
    public static LinearLayout lineAppBar;
    public static TextView titleText;
    public Toolbar toolbar;
    /**
     * The application context, set at the start of onCreate. Static helpers such as saveSettings,
     * loadSettings and loadPackages use it, including from network callbacks that have no activity
     * at hand.
     */
    public static Context appContext;
    /**
     * Set only in onStart, so the three field-message helpers at the bottom fail if they run
     * before the first onStart.
     */
    public static Resources appResources;
    /**
     * countries and towns are raw lists that syncCountries replaces as a whole; they stay null
     * until its first successful response.
     */
    public static ArrayList countries;
    public static ArrayList towns;
    /**
     * Filled in onStart from ConsumerIrManager.hasIrEmitter when that service exists; otherwise it
     * stays false.
     */
    public static Boolean hasIrEmitter = false;
    /**
     * The tier prices and extraPrice start at these defaults; loadSettings overwrites them from
     * the saved line, and syncBouquets overwrites them from the server's '|' list.
     */
    public static Float tierPrice8 = 14500.0f;
    public static Float extraPrice = 900.0f;
    public static Float tierPrice7 = 5000.0f;
    public static Float tierPrice6 = 3600.0f;
    public static Float tierPrice5 = 1800.0f;
    public static Float tierPrice4 = 1200.0f;
    public static Float tierPrice3 = 5500.0f;
    public static Float tierPrice2;
    /**
     * The chained assignment also initializes tierPrice2, declared above with no value, so both
     * start at 7000.
     */
    public static Float tierPrice1 = tierPrice2 = 7000.0f;
    /**
     * Set once when the class loads and never refreshed; onStart measures the remaining
     * subscription days against it.
     */
    public static Date referenceDate = new Date();
    /**
     * Stored and restored as one string at settings index 21; no code in this class splits it.
     */
    public static String tierTable = "1_5_1500_0;6_25_1450_0;26_50_1400_0;51_100_1350_0;101_1000_1300_0";
    /**
     * The starting server address, later replaced by an address from the account's remarks, by the
     * saved settings or by selectServer's fallbacks. baseUrl appends the path to it.
     */
    public static String serverUrl = "https://www.primary.example:8888";
    public static String gatewayMode = "online";
    public static String gatewayState = "online";
    public static String accountId = "600000001";
    public static Boolean ledEnabled = true;
    public static String deviceId = "600000002";
    public static Boolean irEnabled = false;
    public static Integer retryCount = 0;
    public static Integer refreshDelay = 30;
    public static Date lastSync = new Date();
    /**
     * loadSettings accepts only this layout or commande_ud_fragment; any other stored number falls
     * back to this default.
     */
    public static int layoutId = R.layout.commande_fragment;
    public static String labelText = " ";
    public static Boolean headsetFlag = true;
    public static String mobileTvLogin = " ";
    public static String mobileTvPassword = " ";
    /**
     * Written only by HeadsetPlugReceiver; it stays true until the first plug broadcast arrives.
     */
    public static Boolean headsetPlugged = true;
    /**
     * Trimmed and passed to syncTowns. With the default " ", the trimmed value is empty, so no
     * town request is sent.
     */
    public static String townName = " ";
    public static String agencyCode = " ";
    public static  Boolean mobileTvStarted = false;
    public  static  Boolean playerStarted = false;
    /**
     * A singleton created lazily by onActivityResult; its handler is the only member used in this
     * class.
     */
    public static final class MainHandlerHolder extends TaskExecutor
    {
        public static MainHandlerHolder instance = null;

        /**
         * Bound to the main looper, so anything posted through it runs on the UI thread whatever
         * thread posts it.
         */
        public Handler handler = new Handler( Looper.getMainLooper() );

    }


    /**
     * An empty marker passed to CallbackRunnable from onActivityResult. Because it is an inner,
     * non-static class, each instance holds a reference to the activity.
     */
    public final class UiCallback
    {
    }

    /**
     * Empty; an instance is only handed to DispatchRunnable.
     */
    public static final class Payload
    {
    }

    /**
     * Built on every call, so it always follows the current serverUrl, including after a fallback
     * has switched servers.
     */
    public static String baseUrl()
    {
        return serverUrl + "/WebApp/";
    }

    /**
     * Writes 25 '#'-separated fields: 0–5 tierPrice1–6, 6 serverUrl, 7 gatewayMode, 8
     * gatewayState, 9 accountId, 10 ledEnabled, 11 deviceId, 12 irEnabled, 13 layoutId, 14
     * labelText, 15 headsetFlag, 16 lastSync, 17 retryCount, 18 refreshDelay, 19 tierPrice7, 20
     * tierPrice8, 21 tierTable, 22 extraPrice, 23 mobileTvLogin, 24 mobileTvPassword. loadSettings reads by
     * these indices, so both must change together. No value may contain '#', or every later field
     * shifts. Booleans are stored as "1" or "0". Any exception is printed and not rethrown.
     */
    public static void saveSettings()
    {
        try
        {
            // The subscriber's decoder number goes to its own file, and only when HomeFragment has
            // a subscriber loaded; otherwise that write is skipped and only the settings line is
            // written.
            if (HomeFragment.subscriber != null)
            {
                AccountFragment.writeFile( appContext, "com_android_dcx_cm.fsl", HomeFragment.subscriber.decoderNumber );
            }
            // settings are stored as a single '#'-separated line
            String line = tierPrice1+"#"+tierPrice2+"#"+tierPrice3+"#"+tierPrice4+"#"+tierPrice5+"#"+tierPrice6+"#";
            line += serverUrl+"#"+gatewayMode+"#"+gatewayState+"#"+accountId+"#"+(ledEnabled? "1" : "0")+"#"+deviceId+"#"+(irEnabled? "1" : "0")+"#";
            // lastSync uses the same date pattern, milliseconds included, that loadSettings
            // parses; change the two together. Floats go through their string form, for example
            // 7000.0, which Float.parseFloat reads back unchanged.
            line += layoutId+"#"+labelText+"#"+(headsetFlag ? "1" : "0" )+"#"+new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss SSS" ).format(lastSync)+"#"+retryCount+"#"+
                    refreshDelay +"#"+tierPrice7+"#"+tierPrice8+"#"+tierTable+"#"+extraPrice+"#"+mobileTvLogin+"#"+mobileTvPassword;
            AccountFragment.writeFile( appContext, "com_android_configx_cm.fsl", line );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the server in two stages. First, the first stored account's remarks are used as
     * serverUrl when they look like an address; otherwise the current serverUrl is written into
     * them. Then, when the device is online, it probes checkPhoneNumber and, on each transport
     * failure, moves to the next of four fixed addresses, for at most five attempts. The first
     * attempt whose response has a body reloads packages and saves the winning address back into
     * the account's remarks.
     */
    public static void selectServer(final Context context)
    {
        try
        {
            CompteDao cpDao = new CompteDao( context );
            cpDao.open();
            List<Subscription> list = cpDao.getAll();
            // With no accounts, serverUrl stays as it is and nothing is written back; later
            // successful probes also skip the write-back.
            if (!list.isEmpty())
            {
                // The remarks must be non-null, non-empty and contain "http". For example, remarks
                // of "note" fail the test and are overwritten with the current serverUrl in the
                // else branch.
                if ((list.get( 0 )).remarks != null && !(list.get( 0 )).remarks.isEmpty() && (list.get( 0 )).remarks.contains( "http" ))
                {
                    serverUrl = (list.get( 0 )).remarks;
                }
                else
                {
                    (list.get( 0 )).remarks = serverUrl;
                    cpDao.update( list.get( 0 ) );
                }
            }
            // The DAO is closed here, before any callback runs, so each success callback opens a
            // fresh CompteDao to save the address.
            cpDao.close();
            // The client is built here and rebuilt right after every serverUrl change in the
            // fallbacks below. When the device is offline, this client is kept and no probe is
            // sent.
            apiService = new ApiClientFactory( 1 ).createApi();
            if (NetworkUtils.isOnline( context ))
            {
                // each failure falls back to the next server
                apiService.checkPhoneNumber( accountId ).enqueue( new Callback<ResponseState>()
                {


                    @Override
                    public void onFailure(Call<ResponseState> call, Throwable t)
                    {
                        // The candidates are tried in this fixed order: this one, equal to
                        // serverUrl's initial value, then three more addresses. A probe moves on
                        // only through onFailure.
                        serverUrl = "https://www.primary.example:8888";
                        MainActivity.apiService = new ApiClientFactory( 1 ).createApi();
                        MainActivity.apiService.checkPhoneNumber( accountId ).enqueue( new Callback<ResponseState>()
                        {


                            @Override
                            public void onFailure(Call<ResponseState> call, Throwable t)
                            {
                                serverUrl = "https://www.primary.example:8181";
                                MainActivity.apiService = new ApiClientFactory( 1 ).createApi();
                                MainActivity.apiService.checkPhoneNumber( accountId ).enqueue( new Callback<ResponseState>()
                                {


                                    @Override
                                    public void onFailure(Call<ResponseState> call, Throwable t)
                                    {
                                        serverUrl = "https://www.secondary.example:8181";
                                        MainActivity.apiService = new ApiClientFactory( 1 ).createApi();
                                        MainActivity.apiService.checkPhoneNumber( accountId ).enqueue( new Callback<ResponseState>()
                                        {


                                            @Override
                                            public void onFailure(Call<ResponseState> call, Throwable t)
                                            {
                                                serverUrl = "https://www.secondary.example:8888";
                                                MainActivity.apiService = new ApiClientFactory( 1 ).createApi();
                                                MainActivity.apiService.checkPhoneNumber( accountId ).enqueue( new Callback<ResponseState>()
                                                {


                                                    @Override
                                                    public void onFailure(Call<ResponseState> call, Throwable t)
                                                    {
                                                        // All five attempts failed at the transport level.
                                                        // Only a message is printed; serverUrl and
                                                        // apiService stay on the last candidate.
                                                        System.out.println( "Aucun server ssl disponible !" );
                                                    }


                                                    @Override
                                                    public void onResponse(Call<ResponseState> call, Response<ResponseState> response)
                                                    {
                                                        // Retrofit gives a null body for a non-successful
                                                        // HTTP status. In that case nothing happens: no
                                                        // later candidate is tried and the address is not
                                                        // saved.
                                                        Object object = response.body();
                                                        ResponseState state = (ResponseState) object;
                                                        if (object != null)
                                                        {
                                                            // The success work is the same in every branch:
                                                            // reload packages, copy serverUrl into the captured
                                                            // first account's remarks, save that account, and
                                                            // log which attempt won.
                                                            MainActivity.loadPackages( MainActivity.appContext );
                                                            if (!list.isEmpty())
                                                            {
                                                                (list.get( 0 )).remarks = serverUrl;
                                                                CompteDao cpDao2 = new CompteDao( context );
                                                                cpDao2.open();
                                                                cpDao2.update( list.get( 0 ) );
                                                                cpDao2.close();
                                                            }
                                                            System.out.println( "ssl_5 connected ! " + state.getState() + " -> " + serverUrl );
                                                        }
                                                    }
                                                } );
                                            }


                                            @Override
                                            public void onResponse(Call<ResponseState> call, Response<ResponseState> response)
                                            {
                                                Object object = response.body();
                                                ResponseState state = (ResponseState) object;
                                                if (object != null)
                                                {
                                                    MainActivity.loadPackages( MainActivity.appContext );
                                                    if (!list.isEmpty())
                                                    {
                                                        (list.get( 0 )).remarks = serverUrl;
                                                        CompteDao cpDao2 = new CompteDao( context );
                                                        cpDao2.open();
                                                        cpDao2.update( list.get( 0 ) );
                                                        cpDao2.close();
                                                    }
                                                    // The log tags name the attempt that connected:
                                                    // "ssl" for the first probe, then ssl_2 to ssl_5 for
                                                    // the fallbacks.
                                                    System.out.println( "ssl_4 connected ! " + state.getState() + " -> " + serverUrl );
                                                }
                                            }
                                        } );
                                    }


                                    @Override
                                    public void onResponse(Call<ResponseState> call, Response<ResponseState> response)
                                    {
                                        Object object = response.body();
                                        ResponseState state = (ResponseState) object;
                                        if (object != null)
                                        {
                                            MainActivity.loadPackages( MainActivity.appContext );
                                            if (!list.isEmpty())
                                            {
                                                (list.get( 0 )).remarks = serverUrl;
                                                CompteDao cpDao2 = new CompteDao( context );
                                                cpDao2.open();
                                                cpDao2.update( list.get( 0 ) );
                                                cpDao2.close();
                                            }
                                            System.out.println( "ssl_3 connected ! " + state.getState() + " -> " + serverUrl );
                                        }
                                    }
                                } );
                            }


                            @Override
                            public void onResponse(Call<ResponseState> call, Response<ResponseState> response)
                            {
                                Object object = response.body();
                                ResponseState state = (ResponseState) object;
                                if (object != null)
                                {
                                    MainActivity.loadPackages( MainActivity.appContext );
                                    if (!list.isEmpty())
                                    {
                                        (list.get( 0 )).remarks = serverUrl;
                                        CompteDao cpDao2 = new CompteDao( context );
                                        cpDao2.open();
                                        cpDao2.update( list.get( 0 ) );
                                        cpDao2.close();
                                    }
                                    System.out.println( "ssl_2 connected ! " + state.getState() + " -> " + serverUrl );
                                }
                            }
                        } );
                    }


                    @Override
                    public void onResponse(Call<ResponseState> call, Response<ResponseState> response)
                    {
                        // The first probe runs against whatever serverUrl held when selectServer
                        // started, either the value from the account remarks or the current one.
                        Object object = response.body();
                        ResponseState state = (ResponseState) object;
                        if (object != null)
                        {
                            MainActivity.loadPackages( MainActivity.appContext );
                            if (!list.isEmpty())
                            {
                                (list.get( 0 )).remarks = serverUrl;
                                CompteDao cpDao2 = new CompteDao( context );
                                cpDao2.open();
                                cpDao2.update( list.get( 0 ) );
                                cpDao2.close();
                            }
                            System.out.println( "ssl connected ! " + state.getState() + " -> " + serverUrl );
                        }
                    }
                } );
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * setCancelable(false) means back and outside taps don't close the dialog; only the positive
     * button, given a DismissListener, does. img is a drawable resource id, and context must be
     * able to show a dialog window.
     */
    public static void showAlertDialog(int img, Context context, String title, String message)
    {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder( context, R.style.MyDialogTheme );
        aBuilder.setTitle( title );
        aBuilder.setIcon( img );
        aBuilder.setMessage( message );
        aBuilder.setCancelable( false );
        aBuilder.setPositiveButton( context.getString( R.string.app_compris ), new DismissListener() );
        aBuilder.show();
    }

    /**
     * Sends a price request only when online. Any exception, including one from a missing
     * HomeFragment subscriber or a null apiService, is swallowed, so in that case no request is
     * made and nothing is reported. PriceListCallback handles the result.
     */
    public final void fetchPrices()
    {
        if (NetworkUtils.isOnline( MainActivity.this ))
        {
            try
            {
                MainActivity.apiService.getTransactions( HomeFragment.subscriber.decoderNumber, "-", "-", "prix",
                                                         MainActivity.language, "-", "-" ).enqueue( new PriceListCallback() );
            }
            catch (Exception ex) { }
        }
    }

    public final void hideCarousel()
    {
        // INVISIBLE hides the carousel but keeps its layout space, unlike GONE.
        findViewById( R.id.carouselView ).setVisibility( CarouselView.INVISIBLE );
    }

    /**
     * When disabled, the drawer is locked closed and the up and home button is turned off as well;
     * onStart enables it only when an account exists. actionBar must already be set by onCreate.
     */
    public final void setDrawerEnabled(boolean enabled)
    {
        this.drawerLayout.setDrawerLockMode( enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
        this.actionBar.setDisplayHomeAsUpEnabled( enabled );
        this.actionBar.setHomeButtonEnabled( enabled );
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // If inflation fails, false is returned and no options menu is shown.
        try
        {
            getMenuInflater().inflate( R.menu.share_view, menu );
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * onCreate also calls this with the launch intent, so cold starts and relaunches share the
     * same path. Extras without the key reset the id to "", while an intent with no extras leaves
     * the previous value. setIntent isn't called, so getIntent() later still returns the original
     * launch intent.
     */
    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            MainActivity.lastNotificationId = bundle.containsKey("NOTIFICATION_ID") ?  bundle.getString( "NOTIFICATION_ID" ) : "";
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Request code 1 matches the code used in requestPermissions. permissions and grantResults
        // are parallel arrays, and both are empty when the request is cancelled, so the loop then
        // does nothing.
        if (requestCode == 1)
        {
            for (int i = 0x00; i < permissions.length; ++i)
            {
                // A result other than 0, the platform's granted value, shows a toast with duration
                // 1, the value of Toast.LENGTH_LONG; both storage permissions share the same
                // message.
                if (permissions[i].equalsIgnoreCase( "android.permission.ACCESS_NETWORK_STATE" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_network_state_permission_failure ) );
                }
                if (permissions[i].equalsIgnoreCase( "android.permission.INTERNET" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_internet_permission_failure ) );
                }
                if (permissions[i].equalsIgnoreCase( "android.permission.WRITE_EXTERNAL_STORAGE" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_storage_complete_permission_failure ) );
                }
                if (permissions[i].equalsIgnoreCase( "android.permission.READ_EXTERNAL_STORAGE" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_storage_complete_permission_failure ) );
                }
                if (permissions[i].equalsIgnoreCase( "android.permission.TRANSMIT_IR" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_ir_transmit_permission_failure ) );
                }
                if (permissions[i].equalsIgnoreCase( "android.permission.MODIFY_AUDIO_SETTINGS" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_modify_audioset_failure ) );
                }
                if (permissions[i].equalsIgnoreCase( "android.permission.VIBRATE" ) && grantResults[i] != 0x00)
                {
                    MainActivity.showToast( 1, this, getString( R.string.app_vibrate_failure ) );
                }
            }
        }
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // This fixed item id opens the drawer from the navigation view; if that view is missing,
        // it throws instead of returning false.
        if (id == 16908332)
        {
            DrawerLayout drawer = this.drawerLayout;
            View view2 = this.navigationView;
            if (view2 != null)
            {
                drawer.openDrawer( view2 );
                return true;
            }
            StringBuilder append = new StringBuilder().append("No drawer view found with gravity ");
            append.append( "LEFT" );
            throw new IllegalArgumentException( append.toString() );
        }
        else if (id == R.id.nav_partage)
        {
            // '+' in the message is replaced by %2B because in a query string a literal '+' is
            // read as a space; no other character is escaped.
            Intent sendIntent = new Intent( "android.intent.action.VIEW", Uri.parse(
                    "whatsapp://send?text="+ getString( R.string.app_message_recomander).replace( "+", "%2B" ) ) );
            // resolveActivity returns null when no installed app handles the scheme; then a toast
            // asks for the app and the store page for it is opened.
            if (sendIntent.resolveActivity( MainActivity.this.getPackageManager() ) != null)
            {
                startActivity( sendIntent );
                return true;
            }
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            sendIntent = new Intent( Intent.ACTION_VIEW, uri );
            MainActivity.showToast( 1, MainActivity.appContext, getString( R.string.app_installer_whatsapp) );
            try
            {
                startActivity( sendIntent );
            }
            catch (ActivityNotFoundException ignored)
            {
                // Nor is there an app store: the toast stays the only answer
            }
            return true;
        }
        return super.onOptionsItemSelected( item );
    }


    @Override
    public final void onStart()
    {
        // Two separate try blocks are used so a failure during setup or syncing doesn't stop the
        // fragment routing in the second block.
        super.onStart();
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        try
        {
            requestPermissions();
            ConsumerIrManager irManager = (ConsumerIrManager)getApplicationContext().getSystemService(Context.CONSUMER_IR_SERVICE );
            if (irManager != null)
            {
                MainActivity.hasIrEmitter = irManager.hasIrEmitter();
            }
            // Settings are restored before loadPackages, syncBouquets and fetchPrices, so those
            // start from the saved values; their network callbacks finish later and may overwrite
            // prices.
            MainActivity.loadSettings();
            MainActivity.loadPackages( MainActivity.appContext );
            MainActivity.appResources = this.getResources();
            Context context = getApplicationContext();
            int Build_VERSION = Build.VERSION.SDK_INT;
            Configuration configuration = context.getResources().getConfiguration();
            // Since API level N the primary locale comes from getLocales(); older versions use the
            // single locale field. For example, an English device yields "en".
            String paramName = (Build_VERSION >= Build.VERSION_CODES.N ? configuration.getLocales().get( 0x00 )
                                                                        : configuration.locale).getLanguage();
            MainActivity.language = paramName != null ? paramName : "fr";
            syncBouquets();
            fetchPrices();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            // Routing runs only when the current layout has a fragment container.
            if (this.findViewById( R.id.fragment_container ) != null)
            {
                hideCarousel();
                CompteDao cpDao = new CompteDao( MainActivity.this );
                cpDao.open();
                ArrayList<Subscription> subscribers = new ArrayList<>();
                subscribers.addAll(cpDao.getAll());
                if (!subscribers.isEmpty())
                {
                    setDrawerEnabled( true );
                    Date validUntil = subscribers.get( 0 ).accessEndDate;
                    // A missing end date is treated as one day ago (now minus 86,400,000 ms, one
                    // day), so the account shows as expired. The change is made only on this
                    // object and is not saved.
                    subscribers.get( 0 ).accessEndDate = validUntil != null ? validUntil : new Date(System.currentTimeMillis() - 86400000);
                    MainActivity.acesIcon.setVisibility( View.VISIBLE );
                    // Integer division truncates toward zero. An end 36 hours after referenceDate
                    // gives 1 day, and an end 12 hours before it gives 0, not -1. The icon is
                    // dissatisfied for any end before the reference date, worried under 7 days,
                    // and satisfied otherwise.
                    int diffDays = (int)(( subscribers.get( 0 ).accessEndDate.getTime() - MainActivity.referenceDate.getTime()) / 86400000);
                    MainActivity.acesIcon.setImageResource( subscribers.get( 0 ).accessEndDate.before( MainActivity.referenceDate ) ?
                                R.drawable.ic_disatisfied : (diffDays < 7) ? R.drawable.ic_worry : R.drawable.ic_satisfied );
                    // The day word gets an "s" when the absolute day count is above 1. For
                    // example, 3 and -3 take the plural, while 1, 0 and -1 take the singular.
                    MainActivity.titleText.setText(
                            getString( R.string.app_name_tv)+" ("+diffDays+" "+(((diffDays < 0) ? -diffDays : diffDays) > 1 ?
                                    getString( R.string.app_jour)+"s" : getString( R.string.app_jour))+")" );
                    // Because of truncation, an end up to a day in the past still gives 0, so the
                    // bar line stays visible even though the icon already shows expiry.
                    if (diffDays >= 0)
                    {
                        lineAppBar.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        lineAppBar.setVisibility( View.GONE );
                    }
                    Fragment fragment;
                    FragmentTransaction transaction;
                    // The notification id picks the screen: the first label opens the account
                    // form, "NEWS" opens the news carousel, "REABONNEMENT" opens the renewal list,
                    // and anything else opens home only when the container is empty.
                    switch (MainActivity.lastNotificationId)
                    {
                        case "WHATSAPP":
                        {
                            // When the target fragment is already shown, nothing is replaced, so
                            // repeated onStart calls don't rebuild it and lose its state.
                            fragment = (getSupportFragmentManager().findFragmentById( R.id.fragment_container ));
                            if (fragment instanceof AccountFragment)
                            {
                                break;
                            }
                            AccountFragment fragmentAccount = new AccountFragment();
                            if (!cpDao.getAll().isEmpty())
                            {
                                // AccountFragment.currentAccount is static, so the form edits the
                                // first stored account in "mod" mode, or a blank Subscription in
                                // "add" mode.
                                fragmentAccount.formMode = "mod";
                                AccountFragment.currentAccount = (Subscription) cpDao.getAll().get(0x00);
                            }
                            else
                            {
                                fragmentAccount.formMode = "add";
                                AccountFragment.currentAccount = new Subscription();
                            }
                            fragmentAccount.setArguments(getIntent().getExtras());
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, fragmentAccount, "my_fragment");
                            transaction.commit();
                            break;
                        }
                        case "NEWS":
                        {
                            showNewsCarousel();
                            break;
                        }
                        case "REABONNEMENT":
                        {
                            fragment = (getSupportFragmentManager().findFragmentById( R.id.fragment_container ));
                            if (fragment instanceof RenewalListFragment)
                            {
                                break;
                            }
                            RenewalListFragment fragment2 = new RenewalListFragment();
                            fragment2.setArguments(getIntent().getExtras());
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, fragment2, "my_fragment");
                            transaction.commit();
                            break;
                        }
                        default:
                        {
                            // The home fragment is created only when the container holds nothing,
                            // which happens on a fresh start and not on returns to the activity.
                            Fragment fragment2 = (getSupportFragmentManager().findFragmentById( R.id.fragment_container ));
                            if (fragment2 == null)
                            {
                                HomeFragment homeFragment = new HomeFragment();
                                homeFragment.setArguments(getIntent().getExtras());
                                transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_container, homeFragment, "my_fragment");
                                // commitNow runs the transaction synchronously, so HomeFragment is
                                // attached before the MyLocalService checks below run.
                                transaction.commitNow();
                                // The five checks run only together with the creation of a new
                                // home fragment, never on later starts where a fragment already
                                // exists.
                                MyLocalService mls = new MyLocalService(MainActivity.this);
                                mls.checkWhatsapp();
                                mls.checkVersion();
                                mls.checkSurvey();
                                mls.checkSubscription();
                                mls.checkNews();
                            }
                            break;
                        }
                    }
                }
                else
                {
                    // With no account, the drawer is locked and the offer screen is shown, unless
                    // the account form is already open.
                    setDrawerEnabled( false );
                    Fragment fragment3 = (getSupportFragmentManager().findFragmentById( R.id.fragment_container ));
                    if (!(fragment3 instanceof AccountFragment))
                    {
                        OfferFragment fragmentOffer = new OfferFragment();
                        fragmentOffer.setArguments(getIntent().getExtras());
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, fragmentOffer, "my_fragment");
                        transaction.commit();
                    }
                }
                cpDao.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        try
        {
            // unregisterReceiver throws when the receiver isn't registered; that exception is
            // ignored here.
            unregisterReceiver( this.headsetReceiver );
        }
        catch (Exception ignored){}
        // Settings are saved on every stop, so runtime changes such as tier prices from
        // syncBouquets survive to the next loadSettings.
        MainActivity.saveSettings();
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // The status bar color depends on the SDK level check; one branch takes the color from x.b
        // and the other uses colorPureBlack.
        if (Build.VERSION.SDK_INT >= 0x17)
        {
            getWindow().setStatusBarColor( x.b( getResources(), getTheme() ) );
        }
        else
        {
            getWindow().setStatusBarColor( getResources().getColor( R.color.colorPureBlack ) );
        }
        IntentFilter filter = new IntentFilter( "android.intent.action.HEADSET_PLUG" );
        try
        {
            // Paired with the unregister in onStop, not in onPause, so the receiver stays
            // registered while the activity is paused but visible.
            registerReceiver( this.headsetReceiver, filter );
        }
        catch (Exception ignored){}
    }

    /**
     * Collects each permission whose check returns non-zero and asks for all of them in one
     * request with code 1, which onRequestPermissionsResult matches; when the list is empty, no
     * request is made.
     */
    public final void requestPermissions()
    {
        ArrayList<String> neededPermissions = new ArrayList<>();
        if (ColorStateListCompat.checkPermission( this, "android.permission.ACCESS_NETWORK_STATE" ) != 0)
        {
            neededPermissions.add( "android.permission.ACCESS_NETWORK_STATE" );
        }
        if (ColorStateListCompat.checkPermission( this, "android.permission.INTERNET" ) != 0)
        {
            neededPermissions.add( "android.permission.INTERNET" );
        }
        if (ColorStateListCompat.checkPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != 0)
        {
            neededPermissions.add( "android.permission.WRITE_EXTERNAL_STORAGE" );
        }
        if (ColorStateListCompat.checkPermission( this, "android.permission.READ_EXTERNAL_STORAGE" ) != 0)
        {
            neededPermissions.add( "android.permission.READ_EXTERNAL_STORAGE" );
        }
        if (ColorStateListCompat.checkPermission( this, "android.permission.TRANSMIT_IR" ) != 0)
        {
            neededPermissions.add( "android.permission.TRANSMIT_IR" );
        }
        if (ColorStateListCompat.checkPermission( this, "android.permission.MODIFY_AUDIO_SETTINGS" ) != 0)
        {
            neededPermissions.add( "android.permission.MODIFY_AUDIO_SETTINGS" );
        }
        if (ColorStateListCompat.checkPermission( this, "android.permission.VIBRATE" ) != 0)
        {
            neededPermissions.add( "android.permission.VIBRATE" );
        }
        if (!neededPermissions.isEmpty())
        {
            int i = 0x00;
            int size = neededPermissions.size();
            String[] permissions = new String[size];
            for (; i < size; ++i)
            {
                permissions[i] = neededPermissions.get( i );
            }
            ActivityCompat.requestPermissions( this, permissions, 1 );
        }
    }

    /**
     * Marks the news menu item, removes any fragment tagged "my_fragment", reloads favourites from
     * MultimediaDao and points the carousel at them. The list is filled before setPageCount so the
     * image listener has an entry for every page.
     */
    public final void showNewsCarousel()
    {
        navigationView.getMenu().findItem( R.id.nav_actualite ).setChecked( true );
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment menuFragment = MainActivity.this.getSupportFragmentManager().findFragmentByTag( "my_fragment" );
        // The transaction is committed only when there is a fragment to remove; otherwise it is
        // dropped unused.
        if (menuFragment != null)
        {
            fragmentTransaction.remove( menuFragment );
            fragmentTransaction.commit();
        }
        MultimediaDao videoDao = new MultimediaDao( MainActivity.this );
        MainActivity.this.favourites.clear();
        videoDao.open();
        MainActivity.this.favourites.addAll( videoDao.getAll() );
        videoDao.close();
        ImageListener imageListener = new ImageListener()
        {

            @Override
            public void setImageForPosition(int position, ImageView imageView)
            {
                // Each page decodes its stored image bytes each time it is bound, and CENTER_CROP
                // fills the view by cropping the overflow.
                imageView.setImageDrawable(
                        new BitmapDrawable( getResources(),
                                            BitmapFactory.decodeByteArray( favourites.get( position ).image,
                                                                           (int)0x00,
                                                                           favourites.get( position ).image.length ) ) );
                imageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
            }
        };
        this.carousel = findViewById( R.id.carouselView );
        this.carousel.setImageListener( imageListener );
        this.carousel.setPageCount( MainActivity.this.favourites.size() );
        this.carousel.setVisibility( CarouselView.VISIBLE );
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Every result, whatever its request or result code, posts a CallbackRunnable to the main
        // thread through the lazily created handler holder.
        if (MainHandlerHolder.instance == null)
        {
            MainHandlerHolder.instance = new MainHandlerHolder();
        }
        MainHandlerHolder.instance.handler.post( new CallbackRunnable( new UiCallback() ) );
    }

    @Override
    public final void onBackPressed()
    {
        // Read before the helper thread below can set it, so only an earlier press finishes.
        boolean wasExiting = this.exiting;
        // A press on the home fragment starts a helper thread that opens the two-second window.
        // For example, presses at 0 s and 1.5 s finish the activity, while a press at 2.5 s starts
        // a new window instead.
        if (MainActivity.this.getSupportFragmentManager().findFragmentById( R.id.fragment_container ) instanceof HomeFragment)
        {
            // a second back press within two seconds closes the activity
            new Thread()
            {

                @Override
                public void run()
                {
                    try
                    {
                        // This locks the helper Thread object itself, which wait() requires;
                        // wait(2000) gives the two-second window, and an interrupt resets the flag
                        // in the catch.
                        synchronized (this)
                        {
                            if (!MainActivity.this.exiting)
                            {
                                MainActivity.this.exiting = true;
                                MainActivity.this.runOnUiThread( new ToastRunnable( MainActivity.this.getApplicationContext(),
                                                                          MainActivity.this.getString(
                                                                                  R.string.app_quitter) ) );
                                wait( 2000 );
                                MainActivity.this.exiting = false;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        MainActivity.this.exiting = false;
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
        // Only a press made while an earlier window is still open finishes the activity.
        // super.onBackPressed is never called, so default back handling never runs here.
        if (wasExiting)
        {
            try
            {
                this.finish();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // Clears the notification id, then sends users with no account to the blank account
            // form and users with an account back to home, unless that screen is already shown.
            MainActivity.lastNotificationId = "";
            CompteDao cpDao = new CompteDao(MainActivity.this);
            cpDao.open();
            if (cpDao.getAll().isEmpty())
            {
                if (!(MainActivity.this.getSupportFragmentManager().findFragmentById( R.id.fragment_container) instanceof AccountFragment))
                {
                    AccountFragment fragmentAccount = new AccountFragment();

                    fragmentAccount.formMode = "add";
                    AccountFragment.currentAccount = new Subscription();
                    fragmentAccount.setArguments( getIntent().getExtras());
                    FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace( R.id.fragment_container, fragmentAccount, "my_fragment" );
                    fragmentTransaction.commit();
                }
            }
            else if (!(MainActivity.this.getSupportFragmentManager().findFragmentById( R.id.fragment_container) instanceof HomeFragment))
            {
                HomeFragment fragmentHome = new HomeFragment();
                fragmentHome.setArguments( getIntent().getExtras());
                FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace( R.id.fragment_container, fragmentHome, "my_fragment" );
                fragmentTransaction.commit();
            }
            cpDao.close();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the receiver exists before onResume registers it, appContext is set
        // before selectServer and the static helpers use it, and setContentView comes before any
        // findViewById.
        super.onCreate(savedInstanceState);
        this.headsetReceiver = new HeadsetPlugReceiver();
        MainActivity.appContext = MainActivity.this.getApplicationContext();
        MainActivity.this.onNewIntent(MainActivity.this.getIntent());
        setContentView(R.layout.activity_main);
        MainActivity.this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // Server probing starts here, before onStart's loadSettings runs, so it uses the serverUrl
        // from the account remarks or the current field value.
        selectServer(MainActivity.this);
        this.toolbar = findViewById(R.id.my_toolbar);
        MainActivity.acesIcon = (findViewById(R.id.ico_aces));
        MainActivity.acesIcon.setVisibility(View.GONE);
        MainActivity.titleText = (findViewById(R.id.app_titre));
        MainActivity.titleText.setText(this.getString(R.string.app_name));
        MainActivity.lineAppBar = (findViewById(R.id.line_app_bar));
        MainActivity.lineAppBar.setVisibility(View.GONE);
        this.toolbar.setOverflowIcon(
                ColorStateListCompat.IconLoader.getDrawable(getApplicationContext(),
                                                       R.drawable.ic_share ) );
        Toolbar toolbar1 = this.toolbar;
        setSupportActionBar( toolbar1 );
        this.actionBar = getSupportActionBar();
        // The up button uses the menu icon; pressing it goes through onOptionsItemSelected, which
        // opens the drawer.
        this.actionBar.setDisplayHomeAsUpEnabled( true );
        this.actionBar.setHomeAsUpIndicator( R.drawable.ic_menu );
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener( new MainActivityNavListener( this ) );
        DrawerLayout drawer = this.drawerLayout;
        DrawerEventListener drawerListener = new DrawerEventListener();
        drawer.addDrawerListener( drawerListener );

    }

    /**
     * duration is passed straight to Toast.makeText, so callers use 0 or 1; the toast appears
     * centered with no offset.
     */
    public static void showToast(int duration, Context context, String text)
    {
        Toast toast = Toast.makeText( context, text, duration );
        toast.setGravity( Gravity.CENTER, 0x00, 0x00 );
        toast.show();
    }

    /**
     * Starts the country and town syncs, then seeds the bouquet table with eight default code and
     * price rows only when it is empty. Existing rows are left alone, and syncBouquets later
     * replaces their prices.
     */
    public static void loadPackages(Context context)
    {
        try
        {
            MainActivity.syncCountries( context );
            MainActivity.syncTowns( context, MainActivity.townName.trim() );
            BouquetDao produitDao = new BouquetDao( context );
            produitDao.open();
            if (produitDao.getAll().isEmpty())
            {
                produitDao.insert( new Product( "Tout CANAL+", "35W6TCA", 45000.0f ) );
                produitDao.insert( new Product( "Prestige", "35W7PR", 34000.0f ) );
                produitDao.insert( new Product( "Evasion+", "35W5EVP", 22500.0f ) );
                produitDao.insert( new Product( "Access+", "35W4ACP", 17000.0f ) );
                produitDao.insert( new Product( "Essentiel+", "35W3CP", 13500.0f ) );
                produitDao.insert( new Product( "Evasion", "35W2EV", 10000.0f ) );
                produitDao.insert( new Product( "Access", "35W1AC", 5000.0f ) );
                produitDao.insert( new Product( "Iroko+", "35WIRO", 1200.0f ) );
            }
            produitDao.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when pays is blank or the device is offline. Otherwise it asks for the list
     * keyed "town"+pays and merges the answer into the local table in the callback.
     */
    public static void syncTowns(Context context , String pays)
    {
        if (!pays.trim().isEmpty() && NetworkUtils.isOnline( context ))
        {
            try
            {
                apiService.getVersionDetails( "-", "-", "-", "-", "-", "town"+pays, "-", "-" ).enqueue( new Callback<AppVersionInfo>()
                {
                    @Override
                    public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response)
                    {
                        AppVersionInfo info = response.body();
                        if (info != null && info.getState().equals( "Ok" ))
                        {
                            try
                            {
                                ArrondissementDao arrDao = new ArrondissementDao( context );
                                arrDao.open();
                                Category arrondissement;
                                // If the server list is at least as long as the local table, each
                                // item is matched by numeric id: changed names are updated and
                                // unknown ids are inserted, and local rows missing from the list
                                // are kept. If the list is shorter, the table is rebuilt. For
                                // example, 5 local rows and 3 from the server leave exactly those
                                // 3.
                                if (info.getMultimedias().size() >= arrDao.getAll().size())
                                {
                                    for (Video video : info.getMultimedias())
                                    {
                                        // A non-numeric id makes parseInt throw, which stops the
                                        // remaining items; the catch below then skips the close.
                                        arrondissement = arrDao.findById( Integer.parseInt( video.getId() ) );
                                        if (arrondissement != null)
                                        {
                                            if (!arrondissement.getNomFr().equals( video.getTitle() ))
                                            {
                                                arrondissement.setNomFr( video.getTitle() );
                                                arrDao.update( arrondissement );
                                            }
                                        }
                                        else
                                        {
                                            arrDao.insert( new Category( Integer.parseInt( video.getId() ), video.getTitle() ) );
                                        }
                                    }
                                }
                                else if (info.getMultimedias().size() < arrDao.getAll().size())
                                {
                                    // A delete with a null where clause removes every row of the
                                    // table, under the table name exactly as written.
                                    arrDao.db.delete( "arrondissemnt", null, null );
                                    for (Video video : info.getMultimedias())
                                    {
                                        arrDao.insert( new Category( Integer.parseInt( video.getId() ), video.getTitle() ) );
                                    }
                                }
                                arrDao.close();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onFailure(Call<AppVersionInfo> call, Throwable t) { }
                } );
            }
            catch (Exception ex)
            { }
        }
    }

    public static void syncCountries(Context context)
    {
        if (NetworkUtils.isOnline( context ))
        {
            try
            {
                // On "Ok", both lists are replaced with new lists rather than cleared, so code
                // holding the old references keeps the old contents.
                apiService.getVersionDetails( "-", "-", "-", "-", "-", "pays_agence", "-", "-" ).enqueue( new Callback<AppVersionInfo>()
                {
                    @Override
                    public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response)
                    {
                        AppVersionInfo info = response.body();
                        if (info != null && info.getState().equals( "Ok" ))
                        {
                            try
                            {
                                MainActivity.countries = new ArrayList();
                                MainActivity.towns = new ArrayList();
                                // If either list from the response is null, addAll throws, leaving
                                // empty lists in place; the exception is printed.
                                MainActivity.countries.addAll( info.getListPays() );
                                MainActivity.towns.addAll( info.getListAgences() );
                            }
                            catch (Exception ignored)
                            {
                                ignored.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onFailure(Call<AppVersionInfo> call, Throwable t) { }
                } );
            }
            catch (Exception ex)
            { }
        }
    }

    public static void loadSettings()
    {
        try
        {
            // fields are read in the order written by saveSettings
            String array[] = AccountFragment.readFirstLine( MainActivity.appContext, "com_android_configx_cm.fsl" ).split( "#" );
            if(array.length > 0)
            {
                try
                {
                    // An empty field keeps the current value, so a stored line with gaps only
                    // overrides the fields that are present.
                    MainActivity.tierPrice1 = array[0].isEmpty() ? tierPrice1 :  Float.parseFloat( array[0] );
                    MainActivity.tierPrice2 = array[1].isEmpty() ? tierPrice2 :  Float.parseFloat( array[1] );
                    MainActivity.tierPrice3 = array[2].isEmpty() ? tierPrice3 :  Float.parseFloat( array[2] );
                    MainActivity.tierPrice4 = array[3].isEmpty() ? tierPrice4 :  Float.parseFloat( array[3] );
                    MainActivity.tierPrice5 = array[4].isEmpty() ? tierPrice5 :  Float.parseFloat( array[4] );
                    MainActivity.tierPrice6 = array[5].isEmpty() ? tierPrice6 :  Float.parseFloat( array[5] );
                    MainActivity.serverUrl = array[6].isEmpty() ? serverUrl : array[6];
                    MainActivity.gatewayMode = array[7].isEmpty() ? gatewayMode : array[7];
                    MainActivity.gatewayState = array[8].isEmpty() ? gatewayState : array[8];
                    MainActivity.accountId = array[9].isEmpty() ? accountId : array[9];
                    MainActivity.ledEnabled = array[10].isEmpty() ? ledEnabled : array[10].equals( "1" );
                    MainActivity.deviceId = array[11].isEmpty() ? deviceId : array[11];
                    MainActivity.irEnabled = array[12].isEmpty() ? irEnabled : array[12].equals( "1" );
                    MainActivity.layoutId = array[13].isEmpty() ? layoutId : Integer.parseInt( array[13] );
                    MainActivity.labelText = array[14].isEmpty() ? labelText : array[14];
                    MainActivity.headsetFlag = array[15].isEmpty() ? headsetFlag : array[15].equals( "1" );
                    // A date that fails to parse is printed and skipped, leaving lastSync
                    // unchanged, without stopping the fields that follow.
                    try
                    {
                        MainActivity.lastSync = array[16].isEmpty() ? lastSync : new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss SSS" ).parse(array[16] );
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    MainActivity.retryCount = array[17].isEmpty() ? retryCount : Integer.parseInt( array[17] );
                    MainActivity.refreshDelay = array[18].isEmpty() ? refreshDelay : Integer.parseInt( array[18] );
                    // Fields 19–21 and 22–24 each have their own try, so a shorter line still
                    // loads what it has. split drops trailing empty strings: an empty
                    // mobileTvPassword leaves 24 entries, so index 24 throws after extraPrice and
                    // mobileTvLogin are already set.
                    try
                    {
                        MainActivity.tierPrice7 = array[19].isEmpty() ? tierPrice7 :  Float.parseFloat( array[19] );
                        MainActivity.tierPrice8 = array[20].isEmpty() ? tierPrice8 :  Float.parseFloat( array[20] );
                        MainActivity.tierTable = array[21].isEmpty() ? tierTable : array[21];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    try
                    {
                        MainActivity.extraPrice = array[22].isEmpty() ? extraPrice :  Float.parseFloat( array[22] );
                        MainActivity.mobileTvLogin = array[23].isEmpty() ? mobileTvLogin : array[23];
                        MainActivity.mobileTvPassword = array[24].isEmpty() ? mobileTvPassword : array[24];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // Any stored layout id other than the two accepted ones reverts to
                    // commande_fragment.
                    if (!(MainActivity.layoutId == R.layout.commande_fragment || MainActivity.layoutId == R.layout.commande_ud_fragment))
                    {
                        MainActivity.layoutId = R.layout.commande_fragment;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds prefix + " " + field name + " " + suffix from string resources; all three helpers
     * need appResources, which onStart sets.
     */
    public static String requiredFieldMessage(String fieldName)
    {
        return MainActivity.appResources.getString(R.string.app_le_champ_) + " " + fieldName +
                " "+MainActivity.appResources.getString(R.string.app_est_requis);
    }

    public static String invalidFieldMessage(String fieldName)
    {
        return MainActivity.appResources.getString(R.string.app_le_champ_) + " " + fieldName +
                " "+MainActivity.appResources.getString(R.string.app_est_requis_invalide);
    }

    public static String tooLongFieldMessage(String fieldName)
    {
        return MainActivity.appResources.getString(R.string.app_le_champ_) + " " + fieldName +
                " "+MainActivity.appResources.getString(R.string.app_est_requis_long);
    }

    public final class HeadsetPlugReceiver extends BroadcastReceiver
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            try
            {
                // A broadcast with a null action throws here; the exception is caught and printed.
                if (intent.getAction().equals( "android.intent.action.HEADSET_PLUG" ))
                {
                    // Missing extras default to -1. headsetPlugged is true only when both state
                    // and microphone are 1, so a headset without a microphone reads as false.
                    int state = intent.getIntExtra( "state", -1 );
                    int microphone = intent.getIntExtra( "microphone", -1 );
                    MainActivity.headsetPlugged = (state == 1 && microphone == 1);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs only when online and at least one account exists. It sends the comma-joined codes of
     * all stored bouquets, then writes the returned comma-separated prices back by position and
     * refreshes the tier prices from the '|' list.
     */
    public final void syncBouquets()
    {
        if (NetworkUtils.isOnline( MainActivity.this))
        {
            CompteDao cpDao = new CompteDao( MainActivity.this );
            cpDao.open();
            ArrayList<Subscription> cpList = new ArrayList<>();
            cpList.addAll( cpDao.getAll() );
            cpDao.close();
            if(!cpList.isEmpty())
            {
                this.bouquetDb = new BouquetDao( MainActivity.this );
                this.bouquetDb.open();
                ArrayList<Product> prodList = new ArrayList<>();
                prodList.addAll( this.bouquetDb.getAll() );
                this.bouquetDb.close();
                this.bouquetCodes = "";
                for (int i = 0; i < prodList.size(); i++)
                {
                    // Only the last code goes without a trailing comma. For example, codes A, B
                    // and C give "A,B,C".
                    this.bouquetCodes = i == prodList.size() - 1 ? this.bouquetCodes + prodList.get( i ).getCode() :
                                                                   this.bouquetCodes + prodList.get( i ).getCode() + ",";
                }
                apiService.getDecoderStatus( this.bouquetCodes,"bouquet-","-|" ).enqueue( new Callback<DecoderStatus>()
                {


                    @Override
                    public void onFailure(Call<DecoderStatus> call, Throwable t) { }


                    @Override
                    public void onResponse(Call<DecoderStatus> call, Response<DecoderStatus> response)
                    {
                        DecoderStatus dc = response.body();
                        if (dc != null && dc.getState().equals( "Ok" ))
                        {
                            try
                            {
                                // Price i belongs to code i. A code with no stored product, or a
                                // price list shorter than the code list, throws; the updates
                                // already made are kept, and the catch closes the DAO.
                                String allCodes[] = MainActivity.this.bouquetCodes.split( "," );
                                String allPrices[] = dc.getLink().split( "," );
                                MainActivity.this.bouquetDb.open();
                                for (int i = 0; i < allCodes.length; i++)
                                {
                                    Product pd = MainActivity.this.bouquetDb.findByCode( allCodes[i] );
                                    pd.setPrice( Float.parseFloat( allPrices[i] ) );
                                    MainActivity.this.bouquetDb.update( pd );
                                }
                                MainActivity.this.bouquetDb.close();
                                if (dc.getOtherPrices() != null && !dc.getOtherPrices().equals( "" ))
                                {
                                    // the other prices are '|'-separated; the seventh value is skipped
                                    String prices = dc.getOtherPrices();
                                    // Example: "1|2|3|4|5|6|7|8|9|10" gives tierPrice1–6 the
                                    // values 1–6, skips 7, and gives tierPrice7 8, tierPrice8 9
                                    // and extraPrice 10. With only nine values, tierPrice8's
                                    // indexOf returns -1 and substring throws, so tierPrice8 and
                                    // extraPrice keep their old values.
                                    MainActivity.tierPrice1 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )) );
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice2 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice3 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice4 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice5 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice6 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice7 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    prices = prices.substring( prices.indexOf( "|" ) + 1 );
                                    MainActivity.tierPrice8 =
                                            Float.parseFloat( prices.substring( 0x00, prices.indexOf( "|" )));
                                    try
                                    {
                                        // When no '|' remains, indexOf gives -1 and the +1 makes
                                        // it 0, so the whole remaining text is parsed as
                                        // extraPrice.
                                        MainActivity.extraPrice =
                                                Float.parseFloat( prices.substring( prices.indexOf( "|" ) + 1 ) );
                                    }
                                    catch (Exception ex) { }
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                // The DAO is closed only when still open, because the failure may
                                // occur after it was already closed.
                                if (MainActivity.this.bouquetDb.db.isOpen())
                                    MainActivity.this.bouquetDb.close();
                            }
                        }
                    }
                } );
            }
        }
    }

}
