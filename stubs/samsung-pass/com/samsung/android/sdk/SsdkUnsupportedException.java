// Stand-in for the Samsung Pass SDK, which no registry serves: only the members that
// FingerprintCheckerSamsung calls. The build compiles it in place of the SDK jar.
package com.samsung.android.sdk;

/** Thrown by Spass.initialize on a device that does not support the SDK. */
public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
