/*
 * Builds a contact screen each time the fragment resumes. The first contact button offers a choice
 * between dialling and opening a WhatsApp chat, the second contact button only dials, and the app
 * button launches an installed package or opens its store page. The ledEnabled and irEnabled flags
 * decide whether MainActivity.accountId or deviceId is shown first. onCreateView keeps the
 * container that onResume searches for the buttons, and onStart calls onResume so the buttons are
 * wired as soon as the fragment starts. formatPhone and the two WhatsApp helpers serve these
 * listeners.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Écran de contact (appel, WhatsApp) et d'accès à l'application
 */
public class MyCanalFragment extends BaseFragment {
    /**
     * The parent view passed to onCreateView. onResume looks up the buttons through it, and the
     * dialogs take their context from it, so it must be set before onResume runs.
     */
    public ViewGroup container;
    public Button appButton, contactButton, contactButton2;

    /**
     * Set in onResume and read by the click listeners when a button is clicked, so a click uses
     * the numbers from the most recent onResume.
     */
    public String phoneNumber = "", phoneNumber2 = "";

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)h()).navigationView.getMenu().findItem(R.id.nav_mycanal).setChecked(true);

        // Références des boutons de l'écran
        appButton = container.findViewById(R.id.app_mycanal);
        contactButton = container.findViewById(R.id.contact_number_mycanal);

        // Choix des deux numéros de contact selon la configuration
        if (MainActivity.ledEnabled || !MainActivity.irEnabled) {
            phoneNumber = MainActivity.accountId;
            phoneNumber2 = MainActivity.deviceId;
        } else {
            phoneNumber = MainActivity.deviceId;
            phoneNumber2 = MainActivity.accountId;
        }

        // Premier numéro : appel ou WhatsApp
        contactButton.setText(formatPhone(phoneNumber+" (WhatsApp)"));
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive button dials and the negative button opens WhatsApp. Because the
                // dialog is cancelable, the user can also back out without choosing either.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(container.getContext(), R.style.MyDialogTheme);
                alertBuilder.setTitle(getString(R.string.app_choix));
                alertBuilder.setIcon(R.drawable.ic_assistance);
                alertBuilder.setMessage(getString(R.string.app_choix_message));
                alertBuilder.setCancelable(true);
                alertBuilder.setPositiveButton(getString(R.string.app_appel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only fills the dialer with the number and does not place the
                        // call. Uri.encode percent-encodes the leading plus so that it survives
                        // inside the tel: URI.
                        intent.setData(Uri.parse("tel:" + Uri.encode("+237" + phoneNumber)));
                        startActivity(intent);
                    }
                });
                alertBuilder.setNegativeButton(getString(R.string.app_whatsapp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When neither WhatsApp package is installed, the user gets a toast and is
                        // sent to the store listing instead.
                        if (whatsappInstalledOrNot()) {
                            PackageManager pm = h().getPackageManager();
                            Intent waIntent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // Here the country digits come without a plus, and the greeting is
                                // URL-encoded as UTF-8; the encoding call is what needs the try
                                // block.
                                String text = "https://api.whatsapp.com/send?phone=237"+phoneNumber+"&text=" + URLEncoder.encode(getString(R.string.app_greet_tostartconverse), "UTF-8");
                                // Restricts the intent to the package that was found; the standard
                                // package is preferred over the business one.
                                waIntent.setPackage(whatsappPackageName());
                                waIntent.setData(Uri.parse(text));
                                // If no activity in that package handles the link, nothing starts
                                // and no message is shown.
                                if (waIntent.resolveActivity(pm) != null) startActivity(waIntent);
                            } catch (Exception el) { el.printStackTrace(); }
                        } else {
                            // A market: URI needs a store app to handle it, and startActivity
                            // throws ActivityNotFoundException if the device has none.
                            Uri uri = Uri.parse("market://details?id=com.whatsapp");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            MainActivity.showToast(1, k(), getString(R.string.app_installer_whatsapp));
                            startActivity(intent);
                        }
                    }
                });
                alertBuilder.show();
            }
        });

        // Second numéro : appel
        contactButton2 = container.findViewById(R.id.contact_number_mycanal_2);
        // The second number is shown without a suffix and only offers dialling.
        contactButton2.setText(formatPhone(phoneNumber2));
        contactButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);

                intent.setData(Uri.parse("tel:" + Uri.encode("+237" + phoneNumber2)));
                startActivity(intent);
            }
        });

        // Ouvre l'application si elle est installée, sinon sa page du store
        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pm = h().getPackageManager();
                boolean app_installed = false;
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent.
                    // Catching that exception is how this check learns the package is missing.
                    pm.getPackageInfo("com.canal.android.canal", PackageManager.GET_ACTIVITIES);
                    app_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    app_installed = false;
                }
                if (app_installed) {
                    startActivity(h().getPackageManager().getLaunchIntentForPackage("com.canal.android.canal"));
                }
                else {
                    // The hl parameter asks for the store page in the app's current language.
                    Uri uri = Uri.parse("market://details?id=com.canal.android.canal&hl="+MainActivity.language);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.showToast(1, k(), getString(R.string.app_installer_mycanal));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Verifie que whatsapp est installe
     * @return boolean
     */
    private boolean whatsappInstalledOrNot(){
        // True when whatsappPackageName finds either package. Each call repeats the package
        // lookup, because nothing is cached.
        return (whatsappPackageName().length()>0);
    }

    /**
     * Verife et Retourne le nom de package whatsapp approprie
     * @return String
     */
    private String whatsappPackageName(){
        // Tries the standard package first and then the business variant. Returns an empty string
        // when neither is installed.
        PackageManager pm = h().getPackageManager();
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            return "com.whatsapp";
        } catch (PackageManager.NameNotFoundException e) {
            try {
                pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
                return "com.whatsapp.w4b";
            } catch (PackageManager.NameNotFoundException ex) { }
        }
        return "";
    }

    /**
     * Format un numero de telephone en l'affichage
     * @param phoneNumber Le numero
     * @return String
     */
    public String formatPhone(String phoneNumber) {
        // Groups the number as 3, 2, 2 and the rest after a +237 prefix, so "612345678" gives
        // "+237 612 34 56 78". append(CharSequence, start, end) throws for a string shorter than
        // seven characters.
        return new StringBuilder("+237").append(" ")
                .append(phoneNumber, 0, 3)
                .append(" ")
                .append(phoneNumber, 3, 5)
                .append(" ")
                .append(phoneNumber, 5, 7)
                .append(" ")
                .append(phoneNumber.substring(7))
                .toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is kept for the lookups in onResume(). inflate gets false because the fragment
        // manager attaches the returned view itself.
        this.container = container;
        return inflater.inflate(R.layout.mycanal, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The system calls onResume again after onStart, so the same texts and listeners are
        // simply set a second time.
        onResume();
    }
}
