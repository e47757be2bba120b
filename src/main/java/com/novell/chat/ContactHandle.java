package com.novell.chat;

import java.util.Enumeration;

/**
 * Wraps a ContactEntry record and caches the display name, key, parent id and sequence number.
 * Most getters delegate to the record and return null, or 0, when it is null.
 */
public class ContactHandle
{
    private MessengerClient client = null;
    private String displayName = null;
    private String key = null;
    private String parentId = null;
    private int sequenceNumber = -1;
    private boolean expandable = false;
    
    private ContactEntry record = null;
    private ContactFolder folder = null;
    private int openCount = 0;                                   // Number of outstanding acquire() calls
    
    /**
     * Leaves the cached fields at their defaults: sequenceNumber is -1 and expandable is false.
     */
    public ContactHandle(MessengerClient client, ContactEntry record)
    {
        this.client = client;
        this.record = record;
    }
    
    /**
     * The entry is expandable exactly when a key is given here. A later setKey does not change
     * expandable.
     */
    ContactHandle(MessengerClient client, String displayName, String key, String parentId, int sequenceNumber, ContactEntry record)
    {
        this.client = client;
        this.displayName = displayName;
        this.key = key;
        this.parentId = parentId;
        this.sequenceNumber = sequenceNumber;
        this.record = record;
        if (key != null)
            this.expandable = true;
    }
    
    /**
     * Tries the full name first, then user@domain, and then the bare user, but only when
     * showAddresses is true. After that it falls back to the context name. For example, user "jo"
     * with domain "ex" gives "jo@ex". User "jo" with no domain gives "jo" only with showAddresses.
     * With no record it gives null.
     */
    private String resolveName(boolean showAddresses)
    {
        if (this.record == null)
            return null;
        String name = this.record.getFullName();
        if (name == null)
        {
            // Fall back to user@domain, or the bare user when addresses are requested
            String user = this.record.getCommonName();
            String domain = this.record.getDefaultHost();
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
        return (this.record != null) ? this.record.peekStatus() : 0;
    }
    
    ContactEntry getRecord()
    {
        return this.record;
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
    void setFolder(ContactFolder folder)
    {
        this.folder = folder;
        if (this.folder != null)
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
        return (this.record != null) ? this.record.getName() : null;
    }
    
    public String[] getAttributeValues(String attrName)
    {
        return (this.record != null) ? this.record.getStringArray(attrName) : null;
    }
    
    public String getName()
    {
        return resolveName(true);
    }
    
    public String getDisplayName()
    {
        String name = null;
        if (this.displayName != null)
            name = this.displayName;
        return name;
    }
    
    /**
     * Uses the full name first. Next it tries given name and surname joined by a space, but only
     * when both are non-null. Last it uses getName.
     */
    String getTitle()
    {
        String title = this.getFullName();
        if (title == null)
        {
            String givenName = this.getGivenName();
            String surname = this.getSurname();
            
            if ((givenName != null) && (surname != null))
                title = givenName + " " + surname;
        }
        
        if (title == null)
            title = this.getName();
        return title;
    }
    
    public String getGivenName()
    {
        String givenName = null;
        if (this.record != null)
            givenName = this.record.getGivenName();
        return givenName;
    }
    
    public String getSurname()
    {
        String surname = null;
        if (this.record != null)
            surname = this.record.getSurname();
        return surname;
    }
    
    // Get the full name
    public String getFullName()
    {
        String fullName = null;
        if (this.record != null)
            fullName = this.record.getFullName();
        return fullName;
    }
    
    public String getEmail()
    {
        String email = null;
        if (this.record != null)
            email = this.record.getEmail();
        return email;
    }
    
    // A type of 1 is reported as 0 while the entry is acquired
    public int getType()
    {
        int type = 0;
        
        if (this.record != null)
            type = this.record.getStatus();
        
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
            if (this.record != null)
                description = this.record.getStatusMessage();
        return description;
    }
    
    // Determines if user has flagged this handle
    public boolean isFlagged()
    {
        boolean flagged = false;
        if (this.record != null)
        {
            String flag = this.record.getArchiveFlag();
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
     * Returns 0 or throws. With no record the code is 53505, which NmException reports as "Bad
     * Parameter".
     */
    public int checkError() throws NmException
    {
        int errorCode = 53505;
        if (this.record != null)
            errorCode = this.record.fetchDetails();
        if (errorCode != 0)
        {
            throw(new NmException(errorCode));
        }
        return errorCode;
    }
    
    /**
     * Uses the same 53505 for a missing record, but returns it instead of throwing.
     */
    public int getErrorCode()
    {
        if (this.record == null)
            return 53505;
        return this.record.fetchDetails();
    }
    
    public void activate()
    {
        if (this.record != null)
            this.record.subscribe();
    }
    
    public void deactivate()
    {
        if (this.record != null)
            this.record.unsubscribe();
    }
    
    public Enumeration getDisplayKeys()
    {
        Enumeration displayKeys = null;
        if (this.record != null)
            displayKeys = this.record.getDisplayKeys();
        return displayKeys;
    }
    
    // Notifies the client on the first acquisition of a handle of type 1
    void acquire()
    {
        // openCount counts nested acquires. Only the step from 0 to 1 notifies the client, with
        // 0.
        ++this.openCount;
        if ((this.openCount == 1) && (this.getHandleType() == 1))
        {
            if (this.client != null)
                this.client.setContactFlags(this, 0);
        }
    }
    
    // Notifies the client when the last acquisition of a handle of type 1 is released
    void release()
    {
        // The guard keeps the count from going negative on an unmatched release. Only the step
        // from 1 to 0 notifies, with 1, so acquire and release must be paired.
        if (this.openCount > 0)
        {
            --this.openCount;
            if ((this.openCount == 0) && (this.getHandleType() == 1))
            {
                if (this.client != null)
                    this.client.setContactFlags(this, 1);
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
