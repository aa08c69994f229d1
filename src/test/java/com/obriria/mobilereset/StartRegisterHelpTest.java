/*
 * Covers the screens around a reset: first start, registration with a code, help, and the password
 * visibility toggle on the target screen. Registration codes are built here as a RegCode- prefix
 * followed by Base64 text of colon-separated fields. They are submitted through RegisterActivity's
 * code field and its register text. Tests that need the reset server start it themselves, and the
 * rest run with only the app's singletons cleared in setUp.
 */
package com.obriria.mobilereset;

import static com.obriria.mobilereset.TestSupport.dialog;
import static com.obriria.mobilereset.TestSupport.dialogMessage;
import static com.obriria.mobilereset.TestSupport.next;
import static com.obriria.mobilereset.TestSupport.text;
import static com.obriria.mobilereset.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obriria.mobilereset.model.SessionInfo;
import com.obriria.mobilereset.model.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartRegisterHelpTest {

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * Joins the password, TestSupport's salt and user, and the service host and path with colons,
     * then Base64-encodes the result on one line after the prefix. The registration test expects
     * localhost/Service.asmx to show up as the https URL in the confirmation dialog. A wrong
     * password still decodes but yields a token the server refuses with 401.
     */
    private static String code(String password) {
        String plain = password + ":" + TestSupport.SALT + ":" + TestSupport.USER + ":localhost/Service.asmx";
        return "RegCode-" + Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Each call builds a fresh RegisterActivity, so two submits in one test use two screens. The
     * resulting dialog is read from the latest dialog, not from the returned screen.
     */
    private RegisterActivity submit(String code) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.editTextRegistrationCode)).setText(code);
        register.findViewById(R.id.textViewRegister).performClick();
        return register;
    }

    /**
     * With no saved registration, home finishes itself and starts registration instead.
     */
    @Test
    public void freshInstallMovesFromHomeToRegistration() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertTrue(home.isFinishing());
        next(home, RegisterActivity.class);
    }

    /**
     * With no active network, home shows the connection error, stays open rather than finishing,
     * and disables the targets button.
     */
    @Test
    public void withoutNetworkHomeShowsTheErrorAndDisablesTargets() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals(home.getString(R.string.home_info_connection_error), text(home, R.id.textViewInfo));
        assertFalse(home.findViewById(R.id.button_home_applications).isEnabled());
        assertFalse(home.isFinishing());
    }

    /**
     * No configuration is loaded here, so the support phone and URL views stay gone. The help text
     * ends with the version line after a blank line.
     */
    @Test
    public void helpShowsTheVersionAndHidesEmptySupportDetails() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        assertTrue(text(help, R.id.textViewHelp).endsWith("\n\nVersion: 1.1.0.191"));
        assertEquals(View.GONE, help.findViewById(R.id.textViewSupportTelLabel).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.textViewSupportURLText).getVisibility());
    }

    /**
     * Waiting for home first loads the configuration, and help fills its support phone and URL
     * from it.
     */
    @Test
    public void helpShowsTheSupportDetailsOfTheLoadedConfiguration() throws Exception {
        TestSupport.startServer();
        TestSupport.saveRegistration(TestSupport.PASSWORD);
        HomeActivity home = TestSupport.home();

        home.findViewById(R.id.button_home_help).performClick();
        HelpActivity help = next(home, HelpActivity.class);

        assertEquals("+1 555 0100", text(help, R.id.textViewSupportTelText));
        assertEquals(View.VISIBLE, help.findViewById(R.id.textViewSupportTelLabel).getVisibility());
        assertEquals("https://support.example.org/help", text(help, R.id.textViewSupportURLText));
    }

    /**
     * A code with no dash part is reported as incomplete. A well-formed code whose decoded text
     * has only two colon fields cannot be decoded.
     */
    @Test
    public void codesOfTheWrongShapeAreRefused() throws Exception {
        RegisterActivity register = submit("RegCode");
        assertEquals(register.getString(R.string.registration_error_incomplete), dialogMessage());

        submit("RegCode-" + Base64.encodeToString("only:two".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(register.getString(R.string.registration_error_cant_decode), dialogMessage());
    }

    /**
     * Submitting shows a confirmation naming the service URL, and its positive button sends the
     * registration. The test then waits for isHomeButtonMode. The settings are reloaded into a new
     * instance to show they were written, and tapping the register text again leads home.
     */
    @Test
    public void registersWithACodeOfTheServersUser() throws Exception {
        TestSupport.startServer();
        RegisterActivity register = submit(code(TestSupport.PASSWORD));
        assertTrue(dialogMessage().contains("https://localhost/Service.asmx"));

        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> register.isHomeButtonMode);

        // After success the code field is reused to show the success message.
        assertEquals(register.getString(R.string.registration_message_success), text(register, R.id.editTextRegistrationCode));
        Settings saved = new Settings();
        saved.load(RuntimeEnvironment.getApplication());
        assertTrue(saved.isRegistered());
        assertEquals(TestSupport.USER, saved.getUserID());
        assertEquals(TestSupport.URL, saved.getRegOrgURL());

        register.findViewById(R.id.textViewRegister).performClick();
        HomeActivity home = next(register, HomeActivity.class);
        waitFor(() -> !text(home, R.id.textViewInfo).isEmpty());
    }

    /**
     * waitFor polls latestMessage because the confirmation dialog stays the latest one until the
     * 401 error dialog appears.
     */
    @Test
    public void aCodeWhoseTokenTheServerRefusesDoesNotRegister() throws Exception {
        TestSupport.startServer();
        RegisterActivity register = submit(code("WrongPassword"));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> TestSupport.latestMessage().contains("401"));
        assertFalse(register.isHomeButtonMode);
        assertFalse(Settings.getInstance().isRegistered());
    }

    /**
     * The caption counts taps: three leave the code field empty, and the fourth fills in a preset
     * code.
     */
    @Test
    public void theFourthTapOnTheCaptionFillsAPresetCode() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View caption = register.findViewById(R.id.imageViewCaption);
        for (int i = 0; i < 3; i++)
            caption.performClick();
        assertEquals("", text(register, R.id.editTextRegistrationCode));

        caption.performClick();
        assertFalse(text(register, R.id.editTextRegistrationCode).isEmpty());
    }

    /**
     * The target screen is built straight from a session holding one target, with no server
     * involved. The password starts visible, and each flashlight tap switches between the masked
     * and visible input types and swaps the icon to match.
     */
    @Test
    public void theFlashlightSwitchesThePasswordBetweenShownAndMasked() {
        SessionInfo session = SessionInfo.getInstance();
        session.addTarget("Mail", TestSupport.USER);
        // The screen is built after selectedTargetInfo is set, so it finds a target when it
        // starts.
        session.selectedTargetInfo = session.targetList.get(0);
        TargetResetUnlockActivity screen = Robolectric.buildActivity(TargetResetUnlockActivity.class).setup().get();
        EditText password = screen.findViewById(R.id.editTextPassword);
        ImageView flashlight = screen.findViewById(R.id.imageViewFlashLight);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

        flashlight.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.drawable.icon_flashlight_off, shadowOf(flashlight.getDrawable()).getCreatedFromResId());

        flashlight.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.drawable.icon_flashlight_on, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
    }
}
