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
            assertEquals(53517, e.getErrorCode());
        }

        server.setReplyDelay(1500);
        ServerConnection.replyTimeout = 300;
        try {
            assertEquals(35090, alice.setUserStatus(2, null, null));
        } finally {
            server.setReplyDelay(0);
            ServerConnection.replyTimeout = 30000;
        }
    }
}
