/*
 * Builds the sign-up form and, when the create button is tapped, hands its five field values to
 * the activity-scoped AuthViewModel. The fragment does no network work itself and does not watch
 * the outcome.
 */
package org.linphone.assistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.v2.africallshop.R;

import org.linphone.viewmodel.AuthViewModel;

/** Account creation: the fields AuthViewModel.register takes; the activity follows its events. */
public class CreateAccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_create_account, container, false);
        EditText firstname = view.findViewById(R.id.assistant_firstname);
        EditText lastname = view.findViewById(R.id.assistant_lastname);
        EditText email = view.findViewById(R.id.assistant_username);
        EditText password = view.findViewById(R.id.assistant_password);
        EditText confirm = view.findViewById(R.id.assistant_password_confirm);

        view.findViewById(R.id.assistant_create).setOnClickListener(v -> {
            // Compares the raw texts before any trimming, so a trailing space counts as a
            // mismatch. On a mismatch only the confirm field is flagged and register is not
            // called.
            if (!password.getText().toString().equals(confirm.getText().toString())) {
                confirm.setError(getString(R.string.error_bad_field_confirm_password));
                return;
            }
            // Passing requireActivity() returns the same AuthViewModel instance the activity
            // holds, so events it posts reach the activity. Names and email are trimmed; both
            // passwords are sent exactly as typed.
            new ViewModelProvider(requireActivity()).get(AuthViewModel.class).register(
                    firstname.getText().toString().trim(), lastname.getText().toString().trim(),
                    email.getText().toString().trim(), password.getText().toString(),
                    confirm.getText().toString());
        });
        return view;
    }
}
