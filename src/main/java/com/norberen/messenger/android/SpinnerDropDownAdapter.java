/*
 * Status spinner adapter that shows the closed spinner and its open list with the same per-status
 * row, because getView delegates to getDropDownView. It does not sort statuses itself.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.novell.chat.PresenceStatus;

import java.util.List;

public class SpinnerDropDownAdapter extends StatusListAdapter implements SpinnerAdapter {

    public SpinnerDropDownAdapter(List<PresenceStatus> statuses, Context context) {
        super(statuses, context);
    }

    @Override public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return getStatusView(i, view);
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        // The closed spinner reuses the dropdown row instead of a separate current-status view.
        return getDropDownView(i, view, viewGroup);
    }
}
