/*
 * Drives the Mail target's password reset through a fingerprint check, with the local reset server
 * configured to ask for knowledge-based answers and a fingerprint. Each test first shapes the
 * device the way the app will probe it. For readers from Android M this means Robolectric's
 * fingerprint manager, the package feature and the permission. For older devices it means the
 * Spass static flags plus overridden Build fields. The test then opens the target, answers and
 * taps reset through TestSupport, and reads the dialog or result that follows. A test that changes
 * the device part-way calls resetApp first, so the fingerprint checker is probed again.
 */
package com.obriria.mobilereset;

import static com.obriria.mobilereset.TestSupport.act;
import static com.obriria.mobilereset.TestSupport.dialog;
import static com.obriria.mobilereset.TestSupport.dialogMessage;
import static com.obriria.mobilereset.TestSupport.text;
import static com.obriria.mobilereset.TestSupport.waitFor;
import static com.obriria.mobilereset.TestSupport.waitForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.obriria.mobilereset.fingerprint.FingerprintChecker;
import com.obriria.mobilereset.model.SessionInfo;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private Application app;

    /**
     * The singletons are cleared before saveRegistration, so the registration goes into a fresh
     * Settings instance. startServer keeps a running server whose overrides match, so it only
     * restarts after a test that used other overrides.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer("config.authList=kba,fingerprint");
        TestSupport.saveRegistration(TestSupport.PASSWORD);
        app = RuntimeEnvironment.getApplication();
    }

    /** The device's native reader, as the next start of the app probes it. */
    private ShadowFingerprintManager reader(boolean present, int fingerprints, boolean permitted) {
        // present drives both the package feature and the manager's hardware flag, so a device
        // with no reader looks consistent to either check. fingerprints is the number of enrolled
        // fingers, and 0 means none.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, present);
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(present);
        manager.setDefaultFingerprints(fingerprints);
        // The permission is set explicitly in both directions because one test calls this several
        // times, and an earlier call may already have granted it.
        if (permitted)
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        else
            shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        // The shadow is returned so the test can make the pending authentication succeed or fail.
        return manager;
    }

    /**
     * The password is always empty here, so a successful reset lets the server choose the
     * password. Idling the main looper runs the work the tap posted before the caller looks for a
     * dialog.
     */
    private static TargetResetUnlockActivity resetMail(String firstAnswer) throws Exception {
        TargetResetUnlockActivity screen = act("Mail", R.id.buttonResetPassword, firstAnswer, "");
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A Samsung device before Android M, as the app's probe at start sees it. */
    private void samsung(boolean reader) {
        Spass.fingerprintReader = reader;
        SpassFingerprint.registeredFinger = reader;
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The real manufacturer and SDK level are kept and restored in the finally block, because
        // Build's static fields would otherwise carry the older-device view into later probes and
        // tests.
        String manufacturer = Build.MANUFACTURER;
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // The checker is obtained while the fields are overridden, so its probe sees this
            // device. resetApp clears the same static field, which is why samsung(false) is only
            // called after a resetApp.
            FingerprintChecker.getFingerprintChecker(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * With one enrolled finger and the permission granted, the reset tap first shows the
     * fingerprint prompt. Only after authenticationSucceeds does the flow reach a result. The
     * empty password field leads to a shown password 12 characters long.
     */
    @Test
    public void aRecognisedFingerGoesOnToTheAnswersAndTheReset() throws Exception {
        ShadowFingerprintManager manager = reader(true, 1, true);
        TargetResetUnlockActivity screen = resetMail("Rex");
        assertEquals(screen.getString(R.string.fingerprint_description), dialogMessage());

        manager.authenticationSucceeds();
        waitForResult(screen);

        assertEquals(screen.getString(R.string.result_success), text(screen, R.id.textViewResult));
        assertEquals(12, text(screen, R.id.textViewResultPassword).length());
    }

    /**
     * A failed match only changes the message and leaves the dialog open for another try. An error
     * closes it and shows the error's own text, and the result layout stays hidden.
     */
    @Test
    public void anUnknownFingerKeepsTheDialogAndAnErrorShowsItsText() throws Exception {
        ShadowFingerprintManager manager = reader(true, 1, true);
        TargetResetUnlockActivity screen = resetMail("Rex");
        Dialog fingerprintDialog = dialog();

        manager.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fingerprintDialog.isShowing());
        assertEquals(screen.getString(R.string.fingerprint_fail), dialogMessage());

        // The shadow holds the callback the app passed to authenticate in its pendingCallback
        // field. Reading it by reflection lets the test call onAuthenticationError directly.
        FingerprintManager.AuthenticationCallback pending = ReflectionHelpers.getField(manager, "pendingCallback");
        pending.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too many attempts.", dialogMessage());
        assertTrue(!fingerprintDialog.isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutResult).getVisibility());
    }

    /**
     * The check is observed through the shadow: after the negative button, its pendingCallback
     * must be null.
     */
    @Test
    public void theDialogsCancelButtonEndsTheCheck() throws Exception {
        ShadowFingerprintManager manager = reader(true, 1, true);
        resetMail("Rex");

        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(manager, "pendingCallback"));
    }

    /**
     * Three probes run in one test, each after resetApp so the checker is built again: no
     * hardware, then hardware with no enrolled finger, then a finger without the USE_FINGERPRINT
     * permission. Each is reported by its own dialog message.
     */
    @Test
    public void aMissingReaderFingerOrPermissionIsReported() throws Exception {
        reader(false, 0, true);
        TargetResetUnlockActivity screen = resetMail("Rex");
        assertEquals(screen.getString(R.string.password_reset_fingerprint_no_hardware), dialogMessage());

        TestSupport.resetApp();
        reader(true, 0, true);
        resetMail("Rex");
        // The screen from the first probe is only used here to resolve string resources.
        assertEquals(screen.getString(R.string.password_reset_no_fingerprints_enrolled), dialogMessage());

        TestSupport.resetApp();
        reader(true, 1, false);
        resetMail("Rex");
        assertEquals(screen.getString(R.string.password_reset_no_fingerprint_permissions), dialogMessage());
    }

    /**
     * An identify status of 16 makes the app show the identification error. Setting 100 and
     * tapping reset again on the same screen reaches a success. The last probe has no reader and
     * no registered finger, and it reports missing hardware.
     */
    @Test
    public void samsungReadersBeforeAndroidMUseSamsungPass() throws Exception {
        samsung(true);
        SpassFingerprint.identifyStatus = 16;
        TargetResetUnlockActivity screen = resetMail("Rex");
        assertEquals(screen.getString(R.string.password_reset_error_fingerprint_identification), dialogMessage());

        SpassFingerprint.identifyStatus = 100;
        screen.findViewById(R.id.buttonResetPassword).performClick();
        waitForResult(screen);
        assertEquals(screen.getString(R.string.result_success), text(screen, R.id.textViewResult));

        TestSupport.resetApp();
        samsung(false);
        resetMail("Rex");
        assertEquals(screen.getString(R.string.password_reset_fingerprint_no_hardware), dialogMessage());
    }

    @Test
    public void anOptionalFingerprintIsChosenByTheReaderFoundAtStart() throws Exception {
        // These overrides differ from setUp's, so the server is restarted with the fingerprint
        // listed first and marked optional.
        TestSupport.startServer("config.authList=fingerprint(optional),kba");
        reader(true, 1, true);
        resetMail("");
        // With a reader present no questions are loaded, which is why resetMail was given an empty
        // first answer.
        assertEquals(0, SessionInfo.getInstance().getQuestions().length);
        assertEquals(app.getString(R.string.fingerprint_description), dialogMessage());

        TestSupport.resetApp();
        // Without this reset, getLatestDialog would still return the prompt from the first half,
        // and the final null check could not pass.
        ShadowDialog.reset();
        reader(false, 0, true);
        TargetResetUnlockActivity screen = resetMail("Rex");
        waitForResult(screen);
        assertEquals(screen.getString(R.string.result_success), text(screen, R.id.textViewResult));
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }
}
