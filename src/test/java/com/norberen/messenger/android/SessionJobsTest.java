/*
 * Drives the app through its real screens in Robolectric against the ChatServer that JobSteps
 * starts for each test. It covers the settings headers, sign-out, being bumped by a second session
 * of the same client, reconnecting after the server drops, and an automatic reconnect that fails
 * on its credentials. Each test first signs in through JobSteps.signIn. Peers, which are second
 * MessengerClient sessions, then provoke or observe presence changes. After each UI action,
 * host.step() runs the queued work so the next assertion sees the screen that follows.
 */
package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.preferences.FilrPasscodePreferenceFragment;
import com.norberen.messenger.android.preferences.HelpPreferencesFragment;
import com.norberen.messenger.android.service.NMService;
import com.novell.chat.MessengerClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.chat.ChatServer;

/** Settings (23), sign out (25), exit (26), bumped and reconnect feedback (27). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends JobSteps {
    /**
     * Presses Back on whatever activity is in front, then lets the app settle so the next header()
     * or check finds the screen beneath it.
     */
    private void back() {
        host.top().onBackPressed();
        host.step();
    }

    /** The number of contacts the main screen shows in the Friends folder. */
    private static int friendsShown(MessengerMain main) {
        // The main screen's contact list fragment. friends(list) picks the Friends folder by name,
        // so the count covers that folder only.
        ContactListFragment list = (ContactListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
        return list.getAdapter().getChildrenCount(friends(list));
    }

    /**
     * Signs in as alice with bob online, then opens headers 0 to 5 in turn, returning to the
     * header list between each. Along the way it toggles "online contacts only" and finally counts
     * Friends again on the main screen.
     */
    @Test
    public void settingsScreensOpenAndOnlineOnlyHidesOfflineContacts() throws Exception {
        MessengerMain main = JobSteps.signIn(host, server, "alice", "apple1");
        peer("bob", "banana2", null);
        assertEquals("Bob online, Carol offline", 2, friendsShown(main));

        shadowOf(main).clickMenuItem(R.id.main_settings);
        host.step();
        // Confirms the settings activity is in front before header() casts host.top() to
        // MessengerPreferences.
        assertEquals("Settings", host.top().getTitle().toString());
        PreferenceFragment account = JobSteps.header(host, 0);
        assertEquals("alice", account.findPreference("user_id").getSummary());
        assertEquals("127.0.0.1", account.findPreference("server_url").getSummary());
        assertEquals(String.valueOf(server.getPort()), account.findPreference("server_port").getSummary());
        // Back leaves the header's fragment for the header list, so the next header() call finds
        // MessengerPreferences again.
        back();
        PreferenceFragment general = JobSteps.header(host, 1);
        assertEquals("1.0", general.findPreference("version_id").getSummary());
        // A single tap flips the preference; the final count of 1 depends on it having been off
        // before.
        JobSteps.tap(host, general, "prefs_online_contacts_only");
        back();
        assertEquals("Never", JobSteps.header(host, 2).findPreference("prefs_list_event_vibrate").getSummary());
        back();
        assertEquals("Never", JobSteps.header(host, 3).findPreference("prefs_list_event_history").getSummary());
        back();
        assertTrue(JobSteps.header(host, 4) instanceof FilrPasscodePreferenceFragment);
        back();
        PreferenceFragment help = JobSteps.header(host, 5);
        assertTrue(help instanceof HelpPreferencesFragment && JobSteps.find(help.getView(), WebView.class) != null);
        back();
        // The second Back closes Settings itself and returns to the main screen.
        back();

        // The main screen must be in front and resumed before the Friends folder is counted again.
        assertTrue(host.waitFor(() -> host.top() == main && main.isResumed(), 5000));
        assertEquals("only Bob", 1, friendsShown(main));
    }

    @Test
    public void signOutReturnsToSignInAndBackThereExits() throws Exception {
        JobSteps.signIn(host, server, "alice", "apple1");
        MessengerClient bob = peer("bob", "banana2", null);
        assertTrue(host.waitFor(() -> bob.findContact(ALICE).getType() == 2, 10000));

        JobSteps.signOut(host);
        assertTrue("Bob sees Alice offline", host.waitFor(() -> bob.findContact(ALICE).getType() == 1, 10000));
        assertFalse(host.service.isConnected());

        // Back on the sign-in screen that sign-out leaves in front closes the app, so no activity
        // remains on top.
        back();
        assertTrue("the app closes", host.waitFor(() -> host.top() == null, 5000));
    }

    @Test
    public void signingInElsewhereBumpsWithTheMessage() throws Exception {
        JobSteps.signIn(host, server, "alice", "apple1");
        // The same client (user agent) signing in again bumps the first session.
        Field agent = MessengerClient.class.getDeclaredField("userAgent");
        // userAgent is private in MessengerClient, so reflection reads the agent of the app's own
        // session. The peer then signs in as the same client.
        agent.setAccessible(true);
        peer("alice", "apple1", (String) agent.get(host.service.getSession()));

        // Both conditions must hold: the app falls back to the sign-in screen and shows the reason
        // there in ERROR_DF.
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity
                && JobSteps.dialog(host, "ERROR_DF") != null, 10000));
        AlertDialog message = (AlertDialog) JobSteps.dialog(host, "ERROR_DF");
        assertEquals(host.app.getString(R.string.disconnected), shadowOf(message).getTitle().toString());
        assertEquals(host.app.getString(R.string.bumped), shadowOf(message).getMessage().toString());
        assertFalse(host.service.isConnected());
    }

    @Test
    public void droppedConnectionComesBackWhenTheNetworkChanges() throws Exception {
        MessengerMain main = JobSteps.signIn(host, server, "alice", "apple1");
        // The restarted server has to listen on the same port, because the app reconnects to the
        // address and port it signed in with.
        int port = server.getPort();
        // Stopping the server drops the app's connection, and the app returns to the sign-in
        // screen.
        server.stop();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));

        server = ChatServer.start(port);
        // Replies are held until "Connecting..." has been seen.
        server.setReplyDelay(5000);
        // Robolectric's shadow reports Wi-Fi as connected. The CONNECTIVITY_ACTION broadcast then
        // tells the app that the network changed, which starts the reconnect.
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity
                && JobSteps.dialog(host, "CONNECTING_DF") != null, 10000));
        // Back leaves it: its Cancel button is the way out.
        JobSteps.dialog(host, "CONNECTING_DF").onBackPressed();
        host.step();
        // The connecting dialog must still be showing after Back.
        assertTrue("still connecting", JobSteps.dialog(host, "CONNECTING_DF") != null);
        // Releasing the held replies lets the reconnect finish, and the app goes back to the same
        // main activity it had.
        server.setReplyDelay(0);
        assertTrue(host.waitFor(() -> host.top() == main && host.service.isConnected(), 20000));
    }

    @Test
    public void badCredentialsStopTheAutomaticReconnect() throws Exception {
        JobSteps.signIn(host, server, "alice", "apple1");
        MessengerDatabase database = MessengerDatabase.getInstance(host.app);
        // Overwrites the saved password of the last account, so any sign-in from saved data is
        // refused.
        database.updateAccountPassword(database.getLastLoginAccount(), "wrong", 1);

        // Collects each DISCONNECTED local broadcast; a non-empty list is the wait condition
        // below.
        List<Intent> disconnected = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnected.add(intent);
            }
        }, new IntentFilter("com.novell.messenger.android.DISCONNECTED"));

        // A restarted service signs in again with the saved account.
        NMService restarted = Robolectric.buildService(NMService.class).create().startCommand(0, 1).get();
        assertTrue(host.waitFor(() -> !disconnected.isEmpty(), 15000));
        // After the refusal the service neither keeps retrying nor stays connected.
        assertFalse(restarted.isReconnecting());
        assertFalse(restarted.isConnected());
        // The test ends the service instance it built itself.
        restarted.onDestroy();
    }
}
