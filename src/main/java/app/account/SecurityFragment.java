/*
 * Shows a security-policy screen with two contact numbers. onCreateView inflates the layout and
 * keeps the container, and onResume (also run from onStart) highlights the policy menu item, picks
 * the primary and secondary numbers from MainActivity.accountId and MainActivity.deviceId
 * according to ledEnabled and irEnabled, and wires two buttons. The primary button asks the user
 * to choose between a phone call and a WhatsApp chat, while the secondary button opens the dialer
 * directly. Numbers are stored as local digits, and 237 is added for display, dialing and the chat
 * link.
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

public class SecurityFragment extends BaseFragment {

	/**
	 * Local digits only; reset on every onResume and read by the listeners when tapped.
	 */
	public String phoneNumber = "";
	public String secondPhoneNumber = "";
	public Button contactButton, secondContactButton;
	//Container such as the Main layout
	public ViewGroup container;
	public static final int NO_FLAGS = 0;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// onResume looks up the buttons through this container, not through the returned view, so
		// it must be non-null when onResume runs.
		this.container = container;
		View view = inflater.inflate(R.layout.securite_fragment, container, false);
		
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
		
		android.support.v4.media.a_2.e(((MainActivity)h()).navigationView, R.id.nav_politique, true);
		
		contactButton = (Button) container.findViewById(R.id.contact_number_sec);
		
		//Set the phone number for separate methods
				if (MainActivity.ledEnabled || !MainActivity.irEnabled) {
					phoneNumber = MainActivity.accountId;
					secondPhoneNumber = MainActivity.deviceId;
				}
				else {
					phoneNumber = MainActivity.deviceId;
					secondPhoneNumber = MainActivity.accountId;
				}
				
				// The suffix goes in before formatting and so ends up after the last digit group:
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
				        	   // ACTION_DIAL only fills in the dialer; Uri.encode escapes the plus
				        	   // sign for the tel: URI.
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
						   	     // The standard package is tried first, then the business one;
						   	     // each missing package throws NameNotFoundException, and
						   	     // packageName stays empty if both are absent.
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
					        	            // Country code without a plus, plus a greeting from
					        	            // resources encoded as UTF-8; the checked encoding
					        	            // exception is caught below along with any other
					        	            // failure, which is only printed.
					        	            String url = "https://api.whatsapp.com/send?phone=237"+phoneNumber + "&text=" + URLEncoder.encode(r(R.string.app_greet_tostartconverse), "UTF-8");
					        	            intent.setPackage(packageName);
					        	            intent.setData(Uri.parse(url));
					        	            // Nothing happens if no activity in the chosen package
					        	            // accepts the link.
					        	            if (intent.resolveActivity(packageManager) != null) {
					        	                S(intent);
					        	            }
					        	        } catch (Exception e){
					        	            e.printStackTrace();           
					        	        }
					        	   }
					        	   else {
					        		   // When neither package is installed, a toast asks the user
					        		   // to install WhatsApp and the store page of the standard
					        		   // package opens.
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
				
				secondContactButton = (Button) container.findViewById(R.id.contact_number_sec_2);
				secondContactButton.setText(formatPhoneNumber(secondPhoneNumber));
				secondContactButton.setOnClickListener(new View.OnClickListener() {

					@Override
		            public void onClick(View v) {
				        	   Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+Uri.encode("+237"+secondPhoneNumber)));
				        	   S(intent);
				            }

				    		});
	}
	
	/**
	 * Groups local digits 3-2-2-rest after "+237 "; fewer than 7 characters makes substring throw
	 * StringIndexOutOfBoundsException. Example: "699123456" gives "+237 699 12 34 56".
	 */
	public final String formatPhoneNumber(String phoneNumber) {
		return "+237 "+phoneNumber.substring(0, 3)+" "+phoneNumber.substring(3, 5)+" "+phoneNumber.substring(5, 7)+" "+phoneNumber.substring(7);  
	}
	
	
}
