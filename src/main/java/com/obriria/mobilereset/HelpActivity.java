/*
 * Help screen that appends a version line to the help text once per creation. Each time the screen
 * resumes, it reads the support telephone and URL from the shared SessionInfo singleton. Each
 * label and value pair is shown only when its value is non-empty, so values changed while the
 * screen was in the background appear when it returns.
 */
package com.obriria.mobilereset;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obriria.mobilereset.model.SessionInfo;
import com.obriria.mobilereset.model.Settings;

public class HelpActivity extends AppCompatActivity {

    private Settings mSettings;
    private TextView labelTel;
    private TextView labelURL;
    private TextView textTel;
    private TextView textURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        mSettings = Settings.getInstance();

        labelTel = findViewById(R.id.textViewSupportTelLabel);
        labelURL = findViewById(R.id.textViewSupportURLLabel);
        textTel = findViewById(R.id.textViewSupportTelText);
        textURL = findViewById(R.id.textViewSupportURLText);

        String version = "\n\nVersion: 1.1.0.191";

        TextView viewHelp = findViewById(R.id.textViewHelp);



        // The version is appended to whatever text the layout already gave the view, so it follows
        // the help text; being in onCreate, it is added only once per creation, not on every
        // resume.
        viewHelp.setText(viewHelp.getText() + version );
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionInfo sessionInfo = SessionInfo.getInstance();
        String supportTel = sessionInfo.supportTelephone;
        String supportURL = sessionInfo.supportURL;
        // A null or empty number hides both the label and its value, so a bare label never appears
        // without a value next to it.
        if (supportTel == null || supportTel.isEmpty()) {
            labelTel.setVisibility(View.GONE);
            textTel.setVisibility(View.GONE);
        } else {
            textTel.setText(supportTel);
            labelTel.setVisibility(View.VISIBLE);
            textTel.setVisibility(View.VISIBLE);
        }
        // Same rule as the telephone pair: a null or empty URL hides both views, otherwise the
        // text is set and both are made visible again.
        if (supportURL == null || supportURL.isEmpty()) {
            labelURL.setVisibility(View.GONE);
            textURL.setVisibility(View.GONE);
        } else {
            textURL.setText(supportURL);
            labelURL.setVisibility(View.VISIBLE);
            textURL.setVisibility(View.VISIBLE);
        }

    }
}
