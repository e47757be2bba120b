package com.norberen.messenger.android;

import android.os.Bundle;
import android.view.View;

/**
 * The main screen's search: contacts, recent contacts, conversation messages and the directory.
 * A chosen result opens its conversation.
 */
public class SearchFragment extends BaseSearchFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cancel closes the search as Back does.
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public boolean includeConversations() {
        return true;
    }

    @Override
    void onSearchItemClicked(Object item) {
        handleItem(item);
    }
}
