/*
 * Shows one list of logged signal samples per SIM slot and exports a slot's log to a file from an
 * action bar button. While resumed, the fragment listens for service state changes, SIM slot
 * changes and a StatsUpdater that delivers each slot's history. History callbacks are posted to
 * the handler, which checks READ_PHONE_STATE and then either fills that slot's adapter or shows
 * the permission message. Export checks storage and phone permissions, requests any that are
 * missing and, once all are granted, starts in the next onResume; when both SIMs are ready, a
 * selection dialog picks the slot. The instance is retained, so the handler, the loader, the
 * adapters and an in-flight export task survive activity recreation.
 */
package com.beltarex.gsmlib.ui.chart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.cellinfo.CellInfoMonitor;
import com.beltarex.gsmlib.cellinfo.SimSlotMonitor;
import com.beltarex.gsmlib.logging.LogExportTask;
import com.beltarex.gsmlib.logging.LogFileListener;
import com.beltarex.gsmlib.logging.SignalSample;
import com.beltarex.gsmlib.logging.StatsUpdater;
import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.service.ServiceStateListener;
import com.beltarex.gsmlib.ui.dialog.ExportCompleteDialog;
import com.beltarex.gsmlib.ui.dialog.MessageDialog;
import com.beltarex.gsmlib.ui.dialog.SimCardDialog;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmlib.util.ZeroChecker;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that shows a log of the signal state changes, one list per SIM card.
 */
public class SimLogFragment extends ScreenTrackingFragment
        implements LogFileListener, StatsUpdater.StatsListener, SimSlotMonitor.SlotListener, ServiceStateListener {

    /**
     * Created once per retained instance, so the adapters keep their entries while views are torn
     * down and rebuilt, and onViewCreated reattaches them.
     */
    final LogAdapter sim1Adapter = new LogAdapter();
    final LogAdapter sim2Adapter = new LogAdapter();
    RecyclerView sim1List;
    RecyclerView sim2List;
    /**
     * Started with this fragment as listener in onResume; onPause clears the listener and then
     * stops it.
     */
    private StatsUpdater logLoader;
    private ViewGroup sim1Container;
    private ViewGroup sim2Container;
    private View messageContainer;
    /**
     * Created in onCreate, which runs on the main thread, and used to move stats callbacks onto
     * that thread before views are touched.
     */
    private Handler handler;
    /**
     * Set when the export permission request comes back fully granted; onResume starts the export
     * and then clears the flag.
     */
    private boolean exportPending;
    /**
     * Holds the most recent export task while it runs; onFileReady sets it back to null whatever
     * the result.
     */
    private LogExportTask exportTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retention keeps the non-view fields across configuration changes, so only the view
        // references are rebuilt in onViewCreated.
        setRetainInstance(true);
        handler = new Handler();
        logLoader = new StatsUpdater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both SIM sections inflate the same child layout, so each header, icon and list is looked
        // up inside its own container rather than in the root view.
        sim1Container = (ViewGroup) view.findViewById(R.id.log_widgets_for_sim_1);
        ((TextView) sim1Container.findViewById(R.id.log_header)).setText(R.string.sim_1);
        VectorDrawableCompat sim1Icon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_sim_1, getActivity().getTheme());
        ((TextView) sim1Container.findViewById(R.id.log_header)).setCompoundDrawablesWithIntrinsicBounds(sim1Icon, null, null, null);
        sim1List = (RecyclerView) sim1Container.findViewById(R.id.log_list);
        sim1List.setLayoutManager(new LinearLayoutManager(getContext()));
        sim1List.setAdapter(sim1Adapter);

        sim2Container = (ViewGroup) view.findViewById(R.id.log_widgets_for_sim_2);
        ((TextView) sim2Container.findViewById(R.id.log_header)).setText(R.string.sim_2);
        VectorDrawableCompat sim2Icon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_sim_2, getActivity().getTheme());
        ((TextView) sim2Container.findViewById(R.id.log_header)).setCompoundDrawablesWithIntrinsicBounds(sim2Icon, null, null, null);
        sim2List = (RecyclerView) sim2Container.findViewById(R.id.log_list);
        sim2List.setLayoutManager(new LinearLayoutManager(getContext()));
        sim2List.setAdapter(sim2Adapter);

        messageContainer = view.findViewById(R.id.message_container);
        TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        // The message area on this screen is used only for the missing phone-state permission, and
        // onStatsReady toggles its visibility.
        messageTextView.setText(R.string.msg_no_telephony_permission);
        messageTextView.setTypeface(TypefaceCache.getTypeface());

        // We don't want the arrow
        View arrowView = view.findViewById(R.id.message_arrow);
        arrowView.setVisibility(View.GONE);

        // The save button lives in the host activity's action bar, so it is shown again each time
        // this view is created.
        showSaveAction();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the adapters stops the retained adapters from referring to RecyclerViews that
        // belong to the destroyed view.
        sim1List.setAdapter(null);
        sim1List = null;

        sim2List.setAdapter(null);
        sim2List = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        MonitoringApplication.getInstance().addServiceListener(this);
        MonitoringApplication.getSignalMonitor().addListener(this);
        // The loader starts before its listener is set, and onPause clears the listener before
        // stopping it.
        logLoader.start();
        logLoader.setListener(this);

        // An export that was still running across a pause or a recreation reports back to this
        // instance again.
        if (exportTask != null) {
            exportTask.setListener(this);
        }

        // Runs a permission-gated export that was deferred from onRequestPermissionsResult;
        // clearing the flag afterwards makes it run only once.
        if (exportPending) {
            startExport();
            exportPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reverses every registration made in onResume, so no stats, slot or service callbacks
        // reach the fragment while it is paused.
        logLoader.clearListener();
        logLoader.stop();
        MonitoringApplication.getSignalMonitor().removeListener(this);
        MonitoringApplication.getInstance().removeServiceListener(this);

        // The task is detached but not cancelled; onResume reattaches it if it is still
        // referenced.
        if (exportTask != null) {
            exportTask.setListener(null);
        }
    }

    private void showSaveAction() {
        // Requires the host to be an AppCompatActivity whose action bar custom view contains
        // action_bar_save; a click on it routes to onExportClicked.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        View view = activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_save);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportClicked();
            }
        });
    }

    @Override
    public void onServiceStateChanged(MonitoringServiceState state) {
        refresh();
    }

    @Override
    public void onSlotsChanged(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor, CellInfoMonitor defaultMonitor) {
        refresh();
    }

    /**
     * Service and slot changes both end up here, and the only effect is to recompute which SIM
     * sections are visible; list contents change only through onStatsReady.
     */
    private void refresh() {
        updateSimVisibility();
    }

    @Override
    public void onStatsReady(final int slot, final List<SignalSample> history) {
        // StatsUpdater may call from any thread, so every view change is posted to the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The permission is checked on each delivery, so revoking READ_PHONE_STATE hides
                // both SIM sections and shows the message on the next update.
                if (ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {

                    setViewVisible(messageContainer, false);
                    updateSimVisibility();

                    // Slot -1 goes to the SIM 1 list just as slot 0 does; any other slot value is
                    // ignored.
                    switch (slot) {
                        case -1:
                        case 0:
                            // The adapter keeps the list reference it is given rather than a copy,
                            // and notifyDataSetChanged rebinds every row.
                            sim1Adapter.setEntries(history);
                            sim1Adapter.notifyDataSetChanged();
                            break;
                        case 1:
                            sim2Adapter.setEntries(history);
                            sim2Adapter.notifyDataSetChanged();
                            break;
                    }
                } else {
                    setViewVisible(messageContainer, true);
                    setViewVisible(sim1Container, false);
                    setViewVisible(sim2Container, false);
                }
            }
        });
    }

    /**
     * Single SIM, or dual SIM with neither slot ready, shows only section 1 with its header
     * hidden. Otherwise each ready slot's section is shown with its header, and a slot that is not
     * ready is hidden. Example: dual SIM with only slot 1 ready hides section 1 and shows section
     * 2 with its header. The null checks cover calls that arrive before the view exists.
     */
    void updateSimVisibility() {
        SimManager manager = SimManager.getInstance();

        if (!manager.hasDualSim()) {
            if (sim1Container != null) {
                setViewVisible(sim1Container.findViewById(R.id.log_header), false);
            }

            setViewVisible(sim1Container, true);
            setViewVisible(sim2Container, false);
        } else {
            boolean sim1Ready = manager.isSlotReady(0);
            boolean sim2Ready = manager.isSlotReady(1);

            if (!sim1Ready && !sim2Ready) {
                if (sim1Container != null) {
                    setViewVisible(sim1Container.findViewById(R.id.log_header), false);
                }

                setViewVisible(sim1Container, true);
                setViewVisible(sim2Container, false);
            } else {
                if (sim1Ready) {
                    setViewVisible(sim1Container, true);
                    if (sim1Container != null) {
                        setViewVisible(sim1Container.findViewById(R.id.log_header), true);
                    }
                } else {
                    setViewVisible(sim1Container, false);
                }

                if (sim2Ready) {
                    setViewVisible(sim2Container, true);
                    if (sim2Container != null) {
                        setViewVisible(sim2Container.findViewById(R.id.log_header), true);
                    }
                } else {
                    setViewVisible(sim2Container, false);
                }
            }
        }
    }

    /**
     * Accepts null views; hidden views use GONE so they take no layout space.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFileReady(File file) {
        // Regardless of the result, remove the task
        exportTask = null;

        // A null file signals a failed export. The tag lookup stops a second error dialog from
        // stacking on one that is already showing.
        if (file == null) {
            Analytics.sendEvent("Events", "LogExportResult", "ExportFailure");

            if (getActivity().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") == null) {
                MessageDialog.newInstance(getString(R.string.msg_error_while_saving))
                        .show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
            }
        } else {
            Analytics.sendEvent("Events", "LogExportResult", "ExportSuccess");

            // When two exports finish close together, the second success dialog is skipped while
            // the first is still showing under the same tag.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("ExportCompleteDialogFragment") == null) {
                ExportCompleteDialog.newInstance(ExportCompleteDialog.ExportType.LOG_EXPORT_COMPLETE,
                        getString(R.string.msg_file_saved), file.getAbsolutePath())
                        .show(getActivity().getSupportFragmentManager(), "ExportCompleteDialogFragment");
            }

        }
    }

    /**
     * Exports at once when both permissions are held; otherwise it asks for them, and the export
     * resumes through onRequestPermissionsResult and onResume.
     */
    void onExportClicked() {
        Analytics.sendEvent("Clicks", "ServiceToggleButton", "LogExport");

        if (hasExportPermissions()) {
            startExport();
        } else {
            requestExportPermissions();
        }
    }

    /**
     * Both phone-state and external-storage permissions are needed before an export can start.
     */
    boolean hasExportPermissions() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests only the permissions not yet granted, under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private void requestExportPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        // Because hasExportPermissions was false, the list holds at least one permission when this
        // is called from onExportClicked.
        requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // PERMISSION_GRANTED is 0, and the export is only flagged here; it starts from
            // onResume rather than inside this callback.
            if (ZeroChecker.allZero(grantResults)) {
                exportPending = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Single SIM exports slot 0. Dual SIM with both slots ready asks the user through a dialog;
     * with one slot ready it exports that slot, and with none ready it exports nothing.
     */
    void startExport() {
        if (SimManager.getInstance().hasDualSim()) {
            if (SimManager.getInstance().isSlotReady(0) && SimManager.getInstance().isSlotReady(1)) {
                showSimSelectionDialog();
            } else {
                if (SimManager.getInstance().isSlotReady(0)) {
                    startExportForSim(0);
                }

                if (SimManager.getInstance().isSlotReady(1)) {
                    startExportForSim(1);
                }
            }
        } else {
            startExportForSim(0);
        }
    }

    private void showSimSelectionDialog() {
        SimCardDialog dialog = SimCardDialog.newInstance();
        // Request code 101 routes the dialog's result back to onActivityResult on this fragment.
        dialog.setTargetFragment(this, 101);
        dialog.show(getActivity().getSupportFragmentManager(), "SelectSimCardDialogFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            // The result code is not consulted; the slot comes from the intent extra and defaults
            // to slot 0.
            startExportForSim(data.getIntExtra("extra_sim_card_index", 0));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call replaces exportTask, so the field holds the latest task, and that is the one that
     * pause and resume detach and reattach.
     */
    private void startExportForSim(int simSlot) {
        exportTask = new LogExportTask(simSlot);
        exportTask.setListener(this);
        exportTask.execute();
    }

    /**
     * Row 0 is always a column header, and later rows map to entries[position - 1], so the row
     * count is the entry count plus one. Example: three samples give four rows, and row 2 shows
     * entries.get(1).
     */
    private class LogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * HH gives a 24-hour clock with minutes only, so entries from different days show the same
         * kind of time with no date.
         */
        final java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());

        List<SignalSample> entries = new ArrayList<>();

        LogAdapter() {
        }

        void setEntries(List<SignalSample> entries) {
            // Stores the caller's list directly; the caller must call notifyDataSetChanged
            // afterwards.
            this.entries = entries;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            RecyclerView.ViewHolder itemHolder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // getItemViewType returns only 0, 1 or 2, so each path here produces a holder.
            switch (viewType) {
                case 2: // Service
                    itemView = inflater.inflate(R.layout.list_item_log_entry_service, parent, false);
                    itemHolder = new ServiceEntryHolder(itemView);
                    break;
                case 1: // Casual
                    itemView = inflater.inflate(R.layout.list_item_log_entry_casual, parent, false);
                    itemHolder = new CasualEntryHolder(itemView);
                    break;
                case 0: // Header
                    itemView = inflater.inflate(R.layout.list_item_log_header, parent, false);
                    itemHolder = new HeaderHolder(itemView);
                    break;

            }

            return itemHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // The header row has no entry behind it, because getEntry returns null for position 0.
            if (position == 0)
                return 0;

            SignalSample info = getEntry(position);
            // Any serviceState other than the start and stop markers is drawn as a regular signal
            // row.
            int state = info.serviceState;
            // -1 and -2 mark service start and stop entries
            if (state == MonitoringService.STATE_SERVICE_STARTED || state == MonitoringService.STATE_SERVICE_STOPPED)
                return 2;
            else
                return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Preferences are read on every bind, so a changed setting shows as rows are rebound,
            // for example after the next stats delivery calls notifyDataSetChanged.
            boolean fullInfo = MonitoringApplication.getPreferences().isLogTypeAlternate();
            if (position == 0) {
                ((HeaderHolder)holder).setDetailsVisible(fullInfo);
            } else {
                // Position 0 is handled above, so the type here is only 1 or 2, and case 0 has
                // nothing to do.
                int type = getItemViewType(position);
                boolean hexFormat = MonitoringApplication.getPreferences().isHexFormat();
                boolean displayLocations = MonitoringApplication.getPreferences().isDisplayLocationData();

                SignalSample info = getEntry(position);
                switch (type) {
                    case 0:
                        break;
                    case 2:
                        ServiceEntryHolder serviceViewHolder = (ServiceEntryHolder) holder;
                        serviceViewHolder.bind(info);
                        break;
                    case 1:
                        CasualEntryHolder casualViewHolder = (CasualEntryHolder) holder;
                        casualViewHolder.bind(info, hexFormat, fullInfo, displayLocations);
                        break;

                }
            }
        }

        @Override
        public int getItemCount() {
            return entries.size() + 1;
        }

        SignalSample getEntry(int position) {
            // Offsets by one to skip the header row; position 0 yields null.
            return position == 0 ? null : entries.get(position-1);
        }

        /**
         * Header row with bold column titles; its operator and network-type columns follow the
         * same full-info preference as the signal rows, so the columns line up.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {

            final android.widget.TextView timeTextView;
            final android.widget.TextView operatorTextView;
            final android.widget.TextView areaCodeTextView;
            final android.widget.TextView cellIdTextView;
            final android.widget.TextView networkTypeTextView;
            final android.widget.TextView signalStrengthTextView;
            final android.widget.TextView signalStrengthRsrpTextView;

            HeaderHolder(View itemView) {
                super(itemView);
                timeTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_time);
                operatorTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_operator);
                areaCodeTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_ac);
                cellIdTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_cid);
                networkTypeTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_type);
                signalStrengthTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_rssi);
                signalStrengthRsrpTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_rsrp);

                Typeface typeface = TypefaceCache.getTypeface();
                timeTextView.setTypeface(typeface, Typeface.BOLD);
                operatorTextView.setTypeface(typeface, Typeface.BOLD);
                areaCodeTextView.setTypeface(typeface, Typeface.BOLD);
                cellIdTextView.setTypeface(typeface, Typeface.BOLD);
                networkTypeTextView.setTypeface(typeface, Typeface.BOLD);
                signalStrengthTextView.setTypeface(typeface, Typeface.BOLD);
                signalStrengthRsrpTextView.setTypeface(typeface, Typeface.BOLD);
            }

            /**
             * Only the operator and network-type columns depend on full-info mode; the other
             * titles stay visible at all times.
             */
            void setDetailsVisible(boolean visible) {
                operatorTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
                networkTypeTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * One signal sample row; time and cell id are bold, and the other columns use the regular
         * face.
         */
        class CasualEntryHolder extends RecyclerView.ViewHolder {

            final android.widget.TextView timeTextView;
            final android.widget.TextView operatorTextView;
            final android.widget.TextView areaCodeTextView;
            final android.widget.TextView cellIdTextView;
            final android.widget.TextView networkTypeTextView;
            final android.widget.TextView signalStrengthTextView;
            final android.widget.TextView signalStrengthRsrpTextView;
            final android.widget.TextView locationAreaView;

            CasualEntryHolder(View itemView) {
                super(itemView);
                timeTextView = (TextView) itemView.findViewById(R.id.log_entry_time);
                operatorTextView = (TextView) itemView.findViewById(R.id.log_entry_operator);
                areaCodeTextView = (TextView) itemView.findViewById(R.id.log_entry_ac);
                cellIdTextView = (TextView) itemView.findViewById(R.id.log_entry_cid);
                networkTypeTextView = (TextView) itemView.findViewById(R.id.log_entry_type);
                signalStrengthTextView = (TextView) itemView.findViewById(R.id.log_entry_rssi);
                signalStrengthRsrpTextView = (TextView) itemView.findViewById(R.id.log_entry_rsrp);
                locationAreaView = (TextView) itemView.findViewById(R.id.log_entry_location);

                Typeface typeface = TypefaceCache.getTypeface();
                timeTextView.setTypeface(typeface, Typeface.BOLD);
                operatorTextView.setTypeface(typeface);
                areaCodeTextView.setTypeface(typeface);
                cellIdTextView.setTypeface(typeface, Typeface.BOLD);
                networkTypeTextView.setTypeface(typeface);
                signalStrengthTextView.setTypeface(typeface);
                signalStrengthRsrpTextView.setTypeface(typeface);
                locationAreaView.setTypeface(typeface);
            }

            /**
             * The network type category picks both the area code format and the colour scale.
             * Category 4 shows the area code through formatHex and colours both RSSI and RSRP.
             * Category 3 leaves the area code empty and colours RSSI only. Categories 0 to 2 show
             * the area code through formatValue and colour RSSI only. A stored RSSI of 0 means no
             * reading, and 99 is passed to the colour function instead.
             */
            void bind(SignalSample entry, boolean hexFormat, boolean fullInfo, boolean displayLocation) {
                String areaCodeText = "";
                int rssiColor, rsrpColor;
                final int networkTypeCategory = CellInfoUtils.getNetworkTypeCategory(entry.netType);
                switch (networkTypeCategory) {
                    case 4:
                        areaCodeText = CellInfoUtils.formatHex(entry.areaCode, hexFormat);
                        // The RSSI is shifted by 140 before scaling; for example, -100 becomes 40.
                        rssiColor = SignalColors.signalColorScaled(entry.rssi == 0 ? 99 : entry.rssi + 140);

                        rsrpColor = SignalColors.signalColorFromRsrp(entry.rsrp);
                        break;

                    case 3:
                        // The raw RSSI is passed unchanged to the discrete colour scale.
                        rssiColor = SignalColors.signalColorDiscrete(entry.rssi == 0 ? 99 : entry.rssi);
                        rsrpColor = 0;
                        break;

                    case 1:
                    case 0:
                    case 2:
                        areaCodeText = CellInfoUtils.formatValue(entry.areaCode, hexFormat);
                        // Integer division truncates toward zero; for example, -73 gives (40)/2 =
                        // 20 and -74 gives 39/2 = 19.
                        rssiColor = SignalColors.signalHueFull(entry.rssi == 0 ? 99 : (entry.rssi + 113)/2);
                        rsrpColor = 0;
                        break;

                    default:
                        // A colour int of 0 is fully transparent, so for unknown categories the
                        // RSSI and RSRP text, including a "-", does not show; the same applies to
                        // RSRP outside category 4.
                        rssiColor = rsrpColor = 0;
                        break;
                }

                timeTextView.setText(timeFormat.format(entry.time));
                operatorTextView.setText(entry.operator);
                operatorTextView.setVisibility(fullInfo ? View.VISIBLE : View.GONE);

                areaCodeTextView.setText(areaCodeText);

                cellIdTextView.setText(CellInfoUtils.formatCellValue(entry.rawCid, networkTypeCategory, hexFormat));
                // The cell id colour is derived from rawCid alone, so rows for the same cell share
                // a colour whatever the signal.
                cellIdTextView.setTextColor(SignalColors.signalHue(entry.rawCid));
                // A stored 0 is shown as "-", matching the 0 check used for the colours above.
                signalStrengthTextView.setText(entry.rssi == 0 ? "-" : Integer.toString(entry.rssi));
                signalStrengthTextView.setTextColor(rssiColor);

                // Integer.MAX_VALUE marks a sample without RSRP and is shown as "-".
                signalStrengthRsrpTextView.setText(entry.rsrp == Integer.MAX_VALUE ? "-" : Integer.toString(entry.rsrp));
                signalStrengthRsrpTextView.setTextColor(rsrpColor);

                locationAreaView.setText(entry.cellData);
                // The location line needs full-info mode, the location preference and non-empty
                // cellData all at once.
                locationAreaView.setVisibility(fullInfo && displayLocation && !TextUtils.isEmpty(entry.cellData) ? View.VISIBLE : View.GONE);

                networkTypeTextView.setText(CellInfoUtils.getNetworkTypeFamily(entry.netType));
                networkTypeTextView.setVisibility(fullInfo ? View.VISIBLE : View.GONE);
            }

        }
        /**
         * Row for a service start or stop marker, showing only the time and a fixed message.
         */
        class ServiceEntryHolder extends RecyclerView.ViewHolder {
            final android.widget.TextView timeTextView;
            final android.widget.TextView messageTextView;

            ServiceEntryHolder(View itemView) {
                super(itemView);
                timeTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_time);
                messageTextView = (android.widget.TextView) itemView.findViewById(R.id.log_entry_message);

                Typeface typeface = TypefaceCache.getTypeface();
                timeTextView.setTypeface(typeface, Typeface.BOLD);
                messageTextView.setTypeface(typeface);
            }

            void bind(SignalSample info) {
                int state = info.serviceState;

                timeTextView.setText(timeFormat.format(info.time));
                // getItemViewType sends only the two marker states here, so the blank default is
                // reached only if that routing changes.
                switch (state) {
                    case MonitoringService.STATE_SERVICE_STARTED:
                        messageTextView.setText(R.string.msg_service_started);
                        break;
                    case MonitoringService.STATE_SERVICE_STOPPED:
                        messageTextView.setText(R.string.msg_service_stopped);
                        break;
                    default:
                        messageTextView.setText("");
                        break;
                }
            }
        }
    }

}
