/*
 * Exercises the sign-in assistant activity against StubServer: logging in, failed logins, account
 * creation, password reset by mail code, and Facebook and Google accounts. Each flow ends either
 * on the phone-verification screens or in LinphoneActivity, with the login stored as Config.USER.
 * Helpers act on whatever fragment sits in fragment_container after idling the main looper, so
 * clicks and typing reach the current screen. Every activity built by start is kept in started and
 * torn down after each test, and dialog() remembers the last alert it returned so each call waits
 * for a new one.
 */
package org.linphone.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;
import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.ServerTestBase;
import org.linphone.repository.AuthRepository.SocialProvider;
import org.linphone.stub.StubServer;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.AuthViewModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest extends ServerTestBase {

    /**
     * Every controller built by start, so stopAssistants can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<AssistantActivity>> started = new ArrayList<>();
    /**
     * The alert dialog() last returned; a later call ignores it and waits for a newer one, so two
     * calls in a row never yield the same dialog.
     */
    private AlertDialog seen;

    @Test
    public void logInReachesTheApp() {
        AssistantActivity a = start();
        logInWith(a, DEMO_LOGIN, DEMO_PASSWORD);
        assertReachesTheApp(a, DEMO_LOGIN);
    }

    @Test
    public void failedLogInsOfferTheResetSayUnknownOrAskForThePhoneWhichMustParse() {
        AssistantActivity a = start();
        logInWith(a, DEMO_LOGIN, "wrong");
        AlertDialog wrong = dialog();
        // A wrong password gives authentication_msg; its positive button leads to a dialog whose
        // view is a text field prefilled with the login.
        assertEquals(a.getString(R.string.authentication_msg), shadowOf(wrong).getMessage().toString());
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DEMO_LOGIN, ((EditText) shadowOf(dialog()).getView()).getText().toString());

        // An address the server does not know gives auth_failed instead.
        logInWith(a, "nobody@africallshop.example", "whatever");
        assertEquals(a.getString(R.string.auth_failed), shadowOf(dialog()).getMessage().toString());

        // Registering through the view model leaves an account whose phone is not yet validated,
        // so logging in with it leads to the phone-verification screen.
        AuthViewModel auth = new AuthViewModel(app);
        auth.register("Awa", "Sow", "new@africallshop.example", "secret99", "secret99");
        awaitEvent(auth.phoneValidationRequired);
        logInWith(a, "new@africallshop.example", "secret99");
        waitUntil(() -> shown(a) instanceof VerifyAccountUserPwdFragment);

        chooseCountry(a, "Senegal");
        // 77 12 is too short for Senegal: the error is set on the field and the screen does not
        // move on.
        type(a, R.id.assistant_code, "77 12");
        click(a, R.id.assistant_check);
        assertEquals(a.getString(R.string.validate_phone_ko_1), ((TextView) view(a, R.id.assistant_code)).getError());
        assertTrue(shown(a) instanceof VerifyAccountUserPwdFragment);
    }

    @Test
    public void createdAccountVerifiesItsPhoneAndReachesTheApp() {
        AssistantActivity a = start();
        click(a, R.id.create_account);
        type(a, R.id.assistant_firstname, "Awa");
        type(a, R.id.assistant_lastname, "Sow");
        type(a, R.id.assistant_username, "awa.sow@example.com");
        type(a, R.id.assistant_password, "secret99");
        type(a, R.id.assistant_password_confirm, "secret99");
        click(a, R.id.assistant_create);
        // A created account goes straight to phone verification before it can reach the app.
        waitUntil(() -> shown(a) instanceof VerifyAccountUserPwdFragment);
        // 77 123 45 67 with Senegal chosen is sent as +221771234567, the number whose issued code
        // verifyPhone reads back.
        verifyPhone(a, "77 123 45 67", "+221771234567");
        assertReachesTheApp(a, "awa.sow@example.com");
    }

    @Test
    public void passwordResetByTheMailCodeReachesTheApp() {
        AssistantActivity a = start();
        click(a, R.id.forgot_password);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(DEMO_LOGIN);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog choice = dialog();
        // The second offers where to send the code: the mail first, then the account's phone; item
        // 0 picks the mail.
        assertEquals(DEMO_LOGIN, shadowOf(choice).getItems()[0].toString());
        assertEquals("+33612345678", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(0);
        // The next dialog's positive button sends the code.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog code = dialog();
        ((EditText) shadowOf(code).getView()).setText(StubServer.lastCode(DEMO_LOGIN));
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertReachesTheApp(a, DEMO_LOGIN);
    }

    @Test
    public void facebookButtonOpensFacebooksLogIn() {
        click(start(), R.id.login_facebook);
        // Only the start of Facebook's activity is checked; no result comes back to the assistant.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookAccountIsMadeWithItsNamesVerifiedThenSignsInByItself() {
        AssistantActivity a = start();
        // Hands the activity a Facebook account directly, so no real Facebook sign-in is needed;
        // the first time it leads to phone verification.
        a.onSocialAccount(SocialProvider.FACEBOOK, "fb-4242", "moussa@example.com", "Moussa", "Kane");
        waitUntil(() -> shown(a) instanceof VerifyAccountUserPwdFragment);
        verifyPhone(a, "77 555 66 77", "+221775556677");
        assertReachesTheApp(a, "moussa@example.com");
        // The last name from the social account is kept in preferences.
        assertEquals("Kane", Utils.getStringFromPreference(app, Config.JSON_LASTNAME));

        // Clearing the stored user makes the second run prove that it stores the login again by
        // itself.
        Utils.putStringToPreference(app, Config.USER, null);
        AssistantActivity again = start();
        again.onSocialAccount(SocialProvider.FACEBOOK, "fb-4242", "moussa@example.com", "Moussa", "Kane");
        // The same Facebook id now reaches the app without any phone step.
        assertReachesTheApp(again, "moussa@example.com");
    }

    @Test
    public void googleAccountIsMadeThenAsksForThePhone() {
        AssistantActivity a = start();
        a.onSocialAccount(SocialProvider.GOOGLE, "g-77", "ibou@example.com", "Ibou", "Faye");
        waitUntil(() -> shown(a) instanceof VerifyAccountUserPwdFragment);
        // The Google account stops at phone verification and the activity stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void accountsThatExistAlreadyAreNotMadeAgain() {
        AssistantActivity a = start();
        click(a, R.id.create_account);
        // The demo login already exists, so creating it again gives error_bad_compte_exist.
        type(a, R.id.assistant_username, DEMO_LOGIN);
        type(a, R.id.assistant_password, "secret99");
        type(a, R.id.assistant_password_confirm, "secret99");
        click(a, R.id.assistant_create);
        assertEquals(a.getString(R.string.error_bad_compte_exist), shadowOf(dialog()).getMessage().toString());

        // the server answers "account exists" to the registration: one attempt, then the failure, not a loop
        a.onSocialAccount(SocialProvider.FACEBOOK, "fb-99", DEMO_LOGIN, "Awa", "Diop");
        assertEquals(a.getString(R.string.error_failure), shadowOf(dialog()).getMessage().toString());
        // No user is stored after the failure.
        assertNull(Utils.getStringFromPreference(app, Config.USER));
    }

    @Test
    public void wrongCodesAreRefused() {
        AssistantActivity a = start();
        a.onSocialAccount(SocialProvider.GOOGLE, "g-1", "g1@example.com", "G", "One");
        waitUntil(() -> shown(a) instanceof VerifyAccountUserPwdFragment);
        chooseCountry(a, "Senegal");
        type(a, R.id.assistant_code, "77 555 66 78");
        click(a, R.id.assistant_check);
        waitUntil(() -> shown(a) instanceof ValidationCodeFragment);
        // Picks whichever of two codes differs from the one issued for +221775556678, so the typed
        // code is wrong whatever the server chose.
        String wrong = "000000".equals(StubServer.lastCode("+221775556678")) ? "111111" : "000000";
        type(a, R.id.assistant_code, wrong);
        click(a, R.id.assistant_apply);
        // The wrong code gives invalid_code_phonenumber and the code screen stays shown.
        assertEquals(a.getString(R.string.invalid_code_phonenumber), shadowOf(dialog()).getMessage().toString());
        assertTrue(shown(a) instanceof ValidationCodeFragment);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    @After
    public void stopAssistants() {
        for (ActivityController<AssistantActivity> c : started) {
            // Activities already destroyed during the test are skipped; the others go through the
            // full teardown.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Runs what the teardown posted to the main looper before the next test starts.
        ShadowLooper.idleMainLooper();
    }

    private AssistantActivity start() {
        // setup() takes the activity through create, start and resume, so its first fragment is
        // shown on return.
        ActivityController<AssistantActivity> controller = Robolectric.buildActivity(AssistantActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    private static Fragment shown(AssistantActivity a) {
        // Runs pending main-looper work first, so fragment transactions and callbacks posted by
        // the last action have taken effect.
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static android.view.View view(AssistantActivity a, int id) {
        // requireView throws when the current fragment has no view, which fails the test early.
        return shown(a).requireView().findViewById(id);
    }

    private static void click(AssistantActivity a, int id) {
        view(a, id).performClick();
    }

    private static void type(AssistantActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /** The next alert dialog the activity shows. */
    private AlertDialog dialog() {
        // Polls until the newest alert differs from the last one returned and is showing.
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != seen && d.isShowing();
        });
        seen = ShadowAlertDialog.getLatestAlertDialog();
        return seen;
    }

    private void logInWith(AssistantActivity a, String login, String password) {
        // Opens the login screen only when it is not already shown, so repeated calls in one test
        // stay on it.
        if (!(shown(a) instanceof LoginUserPwdFragment)) {
            click(a, R.id.login_africall);
        }
        type(a, R.id.assistant_username, login);
        type(a, R.id.assistant_password, password);
        click(a, R.id.assistant_apply);
    }

    private void chooseCountry(AssistantActivity a, String name) {
        click(a, R.id.select_country);
        AlertDialog list = dialog();
        CharSequence[] items = shadowOf(list).getItems();
        for (int i = 0; i < items.length; i++) {
            // Country items read as the name followed by " (+" and the code; matching on that
            // whole prefix keeps "Niger" from also picking "Nigeria".
            if (items[i].toString().startsWith(name + " (+")) shadowOf(list).clickOnItem(i);
        }
        // Reads a.country directly to check that the click really selected the country.
        assertEquals(name, a.country.getCountryName());
    }

    /**
     * Chooses Senegal, sends the national number for a code, then types the code the server issued
     * for the e164 form and applies it.
     */
    private void verifyPhone(AssistantActivity a, String nationalNumber, String e164) {
        chooseCountry(a, "Senegal");
        type(a, R.id.assistant_code, nationalNumber);
        click(a, R.id.assistant_check);
        waitUntil(() -> shown(a) instanceof ValidationCodeFragment);
        type(a, R.id.assistant_code, StubServer.lastCode(e164));
        click(a, R.id.assistant_apply);
    }

    private void assertReachesTheApp(AssistantActivity a, String login) {
        // Finishing shows the assistant handed over; the started activity and the stored login
        // prove where it went and who is signed in.
        waitUntil(a::isFinishing);
        assertEquals(LinphoneActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(login, Utils.getStringFromPreference(app, Config.USER));
    }
}
