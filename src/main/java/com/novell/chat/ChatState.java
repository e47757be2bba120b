package com.novell.chat;

/**
 * This class represents the state of a user in a chat room
 * instance.
 */
public class ChatState {
  /**
   * Bit masks are tested against flags with a bitwise AND.
   */
  private static byte FLAG_BIT1 = 0x01; // bit-mask, to determine if bit 1
  // is set
  private static byte FLAG_BIT2 = 0x02; // bit-mask, to determine if bit 2
  // is set
  private static byte FLAG_BIT4 = 0x04; // bit-mask, to determine if bit 4
  // is set

  private int flags = 0x00;
  private int accessFlags = 0x00;
  private String name = null; // user name

  public ChatState() {
  }

  /**
   * Clears every flag bit but keeps name and access flags.
   */
  public synchronized void reset() {
    flags = 0x00;
  }

  public synchronized void setAccessFlags(int accessFlags) {
    this.accessFlags = accessFlags;
  }

  public synchronized void setName(String name) {
    this.name = name;
  }

  /**
   * True only when the 0x04 bit of flags is set.
   */
  public synchronized boolean isFlagSet() {
    return (flags & FLAG_BIT4) > 0;
  }
}
