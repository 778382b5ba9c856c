package org.linphone.assistant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import org.linphone.core.DialPlan;

/**
 * Sign-in: log-in, account creation, phone verification, password reset and social sign-in.
 */
public class AssistantActivity extends AppCompatActivity {
    private static AssistantActivity instance;

    public DialPlan country;

    public static AssistantActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.assistant);
        if (savedInstanceState == null) {
            display(new WelcomeFragment());
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void display(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    public void displayLoginAfricall() {
        display(new LoginUserPwdFragment());
    }

    public void displayCreateUserPwdAfricall() {
    }

    public void displayForgotPwdAfricall() {
    }

    public void displayForgotPwdAfricallFilled(String username) {
    }

    public void loginWithUsernameEmail(String login, String password) {
    }

    public void verifyUsernameEmail(String phoneNumber) {
    }

    public void confirmCode(String code) {
    }

    public void displayCountryChooser() {
    }

    public void loginWithFacebook() {
    }

    public void signInWithGoogle() {
    }
}
