/*
 * Carries one chat message built from a messages or history Cursor row, from explicit values, or
 * from a Parcel. The Cursor path reads the aliased column names that the provider's history
 * projection produces. The Parcel path stores both enums as ordinals and maps them back through
 * fromInt. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.norberen.messenger.android.database;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {

	private String messageText;
	private int fromId;
	private String displayName;
	private long timestamp;
	private int conversationId;
	private int participantsId;
	private int id;
	/**
	 * Defaults for constructors that do not set them: a Normal message in a two-way conversation.
	 */
	private MessageType type = MessageType.Normal;
	private ConversationType conversationType = ConversationType.ConversationTypeTwoWay;

	public Message(Cursor cur) {
		setId(cur.getInt(cur.getColumnIndex(MessagesContract.Messages._ID)));
		setMessageText(cur.getString(cur.getColumnIndex("message_text")));
		setFromId(cur.getInt(cur.getColumnIndex("from_id")));
		setTimestamp(cur.getLong(cur.getColumnIndex("timestamp")));
		// The stored integer indexes values() directly, so it must be an ordinal from 0 to 12.
		setType(MessageType.values()[cur.getInt(cur.getColumnIndex("type"))]);
		setConversationId(
				cur.getInt(cur.getColumnIndex("conversation_id")));
		// The history view renames conversations.type to conversations_type; fromInt turns an
		// unknown value, such as the -1 of the typing row, into two-way.
		setConversationType(ConversationType.fromInt(cur.getInt(cur
				.getColumnIndex("conversations_type"))));
		// "__" instead of "." as in the history projection map
		setParticipantsId(
				cur.getInt(cur.getColumnIndex("participants__id")));

		// display_name exists only when contacts are joined, and the typing row lacks it, so it is
		// read only when the column is present.
		int index = cur.getColumnIndex("display_name");
		if (index > -1) {
			setDisplayName(cur.getString(index));
		}
	}

	public Message() {
	}

	/**
	 * id and participantsId stay 0, displayName stays null and type stays Normal.
	 */
	public Message(String messageText, int fromId, long timestamp, int conversationId) {
		this.messageText = messageText;
		this.fromId = fromId;
		this.timestamp = timestamp;
		this.conversationId = conversationId;
	}

	public Message(int conversationId, int fromId, String messageText, long timestamp, MessageType type) {
		this.messageText = messageText;
		this.timestamp = timestamp;
		this.fromId = fromId;
		this.conversationId = conversationId;
		this.type = type;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setConversationType(ConversationType cType) {
		this.conversationType = cType;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setParticipantsId(int participantsId) {
		this.participantsId = participantsId;
	}

	public int getFromId() {
		return fromId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getConversationId() {
		return conversationId;
	}

	public int getId() {
		return id;
	}

	public MessageType getType() {
		return type;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isGroup() {
		return conversationType == ConversationType.ConversationTypeGroup;
	}

	public int getParticipantsId() {
		return participantsId;
	}

	/**
	 * Reads in the same order writeToParcel writes: id, text, timestamp, fromId, conversationId,
	 * type, participantsId, conversationType, displayName.
	 */
	private Message(Parcel in) {
		id = in.readInt();
		messageText = in.readString();
		timestamp = in.readLong();
		fromId = in.readInt();
		conversationId = in.readInt();
		// fromInt returns the written constant for every ordinal except 11 (UNUSED), which comes
		// back as Normal.
		type = MessageType.fromInt(in.readInt());
		participantsId = in.readInt();
		conversationType = ConversationType.fromInt(in.readInt());
		displayName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(messageText);
		out.writeLong(timestamp);
		out.writeInt(fromId);
		out.writeInt(conversationId);
		out.writeInt(type.ordinal());
		out.writeInt(participantsId);
		out.writeInt(conversationType.ordinal());
		out.writeString(displayName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		public Message createMessage(Parcel in) {
			return new Message(in);
		}

		public Message[] newMessageArray(int size) {
			return new Message[size];
		}

		@Override
		public Message createFromParcel(Parcel in) {
			return createMessage(in);
		}

		@Override
		public Message[] newArray(int size) {
			return newMessageArray(size);
		}
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" Message Object ");
		sb.append(" ConversationId: " + getConversationId());
		sb.append(" MessageId: " + getId());
		sb.append(" Message: " + getMessageText());
		sb.append(" TimeStamp: " + getTimestamp());
		sb.append(" FromId: " + getFromId());
		sb.append(" Type: " + getType().ordinal());
		sb.append(" ParticipantsId: " + getParticipantsId());
		sb.append(" ConversationType: " + getConversationType().ordinal());
		sb.append(" DisplayName: " + displayName);
		return sb.toString();
	}
}
