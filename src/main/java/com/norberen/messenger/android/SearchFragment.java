package com.norberen.messenger.android;

/**
 * The main screen's search: contacts, recent contacts, conversation messages and the directory.
 * A chosen result opens its conversation.
 */
public class SearchFragment extends BaseSearchFragment {
    @Override
    public boolean includeConversations() {
        return true;
    }

    @Override
    void onSearchItemClicked(Object item) {
        handleItem(item);
    }
}
