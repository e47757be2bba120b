/*
 * Fills the contact details header with a contact's display name, status text and presence icon.
 * The constructor inflates the header layout once and keeps its three views. bind stores the
 * contact and fills all of them, and bindStatus can be called again later to refresh only the
 * status and presence.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.util.ViewUtils;

public class ContactHeaderBinder {
	private final Context context;
	private final View view;
	private Contact contact;
	private final TextView displayNameView;
	private final ImageView presenceView;
	private final TextView statusView;
	
	public ContactHeaderBinder(Context context, ViewGroup root) {
		// With a non-null root, inflate attaches the layout to root and returns root, so view is
		// the parent and the lookups below search inside it.
		this.view = LayoutInflater.from(context).inflate(R.layout.details_header, root);
        assert(view != null);
		this.context = context;
		this.displayNameView = (TextView) view.findViewById(R.id.displayNameText);
		this.presenceView = (ImageView) view.findViewById(R.id.presenceImageView);
		this.statusView = (TextView) view.findViewById(R.id.statusText);
	}

	private void bindDisplayName() {
		displayNameView.setText(contact.getDisplayName());
	}

	public View getView() {
		return view;
	}

	public void bind(Contact contact) {
		this.contact = contact;
		bindDisplayName();
		bindStatus();
	}
	
	/**
	 * Needs bind to have been called first, because it reads the stored contact.
	 */
	public void bindStatus() {
        String headerText = contact.getStatusLabel(context.getResources());
        statusView.setText(headerText);
        Drawable statusDrawable = ViewUtils.getStatusDrawable(context, contact.getPresence());
        presenceView.setImageDrawable(statusDrawable);
    }

}
