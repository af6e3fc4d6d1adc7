/*
 * Checks the per-SIM log section, drawer position 3, against a fixed set of strength rows.
 * recordLog writes a service-start row, two serving EDGE cells a minute apart and a service-stop
 * row. The tests read these back as list items, or as the CSV that the save button writes under
 * GsmSignalMonitoring. Saving goes through the export dialog. It first asks which SIM to use when
 * two SIMs are ready, and it asks for storage when that permission is refused.
 */
package com.beltarex.gsmlib.ui.chart;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimLogFragmentTest {

    /**
     * Time of the first row, ten minutes in the past. The later rows are placed 60000, 120000 and
     * 180000 ms after it, so their order is fixed.
     */
    private long start;

    @Before
    public void setUp() {
        Screens.setUp(Screens.ALL);
    }

    /** Service started, serving cells 5001 and 5002 a minute apart, service stopped. */
    private void recordLog() {
        start = System.currentTimeMillis() - 10 * 60000;
        ArrayList<ContentValues> rows = new ArrayList<>();
        // The start and stop rows both use cid and tac -1 and a fifth argument of 0. Apart from
        // time, they differ only in the eighth argument: -1 here and -2 on the last row. The list
        // shows them as the started and stopped messages.
        rows.add(StrengthDao.buildStrengthValues(start, "26202", -1, -1, 0, Integer.MAX_VALUE, 0, -1, true, 0));
        // The fifth argument, -73 here and -91 for cell 5002, is what the list shows under
        // log_entry_rssi.
        rows.add(StrengthDao.buildStrengthValues(start + 60000, "26202", 5001, 300, -73, Integer.MAX_VALUE,
                TelephonyManager.NETWORK_TYPE_EDGE, 0, true, 0));
        rows.add(StrengthDao.buildStrengthValues(start + 120000, "26202", 5002, 300, -91, Integer.MAX_VALUE,
                TelephonyManager.NETWORK_TYPE_EDGE, 0, true, 0));
        rows.add(StrengthDao.buildStrengthValues(start + 180000, "26202", -1, -1, 0, Integer.MAX_VALUE, 0, -2, true, 0));
        StrengthDao.insertStrengths(rows);
    }

    private static Fragment dialog(MonitoringBaseActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void listsSamplesWithServiceStartAndStop() throws Exception {
        recordLog();
        MonitoringBaseActivity activity = Screens.open(3);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.log_widgets_for_sim_1).findViewById(R.id.log_list);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five children: the four rows at positions 1 to 4 in time order, and one item at
                // position 0 ahead of them.
                return list.getChildCount() == 5;
            }
        });
        assertEquals(activity.getString(R.string.msg_service_started), text(list, 1, R.id.log_entry_message));
        assertEquals("5001", text(list, 2, R.id.log_entry_cid));
        assertEquals("-73", text(list, 2, R.id.log_entry_rssi));
        assertEquals("5002", text(list, 3, R.id.log_entry_cid));
        assertEquals(activity.getString(R.string.msg_service_stopped), text(list, 4, R.id.log_entry_message));
    }

    @Test
    public void saveWritesCsvWithTheChosenSeparator() throws Exception {
        recordLog();
        // commit writes synchronously, so the semicolon is stored before the screen reads it
        // during save.
        PreferenceManager.getDefaultSharedPreferences(MonitoringApplication.getInstance()).edit()
                .putString(MonitoringApplication.getInstance().getString(R.string.preference_key_pref_log_delimiter), ";").commit();
        final MonitoringBaseActivity activity = Screens.open(3);
        activity.findViewById(R.id.action_bar_save).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(activity, "ExportCompleteDialogFragment") != null;
            }
        });
        File dir = new File(Environment.getExternalStorageDirectory(), "GsmSignalMonitoring");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("log-short_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // Header, then a status line at each change of service state and one line per sample.
        assertEquals(6, lines.size());
        // A limit of -1 keeps trailing empty fields. Without it, the empty last field of each
        // sample line would be dropped and the field counts would not match.
        assertEquals(5, lines.get(0).split(";", -1).length);
        assertEquals(activity.getString(R.string.msg_service_started), lines.get(1).split(";", -1)[1]);
        // The first cell row changes the state, so an in-service status line comes before its
        // sample. The six lines are: header, started, in service, 5001, 5002, stopped.
        assertEquals(activity.getString(R.string.summary_info_status_in_service), lines.get(2).split(";", -1)[1]);
        // Fields 1 to 4 of a sample line: tac 300, the cid, the value passed as -73 or -91, and an
        // empty field for these rows.
        assertArrayEquals(new String[]{"300", "5001", "-73", ""}, Arrays.copyOfRange(lines.get(3).split(";", -1), 1, 5));
        assertArrayEquals(new String[]{"300", "5002", "-91", ""}, Arrays.copyOfRange(lines.get(4).split(";", -1), 1, 5));
        assertEquals(activity.getString(R.string.msg_service_stopped), lines.get(5).split(";", -1)[1]);
    }

    @Test
    public void bothSimsReadyAskWhichSimToSave() throws Exception {
        // Replaces the single subscription from setUp with two ready SIMs, which makes save ask
        // for a SIM first.
        shadowOf(MonitoringApplication.getInstance().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // The last argument is 1 here, where recordCell always passes 0; picking the second SIM
        // below exports this row.
        StrengthDao.insertStrengths(new ArrayList<>(Arrays.asList(StrengthDao.buildStrengthValues(System.currentTimeMillis() - 60000,
                "26202", 6001, 400, -81, Integer.MAX_VALUE, TelephonyManager.NETWORK_TYPE_EDGE, 0, true, 1))));
        final MonitoringBaseActivity activity = Screens.open(3);
        activity.findViewById(R.id.action_bar_save).performClick();
        // The SIM dialog is added by a posted transaction, so the looper runs before the dialog is
        // looked up.
        Screens.idle();
        DialogFragment simDialog = (DialogFragment) dialog(activity, "SelectSimCardDialogFragment");
        simDialog.getDialog().findViewById(R.id.dialog_sim_2).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(activity, "ExportCompleteDialogFragment") != null;
            }
        });
        File[] files = new File(Environment.getExternalStorageDirectory(), "GsmSignalMonitoring").listFiles();
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // No delimiter preference is set in this test, so the lines are split on commas. The three
        // lines are the header, the in-service status line and the one sample, with the cid in
        // field 2 as in the semicolon file.
        assertEquals(3, lines.size());
        assertEquals("6001", lines.get(2).split(",", -1)[2]);
    }

    @Test
    public void refusedStoragePermissionIsRequestedAndNothingIsSaved() throws Exception {
        recordLog();
        // saveWithoutStorage already checks the masked code 1. The full code is passed back so the
        // activity can route the result to the section's fragment.
        MonitoringBaseActivity activity = Screens.saveWithoutStorage(3, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Screens.idle();
        // With storage refused, neither the completion dialog nor the failure dialog is shown.
        assertNull(dialog(activity, "ExportCompleteDialogFragment"));
        assertNull(dialog(activity, "AlertDialogFragment"));
    }

    private static String text(RecyclerView list, int position, int id) {
        // getChildAt counts laid-out children. That matches list positions here only because these
        // short logs fit on screen from the top.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
