/*
 * Shows a payment web page in a WebView, then confirms the payment with a server and records it
 * locally. When online, onStart loads payUrl and starts a three-second timer that posts a
 * conversion notice. PayWebViewClient and the back key at the first page both lead to
 * startPayment. startPayment sends either the "da" access request or a subscription update built
 * from the static order and account fields, then shows a success, pending or failure dialog. The
 * success button writes the local records, and the success and failure buttons restart
 * MainActivity. onPause and onStop send the same request through submitPendingPayment without any
 * dialog.
 */
package mit2.mit2canalp;

import util.ColorCompat;
import app.util.NetworkUtils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.account.HomeFragment;
import app.account.RenewalListFragment;
import app.decoder.ApiClientFactory;
import app.decoder.ApiResponse;
import app.decoder.PaymentApi;
import app.decoder.PaymentResponse;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.model.Customer;
import app.model.Order;
import app.model.Subscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * Most state lives in static fields, so a new instance sees whatever an earlier one left; onCreate
 * resets only loadTimedOut and webView.
 */
public class WebPayActivity extends androidx.appcompat.app.AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Static so that the static submitPendingPayment and the posted notice runnable can reach it.
     * It stays null when onStart finds no connection, and onKeyDown treats null as no page loaded.
     */
    public static WebView webView;

    /**
     * amountText is sent as the amount of a "da" request; payUrl is the address onStart loads into
     * the WebView.
     */
    public static String amountText = "", payUrl;
    /**
     * Created by startPayment on each confirmation attempt, replacing any earlier one. It is null
     * before the first attempt, which is why the catch in startPayment checks it.
     */
    public ProgressDialog progressDialog;

    /**
     * For every type except "da", the price sent is this amount minus booking.quantity times
     * booking.total; a null value fails there on unboxing.
     */
    public static Float amount;
    /**
     * Formatted into "da" requests and, after a confirmed "da" payment, stored as the account's
     * access end date.
     */
    public static Date paymentDate;
    /**
     * Chooses the request: "da" builds the access call, "add" a subscription update with the fixed
     * reference value, and any other value a subscription update with the order's own reference.
     * equals is called on it, so it must not be null.
     */
    public static String paymentType;
    /**
     * loadTimedOut is set by showConvertNotice and stops onStart from reloading the page;
     * applyCredit adds the subscriber label's integer value to the price. These are boxed
     * Booleans, so a null applyCredit throws where it is unboxed.
     */
    public static Boolean convertNoticeShown = false, applyCredit, loadTimedOut = false;
    /**
     * The subscription account: its decoder number, last name and status go into each request, and
     * its dates and product are updated after success.
     */
    public static Subscription customer;
    /**
     * Receives the new bouquet and expiry date after a confirmed "add" payment and is saved
     * through DecoderDao.
     */
    public static Customer selectedDecoder;
    /**
     * The order being paid; after a confirmed "add" payment it is replaced by the copy read back
     * from RenewalDao.
     */
    public static Order booking;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new payment screen loads its page again, and drops the view of an earlier screen.
        loadTimedOut = false;
        webView = null;

        // parse incoming intent
        onNewIntent(this.getIntent());

        setContentView(R.layout.activity_web_pay);

        toolbar = findViewById(R.id.my_wp_toolbar);
        toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_share));
        setSupportActionBar(toolbar);

        // prevent screen standby
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Left empty so that a back event arriving here does not close the screen; the back key is
     * handled in onKeyDown instead.
     */
    @Override
    public final void onBackPressed() {
        // do nothing
    }

    /**
     * For back, the key is always consumed. With no page it closes the screen; otherwise it walks
     * the page history, and at its start it asks the server to confirm the payment. Other keys
     * keep the default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean found = false;

        if (keyCode == event.KEYCODE_BACK) {
            found = true;
        }

        if (found) {
            // Offline, no page was loaded, so there is no payment to report: back leaves the screen.
            if (webView == null) {
                finish();
                return true;
            }

            // previous page available
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // At the first page, back does not leave; it sends the confirmation, and the
                // resulting dialogs decide whether the app moves on to MainActivity.
                startPayment(webView);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sends the payment in the background with no dialog. Leaving the screen runs onPause and then
     * onStop, and each one sends it, so one exit can issue two requests. A null webView only
     * causes an exception that is caught and printed there.
     */
    @Override
    public final void onPause() {
        super.onPause();
        submitPendingPayment(webView);
    }

    /**
     * On API 23 and later the status bar color comes from ColorCompat with the current theme;
     * older versions use the fixed colorWhite resource.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(ColorCompat.getColor(getResources(), getTheme()));
        } else {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Added again here because onStop clears it, so the screen stays on after coming back from
        // the background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The page is loaded only until the three-second timer has fired once; onCreate clears
        // the static flag for each new screen.
        if (!loadTimedOut) {
            // When offline, only an alert is shown and no timer starts. loadTimedOut therefore
            // stays false, and the next onStart checks the connection again.
            if (NetworkUtils.isConnected(WebPayActivity.this)) {
                // load the payment page

                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies are accepted so the page can set them; the download listener reads them
                // back for each file's URL.
                cookieManager.setAcceptCookie(true);

                webView = findViewById(R.id.webview);
                // PayWebViewClient turns a navigation to the return host into a call to
                // startPayment.
                webView.setWebViewClient(new PayWebViewClient());
                webView.setDownloadListener(new DownloadListener() {
                    // Shows a toast on each DownloadManager completion broadcast it receives;
                    // onDownloadStart registers it after queuing a download.
                    public BroadcastReceiver completionReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            MainActivity.showToast(Toast.LENGTH_SHORT, getBaseContext(), "Download completed");
                        }
                    };

                    // Hands file downloads to the system DownloadManager instead of the WebView.
                    // The request carries the page's cookie and user agent for the same URL. It
                    // saves under the public Downloads directory with a name guessed from the URL,
                    // Content-Disposition and MIME type, and shows a notification on completion.
                    // Any exception is printed and that download is dropped.
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        try {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                            request.setMimeType(mimetype);
                            request.setAllowedOverRoaming(true);
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.allowScanningByMediaScanner();

                            //------------------------COOKIE!!------------------------
                            String cookie = CookieManager.getInstance().getCookie(url);

                            request.addRequestHeader("cookie", cookie);
                            //------------------------COOKIE!!------------------------
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription(getString(R.string.app_name));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                            DownloadManager dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                            dManager.enqueue(request);

                            MainActivity.showToast(Toast.LENGTH_SHORT, getBaseContext(), "Downloading...");

                            registerReceiver(completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.requestFocus();
                // JavaScript and DOM storage are on, so scripts of the loaded page run and can use
                // local storage; geolocation requests are allowed too.
                webView.getSettings().setGeolocationEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // Loads asynchronously; navigations the page makes afterwards pass through
                // PayWebViewClient.shouldOverrideUrlLoading.
                webView.loadUrl(payUrl);

                // Timer thread: run is synchronized on the thread object, so wait(3000) holds a
                // monitor that nothing else can notify and simply pauses about three seconds.
                // showConvertNotice is then called from this background thread, which is why it
                // posts its dialog to the main looper.
                new Thread() {
                    public synchronized void run() {
                        try {
                            wait(3000);
                            showConvertNotice();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                // internet connection failure
                String msg = getString(R.string.app_echec_connexion_internet);
                String title = getString(R.string.internet_check);
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, WebPayActivity.this, msg, title);
            }
        }
    }

    /**
     * Sends the payment once more after onPause, and lets the screen turn off again while the
     * activity is stopped.
     */
    @Override
    public final void onStop() {
        super.onStop();
        submitPendingPayment(webView);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sends the same server request as startPayment but shows nothing, and no local data changes.
     * As a static method it reads only static fields and uses webv just for its Context. Every
     * exception raised while building or sending is caught and printed here, so it does not reach
     * the lifecycle callbacks. Examples are a null webv, a null field or an unparsable label.
     */
    public static void submitPendingPayment(WebView webv) {
        try {
            // register payment request
            if (NetworkUtils.isConnected(webv.getContext())) {
                // Its return value is dropped; the requests below go through the static
                // MainActivity.apiService.
                new ApiClientFactory(1).createApi();
                PaymentApi apiService = MainActivity.apiService;

                // Exactly one of these is set: call for "da", call2 for every other type. The
                // branch after the request picks by whether call is non-null.
                Call<PaymentResponse> call = null;
                Call<ApiResponse> call2 = null;

                // The "da" request repeats the decoder number in three fields, once with ":-"
                // appended, and fills unused fields with "-". It formats the date with the
                // device's default locale and time zone as day/month/year, 24-hour time and
                // milliseconds.
                if (paymentType.equals("da")) {
                    // call payment update
                    call = apiService.registerUserWithOtp(
                        customer.decoderNumber + ":-",
                        "pay",
                        customer.decoderNumber, "-", "-",
                        (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS")).format(paymentDate),
                        "-", "-", "-", "-",
                        customer.decoderNumber, "-",
                        MainActivity.language, "-", "-",
                        amountText,
                        "BIZAO", "-", "-", "capture"
                    );
                } else {
                    // determine the actual price to pay
                    int quantity = booking.quantity;

                    // As in startPayment, "add" sends the fixed reference value and any other type
                    // the order's reference.
                    // typeId is paymentType, then "-", then the refunded flag, then the archived
                    // flag, each 1 or 0. For example, "add" with refunded false and archived true
                    // gives "add-01".
                    String typeId = paymentType;

                    if (booking.refunded) {
                        typeId += "-1";
                    } else {
                        typeId += "-0";
                    }

                    if (booking.archived) {
                        typeId += "1";
                    } else {
                        typeId += "0";
                    }

                    // Price before credit: quantity times total is subtracted from amount, and the
                    // String round trip returns the same float. For example, amount 10000,
                    // quantity 2 and total 3000 give 4000.0. A null total or amount throws on
                    // unboxing and is caught below.
                    Float pPrice = Float.parseFloat(String.valueOf(amount - (quantity * booking.total)));

                    // Only pPrice gets the credit; the later amount argument repeats the
                    // uncredited difference. With label "500" the request carries 4500.0 and
                    // 4000.0. A label that is not an integer throws NumberFormatException, and
                    // nothing is sent.
                    if (applyCredit) {
                        pPrice += Integer.parseInt(HomeFragment.subscriber.label);
                    }

                    // call payment update
                    call2 = apiService.updateSubscription(
                        typeId,
                        String.valueOf(pPrice),
                        paymentType.equals("add") ? "ABT.000000000.19" : booking.reference,
                        booking.client.getNumber(),
                        booking.product.getCode(),
                        booking.quantity.toString(),
                        (booking.client.trial) ? "1" : "0",
                        (booking.urgent) ? "1" : "0",
                        (booking.delivered) ? "1" : "0",
                        (booking.cancelled) ? "1" : "0",
                        Float.toString(amount - (quantity * booking.total)),
                        "BIZAO",
                        "-",
                        "capture",
                        customer.decoderNumber, "Masculin",
                        customer.lastName,
                        "-", "-",
                        booking.comment,
                        (customer.status != null && !customer.status.equals("")) ? customer.status : "-",
                        MainActivity.language
                    );
                }

                // call is non-null only on the "da" path, so the else branch always has call2.
                // Nothing here touches the screen or local data; confirming and saving happen only
                // in startPayment.
                if (call != null) {
                    call.enqueue(new Callback<PaymentResponse>() {
                        @Override
                        public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                            // Retrofit also gives a null body for non-success HTTP statuses, so
                            // this check covers server errors as well.
                            PaymentResponse paymentResponse = response.body();

                            // check response not null (internet connectivity issues)
                            if (paymentResponse != null) {
                                // the state is read but not acted upon
                                String state = paymentResponse.getState();
                                state.equals("Ok");
                            }
                        }

                        @Override
                        public void onFailure(Call<PaymentResponse> call, Throwable t) {
                        }
                    });
                } else {
                    call2.enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            ApiResponse apiResponse = response.body();

                            // check response not null (internet connectivity issues)
                            if (apiResponse != null) {
                                // the state is read but not acted upon
                                String state = apiResponse.getState();
                                state.equals("Ok");
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms the payment with the server and shows the outcome. It opens an indeterminate
     * progress dialog and builds the same request as submitPendingPayment. The callback then shows
     * a success, pending or failure dialog, or a connection alert for a missing body or a failed
     * call. Only the success button saves local data. The success and failure buttons restart
     * MainActivity, while the pending button leaves this screen open for another try.
     */
    public final void startPayment(WebView webv) {
        try {
            // register payment request
            if (NetworkUtils.isConnected(webv.getContext())) {

                // show progress dialog
                final String msg = paymentType.equals("da")? getString(R.string.app_droit_acces): (paymentType.equals("add"))? getString(R.string.app_reabonnement):
                        getString(R.string.app_upgrade);

                // The title is app_droit_acces for "da", app_reabonnement for "add" or app_upgrade
                // otherwise, followed by " : " and app_payer. Every response and failure branch
                // below dismisses it before showing its own dialog.
                progressDialog = ProgressDialog.show(webv.getContext(), msg + " : " + getString(R.string.app_payer), getString(R.string.app_patienter), true);

                new ApiClientFactory(1).createApi();
                PaymentApi apiService = MainActivity.apiService;

                Call<PaymentResponse> call = null;
                Call<ApiResponse> call2 = null;

                // Same "da" request as in submitPendingPayment; only the handling of the answer
                // differs.
                if (paymentType.equals("da")) {
                    // call payment update
                    call = apiService.registerUserWithOtp(
                        customer.decoderNumber + ":-",
                        "pay",
                        customer.decoderNumber, "-", "-",
                        (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS")).format(paymentDate),
                        "-", "-", "-", "-",
                        customer.decoderNumber, "-",
                        MainActivity.language, "-", "-",
                        amountText,
                        "BIZAO", "-", "-", "capture"
                    );
                } else {
                    // determine the actual price to pay
                    int quantity = booking.quantity;

                    // The "add" branch and the other branch build the same arguments except the
                    // third: "add" sends the fixed reference value, other types the order's
                    // reference. typeId gets the form described in submitPendingPayment, e.g.
                    // "add-10" for a refunded order that is not archived.
                    if (paymentType.equals("add")) {
                        String typeId = paymentType;

                        if (!booking.refunded) {
                            typeId += "-0";
                        } else {
                            typeId += "-1";
                        }

                        if (booking.archived) {
                            typeId += "1";
                        } else {
                            typeId += "0";
                        }

                        Float pPrice = Float.parseFloat(String.valueOf(amount - (quantity * booking.total)));

                        if (applyCredit) {
                            pPrice += Integer.parseInt(HomeFragment.subscriber.label);
                        }

                        // call payment update
                        call2 = apiService.updateSubscription(
                            typeId,
                            String.valueOf(pPrice),
                            "ABT.000000000.19",
                            booking.client.getNumber(),
                            booking.product.getCode(),
                            booking.quantity.toString(),
                            (booking.client.trial) ? "1" : "0",
                            (booking.urgent) ? "1" : "0",
                            (booking.delivered) ? "1" : "0",
                            (booking.cancelled) ? "1" : "0",
                            Float.toString(amount - (quantity * booking.total)),
                            "BIZAO",
                            "-",
                            "capture",
                            customer.decoderNumber, "Masculin",
                            customer.lastName,
                            "-", "-",
                            booking.comment,
                            (customer.status != null && !customer.status.equals("")) ? customer.status : "-",
                            MainActivity.language
                        );
                    } else {
                        String typeId = paymentType;

                        if (!booking.refunded) {
                            typeId += "-0";
                        } else {
                            typeId += "-1";
                        }

                        if (booking.archived) {
                            typeId += "1";
                        } else {
                            typeId += "0";
                        }

                        Float pPrice = Float.parseFloat(String.valueOf(amount - (quantity * booking.total)));

                        if (applyCredit) {
                            pPrice += Integer.parseInt(HomeFragment.subscriber.label);
                        }

                        // call payment update
                        call2 = apiService.updateSubscription(
                            typeId,
                            String.valueOf(pPrice),
                            booking.reference,
                            booking.client.getNumber(),
                            booking.product.getCode(),
                            booking.quantity.toString(),
                            (booking.client.trial) ? "1" : "0",
                            (booking.urgent) ? "1" : "0",
                            (booking.delivered) ? "1" : "0",
                            (booking.cancelled) ? "1" : "0",
                            Float.toString(amount - (quantity * booking.total)),
                            "BIZAO",
                            "-",
                            "capture",
                            customer.decoderNumber, "Masculin",
                            customer.lastName,
                            "-", "-",
                            booking.comment,
                            (customer.status != null && !customer.status.equals("")) ? customer.status : "-",
                            MainActivity.language
                        );
                    }
                }

                if (call != null) {
                    call.enqueue(new Callback<PaymentResponse>() {
                        @Override
                        public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                            PaymentResponse paymentResponse = response.body();

                            // check response not null (internet connectivity issues)
                            if (paymentResponse != null) {
                                AlertDialog.Builder alertDialog;

                                // handle success response
                                String state = paymentResponse.getState();

                                // Only an exact, case-sensitive "Ok" is success. Otherwise, a
                                // message containing "pending" in any letter case means the
                                // payment is pending, and anything else is a failure whose server
                                // message is shown.
                                if (state.equals("Ok")) {
                                    // dismiss progress dialog
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // display success message
                                    alertDialog = new AlertDialog.Builder(webv.getContext(), R.style.MyDialogTheme);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setIcon(R.drawable.success);
                                    alertDialog.setMessage(getString(R.string.app_succes_op) + "\n\n" + getString(R.string.app_mit2_merci));
                                    alertDialog.setTitle(getString(R.string.app_infos));

                                    // Local data is written only when Ok is tapped; the dialog is
                                    // not cancellable, so this button is the way forward.
                                    alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // update the account
                                                CompteDao compteDao = new CompteDao(webv.getContext());

                                                compteDao.open();
                                                // The paid date becomes the account's access end
                                                // date, saved through CompteDao between open and
                                                // close.
                                                customer.accessEndDate = paymentDate;
                                                compteDao.update(customer);
                                                compteDao.close();

                                                // redirect to home page
                                                dialog.dismiss();
                                                Intent homepage = new Intent(webv.getContext(), MainActivity.class);
                                                homepage.setAction(Intent.ACTION_VIEW);
                                                homepage.putExtra("NOTIFICATION_ID", "START");
                                                // NEW_TASK with CLEAR_TASK removes every activity in
                                                // the task and starts MainActivity fresh, with
                                                // ACTION_VIEW and the NOTIFICATION_ID extra set to
                                                // "START". finish closes this screen too.
                                                homepage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(homepage);
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    alertDialog.show();
                                } else if (paymentResponse.getMsg().toUpperCase(Locale.ROOT).contains("PENDING")) {
                                    // dismiss progress dialog
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // display pending payment message
                                    alertDialog = new AlertDialog.Builder(webv.getContext(), R.style.MyDialogTheme);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setIcon(R.drawable.ic_apropos);
                                    alertDialog.setMessage(getString(R.string.app_msg_pay_pending));
                                    alertDialog.setTitle(getString(R.string.app_infos));
                                    // This button only dismisses the dialog. The payment screen
                                    // stays, so the return page or back at the first page can
                                    // start confirmation again.
                                    alertDialog.setNegativeButton("Ok", new ConfirmDismissListener());
                                    alertDialog.show();
                                } else {
                                    // dismiss progress dialog
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // display error message
                                    alertDialog = new AlertDialog.Builder(webv.getContext(), R.style.MyDialogTheme);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setIcon(R.drawable.ic_disatisfied_black);
                                    // The server's own message is shown as the failure text, and
                                    // the button returns to MainActivity without saving anything.
                                    alertDialog.setMessage(paymentResponse.getMsg());
                                    alertDialog.setTitle(getString(R.string.echec));
                                    alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // redirect to home page
                                            dialog.dismiss();
                                            Intent homepage = new Intent(webv.getContext(), MainActivity.class);
                                            homepage.setAction(Intent.ACTION_VIEW);
                                            homepage.putExtra("NOTIFICATION_ID", "START");
                                            homepage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(homepage);
                                            finish();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } else {
                                // dismiss progress dialog
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // display internet connectivity error message
                                String msg = getString(R.string.app_echec_connexion_internet);
                                String title = getString(R.string.internet_check);
                                // The body was null: only the progress dialog is closed and the
                                // alert shown, and this screen stays open.
                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, webv.getContext(), msg, title);
                            }
                        }

                        // Retrofit calls this when no response could be obtained or read; the
                        // handling matches a null body.
                        @Override
                        public void onFailure(Call<PaymentResponse> call, Throwable t) {
                            // dismiss progress dialog
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // display internet connectivity error message
                            String msg = getString(R.string.app_echec_connexion_internet);
                            String title = getString(R.string.internet_check);
                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, webv.getContext(), msg, title);
                        }
                    });
                } else {
                    // Same outcomes as the "da" callback, but a confirmed payment here also saves
                    // the order and updates the decoder record.
                    call2.enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            ApiResponse apiResponse = response.body();

                            // check response not null (internet connectivity issues)
                            if (apiResponse != null) {
                                AlertDialog.Builder alertDialog;

                                // handle success response
                                String state = apiResponse.getState();

                                if (state.equals("Ok")) {
                                    // dismiss progress dialog
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // display success message
                                    alertDialog = new AlertDialog.Builder(webv.getContext(), R.style.MyDialogTheme);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setIcon(R.drawable.success);
                                    alertDialog.setMessage(getString(R.string.app_succes_op) + "\n\n" + getString(R.string.app_mit2_merci));
                                    alertDialog.setTitle(getString(R.string.app_infos));

                                    alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Saves in this order: pending points, order fields,
                                            // the order itself, then the account and decoder
                                            // records. An exception stops the remaining steps,
                                            // keeps this screen and shows a failure toast; steps
                                            // already done stay saved.
                                            try {
                                                // update pending points
                                                if (apiResponse.getMsg().contains("|")) {
                                                    // Everything after the first "|" becomes the pending
                                                    // points; e.g. the message "Ok|120" gives "120".
                                                    // Without a "|", the previous value is kept.
                                                    RenewalListFragment.pendingPoints = apiResponse.getMsg().substring(apiResponse.getMsg().indexOf("|") + 1);
                                                }

                                                // update the account
                                                booking.reference = apiResponse.getReference();
                                                // The server's reference replaces the one sent (the
                                                // fixed value for "add"), and the order is marked
                                                // billed before it is saved below.
                                                booking.billed = true;

                                                try {
                                                    // Parsed as day/month/year only, in the default
                                                    // locale and time zone. If parsing fails,
                                                    // deliveryDate keeps its old value, the error text
                                                    // is toasted, and saving continues.
                                                    booking.deliveryDate = (new SimpleDateFormat("dd/MM/yyyy")).parse(apiResponse.getDeliveryDate());
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                    MainActivity.showToast(Toast.LENGTH_LONG, webv.getContext(), e.getMessage());
                                                }

                                                // For "add" the order is inserted as a new row; for
                                                // every other type the existing row is updated.
                                                if (paymentType.equals("add")) {
                                                    // save the order
                                                    RenewalDao renewalDao = new RenewalDao(webv.getContext());

                                                    renewalDao.open();

                                                    // determine link with collection
                                                    List<Order> rInProgressList = new ArrayList<>();
                                                    // Read before the insert below, so the new order
                                                    // cannot come back as its own parent.
                                                    rInProgressList.addAll(renewalDao.listByDecoder(booking.client.getId(), true));

                                                    if (!rInProgressList.isEmpty()) {
                                                        // Compared in milliseconds against now; e.g. a first
                                                        // entry whose deliveryDate is one day ahead passes,
                                                        // and one a second behind does not.
                                                        Date curDate = new Date(System.currentTimeMillis());

                                                        // Only the first listed renewal is checked. If its
                                                        // delivery date is now or later, the new order
                                                        // becomes its child; otherwise, or without a delivery
                                                        // date, it stands alone. With an empty list, parent
                                                        // is left as it was.
                                                        if (rInProgressList.get(0).deliveryDate != null && rInProgressList.get(0).deliveryDate.getTime() >= curDate.getTime()) {
                                                            booking.parent = rInProgressList.get(0);
                                                        } else {
                                                            booking.parent = null;
                                                        }
                                                    }

                                                    // After the insert, the saved copy is read back as
                                                    // the first entry of listByEncours(true) and
                                                    // replaces booking, so the steps below use that
                                                    // copy. An empty list throws there and skips the
                                                    // account and decoder updates.
                                                    renewalDao.insert(booking);

                                                    // retrieve added booking
                                                    booking = (Order) renewalDao.listByEncours(true).get(0);
                                                    renewalDao.close();

                                                    // update subscriber account
                                                    if (booking.client.getNumber().equals(customer.decoderNumber)) {
                                                        // Reached only when the order's client number equals
                                                        // the subscription's decoder number. The account
                                                        // takes the order's product when the order has no
                                                        // parent, otherwise the bouquet its client already
                                                        // holds.
                                                        customer.product = booking.parent == null? booking.product: booking.client.getBouquet();
                                                        customer.expiryDate = booking.deliveryDate;

                                                        // save subscription
                                                        CompteDao compteDao = new CompteDao(webv.getContext());
                                                        compteDao.open();
                                                        compteDao.update(customer);
                                                        compteDao.close();
                                                    }

                                                    // update local database
                                                    selectedDecoder.setBouquet(booking.parent == null? booking.product: booking.client.getBouquet());
                                                    // selectedDecoder is written here, not
                                                    // booking.client, using the same bouquet rule.
                                                    selectedDecoder.setExpiryDate(booking.deliveryDate);

                                                    // Saved whether or not the account above matched.
                                                    DecoderDao decoderDao = new DecoderDao(webv.getContext());
                                                    decoderDao.open();
                                                    decoderDao.update(selectedDecoder);
                                                    decoderDao.close();
                                                } else {
                                                    // save the order
                                                    RenewalDao renewalDao = new RenewalDao(webv.getContext());

                                                    renewalDao.open();
                                                    // The existing row is updated with total set to 0,
                                                    // along with the reference, billed flag and delivery
                                                    // date set above.
                                                    booking.total = 0f;
                                                    renewalDao.update(booking);
                                                    renewalDao.close();

                                                    // update subscriber account
                                                    if (booking.client.getNumber().equals(customer.decoderNumber)) {
                                                        // Unlike "add", the account takes the order's
                                                        // product with no parent check.
                                                        customer.product = booking.product;
                                                        customer.expiryDate = booking.deliveryDate;

                                                        // save subscription
                                                        CompteDao compteDao = new CompteDao(webv.getContext());
                                                        compteDao.open();
                                                        compteDao.update(customer);
                                                        compteDao.close();
                                                    }

                                                    // update local database
                                                    booking.client.setBouquet(booking.product);
                                                    booking.client.setExpiryDate(booking.deliveryDate);

                                                    // Here the order's own client is saved, whereas the
                                                    // "add" branch saves selectedDecoder.
                                                    DecoderDao decoderDao = new DecoderDao(webv.getContext());
                                                    decoderDao.open();
                                                    decoderDao.update(booking.client);
                                                    decoderDao.close();
                                                }

                                                // redirect to home page
                                                dialog.dismiss();
                                                Intent homepage = new Intent(webv.getContext(), MainActivity.class);
                                                homepage.setAction(Intent.ACTION_VIEW);
                                                homepage.putExtra("NOTIFICATION_ID", "START");
                                                homepage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(homepage);
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // The server has the payment; the local records could not be saved.
                                                MainActivity.showToast(Toast.LENGTH_LONG, webv.getContext(), getString(R.string.app_echec_op));
                                            }
                                        }
                                    });
                                    alertDialog.show();
                                } else if (apiResponse.getMsg().toUpperCase(Locale.ROOT).contains("PENDING")) {
                                    // dismiss progress dialog
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // display pending payment message
                                    alertDialog = new AlertDialog.Builder(webv.getContext(), R.style.MyDialogTheme);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setIcon(R.drawable.ic_apropos);
                                    alertDialog.setMessage(getString(R.string.app_msg_pay_pending));
                                    alertDialog.setTitle(getString(R.string.app_infos));
                                    // As in the "da" case, nothing is saved and the screen stays
                                    // open.
                                    alertDialog.setNegativeButton("Ok", new PendingDismissListener());
                                    alertDialog.show();
                                } else {
                                    // dismiss progress dialog
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    // display error message
                                    alertDialog = new AlertDialog.Builder(webv.getContext(), R.style.MyDialogTheme);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setIcon(R.drawable.ic_disatisfied_black);
                                    alertDialog.setMessage(apiResponse.getMsg());
                                    alertDialog.setTitle(getString(R.string.echec));
                                    alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // redirect to home page
                                            dialog.dismiss();
                                            Intent homepage = new Intent(webv.getContext(), MainActivity.class);
                                            homepage.setAction(Intent.ACTION_VIEW);
                                            homepage.putExtra("NOTIFICATION_ID", "START");
                                            homepage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(homepage);
                                            finish();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } else {
                                // dismiss progress dialog
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // display internet connectivity error message
                                String msg = getString(R.string.app_echec_connexion_internet);
                                String title = getString(R.string.internet_check);
                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, webv.getContext(), msg, title);
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            // dismiss progress dialog
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // display internet connectivity error message
                            String msg = getString(R.string.app_echec_connexion_internet);
                            String title = getString(R.string.internet_check);
                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, webv.getContext(), msg, title);
                        }
                    });
                }
            } else {
                // internet connection failure
                String msg = getString(R.string.app_echec_connexion_internet);
                String title = getString(R.string.internet_check);
                // No progress dialog has been created on this path, so only the alert is shown.
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, webv.getContext(), msg, title);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The payment is not confirmed: the progress dialog is closed and the failure shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            MainActivity.showToast(Toast.LENGTH_LONG, WebPayActivity.this, getString(R.string.app_echec_op));
        }
    }

    /**
     * Runs on the timer thread about three seconds after the page load starts. loadTimedOut is set
     * first, so later onStart calls on this screen skip the reload even when the notice is not
     * shown. The dialog is built in a runnable posted to the main looper, because dialogs must be
     * created on the UI thread. It uses webView's context, so webView must be non-null when that
     * runnable runs.
     */
    public final void showConvertNotice() {
        loadTimedOut = true;

        if (!convertNoticeShown) {
            // show currency conversion notice
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder cdb = new AlertDialog.Builder(webView.getContext(), R.style.MyDialogTheme);

                    cdb.setCancelable(false);
                    cdb.setIcon(R.drawable.ic_apropos);
                    cdb.setMessage(getString(R.string.app_nb_convert_xaf));
                    cdb.setTitle(getString(R.string.app_infos));
                    // The single button only dismisses the notice.
                    cdb.setNegativeButton(getString(R.string.app_oui), new AcknowledgeListener());
                    cdb.show();
                }
            });
        }
    }

    /**
     * Intercepts navigations in the payment page: the return host starts confirmation instead of
     * loading, and every other URL loads in the WebView.
     */
    public final class PayWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Only the String overload is overridden; the framework's default request-based overload
         * forwards to it, so both paths reach this check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // Only the return host itself counts, not a longer host name that embeds it.
            boolean invalid = (host != null && host.equals("www.pay-return.example"));

            // Returning true stops the WebView from loading the return page. A URL without a host,
            // such as a mailto: link, gives false and loads normally.
            if (invalid) {
                // payment page returned, confirm the payment
                startPayment(view);

                return true;
            } else {
                return false;
            }
        }

        /**
         * Load errors are only printed to standard output; no dialog or retry follows.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            System.out.println("Your Internet Connection May not be active Or : " + rerr);
        }

        /**
         * The default handling, which cancels the load, is kept, so a page with a certificate
         * error does not load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
