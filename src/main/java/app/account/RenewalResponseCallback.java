/*
 * Handles the server reply to a renewal request sent from a SubscriptionFragment. On an "Ok" reply
 * it stores the new order through RenewalDao. It then copies the resulting product and delivery
 * date into the selected client and decoder rows and swaps the container to RenewalListFragment
 * with a pending status string. Other replies and network failures only close the shared progress
 * dialog and show a message. It reads and writes the fragment's subscription, selectedClient and
 * selectedDecoder fields and the static progressDialog and rootView, so these must be set before
 * the call is enqueued.
 */
package app.account;

import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import app.model.Order;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.decoder.ApiResponse;

public final class RenewalResponseCallback implements Callback<ApiResponse>
{
    /**
     * The fragment that sent the request; its fields are both the input to and the output of a
     * successful reply.
     */
    public final SubscriptionFragment fragment;

    public RenewalResponseCallback(final SubscriptionFragment fragmentIn)
    {
        super();
        fragment = fragmentIn;
    }

    @Override
    public final void onFailure(final Call<ApiResponse> call, final Throwable t)
    {
        // A transport failure or an unreadable reply does no database work.
        if (SubscriptionFragment.progressDialog.isShowing())
        {
            SubscriptionFragment.progressDialog.dismiss();
        }
        MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), this.fragment.r(R.string.app_echec_op));
    }

    @Override
    public final void onResponse(final Call<ApiResponse> call, final Response<ApiResponse> response)
    {
        final ApiResponse body;
        Date date;
        // A null body, as Retrofit gives for a non-2xx HTTP status, is handled in the last branch
        // like a failure.
        if (((body = response.body()) != null)) {
            if ((body.getStatus().equals("Ok"))) {
                try {
                    if ((body.getMessage().contains("|"))) {
                        // Keeps the text after the first |, e.g. the message "done|150" stores
                        // "150"; a message without | leaves the previous pendingPoints untouched.
                        RenewalListFragment.pendingPoints = body.getMessage().substring(body.getMessage().indexOf("|") + 1);
                    }
                    this.fragment.subscription.reference = body.getReference();
                    // When the operator derived from the order comment contains the literal tested
                    // here, billed follows gatewayState, otherwise gatewayMode; either way it is
                    // true when that text contains "online".
                    if ((this.fragment.operatorOf(this.fragment.subscription.comment).contains("MTN"))) {
                        this.fragment.subscription.billed = (MainActivity.gatewayState.contains("online"));
                    } else {
                        this.fragment.subscription.billed = (MainActivity.gatewayMode.contains("online"));
                    }
                    try {
                        // A date that fails to parse only shows a toast; deliveryDate keeps its
                        // previous value and the flow continues.
                        this.fragment.subscription.deliveryDate = new SimpleDateFormat("dd/MM/yyyy").parse(body.getDate());
                    } catch (final Exception e) {
                        e.printStackTrace();
                        MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), e.getMessage());
                    }
                    final RenewalDao renewalDao = new RenewalDao(this.fragment.k());
                    renewalDao.open();
                    final List<Order> items = new ArrayList<Order>();
                    // The first active order for this client decides the parent link: it becomes
                    // the parent only if its deliveryDate is now or later. If the client has no
                    // active orders, parent keeps its old value.
                    items.addAll(renewalDao.listByDecoder(this.fragment.subscription.client.getId(), Boolean.TRUE));
                    if (!items.isEmpty()) {
                        date = new Date(System.currentTimeMillis());
                        if ((items.get(0).deliveryDate.getTime() >= date.getTime())) {
                            this.fragment.subscription.parent = items.get(0);
                        } else {
                            this.fragment.subscription.parent = null;
                        }
                    }
                    renewalDao.insert(this.fragment.subscription);
                    // After the insert, the in-memory order is replaced by the first row of
                    // listByEncours(TRUE); its id goes into pendingStatus below, and an empty
                    // result throws into the catch.
                    this.fragment.subscription = (Order) renewalDao.listByEncours(Boolean.TRUE).get(0);
                    renewalDao.close();
                    // The client row is updated only when the order's decoder number matches the
                    // selected client's.
                    if ((this.fragment.subscription.client.getNumber().equals(this.fragment.selectedClient.decoderNumber))) {
                        // Without a parent the order's new product is stored; with a parent, the
                        // client's current bouquet is kept.
                        this.fragment.selectedClient.product = ((this.fragment.subscription.parent == null) ? this.fragment.subscription.product:this.fragment.subscription.client.getBouquet());
                        this.fragment.selectedClient.expiryDate = this.fragment.subscription.deliveryDate;
                        final CompteDao dao2 = new CompteDao(SubscriptionFragment.rootView.getContext());
                        dao2.open();
                        dao2.update(this.fragment.selectedClient);
                        dao2.close();
                    }
                    // The decoder row is updated on every successful pass, using the same product
                    // choice as the client row.
                    this.fragment.selectedDecoder.setBouquet((this.fragment.subscription.parent == null) ? this.fragment.subscription.product:this.fragment.subscription.client.getBouquet());
                    this.fragment.selectedDecoder.setExpiryDate(this.fragment.subscription.deliveryDate);
                    final DecoderDao dao3 = new DecoderDao(SubscriptionFragment.rootView.getContext());
                    dao3.open();
                    dao3.update(this.fragment.selectedDecoder);
                    dao3.close();
                    if (SubscriptionFragment.progressDialog.isShowing()) {
                        SubscriptionFragment.progressDialog.dismiss();
                    }
                } catch (final Exception e2) {
                    // Any error stops here without navigating, and the failure is shown. Database
                    // writes made before the error stay in place.
                    if (SubscriptionFragment.progressDialog.isShowing()) {
                        SubscriptionFragment.progressDialog.dismiss();
                    }
                    e2.printStackTrace();
                    MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), this.fragment.r(R.string.app_echec_op));
                    return;
                }
                // Navigation runs only after all database steps have succeeded; any exception
                // raised here is swallowed.
                try {
                    final RenewalListFragment fragment = new RenewalListFragment();
                    // The list fragment reads this static string, e.g. order id 42 gives "Ok|42".
                    RenewalListFragment.pendingStatus = "Ok|" + this.fragment.subscription.id;
                    final FragmentManager fragmentTransaction = this.fragment.n();
                    final FragmentTransaction fragmentTransactionbegin = fragmentTransaction.beginTransaction();
                    fragmentTransactionbegin.replace(R.id.fragment_container, fragment, "my_fragment");
                    // commitAllowingStateLoss lets the swap go through even if the activity has
                    // already saved its state, which a late reply can run into.
                    fragmentTransactionbegin.commitAllowingStateLoss();
                } catch (final Exception e3) { }
            } else {
                if (SubscriptionFragment.progressDialog.isShowing()) {
                    SubscriptionFragment.progressDialog.dismiss();
                }
                // A reply with any other status shows the server's message in an alert dialog, and
                // nothing is stored.
                final String echec = this.fragment.r(R.string.echec);
                final String value = body.getMessage();
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, SubscriptionFragment.rootView.getContext(), echec, value);
            }
        } else {
            if (SubscriptionFragment.progressDialog.isShowing()) {
                SubscriptionFragment.progressDialog.dismiss();
            }
            MainActivity.showToast(Toast.LENGTH_LONG, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }
}
