package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.service.TrustedCertificateStore;
import com.novell.chat.MessengerClient;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.chat.ChatServer;

/** The start (issue 6): EULA, certificate, sign-in to the contact list, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobSteps {
    /**
     * Waits up to 15 seconds for a showing ERROR_DF dialog and returns it. A test that expects a
     * second error must let the first one go before calling this again.
     */
    private AlertDialog waitForError() {
        assertTrue(host.waitFor(() -> dialog(host, "ERROR_DF") != null, 15000));
        return (AlertDialog) dialog(host, "ERROR_DF");
    }

    /** Taps Sign-in and, as the user would, Continue on the stand-in's certificate. */
    private void signIn(LoginActivity login, String user, String password) {
        // It expects the certificate prompt on every call, so it suits only a sign-in made before
        // the certificate is pinned.
        type(login, server, user, password);
        login.findViewById(R.id.loginButton).performClick();
        AlertDialog prompt = waitForError();
        assertEquals(login.getString(R.string.untrusted_certificate_message, "127.0.0.1"),
                shadowMessage(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /**
     * Success requires both conditions: the main screen in front and the service connected.
     */
    private boolean onMainScreen() {
        return host.top() instanceof MessengerMain && host.service.isConnected();
    }

    @Test
    public void eulaShowsOnFirstRunAndDeclineExits() {
        launch(host);
        Dialog eula = dialog(host, "LicenseFrag");
        assertNotNull(eula);
        // The licence body must not repeat the heading text shown in the dialog title.
        assertFalse("the heading shows once", ((TextView) eula.findViewById(R.id.eulaText)).getText().toString()
                .contains(((TextView) eula.findViewById(R.id.dialogTitle)).getText()));
        ((Button) eula.findViewById(R.id.negativeButton)).performClick();
        assertTrue("the app closes", host.waitFor(() -> host.top() == null, 5000));
    }

    @Test
    public void eulaAcceptGoesOnToSignIn() {
        LoginActivity login = behindLicence(host);
        assertEquals(null, dialog(host, "LicenseFrag"));
        // Accepting records eula_key as true in the eula_prefs shared preferences.
        assertTrue(login.getSharedPreferences("eula_prefs", 0).getBoolean("eula_key", false));
        assertTrue(host.top() == login && !login.isFinishing());
    }

    @Test
    public void untrustedCertificateContinuePinsItAndSignsIn() {
        signIn(behindLicence(host), "alice", "apple1");
        assertTrue(host.waitFor(this::onMainScreen, 20000));
        // The trust store is keyed by an "address:port" alias. After Continue, the server's own
        // certificate counts as trusted under that alias.
        TrustedCertificateStore store = new TrustedCertificateStore(host.app);
        store.setAlias("127.0.0.1:" + server.getPort());
        assertTrue(store.isTrusted(new X509Certificate[] {ChatServer.certificate()}));
    }

    @Test
    public void signInShowsContactsInFoldersWithPresence() throws Exception {
        signIn(behindLicence(host), "alice", "apple1");
        assertTrue(host.waitFor(this::onMainScreen, 20000));
        // Bob signs in elsewhere (trusting what the app pinned) and turns busy.
        MessengerClient bob = peer("bob", "banana2", null);
        // Status 3 is set by bob's peer and is expected back unchanged as bob's presence in the
        // app's list.
        assertEquals(0, bob.setUserStatus(3, "Busy", null));

        ContactListFragment list = (ContactListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
        // Presence reaches the list asynchronously, hence the wait. Friends then holds 2 contacts,
        // and carol shows 1.
        assertTrue(host.waitFor(() -> presence(list, "Bob") == 3, 10000));
        assertEquals(2, list.getAdapter().getChildrenCount(friends(list)));
        assertEquals(1, presence(list, "Carol"));

        // Dave's administrator lets no password be saved: with "Save password" ticked, none is kept.
        LoginActivity login = signOut(host);
        ((EditText) login.findViewById(R.id.loginName)).setText("dave");
        // One click ticks "Save password", so the empty field after the next sign-out shows that
        // no password was kept for dave.
        login.findViewById(R.id.savePasswordCB).performClick();
        signInAgain(host, "date4");
        assertEquals("", ((EditText) signOut(host).findViewById(R.id.password)).getText().toString());
    }

    /** The presence shown for a contact in the Friends folder, -1 when not shown there. */
    private static int presence(ContactListFragment list, String name) {
        // The guard folder >= 0 skips the loop when there is no Friends folder. The first contact
        // whose display name starts with name wins. For example, "Bob" matches a display name that
        // begins "Bob".
        int folder = friends(list);
        for (int c = 0; folder >= 0 && c < list.getAdapter().getChildrenCount(folder); c++) {
            Contact contact = (Contact) list.getAdapter().getChild(folder, c);
            if (contact.getDisplayName().startsWith(name)) {
                return contact.getPresence();
            }
        }
        return -1;
    }

    @Test
    public void refusedSignInShowsTheReason() {
        LoginActivity login = behindLicence(host);
        // The wrong password still passes through the certificate prompt inside signIn. The
        // refusal then comes as a second ERROR_DF.
        signIn(login, "alice", "wrong");
        AlertDialog error = waitForError();
        assertEquals(login.getString(R.string.invalid_credentials), shadowMessage(error));
        assertTrue(host.top() == login);

        // The administrator disabled mobile access for erin.
        error.dismiss();
        // Waits until the refusal has gone, so the next waitForError cannot return the old dialog.
        assertTrue(host.waitFor(() -> dialog(host, "ERROR_DF") == null, 15000));
        type(login, server, "erin", "elder5");
        login.findViewById(R.id.loginButton).performClick();
        // The assertion expects the access-disabled message straight away, with no certificate
        // prompt before it.
        assertEquals(login.getString(R.string.modbile_access_disabled), shadowMessage(waitForError()));
    }

    @Test
    public void emptyFieldKeepsSignInDisabled() {
        LoginActivity login = behindLicence(host);
        type(login, server, "alice", "apple1");
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        ((EditText) login.findViewById(R.id.password)).setText("");
        // Clearing only the password is enough to disable Sign-in again.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
    }

    private static String shadowMessage(AlertDialog dialog) {
        // Reads the message that Robolectric's shadow recorded for the dialog, as a String for
        // assertEquals.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }
}
