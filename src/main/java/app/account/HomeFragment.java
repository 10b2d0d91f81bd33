/*
 * Runs the account home screen. It fills the summary views from the first stored account and wires
 * the navigation and floating buttons. It also runs two payment flows: one buys access time and
 * one tops up a phone number. Each flow is a pair of server calls, and the first reply must echo
 * an MD5 of the request fields before the second call is sent. Almost all state sits in static
 * fields shared by every instance, so a new HomeFragment that replaces this one sees the same
 * account, dialogs and flags. onCreateView must run first because it sets rootView, which the
 * static helpers read; onStart refreshes the view and attaches listeners, and onResume sets fm and
 * ma, queues the server loads and starts the background notification check.
 */
package app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.adapter.MixedRowAdapter;
import app.decoder.PaymentResponse;
import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.NotificationDao;
import app.database.DatabaseHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.MobilePlayerActivity;
import mit2.mit2canalp.MobileTvActivity;
import mit2.mit2canalp.R;
import app.model.Banner;
import app.model.Customer;
import app.model.Subscription;
import app.model.Video;
import app.util.NetworkUtils;

/**
 * Apart from a few instance fields, every field is static. Listeners, Retrofit callbacks and the
 * background thread therefore reach the screen through rootView, fm and ma, which point at
 * whichever instance last ran onCreateView, onStart or onResume.
 */
public class HomeFragment extends BaseFragment {
    /**
     * The banner shown by the open notification dialog. Both of that dialog's buttons store this
     * static object when pressed, so they act on the banner set by the latest call of
     * showWhatsappReplyDialog.
     */
    public static Banner banner;
    public static FloatingActionButton blueFab;
    /**
     * Shared by both payment flows. It is created inside a runnable posted to the main looper, and
     * the callbacks and catch blocks dismiss it through this field.
     */
    public static ProgressDialog progressDialog;
    public static View dji;
    public static Spinner typeRecharge;
    public static EditText forfait_dialog;
    public static EditText montant_dialog;
    public static EditText num;
    public static EditText num1;
    public static EditText contact1;
    public static EditText otp1;
    /**
     * MD5 of the comma-joined request fields of the first call of a payment flow. The first reply
     * is compared with it before the second call is made; it is null when hashMd5 returns null.
     */
    public static String pendingHash;
    public static View viewX;
    public static ListView ll;
    public static LinearLayout line_valeur_dialog;
    /**
     * Bundle code sent as the first argument of the second top-up call; "-" when the chosen
     * recharge type needs none.
     */
    public static String bundleCode;
    public static FloatingActionButton myFab;
    public static FloatingActionButton burotikFab;
    public static FloatingActionButton moneyAngelFab;
    public static androidx.appcompat.app.AlertDialog dialog;
    public static ViewGroup rootView;
    /**
     * The first row of the account table. refreshAccountView, loadSubscriptions and the background
     * thread each reassign it, and most listeners read it when they run, not when they are
     * attached.
     */
    public static Subscription subscriber;
    /**
     * Decoder whose number equals subscriber.decoderNumber, looked up in refreshAccountView for
     * the city in the summary line; null when no stored decoder matches.
     */
    public static Customer currentDecoder;
    /**
     * The same objects as fm, ma, forfait_dialog, montant_dialog, ll and the bundle picker in dialog,
     * under the names the small listener classes read.
     */
    public static FragmentManager fragmentManager;
    public static androidx.fragment.app.FragmentActivity hostActivity;
    public static EditText forfaitInput;
    public static EditText montantInput;
    public static ListView bundlesList;
    public static androidx.appcompat.app.AlertDialog activeDialog;
    /**
     * Parent fragment manager used by the reload paths that replace the screen with a new
     * HomeFragment; onStart and onResume both set it.
     */
    public static FragmentManager fm;
    /**
     * Host activity, set only in onResume. The floating-button handlers use it for the keyboard
     * and the package manager, so they depend on onResume having run.
     */
    public static androidx.fragment.app.FragmentActivity ma;
    /**
     * Access end date computed by addMonths when a term is picked. It is formatted into both
     * access requests and, after a successful payment, written to subscriber.accessEndDate.
     */
    public static Date operationDate = new Date();
    /**
     * Number appended after the fixed prefix in the chat link built by showWhatsappReplyDialog;
     * onResume picks it from MainActivity.accountId or MainActivity.deviceId.
     */
    public static String phoneNumber = "";
    /**
     * Built once by the background thread as BRAND_...|MODEL_...|SDK_... and sent with each
     * notification request; while it is empty, the next pass rebuilds it.
     */
    public static String deviceInfo = "";
    /**
     * Queue of banners waiting to be shown. showWhatsappReplyDialog walks it from bannerIndex-1
     * down to index 0, and the background thread clears it and puts in one entry on each pass that
     * finds a stored notification.
     */
    public static List<Video> bannerList = new ArrayList<>();
    /**
     * One past the newest entry of bannerList to show, or -1 before the first check.
     * showWhatsappReplyDialog reads entry index-1 and counts down.
     */
    public static int bannerIndex = -1;
    /**
     * Whether the access dialog offers "Mobile Money" between its blank entry and its card entry.
     */
    public static Boolean mobileMoneyEnabled = Boolean.TRUE;
    /**
     * TRUE while ToggleFabListener shows the secondary floating buttons.
     */
    public static Boolean checkEnabled = Boolean.FALSE;
    /**
     * Label of the payment mode chosen in the access dialog. A label containing "Mobile Money"
     * sends the operator, contact and OTP; the card label sends the gateway value with two "-".
     */
    public static String paymentMode = "";
    /**
     * Guards checkSubscriptionAsync: TRUE from the moment a check starts waiting until some later
     * path clears it. volatile makes each write visible to the next thread that reads it.
     */
    public static volatile Boolean isChecking = Boolean.FALSE;
    /**
     * Top-up amount parsed from montant_dialog. The pay button resets it to 0 when the text is not
     * an integer, and 0 then fails the 100 to 9,999,999 range check. The OTP dial code also reads
     * its last value.
     */
    public static int montantInt = 0;
    /**
     * Entries of the recharge type spinner: blank, then the credit and bundle labels. The list is
     * rebuilt each time the top-up dialog opens.
     */
    public static ArrayList<String> operatorsOptions = new ArrayList<>();
    public static Boolean bundleSelected = Boolean.FALSE;
    public ImageButton cmfButton;
    public View dialogView;
    public TextView echeanceT;
    public Spinner spinner2;
    public EditText contact;
    public EditText otp;
    public TextView total;
    public String pendingSecondScreen;
    public String pendingPvr;
    public String pendingBasicOption;
    public String pendingQuantity;
    public String pendingCharm;
    public String pendingBouquetCode;
    public String pendingSuperOption;
    public String pendingRenewalDate;
    public String pendingEndDate;
    public String pendingStartDate;
    public Spinner paiement;
    public LinearLayout linearLayout1;
    public View fab_view;
    /**
     * Labels of the term spinner, rebuilt on each open: a blank entry, then 1, 3, 6 and 12 months
     * with their prices.
     */
    public ArrayList<String> echeanceOptions = new ArrayList<>();
    /**
     * Price text from the total view with spaces and commas removed, so "15,000" becomes "15000".
     * It is sent as the amount of both access calls and feeds the OTP dial code.
     */
    public String amount = "";
    public volatile int loadingState = 0;
    /**
     * When TRUE at onStart, the access help dialog opens at once; both of its buttons set it back
     * to false.
     */
    public boolean showPayDialog = false;
    /**
     * When TRUE at onStart, the online/offline mobile TV choice opens at once; each of its three
     * buttons sets it back to false.
     */
    public boolean showMobileTvDialog = false;

    public static ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Shows the pending banner at bannerIndex-1, then either shows the next one or restarts
     * the background check. Every path, including an exception, ends with isChecking reset and
     * checkSubscriptionAsync called, so the polling loop never stops.
     */
    public static void showWhatsappReplyDialog(Activity act, FragmentManager fmg){
        try {
            // bannerIndex is the number of entries still to show. At 0 or -1 the queue is empty
            // and the else branch restarts the check.
            if (bannerIndex > 0) {
                banner = new Banner(
                        bannerList.get(bannerIndex - 1).getId(),
                        bannerList.get(bannerIndex - 1).getTitle(),
                        bannerList.get(bannerIndex - 1).getTitleEn(),
                        bannerList.get(bannerIndex - 1).getComment(),
                        bannerList.get(bannerIndex - 1).getCommentEn(),
                        bannerList.get(bannerIndex - 1).getLink(),
                        bannerList.get(bannerIndex - 1).getLink()
                );
                // The index is lowered before the dialog is built, so the neutral button's
                // recursive call reads the next older entry. With bannerIndex 2, this call shows
                // entry 1 and the next call shows entry 0.
                bannerIndex --;
                NotificationDao notificationDao = new NotificationDao(rootView.getContext());
                notificationDao.open();
                // A banner already stored under its label has been seen before: no dialog is shown
                // and the check restarts.
                if(notificationDao.getByIdsvr(
                        banner.label
                ) == null){
                    androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                    androidx.appcompat.app.AlertDialog.Builder params = dbl;
                    params.setCancelable(false); // Cancelable
                    params.setIcon(R.drawable.ic_see_black); // Logo
                    dbl.setMessage(MainActivity.language.contains("fr") ? banner.getComment() : banner.getCommentEn());
                    dbl.setTitle(MainActivity.language.contains("fr") ? banner.getTitle() : banner.getTitleEn());
                    // A banner whose comment contains "#210!#" is stored as seen at once and
                    // restarts the check without waiting for a button press.
                    if(banner.getComment().contains("#210!#")){
                        notificationDao.insert(banner);
                        isChecking = Boolean.FALSE;
                        checkSubscriptionAsync();
                    }
                    else {
                        // The reply button restarts the check and stores the banner before it
                        // opens the chat. This path does not go on to the next queued banner, so
                        // the restart here is what keeps the check running.
                        dbl.setPositiveButton(act.getString(R.string.app_repondre), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                isChecking = Boolean.FALSE;
                                checkSubscriptionAsync();

                                NotificationDao nd = new NotificationDao(rootView.getContext());
                                nd.open();
                                nd.insert(
                                        banner
                                );
                                nd.close();

                                dialog.dismiss();

                                String packageName = "";
                                PackageManager pm = act.getPackageManager();

                                // The standard chat package is tried first and the business one
                                // second. packageName stays empty only when getPackageInfo throws
                                // for both.
                                try {
                                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                                    packageName = "com.whatsapp";
                                } catch (PackageManager.NameNotFoundException ignored) {
                                }
                                if (packageName.isEmpty()) {
                                    try {
                                        pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
                                        packageName = "com.whatsapp.w4b";
                                    } catch (PackageManager.NameNotFoundException ignored) {
                                    }
                                }
                                if (!packageName.isEmpty()) {
                                    PackageManager packageManager = act.getPackageManager();
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    try {
                                        // The message text is the banner title in brackets, in
                                        // French or English according to MainActivity.language,
                                        // followed by a greeting, URL-encoded as UTF-8. The phone
                                        // is the fixed prefix followed by phoneNumber.
                                        String url = "https://api.whatsapp.com/send?phone=" + "237"+phoneNumber + "&text=" + URLEncoder.encode("["+(MainActivity.language.contains("fr") ? banner.getTitle() : banner.getTitleEn()) + "] " + act.getString(R.string.app_greet_tostartconverse), "UTF-8");
                                        i.setPackage(packageName);
                                        i.setData(Uri.parse(url));
                                        // Verify if intent resolves to have an activity
                                        if (i.resolveActivity(packageManager) != null) {
                                            act.startActivity(i);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    // With neither chat package installed, a toast asks the user
                                    // to install it and the store page opens. A device with no
                                    // store app gets only the toast.
                                    String appPackageName = "com.whatsapp";
                                    Uri uri = Uri.parse("market://details?id=" + appPackageName);
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    MainActivity.showToast(1, act, act.getString(R.string.app_installer_whatsapp));
                                    try {
                                        act.startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        // nor is there a store app
                                    }
                                }
                            }
                        });
                        // "Ok" stores the banner and moves on to the next queued entry. Once the
                        // queue is empty, that call clears isChecking and restarts the check.
                        dbl.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                NotificationDao nd = new NotificationDao(rootView.getContext());
                                nd.open();
                                nd.insert(
                                        banner
                                );
                                nd.close();

                                showWhatsappReplyDialog(act, fmg);

                                dialog.dismiss();
                            }
                        });
                    }
                    // Kept in the static dialog field, which the promo and OTP dialogs of this
                    // class also assign.
                    dialog = dbl.show();
                    final TextView voucherMessage = (TextView) dialog.findViewById(android.R.id.message);
                    // Linkify.ALL turns web addresses, phone numbers and e-mail addresses in the
                    // message into tappable links.
                    Linkify.addLinks(voucherMessage, Linkify.ALL);
                }
                else {
                    isChecking = Boolean.FALSE;
                    checkSubscriptionAsync();
                }
                notificationDao.close();
            } else {
                isChecking = Boolean.FALSE;
                checkSubscriptionAsync();
            }
        } catch (Exception e){
            isChecking = Boolean.FALSE;
            checkSubscriptionAsync();
        }
    }

    /**
     * Rereads the first account, rewrites its phone and version fields, stores it and reads it
     * back. It then fills the summary views and MainActivity's app bar from it. Each block prints
     * its exception and skips the rest of that block, and rootView must already be set.
     */
    public static void refreshAccountView() {
        CompteDao cpd = new CompteDao(rootView.getContext());

        // The account is reread only when i0_2.j returns false for this DAO. Otherwise subscriber
        // keeps whatever value it already had, and the views below use that value.
        if (!androidx.appcompat.widget.i0_2.j(cpd)) {
            subscriber = (Subscription) cpd.getAll().get(0);
            try {
                if (subscriber.phone != null) {
                    // A phone value is kept only when its upper-case form contains "MIT". Any
                    // other value, and null, become the empty string.
                    if (!subscriber.phone.toUpperCase(Locale.ROOT).contains("MIT")) {
                        subscriber.phone = "";
                    }
                }
                else {
                    subscriber.phone = "";
                }

                if (subscriber.version != null) {
                    // The stored version is forced to "V20.1", the same value the background
                    // thread sends with notification requests.
                    if (!subscriber.version.equals("V20.1")) {
                        subscriber.version = "V20.1";
                    }
                }
                else {
                    subscriber.version = "V20.1";
                }

                // The account is written back and reread by id, so subscriber holds exactly what
                // the DAO stored.
                cpd.update(subscriber);
                subscriber = cpd.findById(subscriber.id);

                DecoderDao dcd = new DecoderDao(rootView.getContext());
                dcd.open();
                currentDecoder = dcd.getByNumber(subscriber.decoderNumber);
                dcd.close();
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        cpd.close();

        if (subscriber != null) {
            try {
                TextView deco = (TextView) rootView.findViewById(R.id.val_deco_acc);
                TextView pays = (TextView) rootView.findViewById(R.id.val_pays_acc);
                TextView expi = (TextView) rootView.findViewById(R.id.val_expire_acc);
                ImageView mood = (ImageView) rootView.findViewById(R.id.etat_deco);

                // formatAmount splits the decoder number into groups of three from the left, so
                // "123456789" shows as "123 456 789". If no decoder matched, currentDecoder is
                // null: this line throws, and the catch skips every later update in this block.
                deco.setText(subscriber.lastName + " : " + formatAmount(subscriber.decoderNumber) + " (" + currentDecoder.city + ")");

                // Whole days until expiry. The long division truncates toward zero before
                // Math.floor sees it, so 36 hours ahead gives 1 and 36 hours past gives -1. The
                // label adds "s" to the day word only when the absolute value is above 1.
                int diff = (int) Math.floor(((subscriber.expiryDate.getTime() - System.currentTimeMillis()) / (60 * 60 * 24 * 1000)));

                expi.setText(subscriber.product.getName() + " | " + (new SimpleDateFormat("EEE dd/MMM/yyyy").format(subscriber.expiryDate)) + " (" + diff + " " + ((diff < 0 ? -diff : diff) > 1 ? (rootView.getContext().getString(R.string.app_jour) + "s") : rootView.getContext().getString(R.string.app_jour)) + ")");
                // The satisfied icon shows while expiryDate is not before
                // MainActivity.referenceDate.
                mood.setImageResource(subscriber.expiryDate.getTime() >= MainActivity.referenceDate.getTime() ? R.drawable.ic_satisfied : R.drawable.ic_disatisfied_black);


                pays.setText(subscriber.city);

                // A missing access end date is set to one day before now, so the account counts as
                // expired.
                subscriber.accessEndDate = subscriber.accessEndDate == null ? (new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)) : subscriber.accessEndDate;

                MainActivity.acesIcon.setVisibility(View.VISIBLE);
                // Whole days from MainActivity.referenceDate to the access end date, truncated
                // toward zero. Two and a half days gives 2.
                int dif = (int) ((subscriber.accessEndDate.getTime() - MainActivity.referenceDate.getTime()) / (60 * 60 * 24 * 1000));

                // Three states: an end date before the reference date shows the unhappy icon,
                // fewer than 7 days left shows the worried one, and anything else the happy one.
                // With 3 days left, dif is 3 and the worried icon shows.
                MainActivity.acesIcon.setImageResource(subscriber.accessEndDate.before(MainActivity.referenceDate) ? R.drawable.ic_disatisfied : dif < 7 ? R.drawable.ic_worry : R.drawable.ic_satisfied);
                // The app title ends with the day count. As in the expiry line, the plural is used
                // only when the absolute count is above 1, so 1 and -1 read singular.
                MainActivity.titleText.setText(rootView.getContext().getString(R.string.app_name_tv) + " (" + dif + " " + ((dif < 0 ? -dif : dif) > 1 ? (rootView.getContext().getString(R.string.app_jour) + "s") : rootView.getContext().getString(R.string.app_jour)) + ")");

                // The app bar line shows only while dif is zero or more.
                if(dif >= 0) {
                    MainActivity.lineAppBar.setVisibility(View.VISIBLE);
                }
                else{
                    MainActivity.lineAppBar.setVisibility(View.GONE);
                }

                rootView.invalidate();
            } catch (Exception ball) {
                ball.printStackTrace();
            }
        }
    }

    /**
     * Sets fm and refreshes the summary, then attaches click handlers to each button of the
     * screen, to MainActivity's access icon and to the floating buttons. Two instance flags can
     * open a dialog at once. An expired account whose decoder number starts with "1000000" gets
     * the access dialog opened by a click at the end of the method.
     */
    @Override
    public final void onStart() {
        super.onStart();
        fm = getParentFragmentManager();   // the access icon's handler reads it; the tail below clicks the icon before onResume runs
        refreshAccountView();

        ((ImageButton) rootView.findViewById(R.id.reabonmt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideCarousel();

                Fragment ff = new SubscriptionFragment();
                FragmentManager fm = n();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, ff, null);
                ft.commit();
            }
        });

        ((ImageButton) rootView.findViewById(R.id.list_decodeur)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideCarousel();

                Fragment ff = new DecoderListFragment();
                FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, ff, null);
                ft.commit();
            }
        });


        ((ImageButton) rootView.findViewById(R.id.mobile_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With access expired, a help dialog offers payment; otherwise the mobile TV path
                // continues.
                if(subscriber.accessEndDate.before(MainActivity.referenceDate)) {
                    androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                    androidx.appcompat.app.AlertDialog.Builder params = dbl;
                    params.setCancelable(false); // Cancelable
                    params.setIcon(R.drawable.ic_apropos); // Logo
                    dbl.setMessage(getString(R.string.app_aces_aide_text));
                    dbl.setTitle(getString(R.string.app_aces_aide));
                    dbl.setPositiveButton(getString(R.string.app_payer), new PerformMainClickListener());
                    dbl.setNegativeButton(getString(R.string.app_compris), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            // "Understood" reloads the home screen. commitAllowingStateLoss lets
                            // the commit go through even after the activity has saved its state.
                            final Fragment ff = new HomeFragment();
                            final FragmentManager fm = getParentFragmentManager();
                            final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, ff, "my_fragment");
                            ft.commitAllowingStateLoss();
                        }
                    });
                    dbl.create().show();
                }
                else {
                    // A blank mobile TV login sends the user to MobileTvSettingsFragment first. Otherwise the
                    // user chooses between the online and offline player.
                    if (MainActivity.mobileTvLogin.trim().isEmpty()){
                        Fragment ff = new MobileTvSettingsFragment();
                        FragmentManager fm = getParentFragmentManager();
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fragment_container, ff, "my_fragment");
                        ft.commit();
                    }
                    else {
                        androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                        androidx.appcompat.app.AlertDialog.Builder params = dbl;
                        params.setTitle(getString(R.string.app_mobile_tv));
                        params.setIcon(R.drawable.ic_assistance);
                        dbl.setMessage(getString(R.string.app_mobile_tv_mode));
                        dbl.setCancelable(false); // Cancelable
                        dbl.setPositiveButton(getString(R.string.app_enligne), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                // a_2.e receives the navigation view and the online item id before
                                // the activity is passed to S. Any exception from that start is
                                // ignored.
                                android.support.v4.media.a_2.e(((MainActivity) getActivity()).navigationView, R.id.nav_mobile_tv, true);
                                BaseFragment hm = HomeFragment.this;
                                try {
                                    hm.S(new Intent(hm.k(), MobileTvActivity.class));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        dbl.setNegativeButton(getString(R.string.app_horsligne), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                android.support.v4.media.a_2.e(((MainActivity) getActivity()).navigationView, R.id.nav_mobile_player, true);
                                BaseFragment hm = HomeFragment.this;
                                try {
                                    hm.S(new Intent(hm.k(), MobilePlayerActivity.class));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        dbl.setNeutralButton(getString(R.string.app_annuler), new CancelDialogListener());
                        androidx.appcompat.app.AlertDialog dialogi = dbl.create();
                        dialogi.show();
                        final TextView voucherMessage = (TextView) dialogi.findViewById(android.R.id.message);
                        Linkify.addLinks(voucherMessage, Linkify.ALL);
                    }
                }
            }
        });

        ((ImageButton) rootView.findViewById(R.id.tool_tech)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideCarousel();

                Fragment ff = new TechnicianListFragment();
                FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, ff, null);
                ft.commit();
            }
        });

        (cmfButton = (ImageButton) rootView.findViewById(R.id.cmf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideCarousel();

                Fragment ff = new LoyaltyFragment();
                FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, ff, null);
                ft.commit();
            }
        });

        ((ImageButton) rootView.findViewById(R.id.assistance_ac)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideCarousel();

                Fragment ff = new AssistanceFragment();
                FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, ff, null);
                ft.commit();
            }
        });

        ((ImageButton) rootView.findViewById(R.id.remote_con)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideCarousel();

                Fragment ff = new RemoteControlFragment();
                FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, ff, null);
                ft.commit();
            }
        });

        ImageView imageView = ((ImageView) rootView.findViewById(R.id.etat_deco));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast follows the same rule as the icon's image: the content message while
                // expiryDate is not before the reference date.
                MainActivity.showToast(1, getContext(), subscriber.expiryDate.getTime() >= MainActivity.referenceDate.getTime() ? getString(R.string.app_humeur_content) : getString(R.string.app_humeur_mecontent));
            }
        });

        ImageButton sy = ((ImageButton) rootView.findViewById(R.id.sync));
        sy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Synchronization is offered only with a network. ReactivationListener receives
                // this instance for the confirm button and fills its promo fields through the
                // accessors at the end of the class.
                if (NetworkUtils.isConnected(k())) {

                    androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                    androidx.appcompat.app.AlertDialog.Builder params = dbl;
                    params.setTitle(getString(R.string.app_synchronisation));
                    params.setIcon(R.drawable.ic_apropos);
                    dbl.setMessage(getString(R.string.synchro_guide));
                    dbl.setCancelable(false); // Cancelable
                    dbl.setPositiveButton(getString(R.string.app_oui), new ReactivationListener(HomeFragment.this));
                    dbl.setNegativeButton(getString(R.string.app_annuler), new SurveyToggleListener(HomeFragment.this));
                    androidx.appcompat.app.AlertDialog dialog = dbl.create();
                    dialog.show();
                    final TextView voucherMessage = (TextView) dialog.findViewById(android.R.id.message);
                    Linkify.addLinks(voucherMessage, Linkify.ALL);
                }
                else{
                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), getString(R.string.app_echec_connexion_internet), getString(R.string.internet_check));
                }
            }
        });

        // This repeats the access help dialog. "Pay" clicks the access icon, whose handler is
        // attached further down in this same method, before the user can press any button.
        if(showPayDialog) {
            androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
            androidx.appcompat.app.AlertDialog.Builder params = dbl;
            params.setCancelable(false); // Cancelable
            params.setIcon(R.drawable.ic_apropos); // Logo
            dbl.setMessage(getString(R.string.app_aces_aide_text));
            dbl.setTitle(getString(R.string.app_aces_aide));
            dbl.setPositiveButton(getString(R.string.app_payer), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    showPayDialog = false;
                    MainActivity.acesIcon.performClick();
                }
            });
            dbl.setNegativeButton(getString(R.string.app_compris), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    showPayDialog = false;

                    final Fragment ff = new HomeFragment();
                    final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_container, ff, "my_fragment");
                    ft.commitAllowingStateLoss();
                }
            });
            dbl.create().show();
        }

        // This is the same online/offline choice the mobile TV button offers, opened directly.
        if(showMobileTvDialog) {
            androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
            androidx.appcompat.app.AlertDialog.Builder params = dbl;
            params.setTitle(getString(R.string.app_mobile_tv));
            params.setIcon(R.drawable.ic_assistance);
            dbl.setMessage(getString(R.string.app_mobile_tv_mode));
            dbl.setCancelable(false); // Cancelable
            dbl.setPositiveButton(getString(R.string.app_enligne), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    showMobileTvDialog = false;

                    android.support.v4.media.a_2.e(((MainActivity) getActivity()).navigationView, R.id.nav_mobile_tv, true);

                    BaseFragment hm = HomeFragment.this;
                    try {
                        hm.S(new Intent(hm.k(), MobileTvActivity.class));
                    } catch (Exception ignored) {
                    }
                }
            });
            dbl.setNegativeButton(getString(R.string.app_horsligne), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    showMobileTvDialog = false;

                    android.support.v4.media.a_2.e(((MainActivity) getActivity()).navigationView, R.id.nav_mobile_player, true);

                    BaseFragment hm = HomeFragment.this;
                    try {
                        hm.S(new Intent(hm.k(), MobilePlayerActivity.class));
                    } catch (Exception ignored) {
                    }

                }
            });
            dbl.setNeutralButton(getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    showMobileTvDialog = false;
                }
            });
            androidx.appcompat.app.AlertDialog dialogi = dbl.create();
            dialogi.show();
            final TextView voucherMessage = (TextView) dialogi.findViewById(android.R.id.message);
            Linkify.addLinks(voucherMessage, Linkify.ALL);
        }

        // Reattached on every onStart, so the access icon always works with the instance fields of
        // the latest HomeFragment.
        MainActivity.acesIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // The dialog opens only while a HomeFragment fills the container; otherwise
                    // the tap reloads the home screen.
                    final Fragment hf1 = fm.findFragmentById(R.id.fragment_container);
                    if(hf1 instanceof HomeFragment){
                        dialogView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_input_droits, null, false);
                        echeanceT = (TextView) dialogView.findViewById(R.id.infos_ech);
                        // The current end date shown is one day before the reference date when
                        // access has expired or the stored year formats as 1971, and the stored
                        // date otherwise.
                        echeanceT.setText(getString(R.string.app_echeance) + " " + new SimpleDateFormat("EEE dd/MMM/yyyy").format((new SimpleDateFormat("yyyy").format(subscriber.accessEndDate).equals("1971") || (subscriber.accessEndDate.before(MainActivity.referenceDate))) ? new Date(
                                MainActivity.referenceDate.getTime() - 86400000
                        ) : subscriber.accessEndDate));
                        spinner2	     	 = (Spinner) dialogView.findViewById(R.id.val_echeance);
                        contact             = (EditText) dialogView.findViewById(R.id.val_contact);
                        otp                 = (EditText) dialogView.findViewById(R.id.val_otp);
                        total            = (TextView) dialogView.findViewById(R.id.val_total);
                        paiement		   		 = (Spinner) dialogView.findViewById(R.id.val_mode_pay);
                        linearLayout1       = (LinearLayout) dialogView.findViewById(R.id.line_paiement);
                        // Payment modes: a blank first entry, "Mobile Money" only when
                        // mobileMoneyEnabled is set, then the card entry.
                        ArrayList<String> pms = new ArrayList<String>();
                        pms.add("");
                        if(mobileMoneyEnabled){
                            pms.add("Mobile Money");
                        }
                        pms.add("VISA/MASTERCARD");
                        ArrayAdapter<String> copa = new ArrayAdapter<String>(k(), android.R.layout.simple_spinner_item, pms);
                        // Specify the layout to use when the list of choices appears
                        copa.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                        paiement.setAdapter(copa);

                        paiement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                // The spinner's first child is the view of the selected item; it
                                // is made white on each selection.
                                if(arg0.getChildAt(0) != null) {
                                    ((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
                                }
                                // Only a mode containing "Mobile Money" shows the contact and OTP
                                // line; the blank and card entries hide it.
                                paymentMode = paiement.getItemAtPosition(arg2).toString();
                                if(paymentMode.isEmpty()){
                                    linearLayout1.setVisibility(View.GONE);
                                }
                                else {
                                    if(paymentMode.contains("Mobile Money")){
                                        linearLayout1.setVisibility(View.VISIBLE);
                                    }
                                    else{
                                        linearLayout1.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                                // Do nothing
                            }
                        });

                        // total reads "0" until a term is picked.
                        total.setText("0");

                        contact.addTextChangedListener(new TextWatcher(){
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Runs on every edit. When b_2.a(contact) is 9 and the prefix is
                                // in 655–659 or 690–699, the OTP field shows, the keyboard closes
                                // and a dialog offers to dial for a code. With the prefix in
                                // 650–654 or 670–689, the OTP field stays hidden and an info
                                // dialog names the number.
                                String code = detectMobilePaymentOperator(contact.getText().toString().trim());
                                if(code.equals("ORANGE") && androidx.recyclerview.widget.b_2.a(contact) == 9){
                                    otp.setVisibility(View.VISIBLE);

                                    InputMethodManager inputManager = (InputMethodManager) h().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(contact.getWindowToken(),
                                            0);

                                    androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                                    androidx.appcompat.app.AlertDialog.Builder params = dbl;
                                    params.setTitle(getString(R.string.om_title));
                                    params.setIcon(R.drawable.ic_apropos);
                                    dbl.setMessage(getString(R.string.om_text) + " " + contact.getText().toString().trim() + " " + getString(R.string.om_text2));
                                    dbl.setCancelable(false); // Cancelable
                                    // The button labelled yes only closes the dialog.
                                    dbl.setNegativeButton(getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                        }
                                    });
                                    dbl.setPositiveButton(getString(R.string.app_obtenir), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                            String num = "";
                                            String cod = "";

                                            // The dial code uses the total shown. "15,000" becomes
                                            // "15000", is parsed as a float and is cast to 15000.
                                            // With no term chosen, total is "0" and so is the
                                            // amount.
                                            amount = total.getText().toString().trim().replaceAll("\\s+","").replace(",", "");
                                            int montbackup = (int) Float.parseFloat(amount);

                                            // Uri.encode escapes the # characters, so the whole
                                            // code reaches the tel: URI instead of part of it
                                            // being read as a fragment.
                                            num = "#150*4*4*"+montbackup+"#";
                                            cod = Uri.encode(num);

                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cod));
                                            S(intent);
                                        }
                                    });
                                    dialog = dbl.create();
                                    dialog.show();
                                }
                                else{
                                    // Otherwise, the number is checked against the other prefix
                                    // range. Anything else, including a number of the wrong
                                    // length, leaves the OTP field hidden.
                                    if(detectMobilePaymentOperator(contact.getText().toString().trim()).equals("MTN") && androidx.recyclerview.widget.b_2.a(contact) == 9) {
                                        otp.setVisibility(View.INVISIBLE);

                                        InputMethodManager inputManager = (InputMethodManager) h().getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(contact.getWindowToken(),
                                                0);

                                        String title = r(R.string.mtn_momo_title);
                                        String texto = r(R.string.mtn_momo_text1) + " " + contact.getText().toString().trim();

                                        MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), title, texto);
                                    }
                                    else{
                                        otp.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        });


                        otp.addTextChangedListener(new TextWatcher(){
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // The keyboard closes once b_2.a reports 6 for the OTP field.
                                if(androidx.recyclerview.widget.b_2.a(otp) == 6){
                                    InputMethodManager inputManager = (InputMethodManager) h().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(otp.getWindowToken(),
                                            0);
                                }
                            }
                        });

                        // Labels group digits with a comma in every locale. With monthlyPrice
                        // 5000 and English labels, the 12-month entry reads "12 Months (XAF
                        // 50,000)".
                        final DecimalFormat format = new DecimalFormat("#,###", new java.text.DecimalFormatSymbols(Locale.ENGLISH));
                        format.setGroupingSize(3);
                        // Cleared first, because a new adapter is built on this same list each
                        // time the dialog opens.
                        echeanceOptions.clear();
                        echeanceOptions.add("");
                        // Prices are extraPrice times 1, 3, 5 and 10 for 1, 3, 6 and 12 months.
                        // With extraPrice 4000, the 6-month label reads XAF 20,000.
                        echeanceOptions.add(MainActivity.language.contains("fr") ? ("01 Mois (XAF "+format.format(MainActivity.extraPrice)+")") : ("01 Month (XAF "+format.format(MainActivity.extraPrice)+")"));
                        echeanceOptions.add(MainActivity.language.contains("fr") ? ("03 Mois (XAF "+format.format(MainActivity.extraPrice*3)+")") : ("03 Months (XAF "+format.format(MainActivity.extraPrice*3)+")"));
                        echeanceOptions.add(MainActivity.language.contains("fr") ? ("06 Mois (XAF "+format.format(MainActivity.extraPrice*5)+")") : ("06 Months (XAF "+format.format(MainActivity.extraPrice*5)+")"));
                        echeanceOptions.add(MainActivity.language.contains("fr") ? ("12 Mois (XAF "+format.format(MainActivity.extraPrice*10)+")") : ("12 Months (XAF "+format.format(MainActivity.extraPrice*10)+")"));

                        ArrayAdapter<String> adap = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, echeanceOptions);
                        adap.setDropDownViewResource(R.layout.my_spinner_dropdown_item_dark);
                        spinner2.setAdapter(adap);
                        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int arg2, long arg3) {

                                String arg = (String) spinner2.getItemAtPosition(arg2);
                                if(arg0.getChildAt(0) != null) {
                                    ((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
                                }

                                // The blank entry has no "XAF", so it leaves total, operationDate
                                // and the end-date line unchanged.
                                if(arg.contains("XAF")) {
                                    // The price starts two characters after the first "F", which
                                    // is the one in "XAF" because the label text before it has
                                    // none, and stops before the closing parenthesis. "03 Months
                                    // (XAF 15,000)" gives "15,000", which is 3 months at
                                    // extraPrice 5000.
                                    String price = arg.substring(arg.indexOf("F") + 2, (arg.length() - 1));
                                    // Whitespace and commas are removed before parsing; the
                                    // labels group with commas only, so parseInt reads the price in the
                                    // listener. With 50,000 at 5000 a month, the result is 10,
                                    // which the lines below turn into 12.
                                    int num_mois = (int) (Integer.parseInt(price.replaceAll("\\s+","").replace(",", "")) / MainActivity.extraPrice);
                                    // 6 and 12 months are billed as 5 and 10
                                    num_mois = num_mois == 5 ? 6 : num_mois;
                                    num_mois = num_mois == 10 ? 12 : num_mois;

                                    if (arg.contains(price)) {
                                        // total keeps the commas; they are stripped again when the
                                        // amount is read.
                                        total.setText(price);
                                        // The new end date is addMonths applied to the current
                                        // end, or to one day before the reference date when access
                                        // has expired. With an expired account, addMonths moves
                                        // that base forward to the reference day, so a 1-month
                                        // term ending on the 10th starts from the 10th and ends on
                                        // the 9th of the next month.
                                        operationDate = addMonths((new SimpleDateFormat("yyyy").format(subscriber.accessEndDate).equals("1971") || (subscriber.accessEndDate.before(MainActivity.referenceDate))) ? new Date(
                                                        MainActivity.referenceDate.getTime() - 86400000
                                                ) : subscriber.accessEndDate, num_mois);
                                        echeanceT.setText(r(R.string.app_echeance) + " " + new SimpleDateFormat("EEE dd/MMM/yyyy").format(operationDate));
                                    }
                                    else if (arg.contains(price)) {
                                        total.setText(price);
                                        operationDate = addMonths((new SimpleDateFormat("yyyy").format(subscriber.accessEndDate).equals("1971") || (subscriber.accessEndDate.before(MainActivity.referenceDate))) ? new Date(
                                                        MainActivity.referenceDate.getTime() - 86400000
                                                ) : subscriber.accessEndDate, num_mois);
                                        echeanceT.setText(r(R.string.app_echeance) + " " + new SimpleDateFormat("EEE dd/MMM/yyyy").format(operationDate));
                                    }
                                    else if (arg.contains(price)) {
                                        total.setText(price);
                                        operationDate = addMonths((new SimpleDateFormat("yyyy").format(subscriber.accessEndDate).equals("1971") || (subscriber.accessEndDate.before(MainActivity.referenceDate))) ? new Date(
                                                        MainActivity.referenceDate.getTime() - 86400000
                                                ) : subscriber.accessEndDate, num_mois);
                                        echeanceT.setText(r(R.string.app_echeance) + " " + new SimpleDateFormat("EEE dd/MMM/yyyy").format(operationDate));
                                    }
                                    else if (arg.contains(price)) {
                                        total.setText(price);
                                        operationDate = addMonths((new SimpleDateFormat("yyyy").format(subscriber.accessEndDate).equals("1971") || (subscriber.accessEndDate.before(MainActivity.referenceDate))) ? new Date(
                                                        MainActivity.referenceDate.getTime() - 86400000
                                                ) : subscriber.accessEndDate, num_mois);
                                        echeanceT.setText(r(R.string.app_echeance) + " " + new SimpleDateFormat("EEE dd/MMM/yyyy").format(operationDate));
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                                // Do nothing
                            }
                        });

                        // Not cancelable, so only its three buttons close it.
                        androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                        androidx.appcompat.app.AlertDialog.Builder params = dbl;
                        params.setTitle(getString(R.string.app_droit_acces));
                        params.setView(dialogView);
                        params.setIcon(R.drawable.ic_acces);
                        params.setCancelable(false); // Cancelable
                        dbl.setPositiveButton(getString(R.string.app_payer), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {

                                Fragment ff;
                                FragmentManager eqq;
                                androidx.fragment.app.FragmentTransaction kji;

                                // Offline: an alert shows and the screen is rebuilt, so the
                                // dialog's fields start empty the next time.
                                if(!NetworkUtils.isConnected(rootView.getContext())) {
                                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), getString(R.string.app_echec_connexion_internet), getString(R.string.internet_check));

                                    ff = new HomeFragment();
                                    eqq = fm;
                                    kji = eqq.beginTransaction();
                                    kji.replace(R.id.fragment_container, ff, "my_fragment");
                                    kji.commitAllowingStateLoss();
                                    return;
                                }

                                try {
                                    // Checks run in order: a term, then a payment mode, then for
                                    // Mobile Money a nine-character contact in a known prefix
                                    // range, plus a six-character OTP for 655–659 or 690–699. A
                                    // term label containing "lect" counts as blank. The first
                                    // failure shows a toast, reloads the screen and returns.
                                    if(spinner2.getSelectedItem().toString().trim().isEmpty() || spinner2.getSelectedItem().toString().trim().contains("lect")){
                                        MainActivity.showToast(1, rootView.getContext(), MainActivity.requiredFieldMessage(getString(R.string.echeance)));
                                        ff = new HomeFragment();
                                        eqq = fm;
                                        kji = eqq.beginTransaction();
                                        kji.replace(R.id.fragment_container, ff, "my_fragment");
                                        kji.commitAllowingStateLoss();
                                        return;
                                    }
                                    else if(paiement.getSelectedItem().toString().trim().isEmpty()){
                                        MainActivity.showToast(1, getContext(), MainActivity.invalidFieldMessage(getString(R.string.mode_paiement)));
                                        ff = new HomeFragment();
                                        eqq = fm;
                                        kji = eqq.beginTransaction();
                                        kji.replace(R.id.fragment_container, ff, "my_fragment");
                                        kji.commitAllowingStateLoss();
                                        return;
                                    }
                                    else {
                                        if(paymentMode.contains("Mobile Money")){
                                            if(contact.getText().toString().trim().length() != 9 || (!detectMobilePaymentOperator(contact.getText().toString().trim()).equals("ORANGE") && !detectMobilePaymentOperator(contact.getText().toString().trim()).equals("MTN"))){
                                                MainActivity.showToast(1, rootView.getContext(), MainActivity.requiredFieldMessage(getString(R.string.compte_reabo)));
                                                ff = new HomeFragment();
                                                eqq = fm;
                                                kji = eqq.beginTransaction();
                                                kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                kji.commitAllowingStateLoss();
                                                return;
                                            }
                                            else if(detectMobilePaymentOperator(contact.getText().toString().trim()).equals("ORANGE")){
                                                if(otp.getText().toString().trim().isEmpty() || otp.getText().toString().trim().length() != 6){
                                                    MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage(getString(R.string.otp)));
                                                    ff = new HomeFragment();
                                                    eqq = fm;
                                                    kji = eqq.beginTransaction();
                                                    kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                    kji.commitAllowingStateLoss();
                                                    return;
                                                }
                                            }
                                        }

                                        // The progress dialog is posted rather than shown here.
                                        // onClick already runs on the main thread, so it appears
                                        // once this handler returns.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog = new ProgressDialog(rootView.getContext());
                                                progressDialog.setMessage(r(R.string.app_op_en_cours));
                                                progressDialog.show();
                                            }
                                        });

                                        // The same cleanup as for the dial code: spaces and commas
                                        // are removed.
                                        amount = total.getText().toString().trim().replaceAll("\\s+","").replace(",", "");

                                        Call<PaymentResponse> call;

                                        // df joins arguments two to nineteen of the first call
                                        // with commas, leaving out the first and the last, so the
                                        // hash covers exactly those fields.
                                        String df = "";
                                        if(paymentMode.contains("Mobile Money")) {
                                            df = "-," + subscriber.decoderNumber + ",-,-," + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(operationDate) + ",-,-,-,-," + subscriber.decoderNumber + ",-," + MainActivity.language + ",-,-," + (amount) + "," + detectMobilePaymentOperator(contact.getText().toString()) + "," + contact.getText().toString() + "," + (otp.getText().toString().isEmpty() ? "-" : otp.getText().toString());
                                            // First step: the second argument is "-". The first
                                            // reply must echo hashMd5(df) before the pay step is
                                            // sent.
                                            call = MainActivity.apiService.registerUserWithOtp(
                                                    subscriber.decoderNumber + ":-",
                                                    "-",
                                                    subscriber.decoderNumber,
                                                    "-",
                                                    "-",
                                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(operationDate),
                                                    "-",
                                                    "-",
                                                    "-",
                                                    "-",
                                                    subscriber.decoderNumber,
                                                    "-",
                                                    MainActivity.language,
                                                    "-",
                                                    "-",
                                                    amount,
                                                    detectMobilePaymentOperator(contact.getText().toString()),
                                                    contact.getText().toString(),
                                                    otp.getText().toString().isEmpty() ? "-" : otp.getText().toString(),
                                                    "-"
                                            );
                                        }
                                        else{
                                            // On the card path, operator, contact and OTP are
                                            // fixed to the gateway value and two "-", and the call
                                            // ends with "create". df still covers only arguments
                                            // two to nineteen.
                                            df = "-," + subscriber.decoderNumber + ",-,-," + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(operationDate) + ",-,-,-,-," + subscriber.decoderNumber + ",-," + MainActivity.language + ",-,-," + (amount) + "," + "BIZAO,-,-";
                                            call = MainActivity.apiService.registerUserWithOtp(
                                                    subscriber.decoderNumber + ":-",
                                                    "-",
                                                    subscriber.decoderNumber,
                                                    "-",
                                                    "-",
                                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(operationDate),
                                                    "-",
                                                    "-",
                                                    "-",
                                                    "-",
                                                    subscriber.decoderNumber,
                                                    "-",
                                                    MainActivity.language,
                                                    "-",
                                                    "-",
                                                    amount,
                                                    "BIZAO",
                                                    "-",
                                                    "-",
                                                    "create"
                                            );
                                        }

                                        // The hash is stored in the static pendingHash, which the
                                        // callback reads when the reply arrives.
                                        pendingHash = hashMd5(df);

                                        call.enqueue(new Callback<PaymentResponse>() {
                                            @Override
                                            public void onFailure(Call<PaymentResponse> call, Throwable t) {
                                                // Each failure path dismisses the progress dialog,
                                                // shows a toast and reloads the home screen.
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Fragment ff;
                                                FragmentManager eqq;
                                                androidx.fragment.app.FragmentTransaction kji;

                                                MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));

                                                ff = new HomeFragment();
                                                eqq = fm;
                                                kji = eqq.beginTransaction();
                                                kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                kji.commitAllowingStateLoss();
                                            }

                                            @Override
                                            public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                                                PaymentResponse pmp = response.body();

                                                if (pmp != null) {
                                                    if (pmp.getState().equals("Ok")) {
                                                        // A null hash is compared as the empty string.
                                                        pendingHash = pendingHash == null ? "" : pendingHash;

                                                        // the server echoes the request hash before the first "|"
                                                        if (pmp.getCode().substring(0, pmp.getCode().indexOf("|")).equals(pendingHash)) {
                                                            // Second step: the same fields with "pay" as the
                                                            // second argument. The Mobile Money reply is handled
                                                            // inline below; the card reply goes to
                                                            // PaymentCallback.
                                                            if(paymentMode.contains("Mobile Money")) {
                                                                Call<PaymentResponse> call1 = MainActivity.apiService.registerUserWithOtp(
                                                                        subscriber.decoderNumber + ":-",
                                                                        "pay",
                                                                        subscriber.decoderNumber,
                                                                        "-",
                                                                        "-",
                                                                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(operationDate),
                                                                        "-",
                                                                        "-",
                                                                        "-",
                                                                        "-",
                                                                        subscriber.decoderNumber,
                                                                        "-",
                                                                        MainActivity.language,
                                                                        "-",
                                                                        "-",
                                                                        amount,
                                                                        detectMobilePaymentOperator(contact.getText().toString()),
                                                                        contact.getText().toString(),
                                                                        otp.getText().toString().isEmpty() ? "-" : otp.getText().toString(),
                                                                        "-"
                                                                );

                                                                call1.enqueue(new Callback<PaymentResponse>() {
                                                                    @Override
                                                                    public void onFailure(Call<PaymentResponse> call, Throwable t) {
                                                                        if (progressDialog.isShowing()) {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                        Fragment ff;
                                                                        FragmentManager eqq;
                                                                        androidx.fragment.app.FragmentTransaction kji;

                                                                        MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));

                                                                        ff = new HomeFragment();
                                                                        eqq = fm;
                                                                        kji = eqq.beginTransaction();
                                                                        kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                                        kji.commitAllowingStateLoss();
                                                                    }

                                                                    @Override
                                                                    public void onResponse(Call<PaymentResponse> call1, Response<PaymentResponse> response) {
                                                                        PaymentResponse pmp = response.body();

                                                                        if (pmp != null) {
                                                                            // Only the state "Ok" extends access. The new end
                                                                            // date is stored locally before the success dialog
                                                                            // opens.
                                                                            if (pmp.getState().equals("Ok")) {
                                                                                CompteDao compteDao = new CompteDao(rootView.getContext());
                                                                                compteDao.open();
                                                                                // accessEndDate takes the date chosen in the term
                                                                                // spinner, not a date from the reply.
                                                                                subscriber.accessEndDate = operationDate;
                                                                                compteDao.update(
                                                                                        subscriber
                                                                                );
                                                                                compteDao.close();

                                                                                if (progressDialog.isShowing()) {
                                                                                    progressDialog.dismiss();
                                                                                }
                                                                                androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                                                                                androidx.appcompat.app.AlertDialog.Builder params = dbl;
                                                                                params.setCancelable(false); // Cancelable
                                                                                params.setIcon(R.drawable.success); // Logo
                                                                                dbl.setMessage(getString(R.string.app_succes_op));
                                                                                dbl.setTitle(getString(R.string.app_infos));
                                                                                dbl.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                    public void onClick(final DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();
                                                                                        final Fragment ff = new HomeFragment();
                                                                                        // This reload uses the fragment's own parent manager
                                                                                        // rather than the static fm.
                                                                                        final FragmentManager fm = getParentFragmentManager();
                                                                                        final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                                                                                        ft.replace(R.id.fragment_container, ff, "my_fragment");
                                                                                        ft.commitAllowingStateLoss();
                                                                                    }
                                                                                });

                                                                                androidx.appcompat.app.AlertDialog dialog = dbl.create();
                                                                                dialog.show();
                                                                                final TextView voucherMessage = (TextView) dialog.findViewById(android.R.id.message);
                                                                                Linkify.addLinks(voucherMessage, Linkify.ALL);
                                                                            } else {
                                                                                if (progressDialog.isShowing()) {
                                                                                    progressDialog.dismiss();
                                                                                }
                                                                                Fragment ff;
                                                                                FragmentManager eqq;
                                                                                androidx.fragment.app.FragmentTransaction kji;

                                                                                // Any other state shows the server's message text as
                                                                                // the toast.
                                                                                MainActivity.showToast(1, rootView.getContext(), pmp.getMsg());

                                                                                ff = new HomeFragment();
                                                                                eqq = fm;
                                                                                kji = eqq.beginTransaction();
                                                                                kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                                                kji.commitAllowingStateLoss();
                                                                            }
                                                                        } else {
                                                                            if (progressDialog.isShowing()) {
                                                                                progressDialog.dismiss();
                                                                            }
                                                                            Fragment ff;
                                                                            FragmentManager eqq;
                                                                            androidx.fragment.app.FragmentTransaction kji;

                                                                            MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));

                                                                            ff = new HomeFragment();
                                                                            eqq = fm;
                                                                            kji = eqq.beginTransaction();
                                                                            kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                                            kji.commitAllowingStateLoss();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                            else {
                                                                Call<PaymentResponse> call1 = MainActivity.apiService.registerUserWithOtp(
                                                                        subscriber.decoderNumber + ":-",
                                                                        "pay",
                                                                        subscriber.decoderNumber,
                                                                        "-",
                                                                        "-",
                                                                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").format(operationDate),
                                                                        "-",
                                                                        "-",
                                                                        "-",
                                                                        "-",
                                                                        subscriber.decoderNumber,
                                                                        "-",
                                                                        MainActivity.language,
                                                                        "-",
                                                                        "-",
                                                                        amount,
                                                                        "BIZAO",
                                                                        "-",
                                                                        "-",
                                                                        "create"
                                                                );

                                                                // PaymentCallback receives this instance and takes
                                                                // the card flow's pay reply.
                                                                call1.enqueue(new PaymentCallback(HomeFragment.this));
                                                            }
                                                        }
                                                        else {
                                                            // A reply that does not echo the hash stops the flow
                                                            // before the pay step.
                                                            if (progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }
                                                            Fragment ff;
                                                            FragmentManager eqq;
                                                            androidx.fragment.app.FragmentTransaction kji;

                                                            MainActivity.showToast(1, rootView.getContext(), getString(R.string.rqte_corompu));

                                                            ff = new HomeFragment();
                                                            eqq = fm;
                                                            kji = eqq.beginTransaction();
                                                            kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                            kji.commitAllowingStateLoss();
                                                        }
                                                    } else {
                                                        if (progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }
                                                        Fragment ff;
                                                        FragmentManager eqq;
                                                        androidx.fragment.app.FragmentTransaction kji;

                                                        MainActivity.showToast(1, rootView.getContext(), pmp.getMsg());

                                                        ff = new HomeFragment();
                                                        eqq = fm;
                                                        kji = eqq.beginTransaction();
                                                        kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                        kji.commitAllowingStateLoss();
                                                    }
                                                } else {
                                                    if (progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    Fragment ff;
                                                    FragmentManager eqq;
                                                    androidx.fragment.app.FragmentTransaction kji;

                                                    MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));

                                                    ff = new HomeFragment();
                                                    eqq = fm;
                                                    kji = eqq.beginTransaction();
                                                    kji.replace(R.id.fragment_container, ff, "my_fragment");
                                                    kji.commitAllowingStateLoss();
                                                }
                                            }
                                        });
                                    }
                                }
                                catch(Exception e){
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    e.printStackTrace();

                                    MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op) + ": " + e.getLocalizedMessage());

                                    ff = new HomeFragment();
                                    eqq = fm;
                                    kji = eqq.beginTransaction();
                                    kji.replace(R.id.fragment_container, ff, "my_fragment");
                                    kji.commitAllowingStateLoss();
                                }
                            }
                        });
                        dbl.setNegativeButton(getString(R.string.app_annuler), new ReplaceFragmentRetryListener());
                        // The help button opens the explanation dialog again, with its own pay and
                        // understood listeners.
                        dbl.setNeutralButton(getString(R.string.app_aces_aide), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                                androidx.appcompat.app.AlertDialog.Builder params = dbl;
                                params.setCancelable(false); // Cancelable
                                params.setIcon(R.drawable.ic_apropos); // Logo
                                dbl.setMessage(getString(R.string.app_aces_aide_text));
                                dbl.setTitle(getString(R.string.app_aces_aide));
                                dbl.setPositiveButton(getString(R.string.app_payer), new TriggerMainClickListener());
                                dbl.setNegativeButton(getString(R.string.app_compris), new ReplaceFragmentListener());
                                dbl.create().show();
                            }
                        });
                        dbl.create().show();
                    }
                    else{
                        // When the access icon is tapped while another screen fills the container,
                        // the home screen comes back instead of the dialog.
                        final Fragment ecc = new HomeFragment();
                        final FragmentManager xc = fm;
                        final androidx.fragment.app.FragmentTransaction cc = xc.beginTransaction();
                        cc.replace(R.id.fragment_container, ecc, "my_fragment");
                        cc.commitAllowingStateLoss();
                    }
                }
                catch (Exception bg){
                    bg.printStackTrace();
                }
            }
        });

        try {
            // The floating buttons sit in the activity layout and are found through
            // rootView.getRootView(). The main one is visible only when an account is stored.
            myFab = (FloatingActionButton) rootView.getRootView().findViewById(R.id.myFab);
            CompteDao cpd = new CompteDao(rootView.getContext());
            cpd.open();
            if (!cpd.getAll().isEmpty()){
                myFab.setVisibility(View.VISIBLE);
                myFab.setOnClickListener(new ToggleFabListener());
            }
            else{
                myFab.setVisibility(View.INVISIBLE);
            }
            cpd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Opens a dialog promoting a companion app, whose button launches the app when
            // installed and opens its store page otherwise. The next floating button does the same
            // for another package.
            moneyAngelFab = (FloatingActionButton) rootView.getRootView().findViewById(R.id.myMoneyAngelFab);
            moneyAngelFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any open keyboard is hidden first; ma must already be set, which
                        // onResume does.
                        final View focus = ma.getCurrentFocus();
                        if(focus != null) {
                            ((InputMethodManager) ma.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                        // As with the access icon, the dialog needs a HomeFragment in the
                        // container; otherwise the screen reloads.
                        Fragment t = fm.findFragmentById(R.id.fragment_container);
                        if (t instanceof HomeFragment) {
                            fab_view = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_fab, null, false);

                            TextView descriptionText = (TextView) fab_view.findViewById(R.id.description_fab);
                            descriptionText.setText(rootView.getContext().getString(R.string.app_fab_moneyangel));

                            Button myButton = (Button) fab_view.findViewById(R.id.btn_fab);
                            myButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismisses the promo dialog that the static dialog field
                                    // receives just below when it is shown.
                                    dialog.dismiss();
                                    PackageManager pm = ma.getPackageManager();
                                    // getPackageInfo throws NameNotFoundException for a package
                                    // that is not installed, which clears the flag.
                                    boolean app_installed = true;
                                    try {
                                        pm.getPackageInfo("com.example.moneyangel", PackageManager.GET_ACTIVITIES);
                                    } catch (PackageManager.NameNotFoundException ignored) {
                                        app_installed = false;
                                    }
                                    if (app_installed) {
                                        Intent LaunchIntent = ma.getPackageManager().getLaunchIntentForPackage("com.example.moneyangel");
                                        S(LaunchIntent);
                                    } else {
                                        // The store link carries MainActivity.language as its hl
                                        // parameter.
                                        Uri uri = Uri.parse("market://details?id=com.example.moneyangel&hl="+MainActivity.language);
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        S(goToMarket);
                                    }
                                }
                            });

                            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                                    rootView.getContext(),
                                    R.style.MyDialogTheme
                            );

                            androidx.appcompat.app.AlertDialog.Builder params = dialogBuilder;
                            params.setTitle("Money Angel");
                            params.setView(fab_view);
                            params.setIcon(R.drawable.moneyangel_logo);
                            params.setCancelable(true);

                            dialog = dialogBuilder.show();
                        } else {
                            final Fragment ff = new HomeFragment();
                            final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, ff, "my_fragment");
                            ft.commitAllowingStateLoss();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Same flow as the previous floating button, with a different package, title, text and
            // icon.
            burotikFab = (FloatingActionButton) rootView.getRootView().findViewById(R.id.myBurotikFab);
            burotikFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final View focus = ma.getCurrentFocus();
                        if(focus != null) {
                            ((InputMethodManager) ma.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                        final Fragment t = fm.findFragmentById(R.id.fragment_container);
                        if (t instanceof HomeFragment) {
                            fab_view = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_fab, null, false);

                            TextView descriptionText = (TextView) fab_view.findViewById(R.id.description_fab);
                            descriptionText.setText(rootView.getContext().getString(R.string.app_fab_burotik));

                            Button myButton = (Button) fab_view.findViewById(R.id.btn_fab);
                            myButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    PackageManager pm = ma.getPackageManager();
                                    boolean app_installed = true;
                                    try {
                                        pm.getPackageInfo("com.example.burotik", PackageManager.GET_ACTIVITIES);
                                    } catch (PackageManager.NameNotFoundException ignored) {
                                        app_installed = false;
                                    }
                                    if (app_installed) {
                                        Intent LaunchIntent = ma.getPackageManager().getLaunchIntentForPackage("com.example.burotik");
                                        S(LaunchIntent);
                                    } else {
                                        Uri uri = Uri.parse("market://details?id=com.example.burotik&hl="+MainActivity.language);
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        S(goToMarket);
                                    }
                                }
                            });

                            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                                    rootView.getContext(),
                                    R.style.MyDialogTheme
                            );

                            androidx.appcompat.app.AlertDialog.Builder params = dialogBuilder;
                            params.setTitle("Burotik");
                            params.setView(fab_view);
                            params.setIcon(R.drawable.burotik_logo);
                            params.setCancelable(true);

                            dialog = dialogBuilder.show();
                        } else {
                            final Fragment ff = new HomeFragment();
                            final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, ff, "my_fragment");
                            ft.commitAllowingStateLoss();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Opens the phone top-up dialog. Its views go into static fields so that
            // OperatorSelectListener, SuggestionClickListener and AmountWatcher, which get no
            // arguments, work with the same objects.
            blueFab = (FloatingActionButton) rootView.getRootView().findViewById(R.id.myBlueFab);
            blueFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final View focus = ma.getCurrentFocus();
                        if (focus != null) {
                            ((InputMethodManager) ma.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                        Fragment t = fm.findFragmentById(R.id.fragment_container);
                        if (t instanceof HomeFragment) {
                            dji = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_input_blue, null, false);

                            typeRecharge	     = (Spinner) dji.findViewById(R.id.val_type_recharge);

                            line_valeur_dialog	 = (LinearLayout) dji.findViewById(R.id.line_valeur_dialog);
                            // The value line, the bundle field and the amount field start hidden
                            // each time the dialog is built.
                            line_valeur_dialog.setVisibility(View.GONE);
                            forfait_dialog		 = forfaitInput = (EditText) dji.findViewById(R.id.val_forfait_dialog);
                            forfait_dialog.setVisibility(View.GONE);
                            montant_dialog		 = montantInput = (EditText) dji.findViewById(R.id.val_montant_dialog);
                            montant_dialog.setVisibility(View.GONE);
                            num                  = (EditText) dji.findViewById(R.id.val_blue_dialog);
                            num1                 = (EditText) dji.findViewById(R.id.val_blue_dialog_confirm);
                            contact1             = (EditText) dji.findViewById(R.id.val_contact_blue);
                            otp1                 = (EditText) dji.findViewById(R.id.val_otp_blue);

                            // Rebuilt on each open: blank, then the credit label, then the bundle
                            // label.
                            operatorsOptions.clear();
                            operatorsOptions.add("");
                            operatorsOptions.add(rootView.getContext().getString(R.string.credit));
                            operatorsOptions.add(rootView.getContext().getString(R.string.forfait));

                            ArrayAdapter<String> adap = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, operatorsOptions);
                            adap.setDropDownViewResource(R.layout.my_spinner_dropdown_item_dark);
                            typeRecharge.setAdapter(adap);
                            typeRecharge.setOnItemSelectedListener(new OperatorSelectListener());

                            forfait_dialog.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Action 1 is MotionEvent.ACTION_UP, so the bundle list opens
                                    // once per tap, when the finger lifts.
                                    if (event.getAction() == 1) {
                                        final View focus = ma.getCurrentFocus();
                                        if (focus != null) {
                                            ((InputMethodManager) ma.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
                                        }

                                        viewX = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_input_blue_bundles, null, false);
                                        ll = bundlesList = (ListView) viewX.findViewById(R.id.listForfaits);

                                        final TextView textView = (TextView) viewX.findViewById(R.id.infos_nb);
                                        textView.setText(r(R.string.app_forfait_warn));

                                        // The 28 bundle labels come from string resources in this
                                        // fixed order.
                                        ArrayList<String> bundles = new ArrayList<String>();
                                        bundles.add(r(R.string.app_bluecall));
                                        bundles.add(r(R.string.app_blueNight));
                                        bundles.add(r(R.string.app_blueMos));
                                        bundles.add(r(R.string.app_blueMom));
                                        bundles.add(r(R.string.app_blueMol));
                                        bundles.add(r(R.string.app_blueMoxl));
                                        bundles.add(r(R.string.app_blue1s));
                                        bundles.add(r(R.string.app_blue1m));
                                        bundles.add(r(R.string.app_blue1l));
                                        bundles.add(r(R.string.app_blue1xl));
                                        bundles.add(r(R.string.app_blue1xxl));
                                        bundles.add(r(R.string.app_blueNouss));
                                        bundles.add(r(R.string.app_blueNousm));
                                        bundles.add(r(R.string.app_blueNousl));
                                        bundles.add(r(R.string.app_blueNousxl));
                                        bundles.add(r(R.string.app_blueNousxxl));
                                        bundles.add(r(R.string.app_blueGos));
                                        bundles.add(r(R.string.app_blueGom));
                                        bundles.add(r(R.string.app_blueGol));
                                        bundles.add(r(R.string.app_blueGoxl));
                                        bundles.add(r(R.string.app_blueGoxxl));
                                        bundles.add(r(R.string.app_blueGoplusd));
                                        bundles.add(r(R.string.app_blueGopluss));
                                        bundles.add(r(R.string.app_blueGoplusm));
                                        bundles.add(r(R.string.app_blueGoplusl));
                                        bundles.add(r(R.string.app_blueHomes));
                                        bundles.add(r(R.string.app_blueHomem));
                                        bundles.add(r(R.string.app_blueHomel));

                                        MixedRowAdapter rowAdapter = new MixedRowAdapter(
                                                rootView.getContext(),
                                                bundles,
                                                0
                                        );

                                        ll.setFastScrollEnabled(true);
                                        ll.setAdapter(rowAdapter);
                                        ll.setOnItemClickListener(new SuggestionClickListener());

                                        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                                                k(),
                                                R.style.MyDialogTheme
                                        );

                                        androidx.appcompat.app.AlertDialog.Builder params = dialogBuilder;
                                        params.setTitle(getString(R.string.app_choisir));
                                        params.setView(viewX);
                                        params.setIcon(R.drawable.ic_assistance);
                                        params.setCancelable(true);

                                        // Stored in both dialog and activeDialog. The promo and
                                        // OTP dialogs also write dialog, while activeDialog is
                                        // assigned only here.
                                        dialog = activeDialog = dialogBuilder.create();
                                        dialog.show();
                                    }

                                    // Returning true consumes every touch, so the bundle field
                                    // does not take focus or open the keyboard on its own.
                                    return true;
                                }
                            });

                            montant_dialog.addTextChangedListener(new AmountWatcher());

                            num.addTextChangedListener(new TextWatcher(){
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // The keyboard closes once the target number is nine
                                    // characters and its first four digits fall in an accepted
                                    // range.
                                    if(detectCamtelOperator(num.getText().toString().trim()).equals("CAMTEL")) {
                                        InputMethodManager imm = (InputMethodManager) ma.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(num.getWindowToken(),0);
                                    }
                                }
                            });

                            num1.addTextChangedListener(new TextWatcher(){
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    if(detectCamtelOperator(num1.getText().toString().trim()).equals("CAMTEL")) {
                                        InputMethodManager imm = (InputMethodManager) ma.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(num1.getWindowToken(),0);
                                    }
                                }
                            });

                            contact1.addTextChangedListener(new TextWatcher(){
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // Same handling as the access dialog's contact field, for the
                                    // number that pays for the top-up.
                                    if(detectMobilePaymentOperator(contact1.getText().toString().trim()).equals("ORANGE") && androidx.recyclerview.widget.b_2.a(contact1) == 9){
                                        otp1.setVisibility(View.VISIBLE);

                                        InputMethodManager inputManager = (InputMethodManager) ma.getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(otp1.getWindowToken(),
                                                0);

                                        androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                                        androidx.appcompat.app.AlertDialog.Builder params = dbl;
                                        params.setTitle(getString(R.string.om_title));
                                        params.setIcon(R.drawable.ic_apropos);
                                        dbl.setMessage(getString(R.string.om_text) + " " + contact1.getText().toString().trim() + " " + getString(R.string.om_text2));
                                        dbl.setCancelable(false); // Cancelable
                                        dbl.setNegativeButton(getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int which) {
                                            }
                                        });
                                        dbl.setPositiveButton(getString(R.string.app_obtenir), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int which) {
                                                // The dial code uses the typed amount. If it is not
                                                // an integer, the value kept from the last parse is
                                                // used.
                                                try {
                                                    montantInt = Integer.parseInt(montant_dialog.getText().toString().trim());
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                String num = "";
                                                String cod = "";

                                                num = "#150*4*4*"+montantInt+"#";

                                                cod = Uri.encode(num);

                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cod));
                                                S(intent);
                                            }
                                        });
                                        dialog = dbl.create();
                                        dialog.show();
                                    }
                                    else{
                                        if(detectMobilePaymentOperator(contact1.getText().toString().trim()).equals("MTN") && androidx.recyclerview.widget.b_2.a(contact1) == 9) {
                                            otp1.setVisibility(View.INVISIBLE);

                                            InputMethodManager inputManager = (InputMethodManager) ma.getSystemService(
                                                    Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(otp1.getWindowToken(),
                                                    0);

                                            String title = r(R.string.mtn_momo_title);
                                            String texto = r(R.string.mtn_momo_text1) + " " + contact1.getText().toString().trim();

                                            MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), title, texto);
                                        }
                                        else{
                                            otp1.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            });

                            otp1.addTextChangedListener(new TextWatcher(){
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    if(androidx.recyclerview.widget.b_2.a(otp1) == 6){
                                        InputMethodManager imm = (InputMethodManager) ma.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(otp1.getWindowToken(),0);
                                    }
                                }
                            });


                            // Not cancelable; the pay button validates the form and starts the
                            // two-step top-up.
                            androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                            androidx.appcompat.app.AlertDialog.Builder params = dbl;
                            params.setTitle(getString(R.string.app_recharge) + " CAMTEL");
                            params.setView(dji);
                            params.setIcon(R.drawable.ic_fab_parent);
                            params.setCancelable(false); // Cancelable
                            dbl.setPositiveButton(getString(R.string.app_payer), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Offline stops here without reloading; the AlertDialog button
                                    // has already closed the dialog.
                                    if(!NetworkUtils.isConnected(rootView.getContext())) {
                                        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), getString(R.string.app_echec_connexion_internet), getString(R.string.internet_check));
                                        return;
                                    }

                                    try {
                                        // A non-integer amount becomes 0 and fails the range check
                                        // below.
                                        montantInt = Integer.parseInt(montant_dialog.getText().toString().trim());
                                    }
                                    catch (Exception ex){
                                        montantInt = 0;
                                        ex.printStackTrace();
                                    }

                                    try {
                                        // Checks run in order: a type, an amount from 100 to
                                        // 9,999,999, a target number that detectCamtelOperator
                                        // accepts and that equals its confirmation, a
                                        // nine-character payer contact in a known range, and a
                                        // six-character OTP for 655–659 or 690–699. Each failure
                                        // shows a toast and returns.
                                        if (typeRecharge.getSelectedItem().toString().trim().isEmpty()) {
                                            MainActivity.showToast(1, rootView.getContext(), MainActivity.requiredFieldMessage(getString(R.string.type_recharge)));
                                            return;
                                        }
                                        else if (montantInt < 100 || montantInt > 9999999) {
                                            MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage(getString(R.string.montant)));
                                            return;
                                        }
                                        else if (detectCamtelOperator(num.getText().toString().trim()).equals("CAMTEL")) {
                                            if(!num.getText().toString().trim().equals(num1.getText().toString().trim())){
                                                MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage(getString(R.string.confirm_num_recharge)));
                                                return;
                                            }
                                        }
                                        else {
                                            MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage(getString(R.string.num_recharge)));
                                            return;
                                        }
                                        if(contact1.getText().toString().trim().length() != 9 || (!detectMobilePaymentOperator(contact1.getText().toString().trim()).equals("ORANGE") && !detectMobilePaymentOperator(contact1.getText().toString().trim()).equals("MTN"))){
                                            MainActivity.showToast(1, rootView.getContext(), MainActivity.requiredFieldMessage(getString(R.string.compte_paie)));
                                            return;
                                        }
                                        else if(detectMobilePaymentOperator(contact1.getText().toString().trim()).equals("ORANGE")){
                                            if(otp1.getText().toString().trim().isEmpty() || otp1.getText().toString().trim().length() != 6){
                                                MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage(getString(R.string.otp)));
                                                return;
                                            }
                                        }

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog = new ProgressDialog(rootView.getContext());
                                                progressDialog.setMessage(r(R.string.recharge_som_attente));
                                                progressDialog.show();
                                            }
                                        });

                                        // Reset on every attempt, so a code from an earlier
                                        // attempt is not sent.
                                        bundleCode = "-";

                                        // the bundle code sits between ":" and "(" in the chosen bundle label
                                        String f3r = typeRecharge.getSelectedItem().toString();
                                        // A type label containing "dit" sends "-". Any other
                                        // non-blank type takes the code from the bundle field with
                                        // spaces removed: "Night : NX1 (500)" becomes
                                        // "Night:NX1(500)", and the code is "NX1". A bundle text
                                        // with no "(" makes substring throw, and the catch below
                                        // reports it.
                                        if(!f3r.isEmpty() && !f3r.contains("dit")){
                                            String k_ = forfait_dialog.getText().toString().replace(" ", "");
                                            bundleCode = k_.substring(k_.indexOf(":") + 1, k_.indexOf("("));
                                        }

                                        // df1 joins arguments two to nine of the first call.
                                        // Unlike the access flow, the reply code must equal the
                                        // whole hash.
                                        String df1 = "-,"+
                                                subscriber.decoderNumber+","+
                                                "-,"+
                                                num.getText().toString().trim()+","+
                                                (contact1.getText().toString().trim())+","+
                                                (otp1.getText().toString().trim().isEmpty() ? "-" : otp1.getText().toString().trim())+","+
                                                detectMobilePaymentOperator(contact1.getText().toString().trim())+","+
                                                (montantInt);

                                        // The first call carries "security" where the second call
                                        // carries the bundle code.
                                        Call<PaymentResponse> call = MainActivity.apiService.submitPayment(
                                                "security",
                                                "-",
                                                subscriber.decoderNumber,
                                                "-",
                                                num.getText().toString().trim(),
                                                contact1.getText().toString().trim(),
                                                otp1.getText().toString().trim().isEmpty() ? "-" : otp1.getText().toString().trim(),
                                                detectMobilePaymentOperator(contact1.getText().toString().trim()),
                                                String.valueOf(montantInt),
                                                MainActivity.language);

                                        pendingHash = hashMd5(df1);

                                        call.enqueue(new Callback<PaymentResponse>() {
                                            @Override
                                            public void onFailure(Call<PaymentResponse> call, Throwable t) {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }

                                                MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));
                                            }

                                            @Override
                                            public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                                                PaymentResponse pmp = response.body();

                                                if (pmp != null) {
                                                    if (pmp.getState().equals("Ok")) {
                                                        pendingHash = pendingHash == null ? "" : pendingHash;

                                                        // An exact match is required here, where the access
                                                        // flow compares only the text before the first "|".
                                                        if (pmp.getCode().equals(pendingHash)) {
                                                            Call<PaymentResponse> call1 = MainActivity.apiService.submitPayment(
                                                                    bundleCode,
                                                                    "-",
                                                                    subscriber.decoderNumber,
                                                                    "-",
                                                                    num.getText().toString().trim(),
                                                                    contact1.getText().toString().trim(),
                                                                    otp1.getText().toString().trim().isEmpty() ? "-" : otp1.getText().toString().trim(),
                                                                    detectMobilePaymentOperator(contact1.getText().toString().trim()),
                                                                    String.valueOf(montantInt),
                                                                    MainActivity.language);

                                                            call1.enqueue(new Callback<PaymentResponse>() {
                                                                @Override
                                                                public void onFailure(Call<PaymentResponse> call, Throwable t) {
                                                                    if (progressDialog.isShowing()) {
                                                                        progressDialog.dismiss();
                                                                    }

                                                                    MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));
                                                                }

                                                                @Override
                                                                public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                                                                    PaymentResponse pmp = response.body();

                                                                    if (pmp != null) {
                                                                        if (pmp.getState().equals("Ok")) {
                                                                            if (progressDialog.isShowing()) {
                                                                                progressDialog.dismiss();
                                                                            }
                                                                            androidx.appcompat.app.AlertDialog.Builder dbl = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                                                                            androidx.appcompat.app.AlertDialog.Builder params = dbl;
                                                                            params.setCancelable(false); // Cancelable
                                                                            params.setIcon(R.drawable.success); // Logo
                                                                            dbl.setMessage(getString(R.string.app_succes_op));
                                                                            dbl.setTitle(getString(R.string.app_infos));
                                                                            // ReplaceFragmentListener handles Ok. Unlike the
                                                                            // access flow, failures here only show a toast and
                                                                            // leave the screen as it is.
                                                                            dbl.setPositiveButton("Ok", new ReplaceFragmentListener());

                                                                            androidx.appcompat.app.AlertDialog dialog = dbl.create();
                                                                            dialog.show();
                                                                            final TextView voucherMessage = (TextView) dialog.findViewById(android.R.id.message);
                                                                            Linkify.addLinks(voucherMessage, Linkify.ALL);
                                                                        } else {
                                                                            if (progressDialog.isShowing()) {
                                                                                progressDialog.dismiss();
                                                                            }
                                                                            MainActivity.showToast(1, rootView.getContext(), pmp.getMsg());
                                                                        }
                                                                    } else {
                                                                        if (progressDialog.isShowing()) {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                        MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else {
                                                            if (progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }
                                                            MainActivity.showToast(1, rootView.getContext(), getString(R.string.rqte_corompu));
                                                        }
                                                    } else {
                                                        if (progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }
                                                        MainActivity.showToast(1, rootView.getContext(), pmp.getMsg());
                                                    }
                                                } else {
                                                    if (progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op));
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        e.printStackTrace();
                                        MainActivity.showToast(1, rootView.getContext(), getString(R.string.app_echec_op) + ": " + e.getLocalizedMessage());
                                    }
                                }
                            });
                            // DialogCloseListener handles cancel.
                            dbl.setNegativeButton(getString(R.string.app_annuler), new DialogCloseListener());
                            dbl.create().show();
                        } else {
                            final Fragment cc = new HomeFragment();
                            final FragmentManager vb = fm;
                            final androidx.fragment.app.FragmentTransaction ng = vb.beginTransaction();
                            ng.replace(R.id.fragment_container, cc, "my_fragment");
                            ng.commitAllowingStateLoss();
                        }
                    }
                    catch (Exception bg){
                        bg.printStackTrace();
                    }
                }
            });
        } catch (Exception ig){
            ig.printStackTrace();
        }

        try {
            // Opens the access dialog at once for an expired account whose decoder number starts
            // with "1000000", through the handler attached above.
            if (subscriber.accessEndDate.before(MainActivity.referenceDate) && (subscriber.decoderNumber.startsWith("1000000"))) {
                MainActivity.acesIcon.performClick();
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Refreshes fm and ma, marks the home item through a_2.e and chooses phoneNumber. It then
     * queues the server loads, starts the background check and calls the static loaders of the
     * other screens.
     */
    @Override
    public final void onResume() {
        super.onResume();
        fm = fragmentManager = getParentFragmentManager();
        ma = hostActivity = getActivity();
        loadingState = 0;

        android.support.v4.media.a_2.e(((MainActivity) getActivity()).navigationView, R.id.nav_accueil, true);

        // accountId is used when ledEnabled is set or irEnabled is not; deviceId is used only with
        // irEnabled set and ledEnabled clear. Both pairs come from the settings reply read in
        // loadSubscriptions, so this may use values from an earlier reply.
        phoneNumber = (MainActivity.ledEnabled || !MainActivity.irEnabled) ? MainActivity.accountId : MainActivity.deviceId;
        try {
            // loadSubscriptions only enqueues its requests, so their replies arrive after this
            // method returns.
            loadSubscriptions();
            checkSubscriptionAsync();
            RenewalListFragment.loadPendingRenewals(rootView.getContext());
            DecoderFragment.loadDecoders(rootView.getContext());
            AchatListFragment.refreshAchats(rootView.getContext());
            NotificationsFragment.loadNotifications(rootView.getContext());
            // The drawer is enabled only once some earlier step has set subscriber.
            if(subscriber != null) {
                ((MainActivity) getActivity()).setDrawerEnabled(true);
            }
        }
        catch (Exception ke){
            ke.printStackTrace();
        }
    }

    /**
     * Runs only online. It takes the first stored account, fills in missing dates and queues a
     * status request and a settings request. When exactly one decoder is stored, it restores more
     * from a saved file. The settings reply updates MainActivity's static settings and the account
     * row.
     */
    public final void loadSubscriptions() {
        try {
            boolean isConnect = NetworkUtils.isConnected(rootView.getContext());
            if (!isConnect) {
                return;
            }
            CompteDao cpd = new CompteDao(rootView.getContext());
            cpd.open();
            ArrayList accounts = cpd.getAll();
            cpd.close();
            if (!accounts.isEmpty()) {
                subscriber = (Subscription) accounts.get(0);

                // Afterwards both dates hold a value: a null endDate becomes now, and a null
                // accessEndDate becomes one day before now.
                subscriber.endDate = subscriber.endDate == null ? new Date() : subscriber.endDate;

                subscriber.accessEndDate = subscriber.accessEndDate == null ? (new Date(System.currentTimeMillis() - 24*60*60*1000)) : subscriber.accessEndDate;

                // Status request with only the decoder number filled in. MobileTvAccessCallback handles
                // the result.
                Call<PaymentResponse> statusCall = MainActivity.apiService.registerUserWithOtp(
                        subscriber.decoderNumber + ":-",
                        "-",
                        subscriber.decoderNumber,
                        "-", "-", "-", "-", "-", "-", "-",
                        subscriber.decoderNumber,
                        "-", "-", "-", "-", "-", "-", "-", "-", "-"
                );

                // MobileTvAccessCallback receives the status reply.
                statusCall.enqueue(new MobileTvAccessCallback());

                // The query key is the decoder number followed by "|".
                Call<PaymentResponse> m2_call0_ = MainActivity.apiService.queryDecoderPayment(
                        subscriber.decoderNumber+"|"
                );

                m2_call0_.enqueue(new Callback<PaymentResponse>() {
                    @Override
                    public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                        PaymentResponse reabt = response.body();
                        if (reabt != null) {
                            if (reabt.getState().equals("Ok")) {
                                try {
                                    // "|"-separated settings: code|loyalty flag|then up to 7 values
                                    String d = reabt.getMsg();

                                    // The first value becomes status, and the second sets active
                                    // only when it is exactly "1". For "S|1|a|b|c|d|e|f", status
                                    // is "S", active is TRUE and th holds a to f with i equal to
                                    // 5.
                                    subscriber.status = d.substring(0, d.indexOf("|"));

                                    String b = d.substring(d.indexOf("|") + 1);

                                    String s = b.substring(0, b.indexOf("|"));

                                    subscriber.active = s.equals("1");

                                    String n = b.substring(b.indexOf("|") + 1);

                                    // th holds at most seven values. An eighth overflows the
                                    // array, and the catch below then skips everything after it,
                                    // including saveSettings and the account update.
                                    String th[] = new String[7];
                                    int i = 0;

                                    while (n.contains("|")){
                                        th[i] = n.substring(0, n.indexOf("|"));
                                        n = n.substring(n.indexOf("|") + 1);
                                        i++;
                                    }

                                    // The text after the last "|" becomes the final value, at
                                    // index i; i counts the separators that the loop consumed.
                                    th[i] = n;

                                    // i > 3 means at least five values. th[5] is also read below,
                                    // so with exactly five values parsing fails, and the catch
                                    // skips the save.
                                    if(i > 3) {
                                        String fa[] = (th[0].split(","));
                                        if (fa.length > 1) {
                                            // retryCount takes the first comma part of th[0], and
                                            // only when there are at least two parts.
                                            MainActivity.retryCount = Integer.parseInt(fa[0]);
                                        }

                                        String li[] = (th[1].split(","));
                                        if (li.length > 1) {
                                            // th[1] is read as "mode,state" and only when it has
                                            // at least two parts.
                                            MainActivity.gatewayMode = li[0];
                                            MainActivity.gatewayState = li[1];
                                        }

                                        // th[2] holds two "value,flag" pairs separated by ";".
                                        // "acc,1;dev,0" sets accountId to "acc" with ledEnabled
                                        // TRUE, and deviceId to "dev" with irEnabled FALSE. These
                                        // decide phoneNumber the next time onResume runs.
                                        String cu[] = (th[2].split(";"));
                                        if (cu.length > 1) {
                                            String cur1[] = (cu[0].split(","));
                                            if (cur1.length > 1) {
                                                MainActivity.accountId = cur1[0];
                                                MainActivity.ledEnabled = cur1[1].equals("1");
                                            }
                                            String cur2[] = (cu[1].split(","));
                                            if (cur2.length > 1) {
                                                MainActivity.deviceId = cur2[0];
                                                MainActivity.irEnabled = cur2[1].equals("1");
                                            }
                                        }

                                        // th[3] must be an integer, or parseInt throws and the
                                        // save is skipped.
                                        MainActivity.refreshDelay = Integer.parseInt(th[3]);

                                        // th[4] is a dd/MM/yyyy day; lastSync becomes the last
                                        // millisecond of that day.
                                        MainActivity.lastSync = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(th[4] + " 23:59:59 999");

                                        // th[5] sets extraPrice, the monthly price the access
                                        // dialog multiplies for its terms.
                                        MainActivity.extraPrice = Float.parseFloat(th[5]);
                                    }

                                    // Runs even when i is 3 or less; only status and active have
                                    // changed then.
                                    MainActivity.saveSettings();

                                    CompteDao cpd = new CompteDao(rootView.getContext());
                                    cpd.open();
                                    cpd.update(subscriber);
                                    subscriber = cpd.findById(subscriber.id);
                                    cpd.close();

                                    // The loyalty button shows only when active is TRUE; null and
                                    // FALSE hide it.
                                    cmfButton = (ImageButton) rootView.findViewById(R.id.cmf);
                                    if(subscriber.active != null){
                                        if(subscriber.active){
                                            cmfButton.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            cmfButton.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    else {
                                        cmfButton.setVisibility(View.INVISIBLE);
                                    }

                                    rootView.invalidate();
                                } catch (Exception sku) {
                                    sku.printStackTrace();
                                }
                            }
                        }
                    }

                    // A failed settings request changes nothing.
                    @Override
                    public void onFailure(Call<PaymentResponse> call, Throwable t) {

                    }
                });

                try {
                    DecoderDao dcd = new DecoderDao(rootView.getContext());
                    dcd.open();
                    // The restore runs only when exactly one decoder is stored.
                    int nombreDecodeurGere = dcd.getAll().size();
                    Boolean nouveau = nombreDecodeurGere == 1;
                    if (nouveau) {
                        // The file's first line holds ";"-separated fields, twelve per decoder. In
                        // order they are name, address, number, bouquet id, expiry, active, valid,
                        // city, trial flag and notes, then two fields this loop does not read.
                        String memory = AccountFragment.readFirstLine(rootView.getContext(), "com_android_decox_cm.fsl");
                        boolean ok = false;
                        if (!(memory.isEmpty())) {
                            // 12 fields per saved decoder, at most 5 decoders
                            String[] zdt = memory.split(";");

                            // The loop stops once five decoders are stored, and ok then opens the
                            // maximum dialog. A number that is already stored is skipped and not
                            // counted.
                            for (int i = 0; i < zdt.length; i += 12) {
                                if (nombreDecodeurGere >= 5) {
                                    ok = true;
                                    break;
                                }
                                if (dcd.getByNumber(zdt[i + 2]) == null) {
                                    Customer decod = new Customer();
                                    decod.setId(null);
                                    decod.setName(zdt[i]);
                                    decod.address = (zdt[i + 1]);
                                    decod.setNumber(zdt[i + 2]);
                                    // The bouquet row is read with a direct query. The id was
                                    // parsed as an integer first, so the selection text holds only
                                    // that integer.
                                    SQLiteDatabase writableDatabase = new DatabaseHelper(rootView.getContext()).getWritableDatabase();
                                    Integer bouquetId = Integer.parseInt(zdt[i + 3]);
                                    decod.setBouquet(BouquetDao.fromCursor(writableDatabase.query("bouquet", new String[] {"id", "name", "code", "prix"}, " id = " + bouquetId, null, null, null, null)));
                                    writableDatabase.close();
                                    try {
                                        // An expiry that does not parse is left unset, and the
                                        // decoder is still inserted.
                                        decod.setExpiryDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(zdt[i + 4]));
                                    } catch (Exception erd) {
                                        erd.printStackTrace();
                                    }
                                    // Each flag is TRUE only for the exact text "1".
                                    decod.setActive(zdt[i + 5].equals("1"));
                                    decod.setValid(zdt[i + 6].equals("1"));
                                    decod.city = (zdt[i + 7]);
                                    decod.trial = zdt[i + 8].equals("1");
                                    decod.notes = (zdt[i + 9]);

                                    dcd.insert(decod);

                                    nombreDecodeurGere += 1;
                                }
                            }
                        }

                        // Tells the user that the limit was reached while saved decoders remained
                        // in the file.
                        if (ok) {
                            AlertDialog.Builder dbl = new AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                            dbl.setCancelable(false);
                            dbl.setIcon(R.drawable.ic_apropos);
                            dbl.setMessage(rootView.getContext().getString(R.string.app_max_deco)
                                    + "\n\n" +
                                    rootView.getContext().getString(R.string.app_recup_abone));
                            dbl.setTitle("Maximum");
                            dbl.setNegativeButton("Ok", new DismissListener());

                            Dialog dialog = dbl.create();
                            dialog.show();
                            final TextView voucherMessage = (TextView) dialog.findViewById(android.R.id.message);
                            Linkify.addLinks(voucherMessage, Linkify.ALL);
                        }
                    }
                    dcd.close();
                }
                catch (Exception zut){
                    zut.printStackTrace();
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts a space after every third character, counted from the left, then trims the trailing
     * one. "12345678" gives "123 456 78" and "123456" gives "123 456"; null gives the empty
     * string.
     */
    public static String formatAmount (String amount) {
        String amt = "";
        try {
            if(amount != null) {
                for(int i = 0; i < amount.length(); i ++){
                    if(((i+1) % 3) == 0){
                        amt += amount.substring(i, i + 1) + " ";
                    }
                    else {
                        amt += amount.substring(i, i + 1);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return amt.trim();
    }

    /**
     * Returns the matching label for a nine-character number whose first four digits fall in
     * 2220–2239, 2420–2439 or 6200–6209, and "NOT SUPPORTED" for anything else. "222512345"
     * matches and "621012345" does not. Non-digits in the first four make parseInt throw, which
     * also returns "NOT SUPPORTED".
     */
    public static String detectCamtelOperator(String msisdn){
        try {
            if(msisdn != null && msisdn.length() == 9) {
                int test = Integer.parseInt(msisdn.substring(0, 4));
                return (test >= 2220 && test <= 2239) || (test >= 2420 && test <= 2439) || (test >= 6200 && test <= 6209) ? "CAMTEL" : "NOT SUPPORTED";
            }
            return "NOT SUPPORTED";
        }
        catch (Exception e){
            return "NOT SUPPORTED";
        }
    }

    /**
     * Starts a new thread on every call. After the 5-second wait, with a network and a stored
     * account, it either asks the server for notifications or queues the stored one for display on
     * the main thread.
     */
    public static void checkSubscriptionAsync() {
        new Thread() {
            @Override
            public synchronized void run() {
                try {
                    // The flag is set before the 5-second sleep, so a call made while another
                    // thread is still sleeping does nothing.
                    if (!isChecking) {
                        isChecking = Boolean.TRUE;
                        Thread.sleep(5000L);
                        // Offline, the flag is cleared but no new check is scheduled. The next
                        // call from onResume or a dialog restarts the loop.
                        if (NetworkUtils.isConnected(rootView.getContext())) {
                            try {
                                CompteDao cpd = new CompteDao(rootView.getContext());
                                cpd.open();
                                if (!cpd.getAll().isEmpty()) {
                                    // The account is reread on every pass, so subscriber follows
                                    // rows written by other screens.
                                    subscriber = (Subscription) cpd.getAll().get(0);
                                    // The device string is built once and kept in deviceInfo. Each
                                    // part has its own try, so one failure does not drop the
                                    // others.
                                    if (deviceInfo.isEmpty()) {
                                        try {
                                            deviceInfo = deviceInfo + "BRAND_" + Build.BRAND;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            deviceInfo = deviceInfo + "|MODEL_" + Build.MODEL;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            deviceInfo = deviceInfo + "|SDK_" + Build.VERSION.SDK_INT;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    NotificationDao notificationDao = new NotificationDao(rootView.getContext());
                                    notificationDao.open();
                                    // With no stored notification, the server is asked for
                                    // notifications through NotificationCheckCallback. Otherwise
                                    // the stored marker one is queued, and skipped as already seen.
                                    if (notificationDao.getByComment() == null) {
                                        // "V20.1" is the same version that refreshAccountView
                                        // writes to the account.
                                        MainActivity.apiService.getVersionDetails(subscriber.decoderNumber, deviceInfo, MainActivity.language, "V20.1", "-", "notif", "-",
                                                "-").enqueue(new NotificationCheckCallback());
                                        subscriber.endDate = subscriber.endDate == null ? MainActivity.referenceDate : subscriber.endDate;
                                        // save the sync date at most every 5 hours
                                        if (MainActivity.referenceDate.getTime() - subscriber.endDate.getTime() > 18000000L) {
                                            subscriber.endDate = MainActivity.referenceDate;
                                            CompteDao cpd1 = new CompteDao(rootView.getContext());
                                            cpd1.open();
                                            cpd1.update(subscriber);
                                            cpd1.close();
                                        }
                                    } else {
                                        // The banner from getByComment is copied into a Video with
                                        // the same six values, because bannerList holds Video
                                        // entries.
                                        Banner latest = notificationDao.getByComment();
                                        // The queue holds only this entry, so each pass does not
                                        // add it once more.
                                        bannerList.clear();
                                        bannerList.add(new Video(latest.label, latest.getTitle(), latest.getTitleEn(), latest.getComment(), latest.getCommentEn(), latest.getLink()));
                                        bannerIndex = bannerList.size();
                                        new Handler(Looper.getMainLooper()).post(new ShowStoredBannerRunnable());
                                    }
                                    notificationDao.close();
                                }
                                cpd.close();
                            } catch (Exception e) {
                                // A failure here clears the flag and starts a new check right
                                // away, which waits another 5 seconds.
                                e.printStackTrace();
                                isChecking = Boolean.FALSE;
                                checkSubscriptionAsync();
                            }
                        } else {
                            isChecking = Boolean.FALSE;
                        }
                    }
                } catch (Exception e) {
                    // Failures outside the inner try, including an interrupted sleep, also restart
                    // the check.
                    e.printStackTrace();
                    isChecking = Boolean.FALSE;
                    checkSubscriptionAsync();
                }
            }
        }.start();
    }

    /**
     * Writes nothing to the bundle and does not call super, so the fragment saves no state.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {}

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters, or null when MD5 is not available.
     */
    public final String hashMd5(String df) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(df.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<messageDigest.length;i++) {
                // OR-ing 0x100 makes every byte three hex digits, and substring(1, 3) keeps the
                // last two with any leading zero: 0x0A becomes "10a", then "0a".
                hexString.append(Integer.toHexString(messageDigest[i] & 0xFF | 0x100).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            return null;
        }
    }

    /**
     * Returns an access end date: the last millisecond of the day before the same day of the
     * month, that many months later. A date before the reference date is first moved one day
     * forward. A null argument or a parse failure gives null.
     */
    public final Date addMonths(Date past, Integer months) {
        Date result = null;
        if(past != null && months != null) {
            if(past.before(MainActivity.referenceDate)){
                past = new Date(past.getTime() + (24*60*60*1000));
            }
            int future = months;
            int pday = Integer.parseInt(new SimpleDateFormat("dd").format(past));
            int pmonth = Integer.parseInt(new SimpleDateFormat("MM").format(past));
            int pyear = Integer.parseInt(new SimpleDateFormat("yyyy").format(past));

            // the new end date is the day before the same day, n months later
            int fday = pday == 1 ? 31 : pday - 1;
            // For day 1, the day before is the 31st of the previous month, wrapping month 1 to
            // month 12 of the previous year. Day 1 of month 3 gives fday 31 and fmonth 2, and one
            // month later that is the 31st of month 3.
            int fmonth = pday == 1 ? (pmonth == 1 ? 12 : pmonth - 1) : pmonth;
            int fyear = pday == 1 ? ((pmonth == 1 ? 12 : pmonth - 1) == 12 ? pyear - 1 : pyear) : pyear;
            // Each step moves fmonth by one and wraps 12 to 1 with a year increase. Month 11 plus
            // 3 months gives month 2 of the next year.
            while (future > 0) {
                fmonth = (fmonth == 12) ? 1 : fmonth + 1;
                fyear = fmonth == 1 ? (fyear + 1) : fyear;
                future--;
            }

            try {
                result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                        fyear + "-" +
                                (fmonth < 10 ? ("0" + fmonth) : fmonth) + "-" +
                                (fday < 10 ? ("0" + fday) : fday) + " 23:59:59.999"
                );

                // step back while the day overflows into the next month
                while (Integer.parseInt(new SimpleDateFormat("MM").format(result)) != fmonth) {
                    // From day 31 of month 1 with one month, the first parse reads the 30th of
                    // month 2, which lenient parsing rolls into month 3. The loop then tries the
                    // 29th, which is valid in a leap year, or goes on to the 28th.
                    fday = fday - 1;
                    result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                            fyear + "-" +
                                    (fmonth < 10 ? ("0" + fmonth) : fmonth) + "-" +
                                    (fday < 10 ? ("0" + fday) : fday) + " 23:59:59.999"
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Still null when past or months was null, or when parsing threw.
        return result;
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        // rootView holds the container passed in, not the inflated layout. All the static lookups
        // through rootView search that container.
        // The screen being replaced, often a HomeFragment, is still in the container until after
        // onStart; it is taken out first so that those lookups find this screen's views.
        container.removeAllViews();
        rootView = container;
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.accueil_fragment, container, false);
    }

    /**
     * Classifies a number by its first three digits: 650–654 and 670–689 return one operator code,
     * and 655–659 and 690–699 return the other, the one for which callers also ask for an OTP. Any
     * other prefix, a string of three characters or fewer, null or a non-numeric prefix returns
     * the input itself. "677123456" falls in the first range. Length is checked by the callers,
     * not here.
     */
    public final String detectMobilePaymentOperator(String msisdn){
        try {
            if(msisdn != null && msisdn.length() > 3) {
                int test = Integer.parseInt(msisdn.substring(0, 3));
                return ((test >= 650) && (test <= 654)) || ((test >= 670) && (test <= 689)) ? "MTN" : ((test >= 655) && (test <= 659)) || ((test >= 690) && (test <= 699)) ? "ORANGE" : msisdn;
            }
            return msisdn;
        }
        catch (Exception e){
            return msisdn;
        }
    }

    /**
     * Accessors for the promo fields that ReactivationListener fills from the fourteen "|"-separated
     * values of the synchronization reply and reads back to write the promo renewal order.
     */
    public static void setPendingRef(HomeFragment owner, String value) {
        owner.pendingBouquetCode = value;
    }

    public static String getPendingRef(HomeFragment owner) {
        return owner.pendingBouquetCode;
    }

    /**
     * From here on, each pair keeps its value in a field whose name differs from the accessor's
     * name. Change a field only together with both of its accessors.
     */
    public static void setDealerName(HomeFragment owner, String value) {
        owner.pendingQuantity = value;
    }

    public static String getDealerName(HomeFragment owner) {
        return owner.pendingQuantity;
    }

    public static void setDealerCode(HomeFragment owner, String value) {
        owner.pendingCharm = value;
    }

    public static String getDealerCode(HomeFragment owner) {
        return owner.pendingCharm;
    }

    public static void setPackageTitle(HomeFragment owner, String value) {
        owner.pendingSecondScreen = value;
    }

    public static String getPackageTitle(HomeFragment owner) {
        return owner.pendingSecondScreen;
    }

    public static void setPackageActive(HomeFragment owner, String value) {
        owner.pendingPvr = value;
    }

    public static String getPackageActive(HomeFragment owner) {
        return owner.pendingPvr;
    }

    public static void setOfferDays(HomeFragment owner, String value) {
        owner.pendingBasicOption = value;
    }

    public static String getOfferDays(HomeFragment owner) {
        return owner.pendingBasicOption;
    }

    public static void setExpiryDate(HomeFragment owner, String value) {
        owner.pendingSuperOption = value;
    }

    public static String getExpiryDate(HomeFragment owner) {
        return owner.pendingSuperOption;
    }

    public static void setOfferTitle(HomeFragment owner, String value) {
        owner.pendingRenewalDate = value;
    }

    public static String getOfferTitle(HomeFragment owner) {
        return owner.pendingRenewalDate;
    }

    public static void setOfferActive(HomeFragment owner, String value) {
        owner.pendingEndDate = value;
    }

    public static String getOfferActive(HomeFragment owner) {
        return owner.pendingEndDate;
    }

    public static void setLevel(HomeFragment owner, String value) {
        owner.pendingStartDate = value;
    }

    public static String getLevel(HomeFragment owner) {
        return owner.pendingStartDate;
    }

    /**
     * The four promo values that nothing reads back are not kept.
     */
    public static void resetPhone(HomeFragment owner, String value) {
    }

    public static void resetCode(HomeFragment owner, String value) {
    }

    public static void resetLevel(HomeFragment owner, String value) {
    }

    public static void resetAmount(HomeFragment owner, String value) {
    }
}
