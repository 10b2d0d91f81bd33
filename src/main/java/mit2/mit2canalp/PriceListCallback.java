/*
 * Stores the tier table only from a usable reply; any other reply, and any failure, leaves the
 * previous MainActivity.tierTable untouched.
 */
package mit2.mit2canalp;

import app.decoder.TransactionList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reply of the "prix" request sent by MainActivity.fetchPrices: an "Ok" reply carries the decoder
 * kit price tiers ("min_max_price_shipping;...") in msg, which become MainActivity.tierTable.
 */
public final class PriceListCallback implements Callback<TransactionList> {

    @Override
    public void onResponse(Call<TransactionList> call, Response<TransactionList> response) {
        TransactionList list = response.body();
        // Needs a body, a state of exactly "Ok" (case-sensitive) and a msg that is not blank; an
        // "Ok" reply whose msg is "  " is ignored, and the stored value is trimmed.
        if (list != null && "Ok".equals(list.getState()) && list.getMsg() != null && !list.getMsg().trim().isEmpty()) {
            MainActivity.tierTable = list.getMsg().trim();
        }
    }

    @Override
    public void onFailure(Call<TransactionList> call, Throwable t) {
    }
}
