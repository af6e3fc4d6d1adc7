/*
 * Shows a non-cancelable, title-less dialog with a caller-supplied message and two buttons, and
 * reports the user's choice back to the target fragment. newInstance stores the message and an
 * analytics label in the fragment arguments. onCreateView inflates the layout, and the bind
 * methods read those arguments back when wiring the views. Either button schedules dismissal, then
 * calls onActivityResult on the target fragment with the target request code and a boolean
 * "extra_result", so a target fragment must be set before the dialog is shown.
 */
package com.beltarex.gsmlib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmsignalmonitoringpro.R;

// DialogFragment with an 'OK' and 'Cancel' button. Message is customized
public class ConfirmationDialog extends BaseDialog {

    /**
     * Selects only the analytics label sent with button clicks; the text the user sees comes from
     * the message argument.
     */
    public enum ConfirmationType {
        CLEAR_MEASUREMENTS,
        CLEAR_LOCATION_DATA
    }

    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_ANALYTICS_ACTION_STRING = "key_analytics_action_string";

    public static ConfirmationDialog newInstance(ConfirmationType type, String message) {

        // Stamps the current time as the rating suggestion time, which
        // RateAppDialog.shouldShowRateDialog compares against its 23-hour window, so opening this
        // dialog holds off the rate prompt.
        MonitoringApplication.getPreferences().setRatingSuggestionTime(System.currentTimeMillis());

        ConfirmationDialog fragment = new ConfirmationDialog();

        Bundle arguments = new Bundle();
        switch (type) {
            case CLEAR_MEASUREMENTS: {
                arguments.putString(KEY_ANALYTICS_ACTION_STRING, "ClearMeasurementsDialog");
            } break;

            case CLEAR_LOCATION_DATA: {
                arguments.putString(KEY_ANALYTICS_ACTION_STRING, "ClearLocationDataDialog");
            } break;

            default:
                break;
        }

        // The message is kept in the arguments rather than a field, so bindMessage can read it
        // again after the fragment is recreated.
        arguments.putString(KEY_MESSAGE, message);
        fragment.setArguments(arguments);

        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_confirmation, container, false);

        bindMessage(view);
        bindOkButton(view);
        bindCancelButton(view);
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

                // Dismissal is only posted, so the rest of this handler still runs while the
                // fragment and its arguments are in place.
                dismissDelayed(v);

                {
                    Intent data = new Intent();
                    data.putExtra("extra_result", true);
                    // Both buttons report RESULT_OK, so the target tells OK from Cancel only by
                    // the "extra_result" boolean, which is true here.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }

                Analytics.sendEvent("Clicks", getArguments().getString(KEY_ANALYTICS_ACTION_STRING), "OK");
            }
        });
    }

    private void bindCancelButton(View view) {

        View cancelButton = view.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissDelayed(v);

                {
                    Intent data = new Intent();
                    // False in "extra_result" is what marks Cancel, since the result code is the
                    // same RESULT_OK as for OK.
                    data.putExtra("extra_result", false);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }

                Analytics.sendEvent("Clicks", getArguments().getString(KEY_ANALYTICS_ACTION_STRING), "No");
            }
        });
    }
}
