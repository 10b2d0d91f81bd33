/*
 * Runs a two-step asynchronous request for the fragment's selectedRenewal. First it asks
 * apiService for a decoder status. Only if its state is "Ok" does it fetch the returned link,
 * relative to baseUrl, and stream the body into a PDF file before calling the fragment's openPdf.
 * Every exit path dismisses the fragment's progressDialog if it is still showing, then either
 * opens the file or shows a toast. So the fragment's selectedRenewal and progressDialog must be
 * set before run is called. The chosen directory is also written to the static
 * RenewalListFragment.pdfFile.
 */
package app.account;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.dao.CompteDao;
import app.decoder.DecoderStatus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import okhttp3.ResponseBody;

/** Requests the receipt of the selected renewal, downloads it as a PDF and opens it. */
public final class ReceiptRequestTask implements Runnable {
    /**
     * Source of selectedRenewal, progressDialog, container and openPdf, read by both nested
     * callbacks long after run returns.
     */
    public final RenewalListFragment fragment;

    public ReceiptRequestTask(RenewalListFragment renewalListFragment) {
        this.fragment = renewalListFragment;
    }

    @Override
    public final void run() {
        CompteDao compteDao = new CompteDao(this.fragment.getContext());
        compteDao.open();
        new ArrayList().addAll(compteDao.getAll());
        compteDao.close();
        // The first argument is built as client number, language and order time joined by "|",
        // with the time formatted as "dd/MM/yyyy HH:mm:ss SSS" (milliseconds included). The
        // reference and a fixed "-" follow. enqueue returns at once, and the result arrives in the
        // callbacks below.
        MainActivity.apiService.getDecoderStatus(this.fragment.selectedRenewal.client.getNumber() + "|" + MainActivity.language + "|" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(this.fragment.selectedRenewal.orderDate), this.fragment.selectedRenewal.reference, "-").enqueue(new Callback<DecoderStatus>() {
            @Override
            public final void onFailure(Call<DecoderStatus> apiCall, Throwable t) {
                // Transport-level failure. The isShowing check avoids dismissing a dialog that is
                // already closed, and a generic failure toast follows.
                if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                    ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                }
                MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), ReceiptRequestTask.this.fragment.getString(R.string.app_echec_op));
            }

            @Override
            public final void onResponse(Call<DecoderStatus> apiCall, Response<DecoderStatus> apiResponse) {
                DecoderStatus decoderStatus = apiResponse.body();
                // Retrofit gives a null body for a non-2xx response, so a server error is reported
                // like a transport failure.
                if (decoderStatus == null) {
                    if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                        ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                    }
                    MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), ReceiptRequestTask.this.fragment.getString(R.string.app_echec_op));
                } else if (decoderStatus.getState().equals("Ok")) {
                    // The second request downloads the raw bytes at the address built from baseUrl
                    // plus the returned link.
                    MainActivity.apiService.sendBody(MainActivity.baseUrl() + decoderStatus.getLink()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public final void onFailure(Call<ResponseBody> apiCall2, Throwable t) {
                            if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                                ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                            }
                            MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), ReceiptRequestTask.this.fragment.getString(R.string.app_echec_op));
                        }

                        @Override
                        public final void onResponse(Call<ResponseBody> apiCall2, Response<ResponseBody> apiResponse2) {
                            try {
                                // A null download body means the server refused the file; the user
                                // sees the same generic failure toast.
                                if (apiResponse2.body() == null) {
                                    if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                                        ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                                    }
                                    MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), ReceiptRequestTask.this.fragment.getString(R.string.app_echec_op));
                                    return;
                                }
                                // "mounted" is the value of Environment.MEDIA_MOUNTED; without
                                // mounted storage no file is written.
                                if (!Environment.getExternalStorageState().equals("mounted")) {
                                    if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                                        ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                                    }
                                    MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), "No external storage");
                                    return;
                                }
                                // The public DCIM folder is the default target. On API 29 and
                                // above it is replaced by the app-specific external files root
                                // taken from the container's context. The chosen directory stays
                                // in the static field for the fragment.
                                RenewalListFragment.pdfFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                if (Build.VERSION.SDK_INT >= 29) {
                                    RenewalListFragment.pdfFile = ReceiptRequestTask.this.fragment.container.getContext().getExternalFilesDir(null);
                                }
                                // The file name is fixed and the stream opens with append false,
                                // so each download truncates and overwrites the previous receipt.
                                File file = new File(RenewalListFragment.pdfFile, "c_mobile_receipt.pdf");
                                byte[] buffer = new byte[4096];
                                InputStream inputStream = apiResponse2.body().byteStream();
                                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                                // Copies up to 4096 bytes per read until read returns -1 at end of
                                // stream. For example, a 10000-byte body may arrive as 4096, 4096
                                // and 1808 bytes. Only after flushing and closing both streams is
                                // the dialog dismissed and the PDF opened.
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read == -1) {
                                        fileOutputStream.flush();
                                        inputStream.close();
                                        fileOutputStream.close();
                                        if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                                            ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                                        }
                                        ReceiptRequestTask.this.fragment.openPdf(file);
                                        return;
                                    }
                                    fileOutputStream.write(buffer, 0, read);
                                }
                            } catch (Exception e) {
                                // Any exception while resolving the directory or copying ends
                                // here. The dialog is closed and the exception's localized message
                                // is shown as the toast text.
                                if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                                    ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                                }
                                e.printStackTrace();
                                MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    if (ReceiptRequestTask.this.fragment.progressDialog.isShowing()) {
                        ReceiptRequestTask.this.fragment.progressDialog.dismiss();
                    }
                    MainActivity.showToast(1, ReceiptRequestTask.this.fragment.getContext(), ReceiptRequestTask.this.fragment.getString(R.string.app_bill_impossible));
                }
            }
        });
    }
}
