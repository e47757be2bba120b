package com.norberen.messenger.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norberen.messenger.android.MdmConfig;
import com.norberen.messenger.android.SessionHolder;
import com.norberen.messenger.android.database.AccountInfo;

/**
 * Receives NEW_CONFIG_APPLIED. When a locked managed configuration names another server or user
 * than the signed-in account, the service signs out, so the login screen shows the managed values.
 */
public class ConfigReceiver extends BroadcastReceiver {
	private static final String TAG = "ConfigReceiver";

	private final NMService service;

	public ConfigReceiver(NMService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MdmConfig config = SessionHolder.getInstance().getSession();
		AccountInfo account = NMService.getCurrentAccount();
		if (config == null || !config.isLocked() || account == null) {
			return;
		}
		if (differs(config.getServer(), account.getHost())
				|| differs(config.getUserName(), account.getUserId())) {
			Log.d(TAG, "Managed configuration changed the account, signing out.");
			service.logout();
		}
	}

	private static boolean differs(String managed, String current) {
		return managed != null && !managed.equalsIgnoreCase(current);
	}
}
