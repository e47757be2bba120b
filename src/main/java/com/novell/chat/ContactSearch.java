package com.novell.chat;

import java.util.Vector;

/**
 * Runs one search: buildQuery, then start, then fetchResults while the state is 1. State 1 means a
 * search is running; fetchResults sets other values from the server status.
 */
public class ContactSearch
{

	private MessengerClient session = null;
	private int count = 0;
	private int state = 0;
	private AttributeList query = null;
	private int searchId = 0;
	private Vector results = new Vector();

	public ContactSearch() {
		super();
	}

	public ContactSearch(MessengerClient session) {
		super();
		this.session = session;
	}

	private String normalize(String criteria) {
		return criteria;
	}

	/**
	 * Empties and refills the same vector that fetchResults hands to SearchResults, so earlier
	 * SearchResults objects see the new list. Each result with a DN reuses a known contact, else a
	 * known user record, else a new record registered with the session. A failed registration is
	 * printed and the contact is still created. Entries without a DN are skipped.
	 */
	private void parseResults(AttributeList rawResults) {
		//Clear the results
		if (results.size() > 0)
		{
			results.setSize(0);
		}
		//Process the new raw results
		if (rawResults != null)
		{
			//Search the collection
			for (int i = 0; i < rawResults.size(); i++)
			{
				//Get the item
				Attribute rawResult = (Attribute)rawResults.getItem(i);
				//Validate a match
				if ((rawResult != null) && (rawResult.getValue() != null))
				{
					//Get the search result attributes
					AttributeList searchResult = (AttributeList)rawResult.getValue();
					//Find the contact's DN
					Attribute dnValue = searchResult.findByName("NM_A_SZ_DN");
					//Check for the validity of the data
					if ((dnValue != null) && (dnValue.getValue() != null))
					{
						//Initialize the user record
						ContactHandle recipient = null;
						//Get the DN
						String dn = (String)dnValue.getValue();
						//Search for an existing reference to the contact
						recipient = session.findContact(dn);
						if (recipient == null)
						{
							//Check for a user record
							ContactEntry userRecord = session.getUserRecord(dn);
							if (userRecord == null)
							{
								//Create a user record
								userRecord = new ContactEntry(session,
															  dn,
															  searchResult);
								//Attempt to register the record
								try
								{
									session.registerUser(userRecord);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							//Create the contact
							recipient = new ContactHandle(session,
														  userRecord);
						}
						//Add the recipient
						results.addElement(recipient);
					}
				}
			}
		}
	}

	/**
	 * Returns 53523 while a search runs and 53538 when there is no query or it is empty. The
	 * search id is the current time in milliseconds cast to int, so it can be negative. State
	 * becomes 1 only after the server returns 0.
	 */
	public int start() {
		//Initialize the result
		int result = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();
		if (connection == null)
		{
			//Setup the result
			result = 53505;
		}
		else if (state == 1)
		{
			//Setup the result
			result = 53523;

		}
		else if (query == null || query.size() == 0)
		{
			//Setup the result
			result = 53538;
		}
		else
		{
			//Setup the query ID
			searchId = (int)System.currentTimeMillis();
			//Setup the object id, in place of an earlier start's
			query.removeItem(query.findByName("NM_A_SZ_OBJECT_ID"));
			query.addString("NM_A_SZ_OBJECT_ID",
							0,
							0,
							Integer.toString(searchId));
			//Send this request
			Response response = new Response();
			result = connection.request("createsearch",
										query,
										response);
			if (result == 0)
			{
				//Setup the result
				result = response.getResultCode();
				if (result == 0)
				{
					//Update the state
					state = 1;
				}
			}
		}
		//Setup the return parameters
		return result;
	}

	/**
	 * Returns 53505 when there is no query or connection. Outside state 1 no request is sent, 0 is
	 * returned, and the current state and results are still copied out.
	 */
	public int fetchResults(SearchResults searchResults) {
		//Initialize the result
		int result = 53505;
		int opResult = 0;
		//Get the server connection
		ServerConnection connection = session.getConnection();

		//Perform a basic check
		if ((query == null) || (connection == null))
		{
			//Keep the initial error result
		}
		else if (query == null || query.size() == 0)
		{
			//Setup the result
			result = 53538;
		}
		else
		{
			//Determine the state
			switch (state)
			{
				//Check searching state
			case 1:
			{
				//Create the request
				AttributeList request = new AttributeList();
				request.addString("NM_A_SZ_OBJECT_ID",
								  0,
								  0,
								  Integer.toString(searchId));
				//Send the request
				Response response = new Response();
				result = connection.request("getresults",
											request,
											response);
				if (result == 0)
				{
					//Store the server result
					opResult = response.getResultCode();
					if (opResult == 0)
					{
						//Setup the data
						AttributeList resultsData = response.getData();
						if (resultsData != null)
						{
							//Find the results status
							Attribute resultsStatus = resultsData.findByName("NM_A_SZ_STATUS");
							if ((resultsStatus != null) && (resultsStatus.getValue() != null))
							{
								try
								{
									// The server status replaces the state, and any value other
									// than 1 stops later requests. An unparsable status leaves the
									// state unchanged.
									state = Integer.parseInt((String)resultsStatus.getValue());
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							//Find the search results
							Attribute rawResults = resultsData.findByName("NM_A_FA_RESULTS");
							// Results are replaced only when this attribute is present, so a reply
							// without it keeps the previous list.
							if (rawResults != null)
							{
								parseResults((AttributeList)rawResults.getValue());
							}
						}
					}
					//Return the server result
					result = opResult;
				}
				break;
			}
			//Anything else
			default:
			{
				result = opResult;
				break;
			}
			}
			//Load the results
			if (searchResults != null)
			{
				//Setup the state
				searchResults.setState(state);
				//Setup the search list
				searchResults.setResults(results);
			}
		}
		//Setup the return parameters
		return result;
	}

	/**
	 * Replaces any earlier query, and is refused with 53523 while a search runs. The criteria is
	 * matched against given name, surname and full name, and also the user id when includeUserId
	 * is true.
	 */
	public int buildQuery(String criteria, boolean includeUserId) {
		//Initialize the result
		int result = 0;
		//Perform a basic check
		if ((criteria == null) || (criteria.length() == 0))
		{
			//Setup the result
			result = 53505;
		}
		else if (state == 1)
		{
			//Setup the result
			result = 53523;
		}
		else
		{
			//Check for an existing query
			if (query != null)
			{
				//Delete the query
				query = null;
			}
			//Create a new query instance
			query = new AttributeList();
			//Add the matches attributes
			AttributeList matchesAttrs = new AttributeList();
			//Normalize the criteria
			criteria = normalize(criteria);
			//Given Name
			matchesAttrs.addString("Given Name",
								   19,
								   0,
								   criteria);
			//Surname
			matchesAttrs.addString("Surname",
								   19,
								   0,
								   criteria);
			//Full Name
			matchesAttrs.addString("Full Name",
								   19,
								   0,
								   criteria);
			//Userid
			if (includeUserId == true)
			{
				matchesAttrs.addString("NM_A_SZ_USERID",
									   19,
									   0,
									   criteria);
			}
			//Setup the criteria attribute
			query.addChildList("NM_A_FA_SEARCH",
							   41,
							   0,
							   matchesAttrs);
		}
		//Setup the return parameters
		return result;
	}

	public int getState() {
		return state;
	}

	public String toString() {
		//Initialize the buffer
		StringBuffer buffer = new StringBuffer(64);
		//Return the buffer as a string
		return buffer.toString();
	}

}
