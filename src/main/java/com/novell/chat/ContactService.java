package com.novell.chat;

/**
 * Operations on contacts and conferences, addressed through ContactHandle handles. Most return an
 * int result, and getLastError and getStatus report state separately.
 */
public interface ContactService
{
    /**
     * Translates ndsError into a code used by this service.
     */
    public int mapErrorCode(int ndsError);
    
    public int searchContacts(ConnectionInfo connInfo);
    
    public int setStatusText(ContactHandle handle, int status, String text);
    
    public int onConferenceClosed(ContactHandle handle, Conference conference);
    
    public int addMember(ContactHandle handle, Conference conference, int type, Message message);
    
    public int createConversation(ContactHandle handle, Conference conference, RoomAttribute roomAttr);
    
    public int inviteParticipant(ContactHandle contact, Conference conference, ChatRoom conversation, ContactHandle participant);
    
    public int inviteByAddress(ContactHandle contact, Conference conference, ChatRoom conversation, String address, String filename);
    
    /**
     * index gives a position for the move. Its valid range is set by the implementation.
     */
    public int moveContact(ContactHandle contact, Conference conference, ContactHandle sourceFolder, int index);
    
    public int renameContact(ContactHandle contact, Conference conference, String newName);
    
    public int removeContact(ContactHandle contact, Message message);
    
    public int updateContact(ContactHandle contact, Message message, Conference conference);
    
    public int deleteContact(ContactHandle contact, ContactOperation operation);
    
    public int getLastError();
    
    public int blockContact(ContactHandle handleName, Message message);
    
    /**
     * Returns nothing, so a failure can only be seen through getLastError or getStatus.
     */
    public void notifyContact(ContactHandle handle, Conference conference);
    
    public void notifyContactWith(ContactHandle handle, Message message, Conference conference);
    
    public int getStatus();
    
    public int sendMessage(ContactHandle handle, Conference conference);
    
    public int sendFile(ContactHandle handle, Message message, Conference conference);
    
    public int readMessages(ContactHandle handle, Conference conference);
    
    public int listFolders(ContactHandle handle, Conference conference);
    
    public int loadHistory(ContactHandle handle, Conference conference);
    
    public int fetchEvents(ContactHandle handle, Conference conference);
    
    public int archiveMessages(ContactHandle handle, Conference conference);
    
}
