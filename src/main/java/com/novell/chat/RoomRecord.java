package com.novell.chat;

import java.util.Date;

/**
 * This class represents a chat room record.
 */
public class RoomRecord {
  private Date createdAt = null;
  private String location = null;
  private String roomName = null;
  private String ownerName = null;
  private Date updatedAt = null;
  private int size = 0;
  private int rank = 0;
  /**
   * returns the current state of this RoomRecord as a string representation
   */
  @Override
  public String toString() {
    // Fields are joined with ", " in a fixed order. A null field prints as "null", and dates use
    // Date.toString. The 64-character capacity grows as needed.
    StringBuffer result = new StringBuffer(64);
    result.append(roomName);
    result.append(", ").append(updatedAt);
    result.append(", ").append(ownerName);
    result.append(", ").append(createdAt);
    result.append(", ").append(location);
    result.append(", ").append(rank);
    result.append(", ").append(size);
    return (result.toString());
  }
}
