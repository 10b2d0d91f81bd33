/*
 * Fetches a purchase receipt as a PDF and opens it. run() asks the API to generate a receipt for
 * the subscriber's decoder number and the purchase reference. On an "Ok" reply, a second request
 * downloads the returned link, and the body is streamed into a fixed file that is handed to
 * fragment.openPdf. Both callbacks share fragment.progressDialog and the static
 * PurchaseFragment.downloadDirectory. Every path that does not open the PDF dismisses the dialog
 * and shows a toast.
 */
package app.account;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * A Runnable bound to one PurchaseFragment; run() only enqueues the first request, and all later
 * work happens in the nested Retrofit callbacks.
 */
public final class ReceiptDownloader implements Runnable {

    public final PurchaseFragment fragment;

    @Override
    public final void run() {
        app.dao.CompteDao dao = new app.dao.CompteDao(fragment.getContext());
        dao.open();
        ArrayList<Object> pendingPaymentsList = new ArrayList<>();
        pendingPaymentsList.addAll(dao.getAll());
        dao.close();
        // The decoder number comes from the static HomeFragment.subscriber, so that field must
        // already be set when run() is called.
        String idmotdefiltrage = HomeFragment.subscriber.decoderNumber,
                selectedPayService;

        String selectedMode;
        selectedMode = "print";

        selectedPayService = fragment.purchase.reference;
        // Keeps the reference only up to its first "|", e.g. "ABC|123" becomes "ABC"; a reference
        // without "|" makes indexOf return -1, so substring throws StringIndexOutOfBoundsException
        // out of run().
        selectedPayService = selectedPayService.substring(0, selectedPayService.indexOf("|"));

        // The second, sixth and seventh arguments are sent as the literal "-", and the mode is
        // always "print".
        MainActivity.apiService.generateReceipt(idmotdefiltrage, "-", selectedPayService, selectedMode, MainActivity.language, "-", "-").enqueue(new retrofit2.Callback<app.decoder.PaymentResponse>() {
            @Override
            public final void onResponse(retrofit2.Call<app.decoder.PaymentResponse> call, retrofit2.Response<app.decoder.PaymentResponse> response) {
                Context context;
                int objetMessage;
                app.decoder.PaymentResponse body = response.body();
                if (body != null) {
                    // The state must equal "Ok" exactly, case included; any other state falls
                    // through to the app_bill_impossible toast.
                    if (body.getState().equals("Ok")) {
                        // The link in the reply is relative, so it is appended to
                        // MainActivity.baseUrl() to form the download URL.
                        MainActivity.apiService.sendBody(MainActivity.baseUrl() + body.getLink()).enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                            @Override
                            public final void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                                try {
                                    Context context;
                                    String message;
                                    if (response.body() != null) {
                                        // Compares against the "mounted" state string; any other
                                        // state ends in the "No external storage" toast.
                                        if (Environment.getExternalStorageState().equals("mounted")) {
                                            PurchaseFragment.downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                            // On Android 10 (API 29) and later, the public DCIM
                                            // folder chosen above is replaced by the app-specific
                                            // external files directory.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                PurchaseFragment.downloadDirectory = PurchaseFragment.rootView.getContext().getExternalFilesDir(null);
                                            }

                                            // The name is fixed and the stream opens with append
                                            // false, so each download overwrites the previous
                                            // receipt.
                                            File file = new File(PurchaseFragment.downloadDirectory, "achat_irb_receipt.pdf");
                                            byte[] fileReader = new byte[4096];
                                            InputStream inputStream;
                                            OutputStream outputStream;
                                            inputStream = response.body().byteStream();
                                            outputStream = new FileOutputStream(file, false);
                                            int read;

                                            // read returns -1 at end of stream, and only the bytes
                                            // actually read are written; e.g. a 10000-byte body is
                                            // written as 4096, 4096, then 1808 bytes.
                                            while ((read = inputStream.read(fileReader)) != -1) {
                                                outputStream.write(fileReader, 0, read);
                                            }

                                            outputStream.flush();
                                            inputStream.close();
                                            outputStream.close();
                                            // The dialog is dismissed before the viewer opens, and
                                            // the return skips the shared toast below.
                                            if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                                            fragment.openPdf(file);
                                            return;
                                        }
                                        if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                                        context = fragment.k();
                                        message = "No external storage";
                                    } else {
                                        if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                                        context = fragment.k();
                                        message = fragment.r(R.string.app_echec_op);
                                    }
                                    // Shared by the unmounted-storage and empty-body branches,
                                    // each of which has set context and message.
                                    MainActivity.showToast(1, context, message);
                                } catch (Exception e) {
                                    // I/O and other runtime errors during the copy end here; the
                                    // toast shows the exception's localized message.
                                    if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                                    e.printStackTrace();
                                    MainActivity.showToast(1, fragment.k(), e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public final void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
                                if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                                MainActivity.showToast(1, fragment.k(), fragment.r(R.string.app_echec_op));
                            }
                        });
                        // The inner callback now owns the outcome, so this return skips the toast
                        // at the end of this method.
                        return;
                    } else {
                        if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                        context = fragment.k();
                        objetMessage = R.string.app_bill_impossible;
                    }
                } else {
                    if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                    context = fragment.k();
                    objetMessage = R.string.app_echec_op;
                }
                // Reached for a non-"Ok" state or a null body; each branch has already dismissed
                // the dialog and chosen the string resource.
                MainActivity.showToast(1, context, fragment.r(objetMessage));
            }

            @Override
            public final void onFailure(retrofit2.Call<app.decoder.PaymentResponse> call, Throwable t) {
                // Network or conversion failure of the generate request dismisses the dialog and
                // reports the generic failure.
                if (fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
                MainActivity.showToast(1, fragment.k(), fragment.r(R.string.app_echec_op));
            }
        });
    }

    public ReceiptDownloader(PurchaseFragment purchaseFragment) {
        fragment = purchaseFragment;
    }

}
