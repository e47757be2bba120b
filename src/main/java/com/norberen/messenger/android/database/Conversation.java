/*
 * Represents one conversation row read from a Cursor: id, guid, type, visible and active flags,
 * timestamp and the context conversation id. The unread count, the last message and the contact
 * list are not part of the row. Callers attach them afterwards with setUnread, setLastMessage and
 * addContact.
 */
package com.norberen.messenger.android.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
  private int id;
  private int unread = 0;
  private String guid;
  private int type;
  private int visible;
  private int active;
  private long timestamp;
  private Message lastMessage;
  private List<Contact> contacts;
  private int contextConvId;
  // Not stored and never set: setting it would make leaveConversation hide the conversation,
  // again after the user's Undo of its removal.
  private boolean deleted;

  /**
   * Expects conversations table columns; unread, lastMessage and contacts stay at 0, null and null
   * until set.
   */
  public Conversation(Cursor cur) {
    id = cur.getInt(cur.getColumnIndex(ConversationsContract.Conversations._ID));
    guid = cur.getString(cur.getColumnIndex("guid"));
    active = cur.getInt(cur.getColumnIndex("active"));
    visible = cur.getInt(cur.getColumnIndex("visible"));
    type = cur.getInt(cur.getColumnIndex("type"));
    timestamp = cur.getLong(cur.getColumnIndex("timestamp"));
    contextConvId = cur.getInt(cur
        .getColumnIndex("context_convId"));
  }

  public int getId() {
    return id;
  }

  public void setUnread(int unread) {
    this.unread = unread;
  }

  public void addContact(Contact contact) {
    // The list is created lazily, so getContacts returns null until the first contact is added.
    if (contacts == null) {
      contacts = new ArrayList<Contact>();
    }
    contacts.add(contact);
  }

  public void setLastMessage(Message lastMessage) {
    this.lastMessage = lastMessage;
  }

  public String getGuid() {
    return guid;
  }

  public int getType() {
    return type;
  }

  public int getVisible() {
    return visible;
  }

  public int getActive() {
    return active;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isGroup() {
    // type holds the ConversationType ordinal, so a group conversation is type 1.
    return getType() == ConversationType.ConversationTypeGroup.ordinal();
  }

  public boolean isVisible() {
    // visible and active are stored as integers, and only the value 1 counts as true.
    return getVisible() == 1;
  }

  public boolean isActive() {
    return getActive() == 1;
  }

  public Message getLastMessage() {
    return lastMessage;
  }

  public List<Contact> getContacts() {
    return contacts;
  }

  public int getUnread() {
    return unread;
  }

  public int getContextConvId() {
    return contextConvId;
  }

  public boolean isDeleted() {
    return deleted;
  }
}
