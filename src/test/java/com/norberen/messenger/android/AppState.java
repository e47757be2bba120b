package com.norberen.messenger.android;

import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.norberen.messenger.android.database.AccountInfo;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.passcode.PasscodeManager;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.service.NMService;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application and data directory but keeps static fields; this
 * drops the app's singletons after a test so the next one builds them on its own files.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws Exception {
        Field instance = MessengerDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field helper = MessengerDatabase.class.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            ((SQLiteOpenHelper) helper.get(instance.get(null))).close();
        }
        set(MessengerDatabase.class, "instance", null);
        set(MessengerDatabase.class, "encryptionKey", null);
        set(AppPreferences.class, "instance", null);
        set(SessionHolder.class, "instance", null);
        set(PasscodeManager.class, "instance", null);
        set(NMService.class, "sessionData", new AccountInfo());
        // Receivers registered by an earlier test's objects would otherwise still get broadcasts.
        set(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
