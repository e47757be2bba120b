/*
 * Exercises the chat flows of the messenger through its real activities under Robolectric: the
 * conversations tab and its unread badges, opening chats from a contact, a conversation row or a
 * search hit, sending and receiving, emoticons, notifications, message actions, history clean-up
 * and refusals to send. Alice signs in through the app, while Bob, and in some tests Carol, sign
 * in as separate MessengerClient peer sessions. A listener on Bob's session records each body and
 * conference he receives into two copy-on-write lists that the tests poll. Screens are read back
 * from their laid-out child views, so most checks wait until server traffic has reached the
 * visible list.
 */
package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessageType;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.novell.chat.Conference;
import com.novell.chat.MessengerClient;
import com.novell.chat.PresenceStatus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation jobs (issue 7: 6-11 and 28) through the real screens against the stand-in,
 * with Bob (and Carol) signed in as peers through their own sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest extends JobSteps {
    /** The texts of the messages Bob's session received. */
    private final List<String> bobGot = new CopyOnWriteArrayList<>();
    /** The conference each of them came in. */
    private final List<String> bobConferences = new CopyOnWriteArrayList<>();
    /**
     * Bob's peer session, opened by signIn; tests use it to write as Bob, leave his conferences or
     * log him out.
     */
    private MessengerClient bob;

    // ---- the user's side ----

    private MessengerMain signIn() throws Exception {
        // Alice signs in through the app first, then Bob opens his own session with a callback
        // listener.
        MessengerMain main = JobSteps.signIn(host, server, "alice", "apple1");
        bob = peer("bob", "banana2", null, (name, args) -> {
            // The listener gets each callback by name with its arguments; only onMessage is
            // recorded, taking args[1] as the message and args[2] as its conference. The lists are
            // copy-on-write so the test can iterate them while callbacks append.
            if ("onMessage".equals(name)) {
                bobConferences.add(((Conference) args[2]).getObjectId());
                bobGot.add(((com.novell.chat.Message) args[1]).getBody());
            }
        });
        return main;
    }

    private void waitFor(BooleanSupplier condition) {
        // A timeout message names the top activity, showing which screen the app was stuck on.
        assertTrue("on " + host.top(), host.waitFor(condition, 10000));
    }

    private ContactListFragment contactList() {
        // Reads the contact list from whatever FragmentActivity is on top, so the main screen must
        // be showing.
        return (ContactListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
    }

    /** Taps a contact of the Friends folder (Bob 0, Carol 1). */
    private void tapFriend(int child) {
        ExpandableListView list = contactList().getExpandableListView();
        // Converts the Friends group and child into a packed position and then the flat list
        // position that performItemClick takes; the null view means only the click listener sees
        // the tap.
        long friend = ExpandableListView.getPackedPositionForChild(friends(contactList()), child);
        list.performItemClick(null, list.getFlatListPosition(friend), 0);
    }

    private ConversationWindowActivity openBob() {
        tapFriend(0);
        // The tap opens the conversation window asynchronously, so the helper waits for it before
        // returning.
        waitFor(() -> host.top() instanceof ConversationWindowActivity);
        return (ConversationWindowActivity) host.top();
    }

    /** Back from the conversation window to the main screen's conversations tab. */
    private ListView conversationsTab() {
        // From a conversation window, Up returns to the main screen first; the contact list
        // fragment's view is a TabHost, switched by its 'conversations' tag.
        if (host.top() instanceof ConversationWindowActivity) {
            shadowOf(host.top()).clickMenuItem(android.R.id.home);
            waitFor(() -> host.top() instanceof MessengerMain);
        }
        ((TabHost) host.top().findViewById(R.id.contactListFragment)).setCurrentTabByTag("conversations");
        host.step();
        return (ListView) host.top().findViewById(R.id.conversationList);
    }

    /** The conversation row (after the list header) showing that name, or null. */
    private View row(ListView list, String name) {
        // Starts at 1 because child 0 is the list header; only laid-out rows are scanned, so a row
        // scrolled off screen reads as missing.
        for (int i = 1; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.displayNameText))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void type(String text) {
        ((EditText) host.top().findViewById(R.id.messageComposeText)).setText(text);
    }

    private void send(String text) {
        type(text);
        // Clicks send with the compose text in place; tests then expect the box cleared once the
        // message goes out.
        host.top().findViewById(R.id.sendButton).performClick();
        host.step();
    }

    private ListView messages() {
        return (ListView) host.top().findViewById(R.id.messageList);
    }

    /** The texts the message list shows, top to bottom. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        // Uses the list's children, so only visible messages appear, in screen order; scrolled-off
        // ones are absent.
        for (int i = 0; i < messages().getChildCount(); i++) {
            texts.add(text(messages().getChildAt(i), R.id.messageText));
        }
        return texts;
    }

    private View shownRow(String text) {
        for (int i = 0; i < messages().getChildCount(); i++) {
            if (text.equals(text(messages().getChildAt(i), R.id.messageText))) {
                return messages().getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        // Gives null when the id is missing, the view is not a TextView or it is not VISIBLE, so a
        // hidden badge or sender name reads as null and tests assert null for 'none shown'.
        View child = view.findViewById(id);
        return child instanceof TextView && child.getVisibility() == View.VISIBLE
                ? ((TextView) child).getText().toString() : null;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a shown message and picks an entry of the options dialog. */
    private void messageAction(String text, int option) {
        // A long press on the text opens a DialogFragment tagged 'message_action_tag'; options are
        // picked by index, so for an own message 0 is Resend, 1 Copy text and 2 Delete.
        shownRow(text).findViewById(R.id.messageText).performLongClick();
        host.step();
        DialogFragment options = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("message_action_tag");
        ListView items = ((AlertDialog) options.getDialog()).getListView();
        items.performItemClick(null, option, option);
        host.step();
    }

    // ---- the jobs ----

    @Test
    public void conversationsTabListsNamesLastMessageAndUnreadCounts() throws Exception {
        MessengerMain main = signIn();
        // The returned conference is passed back in, so both messages land in one conversation and
        // its unread count reaches 2.
        Conference conf = says(bob, null, "Hi Alice");
        waitFor(() -> MessengerDatabase.getInstance(host.app).countUnreadMessages() == 1);
        says(bob, conf, "Lunch today?");

        ListView list = conversationsTab();
        // The row's badge shows the unread count as text, and its second line shows the latest
        // message.
        waitFor(() -> row(list, "Bob Baker") != null && "2".equals(text(row(list, "Bob Baker"), R.id.badgeView)));
        assertEquals("Lunch today?", text(row(list, "Bob Baker"), R.id.conversationText));
        // The tab's own badge is told apart from the per-row badges with the same id by being
        // visible and sharing a parent with a tabImage.
        View tabBadge = find(main.findViewById(R.id.contactListFragment), v -> v.getId() == R.id.badgeView
                && ((View) v.getParent()).findViewById(R.id.tabImage) != null && v.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) tabBadge).getText().toString());
    }

    @Test
    public void chatOpensWithItsHistoryFromAContactAConversationRowOrASearchResult() throws Exception {
        MessengerMain main = signIn();
        says(bob, null, "Hi Alice");
        waitFor(() -> MessengerDatabase.getInstance(host.app).countUnreadMessages() == 1);

        // Opening from the contact list shows the history, the contact's name as title and a
        // presence logo; on this default screen the in-layout header is hidden and the compose box
        // enabled.
        ConversationWindowActivity window = openBob();
        waitFor(() -> shown().contains("Hi Alice"));
        assertEquals("Bob Baker", text(window.findViewById(R.id.abConversationTitle), R.id.abConversationTitle));
        assertNotNull("presence icon in the action bar", ((Toolbar) window.findViewById(R.id.action_bar)).getLogo());
        assertEquals(View.GONE, window.findViewById(R.id.header).getVisibility());
        assertTrue(window.findViewById(R.id.messageComposeText).isEnabled());

        ListView list = conversationsTab();
        waitFor(() -> row(list, "Bob Baker") != null);
        // The row and its position from getPositionForView are passed, so the list's listener sees
        // the real row tapped.
        list.performItemClick(row(list, "Bob Baker"), list.getPositionForView(row(list, "Bob Baker")), 0);
        waitFor(() -> host.top() instanceof ConversationWindowActivity && shown().contains("Hi Alice"));

        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        waitFor(() -> host.top() == main);
        // Search opens from the menu; result position 0 holds a section header, so position 1 is
        // Carol's contact row.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        ((EditText) main.findViewById(R.id.searchText)).setText("Carol");
        host.step();
        ListView results = (ListView) main.findViewById(R.id.results);
        Contact carol = (Contact) results.getItemAtPosition(1);
        assertEquals("Carol Carter", carol.getDisplayName());
        results.performItemClick(results.getChildAt(1), 1, 0);
        waitFor(() -> host.top() instanceof ConversationWindowActivity);
        assertEquals("Carol Carter", text(host.top().findViewById(R.id.abConversationTitle), R.id.abConversationTitle));
    }

    /**
     * The w800dp-h600dp qualifier selects the two-pane layout, where the chat shows inside
     * MessengerMain's header and message list instead of a separate activity.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void wideScreenOpensTheChatBesideTheList() throws Exception {
        MessengerMain main = signIn();
        // A message found by search opens beside the list, scrolled to it.
        MessengerClient carol = peer("carol", "cherry3", null);
        Conference conf = says(carol, null, "line 1");
        for (int i = 2; i <= 30; i++) {
            says(carol, conf, "line " + i);
        }
        waitFor(() -> !MessengerDatabase.getInstance(host.app).searchMessages("line 30").isEmpty());
        shadowOf(main).clickMenuItem(R.id.menu_search);
        ((EditText) main.findViewById(R.id.searchText)).setText("line 15");
        host.step();
        ListView results = (ListView) main.findViewById(R.id.results);
        results.performItemClick(results.getChildAt(1), 1, 0);
        waitFor(() -> "Carol Carter".equals(text(main.findViewById(R.id.header), R.id.conversationTitle))
                && shown().size() > 1);
        assertEquals("line 15", shown().get(0));
        main.onBackPressed();

        // On the wide screen tapping Bob keeps MessengerMain on top and swaps the side chat's
        // title to him.
        tapFriend(0);
        host.step();
        assertTrue(host.top() == main);
        assertEquals("Bob Baker", text(main.findViewById(R.id.header), R.id.conversationTitle));

        // Sending and receiving both work in the side pane, and a message arriving in the shown
        // chat is counted as read, leaving 0 unread.
        send("Hello from the tablet");
        waitFor(() -> bobGot.contains("Hello from the tablet"));
        says(bob, null, "Hello back");
        waitFor(() -> shown().contains("Hello back"));
        assertEquals(0, MessengerDatabase.getInstance(host.app).countUnreadMessages());
    }

    @Test
    public void sentMessageReachesThePeerAndShowsAsTheUsersOwn() throws Exception {
        signIn();
        openBob();
        // Received lines fill the screen; the user's own message still scrolls into view.
        Conference conf = says(bob, null, "line 1");
        waitFor(() -> shownRow("line 1") != null);
        for (int i = 2; i <= 12; i++) {
            says(bob, conf, "line " + i);
        }
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shownRow("line 12") != null;
        });
        send("Hello Bob");
        waitFor(() -> bobGot.contains("Hello Bob"));
        EditText compose = (EditText) host.top().findViewById(R.id.messageComposeText);
        // The compose box is cleared after a successful send.
        assertEquals("", compose.getText().toString());
        waitFor(() -> shownRow("Hello Bob") != null);
        assertEquals("no sender name on the user's own bubble", null, text(shownRow("Hello Bob"), R.id.messageFrom));

        // Enter starts a new line; with "Enter key sends" on, it sends once.
        type("first try");
        // Both key-down and key-up of Enter are dispatched as a real press would be; with the
        // default setting that inserts a newline instead of sending.
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(compose.getText().toString().contains("\n"));
        // commit writes the preference synchronously, so the very next key press reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prefs_enter_sends", true).commit();
        type("second try");
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> bobGot.contains("second try"));
        // The exact list proves 'first try' was never sent and 'second try' was sent exactly once.
        assertEquals(List.of("Hello Bob", "second try"), bobGot);

        ListView list = conversationsTab();
        waitFor(() -> row(list, "Bob Baker") != null);
        // The conversation row previews the user's own latest message with a 'You: ' prefix.
        assertEquals("You: second try", text(row(list, "Bob Baker"), R.id.conversationText));
    }

    @Test
    public void emoticonIsInsertedAtTheCursorAndReceivedOnesShowAsImages() throws Exception {
        signIn();
        ConversationWindowActivity window = openBob();
        type("See you");
        ((EditText) window.findViewById(R.id.messageComposeText)).setSelection(3);
        // A touch-down event, not a click, opens the emoticon popup.
        window.findViewById(R.id.emoticonButton).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Choosing wink closes the popup and inserts the text EmoticonParser maps that button to.
        popup.getContentView().findViewById(R.id.winkButton).performClick();
        assertFalse(popup.isShowing());
        assertEquals("See" + EmoticonParser.fromButtonId(R.id.winkButton).getText() + " you",
                ((EditText) window.findViewById(R.id.messageComposeText)).getText().toString());

        // A wink before a capital O is found too.
        says(bob, null, "Great :) ;) OK");
        waitFor(() -> shownRow("Great :) ;) OK") != null);
        Spanned shown = (Spanned) ((TextView) shownRow("Great :) ;) OK").findViewById(R.id.messageText)).getText();
        // Two ImageSpans match the two emoticons in the received text, one for ':)' and one for
        // ';)'.
        assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void receivedMessageShowsInTheOpenChatCountsElsewhereAndNotifiesInTheBackground() throws Exception {
        signIn();
        openBob();
        Conference conf = says(bob, null, "Are you there?");
        waitFor(() -> shownRow("Are you there?") != null);
        // Messages from the other party carry the sender's name with a trailing space.
        assertEquals("Bob Baker ", text(shownRow("Are you there?"), R.id.messageFrom));
        // Carol's message arrives in a chat that is not open, so it is the only unread one; Bob's,
        // shown in the open window, is not counted.
        MessengerClient carol = peer("carol", "cherry3", null);
        says(carol, null, "Coffee?");
        waitFor(() -> MessengerDatabase.getInstance(host.app).countUnreadMessages() == 1);

        ListView list = conversationsTab();
        // Carol's row shows badge 1 while Bob's badge is hidden.
        waitFor(() -> row(list, "Carol Carter") != null && "1".equals(text(row(list, "Carol Carter"), R.id.badgeView)));
        assertEquals(null, text(row(list, "Bob Baker"), R.id.badgeView));

        // Vibrate only when silent, and the ringer is silent.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefs_list_event_vibrate", "1").commit();
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the app sent to the background, the next message from Bob is expected as a
        // notification rather than on screen.
        host.home();
        says(bob, conf, "Still there?");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One for an earlier message may come first during a screen change.
        Predicate<Notification> stillThere = n -> "Still there?".equals(
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Matching on EXTRA_TEXT picks the right notification wherever it sits in the list.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(stillThere));
        Notification notification = shadowOf(notifications).getAllNotifications().stream().filter(stillThere)
                .findFirst().get();
        assertEquals("Bob Baker", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A vibrate pattern is set because the silent ringer meets the 'only when silent' setting.
        assertNotNull(notification.vibrate);
        // Its tap opens the conversation.
        host.open(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> host.top() instanceof ConversationWindowActivity && shown().contains("Still there?"));
    }

    @Test
    public void messageActionsCopyResendAndDelete() throws Exception {
        signIn();
        openBob();
        send("Meet at noon");
        waitFor(() -> shownRow("Meet at noon") != null);

        messageAction("Meet at noon", 1); // own message: Resend, Copy text, Delete
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the text on the clipboard and confirms with the string_copied_successful
        // toast.
        assertEquals("Meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.app.getString(R.string.string_copied_successful), toast());

        // Resend sends the same text again: Bob holds two copies and the window two bubbles.
        messageAction("Meet at noon", 0);
        waitFor(() -> bobGot.size() == 2 && shown().size() == 2);
        assertEquals("Meet at noon", bobGot.get(1));

        // Delete removes one bubble locally only; Bob's count stays at 2, so nothing more was
        // sent.
        messageAction("Meet at noon", 2);
        waitFor(() -> shown().size() == 1);
        assertEquals(2, bobGot.size());
    }

    @Test
    public void historyShowsOlderMessagesUnderTheirDateHeadersAsTheSettingAllows() throws Exception {
        signIn();
        // A chat with Bob three days ago, as the app stored it then.
        MessengerDatabase database = MessengerDatabase.getInstance(host.app);
        // A message dated three days back is inserted straight into the database for Bob's
        // conversation, from Bob's contact id, and the conversation is then deactivated before
        // Bob's chat is opened.
        int conversationId = database.loadConversationForContact(BOB);
        long threeDaysAgo = System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY;
        int bobId = (int) database.getOtherParticipant(conversationId).getContactsId();
        database.insertMessage(new Message(conversationId, bobId, "Old news", threeDaysAgo, MessageType.Normal),
                false, MessageType.Normal);
        database.deactivateConversation(conversationId);
        openBob();
        send("Today's news");
        waitFor(() -> shown().size() == 2);
        assertEquals("Old news", shown().get(0));
        // Each bubble's header starts with its day in the device's long date format, so the two
        // messages fall under different date headers.
        String oldDay = android.text.format.DateFormat.getLongDateFormat(host.app).format(new Date(threeDaysAgo));
        String today = android.text.format.DateFormat.getLongDateFormat(host.app).format(new Date());
        assertTrue(text(shownRow("Old news"), R.id.messageHeaderText).startsWith(oldDay));
        assertTrue(text(shownRow("Today's news"), R.id.messageHeaderText).startsWith(today));

        // History kept for a day: the daily clean-up drops the old chat from the open window.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefs_list_event_history", "1").commit();
        // Only the scheduled alarm whose saved intent has the DELETE_HISTORY action is fired,
        // running the clean-up now instead of a day later.
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.novell.messenger.android.DELETE_HISTORY".equals(intent.getAction())) {
                alarm.operation.send();
            }
        }
        // With one day kept, only today's message stays in the open window.
        waitFor(() -> shown().size() == 1);
        assertEquals("Today's news", shown().get(0));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void sendingIsRefusedWhileAppearingOfflineAndToAContactWhoIsOffline() throws Exception {
        MessengerMain main = signIn();
        // Status changes reach the service asynchronously, so the connection state is awaited
        // before trying to send.
        pickStatus(main, 1);
        waitFor(() -> host.service.getConnectionState() == 1);
        ConversationWindowActivity window = openBob();
        send("Are you in?");
        // The send is refused with the offline_status_error toast, and the typed text is kept in
        // the box.
        assertEquals(host.app.getString(R.string.offline_status_error), toast());
        EditText compose = (EditText) window.findViewById(R.id.messageComposeText);
        assertEquals("the text stays", "Are you in?", compose.getText().toString());

        shadowOf(window).clickMenuItem(android.R.id.home);
        waitFor(() -> host.top() == main);
        pickStatus(main, 2);
        waitFor(() -> host.service.getConnectionState() == 2);
        // Bob logs out and is also taken out of peers, since his session has ended.
        bob.logout();
        peers.remove(bob);
        // The contact list shows Bob offline.
        waitFor(() -> ((Contact) contactList().getAdapter().getChild(0, 0)).getPresence() == 1);
        openBob();
        send("Are you in?");
        // Sending to an offline contact is refused with a toast naming him, and the text again
        // stays.
        assertEquals(host.app.getString(R.string.offline_status_sending_error, "Bob Baker"), toast());
        assertEquals("Are you in?", ((EditText) host.top().findViewById(R.id.messageComposeText)).getText().toString());
    }

    /** Picks the status of that type in the main screen's status picker. */
    private static void pickStatus(MessengerMain main, int type) {
        // Finds the first Spinner in the main window, whose items are PresenceStatus values; the
        // loop selects every item of that type, so the last matching one stays selected.
        Spinner status = find(main.getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < status.getCount(); i++) {
            if (((PresenceStatus) status.getItemAtPosition(i)).getType() == type) {
                status.setSelection(i);
            }
        }
    }

    @Test
    public void conversationTheServerNoLongerKnowsIsRecreatedOnSend() throws Exception {
        signIn();
        openBob();
        send("First");
        waitFor(() -> bobGot.contains("First"));
        // Bob closes it: the server ends the conference, and the app moves the window on.
        MessengerDatabase database = MessengerDatabase.getInstance(host.app);
        // Bob's leave must return 0; the app then moves to a new current conversation id, which is
        // awaited before sending again.
        int before = database.getCurrentConversationId();
        assertEquals(0, ((Conference) bob.getConversations().iterator().next()).leave());
        waitFor(() -> database.getCurrentConversationId() != before);

        // The second message reaches Bob in a different conference from the first, yet the window
        // still shows both messages in order.
        send("Second");
        waitFor(() -> bobGot.contains("Second"));
        assertNotEquals(bobConferences.get(0), bobConferences.get(1));
        waitFor(() -> shown().equals(java.util.Arrays.asList("First", "Second")));
    }
}
