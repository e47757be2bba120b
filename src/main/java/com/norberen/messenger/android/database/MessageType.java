/*
 * Enumerates message kinds; each constant's ordinal is the integer stored for it, so the constants
 * must keep their order.
 */
package com.norberen.messenger.android.database;

public enum MessageType {
	Normal,
	AutoReply,
	Broadcast,
	SystemBroadcast,
	JoinEvent,
	LeaveEvent,
	InviteEvent,
	Notification,
	Error,
	ErrorMessageNotSent,
	ErrorUndeliverable,
	UNUSED,
	TypingEvent;

	/**
	 * Maps an ordinal back to its constant: fromInt(12) gives TypingEvent, while 11, negative
	 * numbers and anything above 12 give Normal.
	 */
	public static MessageType fromInt(int mtype) {
		MessageType ret;
		switch (mtype) {
			case 0: {
				ret = Normal;
				break;
			}
			case 1: {
				ret = AutoReply;
				break;
			}
			case 2: {
				ret = Broadcast;
				break;
			}
			case 3: {
				ret = SystemBroadcast;
				break;
			}
			case 4: {
				ret = JoinEvent;
				break;
			}
			case 5: {
				ret = LeaveEvent;
				break;
			}
			case 6: {
				ret = InviteEvent;
				break;
			}
			case 7: {
				ret = Notification;
				break;
			}
			case 8: {
				ret = Error;
				break;
			}
			case 9: {
				ret = ErrorMessageNotSent;
				break;
			}
			case 10: {
				ret = ErrorUndeliverable;
				break;
			}
			case 12: {
				ret = TypingEvent;
				break;
			}

			default: {
				ret = Normal;
			}
		}
		return ret;
	}

}
