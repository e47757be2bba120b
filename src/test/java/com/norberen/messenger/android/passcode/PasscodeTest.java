package com.norberen.messenger.android.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.norberen.messenger.android.AppState;
import com.norberen.messenger.android.MessengerMain;
import com.norberen.messenger.android.R;
import com.norberen.messenger.android.preferences.MessengerPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() throws Exception {
    AppState.reset();
  }

  private MessengerPasscodeManageActivity open(int type) {
    Intent intent = new Intent(app, MessengerPasscodeManageActivity.class).putExtra("type", type);
    ActivityController<MessengerPasscodeManageActivity> controller =
        Robolectric.buildActivity(MessengerPasscodeManageActivity.class, intent);
    return controller.setup().get();
  }

  private static void enter(Activity activity, String... values) {
    for (String value : values) {
      ((EditText) activity.findViewById(R.id.passcode_input)).setText(value);
      activity.findViewById(R.id.passcode_ok).performClick();
    }
  }

  private static boolean succeeded(Activity activity) {
    return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
  }

  @Test
  public void passcodeIsStoredEncryptedAndCheckedBeforeChangeOrTurnOff() {
    PasscodeManager.Settings settings = PasscodeManager.getInstance().getSettings();
    assertFalse(settings.isPasscodeSet());

    Activity set = open(MessengerPasscodeManageActivity.TYPE_SET);
    enter(set, "1234", "1234");
    assertTrue(succeeded(set));
    assertTrue(settings.isPasscodeSet());
    assertNotEquals("1234", PreferenceManager.getDefaultSharedPreferences(app).getString("passcode", null));

    Activity change = open(MessengerPasscodeManageActivity.TYPE_CHANGE);
    enter(change, "0000");
    assertFalse(change.isFinishing());
    enter(change, "1234", "5678", "5678");
    assertTrue(succeeded(change));
    assertEquals("5678", MessengerPreferences.getPasscode(app));

    Activity off = open(MessengerPasscodeManageActivity.TYPE_TURN_OFF);
    enter(off, "1234");
    assertTrue(settings.isPasscodeSet());
    enter(off, "5678");
    assertTrue(succeeded(off));
    assertFalse(settings.isPasscodeSet());
  }

  @Test
  public void appAsksForThePasscodeAndLocksOutAfterFiveWrongEntries() {
    MessengerPreferences.savePasscode(app, "1234");
    Robolectric.buildActivity(Activity.class).setup();
    Intent lock = shadowOf(app).getNextStartedActivity();
    assertEquals(MessengerPasscodeManageActivity.class.getName(), lock.getComponent().getClassName());
    assertEquals(MessengerPasscodeManageActivity.TYPE_UNLOCK, lock.getIntExtra("type", -1));

    Activity unlock = open(MessengerPasscodeManageActivity.TYPE_UNLOCK);
    enter(unlock, "1", "2", "3", "4");
    assertFalse(MessengerPreferences.isPasscodeLockedOut(app));
    enter(unlock, "5");
    assertTrue(MessengerPreferences.isPasscodeLockedOut(app));
    Intent signOut = shadowOf(app).getNextStartedActivity();
    assertEquals(MessengerMain.class.getName(), signOut.getComponent().getClassName());
    assertEquals("com.novell.messenger.android.SIGNOUT", signOut.getAction());
  }
}
