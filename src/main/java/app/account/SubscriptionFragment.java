/*
 * Runs a renewal form in three modes, "add", "mod" and "sup", which onResume rebuilds on every
 * call from the fields mode, subscription, selectedDecoder and selectedOffer and from shared
 * statics in HomeFragment and MainActivity. Every spinner and checkbox listener calls
 * computeTotal, which prices the form into total, and populateOptions refills the duration and
 * offer spinners for each decoder. The add button validates the form, builds a signed request
 * string and sends it through getDecoderStatus with a SubscriptionCallback that holds this
 * fragment. submitSubscription and renewSubscription send updateSubscription: the first hands the
 * order to WebPayActivity, the second stores it locally and opens RenewalListFragment.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.RenewalDao;
import app.database.DatabaseHelper;
import app.decoder.ApiResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.model.Subscription;
import app.util.NetworkUtils;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import mit2.mit2canalp.WebPayActivity;

public class SubscriptionFragment extends BaseFragment {

    /**
     * Static, and set to the container passed to onCreateView rather than to the inflated layout.
     * Every findViewById in this class searches below it, so lookups find the form's views only
     * after the inflated layout has been attached to that container, which has happened by onStart
     * and onResume.
     */
    public static ViewGroup rootView;
    /**
     * Initial checked state that onResume gives the CMF checkbox on every pass. computeTotal and
     * the request methods read the checkbox itself, not this field.
     */
    public Boolean cmfChecked;
    /**
     * One of "add", "mod" or "sup". It picks the onResume branch, the durations populateOptions
     * offers and whether the offer list is filtered by price, and it starts the request codes, as
     * in "add-00".
     */
    public String mode;
    /**
     * Backing list of the offer spinner, cleared and refilled in place by populateOptions. Index 0
     * is always a blank Product whose price is null, so the spinner starts with no offer chosen.
     */
    public ArrayList<Product> offers;
    /**
     * Decoder picked in the spinner or passed to setSelectedDecoder. In "add" mode onResume
     * preselects it, and submitSubscription hands it to WebPayActivity.
     */
    public Customer selectedDecoder;
    /**
     * Last offer picked in the offer spinner. populateOptions selects it again after rebuilding
     * the list, so the choice survives a decoder change whenever the new list still contains it.
     */
    public Product selectedOffer;
    public Spinner decoSpinner, offerSpinner, durationSpinner, decoderChoice, offerChoice, durationChoice, paymentSpinner;
    public CheckBox charmeCheckBox, engBasicCheckBox, engPlusCheckBox, charmeOption, engBasicOption, engPlusOption, cmfCheckBox;
    /**
     * The order being edited, shared by every listener. client, product and quantity follow the
     * spinners; comment holds the phone number or a payment marker; remarks holds the code from
     * otpField; total is an amount that computeTotal subtracts once for each month.
     */
    public Order subscription;
    public EditText phoneField, otpField;
    // The phone watcher of the last setup: onStart and the lifecycle both run onResume, and each
    // run replaces it rather than adding more.
    public TextWatcher phoneWatcher;
    /**
     * First account row from CompteDao. submitSubscription and renewSubscription load it to fill
     * the customer fields of the request.
     */
    public Subscription selectedClient;
    public Button addButton, deleteButton, receiptButton;
    public LinearLayout cmfLine, momoLine;
    public ImageButton detailsButton, paymentInfoButton, decoHelpButton;
    /**
     * Static, so it outlives this instance. It holds the payment spinner's text, and onPause
     * resets it to empty, after which the next onResume falls back to the Mobile Money entry for
     * an order without a comment. signature keeps the last MD5 hex digest built by the add button.
     */
    public static String paymentMode = "", signature;
    /**
     * Gross amount from computeTotal after the CMF balance has been taken off and before
     * subscription.total is subtracted for each month. The requests rebuild the net figure as
     * total - subscription.total * quantity.
     */
    public float total;

    /**
     * Static file that openReceipt's fallback intent uses instead of its own file argument when no
     * PDF viewer can be started.
     */
    public static File receiptFile;
    /**
     * Static busy dialog shared by the add button, the receipt button and the network callbacks.
     * Each callback dismisses it only if it is still showing.
     */
    public static ProgressDialog progressDialog;

    /**
     * Static; holds the latest payment prompt created by the phone watcher, and each new prompt
     * replaces it.
     */
    public static androidx.appcompat.app.AlertDialog confirmDialog;

    /**
     * Every instance starts in "add" mode, with CMF unchecked, an empty offer list and a zero
     * total.
     */
    public SubscriptionFragment() {
        mode = "add";
        cmfChecked = false;
        offers = new ArrayList<>();
        total = 0f;
    }

    /**
     * Saves nothing and does not call super, so the form depends on its fields and statics rather
     * than on a saved Bundle.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Keeps the container as rootView and returns the inflated layout without attaching it. The
     * framework attaches the layout to that container afterwards, which is why later lookups
     * through rootView find its views.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = container;
        return inflater.inflate(R.layout.reabonnement_fragment, container, false);
    }

    /**
     * Calls onResume here, and the lifecycle then calls onResume again. The whole form setup,
     * including the swap of the phone watcher, therefore runs twice when the fragment starts.
     */
    @Override
    public final void onStart() {
        super.onStart();
        onResume();
    }

    /**
     * Rebuilds the whole form: finds the views, fills the decoder and payment spinners, applies
     * the branch for the current mode, then attaches the listeners. Because the listeners are
     * attached after the mode branch, the selections made in that branch go through whatever
     * listeners an earlier pass attached.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // On success renewSubscription sets RenewalListFragment.pendingStatus to "Ok|" followed by
        // the order id. While it contains "Ok", returning here swaps in the renewal list, and
        // setup still continues below. commitAllowingStateLoss lets the swap run even after state
        // has been saved, and any exception is ignored.
        if (RenewalListFragment.pendingStatus.contains("Ok")){
            try {
                RenewalListFragment newFragment = new RenewalListFragment();
                androidx.fragment.app.FragmentManager activity = this.getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = activity.beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment, "my_fragment");
                transaction.commitAllowingStateLoss();
            } catch (Exception ex) {}
        }

        // Check the renewal item in the navigation menu
        android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_reabonnement, true);

        // Retrieve references to UI components
        paymentSpinner = rootView.findViewById(R.id.val_mode_pay);
        decoSpinner = rootView.findViewById(R.id.val_deco);
        offerSpinner = rootView.findViewById(R.id.val_offre);
        durationSpinner = rootView.findViewById(R.id.val_qte);
        // Each option checkbox shows its monthly price from a MainActivity tier static.
        // computeTotal reads the same statics, so the label and the charged price come from one
        // value.
        charmeCheckBox = rootView.findViewById(R.id.val_charme); charmeCheckBox.setText("(XAF " + MainActivity.tierPrice1 + ")");
        engBasicCheckBox = rootView.findViewById(R.id.val_engbasic); engBasicCheckBox.setText("(XAF " + MainActivity.tierPrice7 + ")");
        engPlusCheckBox = rootView.findViewById(R.id.val_engplus); engPlusCheckBox.setText("(XAF " + MainActivity.tierPrice8 + ")");
        cmfLine = rootView.findViewById(R.id.line_cmf);
        momoLine = rootView.findViewById(R.id.line_momo);
        cmfCheckBox = rootView.findViewById(R.id.val_cmf);
        // CMF starts disabled at zero. The next check enables it only for an active subscriber
        // whose label is not "0", and wherever CMF is applied that label is parsed as an integer
        // balance.
        cmfCheckBox.setText("(XAF 0)"); cmfCheckBox.setChecked(cmfChecked); cmfCheckBox.setEnabled(false);
        // active is a Boolean that may be unset, so it is tested for null before it is unboxed.
        if (HomeFragment.subscriber.active!=null && HomeFragment.subscriber.active && !HomeFragment.subscriber.label.equals("0")) {
            cmfCheckBox.setText("(XAF " + HomeFragment.subscriber.label + ")");
            cmfCheckBox.setEnabled(true);
        } // Enable CMF when the subscriber has a balance

        detailsButton = rootView.findViewById(R.id.les_b_cp);
        paymentInfoButton = rootView.findViewById(R.id.les_m_pmnt);
        decoHelpButton = rootView.findViewById(R.id.deco_help);
        TextView echeanceTextView = rootView.findViewById(R.id.val_echeance);
        ImageView echeanceIcon = rootView.findViewById(R.id.etat_echeance);
        TextView totalField = rootView.findViewById(R.id.val_total);
        addButton = rootView.findViewById(R.id.btn_add_reabo);
        receiptButton = rootView.findViewById(R.id.btn_receipt);
        deleteButton = rootView.findViewById(R.id.btn_del_reabo);
        phoneField = rootView.findViewById(R.id.val_contact);
        otpField = rootView.findViewById(R.id.val_otp);
        // Attached on each onResume pass. Once b_2.a reports 6 for the field, it hides the
        // keyboard from whichever view has focus, and it does nothing when no view is focused.
        otpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) { // Dismiss On-Screen Keyboard
                if (androidx.recyclerview.widget.b_2.a(otpField)==6) {
                    // hide Keyboard
                    View view = h().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        // Index 0 holds a placeholder Customer so that the decoder spinner starts blank. The
        // decoder listener clears the expiry line for any entry whose getId() is null.
        ArrayList<Customer> customers = new ArrayList<>();
        customers.add(new Customer(false, false));

        // Get decoders from local store
        DecoderDao decoderDao = new DecoderDao(k());
        // Stored decoders are added after the placeholder, and the DAO is opened and closed around
        // the single getAll call.
        decoderDao.open(); customers.addAll(decoderDao.getAll()); decoderDao.close();

        // Exclude generic decoders
        ArrayList<Customer> decoders = new ArrayList<>();
        // Entries whose number starts with 1000000 are dropped here. setSelectedDecoder rejects
        // the same prefix, so it never preselects a decoder that this filter removed.
        for (Customer decoder : customers) {
            if (decoder.getNumber().startsWith("1000000")) continue;
            else decoders.add(decoder);
        }

        // ...and feed spinner
        ArrayAdapter<Customer> decoderArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, decoders);
        decoderArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        decoSpinner.setAdapter(decoderArrayAdapter);

        TextView subField = rootView.findViewById(R.id.lab_titre);

        phoneField.removeTextChangedListener(phoneWatcher);
        // Acts only on a complete number. When operatorOf returns one of its two labels and b_2.a
        // reports 9 for the field, the watcher copies the number into subscription.comment and,
        // outside "sup" mode, shows the prompt that matches that operator's gateway flag. Any
        // other input keeps the code field hidden.
        phoneField.addTextChangedListener(phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                otpField = rootView.findViewById(R.id.val_otp);
                // This branch takes numbers whose first three digits are 655-659 or 690-699, the
                // second range that operatorOf recognises.
                if (operatorOf(phoneField.getText().toString().trim()).equals("ORANGE") && androidx.recyclerview.widget.b_2.a(phoneField)==9) {
                    // hide Keyboard
                    View view = h().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Stored in comment now, so the payment-mode restore in onResume recognises a
                    // phone number on the next pass. The add button later overwrites comment again
                    // from the same field.
                    subscription.comment = android.support.v4.media.a_2.a(phoneField);
                    // This operator's online check reads MainActivity.gatewayMode, while the other
                    // operator's check reads gatewayState. renewSubscription uses the same pairing
                    // when it sets billed.
                    if (MainActivity.gatewayMode.contains("online")) {
                        // The code field is shown only on the online path, yet the add button
                        // requires a six-character code for this operator in every case.
                        otpField.setVisibility(View.VISIBLE);
                        if (!mode.equals("sup")){
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                            builder.setTitle(getString(R.string.om_title));
                            builder.setIcon(R.drawable.ic_apropos);
                            builder.setMessage(getString(R.string.om_text) + " " + phoneField.getText().toString().trim() + " " + getString(R.string.om_text2));
                            builder.setCancelable(false);
                            // app_oui goes in the negative slot with OrangeYesListener and
                            // app_obtenir in the positive slot. AlertDialog places the buttons by
                            // slot, not by label.
                            builder.setNegativeButton(getString(R.string.app_oui), new OrangeYesListener());
                            builder.setPositiveButton(getString(R.string.app_obtenir), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // The code is the net amount that computeTotal returns, cast
                                    // to int. For total 18000 and subscription.total 0 it is
                                    // 18000, and any fraction is dropped, so 18000.5 also gives
                                    // 18000. The value is read when the button is pressed, so it
                                    // reflects the form at that moment.
                                    int shortCode = (int) (total - subscription.total*subscription.quantity);
                                    // Uri.encode escapes each '#', which would otherwise start a
                                    // URI fragment and cut the dial string short. ACTION_DIAL only
                                    // fills in the dialer and leaves placing the call to the user.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode("#150*4*4*" + shortCode + "#")));
                                    S(callIntent);
                                }
                            });
                            confirmDialog = builder.create();
                            confirmDialog.show();
                            Linkify.addLinks((TextView) confirmDialog.findViewById(android.R.id.message), Linkify.ALL); // underline links and phone numbers
                        }
                    } else {
                        otpField.setVisibility(View.INVISIBLE);
                        if (!mode.equals("sup")){
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                            builder.setTitle(getString(R.string.paiement_offline));
                            builder.setIcon(R.drawable.ic_alert);
                            // The nine-x placeholder is replaced before the five-x one because the
                            // longer placeholder contains the shorter. In the other order, the
                            // first five x's of the phone placeholder would be replaced and four
                            // would remain.
                            builder.setMessage(getString(R.string.paiement_offline_text).replace("xxxxxxxxx", phoneField.getText()).replace("xxxxx","#150#"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new OrangeOfflineOkListener());
                            builder.setNegativeButton(getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Cancelling abandons the renewal and replaces this fragment
                                    // with HomeFragment using a plain commit.
                                    HomeFragment newFragment = new HomeFragment();
                                    androidx.fragment.app.FragmentManager fragManager = getActivity().getSupportFragmentManager();
                                    androidx.fragment.app.FragmentTransaction transaction = fragManager.beginTransaction();
                                    transaction.replace(R.id.fragment_container, newFragment, "my_fragment");
                                    transaction.commit();
                                }
                            });
                            confirmDialog = builder.create();
                            confirmDialog.show();
                            Linkify.addLinks((TextView) confirmDialog.findViewById(android.R.id.message), Linkify.ALL); // underline links and phone numbers
                        }
                    }
                } else if (operatorOf(phoneField.getText().toString().trim()).equals("MTN") && androidx.recyclerview.widget.b_2.a(phoneField)==9) {
                    // hide Keyboard
                    View view = h().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Stored the same way as for the other operator. This operator never uses the
                    // code field, so it is hidden on every path.
                    subscription.comment = android.support.v4.media.a_2.a(phoneField);
                    otpField.setVisibility(View.INVISIBLE);
                    // gatewayState chooses between an information alert when online and the
                    // offline instructions otherwise. Neither appears in "sup" mode, where the
                    // form is read-only.
                    if (MainActivity.gatewayState.contains("online")) {
                        if (!mode.equals("sup")) {
                            String message = r(R.string.mtn_momo_text1) + " " + phoneField.getText().toString().trim();
                            MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), r(R.string.mtn_momo_title), message);
                        }
                    } else {
                        if (!mode.equals("sup")) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                            builder.setTitle(getString(R.string.paiement_offline));
                            builder.setIcon(R.drawable.ic_alert);
                            // Same placeholder order as in the offline prompt above, with this
                            // operator's dial string in the five-x slot.
                            builder.setMessage(getString(R.string.paiement_offline_text).replace("xxxxxxxxx", phoneField.getText()).replace("xxxxx","*126#"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new MtnOfflineOkListener());
                            builder.setNegativeButton(getString(R.string.app_annuler), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    HomeFragment newFragment = new HomeFragment();
                                    androidx.fragment.app.FragmentManager fragManager = getActivity().getSupportFragmentManager();
                                    androidx.fragment.app.FragmentTransaction transaction = fragManager.beginTransaction();
                                    transaction.replace(R.id.fragment_container, newFragment, "my_fragment");
                                    transaction.commit();
                                }
                            });
                            confirmDialog = builder.create();
                            confirmDialog.show();
                            Linkify.addLinks((TextView) confirmDialog.findViewById(android.R.id.message), Linkify.ALL); // underline links and phone numbers
                        }
                    }
                } else {
                    // An incomplete or unrecognised number hides the code field again, so editing
                    // the number after the field has appeared hides it.
                    otpField.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Opens BouquetsFragment and passes the selected decoder only when that decoder has an id,
        // so the placeholder entry is never passed.
        detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BouquetsFragment childFragment = new BouquetsFragment();
                if (selectedDecoder!=null && selectedDecoder.getId()!=null) {
                    childFragment.selectedBouquet = selectedDecoder;
                }
                androidx.fragment.app.FragmentManager activity = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = activity.beginTransaction();
                transaction.replace(R.id.fragment_container, childFragment, "my_fragment");
                transaction.commit();
            }
        });
        paymentInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = r(R.string.app_info_paiement);
                MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), "Information", message);
            }
        });
        // Explains how to choose a decoder. The negative button opens DecoderFragment, and the
        // positive one uses NoOpClickListener.
        decoHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog dialog;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                builder.setTitle("Information");
                builder.setIcon(R.drawable.ic_apropos);
                builder.setMessage(getString(R.string.app_deco_help_reabo));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.app_oui), new NoOpClickListener());
                builder.setNegativeButton(getString(R.string.app_ajouter), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DecoderFragment newFragment = new DecoderFragment();
                        androidx.fragment.app.FragmentManager fragManager = getActivity().getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction = fragManager.beginTransaction();
                        transaction.replace(R.id.fragment_container, newFragment, "my_fragment");
                        transaction.commit();
                    }
                });
                dialog = builder.create();
                dialog.show();
                Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), Linkify.ALL); // underline links and phone numbers
            }
        });

        // Entry 0 is empty so the add button can tell that no payment mode was chosen. The Mobile
        // Money entry exists only when HomeFragment.mobileMoneyEnabled is set, so the card entry,
        // always last, sits at index 1 or 2.
        ArrayList<String> paymentModes = new ArrayList<>(); paymentModes.add("");
        if (HomeFragment.mobileMoneyEnabled) {
            paymentModes.add("Mobile Money");
        }
        paymentModes.add("VISA/MASTERCARD");

        ArrayAdapter<String> paymentArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, paymentModes);
        paymentArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        paymentSpinner.setAdapter(paymentArrayAdapter);

        // Keeps the static paymentMode equal to the spinner text. The Mobile Money line is shown
        // only for that mode outside "sup" mode; an empty or card choice hides it.
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Prevent selected spinner text from being invisible white font on white background
                if (parent.getChildAt(0) != null) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                paymentMode = paymentSpinner.getItemAtPosition(position).toString();
                if (paymentMode.isEmpty()) {
                    momoLine.setVisibility(View.GONE);
                } else if (paymentMode.contains("Mobile Money")) {
                    if (!mode.equals("sup")) {
                        momoLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    momoLine.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        // Restores the payment choice from the order. A comment containing either card marker
        // selects the card entry, any other non-empty comment is taken as a Mobile Money number,
        // and an empty or null comment reuses paymentMode, falling back to Mobile Money after
        // onPause has cleared it.
        if (subscription!=null) {
            if (subscription.comment!=null) {
                if (!subscription.comment.isEmpty()) {
                    if (subscription.comment.contains("BIZAO") || subscription.comment.contains("PAYPAL")) {
                        paymentSpinner.setSelection(((ArrayAdapter<String>) paymentSpinner.getAdapter()).getPosition("VISA/MASTERCARD"), true);
                    } else { // contains a Mobile Money phone number
                        paymentSpinner.setSelection(((ArrayAdapter<String>) paymentSpinner.getAdapter()).getPosition("Mobile Money"), true);
                    }
                } else {
                    if (paymentMode.isEmpty())
                        paymentSpinner.setSelection(((ArrayAdapter<String>) paymentSpinner.getAdapter()).getPosition("Mobile Money"), true);
                    else paymentSpinner.setSelection(((ArrayAdapter<String>) paymentSpinner.getAdapter()).getPosition(paymentMode), true);
                }
            } else {
                if (paymentMode.isEmpty())
                    paymentSpinner.setSelection(((ArrayAdapter<String>) paymentSpinner.getAdapter()).getPosition("Mobile Money"), true);
                else paymentSpinner.setSelection(((ArrayAdapter<String>) paymentSpinner.getAdapter()).getPosition(paymentMode), true);
            }
            // Prevent selected spinner text from being invisible white font on white background
            if (paymentSpinner.getChildAt(0) != null) ((TextView) paymentSpinner.getChildAt(0)).setTextColor(Color.WHITE);
        }

        // Setup for each mode: each branch fills the expiry line, the spinners and the button
        // visibility in its own way. Any other mode value leaves the form as built above.
        switch (mode) {
            case "add":
                subField.setText(r(R.string.app_reabonnement) + " (" + r(R.string.app_nouveau) + ")");
                cmfLine.setVisibility(View.VISIBLE); // Display CMF balance line
                detailsButton.setVisibility(View.VISIBLE);
                // An existing order is kept across passes, so choices survive the second onResume
                // call, but its total is reset to zero. In "add" mode nothing is deducted per
                // month, so computeTotal returns the full price.
                if (subscription==null) subscription = new Order();
                subscription.total = 0.0f;
                // A decoder chosen before the fragment appeared takes priority. Otherwise the
                // decoder of the first stored account is preselected when the decoder table
                // contains its number.
                if (selectedDecoder!=null) {
                    MainActivity.showToast(Toast.LENGTH_SHORT, k(), selectedDecoder.getInfo());
                    subscription.client = selectedDecoder;
                    decoSpinner.setSelection(((ArrayAdapter<Customer>) decoSpinner.getAdapter()).getPosition(subscription.client), true);
                    // Prevent selected spinner text from being invisible white font on white background
                    if (decoSpinner.getChildAt(0) != null) ((TextView) decoSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                    // Days left are whole milliseconds divided by 86400000 in long arithmetic, so
                    // the value is already truncated before Math.floor runs: an expiry 3 days and
                    // 5 hours away shows 3. Any absolute value above 1 gets the plural suffix.
                    long echeance = selectedDecoder.getExpiryDate().getTime() - System.currentTimeMillis();
                    int days = (int) Math.floor(echeance / (1000 * 60 * 60 * 24)); // in days
                    echeanceTextView.setText(new SimpleDateFormat("dd/MM/yyyy").format(selectedDecoder.getExpiryDate()) + " (" + days + " " + (Math.abs(days) > 1 ? (r(R.string.app_jour) + "s") : r(R.string.app_jour)) + ")");
                    // The icon compares the expiry time with the current time, so a decoder that
                    // expires later today still gets the satisfied icon.
                    echeanceIcon.setImageResource(selectedDecoder.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime() ? R.drawable.ic_satisfied : R.drawable.ic_disatisfied);
                    echeanceIcon.setVisibility(View.VISIBLE);
                    // Restores the phone number into the field. setText runs the phone watcher
                    // attached above, which may show the payment prompt again.
                    phoneField.setText(subscription.comment);
                }else {
                    // The CompteDao stays open during the decoder lookup and is closed after the
                    // branch.
                    CompteDao compteDao = new CompteDao(rootView.getContext());
                    ArrayList<Subscription> subscriptions = new ArrayList<>();
                    compteDao.open();
                    subscriptions = compteDao.getAll();
                    if (!subscriptions.isEmpty()) {
                        // Only the first account row is used, and the lookup goes by its
                        // decoderNumber. When no stored decoder matches, subscription.client keeps
                        // its previous value.
                        decoderDao.open(); Customer decoder = decoderDao.getByNumber(subscriptions.get(0).decoderNumber); decoderDao.close();
                        if (decoder!=null) {
                            subscription.client = decoder;
                            decoSpinner.setSelection(((ArrayAdapter<Customer>) decoSpinner.getAdapter()).getPosition(subscription.client), true);
                            // Prevent selected spinner text from being invisible white font on white background
                            if (decoSpinner.getChildAt(0) != null) ((TextView) decoSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                            long echeance = subscription.client.getExpiryDate().getTime() - System.currentTimeMillis();
                            int days = (int) Math.floor(echeance / (1000 * 60 * 60 * 24)); // in days
                            echeanceTextView.setText(new SimpleDateFormat("dd/MM/yyyy").format(subscription.client.getExpiryDate()) + " (" + days + " " + (Math.abs(days) > 1 ? (r(R.string.app_jour) + "s") : r(R.string.app_jour)) + ")");
                            echeanceIcon.setImageResource(subscription.client.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime() ? R.drawable.ic_satisfied : R.drawable.ic_disatisfied);
                            echeanceIcon.setVisibility(View.VISIBLE);
                    }
                    }
                    compteDao.close();
                }
                // The client may still be null here. In that case populateOptions shows every
                // duration and offer and does not recompute the total.
                populateOptions(subscription.client);
                // selectedOffer takes priority over the order's own product. This repeats the
                // restore that populateOptions just made, against the adapter it installed.
                if (selectedOffer!=null) {
                    if (selectedOffer.getName()!=null) {
                        offerSpinner.setSelection(((ArrayAdapter<Product>) offerSpinner.getAdapter()).getPosition(selectedOffer), true);
                        // Prevent selected spinner text from being invisible white font on white background
                        if (offerSpinner.getChildAt(0) != null) ((TextView) offerSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                        subscription.product = selectedOffer;
                    }
                } else if (subscription.product!=null) {
                    if (subscription.product.getName()!=null) {
                        offerSpinner.setSelection(((ArrayAdapter<Product>) offerSpinner.getAdapter()).getPosition(subscription.product), true);
                        // Prevent selected spinner text from being invisible white font on white background
                        if (offerSpinner.getChildAt(0) != null) ((TextView) offerSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                    }
                }
                // Recomputes once more so the total line matches the restored selections even when
                // no listener fired.
                computeTotal();
                receiptButton = rootView.findViewById(R.id.btn_receipt);
                receiptButton.setVisibility(View.INVISIBLE);
                deleteButton = rootView.findViewById(R.id.btn_del_reabo);
                deleteButton.setVisibility(View.INVISIBLE);
                break;
            // Upgrade mode dereferences subscription, its client, product and quantity without
            // checks, so all of them must already be set. The title, the CMF line and the locked
            // decoder mark the upgrade.
            case "mod":
                android.support.v4.media.a_2.e(((MainActivity) h()).navigationView, R.id.nav_upgrade, true);
                subField.setText(r(R.string.app_reabonnement) + " (" + r(R.string.app_upgrade) + ")");
                cmfLine.setVisibility(View.VISIBLE); // Display CMF balance line
                decoSpinner.setSelection(((ArrayAdapter<Customer>) decoSpinner.getAdapter()).getPosition(subscription.client), true);
                // Prevent selected spinner text from being invisible white font on white background
                if (decoSpinner.getChildAt(0) != null) ((TextView) decoSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                // The decoder cannot change during an upgrade, and an alpha of 0.75 marks the
                // spinner as disabled.
                decoSpinner.setEnabled(false); decoSpinner.setAlpha(0.75f);
                long echeance = subscription.client.getExpiryDate().getTime() - System.currentTimeMillis();
                int days = (int) Math.floor(echeance / (1000 * 60 * 60 * 24)); // in days
                echeanceTextView.setText(new SimpleDateFormat("dd/MM/yyyy").format(subscription.client.getExpiryDate()) + " (" + days + " " + (Math.abs(days) > 1 ? (r(R.string.app_jour) + "s") : r(R.string.app_jour)) + ")");
                echeanceIcon.setImageResource(subscription.client.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime() ? R.drawable.ic_satisfied : R.drawable.ic_disatisfied);
                echeanceIcon.setVisibility(View.VISIBLE);
                detailsButton.setVisibility(View.INVISIBLE);
                // urgent, refunded and archived carry the charme, basic engagement and plus
                // engagement choices. Each option the order already has is checked and disabled,
                // so an upgrade can add options but not remove them.
                charmeCheckBox.setChecked(subscription.urgent); charmeCheckBox.setEnabled(!subscription.urgent);
                engBasicCheckBox.setChecked(subscription.refunded); engBasicCheckBox.setEnabled(!subscription.refunded);
                engPlusCheckBox.setChecked(subscription.archived); engPlusCheckBox.setEnabled(!subscription.archived);
                // remarks is cleared so that the upgrade needs a new code. Setting the phone text
                // runs the phone watcher, whose prompts are skipped only in "sup" mode.
                phoneField.setText(subscription.comment); subscription.remarks = "";
                otpField.setText("");
                populateOptions(subscription.client);
                // The duration label is rebuilt from quantity. It looks for the French text first
                // and falls back to the English one when getPosition returns -1: quantity 3 looks
                // for "03 Mois", then "03 Months", and quantity 1 falls back to "01 Month".
                durationSpinner.setSelection((
                        ((ArrayAdapter<String>) durationSpinner.getAdapter()).getPosition((subscription.quantity<10 ? "0" : "") + subscription.quantity.toString() + " Mois") < 0
                                ?
                        ((ArrayAdapter<String>) durationSpinner.getAdapter()).getPosition((subscription.quantity<10 ? "0" : "") + subscription.quantity.toString() + (subscription.quantity<2 ? " Month" : " Months"))
                                :
                        ((ArrayAdapter<String>) durationSpinner.getAdapter()).getPosition((subscription.quantity<10 ? "0" : "") + subscription.quantity.toString() + " Mois")
                ), true);
                // Prevent selected spinner text from being invisible white font on white background
                if (durationSpinner.getChildAt(0) != null) ((TextView) durationSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                // Keeps only priced offers that cost at least as much as the current product,
                // which drops the blank placeholder and cheaper offers. The result replaces the
                // adapter that populateOptions just installed.
                ArrayList<Product> upgrades = new ArrayList<>();
                for (Product product : offers) {
                    if (product.getPrice()==null) continue;
                    if (product.getPrice()>=subscription.product.getPrice()) upgrades.add(product);
                }
                ArrayAdapter<Product> offerArrayAdapter2 = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, upgrades);
                offerArrayAdapter2.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                offerSpinner.setAdapter(offerArrayAdapter2);
                offerSpinner.setSelection(((ArrayAdapter<Product>) offerSpinner.getAdapter()).getPosition(subscription.product), true);
                // Prevent selected spinner text from being invisible white font on white background
                if (offerSpinner.getChildAt(0) != null) ((TextView) offerSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                // The amount paid before becomes the monthly deduction, since computeTotal
                // subtracts subscription.total times the months chosen. With a stored discount of
                // 5000 and a new three-month price of 21000, the form shows 21000 - 15000 = 6000.
                subscription.total = subscription.discount;
                // Replaces the grouped text that computeTotal wrote with Float.toString of the
                // same value, such as "6000.0".
                totalField.setText(Float.toString(computeTotal().floatValue()));
                receiptButton = rootView.findViewById(R.id.btn_receipt);
                receiptButton.setVisibility(View.INVISIBLE);
                deleteButton = rootView.findViewById(R.id.btn_del_reabo);
                deleteButton.setVisibility(View.INVISIBLE);
                break;
            // Read-only view of a stored renewal: otpField shows the stored remarks, the total
            // shown is the stored discount, and every input is disabled. The delete button acts
            // only in this mode.
            case "sup":
                subField.setText(r(R.string.app_reabonnement));
                decoSpinner.setSelection(((ArrayAdapter<Customer>) decoSpinner.getAdapter()).getPosition(subscription.client), true);
                // Prevent selected spinner text from being invisible white font on white background
                if (decoSpinner.getChildAt(0) != null) ((TextView) decoSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                // Here the expiry comes from the order's deliveryDate, which renewSubscription
                // takes from the server, instead of from the decoder.
                long echeance2 = subscription.deliveryDate.getTime() - System.currentTimeMillis();
                int days2 = (int) Math.floor(echeance2 / (1000 * 60 * 60 * 24)); // in days
                echeanceTextView.setText(new SimpleDateFormat("dd/MM/yyyy").format(subscription.deliveryDate) + " (" + days2 + " " + (Math.abs(days2) > 1 ? (r(R.string.app_jour) + "s") : r(R.string.app_jour)) + ")");
                echeanceIcon.setImageResource(subscription.deliveryDate.getTime() >= new Date(System.currentTimeMillis()).getTime() ? R.drawable.ic_satisfied : R.drawable.ic_disatisfied);
                echeanceIcon.setVisibility(View.VISIBLE);
                detailsButton.setVisibility(View.INVISIBLE);
                phoneField.setText(subscription.comment);
                charmeCheckBox.setChecked(subscription.urgent);
                engBasicCheckBox.setChecked(subscription.refunded);
                engPlusCheckBox.setChecked(subscription.archived);
                // Shows the stored remarks read-only: the code entered at submission, or "-".
                otpField.setText(subscription.remarks);
                populateOptions(subscription.client);
                durationSpinner.setSelection((((ArrayAdapter<String>) durationSpinner.getAdapter()).getPosition((subscription.quantity<10 ? "0" : "") + subscription.quantity.toString() + " Mois") < 0
                                ?
                        ((ArrayAdapter<String>) durationSpinner.getAdapter()).getPosition((subscription.quantity<10 ? "0" : "") + subscription.quantity.toString() + (subscription.quantity<2 ? " Month" : " Months"))
                        :
                        ((ArrayAdapter<String>) durationSpinner.getAdapter()).getPosition((subscription.quantity<10 ? "0" : "") + subscription.quantity.toString() + " Mois")
                ), true);
                // Prevent selected spinner text from being invisible white font on white background
                if (durationSpinner.getChildAt(0) != null) ((TextView) durationSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                ArrayList<Product> upgrades2 = new ArrayList<>();
                for (Product product : offers) {
                    if (product.getPrice()==null) continue;
                    if (product.getPrice()>=subscription.product.getPrice()) upgrades2.add(product);
                }
                ArrayAdapter<Product> offerArrayAdapter3 = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, upgrades2);
                offerArrayAdapter3.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                offerSpinner.setAdapter(offerArrayAdapter3);
                offerSpinner.setSelection(((ArrayAdapter<Product>) offerSpinner.getAdapter()).getPosition(subscription.product), true);
                // Prevent selected spinner text from being invisible white font on white background
                if (offerSpinner.getChildAt(0) != null) ((TextView) offerSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                // total takes the stored discount directly, without computeTotal, so the figure
                // shown is the one that was recorded.
                total = subscription.discount;
                totalField.setText(Float.toString(total));
                // Every input is disabled and given an alpha of 0.75 so the whole view reads as
                // locked.
                paymentSpinner.setEnabled(false); paymentSpinner.setAlpha(0.75f);
                decoSpinner.setEnabled(false);
                durationSpinner.setEnabled(false);
                charmeCheckBox.setEnabled(false);
                engBasicCheckBox.setEnabled(false);
                engPlusCheckBox.setEnabled(false);
                offerSpinner.setEnabled(false);
                phoneField.setEnabled(false);
                otpField.setEnabled(false);
                decoSpinner.setAlpha(0.75f);
                durationSpinner.setAlpha(0.75f);
                charmeCheckBox.setAlpha(0.75f);
                engBasicCheckBox.setAlpha(0.75f);
                engPlusCheckBox.setAlpha(0.75f);
                offerSpinner.setAlpha(0.75f);
                phoneField.setAlpha(0.75f);
                otpField.setAlpha(0.75f);
                cmfLine.setVisibility(View.GONE); // Hide CMF balance line
                momoLine.setVisibility(View.GONE);
                // The add button is removed, so a stored renewal cannot be submitted again from
                // this view.
                addButton.setVisibility(View.GONE);
                break;
        }

        // Recompute the total when an option changes.
        charmeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                computeTotal();
            }
        });

        // Checking either engagement option unchecks the other, which fires that box's listener as
        // well, so one tap can run computeTotal twice. The two boxes are never both checked
        // through these listeners.
        engBasicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One Engagement per subscription please...
                if (isChecked){
                    engPlusCheckBox = rootView.findViewById(R.id.val_engplus); engPlusCheckBox.setChecked(false);
                }
                computeTotal();
            }
        });

        engPlusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One engagement per subscription please...
                if (isChecked){
                    engBasicCheckBox = rootView.findViewById(R.id.val_engbasic); engBasicCheckBox.setChecked(false);
                }
                computeTotal();
            }
        });

        // The CMF choice changes the amount taken off total, so it also triggers a recompute.
        cmfCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                computeTotal();
            }
        });

        // Callback: customer decoder chosen from Spinner.
        decoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Prevent selected spinner text from being invisible white font on white background
                if (parent.getChildAt(0) != null) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // subscription.client and selectedDecoder both follow the spinner, including the
                // placeholder, so a blank choice removes any earlier decoder from the order.
                Customer decoder = (Customer) decoSpinner.getItemAtPosition(position);
                TextView echeanceTextView = rootView.findViewById(R.id.val_echeance);
                ImageView echeanceIcon = rootView.findViewById(R.id.etat_echeance);
                subscription.client = decoder;
                selectedDecoder = decoder;
                // Only a decoder with an id gets the expiry line, a toast and new option lists
                // from populateOptions. For an entry without an id, the expiry line is blanked and
                // the lists stay as they were.
                if (decoder.getId()!=null) {
                    long echeance = subscription.client.getExpiryDate().getTime() - System.currentTimeMillis();
                    int days = (int) Math.floor(echeance / (1000 * 60 * 60 * 24)); // in days
                    echeanceTextView.setText(new SimpleDateFormat("dd/MM/yyyy").format(subscription.client.getExpiryDate()) + " (" + days + " " + (Math.abs(days) > 1 ? (r(R.string.app_jour) + "s") : r(R.string.app_jour)) + ")");
                    echeanceIcon.setImageResource(subscription.client.getExpiryDate().getTime() >= new Date(System.currentTimeMillis()).getTime() ? R.drawable.ic_satisfied : R.drawable.ic_disatisfied);
                    echeanceIcon.setVisibility(View.VISIBLE);
                    MainActivity.showToast(Toast.LENGTH_SHORT, k(), selectedDecoder.getInfo());
                    populateOptions(selectedDecoder);
                } else {
                    echeanceIcon.setVisibility(View.INVISIBLE); echeanceTextView.setText("");
                }
                // Runs in both branches, so the total follows the new client at once.
                computeTotal();
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Prevent selected spinner text from being invisible white font on white background
                if (parent.getChildAt(0) != null) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // Sets both the order's product and selectedOffer. populateOptions uses
                // selectedOffer to restore this choice after it rebuilds the offer list.
                Product selectedProduct = (Product) offerSpinner.getItemAtPosition(position);
                subscription.product = selectedProduct;
                selectedOffer = selectedProduct;
                computeTotal();
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                String selectedQuantity = (String) durationSpinner.getItemAtPosition(position);
                // Prevent selected spinner text from being invisible white font on white background
                if (parent.getChildAt(0) != null) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // Duration labels start with two digits, so the first two characters give the
                // month count: "06 Mois" and "06 Months" both give 6, and "24 Months" gives 24.
                subscription.quantity = Integer.parseInt(selectedQuantity.substring(0, 2));
                computeTotal();
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // With a connection, shows a busy dialog and starts RenewalReceiptDownloader, given this
        // fragment, on a new thread. Without one, only an alert is shown.
        receiptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (NetworkUtils.isConnected(k())) {
                        progressDialog = ProgressDialog.show(k(), r(R.string.app_recu), r(R.string.app_recu_generation), true);
                        progressDialog.setCancelable(false);
                        new Thread(new RenewalReceiptDownloader(SubscriptionFragment.this)).start();
                    }else {
                        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.app_echec_connexion_internet), r(R.string.internet_check));
                    }
                } catch (Exception e) {
                    // The dialog is dismissed only if it is showing, and the trace is printed.
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Outside "sup" mode the click does nothing. In that mode it asks for confirmation
                // before deleting the stored renewal.
                if (mode.equals("sup")) {
                    DeleteCancelListener diss = new DeleteCancelListener();
                    // Ask confirmation
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                    builder.setTitle(getString(R.string.app_confirmation));
                    builder.setIcon(R.drawable.ic_assistance);
                    builder.setMessage(getString(R.string.app_confirmation_op));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Context c = rootView.getContext();
                            DatabaseHelper dbHelper = new DatabaseHelper(c);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            Boolean encour = true;
                            // encour is always true here, so the condition always ends in "encours
                            // = 1". For id 42 the where clause is "id = 42 and encours = 1", and
                            // rows whose encours is 0 or null are left in place.
                            db.delete("reabonnement", "id = " + subscription.id + " and encours " + (encour==null ? "is null" : "= " + (encour ? "1" : "0")), null);
                            db.close();
                            MainActivity.showToast(Toast.LENGTH_LONG, h().getApplicationContext(), r(R.string.app_succes_op));
                            RenewalListFragment childFragment = new RenewalListFragment();
                            androidx.fragment.app.FragmentManager fragManager = getActivity().getSupportFragmentManager();
                            androidx.fragment.app.FragmentTransaction transaction = fragManager.beginTransaction();
                            transaction.replace(R.id.fragment_container, childFragment, "my_fragment");
                            // After the delete, the renewal list replaces this fragment, so the
                            // deleted row is no longer on screen.
                            transaction.commit();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.app_non), diss);
                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), Linkify.ALL); // underline links and phone numbers
                }
            }
        });

        // Validates the form in a fixed order and stops at the first failure with a toast. It then
        // fills subscription from the widgets and sends the request, after looking up the views
        // again through rootView.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decoderChoice = rootView.findViewById(R.id.val_deco);
                offerChoice = rootView.findViewById(R.id.val_offre);
                durationChoice = rootView.findViewById(R.id.val_qte);
                charmeOption = rootView.findViewById(R.id.val_charme);
                engBasicOption = rootView.findViewById(R.id.val_engbasic);
                engPlusOption = rootView.findViewById(R.id.val_engplus);
                phoneField = rootView.findViewById(R.id.val_contact);
                otpField = rootView.findViewById(R.id.val_otp);
                // Blank entry text counts as not chosen, which is how the empty entries at the top
                // of the spinners fail these checks.
                if (decoderChoice.getSelectedItem().toString().trim().isEmpty()) {
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.requiredFieldMessage(r(R.string.decodeur)));
                } else if (offerChoice.getSelectedItem().toString().trim().isEmpty()) {
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.requiredFieldMessage(r(R.string.offre)));
                } else if (durationChoice.getSelectedItem().toString().trim().isEmpty()) {
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.requiredFieldMessage(r(R.string.quantite)));
                } else if (paymentSpinner.getSelectedItem().toString().trim().isEmpty()) {
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.invalidFieldMessage(r(R.string.mode_paiement)));
                } else if (computeTotal()<0) {
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_montant_signif));
                } else if (computeTotal()==0 && !cmfCheckBox.isChecked()) { // Discount or upgrade cost nil
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_montant_signif));
                } else if (computeTotal()==0 && Integer.parseInt(HomeFragment.subscriber.label)==0) { // No CMF & upgrade cost nil
                    MainActivity.showToast(Toast.LENGTH_LONG, k(), r(R.string.app_montant_signif));
                } else {
                    // Get selected decoder
                    DecoderDao decoderDao = new DecoderDao(k());
                    decoderDao.open();
                    // The decoder is reloaded with getByNumber, using the spinner entry's text,
                    // rather than taken from the spinner's object, so the order gets the stored
                    // row.
                    subscription.client = decoderDao.getByNumber(decoderChoice.getSelectedItem().toString().trim());
                    decoderDao.close();
                    // Get selected offer
                    Context c = k();
                    DatabaseHelper dbHelper = new DatabaseHelper(c);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The offer name is the spinner text up to the first '(', trimmed, the same
                    // rule computeTotal uses. It is matched with LIKE in the bouquet table, and
                    // BouquetDao.fromCursor turns the result into a Product.
                    Cursor cursor = db.query("bouquet",
                            new String[]{"id", "name", "code", "prix"},
                            " name LIKE('" + offerChoice.getSelectedItem().toString().substring(0, offerChoice.getSelectedItem().toString().indexOf("(")).trim() + "')",
                            null, null, null, null);
                    subscription.product = BouquetDao.fromCursor(cursor);
                    db.close();
                    // Get selected quantity
                    subscription.quantity = Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2));
                    // Get rebate if any
                    Boolean charmeRebate = charmeOption.isChecked();
                    subscription.urgent = charmeRebate;
                    // A new renewal starts neither cancelled nor delivered. These flags and urgent
                    // appear as 0/1 fields in every request.
                    subscription.cancelled = subscription.delivered = false;
                    // Get the Mobile Money number when that payment mode is selected
                    if (paymentMode.contains("Mobile Money")) {
                        // comment records the payment route: the Mobile Money number here, or
                        // otherwise the fixed card marker that the payment restore in onResume
                        // recognises.
                        subscription.comment = android.support.v4.media.a_2.a(phoneField);
                    } else {
                        subscription.comment = "BIZAO";
                    }
                    // remarks defaults to "-" and is replaced by the code only for the operator
                    // that requires one.
                    subscription.remarks = "-";
                    // billed and shipped start true, and renewSubscription later recomputes billed
                    // from the gateway flags.
                    subscription.billed = subscription.shipped = true;
                    boolean engagementRebate = engBasicOption.isChecked();
                    subscription.refunded = engagementRebate;
                    boolean engagementPlus = engPlusOption.isChecked();
                    subscription.archived = engagementPlus;
                    // price copies the product's unit price, and the number of months is kept
                    // separately in quantity.
                    subscription.price = subscription.product.getPrice();
                    subscription.orderDate = new Date(System.currentTimeMillis());
                    // discount stores the net amount, the same figure computeTotal returned.
                    // Upgrade mode later reuses it as the monthly deduction.
                    subscription.discount = total - subscription.total * subscription.quantity;
                    // For Mobile Money, b_2.a must report 9 for the phone field and operatorOf
                    // must return one of its two labels. The operator whose numbers use prefixes
                    // 655-659 or 690-699 also needs b_2.a to report 6 for otpField, whose text
                    // then becomes remarks. Any failure shows a toast and returns before a request
                    // is sent.
                    if (paymentMode.contains("Mobile Money")) {
                        if (androidx.recyclerview.widget.b_2.a(phoneField) == 9) {
                            if (operatorOf(phoneField.getText().toString().trim()).equals("ORANGE") || operatorOf(phoneField.getText().toString().trim()).equals("MTN")) {
                                if (operatorOf(phoneField.getText().toString().trim()).equals("ORANGE")) { // OTP Required
                                    if (otpField.getText().toString().trim().isEmpty() || androidx.recyclerview.widget.b_2.a(otpField) != 6) {
                                        MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.invalidFieldMessage(r(R.string.otp)));
                                        return;
                                    } else subscription.remarks = android.support.v4.media.a_2.a(otpField);
                                }
                            } else {
                                MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.invalidFieldMessage(r(R.string.compte_reabo)));
                                return;
                            }
                        } else {
                            MainActivity.showToast(Toast.LENGTH_LONG, k(), MainActivity.invalidFieldMessage(r(R.string.compte_reabo)));
                            return;
                        }
                    }

                    if (NetworkUtils.isConnected(k())) {
                        progressDialog = ProgressDialog.show(k(), r(R.string.verification), r(R.string.app_patienter), true);
                        progressDialog.setCancelable(false);
                        String userId;
                        // The mode code is mode, then "-0" or "-1" for the basic engagement, then
                        // "0" or "1" for the plus engagement: "add" with neither gives "add-00",
                        // basic gives "add-10", plus gives "add-01". The comma-separated fields
                        // that follow are the decoder, product, months, flags, net amount,
                        // operator label and comment, ending with the code or "-".
                        if (paymentMode.contains("Mobile Money"))
                            userId = mode + (!subscription.refunded ? "-0" : "-1") + (subscription.archived ? "1" : "0") + ",ABT.000000000.19,"
                                    + subscription.client.getNumber() + "," + subscription.product.getCode()
                                    + "," + subscription.quantity
                                    + "," + (subscription.client.getActive() ? 1 : 0)
                                    + "," + (subscription.urgent ? 1 : 0)
                                    + "," + (subscription.delivered ? 1 : 0)
                                    + "," + (subscription.cancelled ? 1 : 0)
                                    + "," + (total - subscription.total * subscription.quantity)
                                    + "," + operatorOf(subscription.comment) + "," + subscription.comment
                                    + "," + (subscription.remarks == null || subscription.remarks.isEmpty() ? "-" : subscription.remarks) + ",";
                        else
                            userId = mode + (!subscription.refunded ? "-0" : "-1") + (subscription.archived ? "1" : "0") + ",ABT.000000000.19," + subscription.client.getNumber() + "," + subscription.product.getCode()
                                    + "," + subscription.quantity
                                    + "," + (subscription.client.getActive() ? 1 : 0)
                                    + "," + (subscription.urgent ? 1 : 0)
                                    + "," + (subscription.delivered ? 1 : 0)
                                    + "," + (subscription.cancelled ? 1 : 0)
                                    + "," + (total - subscription.total * subscription.quantity)
                                    + "," + operatorOf(subscription.comment) + "," + subscription.comment + ",create,";
                        // The subscriber status is appended after the trailing comma of either
                        // variant, so it becomes the last field and is included in the digest
                        // below.
                        userId += HomeFragment.subscriber.status;

                        // MD5 signature of the request
                        String codeRecu = null;
                        try {
                            // The request text is hashed with MD5 using the platform default
                            // charset from getBytes. A NoSuchAlgorithmException leaves the
                            // signature null.
                            byte[] desLibelle = MessageDigest.getInstance("MD5").digest(userId.getBytes());
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < desLibelle.length; i++) {
                                // OR-ing with 0x100 forces three hex digits, and substring(1, 3)
                                // keeps the last two, so a leading zero is kept: byte 0x0A becomes
                                // "10a" and then "0a", while 0xF3 becomes "1f3" and then "f3".
                                sb.append(Integer.toHexString((desLibelle[i] & 0xFF) | 0x100).substring(1, 3));
                            }
                            codeRecu = sb.toString();

                        } catch (NoSuchAlgorithmException e) { }
                        // The digest goes only to the static signature. The request below carries
                        // the plain string with a leading "-".
                        signature = codeRecu;

                        // The response is handled by a SubscriptionCallback that is given this
                        // fragment, and the busy dialog shown above stays up meanwhile.
                        MainActivity.apiService.getDecoderStatus("1",
                                "0",
                                "-" + userId).enqueue(new SubscriptionCallback(SubscriptionFragment.this));
                    }else {
                        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.app_echec_connexion_internet), r(R.string.internet_check));
                    }
                }
            }
        });
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clears the static payment choice whenever the fragment pauses, so a later onResume
        // restores it from the order's comment or falls back to Mobile Money.
        paymentMode ="";
    }

    /**
     * Rebuilds the duration and offer spinners for a decoder. A decoder whose notes lack "KU" and
     * whose number lacks the 1000000 prefix gets a short fixed list with a single named offer and
     * no options. Any other decoder gets the bouquet list with options, and null gets everything
     * without a recompute. Exceptions are printed and stop the rebuild wherever they occur.
     */
    public final void populateOptions(Customer decoder) {
        try {
            if (decoder!=null) {
                ArrayList<String> durations = new ArrayList<>();

                // Decoders that are neither KU nor generic only get the Iroko+ offer
                if (!decoder.notes.contains("KU") && !decoder.getNumber().startsWith("1000000")) {
                    // These three durations match computeTotal's branch for decoders whose notes
                    // lack "KU", which prices only 1, 3 and 12 months through tierPrice4,
                    // tierPrice5 and tierPrice6. A decoder with null notes throws on contains and
                    // goes to the catch.
                    durations.add(MainActivity.language.contains("fr") ? "01 Mois" : "01 Month");
                    durations.add(MainActivity.language.contains("fr") ? "03 Mois" : "03 Months");
                    durations.add(MainActivity.language.contains("fr") ? "12 Mois" : "12 Months");

                    ArrayAdapter<String> durationArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, durations);
                    durationArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    durationSpinner = rootView.findViewById(R.id.val_qte);
                    durationSpinner.setAdapter(durationArrayAdapter);

                    // offers is cleared and refilled in place, with the blank product at index 0
                    // so that nothing is selected at first.
                    offers.clear();
                    offers.add(new Product("", "", null));
                    Context c = k();
                    DatabaseHelper dbHelper = new DatabaseHelper(c);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Only the bouquet with the name given in the query is loaded. The option
                    // checkboxes, their labels and the details button are hidden because this
                    // decoder is priced without options.
                    Cursor cursor = db.query("bouquet",
                            new String[]{"id", "name", "code", "prix"},
                            " name LIKE('" + "Iroko+" + "')",
                            null, null, null, null);
                    offers.add(BouquetDao.fromCursor(cursor));
                    db.close();
                    ArrayAdapter<Product> offerArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, offers);
                    offerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    offerSpinner = rootView.findViewById(R.id.val_offre);
                    offerSpinner.setAdapter(offerArrayAdapter);

                    charmeCheckBox.setVisibility(View.INVISIBLE);
                    engBasicCheckBox.setVisibility(View.INVISIBLE);
                    engPlusCheckBox.setVisibility(View.INVISIBLE);
                    TextView charmeLabel = rootView.findViewById(R.id.lab_charme);
                    charmeLabel.setVisibility(View.INVISIBLE);
                    TextView engBasicLabel = rootView.findViewById(R.id.lab_engbasic);
                    engBasicLabel.setVisibility(View.INVISIBLE);
                    TextView engPlusLabel = rootView.findViewById(R.id.lab_engplus);
                    engPlusLabel.setVisibility(View.INVISIBLE);
                    detailsButton = rootView.findViewById(R.id.les_b_cp);
                    detailsButton.setVisibility(View.INVISIBLE);
                } else {
                    // In "mod" mode the list stops at the current quantity: a 6-month order offers
                    // 01, 02, 03 and 06, and a 1-month order offers only 01.
                    durations.add(MainActivity.language.contains("fr") ? "01 Mois" : "01 Month");
                    // An upgrade cannot exceed the current duration
                    if (mode.equals("mod")) {
                        if (subscription.quantity >= 2)
                            durations.add(MainActivity.language.contains("fr") ? "02 Mois" : "02 Months");
                        if (subscription.quantity >= 3)
                            durations.add(MainActivity.language.contains("fr") ? "03 Mois" : "03 Months");
                        if (subscription.quantity >= 6)
                            durations.add(MainActivity.language.contains("fr") ? "06 Mois" : "06 Months");
                        if (subscription.quantity >= 12)
                            durations.add(MainActivity.language.contains("fr") ? "12 Mois" : "12 Months");
                        if (subscription.quantity >= 24)
                            durations.add(MainActivity.language.contains("fr") ? "24 Mois" : "24 Months");
                        detailsButton = rootView.findViewById(R.id.les_b_cp);
                        detailsButton.setVisibility(View.INVISIBLE);
                    } else {
                        // "add" and "sup" get all six durations, and the details button is shown
                        // only in "add" mode.
                        durations.add(MainActivity.language.contains("fr") ? "02 Mois" : "02 Months");
                        durations.add(MainActivity.language.contains("fr") ? "03 Mois" : "03 Months");
                        durations.add(MainActivity.language.contains("fr") ? "06 Mois" : "06 Months");
                        durations.add(MainActivity.language.contains("fr") ? "12 Mois" : "12 Months");
                        durations.add(MainActivity.language.contains("fr") ? "24 Mois" : "24 Months");
                        if (mode.equals("sup")) {
                            detailsButton = rootView.findViewById(R.id.les_b_cp);
                            detailsButton.setVisibility(View.INVISIBLE);
                        } else {
                            detailsButton = rootView.findViewById(R.id.les_b_cp);
                            detailsButton.setVisibility(View.VISIBLE);
                        }
                    }

                    ArrayAdapter<String> durationArrayAdapter= new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, durations);
                    durationArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    durationSpinner = rootView.findViewById(R.id.val_qte);
                    durationSpinner.setAdapter(durationArrayAdapter);

                    offers.clear();
                    offers.add(new Product("", "", null));
                    BouquetDao bouquetDao = new BouquetDao(k());
                    bouquetDao.open(); offers.addAll(bouquetDao.getAll());
                    // Removes whatever findByName returns for that name, so that bouquet appears
                    // only in the fixed-list branch above.
                    offers.remove(bouquetDao.findByName("Iroko+")); // Iroko+ is not offered as a regular bouquet
                    bouquetDao.close();
                    // Outside "add" mode, offers priced below the current product are removed,
                    // together with the blank entry whose price is null. Iterating over a copy
                    // lets the loop remove from offers without disturbing the iteration.
                    if (!mode.equals("add")) { // An upgrade keeps the offers priced at least as the current one
                        for (Product product : new ArrayList<>(offers)) if (product.getPrice()==null || product.getPrice()<subscription.product.getPrice()) offers.remove(product);
                    }
                    ArrayAdapter<Product> offerArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, offers);
                    offerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    offerSpinner = rootView.findViewById(R.id.val_offre);
                    offerSpinner.setAdapter(offerArrayAdapter);

                    charmeCheckBox.setVisibility(View.VISIBLE);
                    engBasicCheckBox.setVisibility(View.VISIBLE);
                    engPlusCheckBox.setVisibility(View.VISIBLE);
                    TextView charmeLabel = rootView.findViewById(R.id.lab_charme);
                    charmeLabel.setVisibility(View.VISIBLE);
                    TextView engBasicLabel = rootView.findViewById(R.id.lab_engbasic);
                    engBasicLabel.setVisibility(View.VISIBLE);
                    TextView engPlusLabel = rootView.findViewById(R.id.lab_engplus);
                    engPlusLabel.setVisibility(View.VISIBLE);
                }

                // Selects the remembered offer again on the new adapter: selectedOffer first,
                // otherwise the order's own product.
                if (selectedOffer!=null) {
                    if (selectedOffer.getName()!=null) {
                        offerSpinner.setSelection(((ArrayAdapter<Product>) offerSpinner.getAdapter()).getPosition(selectedOffer), true);
                        // Prevent selected spinner text from being invisible white font on white background
                        if (offerSpinner.getChildAt(0) != null) ((TextView) offerSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                        subscription.product = selectedOffer;
                    }
                } else if (subscription.product!=null) {
                    if (subscription.product.getName()!=null) {
                        offerSpinner.setSelection(((ArrayAdapter<Product>) offerSpinner.getAdapter()).getPosition(subscription.product), true);
                        // Prevent selected spinner text from being invisible white font on white background
                        if (offerSpinner.getChildAt(0) != null) ((TextView) offerSpinner.getChildAt(0)).setTextColor(Color.WHITE);
                    }
                }
                // Recomputes because the selected duration and offer may differ after the lists
                // were replaced.
                computeTotal();

            } else {
                // With no decoder, the full duration and offer lists are shown with the options
                // visible, and the total is left to the next listener.
                ArrayList<String> durations = new ArrayList<>();
                durations.add(MainActivity.language.contains("fr") ? "01 Mois" : "01 Month");
                durations.add(MainActivity.language.contains("fr") ? "02 Mois" : "02 Months");
                durations.add(MainActivity.language.contains("fr") ? "03 Mois" : "03 Months");
                durations.add(MainActivity.language.contains("fr") ? "06 Mois" : "06 Months");
                durations.add(MainActivity.language.contains("fr") ? "12 Mois" : "12 Months");
                durations.add(MainActivity.language.contains("fr") ? "24 Mois" : "24 Months");

                ArrayAdapter<String> durationArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, durations);
                durationArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                durationSpinner = rootView.findViewById(R.id.val_qte);
                durationSpinner.setAdapter(durationArrayAdapter);

                offers.clear();
                offers.add(new Product("", "", null));
                BouquetDao bouquetDao = new BouquetDao(k());
                bouquetDao.open();
                offers.addAll(bouquetDao.getAll());
                offers.remove(bouquetDao.findByName("Iroko+")); // Iroko+ is not offered as a regular bouquet
                bouquetDao.close();
                ArrayAdapter<Product> offerArrayAdapter = new ArrayAdapter<>(k(), android.R.layout.simple_spinner_item, offers);
                offerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                offerSpinner = rootView.findViewById(R.id.val_offre);
                offerSpinner.setAdapter(offerArrayAdapter);

                charmeCheckBox.setVisibility(View.VISIBLE);
                engBasicCheckBox.setVisibility(View.VISIBLE);
                engPlusCheckBox.setVisibility(View.VISIBLE);
                TextView charmeLabel = rootView.findViewById(R.id.lab_charme);
                charmeLabel.setVisibility(View.VISIBLE);
                TextView engBasicLabel = rootView.findViewById(R.id.lab_engbasic);
                engBasicLabel.setVisibility(View.VISIBLE);
                TextView engPlusLabel = rootView.findViewById(R.id.lab_engplus);
                engPlusLabel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a number to an operator label by its first three digits: 650-654 and 670-689 give one
     * label, 655-659 and 690-699 the other. Anything else returns the input unchanged: other
     * prefixes, null, three characters or fewer, or a non-numeric prefix. For example, "6771234"
     * gets the first label and "612345" comes back as is.
     */
    public final String operatorOf(String phone) {
        String result = phone;
        try {
            if (phone!=null) {
                // The length must be greater than 3, so a bare three-digit prefix is returned
                // unchanged.
                if (phone.length()>3) {
                    int prefix = Integer.parseInt(phone.substring(0, 3));
                    if ((prefix >= 650 && prefix <= 654) || (prefix >= 670 && prefix <= 689)) {
                        result = "MTN";
                    }
                    if ((prefix >= 655 && prefix <= 659) || (prefix >= 690 && prefix <= 699)) {
                        result = "ORANGE";
                    }
                }
            }
            return result;
        }
        catch(Exception e) {
            // A non-numeric prefix makes parseInt throw, and the input is returned as is, so
            // callers compare the result against the labels and treat anything else as
            // unrecognised.
            return phone;
        }
    }

    /**
     * Sends the order through updateSubscription, using the first stored account for the customer
     * fields. On an "Ok" status it fills WebPayActivity's statics and builds an intent for it.
     * With no account row, only a toast is shown.
     */
    public final void submitSubscription() {
        CompteDao compteDao = new CompteDao(k());
        // The accounts are copied into a new list, and only the first is used.
        compteDao.open(); ArrayList<Subscription> subscriptions = new ArrayList<>(); subscriptions.addAll(compteDao.getAll()); compteDao.close();
        if (!subscriptions.isEmpty()) {
            selectedClient = subscriptions.get(0);

            Call<ApiResponse> responseCall;
            // "add" sends a fixed reference and the other modes send the order's stored reference.
            // All other arguments are the same, including the fixed card marker and "create".
            if (mode.equals("add")) {
                // The first amount adds the CMF balance back, because computeTotal subtracted it.
                // With a gross 20000, a CMF balance of 2000 and subscription.total 0, it sends
                // 20000, while the later Float.toString field sends "18000.0".
                responseCall = MainActivity.apiService.updateSubscription(mode+(!subscription.refunded ? "-0" : "-1")+(subscription.archived ? "1" : "0"),
                String.valueOf(total - subscription.total * subscription.quantity + (cmfCheckBox.isChecked() ? Integer.parseInt(HomeFragment.subscriber.label) : 0)),
                "ABT.000000000.19",
                subscription.client.getNumber(),
                subscription.product.getCode(),
                subscription.quantity.toString(),
                subscription.client.getActive() ? "1" : "0",
                subscription.urgent ? "1" : "0",
                subscription.delivered ? "1" : "0",
                subscription.cancelled ? "1" : "0",
                Float.toString(total - subscription.total * subscription.quantity),
                "BIZAO",
                subscription.comment,
                "create",
                selectedClient.decoderNumber,
                "Masculin",
                selectedClient.lastName,
                "-",
                "-",
                subscription.comment,
                (selectedClient.status ==null || selectedClient.status.equals("")) ? "-" : selectedClient.status,
                MainActivity.language);
            } else {
                responseCall = MainActivity.apiService.updateSubscription(mode+(!subscription.refunded ? "-0" : "-1")+(subscription.archived ? "1" : "0"),
                        String.valueOf(total - subscription.total * subscription.quantity + (cmfCheckBox.isChecked() ? Integer.parseInt(HomeFragment.subscriber.label) : 0)),
                        subscription.reference,
                        subscription.client.getNumber(),
                        subscription.product.getCode(),
                        subscription.quantity.toString(),
                        subscription.client.getActive() ? "1" : "0",
                        subscription.urgent ? "1" : "0",
                        subscription.delivered ? "1" : "0",
                        subscription.cancelled ? "1" : "0",
                        Float.toString(total - subscription.total * subscription.quantity),
                        "BIZAO",
                        subscription.comment,
                        "create",
                        selectedClient.decoderNumber,
                        "Masculin",
                        selectedClient.lastName,
                        "-",
                        "-",
                        subscription.comment,
                        (selectedClient.status ==null || selectedClient.status.equals("")) ? "-" : selectedClient.status,
                        MainActivity.language);
            }

            // Every branch dismisses the busy dialog if it is still showing. A non-"Ok" status
            // shows the server's message, and a missing body shows a generic failure.
            responseCall.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse!=null) {
                        if (apiResponse.getStatus().equals("Ok")) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            // Before the intent is built, the pay URL, order, account, mode, CMF
                            // choice and total are handed over through WebPayActivity statics,
                            // loadTimedOut is reset to false and convertNoticeShown is set to
                            // true.
                            WebPayActivity.payUrl = apiResponse.getPayUrl();
                            WebPayActivity.selectedDecoder = selectedDecoder;
                            WebPayActivity.booking = subscription;
                            WebPayActivity.customer = selectedClient;
                            WebPayActivity.paymentType = mode;
                            WebPayActivity.applyCredit = cmfCheckBox.isChecked();
                            WebPayActivity.amount = total;
                            WebPayActivity.loadTimedOut=false;
                            WebPayActivity.convertNoticeShown = true;
                            try {
                                // Any exception raised by S is printed rather than passed on.
                                S(new Intent(k(), WebPayActivity.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.echec), apiResponse.getMessage());
                        }
                    } else {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.echec), r(R.string.app_echec_op));
                    }
                }
                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // A transport failure dismisses the dialog and shows the same generic failure
                    // as an empty body.
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.echec), r(R.string.app_echec_op));
                }
            });
        } else MainActivity.showToast(Toast.LENGTH_LONG, h().getApplicationContext(), r(R.string.app_echec_op));
    }

    /**
     * Ignores decoders whose number starts with 1000000, matching the spinner filter in onResume.
     * A null argument throws.
     */
    public final void setSelectedDecoder(Customer selectedDecoder) {
        if (!selectedDecoder.getNumber().startsWith("1000000")) this.selectedDecoder = selectedDecoder;
    }

    /**
     * Prices the form from the widgets and stores the gross amount, minus CMF when it is checked,
     * in total. It writes the net figure, total minus subscription.total for each month, to the
     * total line grouped by thousands and returns it. Any exception prints a trace and returns -1.
     */
    public final Float computeTotal(){
        Float newTotal;
        try {
            newTotal=0f;
            offerChoice = rootView.findViewById(R.id.val_offre);
            durationChoice = rootView.findViewById(R.id.val_qte);
            charmeOption = rootView.findViewById(R.id.val_charme);
            engBasicOption = rootView.findViewById(R.id.val_engbasic);
            engPlusOption = rootView.findViewById(R.id.val_engplus);
            TextView totalField = rootView.findViewById(R.id.val_total);
            BouquetDao bouquetDao = new BouquetDao(k());
            // The bouquet is looked up by the offer text before its first '(', so an entry like
            // "Name (...)" searches for "Name". Text without '(' searches for an empty name.
            bouquetDao.open(); Product selectedBouquet = bouquetDao.findByName(offerChoice.getSelectedItem().toString().length() > 0 && offerChoice.getSelectedItem().toString().contains("(")
                    ? offerChoice.getSelectedItem().toString().substring(0, offerChoice.getSelectedItem().toString().indexOf("(")).trim() : ""); bouquetDao.close();
            // With no client, newTotal stays 0 whatever offer and options are chosen.
            if (subscription.client!=null) {
                // Null notes take the same per-month pricing as "KU" decoders, so such a decoder
                // never reaches the fixed-tier branch.
                if (subscription.client.notes!=null) {
                    // This path charges price times months plus options times months. For example,
                    // a price of 5000 for three months with a charme option at 1000 gives 15000 +
                    // 3000 = 18000.
                    if (subscription.client.notes.contains("KU")) {
                        newTotal = (selectedBouquet!=null ? selectedBouquet.getPrice() : 0) * (durationChoice.getSelectedItem().toString().length() > 0
                                ? Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) : 0);
                        float options = (charmeOption.isChecked() ? MainActivity.tierPrice1 : 0);
                        // Only one engagement price counts: tierPrice7 when the basic box is
                        // checked, otherwise tierPrice8 when the plus box is checked.
                        options += (engBasicOption.isChecked() ? MainActivity.tierPrice7 : engPlusOption.isChecked() ? MainActivity.tierPrice8 : 0);
                        newTotal = options * (durationChoice.getSelectedItem().toString().length() > 0
                                ? Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) : 0) + newTotal;
                    } else {
                        // Other decoders pay a fixed tier by duration: tierPrice4 for 1 month,
                        // tierPrice5 for 3 and tierPrice6 for 12. Any other count, or a bouquet
                        // that is not found, gives 0, and options are ignored here.
                        if (selectedBouquet!=null) {
                            newTotal = Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) == 1
                                    ?
                                    MainActivity.tierPrice4
                                    :
                                    Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) == 3
                                            ?
                                            MainActivity.tierPrice5
                                            :
                                            Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) == 12
                                                    ?
                                                    MainActivity.tierPrice6
                                                    :
                                                    0;
                        }
                    }
                } else {
                    newTotal = (selectedBouquet!=null ? selectedBouquet.getPrice() : 0) * (durationChoice.getSelectedItem().toString().length() > 0
                            ? Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) : 0);
                    float options = (charmeOption.isChecked() ? MainActivity.tierPrice1 : 0);
                    options += (engBasicOption.isChecked() ? MainActivity.tierPrice7 : engPlusOption.isChecked() ? MainActivity.tierPrice8 : 0);
                    newTotal = options * (durationChoice.getSelectedItem().toString().length() > 0
                            ? Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) : 0) + newTotal;
                }
            }
            total = newTotal;
            // The CMF balance is taken off once, not per month: a gross 20000 with a label of
            // "2000" leaves total at 18000.
            total = total - (cmfCheckBox.isChecked() ? Integer.parseInt(HomeFragment.subscriber.label) : 0);
            // The pattern "#,###" prints no decimals and groups digits by three;
            // setGroupingSize(3) repeats that grouping.
            DecimalFormat format = new DecimalFormat("#,###");
            format.setGroupingSize(3);
            // The shown and returned value also subtracts subscription.total once per month. In
            // "add" mode that is 0, so the line shows total rounded to whole units, such as 18000
            // with a thousands separator.
            totalField.setText(format.format(total - subscription.total*(durationChoice.getSelectedItem().toString().length() > 0
                    ? Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) : 0)));
            return total-subscription.total*(durationChoice.getSelectedItem().toString().length() > 0
                    ? Integer.parseInt(durationChoice.getSelectedItem().toString().substring(0, 2)) : 0);
        }catch (Exception e) {
            e.printStackTrace();
            // The -1 lets the add button's negative-amount check reject a form that could not be
            // priced.
            return -1f;
        }
    }

    /**
     * Sends the order with the operator label, the phone number and the code or "-" in the places
     * where submitSubscription sends the card marker and "create". Its mode code tests refunded
     * the other way round but produces the same text. On "Ok" it saves the renewal, updates the
     * local rows and opens RenewalListFragment.
     */
    public final void renewSubscription(){
        try {
            CompteDao compteDao = new CompteDao(k());
            compteDao.open(); ArrayList<Subscription> subscriptions = new ArrayList<>(); subscriptions.addAll(compteDao.getAll()); compteDao.close();
            if (!subscriptions.isEmpty()) {
                selectedClient = subscriptions.get(0);
                // As in submitSubscription, the first amount adds the CMF balance back onto the
                // net amount. remarks is sent as "-" when it is null or empty.
                MainActivity.apiService.updateSubscription(mode+(subscription.refunded ? "-1" : "-0")+(subscription.archived ? "1" : "0"),
                        String.valueOf(total - subscription.total*subscription.quantity + (cmfCheckBox.isChecked() ? Integer.parseInt(HomeFragment.subscriber.label) : 0)),
                        subscription.reference,
                        subscription.client.getNumber(),
                        subscription.product.getCode(),
                        subscription.quantity.toString(),
                        subscription.client.getActive() ? "1" : "0",
                        subscription.urgent ? "1" : "0",
                        subscription.delivered ? "1" : "0",
                        subscription.cancelled ? "1" : "0",
                        Float.toString(total - subscription.total*subscription.quantity),
                        operatorOf(subscription.comment),
                        subscription.comment,
                        (subscription.remarks==null || subscription.remarks.isEmpty() ? "-" : subscription.remarks),
                        selectedClient.decoderNumber,
                        "Masculin",
                        selectedClient.lastName,
                        "-",
                        "-",
                        subscription.comment,
                        (selectedClient.status ==null || selectedClient.status.equals("")) ? "-" : selectedClient.status,
                        MainActivity.language).enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        ApiResponse apiResponse = response.body();
                        if (apiResponse !=null) {
                            if (apiResponse.getStatus().equals("Ok")) {
                                try {
                                    // The text after the first '|' of the message goes to
                                    // RenewalListFragment.pendingPoints, so "done|120" gives
                                    // "120". A message without '|' leaves pendingPoints unchanged.
                                    if (apiResponse.getMessage().contains("|")) {
                                        RenewalListFragment.pendingPoints = apiResponse.getMessage().substring(apiResponse.getMessage().indexOf("|") + 1);
                                    }
                                    // The server's reference replaces the order's own, and upgrade
                                    // requests from submitSubscription send the stored reference.
                                    subscription.reference = apiResponse.getReference();
                                    // billed records whether the gateway was online. Comments that
                                    // operatorOf maps to the 650-654 or 670-689 prefixes use
                                    // gatewayState, and all others use gatewayMode, the same
                                    // pairing as in the phone watcher.
                                    subscription.billed = operatorOf(subscription.comment).contains("MTN") ? MainActivity.gatewayState.contains("online") : MainActivity.gatewayMode.contains("online");
                                    try {
                                        // The server date is parsed as day/month/year. On failure
                                        // the error is shown as a toast, deliveryDate keeps its
                                        // previous value, and that value is what gets saved.
                                        subscription.deliveryDate = new SimpleDateFormat("dd/MM/yyyy").parse(apiResponse.getDate());
                                    } catch (Exception e) {
                                        e.printStackTrace(); MainActivity.showToast(Toast.LENGTH_LONG, k(), e.getMessage());
                                    }
                                    // Save new Subscription
                                    RenewalDao dao = new RenewalDao(k());
                                    // total is set to zero before the insert, so the stored
                                    // renewal carries no monthly deduction. Upgrade mode later
                                    // sets it from discount.
                                    dao.open(); subscription.total = 0f; dao.insert(subscription); dao.close();
                                    // Update the account's subscription when it is the same decoder
                                    if (subscription.client.getNumber().equals(selectedClient.decoderNumber)) {
                                        // The account row is updated only when the renewed decoder
                                        // is the account's own decoder. selectedClient is changed
                                        // in place, so the field also holds the new product and
                                        // expiry.
                                        Subscription selectedClientUpdate = selectedClient;
                                        selectedClientUpdate.product = subscription.product;
                                        selectedClientUpdate.expiryDate = subscription.deliveryDate;
                                        CompteDao compteDao = new CompteDao(rootView.getContext());
                                        compteDao.open(); compteDao.update(selectedClientUpdate); compteDao.close();
                                    }
                                    // Update locally stored customer decoder subscription details
                                    Customer decoder = subscription.client;
                                    // The order's Customer object gets the new bouquet and the
                                    // server's expiry in place and is written back to the decoder
                                    // table.
                                    decoder.setBouquet(subscription.product);
                                    decoder.setExpiryDate(subscription.deliveryDate);
                                    DecoderDao decoderDao = new DecoderDao(rootView.getContext());
                                    decoderDao.open(); decoderDao.update(decoder); decoderDao.close();
                                    // Close Progress Dialog & route to Renewals Fragment
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    try {
                                        RenewalListFragment newFragment = new RenewalListFragment();
                                        // pendingStatus is set before the transaction, so the next
                                        // onResume of this fragment redirects to the list while it
                                        // contains "Ok". For an order id of 7 it becomes "Ok|7".
                                        RenewalListFragment.pendingStatus = "Ok|" + String.valueOf(subscription.id);
                                        androidx.fragment.app.FragmentManager activity = getParentFragmentManager();
                                        androidx.fragment.app.FragmentTransaction transaction = activity.beginTransaction();
                                        transaction.replace(R.id.fragment_container, newFragment, "my_fragment");
                                        // commitAllowingStateLoss lets the switch happen even when
                                        // the response arrives after the fragment's state was
                                        // saved. A failure here only dismisses the dialog.
                                        transaction.commitAllowingStateLoss();
                                    } catch (Exception ex) {
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    // A failure in the saving steps dismisses the dialog and
                                    // prints the trace, and the user stays on this screen.
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    e.printStackTrace();
                                }
                            } else {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                // A non-"Ok" status shows the server's own message.
                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), r(R.string.echec), apiResponse.getMessage());
                            }
                        } else {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            MainActivity.showToast(Toast.LENGTH_LONG, h().getApplicationContext(), r(R.string.app_echec_op));
                        }
                        // This last check dismisses the dialog on any path that left it open.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // A network failure dismisses the dialog and ends with a generic toast.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        MainActivity.showToast(Toast.LENGTH_LONG, h().getApplicationContext(), r(R.string.app_echec_op));
                    }
                });
            } else MainActivity.showToast(Toast.LENGTH_LONG, h().getApplicationContext(), r(R.string.app_echec_op));
        } catch (Exception e) {
            // Failures while building the request, such as a CMF label that does not parse,
            // dismiss the dialog and are printed.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Wraps the file in a FileProvider content URI for the app's provider authority, grants read
     * and write access to every activity that can view PDFs, and opens a chooser.
     */
    public final void openReceipt(File file){
        try {
            Uri path = FileProvider.getUriForFile(rootView.getContext(), "mit2.mit2canalp.provider", file);
            Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
            pdfViewIntent.setDataAndType(path, "application/pdf");
            // Access is granted to each matching package because the chooser's choice is not known
            // in advance, and another app cannot open a content URI it has not been granted.
            List<ResolveInfo> resInfoList = h().getPackageManager().queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                h().grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                // The chooser lets the user pick a viewer each time. When the chooser cannot be
                // started, the catch below takes over.
                S(Intent.createChooser(pdfViewIntent, "PDF Receipt"));
            } catch (ActivityNotFoundException e) {
                MainActivity.showToast(Toast.LENGTH_LONG, k(), "No Application available to open pdf");
                // The fallback shows a toast and then sends ACTION_GET_CONTENT with a file URI
                // built from the static receiptFile, not from the file argument, accepting any
                // type.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setDataAndType(Uri.fromFile(receiptFile), "*/*");
                S(intent);
            }
        }catch (ActivityNotFoundException e){
            // Only ActivityNotFoundException is caught here. Other failures, such as FileProvider
            // rejecting a path outside its configured roots, pass to the caller.
            e.printStackTrace();
        }
    }
}
