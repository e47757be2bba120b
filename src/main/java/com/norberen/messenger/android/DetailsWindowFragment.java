/*
 * Lists a contact's directory details below a header that shows the contact. setContact must be
 * called before refreshDetails. refreshDetails binds the header and restarts loader 0, whose
 * ContactDetailsLoader fetches a DirectoryEntry through the service. onLoadFinished turns that
 * entry into adapter items. The header is added in onCreateView, and the adapter and button are
 * set up in onViewCreated.
 */
package com.norberen.messenger.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.service.DirectoryEntry;
import com.norberen.messenger.android.service.NMService;

import java.util.Collections;

public class DetailsWindowFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private Contact contact;
    private ListView detailsList;
    private ContactHeaderBinder headerBinder;
    private ContactDetailsAdapter adapter;

    private void setupAddButton(View view) {
        Button addButton = (Button)view.findViewById(R.id.button);
        addButton.setText(R.string.add_to_my_contacts);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToContacts(contact);
            }
        });
    }

    private void addToContacts(Contact contact) {
        NMService service = ((MessengerAbsActivity) getActivity()).getMessengerService();
        // When the contact list has groups, a folder picker is shown so the user can choose where
        // to add the contact. Otherwise the contact is added directly with a null folder.
        boolean hasFolders = service.getContactList().getGroupCount() > 0;
        if (hasFolders) {
            FolderPickerDialogFragment dialog = FolderPickerDialogFragment.newInstance(2, contact);
            dialog.show(getActivity().getSupportFragmentManager(), "ChooseContacts");
        } else {
            ((MessengerAbsActivity)getActivity()).addContact(contact, null);
        }
    }

    private void setupAdapter() {
        adapter = new ContactDetailsAdapter(getActivity());
        detailsList.setAdapter(adapter);
    }

    private void startLoader() {
        // restartLoader discards any earlier load, so a new contact's details replace the old
        // ones.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void refreshDetails() {
        // Throws when called before setContact, because both the header and the loader need the
        // contact.
        if (contact == null) {
            throw new IllegalStateException("Contact cannot be null");
        }

        bindHeader();
        startLoader();
    }

    public void onDetailsLoaded(Loader<DirectoryEntry> loader, DirectoryEntry data) {
        adapter.setItems(ContactInfoItem.fromContact(data));
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void bindHeader() {
        headerBinder.bind(contact);
    }

    @Override
    public Loader<DirectoryEntry> onCreateLoader(int id, Bundle args) {
        return new ContactDetailsLoader(getActivity(), ((MessengerAbsActivity)getActivity()).getMessengerService(), contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_window_fragment, container, false);

        assert view != null;

        headerBinder = new ContactHeaderBinder(getActivity(), null);

        detailsList = (ListView)view.findViewById(R.id.details);
        // The header is added in onCreateView, before onViewCreated calls setAdapter. Older
        // ListView versions require headers to be added before an adapter is set.
        detailsList.addHeaderView(headerBinder.getView());

        return view;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDetailsLoaded(loader, (DirectoryEntry) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // An empty list clears the rows while the loader's data is gone.
        adapter.setItems(Collections.emptyList());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
        setupAddButton(view);
    }
}
