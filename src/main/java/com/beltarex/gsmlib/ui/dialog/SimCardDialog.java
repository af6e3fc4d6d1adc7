/*
 * Asks the user to pick between two SIM cards and returns the choice to the target fragment.
 * onCreateView builds one vector SIM icon with the activity theme and hands it to bindSimButtons.
 * bindSimButtons puts the icon above the text of both buttons and wires their clicks. Each click
 * schedules dismissal and calls the target fragment's onActivityResult with RESULT_OK and the
 * zero-based "extra_sim_card_index", so a target fragment must be set before the dialog is shown.
 */
package com.beltarex.gsmlib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltarex.gsmsignalmonitoringpro.R;

// DialogFragment with buttons used to select SIM-card
public class SimCardDialog extends BaseDialog {


    public static SimCardDialog newInstance() {

        SimCardDialog fragment = new SimCardDialog();

        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_select_sim_card, container, false);

        // VectorDrawableCompat inflates the vector resource through the support library, themed by
        // the hosting activity.
        VectorDrawableCompat simCardIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_sim_card, getActivity().getTheme());
        bindSimButtons(view, simCardIcon);
        return view;
    }

    private void bindSimButtons(View view, VectorDrawableCompat icon) {

        {
            Button sim1Button = (Button)view.findViewById(R.id.dialog_sim_1);

            // The same drawable instance is placed on top of both buttons.
            sim1Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            sim1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dismissDelayed(v);

                    Intent data = new Intent();
                    // Index 0 stands for the first SIM button; the second button sends 1 under the
                    // same key.
                    data.putExtra("extra_sim_card_index", 0);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
            });
        }

        {
            Button sim2Button = (Button)view.findViewById(R.id.dialog_sim_2);

            sim2Button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            sim2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dismissDelayed(v);

                    Intent data = new Intent();
                    data.putExtra("extra_sim_card_index", 1);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
            });
        }
    }
}
