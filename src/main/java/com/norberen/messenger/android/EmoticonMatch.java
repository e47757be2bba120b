/*
 * Holds where one emoticon was found in a message and which emoticon it is. start and end stay -1,
 * and the emoticon stays null, until a match is recorded.
 */
package com.norberen.messenger.android;

public class EmoticonMatch {
	private int end = -1;
	private EmoticonParser emoticon = null;
	private int start = -1;
	private int length = 0;


	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;

	}

	public void setEmoticon(EmoticonParser emoticon) {
		this.emoticon = emoticon;
	}

	public EmoticonParser getEmoticon() {
		return emoticon;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
