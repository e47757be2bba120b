/*
 * Shows a settings screen for turning a passcode on or off and for changing it. Each action
 * launches MessengerPasscodeManageActivity with a "type" extra and a request code of the same
 * value. Neither listener changes the checkbox itself. When the activity returns, onActivityResult
 * may show a toast and then calls updateUI, which re-reads PasscodeManager's settings and redraws
 * the checkbox and the change entry. Listeners and the initial state are only set up from Ice
 * Cream Sandwich on.
 */
package com.norberen.messenger.android.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norberen.messenger.android.R;
import com.norberen.messenger.android.passcode.MessengerPasscodeManageActivity;
import com.norberen.messenger.android.passcode.PasscodeManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FilrPasscodePreferenceFragment extends PreferenceFragment {

	/**
	 * Enabled only while PasscodeManager reports a passcode is set, as both setUpPasscode and
	 * updateUI enforce.
	 */
	private Preference changePasscode;
	
	/**
	 * Its checked state follows PasscodeManager's settings and is never written from the user's
	 * tap.
	 */
	private CheckBoxPreference turnPasscodeOnOff;

	private static final String LOG_TAG = "FilrPasscodePreferenceFragment";

	private void setUpPasscode()
    {
    	final Activity activity = getActivity();
    	
       	PreferenceManager.getDefaultSharedPreferences(activity);

       	turnPasscodeOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The request code doubles as the "type" extra: TYPE_SET when no passcode is set,
                // TYPE_TURN_OFF when one is set. onActivityResult switches on these same codes.
                int action = PasscodeManager.getInstance().getSettings().isPasscodeSet()
                        ? MessengerPasscodeManageActivity.TYPE_TURN_OFF : MessengerPasscodeManageActivity.TYPE_SET;
                Intent intent = new Intent(activity, MessengerPasscodeManageActivity.class);
                intent.putExtra("type", action);
            	startActivityForResult(intent, action);
                // Returning false rejects the tap, so the checkbox stays as it is until updateUI
                // runs after the passcode activity returns.
                return false;
            }
        });
       	
       	changePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(activity, MessengerPasscodeManageActivity.class);
                intent.putExtra("type", MessengerPasscodeManageActivity.TYPE_CHANGE);
                intent.putExtra("message", activity.getString(R.string.enter_old_passcode));
                // The request code is the change case and must match the case in onActivityResult.
                startActivityForResult(intent, MessengerPasscodeManageActivity.TYPE_CHANGE);
                return false;
            }
        });

        // Sets the initial state from stored settings; unlike updateUI, this leaves the title as
        // the preference resource defines it.
        if(PasscodeManager.getInstance().getSettings().isPasscodeSet())
        {
        	turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
        	turnPasscodeOnOff.setChecked(true);
        	changePasscode.setEnabled(true);
        } else
        {
        	turnPasscodeOnOff.setSummary(R.string.passcode_disabled);
        	turnPasscodeOnOff.setChecked(false);
        	changePasscode.setEnabled(false);
        }
    }

    /**
     * Re-reads isPasscodeSet rather than trusting the activity result, so a cancelled or failed
     * action leaves the screen matching what is actually stored.
     */
    private void updateUI()
    {
    	if(PasscodeManager.getInstance().getSettings().isPasscodeSet())
        {
        	turnPasscodeOnOff.setChecked(true);
        	turnPasscodeOnOff.setTitle(R.string.passcode_turn_off);
        	turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
        	changePasscode.setEnabled(true);
        } else
        {
        	turnPasscodeOnOff.setChecked(false);
        	turnPasscodeOnOff.setTitle(R.string.passcode_turn_on);
        	turnPasscodeOnOff.setSummary(R.string.passcode_disabled);
        	changePasscode.setEnabled(false);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        case MessengerPasscodeManageActivity.TYPE_SET:
        case MessengerPasscodeManageActivity.TYPE_CHANGE:
            // Only setting and changing show the toast, so turning the passcode off shows none.
            if(resultCode == Activity.RESULT_OK)
            	Toast.makeText(getActivity(), getString(R.string.passcode_set), Toast.LENGTH_SHORT).show();
        }
        // Runs for every request code and result code, including cancellation and turning the
        // passcode off.
        updateUI();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.passcode_prefs);
		// Below Ice Cream Sandwich the two preference fields stay null and no listeners are
		// attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
	    	turnPasscodeOnOff = (CheckBoxPreference) findPreference("turn_passcode_on_off");
	    	changePasscode = findPreference("change_passcode");
	    	setUpPasscode();
    	}
	}
}
