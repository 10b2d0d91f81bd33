/*
 * Drives a start screen: onResume wires a ready button, a contact button that offers dialing or
 * WhatsApp, and a second dial-only button, choosing which of MainActivity.accountId and
 * MainActivity.deviceId each button shows. The ready button either starts a SyncRunnable thread
 * behind a non-cancelable progress dialog, opens AccountFragment in add mode, or opens
 * SubscriptionFragment, depending on a CompteDao check and the first line of a local file.
 * loadOffers asks the API for multimedia items for the first stored account and brings the
 * MultimediaDao store in line with the reply, downloading the image of one new item per call.
 * Static accessors let other classes read and write the offer fields.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.dao.CompteDao;
import app.dao.MultimediaDao;
import app.decoder.AppVersionInfo;
import app.model.Subscription;
import app.model.Video;
import app.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class OfferFragment extends BaseFragment {

    public static final int DEFAULT_FLAG = 0;
    /**
     * Replaced as a whole through setHelper; getHelper returns this same instance.
     */
    public Subscription helper = new Subscription();
    public ViewGroup container;
    public Button readyButton, contactButton, contactButton2;
    /**
     * Start empty and are filled in onResume; both then go through formatPhone, so each must hold
     * at least 7 characters by that point.
     */
    public String phoneNumber = "", phoneNumber2 = "";
    public ProgressDialog progressDialog;
    public MultimediaDao store;
    /**
     * Item whose image is being downloaded; the download callback reads this field itself, not a
     * copy, when the response arrives.
     */
    public Video currentItem;
    /**
     * Server items whose link matched no stored item in the last successful loadOffers reply; only
     * the first entry is downloaded.
     */
    public List<Video> pendingItems;
    public String status;
    public String message;
    public String region;
    public String offerName;
    public String offerPrice;
    public String decoderNumber;
    public String cardNumber;
    public String customerName;
    public String startDate;
    public String endDate;

    @Override
    public final void onResume() {
        super.onResume();
        android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_getstarted, true);
        readyButton = (Button) container.findViewById(R.id.btn_ready);
        // The same CompteDao check used in the click handler decides whether the accueil_first_msg
        // alert is shown; this DAO is closed right after.
        CompteDao compteDao = new CompteDao(k());
        if (androidx.appcompat.widget.i0_2.j(compteDao)) {
            String message = r(R.string.accueil_first_msg);
            MainActivity.showAlertDialog(
                    R.drawable.ic_apropos,
                    container.getContext(),
                    "Information",
                    message);
        }
        compteDao.close();
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.FragmentTransaction transaction;
                // A fresh DAO is made on each click, so the check runs on the state at click time;
                // it is closed at the end of the handler whichever branch ran.
                CompteDao compteDao = new CompteDao(k());
                if (androidx.appcompat.widget.i0_2.j(compteDao)) {
                    // The file's first line is read twice, once to test it and once to keep as
                    // slot; an empty line leads to the account form instead of a sync.
                    if (!AccountFragment.readFirstLine(container.getContext(), "com_android_dcx_cm.fsl").isEmpty()) {
                        String slot = AccountFragment.readFirstLine(container.getContext(), "com_android_dcx_cm.fsl");
                        if (NetworkUtils.isOnline(k())) {
                            // The dialog cannot be cancelled by the user; SyncRunnable receives
                            // this fragment, so it can reach progressDialog through the public
                            // field.
                            progressDialog = ProgressDialog.show(k(), r(R.string.app_notification),
                                    r(R.string.app_recuperation_offre_decodeur), true);
                            progressDialog.setCancelable(false);
                            new Thread(new SyncRunnable(OfferFragment.this, slot)).start();
                        } else {
                            String title = r(R.string.app_echec_connexion_internet);
                            String message = r(R.string.internet_check);
                            MainActivity.showAlertDialog(
                                    R.drawable.ic_disatisfied_black,
                                    container.getContext(),
                                    title,
                                    message);
                        }
                    } else {
                        // With no stored slot, AccountFragment opens in add mode, with a new empty
                        // Subscription set as its static currentAccount before the transaction
                        // commits.
                        AccountFragment accountFragment = new AccountFragment();
                        accountFragment.formMode = "add";
                        AccountFragment.currentAccount = new Subscription();
                        androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fragment_container, accountFragment, "my_fragment");
                        transaction.commit();
                    }
                } else {
                    // When the CompteDao check fails, SubscriptionFragment replaces the content of
                    // fragment_container, with no tag, unlike the tagged AccountFragment.
                    SubscriptionFragment bouquetFragment = new SubscriptionFragment();
                    androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, bouquetFragment, null);
                    transaction.commit();
                }
                compteDao.close();
            }
        });

        contactButton = (Button) container.findViewById(R.id.contact_number);
        // accountId goes on the WhatsApp-capable first button unless irEnabled is true and
        // ledEnabled is false; in that one case the two numbers swap.
        if (MainActivity.ledEnabled || !MainActivity.irEnabled) {
            phoneNumber = MainActivity.accountId;
            phoneNumber2 = MainActivity.deviceId;
        } else {
            phoneNumber = MainActivity.deviceId;
            phoneNumber2 = MainActivity.accountId;
        }
        // The suffix is added before formatting, so it lands in the tail after the seventh
        // character: "612345678 (WhatsApp)" becomes "+237 612 34 56 78 (WhatsApp)".
        contactButton.setText(formatPhone(phoneNumber + " (WhatsApp)"));
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user choose between dialing phoneNumber (positive button) and a
                // WhatsApp chat (negative button); the dialog can also be dismissed without
                // choosing.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                        container.getContext(), R.style.MyDialogTheme
                );
                builder.setTitle(getString(R.string.app_choix));
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage(getString(R.string.app_choix_message));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.app_appel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uri.encode turns the plus sign into %2B, so the dialer gets "+237"
                        // followed by the local number; ACTION_DIAL only fills in the dialer and
                        // places no call.
                        String number = "tel:" + Uri.encode("+237" + phoneNumber);
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                        S(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.app_whatsapp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // whatsappPackageName stays empty unless one of two packages is installed;
                        // the plain package is tried first, then the same name with ".w4b"
                        // appended.
                        String whatsappPackageName = "", whatsAppPackage = "com.whatsapp";
                        String playStoreUrl = "market://details?id=com.whatsapp";
                        PackageManager packageManager = h().getPackageManager();
                        try {
                            packageManager.getPackageInfo(whatsAppPackage, PackageManager.GET_ACTIVITIES);
                            whatsappPackageName = whatsAppPackage;
                        } catch (PackageManager.NameNotFoundException e) {
                            whatsAppPackage += ".w4b";
                            try {
                                packageManager.getPackageInfo(whatsAppPackage, PackageManager.GET_ACTIVITIES);
                                whatsappPackageName = whatsAppPackage;
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                        }

                        if (!whatsappPackageName.isEmpty()) {
                            PackageManager pm = h().getPackageManager();
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // The link carries the number with "237" and no plus sign, plus
                                // the greeting text URL-encoded as UTF-8; the intent is pinned to
                                // whichever package was found.
                                String url = "https://api.whatsapp.com/send?phone=" + "237" + phoneNumber + "&text=" + URLEncoder.encode(r(R.string.app_greet_tostartconverse), "UTF-8");
                                sendIntent.setPackage(whatsappPackageName);
                                sendIntent.setData(Uri.parse(url));
                                // The activity starts only if the pinned package can handle the
                                // link; otherwise nothing happens and no message is shown.
                                if (sendIntent.resolveActivity(pm) != null) {
                                    S(sendIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With neither package installed, a toast is shown and the market link
                            // for com.whatsapp is opened.
                            Uri uri = Uri.parse(playStoreUrl);
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_installer_whatsapp));
                            S(goToMarket);
                        }
                    }
                });
                builder.show();
            }
        });

        contactButton2 = (Button) container.findViewById(R.id.contact_number_2);
        // Shown without the WhatsApp suffix; tapping it goes straight to the dialer with no choice
        // dialog.
        contactButton2.setText(formatPhone(phoneNumber2));
        contactButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = "tel:" + Uri.encode("+237" + phoneNumber2);
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                S(intent);
            }
        });
    }

    /**
     * Puts nothing into the bundle, so none of the public fields are carried through it.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onResume and loadOffers, which look up views and the context through it.
        this.container = container;
        View view = inflater.inflate(R.layout.priseenmain_fragment, container, false);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Does nothing when offline or when no account is stored, and returns before any result
     * exists; all work after the request happens in the Retrofit callbacks. Only the first
     * account's decoderNumber, with ":-" appended, goes into the request, together with "multim"
     * and dash placeholders.
     */
    public final void loadOffers() {
        if (NetworkUtils.isOnline(container.getContext())) {
            try {
                CompteDao compteDao = new CompteDao(container.getContext());
                compteDao.open();
                ArrayList<Subscription> accountList = new ArrayList<>();
                // The DAO is closed as soon as the accounts are copied out, before any network
                // call.
                accountList.addAll(compteDao.getAll());
                compteDao.close();
                if (!accountList.isEmpty()) {
                    store = new MultimediaDao(container.getContext());
                    // Repeated links already in the store are removed before the request, so the
                    // comparison below runs on the cleaned rows.
                    removeDuplicates();
                    MainActivity.apiService.getVersionDetails(accountList.get(0).decoderNumber + ":-", "-", "-", "-", "-", "multim", "-", "-").enqueue(new retrofit2.Callback<AppVersionInfo>() {
                        @Override
                        public void onResponse(retrofit2.Call<AppVersionInfo> call, retrofit2.Response<AppVersionInfo> response) {
                            AppVersionInfo versionInfo = response.body();
                            // A null body, a state other than "Ok", or a failed call (onFailure is
                            // empty) leaves the store untouched.
                            if (versionInfo != null && versionInfo.getState().equals("Ok")) {
                                try {
                                    store.open();
                                    ArrayList<Video> videoList = new ArrayList<>();
                                    videoList.addAll(versionInfo.getMultimedias());
                                    //suppression des multimedias a supprimer
                                    ArrayList<Video> list = new ArrayList<>(), list_ = new ArrayList<>();
                                    list.addAll(store.getAll());
                                    pendingItems = new ArrayList<>();
                                    boolean condition;
                                    // Splits the server items: one whose link equals a stored link
                                    // goes to list_, one with no match goes to pendingItems.
                                    // Example: stored links A, B and server links B, C give list_
                                    // = [B] and pendingItems = [C].
                                    for (Video item : videoList) {
                                        condition = false;
                                        for (Video obj : list) {
                                            if (item.getLink().equals(obj.getLink())) {
                                                condition = true;
                                            }
                                        }
                                        if (condition) {
                                            list_.add(item);
                                        } else {
                                            pendingItems.add(item);
                                        }
                                    }
                                    // removeAll matches by Video.equals against the server objects
                                    // in list_; every stored item still in list afterwards is
                                    // deleted from the store.
                                    list.removeAll(list_);
                                    for (Video item : list) {
                                        store.delete(item);
                                    }
                                    //chargement des nouveaux multimedias
                                    if (!pendingItems.isEmpty()) {
                                        // Only the first pending item is fetched per call; the
                                        // others are picked up by a later loadOffers call only if
                                        // they still have no stored match then.
                                        currentItem = pendingItems.get(0);
                                        store.open();
                                        // The download is skipped when a row with that link
                                        // already exists; the store is then closed at the end of
                                        // the block.
                                        if (store.getByLien(currentItem.getLink()) == null) {
                                            // The request URL is MainActivity.baseUrl() followed
                                            // directly by the item's link.
                                            MainActivity.apiService.sendBody(MainActivity.baseUrl() + currentItem.getLink()).enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                                                @Override
                                                public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                                                    if (response.body() != null) {
                                                        // The body stream is decoded once and closed right
                                                        // after, before anything is stored.
                                                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                                        response.body().close();
                                                        // A body that is not an image gives no picture.
                                                        if (bitmap == null) return;
                                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                        // Re-encoded as JPEG at quality 100 whatever the
                                                        // source format, and the bytes are set on
                                                        // currentItem before the insert.
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                                        final byte[] byteArray = byteArrayOutputStream.toByteArray();
                                                        currentItem.image = byteArray;
                                                        store.open();
                                                        store.insert(currentItem);
                                                        store.close();
                                                        removeDuplicates();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
                                                }
                                            });
                                            // Runs as soon as the download is queued, before its
                                            // callback fires; the callback opens the store again
                                            // for its own insert.
                                            store.close();
                                            return;
                                        }
                                    }
                                    store.close();
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    store.close();
                                }
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<AppVersionInfo> call, Throwable t) {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Deletes stored items whose link appears more than once.
    public final void removeDuplicates() {
        // Compares each pair once with i < j and deletes the later row on a match, so the first
        // row for a link is kept. Example: links A, B, A delete only the third row.
        store.open();
        final ArrayList<Video> list = new ArrayList<>();
        list.addAll(store.getAll());
        // An empty or one-item list skips the loop, since size() - 1 is then at most zero.
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get (i).getLink().equals (list.get (j).getLink())) {
                    store.delete(list.get(j));
                }
            }
        }
        store.close();
    }

    // Formats a local number as "+237 XXX XX XX ...".
    public final String formatPhone(String phone) {
        // Needs at least 7 characters, or substring throws StringIndexOutOfBoundsException;
        // everything from the eighth character on stays as one group.
        String mChar = " ";
        return "+237 " + phone.substring(0, 3) + mChar + phone.substring(3, 5) + mChar
                + phone.substring(5, 7) + mChar + phone.substring(7);
    }

    // Static accessors for the fragment's state.
    public static ViewGroup getContainer(OfferFragment fragment) {
        return fragment.container;
    }

    /**
     * Accessor names do not match the fields they touch: this pair uses offerName, the Quantity
     * pair offerPrice, Charm decoderNumber, SecondScreen cardNumber, Pvr customerName, BasicOption
     * status, SuperOption message and OperationDate region; go by the field.
     */
    public static String getNextBouquetCode(OfferFragment fragment) {
        return fragment.offerName;
    }

    public static void setNextBouquetCode(OfferFragment fragment, String offerName) {
        fragment.offerName = offerName;
    }

    public static String getNextQuantity(OfferFragment fragment) {
        return fragment.offerPrice;
    }

    public static void setNextQuantity(OfferFragment fragment, String offerPrice) {
        fragment.offerPrice = offerPrice;
    }

    public static void setNextField1(OfferFragment fragment, String offerCode) {
    }

    public static String getNextActivationDate(OfferFragment fragment) {
        return fragment.startDate;
    }

    public static void setNextActivationDate(OfferFragment fragment, String startDate) {
        fragment.startDate = startDate;
    }

    public static String getNextExpiryDate(OfferFragment fragment) {
        return fragment.endDate;
    }

    public static void setNextExpiryDate(OfferFragment fragment, String endDate) {
        fragment.endDate = endDate;
    }

    public static String getNextCharm(OfferFragment fragment) {
        return fragment.decoderNumber;
    }

    public static void setNextCharm(OfferFragment fragment, String decoderNumber) {
        fragment.decoderNumber = decoderNumber;
    }

    public static String getNextSecondScreen(OfferFragment fragment) {
        return fragment.cardNumber;
    }

    public static void setNextSecondScreen(OfferFragment fragment, String cardNumber) {
        fragment.cardNumber = cardNumber;
    }

    public static void setNextField2(OfferFragment fragment, String customerId) {
    }

    public static String getNextPvr(OfferFragment fragment) {
        return fragment.customerName;
    }

    public static void setNextPvr(OfferFragment fragment, String customerName) {
        fragment.customerName = customerName;
    }

    public static Subscription getHelper(OfferFragment fragment) {
        return fragment.helper;
    }

    public static void setHelper(OfferFragment fragment, Subscription helper) {
        fragment.helper = helper;
    }

    public static void setNextField8(OfferFragment fragment, String customerPhone) {
    }

    public static void setNextField13(OfferFragment fragment, String customerCity) {
    }

    public static String getNextBasicOption(OfferFragment fragment) {
        return fragment.status;
    }

    public static void setNextBasicOption(OfferFragment fragment, String status) {
        fragment.status = status;
    }

    public static String getNextSuperOption(OfferFragment fragment) {
        return fragment.message;
    }

    public static void setNextSuperOption(OfferFragment fragment, String message) {
        fragment.message = message;
    }

    public static String getNextOperationDate(OfferFragment fragment) {
        return fragment.region;
    }

    public static void setNextOperationDate(OfferFragment fragment, String region) {
        fragment.region = region;
    }
}
