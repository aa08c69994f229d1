// Stand-in for the Samsung Pass SDK, which no registry serves: only the members that
// FingerprintCheckerSamsung calls. The build compiles it in place of the SDK jar.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** The device's Samsung Pass features. Whether the device has the reader is set by the caller. */
public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    /** Device state: whether this device has a Samsung fingerprint reader. */
    public static boolean fingerprintReader = false;

    private boolean initialized = false;

    /** Fails on a device without the reader, as on a device the SDK does not support. */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!fingerprintReader)
            throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
        initialized = true;
    }

    public boolean isFeatureEnabled(int feature) {
        return initialized && feature == DEVICE_FINGERPRINT && fingerprintReader;
    }
}
