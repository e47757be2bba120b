/*
 * Shows a dialog-style details screen for the contact passed as the "contact" parcelable extra.
 * Once the service is ready, the contact is handed to the DetailsWindowFragment, which binds its
 * header and loads its details. Status ticks for that contact reload it from the database and
 * refresh the fragment.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.MessengerDatabase;

public class DetailsWindowActivity extends DialogActivity {

    private Intent getLaunchIntent() {
        Intent intent = super.getIntent();

        // A missing launch intent fails fast with IllegalStateException instead of a later
        // NullPointerException.
        if (intent == null) {
            throw new IllegalStateException("Intent cannot be null");
        }

        return intent;
    }

    private Contact getIntentContact() {
        Contact contact = getLaunchIntent().getParcelableExtra("contact");
        // Every caller depends on this contact, so a launch without the extra throws.
        if (contact == null) {
            throw new IllegalStateException("Contact must be passed in the intent");
        }

        return contact;
    }

    private void showContact(Contact contact) {
        DetailsWindowFragment fragment = getDetailsFragment();

        fragment.setContact(contact);
        fragment.refreshDetails();
    }

    private void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        // Does nothing when getSupportActionBar() returns null.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private DetailsWindowFragment getDetailsFragment(){
        return (DetailsWindowFragment)getSupportFragmentManager().findFragmentById(R.id.detailsWindowFragment);
    }

    private TextView getTitleView() {
        return (TextView)findViewById(R.id.abConversationTitle);
    }

    @Override
    public void onStatusTick(long contactId) {
        // The comparison uses the contact id from the intent extra, which stays the same even
        // after a refreshed contact is shown.
        Contact currentContact = getIntentContact();
        Contact newContact = null;

        if (currentContact.getContactsId() == contactId) {
            newContact = MessengerDatabase.getInstance(this).getContactForAccount(contactId);
            DetailsWindowFragment messengerDetailsFragment = getDetailsFragment();

            messengerDetailsFragment.setContact(newContact);
            messengerDetailsFragment.refreshDetails();
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        showContact(getIntentContact());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_window_activity);
        enableHomeButton();

        enableOutsideTouch();

        // This goes through the override below, so the custom title view shows the text as well.
        setTitle(R.string.view_details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        TextView titleTextView = getTitleView();
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }
}
