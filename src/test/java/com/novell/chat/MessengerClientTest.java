/*
 * Calls the protocol client directly on the app's signed-in session to check error paths: an
 * unknown contact name, a reply that comes after the client stops waiting, and how a failed invite
 * leaves a conference.
 */
package com.novell.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norberen.messenger.android.JobSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Answers of the protocol client that no job test reaches, on the app's own session. */
@RunWith(RobolectricTestRunner.class)
public class MessengerClientTest extends JobSteps {
    @Test
    public void errorPaths() throws Exception {
        signIn(host, server, "alice", "apple1");
        MessengerClient alice = host.service.getSession();
        try {
            alice.getContactByName("nobody");
            fail("unknown user found");
        } catch (NmException e) {
            // The unknown name ends in NmException with code 53517 rather than in a returned
            // contact.
            assertEquals(53517, e.getErrorCode());
        }

        server.setReplyDelay(1500);
        // A 1500 ms reply delay against a 300 ms timeout makes the client give up first; finally
        // puts back 0 and 30000, since replyTimeout is static and shared by later tests.
        ServerConnection.replyTimeout = 300;
        try {
            assertEquals(35090, alice.setUserStatus(2, null, null));
        } finally {
            server.setReplyDelay(0);
            ServerConnection.replyTimeout = 30000;
        }
    }

    /** The third invite creates the conference: the other participants go into its invite, or stay on a failure. */
    @Test
    public void inviteCreatingTheConference() throws Exception {
        signIn(host, server, "alice", "apple1");
        MessengerClient alice = host.service.getSession();
        peer("dave", "date4", "peer");
        alice.getContactByName(DAVE).getType();

        Conference group = new Conference(alice);
        assertEquals(0, group.inviteByName(BOB, null));
        assertEquals(0, group.inviteByName(CAROL, null));
        assertEquals(0, group.inviteByName(DAVE, null));
        // Three successful invites on a new Conference still leave it with no participants.
        assertEquals(0, group.getParticipantCount());

        Conference chat = alice.createSelfConversation();
        assertEquals(0, chat.inviteByName(BOB, null));
        server.setReplyDelay(1500);
        ServerConnection.replyTimeout = 300;
        try {
            assertEquals(35090, chat.inviteByName(DAVE, null));
        } finally {
            server.setReplyDelay(0);
            ServerConnection.replyTimeout = 30000;
        }
        // After one good invite and one timed-out invite, the self conversation counts 2
        // participants.
        assertEquals(2, chat.getParticipantCount());
    }
}
