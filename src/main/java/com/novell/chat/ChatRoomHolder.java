/*
 * Holds a revision number and one chat room, both unset at start.
 */
package com.novell.chat;

public class ChatRoomHolder {
  private int m_revision = 0;
  private ChatRoom m_room = null;
  public ChatRoomHolder() {
  }
  public ChatRoom getRoom()
  {
    return m_room;
  }
}
