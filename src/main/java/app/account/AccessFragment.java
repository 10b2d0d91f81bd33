/*
 * Shows one offer page inside a WebView and lets the user either go back to the bouquet list or go
 * on to choose the offer. onCreateView() only inflates the layout and keeps the parent group.
 * Every view lookup, listener and page load happens in onResume(), which onStart() also calls, so
 * the setup runs again on each start and resume. The choose button leads either to an account form
 * or to the subscription screen. For the subscription screen it first reads the offer's bouquet
 * row from the local database and hands it over with the current decoder.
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

public class AccessFragment extends BaseFragment {
    // Data fields
    public ViewGroup container;
    public WebView webView;
    /**
     * Not assigned in this class; both buttons forward it only when it is non-null and has a
     * bouquet.
     */
    public Customer decoder;
    public Button returnButton, chooseButton;

    @Override
    public void onStart() {
        super.onStart();
        // Runs the same screen setup as onResume()
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Menu
        ((MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_bouquets).setChecked(true);

        // Récuperer les elements du layout en cours d'utilisation

        returnButton = container.findViewById(R.id.retour);
        // Both buttons are looked up through container, so onCreateView() must have stored it before this
        // runs.
        chooseButton = container.findViewById(R.id.choisir);

        ((TextView) container.findViewById(R.id.lab_titre_bundle)).setText(BouquetsFragment.acsLabel);

        // Going back always builds a fresh BouquetsFragment and replaces the current screen under
        // the tag "my_fragment". When there is no decoder bouquet, the new fragment's
        // selectedBouquet is left untouched.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BouquetsFragment bouquetsFragment = new BouquetsFragment();

                if(decoder != null && decoder.getBouquet() != null)
                    bouquetsFragment.selectedBouquet = decoder;

                FragmentManager fragmentManager = getParentFragmentManager();
                Fragment fragment;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment = bouquetsFragment;
                fragmentTransaction.replace(R.id.fragment_container, fragment, "my_fragment");
                fragmentTransaction.commit();
            }
        });

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                String tag;

                CompteDao dao = new CompteDao(k());

                // When i0_2.j(dao) is true, an AccountFragment opens in "add" mode, and a new
                // empty Subscription is stored in the static AccountFragment.currentAccount;
                // otherwise the subscription screen opens.
                if(i0_2.j(dao)){
                    fragment = new AccountFragment();
                    ((AccountFragment) fragment).formMode = "add";
                    AccountFragment.currentAccount = new Subscription();
                    tag = "my_fragment";
                }
                else{
                    fragment = new SubscriptionFragment();
                    if(decoder != null && decoder.getBouquet() != null)
                        ((SubscriptionFragment) fragment).setSelectedDecoder(decoder);

                    Context context = AccessFragment.this.container.getContext();
                    DatabaseHelper dbHelper = new DatabaseHelper(context);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();


                    // Reads the id, name, code and prix columns of the bouquet rows whose code
                    // matches the fixed pattern; a LIKE pattern without % or _ behaves as an
                    // equality test that ignores ASCII case.
                    Cursor cursor = db.query(
                            "bouquet",
                            new String[]{
                                    "id",
                                    "name",
                                    "code",
                                    "prix"
                            },
                            " code LIKE('" + "35W1AC" + "')",
                            null,
                            null,
                            null,
                            null
                    );

                    ((SubscriptionFragment) fragment).selectedOffer = BouquetDao.fromCursor(cursor);
                    db.close();
                    // With a null tag this screen cannot be found later by "my_fragment", unlike
                    // the other two destinations.
                    tag = null;
                }

                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
                fragmentTransaction.commit();

                // commit() only schedules the replacement, so the DAO is closed before the next
                // screen is built.
                dao.close();
            }
        });

        if(NetworkUtils.isOnline(k())) {
            // This setting applies to the app-wide CookieManager, not just to this WebView.
            CookieManager.getInstance().setAcceptCookie(true);

            webView = container.findViewById(R.id.webview);
            webView.setWebViewClient(new OfferWebViewClient());
            webView.requestFocus();

            WebSettings settings = webView.getSettings();
            settings.setGeolocationEnabled(true);
            settings.setDomStorageEnabled(true);

            // All settings are applied before loadUrl(), so the page's first load already has
            // JavaScript, DOM storage and geolocation.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.loadUrl("https://www.canalplus-afrique.com/cm/offres/access-93");
        }
        else{
            // Offline, the WebView is neither configured nor loaded; an alert built from the
            // connection-failure title and message resources is shown instead.
            String title = r(R.string.app_echec_connexion_internet);
            String message = r(R.string.internet_check);
            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, container.getContext(), title, message);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored because onResume() finds its views through this group.
        this.container = container;

        // Recuperation des elemnts du Layout
        return inflater.inflate(R.layout.access, container, false);
    }
}
