/*
 * Shows the SMS exchanged with one number, read from LinphoneActivity's logs, and sends new ones
 * through the ChatViewModel shared by the activity. The view is built from the NUMBER and TEXT
 * arguments. A successful send clears the field and asks the view model to load the SMS again, and
 * each new smsEntries value redraws the list from the activity's logs. Sent, refused and failed
 * sends arrive as one-shot events, so each is acted on once even when the view is created again.
 */
package org.linphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.v2.africallshop.R;

import org.linphone.utils.SMS;
import org.linphone.viewmodel.ChatViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS sent to one number, and a field to send another.
 */
public class ChatFragment extends Fragment {
    /**
     * Argument keys read through requireArguments, which throws when no arguments were given; a
     * missing TEXT leaves the message field empty.
     */
    static final String NUMBER = "number";
    static final String TEXT = "text";

    private String number;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat, container, false);
        number = requireArguments().getString(NUMBER);
        ((TextView) view.findViewById(R.id.chat_number)).setText(number);
        EditText message = view.findViewById(R.id.chat_message);
        message.setText(requireArguments().getString(TEXT));
        // Backs the message list; showMessages empties and refills it.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(adapter);
        showMessages();

        // Taken from the activity's ViewModelProvider, so every fragment of this activity gets the
        // same ChatViewModel and its sends outlive this view.
        ChatViewModel viewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        view.findViewById(R.id.chat_send).setOnClickListener(v -> {
            // Trimmed, so a message of spaces only sends nothing.
            String text = message.getText().toString().trim();
            if (!text.isEmpty()) {
                viewModel.sendSMS(number, text);
            }
        });
        viewModel.smsSent.observe(getViewLifecycleOwner(), event -> {
            // consume gives null once the event was handled, so a value delivered again after the
            // view is recreated does not clear the field or reload twice.
            if (event.consume() != null) {
                message.setText("");
                viewModel.loadSMS();
            }
        });
        viewModel.smsKO.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() != null) Toast.makeText(getActivity(), R.string.sms_ko, Toast.LENGTH_LONG).show();
        });
        viewModel.smsFailed.observe(getViewLifecycleOwner(), event -> {
            if (event.consume() != null) Toast.makeText(getActivity(), R.string.error_failure, Toast.LENGTH_LONG).show();
        });
        // LinphoneActivity keeps the logs: they are read again after each loading
        viewModel.smsEntries.observe(getViewLifecycleOwner(), logs -> showMessages());
        return view;
    }

    /**
     * Rebuilt from scratch on each call, one row per SMS as the date, a line break, then the text;
     * without a running LinphoneActivity the list stays empty.
     */
    private void showMessages() {
        adapter.clear();
        if (LinphoneActivity.isInstanciated()) {
            List<SMS> logs = LinphoneActivity.instance().getSMSlogs(number);
            for (SMS sms : logs) {
                adapter.add(sms.date + "\n" + sms.contenu);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.CHAT);
            LinphoneActivity.instance().hideTabBar(false);
        }
    }
}
