/*
 * Holds notification choices as nullable Booleans that default to true, plus a filter mode that
 * defaults to All, and carries them across Android Parcels. writeToParcel writes six ints: each
 * Boolean becomes 1, 0 or -1 for null, and the mode becomes its ordinal. The private Parcel
 * constructor, reached through CREATOR, reads the six ints back in the same order through
 * booleanFromInt and modeFromOrdinal.
 */
package com.norberen.messenger.android;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationSettings implements Parcelable {

	private Boolean notifyChat = true;
	private Boolean notifyGroup = true;
	private Boolean vibrate = true;
	private Boolean sound = true;	
	private Boolean showPreview = true;
	/**
	 * Parceled as its ordinal, or -1 for null. Reordering NotificationFilterMode constants changes what a
	 * written ordinal reads back as.
	 */
	private NotificationFilterMode mode = NotificationFilterMode.All;
	
	public enum NotificationFilterMode
	{
		Off,
		All,
		WhiteList
	};
		
	public NotificationSettings() {


	}
	
	public void setMode(NotificationFilterMode mode)
	{
		this.mode = mode;
	}
	
	public void setVibrate( Boolean vibrate)
	{
		this.vibrate = vibrate;
	}
	
	public void setGroupNotify( Boolean notifyGroup)
	{
		this.notifyGroup = notifyGroup;
	}
	
	public void setChatNotify( Boolean notifyChat)
	{
		this.notifyChat = notifyChat;
	}	
	
	public void setSound(Boolean sound)
	{
		this.sound = sound;
	}
	
		

	/**
	 * Reads must follow writeToParcel's order exactly: chat, group, vibrate, sound, mode, then
	 * preview. Swapping any two reads would load one setting into another.
	 */
	private NotificationSettings(Parcel parcel) {

		notifyChat = booleanFromInt( parcel.readInt());
		notifyGroup = booleanFromInt( parcel.readInt());
		vibrate = booleanFromInt(parcel.readInt());
		sound = booleanFromInt(parcel.readInt());		
		mode = modeFromOrdinal(parcel.readInt());
		showPreview = booleanFromInt(parcel.readInt());
	}

	public static final Parcelable.Creator<NotificationSettings> CREATOR = new Parcelable.Creator<NotificationSettings>() {
		public NotificationSettings createFromParcel(Parcel in) {
			return new NotificationSettings(in);
		}

		public NotificationSettings[] newArray(int size) {
			return new NotificationSettings[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		
		// The null check runs before the Boolean is unboxed, so null is written as -1 and stays
		// distinct from false.
		parcel.writeInt( notifyChat != null ? (notifyChat == true ? 1 : 0) : -1);
		parcel.writeInt( notifyGroup != null ? (notifyGroup == true ? 1 : 0) : -1);
		
		parcel.writeInt(vibrate != null ? (vibrate == true ? 1 : 0) : -1);				
		parcel.writeInt(sound != null ? (sound == true ? 1 : 0) : -1);
		parcel.writeInt(mode != null ? mode.ordinal() : -1);
		parcel.writeInt(showPreview != null ? (showPreview ? 1 : 0) : -1);
	}
	
	/**
	 * Reverses the write encoding: 1 gives true, 0 gives false, and -1 or any other int gives
	 * null. An unset field therefore comes back as null after a round trip.
	 */
	private static Boolean booleanFromInt(int value) {
		Boolean result;
		switch (value) {
		case 1:
			result = true;
			break;
		case 0:
			result = false;
			break;
		default:
			result = null;
			break;
		}

		return result;
	}
	
	private static NotificationFilterMode modeFromOrdinal(int value)
	{
		// An ordinal outside NotificationFilterMode's range throws ArrayIndexOutOfBoundsException.
		return value != -1 ? NotificationFilterMode.values()[value] : null;					
	}
}
