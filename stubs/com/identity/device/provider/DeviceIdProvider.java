// Stand-in for the device-id library (not served by any registry): a stable id for this device,
// derived from its build properties.
package com.identity.device.provider;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.UUID;

public final class DeviceIdProvider {
    private DeviceIdProvider() {
    }

    public static String getDeviceId() {
        String source = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(source.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
