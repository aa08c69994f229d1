/*
 * Shared helpers for the Robolectric tests. They start and reuse the reset server as a separate
 * Java process, reset the app's static singletons, save a registration, and drive screens from
 * home to a target's reset or unlock. Robolectric only runs the main looper when told, while
 * requests run on other threads. waitFor therefore alternates idling the looper with short sleeps
 * until a condition holds, and next, home, dialog and waitForResult all build on it. A daemon
 * thread copies the server's output into serverLog, one line per request.
 */
package com.obriria.mobilereset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obriria.mobilereset.fingerprint.FingerprintChecker;
import com.obriria.mobilereset.model.Model;
import com.obriria.mobilereset.model.SessionInfo;
import com.obriria.mobilereset.model.Settings;
import com.obriria.mobilereset.model.SetupInfo;
import com.obriria.mobilereset.presenter.Presenter;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Runs the reset server stand-in for the tests and drives the app's screens. */
final class TestSupport {
    /**
     * USER and SALT go into saved registrations and registration codes. PASSWORD is the one the
     * tests treat as accepted by the server, and URL is the primary service address.
     */
    static final String USER = "5550101";
    static final String PASSWORD = "Tiger42";
    static final String SALT = "a1b2c3d4";
    static final String URL = "https://localhost/Service.asmx";

    /** The stand-in's output: one line a request. */
    static final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());
    /**
     * The live process and the joined overrides it was started with; startServer compares these to
     * decide whether to keep it.
     */
    private static Process server;
    private static String serverConfig;

    private TestSupport() {
    }

    /** The app's singletons outlive a test in Robolectric's sandbox: each test starts fresh. */
    static void resetApp() {
        // Fields are cleared by name through reflection, so renaming one in the app breaks every
        // test at setUp. The Spass fields are static as well and would otherwise carry a previous
        // test's device.
        for (Class<?> c : new Class<?>[] {Presenter.class, Model.class, Settings.class})
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        ReflectionHelpers.setStaticField(SessionInfo.class, "m_Instance", null);
        ReflectionHelpers.setStaticField(SetupInfo.class, "m_Instance", null);
        ReflectionHelpers.setStaticField(FingerprintChecker.class, "fingerprintChecker", null);
        Spass.fingerprintReader = false;
        SpassFingerprint.registeredFinger = false;
        SpassFingerprint.identifyStatus = 0;
    }

    /**
     * Runs the stand-in on stubs/reset-server/data.properties with the given "key=value"
     * overrides; a running one with the same overrides is kept.
     */
    static void startServer(String... overrides) throws Exception {
        // The overrides joined by newlines identify the configuration. The same overrides in the
        // same order reuse a live process, and anything else replaces it.
        String config = String.join("\n", overrides);
        if (server != null && server.isAlive() && config.equals(serverConfig))
            return;
        stopServer();

        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/reset-server/data.properties")) {
            data.load(in);
        }
        for (String override : overrides) {
            // Each override splits at its first "=", so a value may itself contain "=". An
            // override with no "=" makes indexOf return -1 and substring throw.
            int eq = override.indexOf('=');
            data.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        // The merged data is written to a temporary file, deleted when the JVM exits, because the
        // server reads its configuration from a path.
        File file = File.createTempFile("reset-server", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            data.store(out, null);
        }

        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The server source file is run with this JVM's java launcher, given the data file and the
        // stub.tls property. Standard error is merged into standard output so one reader sees
        // everything.
        server = new ProcessBuilder(java, "stubs/reset-server/ResetServer.java", file.getPath(), System.getProperty("stub.tls"))
                .redirectErrorStream(true).start();
        final Process process = server;
        // Each started process gets its own shutdown hook, so it is destroyed even if the JVM
        // exits without stopServer.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Startup lines up to the one containing "listening" are printed, not logged. Reaching end
        // of stream first means the process ended before it was ready.
        while ((line = out.readLine()) != null && !line.contains("listening"))
            System.out.println(line);
        if (line == null)
            throw new IllegalStateException("the reset server stand-in did not start");
        // serverConfig is only set after a successful start, so a failed start is never taken for
        // a running match.
        serverConfig = config;
        // Reading goes on in a daemon thread so the output pipe keeps draining without holding up
        // JVM exit. The loop ends when the process closes its output.
        Thread reader = new Thread(() -> {
            try {
                for (String request; (request = out.readLine()) != null; )
                    serverLog.add(request);
            } catch (Exception ignored) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waiting for the destroyed process to end means it is gone before a replacement
            // starts.
            server.waitFor();
            server = null;
        }
    }

    /** The state a finished registration of USER leaves, as Settings saves it. */
    static void saveRegistration(String password) {
        // Writes through whatever Settings instance is current and saves it to the application, so
        // it belongs after resetApp.
        Settings settings = Settings.getInstance();
        settings.setRegistered(true);
        settings.setRegOrgData("zxcv-1122-tqas-44", "SampleVendor", URL);
        settings.setUserData(USER, SALT, password);
        settings.save(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, while request threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 seconds plus idle time, before the timeout error.
        // The looper is idled before each check so callbacks posted by request threads are
        // delivered.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Builds the activity that the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // peek leaves the intent queued and get then removes it, so a later call sees the next
        // started activity. The started class must match type.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Home, once its first display has loaded the configuration. */
    static HomeActivity home() throws Exception {
        // setup runs the lifecycle through resume. The info text stays empty until the
        // configuration request has finished.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> !text(home, R.id.textViewInfo).isEmpty());
        return home;
    }

    static TargetActivity targets(HomeActivity home) throws Exception {
        home.findViewById(R.id.button_home_applications).performClick();
        return next(home, TargetActivity.class);
    }

    static TargetResetUnlockActivity open(String target) throws Exception {
        TargetActivity targets = targets(home());
        // Scans the ten buttons by id name and matches the "name\n" prefix, so Mail would not
        // match a target named Mailbox.
        for (int n = 0; n < 10; n++) {
            Button button = targets.findViewById(targets.getResources().getIdentifier("buttonTarget_" + n, "id", targets.getPackageName()));
            if (button.getText().toString().startsWith(target + "\n")) {
                button.performClick();
                return next(targets, TargetResetUnlockActivity.class);
            }
        }
        throw new AssertionError("no button for " + target);
    }

    /** Answers the stand-in user's questions, the first as given, and types the password. */
    static void answer(TargetResetUnlockActivity screen, String firstAnswer, String password) {
        ((EditText) screen.findViewById(R.id.editTextAnswer1)).setText(firstAnswer);
        ((EditText) screen.findViewById(R.id.editTextAnswer2)).setText("Springfield");
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
    }

    /** Opens the target from a new home, answers, types the password and taps the button. */
    static TargetResetUnlockActivity act(String target, int button, String firstAnswer, String password) throws Exception {
        // open starts from a new home, so every call repeats the configuration and target list
        // requests.
        TargetResetUnlockActivity screen = open(target);
        answer(screen, firstAnswer, password);
        screen.findViewById(button).performClick();
        return screen;
    }

    static void waitForResult(TargetResetUnlockActivity screen) throws Exception {
        // The result layout becomes visible for failures as well as successes, so callers check
        // its text afterwards.
        waitFor(() -> screen.findViewById(R.id.layoutResult).getVisibility() == View.VISIBLE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest dialog, once one shows. */
    static Dialog dialog() throws InterruptedException {
        // This only waits for some dialog to exist. The latest one may already be dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() throws InterruptedException {
        // Waits for a dialog first, so an empty message here means the dialog's message view is
        // blank.
        dialog();
        return latestMessage();
    }

    /** The latest dialog's message, "" before any. */
    static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads android.R.id.message, the message view that AlertDialog uses.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
