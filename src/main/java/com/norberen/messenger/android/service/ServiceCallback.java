/*
 * Receives either a result of type T or an error code with its exception.
 */
package com.norberen.messenger.android.service;

public interface ServiceCallback<T> {
	
	public void onError(int code, Exception exception);
	
	public void onSuccess(T result);

}
