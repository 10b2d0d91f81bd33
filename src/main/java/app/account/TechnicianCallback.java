package app.account;

import app.api.ApiCall;
import app.api.ApiCallback;
import app.api.ApiResponse;
import app.decoder.DecoderStatus;

/**
 * Callback for a DecoderStatus request. A null body is tolerated, and neither outcome changes any
 * state.
 */
public final class TechnicianCallback implements ApiCallback<DecoderStatus> {
    @Override
    public final void onResponse(ApiCall<DecoderStatus> call, ApiResponse<DecoderStatus> response) {
        DecoderStatus res = response.body;
        if (res != null) {
            res.getState().equals("Ok");
        }
    }

    @Override
    public final void onFailure(ApiCall<DecoderStatus> call, Throwable error) {
    }
}
