package com.norberen.messenger.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment that is retained across configuration changes
 */
public class RetainedFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance alive through configuration changes, so callbacks holding it still
        // point to a live fragment.
        setRetainInstance(true);
    }
}
