/*
 * Lists conversation kinds; the ordinals 0 to 3 are the integers kept in rows and parcels.
 */
package com.norberen.messenger.android.database;

public enum ConversationType {
	ConversationTypeTwoWay,
	ConversationTypeGroup,
	ConversationTypeBroadCast,
	ConversationTypeChatRoom;

	/**
	 * Inverts ordinal(); any other number, such as -1, falls back to two-way instead of failing.
	 */
	public static ConversationType fromInt(int ctype) {
		ConversationType ret;
		switch (ctype) {
			case 0: {
				ret = ConversationTypeTwoWay;
				break;
			}
			case 1: {
				ret = ConversationTypeGroup;
				break;
			}
			case 2: {
				ret = ConversationTypeBroadCast;
				break;
			}
			case 3: {
				ret = ConversationTypeChatRoom;
				break;
			}
			default: {
				ret = ConversationTypeTwoWay;
			}
		}
		return ret;
	}

}
