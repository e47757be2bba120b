/*
 * Receives the view id of the emoticon button the user picked.
 */
package com.norberen.messenger.android;

public interface EmoticonListener {
    public void onEmoticonSelected(int buttonId);
}
