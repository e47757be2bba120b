/*
 * Shows help pages in a WebView, either as a full activity or, through the static createHelpView,
 * inside another host such as HelpPreferencesFragment. On a fresh start the view loads a help
 * address built from the app locale. Otherwise it restores the WebView's state from the saved
 * bundle, which only works if the host saves that state in onSaveInstanceState. The Back key steps
 * back through WebView history before the host gets it.
 */
package com.norberen.messenger.android.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norberen.messenger.android.R;

public class HelpPreferences extends FragmentActivity 
{
	private WebView webView;

	/**
	 * Returns the inflated layout; callers that need the WebView must look it up again by
	 * R.id.webViewhelper.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static View createHelpView(final Context context, Bundle savedInstanceState)
	{

		View v = LayoutInflater.from(context).inflate(R.layout.help_webview, null);
		
		assert(v != null);
		
		final WebView webView = (WebView) v.findViewById(R.id.webViewhelper);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Returning false keeps every link inside this WebView instead of handing it to
				// another app.
				return false;
			}
		});
		
		//reload url
		if (savedInstanceState == null || savedInstanceState.isEmpty())
		{
			// An empty bundle is treated like no saved state, so the help page is loaded afresh.
			webView.loadUrl(buildHelpUrl(v.getContext()));
		}
		else
		{
			webView.restoreState(savedInstanceState);
		}

		webView.setFocusableInTouchMode(true);
		webView.requestFocus();

		webView.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
			public boolean onKey(View v, int keyCode,
					KeyEvent event)
			{

				boolean handled = false;

				if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
				{
					webView.goBack();
					handled = true;
				}

				// With no history left, false lets Back reach the host, which then handles it as
				// usual.
				return handled;

			}
		});	
		return v;

	}
	/**
	 * The locale from AppPreferences is lower-cased and inserted as a path segment of the help
	 * address.
	 */
	private static String buildHelpUrl(Context c)
	{
		return String.format("http://www.vendor.example/%s/documentation/messenger30/mobile_help/#_help",
				AppPreferences.getLocale(c).toLowerCase());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		View v = createHelpView(this, savedInstanceState);
		webView = (WebView) v.findViewById(R.id.webViewhelper);
		setContentView(v);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in createHelpView, so a recreated activity keeps the user's page
		// and history.
		webView.saveState(outState);
	}
}
