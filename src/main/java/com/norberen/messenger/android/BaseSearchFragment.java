/*
 * Searches as the user types across local contacts, optionally stored messages, and a server
 * directory, and shows all hits in one sectioned list. Each text change runs the database searches
 * at once and splits matched contacts by online state into the first two sections. It then
 * schedules a delayed SearchTask on a Timer, which asks the messenger service for directory
 * matches. Replies come back through SearchResultCallback, which finds the fragment by id and
 * calls onSearchResults. That method drops stale queries and contacts already shown locally. The
 * Timer and text watcher exist only between onResume and onPause, and the sections are built in
 * onCreateView.
 */
package com.norberen.messenger.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.service.NMService;
import com.norberen.messenger.android.util.StringSearch;
import com.norberen.messenger.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseSearchFragment extends Fragment
{
	/**
	 * onCreateView creates conversationSection only when this returns true, and afterTextChanged
	 * uses that section whenever it returns true. The answer must therefore stay the same for the
	 * fragment's whole life.
	 */
	abstract public boolean includeConversations();
    /**
     * Receives the raw adapter item at the clicked position; handleItem gives subclasses the
     * standard open-conversation behaviour.
     */
    abstract void onSearchItemClicked(Object item);
    /**
     * Set in onCreate; used to reach the messenger service for presence checks and directory
     * searches.
     */
    private MessengerAbsActivity host;
    /**
     * Created in onResume and cancelled in onPause; a cancelled Timer cannot schedule again, which
     * is why each resume makes a new one.
     */
    private Timer searchTimer;
    /**
     * Last scheduled directory search; cancelling it before scheduling the next means only the
     * query typed before a pause reaches the server.
     */
    private SearchTask pendingSearchTask;
	private ProgressBar progressBar;
	private EditText searchEditText;
	private ListView resultsList;
	private TextWatcher textWatcher;
	private MessengerDatabase database;
	private final Object lock = new Object();
	private SectionedAdapter.Section contactsSection, recentSection, directorySection, conversationSection;
	
	/**
	 * Clears both output lists, then sorts each input contact by the service's presence check.
	 * With no service, every contact goes to online and offline stays empty. Example: in [A,B,C]
	 * with only B online gives online [B], offline [A,C].
	 */
	private void partitionContacts(List<Contact> in, List<Contact> online, List<Contact> offline) {
		online.clear();
		offline.clear();
		
		NMService service = host.getMessengerService();
		if (service != null) {
			for (Contact contact : in) {
				if (service.isContactOnline(contact.getContactDn())) {
					online.add(contact);
				} else {
					offline.add(contact);
				}
			}
		} else  {
			online.addAll(in);
		}
	}

	private void openSearchResult(Contact contact, Message message)
	{
		// An id of -1 marks a contact with no local row, such as a directory hit, so it is saved
		// before its conversation is looked up by DN. message is null when opened from a contact
		// item.
		if (contact.getContactsId() == -1)
		{
			getDatabase().saveContact(
				contact.getContactDn(), 
				contact.getDisplayName(), 
				contact.getPresence(), 
				contact.getStatusMessage());
		}
		
		int conversationId = getDatabase().loadConversationForContact(contact.getContactDn());
		MessengerMain.openConversation(getActivity(), conversationId, message);
	}
	
	private void openConversationResult(Message message)
	{
		// Two-way and broadcast conversations go through the other participant, so the contact
		// path and its save step apply. Chat rooms and groups open directly by conversation id,
		// and any other type does nothing.
		switch(message.getConversationType()) {
			case ConversationTypeTwoWay:
			case ConversationTypeBroadCast:
				Contact otherAccount = getDatabase().getOtherParticipant(message.getConversationId());
				openSearchResult(otherAccount, message);
				break;
			case ConversationTypeChatRoom:
			case ConversationTypeGroup:
				MessengerMain.openConversation(getActivity(), message.getConversationId(), message);
				break;
		}
	}
	
	/*
	 * This gets called from the retained fragment's callback when searching server contacts finishes
	 */
	protected void onSearchResults(String query, List<Contact> contacts)
	{
		// Hidden first, whether or not these results are used.
		setProgressVisible(false);
		
		// don't do anything if the text query has changed
		String currentQuery = (searchEditText.getText() != null) ? searchEditText.getText().toString() : "";
		// A slow reply for an earlier query must not overwrite results for the text now in the
		// box.
		if (currentQuery.equals(query))
		{
			List<Contact> contactsFromDatabase;
			List<Contact> intersection = new ArrayList<Contact>();
			
			// Each server contact is compared by DN with every contact in both local sections, and
			// matches are removed below so a person is listed once. Example: server [X,Y] with
			// local [Y] leaves the directory section showing [X].
			for (Contact server : contacts)
			{
				// first see if we already have this particular contact in our contacts or recent contacts
				if(contactsSection.getItems() != null)
				{
					contactsFromDatabase = new ArrayList<Contact>((List<Contact>) contactsSection.getItems());
					contactsFromDatabase.addAll(new ArrayList<Contact>((List<Contact>) recentSection.getItems()));
					
					for (Contact local : contactsFromDatabase)
					{
						if(server.getContactDn().equals(local.getContactDn()))
							intersection.add(server);
					}
				}
			}
			
			// Removal happens after the loop, because removing from contacts while iterating over
			// it would throw ConcurrentModificationException.
			for (Contact result : intersection)
				contacts.remove(result);
		
			directorySection.setItems(contacts);
		
			refreshResults();
		}
		else
		{
			Log.i("SearchFragment", "SearchDirectoryTask onSuccess. Ignoring results because text has changed.");
		}
	}

	/**
	 * Also called from the Timer thread in SearchTask.run, so the visibility change is posted to
	 * the UI thread. It is skipped when there is no activity or the activity is finishing.
	 */
	private void setProgressVisible(final boolean visible)
	{
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (visible) {
						progressBar.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	private void refreshResults()
	{
		// The sections keep their items when this returns early, so a later refresh still shows
		// them.
		if(isDetached() || !isVisible())
			return;
		
		((BaseAdapter)resultsList.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Section for message hits. It reads the live search box while building each row, so
	 * highlighting follows the current text rather than the query that found the message.
	 */
	public static class ConversationSearchAdapter extends SectionedAdapter.Section
	{
		protected MessengerDatabase database;
		protected MessengerAbsActivity activity;
		protected EditText searchText;
		protected BaseItemInviteListener quickActionListener;

		public ConversationSearchAdapter(MessengerAbsActivity activity, EditText searchText, String title, int viewType, BaseItemInviteListener quickActionListener)
		{
			super(title, viewType);
			this.activity = activity;
			this.database = MessengerDatabase.getInstance(activity);
			this.searchText = searchText;
			this.quickActionListener = quickActionListener;
		}

		/**
		 * Group messages show the conversation's combined display names and a group icon
		 * reflecting whether it is active. Other messages show the sender's contact; if none is
		 * found, the views keep their layout defaults.
		 */
		private void bindIconAndName(TextView nameView, ImageView iconView, Message message)
		{
			Log.d("SearchFragment", "entered SetIconAndDisplayName");
			if (message.isGroup())
			{
				Log.d("SearchFragment", "entered SetIconAndDisplayName isGroup conversation: " + message.isGroup());
				String conversationDisplayNames = database.getConversationDisplayNames(message.getConversationId());
				Log.d("SearchFragment", "entered SetIconAndDisplayName isGroup conversation: " + conversationDisplayNames);
				ViewUtils.setPlainName(activity, nameView, conversationDisplayNames);
				boolean isConversationActive = database.isConversationActive(message.getConversationId());
				ViewUtils.setGroupIcon(activity, iconView, isConversationActive);
			}
			else
			{
				Contact contact = database.getContactForAccount(message.getFromId());
				if (contact != null)
					ViewUtils.bindContact(activity, iconView, nameView, null, contact);
			}
		}

		@Override
		public View createView(int position)
		{
			// Items that are not Messages produce a null view.
			Object itemAtPosition = getItem(position);
			if (itemAtPosition instanceof Message)
			{
				return createConversationView((Message) itemAtPosition);
			}

			return null;
		}

		protected View createConversationView(final Message message)
		{
			// A fresh row is inflated for every call; no view is recycled.
			View rowView = LayoutInflater.from(activity).inflate(R.layout.search_result, null);
			assert rowView != null;

			TextView displayNameText = (TextView) rowView.findViewById(R.id.displayNameText);
			ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
			TextView textView = (TextView) rowView.findViewById(R.id.subText);

			textView.setText("");

			// set icon and display name
			bindIconAndName(displayNameText, iconView, message);

			String messageText = message.getMessageText();
			String searchTxt = searchText.getText() != null ? searchText.getText().toString() : "";

			textView.setText(message.getMessageText(), TextView.BufferType.SPANNABLE);

			// Only the first case-insensitive match is highlighted. Example: text "Hello hello"
			// with query "HELLO" gives foundIdx 0, and the span covers 0 to 5.
			int foundIdx = StringSearch.indexOfIgnoreCase(messageText, searchTxt);
			if (foundIdx > -1)
			{
				// setText with BufferType.SPANNABLE makes getText return a Spannable, which is
				// what this cast relies on.
				Spannable spannable = (Spannable) textView.getText();
				if (spannable != null)
				{
					spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), foundIdx, foundIdx + searchTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(spannable);
				}
			}

			View quickActionButton = rowView.findViewById(R.id.quickActionButton);
			// Without a listener the quick action button is hidden.
			if (quickActionListener != null)
			{
				quickActionButton.setVisibility(View.VISIBLE);
				quickActionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						// The contact is looked up at click time and may be null if the sender has
						// no local contact.
						Contact contact = database.getContactForAccount(message.getFromId());
						quickActionListener.onMessageAction(v.findViewById(R.id.quickActionIcon), contact, message);
					}
				});
			}
			else
			{
				quickActionButton.setVisibility(View.GONE);
			}

			return rowView;
		}
	}
    
    /**
     * Contacts open their conversation with no target message, messages open according to their
     * conversation type, and other item types are ignored.
     */
    protected void handleItem(Object itemAtPosition) {
		if (itemAtPosition instanceof Contact) {
			openSearchResult((Contact) itemAtPosition, null);
		} else if (itemAtPosition instanceof Message) {
			openConversationResult((Message) itemAtPosition);
		}
    }
    
    /**
     * Runs on the Timer's background thread 800ms after it was scheduled, unless a newer keystroke
     * cancelled it first.
     */
    private class SearchTask extends TimerTask
    {
    	private String query;
    	
    	public SearchTask(String query)
    	{
    		this.query = query;
    	}
    	
		@Override
		public boolean cancel()
		{
			return super.cancel();
		}

		@Override
		public void run()
		{
			setProgressVisible(true);

			// Without a service no search is sent and the spinner is hidden again.
			NMService service = host.getMessengerService();
			if (service != null)
			{
				// The callback is tied to the activity's callback handler rather than to this
				// fragment. It carries the query so the reply can be matched against the search
				// box.
				service.searchContacts(query, new SearchResultCallback(query, ((MessengerAbsActivity)getActivity()).getCallbackHandler()));
			}
			else
			{
				setProgressVisible(false);
			}
		}
    }
    
    public MessengerDatabase getDatabase()
    {
    	return database;
    }

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// host and database are captured here, so callers may use them only after onCreate.
		host = (MessengerAbsActivity)getActivity();
		database = MessengerDatabase.getInstance(getActivity());
	}
	
	public void showKeyboard()
	{
		searchEditText.requestFocus();
		searchEditText.requestFocusFromTouch();
		// Focus is requested first so the soft keyboard has a target.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, 0);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search_fragment, container, false);
		assert view != null;

		searchEditText = (EditText)view.findViewById(R.id.searchText);
		progressBar = (ProgressBar) view.findViewById(R.id.spinnerProgressBar);
		
		// Sections are added in display order: online contacts, offline contacts, optional
		// conversations, then directory results, each with its own view type number.
		SectionedAdapter adapter = new SectionedAdapter(getActivity());
		
		contactsSection = new ContactSectionAdapter(getActivity(), 
				getResources().getString(R.string.found_in_contacts),
				0,
				new BaseItemEventListener() {
					@Override
					public void onContactAction(View view, Contact contact)
					{
						new QuickActionMenu(getActivity(), 4).showContactMenu(view, contact);
					}
				});
		adapter.addSection(contactsSection);
		
		recentSection = new ContactSectionAdapter(getActivity(), 
				getResources().getString(R.string.found_in_recent_contacts),
				1,
				new BaseItemEventListener() {
					@Override
					public void onContactAction(View view, Contact contact)
					{
						new QuickActionMenu(getActivity(), 6).showContactMenu(view, contact);
					}
				});
		adapter.addSection(recentSection);
		
		if (includeConversations()) {
			conversationSection = new ConversationSearchAdapter((MessengerAbsActivity)getActivity(), 
					searchEditText,
					getResources().getString(R.string.found_in_conversations), 
					2,
					new BaseItemInviteListener() {
						@Override
						public void onMessageAction(View view, Contact contact, Message message)
						{
							new QuickActionMenu(getActivity(), 5).showMessageMenu(view, contact, message);
						}
					});
			
			adapter.addSection(conversationSection);
		}
		
		directorySection = new ContactSectionAdapter(getActivity(), 
				getResources().getString(R.string.found_in_directory),
				3,
				new BaseItemEventListener() {
					@Override
					public void onContactAction(View view, Contact contact)
					{
						new QuickActionMenu(getActivity(), 6).showContactMenu(view, contact);
					}
				});
		adapter.addSection(directorySection);
		
		resultsList = (ListView)view.findViewById(R.id.results);
		resultsList.setHeaderDividersEnabled(false);
		resultsList.setAdapter(adapter);
		
		// The local searches run synchronously on the UI thread for every change, while the
		// directory search is debounced. Empty text clears every section; a directory search
		// already pending still runs, but onSearchResults drops its reply because the query no
		// longer matches.
		textWatcher = new TextWatcher()
		{
			@Override public void afterTextChanged(Editable s)
			{
				String text = s.toString();
				if(text.length() > 0)
				{
					setProgressVisible(true);
					
					List<Contact> contactsOnline = new ArrayList<Contact>();
					List<Contact> contactsOffline = new ArrayList<Contact>();
					
					List<Contact> contacts = database.searchContacts(text);
					partitionContacts(contacts, contactsOnline, contactsOffline);
					contactsSection.setItems(contactsOnline);
					recentSection.setItems(contactsOffline);
					
					if (includeConversations()) {
						List<Message> messages = database.searchMessages(text);
						conversationSection.setItems(messages);
					}
					
					// Cancels the previous query so only the latest one is sent.
					if (pendingSearchTask != null) {
						pendingSearchTask.cancel();
					}
					
					// the directory search only runs once typing has paused for 800ms
					pendingSearchTask = new SearchTask(text);
					// Schedules the search on the current Timer; scheduling on a cancelled Timer
					// throws IllegalStateException. The watcher is attached only between onResume
					// and onPause, so that case is avoided.
					searchTimer.schedule(pendingSearchTask, 800);
				} else {
					contactsSection.clearItems();
					recentSection.clearItems();
					if (includeConversations()) {
						conversationSection.clearItems();
					}
					synchronized(lock)
					{
						directorySection.clearItems();
					}
				}
				
				refreshResults();
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		searchEditText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				showKeyboard();
				// Returning false lets the EditText still handle the touch itself, for example to
				// place the cursor.
				return false;
			}
		});

		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				onSearchItemClicked(resultsList.getItemAtPosition(position));
			}
		});

		return view;
	}
    
	/**
	 * Static, so it holds no reference to this fragment. It finds the live fragment through the
	 * activity's fragment manager each time a reply arrives.
	 */
	private static class SearchResultCallback extends FragmentCallback<List<Contact>>
	{
		private final String query;

		public SearchResultCallback(String query, RetainedFragment fragment)
		{
			super(fragment);
			this.query = query;
		}

		@Override
		public void onError(int errorCode, Throwable e)
		{
			MessengerAbsActivity activity = (MessengerAbsActivity) getFragment().getActivity();

			// Replies are dropped when there is no activity or dialogs cannot be shown yet.
			if(activity != null && activity.isSafeToShowDialogs())
			{
				SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
				if(fragment != null)
				{
					// An error is reported as an empty result, so the spinner hides and the
					// directory section empties for that query.
					fragment.onSearchResults(query, Collections.<Contact>emptyList());
				}
				Log.e("SearchFragment", "Search returned error " + errorCode);
			}
		}

		@Override
		public void onSuccess(List<Contact> contacts)
		{
			MessengerAbsActivity activity = (MessengerAbsActivity) getFragment().getActivity();

			if(activity != null && activity.isSafeToShowDialogs())
			{
				SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
				if(fragment != null)
				{
					fragment.onSearchResults(query, contacts);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Detaching the watcher before cancelling the Timer stops new searches from being
		// scheduled on a dead Timer; cancel also discards any pending search.
		searchEditText.removeTextChangedListener(textWatcher);
		searchTimer.cancel();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Timer is created before the watcher is attached, so the first keystroke always has a
		// live Timer.
		searchTimer = new Timer();
		searchEditText.addTextChangedListener(textWatcher);
	}
	
	public EditText getSearchText() {
		return searchEditText;
	}
	
	public ListView getResultsList() {
		return resultsList;
	}
}
