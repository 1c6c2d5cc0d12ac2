/*
 * Shows and saves the settings form for one SIP account, or for one child pane of it, built from a
 * plist and backed by the account XML in mAccountXml. loadForm picks the account and its template,
 * and builds the form. Widgets then read and write mAccountXml through loadFormValue and
 * saveFormValue. Child panes are started for a result and hand back the edited XML, which replaces
 * mAccountXml. A top-level save runs canonizing, optional external provisioning (which may finish
 * asynchronously through extProvRequestCallback), validation, transformation and storing. A child
 * pane returns its XML to the caller instead of storing it.
 */
package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.preferences.ui.RingtonesActivity;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.module.settings.ui.PushTestActivity;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AccountFormActivity extends PriorityListFormActivity {
  public static final String EDITACCOUNT = "editaccount";
  public static final String NEWACCOUNT = "newaccount";

  protected static final String DTMFVIEWCONTROLLER = "DtmfViewController";
  protected static final String COUPONVIEWCONTROLLER = "CouponViewController";
  protected static final String CODECVIEWCONTROLLER = "CodecViewController";
  protected static final String VIDEOCODECVIEWCONTROLLER = "VideoCodecViewController";
  protected static final String SRTPVIEWCONTROLLER = "SrtpViewController";
  protected static final String RINGTONES = "RingtonesActivity";
  protected static final String NUMBERREWRITTER = "numberRewriter";
  protected static final String TEMP_INCOMINGMODE = "temp_incomingMode";
  protected static final String INTENT_EXTRA_DTMF_MODE = "INTENT_EXTRA_DTMF_MODE";
  protected static final String SIPLOGTYPE = "SipLogActivity";

  public static final String PUSHTEST = "PushTestActivity";

  /**
   * Dialog ids used with showDialog; they must not clash with the literal ids 1 to 4, 12 and 13
   * that onCreateDialog also handles.
   */
  private static final int DIALOG_EXT_PROV_URL_START = 10;
  private static final int DIALOG_EXT_PROV_URL_RESULT = 11;

  /**
   * Child panes use the literal request code 1, so onActivityResult can tell the two kinds of
   * result apart.
   */
  protected static final int REQUEST_CODE_REWRITING = 2;

  protected String mPlistTag = null;
  /**
   * Null means the account has not been stored yet; doSaveAccount fills it with the id returned by
   * the store.
   */
  protected String mAccountId;
  /**
   * Working account XML that every form read and write goes through; for an existing account it
   * starts as the clone of the registered account.
   */
  protected Xml mAccountXml;
  protected String mLastValidationError;
  protected String mLastValidationTitle;
  protected String mLastExtProvUrlError;
  /**
   * True when started as a child pane; saving then returns the XML to the parent activity instead
   * of storing it.
   */
  protected boolean mSubactivity;
  protected WebServiceAgent mWebServiceAgent;
  /**
   * Message shown by dialog 13.
   */
  protected String mDialogError;

  protected static class WebServiceAgent extends Pointer {
  }

  /**
   * Maps the pane's controller name to the activity to start; a null or unknown name keeps
   * Settings.formActivity. The DTMF controller opens this same class as a child pane.
   */
  protected void addPSChildPaneSpecifierOnClickListener(View v, final String clazz, final String file, final String title) {
    v.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = Settings.formActivity;

        if (clazz != null) {
          if (clazz.equals(CODECVIEWCONTROLLER)) {
            activityClass = AudioCodecPriorityListFormActivity.class;
          } else if (clazz.equals(VIDEOCODECVIEWCONTROLLER)) {
            activityClass = VideoCodecPriorityListFormActivity.class;
          } else if (clazz.equals(DTMFVIEWCONTROLLER)) {
            activityClass = AccountFormActivity.class;
          } else if (clazz.equals(SRTPVIEWCONTROLLER)) {
            activityClass = AccountFormActivitySecure.class;
          } else if (clazz.equals(RINGTONES)) {
            activityClass = RingtonesActivity.class;
          }
        }

        // The intent is built at click time, so it carries mAccountXml with all changes made so
        // far, including results of earlier child panes.
        Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", file);
        intent.putExtra("INTENT_EXTRA_SUBACTIVITY", true);
        intent.putExtra("INTENT_EXTRA_ACCOUNT_DATA", mAccountXml.toString());
        intent.putExtra("INTENT_EXTRA_ID", mAccountId);
        intent.setClass(AccountFormActivity.this, activityClass);
        intent.putExtra("INTENT_EXTRA_TITLE", title);
        // Request code 1 makes onActivityResult replace the whole mAccountXml with the XML the
        // child returns.
        startActivityForResult(intent, 1);
      }
    });
  }

  /**
   * For an empty subtype no listener is set. For any subtype other than the three known ones, the
   * listener builds an intent but starts nothing.
   */
  protected void addPSCustomChildPaneSpecifierOnClickListener(View v, final String subtype) {
    if (!TextUtils.isEmpty(subtype)) {
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent();
          if (subtype.equals(NUMBERREWRITTER)) {
            intent.setClass(AccountFormActivity.this, RewritingActivity.class);
            Xml rewritingXml = mAccountXml.getChild("rewriting");
            // An account without a rewriting child still gets a valid starting element, from
            // Account.createEmptyChild.
            intent.putExtra("INTENT_EXTRA_REWRITING_DATA", rewritingXml == null ?
                Account.createEmptyChild("rewriting") : rewritingXml.toString());
            intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting));

            startActivityForResult(intent, REQUEST_CODE_REWRITING);
          } else if (subtype.equals(PUSHTEST)) {
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.push_test));
            intent.putExtra("INTENT_EXTRA_ID", mAccountXml.getAttribute("id"));
            intent.setClass(AccountFormActivity.this, PushTestActivity.class);
            startActivity(intent);
          } else if (subtype.equals(SIPLOGTYPE)) {
            intent.setClass(AccountFormActivity.this, SipLogActivity.class);
            startActivity(intent);
          }
        }
      });
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results and results without data leave mAccountXml unchanged.
    if (resultCode == RESULT_OK && data != null) {
      final Bundle extras = data.getExtras();
      switch (requestCode) {
        case 1:
          String childAccount = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
          if (childAccount != null) {
            // The child edited a full copy of the account, so the whole XML is swapped; a missing
            // extra keeps the current XML.
            mAccountXml = Xml.parse(childAccount);
          }
          break;
        case REQUEST_CODE_REWRITING:
          String childRewriting = extras.getString("INTENT_EXTRA_REWRITING_DATA");
          // Only the rewriting element is exchanged, through replaceChild; the rest of the account
          // stays as edited here.
          mAccountXml.replaceChild(Xml.parse(childRewriting));
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void saveAndClose() {
    // Widget values must be written into mAccountXml first, because both branches below read it.
    saveFormValues();
    if (mSubactivity) {
      Intent i = new Intent();
      String accountString = mAccountXml.toString();
      i.putExtra("INTENT_EXTRA_ACCOUNT_DATA", accountString);
      setResult(RESULT_OK, i);
      finish();
    } else {
      boolean success = processAndSave();
      // Stays open when validation fails, or when provisioning is still pending or could not
      // start; in the pending case extProvRequestCallback finishes later.
      if (!success) {
        return;
      }
    }
    finish();
  }

  @Override
  protected void closeWithoutSaving() {
    // An account that was never saved: ask for a new account again on resume.
    if (!mSubactivity && mAccountId == null && Settings.reCreateDeletedAccount) {
      MainTabActivity.showNewAccountDialogInOnResume = true;
    }

    finish();
  }

  protected String getAccountId() {
    // Assumes the intent has extras; loadForm calls this only after checking that they exist.
    return getIntent().getExtras().getString("INTENT_EXTRA_ID");
  }

  @Override
  protected FormElement loadForm() {
    // Unknown in this class.
    mOkCancel = false;
    FormElement form = null;
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      mPlistTag = extras.getString("INTENT_EXTRA_PLIST_TAG");
      mAccountId = getAccountId();
      String templateString = extras.getString("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA");
      mSubactivity = extras.getBoolean("INTENT_EXTRA_SUBACTIVITY", false);
      String accountString = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
      if (mSubactivity) {
        // A child pane works on the XML the parent passed and loads its plist from the assets path
        // plists/ plus the given name.
        mAccountXml = Xml.parse(accountString);
        final Xml plist = new URL("find-first:file.data:asset?plists/" + extras
                .getString("INTENT_EXTRA_PLIST_ASSETS")).asXml();
        if (plist != null) {
          form = Tree2FormElement.convertPlist(plist);
        }
      } else {
        boolean specifictemplate = false;
        if (mAccountId != null) {
          // A stale id is treated as a new account. For example, an id that the registration no
          // longer finds sets mAccountId to null, so the default new account is built below.
          Xml accountTmp = Instance.Registration.findAccount(mAccountId);
          if (accountTmp == null) {
            mAccountId = null;
          } else {
            mAccountXml = accountTmp.clone();
          }
        }
        // Template choice, first that applies: the template passed in the intent, then the
        // account-specific one (existing accounts only), then the default template.
        if (templateString != null) {
          mAccountTemplate = SoftphoneApplication.sAppContext.templateFromString(templateString);
        }
        if (mAccountTemplate == null && mAccountId != null) {
          mAccountTemplate = SoftphoneApplication.sAppContext.getAccountSpecificTemplate(mAccountXml);
          if (mAccountTemplate != null) {
            specifictemplate = true;
          }
        }
        if (mAccountTemplate == null) {
          mAccountTemplate = SoftphoneApplication.sAppContext.getDefaultAccountTemplate();
        }
        if (mAccountId == null) {
          mAccountXml = SoftphoneApplication.sAppContext.newAccountDefault();
          if (templateString != null) {
            // A new account made from a passed template stores that template's source in its
            // template child.
            mAccountXml.replaceChild("template", mAccountTemplate.base64EncodedTemplateSource());
          }
        }

        mAccountXml = SoftphoneApplication.sAppContext.transformAccountBeforeEdit(mAccountXml);

        // New and imported accounts get the template applied; the import attribute is removed on a
        // successful save, so later edits skip this.
        if (mAccountId == null || mAccountXml.hasAttribute("import", "1")) {
          mAccountTemplate.applyTemplate(mAccountXml);
        }

        final Xml plist = mAccountTemplate.getPlistWithTag(mPlistTag);
        if (plist != null) {
          form = Tree2FormElement.convertPlist(plist);
        } else if (specifictemplate) {
          final Xml defaultPlist = SoftphoneApplication.sAppContext.getDefaultAccountTemplate().getPlistWithTag(mPlistTag);
          if (defaultPlist != null) {
            form = Tree2FormElement.convertPlist(defaultPlist);
          }
        }
      }
    }
    return form;
  }

  protected void extProvRequestCallback(String error, Xml account) {
    // Called with either an error or the provisioned account; the progress started in
    // doProvisioning is hidden in both cases.
    setProgressVisibility(false);
    if (error == null) {
      mAccountXml = account.clone();
      // Widgets are refreshed from the provisioned XML before validation. Saving goes on without
      // running provisioning again, and the activity finishes only when the save succeeds.
      reloadValues();
      if (validateAndSaveAfterProvisioning()) {
        finish();
      }
    } else {
      mLastExtProvUrlError = error;
      if (!isFinishing()) {
        // Removing first forces onCreateDialog to rebuild the dialog, so it shows the current
        // mLastExtProvUrlError rather than a cached message.
        removeDialog(DIALOG_EXT_PROV_URL_RESULT);
        showDialog(DIALOG_EXT_PROV_URL_RESULT);
      }
    }
  }

  /**
   * Canonizes the values of mAccountXml prior to saving.
   */
  protected boolean preSaveAccount() {
    // Always returns true here, so processAndSave goes on to provisioning.
    mAccountTemplate.canonizeValues(mAccountXml);
    return true;
  }

  /**
   * Perform provisioning if necessary.
   * @return If true we can proceed to saving the account without further operation. If false, provisioning
   * is either pending asynchronously or could not be started.
   */
  protected boolean doProvisioning() {
    boolean readyToProcess = true;
    // Accounts that need no external provisioning go straight to validation.
    if (needsExternalProvisioning(mAccountXml)) {
      if (extProvRequest(mAccountXml)) {
        setProgressVisibility(true);
        readyToProcess = false;
      } else {
        if (!isFinishing()) {
          // The request could not be started: a network error dialog is shown and nothing is
          // saved.
          removeDialog(DIALOG_EXT_PROV_URL_START);
          showDialog(DIALOG_EXT_PROV_URL_START);
        }
        readyToProcess = false;
      }
    }
    return readyToProcess;
  }

  /**
   * Validates the account against the template.
   * @return True if validation passes.
   */
  protected boolean doValidateAccount() {
    boolean accountValid = true;
    String validateKey;
    // validate returns null on success or a message key. The key becomes a lookup: spaces become
    // underscores, dots are removed, and the text is lower-cased. For example, "Invalid User.Name"
    // becomes "localized:invalid_username". checkAccountForTitle changes mAccountXml itself before
    // validation.
    if ((validateKey = mAccountTemplate.validate(checkAccountForTitle(mAccountXml))) != null) {
      // Title and text are also kept for dialog 2, though only the toast is shown here.
      mLastValidationTitle = getResources().getString(R.string.validation_error);
      mLastValidationError = Translator.translate("localized:" + validateKey.replace(' ', '_').replace(".", "").toLowerCase());
      Toast.makeText(this, mLastValidationError, Toast.LENGTH_LONG).show();
      accountValid = false;
    }
    return accountValid;
  }

  /**
   * Fills an empty title with the username in the given XML and returns the same object. For
   * example, title "" and username "1001" give title "1001".
   */
  private Xml checkAccountForTitle(Xml xml) {
    String title = xml.getChildValue("title");
    if (TextUtils.isEmpty(title)) {
      String username = xml.getChildValue("username");
      xml.setChildValue("title", username);
    }
    return xml;
  }

  /**
   * Saves the account and remembers its id.
   */
  protected void doSaveAccount() {
    // Keeping the returned id turns a new account into a stored one, so later menu actions and
    // deletion refer to it.
    mAccountId = Util.saveAccount(mAccountXml);
  }

  protected boolean processAndSave() {
    // Evaluation short-circuits: provisioning starts only if pre-save passes, and validation runs
    // only if provisioning is not pending. False means nothing has been stored yet.
    return preSaveAccount() && doProvisioning() ? validateAndSaveAfterProvisioning() : false;
  }

  /**
   * To be called either directly from the processAndSave(), or from an asynchronous callback after the account is provisioned.
   * @return True if validation passes and account is saved.
   */
  protected boolean validateAndSaveAfterProvisioning() {
    boolean accountSaved = true;
    if (!doValidateAccount()) {
      // Marks empty required text fields so the user sees what failed.
      showHighlight();
      accountSaved = false;
    } else {
      // Counterpart of transformAccountBeforeEdit in loadForm; the import attribute is dropped so
      // the template is not applied again on the next edit.
      mAccountXml = SoftphoneApplication.sAppContext.transformAccountAfterEdit(mAccountXml);
      mAccountXml.removeAttribute("import");
      doSaveAccount();
    }
    return accountSaved;
  }

  public void showHighlight() {
    // Only empty text fields are marked, and only for the keys title, username, password and host;
    // other empty fields get no error.
    for (PlistSettingsActivity.ElementRecord elementRecord : mElements) {
      if ((elementRecord.mValueElement instanceof FormEditText)
          && (elementRecord.mValueElement.getValue().equalsIgnoreCase(""))) {
        FormEditText formEditText = (FormEditText) elementRecord.mValueElement;
        String key = elementRecord.mValueElement.getKey();
        if (key.equalsIgnoreCase("title")) {
          formEditText.setError(getString(R.string.invalid_title));
        }
        if (key.equalsIgnoreCase("username")) {
          formEditText.setError(getString(R.string.invalid_username));
        }
        if (key.equalsIgnoreCase("password")) {
          formEditText.setError(getString(R.string.invalid_password));
        }
        if (key.equalsIgnoreCase("host")) {
          formEditText.setError(getString(R.string.invalid_domain));
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    final Dialog dialog;
    switch (id) {
      // Delete confirmation: OK deletes the account by mAccountId and closes, and finish then
      // picks a new default account.
      case 1:
        dialog = Util.createAlertDialog(this, R.string.delete_account_short, R.string
            .delete_account, R.string.cancel, null, R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            deleteAccount();
            finish();
          }
        });
        break;
      case 2:
        // Dialogs built from fields (2, 11, 13) show the field's text at creation, which is why
        // callers remove the dialog before showing it.
        dialog = Util.createAlertDialog(this, mLastValidationTitle, mLastValidationError, null, null, R.string.ok, null);
        break;
      case 3:
        dialog = Util.createAlertDialog(this, R.string.security_warning, R.string.sdes_warning, null, null, R.string.ok, null);
        break;
      case 4:
        dialog = Util.createAlertDialog(this, R.string.security_error, R.string.sdes_error, null, null, getString(R.string.ok), null);
        break;
      case DIALOG_EXT_PROV_URL_START:
        dialog = Util.createAlertDialog(this, R.string.error, R.string.network_communication_error,
            null, null, R.string.ok, null);
        break;
      case DIALOG_EXT_PROV_URL_RESULT:
        dialog = Util.createAlertDialog(this, R.string.error, mLastExtProvUrlError,
            null, null, R.string.ok, null);
        break;
      case 12:
        dialog = Util.createAlertDialog(this, R.string.error, R.string.network_communication_error, null, null, R.string.ok, null);
        break;
      case 13:
        dialog = Util.createAlertDialog(this, R.string.error, mDialogError, null, null, R.string.ok, null);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean ret;
    final Bundle extras = getIntent().getExtras();
    // Only stored top-level accounts get a menu; new accounts and child panes use the parent menu.
    if (mAccountId != null && extras != null && !mSubactivity) {
      int menuid = R.menu.account_menu;
      // When maxAccounts is not 1, the menu follows the disabled attribute: account_menu_disabled
      // when it is "1", account_menu_enabled otherwise.
      if (SoftphoneApplication.sAppContext.maxAccounts.get() != 1) {
        if (!mAccountXml.hasAttribute("disabled", "1")) {
          menuid = R.menu.account_menu_enabled;
        } else {
          menuid = R.menu.account_menu_disabled;
        }
      }
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(menuid, menu);
      ret = true;
    } else {
      ret = super.onCreateOptionsMenu(menu);
    }
    return ret;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    final int id = item.getItemId();
    if (id == R.id.menu_account_delete) {
      removeDialog(1);
      showDialog(1);
    } else if (id == R.id.menu_account_enable) {
      // Only the attribute change and what mAccountXml already holds are saved; saveFormValues is
      // not called first. The activity closes only when the save completes.
      mAccountXml.setAttribute("disabled", "0");
      if (processAndSave()) {
        finish();
      }
    } else if (id == R.id.menu_account_disable) {
      mAccountXml.setAttribute("disabled", "1");
      if (processAndSave()) {
        finish();
      }
    } else {
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  @Override
  public void onBackPressed() {
    // A new account with an empty username is dropped on back, unless back is set to be ignored in
    // forms; every other back press acts as save.
    if (!Settings.ignoreBackKeyInForm && mAccountId == null && isUsernameEmpty()) {
      // If no account ID is set and username is empty, close without saving
      if (Settings.reCreateDeletedAccount) {
        MainTabActivity.showNewAccountDialogInOnResume = true;
      }
      finish();
    } else {
      saveAndClose();
    }
  }

  protected boolean isUsernameEmpty() {
    // The first element keyed "username" decides. With no such element, or no elements at all, the
    // result is false, so back will save.
    if (null != mElements) {
      for (PlistSettingsActivity.ElementRecord rec : mElements) {
        if (null != rec.mValueElement) {
          final String tag = rec.mValueElement.getKey();
          if (tag != null && tag.equals("username")) {
            final String username = rec.mValueElement.getValue();
            return Settings.accountManagement.isUsernameEmpty(username);
          }
        }
      }
    }
    return false;
  }

  public boolean isWebCallbackPossible() {
    return Instance.Registration.isWebCallbackPossible(mAccountXml);
  }

  /**
   * Implemented in native code; doProvisioning treats true as a need to provision before saving.
   */
  protected native boolean needsExternalProvisioning(Xml xml);

  /**
   * doProvisioning treats true as a started request whose result arrives later.
   */
  protected native boolean extProvRequest(Xml account);

  protected void deleteAccount() {
    // Deletes by mAccountId, so this only makes sense for an account that has been stored.
    Util.deleteAccount(mAccountId);
  }

  @Override
  protected void saveFormValue(String key, String value, ModificationProps priority) {
    // TEMP_INCOMINGMODE is a form-only key expanded into the account's incoming-call settings. The
    // traffic logging key also sets the app-wide flag, with "1" meaning on. Every key, these two
    // included, is then passed to updateAccountWithPriority.
    if (key.equals(TEMP_INCOMINGMODE)) {
      Instance.Registration.setupIncomingCallsFromSingleValue(value, mAccountXml, priority);
    } else if (key.equals(SoftphoneApplication.sAppContext.trafficLogging.name)) {
      SoftphoneApplication.sAppContext.trafficLogging.set(value.equals("1"));
    }
    Instance.Registration.updateAccountWithPriority(mAccountXml, key, value, priority);
  }

  @Override
  protected String loadFormValue(String key) {
    String value;
    if (key.equals(TEMP_INCOMINGMODE)) {
      value = Instance.Registration.getIncomingCallsSingleValue(mAccountXml, new ModificationProps());
    } else {
      value = mAccountXml.getChildValue(key);
      // An empty codec order falls back to the full codec list, so the priority list never starts
      // empty.
      if ((key.equals("codecOrder") || key.equals("codecOrder3G")) && value.length() == 0) {
        value = SoftphoneApplication.sAppContext.allCodecs.get();
      }
    }
    return value;
  }

  @Override
  public void finish() {
    super.finish();

    // Set a new default account, chosen from enabled accounts.
    // Useful when deleting an account so there is always a default account.
    String defaultAccountId = Instance.Registration.getDefaultAccount();
    // Runs on every close, child panes included. If the default id is empty or no longer found,
    // for example just after deletion, the first enabled account becomes the default. With no
    // enabled accounts the default is left as it is.
    if (TextUtils.isEmpty(defaultAccountId) || (Instance.Registration
            .findAccount(defaultAccountId) == null)) {
      int[] accountHandles = Instance.Registration.getEnabledAccounts();
      if (accountHandles.length > 0) {
        String accountId = Instance.Registration.getAccountId(accountHandles[0]);
        Instance.Registration.setDefaultAccount(accountId);
      }
    }
  }

  public String getName() {
    return "Account";
  }

  @Override
  protected void openWebPage(String url, boolean cleanSession) {
    // Account values are substituted into the URL before the page opens.
    url = AppContext.replaceUrlParameters(url, mAccountXml);
    super.openWebPage(url, cleanSession);
  }

  protected boolean shouldBeElementEnabled(FormElement element) {
    // An element is editable only if the base class allows it and the form's priority is at least
    // the priority already stored for its key, as compared by ge.
    if (!super.shouldBeElementEnabled(element)) {
      return false;
    }
    final String key = element.getString("Key");
    final ModificationProps pf = getFormPriority(element);
    ModificationProps pa;
    if (TEMP_INCOMINGMODE.equals(key)) {
      pa = new ModificationProps();
      // For the synthetic incoming-mode key, the priority comes back through the pa argument; the
      // returned value is ignored.
      Instance.Registration.getIncomingCallsSingleValue(mAccountXml, pa);
    } else {
      pa = Instance.Registration.priorityForKey(mAccountXml, key);
    }
    return pf.ge(pa);
  }

  protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement element) {
    final String node = element.getString("Node");
    if (node != null) {
      // Builds choices from the account child named by Node. Children named title and value add to
      // separate lists, a neitherTitleNorValue child adds one of each, and other children are
      // skipped. For example, title "A" then value "a" gives [["a"], ["A"]], values first. Without
      // Node or that child, the base class decides.
      final Xml vat = mAccountXml.getChild(node);
      if (vat != null) {
        final List<String> ts = new ArrayList<String>();
        final List<String> es = new ArrayList<String>();
        final Xml[] children = vat.getChildren();
        for (Xml t : children) {
          if (t.getName().equals("title")) {
            ts.add(t.getValue());
          } else if (t.getName().equals("value")) {
            es.add(t.getValue());
          } else if (t.getName().equals("neitherTitleNorValue")) {
            ts.add(t.getChildValue("title"));
            es.add(t.getChildValue("value"));
          }
        }
        final List<String[]> ret = new ArrayList<String[]>();
        ret.add(es.toArray(new String[es.size()]));
        ret.add(ts.toArray(new String[ts.size()]));
        return ret;
      }
    }
    return super.getPSMultiValueFieldSpecifierElementValuesAndTitles(element);
  }

  public boolean isPushEnabled() {
    ModificationProps priority = new ModificationProps();
    String value = Instance.Registration.getIncomingCallsSingleValue(mAccountXml, priority);

    // "auto" defers to the app-wide incoming calls mode, so push counts as enabled when that mode
    // is "push".
    return value.equals("push")
            || (value.equals("auto") && SoftphoneApplication.sAppContext.incomingCallsMode.get().equals("push"));
  }

  @Override
  protected void onButtonClicked(FormButton button) {
    String tag = button.getTag();

    // A button tagged "delete" opens the same confirmation dialog as the menu item.
    if (tag != null && tag.equals("delete")) {
      removeDialog(1);
      showDialog(1);
    } else {
      super.onButtonClicked(button);
    }
  }
}
