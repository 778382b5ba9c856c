package org.linphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.v2.africallshop.R;

/**
 * A bottom sheet with a title, a message and up to two buttons; a button sends its fragment result, then closes.
 */
abstract class ActionBottomSheet extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheet_action, container, false);
    }

    void setTexts(View root, String title, String message) {
        ((TextView) root.findViewById(R.id.bs_title)).setText(title);
        ((TextView) root.findViewById(R.id.bs_message)).setText(message);
    }

    /** Shows the button with this label (hidden when null); a click sends result under requestKey (none when null). */
    void setButton(View root, int buttonId, String label, String requestKey, Bundle result) {
        Button button = root.findViewById(buttonId);
        if (label == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(label);
        button.setOnClickListener(v -> {
            if (requestKey != null) {
                getParentFragmentManager().setFragmentResult(requestKey, result);
            }
            dismiss();
        });
    }
}
