/*
 * Checks that a conversation deletion is kept by the server. A sent SMS shows up under its number
 * in the loaded entries; after deleteSMS, a new ChatViewModel, which holds none of the first one's
 * state, loads an empty map.
 */
package org.linphone.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ServerTestBase;
import org.linphone.utils.SMS;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatViewModelTest extends ServerTestBase {

    @Test
    public void deletedConversationIsGone() {
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        ChatViewModel chat = new ChatViewModel(app);
        chat.sendSMS("+221771234567", "Salut Moussa");
        assertTrue(awaitEvent(chat.smsSent));
        chat.loadSMS();
        HashMap<String, List<SMS>> before = await(chat.smsEntries);
        // Entries are keyed by number, and the first SMS under it is the one just sent.
        assertEquals("Salut Moussa", before.get("+221771234567").get(0).contenu);

        chat.deleteSMS("+221771234567");
        assertTrue(awaitEvent(chat.smsDeleted));

        ChatViewModel after = new ChatViewModel(app);
        after.loadSMS();
        assertTrue(await(after.smsEntries).isEmpty());
    }
}
