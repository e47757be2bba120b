/*
 * Stores a room attribute as a name kind, a normalized value type and a raw string value; both
 * codes are computed once, in the constructor.
 */
package com.novell.chat;

public class RoomAttribute {

  private int nameType = 0;
  private int valueType = 0;
  private String value = null;

  public static int KIND_ONE = 1;
  public static int KIND_DESCRIPTION = 2;
  public static int KIND_THREE = 3;

  public static int KIND_ARCHIVE = 4;
  public static int KIND_MAX_USERS = 5;

  public RoomAttribute(String name, int type, String value) {
    nameType = typeForName(name);
    valueType = normalizeType(type);
    this.value = value;
  }

  // only the types 2, 5 and 6 are kept, every other type becomes 0
  private int normalizeType(int type) {
    int vType = 0;

    switch ( type ) {
      case 2:
        vType = 2;
        break;

      case 5:
        vType = 5;
        break;

      case 6:
        vType = 6;
        break;
    }
    return vType;
  }

  /**
   * Matching ignores case, e.g. "NNMARCHIVE" gives KIND_ARCHIVE; any other name gives 0, and a
   * null name throws NullPointerException.
   */
  private int typeForName(String name) {

    if ( name.equalsIgnoreCase("nnmDescription") )
      return KIND_DESCRIPTION;

    if ( name.equalsIgnoreCase("nnmArchive") )
      return KIND_ARCHIVE;

    if ( name.equalsIgnoreCase("nnmMaxUsers") )
      return KIND_MAX_USERS;

    return 0;
  }
}
