/*
 * Callback contract for actions picked from item menus: on a status, a contact, a contact found by
 * group and child position in a grouped list, or a conversation at a list position.
 */
package com.norberen.messenger.android;

import android.view.View;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.novell.chat.PresenceStatus;

public interface MenuActionListener {
    void onStatusAction(View senderView, PresenceStatus status);

    void onContactAction(View senderView, Contact contact);

    void onGroupContactAction(View senderView, Contact contact,
                              int groupPosition, int childPosition);

    void onConversationAction(View senderView, Conversation conversation, int position);
}
