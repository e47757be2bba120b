/*
 * Holds the properties of one chat room as the server reports them. applyAttributes walks a server
 * attribute list and copies each recognized name into its field, parsing numbers from string or
 * Long values. The owner is looked up by name through the client given to the constructor. The
 * access list is built from a nested attribute list on its first load; on later loads the existing
 * entries are pruned instead.
 */
package com.novell.chat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class represents a chat room on the chat server.
 */
public class ChatRoom
{
  private boolean m_archived = false;
  private boolean m_stale = false;
  private boolean m_passwordRequired = false;
  private boolean m_queryable = false;
  private int m_maxUsers = 0;
  private int m_chatRights = 0;
  private int m_participants = 0;
  private ContactHandle m_owner = null;
  private AttributeList m_details = null;
  private MessengerClient m_directory = null;
  private String m_creationTime = null;
  private String m_creatorName = null;
  private String m_description = null;
  private String m_disclaimer = null;
  private String m_displayName = null;
  private Vector<ChatState> m_accessList = null;
  public ChatRoom(MessengerClient directory)
  {
    m_directory = directory;
  }
  /**
   * Walks from the end so that removing an entry does not shift the indices still to be visited.
   * Entries whose bit-4 flag is set are dropped, the rest have their flags cleared, and null
   * entries stay in place.
   */
  private void pruneAccessList() {
    if (m_accessList != null) {
      for (int i = m_accessList.size() - 1; i >= 0; i--) {
        ChatState entry = m_accessList.get(i);
        if (entry != null) {
	  if (entry.isFlagSet()) {
	    m_accessList.removeElementAt(i);
	  }
	  else {
	    entry.reset();
	  }
        }
      }
    }
  }
  private void loadAccessList(AttributeList attr) {
    
    // Once a list exists, the attr argument is not read and only the existing entries are pruned.
    if (m_accessList != null) {
      pruneAccessList();
    }
    else {
      m_accessList = new Vector<ChatState>(3);

      Attribute item;
      AttributeList nest;
      Attribute nestItem;
      ChatState entry;
      String name;
      int flags;
      
      int len = attr.size();
      
      for (int i = 0; i < len; i++) {
	item = (Attribute) attr.getItem(i);
	if (item != null) {
	  nest = (AttributeList) item.getValue();
	  if (nest != null) {
            name = null;
	    nestItem = nest.findByName("NM_A_SZ_DN");
	    if (nestItem != null) {
              name = (String) nestItem.getValue();
	    }
            // A missing flags attribute gives 0; a present one must hold a decimal string, e.g.
            // "5" gives 5.
            flags = 0;
	    nestItem = nest.findByName("NM_A_SZ_ACCESS_FLAGS");
	    if (nestItem != null) {
	      flags = Integer.valueOf((String)nestItem.getValue()).intValue();
	    }
	    entry = new ChatState();
	    entry.setName(name);
	    entry.setAccessFlags(flags);
	    m_accessList.add(entry);

          }
        }
      }
    }
  }
  public String getDisplayName()
  {
    return m_displayName;
  }
  public void setDisplayName(String displayName)
  {
    if (m_displayName != null) m_displayName = null;
    m_displayName = displayName;
  }
  public void setChatRights(int chatRights)
  {
    m_chatRights = chatRights;
    // Rights set here clear the stale mark; rights applied through applyAttributes leave it
    // unchanged.
    m_stale = false;
  }
  public void setOwner(ContactHandle owner) {
    if (m_owner != null) m_owner = null;
    m_owner = owner;
  }
  public synchronized void applyAttributes(AttributeList attrList)
  {
    if (attrList != null)
    {
      int len = attrList.size();

      Attribute attr;
      Long longValue;


      // Each attribute matches at most one branch, and names not listed are ignored, so the fields
      // they would set keep their previous values.
      for (int i = 0; i < len; i++)
      {
        attr = (Attribute)(attrList.getItem(i));
        if (attr.matchesName("nnmDisplayName"))
          m_displayName = (String)(attr.getValue());
        else 
        if (attr.matchesName("nnmDisclaimer"))
          m_disclaimer = (String)(attr.getValue());
        else
        if (attr.matchesName("nnmDescription"))
          m_description = (String)(attr.getValue());
        else
        if (attr.matchesName("NM_A_UD_CHAT_RIGHTS"))
        {
          m_chatRights = ((Long)(attr.getValue())).intValue();
        }
        else
        if (attr.matchesName("nnmQuery"))
        {
          // Any value above zero counts as true, e.g. "0" gives false and "2" gives true.
          m_queryable = Integer.valueOf((String)(attr.getValue())).intValue() > 0;
        }
        else
        if (attr.matchesName("nnmArchive"))
        {
          m_archived = Integer.valueOf((String)(attr.getValue())).intValue() > 0;
        }
        else
        if (attr.matchesName("nnmMaxUsers"))
        {
          m_maxUsers = Integer.valueOf((String)(attr.getValue())).intValue();
        }
        else
        if (attr.matchesName("NM_A_UD_PARTICIPANTS"))
        {
          m_participants = ((Long)(attr.getValue())).intValue();
        }
        else
        if (attr.matchesName("nnmChatOwnerDN"))
        {
          // The owner is cleared before the lookup, so a failed lookup leaves it null.
          if (m_owner != null)
            m_owner = null;
          try
          {
            m_owner = m_directory.getContactByName((String)(attr.getValue()));
          }
          catch (NmException ex)
          {
          }
        }
        else
        if (attr.matchesName("NM_A_B_PASSWORD_REQUIRED"))
        {
          // Only exactly 1 means a password is needed; 0 and 2 both give false.
          m_passwordRequired =  ((Long)(attr.getValue())).intValue() == 1;
        }
        else
        if (attr.matchesName("nnmCreatorName"))
        {
          m_creatorName = (String)(attr.getValue());
        }
        else
        if (attr.matchesName("nnmCreationTime"))
        {
          try {
            // the server sends the creation time in seconds
            longValue = Long.valueOf((String)(attr.getValue()));
            // Seconds are scaled to milliseconds, e.g. "60" becomes 60000 ms after the epoch,
            // which is then formatted in the default locale's date-time style.
            Date date = new Date(longValue.longValue() * 1000L);
            m_creationTime = DateFormat.getDateTimeInstance().format(date);
          }
          catch (Exception ex)
          {
            // A null, non-numeric or non-string value gives an empty creation time, not the
            // previous one.
            m_creationTime = "";
          }
        }
        else
        if (attr.matchesName("NM_A_FA_CHAT_ACL"))
        {
          loadAccessList((AttributeList)(attr.getValue()));
        }
      }
    }
  }
}
