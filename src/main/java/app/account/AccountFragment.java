/*
 * Runs a form that registers a new subscription (formMode "add") or edits the stored one ("mod"),
 * then stores the server's answer in the local account, decoder and renewal tables. onResume wires
 * views and listeners and restores values from the static currentAccount, which onPause and onStop
 * refill; in add mode it also loads countries from the server. The add button validates input and
 * fills currentAccount. showConfirmDialog then runs one of three paths: a local-only update, a
 * server transaction check followed by submitAccountUpdate or submitDecoderUpdate, or registerUser
 * for non-subscribers. One shared progressDialog opens before network work and closes in whichever
 * callback ends the flow.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dao.ArrondissementDao;
import app.dao.BouquetDao;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.dao.MultimediaDao;
import app.dao.RenewalDao;
import app.database.DatabaseHelper;
import app.decoder.PaymentApi;
import app.decoder.AppVersionInfo;
import app.decoder.PaymentResponse;
import app.decoder.SubscriberInfo;
import app.decoder.TransactionItem;
import app.decoder.TransactionList;
import app.model.Category;
import app.model.Customer;
import app.model.Order;
import app.model.Product;
import app.model.Subscription;
import app.model.Video;
import app.util.NetworkUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Part of its state lives in static fields (rootView, currentAccount, selectedCountry,
 * selectedAgency), so those values outlive one instance and can be read through the static
 * getters. The rest sits in public instance fields shared between the listeners built in onResume
 * and the network callbacks.
 */
public class AccountFragment extends BaseFragment {

    /**
     * Holds the container passed to onCreateView, not the inflated layout. Every findViewById in
     * this class searches this container, so the lookups succeed only after the inflated form has
     * been attached to it, as it is by the time onResume runs. Being static, it keeps the last
     * container seen by any instance.
     */
    public static ViewGroup rootView;
    /**
     * Chooses the flow: "add" creates an account, "mod" edits the stored one. onResume, the add
     * button and showConfirmDialog all branch on it, so it has to be set before onResume runs; it
     * defaults to "add".
     */
    public String formMode = "add";
    /**
     * Shared account being built or edited. In add mode onResume creates it when null; onPause and
     * onStop copy form fields into it; the add button fills it before confirming. After a
     * successful sync it is replaced by the first row read back from the account table. Because it
     * is static, a new instance of the screen starts from whatever the last one left.
     */
    public static Subscription currentAccount;

    public EditText nameField, contactField, referenceField, decoderNumberField, firstNameField, countryCodeField;
    public Spinner sexSpinner, citySpinner, countrySpinner, subscriberSpinner, agencySpinner, decoderSpinner;
    public CheckBox certifiedCheckBox;

    /**
     * One dialog slot for every wait: loading towns or countries, the confirm flows and the submit
     * methods. Each new show overwrites the reference, and each dismissal first checks isShowing,
     * so dismissing an already closed dialog does nothing. The confirm flows leave it open when
     * they hand over to submitAccountUpdate or submitDecoderUpdate, which close it.
     */
    public ProgressDialog progressDialog;

    /**
     * Id of the picked country, as a string. It starts as a single space, which the towns request
     * trims away to send plain "town"; the country listener replaces it when a country with an id
     * is chosen.
     */
    public static String selectedCountry = " ";
    /**
     * Id of the picked agency, prefixed to the first argument of every server request made here,
     * for example "<agency>:-". It starts as a single space and keeps its last value when the
     * blank entry is picked, because that entry has a null id.
     */
    public static String selectedAgency = " ";

    public LinearLayout decoderLine, whatsappLine, nameLine, firstNameLine, sexLine, countryLine, subscriberLine;
    /**
     * Captured in mod mode from currentAccount before any edit. showConfirmDialog compares them
     * with the new values to choose between a local-only update and a full server sync, and
     * submitDecoderUpdate sends originalDecoderNumber as its first request argument.
     * originalContact is "" rather than null so equals() can be called on it.
     */
    public String originalDecoderNumber, originalContact;
    /**
     * Stored city kept in mod mode so submitDecoderUpdate writes it back; mod mode hides the
     * country line, so the spinner cannot supply it.
     */
    public String originalCity;

    /**
     * Values cut from the server's futureRenewal string by the submit methods and used in the same
     * call to build the follow-on renewal order: bouquet code, quantity, option flags compared
     * with "1", and dates parsed as "dd/MM/yyyy HH:mm:ss SSS". They are read only when
     * futureRenewal is non-empty, which is also when they are refilled.
     */
    public String pendingBouquetCode;
    public String pendingQuantity;
    public String pendingCharm;
    public String pendingSecondScreen;
    public String pendingPvr;
    public String pendingRenewalDate;
    public String pendingEndDate;
    public String pendingStartDate;
    public String pendingBasicOption;
    public String pendingSuperOption;

    public List<Category> accountsList;
    /**
     * Agencies for every country. The country listener copies those whose idKey equals
     * selectedCountry into the agency spinner and rewrites their names in place; nothing in this
     * class adds to the list.
     */
    public List<Category> agencyList;

    public static Subscription getCurrentAccount() {
        return currentAccount;
    }

    public static void setCurrentAccount(Subscription currentAccount) {
        AccountFragment.currentAccount = currentAccount;
    }

    /**
     * Static so the submit methods' callbacks and syncPictures can reach a Context through the
     * shared container.
     */
    public static ViewGroup getRootView() {
        return rootView;
    }

    public AccountFragment() {
        accountsList = new ArrayList<>();
        agencyList = new ArrayList<>();
    }

    /**
     * Inflates the form with attachToRoot false, leaving the attaching to the fragment manager,
     * and records the container in rootView for every later lookup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = container;

        return inflater.inflate(R.layout.account_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the form on every resume: each view is looked up again, listeners and adapters are
     * replaced, and values are copied from currentAccount. This is how edits saved by onPause
     * reappear when the screen returns, and also why spinners whose adapters are recreated here,
     * such as sex and status, start again at their blank entry.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_compte).setChecked(true);

        decoderLine = rootView.findViewById(R.id.line_decoder);
        whatsappLine = rootView.findViewById(R.id.line_whatsapp);
        nameLine = rootView.findViewById(R.id.line_nom);
        firstNameLine = rootView.findViewById(R.id.line_prenom);
        sexLine = rootView.findViewById(R.id.line_sexe);
        countryLine = rootView.findViewById(R.id.line_pays);
        subscriberLine = rootView.findViewById(R.id.line_suis_acp);

        countryCodeField = rootView.findViewById(R.id.lab_code_pays);
        // Cleared on each resume; the country listener fills it with a dialling prefix. In mod
        // mode the field is hidden, and while it stays empty the add button checks the contact
        // with the 9-digit rules.
        countryCodeField.setText("");

        nameField = rootView.findViewById(R.id.val_nom);

        firstNameField = rootView.findViewById(R.id.val_prenom);


        agencySpinner = rootView.findViewById(R.id.val_agence);

        agencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int pos, long id) {

                Category category = (Category) agencySpinner.getItemAtPosition(pos);
                // getChildAt(0) is the view showing the current choice; it is recoloured white,
                // and the null check skips calls made before that view exists. The other spinners
                // repeat the same step.
                if (parentAdapter.getChildAt(0) != null)
                    ((TextView) parentAdapter.getChildAt(0)).setTextColor(Color.WHITE);

                // The blank first entry built by the country listener has a null id, so picking it
                // leaves selectedAgency at its earlier value instead of clearing it.
                if (category.getId() != null)
                    selectedAgency = category.getId().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapter) {
            }
        });


        citySpinner = rootView.findViewById(R.id.val_ville);

        // OnCLickListener For City Spinner
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int pos, long id) {

                // Only recolours. The chosen town is read from citySpinner's text when the form is
                // confirmed or saved, and then looked up by exact name in the local town table.
                Category category = (Category) citySpinner.getItemAtPosition(pos);
                if (parentAdapter.getChildAt(0) != null)
                    ((TextView) parentAdapter.getChildAt(0)).setTextColor(Color.WHITE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapter) {
            }
        });


        // Sex Field
        sexSpinner = rootView.findViewById(R.id.val_sexe);
        List<String> list = new ArrayList<String>();
        // The blank first entry is the default choice, and the add button treats a blank selection
        // as missing in add mode.
        list.add("");
        // Labels follow the app language: any language string containing "fr" gets the French
        // pair, all others the English pair. The selected label itself is what registerUser sends.
        if (MainActivity.language.contains("fr")) {
            list.add("Masculin");
            list.add("F\u00e9minin");
        } else {
            list.add("Masculine");
            list.add("Feminine");
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        sexSpinner.setAdapter(dataAdapter);
        sexSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());


        // Country Field
        countrySpinner = rootView.findViewById(R.id.val_pays);

        // OnCLickListener For Country Spinner
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int pos, long id) {

                // Choosing a country sets selectedCountry, the dialling prefix next to the contact
                // field and the agency spinner's entries, and then asks the server for that
                // country's towns.
                Category category = (Category) countrySpinner.getItemAtPosition(pos);
                if (parentAdapter.getChildAt(0) != null)
                    ((TextView) parentAdapter.getChildAt(0)).setTextColor(Color.WHITE);


                // The blank entry has a null id, so choosing it changes nothing, neither the
                // prefix nor the agency list.
                if (category.getId() != null) {
                    selectedCountry = category.getId().toString();
                    // The prefix comes from a substring test on the French name: a name containing
                    // "amer" gives +237, every other name +225. The +225 prefix switches the add
                    // button to the 10-digit contact rules.
                    if (category.getNomFr().contains("amer")) countryCodeField.setText("+237");
                    else countryCodeField.setText("+225");

                    agencySpinner = rootView.findViewById(R.id.val_agence);

                    // Rebuilds the agency choices from scratch: a blank Category(null, "") first,
                    // so a real choice has to be made, then each agency whose idKey matches the
                    // chosen id. Example: with selectedCountry "2" and agencies keyed 1, 2 and 2,
                    // the spinner shows the blank entry plus the two keyed 2.
                    List<Category> categoryList = new ArrayList<Category>();
                    categoryList.add(new Category(null, ""));
                    for (Category category1 : agencyList)
                        if (category1.getIdKey().toString().equals(selectedCountry)) {

                            // Rewrites a fixed substring in both names of the shared agencyList
                            // objects, not of copies. After the first pass the substring is gone,
                            // so replace leaves the names unchanged on later picks.
                            category1.setNomFr(category1.getNomFr().replace("MiT 2", "MiT\u00b2"));
                            category1.setName(category1.getName().replace("MiT 2", "MiT\u00b2"));

                            categoryList.add(category1);
                        }


                    // Set up the spinner adapter for agency choice
                    ArrayAdapter<Category> categoryDataAdapter = new ArrayAdapter<Category>(rootView.getContext(), android.R.layout.simple_spinner_item, categoryList);
                    categoryDataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    // A new adapter resets the agency choice to the blank entry, whose null id
                    // leaves selectedAgency as it was.
                    agencySpinner.setAdapter(categoryDataAdapter);
                    agencySpinner.invalidate();


                    // Offline, the agency list is still rebuilt but no towns are requested, so the
                    // city spinner keeps whatever it held.
                    if (NetworkUtils.isOnline(getContext())) {
                        try {
                            progressDialog = ProgressDialog.show(getContext(),
                                    getString(R.string.app_synchronisation), getString(R.string.app_patienter), true);
                            progressDialog.setCancelable(false);
                            PaymentApi apiService = MainActivity.apiService;
                            // Requests the towns of the chosen country: the sixth argument is
                            // "town|" plus the country id, or plain "town" when selectedCountry
                            // trims to empty. selectedAgency here still holds the agency chosen
                            // before this country change, because the reset agency spinner never
                            // overwrites it. CitiesLoadCallback receives this fragment together
                            // with the answer.
                            Call<AppVersionInfo> call = apiService.getVersionDetails(
                                    selectedAgency + ":-", "-", "-", "-", "-", "town" + (selectedCountry.trim().isEmpty() ? "" : ("|" + selectedCountry)), "-", "-");
                            call.enqueue(new CitiesLoadCallback(AccountFragment.this));

                        } catch (Exception ex) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            MainActivity.showToast(1, getActivity().getApplicationContext(), ex.getMessage());
                            ex.printStackTrace();
                        }

                    } else {
                        String titre = getString(R.string.app_echec_connexion_internet);
                        String message = (getString(R.string.internet_check));
                        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), titre, message);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapter) {
            }
        });


        certifiedCheckBox = rootView.findViewById(R.id.val_good_info);


        subscriberSpinner = rootView.findViewById(R.id.val_suis_acp);

        // Set up the spinner adapter for subscriber choice
        List<String> contactList = new ArrayList<String>();
        // Status choices: a blank entry first, so a choice is required in add mode, then two
        // string resources. Only an entry containing the marker tested in the listener below
        // counts as a subscriber, the same test the add button and the confirm dialog use.
        contactList.add("");
        contactList.add(getString(R.string.app_acp));
        contactList.add(getString(R.string.app_amtv));
        ArrayAdapter<String> contactDataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, contactList);
        contactDataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        subscriberSpinner.setAdapter(contactDataAdapter);

        // OnCLickListener For Subscriber Spinner
        subscriberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int pos, long id) {

                String category = (String) subscriberSpinner.getItemAtPosition(pos);
                if (parentAdapter.getChildAt(0) != null)
                    ((TextView) parentAdapter.getChildAt(0)).setTextColor(Color.WHITE);


                // The blank entry leaves field visibility as it was; any other entry shows the
                // decoder line and hides the name lines for a subscriber, and does the reverse for
                // anyone else.
                if (!category.isEmpty()) {
                    if (category.contains("CANAL+"))
                        setSubscriberFieldsVisible(true);
                    else
                        setSubscriberFieldsVisible(false);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapter) {
            }
        });


        // Decoder Number Field

        decoderNumberField = rootView.findViewById(R.id.val_deco_cpt);
        decoderNumberField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // Fourteen characters is the longest decoder number the add button accepts (12 or
                // 14), so reaching it hides the keyboard; shorter input leaves it open.
                if (decoderNumberField.getText().toString().trim().length() == 14) {
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm =
                                (InputMethodManager)
                                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        decoderSpinner = rootView.findViewById(R.id.val_deco_cpt_slt);

        decoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int pos, long id) {

                if (parentAdapter.getChildAt(0) != null)
                    ((TextView) parentAdapter.getChildAt(0)).setTextColor(Color.WHITE);


                // Items are Customer rows from DecoderDao. The spinner shows their toString text,
                // and the same text becomes the decoder number on confirm. A row with an id also
                // shows its name in a toast.
                Customer category = (Customer) decoderSpinner.getItemAtPosition(pos);

                if (category.getId() != null)
                    MainActivity.showToast(0, getContext(), category.getName());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapter) {
            }
        });


        // Edit mode swaps the typed decoder number for a spinner of stored decoders, hides the
        // status, country and prefix views and shows the subscriber fields. The certify box is
        // pre-checked and hidden; the add button checks it only in add mode.
        if (formMode.equals("mod")) {
            decoderNumberField.setVisibility(View.GONE);

            decoderSpinner.setVisibility(View.VISIBLE);

            // Loads every stored decoder on each resume; the DAO is closed straight after, and the
            // adapter keeps the filled list.
            List<Customer> customerList = new ArrayList<>();
            DecoderDao decoderDao = new DecoderDao(getContext());
            decoderDao.open();
            customerList.addAll(decoderDao.getAll());
            decoderDao.close();

            // Set up the spinner adapter for decoder choice
            ArrayAdapter<Customer> categoryDataAdapter = new ArrayAdapter<Customer>(getContext(), android.R.layout.simple_spinner_item, customerList);
            categoryDataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
            decoderSpinner.setAdapter(categoryDataAdapter);


            subscriberLine.setVisibility(View.GONE);
            countryLine.setVisibility(View.GONE);
            countryCodeField.setVisibility(View.GONE);

            setSubscriberFieldsVisible(true);

            certifiedCheckBox.setChecked(true);
            certifiedCheckBox.setVisibility(View.GONE);

        } else {
            // Create mode starts with the subscriber-only fields hidden until a status is chosen,
            // and decoder numbers are typed in.
            setSubscriberFieldsVisible(false);
            decoderNumberField.setVisibility(View.VISIBLE);
            decoderSpinner.setVisibility(View.GONE);
        }


        contactField = rootView.findViewById(R.id.val_contact_part);


        contactField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // Nine characters is the contact length the add button accepts outside the +225
                // prefix, so reaching it hides the keyboard. A 10-digit +225 number passes through
                // 9 characters on the way, so the keyboard closes one digit before the end.
                if (contactField.getText().toString().trim().length() == 9) {
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm =
                                (InputMethodManager)
                                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        referenceField = rootView.findViewById(R.id.val_ref);


        ImageButton statusHelpFab = rootView.findViewById(R.id.statut_inf);
        statusHelpFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                final String titre = "Information";
                final String message = getString(R.string.app_statut_infos);

                MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), titre, message);
            }
        });


        ImageButton waHelpFab = rootView.findViewById(R.id.info_whatsapp);
        waHelpFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                final String titre = "Information";
                final String message = getString(R.string.app_whatsapp_notif_longText);

                MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), titre, message);
            }
        });


        ImageButton decoderHelpFab = rootView.findViewById(R.id.deco_inf);
        decoderHelpFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Create mode shows a plain help text; edit mode adds a second button that opens
                // DecoderFragment in the same container.
                if (formMode.equals("add")) {

                    final String titre = "Information";
                    final String message = getString(R.string.app_deco_help_ajout);

                    MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), titre, message);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                    builder.setTitle("Information");
                    builder.setIcon(R.drawable.ic_apropos);
                    builder.setMessage(getString(R.string.app_deco_help_cpte)).setCancelable(false)
                            .setPositiveButton(getString(R.string.app_compris), new NoOpClickListener())
                            .setNegativeButton(getString(R.string.app_ajouter), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Fragment fragment = new DecoderFragment();
                                    FragmentManager fragmentManager =
                                            getActivity().getSupportFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    // replace takes this screen out of the container.
                                    transaction.replace(R.id.fragment_container, fragment, "my_fragment");
                                    transaction.commit();
                                }
                            });
                    builder.show();
                }
            }
        });


        final TextView title = rootView.findViewById(R.id.lab_titre);

        // Sets the title and copies stored values into the fields. Both branches set version
        // "V20.1" on currentAccount, so whatever a submit flow stores carries that value.
        switch (formMode) {

            case "add":

                title.setText(getString(R.string.app_abonemnt) + " (" + getString(R.string.app_nouveau) + ")");

                // The account object is created only when missing and kept across resumes, so a
                // half-filled form survives leaving and returning.
                if (currentAccount == null) {
                    currentAccount = new Subscription();
                }

                currentAccount.version = "V20.1";

                // While HomeFragment.subscriber is null, this info dialog appears on every resume
                // in create mode.
                if (HomeFragment.subscriber == null) {
                    final String titre = "Information";
                    final String message = getString(R.string.first_deco_msg);
                    MainActivity.showAlertDialog(R.drawable.ic_apropos, rootView.getContext(), titre, message);
                }


                // Restores the names and, if a city was saved, tries to select a matching entry.
                // Any exception in this block, such as one from a spinner that has no adapter yet,
                // is logged and the database closed, so the form still opens.
                SQLiteDatabase sqLiteDatabase = null;
                try {

                    nameField.setText(currentAccount.lastName);

                    firstNameField.setText(currentAccount.firstName);

                    DatabaseHelper databaseHelper = new DatabaseHelper(rootView.getContext());
                    sqLiteDatabase = databaseHelper.getWritableDatabase();

                    if (currentAccount.city != null && !currentAccount.city.isEmpty()) {

                        // Matches the saved city with LIKE and % on both sides, so any name
                        // containing the saved text qualifies; a saved "Nord" would also match
                        // "Nord Est". ArrondissementDao.fromCursor turns the result into a
                        // Category, which is then looked up in countrySpinner's adapter by
                        // equality; getPosition returns -1 when no item equals it.
                        String citySearchString = " nom like(?)";

                        Cursor cursor = sqLiteDatabase.query("arrondissemnt", new String[]{"id", "nom"},
                                citySearchString, new String[]{"%" + currentAccount.city + "%"}, null, null, null);
                        Category city = ArrondissementDao.fromCursor(cursor);

                        // Select the stored country in the spinner
                        ArrayAdapter<Category> cityDataAdapter = (ArrayAdapter<Category>) countrySpinner.getAdapter();
                        countrySpinner.setSelection(cityDataAdapter.getPosition(city), true);
                        if (countrySpinner.getChildAt(0) != null)
                            ((TextView) countrySpinner.getChildAt(0)).setTextColor(Color.BLACK);

                    }
                    sqLiteDatabase.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (sqLiteDatabase != null) sqLiteDatabase.close();
                }

                break;

            case "mod":

                title.setText(getString(R.string.app_abonemnt) + " (" + getString(R.string.app_mise_jour) + ")");

                // Edit mode shows the reference but disables it and dims it to 75% opacity; the
                // add button still copies its text into currentAccount.reference.
                referenceField.setText(currentAccount.reference);
                referenceField.setEnabled(false);
                referenceField.setAlpha(.75f);

                currentAccount.version = "V20.1";

                decoderNumberField.setText(currentAccount.decoderNumber);

                // Snapshots taken before the user edits anything; showConfirmDialog compares
                // against them and submitDecoderUpdate reuses them.
                originalCity = currentAccount.city;
                originalDecoderNumber = currentAccount.decoderNumber;

                // Selects HomeFragment.currentDecoder by equality with the stored Customer rows;
                // getPosition returns -1 when none matches.
                ArrayAdapter dataAdapter2 = (ArrayAdapter) decoderSpinner.getAdapter();
                decoderSpinner.setSelection(dataAdapter2.getPosition(HomeFragment.currentDecoder), true);
                if (decoderSpinner.getChildAt(0) != null)
                    ((TextView) decoderSpinner.getChildAt(0)).setTextColor(Color.WHITE);


                contactField.setText(currentAccount.notes);

                originalContact = (currentAccount.notes != null) ? currentAccount.notes : "";

                break;
        }


        contactHelpButton = rootView.findViewById(R.id.contact_number_help);

        // Picks which of two numbers from MainActivity is shown first: accountId when ledEnabled
        // is true or irEnabled is false, deviceId otherwise. The first number gets the
        // call-or-chat choice, the second plain dialling.
        if (MainActivity.ledEnabled || !MainActivity.irEnabled) {
            primaryContactNumber = MainActivity.accountId;
            secondaryContactNumber = MainActivity.deviceId;
        } else {
            primaryContactNumber = MainActivity.deviceId;
            secondaryContactNumber = MainActivity.accountId;
        }

        // formatPhoneNumber groups the first nine characters, so the " (WhatsApp)" suffix ends up
        // in the last group. Example: "123456789 (WhatsApp)" becomes "+237 123 45 67 89
        // (WhatsApp)".
        contactHelpButton.setText(formatPhoneNumber(primaryContactNumber + " (WhatsApp)"));
        contactHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
                builder.setTitle(getString(R.string.app_choix));
                builder.setIcon(R.drawable.ic_assistance);
                builder.setMessage(getString(R.string.app_choix_message)).setCancelable(true)
                        .setPositiveButton(getString(R.string.app_appel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no call permission is needed. Uri.encode turns "+" into "%2B",
                                // which the tel: URI decodes back.
                                Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + Uri.encode("+237" + primaryContactNumber)));
                                startActivity(phoneIntent);

                            }
                        })
                        .setNegativeButton(getString(R.string.app_whatsapp), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                // Looks for the standard app first and the business variant
                                // second; packageName stays empty when neither is installed, which
                                // leads to the store branch below.
                                String packageName = "";
                                PackageManager packageManager = getActivity().getPackageManager();
                                try {
                                    packageManager.getPackageInfo("com.whatsapp", 1);
                                    packageName = "com.whatsapp";
                                } catch (PackageManager.NameNotFoundException e) {
                                    try {
                                        packageManager.getPackageInfo("com.whatsapp.w4b", 1);
                                        packageName = "com.whatsapp.w4b";
                                    } catch (PackageManager.NameNotFoundException e1) {
                                        // Neither WhatsApp nor WhatsApp Business is installed
                                    }

                                }

                                if (!packageName.isEmpty()) {
                                    PackageManager pm = getActivity().getPackageManager();
                                    Intent sendIntent = new Intent(
                                            Intent.ACTION_VIEW);

                                    try {
                                        // The link carries the number with "237" and no plus, and
                                        // a greeting URL-encoded as UTF-8. setPackage sends the
                                        // intent to the app found above, and resolveActivity keeps
                                        // startActivity from running when nothing can handle it.
                                        String url = "https://api.whatsapp.com/send?phone=" + "237" + primaryContactNumber + "&text="
                                                + URLEncoder.encode(getString(R.string.app_greet_tostartconverse), "UTF-8");

                                        sendIntent.setPackage(packageName);
                                        sendIntent.setData(Uri.parse(url));

                                        if (sendIntent.resolveActivity(pm) != null) {
                                            startActivity(sendIntent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Play store link to install WhatsApp
                                    String url = "market://details?id=com.whatsapp";
                                    // With neither app installed, the store page is opened.
                                    // Without a store app, nothing opens.
                                    Uri intentUri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                                    MainActivity.showToast(1, getContext(), getString(R.string.app_installer_whatsapp));
                                    startActivity(intent);
                                }
                            }
                        });
                builder.show();
            }
        });


        contactHelpButtonTwo = rootView.findViewById(R.id.contact_number_help_2);

        contactHelpButtonTwo.setText(formatPhoneNumber(secondaryContactNumber));
        contactHelpButtonTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Secondary number: dialling only, with the same +237 prefix as the first.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + Uri.encode("+237" + secondaryContactNumber)));
                startActivity(phoneIntent);

            }
        });


        // Add button
        Button addButton = rootView.findViewById(R.id.btn_add_account);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm =
                            (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                // Validation stops at the first failing field with a toast and a return, and
                // currentAccount is not touched until every check has passed. Edit mode is always
                // treated as a subscriber because the status line is hidden there.
                boolean isSubscriber;
                if (formMode.equals("add")) {
                    if (subscriberSpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.statut)));
                        return;
                    }
                    isSubscriber = subscriberSpinner.getSelectedItem().toString().trim().contains("CANAL+");
                } else {
                    isSubscriber = true;
                }

                // Default operator label, kept for prefixes 650–654 and 670–689. The label is only
                // tested for "NOT", which marks an unsupported number, and is not used after that
                // test.
                String operator = "MTN";

                if (!isSubscriber) {

                    // Country and agency are checked before the contact, so missing choices are
                    // reported first.
                    if (formMode.equals("add") && countrySpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.pays)));
                        return;
                    }
                    if (formMode.equals("add") && agencySpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.agence)));
                        return;
                    }

                    // Find the mobile operator from the number prefix
                    String contact = contactField.getText().toString().trim();
                    // Non-subscribers need a 9-character contact. The three-digit prefix sorts it:
                    // 650–654 and 670–689 keep the default, 655–659 and 690–699 get one label,
                    // 660–669 another; otherwise the first four digits must lie in 2220–2239 or
                    // 2420–2439. Example: "661234567" gives 661 and is accepted; "612345678" gives
                    // 612, then 6123, and is rejected. Non-digits make parseInt throw, which also
                    // rejects.
                    if (contact != null && contact.length() == 9) {
                        try {
                            int prefix = Integer.parseInt(contact.substring(0, 3));
                            if ((prefix < 650 || prefix > 654) && (prefix < 670 || prefix > 689)) {
                                if (prefix >= 655 && prefix <= 659 || prefix >= 690 && prefix <= 699) {
                                    operator = "ORANGE";
                                } else if (prefix >= 660 && prefix <= 669) {
                                    operator = "NEXTEL";
                                } else {
                                    int longPrefix = Integer.parseInt(contact.substring(0, 4));
                                    if (longPrefix >= 2220 && longPrefix <= 2239 || longPrefix >= 2420 && longPrefix <= 2439) {
                                        operator = "CAMTEL";
                                    } else {
                                        operator = "NOT SUPPORTED";
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            operator = "NOT SUPPORTED";
                        }
                    } else {
                        operator = "NOT SUPPORTED";
                    }

                    if (operator.contains("NOT")) {
                        MainActivity.showToast(1, getContext(), MainActivity.invalidFieldMessage(getString(R.string.app_whatsapp)));
                        return;
                    }

                    // && binds tighter than ||, so the 30-character limit on the name holds in
                    // every mode while emptiness is checked only in add mode; a too-long name also
                    // gets the required-field message. The first name may be empty but not longer
                    // than 30 characters.
                    if (formMode.equals("add") && nameField.getText().toString().trim().isEmpty()
                            || nameField.getText().toString().trim().length() > 30) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.nom)));
                        return;
                    }
                    if (formMode.equals("add") && firstNameField.getText().toString().trim().length() > 30) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.prenom)));
                        return;
                    }
                    if (formMode.equals("add") && sexSpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.sexe)));
                        return;
                    }
                    if (formMode.equals("add") && citySpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.ville)));
                        return;
                    }
                    if (formMode.equals("add") && !certifiedCheckBox.isChecked()) {
                        MainActivity.showToast(1, getContext(), getString(R.string.app_certifie_recall));
                        return;
                    }

                    ArrondissementDao arrondissementDao = new ArrondissementDao(rootView.getContext());
                    arrondissementDao.open();
                    // The city spinner's text is turned into a town Category by exact name lookup;
                    // registerUser later sends that Category's French name.
                    currentAccount.category = arrondissementDao.findByName(citySpinner.getSelectedItem().toString().trim());
                    arrondissementDao.close();

                    // currentAccount.city receives the country spinner's text, not the town;
                    // submitAccountUpdate writes the same spinner value again.
                    currentAccount.city = countrySpinner.getSelectedItem().toString().trim();

                } else {

                    if (formMode.equals("add") && countrySpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.pays)));
                        return;
                    }
                    if (formMode.equals("add") && agencySpinner.getSelectedItem().toString().trim().isEmpty()) {
                        MainActivity.showToast(1, getContext(), MainActivity.requiredFieldMessage(getString(R.string.agence)));
                        return;
                    }
                    // Decoder numbers must be 12 or 14 characters after trimming. Example: 13
                    // characters fails both comparisons and is rejected; 12 passes.
                    if (decoderNumberField.getText().toString().trim().isEmpty()
                            || decoderNumberField.getText().toString().trim().length() != 12
                            && decoderNumberField.getText().toString().trim().length() != 14) {
                        MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage(getString(R.string.decodeur)));
                        return;
                    }

                    if (!contactField.getText().toString().trim().isEmpty()) {
                        String contact = contactField.getText().toString().trim();
                        // The contact is optional for subscribers. When given, the prefix field
                        // decides the rules: "+225" needs 10 characters; anything else, including
                        // the empty prefix of edit mode, needs 9 and uses the same ranges as the
                        // non-subscriber check.
                        String countryCode = countryCodeField.getText().toString().trim();

                        // Find the mobile operator from the country code and the number prefix
                        if (contact != null) {
                            try {
                                if (countryCode.equals("+225")) {
                                    if (contact.length() != 10) {
                                        operator = "NOT SUPPORTED";
                                    } else {
                                        // Only the first two characters are parsed, so a leading
                                        // zero disappears: "05" and "25" give the same label, as
                                        // do "07" and "27", and "01" and "21". Example:
                                        // "0712345678" parses to 7 and is accepted. Any other
                                        // pair, or a non-digit, is rejected.
                                        int prefix = Integer.parseInt(contact.substring(0, 2));
                                        if (prefix == 5 || prefix == 25) {
                                            operator = "MTN";
                                        } else if (prefix == 7 || prefix == 27) {
                                            operator = "ORANGE";
                                        } else if (prefix == 1 || prefix == 21) {
                                            operator = "MOOV";
                                        } else {
                                            operator = "NOT SUPPORTED";
                                        }
                                    }
                                } else if (contact.length() != 9) {
                                    operator = "NOT SUPPORTED";
                                } else {
                                    int prefix = Integer.parseInt(contact.substring(0, 3));
                                    if (prefix >= 650 && prefix <= 654 || prefix >= 670 && prefix <= 689) {
                                        operator = "MTN";
                                    } else if (prefix >= 655 && prefix <= 659 || prefix >= 690 && prefix <= 699) {
                                        operator = "ORANGE";
                                    } else if (prefix >= 660 && prefix <= 669) {
                                        operator = "NEXTEL";
                                    } else {
                                        int longPrefix = Integer.parseInt(contact.substring(0, 4));
                                        if (longPrefix >= 2220 && longPrefix <= 2239 || longPrefix >= 2420 && longPrefix <= 2439) {
                                            operator = "CAMTEL";
                                        } else {
                                            operator = "NOT SUPPORTED";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                operator = "NOT SUPPORTED";
                            }
                        } else {
                            operator = "NOT SUPPORTED";
                        }

                        if (operator.contains("NOT")) {
                            MainActivity.showToast(1, rootView.getContext(), MainActivity.invalidFieldMessage("WhatsApp"));
                            return;
                        }
                    }

                    if (formMode.equals("add") && !certifiedCheckBox.isChecked()) {
                        MainActivity.showToast(1, getContext(), getString(R.string.app_certifie_recall));
                        return;
                    }

                    // Create mode takes the typed number; edit mode takes the selected Customer's
                    // toString text. Either is trimmed, so a typed " 123456789012 " is stored as
                    // "123456789012".
                    Object decoderNumber;
                    if (formMode.equals("add")) {
                        decoderNumber = decoderNumberField.getText();
                    } else {
                        decoderNumber = decoderSpinner.getSelectedItem();
                    }
                    currentAccount.decoderNumber = decoderNumber.toString().trim();
                    currentAccount.category = new Category(1);
                    if (formMode.equals("add")) {
                        currentAccount.city = countrySpinner.getSelectedItem().toString().trim();
                    }
                }

                // Contact and reference are copied for both branches just before confirming; the
                // submit methods build their request from these two values.
                currentAccount.notes = contactField.getText().toString().trim();
                currentAccount.reference = referenceField.getText().toString().trim();

                showConfirmDialog();
            }
        });


        // Create mode fetches the country list on every resume, calling getVersionDetails with
        // "pays_agence" as the sixth argument and handing the answer to CountriesLoadCallback with
        // this fragment.
        if (formMode.equals("add")) {
            if (NetworkUtils.isOnline(getContext())) {
                try {
                    progressDialog = ProgressDialog.show(getContext(),
                            getString(R.string.app_synchronisation), getString(R.string.app_patienter), true);
                    progressDialog.setCancelable(false);

                    PaymentApi apiService = MainActivity.apiService;
                    Call<AppVersionInfo> call = apiService.getVersionDetails(
                            selectedAgency + ":-", "-", "-", "-", "-", "pays_agence", "-", "-");
                    call.enqueue(new CountriesLoadCallback(AccountFragment.this));

                } catch (Exception ex) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    MainActivity.showToast(1, getActivity().getApplicationContext(), ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                String titre = getString(R.string.app_echec_connexion_internet);
                String message = (getString(R.string.internet_check));
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), titre, message);
            }
        }

    }

    /**
     * Chosen in onResume by the ledEnabled and irEnabled test and read later by the two contact
     * buttons' click handlers.
     */
    public String primaryContactNumber = "";
    public String secondaryContactNumber = "";
    public Button contactHelpButton, contactHelpButtonTwo;

    /**
     * Saves the editable fields into currentAccount so the next onResume can restore them. Names
     * and contact are copied first, so if the town lookup or an empty spinner throws, those three
     * values are still kept; the exception is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            currentAccount.lastName = nameField.getText().toString().trim();
            currentAccount.firstName = firstNameField.getText().toString().trim();
            currentAccount.notes = contactField.getText().toString().trim();


            ArrondissementDao arrondissementDao = new ArrondissementDao(rootView.getContext());
            arrondissementDao.open();

            // The category is the town of the city spinner, as when the form is confirmed.
            currentAccount.category = arrondissementDao.findByName(citySpinner.getSelectedItem().toString().trim());

            arrondissementDao.close();

            currentAccount.city = countrySpinner.getSelectedItem().toString().trim();

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Repeats the onPause save from the same views, so running both leaves the same result.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            currentAccount.lastName = nameField.getText().toString().trim();
            currentAccount.firstName = firstNameField.getText().toString().trim();
            currentAccount.notes = contactField.getText().toString().trim();


            ArrondissementDao arrondissementDao = new ArrondissementDao(rootView.getContext());
            arrondissementDao.open();

            currentAccount.category = arrondissementDao.findByName(citySpinner.getSelectedItem().toString().trim());

            arrondissementDao.close();

            currentAccount.city = countrySpinner.getSelectedItem().toString().trim();

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Asks for confirmation; Yes runs the path for formMode and No only dismisses. Both create
     * paths and the changed-edit path leave progressDialog open for the submit methods, which
     * close it.
     */
    public final void showConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
        builder.setTitle(getString(R.string.app_confirmation));
        builder.setIcon(R.drawable.ic_assistance);
        builder.setMessage(getString(R.string.app_confirmation_op)).setCancelable(false)
                .setPositiveButton(getString(R.string.app_oui), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        switch (formMode) {

                            case "add":

                                // Shown before either create request. Every failure branch below
                                // dismisses it, while the success branches leave it to
                                // submitAccountUpdate.
                                progressDialog = ProgressDialog.show(getContext(),
                                        getString(R.string.app_notification), getString(R.string.app_recuperation_offre_decodeur), true);
                                progressDialog.setCancelable(false);

                                // Subscribers are first checked against the server's payment list
                                // for the entered decoder ("listPayCm" with the app language).
                                // Non-subscribers skip this check and are registered instead.
                                if (subscriberSpinner.getSelectedItem().toString().trim().contains("CANAL+")) {

                                    Call<TransactionList> call = MainActivity.apiService.getTransactions(
                                            currentAccount.decoderNumber, "-", "-", "listPayCm", MainActivity.language, "-", "-");


                                    call.enqueue(new Callback<TransactionList>() {
                                        @Override
                                        public void onResponse(Call<TransactionList> call, Response<TransactionList> response) {

                                            TransactionList transactionList = response.body();
                                            if (transactionList != null) {


                                                // A state other than "Ok" shows the server's
                                                // message; a missing body shows the generic failure
                                                // text.
                                                if (transactionList.getState().equals("Ok")) {
                                                    try {

                                                        boolean hasPendingOrder = false;

                                                        // Any transaction whose withdrawal is "0" blocks the
                                                        // account: the loop stops at the first such entry
                                                        // and an error dialog naming the decoder number is
                                                        // shown. An empty list lets the sync go ahead.
                                                        for (TransactionItem transactionItem : transactionList.getResults())
                                                            if (transactionItem.getWithdrawal().equals("0")) {
                                                                hasPendingOrder = true;
                                                                break;
                                                            }


                                                        if (hasPendingOrder) {


                                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                                            final String title = getString(R.string.echec);
                                                            final String message = getString(R.string.app_deco_inuse_irb) + " (" + currentAccount.decoderNumber + ")";
                                                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), title, message);

                                                        } else {
                                                            // The dialog stays open here; submitAccountUpdate
                                                            // closes it.
                                                            submitAccountUpdate();
                                                        }


                                                    } catch (Exception ex) {
                                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                                        ex.printStackTrace();
                                                    }
                                                } else {
                                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                                    MainActivity.showToast(1, getContext(), transactionList.getMsg());
                                                }
                                            } else {
                                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                                MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<TransactionList> call, Throwable t) {
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                            MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));
                                        }
                                    });


                                } else {
                                    // Registers a non-subscriber. The contact text fills both the
                                    // third and the eleventh argument, an empty first name is sent
                                    // as "-", the sex label as shown, and the town by its French
                                    // name from currentAccount.category. Other positions carry
                                    // "-".
                                    Call<PaymentResponse> call = MainActivity.apiService.registerUser(
                                            selectedAgency + ":-", "-", contactField.getText().toString().trim(),
                                            nameField.getText().toString().trim(),
                                            firstNameField.getText().toString().trim().isEmpty() ? "-" : firstNameField.getText().toString().trim(),
                                            "-", sexSpinner.getSelectedItem().toString(),
                                            currentAccount.city,
                                            currentAccount.category.getNomFr(), "-",
                                            contactField.getText().toString().trim(),
                                            "-", MainActivity.language, "-", "-", "-", "-", "-", "-");

                                    call.enqueue(new Callback<PaymentResponse>() {

                                        @Override
                                        public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {

                                            PaymentResponse paymentResponse = response.body();
                                            if (paymentResponse != null) {
                                                if (paymentResponse.getState().equals("Ok")) {

                                                    // The code returned on success becomes the decoder
                                                    // number, so submitAccountUpdate then syncs the new
                                                    // registration the same way as a subscriber's
                                                    // decoder.
                                                    currentAccount.decoderNumber = paymentResponse.getCode();
                                                    submitAccountUpdate();


                                                } else {
                                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                                    final String title = getString(R.string.echec);
                                                    final String message = paymentResponse.getMsg();
                                                    MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), title, message);
                                                }
                                            } else {
                                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                                final String title = getString(R.string.echec);
                                                final String message = getString(R.string.app_echec_op);
                                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), title, message);
                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<PaymentResponse> call, Throwable t) {
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                            final String title = getString(R.string.echec);
                                            final String message = getString(R.string.app_echec_op);
                                            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), title, message);
                                        }
                                    });
                                }

                                break;

                            case "mod":

                                // With decoder and contact unchanged, the edited account is
                                // written with CompteDao.update and the screen returns home
                                // without any server call. Either change leads to the checks
                                // below.
                                if (originalDecoderNumber.equals(currentAccount.decoderNumber) && originalContact.equals(currentAccount.notes)) {

                                    CompteDao compteDao = new CompteDao(rootView.getContext());
                                    compteDao.open();
                                    compteDao.update(currentAccount);
                                    compteDao.close();

                                    MainActivity.showToast(1, getContext(), getString(R.string.app_succes_op));

                                    Fragment fragment = new HomeFragment();

                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.replace(R.id.fragment_container, fragment, "my_fragment");
                                    transaction.commit();

                                } else {


                                    // Any locally stored renewal with urgent false blocks the
                                    // change before any network request is made, and no dialog has
                                    // been opened yet, so nothing needs dismissing.
                                    RenewalDao renewalDao = new RenewalDao(getContext());
                                    renewalDao.open();

                                    List<Order> renewalList = new ArrayList<>();
                                    renewalList.addAll(renewalDao.listByEncoursSortedById(false));

                                    renewalDao.close();

                                    boolean hasPendingOrder = false;

                                    for (Order renewal : renewalList)
                                        if (!renewal.urgent) {
                                            hasPendingOrder = true;
                                            break;
                                        }


                                    if (hasPendingOrder) {

                                        final String title = getString(R.string.echec);
                                        final String message = getString(R.string.app_deco_inuse_irb) + " (" + originalDecoderNumber + ")";
                                        MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), title, message);

                                    } else {

                                        progressDialog = ProgressDialog.show(getContext(),
                                                getString(R.string.app_notification), getString(R.string.app_recuperation_offre_decodeur), true);
                                        progressDialog.setCancelable(false);


                                        // The server check runs on the new decoder number with the
                                        // same test as in create mode; a clear list leads to
                                        // submitDecoderUpdate.
                                        Call<TransactionList> call = MainActivity.apiService.getTransactions(
                                                currentAccount.decoderNumber, "-", "-", "listPayCm", MainActivity.language, "-", "-");

                                        call.enqueue(new Callback<TransactionList>() {

                                            @Override
                                            public void onResponse(Call<TransactionList> call, Response<TransactionList> response) {

                                                TransactionList transactionList = response.body();
                                                if (transactionList != null) {

                                                    if (transactionList.getState().equals("Ok")) {
                                                        try {

                                                            boolean hasPendingOrder = false;

                                                            for (TransactionItem transactionItem : transactionList.getResults())
                                                                if (transactionItem.getWithdrawal().equals("0")) {
                                                                    hasPendingOrder = true;
                                                                    break;
                                                                }


                                                            if (hasPendingOrder) {


                                                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                                                final String title = getString(R.string.echec);
                                                                final String message = getString(R.string.app_deco_inuse_irb);
                                                                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), title, message);

                                                            } else {
                                                                // The dialog stays open here; submitDecoderUpdate
                                                                // closes it.
                                                                submitDecoderUpdate();
                                                            }


                                                        } catch (Exception ex) {
                                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                                            ex.printStackTrace();
                                                        }
                                                    } else {
                                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                                        MainActivity.showToast(1, getContext(), transactionList.getMsg());
                                                    }
                                                } else {
                                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                                    MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<TransactionList> call, Throwable t) {
                                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                                MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));
                                            }
                                        });
                                    }
                                }

                                break;
                        }

                    }
                })
                .setNegativeButton(getString(R.string.app_non), new DismissClickListener());


        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Fetches the full subscriber record for currentAccount.decoderNumber and stores it locally:
     * the account row, a decoder row and, while the subscription has not expired, one or two
     * renewal orders. Success ends with syncPictures, the account name written to a file and
     * HomeFragment replacing this screen. Expects progressDialog to be showing.
     */
    public final void submitAccountUpdate() {

        if (NetworkUtils.isOnline(getContext())) {
            // This thread only enqueues the request; Retrofit runs the call itself and on Android
            // delivers onResponse and onFailure on the main thread, where the UI and database work
            // below happens.
            new Thread(new Runnable() {
                public void run() {

                    try {
                        // The second argument packs number, contact and reference: the decoder
                        // number, a comma, "|" plus the contact if any, then "-" plus the
                        // reference if any. Example: number "123456789012", contact "612345678"
                        // and an empty reference give "123456789012,|612345678"; an empty contact
                        // with reference "R1" gives "123456789012,-R1".
                        Call<SubscriberInfo> infoCall = MainActivity.apiService.getSubscriberInfo(
                                        selectedAgency + ":update_synchronize-",
                                        currentAccount.decoderNumber + "," + (currentAccount.notes.isEmpty() ? "" : ("|" + currentAccount.notes)) + (!currentAccount.reference.isEmpty() ? ("-" + currentAccount.reference) : ""));



                        infoCall.enqueue(new Callback<SubscriberInfo>() {
                            @Override
                            public void onResponse(Call<SubscriberInfo> call, Response<SubscriberInfo> response) {

                                SubscriberInfo subscriberInfo = response.body();

                                if (subscriberInfo != null) {

                                    // A state other than "Ok" shows the server's message; a
                                    // missing body shows the generic failure text.
                                    if (subscriberInfo.getState().equals("Ok")) {
                                        DecoderDao decoderDao = null;
                                        try {

                                            // The account is rebuilt from the server answer; the
                                            // returned number becomes its name and, further down,
                                            // the decoder row's number.
                                            currentAccount.setName(subscriberInfo.getNumber());
                                            currentAccount.setSurveyMode(false);

                                            currentAccount.setLastName(subscriberInfo.getSubscriberName());
                                            currentAccount.clearFirstName();
                                            currentAccount.setPhone(subscriberInfo.getSponsorCode());
                                            // City takes the country spinner's text here;
                                            // submitDecoderUpdate uses originalCity instead.
                                            currentAccount.setCity(countrySpinner.getSelectedItem().toString().trim());

                                            currentAccount.clearStatus();
                                            // The server's contact splits at the first "|": the
                                            // part before becomes the reference, the part after
                                            // the notes. Example: "R1|612345678" gives reference
                                            // "R1" and notes "612345678"; with no "|", all of it
                                            // is the reference and the notes are empty.
                                            currentAccount.setReference(subscriberInfo.getContact().contains("|") ? subscriberInfo.getContact().substring(0, subscriberInfo.getContact().indexOf("|")) : subscriberInfo.getContact());
                                            currentAccount.setNotes(subscriberInfo.getContact().contains("|") ? subscriberInfo.getContact().substring(subscriberInfo.getContact().indexOf("|") + 1) : "");
                                            currentAccount.clearLabel();
                                            currentAccount.setActive(false);

                                            Context context = getRootView().getContext();
                                            BouquetDao bouquetDao = new BouquetDao(context);
                                            bouquetDao.open();
                                            // The offer is matched by name in the local bouquet
                                            // table. The DAO is closed here and reopened only when
                                            // a pending bouquet code has to be resolved.
                                            Product product = bouquetDao.findByName(subscriberInfo.getDecoderOffer());
                                            bouquetDao.close();

                                            currentAccount.setProduct(product);

                                            try {
                                                // The server expiry date has the form "dd/MM/yyyy"
                                                // and is stored through setExpiryDate. Later steps
                                                // read it back with getExpiryDate as the decoder's
                                                // expiry. If parsing fails, a toast is shown and the
                                                // date set earlier on the account stays.
                                                currentAccount.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(subscriberInfo.getExpiryDate()));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                MainActivity.showToast(1, getContext(), ex.getMessage());
                                            }

                                            CompteDao compteDao = new CompteDao(getRootView().getContext());
                                            compteDao.open();

                                            // After the insert, the first row returned by getAll
                                            // replaces currentAccount, so later steps work with
                                            // the object read from the table.
                                            compteDao.insert(currentAccount);

                                            Subscription account = (Subscription) compteDao.getAll().get(0);
                                            setCurrentAccount(account);

                                            compteDao.close();



                                            /** Insert data in the decoder table **/
                                            decoderDao = new DecoderDao(getRootView().getContext());
                                            decoderDao.open();

                                            // Builds the decoder row from the server answer: the
                                            // subscriber id goes to city, the group to notes, the
                                            // reference to address, and active is true when the
                                            // expiry is now or later. valid starts false; trial is
                                            // true only when categoryV is "1".
                                            Customer decoder = new Customer();
                                            decoder.setCity(subscriberInfo.getSubscriberId());
                                            decoder.setNotes(subscriberInfo.getGroup());

                                            decoder.setName(subscriberInfo.getSubscriberName());

                                            decoder.setAddress(currentAccount.getReference());
                                            decoder.setNumber(currentAccount.getName());

                                            decoder.setBouquet(currentAccount.getProduct());
                                            decoder.setExpiryDate(currentAccount.getExpiryDate());
                                            decoder.setActive(currentAccount.getExpiryDate().getTime() >= System.currentTimeMillis());
                                            decoder.setValid(false);
                                            decoder.setTrial(subscriberInfo.getCategoryV().equals("1"));

                                            decoderDao.insert(decoder);

                                            // Reloaded by number so the row carries its database
                                            // id, which the renewal lookup and the orders need.
                                            Customer insertedDecoder = decoderDao.getByNumber(decoder.getNumber());

                                            RenewalDao renewalDao = null;
                                            try {

                                                // futureRenewal holds fourteen "|"-separated fields,
                                                // in order date_OPE_SOUSC, date_EFT,
                                                // pendingBouquetCode, pendingQuantity, pendingCharm,
                                                // pendingSecondScreen, pendingPvr, pendingFlag,
                                                // pendingBasicOption, pendingSuperOption,
                                                // pendingRenewalDate, pendingEndDate, pendingNote
                                                // and, after the last separator, pendingStartDate.
                                                // Each step cuts the next field off temp. With fewer
                                                // separators indexOf returns -1, substring throws,
                                                // and the catch below skips every renewal order
                                                // while the sync still ends as a success.
                                                if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                    // The future renewal is a list of values separated by "|"
                                                    String temp = subscriberInfo.getFutureRenewal();
                                                    // Example: "a|b|C1|2|1|0|0|x|0|0|r|e|n|s" yields
                                                    // pendingBouquetCode "C1", pendingQuantity "2",
                                                    // pendingCharm "1", pendingSecondScreen "0",
                                                    // pendingPvr "0", pendingRenewalDate "r",
                                                    // pendingEndDate "e" and pendingStartDate "s". Those
                                                    // three dates must then parse as "dd/MM/yyyy
                                                    // HH:mm:ss SSS", or the order building below throws.
                                                    final String date_OPE_SOUSC = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    final String date_EFT = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingBouquetCode = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingQuantity = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingCharm = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingSecondScreen = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingPvr = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    final String pendingFlag = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingBasicOption = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingSuperOption = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingRenewalDate = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingEndDate = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    final String pendingNote = temp.substring(0, temp.indexOf("|"));

                                                    temp = temp.substring(temp.indexOf("|") + 1);
                                                    pendingStartDate = temp;
                                                }


                                                Date today = new Date();
                                                // Renewal orders are written only while the
                                                // decoder's expiry is now or later; for an expired
                                                // decoder only the DAO is closed.
                                                if (insertedDecoder.getExpiryDate().getTime() >= today.getTime()) {
                                                    // Insert data in the renewal table

                                                    List<Order> renewalList = new ArrayList<>();
                                                    Context context2 = getRootView().getContext();
                                                    renewalDao = new RenewalDao(context2);
                                                    renewalDao.open();

                                                    // Existing orders for this decoder; only the first
                                                    // entry of the returned list is consulted below.
                                                    renewalList.addAll(renewalDao.listByDecoder(insertedDecoder.getId(), true));

                                                    // Three outcomes: with no order yet, or a first
                                                    // order whose delivery date has passed, fresh orders
                                                    // are written; a first order still running but
                                                    // ending before the new expiry gets a follow-on
                                                    // order linked to it; otherwise nothing is added.
                                                    if (renewalList.isEmpty() || renewalList.get(0).getDeliveryDate().getTime() < System.currentTimeMillis()) {

                                                        if (!subscriberInfo.getFutureRenewal().isEmpty()) {

                                                            // With a future renewal, the current order runs from
                                                            // the operation date at midnight to one day
                                                            // (86,400,000 ms) before pendingRenewalDate, and
                                                            // takes its id from nextId so the next order can
                                                            // point to it. Its amount is (bouquet price +
                                                            // tierPrice1 for charm + tierPrice3 for PVR +
                                                            // tierPrice2 for second screen + tierPrice7 for
                                                            // basic option, else tierPrice8 for super option) ×
                                                            // quantity. Example: price 10000, charm, second
                                                            // screen and basic on, quantity 2, tierPrice1 2000,
                                                            // tierPrice2 3000, tierPrice7 5000 give
                                                            // (10000+2000+3000+5000)×2 = 40000.
                                                            Order currentOrder = new Order(renewalDao.nextId(), "ABT.000000000.19",
                                                                    decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(insertedDecoder.getBouquet().getId()),
                                                                    Integer.parseInt(subscriberInfo.getQuantity()), insertedDecoder.getBouquet().getPrice(),
                                                                    subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"),
                                                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"),
                                                                    new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(pendingRenewalDate).getTime() - 86400000L),
                                                                    "",
                                                                    true,
                                                                    true,
                                                                    (insertedDecoder.getBouquet().getPrice() +
                                                                            (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                            (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                            (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                            (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7 : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8 : 0))
                                                                            * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                    subscriberInfo.getBasicOption().equals("1"),
                                                                    subscriberInfo.getSuperOption().equals("1"),
                                                                    null, 0F);
                                                            renewalDao.insert(currentOrder);

                                                            // The pending order uses the bouquet found by
                                                            // pendingBouquetCode, its own flags and quantity,
                                                            // dates from pendingStartDate to pendingEndDate, the
                                                            // same price formula, and currentOrder as its
                                                            // parent. An exception here leaves currentOrder
                                                            // stored without a follow-on.
                                                            bouquetDao.open();
                                                            Product nextProduct = bouquetDao.findByCode(pendingBouquetCode);
                                                            bouquetDao.close();

                                                            renewalDao.insert(new Order(null, "ABT.000000000.19",
                                                                    decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(nextProduct.getId()),
                                                                    Integer.parseInt(pendingQuantity), nextProduct.getPrice(),
                                                                    pendingCharm.equals("1"), pendingPvr.equals("1"), pendingSecondScreen.equals("1"),
                                                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(pendingStartDate),
                                                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(pendingEndDate),
                                                                    "",
                                                                    true,
                                                                    true,
                                                                    (nextProduct.getPrice() +
                                                                            (pendingCharm.equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                            (pendingPvr.equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                            (pendingSecondScreen.equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                            (pendingBasicOption.equals("1") ? MainActivity.tierPrice7 : pendingSuperOption.equals("1") ? MainActivity.tierPrice8 : 0))
                                                                            * Integer.parseInt(pendingQuantity),
                                                                    pendingBasicOption.equals("1"),
                                                                    pendingSuperOption.equals("1"),
                                                                    currentOrder, 0F));
                                                        } else {
                                                            // Without a future renewal, a single order runs from
                                                            // the operation date at midnight to the decoder's
                                                            // expiry, with no parent.
                                                            renewalDao.insert(new Order(null, "ABT.000000000.19",
                                                                    decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(insertedDecoder.getBouquet().getId()),
                                                                    Integer.parseInt(subscriberInfo.getQuantity()), insertedDecoder.getBouquet().getPrice(),
                                                                    subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"),
                                                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"),
                                                                    insertedDecoder.getExpiryDate(),
                                                                    "",
                                                                    true,
                                                                    true,
                                                                    (insertedDecoder.getBouquet().getPrice() +
                                                                            (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                            (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                            (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                            (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7 : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8 : 0))
                                                                            * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                    subscriberInfo.getBasicOption().equals("1"),
                                                                    subscriberInfo.getSuperOption().equals("1"),
                                                                    null, 0F));
                                                        }

                                                    } else if (insertedDecoder.getExpiryDate().getTime() > renewalList.get(0).getDeliveryDate().getTime()) {
                                                        // Follow-on for a running order: same dates and
                                                        // price formula as the single-order case, with that
                                                        // first order as its parent.
                                                        renewalDao.insert(new Order(null, "ABT.000000000.19",
                                                                decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(insertedDecoder.getBouquet().getId()),
                                                                Integer.parseInt(subscriberInfo.getQuantity()), insertedDecoder.getBouquet().getPrice(),
                                                                subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"),
                                                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"),
                                                                insertedDecoder.getExpiryDate(),
                                                                "",
                                                                true,
                                                                true,
                                                                (insertedDecoder.getBouquet().getPrice() +
                                                                        (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                        (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                        (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                        (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7 : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8 : 0))
                                                                        * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                subscriberInfo.getBasicOption().equals("1"),
                                                                subscriberInfo.getSuperOption().equals("1"),
                                                                renewalList.get(0), 0F));
                                                    }

                                                    decoderDao.close();
                                                    renewalDao.close();
                                                } else {
                                                    decoderDao.close();
                                                }


                                            } catch (Exception ex) {
                                                // A failure while writing renewals is only logged;
                                                // the account and decoder rows already stored stay,
                                                // and the flow still ends as a success below.
                                                ex.printStackTrace();
                                                decoderDao.close();
                                                if (renewalDao != null) renewalDao.close();
                                            }

                                            // Pictures are synced through their own callbacks; the
                                            // success toast and the switch to HomeFragment do not
                                            // wait for them.
                                            syncPictures();

                                            // Overwrites the file with the account name;
                                            // readFirstLine returns it whole because no line break
                                            // is written.
                                            writeFile(getRootView().getContext(), "com_android_dcx_cm.fsl", currentAccount.getName());

                                            if (progressDialog.isShowing()) progressDialog.dismiss();

                                            MainActivity.showToast(1, getContext(), getString(R.string.app_succes_op));

                                            // replace takes this screen out of the container.
                                            Fragment fragment = new HomeFragment();

                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                                            transaction.replace(R.id.fragment_container, fragment, "my_fragment");
                                            transaction.commit();

                                        } catch (Exception ex) {
                                            // Rows inserted before an exception here stay in the
                                            // database; the user only sees the failure toast.
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                            ex.printStackTrace();
                                            if (decoderDao != null) decoderDao.close();
                                            MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));
                                        }
                                    } else {
                                        if (progressDialog.isShowing()) progressDialog.dismiss();

                                        MainActivity.showToast(1, getContext(), subscriberInfo.getMessage());
                                    }
                                } else {
                                    if (progressDialog.isShowing()) progressDialog.dismiss();

                                    MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));

                                }
                            }

                            @Override
                            public void onFailure(Call<SubscriberInfo> call, Throwable t) {

                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));

                            }
                        });
                    } catch (Exception ex) {

                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        ex.printStackTrace();
                        MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));
                    }
                }
            }).start();
        } else {

            // The dialog opened by the confirm flow is closed here before the offline alert.
            if (progressDialog.isShowing()) progressDialog.dismiss();

            String titre = getString(R.string.app_echec_connexion_internet);
            String message = (getString(R.string.internet_check));
            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), titre, message);

        }


    }

    /**
     * Edit-mode counterpart of submitAccountUpdate: the request's first argument is
     * originalDecoderNumber instead of selectedAgency, the account row is updated instead of
     * inserted, the city stays originalCity, and a decoder row that already exists is updated in
     * place. syncPictures is not called here.
     */
    public final void submitDecoderUpdate() {

        if (NetworkUtils.isOnline(getContext())) {
            new Thread(new Runnable() {
                public void run() {

                    // Same packed second argument as in submitAccountUpdate, built from the new
                    // decoder number and the edited contact and reference.
                    Call<SubscriberInfo> infoCall = MainActivity.apiService.getSubscriberInfo(
                            originalDecoderNumber + ":update_synchronize-",
                            currentAccount.decoderNumber + "," + (currentAccount.notes.isEmpty() ? "" : ("|" + currentAccount.notes)) + (!currentAccount.reference.isEmpty() ? ("-" + currentAccount.reference) : ""));


                    infoCall.enqueue(new Callback<SubscriberInfo>() {
                        @Override
                        public void onResponse(Call<SubscriberInfo> call, Response<SubscriberInfo> response) {

                            SubscriberInfo subscriberInfo = response.body();

                            if (subscriberInfo != null) {

                                if (subscriberInfo.getState().equals("Ok")) {
                                    try {


                                        currentAccount.setName(subscriberInfo.getNumber());
                                        currentAccount.setLastName(subscriberInfo.getSubscriberName());
                                        currentAccount.clearFirstName();
                                        currentAccount.setPhone(subscriberInfo.getSponsorCode());
                                        // Keeps the city recorded before the edit, since the
                                        // country spinner is hidden in edit mode.
                                        currentAccount.setCity(originalCity);

                                        currentAccount.clearStatus();
                                        currentAccount.setReference(subscriberInfo.getContact().contains("|") ? subscriberInfo.getContact().substring(0, subscriberInfo.getContact().indexOf("|")) : subscriberInfo.getContact());
                                        currentAccount.setNotes(subscriberInfo.getContact().contains("|") ? subscriberInfo.getContact().substring(subscriberInfo.getContact().indexOf("|") + 1) : "");
                                        currentAccount.clearLabel();
                                        currentAccount.setActive(false);

                                        Context context = getRootView().getContext();
                                        BouquetDao bouquetDao = new BouquetDao(context);
                                        bouquetDao.open();
                                        Product product = bouquetDao.findByName(subscriberInfo.getDecoderOffer());
                                        bouquetDao.close();

                                        currentAccount.setProduct(product);

                                        try {
                                            currentAccount.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy").parse(subscriberInfo.getExpiryDate()));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            MainActivity.showToast(1, getContext(), ex.getMessage());
                                        }

                                        CompteDao compteDao = new CompteDao(getRootView().getContext());
                                        compteDao.open();

                                        // After the update, the first row of the account table is
                                        // read back and becomes currentAccount.
                                        compteDao.update(currentAccount);

                                        Subscription account = (Subscription) compteDao.getAll().get(0);
                                        setCurrentAccount(account);

                                        compteDao.close();



                                        /** Insert data in the decoder table **/
                                        DecoderDao decoderDao = new DecoderDao(getRootView().getContext());
                                        decoderDao.open();

                                        Customer insertedDecoder;

                                        // The decoder row is found by the number the server
                                        // returned. A new number gets a fresh row built as in
                                        // create mode; a known row keeps its id, number and valid
                                        // flag while the server fields are copied over, and is
                                        // then reloaded by id.
                                        Customer customer = decoderDao.getByNumber(currentAccount.getName());
                                        if (customer == null) {
                                            Customer decoder = new Customer();
                                            decoder.setCity(subscriberInfo.getSubscriberId());
                                            decoder.setNotes(subscriberInfo.getGroup());

                                            decoder.setName(subscriberInfo.getSubscriberName());

                                            decoder.setAddress(currentAccount.getReference());
                                            decoder.setNumber(currentAccount.getName());

                                            decoder.setBouquet(currentAccount.getProduct());
                                            decoder.setExpiryDate(currentAccount.getExpiryDate());
                                            decoder.setActive(currentAccount.getExpiryDate().getTime() >= System.currentTimeMillis());
                                            decoder.setValid(false);
                                            decoder.setTrial(subscriberInfo.getCategoryV().equals("1"));

                                            decoderDao.insert(decoder);

                                            insertedDecoder = decoderDao.getByNumber(decoder.getNumber());

                                        } else {
                                            customer.setCity(subscriberInfo.getSubscriberId());
                                            customer.setNotes(subscriberInfo.getGroup());

                                            customer.setName(subscriberInfo.getSubscriberName());

                                            customer.setAddress(currentAccount.getReference());

                                            customer.setBouquet(currentAccount.getProduct());
                                            customer.setExpiryDate(currentAccount.getExpiryDate());
                                            customer.setActive(currentAccount.getExpiryDate().getTime() >= System.currentTimeMillis());
                                            customer.setTrial(subscriberInfo.getCategoryV().equals("1"));

                                            decoderDao.update(customer);

                                            insertedDecoder = decoderDao.getById(customer.getId());
                                        }



                                        try {

                                            // Parses futureRenewal the same way as
                                            // submitAccountUpdate; a short string throws and skips
                                            // the renewal orders without failing the sync.
                                            if (!subscriberInfo.getFutureRenewal().isEmpty()) {
                                                // The future renewal is a list of values separated by "|"
                                                String temp = subscriberInfo.getFutureRenewal();
                                                final String date_OPE_SOUSC = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                final String date_EFT = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingBouquetCode = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingQuantity = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingCharm = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingSecondScreen = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingPvr = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                final String pendingFlag = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingBasicOption = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingSuperOption = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingRenewalDate = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingEndDate = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                final String pendingNote = temp.substring(0, temp.indexOf("|"));

                                                temp = temp.substring(temp.indexOf("|") + 1);
                                                pendingStartDate = temp;
                                            }


                                            Date today = new Date();
                                            // Same three-way choice of renewal orders as in
                                            // submitAccountUpdate, against this decoder's existing
                                            // orders.
                                            if (insertedDecoder.getExpiryDate().getTime() >= today.getTime()) {
                                                // Insert data in the renewal table

                                                List<Order> renewalList = new ArrayList<>();
                                                Context context2 = getRootView().getContext();
                                                RenewalDao renewalDao = new RenewalDao(context2);
                                                renewalDao.open();

                                                renewalList.addAll(renewalDao.listByDecoder(insertedDecoder.getId(), true));

                                                if (renewalList.isEmpty() || renewalList.get(0).getDeliveryDate().getTime() < System.currentTimeMillis()) {

                                                    if (!subscriberInfo.getFutureRenewal().isEmpty()) {

                                                        Order currentOrder = new Order(renewalDao.nextId(), "ABT.000000000.19",
                                                                decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(insertedDecoder.getBouquet().getId()),
                                                                Integer.parseInt(subscriberInfo.getQuantity()), insertedDecoder.getBouquet().getPrice(),
                                                                subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"),
                                                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"),
                                                                new Date(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(pendingRenewalDate).getTime() - 86400000L),
                                                                "",
                                                                true,
                                                                true,
                                                                (insertedDecoder.getBouquet().getPrice() +
                                                                (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7 : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8 : 0))
                                                                * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                subscriberInfo.getBasicOption().equals("1"),
                                                                subscriberInfo.getSuperOption().equals("1"),
                                                                null, 0F);
                                                        renewalDao.insert(currentOrder);

                                                        bouquetDao.open();
                                                        Product nextProduct = bouquetDao.findByCode(pendingBouquetCode);
                                                        bouquetDao.close();

                                                        renewalDao.insert(new Order(null, "ABT.000000000.19",
                                                                decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(nextProduct.getId()),
                                                                Integer.parseInt(pendingQuantity), nextProduct.getPrice(),
                                                                pendingCharm.equals("1"), pendingPvr.equals("1"), pendingSecondScreen.equals("1"),
                                                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(pendingStartDate),
                                                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(pendingEndDate),
                                                                "",
                                                                true,
                                                                true,
                                                                (nextProduct.getPrice() +
                                                                        (pendingCharm.equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                        (pendingPvr.equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                        (pendingSecondScreen.equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                        (pendingBasicOption.equals("1") ? MainActivity.tierPrice7 : pendingSuperOption.equals("1") ? MainActivity.tierPrice8 : 0))
                                                                        * Integer.parseInt(pendingQuantity),
                                                                pendingBasicOption.equals("1"),
                                                                pendingSuperOption.equals("1"),
                                                                currentOrder, 0F));
                                                    } else {
                                                        renewalDao.insert(new Order(null, "ABT.000000000.19",
                                                                decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(insertedDecoder.getBouquet().getId()),
                                                                Integer.parseInt(subscriberInfo.getQuantity()), insertedDecoder.getBouquet().getPrice(),
                                                                subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"),
                                                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"),
                                                                insertedDecoder.getExpiryDate(),
                                                                "",
                                                                true,
                                                                true,
                                                                (insertedDecoder.getBouquet().getPrice() +
                                                                        (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                        (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                        (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                        (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7 : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8 : 0))
                                                                        * Integer.parseInt(subscriberInfo.getQuantity()),
                                                                subscriberInfo.getBasicOption().equals("1"),
                                                                subscriberInfo.getSuperOption().equals("1"),
                                                                null, 0F));
                                                    }

                                                } else if (insertedDecoder.getExpiryDate().getTime() > renewalList.get(0).getDeliveryDate().getTime()) {
                                                    renewalDao.insert(new Order(null, "ABT.000000000.19",
                                                            decoderDao.getByNumber(insertedDecoder.getNumber()), new Product(insertedDecoder.getBouquet().getId()),
                                                            Integer.parseInt(subscriberInfo.getQuantity()), insertedDecoder.getBouquet().getPrice(),
                                                            subscriberInfo.getCharm().equals("1"), subscriberInfo.getPvr().equals("1"), subscriberInfo.getSecondScreen().equals("1"),
                                                            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(subscriberInfo.getOperationDate() + " 00:00:00"),
                                                            insertedDecoder.getExpiryDate(),
                                                            "",
                                                            true,
                                                            true,
                                                            (insertedDecoder.getBouquet().getPrice() +
                                                                    (subscriberInfo.getCharm().equals("1") ? MainActivity.tierPrice1 : 0) +
                                                                    (subscriberInfo.getPvr().equals("1") ? MainActivity.tierPrice3 : 0) +
                                                                    (subscriberInfo.getSecondScreen().equals("1") ? MainActivity.tierPrice2 : 0) +
                                                                    (subscriberInfo.getBasicOption().equals("1") ? MainActivity.tierPrice7 : subscriberInfo.getSuperOption().equals("1") ? MainActivity.tierPrice8 : 0))
                                                                    * Integer.parseInt(subscriberInfo.getQuantity()),
                                                            subscriberInfo.getBasicOption().equals("1"),
                                                            subscriberInfo.getSuperOption().equals("1"),
                                                            renewalList.get(0), 0F));
                                                }

                                                if (customer == null) decoderDao.close();
                                                renewalDao.close();
                                            }


                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }


                                        decoderDao.close();

                                        // Overwrites the same file with the account name the
                                        // server returned.
                                        writeFile(getRootView().getContext(), "com_android_dcx_cm.fsl", currentAccount.getName());

                                        if (progressDialog.isShowing()) progressDialog.dismiss();

                                        MainActivity.showToast(1, getContext(), getString(R.string.app_succes_op));

                                        Fragment fragment = new HomeFragment();


                                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                                        transaction.replace(R.id.fragment_container, fragment, "my_fragment");
                                        transaction.commit();

                                    } catch (Exception ex) {
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                        ex.printStackTrace();
                                    }
                                } else {
                                    if (progressDialog.isShowing()) progressDialog.dismiss();

                                    MainActivity.showToast(1, getContext(), subscriberInfo.getMessage());
                                }
                            } else {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));

                            }
                        }

                        @Override
                        public void onFailure(Call<SubscriberInfo> call, Throwable t) {

                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            MainActivity.showToast(1, getContext(), getString(R.string.app_echec_op));

                        }
                    });
                }
            }).start();
        } else {

            if (progressDialog.isShowing()) progressDialog.dismiss();

            String titre = getString(R.string.app_echec_connexion_internet);
            String message = (getString(R.string.internet_check));
            MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, rootView.getContext(), titre, message);

        }
    }


    /**
     * The contact line stays visible in both states; true shows the decoder line and hides name,
     * first name and sex, false does the opposite. The Boolean is unboxed, so null would throw.
     */
    public final void setSubscriberFieldsVisible(Boolean visible) {
        if (visible) {
            decoderLine.setVisibility(View.VISIBLE);
            whatsappLine.setVisibility(View.VISIBLE);
            nameLine.setVisibility(View.GONE);
            firstNameLine.setVisibility(View.GONE);
            sexLine.setVisibility(View.GONE);
        } else {
            decoderLine.setVisibility(View.GONE);
            whatsappLine.setVisibility(View.VISIBLE);
            nameLine.setVisibility(View.VISIBLE);
            firstNameLine.setVisibility(View.VISIBLE);
            sexLine.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Splits the number as 3-2-2-rest behind "+237 ". Example: "123456789" becomes "+237 123 45 67
     * 89". Input shorter than 7 characters makes substring throw.
     */
    public final String formatPhoneNumber(String number) {

        // formatting the string to display on the button
        return "+237 " + number.substring(0, 3)
                + " " + number.substring(3, 5)
                + " " + number.substring(5, 7)
                + " " + number.substring(7);

    }

    /**
     * Returns the first line of a UTF-8 file in the app's external files directory. A file that
     * cannot be opened gives "", and so does an empty file. Every line is read before the first
     * one is returned.
     */
    public static String readFirstLine(Context context, final String fileName) {
        String result = "";

        final File path = context.getExternalFilesDir(null);
        final File file = new File(path, fileName);

        List<String> lines;
        BufferedReader reader;
        String line;
        try {
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fin, Charset.forName("UTF-8"));

            lines = new ArrayList<>();

            reader = new BufferedReader(inputStreamReader);
            line = reader.readLine();
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }

        try {
            while (line != null) {
                lines.add(line);

                line = reader.readLine();
            }

            if (!lines.isEmpty()) result = lines.get(0);
            reader.close();
        } catch (Exception ex) {
            // Keep the last line read before the failure
            result = line;
            ex.printStackTrace();
        }

        return result;

    }

    /**
     * Replaces the file's content (append false) with the UTF-8 bytes of content in the app's
     * external files directory; any failure, including a null content, is only logged.
     */
    public static void writeFile(Context context, final String fileName, String content) {

        // Create a path where we will place our List of
        // objects on external storage

        File path = context.getExternalFilesDir(null);
        File myExternalFile = new File(path, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(myExternalFile, false);
            fos.write(content.getBytes(Charset.forName("UTF-8")));
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * When online and at least one account is stored, refreshes the stored pictures: stored items
     * whose link the server no longer lists are deleted, and the first new item is downloaded,
     * turned into JPEG bytes and stored. Shares multimediaStore, downloadingMultimedia and
     * newMultimedias with its own callbacks.
     */
    public final void syncPictures() {

        if (NetworkUtils.isOnline(getRootView().getContext())) {

            CompteDao compteDao = new CompteDao(getRootView().getContext());
            compteDao.open();

            ArrayList<Subscription> accountList = new ArrayList<Subscription>();
            accountList.addAll(compteDao.getAll());

            compteDao.close();

            if (!accountList.isEmpty()) {

                // multimediaStore has to exist before removeDuplicateMultimedias runs, because
                // that method uses it.
                multimediaStore = new MultimediaDao(getRootView().getContext());

                removeDuplicateMultimedias();

                PaymentApi apiService = MainActivity.apiService;
                // Requests the picture list with "multim" as the sixth argument; a failed request
                // does nothing.
                Call<AppVersionInfo> call = apiService.getVersionDetails(
                        selectedAgency + ":-", "-", "-", "-", "-",
                        "multim", "-", "-");
                call.enqueue(new Callback<AppVersionInfo>() {
                    @Override
                    public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {

                        AppVersionInfo info = response.body();

                        if (info != null)
                            if (info.getState().equals("Ok")) {
                                try {

                                    multimediaStore.open();

                                    List<Video> multimediaList_new = new ArrayList<>();
                                    multimediaList_new.addAll(info.getMultimedias());

                                    List<Video> multimediaList_old = new ArrayList<>();
                                    multimediaList_old.addAll(multimediaStore.getAll());

                                    newMultimedias = new ArrayList<>();
                                    List<Video> processedMultimedias = new ArrayList<>();
                                    // Compares by link: a server item whose link is already stored
                                    // goes to processedMultimedias, any other to newMultimedias.
                                    // Example: server links A and B with stored links A and C give
                                    // processed [A] and new [B].
                                    for (Video multimedia : multimediaList_new) {

                                        boolean ignore = false;
                                        for (Video multimedia1 : multimediaList_old)
                                            if (multimedia.getLink().equals(multimedia1.getLink())) {
                                                ignore = true;
                                            }

                                        if (ignore) {
                                            processedMultimedias.add(multimedia);
                                        } else {
                                            newMultimedias.add(multimedia);
                                        }
                                    }

                                    // removeAll uses Video.equals, and processedMultimedias holds
                                    // the server's objects, not the stored ones; whatever equals
                                    // leaves in the stored list is deleted. In the example, stored
                                    // C is deleted, and whether stored A stays depends on equals
                                    // matching it with server A.
                                    multimediaList_old.removeAll(processedMultimedias);
                                    for (Video multimedia : multimediaList_old)
                                        multimediaStore.delete(multimedia);


                                    if (!newMultimedias.isEmpty()) {

                                        // Only the first new item is fetched per call; the rest of
                                        // newMultimedias is not downloaded here.
                                        downloadingMultimedia = newMultimedias.get(0);

                                        multimediaStore.open();

                                        // Skips the download when a row with that link already
                                        // exists.
                                        if (multimediaStore.getByLien(downloadingMultimedia.getLink()) == null) {


                                            PaymentApi apiService = MainActivity.apiService;
                                            // The link is appended to MainActivity.baseUrl() to
                                            // form the full download URL.
                                            Call<ResponseBody> downloadCall = apiService.sendBody(MainActivity.baseUrl() + downloadingMultimedia.getLink());
                                            downloadCall.enqueue(new Callback<ResponseBody>() {
                                                @Override
                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                                    final ResponseBody downloadResponse = response.body();
                                                    if (downloadResponse != null) {
                                                        // The body is decoded as an image and closed, then
                                                        // recompressed to JPEG at quality 100; the bytes are
                                                        // attached to the item, which is inserted before the
                                                        // duplicate sweep runs once more.
                                                        Bitmap bitmap = BitmapFactory.decodeStream(downloadResponse.byteStream());
                                                        downloadResponse.close();
                                                        // A body that is not an image gives no picture.
                                                        if (bitmap == null) return;
                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                        byte[] image;
                                                        image = baos.toByteArray();

                                                        downloadingMultimedia.image = image;

                                                        multimediaStore.open();
                                                        multimediaStore.insert(downloadingMultimedia);
                                                        multimediaStore.close();

                                                        removeDuplicateMultimedias();
                                                    }

                                                }

                                                @Override
                                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                }
                                            });

                                        }
                                    }
                                    multimediaStore.close();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    multimediaStore.close();
                                }
                            }
                    }

                    @Override
                    public void onFailure(Call<AppVersionInfo> call, Throwable t) {
                    }
                });
            }
        }
    }

    /**
     * Deletes later rows that share a link with an earlier one, keeping the first occurrence. The
     * list is read once and not shrunk, so with three equal links the third is passed to delete
     * twice, from i = 0 and from i = 1. Needs multimediaStore to be set.
     */
    public final void removeDuplicateMultimedias() {

        multimediaStore.open();

        List<Video> multimediaList_old = new ArrayList<>();
        multimediaList_old.addAll(multimediaStore.getAll());

        for (int i = 0; i < multimediaList_old.size() - 1; i++) {

            for (int j = i + 1; j < multimediaList_old.size(); j++)
                if (multimediaList_old.get(i).getLink().equals(multimediaList_old.get(j).getLink())) {
                    multimediaStore.delete(multimediaList_old.get(j));
                }
        }

        multimediaStore.close();

    }

    /**
     * Created in syncPictures and used by its callbacks and by removeDuplicateMultimedias.
     */
    public MultimediaDao multimediaStore;
    /**
     * Item being downloaded; the download callback adds the image bytes to it and stores it.
     */
    public Video downloadingMultimedia;
    /**
     * New server items found in the last syncPictures comparison; only the first is downloaded.
     */
    public List<Video> newMultimedias;
}
