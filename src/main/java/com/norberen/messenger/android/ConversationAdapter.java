/*
 * Backs the conversation list: each row shows an avatar and name, a preview of the last message,
 * an unread badge, and a highlight for one chosen conversation. getView inflates a row or reuses
 * one, bindConversation fills it through a view holder cached in the row's tag, and
 * bindQuickAction wires the action button with the row's position. setConversations reads the
 * current user's contact ID from MessengerDatabase. That ID is used to prefix the user's own
 * messages and to decide which participants are named. setHighlightedId and removeConversation
 * change the state and refresh the list.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.util.ViewUtils;

import java.util.Collections;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    private Context context;
    /**
     * Stays -1 until setConversations runs, and is compared with contact and sender IDs to tell
     * the current user apart.
     */
    private int currentUserId = -1;
    /**
     * Set through setHighlightedId; bindHighlight gives the highlight background to the row whose
     * conversation ID equals it.
     */
    private int highlightedId = -1;
    /**
     * Starts as an empty list, so getCount returns 0 before any data is set.
     */
    List<Conversation> conversations = Collections.emptyList();
    private final MenuActionListener listener;

    /**
     * Holds the row's child views so that recycled rows skip repeated findViewById calls.
     */
    private static class ConversationViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public TextView conversationView;
        public TextView badgeView;
    }

    public ConversationAdapter(Context context, MenuActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private View bindConversation(View convertView, Conversation convo) {
        // The holder is kept in the view tag, so the row layout must not use setTag for anything
        // else.
        ConversationViewHolder viewHolder = getViewHolder(convertView);
        bindAvatars(viewHolder, convo);
        bindPreview(viewHolder.conversationView, convo);
        bindUnreadBadge(viewHolder.badgeView, convo);
        // The background is set on every bind because a recycled row keeps the background of the
        // conversation it showed before.
        bindHighlight(convertView, convo);
        return convertView;
    }

    private ConversationViewHolder getViewHolder(View view) {
        ConversationViewHolder holder = (ConversationViewHolder)view.getTag();

        if (holder == null) {
            holder = new ConversationViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.displayNameText);
            holder.avatarView = (ImageView) view.findViewById(R.id.presenceImageView);
            holder.conversationView = (TextView)view.findViewById(R.id.conversationText);
            holder.badgeView = (TextView)view.findViewById(R.id.badgeView);
            view.setTag(holder);
        }

        return holder;
    }

    private String getPreviewText(Conversation convo) {
        Message msg = convo.getLastMessage();

        // Returns an empty string when there is no last message or it has no text, and bindPreview
        // then hides the preview view.
        return msg != null &&
                !TextUtils.isEmpty(msg.getMessageText()) ?
                formatMessageText(msg) :
                "";
    }

    private String formatMessageText(Message message) {
        // Example: the user's own message "hi" becomes the You_Prefix string, a space, then "hi";
        // messages from others are shown as they are.
        return isMine(message) ?
                context.getString(R.string.You_Prefix) + " " + message.getMessageText() :
                message.getMessageText();
    }

    private void bindQuickAction(View convertView, final Conversation convo, final int position) {

        View quickActionButton = convertView.findViewById(R.id.quickActionButton);

        if (listener != null) {
            quickActionButton.setVisibility(View.VISIBLE);
            quickActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the row is bound, so it is the row's index at
                    // that bind.
                    listener.onConversationAction(v.findViewById(R.id.quickActionIcon), convo, position);
                }
            });
        } else
            quickActionButton.setVisibility(View.GONE);
    }

    /**
     * Binds preview text for a conversation
     * @param textView view where text should be bound
     * @param convo conversation whose last message is previewed
     */
    private void bindPreview(TextView textView, Conversation convo) {
        String preview = getPreviewText(convo);

        // GONE lets the row shrink when there is no preview text.
        if (TextUtils.isEmpty(preview)) {
        textView.setVisibility(View.GONE);
        }
        else {
            textView.setText(preview);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void bindAvatars(ConversationViewHolder viewHolder, Conversation convo) {

        // Group conversations list the participant names with a group icon; other conversations
        // show the first participant who is not the current user.
        if (convo.isGroup()) {
            String nameText = buildParticipantNames(convo);
            ViewUtils.setPlainName(context, viewHolder.nameView, nameText);
            ViewUtils.setGroupIcon(context, viewHolder.avatarView, convo.isActive());
        } else {
            Contact contact = findFirstOtherContact(convo);
            ViewUtils.bindContact(context, viewHolder.avatarView, viewHolder.nameView,
                    null, contact);
        }
    }

    private void appendYou(StringBuilder builder) {
        appendName(builder, context.getString(R.string.you));
    }

    private void appendName(StringBuilder builder, String name) {
        // Adds ", " only between names; for example Ann, then Bob, then the localized "you" gives
        // "Ann, Bob, you".
        if (builder.length() == 0)
            builder.append(name);
        else {
            builder.append(", ");
            builder.append(name);
        }
    }

    private boolean isCurrentUser(Contact contact) {
        return contact.getContactsId() == currentUserId;
    }

    private Contact findFirstOtherContact(Conversation convo) {
        for (Contact contact : convo.getContacts()) {
            if (!(contact.getContactsId() == currentUserId))
                return contact;
        }

        // When no participant differs from the current user, an empty Contact is returned instead
        // of null, so bindContact never receives null from here.
        return new Contact();
    }

    private void bindHighlight(View convertView, Conversation convo) {
        if (convo.getId() == highlightedId)
            convertView.setBackgroundResource(R.drawable.highlight);
        else
            convertView.setBackgroundResource(android.R.color.transparent);
    }

    private void bindUnreadBadge(TextView badgeView, Conversation convo) {
        int numUnread = convo.getUnread();

        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
        // when the count drops to 0.
        if (numUnread > 0) {
            badgeView.setText(String.valueOf(numUnread));
            badgeView.setVisibility(View.VISIBLE);
        } else
            badgeView.setVisibility(View.INVISIBLE);
    }

    private  boolean isMine(Message message) {
        return message.getFromId() == currentUserId;
    }

    private String buildParticipantNames(Conversation convo) {
        StringBuilder nameText = new StringBuilder("");

        for (Contact contact : convo.getContacts()) {

            if (!isCurrentUser(contact)) {
                String nameToUse = contact.getDisplayName();

                // Falls back to the contact's DN when the display name is empty.
                appendName(nameText, TextUtils.isEmpty(nameToUse) ?
                        contact.getContactDn() : nameToUse);
            }
        }

        //put 'you' at the end of the name list
        appendYou(nameText);
        return nameText.toString();
    }

    public void setHighlightedId(int id) {
        highlightedId = id;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first conversation with the given ID; the loop breaks right after remove,
     * so iteration never continues over the changed list.
     */
    public void removeConversation(long convoId) {

        for (Conversation convo : conversations) {
            if (convo.getId() == convoId) {
                conversations.remove(convo);
                break;
            }
        }

        notifyDataSetChanged();
    }

    public void setConversations(List<Conversation> _conversations) {
        // The current user ID is read again with each new data set, so it matches the
        // conversations being shown.
        currentUserId = MessengerDatabase.getInstance(context).getCurrentContactId();
        // The list reference is stored as given, so removeConversation removes from the caller's
        // list too.
        conversations = _conversations;
        notifyDataSetChanged();
    }

    public Conversation getConversation(int position) {
        return conversations.get(position);
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }

    @Override
    public long getItemId(int position) {
        // Conversation IDs serve as the list's item IDs.
        return getConversation(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflating with the parent but without attaching keeps the layout params declared in
            // the row XML.
            convertView = LayoutInflater.from(context).inflate(R.layout.conversation_contact,
                    parent, false);
        }

        final Conversation convo = getConversation(position);
        convertView = bindConversation(convertView, convo);
        bindQuickAction(convertView, convo, position);
        return convertView;
    }
}
