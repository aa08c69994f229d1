/*
 * Picks one fingerprint checker per process: a Samsung Pass one on Samsung devices below Android
 * M, and the support-library one everywhere else. Callers read isHardwarePresented and
 * hasFingerprintsEnrolled, then call startCheck with a listener that gets succeeded or
 * checkingError. The base class answers false to both queries.
 */
package com.obriria.mobilereset.fingerprint;

import android.content.Context;
import android.os.Build;

public class FingerprintChecker {

    private static FingerprintChecker fingerprintChecker;
    protected Context context;
    protected IFingerprintCheckerListener listener;

    public static FingerprintChecker getFingerprintChecker(Context context) {
        if (fingerprintChecker == null) {
            if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                fingerprintChecker = new FingerprintCheckerSamsung(context);
            } else {
                fingerprintChecker = new FingerprintCheckerNative(context);
            }
        }

        // The first instance is reused, but its context is replaced by the caller's each time. Its
        // hardware and enrollment flags keep the values measured when it was created.
        fingerprintChecker.context = context;
        return fingerprintChecker;
    }

    public FingerprintChecker(Context context) {
        this.context = context;
    }

    public boolean isHardwarePresented() {
        return false;
    }
    public boolean hasFingerprintsEnrolled() { return false; }

    public void startCheck(IFingerprintCheckerListener listener) {
        this.listener = listener;
    }

    public interface IFingerprintCheckerListener {
        void succeeded();
        void checkingError(String errorDescription);
    }
}
