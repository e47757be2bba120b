/*
 * Copies a presence status into a Parcelable value so it can be passed between screens, and
 * toPresenceStatus builds a PresenceStatus back from it. The type, title and auto-reply message
 * are written to and read from the Parcel in that fixed order.
 */
package com.norberen.messenger.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.novell.chat.PresenceStatus;

/**
 * A custom status carried between the status screens, since PresenceStatus is not Parcelable.
 */
public class CustomStatusData implements Parcelable {
	private int statusType;
	private String title;
	private String autoReplyMessage;

	public CustomStatusData(int statusType, String title, String autoReplyMessage) {
		this.statusType = statusType;
		this.title = title;
		this.autoReplyMessage = autoReplyMessage;
	}

	/**
	 * Takes the type, name and message body of a non-null status.
	 */
	public CustomStatusData(PresenceStatus status) {
		this(status.getType(), status.getName(), status.getMessageBody());
	}

	/**
	 * Must read in the same order that writeToParcel writes, or each field gets another field's
	 * value.
	 */
	private CustomStatusData(Parcel in) {
		statusType = in.readInt();
		title = in.readString();
		autoReplyMessage = in.readString();
	}

	public int getStatusType() {
		return statusType;
	}

	public String getTitle() {
		return title;
	}

	public String getAutoReplyMessage() {
		return autoReplyMessage;
	}

	public static PresenceStatus toPresenceStatus(CustomStatusData data) {
		return new PresenceStatus(data.statusType, data.title, data.autoReplyMessage);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(statusType);
		out.writeString(title);
		out.writeString(autoReplyMessage);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this static CREATOR field by name when it rebuilds instances from a Parcel.
	 */
	public static final Creator<CustomStatusData> CREATOR = new Creator<CustomStatusData>() {
		@Override
		public CustomStatusData createFromParcel(Parcel in) {
			return new CustomStatusData(in);
		}

		@Override
		public CustomStatusData[] newArray(int size) {
			return new CustomStatusData[size];
		}
	};
}
