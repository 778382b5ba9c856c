/*
 * Builds the assistant's entry screen: account creation, password login, Facebook and Google
 * sign-in, and password recovery. All five views share one click listener. That listener looks up
 * the assistant activity singleton and passes each view id to the matching activity method.
 */
package org.linphone.assistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_welcome, container, false);

        Button register = view.findViewById(R.id.create_account);
        register.setOnClickListener(this);

        Button login_africall = view.findViewById(R.id.login_africall);
        login_africall.setOnClickListener(this);

        // These three views are wired without a typed local, because only their click listener is
        // needed.
        view.findViewById(R.id.login_facebook).setOnClickListener(this);
        view.findViewById(R.id.login_google).setOnClickListener(this);
        view.findViewById(R.id.forgot_password).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        AssistantActivity activity = AssistantActivity.instance();
        // If no assistant activity exists, the click is dropped silently.
        if (activity == null) return;

        int id = v.getId();

        // Each branch returns after its call, so only one action runs per click; an id that
        // matches no branch does nothing.
        if (id == R.id.login_facebook) {
            // Connexion avec Facebook
            activity.loginWithFacebook();
            return;
        }

        if (id == R.id.create_account) {
            activity.displayCreateUserPwdAfricall();
            return;
        }

        if (id == R.id.login_google) {
            // Connexion avec Google
            activity.signInWithGoogle();
            return;
        }


        if (id == R.id.login_africall) {
            activity.displayLoginAfricall();
            return;
        }

        if (id == R.id.forgot_password) {
            activity.displayForgotPwdAfricall();
        }
    }
}
