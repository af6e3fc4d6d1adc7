/*
 * Shows how many rows the signal-strength, speed and cell-location tables hold, and lets the user
 * clear those tables or import cell locations from a csv or clf file. Clear requests go through a
 * ConfirmationDialog whose answer comes back to onActivityResult under a request code, as does the
 * file picked in FileSelectorActivity. An import runs as a CellImportTask that reports to this
 * fragment through ImportListener and drives one shared progress dialog. The task is attached to
 * this fragment while it is resumed and detached while paused, and the instance is retained so the
 * running task survives activity recreation. Signal and throughput listeners refresh the counts
 * only between onResume and onPause.
 */
package com.beltarex.gsmlib.ui.chart;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.cellinfo.CellInfoMonitor;
import com.beltarex.gsmlib.cellinfo.SimSlotMonitor;
import com.beltarex.gsmlib.database.LocationTable;
import com.beltarex.gsmlib.database.SpeedTable;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.importer.CellImportTask;
import com.beltarex.gsmlib.importer.ImportListener;
import com.beltarex.gsmlib.parcel.ParcelablePair;
import com.beltarex.gsmlib.throughput.ThroughputMonitor;
import com.beltarex.gsmlib.ui.activities.FileSelectorActivity;
import com.beltarex.gsmlib.ui.dialog.ConfirmationDialog;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.NullLogger;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.io.File;
import java.util.Locale;

public class DbManagerFragment extends ScreenTrackingFragment implements DialogInterface.OnCancelListener,
        ImportListener, ThroughputMonitor.SampleListener, SimSlotMonitor.SlotListener {

    /**
     * Request codes that route each result to its branch in onActivityResult; the two clear codes
     * are set as target request codes on the confirmation dialogs.
     */
    private static final int REQ_CODE_CLEAR_MEASUREMENTS = 1;
    private static final int REQ_CODE_CLEAR_LOCATIONS = 2;
    private static final int REQ_CODE_IMPORT_LOCATIONS = 3;

    private TextView strengthEntriesView;
    private TextView speedEntriesView;
    private TextView cellLocationsView;
    /**
     * Non-null only while an import started here is running; set to null when it reports its end
     * or the user cancels.
     */
    private CellImportTask importTask;
    /**
     * Created once per fragment instance and reused for every import; cancelling it stops the
     * import through onCancel.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NullLogger.logEvent("DBManagerFragment", "onCreate()");
        // Keeps this instance, with importTask and progressDialog, across activity recreation, so
        // onResume can reattach to a running import.
        setRetainInstance(true);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // A back press on the dialog reaches onCancel, which stops the import.
        progressDialog.setOnCancelListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_db_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        strengthEntriesView = (TextView) view
                .findViewById(R.id.db_manager_strength_entries_number);
        speedEntriesView = (TextView) view.findViewById(R.id.db_manager_speed_entries_number);
        cellLocationsView = (TextView) view.findViewById(R.id.db_manager_cell_locations_number);

        Typeface defaultTypeface = TypefaceCache.getTypeface();
        TextView label = (TextView) view.findViewById(R.id.db_manager_strength_entries_number_label);
        label.setTypeface(defaultTypeface);
        label = (TextView) view.findViewById(R.id.db_manager_speed_entries_number_label);
        label.setTypeface(defaultTypeface);
        label = (TextView) view.findViewById(R.id.db_manager_cell_locations_number_label);
        label.setTypeface(defaultTypeface);

        Button clearMeasurementsButton = (Button) view
                .findViewById(R.id.db_manager_clear_measurements_button);
        // Every action button gets its icon as a left compound drawable through setButtonIcon.
        setButtonIcon(clearMeasurementsButton, R.drawable.ic_delete);
        clearMeasurementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearMeasurementsDialog();
                Analytics.sendEvent("Clicks", "ClearMeasurements",
                        "");
            }
        });

        Button clearCellLocationsButton = (Button) view
                .findViewById(R.id.db_manager_clear_cell_locations_button);
        setButtonIcon(clearCellLocationsButton, R.drawable.ic_delete);
        clearCellLocationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearLocationsDialog();
                Analytics.sendEvent("Clicks", "ClearLocations", "");
            }
        });

        Button importCellLocationsButton = (Button) view
                .findViewById(R.id.db_manager_import_cell_locations_button);
        setButtonIcon(importCellLocationsButton, R.drawable.ic_import);
        importCellLocationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationFileSelector();
                Analytics
                        .sendEvent("Clicks", "ImportLocations", "");

            }
        });
        // Runs last, once the layout is ready; it changes the activity's action bar, not this
        // layout.
        hideSaveAction();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The count views are dropped with the layout, so the update methods must only run while a
        // view exists; the listeners that call them are registered in onResume and removed in
        // onPause.
        strengthEntriesView = null;
        speedEntriesView = null;
        cellLocationsView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        NullLogger.logEvent("DBManagerFragment", "onResume()");
        MonitoringApplication.getSignalMonitor().addListener(this);
        MonitoringApplication.getThroughputMonitor().addListener(this);
        // Counts are re-read on every resume because the tables may have changed while this screen
        // was away.
        updateStrengthEntriesCount();
        updateSpeedEntriesCount();
        updateCellLocationsCount();

        // Reattach to an import that is still running; one that ended while paused reports its end
        // through setListener, which drops the task.
        if (importTask != null) {
            importTask.setListener(this);
            // Checked again because setListener above can end the import and set importTask to
            // null; showing the dialog then would leave it up with no import behind it.
            if (importTask != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onPause() {
        NullLogger.logEvent("DBManagerFragment", "onPause()");
        super.onPause();
        MonitoringApplication.getSignalMonitor().removeListener(this);
        MonitoringApplication.getThroughputMonitor().removeListener(this);

        // Detaching keeps the task running but stops its callbacks from reaching a paused
        // fragment; the reference is kept so onResume can reattach.
        if (importTask != null) {
            importTask.setListener(null);
            progressDialog.dismiss();
        }
    }

    /**
     * Relies on the host being an AppCompatActivity whose action bar custom view holds
     * action_bar_save; the save button is hidden and its click handler removed on this screen.
     */
    private void hideSaveAction() {
        View saveView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                .findViewById(R.id.action_bar_save);
        saveView.setVisibility(View.GONE);
        saveView.setOnClickListener(null);
    }

    /**
     * The sample values are not used; each sample only triggers a fresh row count.
     */
    @Override
    public void onSample(long downloaded, long uploaded, long latency) {
        updateSpeedEntriesCount();
    }

    void updateSpeedEntriesCount() {
        // Formatting with the default locale writes the count in that locale's digits.
        speedEntriesView.setText(String.format(Locale.getDefault(), "%d",
                SpeedTable.getSpeedCount()));
    }

    @Override
    public void onSlotsChanged(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor, CellInfoMonitor defaultMonitor) {
        updateStrengthEntriesCount();
    }

    void updateStrengthEntriesCount() {
        strengthEntriesView.setText(String.format(Locale.getDefault(), "%d",
                StrengthDao.countStrengthRows()));
    }

    void showClearMeasurementsDialog() {
        String message = getString(R.string.dbmanager_confirm_measurements_clear);
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                ConfirmationDialog.ConfirmationType.CLEAR_MEASUREMENTS, message);
        // The dialog returns its answer to onActivityResult under this code.
        confirmationDialog.setTargetFragment(this, REQ_CODE_CLEAR_MEASUREMENTS);
        confirmationDialog.show(getActivity().getSupportFragmentManager(),
                "ConfirmationDialogFragment");
    }

    void showClearLocationsDialog() {
        String message = getString(R.string.dbmanager_confirm_cell_locations_clear);
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                ConfirmationDialog.ConfirmationType.CLEAR_LOCATION_DATA, message);
        confirmationDialog.setTargetFragment(this, REQ_CODE_CLEAR_LOCATIONS);
        confirmationDialog.show(getActivity().getSupportFragmentManager(),
                "ConfirmationDialogFragment");
    }

    void openLocationFileSelector() {
        Intent intent = new Intent(getActivity(), FileSelectorActivity.class);
        // Restricts the picker to files ending in csv or clf.
        intent.putExtra("FilterByExtension", new String[] {
                "csv",
                "clf"
        });
        intent.putExtra("Title",
                getString(R.string.dbmanager_select_cell_locations_file));
        startActivityForResult(intent, REQ_CODE_IMPORT_LOCATIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_CLEAR_MEASUREMENTS:
                // A missing "extra_result" counts as false, so the data is only cleared on an
                // explicit yes.
                boolean cleared = data.getBooleanExtra("extra_result", false);
                if (cleared) {
                    // Clearing measurements empties both the strength and the speed tables, and
                    // each count is refreshed after its own clear.
                    StrengthDao.clearStrength();
                    updateStrengthEntriesCount();
                    SpeedTable.clearSpeed();
                    updateSpeedEntriesCount();
                }
                break;
            case REQ_CODE_CLEAR_LOCATIONS:
                cleared = data.getBooleanExtra("extra_result", false);
                if (cleared) {
                    LocationTable.clearLocations();
                    updateCellLocationsCount();
                }
                break;
            case REQ_CODE_IMPORT_LOCATIONS:
                // Data is null when the picker closes without a choice, and then nothing is
                // imported.
                if (data != null) {
                    ParcelablePair selection = data
                            .getParcelableExtra(ParcelablePair.class.getCanonicalName());
                    if (selection != null && selection.value != null) {
                        // The selection pair holds the directory as key and the file name as
                        // value, for example key "/sdcard" and value "cells.csv" give
                        // /sdcard/cells.csv.
                        File csvFile = new File(selection.key, selection.value);
                        importTask = new CellImportTask(csvFile,
                                getString(R.string.dbmanager_import_in_progress));
                        // The listener is set before execute so the first progress message already
                        // reaches this fragment.
                        importTask.setListener(this);
                        importTask.execute();
                    }
                }
                break;
            default:
                // Request codes not started by this fragment are passed to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    void updateCellLocationsCount() {
        cellLocationsView.setText(String.format(Locale.getDefault(), "%d",
                LocationTable.getLocationCount()));
    }

    /**
     * The first message of an import shows the dialog, and each later message replaces its text.
     */
    @Override
    public void onMessage(String message) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(message);
    }

    /**
     * Treats this call as the end of the import: it closes the dialog, drops the task, shows the
     * finished toast, reloads the location count and reports the value to analytics.
     */
    @Override
    public void onPercent(int percent) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clearing the task here keeps onResume from reattaching to an import that has already
        // ended.
        importTask = null;
        Toast.makeText(getActivity(), R.string.dbmanager_import_finished, Toast.LENGTH_LONG).show();
        updateCellLocationsCount();
        Analytics.sendEvent("CellLocations", "Import",
                Integer.toString(percent));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with true lets the task's thread be interrupted; the task is then dropped so
        // later resumes do not reattach to it.
        if (importTask != null) {
            importTask.cancel(true);
        }
        progressDialog.dismiss();
        importTask = null;
    }

    /**
     * Takes a TextView so any Button, which extends it, can be passed; VectorDrawableCompat loads
     * the vector icon with the activity's theme.
     */
    private void setButtonIcon(TextView view, int drawableId) {
        view.setCompoundDrawablesWithIntrinsicBounds(
                VectorDrawableCompat.create(getActivity().getResources(), drawableId,
                        getActivity().getTheme()), null, null, null);
    }
}
