/*
 * Shows contact info items as key and value rows, each with the item's label taken from resources
 * and its value with links made tappable. setItems swaps the whole list and asks the list view to
 * redraw, and getView reuses recycled row views.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class ContactDetailsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts as an empty list, so getCount returns 0 before setItems is called. setItems keeps the
	 * caller's list object itself and does not copy it.
	 */
	List<ContactInfoItem> items = Collections.emptyList();

	public ContactDetailsAdapter(Context context) {
		this.context = context;
	}

	public ContactInfoItem getInfoItem(int position) {
	    return items.get(position);
	}

	public void setItems(List<ContactInfoItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
	    return getInfoItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
			// The row is inflated without attaching it, because the list view adds the returned
			// row itself.
			convertView = LayoutInflater.from(context)
			        .inflate(R.layout.details_property, parent, false);
            assert convertView != null;
        }
        ContactInfoItem item = getInfoItem(position);
        TextView keyText = ((TextView)convertView.findViewById(R.id.keyText));
        String label = item.getLabel(context.getResources());
        keyText.setText(label);
        TextView valueText = ((TextView)convertView.findViewById(R.id.valueText));
		valueText.setText(item.getValue());
		// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
		// value into tappable links.
		Linkify.addLinks(valueText, Linkify.ALL);
		return convertView;
	}

}
