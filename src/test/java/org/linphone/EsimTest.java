/*
 * Robolectric tests of buying an eSIM plan through the menu's country and plan lists, checked
 * against account balances held by StubServer. A purchase is confirmed in a dialog and debited
 * only when the device reports eSIM support and the balance covers the price. Success leads to the
 * dialer, and past purchases open a detail view with a QR code. Because lists fill asynchronously,
 * rows are found by polling.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.v2.africallshop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.stub.StubServer;
import org.linphone.viewmodel.EsimViewModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EsimTest extends ServerTestBase {

    /**
     * Activity for a second account, built directly in one test. It is destroyed after each test
     * that set it.
     */
    private ActivityController<LinphoneActivity> fatou;

    @After
    public void stopFatou() {
        if (fatou != null) fatou.pause().stop().destroy();
    }

    /** The row of the list whose text view (id) starts with this text, once the list has it. */
    private static View row(RecyclerView list, int id, String text) {
        View[] found = new View[1];
        waitUntil(() -> {
            // A RecyclerView creates child views only during layout, so each poll measures and
            // lays it out at a fixed 1080 by 1920 size before scanning.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // Only children laid out on screen are scanned, and the last one whose text starts
            // with the given text wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().startsWith(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** eSIM from the menu, a country, its plan's Buy button; returns the dialog that follows. */
    private static AlertDialog buy(LinphoneActivity activity, String country, String plan) {
        openMenu(activity, R.id.menu_esim);
        View screen = shownFragment(activity).getView();
        row(screen.findViewById(R.id.esim_countries_list), R.id.country_name, country).performClick();
        row(screen.findViewById(R.id.esim_plans_list), R.id.esim_plan_name, plan).findViewById(R.id.esim_buy_btn).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void esimBoughtIsDebitedConfirmedAndLeadsToTheDialer() {
        // Enabling the shadow EuiccManager makes the device report eSIM support.
        shadowOf(app.getSystemService(EuiccManager.class)).setIsEnabled(true);
        LinphoneActivity activity = startApp();
        AlertDialog confirm = buy(activity, "Senegal", "Senegal 3 GB");
        assertEquals("Buy Senegal 3 GB - 30 days for 8.50 €?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The purchase completes asynchronously, so the test waits until a new dialog replaces the
        // confirmation.
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.esim_go_to_history), message(success));
        // The demo account starts at 25.0, and the 8.50 plan leaves 25.0 - 8.50 = 16.5.
        assertEquals(16.5, StubServer.balance(DEMO_LOGIN), 0.001);
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shownFragment(activity) instanceof DialerFragment);
    }

    @Test
    public void esimBeyondTheBalanceIsRefusedForLowCredit() {
        shadowOf(app.getSystemService(EuiccManager.class)).setIsEnabled(true);
        logIn("fatou@africallshop.example", "fatou1234");
        fatou = Robolectric.buildActivity(LinphoneActivity.class).setup();
        // The Nigeria 5 GB plan costs more than Fatou's balance, so confirming must end in the
        // low-credit toast.
        buy(fatou.get(), "Nigeria", "Nigeria 5 GB").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String lowCredit = app.getString(R.string.esim_low_credit);
        waitUntil(() -> lowCredit.equals(ShadowToast.getTextOfLatestToast()));
        // The refused purchase leaves her balance unchanged at 3.0.
        assertEquals(3.0, StubServer.balance("fatou@africallshop.example"), 0.001);
    }

    @Test
    public void deviceWithoutEsimIsWarnedAndBuysNothing() {
        LinphoneActivity activity = startApp();
        // EuiccManager is not enabled in this test, so the device reports no eSIM support. The
        // call opens the France plans directly.
        activity.displayEsimForCountry("France");
        View screen = shownFragment(activity).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.esim_warning_banner).getVisibility());
        row(screen.findViewById(R.id.esim_plans_list), R.id.esim_plan_name, "France 10 GB").findViewById(R.id.esim_buy_btn).performClick();
        // The buy button shows an incompatibility message in place of a confirmation, and the
        // balance stays at the starting 25.0.
        assertEquals(app.getString(R.string.esim_device_not_compatible), message(ShadowDialog.getLatestDialog()));
        assertEquals(25.0, StubServer.balance(DEMO_LOGIN), 0.001);
    }

    @Test
    public void olderEsimHistoryListOpensAPurchaseDetailWithItsQrCode() {
        LinphoneActivity activity = startApp();
        EsimViewModel esim = new EsimViewModel(app);
        // The purchase is made through the view model, skipping the UI; awaitEvent waits for its
        // success event.
        esim.purchase("ESIM-NG-5GB", "Nigeria");
        awaitEvent(esim.purchaseSuccess);

        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new EsimHistoryListFragment()).addToBackStack(null).commit();
        // Idling the main looper runs the pending fragment commit so the history list's views
        // exist.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.history_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The cell is built straight from the adapter, with no layout pass.
        View cell = list.getAdapter().getView(0, null, list);
        assertEquals("Airtel - Nigeria 5GB", ((TextView) cell.findViewById(R.id.sip_uri)).getText().toString());
        cell.findViewById(R.id.history_click).performClick();
        ShadowLooper.idleMainLooper();

        View detail = activity.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.qrcode)).getDrawable()).getBitmap());
        // The detail shows the purchase price, the QR bitmap and a description that begins with
        // the plan title and a blank line.
        assertEquals("11.00 EUR", ((TextView) detail.findViewById(R.id.price_call)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.description)).getText().toString().startsWith("Airtel - Nigeria 5GB\n\n"));
    }
}
