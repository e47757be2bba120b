/*
 * Status spinner adapter that keeps its statuses sorted after every update. The closed spinner
 * shows the current-status view with white text, and the open dropdown shows the regular
 * per-status rows.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.novell.chat.PresenceStatus;

import java.util.List;

public class ColoredSpinnerAdapter extends StatusListAdapter implements SpinnerAdapter {

    public ColoredSpinnerAdapter(List<PresenceStatus> statuses, Context context) {
        super(statuses, context);
    }

    /**
     * Returns a color resource id, not a resolved color value.
     */
    @Override int getTextColor() {
        return R.color.generic_white;
    }

    @Override public void setStatuses(List<PresenceStatus> statuses) {
        super.setStatuses(statuses);
        // Sorting after every replacement keeps the order fixed whatever order the caller passes.
        sortStatuses();
    }

    @Override public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return getStatusView(i, view);
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        return getCurrentStatusView(i, view);
    }
}
