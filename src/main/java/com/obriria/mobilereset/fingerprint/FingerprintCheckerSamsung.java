/*
 * Runs the fingerprint check through the Samsung Pass SDK, which shows its own identify dialog.
 * The constructor sets up the SDK and caches whether the hardware exists and a finger is
 * registered. This object is also the SDK's IdentifyListener. Only onFinished acts, turning the
 * status code into a call on the listener that startCheck stored.
 */
package com.obriria.mobilereset.fingerprint;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public class FingerprintCheckerSamsung extends FingerprintChecker implements SpassFingerprint.IdentifyListener {

    private static final String LOG_TAG = "QF5_FP_SAMSUNG";
    private boolean mHasFingerprintsEnrolled = false;
    private boolean mIsHardwarePresented = false;
    private SpassFingerprint fingerprint;

    public FingerprintCheckerSamsung(Context context) {
        super(context);

        Spass spass = new Spass();
        // Setup failures are only logged. Construction goes on, and the feature query below
        // decides the flags.
        try {
            spass.initialize(context);
        } catch (SsdkUnsupportedException e) {
            Log.d(LOG_TAG, "Unsupported exception: " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            Log.d(LOG_TAG, "Unsupported operation: " + e.getMessage());
        }

        mIsHardwarePresented = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        if (mIsHardwarePresented) {
            // The SpassFingerprint object exists only when the feature is enabled, so startCheck
            // relies on isHardwarePresented having been true.
            fingerprint = new SpassFingerprint(context);
            mHasFingerprintsEnrolled = fingerprint.hasRegisteredFinger();
        }
    }

    @Override
    public boolean hasFingerprintsEnrolled() {
        return mHasFingerprintsEnrolled;
    }

    @Override
    public boolean isHardwarePresented() {
        return mIsHardwarePresented;
    }

    @Override
    public void startCheck(final IFingerprintCheckerListener listener) {
        super.startCheck(listener);

        // The listener stored by super is what onFinished calls later.
        fingerprint.startIdentifyWithDialog(context, this, true);
    }

    /**
     * These progress callbacks have nothing to report, so they are left empty.
     */
    @Override
    public void onReady() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onFinished(int eventStatus) {
        // Spass identify status codes: success / password success, then failure and cancel codes
        switch (eventStatus) {
            case 0:
            case 100:
                listener.succeeded();
                break;
            case 4:
            case 7:
            case 8:
            case 12:
            case 13:
            case 16:
                listener.checkingError(null);
                break;
            // Any other status calls neither listener method, so the caller hears nothing for that
            // check.
            default:
                break;
        }
    }
}
