/*
 * Picks the SubscriptionHolder subclass for the running API level and supplies its
 * SubscriptionManager.
 */
package com.beltarex.gsmlib.cellinfo;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionManager;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.Reflection;

/**
 * Creates the subscription holder matching the API level, or null below API 21.
 */
class SubscriptionHolderFactory {
    static SubscriptionHolder create() {
        SubscriptionHolder subscriptionHolder = null;

        // Checked from the highest level down, so each device matches only the first branch it
        // qualifies for.
        if (Build.VERSION.SDK_INT >= 24) {
            subscriptionHolder = new Api24Subscriptions(getSubscriptionManager());
        } else if (Build.VERSION.SDK_INT >= 22) {
            subscriptionHolder = new Api22Subscriptions(getSubscriptionManager());
        } else if (Build.VERSION.SDK_INT >= 21) {
            // SubscriptionManager.from needs API 22, so on API 21 the instance is built
            // reflectively with no arguments.
            subscriptionHolder = new Api21Subscriptions(reflectSubscriptionManager());
        }

        // Null below API 21, and callers must handle that.
        return subscriptionHolder;
    }

    @TargetApi(21)
    private static SubscriptionManager reflectSubscriptionManager() {
        return (SubscriptionManager) Reflection.newInstance("android.telephony.SubscriptionManager", null);
    }

    @TargetApi(22)
    private static SubscriptionManager getSubscriptionManager() {
        return SubscriptionManager.from(MonitoringApplication.getInstance());
    }
}
