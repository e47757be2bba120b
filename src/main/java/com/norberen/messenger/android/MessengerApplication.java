/*
 * Initialises MdmConfigManager with the package name, then the PasscodeManager singleton, once at
 * process start before any activity is created.
 */
package com.norberen.messenger.android;

import android.app.Application;

import com.norberen.messenger.android.passcode.PasscodeManager;

public class MessengerApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    com.novell.common.mdmconfig.MdmConfigManager.init(this, getPackageName());
    PasscodeManager.getInstance().init(this);
  }
}
