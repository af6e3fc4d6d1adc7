/*
 * Shows live signal-strength charts for one or two SIM slots and exports a chosen chart as an
 * image file. A retained RssiUpdater pushes chart views and cell-id maps into onRssiUpdate. That
 * method fills one panel per slot, each holding a chart container and a LegendAdapter grid, while
 * the service state shows or hides the whole widget area. An export goes from click to permission
 * check, then an optional SIM dialog, a bitmap capture and a StrengthChartTask, whose onChartReady
 * reports success or failure. Listeners are attached in onResume and detached in onPause, and
 * exportPending carries a granted permission request into the next update.
 */
package com.beltarex.gsmlib.ui.chart;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.charts.RssiListener;
import com.beltarex.gsmlib.charts.RssiUpdater;
import com.beltarex.gsmlib.charts.StrengthChartCallback;
import com.beltarex.gsmlib.charts.StrengthChartTask;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.ui.dialog.ExportCompleteDialog;
import com.beltarex.gsmlib.ui.dialog.MessageDialog;
import com.beltarex.gsmlib.ui.dialog.SimCardDialog;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmlib.util.ZeroChecker;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.achartengine.GraphicalView;

public class StrengthChartFragment extends ServiceStatusFragment implements StrengthChartCallback, RssiListener {

    /**
     * Passed to the SIM selection dialog as its target request code; onActivityResult matches on
     * it to learn which slot to export.
     */
    private static final int REQUEST_CODE_SELECT_SIM_FOR_EXPORT = 201;

    private RssiUpdater rssiUpdater;
    /**
     * The export in progress, or null. The retained instance keeps it across activity recreation
     * so onResume can reattach it, and onChartReady clears it.
     */
    private StrengthChartTask exportTask;
    /**
     * Set once the export permissions are granted; the next onRssiUpdate consumes it and starts
     * the export.
     */
    private boolean exportPending;

    private View widgetsContainer;

    private ViewGroup sim1Widgets;
    private ViewGroup sim2Widgets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps rssiUpdater and exportTask alive across activity
        // recreation, so a running export still reports back to this fragment.
        setRetainInstance(true);
        rssiUpdater = new RssiUpdater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart_strength, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        widgetsContainer = view.findViewById(R.id.chart_strength_widgets_container);

        sim1Widgets = (ViewGroup) view.findViewById(R.id.chart_strength_widgets_for_sim_1);
        ((TextView) sim1Widgets.findViewById(R.id.chart_strength_header)).setText(R.string.sim_1);
        // Each header gets its slot's vector icon to the left of its text, and each panel gets its
        // own LegendAdapter, which populateSimWidgets later reaches through the grid's getAdapter.
        VectorDrawableCompat sim1Drawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_sim_1, getActivity().getTheme());
        ((TextView) sim1Widgets.findViewById(R.id.chart_strength_header)).setCompoundDrawablesWithIntrinsicBounds(sim1Drawable, null, null, null);
        ((GridView) sim1Widgets.findViewById(R.id.chart_strength_cid_list)).setAdapter(new LegendAdapter());

        sim2Widgets = (ViewGroup) view.findViewById(R.id.chart_strength_widgets_for_sim_2);
        ((TextView) sim2Widgets.findViewById(R.id.chart_strength_header)).setText(R.string.sim_2);
        VectorDrawableCompat sim2Drawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_sim_2, getActivity().getTheme());
        ((TextView) sim2Widgets.findViewById(R.id.chart_strength_header)).setCompoundDrawablesWithIntrinsicBounds(sim2Drawable, null, null, null);
        ((GridView) sim2Widgets.findViewById(R.id.chart_strength_cid_list)).setAdapter(new LegendAdapter());

        setupSaveAction();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released here; setViewVisible and the checks in onPause() and onChartReady skip
        // null panels.
        widgetsContainer = null;
        sim2Widgets = null;
        sim1Widgets = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached here and removed in onPause, so chart updates and export results
        // reach the fragment only while it is resumed.
        rssiUpdater.setListener(this);
        MonitoringApplication.getInstance().addServiceListener(this);
        rssiUpdater.start();
        if (exportTask != null) {
            // Reattaches a task started before a pause or recreation, so its result is delivered
            // to this instance.
            exportTask.setListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        rssiUpdater.stop();
        rssiUpdater.clearListener();
        MonitoringApplication.getInstance().removeServiceListener(this);

        // Detaching the chart views leaves the containers empty; the next onRssiUpdate adds the
        // updater's views back.
        if (sim1Widgets != null) {
            ((ViewGroup) sim1Widgets.findViewById(R.id.chart_strength_chart_view_container)).removeAllViews();
        }

        if (sim2Widgets != null) {
            ((ViewGroup) sim2Widgets.findViewById(R.id.chart_strength_chart_view_container)).removeAllViews();
        }

        if (exportTask != null) {
            exportTask.setListener(null);
        }
    }

    /**
     * Precondition: the host activity must be an AppCompatActivity whose support action bar has a
     * custom view containing action_bar_save.
     */
    private void setupSaveAction() {
        View actionSave = ((android.support.v7.app.AppCompatActivity) getActivity())
                .getSupportActionBar().getCustomView().findViewById(R.id.action_bar_save);
        actionSave.setVisibility(View.VISIBLE);
        actionSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportClicked();
            }
        });
    }

    @Override
    public void onServiceStateChanged(MonitoringServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        updateServiceState();
    }

    private void updateServiceState() {
        // Only the ServiceOn state shows the widgets and lets chart updates through; any other
        // state hides them and drops the listener.
        if (MonitoringApplication.getInstance().getServiceState() == MonitoringServiceState.ServiceOn) {
            setViewVisible(widgetsContainer, true);
            rssiUpdater.setListener(this);
        } else {
            setViewVisible(widgetsContainer, false);
            rssiUpdater.clearListener();
        }
    }

    @Override
    public void onRssiUpdate(GraphicalView sim1View, SparseArray<String> sim1Cells, GraphicalView sim2View, SparseArray<String> sim2Cells) {
        // SIM slot state is read only when READ_PHONE_STATE is granted; otherwise both panels are
        // hidden.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            SimManager simManager = SimManager.getInstance();
            if (simManager.hasDualSim()) {
                boolean sim1Ready = simManager.isSlotReady(0);
                boolean sim2Ready = simManager.isSlotReady(1);
                // Example: dual SIM with only slot 0 ready shows the SIM 1 panel with its header
                // and hides SIM 2. With neither slot ready, the layout falls back to the
                // single-SIM form, with the SIM 1 panel shown without a header and SIM 2 hidden.
                if (sim1Ready || sim2Ready) {
                    if (sim1Ready) {
                        populateSimWidgets(sim1Widgets, sim1View, sim1Cells, true);
                    } else {
                        setViewVisible(sim1Widgets, false);
                    }
                    if (sim2Ready) {
                        populateSimWidgets(sim2Widgets, sim2View, sim2Cells, true);
                    } else {
                        setViewVisible(sim2Widgets, false);
                    }
                } else {
                    populateSimWidgets(sim1Widgets, sim1View, sim1Cells, false);
                    setViewVisible(sim2Widgets, false);
                }
            } else {
                populateSimWidgets(sim1Widgets, sim1View, sim1Cells, false);
                setViewVisible(sim2Widgets, false);
            }
        } else {
            setViewVisible(sim1Widgets, false);
            setViewVisible(sim2Widgets, false);
        }

        // The export waits until this point so the charts have just been placed in their panels;
        // posting runs startExport after the current update returns. The flag is cleared whether
        // or not a view was available.
        if (exportPending) {
            View view = getView();
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        startExport();
                    }
                });
            }
            exportPending = false;
        }
    }

    /**
     * Replaces the panel's chart with the given chart view. A null view leaves the chart empty and
     * hides the dBm label, but the legend is still updated.
     */
    private void populateSimWidgets(ViewGroup parent,
                                    GraphicalView chartView,
                                    SparseArray<String> cellIds,
                                    boolean displayHeader) {
        setViewVisible(parent, true);
        // The header is shown only in the dual-SIM case with a ready slot, where it tells the two
        // panels apart.
        setViewVisible(parent.findViewById(R.id.chart_strength_header), displayHeader);
        ViewGroup chartContainer = (ViewGroup) parent.findViewById(R.id.chart_strength_chart_view_container);
        // Clearing first keeps at most one chart in the container.
        chartContainer.removeAllViews();
        if (chartView != null) {
            chartContainer.addView(chartView);
            setViewVisible(parent.findViewById(R.id.chart_strength_dbm), true);
        } else {
            setViewVisible(parent.findViewById(R.id.chart_strength_dbm), false);
        }
        GridView cidListView = (GridView) parent.findViewById(R.id.chart_strength_cid_list);
        ((LegendAdapter) cidListView.getAdapter()).setCellIds(cellIds);
    }

    /* package */ void onExportClicked() {
        Analytics.sendEvent("Clicks", "ServiceToggleButton", "StrengthChartExport");
        // With both permissions already granted the export starts at once; otherwise only the
        // missing ones are requested, and the export resumes through onRequestPermissionsResult.
        if (hasExportPermissions()) {
            startExport();
        } else {
            requestExportPermissions();
        }
    }

    /* package */ boolean hasExportPermissions() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void requestExportPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        // Request code 2 is the one matched in onRequestPermissionsResult.
        requestPermissions(permissions.toArray(new String[permissions.size()]), 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions,
                  int[] grantResults) {
        if (requestCode == 2) {
            // The export is not started here but flagged for the next onRssiUpdate. Since
            // PERMISSION_GRANTED is 0, any denial leaves a non-zero result and nothing is flagged.
            if (ZeroChecker.allZero(grantResults)) {
                exportPending = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* package */ void startExport() {
        // Example: dual SIM with both slots ready asks the user which one to export; with one
        // ready, that slot is exported; with neither ready, nothing is exported. A single-SIM
        // phone always exports slot 0.
        if (SimManager.getInstance().hasDualSim()) {
            if (SimManager.getInstance().isSlotReady(0) && SimManager.getInstance().isSlotReady(1)) {
                showSimSelectionDialog();
            } else {
                if (SimManager.getInstance().isSlotReady(0)) {
                    exportSim(0);
                }
                if (SimManager.getInstance().isSlotReady(1)) {
                    exportSim(1);
                }
            }
        } else {
            exportSim(0);
        }
    }


    private void showSimSelectionDialog() {
        SimCardDialog simCardDialog = SimCardDialog.newInstance();
        simCardDialog.setTargetFragment(this, REQUEST_CODE_SELECT_SIM_FOR_EXPORT);
        simCardDialog.show(getActivity().getSupportFragmentManager(), "SelectSimCardDialogFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SELECT_SIM_FOR_EXPORT) {
            // The dialog returns the chosen slot in extra_sim_card_index, and slot 0 is used when
            // the extra is absent.
            int selectedCard = data.getIntExtra("extra_sim_card_index", 0);
            exportSim(selectedCard);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void exportSim(int slotId) {
        Bitmap bitmap;
        // Only slots 0 and 1 map to a panel; any other index returns without starting a task.
        switch (slotId) {
            case 0:
                bitmap = captureChart(sim1Widgets);
                break;
            case 1:
                bitmap = captureChart(sim2Widgets);
                break;
            default:
                return;
        }
        // A new task replaces the field, so onResume and onPause manage only the latest one.
        exportTask = new StrengthChartTask(bitmap);
        exportTask.setListener(this);
        exportTask.execute();
    }

    private static Bitmap captureChart(ViewGroup parent) {
        View chartView = parent.findViewById(R.id.chart_strength_chart_view_container);

        // The drawing cache stays enabled until onChartReady turns it off for both panels.
        chartView.setDrawingCacheEnabled(true);

        // The black background is set only around the capture, so the saved image has an opaque
        // backdrop while the on-screen panel goes back to transparent.
        chartView.setBackgroundColor(Color.BLACK);
        Bitmap chartBitmap = chartView.getDrawingCache();
        chartView.setBackgroundColor(Color.TRANSPARENT);

        // A copy is saved, since each redraw repaints the cache while the task runs.
        return chartBitmap == null ? null : chartBitmap.copy(chartBitmap.getConfig(), false);
    }

    @Override
    public void onChartReady(File file) {
        // Panels are null if the view was destroyed while the task ran.
        if (sim1Widgets != null) {
            sim1Widgets.findViewById(R.id.chart_strength_chart_view_container).setDrawingCacheEnabled(false);
        }
        if (sim2Widgets != null) {
            sim2Widgets.findViewById(R.id.chart_strength_chart_view_container).setDrawingCacheEnabled(false);
        }

        // Cleared before the dialogs, so onResume and onPause no longer touch a finished task.
        exportTask = null;

        if (file == null) {
            Analytics.sendEvent("Events", "StrengthChartExportResult", "ExportFailure");
            // Looking up the tag first keeps a second dialog of the same kind from stacking on one
            // that is already showing.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") == null) {
                MessageDialog messageDialog =
                        MessageDialog.newInstance(getString(R.string.msg_error_while_saving));
                messageDialog.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
            }
        } else {
            Analytics.sendEvent("Events", "StrengthChartExportResult", "ExportSuccess");
            if (getActivity().getSupportFragmentManager().findFragmentByTag("ExportCompleteDialogFragment") == null) {
                ExportCompleteDialog exportCompleteDialog = ExportCompleteDialog
                        .newInstance(ExportCompleteDialog.ExportType.STRENGTH_CHART_EXPORT_COMPLETE,
                                getString(R.string.msg_file_saved),
                                file.getAbsolutePath());
                exportCompleteDialog.show(getActivity().getSupportFragmentManager(), "ExportCompleteDialogFragment");
            }
        }
    }

    /**
     * Accepts null, so calls made after onDestroyView change nothing.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /* package */ void setLegendTypeface(TextView textView, Typeface typeface, boolean bold) {
        if (textView != null) {
            textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /* package */ static class LegendViewHolder {
        TextView label;
    }

    /* package */ class LegendAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount is 0 before the first update.
         */
        private SparseArray<String> cellIds = new SparseArray<>();

        /**
         * A null map clears the array currently held, which may be one passed in an earlier call,
         * instead of storing null. Every call refreshes the grid.
         */
        public void setCellIds(SparseArray<String> cellIds) {
            if (cellIds != null) {
                this.cellIds = cellIds;
            } else {
                this.cellIds.clear();
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cellIds.size();
        }

        @Override
        public Object getItem(int i) {
            return cellIds.valueAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view;

            LegendViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag, which avoids another
            // findViewById.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) MonitoringApplication.getInstance().getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.chart_strength_legend_item, viewGroup, false);
                viewHolder = new LegendViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.chart_strength_legend_item_cid);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (LegendViewHolder) view.getTag();
            }

            Typeface typeface = TypefaceCache.getTypeface();
            setLegendTypeface(viewHolder.label, typeface, true);
            // Each entry is shown as a dash and its value, in the colour of the cell id's chart
            // line. Keys in a SparseArray are unique and kept in ascending order, so rows
            // follow key order.
            viewHolder.label.setText(String.format(Locale.getDefault(), "%s %s", "—", cellIds.valueAt(i)));
            // The colour depends only on the key, so a cell keeps its colour when other rows
            // appear or vanish.
            int color = SignalColors.signalHue(cellIds.keyAt(i));
            viewHolder.label.setTextColor(color);

            return view;
        }
    }

}
