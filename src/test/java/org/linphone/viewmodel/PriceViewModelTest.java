/*
 * Reads call prices from the server for the logged-in demo account. A usable mobile number returns
 * a JSON text with the per-minute price, the flag file name, the minutes the balance buys and the
 * pass flag; a number too short to use raises priceNumberError instead.
 */
package org.linphone.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ServerTestBase;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceViewModelTest extends ServerTestBase {

    /**
     * A new view model for each test, made after logging in.
     */
    private PriceViewModel price;

    @Before
    public void logInDemo() {
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        price = new PriceViewModel(app);
    }

    @Test
    public void callPriceOfAMobileNumber() throws Exception {
        price.getCallPrice("+221771234567", "en");
        JSONObject json = new JSONObject(await(price.callPriceData));
        assertEquals("0.22 EUR", json.getString("price"));
        assertEquals("sn.png", json.getString("filename"));
        // 25.00 / 0.22 = 113.6, cut down to whole minutes, gives 113.
        assertEquals("113", json.getString("remaining_time"));   // 25.00 EUR at 0.22 a minute
        assertEquals(1, json.getInt("pass_enabled"));
    }

    @Test
    public void callPriceOfNoNumberIsANumberError() {
        price.getCallPrice("12", "en");
        assertTrue(awaitEvent(price.priceNumberError));
    }
}
