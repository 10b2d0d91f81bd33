/*
 * Each resume marks the bouquets drawer item, sets the title from BouquetsFragment.evsPlusLabel,
 * wires two buttons and loads the offer page. Back replaces this screen with a BouquetsFragment.
 * Choose checks the stored accounts through i0_2.j and opens either an add-mode AccountFragment or
 * a SubscriptionFragment preloaded with one bouquet read from the database. decoder is never
 * assigned in this class, so it carries a customer only if whoever creates the fragment sets it.
 */
package app.account;

import android.content.Context;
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

import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.database.DatabaseHelper;
import app.model.Customer;
import app.model.Subscription;
import app.util.NetworkUtils;
import app.web.OfferWebViewClient;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Screen showing an offer page in a WebView, with a back button and a choose button. onResume finds every
 * view through the container stored in onCreateView, so onResume must not run before onCreateView.
 */
public class EvasionPremiumFragment extends BaseFragment {
    /**
     * Shared by onResume and both click listeners for every view lookup and for the context used
     * by the database helper and the alert.
     */
    public ViewGroup container;
    /**
     * Assigned only on the online path of onResume, so it stays null if every resume so far
     * happened offline.
     */
    public WebView webView;
    /**
     * Forwarded to the next screen by both buttons, and only when it is non-null and has a
     * non-null id.
     */
    public Customer decoder;
    public Button backButton;
    public Button chooseButton;

    @Override
    public final void onStart() {
        // onStart calls super.onStart() and then runs onResume, so each call rebuilds the listeners
        // and reloads the WebView.
        super.onStart();
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();
        android.support.v4.media.a_2.e(((mit2.mit2canalp.MainActivity) h()).navigationView, R.id.nav_bouquets, true);
        this.backButton = (Button) this.container.findViewById(R.id.retour);
        Button button = (Button) this.container.findViewById(R.id.choisir);
        this.chooseButton = button;
        ((TextView) this.container.findViewById(R.id.lab_titre_bundle)).setText(BouquetsFragment.evsPlusLabel);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BouquetsFragment offerListFragment = new BouquetsFragment();
                // The stored customer is passed on only when it has an id. Otherwise the list
                // fragment keeps its own default.
                if (!(EvasionPremiumFragment.this.decoder == null || EvasionPremiumFragment.this.decoder.getId() == null)) {
                    offerListFragment.selectedBouquet = EvasionPremiumFragment.this.decoder;
                }
                androidx.fragment.app.FragmentManager manager = EvasionPremiumFragment.this.getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                // No addToBackStack call is made here, so this transaction is not recorded for
                // popping; the tag "my_fragment" marks the new screen.
                transaction.replace(R.id.fragment_container, offerListFragment, "my_fragment");
                transaction.commit();
            }
        });
        this.chooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // i0_2.j opens this DAO itself, so there is no open call here, only the close
                // after the branch.
                CompteDao compteDao = new CompteDao(EvasionPremiumFragment.this.k());
                // When i0_2.j returns true for this DAO, the user goes to a blank account form in
                // "add" mode instead of the bouquet list.
                if (androidx.appcompat.widget.i0_2.j(compteDao)) {
                    AccountFragment accountFragment = new AccountFragment();
                    // formMode and currentAccount are set before the commit, so the new fragment
                    // already has them when the manager creates its view.
                    accountFragment.formMode = "add";
                    accountFragment.currentAccount = new Subscription();
                    androidx.fragment.app.FragmentManager manager = EvasionPremiumFragment.this.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.fragment_container, accountFragment, "my_fragment");
                    transaction.commit();
                } else {
                    SubscriptionFragment bouquetListFragment = new SubscriptionFragment();
                    if (!(EvasionPremiumFragment.this.decoder == null || EvasionPremiumFragment.this.decoder.getId() == null)) {
                        bouquetListFragment.setSelectedDecoder(EvasionPremiumFragment.this.decoder);
                    }
                    Context context = EvasionPremiumFragment.this.container.getContext();
                    // The database is closed right after fromCursor has read the cursor, so
                    // nothing may keep that cursor past this call.
                    SQLiteDatabase readableDatabase = new DatabaseHelper(context).getWritableDatabase();
                    // The selection becomes " code LIKE('35W5EVP')". With no wildcard this matches
                    // only that exact code, ignoring ASCII case in SQLite.
                    bouquetListFragment.selectedOffer = BouquetDao.fromCursor(readableDatabase.query("bouquet", new String[]{"id", "name", "code", "prix"}, androidx.appcompat.widget.i0_2.h(" code LIKE('", "35W5EVP", "')"), null, null, null, null));
                    readableDatabase.close();
                    androidx.fragment.app.FragmentManager manager = EvasionPremiumFragment.this.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                    // Unlike the other two transactions, this one passes a null tag, so the
                    // SubscriptionFragment cannot be found by "my_fragment".
                    transaction.replace(R.id.fragment_container, bouquetListFragment, null);
                    transaction.commit();
                }
                // Reached from both branches, so the DAO is closed whichever screen is opened.
                compteDao.close();
            }
        });
        // Offline, the user gets an alert, nothing is loaded and this.webView is not assigned on
        // this path.
        if (NetworkUtils.isOnline(k())) {
            // Cookies, DOM storage and JavaScript are switched on before loadUrl so the page loads
            // with them.
            CookieManager.getInstance().setAcceptCookie(true);
            // The WebView is looked up again on every online resume, so its client and settings
            // are applied afresh each time.
            WebView webView2 = (WebView) this.container.findViewById(R.id.webview);
            this.webView = webView2;
            // A new OfferWebViewClient is set each time, replacing the one from the previous
            // resume.
            webView2.setWebViewClient(new OfferWebViewClient());
            this.webView.requestFocus();
            this.webView.getSettings().setGeolocationEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            this.webView.getSettings().setDefaultTextEncodingName("utf-8");
            this.webView.loadUrl("https://www.canalplus-afrique.com/cm/offres/evasion-484");
            return;
        }
        // Reached only offline, because the online branch returns right after loadUrl.
        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, this.container.getContext(), r(R.string.app_echec_connexion_internet), r(R.string.internet_check));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // This is the parent view group, not the inflated layout. The views onResume looks up are found
        // through it only once the returned view has been added to it.
        this.container = viewGroup;
        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        return layoutInflater.inflate(R.layout.evasionp, viewGroup, false);
    }
}
