/*
 * Shows up to ten targets as buttons. In onCreate it asks the Presenter for the list, which comes
 * back through setTargets. Each visible button carries its TargetInfo as a tag, and a click hands
 * that button to the Presenter's selectTarget. Progress and message callbacks use the same
 * runOnUiThread pattern as the other screens.
 */
package com.obriria.mobilereset;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obriria.mobilereset.model.SessionInfo;
import com.obriria.mobilereset.presenter.IPresenterInteraction;
import com.obriria.mobilereset.presenter.Presenter;

import java.util.List;

public class TargetActivity extends AppCompatActivity implements IPresenterInteraction {

    private Presenter mPresenter;
    /**
     * Fixed at ten slots; index n holds the view with id buttonTarget_n, which sets the display
     * order of targets.
     */
    private Button[] buttons = new Button[10];
    private TextView progressBarText;
    private View progressBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_target);


        buttons[0] = findViewById(R.id.buttonTarget_0);
        buttons[1] = findViewById(R.id.buttonTarget_1);
        buttons[2] = findViewById(R.id.buttonTarget_2);
        buttons[3] = findViewById(R.id.buttonTarget_3);
        buttons[4] = findViewById(R.id.buttonTarget_4);
        buttons[5] = findViewById(R.id.buttonTarget_5);
        buttons[6] = findViewById(R.id.buttonTarget_6);
        buttons[7] = findViewById(R.id.buttonTarget_7);
        buttons[8] = findViewById(R.id.buttonTarget_8);
        buttons[9] = findViewById(R.id.buttonTarget_9);

        progressBarText = findViewById(R.id.textViewProgressBar);
        progressBarLayout = findViewById(R.id.layoutProgressBar);
        progressBarLayout.setVisibility(View.GONE);

        mPresenter = Presenter.getInstance(this);
        // The request comes after all views are bound, so setTargets always finds the buttons and
        // progress views ready.
        mPresenter.requestTargetList(this);
    }

    public void setTargets(final List<SessionInfo.TargetInfo> targets) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Every button is hidden first, so buttons left from an earlier, longer list do
                // not stay visible; with a null or empty list all stay hidden.
                for (int n = 0; n < buttons.length; n++)
                    hideButton(n);

                if (targets != null) {
                    int n = 0;
                    for (SessionInfo.TargetInfo target : targets) {
                        // Targets past the tenth have no button.
                        if (n >= buttons.length)
                            break;
                        // The tag is what ties the button to its target when it is later passed to
                        // selectTarget.
                        buttons[n].setTag(target);
                        // The label shows the name above the user id. The post-increment uses n
                        // and then advances it, so with three targets buttons 0, 1 and 2 are
                        // filled and 3 to 9 stay hidden.
                        showButton(n++, target.targetName + "\n" + target.targetUserID);
                    }
                }
            }
        });
    }

    /**
     * Out-of-range indices are silently ignored; the same guard is used in hideButton.
     */
    private void showButton(int buttonNumber, String buttonText) {
        if (buttonNumber >= 0 && buttonNumber < buttons.length) {
            buttons[buttonNumber].setText(buttonText);
            buttons[buttonNumber].setVisibility(View.VISIBLE);
        }
    }

    private void hideButton(int buttonNumber) {
        if (buttonNumber >= 0 && buttonNumber < buttons.length)
            buttons[buttonNumber].setVisibility(View.GONE);
    }

    /**
     * The clicked view is matched by reference against the array; a view that is not one of the
     * ten buttons causes no call.
     */
    public void onButtonClick(View v) {

        for (int n = 0; n < buttons.length; n++) {
            if (v == buttons[n]) {
                // The button itself is passed, not its index, so the target comes from the tag set
                // in setTargets.
                mPresenter.selectTarget(buttons[n]);
                break;
            }
        }
    }


    @Override
    public void ShowProgressBar(final String labelText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarText.setText(labelText);
                progressBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void ShowProgressBar(int stringId) {
        String label = getString(stringId);
        this.ShowProgressBar(label);
    }

    @Override
    public void HideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void ShowMessage(int idCaption, int idMessage) {
        // Resolves the message resource to text, then uses the String overload, which shows the
        // dialog on the UI thread.
        this.ShowMessage(idCaption, getString(idMessage));
    }

    @Override
    public void ShowMessage(final int idCaption, final String message) {
        // Needed as the dialog context because "this" inside the Runnable refers to the Runnable.
        final TargetActivity activity =this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = new AlertDialog.Builder(activity).create();
                dlg.setTitle(idCaption);
                dlg.setMessage(message);
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }
        });
    }

}
