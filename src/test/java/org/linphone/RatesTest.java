/*
 * Robolectric tests of the Rates screen reached from the main menu, run against the stub server.
 * openRates() types a search, requires exactly one matching country and taps it. It then returns
 * the view of the "price_detail" dialog fragment, whose rates load asynchronously. The tests cover
 * a country with rates and a credit button, a country without rates, and a search that matches
 * nothing.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.v2.africallshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.utils.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RatesTest extends ServerTestBase {

    /** Opens Rates, searches the country and taps it; returns the detail sheet's view. */
    private static View openRates(LinphoneActivity activity, String search) {
        openMenu(activity, R.id.menu_rates);
        View screen = shownFragment(activity).getView();
        ((SearchView) screen.findViewById(R.id.priceSearchField)).setQuery(search, false);
        ListView list = screen.findViewById(R.id.priceSearchFieldLV);
        assertEquals(1, list.getAdapter().getCount());
        // The click passes no view, position 0 and id 0, which is enough to reach the item
        // listener.
        list.performItemClick(null, 0, 0);
        // Idling the main looper lets the dialog fragment attach before it is looked up by its
        // tag.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("price_detail")).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void countryRatesShowInTheDetailSheetWhoseButtonOpensTheCreditPage() {
        LinphoneActivity activity = startApp();
        View sheet = openRates(activity, "seneg");
        // The rates arrive from the server after the sheet shows, so the test waits for the rates
        // block to appear.
        waitUntil(() -> sheet.findViewById(R.id.price_detail_rates).getVisibility() == View.VISIBLE);
        assertEquals("SENEGAL", text(sheet, R.id.tablePriceTitle));
        assertEquals("0.18 EUR/min", text(sheet, R.id.tablePriceLandlineCall));
        assertEquals("0.22 EUR/min", text(sheet, R.id.tablePriceMobileCall));
        assertEquals("0.09 EUR/SMS", text(sheet, R.id.tablePriceSMS));
        assertEquals("4.99 EUR", text(sheet, R.id.tablePriceCallPass));
        assertEquals("Available", text(sheet, R.id.tablePriceAirtime));

        sheet.findViewById(R.id.price_detail_add_credit).performClick();
        // The browser page may be started asynchronously, so the test waits until some activity
        // has been started.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's URL carries a token as a query parameter.
        assertTrue(page.getDataString(), page.getDataString().startsWith(Config.SERVER + "/credit/page?token="));
    }

    @Test
    public void countryWithoutRatesShowsTheUnknownCountryMessage() {
        View sheet = openRates(startApp(), "germ");
        TextView message = sheet.findViewById(R.id.price_detail_message);
        // When a country has no rates, the message shows and the rates block stays hidden.
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.price_unknown_country), message.getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.price_detail_rates).getVisibility());
    }

    @Test
    public void searchWithoutResultSaysSo() {
        LinphoneActivity activity = startApp();
        openMenu(activity, R.id.menu_rates);
        View screen = shownFragment(activity).getView();
        ((SearchView) screen.findViewById(R.id.priceSearchField)).setQuery("atlantis", false);
        assertEquals(0, ((ListView) screen.findViewById(R.id.priceSearchFieldLV)).getAdapter().getCount());
        // An empty result shows the no_result view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_result).getVisibility());
    }
}
