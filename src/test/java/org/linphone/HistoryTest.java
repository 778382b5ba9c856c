/*
 * Robolectric tests of the History screen and its calls, airtime and eSIM tabs, of the detail
 * sheet a row opens, and of the chat reached from it, all against the stub server. Calls come from
 * the stub's data file. Top-ups, eSIMs and SMS are first bought or sent through view models built
 * outside the activity, so they are already on the server when History loads. The helpers click()
 * and openDetail() wait for the load and for the fragment transaction before anything is read.
 * row() builds a fresh row view from the list's adapter at each call.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.v2.africallshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.stub.StubServer;
import org.linphone.utils.Config;
import org.linphone.utils.SMS;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.AirtimeViewModel;
import org.linphone.viewmodel.ChatViewModel;
import org.linphone.viewmodel.EsimViewModel;
import org.linphone.viewmodel.HistoryViewModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ServerTestBase {

    /** Clicks a tab (the bar's History, or one of the screen's tabs) and waits for its history. */
    private static void click(LinphoneActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        // This call idles the main looper so that the tab's fragment transaction completes.
        shownFragment(activity);
        HistoryViewModel history = new ViewModelProvider(activity).get(HistoryViewModel.class);
        waitUntil(() -> !Boolean.TRUE.equals(history.isLoading.getValue()));
    }

    private static ListView list(LinphoneActivity activity) {
        return activity.findViewById(R.id.history_list);
    }

    private static View row(LinphoneActivity activity, int position) {
        // Passing a null convertView builds a new, unattached row view at each call, so repeated
        // calls never reuse an earlier row.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View openDetail(LinphoneActivity activity, int position) {
        row(activity, position).findViewById(R.id.history_click).performClick();
        shownFragment(activity);
        // The detail is found by its tag rather than through the fragment container.
        return activity.getSupportFragmentManager().findFragmentByTag("history_detail").requireView();
    }

    @Test
    public void callsTabGroupsTheCallsAndARowOpensItsDetail() {
        LinphoneActivity activity = startApp();
        click(activity, R.id.history);
        // The four calls of the data file make three rows, because the two calls to Moussa are
        // grouped as "(×2)": 2 + 1 + 1 = 4.
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("Calls (3)", text(activity.getWindow().getDecorView(), R.id.tab_calls_text));
        assertEquals("Moussa (×2)", text(row(activity, 0), R.id.sip_uri));
        assertEquals("1 min 35 s · Côte d’Ivoire", text(row(activity, 1), R.id.row_subtitle));

        View single = openDetail(activity, 1);
        assertEquals("Outgoing", text(single, R.id.bsh_status_badge));
        assertEquals("0.40 EUR", text(single, R.id.bsh_price));
        assertEquals("1 min 35 s", text(single, R.id.bsh_duration));

        View group = openDetail(activity, 0);
        // A grouped row's detail lists each of its two calls.
        assertEquals("2 appels · Senegal", text(group, R.id.bsh_group_title));
        assertEquals(2, ((ListView) group.findViewById(R.id.bsh_group_list)).getAdapter().getCount());
        // The call button both opens the dialer with the number and places the call, both in the
        // +221 form.
        group.findViewById(R.id.bsh_btn_call).performClick();
        assertTrue(shownFragment(activity) instanceof DialerFragment);
        assertEquals("+221771234567", text(activity.getWindow().getDecorView(), R.id.address));
        assertEquals("+221771234567", LinphoneManager.getLc().getCurrentCallAddress());
    }

    @Test
    public void detailOpensTheTopUpAndTheEsimOfItsNumberWhenItsCountrySellsThem() {
        LinphoneActivity activity = startApp();
        click(activity, R.id.history);
        View ivoryCoast = openDetail(activity, 1);
        // This view model is scoped to the detail fragment. Awaiting its eSIM country list makes
        // sure the eSIM button's visibility has been decided before it is checked.
        EsimViewModel countries = new ViewModelProvider(
                activity.getSupportFragmentManager().findFragmentByTag("history_detail")).get(EsimViewModel.class);
        await(countries.esimCountries);
        shownFragment(activity);
        // Côte d’Ivoire gets no eSIM button, but its airtime button opens the top-up screen with
        // the number already filled in.
        assertEquals(View.GONE, ivoryCoast.findViewById(R.id.bsh_btn_esim).getVisibility());
        ivoryCoast.findViewById(R.id.bsh_btn_airtime).performClick();
        assertTrue(shownFragment(activity) instanceof AirtimeFragment);
        assertEquals("+2250701020304", ((EditText) activity.findViewById(R.id.phone_num)).getText().toString());

        click(activity, R.id.history);
        View senegal = openDetail(activity, 0);
        // The new detail loads its country list again, so the wait is for the button to become
        // visible.
        waitUntil(() -> senegal.findViewById(R.id.bsh_btn_esim).getVisibility() == View.VISIBLE);
        senegal.findViewById(R.id.bsh_btn_esim).performClick();
        EsimFragment esim = (EsimFragment) shownFragment(activity);
        assertEquals("Senegal", esim.requireArguments().getString("country"));
    }

    @Test
    public void airtimeTabShowsATopUp() {
        LinphoneActivity activity = startApp();
        // The top-up is bought through a view model made outside the activity, and the test waits
        // for its confirmation before History opens.
        AirtimeViewModel airtime = new AirtimeViewModel(app);
        airtime.confirmAirtime("+221771234567", "5.00", "EUR");
        assertTrue(awaitEvent(airtime.airtimeConfirmed));

        click(activity, R.id.history);
        click(activity, R.id.tab_airtime);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("5.00 EUR · Senegal", text(row(activity, 0), R.id.row_subtitle));
        View detail = openDetail(activity, 0);
        assertEquals("Delivered", text(detail, R.id.bsh_status_badge));
        // The delivery line ends with the local currency and the operator.
        assertTrue(text(detail, R.id.bsh_delivery).endsWith("XOF Orange Senegal"));
    }

    @Test
    public void esimTabShowsThePurchaseAndItsInstallCode() throws Exception {
        LinphoneActivity activity = startApp();
        EsimViewModel esim = new EsimViewModel(app);
        esim.purchase("ESIM-SN-3GB", "Senegal");
        awaitEvent(esim.purchaseSuccess);

        click(activity, R.id.history);
        click(activity, R.id.tab_esim);
        assertEquals(1, list(activity).getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals("Senegal 3GB", text(row, R.id.esim_product_name));
        row.findViewById(R.id.esim_install_btn).performClick();

        // The install button opens an alert dialog, and its neutral button copies the install code
        // to the clipboard.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(code, code.startsWith("1$smdp.example$"));

        // The dialog's view is an ImageView holding a QR bitmap. Decoding it with ZXing checks
        // that it encodes the same code as the one copied.
        Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap();
        // RGBLuminanceSource reads one ARGB int per pixel, so the array holds width × height
        // entries.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void smsSentFromAHistoryConversationIsBilledAndListed() {
        // Logging in first lets ChatViewModel send a message before the app starts.
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        ChatViewModel earlier = new ChatViewModel(app);
        earlier.sendSMS("+221771234567", "Bonjour");
        awaitEvent(earlier.smsSent);

        LinphoneActivity activity = startApp();
        // The log is looked up by the number in its spaced 00221 form, the same number as
        // +221771234567. The wait ends once the earlier message is listed.
        waitUntil(() -> activity.getSMSlogs("00221 77 123 45 67").size() == 1);
        click(activity, R.id.history);
        openDetail(activity, 0).findViewById(R.id.bsh_btn_chat).performClick();
        assertTrue(shownFragment(activity) instanceof ChatFragment);
        assertEquals("+221771234567", ((TextView) activity.findViewById(R.id.chat_number)).getText().toString());
        ListView messages = activity.findViewById(R.id.chat_messages);
        assertEquals(1, messages.getAdapter().getCount());

        EditText field = activity.findViewById(R.id.chat_message);
        field.setText("Ça va ?");
        activity.findViewById(R.id.chat_send).performClick();
        waitUntil(() -> messages.getAdapter().getCount() == 2);
        // Each item's text ends with a newline followed by the message body.
        assertTrue(messages.getAdapter().getItem(1).toString().endsWith("\nÇa va ?"));
        assertEquals("", field.getText().toString());
        // 25.00 − 24.82 = 0.18 is billed for the two messages sent.
        assertEquals(24.82, StubServer.balance(DEMO_LOGIN), 0.001);
    }

    @Test
    public void refusedAndFailedSendsShowAMessage() {
        LinphoneActivity activity = startApp();
        SMS sms = new SMS("+12025550123");
        sms.contenu = "Hello";
        // The SMS content is put into the message field when the chat opens.
        activity.displayChatAfricall(sms, new ArrayList<>());
        shownFragment(activity);
        EditText field = activity.findViewById(R.id.chat_message);
        assertEquals("Hello", field.getText().toString());

        activity.findViewById(R.id.chat_send).performClick();
        // The first send to this number comes back with the sms_ko message.
        waitUntil(() -> app.getString(R.string.sms_ko).equals(ShadowToast.getTextOfLatestToast()));

        // A wrong stored password makes the server refuse the request, which shows the generic
        // failure message instead.
        Utils.putStringToPreference(app, Config.PWD, "wrong");
        activity.findViewById(R.id.chat_send).performClick();
        waitUntil(() -> app.getString(R.string.error_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed send debits the account.
        assertEquals(25.00, StubServer.balance(DEMO_LOGIN), 0.001);
    }
}
