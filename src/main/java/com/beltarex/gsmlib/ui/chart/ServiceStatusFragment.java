/*
 * Shows a message container while the monitoring service is not on and hides it once it is, driven
 * by service state callbacks from the application singleton. The fragment registers as a listener
 * in onResume and unregisters in onPause, so visibility changes only while it is resumed. The
 * container reference is captured when the view is created and dropped when the view is destroyed.
 */
package com.beltarex.gsmlib.ui.chart;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.service.ServiceStateListener;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmsignalmonitoringpro.R;

/**
 * Simple fragment that displays a 'service is off' message until service is started
 */
public class ServiceStatusFragment extends ScreenTrackingFragment implements ServiceStateListener {

    /**
     * Set in onViewCreated and cleared in onDestroyView; showMessage and hideMessage dereference
     * it without a null check.
     */
    private View messageContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageContainer = view.findViewById(R.id.message_container);
        TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        messageTextView.setTypeface(TypefaceCache.getTypeface());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        messageContainer = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause runs before onDestroyView, so pairing registration with resume and pause keeps
        // callbacks inside the span where messageContainer is set.
        MonitoringApplication.getInstance().addServiceListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MonitoringApplication.getInstance().removeServiceListener(this);
    }

    @Override
    public void onServiceStateChanged(MonitoringServiceState state) {
        updateVisibility();
    }

    private void updateVisibility() {
        // Reads the application's current state instead of the callback argument; any state other
        // than ServiceOn shows the message.
        if (MonitoringApplication.getInstance().getServiceState() == MonitoringServiceState.ServiceOn) {
            hideMessage();
        } else {
            showMessage();
        }
    }

    private void showMessage() {
        messageContainer.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        messageContainer.setVisibility(View.GONE);
    }

}
