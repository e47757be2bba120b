/*
 * Collects server address, port, username and password, logs in through the messenger service, and
 * finishes with result 1 on success or 3 when the user backs out or declines the license. onCreate
 * picks a layout by screen size, binds the fields, fills them from saved state or the last login
 * account, and attaches watchers. The watchers keep the login button enabled only while the
 * service is bound and all four fields are non-empty. Once the service is ready, the license may
 * be shown and any held session overwrites the fields. A login shows a connecting dialog;
 * LoginCallback dismisses it and then either finishes or shows an error. An untrusted-certificate
 * dialog lets the user accept the certificate and retry.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norberen.messenger.android.database.AccountInfo;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.preferences.MessengerPreferences;
import com.norberen.messenger.android.util.ViewUtils;
import com.novell.chat.CertificateChainException;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 *  Responsible for handling user login activities.
 *  
 */
public class LoginActivity extends MessengerAbsActivity implements
    DialogActionListener, LicenseDialogFragment.AcceptListener {
  private EditText usernameField;
  private EditText passwordField;
  private EditText addressField;
  private EditText portField;
  private Button loginButton;
  private CheckBox savePasswordCheckBox;
  /**
   * Sent as the dn argument of login. It is restored from saved state or the last account, and
   * emptied whenever the username or address text is about to change.
   */
  private String dnKey = "";
  
  private int getPort() {
    // Empty or non-numeric text makes parseInt throw NumberFormatException. Values from 1 to 65534
    // pass; 0 or 65535, for example, throw IllegalArgumentException. attemptLogin catches either
    // one.
    int port = Integer.parseInt(ViewUtils.getTextOrEmpty(portField));
    if (port > 0 && port < 65535) {
      return port;
    }
    throw new IllegalArgumentException("Bad port value specified");
  }

  private boolean isConnectingDialogShowing() {
    ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
        .findFragmentByTag("CONNECTING_DF");
    // A dialog that is already being removed counts as not showing.
    return !((dialog == null) || dialog.isRemoving());
  }
  
  protected void clearDnKey() {
      dnKey = "";
  }

  protected void updateLoginButton() {
      if (!(isServiceBound())
          || (usernameField.length() == 0) || (passwordField.length() == 0)
          || (addressField.length() == 0) || (portField.length() == 0)) {
        loginButton.setEnabled(false);
      } else {
        loginButton.setEnabled(true);
      }
  }

  protected void showConnectingDialog() {
      ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
          .findFragmentByTag("CONNECTING_DF");
      // Looking up the tag first means no second connecting dialog stacks on top of one already
      // shown, including one restored after recreation.
      if (dialog == null) {
          dialog = ProgressDialogFragment.newInstance(-1, -1,
                  getResources().getString(R.string.connecting));
      dialog.show(getSupportFragmentManager(), "CONNECTING_DF");
    }
  }

  public void finishWithExitResult() {
    setResult(3);
    finish();
  }

 public void resetLogin(){
	// Ends the same way as a successful login: the dialog is dropped and the activity finishes
	// with result 1.
	dismissConnectingDialog();
	loginButton.setEnabled(true);

	setResult(1);
	finish();
 }
 
 protected void refreshFromAccount(){
    populateFromAccount();
  }
 
  @Override
  public void onStatusTick(long contactId) {
  }

  @Override
  public void onAccept() {
    // Runs when the license is accepted. A leftover connecting dialog is dropped if no login is
    // running. A connected session finishes with result 1, and a reconnect or login in progress
    // brings the dialog back; otherwise the form stays open.
    if (isConnectingDialogShowing() && !getMessengerService().isLoggingIn())
      dismissConnectingDialog();
    if (getMessengerService().getSession() != null
        && getMessengerService().isConnected()) {
      setResult(1);
      finish();
    } else if (getMessengerService().isReconnecting()
        || getMessengerService().isLoggingIn()) {
      showConnectingDialog();
    }
  }

  @Override
  public void onDecline() {
    finishWithExitResult();
  }

  private void dismissConnectingDialog() {
    ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
        .findFragmentByTag("CONNECTING_DF");
    if (dialog != null && !dialog.isRemoving()) {
      // This may run from asynchronous callbacks after state is saved. The state-loss variant
      // avoids the IllegalStateException that dismiss would throw then.
      dialog.dismissAllowingStateLoss();
    }
  }
  
  @Override
  public void onPositiveClick(DialogFragment dialog, int id) {
    switch (id) {
    // Id 6 is the error dialog from showErrorDialog, whose OK needs no action. Id 7 is the
    // untrusted-certificate dialog.
    case 6: {
      break;
    }
    case 7: {
      dialog.dismiss();
      // The certificate that showUntrustedCertificate put in the arguments is added to the
      // service. The retry then reuses the current fields and dnKey.
      X509Certificate certificate = (X509Certificate) dialog.getArguments()
              .getSerializable("certificate");
      getMessengerService().addCertificate(certificate);
      attemptLogin();
      break;
    }
    default:
      super.onPositiveClick(dialog, id);
    }
  }

  @Override
  public void onNegativeClick(DialogFragment dialog, int id) {
    switch (id) {
    case 5: {
      // For dialog 5, the service is asked to abort the connect, and the button is then re-checked
      // against the fields.
      getMessengerService().cancelConnect();
      dialog.dismiss();
      updateLoginButton();
      break;
    }
    case 7: {
      // Declining the certificate also drops the connecting dialog, since no retry follows.
      dismissConnectingDialog();
      dialog.dismiss();
      updateLoginButton();
      break;
    }
    default:
      super.onNegativeClick(dialog, id);
    }
  }
  
  public void showUntrustedCertificate(CertificateChainException cce,
          String host) {
          ActionDialogFragment f = ActionDialogFragment.newInstance(-1,
                 7, -1,
                 R.string.untrusted_certificate, getString(
                 R.string.untrusted_certificate_message, host),
                 R.string.continue_label, R.string.cancel);
                 // Only the first certificate of the chain is stored. Keeping it in the arguments
                 // lets onPositiveClick read it back, even after the dialog is recreated.
                 f.getArguments().putSerializable("certificate",
                 cce.getCertificateChain()[0]);
      f.show(getSupportFragmentManager(), "ERROR_DF");
 }
  
  private void attemptLogin() {
    final String username;
    final String password;
    final String address;
    final int port;
    final boolean savePassword;

    // Any exception while reading the fields or calling login, most often from getPort, goes to
    // showLoginError with status -1. That falls through to the generic login-failed message.
    try {
      username = ViewUtils.getTextOrEmpty(usernameField);
      password = ViewUtils.getTextOrEmpty(passwordField);
      address = ViewUtils.getTextOrEmpty(addressField);
      port = getPort();
      savePassword = savePasswordCheckBox.isChecked();
      login(username, password, dnKey, address, port,
              savePassword ? 1 : 0);
    } catch (Exception e) {
      showLoginError(-1, e);
    }
  }

  protected void login(String username, String password, String dn,
          String address, int port, int savePassword) {
    // Without the service nothing happens: the button stays enabled and no dialog appears.
    if (getMessengerService() == null) {
      Log.d("LoginDialogFragment", "NMService was null cannot perform login");
      return;
    }
    // The button is disabled and the dialog shown before the call, so a second tap cannot start
    // another login. LoginCallback undoes both.
    loginButton.setEnabled(false);
    showConnectingDialog();
    getMessengerService().loginWithCredentials(username, password, dn, address, port, savePassword,
            new LoginCallback(getCallbackHandler()));
  }

  /**
   * Static, so it holds no activity. It looks the activity up through the handler fragment when
   * the result arrives.
   */
  private static class LoginCallback extends FragmentCallback<Integer> {

    public LoginCallback(RetainedFragment retainedFragment) {
      super(retainedFragment);
    }

    @Override
    public void onError(int statusCode, Throwable error) {
      LoginActivity loginActivity = (LoginActivity) getFragment().getActivity();
      // The result is dropped if the activity is gone or dialogs cannot be shown right now.
      if (loginActivity == null || !loginActivity.isSafeToShowDialogs()) return;
      loginActivity.showLoginError(statusCode, error);
      loginActivity.updateLoginButton();
      loginActivity.dismissConnectingDialog();
    }

    @Override
    public void onSuccess(Integer responseObject) {
      LoginActivity loginActivity = (LoginActivity) getFragment().getActivity();

      if (loginActivity == null || !loginActivity.isSafeToShowDialogs()) return;
      // Cleanup
      if (loginActivity.getMessengerService() != null) {
        loginActivity.getMessengerService().cancelReconnect();
        // The status at sign-in, as a reconnect applies it.
        loginActivity.getMessengerService().applySettings();
      }
      // A successful login lifts a passcode lockout by clearing both the stored passcode and the
      // lockout flag.
      if (MessengerPreferences.isPasscodeLockedOut(loginActivity)) {
        MessengerPreferences.clearPasscode(loginActivity.getApplication());
        MessengerPreferences.setPasscodeLockedOut(loginActivity.getApplication(), false);
      }
      loginActivity.updateLoginButton();
      loginActivity.dismissConnectingDialog();
      loginActivity.setResult(1);
      loginActivity.finish();
    }
  }
  
  void showLoginError(int statusCode, Throwable error) {
    // Checked in order: a CertificateChainException cause first, then SSLException, then the
    // status code. For example, status 53577 with any other error shows invalid_credentials, and
    // -1 falls through to login_failed.
    if (error != null && error.getCause() instanceof CertificateChainException) {
      // The host shown in the dialog is whatever the address field holds now.
      showUntrustedCertificate(((CertificateChainException) error.getCause()), getAddress());
    }
    else if (error != null && error instanceof SSLException) {
        showErrorDialog(R.string.error, getString(R.string.errorMsgSSLException));
      } else {
      String errorMsg = getString(R.string.login_failed);
      switch (statusCode) {
        case 53551:
        case 53577: {
          errorMsg = getString(R.string.invalid_credentials);
          break;
        }
        // For mobile login access check
        case 53602: {
          errorMsg = getString(R.string.modbile_access_disabled);
          break;
        }
        case 53598: {           
          errorMsg = getString(R.string.server_incompatible);           
          break;
        }
      }
      showErrorDialog(R.string.error, errorMsg);
    }

  }

  private String getAddress() {
        return ViewUtils.getTextOrEmpty(addressField);
  }

  private boolean populateFromAccount() {
      // The form is overwritten with each non-empty value the held session has. Under a locked
      // session, each field that got a value is disabled. Returns false only when there is no
      // session, and then all four fields are enabled. For example, a locked session with a server
      // and user but no port or password leaves port and password editable.
      boolean populated = true;
      if (SessionHolder.getInstance().getSession() != null) {
          boolean addressFilled = false, portFilled = false, usernameFilled = false, passwordFilled = false;
          String address = SessionHolder.getInstance().getSession().getServer();
          if (!TextUtils.isEmpty(address)) {
            addressFilled = true;
            addressField.setText(address);
          }
          String port = SessionHolder.getInstance().getSession().getPort();
          if (!TextUtils.isEmpty(port)) {
            portFilled = true;
            portField.setText(port);
          }
          String username = SessionHolder.getInstance().getSession().getUserName();
          if (!TextUtils.isEmpty(username)) {
            usernameFilled = true;
            String typedUsername = usernameField.getText().toString();
            // If the user typed a different username, the typed password is cleared before the
            // session's username replaces it, so it is not kept with another account.
            if (!TextUtils.isEmpty(typedUsername) &&
                !username.contentEquals(typedUsername)) {
              passwordField.setText("");
            } 
            usernameField.setText(username);
          }
          String password = SessionHolder.getInstance().getSession().decryptPassword();
          if (!TextUtils.isEmpty(password)) {
            passwordFilled = true;
            passwordField.setText(password);
          }

          // if these are all set and locked, really nothing to enter
          boolean sessionLocked = SessionHolder.getInstance().getSession().isLocked();
          addressField.setEnabled((!addressFilled) || !sessionLocked);
          portField.setEnabled((!portFilled) || !sessionLocked);
          usernameField.setEnabled((!usernameFilled) || !sessionLocked);
          passwordField.setEnabled((!passwordFilled) || !sessionLocked);

          // we can also disable the save password if in locked mode
          if (passwordFilled && sessionLocked) {
              savePasswordCheckBox.setChecked(false);
              savePasswordCheckBox.setVisibility(View.GONE);
          }

      } else {
        usernameField.setEnabled(true);
        addressField.setEnabled(true);
        passwordField.setEnabled(true);
        portField.setEnabled(true);
        populated = false;
      }
    return populated;
  }
  
  private void showErrorDialog(int titleResId, String message) {
    // Dialog id 6 sends its OK to onPositiveClick, which does nothing for it.
    ActionDialogFragment errorDialog = ActionDialogFragment.newInstance(-1,
        6, -1, titleResId, message, R.string.ok, -1);
    errorDialog.show(getSupportFragmentManager(), "ERROR_DF");
  }

  @Override
  protected void onServiceReady() {
      // updateLoginButton runs again here because the bound-service check may pass only now.
      super.onServiceReady();
      LicenseDialogFragment.showLicenseIfNeeded(this);
      populateFromAccount();
      updateLoginButton();
  }

  @Override
  public void onBackPressed() {
    // Back finishes with result 3, the same as declining the license.
    finishWithExitResult();
  }
  

  private void showBumpedMessage() {
    Intent intent = getIntent();
    if (intent != null && intent.getBooleanExtra("bumped", false)) {
      showErrorDialog(R.string.disconnected, getString(R.string.bumped));
      // The extra is removed after the dialog is shown, so a later check of the same intent does
      // not show it again.
      intent.removeExtra("bumped");
    }
  }

  /**
   * Uses the wide layout when the screen is at least 533dp in both directions,
   * otherwise the phone layout.
   */
  private void selectLayout() {
    // Pixels divided by density give dp. For example, 1080x1920 px at density 3 is 360x640 dp,
    // which picks the phone layout.
    int horizontalDp = (int) (getResources().getDisplayMetrics().widthPixels / getResources()
        .getDisplayMetrics().density);
    int verticalDp = (int) (getResources().getDisplayMetrics().heightPixels / getResources()
        .getDisplayMetrics().density);

    if (horizontalDp >= 533 && verticalDp >= 533) {
      setContentView(R.layout.login_wide);
    } else {
      setContentView(R.layout.login_phone);
    }

  }

  private void bindViews() {

    usernameField = (EditText) findViewById(R.id.loginName);
    passwordField = (EditText) findViewById(R.id.password);
    addressField = (EditText) findViewById(R.id.address);
    portField = (EditText) findViewById(R.id.port);
    savePasswordCheckBox = (CheckBox) findViewById(R.id.savePasswordCB);
    loginButton = (Button) findViewById(R.id.loginButton);
   }

  private void setupLoginWatchers() {
    loginButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        attemptLogin();
      }
    });
    // Sets the initial enabled state; after this, the shared watcher re-checks the button after
    // every edit to any of the four fields.
    updateLoginButton();

    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateLoginButton();
      }
    };
    usernameField.addTextChangedListener(textWatcher);
    passwordField.addTextChangedListener(textWatcher);
    addressField.addTextChangedListener(textWatcher);
    portField.addTextChangedListener(textWatcher);
  }

  private void setupPasswordWatcher() {
      TextWatcher userPassWatch = new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              // Only the username and address fields carry this watcher, so password edits keep
              // dnKey.
              clearDnKey();
          }

          @Override
          public void afterTextChanged(Editable s) {
          }
      };
      usernameField.addTextChangedListener(userPassWatch);
      addressField.addTextChangedListener(userPassWatch);
  }

  private void setupSavePasswordCheckBox() {
    savePasswordCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Unchecking clears stored credentials in preferences at once rather than at the next
        // login.
        if (!savePasswordCheckBox.isChecked()) {
          MessengerPreferences.clearCredentials(LoginActivity.this);
        }
      }
    });
  }

  private void restoreFields(Bundle state) {
    String username, password, address, port;
    boolean savePassword;
    MessengerDatabase dbHelper = MessengerDatabase.getInstance(getApplicationContext());
    AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());

    // Saved instance state takes priority over the database. Without it, the last login account
    // fills the fields, and without that everything starts empty.
    if (state != null) {
      username = state.getString("username");
      password = state.getString("password");
      address = state.getString("address");
      port = state.getString("port");
      savePassword = state.getBoolean("savepwd");
      dnKey = state.getString("dnKey");
    } else {
      AccountInfo accountInfo = dbHelper.getLastLoginAccount();
      if (accountInfo != null) {
        username = accountInfo.getUserId();
        password = accountInfo.getPassword();
        address = accountInfo.getHost();
        // An account port of -1 becomes empty text, which keeps the login button disabled until a
        // port is typed.
        port = (accountInfo.getPort() != -1) ? String.valueOf(accountInfo
            .getPort()) : "";
        savePassword = prefs.isSavePassword();
        dnKey = accountInfo.getUserDn();
      } else {
        dnKey = "";
        username = password = address = port = "";
        savePassword = false;
      }
    }

    usernameField.setText(username);
    passwordField.setText(password);
    addressField.setText(address);
    portField.setText(port);

    // The admin setting overrides the restored choice. When saving is not allowed, the box is
    // unchecked and made INVISIBLE, so it keeps its layout space.
    if (dbHelper.isAdminSavePasswordAllowed()) {
      savePasswordCheckBox.setChecked(savePassword);
    }else{
      savePasswordCheckBox.setChecked(false);
      savePasswordCheckBox.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setupLogin, because bindViews finds the fields in whichever layout was set.
    selectLayout();

    setupLogin(savedInstanceState);
    showBumpedMessage();
 }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("username", ViewUtils.getTextOrEmpty(usernameField));
    outState.putString("password", ViewUtils.getTextOrEmpty(passwordField));
    outState.putString("address", ViewUtils.getTextOrEmpty(addressField));
    outState.putString("port", ViewUtils.getTextOrEmpty(portField));
    outState.putBoolean("savepwd", savePasswordCheckBox.isChecked());
    // Kept with the fields so a recreated activity logs in with the same dnKey.
    outState.putString("dnKey", dnKey);
    super.onSaveInstanceState(outState);
  }

  private void setupLogin(Bundle savedInstanceState) {
    bindViews();
    // restoreFields runs before any watcher is attached. Filling the fields therefore neither
    // clears dnKey nor triggers the button check, which setupLoginWatchers then runs once itself.
    restoreFields(savedInstanceState);
    setupSavePasswordCheckBox();
    setupLoginWatchers();
    setupPasswordWatcher();
  }

}
