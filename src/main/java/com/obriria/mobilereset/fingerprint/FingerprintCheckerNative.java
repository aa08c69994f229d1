/*
 * Runs a fingerprint check with FingerprintManagerCompat inside an AlertDialog. The dialog and the
 * scan are tied through one CancellationSignal per check. Showing the dialog starts the scan.
 * Dismissing it cancels the scan. A success or a hard error reports to the listener and then
 * dismisses the dialog.
 */
package com.obriria.mobilereset.fingerprint;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;

import com.obriria.mobilereset.R;

public class FingerprintCheckerNative extends FingerprintChecker {

    /**
     * Hardware and enrollment are read once in the constructor. Both flags stay false if the
     * manager is null.
     */
    private FingerprintManagerCompat fingerprintManager;
    private boolean hasFingerprintHardware = false;
    private boolean hasFingerprintEnrolled = false;

    public FingerprintCheckerNative(Context context) {
        super(context);

        fingerprintManager = FingerprintManagerCompat.from(context);
        if (fingerprintManager != null) {
            hasFingerprintHardware = fingerprintManager.isHardwareDetected();
            hasFingerprintEnrolled = fingerprintManager.hasEnrolledFingerprints();
        }
    }

    @Override
    public boolean hasFingerprintsEnrolled() {
        return hasFingerprintEnrolled;
    }

    @Override
    public boolean isHardwarePresented() {
        return hasFingerprintHardware;
    }

    @Override
    public void startCheck(final IFingerprintCheckerListener listener) {
        super.startCheck(listener);

        // With no manager there is nothing to scan, so the error is reported at once with no
        // description and no dialog is shown.
        if (fingerprintManager == null) {
            listener.checkingError(null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.dialog_fingerprint);
            builder.setMessage(R.string.fingerprint_description);
            // A null listener means the button only closes the dialog. The dismiss listener below
            // then turns that close into a cancelled scan.
            builder.setNegativeButton(R.string.fingerprint_cancel_button, null);

            final AlertDialog dialogFingerPrint = builder.create();
            // Closing the dialog, by its cancel button or otherwise, ends the check.
            final CancellationSignal cancellationSignal = new CancellationSignal();
            dialogFingerPrint.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancellationSignal.cancel();
                }
            });
            // Authentication starts only once the dialog is on screen. The callbacks can therefore
            // dismiss a dialog that is really showing.
            dialogFingerPrint.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // No crypto object and no flags. A null handler delivers the callbacks on
                    // the main thread.
                    fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            super.onAuthenticationError(errMsgId, errString);
                            // The error that a closed dialog's cancel brings is not reported.
                            if (cancellationSignal.isCanceled())
                                return;
                            listener.checkingError(errString.toString());
                            // The dismiss also cancels the signal, which ends this scan.
                            dialog.dismiss();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            // A finger that does not match ends nothing. The dialog text changes
                            // and the scan keeps listening, so the listener hears nothing until a
                            // success or an error.
                            dialogFingerPrint.setMessage(context.getString(R.string.fingerprint_fail));
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            listener.succeeded();
                            // The success is reported before the dismiss, so the listener runs
                            // while the dialog is still open.
                            dialog.dismiss();
                        }
                    }, null);
                }
            });
            dialogFingerPrint.show();
        }
    }
}
