package com.beltarex.gsmlib.app;

import io.fabric.sdk.android.Fabric;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.beltarex.gsmlib.cellinfo.SimSlotMonitor;
import com.beltarex.gsmlib.database.DatabaseHelper;
import com.beltarex.gsmlib.database.DatabaseManager;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.service.ServiceStateListener;
import com.beltarex.gsmlib.throughput.ThroughputMonitor;
import com.beltarex.gsmlib.widget.WidgetUpdater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitoringApplication extends Application {
    private static final String TAG = MonitoringApplication.class.getSimpleName();

    /**
     * The instance of this application.
     */
    private static MonitoringApplication instance;

    /**
     * Application preferences.
     */
    private volatile AppPreferences preferences;

    /**
     * The cell monitor.
     */
    private SimSlotMonitor signalMonitor;

    /**
     * The throughput monitor.
     */
    private ThroughputMonitor throughputMonitor;

    /**
     * Service state listeners.
     */
    private final List<ServiceStateListener> serviceListeners = new CopyOnWriteArrayList<ServiceStateListener>();

    /**
     * Current service state.
     */
    private MonitoringServiceState serviceState = MonitoringServiceState.ServiceOff;

    /**
     * Object created for this application at startup.
     */
    private RefWatcher refWatcher;

    /**
     * Static getter for the singleton instance.
     * @return The application instance.
     */
    public static MonitoringApplication getInstance() {
        return instance;
    }

    /**
     * Static getter for the preferences object.
     * @return The preferences object.
     */
    public static AppPreferences getPreferences() {
        // This dereferences the instance, so calling it or the other static getters before
        // onCreate throws NullPointerException.
        return instance.preferences;
    }

    /**
     * Static getter for the object created at startup.
     * @return The object created at startup.
     */
    public static RefWatcher getRefWatcher() {
        return instance.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // The instance must be set before AppPreferences and DatabaseHelper are created below.
        // Both read MonitoringApplication.getInstance() while being constructed or
        // class-initialized, and would fail if it were still null.
        refWatcher = LeakCanary.install(this);

        // Initialize instance data
        instance = this;

        // Initialize preferences object
        preferences = new AppPreferences(this);

        // Initialize database manager
        DatabaseManager.initialize(new DatabaseHelper());

        // Create the cell monitor
        signalMonitor = new SimSlotMonitor();

        // Create the throughput monitor
        throughputMonitor = new ThroughputMonitor();

        // Create other global objects
        WidgetUpdater widgetUpdater = new WidgetUpdater();
        // The updater is registered both for service state, which it receives right away, and for
        // slot changes.
        addServiceListener(widgetUpdater);
        signalMonitor.addListener(widgetUpdater);

        // Only the monitor holds this tracker, so its once-only reporting flags last for the whole
        // process.
        OperatorStatsTracker statsTracker = new OperatorStatsTracker();
        signalMonitor.addListener(statsTracker);

        // Load the AsyncTask class on the main thread
        try {
            // Loading the class here runs its static initialization on the main thread, not on
            // whichever thread first uses it. Any failure is ignored because nothing reads the
            // result.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

    /**
     * Gets the signal monitor.
     * @return The signal monitor.
     */
    public static SimSlotMonitor getSignalMonitor() {
        return instance.signalMonitor;
    }

    /**
     * Gets the throughput monitor.
     * @return The throughput monitor.
     */
    public static ThroughputMonitor getThroughputMonitor() {
        return instance.throughputMonitor;
    }

    /**
     * Gets current service state.
     * @return The current service state.
     */
    public MonitoringServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Updates the service state, notifies current service listeners.
     * @param newState The new service state.
     */
    public void setServiceState(MonitoringServiceState newState) {
        serviceState = newState;
        // Listeners are called synchronously on the caller's thread, even when the state did not
        // change.
        notifyServiceListeners();
    }

    /**
     * Adds a new service state listener.
     * @param listener The listener.
     */
    public void addServiceListener(ServiceStateListener listener) {
        // Duplicate registrations are ignored. A new listener is called at once with the current
        // state, so it does not wait for the next change.
        if (!serviceListeners.contains(listener)) {
            serviceListeners.add(listener);
            listener.onServiceStateChanged(serviceState);
        }
    }

    /**
     * Removes a service state listener.
     * @param listener The listener.
     */
    public void removeServiceListener(ServiceStateListener listener) {
        if (serviceListeners.contains(listener)) {
            serviceListeners.remove(listener);
        }
    }

    /**
     * Notifies all current service listeners.
     */
    public void notifyServiceListeners() {
        // This iterates over a copy-on-write snapshot, so a listener may add or remove listeners
        // during its callback without ConcurrentModificationException.
        for (ServiceStateListener listener : serviceListeners) {
            listener.onServiceStateChanged(serviceState);
        }
    }

    /** Default tracker of the app */
    private Tracker analyticsTracker;

    /**
     * Gets default tracker for the application.
     */
    public synchronized Tracker getAnalyticsTracker() {
        // The tracker is created lazily, once. The method is synchronized so concurrent first
        // callers share a single tracker.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The period is in seconds: 1800 s sends queued hits every 30 minutes.
            analytics.setLocalDispatchPeriod(1800);
            analyticsTracker = analytics.newTracker("UA-XXXXXXX-X");
            analyticsTracker.enableExceptionReporting(true);
        }
        return analyticsTracker;
    }
}
