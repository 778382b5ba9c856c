package org.linphone;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
        assertEquals(1, found.getGroupCount());
        assertEquals("How do I send airtime to someone?", found.getGroup(0));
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

    /** Picks Senegal, then the product, then buys it; the outcome dialog. */
    private static AlertDialog buy(ListView countries, String product) {
        assertEquals("Senegal", countries.getAdapter().getItem(1));
        shadowOf(countries).performItemClick(1);
        AlertDialog products = dialog(d -> "Electricity : Senegal".equals(String.valueOf(d.getTitle())));
        List<CharSequence> items = Arrays.asList(shadowOf(products).getItems());
        shadowOf(products).clickOnItem(items.indexOf(product));
        AlertDialog details = dialog(d -> String.valueOf(d.getMessage()).contains("Woyofal prepaid electricity credit"));
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog(d -> d.getTitle() != null && String.valueOf(d.getTitle()).startsWith("Purchase"));
    }

    @Test
    public void electricityPurchaseIsDebitedAndConfirmedThenRefusedForLowCredit() {
        LinphoneActivity activity = startApp();
        // nothing in the app opens it: shown as LinphoneActivity shows its older screens
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new ElectricityFragment()).addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();
        ListView countries = activity.findViewById(R.id.electricityCountryList);
        waitUntil(() -> countries.getAdapter().getCount() == 2);

        AlertDialog done = buy(countries, "Senelec prepaid 10000 XOF - EUR 15.50");
        assertEquals(activity.getString(R.string.electricity_transaction_title_ok), shadowOf(done).getTitle());
        assertEquals(activity.getString(R.string.electricity_transaction_ok), shadowOf(done).getMessage());
        assertEquals(9.50, StubServer.balance(DEMO_LOGIN), 0.001);
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog refused = buy(countries, "Senelec prepaid 10000 XOF - EUR 15.50");
        assertEquals(activity.getString(R.string.electricity_transaction_title_ko), shadowOf(refused).getTitle());
        assertEquals(activity.getString(R.string.electricity_transaction_failed_1), shadowOf(refused).getMessage());
        assertEquals(9.50, StubServer.balance(DEMO_LOGIN), 0.001);
    }
}
