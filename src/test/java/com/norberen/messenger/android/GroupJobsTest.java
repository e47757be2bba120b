/*
 * Robolectric tests that drive group-conversation features through the app's own screens while
 * other signed-in sessions act on the far side. Each peer session records every callback it gets
 * as a name and its arguments in a locked list. `await` polls that list through `host.waitFor` and
 * removes the first match, so each callback is used only once. Helpers read what the UI shows:
 * dialogs, the action bar menu, the participant drop-down, conversation rows, swipes and badge
 * icons. `bobInvitesAlice` and `joinBobsGroup` build the shared scene, and alice must be signed in
 * before bob's invitation can show up as a question on her main screen.
 */
package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.novell.chat.Conference;
import com.novell.chat.ContactHandle;
import com.novell.chat.MessengerClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Group jobs (issue 7: participants, invite, answer an invitation, leave, remove with undo)
 * through the real screens, with bob, carol and dave as peer sessions on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends JobSteps {
    /**
     * Set by `bobInvitesAlice` only when still null, or directly by tests. This lets one test
     * invite alice twice with the same sessions.
     */
    private Peer bob;
    private Peer carol;
    /** Bob's group with carol, once alice is invited to it. */
    private Conference group;

    /** A peer session with the calls its session made into ContactService (name, arguments). */
    private final class Peer {
        /**
         * Filled in by the outer `peer` method right after the Peer exists, because the callback
         * that fills `calls` has to capture this Peer first.
         */
        MessengerClient session;
        /**
         * Each entry is `{name, args}`, where `args` is the callback's `Object[]`. Both the
         * recording callback and `take` lock this Peer, because callbacks may come from a session
         * thread while the test thread reads.
         */
        final List<Object[]> calls = new ArrayList<>();

        /** The arguments of the first call of that name not taken yet, waiting for it. */
        Object[] await(String name) {
            // A one-element array lets the lambda hand the found arguments back out, since a local
            // captured by a lambda must be effectively final.
            Object[][] found = new Object[1][];
            // The condition is evaluated again on each poll until it holds or the 10000 limit runs
            // out. A successful poll has already removed the call, so the assertion names the
            // missing callback only when none came.
            assertTrue("no " + name + " call", host.waitFor(() -> (found[0] = take(name)) != null, 10000));
            return found[0];
        }

        /**
         * Takes the oldest matching call in arrival order, so two "onConferenceJoin" calls are
         * returned one per `await`.
         */
        private synchronized Object[] take(String name) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    // Removing while iterating is only fine because the loop returns at once,
                    // before the iterator moves again.
                    calls.remove(call);
                    return (Object[]) call[1];
                }
            }
            // No match yet; `await` keeps polling.
            return null;
        }

        /** The conference of the first message it received. */
        Conference received() {
            // Argument 2 of "onMessage" is the conference. For carol this is bob's group, because
            // bob's "Hi" reaches her before anything else.
            return (Conference) await("onMessage")[2];
        }
    }

    private Peer peer(String user, String password) throws Exception {
        Peer peer = new Peer();
        // The null third argument and the callback shape come from `JobSteps.peer`. Here every
        // call is appended under this Peer's lock.
        peer.session = peer(user, password, null, (name, args) -> {
            synchronized (peer) {
                peer.calls.add(new Object[] {name, args});
            }
        });
        return peer;
    }

    private FragmentActivity top() {
        return (FragmentActivity) host.top();
    }

    /** The invitation question showing, if any. */
    private AlertDialog invitation() {
        // Returns the first fragment whose tag has the invitation prefix, so only the earliest
        // question is seen when more than one is open.
        for (Fragment f : top().getSupportFragmentManager().getFragments()) {
            if (f.getTag() != null && f.getTag().startsWith("INVITE_DIALOG_FRAG_")) {
                return (AlertDialog) JobSteps.dialog(host, f.getTag());
            }
        }
        return null;
    }

    /** The last plain alert dialog showing, if any. */
    private static AlertDialog alert() {
        // Robolectric's latest dialog is returned only while it is an `AlertDialog` that still
        // shows. After a button closes it, callers get null and must look again.
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        // `String.valueOf` turns a missing message into "null", so `assertEquals` fails with a
        // readable mismatch rather than a `NullPointerException`.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private MessengerMain signInAlice() {
        return JobSteps.signIn(host, server, "alice", "apple1");
    }

    /** Bob starts a group with carol and invites alice to it. */
    private void bobInvitesAlice() throws Exception {
        // Sessions are created once per test instance. A second call, as in the decline test,
        // reuses them and only starts a new group.
        if (bob == null) {
            bob = peer("bob", "banana2");
            carol = peer("carol", "cherry3");
        }
        // Carol is invited and bob speaks before alice is invited, so alice joins a group that
        // already has talk and another member. Each invite is expected to return 0.
        group = bob.session.createSelfConversation();
        assertEquals(0, group.inviteByName(CAROL, null));
        says(bob.session, group, "Hi");
        assertEquals(0, group.inviteByName(ALICE, null));
    }

    /** Alice signs in, says Yes to bob's invitation and sees the group. */
    private ConversationWindowActivity joinBobsGroup() throws Exception {
        signInAlice();
        bobInvitesAlice();
        // The question is looked up on whatever activity is on top, so sign-in has to finish
        // first. That is why `signInAlice` runs before the invite.
        assertTrue(host.waitFor(() -> invitation() != null, 10000));
        invitation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof ConversationWindowActivity, 10000));
        // Bob's join callback carries alice's handle first; matching its context name to `ALICE`
        // proves the server saw her Yes.
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceJoin")[0]).getContextName());
        return (ConversationWindowActivity) host.top();
    }

    private static String title(FragmentActivity chat) {
        return ((TextView) chat.findViewById(R.id.abConversationTitle)).getText().toString();
    }

    /** Taps the contact of that name in a contact list, opening its folder first. */
    private void tapContact(AbstractContactListFragment list, String name) {
        ExpandableListView view = list.getExpandableListView();
        ContactExpandableListAdapter adapter = list.getAdapter();
        // Walks every folder and child in order and picks the first display name starting with
        // `name`, so "Bob" matches "Bob Baker".
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Contact) adapter.getChild(g, c)).getDisplayName().startsWith(name)) {
                    // The group must be expanded first, because a child in a collapsed group has
                    // no flat list position to click.
                    view.expandGroup(g);
                    view.performItemClick(null, view.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    host.step();
                    return;
                }
            }
        }
        // Reached only when no child matched in any folder.
        fail("no contact " + name);
    }

    private Menu menu(FragmentActivity activity) {
        // Invalidating and stepping rebuilds the menu, so item visibility reflects the current
        // conversation state before it is read.
        activity.invalidateOptionsMenu();
        host.step();
        // The action bar's menu, as its items and overflow act on it.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /** Taps the group's title: the participant drop-down. */
    private ListView participantList(ConversationWindowActivity chat) {
        // Only a down event is sent. The title opens the drop-down on it without needing a
        // matching up.
        chat.findViewById(R.id.abConversationTitle).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.step();
        // The drop-down is found as the application's latest popup, so this must run right after
        // the touch, before any other popup opens.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.conversationList);
    }

    /** Reads the participant drop-down: "name (mark)" rows. */
    private String participants(ConversationWindowActivity chat) {
        ListView rows = participantList(chat);
        StringBuilder text = new StringBuilder();
        // Builds one line such as "Alice Archer; Bob Baker; Carol Carter (left)". The mark is
        // appended only when its view is visible, and only rows that currently have views are
        // read.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView mark = rows.getChildAt(i).findViewById(R.id.parentheticalText);
            text.append(i > 0 ? "; " : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.displayNameText)).getText())
                    .append(mark.getVisibility() == View.VISIBLE ? " " + mark.getText() : "");
        }
        // Dismissed so the next call opens a fresh list. The `waitFor` conditions in the tests
        // call this helper over and over.
        shadowOf(host.app).getLatestPopupWindow().dismiss();
        return text.toString();
    }

    /** How many "name was invited" rows the open chat shows. */
    private int invitedRows(String name) {
        ListView list = top().findViewById(R.id.messageList);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.groupInfoText);
            // `isShown` skips rows whose info line is hidden. Text must equal "<name> was invited"
            // exactly, so other group notices are not counted.
            rows += text.isShown() && text.getText().toString().equals(name + " was invited") ? 1 : 0;
        }
        return rows;
    }

    private ContactListFragment lists() {
        return (ContactListFragment) top().getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
    }

    /** Taps the contacts tab, then the conversations tab of the main screen; returns its list. */
    private ListView conversationsTab() {
        // Robolectric's TabHost keeps no tab views, so a tap selects the tab by its tag.
        ((TabHost) lists().getView()).setCurrentTabByTag("contacts");
        ((TabHost) lists().getView()).setCurrentTabByTag("conversations");
        // Lets the tab change and list refresh run before the list view is fetched.
        host.step();
        return lists().getView().findViewById(R.id.conversationList);
    }

    /** The row showing that name, null when none does. */
    private static View row(ListView list, String name) {
        // Looks only at rows that currently have views and compares whole display names. "Bob
        // Baker" therefore does not match the group row "Bob Baker, Carol Carter, you".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.displayNameText);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Swipes the row sideways across the list, as a finger would. */
    private void swipe(ListView list, View row) {
        // The gesture runs along the row's vertical middle. Moves start at x = 60 and step by 50
        // up to width minus 10, so a 400-pixel list gets moves at 60, 110 … 360, then the up event
        // at 390.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 60; x <= list.getWidth() - 10; x += 50) {
            // Event times rise with x and the up comes 400 ms after the down. This keeps the
            // gesture a drag of plausible speed rather than a tap.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        // The row slides out before it is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Processes what the removal posted, so callers can check the row and undo bar right away.
        host.step();
    }

    private View mainView(int id) {
        return lists().getView().findViewById(id);
    }

    private static int drawable(View row) {
        // Returns the resource id the presence icon was built from, so a row's icon can be
        // compared with an `R.drawable` constant.
        return shadowOf(((ImageView) row.findViewById(R.id.presenceImageView)).getDrawable()).getCreatedFromResId();
    }

    // ---- The jobs, one each ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width in the action bar
    public void participantListMarksPendingAndLeft() throws Exception {
        // Alice has just joined, so the drop-down lists three members with no mark.
        ConversationWindowActivity chat = joinBobsGroup();
        assertEquals("Alice Archer; Bob Baker; Carol Carter", participants(chat));
        // The group icon beside the title shows, and a tap on it opens the participants too.
        View icon = chat.findViewById(R.id.abGroupConversationIndicator);
        // A positive width shows the icon really got laid out. This needs the native graphics mode
        // set on this test.
        assertTrue(icon.getWidth() > 0);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.step();
        assertTrue(shadowOf(host.app).getLatestPopupWindow().isShowing());
        shadowOf(host.app).getLatestPopupWindow().dismiss();

        // Dave only needs to be signed in to be invitable, so his Peer is not kept.
        peer("dave", "date4");
        assertEquals(0, group.inviteByName(DAVE, null));
        assertTrue(host.waitFor(() -> participants(chat).endsWith("Dave Dawson (pending)"), 10000));
        // Carol's first received message gives her the group, and her `leave` must return 0 before
        // the "(left)" mark is awaited.
        assertEquals(0, carol.received().leave());
        assertTrue(host.waitFor(() -> participants(chat).equals(
                "Alice Archer; Bob Baker; Carol Carter (left); Dave Dawson (pending)"), 10000));

        // A tap on a participant opens the contact's details.
        ListView rows = participantList(chat);
        // Position 1 is Bob, going by the order checked above.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        assertTrue(host.waitFor(() -> host.top() instanceof DetailsWindowActivity, 10000));
        assertEquals("Bob Baker", ((Contact) host.top().getIntent().getParcelableExtra("contact")).getDisplayName());
    }

    @Test
    public void inviteFromATwoWayChatOpensTheGroup() throws Exception {
        signInAlice();
        bob = peer("bob", "banana2");
        carol = peer("carol", "cherry3");
        // Opens a two-way chat with bob, which is the starting point for inviting a third person.
        tapContact(lists(), "Bob");
        assertTrue(host.waitFor(() -> host.top() instanceof ConversationWindowActivity, 10000));
        assertEquals("Bob Baker", title(top()));

        assertTrue(menu(top()).performIdentifierAction(R.id.menu_invite_participants, 0));
        assertTrue(host.waitFor(() -> host.top() instanceof InviteActivity, 10000));
        tapContact((InviteContactsFragment) top().getSupportFragmentManager()
                .findFragmentById(R.id.inviteContactsFragment), "Carol");
        // Carol's invite callback names alice as the inviter, because the invite came from alice's
        // screen.
        assertEquals(ALICE, ((ContactHandle) carol.await("onConferenceInvite")[0]).getContextName());
        assertTrue(host.waitFor(() -> host.top() instanceof ConversationWindowActivity
                && title(top()).equals("Bob Baker, Carol Carter, you"), 10000));
        // The group chat shows exactly one invited row for carol. The next check then waits two
        // seconds to make sure no duplicate shows up later.
        assertTrue(host.waitFor(() -> invitedRows("Carol Carter") == 1, 10000));
        assertFalse("one row an invitee", host.waitFor(() -> invitedRows("Carol Carter") > 1, 2000));
    }

    @Test
    public void acceptedInvitationOpensTheGroup() throws Exception {
        signInAlice();
        bobInvitesAlice();
        assertTrue(host.waitFor(() -> invitation() != null, 10000));
        // The question text is built from the inviter's display name.
        assertEquals("Bob Baker invites you to a conversation. Join?", message(invitation()));
        invitation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof ConversationWindowActivity, 10000));
        assertEquals("Bob Baker, Carol Carter, you", title(top()));
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceJoin")[0]).getContextName());
    }

    @Test
    public void closeLeavesTheGroup() throws Exception {
        ConversationWindowActivity chat = joinBobsGroup();
        Menu menu = menu(chat);
        // The close item has to be visible in a group chat before it is used.
        assertTrue(menu.findItem(R.id.menu_close).isVisible());
        menu.performIdentifierAction(R.id.menu_close, 0);
        assertEquals(chat.getString(R.string.leave_group_conversation), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof MessengerMain, 10000));
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceLeave")[0]).getContextName());

        ListView list = conversationsTab();
        assertTrue(host.waitFor(() -> row(list, "Bob Baker, Carol Carter, you") != null, 10000));
        // After leaving, the group stays in the conversations list but shows the closed-group
        // icon.
        assertEquals(R.drawable.group_closed, drawable(row(list, "Bob Baker, Carol Carter, you")));
    }

    @Test
    public void removedConversationComesBackWithUndo() throws Exception {
        signInAlice();
        bob = peer("bob", "banana2");
        // A null conference makes this a two-way message from bob, which leaves one unread message
        // for alice.
        says(bob.session, null, "Hello Alice");
        // Stored before the list is shown again (its loader hides a chat it reads half made).
        assertTrue(host.waitFor(() -> MessengerDatabase.getInstance(host.app).countUnreadMessages() == 1, 10000));
        ListView list = conversationsTab();
        assertTrue(host.waitFor(() -> row(list, "Bob Baker") != null, 10000));

        // The conversations tab's unread badge follows removal and Undo.
        View badge = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf((TabHost) lists().getView())
                .getSpecByTag("conversations"))).getIndicatorAsView().findViewById(R.id.badgeView);
        assertEquals(View.VISIBLE, badge.getVisibility());

        quickAction(host, row(list, "Bob Baker"), "Remove");
        assertNull(row(list, "Bob Baker"));
        // Hiding the only conversation with an unread message hides the badge, and Undo shows it
        // again.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals("1 conversation removed", ((TextView) mainView(R.id.undoText)).getText().toString());
        mainView(R.id.undoButton).performClick();
        assertTrue(host.waitFor(() -> row(list, "Bob Baker") != null, 10000));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, mainView(R.id.undoBar).getVisibility());
    }

    // ---- The rules and error paths they rest on ----

    @Test
    public void inviteScreenSearchFindsDirectoryUsers() throws Exception {
        ConversationWindowActivity chat = joinBobsGroup();
        Peer dave = peer("dave", "date4");
        assertTrue(menu(chat).performIdentifierAction(R.id.menu_invite_participants, 0));
        assertTrue(host.waitFor(() -> host.top() instanceof InviteActivity, 10000));
        InviteActivity invite = (InviteActivity) host.top();
        // The action button opens the directory search fragment, which is then found among the
        // activity's fragments.
        invite.findViewById(R.id.actionButton).performClick();
        host.step();
        InviteSearchFragment search = null;
        for (Fragment f : invite.getSupportFragmentManager().getFragments()) {
            search = f instanceof InviteSearchFragment ? (InviteSearchFragment) f : search;
        }
        assertTrue(search.isVisible());

        search.getSearchText().setText("dave");
        View view = search.getView();
        ListView results = view.findViewById(R.id.results);
        assertTrue("directory results arrive", host.waitFor(() -> row(results, "Dave Dawson") != null
                && view.findViewById(R.id.spinnerProgressBar).getVisibility() == View.GONE, 10000));
        results.performItemClick(row(results, "Dave Dawson"), results.getPositionForView(row(results, "Dave Dawson")), 0);
        assertEquals(ALICE, ((ContactHandle) dave.await("onConferenceInvite")[0]).getContextName());
        assertTrue(host.waitFor(() -> host.top() instanceof ConversationWindowActivity
                && participants((ConversationWindowActivity) host.top()).endsWith("Dave Dawson (pending)"), 10000));
    }

    @Test
    public void declinedInvitationIsRejectedAndAutoAcceptSkipsTheQuestion() throws Exception {
        MessengerMain main = signInAlice();
        bobInvitesAlice();
        assertTrue(host.waitFor(() -> invitation() != null, 10000));
        invitation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Saying No sends a reject that bob sees, and the group is left with no pending invitees.
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceReject")[0]).getContextName());
        host.step();
        assertTrue(host.top() == main && invitation() == null);
        assertEquals(0, group.getInviteeCount());

        // Settings, General: accept invitations automatically.
        JobSteps.tap(host, JobSteps.settings(host, 1), "prefs_accept_invitations");
        backTo(host, main);
        // Reuses bob and carol and starts a new group, which alice now joins directly.
        bobInvitesAlice();
        assertTrue(host.waitFor(() -> host.top() instanceof ConversationWindowActivity, 10000));
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceJoin")[0]).getContextName());
        assertEquals("Bob Baker, Carol Carter, you", title(top()));
    }

    @Test
    public void swipeRemovesChatsWithUndoAndAsksBeforeLeavingAGroup() throws Exception {
        // Leaving the group chat with Back keeps alice in the group, unlike Close.
        joinBobsGroup().onBackPressed();
        assertTrue(host.waitFor(() -> host.top() instanceof MessengerMain, 10000));
        says(carol.session, null, "Hello Alice");
        assertTrue(host.waitFor(() -> MessengerDatabase.getInstance(host.app).countUnreadMessages() == 1, 10000));
        ListView list = conversationsTab();
        assertTrue(host.waitFor(() -> row(list, "Carol Carter") != null
                && row(list, "Bob Baker, Carol Carter, you") != null, 10000));

        // A two-way chat is removed at once behind an undo bar, without a question.
        swipe(list, row(list, "Carol Carter"));
        assertNull(row(list, "Carol Carter"));
        assertEquals("1 conversation removed", ((TextView) mainView(R.id.undoText)).getText().toString());
        // Left alone, the undo bar goes after six seconds and the chat stays removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, mainView(R.id.undoBar).getVisibility());
        // Reselecting the tab reloads the list, which shows the removal held after the undo bar
        // timed out.
        conversationsTab();
        assertTrue(host.waitFor(() -> row(list, "Bob Baker, Carol Carter, you") != null, 10000));
        assertNull(row(list, "Carol Carter"));

        swipe(list, row(list, "Bob Baker, Carol Carter, you"));
        // Swiping a group asks before leaving instead of offering undo, so no undo bar appears
        // afterwards.
        assertEquals(host.app.getString(R.string.leave_conversation_confirmation), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceLeave")[0]).getContextName());
        assertTrue(host.waitFor(() -> row(list, "Bob Baker, Carol Carter, you") == null, 10000));
        assertEquals(View.GONE, mainView(R.id.undoBar).getVisibility());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void wideCloseButtonLeavesAndShowsTheEmptyPane() throws Exception {
        MessengerMain main = signInAlice();
        bobInvitesAlice();
        assertTrue(host.waitFor(() -> invitation() != null, 10000));
        invitation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View pane = main.findViewById(R.id.conversationWindowFragment);
        assertTrue(host.waitFor(() -> pane.findViewById(R.id.composeLayout).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Bob Baker, Carol Carter, you",
                ((TextView) pane.findViewById(R.id.conversationTitle)).getText().toString());

        pane.findViewById(R.id.closeConversationButton).performClick();
        assertEquals(main.getString(R.string.leave_group_conversation), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Processes the leave so the pane can fall back to its empty view before that view is
        // checked.
        host.step();
        assertEquals(View.VISIBLE, pane.findViewById(R.id.emptyContentView).getVisibility());
        assertEquals(ALICE, ((ContactHandle) bob.await("onConferenceLeave")[0]).getContextName());
    }
}
