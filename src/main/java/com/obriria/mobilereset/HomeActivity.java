/*
 * Home screen that forwards clicks to the shared Presenter and implements the
 * IPresenterInteraction callbacks: a progress overlay, an info line and OK-only alert dialogs.
 * Navigation asked for through showActivity is deferred: the class is stored and only acted on in
 * the next onResume, which starts it and finishes this screen. The callbacks that change views
 * post their work with runOnUiThread, so they can be invoked off the UI thread. The presenter
 * reference is taken in onCreate and the activity is unregistered from it in onDestroy.
 */
package com.obriria.mobilereset;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obriria.mobilereset.presenter.IPresenterInteraction;
import com.obriria.mobilereset.presenter.Presenter;

public class HomeActivity extends AppCompatActivity implements IPresenterInteraction {

    private Presenter mPresenter;
    private TextView textViewInfo;
    private View button_Application;
    private TextView progressBarText;
    private View progressBarLayout;

    /**
     * Pending screen to open on the next resume; null means nothing is pending.
     */
    private Class activityClass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        mPresenter = Presenter.getInstance(this);

        textViewInfo = findViewById(R.id.textViewInfo);
        button_Application = findViewById(R.id.button_home_applications);
        progressBarText = findViewById(R.id.textViewProgressBar);
        progressBarLayout = findViewById(R.id.layoutProgressBar);
        progressBarLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        mPresenter.unRegisterActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The presenter is told first, so a showActivity call it makes during this call is acted
        // on by the check below in this same resume.
        mPresenter.onHomeDisplayed(this);

        if (activityClass != null) {
            Intent activityIntent = new Intent(this, activityClass);
            startActivity(activityIntent);
            // Cleared before finishing so the same screen is not started twice.
            activityClass = null;
            finish();
        }

    }

    /**
     * Besides enabling or disabling the button, its alpha is dropped to 0.5 so the disabled state
     * is also visible.
     */
    public void setTargetsEnabled(boolean enable) {
        button_Application.setEnabled(enable);
        button_Application.setAlpha(enable ? 1.0f : 0.5f);
    }

    /**
     * Only records the class; nothing opens until onResume runs, where the target is started and
     * this activity finished.
     */
    public void showActivity(Class activityToShow) {
        activityClass = activityToShow;
    }

    public void onHelpClick(View v) {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
    }

    public void onRegistrationClick(View v) {
        Intent regIntent = new Intent(this, RegisterActivity.class);
        startActivity(regIntent);
    }

    public void onTargetClick(View v) {
        mPresenter.onTargetClick(v);
    }


    public void hideMessage() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null text shows as empty.
                textViewInfo.setText(null);
            }
        });

    }

    /**
     * messageId is a string resource id, resolved by TextView.setText(int) on the UI thread.
     */
    public void displayMessage(final int messageId) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewInfo.setText(messageId);
            }
        });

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
        // Captured because inside the Runnable "this" would be the Runnable, not the activity
        // needed as the dialog's context.
        final HomeActivity activity =this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = new AlertDialog.Builder(activity).create();
                dlg.setTitle(idCaption);
                dlg.setMessage(message);
                // The only button is OK, and it just dismisses the dialog; no result goes back to
                // the presenter.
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
