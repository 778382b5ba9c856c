/*
 * Buys a France eSIM and reads it back from the history through a second view model, which holds
 * none of the first one's state. The 25.00 starting balance minus the plan leaves 13.0, so the
 * plan cost 12.00 EUR.
 */
package org.linphone.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ServerTestBase;
import org.linphone.stub.StubServer;
import org.linphone.utils.EsimHistoryLog;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsimViewModelTest extends ServerTestBase {

    @Test
    public void historyHasThePurchaseWithItsActivationCode() {
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        EsimViewModel esim = new EsimViewModel(app);
        esim.purchase("ESIM-FR-10GB", "France");
        awaitEvent(esim.purchaseSuccess);
        assertEquals(13.0, StubServer.balance(DEMO_LOGIN), 0.001);

        EsimViewModel history = new EsimViewModel(app);
        history.loadHistory();
        List<EsimHistoryLog> logs = awaitEvent(history.esimHistory);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).isSuccess());
        assertEquals("Orange France - France 10GB", logs.get(0).numero);
        // The assertion message is the activation code itself, so a failure shows what came back.
        assertTrue(logs.get(0).getActivationCode(), logs.get(0).getActivationCode().startsWith("1$smdp.example$"));
    }
}
