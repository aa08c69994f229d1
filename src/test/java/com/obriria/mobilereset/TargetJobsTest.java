/*
 * Runs the home, target list, reset and unlock flows against the local reset server with default
 * data, checking both the screens and which requests reached the server. setUp clears the app's
 * singletons, makes sure a server with no overrides is running, saves a registration and empties
 * serverLog. Tests needing other server data restart it with overrides, and the next setUp
 * restarts it again because the overrides differ. The 300 ms sleeps before log checks give request
 * threads time to send anything they would send.
 */
package com.obriria.mobilereset;

import static com.obriria.mobilereset.TestSupport.act;
import static com.obriria.mobilereset.TestSupport.answer;
import static com.obriria.mobilereset.TestSupport.dialogMessage;
import static com.obriria.mobilereset.TestSupport.home;
import static com.obriria.mobilereset.TestSupport.next;
import static com.obriria.mobilereset.TestSupport.open;
import static com.obriria.mobilereset.TestSupport.serverLog;
import static com.obriria.mobilereset.TestSupport.targets;
import static com.obriria.mobilereset.TestSupport.text;
import static com.obriria.mobilereset.TestSupport.waitFor;
import static com.obriria.mobilereset.TestSupport.waitForResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.obriria.mobilereset.model.SessionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class TargetJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        TestSupport.saveRegistration(TestSupport.PASSWORD);
        // A kept server's log still holds earlier tests' requests. Clearing it after the start
        // means the log checks only see this test's requests.
        serverLog.clear();
    }

    /**
     * serverLog is a synchronized list, but streaming over it is not atomic while the reader
     * thread appends. Holding the list's lock covers the whole scan. Matching is by substring, so
     * a pattern also matches longer lines that contain it.
     */
    private static boolean logged(String request) {
        synchronized (serverLog) {
            return serverLog.stream().anyMatch(line -> line.contains(request));
        }
    }

    /**
     * Replaces the Wi-Fi connection info, so the requests that follow choose their URL by this
     * SSID.
     */
    private static void setSsid(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Home's first display loads the configuration and the server data's two questions, and ends
     * with the progress layout hidden.
     */
    @Test
    public void homeLoadsTheConfigurationAndTheQuestions() throws Exception {
        HomeActivity home = home();

        assertEquals(home.getString(R.string.home_info_connect_ok), text(home, R.id.textViewInfo));
        assertTrue(home.findViewById(R.id.button_home_applications).isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.layoutProgressBar).getVisibility());
        assertArrayEquals(new String[] {"What was the name of your first pet?", "In which city were you born?"},
                SessionInfo.getInstance().getQuestions());
    }

    /**
     * With a registration made from the wrong password the token is refused. Home shows the
     * connection error, and tapping the targets button reports the 401 in a dialog without
     * starting the target screen.
     */
    @Test
    public void aRefusedTokenShowsTheConnectionErrorAndTheTargetListFailure() throws Exception {
        TestSupport.saveRegistration("WrongPassword");
        HomeActivity home = home();
        assertEquals(home.getString(R.string.home_info_connection_error), text(home, R.id.textViewInfo));

        home.findViewById(R.id.button_home_applications).performClick();
        assertTrue(dialogMessage().contains("401"));
        assertEquals(View.GONE, home.findViewById(R.id.layoutProgressBar).getVisibility());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * The target list fills one button per target with name and user on two lines and hides the
     * unused buttons. Home's progress layout may only hide after the target screen has opened,
     * hence the waitFor.
     */
    @Test
    public void theTargetListFillsTheButtonsAndHidesHomesProgress() throws Exception {
        HomeActivity home = home();
        TargetActivity targets = targets(home);

        assertEquals("Mail\n" + TestSupport.USER, text(targets, R.id.buttonTarget_0));
        assertEquals("VPN\njdoe", text(targets, R.id.buttonTarget_1));
        assertEquals(View.GONE, targets.findViewById(R.id.buttonTarget_2).getVisibility());
        waitFor(() -> home.findViewById(R.id.layoutProgressBar).getVisibility() == View.GONE);
    }

    /**
     * Eleven targets are added straight to the session. The tenth, T9, fills buttonTarget_9, which
     * is the last button.
     */
    @Test
    public void targetsPastTheTenthGetNoButton() {
        for (int n = 0; n < 11; n++)
            SessionInfo.getInstance().addTarget("T" + n, "u");

        TargetActivity targets = Robolectric.buildActivity(TargetActivity.class).setup().get();

        assertEquals("T9\nu", text(targets, R.id.buttonTarget_9));
        assertEquals(View.VISIBLE, targets.findViewById(R.id.buttonTarget_9).getVisibility());
    }

    /**
     * VPN's flags show the unlock button and append the unlock hint to the optional-password hint,
     * while Mail shows reset only. Two questions leave the third answer field hidden. resetApp
     * before opening Mail gives a fresh session, since open starts from a new home.
     */
    @Test
    public void theTargetScreenFollowsTheTargetsFlags() throws Exception {
        TargetResetUnlockActivity vpn = open("VPN");
        assertEquals("VPN", text(vpn, R.id.textViewTargetName));
        assertEquals(View.VISIBLE, vpn.findViewById(R.id.buttonUnlockAccount).getVisibility());
        assertEquals(vpn.getString(R.string.hint_reset_unlock_optional) + " " + vpn.getString(R.string.hint_reset_unlock_for_unlock),
                text(vpn, R.id.textViewHint));
        assertEquals("Answer the 2 security questions.", text(vpn, R.id.textViewNumberQuestions));
        assertEquals("In which city were you born?", text(vpn, R.id.textViewQuestion2));
        assertEquals("", text(vpn, R.id.editTextAnswer2));
        assertEquals(View.GONE, vpn.findViewById(R.id.editTextAnswer3).getVisibility());

        TestSupport.resetApp();
        TargetResetUnlockActivity mail = open("Mail");
        assertEquals(View.VISIBLE, mail.findViewById(R.id.buttonResetPassword).getVisibility());
        assertEquals(View.GONE, mail.findViewById(R.id.buttonUnlockAccount).getVisibility());
        assertEquals(mail.getString(R.string.hint_reset_unlock_optional), text(mail, R.id.textViewHint));
    }

    /**
     * A typed password is sent with the reset, so the result text says the password was set and no
     * password is shown.
     */
    @Test
    public void resetWithATypedPasswordSucceedsWithoutShowingIt() throws Exception {
        TargetResetUnlockActivity screen = act("Mail", R.id.buttonResetPassword, "Rex", "N3w&Pass");
        waitForResult(screen);

        assertEquals(screen.getString(R.string.result_success), text(screen, R.id.textViewResult));
        assertEquals(screen.getString(R.string.result_password_reset_non_random), text(screen, R.id.textViewResultText));
        assertEquals("", text(screen, R.id.textViewResultPassword));
    }

    /**
     * The regex accepts only backslashes and double quotes, exactly twelve of them. Any JSON
     * escape left in the shown password makes it fail.
     */
    @Test
    public void resetWithAnEmptyPasswordShowsTheServersPassword() throws Exception {
        // The server's password has quotes and backslashes, which its JSON answer escapes.
        TestSupport.startServer("passwordLetters=\\\"");
        TargetResetUnlockActivity screen = act("Mail", R.id.buttonResetPassword, "Rex", "");
        waitForResult(screen);

        assertEquals(screen.getString(R.string.result_password_reset), text(screen, R.id.textViewResultText));
        assertTrue(text(screen, R.id.textViewResultPassword).matches("[\\\\\"]{12}"));
    }

    /**
     * With text in the password field, unlock is refused before any request. The hint gets an
     * animation, and after 300 ms neither the answer check nor the unlock appears in the log and
     * no result shows.
     */
    @Test
    public void unlockSendsNothingWhileThePasswordFieldHasText() throws Exception {
        TargetResetUnlockActivity screen = act("VPN", R.id.buttonUnlockAccount, "Rex", "typed");

        assertNotNull(screen.findViewById(R.id.textViewHint).getAnimation());
        Thread.sleep(300);
        assertFalse(logged("op=ValidateKBAAnswers") || logged("op=UnlockAccount"));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutResult).getVisibility());
    }

    /**
     * Unlock goes through only with an empty password field, and the result text then begins with
     * "Account ".
     */
    @Test
    public void unlockWithAnEmptyPasswordFieldUnlocksTheAccount() throws Exception {
        TargetResetUnlockActivity screen = act("VPN", R.id.buttonUnlockAccount, "Rex", "");
        waitForResult(screen);

        assertEquals(screen.getString(R.string.result_success), text(screen, R.id.textViewResult));
        assertTrue(text(screen, R.id.textViewResultText).startsWith("Account "));
    }

    /**
     * Fido is a wrong first answer, so the first reset fails with the wrong-answers message. The
     * result button then only hides the result, so the same screen can retry. After a success the
     * same button finishes the screen, replaces the session id and opens a home that loads again.
     */
    @Test
    public void wrongAnswersFailTheRetrySucceedsAndTheResultButtonGoesHome() throws Exception {
        TargetResetUnlockActivity screen = act("Mail", R.id.buttonResetPassword, "Fido", "");
        waitForResult(screen);
        assertEquals(screen.getString(R.string.result_fail), text(screen, R.id.textViewResult));
        assertEquals(screen.getString(R.string.message_answers_wrong), text(screen, R.id.textViewResultText));

        screen.findViewById(R.id.textViewResultButton).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutResult).getVisibility());

        answer(screen, "Rex", "");
        screen.findViewById(R.id.buttonResetPassword).performClick();
        waitForResult(screen);
        assertEquals(screen.getString(R.string.result_success), text(screen, R.id.textViewResult));

        // The session id is kept so the test can show that the result button replaces the session.
        String session = SessionInfo.getInstance().sessionID;
        screen.findViewById(R.id.textViewResultButton).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(session.equals(SessionInfo.getInstance().sessionID));
        HomeActivity home = next(screen, HomeActivity.class);
        waitFor(() -> !text(home, R.id.textViewInfo).isEmpty());
        assertEquals(home.getString(R.string.home_info_connect_ok), text(home, R.id.textViewInfo));
    }

    /**
     * With requirePassword set, an empty password blocks the reset before any request. The hint
     * switches to the required text and a dialog explains why.
     */
    @Test
    public void aRequiredPasswordMustBeTypedBeforeAReset() throws Exception {
        TestSupport.startServer("config.requirePassword=true");
        TargetResetUnlockActivity screen = act("Mail", R.id.buttonResetPassword, "Rex", "");

        assertEquals(screen.getString(R.string.hint_reset_unlock_required), text(screen, R.id.textViewHint));
        assertEquals(screen.getString(R.string.password_required_message_text), dialogMessage());
        Thread.sleep(300);
        assertFalse(logged("op=ValidateKBAAnswers") || logged("op=ResetPassword"));
    }

    /**
     * The secondary URL and the Wi-Fi names that select it are both overridden. On Cafe, home's
     * question request goes to the primary path. On OfficeNet, the target list goes to the
     * secondary path and never to the primary one.
     */
    @Test
    public void requestsGoToTheSecondaryUrlOnAListedWifi() throws Exception {
        TestSupport.startServer("config.secondaryURL=https://localhost/secondary/Service.asmx", "config.wifiList=OfficeNet,Lab");
        setSsid("Cafe");
        HomeActivity home = home();
        waitFor(() -> logged(" /Service.asmx?op=GetKBAText 200"));

        setSsid("OfficeNet");
        targets(home);
        waitFor(() -> logged(" /secondary/Service.asmx?op=GetTargetList 200"));
        // The leading space keeps " /Service.asmx" from matching inside "/secondary/Service.asmx",
        // where a "y" comes before the slash.
        assertFalse(logged(" /Service.asmx?op=GetTargetList"));
    }
}
