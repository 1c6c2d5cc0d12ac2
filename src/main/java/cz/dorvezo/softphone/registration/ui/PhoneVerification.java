/*
 * Collects a phone number split into a country call code and a local part, checks it with a
 * confirmation service and then opens the passcode screen. onCreate builds the views, fills
 * defaults from the theme's initial-screen settings and builds a letter-grouped country list once.
 * If a number is already registered, it moves straight on. While the user types, a text watcher
 * tries to recognise the country from the digits entered, and on Done, Enter or focus loss the
 * local part is reformatted with the cursor kept in place. The country picker dialog pairs the
 * grouped rows with a side letter index driven by touch position, and submitting needs both fields
 * filled and a connected network.
 */
package cz.dorvezo.softphone.registration.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.provisioning.NumberConfirmCallback;
import cz.dorvezo.softphone.provisioning.PhoneNumberConfirmator;
import cz.dorvezo.softphone.registration.ui.CountryListAdapter.Item;
import cz.dorvezo.softphone.registration.ui.CountryListAdapter.Row;
import cz.dorvezo.softphone.registration.ui.CountryListAdapter.Section;
import cz.dorvezo.softphone.registration.util.RegistrationUtil;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ui.ThemeBase;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Also serves as the click listener for the next button; onClick ignores every other view id.
 */
public class PhoneVerification extends ThemeBase implements View.OnClickListener {

    /** The Constant PHONE_NUMBER. */
    public static final String PHONE_NUMBER = "phoneNumber";

    /** The Constant TEST_PROVISIONING. */
    public static final String TEST_PROVISIONING = "testProvisioning";

    public static final String COUNTRY_CODE = "countryCode";

    private LinearLayout mCountryLayout;

    private TextView mTxtCountryLabel;

    /**
     * True only while formatPhoneNumber rewrites the field, so the text watcher can tell that
     * setText apart from user typing and does not react to it.
     */
    private boolean mEditing = false;

    /**
     * Starts true and is cleared when the user inserts or replaces a non-digit character; it
     * becomes true again only once the field is emptied. It gates only the evaluate call in
     * afterTextChanged, and formatPhoneNumber does not read it.
     */
    private boolean mFormatting = true;

    private EditText mCountryCode;

    private EditText mPhoneNumber;

    private TextView mCountryName;

    private Button btnNext;

    private ImageView mDialFlag;

    /**
     * Supported countries from the theme settings, used by evaluate to reject a recognised country
     * that is not offered.
     */
    private CountryData[] availableCountriesList;

    private GestureDetector mGestureDetector;

    /**
     * Last touch or scroll position on the side index, in that view's coordinates; being static,
     * the value is shared by every instance of this screen.
     */
    static private float sideIndexX, sideIndexY;

    protected String mText;

    private LinearLayout sideIndex;

    private int sideIndexHeight;

    /**
     * Number of entries in alphabet at the last updateList call; displayListItem divides the index
     * height by it even when fewer letters are drawn.
     */
    private int indexListSize;

    private ListView countryListView;

    private CountryListAdapter adapter;

    /**
     * Flat rows for the country picker: one Section row before each run of countries sharing a
     * first letter, followed by one Item per country.
     */
    private List<Row> rows;

    /**
     * One entry per letter group: the upper-cased letter, the row index of its Section and the row
     * index of its last Item.
     */
    private List<Object[]> alphabet = new ArrayList<Object[]>();

    /**
     * Maps each group's letter to the row index of its Section row, which displayListItem scrolls
     * the list to.
     */
    private HashMap<String, Integer> sections = new HashMap<String, Integer>();

    private ProgressDialog mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verification);
        // initControls fills the fields before the check below, which can then overwrite them with
        // the registered number and open the next screen.
        initControls();
        checkRegistrationState();
    }

    /**
     * Check registration state.
     */
    private void checkRegistrationState() {
        if (RegistrationUtil.isPhoneRegistered()) {
            displayPhoneNumber(RegistrationUtil.getPhoneNumber());
            String number = RegistrationUtil.getPhoneNumber();
            // A registered number ending in an asterisk marks test provisioning; here the number
            // is passed on with the asterisk kept.
            boolean testProvisioning = number != null && number.endsWith("*");
            moveToPasscodeVerification(number, testProvisioning);
        }
    }

    private void initControls() {

        mCountryLayout = (LinearLayout) findViewById(R.id.country_info_layout);
        mTxtCountryLabel = (TextView) findViewById(R.id.txt_country_label);
        mCountryCode = (EditText) findViewById(R.id.txt_country);
        mPhoneNumber = (EditText) findViewById(R.id.txt_phone);
        mCountryName = (TextView) findViewById(R.id.txt_country_name_label);
        mDialFlag = (ImageView) findViewById(R.id.dial_flag);

        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage(AndroidUtil.getString(R.string.loading));

        setAssetDrawableBackgroundLogo("cloudphone_design/login_logo.png",
                R.id.cloud_logo, this);
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // onTextChanged sees the count characters just inserted at start, so typing a
                // non-digit such as a space, dash or plus turns country detection off; edits made
                // while mEditing is true are ignored.
                if (!mEditing && mFormatting && count > 0 && hasNonDigit(s, start, count))
                    mFormatting = false;
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // beforeTextChanged sees the count characters about to be replaced, so deleting or
                // overwriting a non-digit also turns detection off.
                if (!mEditing && mFormatting && count > 0 && hasNonDigit(s, start, count))
                    mFormatting = false;
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // With detection off it stays off until the field is empty, and the edit that
                // empties it does not call evaluate; with detection on, every edit reruns
                // evaluate.
                if (!mFormatting) {
                    mFormatting = s.length() == 0;
                } else {
                    evaluate();
                }
            }
        });
        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key or the Done action reformats; returning false lets the
                // default editor action handling run as well.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    formatPhoneNumber(mPhoneNumber.getText().toString());
                }
                return false;
            }
        });
        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus reformats too, so the number is tidied whenever the user leaves the
                // field.
                if (!hasFocus) {
                    formatPhoneNumber(mPhoneNumber.getText().toString());
                }
            }
        });
        mCountryCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                createCountryListDialog();
            }
        });
        mCountryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                createCountryListDialog();
            }
        });

        btnNext = (Button) findViewById(R.id.btn_start);
        btnNext.setOnClickListener(this);

        // setCountryInfo runs before setInitialValues so that the focus check there already sees
        // the default call code filled in.
        setCountryInfo();
        setInitialValues();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // Show
                                                                                           // onscreen
                                                                                           // keyboard
        updateAdapter();

        setEditTextBackground(mPhoneNumber);
        setEditTextBackground(mCountryCode);

        Util.setBackgroundDrawable(
                btnNext,
                createStateListDrawable("button_signin.9.png", "button_signin_pressed.9.png",
                        "button_signin_disabled.9.png"));

    }

    /**
     * Recognises a country from both fields joined, and acts only when that text is exactly "+"
     * followed by the recognised area's prefix, that is when the digits so far form a whole call
     * code. If the library resolves an area with prefix "12", a country field of "+1" and a phone
     * field of "2" join to "+12" and match, while "+123" would not. A supported match replaces the
     * shown country; otherwise an error naming the country replaces the name and next is disabled.
     */
    private void evaluate() {
        String inputString = mPhoneNumber.getText().toString();
        Callee callee = new Callee(mCountryCode.getText() + inputString);
        Callee.Area area = callee.getArea();
        if (area != null) {
            if (("+" + area.prefix).equals(mCountryCode.getText() + inputString)) {
                CountryData selectedCountryInfo = CountryInfoUtil.getCountryInfo(area.alpha3);
                if (selectedCountryInfo != null) {
                    if (CountryInfoUtil.isCountryAvailable(availableCountriesList, area.alpha3)) {
                        displayCountryInfo(selectedCountryInfo);
                    } else {
                        mError = String.format(getString(R.string.supported_countries_error),
                                selectedCountryInfo.mCountryName);
                        mCountryName.setText(mError);
                        // Only displayCountryInfo turns next back on, so the button stays disabled
                        // until a supported country is displayed.
                        btnNext.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Shows name, call code and flag for a country and enables next; a country with no flag
     * drawable leaves the flag view unchanged.
     */
    private void displayCountryInfo(CountryData selectedCountry) {
        mCountryName.setText(selectedCountry.mCountryName);
        mCountryCode.setText(selectedCountry.mCountryCallCode);
        Drawable flagDrawable = getDrawableForFlag(selectedCountry.mCountryCode3Digit);
        if (flagDrawable != null) {
            mDialFlag.setVisibility(View.VISIBLE);
            mDialFlag.setImageDrawable(flagDrawable);
        }
        btnNext.setEnabled(true);
    }

    /**
     * Sets the initial values.
     */
    private void setInitialValues() {
        // set country label
        String countryLabel = mInitialScreen.getCountryLabel();
        // Theme labels replace the layout's hints and button text only when non-empty.
        if (!TextUtils.isEmpty(countryLabel))
            mCountryCode.setHint(countryLabel);

        // set phone number lebel
        String phoneNumberLabel = mInitialScreen.getPhoneNumebrLabel();
        if (TextUtils.isEmpty(phoneNumberLabel))
            phoneNumberLabel = mPhoneNumber.getHint().toString();
        // The phone hint, from the theme or else the layout, is wrapped in small tags so it
        // renders smaller than typed text.
        mPhoneNumber.setHint(Html.fromHtml("<small>" + phoneNumberLabel + "</small>"));

        // set next button
        String nextLabel = mInitialScreen.getNextLabel();
        if (!TextUtils.isEmpty(nextLabel))
            btnNext.setText(nextLabel);

        // setting colors based on theme setup
        View login_layout = findViewById(R.id.login_layout);
        setBackgroundDrawable(login_layout);
        setEditTextColors(mCountryCode);
        setEditTextColors(mTxtCountryLabel);
        setEditTextColors(mPhoneNumber);
        setEditTextColors(mCountryCode);
        setEditTextColors(mCountryName);
        setButtonTextColor(btnNext);

        // if the country code is set then the focus is given on phone number edit text
        if (!TextUtils.isEmpty(mCountryCode.getText().toString()))
            mPhoneNumber.requestFocus();

        // A non-empty first-screen URL reveals the web view and loads that page with JavaScript
        // on; setting a plain WebViewClient makes followed links load inside the view rather than
        // in another app.
        if (!TextUtils.isEmpty(mInitialScreen.getFirstScreenUrl())) {
            WebView webView = (WebView) findViewById(R.id.web_view);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(mInitialScreen.getFirstScreenUrl());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
        }
    }

    /**
     * Sets the country info.
     */
    private void setCountryInfo() {

        // get the supported countries for the phone verification
        availableCountriesList = CountryInfoUtil.fetchCountryData(mInitialScreen
                .getSupportedCountries());

        // The default country comes from the theme settings; when none is found the fields keep
        // their layout contents and next keeps its layout state.
        CountryData countryData = CountryInfoUtil.getDefaultCountryInfo(mInitialScreen);

        // set country based to default or if available from list
        if (countryData != null) {
            displayCountryInfo(countryData);
        }
    }

    /**
     * On submit phone number.
     */
    private void onSubmitPhoneNumber() {
        final String countryCode = mCountryCode.getText().toString();

        // An empty call code and an empty local part both show the same empty-code dialog and stop
        // there.
        if (TextUtils.isEmpty(countryCode)) {
            showDialog(DIALOG_EMPTY_CODE);
        }

        else {
            final String phoneNumber = mPhoneNumber.getText().toString();
            if (TextUtils.isEmpty(phoneNumber)) {
                showDialog(DIALOG_EMPTY_CODE);
            }

            else {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                // Submission goes ahead only with an active network in the connected state; the
                // progress dialog stays up until the callback below answers.
                if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                    mProgressBar.show();

                    PhoneNumberConfirmator confirmator = new PhoneNumberConfirmator();
                    Callee callee = new Callee(countryCode + phoneNumber);
                    // canonical() gives the joined number in the library's canonical form; a
                    // trailing asterisk there flags test provisioning and is cut off, so the
                    // service receives the number without it.
                    String finalNumber = callee.canonical();
                    final boolean testProvisioning = finalNumber
                            .endsWith("*");
                    if (testProvisioning)
                        finalNumber = finalNumber.substring(0, finalNumber.length() - 1);
                    final String canonicalPhoneNumber = finalNumber;
                    confirmator.confirmPhoneNumber(mInitialScreen, canonicalPhoneNumber,
                            new NumberConfirmCallback() {

                                @Override
                                public void onResponse(boolean confirmed, String errorMessage) {
                                    // Not confirmed, or confirmed with a non-empty error message,
                                    // counts as failure and shows the provisioning error dialog
                                    // with the service's message; only a clean confirmation moves
                                    // on with the stripped number and the test flag.
                                    if (!confirmed || !TextUtils.isEmpty(errorMessage)) {
                                        mTitle = AndroidUtil.getString(R.string.error);
                                        mError = errorMessage;
                                        showDialog(DIALOG_ERROR_PROVISIONING);
                                    } else
                                        moveToPasscodeVerification(canonicalPhoneNumber, testProvisioning);
                                    // The progress dialog is dismissed after either outcome.
                                    mProgressBar.dismiss();
                                }
                            });
                } else {
                    // The first dialog is used when there is no active network at all, the second
                    // when one exists but is not connected.
                    showDialog(info == null ? DIALOG_NETWORK_CONNECTION_FAILED : DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
                }
            }
        }
    }

    /**
     * Move to passcode verification.
     * 
     * @param phoneNumber
     *            the phone number
     * @param testProvisioning
     *            the test provisioning
     */
    public void moveToPasscodeVerification(String phoneNumber, boolean testProvisioning) {
        // The number and test flag travel as extras under the keys declared above; this screen is
        // not finished here, so it stays on the back stack.
        Intent passcodeIntent = new Intent(PhoneVerification.this, PasscodeVerification.class);
        passcodeIntent.putExtra(PHONE_NUMBER, phoneNumber);
        passcodeIntent.putExtra(TEST_PROVISIONING, testProvisioning);
        startActivity(passcodeIntent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    /**
     * On prepare dialog.
     * 
     * @param id
     *            the id
     * @param dialog
     *            the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The error dialog shows mError, so mError must be set before showDialog is called.
        if (id == DIALOG_ERROR_PROVISIONING && dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(mError);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        // Only the next button is handled; the keyboard is hidden before validation starts.
        if (v.getId() == R.id.btn_start) {

            // hide the virtual keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);

            onSubmitPhoneNumber();
        }
    }

    /**
     * Reformats the local part: the whole number and the call code alone are both rendered
     * human-readable, and the code's rendering is cut from the front of the whole. If the joined
     * number renders as "+12 345 678" and the code as "+12", the field becomes "345 678".
     */
    private void formatPhoneNumber(String s) {

        if (!mEditing) {
            try {
                // mEditing is set inside the try and cleared in finally, so the watcher ignores
                // the setText below and the flag is reset even if formatting throws.
                mEditing = true;
                String countryCode = mCountryCode.getText().toString();
                Callee calleeCode = new Callee(countryCode);
                Callee callee = new Callee(countryCode + s);
                String number = callee.humanReadable();
                number = number.substring(calleeCode.humanReadable().length()).trim();
                // The cursor keeps its place among the characters typed before it:
                // getFormattingOffset counts the characters formatting inserted before that point,
                // and when the text before the cursor cannot be matched in order the cursor goes
                // to the end.
                int lastSelection = mPhoneNumber.getSelectionStart();
                String beforeSelection = s.substring(0, lastSelection);
                int selectionOffset = getFormattingOffset(beforeSelection, number);
                mPhoneNumber.setText(number);
                if (selectionOffset != -1)
                    mPhoneNumber.setSelection(lastSelection + selectionOffset);
                else
                    mPhoneNumber.setSelection(mPhoneNumber.getText().length());

            } finally {

                mEditing = false;
            }
        }
    }

    private void displayPhoneNumber(String number) {
        Callee callee = new Callee(number);
        Callee.Area area = callee.getArea(); // null for a prefix that names no country
        CountryData data = area == null ? null : CountryInfoUtil.getCountryInfo(area.alpha3);
        // The number has to start with the country's call code, since exactly that many characters
        // are cut from its front; the flag is set only if none is shown yet.
        if (data != null && number != null) {
            // The call code is removed from the front.
            mPhoneNumber.setText(number.substring(data.mCountryCallCode.length(), number.length()));
            mCountryCode.setText(data.mCountryCallCode);
            mPhoneNumber.requestFocus();
            mCountryName.setText(data.mCountryName);
            if (mDialFlag.getDrawable() == null) {
                Drawable newDrawable = getDrawableForFlag(data.mCountryCode3Digit);
                if (newDrawable != null) {
                    mDialFlag.setImageDrawable(newDrawable);
                    mDialFlag.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Maps the last side-index y position to a letter group and scrolls the list to that group's
     * Section row. Each entry gets an equal slice of the index height: with a height of 520 px and
     * 26 entries a slice is 20 px, so y = 130 selects entry 6, the seventh letter. Positions past
     * the last entry do nothing, and the height is re-read on each call.
     */
    public void displayListItem() {

        if (sideIndex != null) {
            sideIndexHeight = sideIndex.getHeight();
            // compute number of pixels for every side index item
            double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

            // compute the item index for given event position belongs to
            int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
            if (itemPosition < alphabet.size()) {
                Object[] indexItem = alphabet.get(itemPosition);
                int subitemPosition = sections.get(indexItem[0]);

                countryListView.setSelection(subitemPosition);

            }
        }
    }

    /**
     * onScroll's distances are the previous position minus the current one, so subtracting them
     * moves the stored position with the finger; positions above or left of the index are ignored.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Falls back to the default country list when the check on the theme's list returns true. The
     * countries are then walked in their given order, opening a group whenever the first letter
     * changes and mapping names that start with a digit to "#". For "Albania", "Algeria",
     * "Belgium" the rows are Section A at 0, the two countries at 1 and 2, Section B at 3 and
     * Belgium at 4, and alphabet gets {"A", 0, 2} and {"B", 3, 4}. Letters group only when
     * consecutive, so the input has to be sorted by name.
     */
    private void updateAdapter() {
        CountryData[] countryData = CountryInfoUtil.fetchCountryData(mInitialScreen
                .getSupportedCountries());

        if (CountryInfoUtil.evlauateCountryData(countryData)) {

            countryData = CountryInfoUtil.loadDefaultCountryList();
        }

        // GestureDetector used for handling touch events
        mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());

        rows = new ArrayList<Row>();
        String tmpLetter = null;
        int tmpIndex = 0;
        Pattern numberPattern = Pattern.compile("[0-9]");

        for (CountryData tmpData : countryData) {
            String firstLetter = tmpData.mCountryName.substring(0, 1);

            if (numberPattern.matcher(firstLetter).matches()) {
                firstLetter = "#";
            }

            // if it is first letter, put new group into list (bottom letter of
            // group, position in list)
            if (tmpLetter == null || !firstLetter.equals(tmpLetter)) {
                // The first group has no predecessor, so a group is closed only from the second
                // letter on; tmpIndex then points just past its last row.
                if (tmpLetter != null) {
                    int end = rows.size() - 1;
                    Object[] indexItem = new Object[] { tmpLetter.toUpperCase(Locale.US),
                            tmpIndex, end };
                    alphabet.add(indexItem);
                    tmpIndex = end + 1;
                }
            }
            if (!firstLetter.equals(tmpLetter)) {
                rows.add(new Section(firstLetter));
                sections.put(firstLetter, tmpIndex);
            }

            // Each country's three-letter code is replaced by the one the library resolves from
            // its call code, and kept when none resolves; this changes the CountryData objects
            // themselves.
            Callee callee = new Callee(tmpData.mCountryCallCode);
            Callee.Area area = callee.getArea();
            String countryCode = (area != null) ? area.alpha3 : tmpData.mCountryCode3Digit;
            tmpData.mCountryCode3Digit = countryCode;
            rows.add(new Item(tmpData));

            tmpLetter = firstLetter;
        }

        // add the last one
        if (tmpLetter != null) {
            // The final group is closed here, since no later letter change does it.
            Object[] indexItem = new Object[] { tmpLetter.toUpperCase(Locale.US), tmpIndex,
                    rows.size() - 1 };
            alphabet.add(indexItem);
        }

    }

    /**
     * Items whose three-letter code is "?" get one looked up by country name; this runs each time
     * the picker opens, and rows.set stores the same object back.
     */
    private void reset3DigitCountryCodes() {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof Item) {
                Item countryInfo = (Item) rows.get(i);
                if (countryInfo.countryData.mCountryCode3Digit.equals("?")) {
                    countryInfo.countryData.mCountryCode3Digit = CountryInfoUtil
                            .get3DigitCountryCodeByCountryName(countryInfo.countryData.mCountryName);
                    rows.set(i, countryInfo);
                }
            }
        }
    }

    /**
     * A new list view and adapter are built from the shared rows on each opening, and updateList
     * runs before the dialog is shown.
     */
    private void createCountryListDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.list_alphabet, null);

        countryListView = (ListView) convertView.findViewById(R.id.countryList);
        countryListView.setFastScrollEnabled(true);

        sideIndex = (LinearLayout) convertView.findViewById(R.id.sideIndex);

        ad.setTitle(getString(R.string.csp_country_picker_title));
        reset3DigitCountryCodes();

        adapter = new CountryListAdapter(rows, this);
        countryListView.setAdapter(adapter);
        updateList();
        countryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ad.setView(convertView);

        final AlertDialog dialog = ad.show();

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int which,
                                    long id) {

                // View type 0 is cast to Item, so only country rows change the selection, while
                // tapping any row, section headers included, closes the dialog; evaluate then
                // rechecks the new call code against the typed digits.
                if (adapter.getItemViewType(which) == 0) {
                    Item item = (Item) adapter.getItem(which);
                    displayCountryInfo(item.countryData);
                    evaluate();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Draws the side letters, thinning them to about 20 px each: the allowed count is the height
     * divided by 20, and the letter count is halved until it fits. With a 400 px index and 26
     * letters the limit is 20, 26 halves to 13, delta is 26 / 13 = 2 and letters 1, 3, 5 and so on
     * are drawn. With a height of 0 the count halves down to 0, delta falls back to 1 and every
     * letter is drawn. Delta comes from integer division, so 27 letters and 13 slots also give 2.
     */
    public void updateList() {
        // Remove all the existing side index item
        if (sideIndex != null) {
            sideIndex.removeAllViews();
            indexListSize = alphabet.size();
            // With no groups the index stays empty and no touch listener is attached.
            if (indexListSize < 1) {
                return;
            }

            int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);

            int tmpIndexListSize = indexListSize;
            while (tmpIndexListSize > indexMaxSize) {
                tmpIndexListSize = tmpIndexListSize / 2;
            }
            double delta;

            if (tmpIndexListSize > 0) {
                delta = indexListSize / tmpIndexListSize;
            } else {
                delta = 1;
            }

            TextView tmpTV;

            double i = 1;
            while (i <= indexListSize) {
                String tmpLetter = alphabet.get((int) i - 1)[0].toString();
                tmpTV = new TextView(this);

                tmpTV.setText(tmpLetter);
                tmpTV.setGravity(Gravity.CENTER);
                tmpTV.setTextSize(15);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                tmpTV.setLayoutParams(params);
                sideIndex.addView(tmpTV);
                i = i + delta;
            }

            sideIndexHeight = sideIndex.getHeight();

            sideIndex.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // now you know coordinates of touch
                    sideIndexX = event.getX();
                    // A touch jumps straight to the letter under it; returning false leaves the
                    // event unconsumed.
                    sideIndexY = event.getY();

                    displayListItem();

                    return false;
                }
            });
        }
    }

    /**
     * Gets the drawable for flag.Look for the flags in assets
     * 
     * @param countryCode
     *            the country code
     * @return the drawable for flag
     */
    public static Drawable getDrawableForFlag(String countryCode) {
        // A code containing a pipe carries its own asset path after it, so "ABC|flags/abc.png"
        // loads "asset:flags/abc.png"; any other code is looked up among the bundled flag images.
        int separatorPos = countryCode.indexOf('|');
        Drawable flagDrawable = null;
        if (separatorPos != -1) {
            // If the code includes a pipe, the flag is loaded from the asset path after it
            String s = countryCode.substring(separatorPos + 1);
            flagDrawable = new URL("asset:" + s).asDrawable();
        }

        else {
            // this is for default flags and images

            flagDrawable = Assets.Images.Flags.get(countryCode).asDrawable();
        }

        return flagDrawable;
    }

    /**
     * Checks only the count characters from start, the range a text watcher reports as inserted or
     * replaced; Character.isDigit also accepts non-ASCII digits.
     */
    private boolean hasNonDigit(final CharSequence s, final int start, final int count) {
        for (int i = start; i < start + count; ++i) {
            final char c = s.charAt(i);
            if (!Character.isDigit(c))
                return true;
        }
        return false;
    }

    /**
     * Walks the formatted text while matching the original characters in order, counting each
     * formatted character that does not match as inserted. For original "1234" and formatted "123
     * 456", the space is the one unmatched character before "4" is found, so the offset is 1 and
     * the cursor moves one place right. It returns -1 when some original character is never
     * matched, as when formatting dropped or changed it.
     */
    private int getFormattingOffset(String original, String formatted) {
        int j = 0;
        int offset = 0;
        for (int i = 0; i < formatted.length() && j < original.length(); ++i) {
            if (original.charAt(j) == formatted.charAt(i))
                j++;
            else
                offset++;
        }
        if (j != original.length())
            offset = -1;
        return offset;
    }

}
