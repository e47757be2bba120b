package com.novell.chat;

import java.util.Enumeration;

/**
 * Wraps a ContactEntry connection and caches the display name, key, parent id and sequence number.
 * Most getters delegate to the connection and return null, or 0, when it is null.
 */
public class ContactHandle
{
    private MessengerClient listener = null;
    private String displayName = null;
    private String key = null;
    private String parentId = null;
    private int sequenceNumber = -1;
    private boolean expandable = false;
    
    private ContactEntry connection = null;
    private ContactFolder queryResult = null;
    private int openCount = 0;                                   // Number of outstanding acquire() calls
    
    /**
     * Leaves the cached fields at their defaults: sequenceNumber is -1 and expandable is false.
     */
    public ContactHandle(MessengerClient listener, ContactEntry connection)
    {
        this.listener = listener;
        this.connection = connection;
    }
    
    /**
     * The entry is expandable exactly when a key is given here. A later setKey does not change
     * expandable.
     */
    ContactHandle(MessengerClient listener, String displayName, String key, String parentId, int sequenceNumber, ContactEntry connection)
    {
        this.listener = listener;
        this.displayName = displayName;
        this.key = key;
        this.parentId = parentId;
        this.sequenceNumber = sequenceNumber;
        this.connection = connection;
        if (key != null)
            this.expandable = true;
    }
    
    /**
     * Tries the full name first, then user@domain, and then the bare user, but only when
     * showAddresses is true. After that it falls back to the context name. For example, user "jo"
     * with domain "ex" gives "jo@ex". User "jo" with no domain gives "jo" only with showAddresses.
     * With no connection it gives null.
     */
    private String resolveName(boolean showAddresses)
    {
        if (this.connection == null)
            return null;
        String name = this.connection.getFullName();
        if (name == null)
        {
            // Fall back to user@domain, or the bare user when addresses are requested
            String user = this.connection.getCommonName();
            String domain = this.connection.getDefaultHost();
            if ((user != null) && (showAddresses || (domain != null)))
            {
                if (domain != null)
                    name = user.concat("@").concat(domain);
                else
                    name = user;
            }
        }
        
        // An empty result also falls through to the context name, which may itself be null.
        if ((name == null) || (name.length() == 0))
            name = this.getContextName();
        return name;
    }
    
    private int getHandleType()
    {
        return (this.connection != null) ? this.connection.peekStatus() : 0;
    }
    
    ContactEntry getConnection()
    {
        return this.connection;
    }
    
    /**
     * Only the display name, sequence number and parent id are taken, with names matched ignoring
     * case. Later duplicates overwrite earlier ones. Each value is cast to String, so a value of
     * another class throws ClassCastException.
     */
    void loadAttributes(AttributeList attribs)
    {
        if (attribs != null)
        {
            
            for (int i = 0; i < attribs.size(); i++)
            {
                Attribute attrib = (Attribute)attribs.getItem(i);
                if (attrib.matchesName("NM_A_SZ_DISPLAY_NAME"))
                {
                    this.displayName = (String)attrib.getValue();
                }
                else if (attrib.matchesName("NM_A_SZ_SEQUENCE_NUMBER"))
                {
                    String seqValue = (String)attrib.getValue();
                    // A null or non-numeric value becomes 0, which stays distinct from -1, the
                    // value for "never loaded".
                    try
                    {
                        this.sequenceNumber = Integer.parseInt(seqValue);
                    }
                    catch(Exception e)
                    {
                        // If we can't parse it set it to 0 (zero)
                        this.sequenceNumber = 0;
                    }
                }
                else if (attrib.matchesName("NM_A_SZ_PARENT_ID"))
                {
                    this.parentId = (String)attrib.getValue();
                }
            }
        }
    }
    
    /**
     * A null result resets the cached fields, including key, to the constructor defaults. A
     * non-null result only sets expandable.
     */
    void setQueryResult(ContactFolder result)
    {
        this.queryResult = result;
        if (this.queryResult != null)
        {
            this.expandable = true;
        }
        else
        {
            this.expandable = false;
            this.displayName = null;
            this.key = null;
            this.parentId = null;
            this.sequenceNumber = -1;
        }
    }
    
    void setKey(String key)
    {
        this.key = key;
    }
    
    public String getContextName()
    {
        String name = (this.connection != null) ? this.connection.getName() : null;
        return name;
    }
    
    public String[] getAttributeValues(String attrName)
    {
        return (this.connection != null) ? this.connection.getStringArray(attrName) : null;
    }
    
    public String getName()
    {
        String name = resolveName(true);
        return name;
    }
    
    public String getDisplayName()
    {
        String name = null;
        if (this.displayName != null)
            name = this.displayName;
        return name;
    }
    
    /**
     * Uses the status code first. Next it tries message and detail joined by a space, but only
     * when both are non-null. Last it uses getName.
     */
    String getTitle()
    {
        String title = this.getStatusCode();
        if (title == null)
        {
            String statusMsg = this.getStatusMessage();
            String statusDetail = this.getStatusDetail();
            
            if ((statusMsg != null) && (statusDetail != null))
                title = statusMsg + " " + statusDetail;
        }
        
        if (title == null)
            title = this.getName();
        return title;
    }
    
    public String getStatusMessage()
    {
        String status = null;
        if (this.connection != null)
            status = this.connection.getGivenName();
        return status;
    }
    
    public String getStatusDetail()
    {
        String detail = null;
        if (this.connection != null)
            detail = this.connection.getSurname();
        return detail;
    }
    
    // Get the status code
    public String getStatusCode()
    {
        String statusCode = null;
        if (this.connection != null)
            statusCode = this.connection.getFullName();
        return statusCode;
    }
    
    public String getComment()
    {
        String comment = null;
        if (this.connection != null)
            comment = this.connection.getEmail();
        return comment;
    }
    
    // A type of 1 is reported as 0 while the entry is acquired
    public int getType()
    {
        int type = 0;
        
        if (this.connection != null)
            type = this.connection.getStatus();
        
        if ((this.openCount > 0) && (type == 1))
            type = 0;
        
        return type;
    }
    
    /**
     * Only non-zero types get a description. Because getType reports an acquired type-1 entry as
     * 0, such an entry has none.
     */
    public String getDescription()
    {
        String description = null;
        if (this.getType() != 0)
            if (this.connection != null)
                description = this.connection.getStatusMessage();
        return description;
    }
    
    // Determines if user has flagged this handle
    public boolean isFlagged()
    {
        boolean flagged = false;
        if (this.connection != null)
        {
            String flag = this.connection.getArchiveFlag();
            if (flag != null)
                flagged = (flag.equalsIgnoreCase("1")) ? true : false;
        }
        
        return flagged;
    }
    
    public boolean isExpandable()
    {
        return this.expandable;
    }
    
    public String getParentId()
    {
        return this.parentId;
    }
    
    String getKey()
    {
        return this.key;
    }
    
    /**
     * Returns 0 or throws. With no connection the code is 53505, which NmException reports as "Bad
     * Parameter".
     */
    public int checkError() throws NmException
    {
        int errorCode = 53505;
        if (this.connection != null)
            errorCode = this.connection.fetchDetails();
        if (errorCode != 0)
        {
            throw(new NmException(errorCode));
        }
        return errorCode;
    }
    
    /**
     * Uses the same 53505 for a missing connection, but returns it instead of throwing.
     */
    public int getErrorCode()
    {
        if (this.connection == null)
            return 53505;
        return this.connection.fetchDetails();
    }
    
    public void activate()
    {
        if (this.connection != null)
            this.connection.subscribe();
    }
    
    public void deactivate()
    {
        if (this.connection != null)
            this.connection.unsubscribe();
    }
    
    public Enumeration getChildren()
    {
        Enumeration enumChildren = null;
        if (this.connection != null)
            enumChildren = this.connection.getDisplayKeys();
        return enumChildren;
    }
    
    // Notifies the listener on the first acquisition of a handle of type 1
    void acquire()
    {
        // openCount counts nested acquires. Only the step from 0 to 1 notifies the listener, with
        // 0.
        ++this.openCount;
        if ((this.openCount == 1) && (this.getHandleType() == 1))
        {
            if (this.listener != null)
                this.listener.setContactFlags(this, 0);
        }
    }
    
    // Notifies the listener when the last acquisition of a handle of type 1 is released
    void release()
    {
        // The guard keeps the count from going negative on an unmatched release. Only the step
        // from 1 to 0 notifies, with 1, so acquire and release must be paired.
        if (this.openCount > 0)
        {
            --this.openCount;
            if ((this.openCount == 0) && (this.getHandleType() == 1))
            {
                if (this.listener != null)
                    this.listener.setContactFlags(this, 1);
            }
        }
    }
    
    @Override
    public String toString()
    {
        // A null display name or context name is appended as the text "null". " (Idle)" appears
        // only for type 5 with no description.
        StringBuffer buffer = new StringBuffer(64);
        
        buffer.append(this.getDisplayName());
        String description = this.getDescription();
        if (description != null)
            buffer.append(" (").append(description).append(")");
        else if (this.getType() == 5)
            buffer.append(" (Idle)");
        buffer.append(", ").append(this.getContextName());
        return buffer.toString();
    }
    
}
