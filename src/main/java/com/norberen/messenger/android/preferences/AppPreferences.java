/*
 * Reads and writes the app's settings in the default SharedPreferences and turns stored values
 * into display strings. Most getters read one key with a fixed default. The two list settings are
 * stored as numeric strings and mapped through the VibrateMode and HistoryRetention enums, which
 * also supply label resources. The default presence status is kept in three keys that
 * saveDefaultStatus writes together and getDefaultStatus reads back. Static helpers build a status
 * label and a locale tag from a Context without touching the stored settings.
 */
package com.norberen.messenger.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norberen.messenger.android.R;
import com.novell.chat.PresenceStatus;

import java.util.Locale;

public class AppPreferences {

	/**
	 * Vibration choice whose codes 0, 1 and 2 match the numeric strings stored under
	 * prefs_list_event_vibrate.
	 */
	public enum VibrateMode {
		ALWAYS (0),
		ONLY_WHEN_SILENT (1),
		NEVER (2);

		private final int value;

		private VibrateMode(int value) {
			this.value = value;
		}

		/**
		 * Maps a stored code back to a mode; any code other than 0, 1 or 2 falls back to NEVER, so
		 * -1 and 7 both give NEVER.
		 */
		public static VibrateMode fromValue(final int value) {
			switch (value) {
			case 0:
				return ALWAYS;
			case 1:
				return ONLY_WHEN_SILENT;
			case 2:
				return NEVER;
			}
			return NEVER;
		}

		/**
		 * NEVER and any unmatched mode keep the prefs_never label set before the switch.
		 */
		public static int getLabelResource(VibrateMode mode) {
			int result = R.string.prefs_never;
			switch (mode) {
			case ALWAYS:
				result = R.string.prefs_always;
				break;
			case ONLY_WHEN_SILENT:
				result = R.string.prefs_only_when_silent;
				break;
			case NEVER:
			default:
				break;
			}

			return result;
		}
	}
	
	/**
	 * The codes skip 4: NEVER is code 5, which is also the default that getHistoryRetention reads.
	 */
	public enum HistoryRetention {
		ALWAYS (0),
		DAILY (1),
		MONTHLY (2),
		YEARLY (3),
		NEVER (5);
		
		private final int value;

		private HistoryRetention(int value) {
			this.value = value;
		}
		
		public static int getLabelResource(HistoryRetention r) {
			int result = R.string.prefs_never;
			switch (r) {
			case ALWAYS:
				result = R.string.prefs_history_always;
				break;
			case DAILY:
				result = R.string.prefs_daily;
				break;
			case MONTHLY:
				result = R.string.prefs_monthly;
				break;
			case YEARLY:
				result = R.string.prefs_yearly;
				break;
			case NEVER:
			default:
				break;
			}
			return result;
		}
		
		/**
		 * Starts from NEVER, so codes that are not listed, such as 4 or 6, come back as NEVER.
		 */
		public static HistoryRetention fromValue(final int value) {
			HistoryRetention result = NEVER;
			switch (value) {
			case 0:
				result = ALWAYS;
				break;
			case 1:
				result = DAILY;
				break;
			case 2:
				result = MONTHLY;
				break;
			case 3:
				result = YEARLY;
				break;
			case 5:
				result = NEVER;
				break;
			}
			return result;
		}
	}


	private static AppPreferences instance;

	private SharedPreferences prefs;

	public AppPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Creates the shared instance on the first call only; later calls return that instance and
	 * ignore their context argument.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
		return instance;
	}

	/**
	 * Mode 2 gives the online label, 3 busy, 4 away, and every other value the appear-offline
	 * label. A non-empty title is appended in parentheses, so mode 3 with title "Lunch" yields the
	 * busy text followed by " (Lunch)".
	 */
	public static String getStatusLabel(Context context, int mode, String title) {
		String status = "";
		switch (mode) {
		case 2:
			status = context.getResources().getString(R.string.online);
			break;
		case 3:
			status = context.getResources().getString(R.string.busy);
			break;
		case 4:
			status = context.getResources().getString(R.string.away);
			break;
		default:
			status = context.getResources().getString(R.string.appear_offline);
			break;
		}
		if (!TextUtils.isEmpty(title)) {
			status += " (" + title + ")";
		}
		return status;
	}

	/**
	 * Builds a language-country tag such as "fr-FR" from the current configuration. It falls back
	 * to "en-US" when the locale is missing or lacks either part, so a language-only locale like
	 * "de" still gives "en-US".
	 */
	public static String getLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale == null) {
			return "en-US";
		}
		String locLang = locale.getLanguage();
		String locCountry = locale.getCountry();
		if (TextUtils.isEmpty(locLang) || TextUtils.isEmpty(locCountry)) {
			return "en-US";
		}
		return locLang + "-" + locCountry;
	}
	
	public boolean isShowTimestamp() {
		return prefs.getBoolean("prefs_show_timestamp", true);
	}
	
	public boolean isShowAuthorsName() {
		return prefs.getBoolean("prefs_show_authors_name", true);
	}
	
	public boolean isOnlineContactsOnly() {
		return prefs.getBoolean("prefs_online_contacts_only", false);
	}
	
	public boolean isSortContacts() {
		return prefs.getBoolean("prefs_sort_contacts", true);
	}
	
	public boolean isDisplayEmoticons() {
		return prefs.getBoolean("prefs_displayEmoticons", true);
	}
	
	public boolean isSoundMessageReceived() {
		return prefs.getBoolean("prefs_sound_message_received", true);
	}
	
	public boolean isSoundMessageSubsequent() {
		return prefs.getBoolean("prefs_sound_message_subsequent", true);
	}
	
	public boolean isSoundMessageSent() {
		return prefs.getBoolean("prefs_sound_message_sent", true);
	}
	
	public boolean isSoundOnStatusAvail() {
		return prefs.getBoolean("prefs_sound_onStatusAvail", true);
	}
	
	public VibrateMode getVibrateMode() {
		// The list setting is stored as a string. The default "2" maps to NEVER, and a non-numeric
		// stored value makes Integer.parseInt throw NumberFormatException.
		return VibrateMode.fromValue(Integer.parseInt(prefs.getString("prefs_list_event_vibrate", "2")));
	}
	
	public HistoryRetention getHistoryRetention() {
		// The default "5" maps to NEVER; a non-numeric stored value throws NumberFormatException
		// here as well.
		return HistoryRetention.fromValue(Integer.parseInt(prefs.getString("prefs_list_event_history", "5")));
	}
	
	public boolean isAcceptInvitations() {
		return prefs.getBoolean("prefs_accept_invitations", false);
	}
	
	public boolean isSoundBroadcastReceived() {
		return prefs.getBoolean("prefs_sound_broadcast_received", true);
	}
	
	public boolean isSoundSystemBroadcastReceived() {
		return prefs.getBoolean("prefs_sound_system_broadcast_received", true);
	}
	
	public boolean isEnterSends() {
		return prefs.getBoolean("prefs_enter_sends", false);
	}
	
	public boolean isSavePassword() {
		return prefs.getBoolean("save_password", false);
	}
	
	public void setSavePassword(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("save_password", value);
		// commit writes synchronously on the calling thread; its boolean success result is not
		// checked.
		editor.commit();
	}
	
	/**
	 * Returns a user's default status, whose mode is 2 (online) unless previously set by user.
	 * @return a default status
	 */
	public PresenceStatus getDefaultStatus() {
		// A missing title or auto-reply falls back to an empty string, so a fresh install yields
		// mode 2 with both texts empty.
		int mode = prefs.getInt("default_status", 2);
		String title = prefs.getString("default_status_title", "");
		String autoReply = prefs.getString("default_status_auto_reply", "");
		return new PresenceStatus(mode, title, autoReply);
	}
	
	/**
	 * Save the status for later use.
	 * @param mode a status mode
	 * @param title a status title
	 * @param autoReply a status auto reply
	 */
	public void saveDefaultStatus(int mode, String title, String autoReply) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("default_status", mode);
		editor.putString("default_status_title", title);
		editor.putString("default_status_auto_reply", autoReply);
		// All three keys go through one editor and one commit, so they are written as a single
		// batch.
		editor.commit();
	}
}
