/*
 * Hosts the app's settings screen, plus static helpers that both this activity and
 * MessengerPreferencesFragment call to wire up individual preferences. Below Honeycomb, onCreate
 * inflates every preference resource into one list and applies each helper itself. From Honeycomb
 * on, onBuildHeaders loads headers and isValidFragment limits which fragments they may open. It
 * also keeps an encrypted passcode in the default SharedPreferences: getOrCreateToken supplies the
 * key, savePasscode and getPasscode encrypt and decrypt with CipherUtil, and hasPasscode,
 * clearPasscode and the locked-out flag use the same store.
 */
package com.norberen.messenger.android.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.norberen.messenger.android.R;
import com.norberen.messenger.android.database.AccountInfo;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.CipherUtil;
import com.norberen.messenger.android.util.ViewUtils;
import com.novell.chat.PresenceStatus;

import java.util.List;

public class MessengerPreferences extends PreferenceActivity {
	
	/**
	 * Created lazily by getDelegate; it supplies the support action bar to this plain
	 * PreferenceActivity.
	 */
	private AppCompatDelegate delegate;
	private final static String LOG_TAG = "MessengerPreferences";
	/**
	 * Key of the stored hex key used to encrypt and decrypt the passcode.
	 */
	private final static String PASSCODE_TOKEN = "token";
	/**
	 * Key of a seed that getOrCreateToken turns into a token once and then removes.
	 */
	private final static String PASSCODE_SEED = "seed";
	/**
	 * Key of the encrypted passcode; hasPasscode checks only whether this key exists.
	 */
	private final static String PASSCODE_VALUE = "passcode";
	private final static String PASSCODE_LOCKED_OUT = "passcode_locked_out";

	private AppCompatDelegate getDelegate() {
		if (this.delegate == null) {
			this.delegate = AppCompatDelegate
					.create(this, null);
		}
		return this.delegate;
	}

	/**
	 * Does nothing when the admin allows history removal or pref is null; otherwise disables pref
	 * and explains why in its summary.
	 */
	public static void disableIfNotAdmin(Activity activity, Preference pref) {
		boolean allowed = MessengerDatabase.getInstance(activity).isAdminRemoveHistoryAllowed();
		if (pref != null && !allowed) {
			pref.setEnabled(false);
			pref.setSummary(activity.getResources().getString(
					R.string.prefs_admin_disabled));
		}
	}
	
	/**
	 * serverPort may be null; the other preferences must not be. With no account, the sign-out
	 * entry is disabled and the port summary is left unchanged.
	 */
	public static void setupAccountSummaries(final Activity activity,
			Preference userId, Preference serverUrl, Preference serverPort, Preference signOut) {

		AccountInfo info = NMService.getCurrentAccount();
		signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ViewUtils.signOut(activity);
				return true;
			}

		});
		if (info != null) {
			userId.setSummary(info.getUserId());
			serverUrl.setSummary(info.getHost());
			if ( serverPort != null) {
				serverPort.setSummary(String.valueOf(info.getPort()));
			}
		} else {
			// no user login, disable sign out.
			userId.setSummary(activity.getResources().getString(
					R.string.not_signed_in));
			serverUrl.setSummary(activity.getResources().getString(
					R.string.not_signed_in));
			signOut.setEnabled(false);
		}

	}

	/**
	 * Overwrites the current account's password with an empty string and 0; any failure is only
	 * logged.
	 */
	public static void clearCredentials(Context context) {
		try {
			MessengerDatabase.getInstance(context).updateAccountPassword(
					NMService.getCurrentAccount(), "", 0);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "failed to clear credentials", ex);
		}
	}

	/**
	 * The status list is loaded once and kept by the listener, so list positions stay aligned with
	 * the entry values built by populateStatusList.
	 */
	public static void setupDefaultStatusSelector(final Context context,
			final ListPreference preference) {
		final List<PresenceStatus> statuses = MessengerDatabase.getInstance(
				context).getUserStatuses();

		populateStatusList(context, preference, statuses);

		preference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference changed,
							Object newValue) {
						// newValue is an entry value, which populateStatusList sets to the list
						// position as text ("0", "1", ...). It therefore indexes statuses
						// directly.
						int index = Integer.parseInt((String) newValue);
						PresenceStatus status = statuses.get(index);

						preference
								.setSummary(AppPreferences.getStatusLabel(
										context, status.getType(),
										status.getName()));
						preference.setValueIndex(index);
						// save any prefs that changed;
						AppPreferences.getInstance(context).saveDefaultStatus(
								status.getType(), status.getName(),
								status.getMessageBody());
						// Returning false stops the ListPreference from persisting the raw
						// position; the value index and summary are set by hand, and the chosen
						// status is saved through AppPreferences instead.
						return false;
					}

				});
	}

	/**
	 * Builds two parallel arrays: entries hold the visible labels and entry values hold positions.
	 * The saved default status and its name and message body must be non-null. The summary always
	 * shows the saved default, even when no list entry matched it.
	 */
	public static void populateStatusList(final Context context,
			final ListPreference preference, final List<PresenceStatus> statuses) {
		PresenceStatus defaultStatus = AppPreferences.getInstance(context)
				.getDefaultStatus();
		CharSequence[] summaries = new CharSequence[statuses.size()];
		CharSequence[] entries = new CharSequence[statuses.size()];

		int i = 0, index = 0; 
		for (PresenceStatus status : statuses) {
			
			int type = status.getType();
			String messageBody = status.getMessageBody();
			String name = status.getName();

			// index stays 0 when no status matches the saved default. If several match, the last
			// one wins. For example, with three statuses and a match at position 1, entries are
			// {"0","1","2"} and index is 1.
			index = (type == defaultStatus.getType()
					&& defaultStatus.getName().equalsIgnoreCase(name) && defaultStatus.getMessageBody()
					.equalsIgnoreCase(messageBody)) ? i : index;
			summaries[i] = AppPreferences.getStatusLabel(context, type,
					name);
			entries[i] = "" + i;
			i++;
		}

		preference
				.setSummary(AppPreferences.getStatusLabel(context,
						defaultStatus.getType(),
						defaultStatus.getName()));
		preference.setEntries(summaries);

		preference.setEntryValues(entries);
		preference.setValueIndex(index);
	}

	/**
	 * Admin policy decides whether the toggle can be used; when it is not allowed, the default
	 * value becomes false and a fixed summary is shown.
	 */
	public static void setupSavePasswordToggle(final Context context, Preference pref) {
		boolean allowed = MessengerDatabase.getInstance(context)
				.isAdminSavePasswordAllowed();
		pref.setEnabled(allowed);
		pref.setShouldDisableView(!allowed);
		if (!allowed) {
			pref.setDefaultValue(false);
			pref.setSummary("Disabled by admin");
		}
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// turning the option off clears the stored credentials
				if (!((newValue != null && newValue instanceof Boolean) ? (Boolean) newValue
						: true)) {
					clearCredentials(context);
				}
				// Returning true lets the preference store the new value.
				return true;
			}

		});
	}

	public static void savePasscode(Context context, String passcode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			// An empty or null passcode stores "" rather than removing the key, so hasPasscode
			// still returns true afterwards. On failure the previous value is kept.
			prefs.edit()
					.putString(
							PASSCODE_VALUE,
							!TextUtils.isEmpty(passcode) ? CipherUtil.encrypt(
									getOrCreateToken(context), passcode) : "")
					.commit();
		} catch (Exception ex) {
			Log.e(LOG_TAG, "failed to save passcode", ex);
		}
	}
	
	/**
	 * commit writes synchronously, so isPasscodeLockedOut sees the new value as soon as this
	 * returns.
	 */
	public static void setPasscodeLockedOut(Context context, boolean lockedOut) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			prefs.edit().putBoolean(PASSCODE_LOCKED_OUT, lockedOut).commit();
		} catch (Exception ex) {
			Log.e(LOG_TAG, "failed to save passcode", ex);
		}
	}

	/**
	 * The summary is set once from the stored retention and again on every change.
	 */
	public static void setupHistoryRetentionSummary(Activity context, Preference pref) {
		int labelId = AppPreferences.HistoryRetention.getLabelResource(
				AppPreferences.getInstance(context).getHistoryRetention());
		pref.setSummary(context.getResources().getString(labelId));

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				AppPreferences.HistoryRetention retention = AppPreferences.HistoryRetention
						.fromValue(Integer
								.parseInt((newValue instanceof String) ? (String) newValue
										: "5"));
				preference.setSummary(context.getResources().getString(
						AppPreferences.HistoryRetention.getLabelResource(retention)));
				return true;
			}

		});

	}

	/**
	 * Shows the package's versionName; if the lookup fails, it is only logged and the summary is
	 * left unchanged.
	 */
	public static void setVersionSummary(Context context, Preference pref) {
		try {
			PackageManager manager = context.getPackageManager();
			if (manager != null) {
				PackageInfo info = manager.getPackageInfo(
						context.getPackageName(), 0);
				pref.setSummary(info.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to get application version details", e);
		}
	}

	/**
	 * Returns false when the flag has never been written.
	 */
	public static boolean isPasscodeLockedOut(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PASSCODE_LOCKED_OUT, false);
	}
	/**
	 * The Yes button starts NMService's history clearing; the No button only closes the dialog.
	 */
	public static void setupDeleteAllMessages(final Activity activity,
			Preference pref) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage(activity.getResources().getString(
						R.string.prefs_alert_delete_all_messages));
				alert.setPositiveButton(activity.getResources().getString(
						R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NMService.startClearHistory(activity);
					}
				});
				alert.setNegativeButton(activity.getResources().getString(
						R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				alert.show();
				return true;
			}
		});

	}


	/**
	 * Removing the key, rather than storing an empty value, makes hasPasscode return false
	 * afterwards.
	 */
	public static void clearPasscode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			prefs.edit().remove(PASSCODE_VALUE).commit();
		} catch (Exception ex) {
			Log.e(LOG_TAG, "failed to clear credentials", ex);
		}
	}

	/**
	 * Returns "" when no token can be obtained or decryption throws; in the second case it also
	 * removes the stored value, so hasPasscode turns false. Calling it may create and store a new
	 * token.
	 */
	public static String getPasscode(Context context) {
		String passcode = "";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String token = getOrCreateToken(context);
		if (token != null) {
			try {
				// When no passcode is stored, an empty string is passed to decrypt.
				String encryptedPasscode = prefs.getString(PASSCODE_VALUE, "");
				passcode = CipherUtil.decrypt(token, encryptedPasscode);
			} catch (Exception ex) {
				Log.e(LOG_TAG, "failed to retrieve credentials", ex);
				prefs.edit().remove(PASSCODE_VALUE).commit();
			}
		}
		return passcode;
	}
	

	public static void setupVibrateSummary(Activity context, Preference pref) {
		int labelId = AppPreferences.VibrateMode.getLabelResource(
				AppPreferences.getInstance(context).getVibrateMode());
		pref.setSummary(context.getResources().getString(labelId));

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				AppPreferences.VibrateMode mode = AppPreferences.VibrateMode
						.fromValue(Integer
								.parseInt((newValue instanceof String) ? (String) newValue
										: "2"));
				preference.setSummary(context.getResources().getString(
						AppPreferences.VibrateMode.getLabelResource(mode)));
				return true;
			}

		});

	}
	public static boolean hasPasscode(Context context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.contains(PASSCODE_VALUE);
	}	

	/**
	 * Only these three fragment classes may be opened from a header; any other name is refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
	  return MessengerPreferencesFragment.class.getName().equals(fragmentName)
			  || FilrPasscodePreferenceFragment.class.getName().equals(fragmentName)
			  || HelpPreferencesFragment.class.getName().equals(fragmentName);
	}
	/**
	 * Tries, in order: an existing token, then a token derived from a leftover seed (which
	 * replaces the seed), then a newly generated key that is stored. Returns null if derivation or
	 * generation throws. Because a failed derivation still removes the seed, the next call
	 * generates a fresh key instead.
	 */
	public static String getOrCreateToken(Context context) {
		String token = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		token = prefs.getString(PASSCODE_TOKEN, null);
		if (token == null) {
			// upgrade the token here
			String seed = prefs.getString(PASSCODE_SEED, null);
			if (seed != null) {
				// upgrade
				try {
					token = CipherUtil.generateSeededKeyHex(seed);
					prefs.edit().remove(PASSCODE_SEED)
							.putString(PASSCODE_TOKEN, token).commit();
				} catch (Exception ex) {
					// fallback
					prefs.edit().remove(PASSCODE_SEED).commit();
				}
			} else {
				try {
					token = CipherUtil.generateKeyHex();
					prefs.edit().putString(PASSCODE_TOKEN, token).commit();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Failed to generate key", ex);
				}
			}
		}
		return token;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Headers are only used from Honeycomb on; older versions build a single list in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each helper here matches the branch in MessengerPreferencesFragment that covers the same
		// resource.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.account_prefs);
			addPreferencesFromResource(R.xml.general_preferences);
			addPreferencesFromResource(R.xml.alert_preferences);
			addPreferencesFromResource(R.xml.history_preferences);
			addPreferencesFromResource(R.xml.help_prefs);

			final Preference userId = findPreference("user_id");
			final Preference serverUrl = findPreference("server_url");
			final Preference serverPort = findPreference("server_port");
			final Preference signOut = findPreference("sign_out");

			Preference savePassword = findPreference("save_password");
			setupSavePasswordToggle(this, savePassword);

			setupAccountSummaries(this, userId, serverUrl, serverPort, signOut);

			ListPreference statusList = (ListPreference) findPreference("prefs_list_status");
			setupDefaultStatusSelector(this, statusList);

			Preference historyScreen = findPreference("history_preferencescreen");
			disableIfNotAdmin(this, historyScreen);

			Preference autoDeleteList = findPreference("prefs_list_event_history");
			setupHistoryRetentionSummary(this, autoDeleteList);
			
			Preference deleteAll = findPreference("prefs_list_event_history_delete_all");
			setupDeleteAllMessages(this, deleteAll);
			
			Preference version = findPreference("version_id");
			setVersionSummary(this, version);
			
			
			Preference vibrate = findPreference("prefs_list_event_vibrate");
			setupVibrateSummary(this, vibrate);
			
		}
		// Disables the passcode entry where FilrPasscodePreferenceFragment would not wire its
		// preferences.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			Preference passcodePreference = findPreference("passcode_lock");
			if (passcodePreference != null) {
				passcodePreference.setEnabled(false);
			}
		}
		// The support action bar comes from the delegate; Home is shown as Up, and
		// onOptionsItemSelected handles it by finishing.
		ActionBar bar = getDelegate().getSupportActionBar();
		
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_header_bg));
		
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
		{
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
}
