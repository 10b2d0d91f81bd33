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
 * Screen showing an offer page in a WebView, with a back button and a choose button. E finds every
 * view through the container stored in v, so E must not run before v.
 */
public class EvasionFragment2 extends BaseFragment {
    public ViewGroup container;
    public WebView webView;
    public Customer bouquet;
    public Button backButton;
    public Button chooseButton;

    @Override
    public final void onStart() {
        // C sets D and then runs E, so each call rebuilds the listeners and reloads the WebView.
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
                if (!(EvasionFragment2.this.bouquet == null || EvasionFragment2.this.bouquet.getId() == null)) {
                    offerListFragment.selectedBouquet = EvasionFragment2.this.bouquet;
                }
                androidx.fragment.app.FragmentManager n = EvasionFragment2.this.getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction aVar = n.beginTransaction();
                aVar.replace(R.id.fragment_container, offerListFragment, "my_fragment");
                aVar.commit();
            }
        });
        this.chooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CompteDao compteDao = new CompteDao(EvasionFragment2.this.k());
                // When i0_2.j returns true for this DAO, the user goes to a blank account form in
                // "add" mode instead of the bouquet list.
                if (androidx.appcompat.widget.i0_2.j(compteDao)) {
                    AccountFragment accountFragment = new AccountFragment();
                    accountFragment.formMode = "add";
                    accountFragment.currentAccount = new Subscription();
                    androidx.fragment.app.FragmentManager n = EvasionFragment2.this.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction aVar = n.beginTransaction();
                    aVar.replace(R.id.fragment_container, accountFragment, "my_fragment");
                    aVar.commit();
                } else {
                    SubscriptionFragment bouquetListFragment = new SubscriptionFragment();
                    if (!(EvasionFragment2.this.bouquet == null || EvasionFragment2.this.bouquet.getId() == null)) {
                        bouquetListFragment.setSelectedDecoder(EvasionFragment2.this.bouquet);
                    }
                    Context context = EvasionFragment2.this.container.getContext();
                    // The database is closed right after fromCursor has read the cursor, so
                    // nothing may keep that cursor past this call.
                    SQLiteDatabase readableDatabase = new DatabaseHelper(context).getWritableDatabase();
                    // The selection becomes " code LIKE('35W5EVP')". With no wildcard this matches
                    // only that exact code, ignoring ASCII case in SQLite.
                    bouquetListFragment.selectedOffer = BouquetDao.fromCursor(readableDatabase.query("bouquet", new String[]{"id", "name", "code", "prix"}, androidx.appcompat.widget.i0_2.h(" code LIKE('", "35W5EVP", "')"), null, null, null, null));
                    readableDatabase.close();
                    androidx.fragment.app.FragmentManager n2 = EvasionFragment2.this.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction aVar2 = n2.beginTransaction();
                    aVar2.replace(R.id.fragment_container, bouquetListFragment, null);
                    aVar2.commit();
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
            WebView webView2 = (WebView) this.container.findViewById(R.id.webview);
            this.webView = webView2;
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
        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, this.container.getContext(), r(R.string.app_echec_connexion_internet), r(R.string.internet_check));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // This is the parent view group, not the inflated layout. The views E looks up are found
        // through it only once the returned view has been added to it.
        this.container = viewGroup;
        return layoutInflater.inflate(R.layout.evasionp, viewGroup, false);
    }
}
