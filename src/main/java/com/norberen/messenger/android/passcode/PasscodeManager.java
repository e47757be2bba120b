/*
 * Keeps one shared instance. Once init registers lifecycle callbacks on the application, it starts
 * the unlock screen each time the app comes to the foreground with a passcode set and not locked
 * out. Settings reads whether a passcode exists through the application context.
 */
package com.norberen.messenger.android.passcode;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norberen.messenger.android.preferences.MessengerPreferences;

/**
 * Holds the passcode state, which MessengerPreferences stores, and asks for the passcode whenever
 * the app comes to the foreground, unless the passcode is locked out.
 */
public class PasscodeManager {
    private static PasscodeManager instance;

    /**
     * Set only by init; Settings reads it, so init must run before isPasscodeSet is called.
     */
    private Context context;
    private final Settings settings = new Settings();

    private PasscodeManager() {
    }

    public static synchronized PasscodeManager getInstance() {
        if (instance == null) {
            instance = new PasscodeManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
        application.registerActivityLifecycleCallbacks(new LockCallbacks());
    }

    public Settings getSettings() {
        return settings;
    }

    public class Settings {
        public boolean isPasscodeSet() {
            return MessengerPreferences.hasPasscode(context);
        }
    }

    /**
     * Counts started activities; going from none to one means the app came to the foreground. A
     * restart for a configuration change does not count.
     */
    private class LockCallbacks implements Application.ActivityLifecycleCallbacks {
        private int started;
        /**
         * Whether the activity last stopped was stopping for a configuration change. A rotation
         * drops started to zero and back to one without the app leaving the foreground, and this
         * flag keeps that from asking for the passcode.
         */
        private boolean changingConfigurations;

        @Override
        public void onActivityStarted(Activity activity) {
            // The passcode screen itself never triggers the prompt, so starting it does not start
            // a second one.
            if (++started == 1 && !changingConfigurations
                    && !(activity instanceof MessengerPasscodeManageActivity)
                    && settings.isPasscodeSet() && !MessengerPreferences.isPasscodeLockedOut(activity)) {
                activity.startActivity(new Intent(activity, MessengerPasscodeManageActivity.class)
                        .putExtra("type", MessengerPasscodeManageActivity.TYPE_UNLOCK));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The flag is recorded as the count drops, so the next onActivityStarted can tell a
            // restart from a return to the foreground.
            changingConfigurations = activity.isChangingConfigurations();
            started--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
