package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.service.ContactList;
import com.norberen.messenger.android.service.TrustedCertificateStore;
import com.novell.chat.ContactService;
import com.novell.chat.MessengerClient;

import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.chat.ChatServer;

/** The start (issue 6): EULA, certificate, sign-in to the contact list, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ChatServer server;
    private AppHost host;
    private MessengerClient peer;

    @Before
    public void setUp() throws Exception {
        server = ChatServer.start(0);
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.logout();
        }
        host.close();
        server.stop();
    }

    private LoginActivity launchToLogin() {
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        return (LoginActivity) host.top();
    }

    private Dialog dialog(String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    private LoginActivity behindEula() {
        LoginActivity login = launchToLogin();
        Dialog eula = dialog("LicenseFrag");
        assertNotNull("EULA on first run", eula);
        ((Button) eula.findViewById(R.id.positiveButton)).performClick();
        host.step();
        return login;
    }

    private void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
    }

    private AlertDialog waitForError() {
        assertTrue(host.waitFor(() -> dialog("ERROR_DF") != null, 15000));
        return (AlertDialog) dialog("ERROR_DF");
    }

    /** Taps Sign-in and, as the user would, Continue on the stand-in's certificate. */
    private void signIn(LoginActivity login, String user, String password) {
        type(login, user, password);
        login.findViewById(R.id.loginButton).performClick();
        AlertDialog prompt = waitForError();
        assertEquals(login.getString(R.string.untrusted_certificate_message, "127.0.0.1"),
                shadowMessage(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    private boolean onMainScreen() {
        return host.top() instanceof MessengerMain && host.service.isConnected();
    }

    @Test
    public void eulaShowsOnFirstRunAndDeclineExits() {
        launchToLogin();
        Dialog eula = dialog("LicenseFrag");
        assertNotNull(eula);
        assertFalse("the heading shows once", ((TextView) eula.findViewById(R.id.eulaText)).getText().toString()
                .contains(((TextView) eula.findViewById(R.id.dialogTitle)).getText()));
        ((Button) eula.findViewById(R.id.negativeButton)).performClick();
        assertTrue("the app closes", host.waitFor(() -> host.top() == null, 5000));
    }

    @Test
    public void eulaAcceptGoesOnToSignIn() {
        LoginActivity login = behindEula();
        assertEquals(null, dialog("LicenseFrag"));
        assertTrue(login.getSharedPreferences("eula_prefs", 0).getBoolean("eula_key", false));
        assertTrue(host.top() == login && !login.isFinishing());
    }

    @Test
    public void untrustedCertificateContinuePinsItAndSignsIn() {
        signIn(behindEula(), "alice", "apple1");
        assertTrue(host.waitFor(this::onMainScreen, 20000));
        TrustedCertificateStore store = new TrustedCertificateStore(host.app);
        store.setAlias("127.0.0.1:" + server.getPort());
        assertTrue(store.isTrusted(new X509Certificate[] {ChatServer.certificate()}));
    }

    @Test
    public void signInShowsContactsInFoldersWithPresence() throws Exception {
        signIn(behindEula(), "alice", "apple1");
        assertTrue(host.waitFor(this::onMainScreen, 20000));
        // Bob signs in elsewhere (trusting what the app pinned) and turns busy.
        peer = new MessengerClient();
        assertEquals(0, peer.login(quietContactService(), "bob", "banana2", "", "127.0.0.1", server.getPort()));
        assertEquals(0, peer.setUserStatus(3, "Busy", null));

        ContactListFragment list = (ContactListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
        assertTrue(host.waitFor(() -> bobPresence(list) == 3, 10000));
        assertEquals(2, list.getAdapter().getChildrenCount(friends(list)));
        assertEquals(1, presence(list, "Carol"));
    }

    private static int friends(ContactListFragment list) {
        for (int i = 0; i < list.getAdapter().getGroupCount(); i++) {
            Object group = list.getAdapter().getGroup(i);
            if (group instanceof ContactList.ContactGroup
                    && "Friends".equals(((ContactList.ContactGroup) group).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The presence shown for a contact in the Friends folder, -1 when not shown there. */
    private static int presence(ContactListFragment list, String name) {
        int folder = friends(list);
        for (int c = 0; folder >= 0 && c < list.getAdapter().getChildrenCount(folder); c++) {
            Contact contact = (Contact) list.getAdapter().getChild(folder, c);
            if (contact.getDisplayName().startsWith(name)) {
                return contact.getPresence();
            }
        }
        return -1;
    }

    private static int bobPresence(ContactListFragment list) {
        return presence(list, "Bob");
    }

    @Test
    public void refusedSignInShowsTheReason() {
        LoginActivity login = behindEula();
        signIn(login, "alice", "wrong");
        AlertDialog error = waitForError();
        assertEquals(login.getString(R.string.invalid_credentials), shadowMessage(error));
        assertTrue(host.top() == login);

        // The administrator disabled mobile access for erin.
        error.dismiss();
        assertTrue(host.waitFor(() -> dialog("ERROR_DF") == null, 15000));
        type(login, "erin", "elder5");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.modbile_access_disabled), shadowMessage(waitForError()));
    }

    @Test
    public void emptyFieldKeepsSignInDisabled() {
        LoginActivity login = behindEula();
        type(login, "alice", "apple1");
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        ((EditText) login.findViewById(R.id.password)).setText("");
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
    }

    private static String shadowMessage(AlertDialog dialog) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /** A peer session's contact service that ignores every event. */
    private static ContactService quietContactService() {
        return (ContactService) Proxy.newProxyInstance(StartTest.class.getClassLoader(),
                new Class<?>[] {ContactService.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class || type == long.class) {
                        return type == long.class ? (Object) 0L : (Object) 0;
                    }
                    return null;
                });
    }
}
