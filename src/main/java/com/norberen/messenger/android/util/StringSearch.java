package com.norberen.messenger.android.util;

public class StringSearch {
    public static int indexOfIgnoreCase(String srcString, String targetSearchText)
    {
        // Check if srcString or targetSearchText is null.
        if (srcString == null || targetSearchText == null)
            return -1;

        // Get length of each string.
        int srcStringLength = srcString.length();
        int targetSearchTextLength = targetSearchText.length();

        // Check for a zero length string like our targetSearchText.
        // Though every string is suppose to contain a zero length string,
        // I'm going to return -1 instead.

        if (srcStringLength == 0 || targetSearchTextLength == 0)
            return -1;

        int lastPossibleStartPosition = srcStringLength - targetSearchTextLength;

        // If there aren't a enough characters left in srcString
        // to be equal to targetSearchText, there is no match.

        if (lastPossibleStartPosition < 0)
            return -1;

        // Looping through srcString, start at position 0 and end
        // at lastPossibleStartPosition. Use regionMatches, as
        // it has a ignore case boolean flag.

        for (int currentStartPosition = 0; currentStartPosition <= lastPossibleStartPosition; currentStartPosition++)
        {
            // If there is match, we found it.

            if (srcString.regionMatches(true, currentStartPosition, targetSearchText, 0, targetSearchTextLength))
                return currentStartPosition;
        }

        // If we got here, no match.
        return -1;
    }
}
