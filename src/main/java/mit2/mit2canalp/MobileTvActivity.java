/*
 * Shows one web portal in a WebView, saves files the page offers through the system
 * DownloadManager and sends links to other sites out to other apps. onStart checks connectivity.
 * Only while MainActivity.mobileTvStarted is false does it build the WebView with its client,
 * download listener and settings and load the portal; otherwise the existing static webView is
 * kept. The back key walks the WebView history, and once there is none it returns to MainActivity
 * and clears the flag so the next start loads again. onBackPressed does nothing, so only the key
 * path leaves, and appContext is kept from onCreate for the download toasts.
 */
package mit2.mit2canalp;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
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

import androidx.appcompat.widget.x;

import app.util.NetworkUtils;
import androidx.appcompat.app.AppCompatActivity;

// Purpose : @View Mobile Tv Activity Class
public class MobileTvActivity extends AppCompatActivity
{
    /**
     * Static, so the loaded page and its history outlive this activity instance while the started
     * flag stays true.
     */
    public static WebView webView;
    public static Context appContext;
    // Method : @Override onKeyDown
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // With history left, go back one page and consume the key so the activity stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Return Acceuil
            try
            {
                startActivity(new Intent(MobileTvActivity.this, MainActivity.class));
                finish();
            }
            catch (Exception ignored)
            {
            }
            // Reset Started Flag
            MainActivity.mobileTvStarted = false;
            // Every back press without history is consumed here, whether or not the return to
            // MainActivity succeeded.
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
    // Method : @Override onBackPressed
    @Override
    public final void onBackPressed()
    {
        // Ignore
    }
    // Method : @Override onCreate
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Context
        appContext = getApplicationContext();
        onNewIntent(getIntent());
        // Load De La Vue XML
        setContentView(R.layout.activity_mobile_tv);
        // Stats Screen On
        getWindow().addFlags(WindowManager.LayoutParams.
            FLAG_KEEP_SCREEN_ON);
    }
    // Method : @Override onPause
    @Override
    public final void onPause()
    {
        super.onPause();
        // Ignore
    }
    // Method : @Override onResume
    @Override
    public final void onResume()
    {
        super.onResume();
        // Test Version Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(x.b(getResources(), getTheme()));
        else
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPureBlack));
        // Mode Immersif
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    // Method : @Override onStart
    @Override
    public final void onStart()
    {
        // With no connection only an alert is shown and nothing is built, so the started flag
        // stays false and the next start tries again.
        super.onStart();
        // Stats Screen On
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Connexion ?
        if (NetworkUtils.isConnected(MobileTvActivity.this))
        {
            // Test
            if (!(MainActivity.mobileTvStarted))
            {
                // WebView
                CookieManager.getInstance().setAcceptCookie(true);
                webView = findViewById(R.id.webview);
                // WebView
                webView.setWebViewClient(new TvWebViewClient());
                // Gestion Des Téléchargements
                webView.setDownloadListener(new DownloadListener()
                {
                    // Shows the completion toast when the system broadcasts a finished download;
                    // onDownloadStart registers it after queuing each request.
                    BroadcastReceiver receiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            // Popup Toast
                            MainActivity.showToast(0, appContext, getString(R.string.app_mobile_tv_download_media_complete));
                        }
                    };
                    // Method : @Override onDownloadStart
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
                    {
                        try
                        {
                            // The file name is guessed from the URL, Content-Disposition and MIME
                            // type and used both as the title and as the name in the public
                            // Downloads folder.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType(mimeType);
                            request.setAllowedOverRoaming(true);
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                            // Ajout dans la MediaGallery
                            request.allowScanningByMediaScanner();
                            // The WebView's cookies for this URL and the page's user agent are
                            // forwarded, so the download is requested the way the page itself
                            // would request it.
                            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                            request.addRequestHeader("User-Agent", userAgent);
                            // Description
                            request.setDescription(getString(R.string.app_mobile_tv_download_media));
                            // Notification Finish
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // Localisation téléchargement
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                            // Sauvegarde Via Downloadmanager
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            // Queues the transfer with the system service, which carries it on
                            // outside this activity and shows a notification when it finishes.
                            dm.enqueue(request);
                            // Popup Toast
                            MainActivity.showToast(0, appContext, getString(R.string.app_mobile_tv_download_media));
                            // Filtre Intent
                            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            // Enregistrement du Broadcast
                            registerReceiver(receiver, intentFilter);
                        }
                        catch (Exception e)
                        {
                            // Any failure while building or queuing the request is only printed;
                            // no toast appears and the receiver is not registered.
                            e.printStackTrace();
                        }
                    }
                });
                // WebView Settings
                webView.getSettings().setAllowContentAccess(true);
                // Content URIs stay allowed, but file access, and file pages reaching other files
                // or origins, are turned off.
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // WebView Focus
                webView.requestFocus();
                // WebView Options
                webView.getSettings().setGeolocationEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                // WebView Priority et Encoding
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // Charge Webview
                webView.loadUrl("https://watch.tvportal.example");
                // Set Started Flag
                MainActivity.mobileTvStarted = true;
            }
        }
        else
        {
            // Echec Connexion Internet
            String message = getString(R.string.app_echec_connexion_internet);
            String title = getString(R.string.internet_check);
            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, MobileTvActivity.this, message, title);
        }
    }
    // Method : @Override onStop
    @Override
    public final void onStop()
    {
        // Drops keep-screen-on while hidden; onCreate and onStart add it back.
        super.onStop();
        // Stats Screen Off
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Méthode @TvWebViewClient WebViewClient
    public final class TvWebViewClient extends WebViewClient
    {
        // Method : @Override onPageStarted
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }
        // Method : @Override onReceivedError
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
        {
            // Only prints the error; this client shows nothing to the user and does not retry.
            System.out.println("Your Internet Connection May not be active Or : " + rerr);
        }
        // Méthode : onReceivedSslError
        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The default WebViewClient handling cancels the load on a certificate error, so such
            // pages are not shown.
            super.onReceivedSslError(view, handler, error);
        }
        // Method : @Override shouldOverrideUrlLoading
        // S'execute lorsque WebView passe une nouvelle page.
        // à charger. Soit pas de chargement, soit le chargement
        // de cette page dans l'application ou demandez un
        // navigateur Web de s'en charger.
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // WebView Host
            String host = Uri.parse(url).getHost();
            // The exact host or any host ending in the dot-prefixed suffix stays in the WebView; a
            // host that merely ends in the same letters without the dot, or a null host, goes to
            // the intent below.
            if (host != null && (host.equals("tvportal.example") || host.endsWith(".tvportal.example")))
            {
                // Permettre à l'internaute de visiter les URL
                // Dans ce cas de visiter tout le domaine
                return false;
            }
            // Autres URL : Envoi des autres liens dans le
            // navigateur par défaut de l'appareil de l'utilisateur
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // true is returned whether or not an app opened the link, so the WebView never loads
            // off-site URLs itself.
            try
            {
                MobileTvActivity.this.startActivity(intent);
            }
            catch (ActivityNotFoundException ignored)
            {
                // No installed app opens this link: the page stays as it is
            }
            // Retour
            return true;
        }
    }
}
