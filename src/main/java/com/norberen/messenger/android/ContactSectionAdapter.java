/*
 * Supplies contact rows for one section of a SectionedAdapter list. createView takes the section's
 * item at an index and, when it is a Contact, inflates a new contact row. It binds the name,
 * status and presence through ViewUtils and wires the quick-action button to the listener.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.util.ViewUtils;

public class ContactSectionAdapter extends SectionedAdapter.Section {
    private Context context;
    private MenuActionListener listener;

    public ContactSectionAdapter(Context context, String name, int viewType,
                                 MenuActionListener listener) {
        super(name, viewType);
        this.context = context;
        this.listener = listener;
    }

    private View createContactView(final Contact contact) {
        // A new view is inflated on every call; rows are not recycled here.
        View view = LayoutInflater.from(context).inflate(
                R.layout.contact, null);
        assert view != null;

        TextView displayNameView = (TextView) view.findViewById(R.id.displayNameText);
        ImageView presenceView = (ImageView)view.findViewById(R.id.presenceImageView);
        TextView statusView = (TextView)view.findViewById(R.id.statusText);
        ViewUtils.bindContact(context, presenceView, displayNameView, statusView, contact);

        View quickActionButton = view.findViewById(R.id.quickActionButton);

        // Without a listener the quick-action button is set to GONE, so it takes no space in the
        // row.
        if (listener != null) {
            quickActionButton.setVisibility(View.VISIBLE);

            quickActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContactAction(v.findViewById(R.id.quickActionIcon),
                            contact);
                }});
        } else
            quickActionButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public View createView(int index) {
        Object item = getItem(index);
        // Items that are not Contact instances give a null view, which callers must handle.
        return item instanceof Contact?
                createContactView((Contact)item) : null;
    }
}
