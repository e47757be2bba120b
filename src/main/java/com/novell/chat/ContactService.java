package com.novell.chat;

/**
 * Operations on contacts and conferences, addressed through ContactEntry2 handles. Most return an
 * int result, and getLastError and getStatus report state separately.
 */
public interface ContactService
{
    /**
     * Translates ndsError into a code used by this service.
     */
    public int mapErrorCode(int ndsError);
    
    public int searchContacts(ConnectionInfo connInfo);
    
    public int setStatusText(ContactEntry2 handle, int status, String text);
    
    public int onConferenceClosed(ContactEntry2 handle, Conference conference);
    
    public int addMember(ContactEntry2 handle, Conference conference, int type, Message message);
    
    public int createConversation(ContactEntry2 handle, Conference conference, RoomAttribute roomAttr);
    
    public int inviteParticipant(ContactEntry2 contact, Conference conference, ChatRoom conversation, ContactEntry2 participant);
    
    public int inviteByAddress(ContactEntry2 contact, Conference conference, ChatRoom conversation, String address, String filename);
    
    /**
     * index gives a position for the move. Its valid range is set by the implementation.
     */
    public int moveContact(ContactEntry2 contact, Conference conference, ContactEntry2 sourceFolder, int index);
    
    public int renameContact(ContactEntry2 contact, Conference conference, String newName);
    
    public int removeContact(ContactEntry2 contact, Message message);
    
    public int updateContact(ContactEntry2 contact, Message message, Conference conference);
    
    public int deleteContact(ContactEntry2 contact, ContactOperation operation);
    
    public int getLastError();
    
    public int blockContact(ContactEntry2 handleName, Message message);
    
    /**
     * Returns nothing, so a failure can only be seen through getLastError or getStatus.
     */
    public void notifyContact(ContactEntry2 handle, Conference conference);
    
    public void notifyContactWith(ContactEntry2 handle, Message message, Conference conference);
    
    public int getStatus();
    
    public int sendMessage(ContactEntry2 handle, Conference conference);
    
    public int sendFile(ContactEntry2 handle, Message message, Conference conference);
    
    public int readMessages(ContactEntry2 handle, Conference conference);
    
    public int listFolders(ContactEntry2 handle, Conference conference);
    
    public int loadHistory(ContactEntry2 handle, Conference conference);
    
    public int fetchEvents(ContactEntry2 handle, Conference conference);
    
    public int archiveMessages(ContactEntry2 handle, Conference conference);
    
}
