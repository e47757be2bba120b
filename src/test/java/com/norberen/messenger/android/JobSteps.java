package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norberen.messenger.android.preferences.MessengerPreferences;
import com.novell.chat.ContactService;
import com.novell.chat.MessengerClient;

import java.lang.reflect.Proxy;

import standin.chat.ChatServer;

/** Steps several job tests share: signing in through the real screens, a peer session, Settings. */
public final class JobSteps {
    private JobSteps() {
    }

    /** The showing dialog of the front activity's dialog fragment with that tag, else null. */
    public static Dialog dialog(AppHost host, String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    /** Launches the app and signs in: EULA, the form, Continue on the stand-in's certificate. */
    public static MessengerMain signIn(AppHost host, ChatServer server, String user, String password) {
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        LoginActivity login = (LoginActivity) host.top();
        ((Button) dialog(host, "LicenseFrag").findViewById(R.id.positiveButton)).performClick();
        host.step();
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
        signInAgain(host, password);
        return (MessengerMain) host.top();
    }

    /** On the sign-in screen, which keeps the last user and server: types the password, signs in. */
    public static void signInAgain(AppHost host, String password) {
        LoginActivity login = (LoginActivity) host.top();
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        host.waitFor(() -> host.top() != login || dialog(host, "ERROR_DF") != null, 15000);
        if (host.top() == login && dialog(host, "ERROR_DF") != null) {
            ((AlertDialog) dialog(host, "ERROR_DF")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(host.waitFor(() -> host.top() instanceof MessengerMain && host.service.isConnected(), 20000));
    }

    /** A second client session, the peer, with that user agent (the app's bumps the app). */
    public static MessengerClient peer(ChatServer server, String user, String password, String agent)
            throws Exception {
        MessengerClient peer = new MessengerClient();
        peer.setUserAgent(agent);
        ContactService quiet = (ContactService) Proxy.newProxyInstance(JobSteps.class.getClassLoader(),
                new Class<?>[] {ContactService.class}, (proxy, method, args) ->
                        method.getReturnType() == int.class ? (Object) 0
                                : method.getReturnType() == boolean.class ? (Object) false : null);
        assertEquals(0, peer.login(quiet, user, password, "", "127.0.0.1", server.getPort()));
        return peer;
    }

    /** The first view of that type, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Settings from the main screen's menu, then the header at that position (0 Account ... 5 Help). */
    public static PreferenceFragment settings(AppHost host, int header) {
        shadowOf(host.top()).clickMenuItem(R.id.main_settings);
        host.step();
        return header(host, header);
    }

    /** On the settings headers: opens the one at that position. */
    public static PreferenceFragment header(AppHost host, int header) {
        MessengerPreferences settings = (MessengerPreferences) host.top();
        shadowOf(settings.getListView()).performItemClick(header);
        host.step();
        settings.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of the preference with that key. */
    public static void tap(AppHost host, PreferenceFragment screen, String key) {
        ListView rows = find(screen.getView(), ListView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
                shadowOf(rows).performItemClick(i);
            }
        }
        host.step();
    }
}
