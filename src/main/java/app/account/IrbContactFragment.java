/*
 * Contact screen with two ways to proceed and two phone contacts. Both ready buttons replace the
 * screen with an AchatListFragment. onResume, which onStart also calls, picks which of two
 * MainActivity numbers is the WhatsApp number and which is the call number. The choice depends on
 * two flags. It shows both numbers formatted on their buttons. The first contact button opens a
 * dialog offering a phone call or a WhatsApp chat. The second dials the call number directly. The
 * numbers are fields, so the click listeners read whatever onResume last assigned.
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

import androidx.appcompat.widget.i0_2;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.net.URLEncoder;

import app.model.Subscription;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class IrbContactFragment extends BaseFragment {

    public ViewGroup container;

    /**
     * Every button is looked up again on each onResume, replacing earlier references and
     * listeners.
     */
    public Button readyButton, contactButton, readyButton2, contactButton2;
    /**
     * Both numbers are filled from MainActivity in onResume and read later by the click handlers.
     */
    public String whatsAppNumber, callNumber;
    public static final int FLAG_NONE = 0x00;

    /**
     * The numbers start empty so they are never null before onResume assigns them.
     */
    public IrbContactFragment() {
        new Subscription();
        whatsAppNumber = "";
        callNumber = "";
    }

    /**
     * Runs onResume right after super.onStart(), so every setup step below also happens on start.
     */
    @Override
    public final void onStart() {
        super.onStart();
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Throws ClassCastException unless the object h() returns is a MainActivity.
        MainActivity mainActivity = (MainActivity) h();
        android.support.v4.media.a_2.e(mainActivity.navigationView, R.id.nav_achat_irb, true);

        readyButton = container.findViewById(R.id.btn_ready);
        readyButton2 = container.findViewById(R.id.btn_ready_2);

        // The two ready buttons behave identically; each opens a new AchatListFragment in the
        // fragment container.
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AchatListFragment confirmFragment  = new AchatListFragment();

                FragmentManager manager = getParentFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, confirmFragment, "my_fragment");
                transaction.commit();
            }
        });

        readyButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AchatListFragment confirmFragment  = new AchatListFragment();

                FragmentManager manager = getParentFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, confirmFragment, "my_fragment");
                transaction.commit();
            }
        });

        contactButton = container.findViewById(R.id.contact_number);

        // accountId becomes the WhatsApp number when ledEnabled is true or irEnabled is false.
        // Only ledEnabled false with irEnabled true swaps the roles, making deviceId the WhatsApp
        // number.
        if (MainActivity.ledEnabled == true || MainActivity.irEnabled == false){
            whatsAppNumber = MainActivity.accountId;
            callNumber = MainActivity.deviceId;
        } else {
            whatsAppNumber = MainActivity.deviceId;
            callNumber = MainActivity.accountId;
        }

        // The suffix is appended before formatting. For any number of seven or more characters it
        // therefore falls after index 7 and ends up in the tail that formatPhoneNumber copies
        // unchanged.
        contactButton.setText(formatPhoneNumber(whatsAppNumber + " (WhatsApp)"));

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every click, and the cancelable flag lets the user
                // close it without choosing.
                AlertDialog.Builder builder = new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);

                builder.setTitle(getString(R.string.app_choix));
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage(getString(R.string.app_choix_message));
                builder.setCancelable(true);

                // The call option dials whatsAppNumber, not callNumber; the second contact button
                // is the one that dials callNumber.
                builder.setPositiveButton(getString(R.string.app_appel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(android.support.v4.media.a_2.c("tel:")
                                .append(Uri.encode(android.support.v4.media.a_2.c("+237").append(whatsAppNumber).toString()))
                                .toString()));

                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        S(intent);
                    }
                });

                builder.setNegativeButton(getString(R.string.app_whatsapp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int flags = FLAG_NONE;
                        // The business package is the fallback; it is kept if the standard package
                        // is missing but the business one is found.
                        String packageName = "com.whatsapp.w4b";
                        PackageManager packageManager = h().getPackageManager();
                        try {
                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, which drives the fallback chain. Flag 1 is
                            // PackageManager.GET_ACTIVITIES.
                            packageManager.getPackageInfo("com.whatsapp", 1);
                            packageName = "com.whatsapp";
                        } catch (PackageManager.NameNotFoundException e) {
                            try {
                                // business
                                packageManager.getPackageInfo("com.whatsapp.w4b", 1);
                            } catch (PackageManager.NameNotFoundException nnf) {
                                // An empty name marks that neither package is installed and
                                // selects the store branch below.
                                packageName = "";
                            }
                        }

                        if (!packageName.isEmpty()) {
                            packageManager = h().getPackageManager();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // Unlike the dialer path, the phone parameter uses the country
                                // code without a plus sign. The greeting is URL-encoded so spaces
                                // and accents survive in the query string.
                                String url = "https://api.whatsapp.com/send?phone="+ "237" + whatsAppNumber +"&text=" + URLEncoder.encode(r(R.string.app_greet_tostartconverse), "UTF-8");
                                // Pinning the package makes the link open in the detected app
                                // rather than a browser.
                                intent.setPackage(packageName);
                                intent.setData(Uri.parse(url));
                                // If no activity can handle the intent, nothing happens and the
                                // user gets no message.
                                if (intent.resolveActivity(packageManager) != null) {
                                    S(intent);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // WhatsApp introuvable. Indiquer à l'utilisateur d'installer l'app.
                            Uri uri = Uri.parse("market://details?id=com.whatsapp");
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            // The toast is shown before the store intent starts so the user sees
                            // why the store opened.
                            MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_installer_whatsapp));
                            S(goToMarket);
                        }
                    }
                });

                builder.show();

            }
        });

        contactButton2 = container.findViewById(R.id.contact_number_2);
        // callNumber is formatted without a suffix, so it needs at least seven characters of its
        // own or formatPhoneNumber throws.
        String formattedPhoneNumber = formatPhoneNumber(callNumber);
        contactButton2.setText(formattedPhoneNumber);

        contactButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials callNumber, read at click time, so it reflects the latest onResume
                // assignment.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(android.support.v4.media.a_2.c("tel:")
                        .append(Uri.encode(android.support.v4.media.a_2.c("+237").append(callNumber).toString()))
                        .toString()));
                S(intent);
            }
        });
    }

    /**
     * Starts from the "+237 " prefix. Through the helper calls it passes the bounds 0–3, 3–5 and
     * 5–7 of the number with a space after each, then appends everything from index 7 onward.
     * substring(7) throws StringIndexOutOfBoundsException for inputs shorter than seven
     * characters.
     */
    public final String formatPhoneNumber(String phoneNumber) {
        return android.support.v4.media.a_2.c(android.support.v4.media.a_2.b(i0_2.g(phoneNumber, 5, 7,
                android.support.v4.media.a_2.c(android.support.v4.media.a_2.b(i0_2.g(phoneNumber, 3, 5,
                android.support.v4.media.a_2.c(android.support.v4.media.a_2.b(i0_2.g(phoneNumber, 0, 3,
                android.support.v4.media.a_2.c("+237 ")), " "))), " "))), " ")).append(phoneNumber.substring(7)).toString();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onResume looks up every view through this container, so the layout must be inside it before it
        // runs.
        this.container = container;
        // attachToRoot is false, so the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.detail_irb_fragment, container, false);
    }
}
