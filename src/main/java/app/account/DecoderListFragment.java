/*
 * Lists the decoders saved in the local database and routes to the screens that edit, add or renew
 * them. onResume(), which onStart() also calls, wires the three controls, reloads the decoder list
 * from DecoderDao, sets the title with the count and installs a new adapter. Tapping a row opens
 * DecoderFragment in "mod" mode for that decoder. The add button opens an empty DecoderFragment
 * unless five decoders are already listed, and the renewals button opens RenewalListFragment.
 */
package app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.adapter.MultiRowAdapter;
import app.dao.DecoderDao;
import app.model.Customer;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class DecoderListFragment extends BaseFragment{
    /**
     * Filled only in onResume(); it is also the data behind the list adapter.
     */
    public ArrayList<Customer> decoders = new ArrayList<>();
    public ViewGroup container;
    public ListView listView;

    @Override
    public void onStart() {
        super.onStart();
        // Runs the same screen setup as onResume()
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Menu
        ((MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_list_decodeur).setChecked(true);

        Button btn_list_reabos = container.findViewById(R.id.btn_list_reabos);
        // Uses the parent fragment manager and no tag, while the row and add actions below use the
        // activity's support fragment manager with the tag "my_fragment".
        btn_list_reabos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenewalListFragment fragment = new RenewalListFragment();

                FragmentManager fragmentManager = getParentFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment, null);
                fragmentTransaction.commit();
            }
        });

        //Listener du listView
        listView = h().findViewById(R.id.listDecodeurView);
        // The list is found through h() instead of container, here and again at the end of
        // onResume(); both lookups must return the same view for the listener and the adapter to
        // meet.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The cast expects the adapter to hand back the Customer objects it was built
                // from.
                Customer transaction = (Customer) listView.getItemAtPosition(position);

                DecoderFragment fragment = new DecoderFragment();
                fragment.decoder = transaction;
                fragment.mode = "mod";

                FragmentManager activityManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = activityManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment, "my_fragment");
                fragmentTransaction.commit();
            }
        });

        //Listener du bouton Ajouter
        Button btnAdd = container.findViewById(R.id.btn_add_decodeur);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Five is the maximum. The count comes from the list loaded at the last onResume(), so
                // rows added since are not counted.
                if(decoders.size() < 5) {
                    DecoderFragment fragment = new DecoderFragment();

                    FragmentManager activityManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = activityManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, fragment, "my_fragment");
                    fragmentTransaction.commit();
                }
                else{
                    // At the limit, a dialog that cannot be cancelled shows the maximum message;
                    // only its Ok button closes it, through DismissClickListener.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);

                    alertBuilder.setCancelable(false);
                    alertBuilder.setIcon(R.drawable.ic_apropos);
                    alertBuilder.setMessage(r(R.string.app_max_deco));
                    alertBuilder.setTitle("Maximum");
                    alertBuilder.setNegativeButton("Ok", new DismissClickListener());

                    Dialog dialog = alertBuilder.create();
                    dialog.show();
                    // The message view exists only after show() has built the dialog, so links in
                    // the message are made clickable afterwards.
                    TextView messageText = dialog.findViewById(android.R.id.message);
                    Linkify.addLinks(messageText, Linkify.ALL);
                }
            }
        });

        //Remplir les decodeurs
        decoders = new ArrayList<>();

            //Lister les decodeurs depuis la base interne
        DecoderDao decoderDao = new DecoderDao(k());

        // The list was rebuilt from scratch just above, so repeated calls to onResume() do not
        // pile up duplicate rows; the DAO is opened before reading and closed once the count is
        // shown.
        decoderDao.open();
        decoders.addAll(decoderDao.getAll());

        ((TextView)container.findViewById(R.id.lab_titre)).setText( r(R.string.list_decodeur) +" ("+ decoders.size()+")");

        decoderDao.close();

        //Rafraichir la listView
        MultiRowAdapter adapterDecoders = new MultiRowAdapter(k(), decoders, 2);

        // A new adapter is set on each pass, so the list always shows the freshly loaded decoders.
        listView = h().findViewById(R.id.listDecodeurView);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapterDecoders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        //Elemnts du design
        return inflater.inflate(R.layout.list_decodeurs_fragment, container, false);
    }
}
