/*
 * Shows the app name and two support phone numbers, each on a button, and turns clicks on those
 * buttons into dialer or WhatsApp intents. onCreateView stores the parent container and inflates
 * the layout. onResume, which onStart also runs, finds the views through that container and sets
 * their text and listeners. Both numbers are picked from static MainActivity fields on each resume
 * and kept in fields, so a click uses the values from the latest resume.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class AboutFragment extends BaseFragment
{
  public static final int DEFAULT_FLAG = 0;

  public ViewGroup container;
  public Button contactButton;
  public Button contactButtonAlt;
  /**
   * Filled on each resume; the click handlers read these fields when the click happens, not when
   * the listener is created.
   */
  public String mobileNumber = "", alternateNumber = "";

  public AboutFragment() { }

  @Override
  public final void onStart()
  {
    super.onStart();
    // Runs the resume setup here as well; the framework calls onResume afterwards too, so the
    // setup only sets texts and replaces listeners and can safely repeat.
    onResume();
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    // Views are looked up through the parent container saved in onCreateView, which holds the
    // inflated layout once the fragment view is attached.
    TextView textView = (TextView)container.findViewById(R.id.text0);
    String textContent = r(R.string.app_name) + " V20.1";
    textView.setText(textContent);

    contactButton = (Button)container.findViewById(R.id.contact_number_about);
    // accountId is the main number unless irEnabled is true and ledEnabled is false; in that case
    // deviceId and accountId swap roles.
    if (MainActivity.ledEnabled || !MainActivity.irEnabled)
    {
      mobileNumber = MainActivity.accountId;
      alternateNumber = MainActivity.deviceId;
    }
    else
    {
      mobileNumber = MainActivity.deviceId;
      alternateNumber = MainActivity.accountId;
    }
    // The suffix passes through formatPhoneNumber and lands after the last group, e.g. "123456789
    // (WhatsApp)" becomes "+237 123 45 67 89 (WhatsApp)".
    contactButton.setText(formatPhoneNumber(mobileNumber + " (WhatsApp)"));

    contactButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The dialog offers two routes to the main number: the positive button opens the dialer
        // and the negative button opens a WhatsApp chat.
        AlertDialog.Builder builder = new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);
        builder.setTitle(getString(R.string.app_choix));
        builder.setIcon(R.drawable.ic_assistance);
        builder.setMessage(getString(R.string.app_choix_message));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.app_appel), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // The number is encoded so the leading + is escaped inside the URI; ACTION_DIAL only
            // fills in the number and does not place the call.
            String uri = "tel:" + Uri.encode("+237" + mobileNumber);
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(uri));
            S(intent);
          }
        });
        builder.setNegativeButton(getString(R.string.app_whatsapp), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Probes the standard package first, then the business variant; an empty name
            // afterwards means neither is installed.
            String whatsapp_binary_name = "com.whatsapp";
            PackageManager pm = h().getPackageManager();

            try
            {
              pm.getPackageInfo(whatsapp_binary_name, PackageManager.GET_ACTIVITIES);
            }
            catch (PackageManager.NameNotFoundException e)
            {
              whatsapp_binary_name = "com.whatsapp.w4b";

              try
              {
                pm.getPackageInfo(whatsapp_binary_name, PackageManager.GET_ACTIVITIES);
              }
              catch (PackageManager.NameNotFoundException ex)
              {
                whatsapp_binary_name = "";
              }
            }

            if (!whatsapp_binary_name.isEmpty())
            {
              PackageManager packageManager  = h().getPackageManager();
              Intent i = new Intent(Intent.ACTION_VIEW);
              try
              {
                // The chat link carries the number without a +, and the greeting is URL-encoded as
                // UTF-8; that call declares a checked exception, which the catch below absorbs.
                String url = "https://api.whatsapp.com/send?phone=" + "237" + mobileNumber + "&text=" + URLEncoder.encode(r(R.string.app_greet_tostartconverse), "UTF-8");
                i.setPackage(whatsapp_binary_name);
                i.setData(Uri.parse(url));
                // If no installed activity accepts the link, the click does nothing visible.
                if (i.resolveActivity(packageManager) != null)
                  S(i);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            else
            {
              // With neither variant installed, a toast explains the situation and the store page
              // of the standard package opens.
              Uri uri = Uri.parse("market://details?id=com.whatsapp");
              Intent goToPlaystore = new Intent(Intent.ACTION_VIEW, uri);
              MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_installer_whatsapp));
              S(goToPlaystore);
            }
          }
        });
        builder.show();
      }
    });

    contactButtonAlt = (Button)container.findViewById(R.id.contact_number_about_2);

    // The alternate number has no suffix, so it is formatted as plain digit groups.
    contactButtonAlt.setText(formatPhoneNumber(alternateNumber));
    contactButtonAlt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Dials the alternate number directly, without the choice dialog.
        String uri = "tel:" + Uri.encode("+237" + alternateNumber);
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(uri));
        S(intent);
      }
    });
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // This is the parent the view will be attached to, not the inflated view itself; onResume
    // searches it for the text and buttons.
    this.container = container;
    View globalView = inflater.inflate(R.layout.apropos_fragment, container, false);
    return globalView;
  }

  /**
   * Prefixes +237 and splits the input into groups of 3, 2, 2 and the rest, e.g. "123456789" gives
   * "+237 123 45 67 89"; the input needs at least 7 characters, or substring throws
   * StringIndexOutOfBoundsException.
   */
  public final String formatPhoneNumber(String numero)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("+237 ");
    builder.append(numero.substring(0, 3)).append(" ");
    builder.append(numero.substring(3, 5)).append(" ");
    builder.append(numero.substring(5, 7)).append(" ");
    builder.append(numero.substring(7));
    return builder.toString();
  }
}
