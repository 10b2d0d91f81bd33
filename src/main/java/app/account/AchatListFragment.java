/*
 * Lists the locally stored purchase orders and runs a background check that asks the server
 * whether the newest payable order has a pending payment, letting the user withdraw or cancel it.
 * Each onResume rebuilds the screen: it sets the title count, wires the list and buttons to open
 * purchase or contact screens, and sends agency and transaction requests. The check shares static
 * state with WithdrawCallback and AlertDismissListener. processing and withdrawing work as a lock
 * so only one check or withdraw runs at a time, and paths that end a request clear them and call
 * confirmPendingPayment again. refreshAchats supplies the positive achatCount the check needs
 * before it does anything.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapter.MultiRowAdapter;
import app.dao.RenewalDao;
import app.decoder.AgencyItem;
import app.decoder.PaymentApi;
import app.decoder.TransactionItem;
import app.decoder.TransactionList;
import app.model.Order;
import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class AchatListFragment extends BaseFragment {
    /**
     * The first result of the latest payment lookup in confirmPendingPayment; startWithdraw reads
     * its details and matricule, so it has to be set before a withdraw starts.
     */
    public static TransactionItem pendingPayment = null;
    /**
     * Starts at -1, which fails the achatCount > 0 test in confirmPendingPayment, so no check runs
     * until refreshAchats or a check stores the size of the payable list.
     */
    public static int achatCount = -1;
    /**
     * Emptied on each onResume and seeded with one AgencyItem built with the no-argument
     * constructor.
     */
    public static ArrayList achats = new ArrayList();
    /**
     * The row tap and the add button treat a non-empty cart as ready; onResume empties it, so
     * until it is filled again those taps only show a wait toast or an offline alert.
     */
    public static ArrayList cart = new ArrayList();
    // processing: a pending-payment check is running; withdrawing: a withdraw request is running
    public static volatile Boolean processing = Boolean.FALSE;

    /**
     * Shared with WithdrawCallback, which calls isShowing on it without a null check; both
     * confirmation buttons in confirmPendingPayment create it before calling startWithdraw.
     */
    public static ProgressDialog progressDialog = null;
    /**
     * Saved on each onResume; WithdrawCallback uses it to swap in a new list screen after a
     * successful withdraw.
     */
    public static androidx.fragment.app.FragmentManager fragmentManager;
    /**
     * Rebuilt from the local store by refreshAchats and confirmPendingPayment; its last element
     * becomes selectedAchat.
     */
    public static ArrayList payableAchats = new ArrayList();
    /**
     * Holds "Ok|<order id>" after a successful withdraw with withdrawAll true, and
     * AlertDismissListener empties it; onResume only tests whether it contains "Ok".
     */
    public static String resultStatus = "";
    /**
     * The last order of payableAchats; its reference up to the first "|" identifies the payment to
     * look up, and WithdrawCallback puts its id into resultStatus.
     */
    public static Order selectedAchat = null;
    public static volatile Boolean withdrawing = Boolean.FALSE;
    /**
     * The container passed to onCreateView, not the inflated layout; lookups through it find the
     * title and buttons once the fragment's view has been added to that container.
     */
    public static ViewGroup rootGroup;
    public androidx.appcompat.app.AlertDialog dialog;
    public ListView listView;

    @Override
    public final void onStart() {
        super.onStart();
        // onResume's body runs from here and again when the lifecycle calls onResume, so both of
        // its network requests are sent on each pass.
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((mit2.mit2canalp.MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_achat_irb).setChecked(true);
        fragmentManager = n();
        // Both lists start empty on every resume.
        cart.clear();
        achats.clear();
        achats.add(new AgencyItem());
        if (NetworkUtils.isOnline(k())) {
            // Any exception while building or queuing the request is swallowed, so the rest of the
            // screen is still set up.
            try {
                mit2.mit2canalp.MainActivity.apiService.fetchAgencies(HomeFragment.subscriber.decoderNumber, "-", "-", "pointsR", mit2.mit2canalp.MainActivity.language, "-", "-").enqueue(new AgencyListCallback());
            } catch (Exception unused) {
            }
        } else {
            MainActivity.showAlertDialog(R.drawable.ic_apropos, rootGroup.getContext(), "Information", r(R.string.internet_check));
        }
        this.listView = (ListView) h().findViewById(R.id.listAchatView);
        ArrayList arrayList = new ArrayList();
        Boolean bool = Boolean.FALSE;
        RenewalDao compteDao = new RenewalDao(k());
        // The DAO is opened for this one query and closed right after; the rows are copied into a
        // new list that backs the adapter.
        compteDao.open();
        arrayList.addAll(compteDao.listByEncoursSortedById(bool));
        compteDao.close();
        ((TextView) rootGroup.findViewById(R.id.lab_titre)).setText(r(R.string.achats_irb) + " (" + arrayList.size() + ")");
        MultiRowAdapter multiRowAdapter = new MultiRowAdapter(k(), arrayList, 0);
        this.listView.setFastScrollEnabled(true);
        this.listView.setAdapter(multiRowAdapter);
        // A row tap opens PurchaseFragment in "sup" mode with that row's Order, replacing the
        // content container, but only once cart is non-empty.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                if (!AchatListFragment.cart.isEmpty()) {
                    Order order = (Order) AchatListFragment.this.listView.getItemAtPosition(i);
                    PurchaseFragment purchaseFragment = new PurchaseFragment();
                    purchaseFragment.mode = "sup";
                    purchaseFragment.purchase = order;
                    androidx.fragment.app.FragmentManager manager = AchatListFragment.this.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.fragment_container, purchaseFragment, null);
                    transaction.commit();
                } else if (NetworkUtils.isOnline(AchatListFragment.this.k())) {
                    MainActivity.showToast(0, AchatListFragment.this.k(), AchatListFragment.this.r(R.string.app_patienter_irb));
                } else {
                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, AchatListFragment.rootGroup.getContext(), AchatListFragment.this.r(R.string.app_echec_connexion_internet), AchatListFragment.this.r(R.string.internet_check));
                }
            }
        });
        ((Button) rootGroup.findViewById(R.id.btn_apropos_irb)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                IrbContactFragment irbContactFragment = new IrbContactFragment();
                androidx.fragment.app.FragmentManager manager = AchatListFragment.this.getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, irbContactFragment, "my_fragment");
                transaction.commit();
            }
        });
        ((Button) rootGroup.findViewById(R.id.btn_add_achat)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!AchatListFragment.cart.isEmpty()) {
                    PurchaseFragment purchaseFragment = new PurchaseFragment();
                    androidx.fragment.app.FragmentManager manager = AchatListFragment.this.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.fragment_container, purchaseFragment, null);
                    transaction.commit();
                } else if (NetworkUtils.isOnline(AchatListFragment.this.k())) {
                    MainActivity.showToast(0, AchatListFragment.this.k(), AchatListFragment.this.r(R.string.app_patienter_irb));
                } else {
                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, AchatListFragment.rootGroup.getContext(), AchatListFragment.this.r(R.string.app_echec_connexion_internet), AchatListFragment.this.r(R.string.internet_check));
                }
            }
        });
        // Shown only when WithdrawCallback left "Ok" in resultStatus. The dialog field stops a
        // second copy when onResume runs again on this instance, and the dialog cannot be cancelled, so
        // only its button closes it.
        if (resultStatus.contains("Ok") && this.dialog == null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(rootGroup.getContext(), R.style.MyDialogTheme);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.success);
            builder.setMessage(getString(R.string.app_succes_op) + "\n\n" + getString(R.string.app_mit2_merci));
            builder.setTitle(getString(R.string.app_infos));
            builder.setPositiveButton("Ok", new AlertDismissListener());
            this.dialog = builder.create();
            this.dialog.show();
        }
        if (NetworkUtils.isOnline(k())) {
            try {
                // A second request fetches the "listPayCm" transactions for the decoder and hands
                // this fragment to SubscriptionSyncCallback; a failure to queue it is ignored as
                // above.
                mit2.mit2canalp.MainActivity.apiService.getTransactions(HomeFragment.subscriber.decoderNumber, "-", "-", "listPayCm", mit2.mit2canalp.MainActivity.language, "-", "-").enqueue(new SubscriptionSyncCallback(this));
            } catch (Exception unused2) {
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated without attaching it, and the fragment manager adds the returned
        // view to this container.
        rootGroup = viewGroup;
        return layoutInflater.inflate(R.layout.list_achats_fragment, viewGroup, false);
    }

    /**
     * Sends the withdraw request for pendingPayment while withdrawing is held; bool becomes "1"
     * when true and "0" when false, which is how the dialog's yes and cancel choices reach the
     * server. WithdrawCallback releases the flags on a reply; here they are released only offline
     * or on an exception, for example when pendingPayment is null.
     */
    public static void startWithdraw(Context context, Boolean bool) {
        try {
            withdrawing = Boolean.TRUE;
            if (NetworkUtils.isOnline(context)) {
                TransactionItem transactionItem = pendingPayment;
                // Only the text after the first "|" of the details is sent, so "PENDING|A17" sends
                // "A17"; with no "|", indexOf gives -1 and the whole text is sent.
                mit2.mit2canalp.MainActivity.apiService.payDecoderCompact(transactionItem.getDetails().substring(pendingPayment.getDetails().indexOf("|") + 1), transactionItem.getMatricule(), "withdraw", mit2.mit2canalp.MainActivity.language, bool.booleanValue() ? "1" : "0", "-").enqueue(new WithdrawCallback(context, bool));
                return;
            }
            // Offline, the progress dialog is closed, both flags are cleared and a new check
            // starts, which reloads the list and, still offline, releases its lock without a
            // request.
            ProgressDialog progressDialog2 = progressDialog;
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog.dismiss();
            }
            MainActivity.showAlertDialog(R.drawable.ic_apropos, context, "Information", context.getString(R.string.internet_check));
            Boolean bool2 = Boolean.FALSE;
            processing = bool2;
            withdrawing = bool2;
            confirmPendingPayment(context);
        } catch (Exception unused) {
            // Same cleanup as the offline path, without the alert.
            ProgressDialog progressDialog3 = progressDialog;
            if (progressDialog3 != null && progressDialog3.isShowing()) {
                progressDialog.dismiss();
            }
            Boolean bool3 = Boolean.FALSE;
            processing = bool3;
            withdrawing = bool3;
            confirmPendingPayment(context);
        }
    }

    /**
     * Runs only when achatCount is positive and neither flag is set, then takes processing as a
     * lock, reloads payable orders, picks the last one and looks up its payment on a background
     * thread. The lock stays held while a pending payment's dialog is open and its withdraw runs;
     * otherwise the response or failure releases it and calls this method again, which re-reads
     * the list and checks the last order once more.
     */
    public static void confirmPendingPayment(final Context context) {
        try {
            if (achatCount > 0 && !processing.booleanValue() && !withdrawing.booleanValue()) {
                processing = Boolean.TRUE;
                payableAchats = new ArrayList();
                RenewalDao compteDao = new RenewalDao(context);
                compteDao.open();
                ArrayList arrayList = payableAchats;
                Boolean bool = Boolean.FALSE;
                arrayList.addAll(compteDao.listByCharme(bool, bool));
                compteDao.close();
                // With an empty list, achatCount becomes 0 and get(-1) throws, so the catch
                // releases the lock and later calls skip until refreshAchats finds orders; with
                // four orders, get(3) picks the fourth.
                int size = payableAchats.size();
                achatCount = size;
                selectedAchat = (Order) payableAchats.get(size - 1);
                if (NetworkUtils.isOnline(context)) {
                    // The thread only queues the call; Retrofit's enqueue runs it asynchronously
                    // and on Android delivers the callback on the main thread, where the dialog
                    // below is built.
                    new Thread(new Runnable() {
                        public void run() {
                            PaymentApi api = mit2.mit2canalp.MainActivity.apiService;
                            String userId = HomeFragment.subscriber.decoderNumber;
                            String reference = AchatListFragment.selectedAchat.reference;
                            // Only the part of the reference before the first "|" is sent, so
                            // "R55|2" sends "R55"; the reference has to contain a "|".
                            api.getTransactions(userId, "-", reference.substring(0, reference.indexOf("|")), "payment", mit2.mit2canalp.MainActivity.language, "-", "-").enqueue(new retrofit2.Callback<TransactionList>() {
                                @Override
                                public void onResponse(retrofit2.Call<TransactionList> apiCall, retrofit2.Response<TransactionList> apiResponse) {
                                    TransactionList transactionList = apiResponse.body();
                                    // A null body, a state other than "Ok" or an empty result list
                                    // all fall through to releasing the lock.
                                    if (transactionList != null && transactionList.getState().equals("Ok") && !transactionList.getResults().isEmpty()) {
                                        AchatListFragment.pendingPayment = (TransactionItem) transactionList.getResults().get(0);
                                        // Only the first result is examined, and the dialog opens
                                        // only when its details contain "PENDING".
                                        if (AchatListFragment.pendingPayment.getDetails().contains("PENDING")) {
                                            // Ask the user whether to withdraw the pending payment
                                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyDialogTheme);
                                            builder.setTitle(context.getString(R.string.app_confirmation));
                                            builder.setMessage(context.getString(R.string.app_confirmation_irb_retrait));
                                            builder.setIcon(R.drawable.ic_assistance);
                                            // processing is still held here, so no other check
                                            // starts while the user decides.
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(context.getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            // The progress dialog is posted to the main thread,
                                                            // and startWithdraw runs there once it exists.
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                public void run() {
                                                                    AchatListFragment.progressDialog = new ProgressDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.MyDialogTheme));
                                                                    AchatListFragment.progressDialog.setTitle(context.getString(R.string.app_confirmation));
                                                                    AchatListFragment.progressDialog.setMessage(context.getString(R.string.app_patienter));
                                                                    AchatListFragment.progressDialog.show();
                                                                    // The progress dialog is created and shown before
                                                                    // the request is queued, which WithdrawCallback
                                                                    // relies on when it calls isShowing.
                                                                    AchatListFragment.startWithdraw(context, Boolean.TRUE);
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                            });
                                            builder.setNegativeButton(context.getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        public void run() {
                                                            AchatListFragment.progressDialog = new ProgressDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.MyDialogTheme));
                                                            AchatListFragment.progressDialog.setTitle(context.getString(R.string.app_confirmation));
                                                            AchatListFragment.progressDialog.setMessage(context.getString(R.string.app_patienter));
                                                            AchatListFragment.progressDialog.show();
                                                            // Cancel sends the same withdraw request with "0"
                                                            // instead of "1".
                                                            AchatListFragment.startWithdraw(context, Boolean.FALSE);
                                                        }
                                                    });
                                                }
                                            });
                                            builder.show();
                                            // Returning skips the release below, so processing
                                            // stays set until startWithdraw or WithdrawCallback
                                            // clears it.
                                            return;
                                        }
                                    }
                                    // With no pending payment the lock is released and the check
                                    // restarts at once on a freshly read list.
                                    AchatListFragment.processing = Boolean.FALSE;
                                    AchatListFragment.confirmPendingPayment(context);
                                }

                                @Override
                                public void onFailure(retrofit2.Call<TransactionList> apiCall, Throwable th) {
                                    // A failed lookup is handled the same way as a response with
                                    // nothing pending.
                                    AchatListFragment.processing = Boolean.FALSE;
                                    AchatListFragment.confirmPendingPayment(context);
                                }
                            });
                        }
                    }).start();
                } else {
                    // Offline no request goes out, so the lock is released for the next check.
                    processing = Boolean.FALSE;
                }
            }
        } catch (Exception unused) {
            // An empty payable list, for one, ends here: the lock is released for the next check.
            processing = Boolean.FALSE;
        }
    }

    /**
     * Reloads payable orders and records their count in achatCount, which opens the guard in
     * confirmPendingPayment, then starts a check; with no orders achatCount becomes 0 and the
     * check does nothing.
     */
    public static void refreshAchats(Context context) {
        payableAchats = new ArrayList();
        RenewalDao compteDao = new RenewalDao(context);
        compteDao.open();
        ArrayList arrayList = payableAchats;
        Boolean bool = Boolean.FALSE;
        arrayList.addAll(compteDao.listByCharme(bool, bool));
        compteDao.close();
        achatCount = payableAchats.size();
        confirmPendingPayment(context);
    }
}
