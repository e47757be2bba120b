package com.novell.chat;

/**
 * This class represents the response returned by the remote server.
 */
public class Response
{

	public Response() {
		super();
	}

	/**
	 * Returns 0 when there is no data, no result code attribute, or a value that does not parse as
	 * an integer. A 0 alone therefore does not prove the server sent a code.
	 */
	public int getResultCode() {
		//Initialize the result
		int result = 0;
		//Get the result code
		if (data != null)
		{
			//Get the result code
			Attribute resource = data.findByName("NM_A_SZ_RESULT_CODE");
			//Continue only for valid attributes
			if (resource != null)
			{
				//Get the string value
				try
				{
					result = Integer.parseInt((String)resource.getValue());
				}
				catch (Exception e) {
					result = 0;
				}
			}
		}
		//Setup the return parameters
		return result;
	}

	public void setData(AttributeList data) {
		this.data = data;
	}

	public AttributeList getData() {
		return data;
	}

	private AttributeList data = null;

}
