/*
 * Registration screen whose button passes the typed code to the Presenter's ClickRegistration. The
 * presenter can call back AskContinueWithURL, whose positive button calls ContinueRegistration,
 * and switchToSuccessValidation, which puts the screen into home-button mode. After that switch,
 * the same button opens HomeActivity and finishes this screen instead of registering again.
 * Progress and message callbacks follow the same runOnUiThread pattern as the other screens.
 * Unlike those callbacks, AskContinueWithURL builds its dialog directly, so it has to be called on
 * the UI thread.
 */
package com.obriria.mobilereset;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obriria.mobilereset.presenter.IPresenterInteraction;
import com.obriria.mobilereset.presenter.Presenter;

public class RegisterActivity extends AppCompatActivity implements IPresenterInteraction {

    private Presenter mPresenter;
    private EditText editRegCode;
    private TextView textViewButtonText;
    private TextView progressBarText;
    private View progressBarLayout;

    /**
     * Counts caption-image taps; it drives which preset code, if any, is placed in the field.
     */
    private int debugTaps = 0;
    /**
     * Set to true only in switchToSuccessValidation; it decides what the main button does.
     */
    boolean isHomeButtonMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        editRegCode = findViewById(R.id.editTextRegistrationCode);
        textViewButtonText = findViewById(R.id.textViewRegister);
        progressBarText = findViewById(R.id.textViewProgressBar);
        progressBarLayout = findViewById(R.id.layoutProgressBar);
        progressBarLayout.setVisibility(View.GONE);

        mPresenter = Presenter.getInstance(this);
    }

    // Repeated taps on the caption image fill in preset registration codes
    public void onCaptionImageClick(View v) {
        // Taps one to three do nothing. Taps four to eight each put a different preset string in
        // the field. The ninth tap reaches the default branch, which resets the count to 0, so the
        // tenth tap counts as 1 and four more taps are needed before presets restart.
        this.debugTaps++;

        if (debugTaps >= 4) {
            switch (debugTaps) {
                case 4:
                    editRegCode.setText("RegCode-NWI2YmI1YTgtNmI2Ni00MjE4LWJlYjUtZTZkNTczNjcxNGM1OjkwMjQ3MTQ2MzY6MDAxOTM2NjU6cGFzc3dvcmRyZXNldC50LW1vYmlsZS5jb20vbW9iaWxlZXh0c2VydmljZS9TZXJ2aWNlLmFzbXg=");
                    break;
                case 5:
                    editRegCode.setText("Registration code-YzMxZjIwYTYtZmQ1NS00YTg1LThhODMtYTg2YjkyYTAzM2NiOjkwMjQwNjc3NDA6Ym11cnJheTptb2JpbGVyZXNldC5xdWlja2ZhY3Rvci5jby9FeHRlcm5hbFNlcnZpY2UvU2VydmljZS5hc214");
                    break;
                case 6:
                    editRegCode.setText("RegCode-YTk2NDk2YTctZWZhOC00NTBmLWFiZWMtYzYwYmUyZjhhYjdiOjkwMjQ3MTQ2MzY6MDAxOTM2NjU6cGFzc3dvcmRyZXNldC50LW1vYmlsZS5jb20vbW9iaWxlZXh0c2VydmljZS9TZXJ2aWNlLmFzbXg=");
                    break;
                case 7:
                    editRegCode.setText("Registration code-ZDFkNWJmMDYtZWIyMi00YzViLTgxMTEtMDQyNzY0MzQ1NjQzOjkwMjQwNjc3NDA6Ym11cnJheTptb2JpbGVyZXNldC5xdWlja2ZhY3Rvci5jby9FeHRlcm5hbFNlcnZpY2UvU2VydmljZS5hc214");
                    break;
                case 8:
                    editRegCode.setText("RegCode-Zjc1M2ViZGQtMzQwMS00NTQwLWJkNGYtZjE0ZDVmNDVjNzJlOjkwMjQ3MTQ2MzY6MDAxOTM2NjU6cGFzc3dvcmRyZXNldC50LW1vYmlsZS5jb20vbW9iaWxlZXh0c2VydmljZS9TZXJ2aWNlLmFzbXg=");
                    break;
                default:
                    debugTaps = 0;
                    break;
            }
        }
    }


    /**
     * The button works in two modes: after a successful validation it navigates home, otherwise it
     * submits the code.
     */
    public void onRegistartionClick(View v) {
        if (isHomeButtonMode) {

            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            // Finishing removes the registration screen from the back stack, so Back from home
            // does not return to it.
            this.finish();

        } else {

            // The raw text is passed as typed, with no trimming or empty check, so an empty field
            // reaches the presenter as an empty string.
            String regCode = editRegCode.getText().toString();

            mPresenter.ClickRegistration(regCode);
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
        this.ShowMessage(idCaption, getString(idMessage));
    }

    @Override
    public void ShowMessage(final int idCaption, final String message) {
        final RegisterActivity activity =this;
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

    public void AskContinueWithURL(String registrationURL) {

        AlertDialog alert = new AlertDialog.Builder(this).create();

        alert.setTitle(R.string.registration_url_alert_title);
        // The URL is substituted into the placeholder of the resource text with String.format.
        alert.setMessage(String.format(getString(R.string.registration_url_alert_text), registrationURL));
        // The negative button only closes the dialog, so registration does not proceed and the
        // user stays on the code entry.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.registration_url_alert_button_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.registration_url_alert_button_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this positive choice lets the presenter go on with the URL it was
                        // asked about.
                        mPresenter.ContinueRegistration();
                    }
                });

        alert.show();

    }

    /**
     * EditText.setText(int) replaces the typed code with the message resource, and the button
     * caption is relabelled. Setting the flag makes the next button click navigate home instead of
     * submitting.
     */
    public void switchToSuccessValidation(final int idMessage, final int idButtonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editRegCode.setText(idMessage);
                textViewButtonText.setText(idButtonText);
                isHomeButtonMode=true;
            }
        });
    }
}
