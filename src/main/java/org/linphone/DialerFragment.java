/*
 * Shows a number field, filled from the ADDRESS argument when arguments are given, and passes the
 * trimmed number to LinphoneManager for a call when the button is pressed. On resume it marks the
 * dialer in LinphoneActivity's menu and shows the tab bar.
 */
package org.linphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

/**
 * Home screen: a number and the button that calls it.
 */
public class DialerFragment extends Fragment {
    static final String ADDRESS = "SipUri";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialer, container, false);
        EditText address = view.findViewById(R.id.address);
        if (getArguments() != null) {
            address.setText(getArguments().getString(ADDRESS));
        }
        view.findViewById(R.id.call).setOnClickListener(v -> {
            String number = address.getText().toString().trim();
            // An empty or all-space field places no call.
            if (!number.isEmpty()) {
                // Needs LinphoneManager.createAndStart to have run; the number is cleaned there by
                // formatAddress.
                LinphoneManager.getInstance().newOutgoingCall(number);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.DIALER);
            LinphoneActivity.instance().hideTabBar(false);
        }
    }
}
