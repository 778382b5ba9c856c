package org.linphone.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ServerTestBase;
import org.linphone.stub.StubServer;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts logged in as the demo account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountViewModelTest extends ServerTestBase {

    private AccountViewModel account;

    @Before
    public void logInDemo() {
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        account = new AccountViewModel(app);
    }

    @Test
    public void deletedAccountNoLongerLogsIn() {
        account.deleteAccount();
        assertTrue(awaitEvent(account.accountDeleted));

        AuthViewModel auth = new AuthViewModel(app);
        auth.login(DEMO_LOGIN, DEMO_PASSWORD);
        // /account/delete removes the account, so /login finds none and answers not_exist.
        assertEquals(AuthViewModel.LoginErrorType.NOT_EXIST, awaitEvent(auth.loginError));
    }

    @Test
    public void erasedDataLeavesNoCallHistory() {
        HistoryViewModel before = new HistoryViewModel(app);
        before.loadCallHistory();
        // The demo account starts with four calls in its history.
        assertEquals(4, await(before.callHistory).size());

        account.eraseData();
        assertTrue(awaitEvent(account.dataErased));

        // A fresh view model reloads from the server, so the emptiness is not cached state.
        HistoryViewModel after = new HistoryViewModel(app);
        after.loadCallHistory();
        assertTrue(await(after.callHistory).isEmpty());
    }

    @Test
    public void callerIdIsReadThenChangedWithTheCodeSentToTheNumber() {
        account.getCallerId();
        assertEquals("+33612345678", awaitEvent(account.callerIdLoaded));

        account.updateCallerId("+221771112233");
        // "OK" only means a code was sent to the new number. The caller id changes once that code
        // is confirmed.
        assertEquals("OK", awaitEvent(account.callerIdUpdated));
        String code = StubServer.lastCode("+221771112233");
        assertNotNull(code);
        account.confirmCallerId("+221771112233", code);
        assertEquals("+221771112233", awaitEvent(account.callerIdConfirmed));
        assertEquals("+221771112233", Utils.getStringFromPreference(app, Config.CALLER_ID));

        // A new view model reads the caller id from the server, proving the change was kept there.
        AccountViewModel again = new AccountViewModel(app);
        again.getCallerId();
        assertEquals("+221771112233", awaitEvent(again.callerIdLoaded));
    }

    @Test
    public void callerIdOfAnotherAccountIsRefused() {
        account.updateCallerId("+221770000001");
        // The stub answers KO_NUM_EXI when another account already owns the number.
        assertEquals("KO_NUM_EXI", awaitEvent(account.callerIdUpdated));
    }

    @Test
    public void currencyChangeConvertsTheBalance() {
        account.changeCurrency(DEMO_LOGIN, "USD");
        assertTrue(awaitEvent(account.currencyChanged));
        assertEquals("USD", Utils.getStringFromPreference(app, Config.DEVISE));

        account.getBalance();
        // The server converts the balance on a currency change rather than only relabelling it.
        assertEquals("27.00 USD", awaitEvent(account.balanceReady));
    }
}
