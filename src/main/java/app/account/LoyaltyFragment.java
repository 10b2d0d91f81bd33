/*
 * Shows a customer's loyalty points and three actions on them. Each time the fragment resumes, it
 * reloads every Subscription through a CompteDao and shows the first entry's label as the points.
 * It then wires three buttons: converting points opens a SubscriptionFragment flagged as coming
 * from here once at least 50 points are shown, rating opens the app's store page, and recommending
 * sends a share message through WhatsApp or WhatsApp Business, or sends the user to install
 * WhatsApp. Every view lookup goes through the container saved in onCreateView, so onCreateView
 * must run before onResume.
 */
package app.account;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.dao.CompteDao;
import app.model.Subscription;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**Class LoyaltyFragment
 * allows to manage the points of our user
 */

public class LoyaltyFragment extends BaseFragment {
    /**
     * Raw list rebuilt on each resume; only its first element is ever read, cast to Subscription.
     */
    public ArrayList cards;
    public TextView pointsText;
    /**
     * The parent passed to onCreateView, not the inflated layout; view lookups and dialog and
     * toast contexts all come from it.
     */
    public ViewGroup container;
    public static final int ZERO = 0;


    @Override
    public final void onStart() {
        super.onStart();

        /******* We get the number of points accumulated by the customer*/
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The DAO is opened, read in full and closed before any view work, so the list is a
        // snapshot; at least one entry must exist because the first is read unconditionally.
        CompteDao dao = new CompteDao(k());
        dao.open();

        cards = new ArrayList();
        cards.addAll(dao.getAll());
        dao.close();

        // The points are held in the label of the first entry
        pointsText = container.findViewById(R.id. nbre_points);
        // A null, empty or "-" label shows as "0"; any other label is shown as is, e.g. "120"
        // shows 120.
        pointsText.setText((((Subscription) cards.get(ZERO)).label == null || ((Subscription) cards.get(ZERO)).label.isEmpty() || ((Subscription) cards.get(ZERO)).label.equals("-")) ? "0" : ((Subscription) cards.get(ZERO)).label );


        Button btn_convertir = container.findViewById(R.id.btn_convertir);

        btn_convertir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read back from the displayed text rather than the list, so that
                // text must parse as an integer; "0" or "49" shows the alert, "50" opens the
                // subscription screen.
                if(Integer.parseInt(pointsText.getText().toString().trim()) < 50) {

                    MainActivity.showAlertDialog(
                            R.drawable.ic_disatisfied_black,container.getContext(),"Oops!!",
                            getString(R.string.app_zero_point));
                }else{

                    SubscriptionFragment cmfidilitefragment = new SubscriptionFragment();
                    cmfidilitefragment.cmfChecked = true;//We signal that we come from the loyalty menu

                    FragmentManager fm = n();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    // Replaces whatever is in fragment_container without adding the transaction to
                    // the back stack.
                    fragmentTransaction.replace( R.id.fragment_container,cmfidilitefragment,null);
                    fragmentTransaction.commit();

                }
            }
        });

        Button btn_noter = container.findViewById(R.id.btn_noter);
        btn_noter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=mit2.mit2canalp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The store page opens only if some activity can handle the link; otherwise a
                // failure toast is shown.
                if (intent.resolveActivity(h().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    MainActivity.showToast(1, container.getContext(),
                            getString(R.string.app_echec_op));
                }
            }
        });

        Button btn_recomander = container.findViewById(R.id.btn_recomander);
        btn_recomander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /******* When the customer clicks on recommends allows to recommend the app to people*/



                String pack = "";
                PackageManager pm = h().getPackageManager();

                // getPackageInfo throws NameNotFoundException when the app is absent, leaving pack
                // empty, so WhatsApp is preferred and WhatsApp Business is checked only when it is
                // missing.
                try {
                    pm.getPackageInfo("com.whatsapp", 1);
                    pack = "com.whatsapp";

                } catch (PackageManager.NameNotFoundException nm) {
                    // WhatsApp is not installed
                }

                if (pack.isEmpty()) {
                    try {
                        pm.getPackageInfo("com.whatsapp.w4b", 1);
                        pack = "com.whatsapp.w4b";

                    } catch (PackageManager.NameNotFoundException nm) {
                        // WhatsApp Business is not installed
                    }
                }

                if(!pack.isEmpty()) {
                    PackageManager packageManager = h().getPackageManager();
                    Intent i = new Intent(Intent.ACTION_VIEW);

                    try {
                        // Plus signs in the message are written as %2B so they stay literal plus
                        // signs when the URI query is decoded.
                        String url = getString(R.string.app_message_recomander).replace("+",
                                "%2B");
                        url = "whatsapp://send?text=" + url + " https://play.google.com/store/apps/details?id=mit2.mit2canalp";
                        i.setData(Uri.parse(url));
                        // If nothing resolves the whatsapp link, the click does nothing and shows
                        // no message.
                        if (i.resolveActivity(packageManager) != null) {
                            startActivity(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // With neither app installed, a toast asks the user to install WhatsApp and
                    // its market page is started without a resolve check.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.whatsapp"));
                    MainActivity.showToast(1,getContext(),
                            getString(R.string.app_installer_whatsapp));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are found through this parent in onResume, so they are only reachable once the
        // inflated layout has been attached to it.
        this.container = container;
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view itself.
        return inflater.inflate(R.layout.cmfidelite_fragment, container, false);
    }
}
