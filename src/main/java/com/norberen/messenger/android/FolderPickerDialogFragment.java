/*
 * Shows a custom dialog that lists the contact list's folders so the user can pick one for a
 * contact. onCreateDialog builds the frame, the list and the buttons, fills the adapter from the
 * messenger service's contact list, and passes button clicks to the hosting activity as a
 * DialogActionListener. Before onPositiveClick, the chosen folder name is written into the
 * fragment's arguments under contactFolderName, so the listener reads it from there. A null value
 * means the first entry, outside any folder.
 */
package com.norberen.messenger.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.preferences.AppPreferences;
import com.norberen.messenger.android.service.ContactList;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.CaseInsensitiveComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderPickerDialogFragment extends DialogFragment {
    private FolderAdapter adapter;
    private DialogActionListener listener;
    private int dialogId;
    /**
     * Set up after populateFolders and disabled at first; the first click on a list row enables
     * it.
     */
    private Button positiveButton;

    public static FolderPickerDialogFragment newInstance(int dialogId, Contact contact) {
        FolderPickerDialogFragment fragment = new FolderPickerDialogFragment();
        Bundle args = new Bundle();
        // Stored in the arguments and not read back in this class.
        args.putParcelable("contact", contact);
        args.putInt("dialog_id", dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    private void populateFolders() {
        // Assumes the host activity is a MessengerAbsActivity whose getMessengerService returns a
        // usable service.
        NMService service = ((MessengerAbsActivity)getActivity()).getMessengerService();
        ContactList contacts = service.getContactList();
        int groupCount = contacts.getGroupCount();

        if (groupCount > 0) {
            List<String> folderNames = new ArrayList<String>();

            for (int i = 0; i < groupCount; ++i) {
                ContactList.ContactGroup group = contacts.getGroup(i);
                folderNames.add(group.getName());
            }

            // When contact sorting is on, folder names are sorted ignoring case; otherwise they
            // keep the contact list's order.
            if (AppPreferences.getInstance(getActivity()).isSortContacts())
                Collections.sort(folderNames, new CaseInsensitiveComparator());

            int index = 0;

            for (String folderName : folderNames) {
                // The Outside_Folders entry is added once, just before the first folder, so it is
                // always at position 0; with no groups the list stays empty and that entry is
                // never added.
                if (index == 0)
                    adapter.add(getActivity().getString(R.string.Outside_Folders));

                adapter.add(folderName);
                ++index;
            }
        }
    }

    private void setDialogWidth(Dialog listDialog) {
        final float scale = getResources().getDisplayMetrics().density;
        // Caps the width at 450 density-independent pixels; at density 2.0 the cap is 900 px, so a
        // screen 720 px wide uses 720 and one 1200 px wide uses 900.
        int maxWidth = (int)(450 * scale);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int actualWidth = dm.widthPixels;
        int useWidth = actualWidth >= maxWidth ? maxWidth : actualWidth;
        android.view.WindowManager.LayoutParams params = listDialog.getWindow().getAttributes();
        // Only the width field of the window attributes object is changed.
        params.width = useWidth;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        dialogId = arguments.getInt("dialog_id");

        // The hosting activity, not a parent fragment, receives the clicks, and it must implement
        // DialogActionListener or the cast throws.
        listener = (DialogActionListener)getActivity();

        Dialog listDialog = new Dialog(getActivity());
        DialogFrameLayout frame = new DialogFrameLayout(getActivity(), null, 600, 600);

        ((TextView)frame.findViewById(R.id.dialogTitle)).
                setText(getActivity().getString(R.string.Select_Folder));

        View layout = LayoutInflater.from(getActivity()).
                inflate(R.layout.browse_folder_dialog, null);
        assert layout != null;
        FrameLayout content = (FrameLayout) frame.findViewById(R.id.dialogContentView);
        content.addView(layout);

        Button negativeButton = (Button)layout.findViewById(R.id.negativeButton);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick(FolderPickerDialogFragment.this, dialogId);
            }
        });

        ListView folderListView = (ListView)layout.findViewById(R.id.folderListView);
        adapter = new FolderAdapter(getActivity(), R.layout.browse_folder_item);
        folderListView.setAdapter(adapter);

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // A click on any row, including the outside-folders row, makes Select available.
                positiveButton.setEnabled(true);
            }
        });

        populateFolders();

        // The positive button comes from the frame, while the negative button comes from the
        // inflated content layout.
        positiveButton = (Button)frame.findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.select);
        positiveButton.setEnabled(false);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the outside-folders entry and gives null; any later position gives
                // that folder's name.
                String selectedFolder = adapter.getSelectedPosition() > 0 ?
                        adapter.getItem(adapter.getSelectedPosition()) :
                        null;

                // Written into the arguments bundle so the listener can read it through the dialog
                // passed to onPositiveClick.
                getArguments().putString("contactFolderName", selectedFolder);
                listener.onPositiveClick(FolderPickerDialogFragment.this, dialogId);
            }
        });

        // requestFeature must be called before setContentView, or Android throws an exception.
        listDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        listDialog.setContentView(frame);
        listDialog.setCancelable(true);
        listDialog.setCanceledOnTouchOutside(true);
        // The transparent window background lets the frame layout supply the visible dialog shape.
        listDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setDialogWidth(listDialog);

        return listDialog;
    }
}
