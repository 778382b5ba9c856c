/*
 * Builds the username-or-email and password login screen and sends what the user types to the
 * singleton assistant activity. One text watcher on both fields keeps the apply button enabled
 * only while both fields hold text. The keyboard's done action reuses that button, so every
 * submission passes through onClick. A toggle button switches the password field between hidden
 * and visible input.
 */
package org.linphone.assistant;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import org.linphone.utils.SimpleTextWatcher;

/***
 * OVERVIEW   : Fragment de login par email/password AfriCall.
 *              Contient : champ email/username, champ mot de passe (avec toggle visibilité),
 *              bouton "Se connecter", lien "Mot de passe oublié ?".
 * INPUT      : aucun
 * OUTPUT     : appelle activity.loginWithUsernameEmail(username, password) sur clic "Se connecter".
 ***/
public class LoginUserPwdFragment extends Fragment implements View.OnClickListener {
    private Button applyButton;
    private EditText login, password;
    /**
     * Starts false to match the hidden-password input type; each toggle click flips it before
     * choosing the new input type and icon.
     */
    private boolean passwordVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_login_userpwd, container, false);

        login = view.findViewById(R.id.assistant_username);
        password = view.findViewById(R.id.assistant_password);

        applyButton = view.findViewById(R.id.assistant_apply);
        // Stays disabled until the watcher sees text in both fields, so an empty form cannot be
        // submitted.
        applyButton.setEnabled(false);
        applyButton.setOnClickListener(this);

        // Lien "Mot de passe oublié ?"
        TextView forgotPassword = view.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);

        SimpleTextWatcher loginWatcher =
                new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Reads both fields instead of the changed text s, because one watcher
                        // serves both; e.g. login "a" with an empty password keeps the button
                        // disabled.
                        boolean hasText = !login.getText().toString().isEmpty()
                                && !password.getText().toString().isEmpty();
                        applyButton.setEnabled(hasText);
                    }
                };
        login.addTextChangedListener(loginWatcher);
        password.addTextChangedListener(loginWatcher);

        // Clic "Entrée" sur le clavier = bouton Se connecter
        password.setOnEditorActionListener(
                (textView, actionId, keyEvent) -> {
                    // Only the done action with an enabled button submits; returning false leaves
                    // every other action to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE && applyButton.isEnabled()) {
                        applyButton.performClick();
                        return true;
                    }
                    return false;
                });

        // Toggle afficher/cacher mot de passe
        ImageButton toggleButton = view.findViewById(R.id.toggle_password);
        toggleButton.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            if (passwordVisible) {
                password.setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                toggleButton.setImageResource(R.drawable.ic_visibility);
            } else {
                password.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                toggleButton.setImageResource(R.drawable.ic_visibility_off);
            }
            // Done is set again after the input type changes, and the cursor moves to the end of
            // the text so typing continues after the last character.
            password.setImeOptions(EditorInfo.IME_ACTION_DONE);
            password.setSelection(password.length());
        });

        LinearLayout usernameLayout = view.findViewById(R.id.username_layout);
        LinearLayout passwordLayout = view.findViewById(R.id.password_layout);

        // When this flag is true, the two layouts keep whatever visibility the inflated layout
        // gives them.
        boolean usePhoneNumberValidation = getResources().getBoolean(R.bool.use_phone_number_validation);
        if (!usePhoneNumberValidation) {
            usernameLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        AssistantActivity activity = AssistantActivity.instance();
        // Clicks are ignored when there is no live assistant activity.
        if (activity == null) return;

        int id = v.getId();

        // The login is trimmed but the password is sent as typed, so any spaces in it are kept.
        if (id == R.id.assistant_apply) {
            // Appui sur "Se connecter" → login AfriCall par email + password
            activity.loginWithUsernameEmail(
                    login.getText().toString().trim(),
                    password.getText().toString());
        }

        if (id == R.id.forgot_password) {
            // Appui sur "Mot de passe oublié ?"
            activity.displayForgotPwdAfricall();
        }
    }
}
