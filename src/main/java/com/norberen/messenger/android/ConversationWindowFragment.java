/*
 * Shows the messages of one conversation and lets the user type and send new ones. A conversation
 * is opened through loadFromIntent, openConversation or onConversationChanged, which give a
 * Conversation to the ConversationView and restart loader 0. onCreateLoader builds its query from
 * that view's current state, and onLoadFinished hands the cursor to applyCursor, which also
 * scrolls to any pending message. Typing in the compose box switches the service's typing
 * notification on and starts a five-second timer; the timer firing, the box emptying, a send or
 * onPause switches it off. onCreateView sets the database and every view field, so it must run
 * before any other method.
 */
package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.ParticipantsContract;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.ConversationType;
import com.norberen.messenger.android.database.ConversationsContract;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessagesContract;
import com.norberen.messenger.android.database.MessengerDataProvider;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays conversation: a list of messages in a conversation. Allows to send new messages
 * in a conversation by typing in compose box and pressing Send button.
 */
public class ConversationWindowFragment extends Fragment implements
        EmoticonListener, LoaderManager.LoaderCallbacks {

    /**
     * Runs on the Timer's own background thread. It holds the fragment only through a
     * WeakReference, so a scheduled task does not keep a discarded fragment alive. When the
     * fragment is still reachable and isInLayout() is true, it posts stopTypingTimer to the main
     * looper.
     */
    private static class TypingTimerTask extends TimerTask {
        WeakReference<ConversationWindowFragment> fragmentRef;

        public TypingTimerTask (ConversationWindowFragment fragment) {
            super();
            fragmentRef = new WeakReference<ConversationWindowFragment>(fragment);
        }

        @Override
        public void run() {
            final ConversationWindowFragment fragment;
            // If the fragment has been garbage-collected, get() returns null and the task does
            // nothing.
            if (fragmentRef != null && (fragment = fragmentRef.get()) != null && fragment.isInLayout()) {
                // The timer field and the service calls belong to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.stopTypingTimer();
                    }
                });
            }
        }
    }

    /**
     * For group conversations only, opens a ParticipantPopup anchored to the touched view. It
     * returns false so the view still receives the touch event.
     */
    class ContactTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (conversationView != null && conversationView.isGroupConversation()) {
                new ParticipantPopup(getActivity(), currentContactId, conversationView.getConversationId(), v).show();
            }
            return false;
        }
    }

    /**
     * Passes this fragment as the EmoticonListener, so the emoticon the user picks comes back
     * through onEmoticonSelected. Returns false so the touch is not consumed.
     */
    class EmoticonButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            new EmoticonPopup(getActivity(), v, ConversationWindowFragment.this)
                    .show();
            return false;
        }
    }

    /**
     * Null until onCreateView finds it in the layout. Most methods check for null, and
     * getConversationId reports -1 while it is null.
     */
    private ConversationView conversationView = null;

    // Message id to select once the cursor is loaded
    private int pendingMessageId = -1;

    private ImageView slideButton;
    private TextView titleView;
    private View headerView;
    private ImageView groupIndicator;
    private ImageView inviteButton;
    private Button sendButton;
    private EditText messageComposeText;
    /**
     * Non-null exactly while a typing-on notification is outstanding for the current conversation.
     * startTypingTimer creates it on the first keystroke, and stopTypingTimer sends typing-off and
     * sets it back to null.
     */
    private Timer typingTimer;
    private MessengerDatabase database;
    private View messageInputView;
    /**
     * The signed-in user's contact id, read from the database. It is used as the sender of
     * outgoing messages and is passed to ParticipantPopup.
     */
    private int currentContactId;

    // Contacts that are used in the current conversation
    private Map<String, Contact> contactsInService = new HashMap<String, Contact>();

    /**
     * Get composeLayout - a view that holds Compose message UI
     * @return composeLayout or null if can not find it
     */
    private View getComposeLayout() {
        View parent = getView();
        return parent != null ? parent.findViewById(R.id.composeLayout) : null;
    }

    /**
     * Register all contacts that are involved in this conversation
     * to get their status updates
     */
    private void registerContacts() {
        // Can be called repeatedly, from openConversation and from onConversationChanged. The
        // signed-in account is skipped, and so is any DN already in contactsInService, so each
        // contact is subscribed only once.
        NMService service = getHostActivity().getMessengerService();
        List<Contact> contacts = database.getContactsForConversation(getConversationId());
        for (Contact contact : contacts) {
            if (!service.isLoggedInAs(contact.getContactDn())
                    && contactsInService.get(contact.getContactDn()) == null) {
                contactsInService.put(contact.getContactDn(), contact);
                service.subscribeContact(contact);
            }
        }
    }

    /**
     * Unregister all contacts to stop getting status updates
     */
    private void unregisterContacts() {
        for (Contact contact : contactsInService.values()) {
            getHostActivity().getMessengerService().unsubscribeContact(contact);
        }
        // Clearing the map lets the next registerContacts, after a resume or when another
        // conversation opens, subscribe everyone again.
        contactsInService.clear();
    }

    public MessengerAbsActivity getHostActivity() {
        return (MessengerAbsActivity)getActivity();
    }

    public void openConversation(int conversationId) {
        // getConversationId still returns the old conversation here because setConversationObj has
        // not run yet. The typing-off notification therefore goes to the conversation that was
        // actually being typed in.
        if (getConversationId() != conversationId)
            // When switching to another conversation - stop transmitting "Typing..." notifications
            stopTypingTimer();

        // The requested id is replaced with the id the database returns, and every later step uses
        // that replacement.
        conversationId = database.getActiveConversationId(conversationId);
        Conversation conversation = database.getConversation(conversationId);
        // When the database has no such conversation, the stored current id is reset to -1 and the
        // view keeps whatever it showed before.
        if (conversation == null) {
            database.setCurrentConversationId(-1);
            return;
        }
        database.setCurrentConversationId(conversationId);
        // Must come before refreshConversation, because onCreateLoader reads the conversation id,
        // type and contact from the view when the loader restarts.
        conversationView.setConversationObj(conversation);
        // The conversation is only marked read when the fragment is visible. A hidden fragment
        // leaves the unread state unchanged.
        if (isVisible())
            conversationView.markConversationRead();

        refreshConversation();
        showConversationContent();
        registerContacts();

        if (conversation.isGroup() && !conversation.isVisible())
            database.showConversation(conversation.getId());

        // This runs after showConversationContent has shown the compose layout. An inactive group
        // therefore ends with the compose box hidden, and every other conversation ends with it
        // shown.
        if (conversation.isGroup() && !conversation.isActive()) {
            // Inactive group conversation
            hideComposeLayout();
        } else {
            showComposeLayout();
        }
    }

    /**
     * Open a specified conversation and scroll to a specific message.
     * @param conversationId conversationId to open
     * @param lastItemId Id of the message to scroll to
     */
    public void openConversationAndScroll(int conversationId, long lastItemId) {
        openConversation(conversationId);
        // Selected when the restarted loader delivers the cursor, as in loadFromIntent.
        pendingMessageId = (int) lastItemId;
    }

    /**
     * Sets the new cursor first and then selects the pending message id, once only. For example,
     * with messageId 42 from the intent, the first cursor selects message 42 and resets the id to
     * -1, so later reloads caused by new messages do not jump back to it. Values of 0 or below
     * mean there is nothing to select.
     */
    public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
        if (conversationView != null) {
            conversationView.setCursor(cursor);
            if (pendingMessageId > 0) {
                conversationView.selectMessageById(pendingMessageId);
                pendingMessageId = -1;
            }
        }
    }

    public void attachTouchListener(View view) {
        view.setOnTouchListener(new ContactTouchListener());
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
        attachTouchListener(titleView);
    }

    public void setGroupIndicatorView(ImageView groupIndicator) {
        this.groupIndicator = groupIndicator;
        attachTouchListener(groupIndicator);
    }

    protected void setExpandIcon(boolean maximized) {
        // A maximized state shows the expand drawable, and any other state shows the contract
        // drawable.
        if(maximized) {
            slideButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_actionbar_expand_dark));
        } else {
            slideButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_actionbar_contract_dark));
        }
    }

    /**
     * Does nothing before onCreateView. The invite button and the compose box are enabled only for
     * a joined conversation. updateSendButton additionally requires some text in the box.
     */
    public void refreshViews() {
        if (conversationView != null) {
            refreshTitleAndIcon();
            if(conversationView.isJoinedConversation()) {
                inviteButton.setEnabled(true);
            } else {
                inviteButton.setEnabled(false);
            }
            messageComposeText.setEnabled(conversationView.isJoinedConversation());
            updateSendButton();
        }
    }

    /**
     * Scrolls to the bottom and marks the conversation read if it is the one shown
     * @param conversationId id of the updated conversation
     */
    public void onConversationUpdated(int conversationId) {
        // Only the conversation on screen reacts. isShowingConversation also requires the fragment
        // to be visible, so updates to a hidden fragment are not marked read.
        if (isShowingConversation(conversationId)) {
            conversationView.scrollToBottom();
            conversationView.markConversationRead();
        }
    }

    public void loadFromIntent() {
        // The empty state is shown first, so it stays on screen if no conversation gets opened
        // below.
        showEmptyState();
        NMService service = ((MessengerAbsActivity) getActivity()).getMessengerService();
        // Without a connected service, nothing is opened and only the title and icon are
        // refreshed.
        if (service != null && service.isConnected()) {
            currentContactId = database.getCurrentContactId();
            // Determine what conversation is selected
            Intent intent = getActivity().getIntent();
            // An intent extra "conversationId" greater than 0 takes priority. Otherwise the
            // conversation stored as current in the database is reopened.
            if (intent != null && intent.getIntExtra("conversationId", -1) > 0) {
                openConversation(intent.getIntExtra("conversationId", -1));
                // The default of -1 means no message gets selected. The value is read after
                // openConversation, and applyCursor uses it once the restarted loader delivers its
                // cursor.
                pendingMessageId = intent.getIntExtra("messageId", -1);
            } else {
                openLastConversation();
            }
        } else {
            refreshTitleAndIcon();
        }
    }

    public boolean isShowingConversation(int conversationId) {
        return isVisible() && conversationView != null && conversationView.getConversationId() == conversationId;
    }

    public void showEmptyState() {
        hideComposeLayout();
        hideHeader();
        View emptyView = getEmptyContentView();
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }

        if (messageInputView != null) {
            messageInputView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEmoticonSelected(int id) {
        // Inserts the emoticon text at the selection start, or appends it when the cursor is at or
        // past the end. For example, with text "hi", cursor at 1 and value ":)", the result is
        // "h:)i" and the cursor moves to 3.
        String value = EmoticonParser.fromButtonId(id).getText();
        String oldText = messageComposeText.getText() != null ? messageComposeText.getText().toString() : "";
        StringBuilder sb = new StringBuilder(oldText);
        int cursorPos = messageComposeText.getSelectionStart();
        if (sb.length() > cursorPos) {
            sb.insert(cursorPos, value);
        } else {
            sb.append(value);
        }
        // setText fires the TextWatcher, which restarts the typing timer and re-evaluates the send
        // button.
        messageComposeText.setText(sb.toString());

        // Move the cursor to the new position, after the emoticon.
        messageComposeText.setSelection(cursorPos + value.length());
    }

    public int getConversationId() {
        return conversationView == null ? -1 : conversationView.getConversationId();
    }

    public void onContactChanged(int contactId) {
        // Only one-to-one conversations show a contact's name and presence in the title, so
        // changes to other contacts, and all changes in group conversations, are ignored.
        if (conversationView != null && !conversationView.isGroupConversation()) {
            Contact contact = conversationView.getContact();
            if (contact != null && contact.getContactsId() == contactId) {
                refreshTitleAndIcon();
            }
        }
    }

    public ConversationView getConversationView() {
        return conversationView;
    }

    public void onConversationChanged(int conversationId) {
        if (conversationView != null) {
            // The conversation object is always reloaded from the database. A changed id makes the
            // view switch to that conversation and reload its messages. The same id only replaces
            // the object, and the views are refreshed in both cases.
            final Conversation conversation = database.getConversation(conversationId);
            if(conversationView.getConversationId() == conversationId) {
                conversationView.setConversationObj(conversation);
            } else{
                conversationView.setConversationObj(conversation);
                refreshConversation();
            }
            refreshViews();
            registerContacts();
        }
    }

    private boolean openLastConversation() {
        // A stored id of -1 means no conversation is remembered. The return value tells whether a
        // conversation was opened.
        int lastConversation = database.getCurrentConversationId();
        if (lastConversation != -1) {
            openConversation(lastConversation);
            return true;
        }
        return false;
    }

    public void refreshLayout() {
        // Restarting loader 0 makes onCreateLoader build a new query for the view's current
        // conversation. When no conversation is set (id -1), the restart is skipped.
        if (conversationView != null && conversationView.getConversationId() != -1) {
            getLoaderManager().restartLoader(0, null, this);
            messageComposeText.setEnabled(conversationView.isJoinedConversation());
            updateSendButton();
        }
        ContactListFragment contactListFragment = (ContactListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
        // The contact list is reloaded only when the main screen currently shows it.
        if (MessengerMain.isFragmentShown(contactListFragment))
            contactListFragment.reloadData();
        FragmentActivity act = getActivity();
        // ConversationWindowActivity shows the title in its own bar, so the in-fragment header
        // stays hidden there.
        if(act != null && act instanceof ConversationWindowActivity) {
            hideHeader();
        }
    }

    private void showConversationContent() {
        showComposeLayout();
        showHeader();
        View emptyContentView = getEmptyContentView();
        if (emptyContentView != null) {
            emptyContentView.setVisibility(View.GONE);
        }
        if (messageInputView != null) {
            messageInputView.setVisibility(View.VISIBLE);
        }
    }

    private void showHeader() {
        // Never shown inside ConversationWindowActivity, which is consistent with the check in
        // refreshLayout.
        if(headerView != null && !(getActivity() instanceof ConversationWindowActivity)) {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideHeader() {
        if(headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    private void hideComposeLayout() {
        View composeLayout = getComposeLayout();
        if (composeLayout != null) {
            composeLayout.setVisibility(View.GONE);
        }
    }

    private void showComposeLayout() {
        View composeLayout = getComposeLayout();
        if (composeLayout != null) {
            composeLayout.setVisibility(View.VISIBLE);
        }
    }

    private View getEmptyContentView() {
        View parent = getView();
        return parent != null ? parent.findViewById(R.id.emptyContentView) : null;
    }

    private void startTypingTimer() {
        // Does nothing while the service is unbound. The first keystroke, when no timer exists
        // yet, sends typing-on. Each later keystroke cancels the pending timer and schedules a
        // fresh one, because a cancelled Timer cannot be reused. For example, keystrokes at 0 ms
        // and 3000 ms make typing-off fire at 8000 ms.
        if (getHostActivity().isServiceBound()) {
            if (typingTimer == null) {
                getHostActivity().getMessengerService().setConferenceNotifications(getConversationId(), true);
            } else {
                typingTimer.cancel();
            }
            typingTimer = new Timer();
            typingTimer.schedule(new TypingTimerTask(this), 5000);
        }
    }

    private void stopTypingTimer() {
        // Sends typing-off only when a timer exists, so repeated calls produce at most one off
        // notification.
        if (getHostActivity().isServiceBound() && typingTimer != null) {
            getHostActivity().getMessengerService().setConferenceNotifications(getConversationId(), false);
            typingTimer.cancel();
            typingTimer = null;
        }
    }

    /**
     * Refresh title , and also title bar indicator depending on presence and group status
     */
    private void refreshTitleAndIcon() {
        String title = "";
        // A presence of -1 marks a group conversation or a missing contact. updateTitle uses it to
        // choose the group icons instead of a status icon.
        int presence = -1;
        if (conversationView != null) {
            title = "";
            if (conversationView.isGroupConversation()) {
                title = database.getConversationDisplayNames(conversationView.getConversationId());
            } else {
                Contact contact = conversationView.getContact();
                if (contact != null) {
                    title = contact.getDisplayName();
                    presence = contact.getPresence();
                }
            }
        }
        FragmentActivity act = getActivity();
        // ConversationWindowActivity displays the title and indicator in its own bar. Other hosts
        // use the header views inside this fragment.
        if(act != null && act instanceof ConversationWindowActivity) {
            ((ConversationWindowActivity) act).setTitleAndIndicator(title, presence);
        }else {
            updateTitle(title, presence);
        }
    }

    private void updateTitle(String title, int presence){
        View v = getView();
        if(v != null) {
            // Set Status image
            ImageView statusImage = (ImageView) v.findViewById(R.id.conversationTitleIcon);
            if (titleView != null) {
                titleView.setText(title);

                // Set imageViewIcon
                if (presence != -1) {
                    statusImage.setImageDrawable(ViewUtils.getStatusDrawable(getActivity(), presence));
                    if (groupIndicator != null) {
                        groupIndicator.setVisibility(View.GONE);
                    }
                } else {
                    if (conversationView == null || conversationView.isJoinedConversation()) {
                        statusImage.setImageDrawable(ViewUtils.getCachedDrawable(getActivity(), R.drawable.group));
                    } else {
                        statusImage.setImageDrawable(ViewUtils.getCachedDrawable(getActivity(), R.drawable.group_closed));
                    }
                    if (groupIndicator != null) {
                        groupIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Send a new message to a conversation
     */
    private void sendMessage() {
        if (canSendMessage()) {
            // Typing-off is sent before the message. The text is read by createMessage before
            // clearComposeText empties the box. Emptying the box triggers afterTextChanged, which
            // disables the send button.
            stopTypingTimer();

            Message message = createMessage();
            getHostActivity().getMessengerService().sendMessage(message);
            clearComposeText();
            hideKeyboard();
            SoundPlayer.playSend(getHostActivity().getMessengerService().getConnectionState());
        }
    }

    /**
     * Check that the message can be sent
     * @return true if can be sent. When offline, an error message is displayed and false is returned
     */
    private boolean canSendMessage() {
        // Sending is refused silently when the conversation is not joined. When the service's
        // connection state is 1, the offline_status_error toast is shown above the compose box
        // instead of sending.
        if (conversationView != null && conversationView.isJoinedConversation()) {
            int state = getHostActivity().getMessengerService().getConnectionState();
            if (state == 1) {
                String errorMsg = getActivity().getResources().getString(R.string.offline_status_error);
                ViewUtils.showToastAbove(getActivity(), messageComposeText, errorMsg);
                return false;
            } else {
                Contact contact = conversationView.getContact();
                // A contact whose presence is 1 also blocks sending, with a toast that names the
                // contact.
                if (contact != null && contact.getPresence() == 1) {
                    String errorMsg = getActivity().getResources().getString(
                            R.string.offline_status_sending_error, contact.getDisplayName());
                    ViewUtils.showToastAbove(getActivity(), messageComposeText, errorMsg);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard() {
        //hide keyboard after sending message;
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open when the user had explicitly forced it open.
        imm.hideSoftInputFromWindow(messageComposeText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void clearComposeText(){
        if(messageComposeText.getText() != null) {
            messageComposeText.getText().clear();
        }
    }

    private Message createMessage(){
        // The text is taken exactly as typed, with no trimming. A null Editable yields null text.
        String text = messageComposeText.getText() != null ? messageComposeText.getText().toString() : null;
        long now = new Date().getTime();

        // The timestamp is milliseconds since the epoch. The sender is currentContactId, the
        // signed-in user's own contact.
        return new Message(text, currentContactId, now, conversationView.getConversationId());
    }

    private void refreshConversation() {
        // refreshLayout restarts the message loader, refreshViews updates the title and enabled
        // states, and refreshContactList highlights the open conversation.
        refreshLayout();
        refreshViews();
        refreshContactList();
    }

    private void refreshContactList() {
        // Highlights the conversation now open in the contact list fragment, when that fragment
        // exists.
        ContactListFragment contactListFragment = (ContactListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
        if (contactListFragment != null) {
            contactListFragment.highlightConversation(conversationView.getConversationId());
        }
    }

    private void updateSendButton() {
        // Requires both a joined conversation and at least one character in the compose box.
        sendButton.setEnabled(conversationView.isJoinedConversation() && messageComposeText.length() > 0);
    }

    void openInviteScreen(){
        Intent intent = new Intent(getActivity(), InviteActivity.class);
        // The invite screen receives the conversation id and the service's contact list as extras.
        // CLEAR_TOP reuses an InviteActivity that is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conversationId", getConversationId());
        intent.putExtra("contactListId", getHostActivity().getMessengerService().getContactList());
        startActivity(intent);
    }

    //------- Cursor Loader implementation ---------//
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String where;
        // For groups, a message row matches when its from_id equals a participant's contact_id in
        // the current conversation. When a previous conversation id is set, that conversation is
        // included too. For example, with current 12 and previous 7, the clause ends with "AND (
        // <conversations _id> = 12 OR <conversations _id> = 7 )".
        if (conversationView.isGroupConversation()) {
            if (conversationView.getPreviousConversationId() == -1) {
                where = MessagesContract.Messages.qualify("from_id") + " = " + ParticipantsContract.Participants.qualify("contact_id") +
                        " AND " + ConversationsContract.Conversations.qualify("_id") + " = " + conversationView.getConversationId();
            } else {
                // Select messages from current and previous conversations
                where = MessagesContract.Messages.qualify("from_id") + " = " + ParticipantsContract.Participants.qualify("contact_id") + " AND ( " +
                        ConversationsContract.Conversations.qualify("_id") + " = " + conversationView.getConversationId() + " OR " +
                        ConversationsContract.Conversations.qualify("_id") + " = " + conversationView.getPreviousConversationId() + " )";
            }
        } else {
            // Select two-way conversations and inactive group conversations with this contact
            long contactsId = conversationView.getContact() != null ? conversationView.getContact().getContactsId() : -1;
            where = ParticipantsContract.Participants.qualify("contact_id") + " = " + contactsId +
                    " AND ( " + ConversationsContract.Conversations.qualify("type") + " = " + ConversationType.ConversationTypeTwoWay.ordinal() + " OR (" +
                    ConversationsContract.Conversations.qualify("type") + " = " + ConversationType.ConversationTypeGroup.ordinal() + " AND " +
                    ConversationsContract.Conversations.qualify("active") + " = '0' ))";
        }
        // Results are sorted by conversation_id and then by _id, so the messages of each
        // conversation form a block in row order and the blocks follow conversation id order.
        return new CursorLoader(getActivity(), MessengerDataProvider.historyUri, null, where, null, "conversation_id , _id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database is assigned first, because the listeners set up below and every later
        // method use it.
        database = MessengerDatabase.getInstance(getActivity().getApplicationContext());
        currentContactId = database.getCurrentContactId();
        View view = inflater.inflate(R.layout.conversation_window_fragment, null);
        assert view != null;
        ImageView emoticonButton = (ImageView)view.findViewById(R.id.emoticonButton);
        emoticonButton.setOnTouchListener(new EmoticonButtonListener());

        sendButton = (Button)view.findViewById(R.id.sendButton);
        messageComposeText = (EditText)view.findViewById(R.id.messageComposeText);
        // The keyboard Send action goes through sendButton.performClick and so reaches the same
        // sendMessage. The action is consumed even when the conversation is not joined.
        messageComposeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (conversationView != null && conversationView.isJoinedConversation()) {
                        sendButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // Listen for the 'enter' key to send messages
        messageComposeText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If enter key is pressed and the user preference is set, send message
                if (AppPreferences.getInstance(getActivity()).isEnterSends() && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        messageComposeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied box sends typing-off at once instead of waiting for the five-second
                // timer.
                if (s.length() == 0) {
                    stopTypingTimer();
                    updateSendButton();
                } else {
                    updateSendButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change that leaves text in the box restarts the five-second typing window.
                if (s.length() > 0) {
                    startTypingTimer();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Stays disabled until the TextWatcher sees text in a joined conversation.
        sendButton.setEnabled(false);

        ImageView closeConversationButton = (ImageView) view.findViewById(R.id.closeConversationButton);
        // Some layouts have no close button, so it is wired only when found.
        if (closeConversationButton != null) {
            closeConversationButton.setOnClickListener(new View.OnClickListener() {            //ConversationWindow close button
                @Override
                public void onClick(View view) {
                    final Conversation conversation = database.getConversation(getConversationId());

                    // An active group conversation asks for confirmation before it is left. Any
                    // other conversation is left at once, and the No button just dismisses the
                    // dialog.
                    if (conversation.isGroup() && conversation.isActive()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.leave_group_conversation))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        leaveConversation(conversation);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        builder.create().show();
                    } else {
                        leaveConversation(conversation);
                    }
                }
            });
        }

        inviteButton = (ImageView) view.findViewById(R.id.inviteButton);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInviteScreen();
            }
        });

        slideButton = (ImageView) view.findViewById(R.id.slideButton);
        slideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity act = getActivity();
                // Only a MessengerMain host can be maximized, so the button does nothing in other
                // activities.
                if(act instanceof MessengerMain) ((MessengerMain)act).toggleMaximized();
            }
        });
        // The window starts with the keyboard hidden. The touch listener below opens it explicitly
        // and returns false so the EditText still places the cursor.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        messageComposeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (conversationView != null) {
                    messageComposeText.requestFocusFromTouch();
                    ((InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE)).showSoftInput(messageComposeText, 0);
                }
                return false;
            }
        });

        //findViewById in this fragment event
        headerView = view.findViewById(R.id.header);
        // These fields are assigned after the listeners are created, but the listeners only read
        // them when events arrive.
        conversationView = (ConversationView) view.findViewById(R.id.conversationView);
        titleView = (TextView) view.findViewById(R.id.conversationTitle);
        groupIndicator = (ImageView) view.findViewById(R.id.groupConversationIndicator);
        messageInputView = view.findViewById(R.id.messageInputView);

        attachTouchListener(titleView);
        attachTouchListener(groupIndicator);

        return view;
    }

    @Override
    public void onLoadFinished(Loader loader, Object messages) {
        applyCursor(loader, (Cursor) messages);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The old cursor is no longer usable, so the view drops its messages.
        if (conversationView != null) {
            conversationView.clearMessages();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The contacts are unsubscribed while paused. They are subscribed again the next time a
        // conversation is opened or changed.
        stopTypingTimer();
        unregisterContacts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The emoticon dialog tagged "EmoticonDF" is dismissed before the superclass saves state,
        // so it is gone when the state is stored.
        DialogFragment dialogEmoticon = (DialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("EmoticonDF");
        if (dialogEmoticon != null) {
            dialogEmoticon.dismiss();
        }
        super.onSaveInstanceState(outState);
    }


    private void leaveConversation(Conversation conversation){
        // Only hosts that contain the contact list fragment can leave a conversation here. In
        // other hosts the call does nothing.
        ContactListFragment contactListFragment = (ContactListFragment)getHostActivity().getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
        if (contactListFragment != null) {
            // The empty state is shown before leaving, and the contact list is reloaded afterwards
            // to reflect the change.
            showEmptyState();
            MessengerMain.leaveConversation(getHostActivity(), conversation);
            contactListFragment.reloadData();
        }
    }
}
