/*
 * Drives one order form in three modes held in mode: "add" builds a new Order, "mod" reuses a
 * given one, and "sup" shows a stored order read-only. All wiring happens in onResume, which
 * onStart also calls: it parses the flat price-tier table, finds every view through the static
 * rootView and attaches watchers and listeners. Quantity edits and the plus and minus buttons pick
 * the tier's price and shipping, recompute the delivery date in add mode and refresh total through
 * updateTotal; the agency spinner recomputes only the date. The payment-phone watcher uses
 * detectOperator to show operator-specific dialogs, and the add button validates the form, fills
 * purchase and queues it through MainActivity.apiService with AccountSubmitCallback.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.database.DatabaseHelper;
import app.decoder.AgencyItem;
import app.model.Category;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public class PurchaseFragment extends BaseFragment {

    public Spinner citySpinner;
    public Spinner agencySpinner;
    /**
     * Chooses the switch branch in onResume; "add" is the only mode in which the delivery date is
     * recomputed, and the delete button acts only in "sup".
     */
    public String mode = "add";
    public EditText appointmentInput;

    /**
     * The order being edited; onResume creates it only in add mode when it is null, so "mod" and
     * "sup" need it set beforehand. The add button writes the form into it: comment holds the
     * payment phone, discount the total, total the city id and price the per-unit amount including
     * shipping.
     */
    public Order purchase;
    public ImageButton quantityInfoButton;
    public ImageButton paymentInfoButton;
    public ImageButton placeInfoButton;
    public Button receiptButton;
    public Button addButton, deleteButton;
    /**
     * Kept across onResume runs so the spinners can return to the same items; an item whose
     * getId() is null counts as no selection.
     */
    public Category selectedCity;
    public AgencyItem selectedAgency;
    public EditText phoneInput, otpInput;
    // The watchers of the last setup: onStart and the lifecycle both run onResume, and each run
    // replaces them rather than adding more.
    public TextWatcher quantityWatcher, phoneWatcher;
    public Button minusButton;
    public Button plusButton;
    /**
     * Shown non-cancelable by the receipt and add buttons; the receipt button's offline branch
     * dismisses it if it is still showing.
     */
    public ProgressDialog progressDialog;
    public EditText nameInput, contactInput, quantityInput, priceInput, shippingInput;

    /**
     * Last value from updateTotal, (price + shipping) × quantity. The Orange dial dialog reads it,
     * and the add button stores it in purchase.discount.
     */
    public float total = 0;
    /**
     * MD5 hex of the last payment fields, written by the add button just before its request is
     * queued; the request itself does not carry it.
     */
    public static String lastDigest;
    /**
     * Static, and set to the container passed to onCreateView() rather than the inflated layout. Every
     * findViewById in this class goes through it.
     */
    public static ViewGroup rootView;
    /**
     * Folder opened by openPdf's fallback picker; static and never assigned in this class.
     */
    public static File downloadDirectory;
    /**
     * Flat list with four entries per tier: min quantity, max quantity, unit price, shipping. Tier
     * n starts at index 4n, and size() - 3 is the last tier's max, which caps the quantity.
     */
    public ArrayList<Float> tiers = new ArrayList<>();

    /**
     * Setup in onResume therefore runs twice on each start and has to tolerate repeats: click
     * listeners are replaced, tiers is cleared before parsing, and add mode keeps an existing
     * purchase.
     */
    @Override
    public final void onStart() {
        super.onStart();
        onResume();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A status containing "Ok" swaps back to the list with commitAllowingStateLoss, which does
        // not throw once state has been saved; any exception is ignored and the setup below still
        // runs.
        if (AchatListFragment.resultStatus.contains("Ok")) {
            try {
                AchatListFragment producersFragment = new AchatListFragment();
                androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, producersFragment, "my_fragment");
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }

        ((MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_achat_irb).setChecked(true);

        // each tier is "min_max_price_shipping", tiers are separated by ';'
        try {
            // Cleared first because onResume runs more than once. Example:
            // "1_5_2,5p_100;6_10_2_50" gives [1, 5, 2.5, 100, 6, 10, 2, 50], the price losing its
            // "p" and its comma becoming a dot. A parse failure ends the loop and keeps whatever
            // was added before it.
            tiers.clear();
            String[] arr = MainActivity.tierTable.split(";");
            for (int i = 0; i < arr.length; i++) {
                String[] str = arr[i].split("_");
                tiers.add(Float.parseFloat(str[0]));
                tiers.add(Float.parseFloat(str[1]));
                if (str[2].contains("p")) str[2] = str[2].replace("p", "");
                tiers.add(Float.parseFloat(str[2].replace(',', '.')));
                tiers.add(Float.parseFloat(str[3]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every view is looked up again on each run through the static rootView, so these calls
        // search whichever container the latest onCreateView stored.
        nameInput = (EditText) rootView.findViewById(R.id.val_nom_c);
        // Subscriber's full name with a null part left out: first name "A" and a null last name
        // give "A ".
        nameInput.setText((HomeFragment.subscriber.firstName != null ? HomeFragment.subscriber.firstName + " " : "") + (HomeFragment.subscriber.lastName != null ? HomeFragment.subscriber.lastName : ""));
        contactInput = (EditText) rootView.findViewById(R.id.val_contacte);
        contactInput.setText(HomeFragment.subscriber.reference);

        quantityInput = (EditText) rootView.findViewById(R.id.val_qte);
        quantityInput.removeTextChangedListener(quantityWatcher);
        quantityInput.addTextChangedListener(quantityWatcher = new TextWatcher() {
            // Normalises the quantity, then derives price, shipping, delivery date and total from
            // it. The setText calls below fire this watcher again from inside itself; the nested
            // run sees an already corrected value, so it changes nothing more and the outer run
            // then continues.
            public void afterTextChanged(Editable s) {
                try {
                    if (quantityInput.getText().toString().trim().isEmpty())
                        quantityInput.setText("0");
                    int quantity = quantityInput.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(quantityInput.getText().toString().trim());
                    if (quantity < 0) {
                        quantity = 0;
                        quantityInput.setText("0");
                    }
                    // Above the last tier's max the value is capped: with tiers 1–5 and 6–10, an
                    // entry of 25 becomes 10. With an empty tier list get(size() - 3) throws, and
                    // the catch below skips everything else.
                    if (quantity > tiers.get(tiers.size() - 3)) {
                        quantity = tiers.get(tiers.size() - 3).intValue();
                        quantityInput.setText("" + quantity);
                    }
                    // The first tier whose inclusive range holds the quantity wins; if none does
                    // (0 when the first min is 1), price and shipping keep their previous text.
                    for (int i = 0; i < tiers.size(); i += 4) {
                        if (quantity >= tiers.get(i) && quantity <= tiers.get(i + 1)) {
                            priceInput.setText(tiers.get(i + 2).toString());
                            shippingInput.setText(tiers.get(i + 3).toString());
                            break;
                        }
                    }
                    // The date is only recomputed in add mode; with no agency, or the blank entry
                    // whose id is null, the appointment is cleared in every mode.
                    if (selectedAgency != null) {
                        if (selectedAgency.getId() != null) {
                            if (mode.equals("add")) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                int day = 0;
                                int date = 0;
                                int dayName = calendar.get(Calendar.DAY_OF_WEEK);
                                // range is the agency's delivery delay in working days; it drops
                                // to 0 when getNbreIrb() is at least getNbreIrbCmde() plus the
                                // entered quantity.
                                int range = selectedAgency.getNbreJoursLiv();
                                if (selectedAgency.getNbreIrb() >= (selectedAgency.getNbreIrbCmde() + Integer.parseInt(quantityInput.getText().toString().trim())))
                                    range = 0;
                                // count calendar days until the delivery delay in working days has passed
                                while (day <= range) {
                                    // dayName follows Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for
                                    // Saturday; each pass moves one calendar day and counts it
                                    // only Monday to Friday. The loop ends after range + 1 working
                                    // days: from Thursday with range 2 it passes Fri, Sat, Sun,
                                    // Mon and Tue, so date = 5. With range 0, a Friday start gives
                                    // date = 3, the Monday.
                                    if (dayName == 7) {
                                        dayName = 1;
                                    } else {
                                        dayName = dayName + 1;
                                    }
                                    if (dayName > 1 && dayName < 7) {
                                        day++;
                                    }
                                    date = date + 1;
                                }
                                // Adds whole 24-hour blocks to the current instant, so the time of
                                // day is kept and daylight-saving shifts are not adjusted for.
                                purchase.deliveryDate = new Date(System.currentTimeMillis() + (date * 86400000L));
                                // Rounded to whole days, as the clock may tick between the two reads. The day word gets an "s"
                                // only when the absolute count exceeds 1.
                                int diffInDays = Math.round((purchase.deliveryDate.getTime() - System.currentTimeMillis()) / (1000f * 60 * 60 * 24));
                                // SimpleDateFormat uses the default locale for the day and month
                                // names, followed by the day count in brackets.
                                appointmentInput.setText(new SimpleDateFormat("EEE dd/MMM/yyyy").format(purchase.deliveryDate) + " (" + diffInDays + " " + (((diffInDays < 0 ? (diffInDays * (-1)) : diffInDays) > 1) ? r(R.string.app_jour) + "s" : r(R.string.app_jour)) + ")");
                            }
                        } else appointmentInput.setText("");
                    } else
                        appointmentInput.setText("");
                    // Refreshes total from the price, shipping and quantity just set; its -1
                    // failure result is ignored here.
                    updateTotal();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) { }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Assigned after the quantity watcher is attached; the watcher reads these fields only
        // when it runs, and the first run comes from the setText calls further down.
        priceInput = (EditText) rootView.findViewById(R.id.val_prix);
        shippingInput = (EditText) rootView.findViewById(R.id.val_expedt);

        agencySpinner = (Spinner) rootView.findViewById(R.id.val_agence);
        citySpinner = (Spinner) rootView.findViewById(R.id.val_ville);
        appointmentInput = (EditText) rootView.findViewById(R.id.val_rendezvous);

        quantityInfoButton = (ImageButton) rootView.findViewById(R.id.les_b_pmnt);
        paymentInfoButton = (ImageButton) rootView.findViewById(R.id.les_m_pmnt);
        placeInfoButton = (ImageButton) rootView.findViewById(R.id.les_b_age);

        // Local reference: updateTotal finds the total view again itself, and only "sup" mode
        // writes through this one.
        TextView totalInput=(TextView)rootView.findViewById(R.id.val_total_irb);
        addButton = (Button) rootView.findViewById(R.id.btn_add_irb);
        receiptButton = (Button) rootView.findViewById(R.id.btn_receipt_irb);
        deleteButton = (Button) rootView.findViewById(R.id.btn_del_achat_irb);
        minusButton= (Button) rootView.findViewById(R.id.btn_moins);
        plusButton= (Button) rootView.findViewById(R.id.btn_plus);
        phoneInput=(EditText)rootView.findViewById(R.id.val_contact_irb);
        otpInput=(EditText)rootView.findViewById(R.id.val_otp_irb);
        otpInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Hides the keyboard once six characters are typed, the OTP length the add button
                // requires for Orange numbers.
                if (otpInput.getText().length() == 6) {
                    View view = h().getCurrentFocus();
                    if (view != null) {
                        ((InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        final TextView titleInput=(TextView)rootView.findViewById(R.id.lab_titre);

        phoneInput.removeTextChangedListener(phoneWatcher);
        phoneInput.addTextChangedListener(phoneWatcher = new TextWatcher() {

            // Acts only once the payment phone has exactly nine characters and a prefix
            // detectOperator labels ORANGE or MTN; any other text hides the OTP field. The dialogs
            // appear again each time an edit brings the text back to nine characters, and never in
            // "sup" mode, where the field is filled from the stored order.
            public void afterTextChanged(Editable s) {

                otpInput = (EditText) rootView.findViewById(R.id.val_otp_irb);

                if(detectOperator(phoneInput.getText().toString().trim()).equals("ORANGE") &&
                        phoneInput.getText().length()==9){
                    View view = h().getCurrentFocus();
                    if (view != null) {
                        ((InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Orange with gatewayMode containing "online" shows the OTP field and a dialog
                    // offering to dial the code that yields it.
                    if(MainActivity.gatewayMode.contains("online")) {
                        otpInput.setVisibility(View.VISIBLE);
                        if(mode.equals("sup")) {}
                        else {
                            // Not cancelable, so back or an outside tap cannot close it; one of
                            // its two buttons must be pressed.
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                            builder.setTitle(getString(R.string.om_title));
                            builder.setIcon(R.drawable.ic_apropos);
                            builder.setMessage(getString(R.string.om_text) + " " +
                                    phoneInput.getText().toString().trim() + " " +
                                    getString(R.string.om_text2));
                            builder.setCancelable(false);
                            // This listener does nothing, so the negative button only closes the
                            // dialog.
                            builder.setNegativeButton(getString(R.string.app_oui), new OrangeYesListener());
                            builder.setPositiveButton(getString(R.string.app_obtenir), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The amount is total truncated to an int: 1500.9 gives
                                    // "#150*4*4*1500#". Uri.encode turns each '#' into %23,
                                    // because a bare '#' would start the URI fragment and cut the
                                    // number short.
                                    String uri = "#150*4*4*" + ((int) total) + "#";
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(uri)));
                                    S(intent);
                                }
                            });
                            builder.show();
                        }
                    }else {
                        // Offline: the OTP field stays hidden and the message names the phone and
                        // the operator code; Ok only closes the dialog, while Cancel replaces this
                        // form with HomeFragment.
                        otpInput.setVisibility(View.INVISIBLE);
                        if(mode.equals("sup")) {}
                        else {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                            builder.setTitle(getString(R.string.paiement_offline));
                            builder.setIcon(R.drawable.ic_alert);
                            // The nine-x placeholder is replaced before the five-x one; the other
                            // order would consume the first five x of the longer placeholder and
                            // leave "xxxx" behind it.
                            builder.setMessage(getString(R.string.paiement_offline_text).
                                    replace("xxxxxxxxx",phoneInput.getText()).replace("xxxxx","#150#"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new OrangeOfflineOkListener());
                            builder.setNegativeButton(getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    HomeFragment fragment = new HomeFragment();
                                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                    ft.commit();
                                }
                            });
                            builder.show();
                        }
                    }
                }else if(detectOperator(phoneInput.getText().toString().trim()).equals("MTN") &&
                        phoneInput.getText().length()==9){

                    View view = h().getCurrentFocus();
                    if (view != null) {
                        ((InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    otpInput.setVisibility(View.INVISIBLE);
                    // The MTN branch reads MainActivity.gatewayState, while the Orange branch
                    // reads gatewayMode. Online MTN needs no OTP, so only an information alert is
                    // shown; offline gets the same dialog as Orange with its own code.
                    if(MainActivity.gatewayState.contains("online")) {
                        if(mode.equals("sup")) {}
                        else {
                            MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(),
                                    r(R.string.mtn_momo_title),
                                    r(R.string.mtn_momo_text1) + " " + phoneInput.getText().toString().trim());
                        }
                    }else {
                        if(mode.equals("sup")) {}
                        else {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                            builder.setTitle(getString(R.string.paiement_offline));
                            builder.setIcon(R.drawable.ic_alert);
                            builder.setMessage(getString(R.string.paiement_offline_text).
                                    replace("xxxxxxxxx", phoneInput.getText()).replace("xxxxx", "*126#"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new MtnOfflineOkListener());
                            builder.setNegativeButton(getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    HomeFragment fragment = new HomeFragment();
                                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, fragment, "my_fragment");
                                    ft.commit();
                                }
                            });
                            builder.show();
                        }
                    }
                }else {otpInput.setVisibility(View.INVISIBLE);}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Expects the field to hold an integer, which the quantity watcher keeps in place for
        // empty or negative text. The setText below fires that watcher, which already does the
        // tier lookup, date and total; the steps after it then repeat that work on the same value.
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    int quantity = Integer.parseInt(quantityInput.getText().toString().trim());
                    quantity = quantity - 1;
                    if (quantity < 0) {
                        quantity = 0;
                    }
                    quantityInput.setText("" + quantity);

                    for(int i=0;i<tiers.size();i+=4){
                        if (quantity >= tiers.get(i) && quantity <= tiers.get(i+1)) {
                            priceInput.setText(tiers.get(i+2).toString());
                            shippingInput.setText(tiers.get(i + 3).toString());
                            break;
                        }
                    }

                    // Same agency checks and working-day count as in the quantity watcher.
                    if(selectedAgency != null){
                        if(selectedAgency.getId() != null) {
                            if(mode.equals("add")) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                int day = 0;
                                int date = 0;
                                int dayName = calendar.get(Calendar.DAY_OF_WEEK);
                                int range = selectedAgency.getNbreJoursLiv();
                                if (selectedAgency.getNbreIrb() >= (selectedAgency.getNbreIrbCmde() + Integer.parseInt(quantityInput.getText().toString().trim())))
                                    range = 0;
                                while (day <= range) {
                                    if (dayName == 7) {
                                        dayName = 1;
                                    } else {
                                        dayName = dayName + 1;
                                    }
                                    if (dayName > 1 && dayName < 7) {
                                        day++;
                                    }
                                    date = date + 1;
                                }
                                purchase.deliveryDate = new Date(System.currentTimeMillis() + (date * 86400000L));
                                int diffInDays = Math.round((purchase.deliveryDate.getTime() - System.currentTimeMillis()) / (1000f * 60 * 60 * 24));
                                appointmentInput.setText(new SimpleDateFormat("EEE dd/MMM/yyyy").format(purchase.deliveryDate) + " (" + diffInDays + " " + (((diffInDays < 0 ? (diffInDays * (-1)) : diffInDays) > 1) ? r(R.string.app_jour) + "s" : r(R.string.app_jour)) + ")");
                            }
                        } else appointmentInput.setText("");
                    } else
                        appointmentInput.setText("");
                    updateTotal();
                }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    // Capped at the last tier's max, as in the quantity watcher; setText here also
                    // fires that watcher.
                    int quantity = Integer.parseInt(quantityInput.getText().toString().trim());
                    quantity = quantity + 1;
                    if (quantity > tiers.get(tiers.size()-3)) {
                        quantity = tiers.get(tiers.size()-3).intValue();
                    }
                    quantityInput.setText("" + quantity);

                for(int i=0;i<tiers.size();i+=4){
                    if (quantity >= tiers.get(i) && quantity <= tiers.get(i+1)) {
                        priceInput.setText(tiers.get(i+2).toString());
                        shippingInput.setText(tiers.get(i + 3).toString());
                        break;
                    }
                }

                    if(selectedAgency != null){
                        if(selectedAgency.getId() != null) {
                            if(mode.equals("add")) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                int day = 0;
                                int date = 0;
                                int dayName = calendar.get(Calendar.DAY_OF_WEEK);
                                int range = selectedAgency.getNbreJoursLiv();
                                if (selectedAgency.getNbreIrb() >= (selectedAgency.getNbreIrbCmde() + Integer.parseInt(quantityInput.getText().toString().trim())))
                                    range = 0;
                                while (day <= range) {
                                    if (dayName == 7) {
                                        dayName = 1;
                                    } else {
                                        dayName = dayName + 1;
                                    }
                                    if (dayName > 1 && dayName < 7) {
                                        day++;
                                    }
                                    date = date + 1;
                                }
                                purchase.deliveryDate = new Date(System.currentTimeMillis() + (date * 86400000L));
                                int diffInDays = Math.round((purchase.deliveryDate.getTime() - System.currentTimeMillis()) / (1000f * 60 * 60 * 24));
                                appointmentInput.setText(new SimpleDateFormat("EEE dd/MMM/yyyy").format(purchase.deliveryDate) + " (" + diffInDays + " " + (((diffInDays < 0 ? (diffInDays * (-1)) : diffInDays) > 1) ? r(R.string.app_jour) + "s" : r(R.string.app_jour)) + ")");
                            }
                        } else appointmentInput.setText("");
                    } else
                        appointmentInput.setText("");
                    updateTotal();
                }
        });
        // Each of the three info buttons shows one fixed string resource in an information alert.
        quantityInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    String msg=r(R.string.app_info_qte_irb);
                    MainActivity.showAlertDialog(R.drawable.ic_apropos,
                            rootView.getContext(),
                            "Information",
                            msg);
                }
        });
        placeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    String msg=r(R.string.app_info_lieu_irb);
                    MainActivity.showAlertDialog(R.drawable.ic_apropos,
                            rootView.getContext(),
                            "Information",
                            msg);
                }
        });
        paymentInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    String msg=r(R.string.app_info_paiement);
                    MainActivity.showAlertDialog(R.drawable.ic_apropos,
                            rootView.getContext(),
                            "Information",
                            msg);
                }
        });

        // Add-mode title; "mod" and "sup" overwrite it in the switch below.
        titleInput.setText(r(R.string.achat_irb)+" ("+r(R.string.app_nouveau_)+")");
        // City choices come from AchatListFragment.cart. getPosition finds the previous
        // selectedCity by equals, so a rerun returns the spinner to it, and the text is turned
        // white only if the spinner has already built its selected view.
        ArrayAdapter dataAdapter4 = new ArrayAdapter<>(rootView.getContext(),
                android.R.layout.simple_spinner_item, AchatListFragment.cart);
        dataAdapter4.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        citySpinner.setAdapter(dataAdapter4);
        if(selectedCity != null){
            if (selectedCity.getId() != null){
                int pos = ((ArrayAdapter) citySpinner.getAdapter()).getPosition(selectedCity);
                citySpinner.setSelection(pos, true);
                if(citySpinner.getChildAt(0) != null)
                    ((TextView) citySpinner.getChildAt(0)).setTextColor(Color.WHITE);
            }

        }

        // The mode decides how the form is filled; a value other than the three cases leaves the
        // fields as set above.
        switch (mode) {
            case "add":
                // A new Order is made only when none exists, so the second onResume at start, or a
                // return to this fragment, keeps the order in progress. Setting quantity to "0"
                // fires the quantity watcher.
                if(purchase==null){
                    purchase = new Order();
                    quantityInput.setText("0");
                    priceInput.setText("0");
                    shippingInput.setText("0");
                }
                receiptButton.setVisibility(View.INVISIBLE);deleteButton.setVisibility(View.INVISIBLE);
                break;
            // Needs purchase already set; clears its remarks and the OTP field so that a fresh OTP
            // has to be entered.
            case "mod":
                ((MainActivity) h()).navigationView.getMenu().findItem(R.id.nav_upgrade).setChecked(true);
                titleInput.setText(r(R.string.achat_irb)+" ("+r(R.string.app_upgrade)+")");
                purchase.remarks = "";
                otpInput.setText("");
                receiptButton.setVisibility(View.INVISIBLE);deleteButton.setVisibility(View.INVISIBLE);
                break;
            // Shows a stored order read-only. reference is split on '|': for "a|b|N|P (X - Y)|..."
            // two skips leave "N|P (X - Y)|...", whose first field N becomes the name.
            case "sup":
                titleInput.setText(r(R.string.achat_irb));
                String ref = purchase.reference;
                ref = ref.substring(ref.indexOf("|") + 1);
                ref = ref.substring(ref.indexOf("|") + 1);
                nameInput.setText(ref.substring(0,ref.indexOf("|")));
                // comment holds the payment phone (the add button writes it there), so the contact
                // and phone fields both show that value.
                contactInput.setText(purchase.comment);
                quantityInput.setText(purchase.quantity.toString());
                // price was stored as total / quantity and so already includes shipping, which is
                // why shipping shows 0: price 1000 and shipping 500 for 3 give total 4500 and a
                // stored price of 1500, and 1500 × 3 still equals 4500.
                priceInput.setText(purchase.price.toString());
                shippingInput.setText("0");
                shippingInput.setVisibility(View.INVISIBLE);
                // The city is found through a Category built from purchase.total, where the add
                // button stored the city id.
                citySpinner.setSelection(((ArrayAdapter) citySpinner.getAdapter()).getPosition(new Category(Integer.valueOf(Float.valueOf(purchase.total.floatValue()).intValue()))), true);
                if(citySpinner.getChildAt(0) != null)
                    ((TextView) citySpinner.getChildAt(0)).setTextColor(Color.WHITE);

                // Here the agency spinner lists all of AchatListFragment.achats, not just the
                // agencies of one city.
                ArrayAdapter dataAdapter6 = new ArrayAdapter<>(k(),
                        android.R.layout.simple_spinner_item, AchatListFragment.achats);
                dataAdapter6.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                agencySpinner.setAdapter(dataAdapter6);
                AgencyItem res = new AgencyItem();
                // One more skip leaves "P (X - Y)"; the text between "(" and " -" (here X) picks
                // the agency whose getLieu contains it. The last match wins, and with no match res
                // stays a new empty AgencyItem.
                ref = ref.substring(ref.indexOf("|") + 1);
                ref = ref.substring(0, ref.indexOf("|"));
                for (AgencyItem o : (ArrayList<AgencyItem>) AchatListFragment.achats) {
                    if (o.getLieu() != null) {
                        if (o.getLieu().contains(ref.substring(ref.indexOf("(") + 1, ref.indexOf(" -"))))
                            res = o;
                    }
                }
                agencySpinner.setSelection(((ArrayAdapter) agencySpinner.getAdapter()).getPosition(res), true);
                if(agencySpinner.getChildAt(0) != null)
                    ((TextView) agencySpinner.getChildAt(0)).setTextColor(Color.WHITE);

                // remarks holds "-" or, for Orange orders, the OTP the add button stored.
                phoneInput.setText(purchase.comment);otpInput.setText(purchase.remarks);
                otpInput.setVisibility(View.INVISIBLE);
                // Truncated rather than rounded as in add mode: 36 hours ahead shows 1, and a past
                // date gives a negative count.
                int diffInDays = (int) ((purchase.deliveryDate.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));
                appointmentInput.setText(new SimpleDateFormat("EEE dd/MMM/yyyy").format(purchase.deliveryDate) + " (" +diffInDays +" "+ ((diffInDays < 0 ? (diffInDays*(-1)) : diffInDays) > 1 ? r(R.string.app_jour) + "s" : r(R.string.app_jour)) + ")");

                // discount holds the order total, which the add button stored there.
                total=purchase.discount.floatValue();
                totalInput.setText(Float.toString(total));
                // Every input is disabled and dimmed to 0.75 alpha so the stored order cannot be
                // edited.
                nameInput.setEnabled(false);
                contactInput.setEnabled(false);
                quantityInput.setEnabled(false);
                priceInput.setEnabled(false);
                shippingInput.setEnabled(false);
                appointmentInput.setEnabled(false);
                citySpinner.setEnabled(false);
                minusButton.setEnabled(false);
                plusButton.setEnabled(false);
                agencySpinner.setEnabled(false);
                phoneInput.setEnabled(false);
                otpInput.setEnabled(false);

                nameInput.setAlpha((float) 0.75);
                contactInput.setAlpha((float) 0.75);
                quantityInput.setAlpha((float) 0.75);
                priceInput.setAlpha((float) 0.75);
                shippingInput.setAlpha((float) 0.75);
                appointmentInput.setAlpha((float) 0.75);
                citySpinner.setAlpha((float) 0.75);
                agencySpinner.setAlpha((float) 0.75);
                phoneInput.setAlpha((float) 0.75);
                otpInput.setAlpha((float) 0.75);

                // Looked up again before hiding; GONE, unlike INVISIBLE, also gives up its space
                // in the layout.
                addButton = (Button) rootView.findViewById(R.id.btn_add_irb);
                addButton.setVisibility(View.GONE);
                break;
        }

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Rebuilds the agency list for the chosen city: a blank AgencyItem first, then
                // each agency whose getArrondissement matches the city's getNomFr ignoring case. A
                // city whose id is null leaves the agency list as it was.
                selectedCity = (Category) citySpinner.getItemAtPosition(position);
                if(parent.getChildAt(0) != null)
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                if(selectedCity.getId() != null){
                    ArrayList<AgencyItem> cat = new ArrayList<>();
                    cat.clear();
                    cat.add(new AgencyItem());
                    for( AgencyItem agency: (ArrayList<AgencyItem>) AchatListFragment.achats) {
                        if (agency.getId() != null) {
                            if (agency.getArrondissement().equalsIgnoreCase(selectedCity.getNomFr()))
                                cat.add(agency);
                        }
                    }
                    ArrayAdapter<AgencyItem> dataAdapter = new ArrayAdapter<AgencyItem>(k(),
                            android.R.layout.simple_spinner_item, cat);
                    dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    agencySpinner.setAdapter(dataAdapter);
                    // A previously chosen agency with an id is selected again. With no chosen
                    // agency and a purchase that has an id, the agency comes from the fourth '|'
                    // field of reference, matched by the text between "(" and " -" as in "sup"
                    // mode.
                    if(selectedAgency != null) {
                        if(selectedAgency.getId() != null) {
                            agencySpinner.setSelection(((ArrayAdapter) agencySpinner.getAdapter()).getPosition(selectedAgency), true);
                            if(agencySpinner.getChildAt(0) != null)
                                ((TextView) agencySpinner.getChildAt(0)).setTextColor(Color.WHITE);
                        }
                    }else if(purchase!=null){
                        if(purchase.id!=null) {
                            AgencyItem res = new AgencyItem();
                            String ref1 = purchase.reference;
                            ref1 = ref1.substring(ref1.indexOf("|") + 1);
                            ref1 = ref1.substring(ref1.indexOf("|") + 1);
                            ref1 = ref1.substring(ref1.indexOf("|") + 1);
                            ref1 = ref1.substring(0, ref1.indexOf("|"));
                            for (AgencyItem o : cat) {
                                if (o.getLieu() != null) {
                                    if (o.getLieu().contains(ref1.substring(ref1.indexOf("(") + 1, ref1.indexOf(" -"))))
                                        res = o;
                                }
                            }
                            agencySpinner.setSelection(((ArrayAdapter) agencySpinner.getAdapter()).getPosition(res), true);
                            if(agencySpinner.getChildAt(0) != null)
                                ((TextView) agencySpinner.getChildAt(0)).setTextColor(Color.WHITE);
                        }
                    }

                    // refresh color drawing
                    rootView.invalidate();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        agencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(parent.getChildAt(0) != null)
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // Stores the chosen agency; the blank first entry has a null id and clears the
                // appointment. In add mode the date is recomputed as in the quantity watcher, but
                // unlike that watcher the total is not refreshed here.
                selectedAgency = (AgencyItem) agencySpinner.getItemAtPosition(position);
                if(selectedAgency.getId() != null) {
                    if (mode.equals("add")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        int day = 0;
                        int date = 0;
                        int dayName = calendar.get(Calendar.DAY_OF_WEEK);
                        int range = selectedAgency.getNbreJoursLiv();
                        if (selectedAgency.getNbreIrb() >= (selectedAgency.getNbreIrbCmde() + Integer.parseInt(quantityInput.getText().toString().trim())))
                            range = 0;
                        while (day <= range) {
                            if (dayName == 7) {
                                dayName = 1;
                            } else {
                                dayName = dayName + 1;
                            }
                            if (dayName > 1 && dayName < 7) {
                                day++;
                            }
                            date = date + 1;
                        }
                        // Same 24-hour-block arithmetic and rounded day count as in the quantity
                        // watcher.
                        purchase.deliveryDate = new Date(System.currentTimeMillis() + (date * 86400000L));
                        int diffInDays = Math.round((purchase.deliveryDate.getTime() - System.currentTimeMillis()) / (1000f * 60 * 60 * 24));
                        appointmentInput.setText(new SimpleDateFormat("EEE dd/MMM/yyyy").format(purchase.deliveryDate) + " (" + diffInDays + " " + (((diffInDays < 0 ? (diffInDays * (-1)) : diffInDays) > 1) ? r(R.string.app_jour) + "s" : r(R.string.app_jour)) + ")");
                    }
                } else appointmentInput.setText("");
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        receiptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // With a network, the non-cancelable dialog is shown and a new thread runs
                // ReceiptDownloader with this fragment; this method does not dismiss the dialog on
                // that path. Without one, any dialog still showing is dismissed and an alert is
                // shown instead.
                if (NetworkUtils.isNetworkAvailable(k())) {
                    progressDialog = ProgressDialog.show(getContext(),
                            r(R.string.app_recu),
                            r(R.string.app_recu_generation),
                            true);
                    progressDialog.setCancelable(false);
                    new Thread(new ReceiptDownloader(PurchaseFragment.this)).start();
                } else {
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    String msg=r(R.string.internet_check);
                    MainActivity.showAlertDialog(R.drawable.ic_apropos,
                            rootView.getContext(),
                            "Information",
                            msg);
                }

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    // Only "sup" mode acts; a click in any other mode does nothing.
                    if(mode.equals("sup")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                        builder.setTitle(getString(R.string.app_confirmation));
                        builder.setIcon(R.drawable.ic_assistance);
                        builder.setMessage(getString(R.string.app_confirmation_op));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.app_oui),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Context context=rootView.getContext();
                                        // Opens a writable database for this confirmation and
                                        // closes it after the single delete.
                                        DatabaseHelper helper = new DatabaseHelper(context);
                                        SQLiteDatabase db = helper.getWritableDatabase();
                                        // Boolean.FALSE is never null, so the clause always ends
                                        // in "encours = 0": for id 7 it reads "id = 7 and encours
                                        // = 0", and only a row matching both is removed. The list
                                        // fragment then replaces this one.
                                        db.delete("reabonnement", "id = " + purchase.id + " and encours " + (Boolean.FALSE != null ? "= 0" : "is null"), null);
                                        db.close();
                                        MainActivity.showToast(1, h().getApplicationContext(), r(R.string.app_succes_op));
                                        AchatListFragment producersFragment = new AchatListFragment();
                                        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.fragment_container, producersFragment, "my_fragment");
                                        ft.commit();
                                    }
                                });
                        // This listener does nothing, so the negative button only closes the
                        // dialog.
                        builder.setNegativeButton(getString(R.string.app_non), new DeleteCancelListener());
                        builder.show();
                    }
                }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    // Checks run in this order, each failure showing one toast and stopping: name
                    // of 1 to 50 characters, a nine-character contact with a known prefix, a city,
                    // an agency, a nine-character Orange or MTN payment phone, a positive total
                    // and, for Orange, a six-character OTP.
                    if ( !nameInput.getText().toString().trim().isEmpty() &&
                            nameInput.getText().length() <= 50
                            ) {
                        // The contact is classified by its first three digits, or four when no
                        // three-digit range matched; a length other than nine or non-numeric text
                        // stays "NOT SUPPORTED". Example: "695..." is ORANGE, "2225..." is CAMTEL.
                        String name = "NOT SUPPORTED";
                        String uy = contactInput.getText().toString().trim();
                        if (uy != null && uy.length() == 9) {
                            try {
                                int begin3 = Integer.parseInt(uy.substring(0, 3));
                                if ((begin3 >= 650 && begin3 <= 654) ||
                                        (begin3 >= 670 && begin3 <= 689))//MTN
                                    name = "MTN";
                                else if ((begin3 >= 655 && begin3 <= 659) ||
                                        (begin3 >= 690 && begin3 <= 699))//ORANGE
                                    name = "ORANGE";
                                else if (begin3 >= 660 && begin3 <= 669)//NEXTEL
                                    name = "NEXTEL";
                                else {
                                    int begin4 = Integer.parseInt(uy.substring(0, 4));
                                    if ((begin4 >= 2220 && begin4 <= 2239) ||
                                            (begin4 >= 2420 && begin4 <= 2439))//CAMTEL
                                        name = "CAMTEL";
                                }
                            } catch (Exception e) {
                                name = "NOT SUPPORTED";
                            }
                        }

                        if (!name.contains("NOT")) {
                            // Accepts any selected item whose toString is non-empty after trim.
                            if (!citySpinner.getSelectedItem().toString().trim().isEmpty()) {
                                if (!agencySpinner.getSelectedItem().toString().trim().isEmpty()) {
                                    // The payment phone accepts only what detectOperator labels
                                    // ORANGE or MTN, a narrower set than the contact check above.
                                    if (phoneInput.getText().length() == 9 &&
                                            (detectOperator(phoneInput.getText().toString().trim()).equals("ORANGE") ||
                                                detectOperator(phoneInput.getText().toString().trim()).equals("MTN"))) {
                                            // updateTotal returns -1 for unparsable fields and 0
                                            // for quantity 0, so both cases stop here.
                                            if (updateTotal() <= 0) {
                                                MainActivity.showToast(1, k(), r(R.string.app_montant_signif));
                                                return;
                                            }
                                            // These fields are written before the OTP check below;
                                            // a rejected attempt leaves them set, and the next
                                            // attempt overwrites them.
                                            purchase.client = new Customer(Integer.valueOf(0));
                                            purchase.product = new Product(Integer.valueOf(0));
                                            // Parsed again from the field; it matches the
                                            // watcher's value because the watcher rewrote the
                                            // field.
                                            purchase.quantity = Integer.valueOf(Integer.parseInt(quantityInput.getText().toString().trim()));
                                            purchase.urgent = Boolean.valueOf(false);
                                            purchase.delivered = Boolean.valueOf(false);
                                            purchase.cancelled = Boolean.valueOf(false);
                                            purchase.comment = phoneInput.getText().toString().trim();
                                            purchase.remarks = "-";
                                            purchase.billed = Boolean.valueOf(true);
                                            purchase.shipped = Boolean.valueOf(false);
                                            purchase.refunded = Boolean.valueOf(false);
                                            purchase.archived = Boolean.valueOf(false);
                                            // Includes shipping per unit; quantity is at least 1
                                            // here because total is positive and the watcher never
                                            // lets the quantity go negative.
                                            purchase.price = Float.valueOf(total / purchase.quantity.intValue());
                                            purchase.orderDate = new Date(System.currentTimeMillis());
                                            purchase.discount = Float.valueOf(total);
                                            // Stores the selected city's id, which "sup" mode
                                            // reads back to select the city; 0 when no city is
                                            // held.
                                            purchase.total = Float.valueOf(selectedCity != null ? selectedCity.getId().intValue() : 0.0F);
                                            if (detectOperator(phoneInput.getText().toString().trim()).equals("ORANGE")) {
                                                // Orange orders need exactly six OTP characters, and
                                                // the OTP then replaces the "-" placeholder in
                                                // remarks.
                                                if (otpInput.getText().toString().trim().isEmpty() || otpInput.getText().length() != 6) {
                                                    MainActivity.showToast(1, k(), MainActivity.invalidFieldMessage(r(R.string.otp)));
                                                    return;
                                                }
                                                purchase.remarks = otpInput.getText().toString().trim();
                                            }
                                            if (NetworkUtils.isNetworkAvailable(k())) {
                                                progressDialog = ProgressDialog.show(getContext(),
                                                        r(R.string.verification),
                                                        r(R.string.app_patienter),
                                                        true);
                                                // Not cancelable, and this method never dismisses it
                                                // itself.
                                                progressDialog.setCancelable(false);

                                                // Payment fields joined with commas in a fixed
                                                // order: decoder number, "-", phone, OTP or "-",
                                                // operator, total, quantity, agency id.
                                                String mdp = HomeFragment.subscriber.decoderNumber + "," + "-" + "," + phoneInput.getText().toString().trim() + "," + (otpInput.getText().toString().trim().isEmpty() ? "-" : otpInput.getText().toString().trim()) +
                                                        "," + detectOperator(phoneInput.getText().toString().trim()) + "," + purchase.discount.toString() + "," + purchase.quantity.toString() + "," + selectedAgency.getId();
                                                String digest = null;
                                                try {
                                                    MessageDigest encoder = MessageDigest.getInstance("MD5");
                                                    byte[] hash = encoder.digest(mdp.getBytes());
                                                    StringBuffer sb = new StringBuffer();
                                                    for (int i = 0; i < hash.length; ++i) {
                                                        // (b & 0xFF) | 0x100 always gives three hex digits
                                                        // starting with 1, and substring(1, 3) keeps the
                                                        // last two, so each byte becomes two characters with
                                                        // a leading zero: 0x0A gives "10a" and then "0a".
                                                        // MD5's 16 bytes yield 32 characters.
                                                        sb.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1, 3));
                                                    }
                                                    digest = sb.toString();
                                                } catch (NoSuchAlgorithmException e) {
                                                }
                                                // Stored statically before the request is queued; a
                                                // missing MD5 algorithm leaves it null. The request
                                                // sends the fields one by one, and its result goes
                                                // to AccountSubmitCallback through enqueue.
                                                lastDigest = digest;

                                                //send to server
                                                MainActivity.apiService.payDecoder(HomeFragment.subscriber.decoderNumber, "-", "-", nameInput.getText().toString().trim(),
                                                        "security",
                                                        phoneInput.getText().toString().trim(),
                                                        (otpInput.getText().toString().trim().isEmpty() ? "-" : otpInput.getText().toString().trim()),
                                                        detectOperator(phoneInput.getText().toString().trim()),
                                                        purchase.discount.toString(),
                                                        purchase.quantity.toString(),
                                                        selectedAgency.getId().toString(),
                                                        contactInput.getText().toString().trim(),
                                                        "-",
                                                        MainActivity.language)
                                                        .enqueue(new AccountSubmitCallback(PurchaseFragment.this));
                                            } else {
                                                // Offline: no request and no progress dialog, but
                                                // the purchase fields set above remain.
                                                String error1 = r(R.string.app_echec_connexion_internet);
                                                String msg1 = r(R.string.internet_check);
                                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black,
                                                        rootView.getContext(),
                                                        error1,
                                                        msg1);
                                            }
                                    } else
                                        MainActivity.showToast(1, k(), MainActivity.invalidFieldMessage(r(R.string.compte_reabo)));
                                } else
                                    MainActivity.showToast(1, k(), MainActivity.requiredFieldMessage(r(R.string.lieuretrait)));
                            } else
                                MainActivity.showToast(1, k(), MainActivity.requiredFieldMessage(r(R.string.ville_irb)));
                        } else
                            MainActivity.showToast(1, k(), MainActivity.invalidFieldMessage(r(R.string.contact)));
                    } else
                        MainActivity.showToast(1, k(), MainActivity.tooLongFieldMessage(r(R.string.nom)));
                }
        });

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate with attachToRoot false returns the layout unattached; the fragment manager then
        // adds it to container, so the lookups through rootView in onResume find its views.
        rootView = container;
        return inflater.inflate(R.layout.achat_fragment, container, false);
    }

    public final void openPdf(File rec) {
        try {
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile cannot build the content URI.
            Uri uri = FileProvider.getUriForFile(rootView.getContext(), "mit2.mit2canalp.provider", rec);//Get URI for the FILE

            Intent target = new Intent(Intent.ACTION_VIEW);//Create a ACTION_VIEW intent
            target.setDataAndType(uri, "application/pdf");//set the type to be pdf

            //Packagemanager to get the list of apps a device has to handle a specific intent
            PackageManager pm = h().getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);//Get list of apps that can handle PDF intents

            //Loop through the apps one by one and give permission to use the file to each
            for (ResolveInfo resInfo : resInfoList) {

                // The VIEW intent carries no grant flags, so read and write access to the content
                // URI is granted to each app that resolves it before the chooser opens.
                String packageName = resInfo.activityInfo.packageName;

                h().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            try {
                S(Intent.createChooser(target, "PDF Receipt"));
            } catch (ActivityNotFoundException e) {

                //opens a toast if there is no suitable app to open the intent
                MainActivity.showToast(1, k(), "No Application available to open pdf");
                // INTENT TO FILE EXPLORER TO SELECT PDF MANUALLY
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Fallback after the toast: a GET_CONTENT picker aimed at downloadDirectory as a
                // file URI; the outer catch handles a missing app for this intent too.
                Uri uriFromFile = Uri.fromFile(downloadDirectory);
                intent.setDataAndType(uriFromFile, "*/*");
                S(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Classifies by the first three digits: 650–654 and 670–689 give MTN, 655–659 and 690–699 give
     * ORANGE, and any other numeric prefix "NOT SUPPORTED". Null, three characters or fewer, or a
     * non-numeric prefix give "". Example: "695" gives "" because of its length, "6951" gives
     * ORANGE. Callers compare with equals, so "" and "NOT SUPPORTED" behave alike.
     */
    public String detectOperator(String phone){
        if(phone!=null && phone.length()>3){
            try {
                int begin=Integer.parseInt(phone.substring(0,3));
                if((begin>=650&&begin<=654)||
                        (begin>=670&&begin<=689))//MTN
                    return "MTN";
                else if((begin>=655&&begin<=659)||
                        (begin>=690&&begin<=699))
                    return "ORANGE";
                return "NOT SUPPORTED";
            }catch (Exception e){return "";}
        }return "";
    }

    /**
     * Computes (price + shipping) × quantity and shows it with "#,###": 2.5 + 100 for 3 gives
     * 307.5, shown as "308" through DecimalFormat's default half-even rounding and the default
     * locale's grouping, so 4500 shows as "4,500". On a parse error it returns -1 and leaves total
     * unchanged.
     */
    public Float updateTotal() {
        try {
            TextView totalInput=(TextView)rootView.findViewById(R.id.val_total_irb);
            total = (Float.parseFloat(priceInput.getText().toString().trim()) + Float.parseFloat(shippingInput.getText().toString().trim())) * Integer.parseInt(quantityInput.getText().toString().trim());
            DecimalFormat fmt = new DecimalFormat("#,###");
            fmt.setGroupingSize(3);
            totalInput.setText(fmt.format(total));
        } catch (Exception e){
            e.printStackTrace();
            return -1.0F;}
        return total;
    }
}
