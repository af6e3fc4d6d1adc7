/*
 * Shows a non-cancelable, title-less dialog with a single message and an OK button that only
 * closes it. newInstance stores the message in the arguments, and onCreateView inflates the alert
 * layout and reads the message back.
 */
package com.beltarex.gsmlib.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarex.gsmsignalmonitoringpro.R;

// DialogFragment with a message message
public class MessageDialog extends BaseDialog {

    private static final String KEY_MESSAGE = "key_message";

    public static MessageDialog newInstance(String message) {

        MessageDialog fragment = new MessageDialog();

        Bundle arguments = new Bundle();
        // Kept in the arguments rather than a field, so the text is still there after the fragment
        // is recreated.
        arguments.putString(KEY_MESSAGE, message);
        fragment.setArguments(arguments);

        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_alert, container, false);

        bindMessage(view);
        bindOkButton(view);
        return view;
    }

    private void bindMessage(View view) {

        String message = getArguments().getString(KEY_MESSAGE);

        TextView messageView = (TextView)view.findViewById(R.id.dialog_message);
        messageView.setText(message);
    }

    private void bindOkButton(View view) {

        View okButton = view.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result goes to any target fragment, so callers get no notice of the click
                // beyond the dialog closing.
                dismissDelayed(v);
            }
        });
    }
}
