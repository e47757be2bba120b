/*
 * Signs alice in and drives the main screen's status picker, the custom-status window and the
 * account settings, then checks the result on screen and as a second client sees it (bob, or
 * another alice session). The helpers look views up by type in whichever activity is on top, so
 * each step must leave the expected activity showing before the next lookup. Checks made from the
 * peer's side wait up to 10 seconds, because status changes reach the other client only after a
 * round trip through the server.
 */
package com.norberen.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.novell.chat.MessengerClient;
import com.novell.chat.PresenceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Own status (21) and custom statuses (22), through the main screen's status picker and menu. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobsTest extends JobSteps {
    private static Spinner picker(MessengerMain main) {
        return find(main.getWindow().getDecorView(), Spinner.class);
    }

    /** The first picker entry of that type. */
    private static int entry(Spinner picker, int type) {
        int i = 0;
        // Scans from position 0 with no upper bound, so the type must be in the picker;
        // entry(picker, -100) gives the index of the entry that opens the custom statuses.
        while (((PresenceStatus) picker.getItemAtPosition(i)).getType() != type) {
            i++;
        }
        return i;
    }

    private ListView statusList() {
        // Searches the top activity's window, so the status window must already be open when this
        // is called.
        return find(host.top().getWindow().getDecorView(), ListView.class);
    }

    /** The custom statuses listed, as "type name". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // statusList() is looked up again on every pass, so the rows come from the list as it
        // stands now; a row reads, for example, "4 Lunch".
        for (int i = 0; i < statusList().getAdapter().getCount(); i++) {
            PresenceStatus status = (PresenceStatus) statusList().getAdapter().getItem(i);
            rows.add(status.getType() + " " + status.getName());
        }
        return rows;
    }

    private void openCustomStatuses(MessengerMain main) {
        // The check after host.step() needs the started status window to be the top activity.
        shadowOf(main).clickMenuItem(R.id.main_custom_statuses);
        host.step();
        assertTrue(host.top() instanceof StatusWindowActivity);
    }

    /** Taps a row's quick-action button, then the action with that title. */
    private void rowAction(int row, int title) {
        // Builds a new view for that row with no recycled view, and gives quickAction the title
        // text so it can pick the matching action.
        quickAction(host, statusList().getAdapter().getView(row, null, statusList()), host.top().getString(title));
    }

    private void type(int field, String text) {
        ((EditText) host.top().findViewById(field)).setText(text);
    }

    private boolean toast(String text) {
        // Compares with the latest toast only, so an older toast with the same text stops counting
        // once a newer one has appeared.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedStatusReachesThePeer() throws Exception {
        MessengerMain main = JobSteps.signIn(host, server, "alice", "apple1");
        MessengerClient bob = peer("bob", "banana2", null);
        Spinner picker = picker(main);
        // Renders the selected picker row through its adapter to read the display name shown for
        // the signed-in user.
        TextView name = (TextView) picker.getAdapter().getView(picker.getSelectedItemPosition(), null, picker)
                .findViewById(R.id.displayNameText);
        assertEquals("Alice Archer", name.getText().toString());
        // Choosing the entry of type 3 must show up as type 3 on bob's copy of alice's contact.
        picker.setSelection(entry(picker, 3));
        assertTrue("busy", host.waitFor(() -> bob.findContact(ALICE).getType() == 3, 10000));

        // The custom status entry opens the list of custom statuses; a tap picks one.
        picker.setSelection(entry(picker, -100));
        // The -100 entry sets no status itself; it opens the status window, and row 0 ("Lunch",
        // type 4) is then tapped.
        host.step();
        assertTrue(host.top() instanceof StatusWindowActivity);
        shadowOf(statusList()).performItemClick(0);
        assertTrue(host.waitFor(() -> "Lunch".equals(bob.findContact(ALICE).getDescription()), 10000));
        // A custom status reaches bob as its base type, 4, with its name as the description.
        assertEquals(4, bob.findContact(ALICE).getType());
        // The picker is looked up again and now shows the custom status by its name.
        assertEquals("Lunch", ((PresenceStatus) picker(main).getSelectedItem()).getName());
    }

    @Test
    public void customStatusesAreAddedEditedAndRemoved() throws Exception {
        MessengerMain main = JobSteps.signIn(host, server, "alice", "apple1");
        openCustomStatuses(main);
        // Alice starts with one custom status, "Lunch" of type 4.
        assertEquals(Collections.singletonList("4 Lunch"), rows());

        // Add: ; ' and " are stripped from the title.
        host.top().findViewById(R.id.actionButton).performClick();
        host.step();
        assertEquals("Add status", host.top().getTitle().toString());
        // With the stripping, "Gym; \"now\"" is saved as "Gym now".
        type(R.id.statusTitle, "Gym; \"now\"");
        ((Spinner) host.top().findViewById(R.id.statusCustomPicker)).setSelection(1);
        type(R.id.autoReplyText, "Back at six");
        host.top().findViewById(R.id.button).performClick();
        assertTrue(host.waitFor(() -> toast("Status Gym now added"), 10000));
        // A new status is listed after the ones already there.
        assertEquals(List.of("4 Lunch", "3 Gym now"), rows());

        // Edit: Available takes no auto-reply.
        rowAction(0, R.string.edit);
        assertEquals("Lunch", ((EditText) host.top().findViewById(R.id.statusTitle)).getText().toString());
        ((Spinner) host.top().findViewById(R.id.statusCustomPicker)).setSelection(2);
        host.step();
        EditText autoReply = (EditText) host.top().findViewById(R.id.autoReplyText);
        assertFalse(autoReply.isEnabled());
        assertEquals("", autoReply.getText().toString());
        type(R.id.statusTitle, "Lunch break");
        host.top().findViewById(R.id.button).performClick();
        assertTrue(host.waitFor(() -> toast("Status Lunch break saved"), 10000));
        // The edited row keeps its place, with its new name and type.
        assertEquals(List.of("2 Lunch break", "3 Gym now"), rows());

        // Row 1 is "Gym now" at this point.
        rowAction(1, R.string.remove);
        assertTrue(host.waitFor(() -> toast("Status Gym now removed"), 10000));
        assertEquals(Collections.singletonList("2 Lunch break"), rows());

        // The server keeps them: another device of Alice's gets the same list.
        PresenceStatus kept = peer("alice", "apple1", null).getCustomStatuses().nextElement();
        assertEquals("Lunch break", kept.getName());
        assertEquals(2, kept.getType());
    }

    @Test
    public void customStatusNeedsATitleAndANameNotTaken() throws Exception {
        openCustomStatuses(JobSteps.signIn(host, server, "alice", "apple1"));
        host.top().findViewById(R.id.actionButton).performClick();
        host.step();
        assertFalse("no title, no save", host.top().findViewById(R.id.button).isEnabled());
        // "LUNCH" differs from the existing "Lunch" only in case, yet it is refused, and the list
        // keeps its single row.
        type(R.id.statusTitle, "LUNCH");
        host.top().findViewById(R.id.button).performClick();
        assertTrue(host.waitFor(() -> toast("Could not add the status (error 0xd13f)"), 10000));
        assertEquals(Collections.singletonList("4 Lunch"), rows());
    }

    @Test
    public void statusChosenInSettingsIsSetAtTheNextSignIn() throws Exception {
        MessengerMain main = JobSteps.signIn(host, server, "alice", "apple1");
        MessengerClient bob = peer("bob", "banana2", null);
        PreferenceFragment account = JobSteps.settings(host, 0);
        JobSteps.tap(host, account, "prefs_list_status");
        // Item 2 of the status dialog; the summary then reads "Busy (Busy)".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        host.step();
        assertEquals("Busy (Busy)", account.findPreference("prefs_list_status").getSummary());
        // Back on the main screen, the picker shows the status the user still has.
        backTo(host, main);
        // Choosing in settings does not change the current status, which is still type 2.
        assertEquals(2, ((PresenceStatus) picker(main).getSelectedItem()).getType());
        JobSteps.tap(host, JobSteps.settings(host, 0), "sign_out");
        // Signing out must first show alice as type 1 to bob, and then bring up the sign-in
        // screen.
        assertTrue(host.waitFor(() -> bob.findContact(ALICE).getType() == 1, 10000));
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));

        JobSteps.signInAgain(host, "apple1");
        // After signing in again, the status chosen in settings is applied: item 2 becomes type 3,
        // both for bob and in the new main screen's picker.
        assertTrue(host.waitFor(() -> bob.findContact(ALICE).getType() == 3, 10000));
        assertEquals(3, ((PresenceStatus) picker((MessengerMain) host.top()).getSelectedItem()).getType());
    }
}
