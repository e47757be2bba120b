/*
 * Abstract BaseAdapter over a list of PresenceStatus entries. Subclasses supply getView and render
 * rows through getStatusView or getCurrentStatusView, each of which inflates its own layout. Each
 * row then binds an icon, a label, a quick-action button and the signed-in contact's display name.
 * A status of type -100 marks the custom entry: the current-status layout swaps in the status
 * given to setCustomStatus, while other layouts show a custom label with no icon. sortStatuses
 * orders the list by ContactList rank and then by name.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.ContactList;
import com.novell.chat.PresenceStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class StatusListAdapter extends BaseAdapter {

	private Resources resources;
	private LayoutInflater inflater;
	private PresenceStatus customStatus;
	private MessengerDatabase dbHelper;
	private MenuActionListener actionListener;
	private List<PresenceStatus> statuses;

	/**
	 * Starts with no statuses. A non-null listener makes each row's quick-action button visible
	 * and sends taps to onStatusAction. The other constructor leaves the listener null, so the
	 * button is hidden.
	 */
	public StatusListAdapter(Context context, MenuActionListener actionListener) {
		this(null, context);
		this.actionListener = actionListener;
	}

	public StatusListAdapter(List<PresenceStatus> statuses, Context context) {

		this.inflater = LayoutInflater.from(context);
		this.resources = context.getResources();
		this.dbHelper = MessengerDatabase.getInstance(context);
		this.statuses = statuses;
	}

	/**
	 * convertView is reused as given, so callers must pass one inflated from the same layout.
	 * setCustomStatus must have been called before a -100 entry reaches the current-status layout.
	 */
	private View createItemView(int position, View convertView, int layout) {
		PresenceStatus status = (PresenceStatus) getItem(position);

		// -100 marks the custom status entry
		if (isCurrentViewLayout(layout) && status.getType() == -100)
			status = customStatus;

		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}

		assert convertView != null;

		bindStatusView(convertView, status);

		return convertView;
	}

	private void updateDisplayName(View convertView) {
		TextView displayNameText = (TextView) convertView.findViewById(R.id.displayNameText);
		if (displayNameText != null) {
			Contact contact;
			// Looks up the signed-in contact in MessengerDatabase on every bind. The name is left
			// as is when no contact is found or the layout has no displayNameText.
			int onlineId = dbHelper.getCurrentContactId();
			contact = dbHelper.getContactForAccount(onlineId);
			if (contact != null)
				displayNameText.setText(contact.getDisplayName());
		}
	}

	private void bindStatusView(View convertView, final PresenceStatus status) {
		bindPresenceIcon(convertView, status);
		bindStatusText(convertView, status);
		bindQuickAction(convertView, status);
		updateDisplayName(convertView);
	}

	private boolean isCurrentViewLayout(int layout) {
		return R.layout.status_picker_current_view == layout;
	}

	/**
	 * Types 2, 4, 3, 1 and -100 map to the online, away, busy, appear-offline and custom labels.
	 * Any other type yields an empty string.
	 */
	private String getStatusLabel(PresenceStatus status) {

		String label = "";

		switch (status.getType()) {
		case 2:
			label = resources.getString(R.string.online);
			break;
		case 4:
			label = resources.getString(R.string.away);
			break;
		case 3:
			label = resources.getString(R.string.busy);
			break;
		case 1:
			label = resources.getString(R.string.appear_offline);
			break;
		case -100:
			label = resources.getString(R.string.custom_status_item);
			break;
		}

		return label;
	}

	private void bindPresenceIcon(View convertView, PresenceStatus status) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.presenceImageView);
		// Visibility is reset first because a recycled view may still be INVISIBLE from an earlier
		// -100 row. Unlisted types, including 1, fall back to the offline icon.
		icon.setVisibility(View.VISIBLE);

		switch (status.getType()) {
		case -100:
			icon.setVisibility(View.INVISIBLE);
			break;
		case 2:
			icon.setImageResource(R.drawable.online);
			break;
		case 4:
			icon.setImageResource(R.drawable.away);
			break;
		case 3:
			icon.setImageResource(R.drawable.busy);
			break;
		default:
			icon.setImageResource(R.drawable.offline);
			break;
		}
	}

	private void bindQuickAction(View convertView, final PresenceStatus status) {

		View quickAction = convertView.findViewById(R.id.quickActionButton);

		if (quickAction != null) {
			if (actionListener != null) {

				// Made visible again on every bind, and the listener is replaced, so a recycled
				// button reports this row's status.
				quickAction.setVisibility(View.VISIBLE);

				quickAction.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Searches the clicked button and its children, so item is the icon inside
						// it, or null if the button has no such child.
						View item = v.findViewById(R.id.quickActionIcon);

						actionListener.onStatusAction(item, status);
					}
				});
			}

			else
				quickAction.setVisibility(View.GONE);
		}
	}

	private void bindStatusText(View convertView, PresenceStatus status) {
		TextView statusText = (TextView) convertView.findViewById(R.id.statusText);

		// Example: type -100 always shows the custom label even when it has a name, and type 3
		// with an empty name shows busy.
		String text = status.getName();

		if (text == null || text.length() == 0 || status.getType() == -100)
			text = getStatusLabel(status);

		statusText.setText(text);
		statusText.setTextColor(resources.getColor(getTextColor()));
		statusText.setVisibility(View.VISIBLE);
	}

	/**
	 * Colour resource for the status text; a subclass in this package can override it.
	 */
	int getTextColor() {
		return R.color.generic_black;
	}

	public View getStatusView(int position, View convertView) {
		return createItemView(position, convertView, R.layout.status_item);
	}

	public void setCustomStatus(PresenceStatus status) {
		customStatus = status;
	}

	public void setStatuses(List<PresenceStatus> statuses) {

		this.statuses = statuses;
		notifyDataSetChanged();
	}

	public View getCurrentStatusView(int position, View convertView) {
		return createItemView(position, convertView, R.layout.status_picker_current_view);
	}

	/**
	 * Sorts the list in place, so it must be non-null and modifiable. Whoever holds the list
	 * passed to setStatuses sees the new order.
	 */
	void sortStatuses() {
		Collections.sort(statuses, new Comparator<PresenceStatus>() {
			@Override
			public int compare(PresenceStatus status1, PresenceStatus status2) {

				int rank1 = ContactList.rankForStatus(status1.getType());
				int rank2 = ContactList.rankForStatus(status2.getType());

				// Lower rank sorts first. Equal ranks are ordered by getName() ignoring case, and a null
				// getName() there throws NullPointerException.
				return rank1 == rank2 ? status1.getName().compareToIgnoreCase(status2.getName()) : (rank1 < rank2 ? -1 : 1);
			}
		});

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return statuses == null ? 0 : statuses.size();
	}

	@Override
	public Object getItem(int position) {
		return statuses == null ? null : statuses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public boolean isEmpty() {
		// Unlike getCount's null handling alone, an empty list also counts as empty here.
		return statuses == null || statuses.isEmpty();
	}
}
