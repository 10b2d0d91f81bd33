/*
 * Shows one fixed bouquet offer as a web page and lets the user go back to the bouquet list or
 * choose the offer. onCreateView records the parent container. onResume, also called from onStart,
 * finds views through it, sets the title and wires both buttons. It then loads the page in the
 * WebView when a network is available, or shows an alert when it is not. The back button opens a
 * new BouquetsFragment. The choose button opens either an AccountFragment in add mode or a
 * SubscriptionFragment with the offer row read from the local bouquet table. Both listeners read
 * the shared decoder field.
 */
package app.account;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.i0_2;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.database.DatabaseHelper;
import app.model.Customer;
import app.model.Subscription;
import app.util.NetworkUtils;
import app.web.OfferWebViewClient;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class ToutCanalFragment extends BaseFragment {
    /**
     * Looked up anew on each onResume run, so every run replaces these references and sets fresh
     * listeners.
     */
    public Button retourButton, choisirButton;
    public WebView webView;
    /**
     * Consulted at click time by both listeners, so it can be set after the screen is built.
     */
    public Customer decoder;
    public ViewGroup container;

    /**
     * Calls super.onStart(), then runs the same setup as onResume, so both entry points build the
     * screen the same way.
     */
    @Override
    public final void onStart() {
        super.onStart();
        onResume();
    }

    /**
     * Performs the full setup on every call: lookups, title, listeners and page load.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Throws ClassCastException unless the object h() returns is a MainActivity.
        MainActivity mainActivity = (MainActivity) h();
        android.support.v4.media.a_2.e(mainActivity.navigationView, R.id.nav_bouquets, true);

        retourButton = container.findViewById(R.id.retour);
        choisirButton = container.findViewById(R.id.choisir);

        TextView tv = container.findViewById(R.id.lab_titre_bundle);
        // The title comes from a static BouquetsFragment field, read each time onResume runs.
        tv.setText(BouquetsFragment.allLabel);

        retourButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BouquetsFragment ofFragment  = new BouquetsFragment();
                // Forwarded only when the decoder exists and has an id; otherwise BouquetsFragment
                // keeps its default.
                if (decoder != null && decoder.getId() != null){
                    ofFragment.selectedBouquet = decoder;
                }
                FragmentManager manager = getParentFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, ofFragment, "my_fragment");
                transaction.commit();
            }
        });

        choisirButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CompteDao compteDao = new CompteDao(k());
                FragmentManager manager;
                FragmentTransaction transaction;

                // When i0_2.j(compteDao) returns true, the account form opens instead of the
                // subscription screen.
                if (i0_2.j(compteDao)) {
                    manager = n();

                    manager.findFragmentById(R.id.fragment_container);
                    AccountFragment accountFragment = new AccountFragment();
                    accountFragment.formMode = "add";
                    // The static currentAccount is shared by all AccountFragment instances, so
                    // this empty Subscription replaces any earlier one.
                    AccountFragment.currentAccount = new Subscription();

                    manager = n();
                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.fragment_container, accountFragment, "my_fragment");
                } else {
                    SubscriptionFragment bouquetListFragment  = new SubscriptionFragment();
                    if (decoder != null && decoder.getId() != null){
                        bouquetListFragment.setSelectedDecoder(decoder);
                    }

                    Context context = container.getContext();
                    DatabaseHelper helper = new DatabaseHelper(context);

                    SQLiteDatabase db = helper.getWritableDatabase();
                    // Fetches id, name, code and prix from the bouquet table for this screen's
                    // fixed offer code.
                    Cursor cursor = db.query("bouquet",
                            new String[] {"id", "name", "code", "prix"},
                            i0_2.h(" code LIKE('", "35W6TCA", "')"), null, null, null, null );
                    // The offer is pulled from the cursor before the database is closed.
                    bouquetListFragment.selectedOffer = BouquetDao.fromCursor(cursor);
                    db.close();

                    manager = n();
                    transaction = manager.beginTransaction();
                    // No tag is attached here, while the other replacements use "my_fragment".
                    transaction.replace(R.id.fragment_container, bouquetListFragment, null);
                }
                // Both branches assign transaction, so a single commit finishes either path.
                transaction.commit();
                // The DAO is closed only after the commit, on both paths.
                compteDao.close();
            }
        });

        boolean isConnected = NetworkUtils.isNetworkAvailable(k());

        if (isConnected) {
            // CookieManager is a process-wide singleton, so accepting cookies here affects every
            // WebView in the app.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            webView = container.findViewById(R.id.webview);

            webView.setWebViewClient(new OfferWebViewClient());
            webView.requestFocus();
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // JavaScript and DOM storage are set before loadUrl so the page has them from its
            // first load.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setDefaultTextEncodingName("utf-8");

            webView.loadUrl("https://www.canalplus-afrique.com/cm/offres/tout-canal-485");

        } else {
            // With no network the WebView is not touched, so webView keeps any earlier value.
            String message = r(R.string.app_echec_connexion_internet);
            String title = r(R.string.internet_check);
            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, container.getContext(), message, title);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onResume finds its views through this container, so the returned layout must be in it by the
        // time onResume runs.
        this.container = container;

        // Because attachToRoot is false, the fragment manager, not this method, attaches the view
        // to the container.
        return inflater.inflate(R.layout.tout_canalp, container, false);
    }
}
