/*
 * Shows a help screen with two support phone numbers. onCreateView inflates the layout and keeps
 * the container, and onResume (also called from onStart) highlights the assistance menu item,
 * picks which of MainActivity.accountId and MainActivity.deviceId is primary from the ledEnabled
 * and irEnabled flags, and wires both buttons. The primary button opens a dialog that offers
 * either a phone call or a WhatsApp chat, while the secondary button goes straight to the dialer.
 * Numbers are kept as local digits, and the code adds country code 237 when it displays them,
 * dials them or builds the chat link.
 */
package app.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.net.URLEncoder;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class AssistanceFragment extends BaseFragment {
	
	/**
	 * Primary number, local digits only; onResume reassigns it each time, and the click listeners
	 * read the field when tapped, so they use the latest choice.
	 */
	public String phoneNumber = "";
	public String secondPhoneNumber = "";
	public Button contactButton, secondContactButton;
	//Container such as the Main layout
	public ViewGroup container;
	public static final int NO_FLAGS = 0;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept because onResume finds the buttons through this container rather than through the
		// returned view, so it must be non-null by then.
		this.container = container;
		View view = inflater.inflate(R.layout.assistance_fragment, container, false);
		
		return view;
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		onResume();
		
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		android.support.v4.media.a_2.e(((MainActivity)h()).navigationView, R.id.nav_assistance, true);
		
		contactButton = (Button) container.findViewById(R.id.contact_number_help);
		
		//Set the phone number for separate methods
		if (MainActivity.ledEnabled || !MainActivity.irEnabled) {
			phoneNumber = MainActivity.accountId;
			secondPhoneNumber = MainActivity.deviceId;
		}
		else {
			phoneNumber = MainActivity.deviceId;
			secondPhoneNumber = MainActivity.accountId;
		}
		
		// The suffix is added before formatting, so it ends up after the last digit group, e.g.
		// "699123456 (WhatsApp)" becomes "+237 699 12 34 56 (WhatsApp)".
		contactButton.setText(formatPhoneNumber(phoneNumber+" (WhatsApp)"));
		contactButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);
				builder.setTitle(getString(R.string.app_choix));
				builder.setIcon(R.drawable.ic_assistance);
				builder.setMessage(getString(R.string.app_choix_message));
				builder.setCancelable(true);
		        builder.setPositiveButton(getString(R.string.app_appel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // ACTION_DIAL only pre-fills the dialer without placing the call;
		        	   // Uri.encode escapes the leading plus so it survives inside the tel: URI.
		        	   Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+Uri.encode("+237"+phoneNumber)));
		        	   S(intent);
		           }
		       });
		        builder.setNegativeButton(getString(R.string.app_whatsapp), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   String packageName = ""; 
			        	   PackageManager pm = h().getPackageManager();
					  	     String standardWhatsapp = "com.whatsapp";
					  	     String businessWhatsapp = "com.whatsapp.w4b";
				   	     // Prefers the standard WhatsApp package and falls back to the business
				   	     // one; getPackageInfo throws NameNotFoundException for an absent package,
				   	     // which is how each check fails, leaving packageName empty when neither
				   	     // is installed.
				   	     try {
				   	            pm.getPackageInfo(standardWhatsapp, PackageManager.GET_ACTIVITIES);
				   	            packageName = standardWhatsapp;
				   	     } catch (PackageManager.NameNotFoundException e) {
				   	    	 try {
				   	            pm.getPackageInfo(businessWhatsapp, PackageManager.GET_ACTIVITIES);
					   	        packageName = businessWhatsapp;
				   	    	 }catch (PackageManager.NameNotFoundException ex) {
				   	    		packageName = ""; 
				   	    	 }
				   	     	}
			        	   //Si pas vide
			        	   if (!packageName.isEmpty()) {
			        		   PackageManager packageManager = h().getPackageManager();
			        		   Intent intent = new Intent(Intent.ACTION_VIEW);
			                    
			        		   try{
			        	            // The chat link carries the country code without a plus and a
			        	            // greeting from resources, URL-encoded as UTF-8; that
			        	            // encoding's checked exception is one reason this block sits
			        	            // in a try.
			        	            String url = "https://api.whatsapp.com/send?phone=237"+phoneNumber + "&text=" + URLEncoder.encode(r(R.string.app_greet_tostartconverse), "UTF-8");
			        	            intent.setPackage(packageName);
			        	            intent.setData(Uri.parse(url));
			        	            // Starts the chat only if some activity in the chosen package
			        	            // accepts the link; otherwise the tap does nothing visible.
			        	            if (intent.resolveActivity(packageManager) != null) {
			        	                S(intent);
			        	            }
			        	        } catch (Exception e){
			        	            e.printStackTrace();           
			        	        }
			        	   }
			        	   else {
			        		   // With neither package found, a toast asks the user to install
			        		   // WhatsApp and the store page of the standard package opens.
			        		   Uri uri = Uri.parse("market://details?id=" + "com.whatsapp");
			        		   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        		   MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_installer_whatsapp));
			        		   S(intent);
			        	   }
			           }
		       });
		       builder.show();
            }

		});
		
		secondContactButton = (Button) container.findViewById(R.id.contact_number_help_2);
		secondContactButton.setText(formatPhoneNumber(secondPhoneNumber));
		secondContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
	        	   // The second number offers only a call, so no dialog is shown.
	        	   Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+Uri.encode("+237"+secondPhoneNumber)));
	        	   S(intent);
	            }

	    		});
	}
		
		/**
		 * Splits the local digits 3-2-2-rest after the +237 prefix; the input needs at least 7
		 * characters, or substring throws StringIndexOutOfBoundsException. Example: "699123456"
		 * gives "+237 699 12 34 56".
		 */
		public final String formatPhoneNumber(String phoneNumber) {
			return "+237 "+phoneNumber.substring(0, 3)+" "+phoneNumber.substring(3, 5)+" "+phoneNumber.substring(5, 7)+" "+phoneNumber.substring(7);  
		}

}
