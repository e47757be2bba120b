/*
 * Drives the contact flows of the messenger through its real activities and fragments under
 * Robolectric: managed configuration filling or locking the sign-in form, search over stored
 * messages and the directory, contact details that follow presence, and adding or removing
 * contacts. Managed settings reach the app through the shadow RestrictionsManager and a broadcast.
 * Started config services are then run by hand. Lists are read by building each adapter row fresh
 * and flattening its TextViews into 'text|' strings, so whole screens can be compared as plain
 * text. Server replies arrive asynchronously, so most checks poll with host.waitFor instead of
 * asserting at once.
 */
package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.ContactList;
import com.norberen.messenger.android.service.MDMConfigService;
import com.novell.chat.MessengerClient;
import com.novell.common.mdmconfig.MdmConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Managed pre-configuration, search, contact details, add and remove a contact (issue 8), through
 * the real screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest extends JobSteps {
    /**
     * The four sign-in inputs a managed configuration fills; the tests expect all of them disabled
     * when the configuration locks the form and all enabled when it does not.
     */
    private static final int[] FIELDS = {R.id.loginName, R.id.password, R.id.address, R.id.port};

    /**
     * Passes this test's inherited host and server to the static JobSteps.signIn and returns the
     * main screen reached after signing in.
     */
    private MessengerMain signIn(String user, String password) {
        return JobSteps.signIn(host, server, user, password);
    }

    /** A peer writes to Alice; the app has stored it. */
    private void sendToAlice(MessengerClient from, String text) {
        // Passes no conference, then polls the app's own message store rather than any screen, so
        // the wait holds whichever screen is on top and later searches are sure to find the text.
        says(from, null, text);
        assertTrue(host.waitFor(() -> !MessengerDatabase.getInstance(host.app).searchMessages(text).isEmpty(), 10000));
    }

    /** Sets the managed configuration as an MDM would; null values are left out. */
    private void manage(String user, String password, String locked) {
        // The address and port point at the test server this class signs in to, so a form filled
        // from this bundle can sign in for real.
        Bundle config = new Bundle();
        config.putString("server", "127.0.0.1");
        config.putString("port", String.valueOf(server.getPort()));
        config.putString("username", user);
        config.putString("password", password);
        config.putString("configLocked", locked);
        // Robolectric's shadow holds the bundle as the app's restrictions; the broadcast then
        // tells the app they changed, as the platform would after an MDM update.
        RestrictionsManager manager = (RestrictionsManager) host.app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(config);
        host.app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        host.step();
        // The platform runs the config service the app started.
        Intent started;
        // Drains every queued service start until none is left; only apply-config intents are
        // built into MDMConfigService and handled synchronously, and any other started service is
        // consumed and ignored.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            if (MdmConfigManager.ACTION_APPLY_CONFIG.equals(started.getAction())) {
                Robolectric.buildIntentService(MDMConfigService.class, started).create().handleIntent();
            }
        }
        host.step();
    }

    /**
     * Returns the input's current text; an unfilled field gives an empty string, which the
     * unlocked-configuration test checks before managing.
     */
    private static String field(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private SearchFragment search(MessengerMain main, String text) {
        // Opens search through its menu item only when the fragment is not already shown, so
        // repeated calls in one test keep the same fragment and results list; setting the text is
        // what runs the query.
        if (!MessengerMain.isFragmentShown(main.getSupportFragmentManager().findFragmentById(R.id.searchFragment))) {
            shadowOf(main).clickMenuItem(R.id.menu_search);
            host.step();
        }
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        search.getSearchText().setText(text);
        return search;
    }

    /**
     * Depth-first flattening: a TextView returns its text plus '|' at once, a ViewGroup joins its
     * children in order, and any other view adds nothing. A contact row with title 'Bob Baker' and
     * an empty second text gives 'Bob Baker||', which is why contact rows in the assertions end
     * with two bars.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    /** The rows a list shows, one a line, each as its texts joined by '|'. */
    private static String rows(ListView list) {
        // Each row is built from the adapter with no recycled view, so rows that are not laid out
        // still appear; section headers come out as one-text lines such as 'Conversations|'.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    /**
     * Substring match on the flattened row, so 'Ask Dave' finds 'Bob Baker|Ask Dave about it|';
     * the first match wins, and with none the test fails printing the whole list.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    private void tapRow(ListView list, String text) {
        int i = position(list, text);
        // The freshly built view is not attached to the list; the index is passed as both position
        // and id so the item-click listener runs as for a tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.step();
    }

    private void tapRowAction(ListView list, String text, String action) {
        quickAction(host, list.getAdapter().getView(position(list, text), null, list), action);
    }

    /** Picks the folder in the folder picker showing and taps Select. */
    private void pickFolder(String folder) {
        // The picker must list these three folders in this order before one is chosen, so every
        // add test also checks the folder layout on the server.
        Dialog picker = dialog(host, "ChooseContacts");
        ListView folders = picker.findViewById(R.id.folderListView);
        assertEquals("Outside folders|\nFriends|\nWork|\n", rows(folders));
        tapRow(folders, folder);
        picker.findViewById(R.id.positiveButton).performClick();
        host.step();
    }

    private boolean toast(String text) {
        // Compares only with the latest toast, so a wait succeeds once the expected text is the
        // most recent one; an earlier match followed by another toast would not count.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static ContactListFragment contactList(MessengerMain main) {
        return (ContactListFragment) main.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
    }

    /** The contact of that name in a folder of the contact list, with its folder and row. */
    private static Object[] listed(MessengerMain main, String name) {
        // Walks every group and its children; groups that are not ContactList.ContactGroup get no
        // iterations because of the instanceof check in the loop condition. Names match by prefix,
        // so 'Dave' finds 'Dave Dawson'. The array holds contact, folder name, group index and
        // child index, and callers pick by slot, for example [1] to compare with 'Work'.
        ContactExpandableListAdapter adapter = contactList(main).getAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; adapter.getGroup(g) instanceof ContactList.ContactGroup && c < adapter.getChildrenCount(g); c++) {
                Contact contact = (Contact) adapter.getChild(g, c);
                if (contact.getDisplayName().startsWith(name)) {
                    return new Object[] {contact, ((ContactList.ContactGroup) adapter.getGroup(g)).getName(), g, c};
                }
            }
        }
        return null;
    }

    private void tapContactAction(MessengerMain main, String name, String action) {
        Object[] row = listed(main, name);
        // Rebuilds the contact's child row from the group and child indexes that listed found,
        // then opens the named quick action on it.
        quickAction(host, contactList(main).getAdapter().getChildView((Integer) row[2], (Integer) row[3], false, null,
                contactList(main).getExpandableListView()), action);
    }

    /**
     * Returns the conversationId extra, or -1 when the intent has none, which then fails any
     * comparison with a stored id.
     */
    private static int conversationShown(android.app.Activity activity) {
        assertTrue(activity instanceof ConversationWindowActivity);
        return activity.getIntent().getIntExtra("conversationId", -1);
    }

    // ---- the jobs ----

    @Test
    public void managedConfigurationFillsAndLocksTheSignIn() {
        // A null lock value still locks the form, as the disabled fields and hidden save-password
        // box below show.
        manage("alice", "apple1", null);
        LoginActivity login = behindLicence(host);
        for (int id : FIELDS) {
            assertFalse(login.findViewById(id).isEnabled());
        }
        assertEquals("alice|apple1|127.0.0.1|" + server.getPort(), field(login, R.id.loginName) + "|"
                + field(login, R.id.password) + "|" + field(login, R.id.address) + "|" + field(login, R.id.port));
        assertEquals(View.GONE, login.findViewById(R.id.savePasswordCB).getVisibility());
        submit(host);
        assertEquals(ALICE, host.service.getSession().getUserDn());
    }

    @Test
    public void searchFindsMessagesThenTheDirectoryAndOpensTheChat() throws Exception {
        MessengerMain main = signIn("alice", "apple1");
        // Cancel closes the search, as Back does.
        search(main, "").getView().findViewById(R.id.cancelButton).performClick();
        host.step();
        assertFalse(MessengerMain.isFragmentShown(main.getSupportFragmentManager().findFragmentById(R.id.searchFragment)));
        // Bob's message must be stored first because message results come from the local database.
        sendToAlice(peer("bob", "banana2", null), "Ask Dave about it");
        SearchFragment search = search(main, "Dave");
        ListView results = search.getResultsList();
        // Message hits show at once under 'Conversations', while the visible spinner shows the
        // directory query is still running.
        assertEquals("Conversations|\nBob Baker|Ask Dave about it|\n", rows(results));
        assertEquals(View.VISIBLE, main.findViewById(R.id.spinnerProgressBar).getVisibility());
        View row = results.getAdapter().getView(position(results, "Ask Dave"), null, results);
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.subText)).getText();
        // The match is marked by a yellow background span covering exactly 'Dave' inside the
        // message text.
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(Color.YELLOW, marks[0].getBackgroundColor());
        assertEquals("Dave", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());

        // Directory hits arrive later under their own header, after which the spinner is hidden.
        assertTrue(host.waitFor(() -> rows(results).contains("Directory|\nDave Dawson|"), 10000));
        assertEquals(View.GONE, main.findViewById(R.id.spinnerProgressBar).getVisibility());
        // Tapping a directory person opens a conversation whose other stored participant is that
        // person.
        tapRow(results, "Dave Dawson");
        int conversation = conversationShown(host.top());
        assertEquals(DAVE, MessengerDatabase.getInstance(host.app).getOtherParticipant(conversation).getContactDn());
    }

    @Test
    public void contactDetailsShowDirectoryPropertiesAndFollowTheStatus() throws Exception {
        MessengerMain main = signIn("alice", "apple1");
        tapContactAction(main, "Bob", "View details");
        assertTrue(host.top() instanceof DetailsWindowActivity);
        ListView details = host.top().findViewById(R.id.details);
        // Details load asynchronously: first the header row with name and presence, then the
        // directory properties in order.
        assertTrue(host.waitFor(() -> rows(details).equals(
                "Bob Baker|Offline|\nEmail|bob@example.org|\nFull name|Bob Baker|\n"), 10000));
        // Bob's peer session sets status type 3 with text 'Busy'; the call must return 0, and the
        // open details header must follow the change.
        assertEquals(0, peer("bob", "banana2", null).setUserStatus(3, "Busy", null));
        assertTrue(host.waitFor(() -> rows(details).startsWith("Bob Baker|Busy|\n"), 10000));
    }

    @Test
    public void addContactToTheChosenFolder() throws Exception {
        MessengerMain main = signIn("alice", "apple1");
        ListView results = search(main, "Dav").getResultsList();
        // The partial name 'Dav' is enough; the directory hit must arrive before its row can be
        // acted on.
        assertTrue(host.waitFor(() -> rows(results).contains("Dave Dawson"), 10000));
        tapRowAction(results, "Dave Dawson", "Add contact");
        pickFolder("Work");
        assertTrue(host.waitFor(() -> toast("Dave Dawson added to Work"), 10000));
        main.onBackPressed();
        host.step();
        // After leaving search, Dave is found in the contact list under the folder that was
        // picked.
        assertEquals("Work", listed(main, "Dave")[1]);
        // The server keeps him: his presence reaches the list when he signs in.
        peer("dave", "date4", null);
        assertTrue(host.waitFor(() -> ((Contact) listed(main, "Dave")[0]).getPresence() == 2, 10000));
    }

    @Test
    public void removeContactFromItsFolder() throws Exception {
        MessengerMain main = signIn("alice", "apple1");
        tapContactAction(main, "Carol", "Remove contact");
        assertTrue(host.waitFor(() -> toast("Carol Carter removed"), 10000));
        // Removal is checked three ways: gone from the list, Bob left as he was, and absent from
        // Alice's server-side list as read through a second peer session for Alice.
        assertNull(listed(main, "Carol"));
        assertEquals("Bob Baker", ((Contact) listed(main, "Bob")[0]).getDisplayName());
        assertNull(peer("alice", "apple1", null).findContact(CAROL));
    }

    // ---- rules and error paths ----

    @Test
    public void addingAListedContactOrYourselfShowsTheCodesMessage() throws Exception {
        MessengerMain main = signIn("alice", "apple1");
        tapContactAction(main, "Bob", "View details");
        // The details window's button starts the add flow for Bob, who is already listed.
        host.top().findViewById(R.id.button).performClick();
        host.step();
        pickFolder("Friends");
        assertTrue(host.waitFor(() -> toast("The contact is already in your list."), 10000));
        host.top().finish();
        host.step();

        // Adding the signed-in user herself is refused with a different message.
        ListView results = search(main, "Alice").getResultsList();
        assertTrue(host.waitFor(() -> rows(results).contains("Directory|\nAlice Archer|"), 10000));
        tapRowAction(results, "Alice Archer", "Add contact");
        pickFolder("Outside folders");
        assertTrue(host.waitFor(() -> toast("This contact may not be added."), 10000));
        // Neither refusal changed the listed contacts.
        assertEquals("Bob Baker,Carol Carter", ((Contact) listed(main, "Bob")[0]).getDisplayName() + ","
                + ((Contact) listed(main, "Carol")[0]).getDisplayName());
    }

    @Test
    public void searchSectionsListedAndRecentContactsAndOpensAMessageWhereItIs() throws Exception {
        MessengerMain main = signIn("alice", "apple1");
        // Dave writes first and Bob second; both messages contain 'Da', and Bob's later one is
        // expected first among the conversations.
        sendToAlice(peer("dave", "date4", null), "The data is ready");
        sendToAlice(peer("bob", "banana2", null), "Dave has the data");
        ListView results = search(main, "Da").getResultsList();
        // Dave, known from his chat but not listed, is a recent contact, and not again in the directory.
        assertTrue(host.waitFor(() -> main.findViewById(R.id.spinnerProgressBar).getVisibility() == View.GONE, 10000));
        assertEquals("Recent contacts|\nDave Dawson||\nConversations|\nBob Baker|Dave has the data|\n"
                + "Dave Dawson|The data is ready|\n", rows(results));
        // 'Bo' matches listed contact Bob, shown under 'Contacts' with an empty second text.
        search(main, "Bo");
        assertTrue(rows(results).startsWith("Contacts|\nBob Baker||\n"));
        // An empty query clears the results entirely, headers included.
        search(main, "");
        assertEquals("", rows(results));

        search(main, "has the");
        // Tapping a message hit opens its conversation and passes that message's id as the
        // messageId extra.
        tapRow(results, "Dave has the data");
        Message message = MessengerDatabase.getInstance(host.app).searchMessages("Dave has the data").get(0);
        assertEquals(message.getConversationId(), conversationShown(host.top()));
        assertEquals(message.getId(), host.top().getIntent().getIntExtra("messageId", -1));
    }

    @Test
    public void changedManagedConfigurationRefillsTheSignInAndUnlockedStaysEditable() {
        LoginActivity login = behindLicence(host);
        // With no configuration yet, the form starts empty.
        assertEquals("", field(login, R.id.loginName));
        // Managing while the sign-in screen is open refills it in place; 'false' leaves every
        // field editable and the save-password box visible.
        manage("bob", "banana2", "false");
        assertEquals("bob", field(login, R.id.loginName));
        assertEquals("banana2", field(login, R.id.password));
        for (int id : FIELDS) {
            assertTrue(login.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.savePasswordCB).getVisibility());
        submit(host);
        assertEquals("cn=bob,ou=users,o=example", host.service.getSession().getUserDn());
    }

    @Test
    public void lockedConfigurationNamingAnotherUserSignsOutToItsValues() {
        signIn("alice", "apple1");
        // A locked configuration naming someone other than the signed-in Alice ends her session
        // and returns to sign-in with Bob's name filled and locked.
        manage("bob", "banana2", "true");
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        LoginActivity login = (LoginActivity) host.top();
        assertEquals("bob", field(login, R.id.loginName));
        assertFalse(login.findViewById(R.id.loginName).isEnabled());
        assertFalse(host.service.isConnected());
    }
}
