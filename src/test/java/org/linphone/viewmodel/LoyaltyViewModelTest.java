/*
 * Each test first logs in and buys an 8.50 EUR Senegal eSIM, then reads the loyalty state through
 * a new view model. Points are whole numbers: 8.50 EUR gives 8, both in the summary, which holds
 * them as text, and in the single log entry, whose reason names the eSIM.
 */
package org.linphone.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ServerTestBase;
import org.linphone.repository.LoyaltyRepository.LoyaltyLogEntry;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyViewModelTest extends ServerTestBase {

    @Before
    public void buyAnEsim() {
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        EsimViewModel esim = new EsimViewModel(app);
        esim.purchase("ESIM-SN-3GB", "Senegal");   // 8.50 EUR
        awaitEvent(esim.purchaseSuccess);
    }

    @Test
    public void purchaseEarnsOnePointPerEuro() {
        LoyaltyViewModel loyalty = new LoyaltyViewModel(app);
        loyalty.loadLoyaltyInfo();
        LoyaltyViewModel.LoyaltyInfo info = awaitEvent(loyalty.loyaltyInfo);
        assertEquals("8", info.points);
        // Only the year-month-day form of the expiration date is checked, not its value.
        assertTrue(info.expirationDate.matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void logHasThePurchase() {
        LoyaltyViewModel loyalty = new LoyaltyViewModel(app);
        loyalty.loadLoyaltyLogs();
        List<LoyaltyLogEntry> log = await(loyalty.loyaltyLogs);
        assertEquals(1, log.size());
        assertEquals(8, log.get(0).points);
        assertTrue(log.get(0).reason, log.get(0).reason.contains("eSIM"));
    }
}
