// Stand-in for the Samsung Pass SDK, which no registry serves: only the members that
// FingerprintCheckerSamsung calls. The build compiles it in place of the SDK jar.
package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * The Samsung fingerprint reader. Whether a finger is registered and the status an identification
 * finishes with are device state, set by the caller.
 */
public class SpassFingerprint {
    /** Device state: whether a finger is registered on the reader. */
    public static boolean registeredFinger = false;
    /** Device state: the status the next identification finishes with (0: success). */
    public static int identifyStatus = 0;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return registeredFinger;
    }

    /** Runs one identification, reporting each stage to the listener in order. */
    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        listener.onReady();
        listener.onStarted();
        listener.onFinished(identifyStatus);
        listener.onCompleted();
    }

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }
}
