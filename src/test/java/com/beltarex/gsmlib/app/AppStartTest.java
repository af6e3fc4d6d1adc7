package com.beltarex.gsmlib.app;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.database.DatabaseManager;
import com.beltarex.gsmlib.service.ServiceState2;
import com.beltarex.gsmlib.service.ServiceStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The start: Robolectric creates the application from the manifest, as a phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void applicationStartsWithItsObjects() {
        MonitoringApplication app = (MonitoringApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MonitoringApplication.getInstance());
        assertNotNull(MonitoringApplication.getPreferences());
        assertNotNull(MonitoringApplication.getSignalMonitor());
        assertNotNull(MonitoringApplication.getLocationManager());
        assertTrue(DatabaseManager.getInstance().openDatabase().isOpen());
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(ServiceState2.ServiceOff, app.getServiceState());

        final List<ServiceState2> states = new ArrayList<>();
        app.addServiceListener(new ServiceStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState2 state) {
                states.add(state);
            }
        });
        app.setServiceState(ServiceState2.ServiceOn);
        assertEquals(2, states.size());
        assertEquals(ServiceState2.ServiceOn, states.get(1));
    }
}
