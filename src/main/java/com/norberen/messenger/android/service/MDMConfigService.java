/*
 * Turns a managed-configuration Bundle into session settings. The base ConfigIntentService calls
 * applyDefaultConfig or applyConfig. The default path clears the session. applyConfig parses
 * string values, builds a NotificationSettings profile and an MdmConfig, stores the config in
 * SessionHolder, and then sends a local broadcast so listeners can reload. Both paths return true.
 */
package com.norberen.messenger.android.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norberen.messenger.android.MdmConfig;
import com.norberen.messenger.android.NotificationSettings;
import com.norberen.messenger.android.NotificationSettings.NotificationFilterMode;
import com.norberen.messenger.android.SessionHolder;
import com.novell.common.mdmconfig.ConfigIntentService;

public class MDMConfigService extends ConfigIntentService{
	
	private static final String TAG = "MDMConfigService";
	
	@Override
	protected boolean applyDefaultConfig()
	{
		// Setting the session to null drops any previously applied managed configuration.
		SessionHolder.getInstance().setSession(null);
	
		return true;
	}
	
	@Override
	protected boolean applyConfig(Bundle config)
	{
		Log.d(TAG, "Applying new configuration");

		// default settings
		String server = null;
		String port = null;
		String userName = null;
		String password = null;
		boolean isLocked = true;
		Boolean allowCutCopyPaste = null;
		Boolean allowScreenCapture = null;
		NotificationFilterMode mode = null;

		// get the configuration parameters from the bundle
		String newServer = config.getString("server");
		String newPort = config.getString("port");
		String newUserName;
		// "user" is read only when "username" is missing or empty; if both are absent, the user
		// name stays null.
		newUserName = config.getString("username");
		if (TextUtils.isEmpty(newUserName)) {
			newUserName = config.getString("user");			
		}
		String newPassword = config.getString("password");

		String newIsLocked = config.getString("configLocked");
		String newAllowCutCopyPaste = config.getString("allowCutCopy");
		String newNotificationFilterMode = config.getString("allowOpenIn");
		String newWhiteList = config.getString("openInWhiteList");
		String newAllowScreenCapture = config.getString("allowScreenCapture");

		if (newServer != null) {
			server = newServer;
		}

		if (newPort != null) {
			port = newPort;
		}
		if (newUserName != null) {
			userName = newUserName;
		}
		if (newPassword != null) {
			password = newPassword;
		}

		if (newIsLocked != null) {
			// Stays locked unless the value is "false" or "0" in any letter case, so "yes", "TRUE"
			// and "" all lock; a missing value also leaves it locked.
			isLocked = (!newIsLocked.equalsIgnoreCase("false") && !newIsLocked
					.equalsIgnoreCase("0"));
		}

		if (newAllowCutCopyPaste != null) {
			// Any value other than exactly "0" counts as allowed; a missing value leaves it null.
			allowCutCopyPaste = !newAllowCutCopyPaste.equals("0");
		}

		if (newNotificationFilterMode != null) {
			// Only "0", "1" and "2" select a mode; any other string, or a missing key, leaves mode
			// null.
			if (newNotificationFilterMode.equals("0")) {
				mode = NotificationFilterMode.Off;
			} else if (newNotificationFilterMode.equals("1")) {
				mode = NotificationFilterMode.All;
			} else if (newNotificationFilterMode.equals("2")) {
				mode = NotificationFilterMode.WhiteList;
				if (newWhiteList != null) {
					// the split white list is not passed on
					newWhiteList.split(",");
				}
			}
		}

		if (newAllowScreenCapture != null) {
			allowScreenCapture = !newAllowScreenCapture.equals("0");
		}

		// Create new profile.
		NotificationSettings profile = new NotificationSettings();
		profile.setVibrate(allowCutCopyPaste);
		profile.setSound(allowScreenCapture);
		profile.setMode(mode);
		profile.setGroupNotify(null);
		profile.setChatNotify(null);

		// Create new configuration object.
		MdmConfig mdmConfig = new MdmConfig();

		mdmConfig.setServer(server);
		mdmConfig.setPort(port);
		mdmConfig.setUserName(userName);
		mdmConfig.encryptPassword(password);
		mdmConfig.setLocked(isLocked);
		mdmConfig.setProfile(profile);

		// Apply the new configuration
		SessionHolder.getInstance().setSession(mdmConfig);

		// Notify any listeners on the local broadcast manager that we have a new configuration
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// LocalBroadcastManager delivers the intent only to receivers registered within this app's
		// process.
		if (localBroadcastManager != null) {
			Intent intent = new Intent("com.novell.messenger.android.NEW_CONFIG_APPLIED");
			localBroadcastManager.sendBroadcast(intent);
		}

		Log.d(TAG, "New configuration applied");

		return true;
	}
}
