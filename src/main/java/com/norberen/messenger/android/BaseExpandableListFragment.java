/*
 * Finds the ExpandableListView with id android.R.id.list in the view a subclass creates and
 * registers the fragment as its child-click, group-click, collapse and expand listener. Subclasses
 * then only implement those four callbacks and supply an adapter.
 */
package com.norberen.messenger.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A Fragment around the ExpandableListView with id android:id/list in its layout; the list's
 * click and expand callbacks go to this fragment.
 */
public abstract class BaseExpandableListFragment extends Fragment implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    private ExpandableListView listView;

    public ExpandableListView getExpandableListView() {
        return listView;
    }

    /**
     * listView is set only in onViewCreated, so an adapter can be given from then on, not earlier
     * in onCreate or onCreateView.
     */
    public void setListAdapter(ExpandableListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExpandableListView) view.findViewById(android.R.id.list);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnGroupCollapseListener(this);
        listView.setOnGroupExpandListener(this);
    }
}
