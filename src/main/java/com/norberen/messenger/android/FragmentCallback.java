/*
 * Base for callbacks that report success with a result or an error with its request code. Each one
 * holds a RetainedFragment, which it hands back through getFragment.
 */
package com.norberen.messenger.android;

public abstract class FragmentCallback<T> {

    private RetainedFragment fragment;

    public FragmentCallback(RetainedFragment _fragment) {

        fragment = _fragment;
    }

    public abstract void onSuccess(T entry);

    public abstract void onError(int requestCode, Throwable error);

    public RetainedFragment getFragment() {
        return fragment;
    }
}
