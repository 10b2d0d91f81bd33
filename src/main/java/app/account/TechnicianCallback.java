/*
 * Retrofit callback for DecoderStatus requests that checks a returned body's state and ignores
 * failures.
 */
package app.account;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.decoder.DecoderStatus;

public final class TechnicianCallback implements Callback<DecoderStatus> {
    @Override
    public final void onResponse(Call<DecoderStatus> call, Response<DecoderStatus> response) {
        DecoderStatus res = response.body();
        // Retrofit's body() is null for unsuccessful HTTP replies, and this check skips that case.
        if (res != null) {
            res.getState().equals("Ok");
        }
    }

    @Override
    public final void onFailure(Call<DecoderStatus> call, Throwable error) {
    }
}
