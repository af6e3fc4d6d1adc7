/*
 * Boots the real application from the manifest, resolves and opens the launcher activity, and
 * checks the first screen: the up navigation, the "Connection" title, the connection fragment and
 * the service toggle turned on. It then runs the started service by hand, because Robolectric only
 * records start requests, and checks that the service state and launch counter follow. Finally it
 * renders the decor view into a bitmap and writes a PNG to disk.
 */
package com.beltarex.gsmlib.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.ui.chart.ConnectionInfoFragment;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric creates the application from the manifest, as a phone would, then opens
 * the launcher activity and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Runs before each test, so singletons held over from a previous test's application cannot
     * affect this one.
     */
    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void mainScreenOpensFromTheLauncherAndStartsMonitoring() throws Exception {
        MonitoringApplication app = (MonitoringApplication) RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the start-up code sees the permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest makes this activity the launcher entry.
        assertEquals(MonitoringBaseActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        MonitoringBaseActivity activity = Robolectric.buildActivity(MonitoringBaseActivity.class, launch).setup().get();
        // Runs work the activity posted to the main thread during start-up.
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar actionBar = activity.getSupportActionBar();
        // Tests a single bit of the display options mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Connection", ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).getText());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConnectionInfoFragment);
        // The toggle is already checked before the service has run.
        assertTrue(((ToggleButton) actionBar.getCustomView().findViewById(R.id.action_bar_service_toggle_button)).isChecked());
        // Returns the recorded start request; it is null if nothing was started, and the next line
        // would then throw.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitoringService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start; running it is what the phone would do next.
        Robolectric.buildService(MonitoringService.class, started).create().startCommand(0, 1);
        // Lets anything posted during service creation run before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // onCreate alone sets ServiceOn; startCommand only returns START_STICKY.
        assertEquals(MonitoringServiceState.ServiceOn, app.getServiceState());
        // A single launch in a fresh state counts as 1.
        assertEquals(1, MonitoringApplication.getPreferences().getLaunchCounter());

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, resolved against the test's working directory.
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; compress returns false on
            // failure.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(png.length() > 0);
    }
}
