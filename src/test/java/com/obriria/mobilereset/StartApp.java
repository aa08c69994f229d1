package com.obriria.mobilereset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, not a test (the test run leaves it out): with the reset server stand-in running,
 * launches the manifest's launcher in Robolectric and prints what the screen shows. -Dapp.steps
 * then acts on it, steps separated by ';': "type ID TEXT", "tap ID" (a view's id name) and
 * "press LABEL" (a button of the dialog shown). Each started screen is followed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Activity current;

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launch);
        settle();

        for (String step : System.getProperty("app.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 2);
            if (words[0].isEmpty())
                continue;
            System.out.println("> " + step.trim());
            if (words[0].equals("tap")) {
                view(words[1]).performClick();
            } else if (words[0].equals("type")) {
                String[] idAndText = words[1].split(" ", 2);
                ((EditText) view(idAndText[0])).setText(idAndText.length > 1 ? idAndText[1] : "");
            } else if (words[0].equals("press")) {
                press(words[1]);
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            settle();
        }
    }

    /** Lets requests finish and started screens open, then prints the screen. */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null)
                show(next);
            Thread.sleep(100);
        }
        System.out.println("== " + current.getClass().getSimpleName());
        print(current.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /** Opens the screen the intent names, as the system would. */
    private void show(Intent intent) throws ClassNotFoundException {
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = current.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        return view;
    }

    private void press(String label) {
        for (Button button : buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (button.getText().toString().equalsIgnoreCase(label)) {
                button.performClick();
                return;
            }
        throw new IllegalArgumentException("no dialog button " + label);
    }

    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button)
            found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Each shown text, with its view's id name where it has one of the app's. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && (view instanceof EditText || ((TextView) view).getText().length() > 0)) {
            String name = view.getId() != View.NO_ID && view.getResources().getResourcePackageName(view.getId()).equals(RuntimeEnvironment.getApplication().getPackageName())
                    ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  " + name + ": " + ((TextView) view).getText().toString().replace("\n", " / ")
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
