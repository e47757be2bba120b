package com.norberen.messenger.android;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessengerDatabase;

public class ConversationView extends LinearLayout implements MessageUpdateListener {
    private int listPosition;
    private MessageAdapter messageAdapter;
    private ListView messageList;
    private AttributeSet attrs;
    private Context context;
    private Conversation conversation;

    public ConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
    }

    /**
     * Linear search over list positions; if no item has the id, the selection is left unchanged.
     */
    public void selectMessageById(long id) {
        int itemCount = this.messageList.getCount();
        for (int i = 0; i < itemCount; i++) {
            if (this.messageList.getItemIdAtPosition(i) == id) {
                this.messageList.setSelection(i);
                return;
            }
        }
    }

    /**
     * The list view and adapter are looked up and created only once; later calls just rebind the
     * conversation and position.
     */
    public void bindConversation(Conversation conversation, int position) {
        this.conversation = conversation;
        this.listPosition = position;
        if (this.messageList == null) {
            this.messageList = (ListView) findViewById(R.id.messageList);
        }
        if (this.messageAdapter == null) {
            this.messageAdapter = new MessageAdapter(getContext(), null, this);
            this.messageList.setAdapter(this.messageAdapter);
        }
        View actionsView = findViewById(R.id.header);
        if (actionsView != null) {
            actionsView.setVisibility(View.INVISIBLE);
        }

    }

    public void markConversationRead() {
        if (this.conversation != null) {
            Contact contact = getContact();

            // Group conversations, or ones without a known contact, are marked read by
            // conversation id; otherwise all messages from the contact are.
            if (conversation.isGroup() || contact == null) {
                getDbAccess().markMessagesReadInConversation(conversation.getId());
            } else {
                getDbAccess().markMessagesReadFromContact((int)contact.getContactsId());
            }

            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notifications are tagged by conversation GUID or contact DN, both with id 0, so both
            // kinds are cancelled.
            notificationManager.cancel(conversation.getGuid(), 0);

            if (contact != null) {
                notificationManager.cancel(contact.getContactDn(), 0);
            }
        }
    }

    public void scrollToBottom() {
        // The count is read when the runnable runs, 500 ms later; with an empty adapter the target
        // position is -1.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
                messageList.setSelection(messageAdapter.getCount() - 1);
            }
        }, 500);
    }

    public boolean isGroupConversation() {
        return this.conversation != null && this.conversation.isGroup();
    }

    public boolean isJoinedConversation() {
        return this.conversation != null && this.conversation.isActive();
    }

    public void clearMessages() {
        this.messageAdapter.changeCursor(null);
    }

    public Contact getContact() {
        if (conversation != null && !conversation.isGroup()) {
            return getDbAccess().getOtherParticipant(conversation.getId());
        }
        return null;
    }

    /**
     * Returns -1 when no conversation is bound.
     */
    public int getConversationId() {
        if (this.conversation == null) {
            return -1;
        }
        return this.conversation.getId();
    }

    public MessengerDatabase getDbAccess() {
        return MessengerDatabase.getInstance(context);
    }

    public int getPreviousConversationId() {
        if (this.conversation == null) {
            return -1;
        }
        return this.conversation.getContextConvId();
    }

    public void setCursor(Cursor cursor) {
        // Positions are updated for this conversation before the new cursor is swapped in.
        this.messageAdapter.updatePositions(getConversationId());
        this.messageAdapter.changeCursor(cursor);
    }

    public void setConversationObj(Conversation loadedConversationObj) {
        bindConversation(loadedConversationObj, this.listPosition);
    }


    @Override
    public void onMessageLongClick(Message message, boolean isMyMessage) {
        // In a group conversation, own-message options are offered only while it is joined.
        if (isMyMessage && isGroupConversation()) {
            isMyMessage = isJoinedConversation();
        }
        MessageOptionsDialogFragment.newInstance(-1, 8,
                getConversationId(), message, isMyMessage)
                .show(((FragmentActivity) getContext()).getSupportFragmentManager(), "message_action_tag");
    }

}
