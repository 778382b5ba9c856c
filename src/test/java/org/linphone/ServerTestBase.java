package org.linphone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.internal.FacebookInitProvider;

import io.socket.client.IO;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.linphone.stub.StubServer;
import org.linphone.utils.Event;
import org.linphone.viewmodel.AuthViewModel;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests that talk to the stub server (stubs/server): starts it once per run, puts its state back to
 * its data file before each test, starts the Facebook SDK as the app's manifest does on a device, waits for the app's LiveData and logs in through the app's own AuthViewModel.
 */
public abstract class ServerTestBase {

    /** The demo account of the stub's data file: 25.00 EUR, caller id +33612345678, four calls. */
    public static final String DEMO_LOGIN = "demo@africallshop.example";
    /**
     * This is the stub data file's password for the demo account.
     */
    public static final String DEMO_PASSWORD = "demo1234";

    protected Application app;
    protected ActivityController<LinphoneActivity> controller;

    @Before
    public void startServer() throws ReflectiveOperationException {
        // Robolectric makes an Application per test; lifecycle 2.3.1 keeps the first one in its factory for good
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Nulling the static field makes the next factory use this test's Application.
        factory.set(null, null);
        // socket.io's IO keeps one connection per URL for good: a disconnect that the last test's app left running
        // in the background would close this test's socket
        Field managers = IO.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
        StubServer.start();
        // The reset runs before every test, so each test starts from a 25.00 EUR balance whatever
        // the last one spent.
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // What a device does from the merged manifest: start the Facebook SDK (MetaPixelHelper logs purchases).
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.v2.africallshop.FacebookInitProvider");
    }

    /** Logs the demo account in, then starts the app from its launcher activity. */
    protected LinphoneActivity startApp() {
        logIn(DEMO_LOGIN, DEMO_PASSWORD);
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
        // the server pushes only to the sockets that listen: wait for the app's
        waitUntil(() -> StubServer.listening(DEMO_LOGIN) > 0);
        return controller.get();
    }

    /** Chooses an item of the main screen's menu (⋮); returns the screen it shows. */
    protected static androidx.fragment.app.Fragment openMenu(LinphoneActivity activity, int item) {
        activity.findViewById(com.v2.africallshop.R.id.menu_button).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item listener is called directly, as a tap on that item would.
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shownFragment(activity);
    }

    /** The screen shown in LinphoneActivity's container. */
    protected static androidx.fragment.app.Fragment shownFragment(LinphoneActivity activity) {
        // Idling runs pending fragment transactions before the container is read.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(com.v2.africallshop.R.id.fragmentContainer);
    }

    @After
    public void stopApp() {
        // The controller is null when a test never called startApp. The isDestroyed check avoids
        // destroying the activity twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
            // its socket leaves in the background: the next test's must be the only one listening
            waitUntil(() -> StubServer.listening(DEMO_LOGIN) == 0);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time. A condition that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("nothing came in time");
            ShadowLooper.idleMainLooper();
            try {
                // Sleeping gives background threads, such as socket and HTTP work, time between
                // idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The LiveData's value, once it has one. */
    public static <T> T await(LiveData<T> data) {
        // A null value counts as no value, so a LiveData set to null fails after 20 s.
        waitUntil(() -> data.getValue() != null);
        return data.getValue();
    }

    /** The content of the event the LiveData gets. */
    public static <T> T awaitEvent(LiveData<Event<T>> data) {
        return await(data).peek();
    }

    /** Logs in with AuthViewModel.login, as the log-in screen does. */
    protected void logIn(String login, String password) {
        AuthViewModel auth = new AuthViewModel(app);
        auth.login(login, password);
        // A null isLoading counts as done. loggedIn must then have a value, or the log-in failed.
        waitUntil(() -> !Boolean.TRUE.equals(auth.isLoading.getValue()));
        assertNotNull("log-in of " + login + " failed", auth.loggedIn.getValue());
    }
}
