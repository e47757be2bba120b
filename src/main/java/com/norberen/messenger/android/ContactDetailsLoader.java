/*
 * Loads a contact's directory entry on the loader's background thread by turning the service's
 * asynchronous lookup into a blocking call. loadDirectoryEntry starts the lookup with a callback,
 * waits on a latch until either callback fires, and then returns whatever entry the success
 * callback stored. Each start of the loader forces a fresh lookup.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.service.DirectoryEntry;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.service.ServiceCallback;

import java.util.concurrent.CountDownLatch;

public class ContactDetailsLoader extends AsyncTaskLoader<DirectoryEntry> {
	private static final String TAG = ContactDetailsLoader.class.getSimpleName(); 
	/**
	 * New for each load. Either callback releases it, so the loader thread waits for exactly one
	 * lookup reply.
	 */
	private CountDownLatch loadedLatch;
	private final Contact contact;
	private final NMService service;
	private DirectoryEntry entry = null;

    public ContactDetailsLoader(Context context, NMService service, Contact contact) {
        super(context);
        this.service = service;
        this.contact = contact;
	}

	private void loadContact() {
		loadedLatch = new CountDownLatch(1);
		// Cleared before each lookup so that a failed lookup returns null instead of the previous
		// result.
		entry = null;
        service.lookupContact(contact.getContactDn(), new ServiceCallback<DirectoryEntry>() {
            @Override
            public void onError(int code, Exception e) {
                Log.e(TAG, "Error loading contact " + code, e);
                loadedLatch.countDown();
            }

            @Override
            public void onSuccess(DirectoryEntry result) {
				entry = result;
                loadedLatch.countDown();
            }
	    });
	}

    private void awaitContact() {
        try {
            // The countDown in the callback happens before await returns, so the entry written on
            // the callback's thread is visible here.
            loadedLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and loadDirectoryEntry then returns entry as it
            // stands, which may still be null.
            Log.e(TAG, "Interrupted while waiting for contact to load.", e);
        }
    }

    @Override
    public DirectoryEntry loadInBackground() {
        return loadDirectoryEntry();
    }

    public DirectoryEntry loadDirectoryEntry() {
        loadContact();
        awaitContact();
        return entry;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept between loads, so every start runs a new lookup.
        forceLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

}
