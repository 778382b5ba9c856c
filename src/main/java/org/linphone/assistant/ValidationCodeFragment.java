/*
 * Shows one code field and passes its trimmed text to the assistant activity's confirmCode when
 * the apply button is pressed.
 */
package org.linphone.assistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

public class ValidationCodeFragment extends Fragment implements View.OnClickListener {
    private EditText assistantcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_confirm_code, container, false);
        assistantcode = view.findViewById(R.id.assistant_code);
        Button applyButton = view.findViewById(R.id.assistant_apply);
        // Unlike the login screen, this button is enabled from the start, so an empty code is sent
        // as an empty string.
        applyButton.setEnabled(true);
        applyButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.assistant_apply) {
            AssistantActivity activity = AssistantActivity.instance();
            // Nothing happens if no assistant activity instance exists.
            if (activity == null) return;

            activity.confirmCode(assistantcode.getText().toString().trim());
        }
    }
}
