/*
 * Maps emoticons to their texts, popup button ids and drawables, and finds emoticons in a message.
 * parseEmoticons scans from the end of the message. lastEmoticonIndex picks the last candidate
 * character, and matchAt tries the texts around it and records a hit in an EmoticonMatch. The
 * message is then cut before that character and the scan repeats. Each emoticon has a primary and
 * an alternate text, both starting with a space, and its button id links it to its popup button
 * and drawable.
 */
package com.norberen.messenger.android;

import java.util.List;

public enum EmoticonParser {
	SMILE(R.id.smileButton, " :)", " :-)"),
	BIG_SMILE(R.id.bigsmileButton, " :D", " :-D"),
	FROWN(R.id.frownButton, " :(", " :-("),
	ANGRY(R.id.angryButton, " :@", " :-@"),
	WINK(R.id.winkButton, " ;)", " ;-)"),
	CRYING(R.id.cryingButton, " :'(", " :'("),
	EMBARRASSED(R.id.embarrassedButton, " :[", " :-["),
	INNOCENT(R.id.innocentButton, " O:)", " O:-)"),
	LIPS_ARE_SEALED(R.id.lipsaresealedButton, " :X", " :-X"),
	SURPRISED(R.id.surprisedButton, " :O", " :-O"),
	UNDECIDED(R.id.undecidedButton, " :/", " :-/"),
	FOOT_IN_MOUTH(R.id.footinmouthButton, " :!", " :-!");

	private int buttonId             = -1;
	private String text             = "";
	private String altText          = "";


	private EmoticonParser(int buttonId, String text, String altText) {
		this.buttonId = buttonId;
		this.text = text;
		this.altText = altText;
	}

    /**
     * Returns the index of the last ':' or ';', or of an 'O' that sits directly before the last
     * colon and after the last semicolon, or -1 when there is none. For "hi O:)" the colon is at 4
     * and the 'O' at 3, so 3 is returned.
     */
    public static int lastEmoticonIndex(String msg) {
		int colonPos = msg.lastIndexOf(':');
		int semiPos = msg.lastIndexOf(';');
		int oPos = msg.lastIndexOf('O');
		int newPos;
		// An 'O' directly before the colon starts the innocent emoticon.
		if(oPos > semiPos)
			if(oPos + 1 == colonPos)
				newPos = oPos;
			else
				newPos = Math.max(colonPos, semiPos);
		else if (semiPos > colonPos)
			newPos = semiPos;
		else
			newPos = colonPos;
		return newPos;
	}

    public static EmoticonParser fromButtonId(int buttonId) {
	    // Unknown button ids fall back to SMILE.
	    EmoticonParser emoticon = SMILE;
        switch (buttonId) {
			case R.id.smileButton:
			    emoticon = SMILE;
			    break;
			case R.id.bigsmileButton:
                emoticon = BIG_SMILE;
	            break;
			case R.id.frownButton:
                emoticon = FROWN;
	            break;
			case R.id.angryButton:
                emoticon = ANGRY;
	            break;
			case R.id.winkButton:
                emoticon = WINK;
	            break;
			case R.id.cryingButton:
                emoticon = CRYING;
	            break;
			case R.id.embarrassedButton:
                emoticon = EMBARRASSED;
	            break;
			case R.id.innocentButton:
                emoticon = INNOCENT;
	            break;
			case R.id.lipsaresealedButton:
                emoticon = LIPS_ARE_SEALED;
	            break;
			case R.id.surprisedButton:
                emoticon = SURPRISED;
	            break;
			case R.id.undecidedButton:
                emoticon = UNDECIDED;
	            break;
			case R.id.footinmouthButton:
                emoticon = FOOT_IN_MOUTH;
	            break;
	        default:
	            break;
	    }
	    return emoticon;
	}

	/**
	 * Tries every primary text in declaration order, then every alternate text, and returns the
	 * first that fits around index after filling in match. It returns null and leaves match
	 * unchanged when nothing fits. String.regionMatches returns false for a negative offset, so
	 * forms that begin before index cannot match at index 0.
	 */
	public static EmoticonParser matchAt(String msg, int index, EmoticonMatch match) {
        for (EmoticonParser emoticon : EmoticonParser.values()) {
        	String eText = emoticon.getText();
			int eLength = eText.length();
			// Handle the case where there is a space before the emoticon.
        	if (msg.regionMatches((index - 1), eText, 0, eLength)) {
				// This is the primary text with its space. start is the space and end is one past
				// the last character, so "hi :)" with index 3 gives start 2 and end 5.
				match.setStart(index - 1);
				match.setLength(eLength);
				match.setEmoticon(emoticon);
				match.setEnd(match.getStart() + eLength);
				return emoticon;
			}
			if (msg.regionMatches(index, eText, 1, eLength - 1)) {
            	// If the emoticon is ':/', make sure we aren't in the middle of a URL!
            	if (emoticon != UNDECIDED || msg.length() <= index + 2 || msg.charAt(index + 2) != '/') {
            		match.setStart(index);
					match.setLength(eLength);
					match.setEmoticon(emoticon);
					match.setEnd(index + eLength - 1);
            		return emoticon;
				}
			} else if (emoticon == SURPRISED && (msg.regionMatches((index - 2), eText, 0, eLength) || msg.regionMatches((index - 1), eText, 1, eLength - 1))) {
				// This is the surprised text starting two characters before index with its space,
				// or one before without it. start is recorded as index - 2.
				match.setStart(index - 2);
				match.setLength(eLength);
				match.setEmoticon(emoticon);
				match.setEnd(match.getStart() + eLength);
            	return emoticon;
        	}
        }
        for (EmoticonParser emoticon : EmoticonParser.values()) {
        	String eText = emoticon.getAltText();
			int eLength = eText.length();
			// Handle the case where there is a space before the emoticon.
        	if (msg.regionMatches((index - 1), eText, 0, eLength)) {
				// This is the alternate text with its space. start is index, at the colon after
				// the space, so "hi :-)" with index 3 gives start 3 and end 6.
				match.setStart(index);
				match.setLength(eLength);
				match.setEmoticon(emoticon);
				match.setEnd(index + eLength - 1);
				return emoticon;
			}
			if (msg.regionMatches(index, eText, 1, eLength - 1)) {
				match.setStart(index);
				match.setLength(eLength);
				match.setEmoticon(emoticon);
				match.setEnd(index + eLength - 1);
				return emoticon;
			} else if (emoticon == SURPRISED && (msg.regionMatches((index - 3), eText, 0, eLength) || msg.regionMatches((index - 2), eText, 1, eLength - 1))) {
				// This is the surprised alternate text starting three characters before index with
				// its space, or two without it. start is index - 2, and end is start + length - 1.
				match.setStart(index - 2);
				match.setLength(eLength);
				match.setEmoticon(emoticon);
				match.setEnd(match.getStart() + eLength - 1);
            	return emoticon;
        	}

        }
        return null;
	}

	public static void parseEmoticons(String msg, List<EmoticonMatch> matches) {
		// Matches are appended right to left, so they end up in descending position order. Each
		// round drops only the candidate and what follows it, so later indexes still refer to the
		// original message, and the loop ends because msg gets shorter every round.
		boolean done = false;
		while (!done) {
			int lastIndex = lastEmoticonIndex(msg);
			if(lastIndex >= 0) {
				EmoticonMatch match = new EmoticonMatch();
				EmoticonParser emoticon = matchAt(msg, lastIndex, match);
				if (emoticon != null)
					matches.add(match);
				msg = msg.substring(0, lastIndex);
			} else
				done = true;

		}
	}

	public String getText() {
		return text;
	}

	public String getAltText() {
		return altText;
	}

	public int getDrawableRes() {
	    // SMILE and any unmatched button id give the smile drawable.
	    int resId = R.drawable.smile;
        switch (buttonId) {
            case R.id.bigsmileButton:
                resId = R.drawable.bigsmile;
                break;
            case R.id.frownButton:
                resId = R.drawable.frown;
                break;
            case R.id.angryButton:
                resId = R.drawable.angry;
                break;
            case R.id.winkButton:
                resId = R.drawable.wink;
                break;
            case R.id.cryingButton:
                resId = R.drawable.crying;
                break;
            case R.id.embarrassedButton:
                resId = R.drawable.embarrassed;
                break;
            case R.id.innocentButton:
                resId = R.drawable.innocent;
                break;
            case R.id.lipsaresealedButton:
                resId = R.drawable.lipsaresealed;
                break;
            case R.id.surprisedButton:
                resId = R.drawable.surprised;
                break;
            case R.id.undecidedButton:
                resId = R.drawable.undecided;
                break;
            case R.id.footinmouthButton:
                resId = R.drawable.footinmouth;
                break;
            default:
                break;
        }
		return resId;
	}
}
