/*
 * Shared setup for the chart-screen tests under Robolectric. setUp resets state, grants
 * permissions and installs one active subscription on slot 0. recordCell fills the strength table,
 * and open starts the main screen with the service marked on and selects a drawer section. The
 * screens' updaters post from their own threads, so tests poll with await, which alternates idling
 * the main looper with short sleeps. saveWithoutStorage and awaitExport check the two ends of a
 * save: the storage request when the permission is refused, and the single exported file once a
 * dialog appears.
 */
package com.beltarex.gsmlib.ui.chart;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: one ready SIM in slot 0, permissions, rows, the main screen and
 * waiting for the updaters' threads.
 */
final class Screens {

    /**
     * Must run before any activity is built, so the permissions and the subscription are already
     * in place when the screen reads them. The storage root is created so an export has a parent
     * folder to write under.
     */
    static void setUp(String... permissions) {
        TestState.reset();
        MonitoringApplication app = (MonitoringApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        Environment.getExternalStorageDirectory().mkdirs();
    }

    static final String[] ALL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Serving (or neighbour) LTE rows of one cell on slot 0, one a second up to now. */
    static void recordCell(int cid, int tac, long now, int seconds, int rsrp, boolean serving) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Rows run from oldest to newest and end one second before now, never at now. For seconds
        // = 3 the times are now-3000, now-2000 and now-1000, and the values are rsrp-3, rsrp-2 and
        // rsrp-1. Neighbouring points therefore differ, so a chart's series can be matched point
        // by point.
        for (int i = seconds; i > 0; i--) {
            rows.add(StrengthDao.buildStrengthValues(now - i * 1000L, "26201", cid, tac, -70, rsrp - i % 5,
                    TelephonyManager.NETWORK_TYPE_LTE, 0, serving, 0));
        }
        StrengthDao.insertStrengths(rows);
    }

    /** The main screen with the service on, showing the drawer's section at position. */
    static MonitoringBaseActivity open(int position) {
        // The state is set before the activity is built, so the screen starts in its service-on
        // form.
        MonitoringApplication.getInstance().setServiceState(MonitoringServiceState.ServiceOn);
        MonitoringBaseActivity activity = Robolectric.buildActivity(MonitoringBaseActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Passing the adapter's own id makes this the same click as a tap on that row. idle then
        // runs the posted fragment change, so the section is attached on return.
        drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; the updaters post from their own threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 250 rounds of 20 ms, about five seconds of sleeping. The condition
        // is checked right after each idle, so work that is already posted ends the wait without a
        // sleep.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Opens the section at position with storage refused and taps save: storage must be asked for with requestCode. */
    static MonitoringBaseActivity saveWithoutStorage(int position, int requestCode) {
        // Storage is denied before the activity exists, so the first save click finds it refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MonitoringBaseActivity activity = open(position);
        activity.findViewById(R.id.action_bar_save).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Requests made from a support fragment carry the fragment's index in the upper 16 bits,
        // so only the low 16 bits hold the section's own code.
        assertEquals(requestCode, request.requestCode & 0xffff);
        return activity;
    }

    /** Waits for the export's dialog, which must not be the failure's, and returns the one file saved as prefix_<date>.png. */
    static File awaitExport(final MonitoringBaseActivity activity, String prefix) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for either dialog lets a failed export end the wait at once instead of
                // running to the timeout; the next line then fails on the alert.
                return activity.getSupportFragmentManager().findFragmentByTag("ExportCompleteDialogFragment") != null
                        || activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null;
            }
        });
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment"));
        File[] files = new File(Environment.getExternalStorageDirectory(), "GsmSignalMonitoring").listFiles();
        // A file named like prefix_YYYY-MM-DD_HH-MM.png is required. A second file, or a name of
        // another form, fails with the folder listing in the message.
        if (files.length != 1 || !files[0].getName().matches(prefix + "_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.png")) {
            throw new AssertionError(Arrays.toString(files));
        }
        return files[0];
    }

    static Bitmap decode(File png) throws Exception {
        byte[] bytes = Files.readAllBytes(png.toPath());
        // decodeByteArray returns null for bytes that are not an image, so a caller that reads the
        // width fails there.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static View child(View parent, int containerId) {
        ViewGroup container = (ViewGroup) parent.findViewById(containerId);
        // Returns null while the container has no child yet; the await conditions poll on this
        // until a chart is attached.
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }
}
