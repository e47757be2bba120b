/*
 * Callback interface with a single method, onAction, which takes no arguments and returns nothing.
 */
package com.norberen.messenger.android;

public interface ActionCallback {
	public void onAction();
}
