/*
 * Shows one preference resource named by the "resource" argument and wires it with the same
 * MessengerPreferences helpers that the pre-Honeycomb activity applies. The name is resolved to an
 * XML resource in the app package through getIdentifier, so it must match a real resource name.
 * Resources other than the four names checked below are shown with no extra wiring.
 */
package com.norberen.messenger.android.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessengerPreferencesFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// Must be non-null, because equals is called on it below.
		final String resource = getArguments().getString("resource");
		addPreferencesFromResource(getActivity().getResources().
				getIdentifier(resource, "xml", getActivity().getPackageName()));
		
		// Each branch applies the helpers that MessengerPreferences.onCreate applies for the same
		// resource.
		if (resource.equals("account_prefs")) {
			
			final Preference userId = findPreference("user_id");
			final Preference serverUrl = findPreference("server_url");
			final Preference serverPort = findPreference("server_port");
			final Preference signOut = findPreference("sign_out");
			
			Preference savePassword = findPreference("save_password");
			MessengerPreferences.setupSavePasswordToggle(getActivity(), savePassword);
			
			MessengerPreferences.setupAccountSummaries(getActivity(), userId, serverUrl, serverPort, signOut);

			Preference statusList = findPreference("prefs_list_status");
			// The cast must hold, because setupDefaultStatusSelector sets list entries and values
			// on a ListPreference.
			MessengerPreferences.setupDefaultStatusSelector(getActivity(), (ListPreference) statusList);
			
			
		} else if (resource.equals("history_preferences")) {
			
			Preference historyScreen = findPreference("history_preferencescreen");
			MessengerPreferences.disableIfNotAdmin(getActivity(), historyScreen);

			Preference autoDeleteList = findPreference("prefs_list_event_history");
			MessengerPreferences.setupHistoryRetentionSummary(getActivity(), autoDeleteList);
			
			Preference deleteAll = findPreference("prefs_list_event_history_delete_all");
			MessengerPreferences.setupDeleteAllMessages(getActivity(), deleteAll);
			
		} else if (resource.equals("general_preferences")) {
			Preference version = findPreference("version_id");
			MessengerPreferences.setVersionSummary(getActivity(), version);
		}  else if (resource.equals("alert_preferences")) {
			Preference vibrate = findPreference("prefs_list_event_vibrate");
			MessengerPreferences.setupVibrateSummary(getActivity(), vibrate);
		}
	}

}
