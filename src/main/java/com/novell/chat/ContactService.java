/*
 * Declares the callbacks a client implementation supplies for session events. Where a Conference
 * and a Message both appear, onMessage, onAutoReply and onConferenceInvite take the Message before
 * the Conference, while onConferenceClosedWithMessage takes the Conference first and the Message
 * last. Implementations must match these orders. onSettingsChange, searchContacts, onClosed and
 * onReset take no ContactHandle.
 */
package com.novell.chat;

/**
 * Receives the events of a MessengerClient session, most with the ContactHandle of the user they
 * concern. Most return an int result.
 */
public interface ContactService
{
    /**
     * type tells which settings changed on the server.
     */
    public int onSettingsChange(int type);
    
    public int searchContacts(ConnectionInfo connInfo);
    
    public int onStatusChange(ContactHandle handle, int status, String text);
    
    public int onConferenceClosed(ContactHandle handle, Conference conference);
    
    public int onConferenceClosedWithMessage(ContactHandle handle, Conference conference, int type, Message message);
    
    public int onChatAttributesChange(ContactHandle handle, Conference conference, RoomAttribute roomAttr);
    
    /**
     * contact and owner are separate ContactHandle parameters, with owner fourth, after the
     * ChatRoom.
     */
    public int onChatOwnerChange(ContactHandle contact, Conference conference, ChatRoom chat, ContactHandle owner);
    
    /**
     * newName comes before oldName, so swapping them in an implementation or a call silently
     * reverses the rename.
     */
    public int onChatRename(ContactHandle contact, Conference conference, ChatRoom chat, String newName, String oldName);
    
    /**
     * flags are the participant's new flags in the conference.
     */
    public int onParticipantFlagsChange(ContactHandle contact, Conference conference, ContactHandle participant, int flags);
    
    public int onSubjectChange(ContactHandle contact, Conference conference, String subject);
    
    public int onBroadcast(ContactHandle contact, Message message);
    
    public int onAutoReply(ContactHandle contact, Message message, Conference conference);
    
    public int onNotification(ContactHandle contact, ContactOperation operation);
    
    public int onClosed();
    
    public int onSystemMessage(ContactHandle handle, Message message);
    
    /**
     * Returns nothing, so a failure cannot be reported.
     */
    public void onConferenceInviteNotify(ContactHandle handle, Conference conference);
    
    /**
     * Like onConferenceInviteNotify, this returns void. It also carries the Message, which the
     * notify variant lacks.
     */
    public void onConferenceInvite(ContactHandle handle, Message message, Conference conference);
    
    public int onReset();
    
    public int onConferenceJoin(ContactHandle handle, Conference conference);
    
    public int onMessage(ContactHandle handle, Message message, Conference conference);
    
    public int onConferenceLeave(ContactHandle handle, Conference conference);
    
    public int onConferenceReject(ContactHandle handle, Conference conference);
    
    public int onTyping(ContactHandle handle, Conference conference);
    
    public int onTypingStopped(ContactHandle handle, Conference conference);
    
    public int onUndeliverable(ContactHandle handle, Conference conference);
    
}
