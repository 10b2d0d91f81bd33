/*
 * Lists the subscription bouquets stored in the local database and routes to each bouquet's detail
 * screen. onResume (also triggered from onStart) opens a BouquetDao, copies all products, closes
 * it, and turns each product's name and price into a button label kept in static fields. It then
 * binds six bouquet buttons and a back button. Each bouquet button replaces the content of
 * fragment_container with a new detail fragment and passes selectedBouquet as its decoder when
 * that has an id. The back button leads either to the account form in add mode or to the
 * subscription list, depending on a check run on a CompteDao.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.model.Customer;
import app.model.Product;
import app.model.Subscription;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class BouquetsFragment extends BaseFragment {

	public Button tcpButton, evsPButton, acsPButton, essentialPButton, 
					evsButton, acsButton;
	public Button backButton;  
	//Container such as the Main layout
	public ViewGroup container;
	/**
	 * Static, so labels outlive a single instance: a label whose product is missing from the
	 * current list keeps the text from an earlier pass, or stays null if no pass ever set it.
	 */
	public static String allLabel, 
	essentialLabel,
	evsLabel,
	evsPlusLabel,
	acsPlusLabel,
	acsLabel;
	/**
	 * Not assigned within this class; every navigation listener below reads it and skips it when
	 * it is null.
	 */
	public Customer selectedBouquet;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.container = container;
		View view = inflater.inflate(R.layout.bouquets_canalp, container, false);
		
		return view;
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		onResume();
		
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// The DAO stays open only for the copy and is closed right away, so the loop below works
		// on an in-memory list.
		BouquetDao bouquetDao = new BouquetDao(container.getContext());
		ArrayList<Product> bouquetList = new ArrayList<>();		
		bouquetDao.open();
		bouquetList.addAll(bouquetDao.getAll());
	   	bouquetDao.close();
	    // Build the button label of each bouquet from its name and price
		for (Product pdt : bouquetList) {
			if (pdt.getName().contains("Tout")) {
				allLabel = pdt.getName()+ " (XAF "+pdt.getPrice()+")";
			}
			else if (pdt.getName().contains("sion+")) {
				evsPlusLabel = pdt.getName()+ " (XAF "+pdt.getPrice()+")";
			}
			else if (pdt.getName().contains("sion")) {
				evsLabel = pdt.getName()+ " (XAF "+pdt.getPrice()+")";
			}
			else if (pdt.getName().contains("cess+")) {
				acsPlusLabel = pdt.getName()+ " (XAF "+pdt.getPrice()+")";
			}
			else if (pdt.getName().contains("cess")) {
				acsLabel = pdt.getName()+ " (XAF "+pdt.getPrice()+")";
			}
			else if (pdt.getName().contains("entiel")) {
				essentialLabel = pdt.getName()+ " (XAF "+pdt.getPrice()+")";
			}
				
		}
		
		android.support.v4.media.a_2.e(((MainActivity)h()).navigationView, R.id.nav_bouquets, true);
		
		tcpButton = (Button) container.findViewById(R.id.tcp);
		tcpButton.setText(allLabel);
		evsPButton = (Button) container.findViewById(R.id.evs_p);
		evsPButton.setText(evsPlusLabel);
		acsPButton = (Button) container.findViewById(R.id.acs_p);
		acsPButton.setText(acsPlusLabel);
		essentialPButton = (Button) container.findViewById(R.id.estl_p);
		essentialPButton.setText(essentialLabel);
		evsButton = (Button) container.findViewById(R.id.evs);
		evsButton.setText(evsLabel);
		acsButton = (Button) container.findViewById(R.id.acs);
		acsButton.setText(acsLabel);
		backButton = (Button) container.findViewById(R.id.retour_bcp);
		// Every bouquet listener follows the same pattern: create a new detail fragment, copy
		// selectedBouquet into its decoder field only when both it and its id are non-null, then
		// replace the fragment_container content under the tag "my_fragment".
		tcpButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
				ToutCanalFragment toutCanalFragment = new ToutCanalFragment();
				if (selectedBouquet != null) {
					if (selectedBouquet.getId() != null)
						toutCanalFragment.decoder = selectedBouquet;
				}
                //transaction
                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
                // replace removes whatever fragment the container holds, this one included, and no
                // back-stack entry is added.
                fragmentTransaction.replace(R.id.fragment_container, toutCanalFragment, "my_fragment");
                //commit
                fragmentTransaction.commit();

            }

		});
		evsPButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
					EvasionPremiumFragment evasionPremiumFragment = new EvasionPremiumFragment();
					if (selectedBouquet != null) {
						if (selectedBouquet.getId() != null)
							evasionPremiumFragment.decoder = selectedBouquet;
					}
	                //transaction
	                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
	                androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
	                // Same replacement and tag as the other bouquet buttons, so every detail
	                // screen takes this one's place in the container.
	                fragmentTransaction.replace(R.id.fragment_container, evasionPremiumFragment, "my_fragment");
	                //commit
	                fragmentTransaction.commit();
					
            }

		});
		
		acsPButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
					AccessPremiumFragment accessPremiumFragment = new AccessPremiumFragment();
					if (selectedBouquet != null) {
						if (selectedBouquet.getId() != null)
							accessPremiumFragment.decoder = selectedBouquet;
					}
	                //transaction
	                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
	                androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
	                fragmentTransaction.replace(R.id.fragment_container, accessPremiumFragment, "my_fragment");
	                //commit
	                fragmentTransaction.commit();
					
            }

		});
		
		essentialPButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
					EssentielFragment essentielFragment = new EssentielFragment();
					if (selectedBouquet != null) {
						if (selectedBouquet.getId() != null)
							essentielFragment.decoder = selectedBouquet;
					}
	                //transaction
	                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
	                androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
	                fragmentTransaction.replace(R.id.fragment_container, essentielFragment, "my_fragment");
	                //commit
	                fragmentTransaction.commit();
					
            }

		});
		
		evsButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
					EvasionFragment evasionFragment = new EvasionFragment();
					if (selectedBouquet != null) {
						if (selectedBouquet.getId() != null)
							evasionFragment.decoder = selectedBouquet;
					}
	                //transaction
	                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
	                androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
	                // The detail fragment is built fresh on each click, so nothing set on an
	                // earlier instance carries over apart from decoder.
	                fragmentTransaction.replace(R.id.fragment_container, evasionFragment, "my_fragment");
	                //commit
	                fragmentTransaction.commit();
                	                
            }

		});
		
		acsButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
					AccessFragment accessFragment = new AccessFragment();
					if (selectedBouquet != null) {
						if (selectedBouquet.getId() != null)
							accessFragment.decoder = selectedBouquet;
					}
	                //transaction
	                androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
	                androidx.fragment.app.FragmentTransaction fragmentTransaction = manager.beginTransaction();
	                fragmentTransaction.replace(R.id.fragment_container, accessFragment, "my_fragment");
	                //commit
	                fragmentTransaction.commit();
                	
            }

		});
		
		
		backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                
                CompteDao dao = new CompteDao(k());
                androidx.fragment.app.FragmentTransaction fragmentTransaction;
                // The outcome of this check picks where Back leads: the first branch opens
                // AccountFragment to create an account, the second opens SubscriptionFragment.
                if (androidx.appcompat.widget.i0_2.j(dao)) {
                    getParentFragmentManager().findFragmentById(R.id.fragment_container);
                    //On empty database
                    AccountFragment accountFragment = new AccountFragment();
                    accountFragment.formMode = "add";
                    // currentAccount is static on AccountFragment, so this replaces any account an
                    // earlier screen left there with a blank Subscription for the add form.
                    AccountFragment.currentAccount = new Subscription();
                    androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                    fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, accountFragment, "my_fragment");
                } else {
                    //On not empty
                    SubscriptionFragment fragment = new SubscriptionFragment();
                    // Unlike the bouquet buttons, this checks only selectedBouquet for null and
                    // not its id.
                    if (selectedBouquet != null) {
                        //Set the selected decoder
                        fragment.setSelectedDecoder(selectedBouquet);
                    }
                    androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
                    fragmentTransaction = manager.beginTransaction();
                    // Added with no tag, unlike the detail screens, which use "my_fragment".
                    fragmentTransaction.replace(R.id.fragment_container, fragment, null);
                }

                //commit
                fragmentTransaction.commit();
                // Closed after commit is called; commit only schedules the transaction, so the new
                // fragment has not run yet at this point.
                dao.close();
            }

		});
		
	}
}
