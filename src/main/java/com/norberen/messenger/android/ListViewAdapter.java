/*
 * Status list adapter for a plain ListView that sorts statuses each time they are set and builds
 * every row with the base class's status view. The MenuActionListener it takes is handed straight
 * to the base class.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.novell.chat.PresenceStatus;

import java.util.List;

public class ListViewAdapter extends StatusListAdapter {

    public ListViewAdapter(Context c, MenuActionListener listener) {
        super(c, listener);
    }

    @Override public void setStatuses(List<PresenceStatus> statuses) {
        super.setStatuses(statuses);
        sortStatuses();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return getStatusView(position, convertView);
    }
}
