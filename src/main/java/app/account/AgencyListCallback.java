/*
 * On an "Ok" reply with results, the agency items are merged into AchatListFragment.achats.
 * ArrondissementDao is then opened through AchatListFragment.rootGroup's context, all stored
 * cities are read, and each city that some result names as its arrondissement is kept, in stored
 * order. Both lists are static, so they last across replies and screens, and contains() relies on
 * the items' equals.
 */
package app.account;

import java.util.ArrayList;

import app.dao.ArrondissementDao;
import app.decoder.AgencyItem;
import app.decoder.AgencyList;
import app.model.Category;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reply to the pickup-point request of AchatListFragment: adds the pickup points to
 * AchatListFragment.achats and, after a blank entry, the stored cities that have a pickup point to
 * AchatListFragment.cart. Failures are ignored, so cart stays empty.
 */
public final class AgencyListCallback implements Callback<AgencyList> {

    @Override
    public void onResponse(Call<AgencyList> call, Response<AgencyList> response) {
        AgencyList agencyList = response.body();
        if (agencyList != null && agencyList.getState().equals("Ok") && agencyList.getResults() != null) {
            try {
                // The list screen may ask twice, so an entry already held is not added again.
                for (AgencyItem agency : agencyList.getResults()) {
                    if (!AchatListFragment.achats.contains(agency))
                        AchatListFragment.achats.add(agency);
                }
                // The blank Category is added only when cart is still empty, so it always sits at
                // index 0, ahead of every city added after it.
                if (AchatListFragment.cart.isEmpty())
                    AchatListFragment.cart.add(new Category(null, ""));
                ArrondissementDao arrondissementDao = new ArrondissementDao(AchatListFragment.rootGroup.getContext());
                arrondissementDao.open();
                ArrayList cities = arrondissementDao.getAll();
                arrondissementDao.close();
                for (Object o : cities) {
                    Category city = (Category) o;
                    for (AgencyItem agency : agencyList.getResults()) {
                        // Names are compared ignoring case, so an arrondissement "NORD" matches a
                        // city stored as "Nord". The break stops at the first matching result, so
                        // each city is tested at most once per reply.
                        if (agency.getArrondissement() != null && agency.getArrondissement().equalsIgnoreCase(city.getNomFr())) {
                            if (!AchatListFragment.cart.contains(city))
                                AchatListFragment.cart.add(city);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure part way through, such as a null rootGroup, leaves both lists holding
                // whatever was added before it.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call<AgencyList> call, Throwable t) {
    }
}
