/*
 * Turns a drawer menu tap into a screen change on MainActivity. onMenuItemSelected takes the
 * MainActivity from the NavigationView's listener, switches on the item id and, for most ids,
 * replaces the fragment in R.id.fragment_container. Account-dependent entries open a CompteDao,
 * let i0_2.j(dao) choose between an AccountFragment in "add" mode and the target screen, then
 * close the DAO. The TV and player entries also compare HomeFragment.subscriber.accessEndDate with
 * MainActivity.referenceDate. With a listener registered, every tap ends with the item checked and
 * the drawers closed.
 */
package com.google.android.material.navigation;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.i0_2;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.account.AccountFragment;
import app.account.AboutFragment;
import app.account.AchatListFragment;
import app.account.MobileTvSettingsFragment;
import app.account.AssistanceFragment;
import app.account.BouquetsFragment;
import app.account.DecoderListFragment;
import app.account.HomeFragment;
import app.account.MyCanalFragment;
import app.account.NotificationsFragment;
import app.account.OfferFragment;
import app.account.RenewalListFragment;
import app.account.RemoteControlFragment;
import app.account.SecurityFragment;
import app.account.SubscriptionFragment;
import app.account.TechnicianListFragment;
import app.dao.CompteDao;
import app.model.Subscription;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.MainActivityNavListener;
import mit2.mit2canalp.MobilePlayerActivity;
import mit2.mit2canalp.R;

/**
 * Menu callback for a NavigationView. Each item id maps to one screen in the activity's fragment
 * container, and several screens require a stored account first.
 */
public final class DrawerMenuCallback implements MenuBuilder.Callback {

    /**
     * The view whose listener is consulted on every selection; it is fixed at construction.
     */
    public final NavigationView navigationView;

    /**
     * Keeps only the view reference. The listener and the activity are looked up at each
     * selection, not here.
     */
    public DrawerMenuCallback(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    /**
     * Required by MenuBuilder.Callback. Menu mode changes need no action here.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu) {}

    /**
     * The menu argument is never read. Every decision comes from item.getItemId() and from static
     * state of the account, home and main classes.
     */
    @Override
    public boolean onMenuItemSelected(
            MenuBuilder menu, MenuItem item) {

        // Becomes true only at the end of the listener branch, after the item is checked and the
        // drawers are closed.
        boolean handled = false;
        // The listener is read from the view on every selection, so a listener set after this
        // callback was created still applies.
        NavigationView.OnNavigationItemSelectedListener listener = navigationView.listener;
        // Every route below goes through the activity held by the listener, not through the
        // NavigationView's own context. The container that changes is therefore the one in that
        // listener's MainActivity.
        if (listener != null) {
            // The listener must be a MainActivityNavListener. Any other listener type makes this
            // cast throw ClassCastException, because every screen below goes through its activity.
            MainActivity activity = ((MainActivityNavListener) listener).activity;
            // Each case ends in break, so no case falls into the next. An id without a case skips
            // the switch body and goes straight to checking the item and closing the drawers.
            switch ( item.getItemId() ) {
                // The only entry with no R.id.fragment_container check, so the carousel is shown
                // on any layout.
                case R.id.nav_actualite  :
                    // This shows the carousel without touching the fragment container, so the
                    // current fragment stays in place underneath.
                    activity.showNewsCarousel();
                    break;
                // Home entry. When i0_2.j(dao) returns true it opens the account form, and when it
                // returns false it opens HomeFragment. This is the same screen that the
                // expired-subscription branches further down open with showPayDialog set.
                case R.id.nav_accueil  :
                    // Layouts without R.id.fragment_container skip the screen change entirely. The
                    // item is still checked and the drawer call below still runs.
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        // Every entry that depends on a stored account follows the same order:
                        // hide the carousel, open a DAO, choose between the account form and the
                        // target screen, then close the DAO. The carousel is hidden even when the
                        // target screen is already shown.
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        // No stored account yet: open the account form in add mode
					     if (i0_2.j(dao))  {
                            // Re-selecting the screen already in the container does nothing, so
                            // that fragment keeps its state instead of being recreated.
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
							 AccountFragment fragment = new AccountFragment();
							 // currentAccount is static and shared by all AccountFragment
							 // instances, and this assignment replaces whatever account it
							 // referred to. Thanks to the instanceof check above, an
							 // AccountFragment already on screen keeps its current account.
							 AccountFragment.currentAccount = new Subscription();
							 // formMode is a plain field, not part of the arguments Bundle. A
							 // fragment that the system later recreates from saved state starts
							 // without this value. The same holds for showPayDialog and
							 // showMobileTvDialog further down.
							 fragment.formMode = "add";
					 
								// Every screen gets the activity's launch extras as its arguments.
								// When the launching Intent carried no extras, null is passed and
								// the fragment has no arguments.
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								// replace removes every fragment currently added to
								// R.id.fragment_container, not only the one findFragmentById
								// returned, before it adds the new one.
								FragmentTransaction ft = fm.beginTransaction();
								// Every screen passes the same "my_fragment" tag here. The remote
								// control entry passes null instead.
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								// commit() only schedules the replace on the main thread. Until it
								// runs, findFragmentById still returns the old fragment, so a
								// quick second tap can pass the instanceof check and queue another
								// replace. There is no addToBackStack call, so Back does not step
								// through these screens. commit() throws IllegalStateException
								// once the activity has saved its state.
								ft.commit();
							}
								
                        }
						else {
						   // Reached when i0_2.j(dao) returns false. An existing HomeFragment
						   // stays in place, including one opened with showPayDialog or
						   // showMobileTvDialog set.
						   if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment))  {
								HomeFragment fragment = new HomeFragment();
						 
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
						 
						}
                        // The close sits after both branches, so the DAO is released whichever
                        // screen was chosen. Any return or exception added between open and close
                        // would leave it open.
                        dao.close();
                    }
                    break;
                // Account-gated like the home entry. AchatListFragment is the screen opened when
                // i0_2.j(dao) returns false.
                case R.id.nav_achat_irb:
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        if (i0_2.j(dao))  {

                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        else {
                            // When the target is not shown, it replaces whatever is in the
                            // container, including an AccountFragment left from an earlier tap.
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AchatListFragment))  {
                                AchatListFragment fragment = new AchatListFragment();

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        dao.close();
                    }
                    break;
                // No DAO and no account check. OfferFragment opens whatever i0_2.j would return.
                case R.id.nav_getstarted :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        // findFragmentById returns null for an empty container, and null
                        // instanceof OfferFragment is false. The first tap on an empty container
                        // therefore still commits the screen.
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OfferFragment)) {
                            // Here the carousel is hidden only when the screen actually changes.
                            // Re-selecting the screen already shown leaves the carousel as it is.
                            activity.hideCarousel();
                            OfferFragment fragment = new OfferFragment();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Same shape as the offer entry: no account check. The carousel, fragment and
                // transaction are touched only when MyCanalFragment is not in the container.
                case R.id.nav_mycanal   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyCanalFragment)) {
                            activity.hideCarousel();
                            MyCanalFragment fragment = new MyCanalFragment();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Ungated like the offer entry, with AboutFragment as the target.
                case R.id.nav_apropos   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutFragment)) {
                            activity.hideCarousel();
                            AboutFragment fragment = new AboutFragment();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Ungated, with the same steps as the offer entry and AssistanceFragment as the
                // target.
                case R.id.nav_assistance   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AssistanceFragment)) {
                            activity.hideCarousel();
                            AssistanceFragment fragment = new AssistanceFragment();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Account-gated. SubscriptionFragment is the screen opened when i0_2.j(dao)
                // returns false.
                case R.id.nav_reabonnement   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        // The DAO is opened even when the target screen is already shown, because
                        // the instanceof checks come only after it.
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        if (i0_2.j(dao))  {

                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        else {
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SubscriptionFragment))  {
                                SubscriptionFragment fragment = new SubscriptionFragment();

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        dao.close();
                    }
                    break;
				// Account-gated like the renewal entry above. Its target, when i0_2.j(dao) returns
				// false, is DecoderListFragment.
				case R.id.nav_upgrade   :
					if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
						if (i0_2.j(dao))  {
							if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }
								
						} else {
						    // Once an account exists, the upgrade entry opens the same
						    // DecoderListFragment as the decoder list entry.
						    if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DecoderListFragment))  {
                                DecoderListFragment fragment = new DecoderListFragment();
                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }
						}
                        dao.close();
                    }
					 break;					
			
                case R.id.nav_compte   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        // When any AccountFragment is already in the container, whether from this
                        // entry or from an account-gated one, this case does nothing. The carousel
                        // stays, no DAO is opened and currentAccount keeps its value. An add form
                        // opened by another entry is therefore not switched to "mod" by tapping
                        // here.
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment)) {
                            activity.hideCarousel();
                            AccountFragment fragment = new AccountFragment();
                            // Unlike the other entries, this DAO is opened only when the screen
                            // actually changes. It uses the activity rather than the application
                            // context, and it is closed before the transaction.
                            CompteDao dao = new CompteDao(activity);
                            if (i0_2.j(dao)) {
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";
                            } else {
                                // Only the first stored entry is loaded. It becomes the shared
                                // currentAccount, which the form edits in "mod" mode. This branch
                                // relies on the stored list holding at least one entry whenever
                                // the check above is false.
                                AccountFragment.currentAccount = (Subscription) dao.getAll().get(0);
                                // No copy is made here: currentAccount refers to the very object
                                // that getAll() returned.
                                fragment.formMode = "mod";
                            }
                            dao.close();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Ungated like the offer entry, with BouquetsFragment as the target.
                case R.id.nav_bouquets   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BouquetsFragment)) {
                            activity.hideCarousel();
                            BouquetsFragment fragment = new BouquetsFragment();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Account-gated, with DecoderListFragment as the target. The upgrade entry opens
                // the same class, so tapping this entry after it, or the reverse, leaves the
                // existing DecoderListFragment in place. Only the checked menu item changes.
                case R.id.nav_list_decodeur   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
					     if (i0_2.j(dao))  {
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
							 AccountFragment fragment = new AccountFragment();
							 AccountFragment.currentAccount = new Subscription();
							 fragment.formMode = "add";
					 
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
								
                        }
						else {
						   if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DecoderListFragment))  {
								DecoderListFragment fragment = new DecoderListFragment();
						 
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
						 
						}
                        dao.close();
                    }
                    break;	
				// Account-gated like the home entry. RenewalListFragment is the screen opened when
				// i0_2.j(dao) returns false.
				case R.id.nav_list_reabonnement   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
					     if (i0_2.j(dao))  {
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
							 AccountFragment fragment = new AccountFragment();
							 AccountFragment.currentAccount = new Subscription();
							 fragment.formMode = "add";
					 
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
								
                        }
						else {
						   if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RenewalListFragment))  {
								RenewalListFragment fragment = new RenewalListFragment();
						 
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
						 
						}
                        dao.close();
                    }
                    break;	
				
                // Account-gated, then three outcomes. An expired accessEndDate opens the
                // pay-dialog HomeFragment. A valid one with an empty mobileTvLogin opens
                // MobileTvSettingsFragment, and any other case opens the mobile TV dialog
                // HomeFragment. HomeFragment.subscriber, its accessEndDate,
                // MainActivity.referenceDate and, past the expiry check,
                // MainActivity.mobileTvLogin must be non-null. Otherwise before() or trim() throws
                // NullPointerException while the DAO is still open.
                case R.id.nav_mobile_tv   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        if (i0_2.j(dao))  {

                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        else {
                            // Subscription no longer valid: back to home with the payment dialog
                            if (HomeFragment.subscriber.accessEndDate.before(MainActivity.referenceDate)) {
                                // This HomeFragment is committed without an instanceof guard. It
                                // replaces a HomeFragment already on screen, so the new instance
                                // with showPayDialog set is what the container holds. before() is
                                // strict: a validUntil equal to referenceDate counts as still
                                // valid and falls through to the else branch.
                                HomeFragment fragment = new HomeFragment();
                                // Date.before compares full timestamps, time of day included. For
                                // example, accessEndDate at 09:00 and referenceDate at 12:00 on
                                // the same day give true, so the pay dialog opens even though both
                                // fall on one date.
                                fragment.showPayDialog = true;

                                // The launch extras are attached as for every other screen. The
                                // dialog request itself travels only in the field set above.
                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }
                            else {
                                // Because of trim(), whitespace-only text counts as empty. For
                                // example, "  " opens MobileTvSettingsFragment, while "x" opens
                                // HomeFragment with the mobile TV dialog.
                                if (MainActivity.mobileTvLogin.trim().isEmpty()) {
                                    // Only this branch checks the current fragment. An existing
                                    // MobileTvSettingsFragment is kept, whichever entry opened it.
                                    if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MobileTvSettingsFragment))  {
                                        MobileTvSettingsFragment fragment = new MobileTvSettingsFragment();
                                        fragment.setArguments(activity.getIntent().getExtras());
                                        FragmentManager fm = activity.getSupportFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                        ft.commit();
                                    }
                                }
                                else {
                                    // As in the expired case, this HomeFragment is committed
                                    // without checking the current fragment, so showMobileTvDialog
                                    // always reaches a fresh instance.
                                    HomeFragment fragment = new HomeFragment();
                                    // Only showMobileTvDialog is assigned on this new instance.
                                    // showPayDialog is not set here.
                                    fragment.showMobileTvDialog = true;

                                    fragment.setArguments(activity.getIntent().getExtras());
                                    FragmentManager fm = activity.getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                    ft.commit();
                                }
                            }
                        }
                        // Runs after all three outcomes, including the two that commit a
                        // HomeFragment.
                        dao.close();
                    }
                    break;
                // Account-gated, with the same expiry rule as the mobile TV entry. A valid
                // subscription leads away from the fragment container: MobilePlayerActivity is
                // started and the current fragment stays as it is.
                case R.id.nav_mobile_player   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        if (i0_2.j(dao))  {

                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        else {
                            // This is the same expiry rule as the mobile TV entry. A validUntil
                            // strictly earlier than referenceDate sends the user to HomeFragment
                            // with the payment dialog instead of the player.
                            if (HomeFragment.subscriber.accessEndDate.before(MainActivity.referenceDate)) {
                                // Committed without an instanceof guard, as in the mobile TV
                                // entry's expired branch. A HomeFragment already shown is replaced
                                // by this one, which carries showPayDialog.
                                HomeFragment fragment = new HomeFragment();
                                fragment.showPayDialog = true;

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }
                            else {

                                // This runs before the player activity is started, so it has
                                // already happened even if startActivity throws.
                                android.support.v4.media.a_2.e(activity.navigationView, R.id.nav_mobile_player, true);
                                // Any exception from starting MobilePlayerActivity is dropped. The
                                // menu item is still checked below and the method still returns
                                // true.
                                try {
                                    // An explicit Intent with no extras. Unlike the fragments, the
                                    // player does not receive the activity's launch extras.
                                    Intent intent = new Intent(activity, MobilePlayerActivity.class);
                                    // startActivity returns before the player appears. The code
                                    // after the switch still runs on MainActivity, checking the
                                    // item and closing the drawers behind the new activity.
                                    activity.startActivity(intent);
                                } catch (Exception e) {}
                            }
                        }
                        dao.close();
                    }
                    break;


                case R.id.nav_remote   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        // Ungated. The carousel and transaction run only when
                        // RemoteControlFragment is not already in the container.
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RemoteControlFragment)) {
                            activity.hideCarousel();
                            // The remote control screen is committed differently from the others.
                            // It gets no launch extras as arguments, it passes a null tag instead
                            // of "my_fragment".
                            RemoteControlFragment fragment = new RemoteControlFragment();
                            // With a null tag, findFragmentByTag("my_fragment") finds nothing
                            // while this screen is shown, unlike every other screen here. Without
                            // setArguments, the fragment's getArguments() returns null.
                            FragmentManager sfm = activity.getSupportFragmentManager();
                            FragmentTransaction ssft = sfm.beginTransaction();
                            ssft.replace(R.id.fragment_container, fragment, null);
                            ssft.commit();
                        }
                    }
                    break;
                // Account-gated like the home entry. TechnicianListFragment is the screen opened
                // when i0_2.j(dao) returns false.
                case R.id.nav_technicien   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
					     if (i0_2.j(dao))  {
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
							 AccountFragment fragment = new AccountFragment();
							 AccountFragment.currentAccount = new Subscription();
							 fragment.formMode = "add";
					 
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
								
                        }
						else {
						    if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TechnicianListFragment))  {
								TechnicianListFragment fragment = new TechnicianListFragment();
								fragment.setArguments(activity.getIntent().getExtras());
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fragment_container, fragment, "my_fragment");
								ft.commit();
							}
						 
						}
                        dao.close();
                    }
                    break;
                // Ungated like the offer entry, with SecurityFragment as the target.
                case R.id.nav_politique   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SecurityFragment)) {
                            activity.hideCarousel();
                            SecurityFragment fragment = new SecurityFragment();
                            fragment.setArguments(activity.getIntent().getExtras());
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, fragment, "my_fragment");
                            ft.commit();
                        }
                    }
                    break;
                // Account-gated like the home entry, with NotificationsFragment as the target.
                case R.id.nav_notif   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        if (i0_2.j(dao))  {

                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        else {
                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment))  {
                                NotificationsFragment fragment = new NotificationsFragment();

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        dao.close();
                    }
                    break;
                case R.id.nav_param_tv   :
                    if (activity.findViewById(R.id.fragment_container) != null) {
                        activity.hideCarousel();
                        CompteDao dao = new CompteDao(activity.getApplicationContext());
                        if (i0_2.j(dao))  {

                            if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment))  {
                                AccountFragment fragment = new AccountFragment();
                                AccountFragment.currentAccount = new Subscription();
                                fragment.formMode = "add";

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }

                        }
                        else {
                            // The TV settings entry applies the same expiry rule. With a valid
                            // subscription it always opens MobileTvSettingsFragment, without the login
                            // check used by the mobile TV entry.
                            if (HomeFragment.subscriber.accessEndDate.before(MainActivity.referenceDate)) {
                                // The same unguarded pay-dialog commit as in the mobile TV and
                                // player entries, so an existing HomeFragment is replaced.
                                HomeFragment fragment = new HomeFragment();
                                fragment.showPayDialog = true;

                                fragment.setArguments(activity.getIntent().getExtras());
                                FragmentManager fm = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                ft.commit();
                            }
                            else {

                                // The mobile TV entry can open the same class. Moving between the
                                // two entries therefore leaves an existing
                                // MobileTvSettingsFragment in place.
                                if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MobileTvSettingsFragment)) {
                                    MobileTvSettingsFragment fragment = new MobileTvSettingsFragment();

                                    fragment.setArguments(activity.getIntent().getExtras());
                                    FragmentManager fm = activity.getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                    ft.commit();
                                }
                            }
                        }
                        dao.close();
                    }
                    break;

            }
            // This is reached for every id, including ids that no case matches. So once a listener
            // is set, any item of this menu is checked and reported as handled.
            item.setChecked(true);
            // closeDrawers closes every drawer of the activity's DrawerLayout, not only the one
            // holding this NavigationView. Any fragment transaction from the case is still pending
            // at this point.
            activity.drawerLayout.closeDrawers();
            // Reports the selection as consumed, whatever the matching case did or skipped.
            handled = true;
        }
        // The result is false only when no listener is registered. In that case the item is
        // neither checked nor acted on.
        return handled;
    }
}
