/*
 * Shows the custom statuses in a list. Tapping a row returns that status as the selection, and a
 * row's item action opens the status quick-action menu. A tap sets result code 1 with the status
 * under custom_status and finishes the hosting activity. setStatuses filters the list before
 * handing it to the adapter, which exists only after onViewCreated has run.
 */
package com.norberen.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norberen.messenger.android.service.CustomStatusData;
import com.novell.chat.PresenceStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusWindowFragment extends Fragment {
    private ListViewAdapter statusAdapter;
    private QuickActionMenu actionHandler;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_window_fragment, container, false);
        assert view != null;
        listView = (ListView) view.findViewById(R.id.statusList);

        actionHandler = new QuickActionMenu(getActivity(), 7);

        return view;
    }

    private void setupList() {
        // The adapter is created after the view exists, because it is attached to the listView
        // found in onCreateView.
        statusAdapter = new ListViewAdapter(getActivity(), new BaseItemSimpleListener() {
            @Override
            public void onStatusAction(View view, PresenceStatus status) {
                actionHandler.showStatusMenu(view, status);
            }
        });
        listView.setAdapter(statusAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PresenceStatus status = (PresenceStatus) statusAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("custom_status", new CustomStatusData(status));
                getActivity().setResult(1, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    public void setStatuses(List<PresenceStatus> statusList) {
        List<PresenceStatus> filtered = new ArrayList<>();
        // Type 2 is kept only when its name is not blank after trimming, type 1 is always dropped,
        // and every other type is kept. A type 2 status named "  " is dropped, while one named "x"
        // stays.
        for(PresenceStatus status: statusList) {
            if (status.getType() == 2
                    && !TextUtils.isEmpty(status.getName().trim())) {
                filtered.add(status);
            } else if (status.getType() != 1
                    && status.getType() != 2) {
                filtered.add(status);
            }
        }

        statusAdapter.setStatuses(filtered);
        // Makes the list redraw with the filtered rows.
        statusAdapter.notifyDataSetChanged();
    }
}
