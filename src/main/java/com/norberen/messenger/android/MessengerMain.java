/*
 * Builds the main screen in a narrow or wide layout, keeps the action bar's status picker in step
 * with the service session, and routes conversation, details and search actions. The lifecycle
 * drives it: onCreate picks the layout and looks up the fragments, then onServiceReady and
 * onConnected fill the contact list and status picker from the service and act on the launch
 * intent. statusPosition marks the applied picker entry; selectStatus, onNavigationItemSelected
 * and onActivityResult keep it current, so a custom status is applied only when
 * StatusWindowActivity returns one. The static helpers give other activities and fragments the
 * same actions.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.preferences.MessengerPreferences;
import com.norberen.messenger.android.service.CustomStatusData;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.ViewUtils;
import com.novell.chat.MessengerClient;
import com.novell.chat.PresenceStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen and launcher: the contact and conversation lists with search, and on wide
 * screens the open conversation beside them. The action bar picks the user's own status.
 */
public class MessengerMain extends MessengerAbsActivity implements ActionBar.OnNavigationListener {
    /**
     * Shared by all instances: true between onResume and onPause, so other code can tell whether
     * the main screen is in the foreground.
     */
    private static boolean running;

    private ContactListFragment contactListFragment;
    private SearchFragment searchFragment;
    // Only in the wide layout.
    private ConversationWindowFragment conversationFragment;
    private ColoredSpinnerAdapter statusAdapter;
    /**
     * Position of the entry last applied or selected, -1 until refreshStatuses first selects one;
     * onNavigationItemSelected ignores a pick of this same position.
     */
    private int statusPosition = -1;
    /**
     * True while the list pane is hidden and the conversation pane has the whole width.
     */
    private boolean maximized;

    public static boolean isRunning() {
        return running;
    }

    public static boolean isFragmentShown(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    /**
     * Opens the conversation in the pane beside the list when it is shown, else in
     * ConversationWindowActivity. A given message is scrolled to.
     */
    public static void openConversation(FragmentActivity activity, int conversationId, Message message) {
        ConversationWindowFragment fragment = (ConversationWindowFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
        // Only MessengerMain with a visible pane opens the conversation in place; any other
        // caller, or the narrow layout, starts ConversationWindowActivity instead.
        if (activity instanceof MessengerMain && isFragmentShown(fragment)) {
            if (message != null) {
                fragment.openConversationAndScroll(conversationId, message.getId());
            } else {
                fragment.openConversation(conversationId);
            }
            fragment.refreshViews();
        } else {
            Intent intent = new Intent(activity, ConversationWindowActivity.class);
            intent.putExtra("conversationId", conversationId);
            // A messageId of -1 marks that no message was given to scroll to.
            intent.putExtra("messageId", message != null ? message.getId() : -1);
            activity.startActivity(intent);
        }
    }

    public static void openContactDetails(FragmentActivity activity, Contact contact) {
        Intent intent = new Intent(activity, DetailsWindowActivity.class);
        intent.putExtra("contact", contact);
        activity.startActivity(intent);
    }

    /**
     * Leaves the conversation on the server; the list and an open pane follow the database.
     */
    public static void leaveConversation(FragmentActivity activity, Conversation conversation) {
        // The activity must be a MessengerAbsActivity or the cast fails; while the service is not
        // bound the call does nothing.
        NMService service = ((MessengerAbsActivity) activity).getMessengerService();
        if (service != null) {
            service.leaveConversation(conversation, null);
        }
    }

    /**
     * Removes the conversation from the conversations list, with undo for two-way chats.
     */
    public static void dismissConversation(FragmentActivity activity, Conversation conversation) {
        ContactListFragment fragment = (ContactListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
        if (fragment != null) {
            fragment.deleteConversation(conversation);
        }
    }

    /**
     * Same as dismissConversation: the entry is removed whatever state the conversation is in.
     */
    public static void clearConversationIfDeleted(FragmentActivity activity, Conversation conversation) {
        dismissConversation(activity, conversation);
    }

    /**
     * SETTINGS_CHANGED type 4: the custom statuses or the own status changed; refills the status
     * picker.
     */
    void refreshStatuses() {
        // A copy of the service's list, so appending the custom entry below leaves the service's
        // own list unchanged.
        List<PresenceStatus> statuses = new ArrayList<PresenceStatus>(getMessengerService().getStatusList());
        // The last entry, with type -100, is the custom status entry; findStatus and
        // onNavigationItemSelected recognize it by that type.
        statuses.add(new PresenceStatus(-100, "", null));
        statusAdapter.setStatuses(statuses);

        // The custom status entry shows the current status when no other entry matches it.
        MessengerClient session = getMessengerService().getSession();
        // A null status text becomes "", so the status built here never carries a null name.
        PresenceStatus current = new PresenceStatus(session.getStatusCode(),
                session.getStatusText() == null ? "" : session.getStatusText(), session.getStatusMessage());
        statusAdapter.setCustomStatus(current);
        // With [Available, Busy, custom] and the session at Busy, position 1 is selected; with a
        // status matching no regular entry, position 2, the custom entry now showing that status.
        selectStatus(findStatus(current));
    }

    /**
     * CONNECTED: hands the fresh contact list to the list fragment and shows pending group
     * invitations again.
     */
    void onConnected() {
        NMService service = getMessengerService();
        if (service != null) {
            contactListFragment.onContactListUpdated(service.getContactList());
            refreshStatuses();
            service.restoreConversations();
        }
    }

    /**
     * The conversation pane's slide button: widens the conversation over the lists, or back.
     */
    void toggleMaximized() {
        maximized = !maximized;
        // conversationFragment is null in the narrow layout, so this needs the wide one; hiding
        // listPane lets the conversation take the width.
        findViewById(R.id.listPane).setVisibility(maximized ? View.GONE : View.VISIBLE);
        conversationFragment.setExpandIcon(maximized);
    }

    @Override
    public void onStatusTick(long contactId) {
        contactListFragment.reloadData();
        // The contact list is reloaded on every tick; the pane is told only for a positive contact
        // id, which is narrowed to int.
        if (conversationFragment != null && contactId > 0) {
            conversationFragment.onContactChanged((int) contactId);
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        contactListFragment.onContactListUpdated(getMessengerService().getContactList());
        refreshStatuses();
        if (conversationFragment != null) {
            // The pane loads its conversation from the intent before handleIntent runs, and
            // handleIntent opens a window only when there is no pane, so one intent never opens
            // the conversation twice.
            conversationFragment.loadFromIntent();
            conversationFragment.refreshViews();
        }
        handleIntent(getIntent());
        clearIntent();
    }

    /**
     * Acts on the intent once the service is bound and signed in; "bumped" needs nothing here,
     * since the login screen shows it.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.novell.messenger.android.SIGNOUT".equals(action)) {
            getMessengerService().logout();
        } else if ("start_conversation".equals(action)
                || "com.novell.messenger.android.MESSAGE_RECEIVED".equals(action)) {
            int conversationId = intent.getIntExtra("conversationId", -1);
            // A missing extra gives -1 and opens nothing; in the wide layout the pane already
            // loaded this conversation in onServiceReady.
            if (conversationId > 0 && conversationFragment == null) {
                openConversation(this, conversationId, null);
            }
        } else if ("com.novell.messenger.android.INVITED".equals(action)) {
            // The invitation intent is passed to an EventBroadcastReceiver as if it had been
            // broadcast.
            new EventBroadcastReceiver(this).onReceive(this, intent);
        }
    }

    /**
     * The position of the picker entry for this status, else that of the custom status entry.
     */
    private int findStatus(PresenceStatus current) {
        // The loop returns the first matching regular entry; the custom entry's position is kept
        // as the fallback, and -1 comes back if the list has neither.
        int custom = -1;
        for (int i = 0; i < statusAdapter.getCount(); i++) {
            PresenceStatus status = (PresenceStatus) statusAdapter.getItem(i);
            if (status.getType() == -100) {
                custom = i;
            } else if (ViewUtils.isSameStatus(status, current)) {
                return i;
            }
        }
        return custom;
    }

    private void selectStatus(int position) {
        // statusPosition is set before the picker moves, so if the navigation callback fires for
        // this position it returns at once instead of applying the status again.
        statusPosition = position;
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    private void applyStatus(PresenceStatus status) {
        // A null message body becomes an empty auto-reply; the status is both sent through the
        // service and saved as the default status.
        String autoReply = status.getMessageBody() != null ? status.getMessageBody() : "";
        getMessengerService().setPresence(status.getType(), status.getName(), autoReply, null);
        AppPreferences.getInstance(this).saveDefaultStatus(status.getType(), status.getName(), autoReply);
    }

    /**
     * A status from the list is applied at once; the custom status entry opens the list of custom
     * statuses, whose choice comes back in onActivityResult.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Re-picking the applied entry, or any pick before the service is bound, changes nothing.
        if (position == statusPosition || getMessengerService() == null) {
            return true;
        }
        PresenceStatus status = (PresenceStatus) statusAdapter.getItem(position);
        if (status.getType() == -100) {
            // The picker goes back to the applied entry, since a custom status is applied only
            // when StatusWindowActivity returns one; request code 1 ties this launch to
            // onActivityResult.
            selectStatus(statusPosition);
            startActivityForResult(new Intent(this, StatusWindowActivity.class), 1);
        } else {
            statusPosition = position;
            applyStatus(status);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Only result code 1 for request 1 carries a "custom_status" extra; any other result, such
        // as RESULT_CANCELED from Back, leaves the status as it was.
        if (requestCode == 1 && resultCode == 1 && getMessengerService() != null) {
            CustomStatusData data = returnIntent.getParcelableExtra("custom_status");
            PresenceStatus status = CustomStatusData.toPresenceStatus(data);
            applyStatus(status);
            // The custom entry now shows the chosen status, so findStatus lands on it unless a
            // regular entry matches; notifyDataSetChanged redraws the picker.
            statusAdapter.setCustomStatus(status);
            selectStatus(findStatus(status));
            statusAdapter.notifyDataSetChanged();
        }
    }

    private void showSearch(boolean show) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // One transaction shows one fragment and hides the other, so exactly one of the two is
        // visible after the commit.
        ft.show(show ? searchFragment : contactListFragment);
        ft.hide(show ? contactListFragment : searchFragment);
        ft.commit();
        if (show) {
            searchFragment.showKeyboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An "exit_app" intent closes the screen before any layout or fragment is set up.
        if (getIntent().getBooleanExtra("exit_app", false)) {
            finish();
            return;
        }
        // Wide when the screen is at least 533dp both ways, as the login screen chooses.
        float density = getResources().getDisplayMetrics().density;
        // For example, 1200x1920 pixels at density 2 is 600x960dp, which gives the wide layout;
        // 1080x1920 at density 3 is 360dp wide, which gives the narrow one.
        boolean wide = getResources().getDisplayMetrics().widthPixels / density >= 533
                && getResources().getDisplayMetrics().heightPixels / density >= 533;
        setContentView(wide ? R.layout.messenger_main_wide : R.layout.messenger_main);

        contactListFragment = (ContactListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
        searchFragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentById(R.id.searchFragment);
        conversationFragment = (ConversationWindowFragment) getSupportFragmentManager()
                .findFragmentById(R.id.conversationWindowFragment);
        // On a restore the fragment manager brings back the search fragment's hidden or shown
        // state, so it is hidden here only on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().hide(searchFragment).commit();
        }

        // The adapter starts empty; refreshStatuses fills it once the service is ready.
        statusAdapter = new ColoredSpinnerAdapter(new ArrayList<PresenceStatus>(), this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(statusAdapter, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent what getIntent returns, which onServiceReady later reads.
        setIntent(intent);
        if (intent.getBooleanExtra("exit_app", false)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // The search item toggles: it opens search when hidden and closes it when shown.
                showSearch(!isFragmentShown(searchFragment));
                return true;
            case R.id.main_custom_statuses:
                // Same request code as the custom picker entry, so the chosen status is applied by
                // onActivityResult.
                startActivityForResult(new Intent(this, StatusWindowActivity.class), 1);
                return true;
            case R.id.main_settings:
                startActivity(new Intent(this, MessengerPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (isFragmentShown(searchFragment)) {
            // The query is cleared before search is hidden, so the next search starts empty; Back
            // reaches the activity only when search is already hidden.
            searchFragment.getSearchText().setText("");
            showSearch(false);
        } else {
            super.onBackPressed();
        }
    }
}
