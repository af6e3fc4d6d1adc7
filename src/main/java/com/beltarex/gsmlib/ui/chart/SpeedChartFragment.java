/*
 * Shows live uplink and downlink speed charts and exports the widget area as an image file.
 * SpeedDataUpdater hands fresh chart views to onSpeedUpdate, which swaps them into two containers;
 * the updater runs only between onResume and onPause, and its observer is attached or cleared as
 * the monitoring service state changes. Export goes from the action bar save button through a
 * permission check to captureChart, which copies the drawing cache into a SpeedChartTask whose
 * result arrives in onChartReady and opens a result dialog. The fragment is retained, so the
 * updater, a running task and a pending export survive activity recreation while the views are
 * rebuilt. When permissions must first be requested, the export is deferred to the next chart
 * update.
 */
package com.beltarex.gsmlib.ui.chart;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.charts.SpeedChartCallback;
import com.beltarex.gsmlib.charts.SpeedChartTask;
import com.beltarex.gsmlib.charts.SpeedDataListener;
import com.beltarex.gsmlib.charts.SpeedDataUpdater;
import com.beltarex.gsmlib.ui.dialog.ExportCompleteDialog;
import com.beltarex.gsmlib.ui.dialog.MessageDialog;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.ZeroChecker;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.io.File;
import java.util.ArrayList;

import org.achartengine.GraphicalView;

public class SpeedChartFragment extends ServiceStatusFragment implements SpeedChartCallback, SpeedDataListener {

    private ViewGroup downlinkContainer;
    private ViewGroup uplinkContainer;
    private View widgetsContainer;
    private SpeedDataUpdater monitor;
    /**
     * The running export, or null; it survives recreation with the retained instance, and its
     * callback is dropped on pause and restored on resume.
     */
    private SpeedChartTask exportTask;
    /**
     * Set after a successful permission request and consumed by the next onSpeedUpdate, which then
     * starts the capture.
     */
    private boolean pendingExport;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps monitor, exportTask and pendingExport when the activity is recreated;
        // only the view fields are rebuilt in onViewCreated.
        setRetainInstance(true);
        // Built once per fragment instance, so it outlives view recreation. It is started and
        // stopped in onResume() and onPause().
        monitor = new SpeedDataUpdater(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart_speed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        widgetsContainer = view.findViewById(R.id.chart_speed_widgets_container);
        downlinkContainer = (ViewGroup) view.findViewById(R.id.chart_speed_downlink_container);
        uplinkContainer = (ViewGroup) view.findViewById(R.id.chart_speed_uplink_container);
        // The save button lives in the activity's action bar custom view, not in this fragment's
        // layout, so it is shown and rewired each time the view is created.
        setupSaveAction();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained instance outlives its views, so these references are dropped here and
        // rebuilt in onViewCreated; setViewVisible tolerates the null container.
        widgetsContainer = null;
        downlinkContainer = null;
        uplinkContainer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        monitor.setObserver(this);
        MonitoringApplication.getInstance().addServiceListener(this);
        monitor.start();
        if (exportTask != null) {
            exportTask.setCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        monitor.stop();
        MonitoringApplication.getInstance().removeServiceListener(this);
        monitor.clearObserver();
        // The chart views are thrown away on pause; the first update after resume adds fresh ones.
        uplinkContainer.removeAllViews();
        downlinkContainer.removeAllViews();
        if (exportTask != null) {
            // This detaches the task without cancelling it. It is re-attached in onResume().
            exportTask.setCallback(null);
        }
    }

    private void setupSaveAction() {
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        View saveButton = activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportClicked();
            }
        });
    }

    @Override
    public void onServiceStateChanged(MonitoringServiceState newState) {
        super.onServiceStateChanged(newState);
        // Only ServiceOn shows the widgets and attaches the observer; any other state hides them
        // and detaches it, so the charts stop changing while the updater keeps running.
        updateServiceState();
    }

    private void updateServiceState() {
        if (MonitoringApplication.getInstance().getServiceState() == MonitoringServiceState.ServiceOn) {
            setViewVisible(widgetsContainer, true);
            monitor.setObserver(this);
        } else {
            setViewVisible(widgetsContainer, false);
            monitor.clearObserver();
        }
    }

    @Override
    public void onSpeedUpdate(GraphicalView uplinkView, GraphicalView downlinkView) {
        // Each update replaces the previous view instead of redrawing it, so each container holds
        // at most one chart.
        uplinkContainer.removeAllViews();
        uplinkContainer.addView(uplinkView);

        downlinkContainer.removeAllViews();
        downlinkContainer.addView(downlinkView);

        // An export waiting for granted permissions runs once the charts are in place
        if (pendingExport) {
            View view = getView();
            if (view != null) {
                // The capture is posted rather than run inline, so it happens after this callback
                // has finished swapping in the new views.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        captureChart();
                    }
                });
            }
            // The flag is cleared even when there is no view, so such a deferred export is dropped
            // rather than retried.
            pendingExport = false;
        }
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Actions

    void onExportClicked() {
        // The event is sent on every click, whether or not the export runs right away.
        Analytics.sendEvent("Clicks", "ServiceToggleButton", "SpeedChartExport");
        if (hasExportPermissions()) {
            captureChart();
        } else {
            requestExportPermissions();
        }
    }

    // Permissions

    boolean hasExportPermissions() {
        // Both permissions must be granted; if either is missing the click goes to the request
        // path instead.
        return android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager
                .PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                .PERMISSION_GRANTED;
    }

    private void requestExportPermissions() {
        // Only the missing permissions are asked for; the request code 3 is matched again in
        // onRequestPermissionsResult.
        ArrayList<String> permissions = new ArrayList<>();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        requestPermissions(permissions.toArray(new String[permissions.size()]), 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Only when ZeroChecker.allZero accepts the results is the export marked pending; it
            // does not run here but waits for the next onSpeedUpdate, which puts charts in place
            // first. Otherwise nothing is queued and the user must tap save again.
            if (ZeroChecker.allZero(grantResults)) {
                pendingExport  = true;
            }
        } else {
            // Results for any other request code go to the superclass untouched.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Export chart

    void captureChart() {
        // The cache stays enabled until onChartReady turns it off; a null cache reaches the task
        // as a null bitmap.
        widgetsContainer.setDrawingCacheEnabled(true);
        Bitmap cache = widgetsContainer.getDrawingCache();
        // A copy is saved, since each redraw repaints the cache while the task runs.
        executeExport(cache == null ? null : cache.copy(cache.getConfig(), false));
    }

    private void executeExport(Bitmap bitmap) {
        // Any previous task reference is replaced, and the callback is set before execute so the
        // result reaches this fragment.
        exportTask = new SpeedChartTask(bitmap);
        exportTask.setCallback(this);
        exportTask.execute();
    }

    @Override
    public void onChartReady(File bitmapFile) {
        // Clearing exportTask keeps onResume from re-attaching a finished task; a null file counts
        // as failure.
        widgetsContainer.setDrawingCacheEnabled(false);
        exportTask = null;
        if (bitmapFile == null) {
            Analytics.sendEvent("Events", "SpeedChartExportResult", "ExportFailure");
            // The tag check keeps a second result from stacking another dialog of the same kind
            // over one already shown.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") == null) {
                MessageDialog
                        .newInstance(getString(R.string.msg_error_while_saving))
                        .show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
            }
        } else {
            Analytics.sendEvent("Events", "SpeedChartExportResult", "ExportSuccess");
            if (getActivity().getSupportFragmentManager().findFragmentByTag("ExportCompleteDialogFragment") == null) {
                ExportCompleteDialog
                        .newInstance(
                                ExportCompleteDialog.ExportType.SPEED_CHART_EXPORT_COMPLETE,
                                getString(R.string.msg_file_saved),
                                bitmapFile.getAbsolutePath()
                        )
                        .show(getActivity().getSupportFragmentManager(), "ExportCompleteDialogFragment");
            }
        }
    }
}
