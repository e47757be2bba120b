/*
 * Shows the help WebView from HelpPreferences.createHelpView inside a preference fragment instead
 * of a preference list. It keeps a reference to the WebView so that onSaveInstanceState can store
 * its history for restoring when the fragment is recreated.
 */
package com.norberen.messenger.android.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norberen.messenger.android.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HelpPreferencesFragment extends PreferenceFragment
{

	private WebView webView; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The given inflater and container are not used; the view is built from the activity
		// context.
		View v = HelpPreferences.createHelpView(getActivity(), savedInstanceState);
		webView = (WebView) v.findViewById(R.id.webViewhelper);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

}
