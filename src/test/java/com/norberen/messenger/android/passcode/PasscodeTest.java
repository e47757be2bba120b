/*
 * Exercises the passcode lock through its Settings screen and through leaving and reopening the
 * app, and follows each stage by the prompt text the passcode screen shows. The helper enter()
 * submits several values one after another, so a flow such as old, new and confirm is given as
 * successive arguments.
 */
package com.norberen.messenger.android.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norberen.messenger.android.JobSteps;
import com.norberen.messenger.android.LoginActivity;
import com.norberen.messenger.android.MessengerMain;
import com.norberen.messenger.android.R;
import com.norberen.messenger.android.preferences.MessengerPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Passcode lock (24), from Settings and on return to the app. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest extends JobSteps {
    /** Signed in, with that passcode if not null, on the Passcode settings screen. */
    private PreferenceFragment passcodeSettings(String passcode) {
        // The passcode is written straight to the preferences, so no set-up screen runs before the
        // settings open.
        JobSteps.signIn(host, server, "alice", "apple1");
        if (passcode != null) {
            MessengerPreferences.savePasscode(host.app, passcode);
        }
        return JobSteps.settings(host, 4);
    }

    private String prompt() {
        return ((TextView) host.top().findViewById(R.id.passcode_message)).getText().toString();
    }

    private void enter(String... values) {
        for (String value : values) {
            ((EditText) host.top().findViewById(R.id.passcode_input)).setText(value);
            // Each value is confirmed and then host.step() is called, so the next prompt is up
            // before the next value is typed.
            host.top().findViewById(R.id.passcode_ok).performClick();
            host.step();
        }
    }

    private boolean locked() {
        return host.top() instanceof MessengerPasscodeManageActivity;
    }

    @Test
    public void passcodeIsSetChangedAskedForOnReturnAndTurnedOff() {
        PreferenceFragment screen = passcodeSettings(null);
        CheckBoxPreference onOff = (CheckBoxPreference) screen.findPreference("turn_passcode_on_off");
        JobSteps.tap(host, screen, "turn_passcode_on_off");
        assertEquals("Enter a new passcode", prompt());
        // Set-up asks twice, and the same value both times sets the passcode.
        enter("1234", "1234");
        assertEquals("Passcode set", ShadowToast.getTextOfLatestToast());
        assertTrue(onOff.isChecked());
        assertEquals("Turn passcode off", onOff.getTitle().toString());
        // The stored preference must not be the typed digits.
        assertNotEquals("stored encrypted", "1234",
                PreferenceManager.getDefaultSharedPreferences(host.app).getString("passcode", null));

        JobSteps.tap(host, screen, "change_passcode");
        assertEquals("Enter your old passcode", prompt());
        // Changing takes the old passcode and then the new one twice; after that the passcode
        // screen is gone.
        enter("1234", "5678", "5678");
        assertFalse(locked());

        // With a passcode set, returning to the app shows the lock with its own prompt.
        host.leaveAndReturn();
        assertTrue(locked());
        assertEquals("Enter your passcode", prompt());
        enter("5678");
        assertFalse(locked());

        JobSteps.tap(host, screen, "turn_passcode_on_off");
        // Turning the lock off asks for the current passcode and disables the change option.
        enter("5678");
        assertFalse(onOff.isChecked());
        assertFalse(screen.findPreference("change_passcode").isEnabled());
        host.leaveAndReturn();
        assertFalse(locked());
    }

    @Test
    public void wrongPasscodeChangesNothing() {
        PreferenceFragment screen = passcodeSettings("1234");
        JobSteps.tap(host, screen, "change_passcode");
        // A wrong old passcode gets a retry prompt, and a mismatched confirmation restarts the
        // new-passcode step; backing out afterwards keeps "1234".
        enter("0000");
        assertEquals("Wrong passcode, try again", prompt());
        enter("1234", "5678", "8765");
        assertEquals("The passcodes differ. Enter a new passcode", prompt());
        host.top().onBackPressed();
        host.step();
        assertEquals("1234", MessengerPreferences.getPasscode(host.app));
    }

    @Test
    public void fiveWrongEntriesSignOutUntilAFullSignIn() {
        passcodeSettings("1234");
        host.leaveAndReturn();
        // Four wrong entries leave the lock up; the fifth signs out and disconnects.
        enter("1", "2", "3", "4");
        assertTrue(locked());
        enter("5");
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        assertFalse(host.service.isConnected());
        host.leaveAndReturn();
        // After the sign-out, returning shows the sign-in screen with no lock over it.
        assertTrue("no lock over the sign-in screen", host.top() instanceof LoginActivity);

        JobSteps.signInAgain(host, "apple1");
        // A full sign-in after the lockout leaves no passcode, so returning goes straight to the
        // main screen.
        assertFalse(MessengerPreferences.hasPasscode(host.app));
        host.leaveAndReturn();
        assertTrue(host.top() instanceof MessengerMain);
    }
}
