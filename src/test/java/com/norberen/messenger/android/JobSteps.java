package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norberen.messenger.android.preferences.MessengerPreferences;
import com.norberen.messenger.android.service.ContactList;
import com.novell.chat.Conference;
import com.novell.chat.ContactService;
import com.novell.chat.Message;
import com.novell.chat.MessengerClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;

import standin.chat.ChatServer;

/**
 * Steps several job tests share: signing in through the real screens, peer sessions, Settings.
 * A job test extends it for its set-up: a stand-in server and the app for each test, and the
 * peers it opened, ended in one order.
 */
public class JobSteps {
    /** The stand-in's users' DNs. */
    public static final String ALICE = "cn=alice,ou=users,o=example";
    public static final String BOB = "cn=bob,ou=users,o=example";
    public static final String CAROL = "cn=carol,ou=users,o=example";
    public static final String DAVE = "cn=dave,ou=users,o=example";

    protected ChatServer server;
    protected AppHost host;
    protected final List<MessengerClient> peers = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        server = ChatServer.start(0);
        host = new AppHost();
    }

    /** The app signs out first, so the peers' sign-outs reach no live session. */
    @After
    public void endApp() throws Exception {
        host.close();
        for (MessengerClient peer : peers) {
            peer.logout();
        }
        server.stop();
    }

    /** A peer: a second session of that user (the app's user agent bumps the app), ended after the test. */
    protected MessengerClient peer(String user, String password, String agent) throws Exception {
        return peer(user, password, agent, null);
    }

    /** A peer whose session's ContactService calls go to calls (method name, arguments). */
    protected MessengerClient peer(String user, String password, String agent, BiConsumer<String, Object[]> calls)
            throws Exception {
        MessengerClient peer = new MessengerClient();
        peer.setUserAgent(agent);
        peer.setLocalFlags(true, true);
        ContactService events = (ContactService) Proxy.newProxyInstance(JobSteps.class.getClassLoader(),
                new Class<?>[] {ContactService.class}, (proxy, method, args) -> {
                    if (calls != null) {
                        calls.accept(method.getName(), args);
                    }
                    return method.getReturnType() == int.class ? (Object) 0 : null;
                });
        assertEquals(0, peer.login(events, user, password, "", "127.0.0.1", server.getPort()));
        peers.add(peer);
        return peer;
    }

    /** The peer writes to Alice, in a new conversation when conf is null; returns the conversation. */
    public static Conference says(MessengerClient peer, Conference conf, String text) {
        if (conf == null) {
            conf = peer.createSelfConversation();
            assertEquals(0, conf.inviteByName(ALICE, null));
        }
        Message message = conf.newMessage();
        assertEquals(0, message.setBody(text, 1));
        assertEquals(0, message.send());
        return conf;
    }

    /** The showing dialog of the front activity's dialog fragment with that tag, else null. */
    public static Dialog dialog(AppHost host, String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    /** Launches the app: the sign-in screen, under the licence on the first run. */
    public static LoginActivity launch(AppHost host) {
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        return (LoginActivity) host.top();
    }

    /** Launches the app and accepts the licence: the sign-in screen. */
    public static LoginActivity behindLicence(AppHost host) {
        LoginActivity login = launch(host);
        Dialog licence = dialog(host, "LicenseFrag");
        assertNotNull("the licence on the first run", licence);
        ((Button) licence.findViewById(R.id.positiveButton)).performClick();
        host.step();
        return login;
    }

    /** Types the sign-in values for the stand-in. */
    public static void type(LoginActivity login, ChatServer server, String user, String password) {
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
    }

    /** Launches the app and signs in: the licence, the form, Continue on the stand-in's certificate. */
    public static MessengerMain signIn(AppHost host, ChatServer server, String user, String password) {
        type(behindLicence(host), server, user, password);
        submit(host);
        return (MessengerMain) host.top();
    }

    /** On the sign-in screen, which keeps the last user and server: types the password, signs in. */
    public static void signInAgain(AppHost host, String password) {
        ((EditText) host.top().findViewById(R.id.password)).setText(password);
        submit(host);
    }

    /** Taps Sign-in, and Continue on the stand-in's certificate if asked; waits for the main screen. */
    public static void submit(AppHost host) {
        LoginActivity login = (LoginActivity) host.top();
        login.findViewById(R.id.loginButton).performClick();
        host.waitFor(() -> host.top() != login || dialog(host, "ERROR_DF") != null, 15000);
        if (host.top() == login && dialog(host, "ERROR_DF") != null) {
            ((AlertDialog) dialog(host, "ERROR_DF")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(host.waitFor(() -> host.top() instanceof MessengerMain && host.service.isConnected(), 20000));
    }

    /** Settings, Account, Sign out: the sign-in screen. */
    public static LoginActivity signOut(AppHost host) {
        tap(host, settings(host, 0), "sign_out");
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        return (LoginActivity) host.top();
    }

    /** The position of the Friends folder in a contact list, -1 when it shows none. */
    public static int friends(AbstractContactListFragment list) {
        for (int i = 0; i < list.getAdapter().getGroupCount(); i++) {
            Object group = list.getAdapter().getGroup(i);
            if (group instanceof ContactList.ContactGroup
                    && "Friends".equals(((ContactList.ContactGroup) group).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row's quick-action button, then the entry of that title in the pop-up. */
    public static void quickAction(AppHost host, View row, String title) {
        row.findViewById(R.id.quickActionButton).performClick();
        host.step();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no quick action " + title);
    }

    /** The first view of that type, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** The first view that matches, depth first. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Back, as often as it takes, until that screen is in front again. */
    public static void backTo(AppHost host, Activity screen) {
        assertTrue(host.waitFor(() -> {
            if (host.top() != screen) {
                host.top().onBackPressed();
            }
            return host.top() == screen;
        }, 10000));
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
