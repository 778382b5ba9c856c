/*
 * Drives the top-up screen of a running app end to end through Robolectric, against the StubServer
 * account that starts at 25.00 EUR. Each test types a number, then walks the recharge-type,
 * amounts, confirm and result sheets by their fragment tags, checking both the views and the
 * server-side balance. The private helpers do the walking: chooseAirtime fills the number and
 * picks airtime and an amount, sheet waits for a tagged dialog fragment to show, and amountRow
 * finds a row by its amount text. Sheets are looked up on the screen's child fragment manager, so
 * each step waits for the previous click to have opened the next sheet.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.stub.StubServer;
import org.linphone.viewmodel.EsimViewModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TopUpsTest extends ServerTestBase {

    /**
     * Senegalese mobile number used by most tests; the confirm sheet names Orange Senegal for it,
     * and the recent-numbers chips show it as typed.
     */
    private static final String SENEGAL = "+221771234567";

    @Test
    public void airtimeTopUpDebitsTheBalanceJoinsTheRecentNumbersAndOffersAnSms() {
        LinphoneActivity activity = startApp();
        AirtimeFragment topUps = openTopUps(activity);
        chooseAirtime(topUps, SENEGAL, "10.00 EUR");
        // The confirm sheet names the operator found for the number before anything is debited.
        assertTrue(text(sheet(topUps, "airtime_confirm"), R.id.bs_message).contains("Orange Senegal"));
        sheet(topUps, "airtime_confirm").findViewById(R.id.bs_positive).performClick();

        View success = sheet(topUps, "airtime_success");
        // 10.00 EUR out of the 25.00 starting balance leaves 15.0; the success message starts with
        // the amount received in local currency, then the number.
        assertTrue(text(success, R.id.bs_message).startsWith("6232 XOF → " + SENEGAL));
        assertEquals(15.0, StubServer.balance(DEMO_LOGIN), 0.001);
        // The number just topped up becomes the first chip of the recent numbers.
        ViewGroup chips = topUps.getView().findViewById(R.id.recent_chips_container);
        assertEquals(SENEGAL, ((TextView) chips.getChildAt(0)).getText().toString());

        // The success sheet's positive button opens the chat for the same number with the airtime
        // message filled in.
        success.findViewById(R.id.bs_positive).performClick();
        ChatFragment chat = (ChatFragment) shownFragment(activity);
        assertEquals(SENEGAL, text(chat.getView(), R.id.chat_number));
        assertEquals(activity.getString(R.string.airtime_msg), text(chat.getView(), R.id.chat_message));
    }

    @Test
    public void airtimeAboveTheBalanceIsRefusedThenGreyed() {
        LinphoneActivity activity = startApp();
        AirtimeFragment topUps = openTopUps(activity);
        chooseAirtime(topUps, SENEGAL, "20.00 EUR");
        // The confirm sheet is open for 20.00 EUR, which the 25.00 balance still covers at this
        // point.
        View confirm = sheet(topUps, "airtime_confirm");
        // meanwhile the account buys an eSIM: 8.50 EUR of the 25.00 are spent
        EsimViewModel esim = new EsimViewModel(app);
        esim.purchase("ESIM-SN-3GB", "Senegal");
        awaitEvent(esim.purchaseSuccess);
        // Confirming now fails on the server: 25.00 - 8.50 = 16.50 is below the 20.00 asked, so
        // nothing is debited and the balance stays 16.5.
        confirm.findViewById(R.id.bs_positive).performClick();

        View failed = sheet(topUps, "airtime_failed");
        assertTrue(text(failed, R.id.bs_message).startsWith(activity.getString(R.string.airtime_text22)));
        assertEquals(16.5, StubServer.balance(DEMO_LOGIN), 0.001);
        failed.findViewById(R.id.bs_positive).performClick();
        // The failed sheet's positive button starts a view of the credit page; the wait lets that
        // start happen before the intent is read.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent credit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, credit.getAction());
        assertTrue(credit.getDataString().contains("/credit/page?token="));

        // the balance the socket pushed greys the amounts it no longer covers
        TextView balance = activity.findViewById(R.id.status_balance);
        waitUntil(() -> balance.getText().toString().contains("16.5"));
        // A null amount stops at the amounts sheet so its rows can be checked: 10.00 fits in 16.5
        // and stays clickable, 20.00 does not.
        chooseAirtime(topUps, SENEGAL, null);
        LinearLayout rows = sheet(topUps, "airtime_amounts").findViewById(R.id.bsa_amounts_container);
        assertTrue(amountRow(rows, "10.00 EUR").isClickable());
        assertFalse(amountRow(rows, "20.00 EUR").isClickable());
    }

    @Test
    public void dataBundleIsSentAndAnOperatorMaySubmitIt() {
        LinphoneActivity activity = startApp();
        // Opening the screen from the history with a number shows the recharge-type sheet
        // directly; its negative button picks a data bundle, the positive one airtime.
        activity.displayAirtimeHistory(SENEGAL);
        AirtimeFragment topUps = (AirtimeFragment) shownFragment(activity);
        sheet(topUps, "recharge_type").findViewById(R.id.bs_negative).performClick();
        LinearLayout rows = sheet(topUps, "databundle_amounts").findViewById(R.id.bsa_amounts_container);
        amountRow(rows, "1 GB of data").performClick();
        View confirm = sheet(topUps, "databundle_confirm");
        // The 1 GB bundle costs 3.00 EUR, so 25.00 - 3.00 leaves 22.0 after success.
        assertTrue(text(confirm, R.id.bs_message).endsWith("3.00 EUR"));
        confirm.findViewById(R.id.bs_positive).performClick();
        sheet(topUps, "databundle_success");
        assertEquals(22.0, StubServer.balance(DEMO_LOGIN), 0.001);

        // Airtel Nigeria delivers its bundles later: the bundle is only submitted
        ((EditText) topUps.getView().findViewById(R.id.phone_num)).setText("+2348021234567");
        // Asking again with the Nigerian number restarts the sheet flow from the recharge type.
        topUps.getView().findViewById(R.id.btn_airtime).performClick();
        sheet(topUps, "recharge_type").findViewById(R.id.bs_negative).performClick();
        rows = sheet(topUps, "databundle_amounts").findViewById(R.id.bsa_amounts_container);
        amountRow(rows, "3 GB of data").performClick();
        sheet(topUps, "databundle_confirm").findViewById(R.id.bs_positive).performClick();
        waitUntil(() -> latestDialogSays(activity.getString(R.string.databundlesubmitted)));
        // The submitted notice comes as a plain dialog instead of the success sheet, yet the
        // balance still drops from 22.0 to 18.0, so the 3 GB bundle cost 4.00 EUR.
        assertEquals(18.0, StubServer.balance(DEMO_LOGIN), 0.001);
    }

    @Test
    public void promotionsSheetListsTheCountriesOnPromotion() {
        AirtimeFragment topUps = openTopUps(startApp());
        View banner = topUps.getView().findViewById(R.id.promo_banner);
        // The banner shows only once the promotions have loaded, hence the wait before reading its
        // text.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("2 countries with a promotion", text(banner, R.id.promo_banner_text));
        banner.performClick();
        // The sheet lists one country per line.
        assertEquals("Senegal\nCameroon", text(sheet(topUps, "promotions"), R.id.bs_message));
    }

    @Test
    public void invalidNumbersAreRefused() {
        LinphoneActivity activity = startApp();
        AirtimeFragment topUps = openTopUps(activity);
        EditText number = topUps.getView().findViewById(R.id.phone_num);
        // A number without a leading + gets invalid_number, both under the field as it is typed
        // and in a dialog when the button is pressed.
        number.setText("0771234567");
        assertEquals(activity.getString(R.string.invalid_number), text(topUps.getView(), R.id.phone_error_text));
        topUps.getView().findViewById(R.id.btn_airtime).performClick();
        assertTrue(latestDialogSays(activity.getString(R.string.invalid_number)));

        // A number that has a + but still cannot be used gets the other message,
        // invalid_number_msg.
        number.setText("+99912345678");
        assertEquals(activity.getString(R.string.invalid_number_msg), text(topUps.getView(), R.id.phone_error_text));
        topUps.getView().findViewById(R.id.btn_airtime).performClick();
        assertTrue(latestDialogSays(activity.getString(R.string.invalid_number_msg)));
        // Neither refusal opens the recharge-type sheet.
        assertNull(topUps.getChildFragmentManager().findFragmentByTag("recharge_type"));
    }

    private AirtimeFragment openTopUps(LinphoneActivity activity) {
        // The top-ups menu entry must show an AirtimeFragment; the cast fails the test otherwise.
        return (AirtimeFragment) openMenu(activity, R.id.menu_airtime);
    }

    @Test
    public void storeReviewIsOfferedOnceFromTheThirdTopUpThenWaits() {
        LinphoneActivity activity = startApp();
        AirtimeFragment topUps = openTopUps(activity);
        int reviews = 0;
        // Four 2.00 EUR top-ups in a row, each closed with the success sheet's negative button, so
        // the chat is not opened.
        for (int i = 0; i < 4; i++) {
            chooseAirtime(topUps, SENEGAL, "2.00 EUR");
            sheet(topUps, "airtime_confirm").findViewById(R.id.bs_positive).performClick();
            sheet(topUps, "airtime_success").findViewById(R.id.bs_negative).performClick();
            // Waiting for the success sheet to be gone lets a review prompt, if any, start before
            // the started activities are drained.
            waitUntil(() -> topUps.getChildFragmentManager().findFragmentByTag("airtime_success") == null);
            // no store app here: the review flow fails and the store's page opens instead
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                // String.valueOf turns an intent without data into "null", so such an intent is
                // skipped instead of throwing.
                if (String.valueOf(started.getData()).startsWith("market://")) reviews++;
            }
        }
        assertEquals(1, reviews);
    }

    /** Types the number, asks for airtime and, when given, picks that amount. */
    private static void chooseAirtime(AirtimeFragment topUps, String number, String amount) {
        ((EditText) topUps.getView().findViewById(R.id.phone_num)).setText(number);
        // The button opens the recharge-type sheet, whose positive button picks airtime.
        topUps.getView().findViewById(R.id.btn_airtime).performClick();
        sheet(topUps, "recharge_type").findViewById(R.id.bs_positive).performClick();
        // With a null amount the amounts sheet stays open for the caller to inspect.
        if (amount != null) {
            LinearLayout rows = sheet(topUps, "airtime_amounts").findViewById(R.id.bsa_amounts_container);
            amountRow(rows, amount).performClick();
        }
    }

    /** The view of the sheet the screen shows under this tag, once it shows. */
    private static View sheet(Fragment screen, String tag) {
        // Polls until a fragment with the tag exists, has inflated its view and its dialog is
        // showing; the cast means the tag must belong to a DialogFragment.
        waitUntil(() -> {
            Fragment f = screen.getChildFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        // Returns the fragment's own view, so findViewById on it reaches the sheet's content.
        return screen.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The row of the amounts sheet whose amount starts with this text. */
    private static View amountRow(LinearLayout rows, String amount) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only LinearLayout children count as rows; other children of the container are
            // skipped.
            if (rows.getChildAt(i) instanceof LinearLayout) {
                ViewGroup row = (ViewGroup) rows.getChildAt(i);
                // The amount text is the row's last child, matched by prefix so the caller can
                // give just the start of the label.
                if (((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString().startsWith(amount)) {
                    return row;
                }
            }
        }
        // Failing here names the missing amount instead of leaving a null to click.
        throw new AssertionError("no row " + amount);
    }

    private static boolean latestDialogSays(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, a dismissed one, or one without the standard message view all give false.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text != null && message.equals(text.getText().toString());
    }

    private static String text(View root, int id) {
        // Throws when the id is not found under root, which ends the test at that point.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
