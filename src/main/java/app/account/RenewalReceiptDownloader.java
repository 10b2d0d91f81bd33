/*
 * First records the first stored account as fragment.selectedClient, then asks the API for a
 * receipt link built from the subscription's client number, language, order date and reference.
 * The link from an "Ok" reply is fetched as a raw body and streamed into c_mobile_receipt.pdf on
 * external storage, and fragment.openReceipt then gets the file. Both requests go through
 * Retrofit's enqueue, so run returns before either reply. The callbacks use the fragment's context
 * and strings and SubscriptionFragment statics, which must still be valid when the replies arrive.
 */
package app.account;

import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.dao.CompteDao;
import app.decoder.DecoderStatus;
import app.model.Subscription;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Fetches a bill for the fragment's subscription, saves it as a PDF and opens it. Every branch
 * that ends the flow dismisses the shared static progress dialog.
 */
public final class RenewalReceiptDownloader implements Runnable {

	/**
	 * Supplies the context, strings, subscription and openReceipt, and is held for the whole
	 * asynchronous flow.
	 */
	public final SubscriptionFragment fragment;
	
	public RenewalReceiptDownloader(SubscriptionFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
    public void run() {
   	 // k() is getContext, so the fragment must still be attached when run starts, or the DAO gets
   	 // a null context.
   	 CompteDao compteDao = new CompteDao(fragment.k());
   	 compteDao.open();
   	 ArrayList<Subscription> clients = new ArrayList<>();
   	 // get(0) below needs at least one stored account; an empty table throws
   	 // IndexOutOfBoundsException before any request is sent.
   	 clients.addAll(compteDao.getAll());
   	 //Set the selected client
   	 fragment.selectedClient = clients.get(0);
   	 //Close the dao
   	 compteDao.close();
   	 
   	// The first argument joins saveid, language and the subscription date with "|". The date keeps
   	// millisecond precision ("dd/MM/yyyy HH:mm:ss SSS"), so changing the pattern changes the value
   	// sent.
   	retrofit2.Call<DecoderStatus> call = MainActivity.apiService.getDecoderStatus(fragment.subscription.client.getNumber()+"|"+MainActivity.language+"|"+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(fragment.subscription.orderDate), fragment.subscription.reference, "-"); 
       // enqueue returns at once, and Retrofit delivers the callbacks on the Android main thread,
       // so the toasts and dialog calls below run there. Every branch calls isShowing on the
       // static SubscriptionFragment.progressDialog, so that dialog must exist before any reply
       // comes back.
       call.enqueue(new retrofit2.Callback<DecoderStatus>() {

           // The isShowing check keeps each branch from dismissing a dialog that is already gone.
           @Override
           public void onFailure(retrofit2.Call<DecoderStatus> call, Throwable t) {
               //Dismiss the dialog
               if (SubscriptionFragment.progressDialog.isShowing()) {
            		SubscriptionFragment.progressDialog.dismiss();
            	}
               // fragment.r is getString, which throws if the fragment is no longer attached when
               // the failure arrives.
               MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), fragment.r(R.string.app_echec_op));
           }

           @Override
           public void onResponse(retrofit2.Call<DecoderStatus> call, retrofit2.Response<DecoderStatus> r) {
               //On success
               if (r.body() != null) {
        	    	   //On success
            	   if (r.body().getState().equals("Ok")) {
            		   // getLink is appended to baseUrl(), so it has to be a path relative to that
            		   // base.
            		   String url = MainActivity.baseUrl() + r.body().getLink();
            		   // sendBody gets the full URL built above; its body is the content that is
            		   // written to disk.
            		   retrofit2.Call<okhttp3.ResponseBody> callPdfFile = MainActivity.apiService.sendBody(url);
            		   //set asynchronous
            		   callPdfFile.enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {

                               @Override
                               public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
                                   //Dismiss the dialog
                                   if (SubscriptionFragment.progressDialog.isShowing()) {
                               		// A network or conversion failure of the second request ends
                               		// here, even though the first reply was "Ok".
                               		SubscriptionFragment.progressDialog.dismiss();
                               	}
                                   MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), fragment.r(R.string.app_echec_op));
                               }

                               @Override
                               public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> res) {
                                   // Any exception while writing the file dismisses the dialog and
                                   // shows that exception's message instead of app_echec_op.
                                   try {
                               		
                               		//On success
                               		if (res.body() != null) {
		                                // Writing goes ahead only when the storage state is
		                                // mounted; read-only or absent storage falls through to
		                                // the "No external storage" toast.
		                                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED
		                                          )) {
		                                	// The default target is the public DCIM directory.
		                                	// From API 29, scoped storage applies, and the
		                                	// app-specific external files directory is used
		                                	// instead.
		                                	SubscriptionFragment.receiptFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);     
		                                	if (Build.VERSION.SDK_INT >= 29) {
		                                		// This context comes from the static
		                                		// SubscriptionFragment.rootView, which must be set.
		                                		// getExternalFilesDir can return null, and File then
		                                		// uses the bare name as a relative path.
		                                		SubscriptionFragment.receiptFile = SubscriptionFragment.rootView.getContext().getExternalFilesDir(null);
		                                	}
		                                	
		                                	// The name is fixed and append is false, so every
		                                	// download overwrites the previous receipt.
		                                	File futureStudioIconFile = new File(SubscriptionFragment.receiptFile, "c_mobile_receipt.pdf");
		                                	
		                                	InputStream inputStream = null;
		                                    OutputStream outputStream = null;

		                                    // Copies in chunks of 4096 bytes until read returns
		                                    // -1, writing only the count actually read in each
		                                    // pass.
		                                    byte[] fileReader = new byte[4096];
		                                    	
		                                        // byteStream reads the body as it arrives, and the
		                                        // loop below consumes all of it.
		                                        inputStream = res.body().byteStream();
		                                        // Opening the stream creates or truncates the file;
		                                        // a missing directory or a refused write throws
		                                        // FileNotFoundException into the catch.
		                                        outputStream = new FileOutputStream(futureStudioIconFile, false);

		                                        while (true) {
		                                            // For example, a 10000-byte body may come in passes
		                                            // of 4096, 4096 and 1808 bytes before -1, though
		                                            // read can return fewer bytes in any pass.
		                                            int read = inputStream.read(fileReader);
		                                            if (read == -1) {
		                                                break;
		                                            }
		                                            
		                                            //Write to the file 
		                                            outputStream.write(fileReader, 0, read);
		                                        }
		                                        //Flush the stream 
		                                        outputStream.flush();
		                                      //close the streams
		                                        inputStream.close();
		                                        // The dialog is dismissed and openReceipt called
		                                        // only after the stream is flushed and closed, so
		                                        // the file is complete when opened.
		                                        outputStream.close();
		                                        //Dismiss the dialog
		                                        if (SubscriptionFragment.progressDialog.isShowing()) {
		                                    		SubscriptionFragment.progressDialog.dismiss();
		                                    	}
		                                        fragment.openReceipt(futureStudioIconFile);
		                                    
		                                }
		                                else {
		                                	//Dismiss the dialog
		                                    if (SubscriptionFragment.progressDialog.isShowing()) {
		                                		// Reached when storage is not mounted, before any
		                                		// file is touched.
		                                		SubscriptionFragment.progressDialog.dismiss();
		                                	}
		                                	// This toast uses literal text rather than a string
		                                	// resource.
		                                	MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), "No external storage");
		                                }
                               			
                               		}
                               		else {
                               			//Dismiss the dialog
                                       if (SubscriptionFragment.progressDialog.isShowing()) {
                                   		// Retrofit gives a null body for a non-2xx status, so such
                                   		// a reply ends here.
                                   		SubscriptionFragment.progressDialog.dismiss();
                                   	}
                               		MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), fragment.r(R.string.app_echec_op));
                               		}
                               	}catch(Exception e) {
                               		//Dismiss the dialog
                                    if (SubscriptionFragment.progressDialog.isShowing()) {
                                		SubscriptionFragment.progressDialog.dismiss();
                                	}
                               		e.printStackTrace();
                               		// The toast shows the exception's own message, so the text
                               		// depends on which step failed.
                               		MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), e.getLocalizedMessage());
                               	}
                               }
                           });
            	   } else {
            		   
            		 //Dismiss the dialog
                       if (SubscriptionFragment.progressDialog.isShowing()) {
                   		SubscriptionFragment.progressDialog.dismiss();
                   	}
                   	// A reply whose state is not "Ok" is the only case that uses
                   	// app_bill_impossible, and no second request is made.
                   	MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), fragment.r(R.string.app_bill_impossible));
            	   }
               }
               else {
           		//Dismiss the dialog
                   if (SubscriptionFragment.progressDialog.isShowing()) {
               		SubscriptionFragment.progressDialog.dismiss();
               	}
           		// An outer reply with no body, such as an HTTP error status, ends here and never
           		// reaches the PDF request.
           		MainActivity.showToast(Toast.LENGTH_LONG, fragment.k(), fragment.r(R.string.app_echec_op));
           	 }
           }
       }); 	    
   	
    }
}
