/*
 * Robolectric tests that drive the app against the stub server. One searches the FAQ and checks
 * that the filtered, expanded answer shows, and another shows the empty screen. The rest buy
 * Senegal electricity through a chain of dialogs: electricity() shows the screen and waits for its
 * country list, choose() picks the country and then a product, and buy() confirms the details
 * dialog and returns the outcome dialog. The stub's balance for the demo account carries over from
 * one purchase to the next within a test.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.stub.StubServer;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaqElectricityTest extends ServerTestBase {

    @Test
    public void faqSearchFindsTheAnswerOnTopUps() {
        LinphoneActivity activity = startApp();
        Fragment faq = openMenu(activity, R.id.menu_faq);
        assertTrue(faq instanceof FaqFragment);

        ((EditText) faq.requireView().findViewById(R.id.faq_search)).setText("send airtime");
        ExpandableListView list = faq.requireView().findViewById(R.id.faq_list);
        ExpandableListAdapter found = list.getExpandableListAdapter();
        // These checks run straight after setText with no waiting, so the search must filter the
        // adapter at once and leave exactly one matching question.
        assertEquals(1, found.getGroupCount());
        assertEquals("How do I send airtime to someone?", found.getGroup(0));
        // The matching group is expanded by the search itself, so its answer shows without a tap.
        assertTrue(list.isGroupExpanded(0));
        assertTrue(found.getChild(0, 0).toString().startsWith("Go to Menu > Top-ups, enter the recipient's phone number"));
    }

    @Test
    public void emptyScreenShows() {
        LinphoneActivity activity = startApp();
        activity.displayEmptyFragment();
        assertTrue(shownFragment(activity) instanceof EmptyFragment);
    }

    /** The latest dialog, once it is showing and is the one wanted. */
    private static AlertDialog dialog(Predicate<ShadowAlertDialog> wanted) {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && wanted.test(shadowOf(d));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks Senegal, then the product. */
    private static void choose(ListView countries, String product) {
        // Senegal is at position 1 of the two countries, and that position is the one clicked.
        assertEquals("Senegal", countries.getAdapter().getItem(1));
        shadowOf(countries).performItemClick(1);
        AlertDialog products = dialog(d -> "Electricity : Senegal".equals(String.valueOf(d.getTitle())));
        List<CharSequence> items = Arrays.asList(shadowOf(products).getItems());
        // The label must match an item of the products dialog exactly, because indexOf finds the
        // position to click.
        shadowOf(products).clickOnItem(items.indexOf(product));
    }

    /** Picks Senegal, then the product, then buys it; the outcome dialog. */
    private static AlertDialog buy(ListView countries, String product, Runnable beforeBuying) {
        choose(countries, product);
        AlertDialog details = dialog(d -> String.valueOf(d.getMessage()).contains("Woyofal prepaid electricity credit"));
        // The hook runs while the details are shown, before the purchase request. A change made
        // here affects the purchase and not the details already loaded.
        beforeBuying.run();
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checking for null first matters because String.valueOf(null) gives the text "null".
        return dialog(d -> d.getTitle() != null && String.valueOf(d.getTitle()).startsWith("Purchase"));
    }

    /** The electricity screen, once it lists its two countries. */
    private static ListView electricity(LinphoneActivity activity) {
        // nothing in the app opens it: shown as LinphoneActivity shows its older screens
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new ElectricityFragment()).addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();
        ListView countries = activity.findViewById(R.id.electricityCountryList);
        // The country list fills in asynchronously from the server.
        waitUntil(() -> countries.getAdapter().getCount() == 2);
        return countries;
    }

    @Test
    public void electricityPurchaseIsDebitedAndConfirmedThenRefusedForLowCredit() {
        LinphoneActivity activity = startApp();
        ListView countries = electricity(activity);

        // The demo account starts at 25.00 EUR, and a 15.50 EUR product leaves 25.00 − 15.50 =
        // 9.50.
        AlertDialog done = buy(countries, "Senelec prepaid 10000 XOF - EUR 15.50", () -> { });
        assertEquals(activity.getString(R.string.electricity_transaction_title_ok), shadowOf(done).getTitle());
        assertEquals(activity.getString(R.string.electricity_transaction_ok), shadowOf(done).getMessage());
        assertEquals(9.50, StubServer.balance(DEMO_LOGIN), 0.001);
        // The outcome dialog is dismissed before the next round, so the dialog lookups that follow
        // see the new dialogs.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A second 15.50 EUR purchase with only 9.50 left is refused, and the balance stays the
        // same.
        AlertDialog refused = buy(countries, "Senelec prepaid 10000 XOF - EUR 15.50", () -> { });
        assertEquals(activity.getString(R.string.electricity_transaction_title_ko), shadowOf(refused).getTitle());
        assertEquals(activity.getString(R.string.electricity_transaction_failed_1), shadowOf(refused).getMessage());
        assertEquals(9.50, StubServer.balance(DEMO_LOGIN), 0.001);
    }

    @Test
    public void electricityRequestsTheServerRefusesAreFailuresAfterASuccess() {
        LinphoneActivity activity = startApp();
        ListView countries = electricity(activity);
        String product = "Senelec prepaid 10000 XOF - EUR 15.50";
        // A first purchase succeeds and brings the balance to 9.50, so the failures below come
        // after a success.
        buy(countries, product, () -> { }).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the account's password changed elsewhere: the server refuses the purchase, then the product's details
        AlertDialog refused = buy(countries, product, () -> Utils.putStringToPreference(app, Config.PWD, "changed"));
        assertEquals(activity.getString(R.string.electricity_transaction_title_ko), shadowOf(refused).getTitle());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Picking the product again now fails when its details load: the failure toast shows and
        // no details dialog opens.
        choose(countries, product);
        waitUntil(() -> activity.getString(R.string.error_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Neither refused request debits the account.
        assertEquals(9.50, StubServer.balance(DEMO_LOGIN), 0.001);
    }
}
