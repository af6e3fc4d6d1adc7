/*
 * Robolectric tests for the database manager section, which setUp opens through the drawer. One
 * test inserts rows directly, checks the counts shown, and clears measurements only after the
 * confirmation dialog's OK. The others import a cell-location CSV through FileSelectorActivity.
 * openSelector writes files in the shadow external storage and follows the import button's
 * start-for-result. importThroughSelector picks the file, hands the selector's result back, then
 * waits for the fragment's import task, with the activity paused or not, and checks the toast and
 * the progress dialog. The last test backs out of the selector with no file.
 */
package com.beltarex.gsmlib.ui.chart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.LocationTable;
import com.beltarex.gsmlib.database.SpeedTable;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.parcel.ParcelablePair;
import com.beltarex.gsmlib.ui.activities.FileSelectorActivity;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbManagerFragmentTest {
    private ActivityController<MonitoringBaseActivity> controller;
    private MonitoringBaseActivity activity;

    @Before
    public void setUp() {
        TestState.reset();
        controller = Robolectric.buildActivity(MonitoringBaseActivity.class).setup();
        activity = controller.get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Position 5 opens the database manager, and idling commits its fragment before any test
        // looks.
        drawer.performItemClick(null, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the number a counter TextView shows, as text, so the asserts compare strings such as
     * "2".
     */
    private String count(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the clear button and idles so the confirmation DialogFragment is added under its tag.
     * It then clicks OK or cancel inside that dialog's view and idles again, so the outcome
     * reaches the database and the counts.
     */
    private void answerClear(boolean ok) {
        activity.findViewById(R.id.db_manager_clear_measurements_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ConfirmationDialogFragment");
        dialog.getView().findViewById(ok ? R.id.dialog_ok : R.id.dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCountsAndClearsMeasurementsOnlyWhenConfirmed() {
        ArrayList<android.content.ContentValues> rows = new ArrayList<>();
        // Two strength rows are inserted straight into the table, with no service running.
        rows.add(StrengthDao.buildStrengthValues(1000, "25001", 100, 26, -80, Integer.MAX_VALUE, 2, 0, true, 0));
        rows.add(StrengthDao.buildStrengthValues(2000, "25001", 100, 26, -81, Integer.MAX_VALUE, 2, 0, true, 0));
        StrengthDao.insertStrengths(rows);
        // One speed sample is inserted directly. With two rows per sample, the expected 2 means
        // the notification at 3000 adds no rows here.
        SpeedTable.insertSpeedSample(1000, 10, 20);
        // Both monitors notify before the counts are read.
        MonitoringApplication.getSignalMonitor().onUpdate();
        MonitoringApplication.getThroughputMonitor().notifyListeners(3000, 10, 20);
        assertEquals("2", count(R.id.db_manager_strength_entries_number));
        assertEquals("2", count(R.id.db_manager_speed_entries_number)); // two rows per sample
        assertEquals("0", count(R.id.db_manager_cell_locations_number));

        // Cancel keeps both strength rows; OK empties Strength and Speed, and the displayed counts
        // drop to 0.
        answerClear(false);
        assertEquals(2, StrengthDao.countStrengthRows());
        answerClear(true);
        assertEquals(0, StrengthDao.countStrengthRows());
        assertEquals(0, SpeedTable.getSpeedCount());
        assertEquals("0", count(R.id.db_manager_strength_entries_number));
        assertEquals("0", count(R.id.db_manager_speed_entries_number));
    }

    /**
     * Start-for-result request captured by openSelector, kept so its intent can carry the
     * selector's result back to the activity.
     */
    private ShadowActivity.IntentForResult request;

    /** Opens the selector from the import button, after writing a file in the storage folder. */
    private FileSelectorActivity openSelector(String name, String text) throws Exception {
        // Storage must report mounted. The folder holds a subfolder, a .txt file the selector
        // should hide, and the file to import.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        new File(dir, "sub").mkdir();
        new File(dir, "notes.txt").createNewFile();
        FileWriter writer = new FileWriter(new File(dir, name));
        writer.write(text);
        writer.close();

        activity.findViewById(R.id.db_manager_import_cell_locations_button).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The import button asks the selector to show only csv and clf files.
        assertArrayEquals(new String[] {"csv", "clf"}, request.intent.getStringArrayExtra("FilterByExtension"));
        return Robolectric.buildActivity(FileSelectorActivity.class, request.intent).setup().get();
    }

    /** Picks the file in the selector that the import button opens, and waits for the import, paused or not. */
    private void importThroughSelector(String name, String text, boolean paused) throws Exception {
        FileSelectorActivity selector = openSelector(name, text);
        ListView list = (ListView) selector.findViewById(R.id.fs_listview);
        // the folder comes first, the .txt file is filtered out
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("sub", ((File) list.getAdapter().getItem(0)).getName());
        // Position 1 is the written file; picking it sets the selector's result intent read on the
        // next line.
        list.performItemClick(null, 1, 1);
        // The selector's result is delivered to the activity under the original request, which
        // starts the fragment's import task.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The private importTask field is read by reflection so the test can wait for it. Pausing
        // before the task ends checks that the finished toast waits for resume.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(fragment, "importTask");
        if (paused) {
            controller.pause();
        }

        // Polls for up to 10 seconds, idling the main looper every 10 ms so the task's main-thread
        // callbacks run.
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (paused) {
            // While paused no toast is shown; after resume the finished toast must appear.
            assertNull(ShadowToast.getLatestToast());
            controller.resume();
        }
        assertEquals(activity.getString(R.string.dbmanager_import_finished), ShadowToast.getTextOfLatestToast());
        // The progress dialog must be dismissed whether or not the activity was paused.
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(fragment, "progressDialog")).isShowing());
    }

    @Test
    public void importsDecimalFileChosenInSelector() throws Exception {
        // Semicolon-separated with a header line; the area code 1A is stored as hex 0x1A.
        importThroughSelector("cells.csv", "mcc;cell;ac;psc;lat;lon;x;data\n"
                + "25001;100;1A;3;55.5;37.6;x;Centre\n"
                + "25001;1-5;1B;0;55.6;37.7;x;North\n", false);
        assertEquals("2", count(R.id.db_manager_cell_locations_number));
        // Centre is found under cell 196708, that is 100 plus the psc 3 shifted 16 bits (196608),
        // with area code 0x1A = 26 and flag true. North's cell 1-5 becomes (1 << 8) + 5 = 261 and
        // is found with area code 0 and flag false.
        assertEquals("Centre", LocationTable.findLocationCellData(100 + (3 << 16), 0x1A, true));
        assertEquals("North", LocationTable.findLocationCellData((1 << 8) + 5, 0, false));
    }

    @Test
    public void importEndedWhilePausedIsReportedOnReturn() throws Exception {
        // A single row, imported while the activity is paused.
        importThroughSelector("cells.csv", "mcc;cell;ac;psc;lat;lon;x;data\n25001;100;1A;3;55.5;37.6;x;Centre\n", true);
        assertEquals("1", count(R.id.db_manager_cell_locations_number));
    }

    @Test
    public void backLeavesSelectorWithoutFileAndImportsNothing() throws Exception {
        FileSelectorActivity selector = openSelector("cells.csv", "header\n25001;100;1A;3;55.5;37.6;x;Centre\n");
        ListView list = (ListView) selector.findViewById(R.id.fs_listview);
        // Position 0 is the subfolder; clicking it enters sub, which the folder label then shows.
        list.performItemClick(null, 0, 0);
        assertEquals("sub", ((TextView) selector.findViewById(R.id.fs_folder)).getText().toString());
        // A short back (ACTION_UP) returns to the parent listing with its two entries.
        selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, list.getAdapter().getCount());
        // A long-press back leaves the selector. The result pair's value is null, so delivering it
        // shows no toast and imports no location.
        selector.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        Intent result = shadowOf(selector).getResultIntent();
        assertNull(((ParcelablePair) result.getParcelableExtra(ParcelablePair.class.getCanonicalName())).value);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, LocationTable.getLocationCount());
    }
}
