/*
 * Carries an integer error code as a checked exception whose message is readable text chosen from
 * that code. The constructor builds the text with the static describeError before storing the
 * code. ContactHandle.checkError throws one whenever its record reports a nonzero code, or 53505
 * when it has no record. Callers that need to branch should use getErrorCode, since the message is
 * fixed at construction and several texts are close to one another.
 */
package com.novell.chat;

public class NmException extends java.lang.Exception
{
    /**
     * Holds 0 only until the constructor stores the real code. ContactHandle.checkError never
     * passes 0 here, since it throws only for nonzero codes.
     */
    private int errorCode = 0;
    
    /**
     * Any int is accepted without validation; a code outside the table still yields a message, in
     * hex.
     */
    public NmException(int exceptionErrorCode)
    {
        // The message must be built inside the super call, which has to come first in a
        // constructor. That is why describeError is static and cannot use instance state such as
        // errorCode.
        super(NmException.describeError(exceptionErrorCode));
        this.setErrorCode(exceptionErrorCode);
    }
    
    // Maps an error code to a readable message; unknown codes are shown in hex
    private static String describeError(int errorCode)
    {
        String exceptionDescription = null;
        
        // Codes 53505 through 53578 are covered without a gap, then 53602 and 53603. Anything
        // else, including 53579 to 53601, takes the default branch.
        switch(errorCode)
        {
            // ContactHandle also uses this code when it has no record.
            case 53505:
                // This is also the value ContactHandle.getErrorCode returns, without throwing,
                // when there is no record.
                exceptionDescription = "Bad Parameter";
                break;
            case 53506:
                exceptionDescription = "Conference initialization error";
                break;
            case 53507:
                exceptionDescription = "Message initialization error";
                break;
            case 53508:
                exceptionDescription = "File not found";
                break;
            case 53509:
                exceptionDescription = "Invalid recipient";
                break;
            case 53510:
                exceptionDescription = "Access to the system has been denied";
                break;
            case 53511:
                exceptionDescription = "Path not found";
                break;
            case 53512:
                exceptionDescription = "Recipient status error";
                break;
            case 53513:
                exceptionDescription = "Send failure";
                break;
            case 53514:
                exceptionDescription = "Not supported";
                break;
            // The text for 53515 says access was granted despite an expired password. That differs
            // from 53570, which only reports the expiry, and from 53577, which reports failed
            // authentication. Let the code, not the text, decide the handling.
            case 53515:
                exceptionDescription = "Access granted, but password expired";
                break;
            case 53516:
                exceptionDescription = "Access not granted, invalid password";
                break;
            case 53517:
                exceptionDescription = "User not found";
                break;
            case 53518:
                exceptionDescription = "Attribute not found";
                break;
            case 53519:
                exceptionDescription = "Nested array error";
                break;
            case 53520:
                exceptionDescription = "Access to system has been disabled";
                break;
            case 53521:
                exceptionDescription = "Directory failure";
                break;
            case 53522:
                exceptionDescription = "Too many objects found on server";
                break;
            case 53523:
                exceptionDescription = "Another search is already in progress";
                break;
            case 53524:
                exceptionDescription = "Search IDs don't match";
                break;
            case 53525:
                exceptionDescription = "An operation on an unattached contact was attempted";
                break;
            case 53526:
                exceptionDescription = "The index passed in is out of range";
                break;
            case 53527:
                exceptionDescription = "A reference object is invalid (type == unknown)";
                break;
            case 53528:
                exceptionDescription = "A matching reference object was not found";
                break;
            case 53529:
                exceptionDescription = "The NM host was not found or is unknown";
                break;
            case 53530:
                exceptionDescription = "Attribute type is not valid";
                break;
            case 53531:
                exceptionDescription = "User in question hasn't inited attributes";
                break;
            case 53532:
                exceptionDescription = "Admin has locked this operation";
                break;
            case 53533:
                exceptionDescription = "The output buffer is too small!";
                break;
            case 53534:
                exceptionDescription = "Title for custom status is a duplicate";
                break;
            case 53535:
                exceptionDescription = "Tried to add a participant that already exists";
                break;
            case 53536:
                exceptionDescription = "Handle passed in is of wrong type";
                break;
            case 53537:
                exceptionDescription = "A search with the given ID was not found";
                break;
            case 53538:
                exceptionDescription = "A search was tried with an invalid query";
                break;
            case 53539:
                exceptionDescription = "The server is too busy; try again later";
                break;
            case 53540:
                exceptionDescription = "Invalid DN was passed to the server";
                break;
            case 53541:
                exceptionDescription = "Error updating an entry in the directory";
                break;
            case 53542:
                exceptionDescription = "Tried to add a folder that already exists";
                break;
            case 53543:
                exceptionDescription = "Tried to add a contact that already exists";
                break;
            case 53544:
                exceptionDescription = "Tried to add self to contact list";
                break;
            case 53545:
                exceptionDescription = "Tried to add more contacts than are allowed by policy";
                break;
            case 53546:
                exceptionDescription = "Tried to send a file that is larger than allwed by policy";
                break;
            case 53547:
                exceptionDescription = "Conference not found";
                break;
            case 53548:
                exceptionDescription = "Tried to add more folders than are allowed by policy";
                break;
            case 53549:
                exceptionDescription = "Data is too long";
                break;
            case 53550:
                exceptionDescription = "No message text";
                break;
            case 53551:
                exceptionDescription = "Credential block is not valid";
                break;
            case 53552:
                exceptionDescription = "An invalid tag was discovered";
                break;
            case 53553:
                exceptionDescription = "An attempt to change another user's password was discovered";
                break;
            case 53554:
                exceptionDescription = "An invalid multi-valued attribute was encountered";
                break;
            case 53555:
                exceptionDescription = "An attempt to lock a conference list timed out";
                break;
            case 53556:
                exceptionDescription = "An attempt to add another user to a conversation was made";
                break;
            case 53557:
                exceptionDescription = "An attempt to invite a user to a conversaton failed";
                break;
            case 53558:
                exceptionDescription = "Protocol redirection was found";
                break;
            case 53559:
                exceptionDescription = "User semapahore is missing";
                break;
            case 53560:
                exceptionDescription = "The user was not found in the user list";
                break;
            case 53561:
                exceptionDescription = "Access to a user has been blocked";
                break;
            case 53562:
                exceptionDescription = "Master archive information not configured";
                break;
            case 53563:
                exceptionDescription = "The XML buffer in the object is invalid";
                break;
            case 53564:
                exceptionDescription = "The session XML was not found";
                break;
            case 53565:
                exceptionDescription = "The directory is reporting no memory";
                break;
            case 53566:
                exceptionDescription = "No events on this session";
                break;
            case 53567:
                exceptionDescription = "The result was not found";
                break;
            case 53568:
                exceptionDescription = "The xml attribute was not found in the specified tag";
                break;
            case 53569:
                exceptionDescription = "The xml tag was not found";
                break;
            case 53570:
                exceptionDescription = "The user's password has expired";
                break;
            case 53571:
                exceptionDescription = "An invalid conference GUID was found";
                break;
            case 53572:
                exceptionDescription = "The xml tag content was not found";
                break;
            case 53573:
                exceptionDescription = "The type of this event is unknown";
                break;
            case 53574:
                exceptionDescription = "Required credentials are missing";
                break;
            case 53575:
                exceptionDescription = "The session summary is missing information required to retrieve the session";
                break;
            case 53576:
                exceptionDescription = "The archive search failed";
                break;
            case 53577:
                exceptionDescription = "Authentication failed due to a bad password or ID";
                break;
            case 53578:
                exceptionDescription = "The maximum number of evaluation connections has been reached";
                break;
            case 53602:
                exceptionDescription = "Mobile device access has been disabled for this user";
                break;
            // 53602 and 53603 sit apart from the main run. A code added to the protocol needs its
            // own case here, or its message shows only as hex.
            case 53603:
                exceptionDescription = "The contact list has been updated on another device";
                break;
                
            // Integer.toHexString gives lowercase digits with no prefix and no sign. 53579 becomes
            // "d14b", 0 becomes "0" and -1 becomes "ffffffff", so negative codes read as large
            // unsigned values.
            default:
                exceptionDescription = Integer.toHexString(errorCode);
        }
        // Never null, because every branch, including default, assigns a string.
        return exceptionDescription;
    }
    
    /**
     * Returns the code given to the constructor unless setErrorCode has changed it since.
     */
    public int getErrorCode() { return this.errorCode; }
    
    /**
     * Changes only the stored code. getMessage keeps the text built from the constructor's code,
     * so the two can disagree after this call.
     */
    public void setErrorCode(int newValue) { this.errorCode = newValue; }
}
