/*
 * Robolectric tests of start-up and of what reaches the running app. They check the first screen
 * and the balance, the sign-in screen when nobody is logged in, dialing, socket pushes (balance,
 * popup, log-out of all devices), recreating the activity, the idle-mode broadcast, and a
 * SocketRepository connected twice. Most tests start through startApp(). Tests that don't call it
 * leave the controller null, so the base's teardown skips its wait for the socket to leave.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.v2.africallshop.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.assistant.AssistantActivity;
import org.linphone.repository.SocketRepository;
import org.linphone.stub.StubServer;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.EsimViewModel;
import org.linphone.viewmodel.SocketViewModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    @Test
    public void startShowsTheDialerAndTheBalance() {
        LinphoneActivity activity = startApp();
        assertTrue(shownFragment(activity) instanceof DialerFragment);
        TextView balance = activity.findViewById(R.id.status_balance);
        waitUntil(() -> balance.getText().length() > 0);
        assertEquals("25.00 EUR", balance.getText().toString());
    }

    @Test
    public void withoutAccountTheSignInStarts() {
        // No log-in happens here, so the activity finishes at once and starts AssistantActivity
        // instead.
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(AssistantActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialerCallReachesTheVoipCore() {
        LinphoneActivity activity = startApp();
        ((EditText) activity.findViewById(R.id.address)).setText("00221 77 123 45 67");
        activity.findViewById(R.id.call).performClick();
        // The number typed in its spaced 00 form reaches the VoIP core as +221771234567.
        assertEquals("+221771234567", LinphoneManager.getLc().getCurrentCallAddress());
    }

    @Test
    public void purchaseBalancePushReachesTheStatusBar() {
        LinphoneActivity activity = startApp();
        TextView balance = activity.findViewById(R.id.status_balance);
        waitUntil(() -> balance.getText().length() > 0);
        EsimViewModel esim = new EsimViewModel(app);
        esim.purchase("ESIM-SN-3GB", "Senegal");
        awaitEvent(esim.purchaseSuccess);
        // The purchase's new balance is pushed to the status bar over the socket: 25.00 drops to
        // 16.50, so this eSIM costs 8.50.
        waitUntil(() -> balance.getText().toString().contains("16.5"));
    }

    @Test
    public void serverPopupShowsAsADialog() {
        startApp();
        // The stub pushes the popup to the demo account's listening socket, which startApp waited
        // for.
        StubServer.popup(DEMO_LOGIN, "Maintenance", "Le service reprend à 18 h.");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The title is read through appcompat's alertTitle id, so the popup is an appcompat alert
        // dialog.
        assertEquals("Maintenance", ((TextView) popup.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Le service reprend à 18 h.", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void logoutOfAllDevicesClearsTheStoredAccount() {
        LinphoneActivity activity = startApp();
        SocketViewModel socket = new ViewModelProvider(activity).get(SocketViewModel.class);
        // the socket connects in the background: ask again until the stub's answer logs out
        waitUntil(() -> {
            socket.emitLogoutAllDevices();
            return Utils.getStringFromPreference(app, Config.USER) == null;
        });
        // Once the stored user is cleared, the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityMadeAgainKeepsItsScreenAndLeavesOnBackFromTheDialer() {
        startApp();
        // The recreated activity must restore the dialer, and pressing back from the dialer then
        // ends the activity.
        LinphoneActivity again = controller.recreate().get();
        assertTrue(shownFragment(again) instanceof DialerFragment);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void socketConnectedAgainDeliversEachPushOnce() throws InterruptedException {
        SocketRepository socket = new SocketRepository();
        AtomicInteger popups = new AtomicInteger();
        // Only the second callback counts anything, and it counts the popups delivered.
        socket.connect(app, DEMO_LOGIN, b -> { }, p -> popups.incrementAndGet(), () -> { });
        waitUntil(() -> StubServer.listening(DEMO_LOGIN) > 0);
        // A second connect for the same login must not add a second subscription.
        socket.connect(app, DEMO_LOGIN, b -> { }, p -> popups.incrementAndGet(), () -> { });
        Thread.sleep(300);  // the second connect subscribes in the background
        StubServer.popup(DEMO_LOGIN, "Maintenance", "Le service reprend à 18 h.");
        waitUntil(() -> popups.get() > 0);
        Thread.sleep(300);  // a second subscription would deliver it again
        ShadowLooper.idleMainLooper();
        // Exactly one delivery proves that only one subscription is listening.
        assertEquals(1, popups.get());
        // The socket is closed here because the base's teardown waits only when an activity was
        // started.
        socket.disconnect(DEMO_LOGIN);
        waitUntil(() -> StubServer.listening(DEMO_LOGIN) == 0);
    }

    @Test
    public void idleModeBroadcastReachesTheManager() {
        startApp();
        // The service is created before the shadow power manager reports idle mode and the change
        // is broadcast, and the wait ends once the manager records doze mode as enabled.
        Robolectric.buildService(LinphoneService.class).create();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        waitUntil(() -> LinphoneManager.getInstance().isDozeModeEnabled());
    }
}
