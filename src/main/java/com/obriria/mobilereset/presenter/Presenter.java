/*
 * Coordinates the app's screens with the server model. Activities register themselves, user
 * actions arrive through public methods, and the Model answers through the IServerAPICallback
 * methods, which update the registered screen that is waiting. Home start-up loads settings and
 * configuration, plus KBA questions when enabled, and target listing fills SessionInfo and opens
 * the target screen. A reset or unlock passes an optional fingerprint check, then answer
 * validation, then the server operation, while registration decodes a code, confirms its URL,
 * validates it and saves settings. State is shared through the Settings, Model, SessionInfo and
 * SetupInfo singletons and the stored action.
 */
package com.obriria.mobilereset.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;

import com.obriria.mobilereset.HomeActivity;
import com.obriria.mobilereset.R;
import com.obriria.mobilereset.RegisterActivity;
import com.obriria.mobilereset.TargetActivity;
import com.obriria.mobilereset.TargetResetUnlockActivity;
import com.obriria.mobilereset.fingerprint.FingerprintChecker;
import com.obriria.mobilereset.model.IServerAPICallback;
import com.obriria.mobilereset.model.Model;
import com.obriria.mobilereset.model.SessionInfo;
import com.obriria.mobilereset.model.Settings;
import com.obriria.mobilereset.model.SetupInfo;

import org.json.JSONException;
import org.json.JSONTokener;

import java.nio.charset.Charset;

/**
 * One shared instance keeps a reference to each screen type so that asynchronous callbacks can
 * reach the screen that started the request.
 */
public class Presenter implements IServerAPICallback
{
    private static Presenter mInstance = null;
    /**
     * Set after the first home display that finds a network connection, so settings and
     * fingerprint availability are loaded once per instance.
     */
    private boolean appStarted = false;

    private HomeActivity       activityHome;
    private RegisterActivity   activityRegister;
    private TargetActivity     activityTarget;
    private TargetResetUnlockActivity activityResetUnlock;

    private Settings mSettings;
    private Model    mModel;

    private Presenter()
    {
        mSettings = Settings.getInstance();
        mModel    = Model.getInstance();
    }

    /**
     * Created lazily on the first call; every later call returns the same object, so registered
     * screens and the stored action carry across activities.
     */
    public static Presenter getInstance()
    {
        if (mInstance == null)
            mInstance = new Presenter();

        return mInstance;
    }

    /**
     * Fetches the shared instance and registers the calling screen in one step.
     */
    public static Presenter getInstance(Activity activity)
    {
        Presenter presenter = getInstance();

        presenter.registerActivity(activity);

        return presenter;
    }


    /**
     * Stores the activity in the field for its type; an activity of any other type is stored
     * nowhere but still becomes lastContext.
     */
    public void registerActivity(Activity activity)
    {
        if (activity instanceof HomeActivity)
            activityHome = (HomeActivity)activity;
        else if (activity instanceof RegisterActivity)
            activityRegister = (RegisterActivity)activity;
        else if (activity instanceof TargetActivity)
            activityTarget = (TargetActivity)activity;
        else if (activity instanceof TargetResetUnlockActivity)
        {
            // Registering this screen also fills it from the chosen target, so selectedTargetInfo
            // must already be set, as selectTarget does before it starts this screen.
            activityResetUnlock = (TargetResetUnlockActivity)activity;

            SessionInfo.TargetInfo targetInfo = SessionInfo.getInstance().selectedTargetInfo;
            activityResetUnlock.setCaptionText(targetInfo.targetName);
            activityResetUnlock.toggleActionButton(TargetResetUnlockActivity.Actions.ResetPassword, targetInfo.doResetPassword);
            activityResetUnlock.toggleActionButton(TargetResetUnlockActivity.Actions.UnlockAccount, targetInfo.doUnlockAccount);

            int text1ID;
            // The first hint says whether a new password is required or optional; targets that
            // allow unlocking get a second hint as well.
            if (SessionInfo.getInstance().requirePassword)
                text1ID = R.string.hint_reset_unlock_required;
            else
                text1ID = R.string.hint_reset_unlock_optional;

            if (targetInfo.doUnlockAccount)
                activityResetUnlock.setHintText(text1ID, R.string.hint_reset_unlock_for_unlock);
            else
                activityResetUnlock.setHintText(text1ID);
        }

        // Every registration, whatever the activity's type, makes that activity the Settings
        // context.
        Settings.getInstance().lastContext = activity;
    }

    /**
     * Clears the field that matches the activity's type.
     */
    public void unRegisterActivity(Activity activity)
    {
        if (activity instanceof HomeActivity)
            activityHome = null;

        if (activity instanceof RegisterActivity)
            activityRegister = null;
        else if (activity instanceof TargetActivity)
            activityTarget = null;
        else if (activity instanceof TargetResetUnlockActivity)
            activityResetUnlock = null;
    }

    /**
     * Returns true when the system reports an active network that is connected or connecting; with
     * no active network it returns false.
     */
    private boolean connectionPresented(Activity activity)
    {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects activityHome to be registered already, since every branch calls it.
     */
    public void onHomeDisplayed(Activity activity)
    {
        // Without a network the targets stay disabled and start-up is skipped, leaving appStarted
        // false so that start-up runs on the next connected display.
        if ( !connectionPresented(activity))
        {
            activityHome.displayMessage(R.string.home_info_connection_error);
            activityHome.setTargetsEnabled(false);
            return;
        }

        if (!appStarted)
        {
            // Targets are disabled during the first start-up and are enabled only on the
            // registered path below.
            activityHome.setTargetsEnabled(false);

            mSettings.load(activity);

            FingerprintChecker fpchecker = FingerprintChecker.getFingerprintChecker(activity);
            // Touch ID counts as available only when the device has fingerprint hardware and at
            // least one enrolled fingerprint.
            SessionInfo.getInstance().setTouchIDAvailability(
                    fpchecker.isHardwarePresented() && fpchecker.hasFingerprintsEnrolled()
            );
            appStarted = true;
        }

        if ( !mSettings.isRegistered())
        {
            // An unregistered device is sent to registration first, and its targets are not
            // enabled.
            activityHome.showActivity(RegisterActivity.class);
        }
        else
        {
            SessionInfo sessionInfo = SessionInfo.getInstance();

            // Configuration is requested once per session. The reply arrives in
            // doneGetConfiguration, which may chain to the KBA question request before the
            // progress bar is hidden, while the targets are enabled at once.
            if (!sessionInfo.loaded)
            {
                activityHome.ShowProgressBar(R.string.home_message_loading_configuration);
                mModel.retrieveConfiguration(mSettings.getUserID(), this);
            }

            activityHome.setTargetsEnabled(true);
        }
    }

    /**
     * The reply arrives in doneRetrieveTargets, which fills the target list and opens
     * TargetActivity.
     */
    public void onTargetClick(View v)
    {
        activityHome.ShowProgressBar(R.string.progress_get_targets);
        mModel.retrieveTargets(this);
    }

    public void selectTarget(View v)
    {
        // Each target view carries its TargetInfo as its tag; a view without one is ignored.
        SessionInfo.TargetInfo targetInfo = (SessionInfo.TargetInfo)v.getTag();
        if (targetInfo != null) {
            SessionInfo.getInstance().selectedTargetInfo = targetInfo;

            Intent resetUnlockIntent = new Intent(activityTarget, TargetResetUnlockActivity.class);
            activityTarget.startActivity(resetUnlockIntent);
        }
    }

    /**
     * Hands the list collected by doneRetrieveTargets to the given screen.
     */
    public void requestTargetList(TargetActivity activity)
    {
        activity.setTargets(SessionInfo.getInstance().targetList);
    }

    /**
     * Remembers which operation performAction started, because doneValidateAnswers and
     * donePerformAction read it when the asynchronous replies come in.
     */
    private TargetResetUnlockActivity.Actions action;

    /**
     * Runs a reset or unlock in stages: an optional fingerprint check, then performKBAQuestions,
     * whose answer check leads to doneValidateAnswers and the server operation.
     */
    public void performAction(TargetResetUnlockActivity.Actions action) {

        SessionInfo sessionInfo = SessionInfo.getInstance();

        String[] answers = activityResetUnlock.getAnswers();
        // Answers are stored in SessionInfo before any check, including the password check that
        // may stop the flow here.
        sessionInfo.putAnswers(answers);

        this.action = action;
        String newPassword = activityResetUnlock.getNewPassword();

        // Only a reset with requirePassword needs a typed password; an unlock, or a reset where
        // the password is optional, continues.
        if (action == TargetResetUnlockActivity.Actions.ResetPassword && sessionInfo.requirePassword && newPassword.isEmpty()) {
            // Error: password required
            activityResetUnlock.ShowMessage(R.string.password_required_message_title, R.string.password_required_message_text);
            return;
        }

        // An empty password marks the reset as random, and that flag later decides whether the
        // server's password is shown.
        sessionInfo.passwordIsRandom = (newPassword == null || newPassword.isEmpty());

        // The checks run in order: hardware, then enrolled fingerprints, then permission; the
        // first failure shows its message and stops the flow.
        if (sessionInfo.useFingerprint()) {
            FingerprintChecker fingerprintChecker = FingerprintChecker.getFingerprintChecker(activityResetUnlock);

            boolean hardware = fingerprintChecker.isHardwarePresented();
            if ( !hardware)
                activityResetUnlock.ShowMessage(R.string.fingerprint_error_caption, R.string.password_reset_fingerprint_no_hardware);
            else {
                boolean hasEnrolledFingerprints = fingerprintChecker.hasFingerprintsEnrolled();
                if ( !hasEnrolledFingerprints)
                    activityResetUnlock.ShowMessage(R.string.fingerprint_error_caption, R.string.password_reset_no_fingerprints_enrolled);
                else
                {
                    int res = ActivityCompat.checkSelfPermission(activityResetUnlock, Manifest.permission.USE_FINGERPRINT);
                    if (res != PackageManager.PERMISSION_GRANTED)
                        activityResetUnlock.ShowMessage(R.string.fingerprint_error_caption, R.string.password_reset_no_fingerprint_permissions);
                    else
                    {
                        // The scan runs asynchronously, and only success continues to the answer
                        // step.
                        fingerprintChecker.startCheck(new FingerprintChecker.IFingerprintCheckerListener() {
                            @Override
                            public void succeeded()
                            {
                                // Fingerprint identified, continue with the next step.
                                performKBAQuestions();
                            }

                            @Override
                            public void checkingError(String errorMessage)
                            {
                                // A null error text gets the generic identification message.
                                if (errorMessage == null)
                                    activityResetUnlock.ShowMessage(R.string.fingerprint_error_caption, R.string.password_reset_error_fingerprint_identification);
                                else
                                    activityResetUnlock.ShowMessage(R.string.fingerprint_error_caption, errorMessage);
                            }
                        });
                    }
                }
            }
        }
        else {
            performKBAQuestions();
        }
    }

    /**
     * Without KBA the server check is skipped, and a reply of result true with no error goes
     * straight to doneValidateAnswers.
     */
    private void performKBAQuestions() {
        SessionInfo sessionInfo = SessionInfo.getInstance();

        if (sessionInfo.useKBA()) {
            activityResetUnlock.ShowProgressBar(R.string.perform_validating_answers);
            mModel.validateAnswers(this);
        }  else {
            doneValidateAnswers("true", null);
        }
    }

    @Override
    public void doneValidateAnswers(String result, String error) {
        // Hidden first on every path; the operation branch below shows it again.
        activityResetUnlock.HideProgressBar();

        // Any error takes precedence. Otherwise only a result of false, in any case, means wrong
        // answers, and any other result continues.
        if (error != null) {

            activityResetUnlock.showResultFail(R.string.message_answers_error);
        }
        else if (result.equalsIgnoreCase("false")) {
            // Answers are wrong
            activityResetUnlock.showResultFail(R.string.message_answers_wrong);
        }
        else {
            // Answers validated, perform the requested operation.
            String newPassword = activityResetUnlock.getNewPassword();

            // If the stored action is neither reset nor unlock, the operation stays GetUserIP and
            // no progress bar is shown.
            Model.Operation operation = Model.Operation.GetUserIP;

            if (action == TargetResetUnlockActivity.Actions.ResetPassword) {
                activityResetUnlock.ShowProgressBar(R.string.progress_reset_password);
                operation = Model.Operation.ResetPassword;
            }

            if (action == TargetResetUnlockActivity.Actions.UnlockAccount) {
                activityResetUnlock.ShowProgressBar(R.string.progress_unlock_account);
                operation = Model.Operation.UnlockAccount;
            }

            // newPassword may be empty for a random reset; the reply arrives in donePerformAction.
            mModel.performAction(operation, newPassword, this);
        }
    }

    /**
     * Pulls the string value of key out of a JSON-like reply by searching the text rather than
     * parsing it whole; a missing key gives an empty string. For source {"result":"true"} and key
     * result, the key starts at 2 and the quote search begins at 2+6+1=9, which skips the key's
     * closing quote at 8. It finds the value's opening quote at 10, and the tokenizer reads from
     * 11 to the next unescaped quote, giving true.
     */
    private String getValueForKey(String source, String key)
    {
        String value;

        int pos_Key = source.indexOf(key);
        if (pos_Key < 0)
            value ="";
        else
        {
            int pos_ValueStart = source.indexOf('\"', pos_Key + key.length() + 1);
            int pos_ValueEnd   = source.indexOf('\"', pos_ValueStart + 1);

            // With no closing quote the fallback range runs up to the last character and leaves
            // that character out.
            if (pos_ValueEnd < 0)
                pos_ValueEnd = source.length() - 1;

            try {
                // A JSON string: an escaped quote does not end it, and its escapes are decoded.
                value = new JSONTokener(source.substring(pos_ValueStart + 1)).nextString('\"');
            } catch (JSONException e) {
                // Used when the tokenizer fails, such as on an unterminated string; this slice
                // takes the raw text with no escape decoding.
                value = source.substring(pos_ValueStart + 1, pos_ValueEnd);
            }
        }


        return value;
    }

    @Override
    public void donePerformAction(String result, String error) {
        activityResetUnlock.HideProgressBar();

        // An error from the request is shown as it is; otherwise the reply's result field decides
        // success, with true matched in any case.
        if (error == null) {
            if (action == TargetResetUnlockActivity.Actions.ResetPassword)
            {
                String strResult = getValueForKey(result, "result");
                String strPassword = getValueForKey(result, "password");
                String strMessage = getValueForKey(result, "message");

                if (strResult.equalsIgnoreCase("true"))
                {
                    // The returned password is shown only when the user left the field empty; a
                    // chosen password is not echoed.
                    if (SessionInfo.getInstance().passwordIsRandom)
                        activityResetUnlock.showResultSuccess(R.string.result_password_reset, strPassword);
                    else
                        activityResetUnlock.showResultSuccess(R.string.result_password_reset_non_random, "");
                }
                else
                {
                    // A server message, when present, replaces the default failure text.
                    if (strMessage.isEmpty())
                        activityResetUnlock.showResultFail(R.string.result_reset_fail);
                    else
                        activityResetUnlock.showResultFail(strMessage);
                }
            }
            else
            {
                // Every action other than reset is handled as an unlock reply, which has no
                // password field.
                String strResult = getValueForKey(result, "result");
                String strMessage = getValueForKey(result, "message");

                if (strResult.equalsIgnoreCase("true"))
                {
                    if (strMessage.isEmpty())
                        activityResetUnlock.showResultSuccess(R.string.result_account_unlocked);
                    else
                        activityResetUnlock.showResultSuccess(strMessage);
                }
                else
                {
                    if (strMessage.isEmpty())
                        activityResetUnlock.showResultFail(R.string.result_unlock_fail);
                    else
                        activityResetUnlock.showResultFail(strMessage);
                }
            }
        }
        else {
            activityResetUnlock.showResultFail(error);
        }
    }

    /**
     * Success clears the session and returns home; failure only hides the result and keeps the
     * current screen.
     */
    public void onClickResultButton(Activity activity, boolean isSuccess)
    {
        if (isSuccess) {
            SessionInfo.getInstance().reset();
            activityResetUnlock.goToActivity(HomeActivity.class);
        } else
            activityResetUnlock.hideResult();
    }

    public void ClickRegistration(String regCode)
    {
        if ( !connectionPresented(activityRegister))
        {
            activityRegister.ShowMessage(R.string.message_error_caption, R.string.home_info_connection_error);
            return;
        }

        // String.split drops trailing empty parts, so a code ending in a dash yields one part and
        // counts as incomplete, as does a code with extra dashes.
        String[] regCodeSeparated = regCode.split("-");

        if (regCodeSeparated.length != 2) {
            // Incomplete code
            if (activityRegister != null)
                activityRegister.ShowMessage(R.string.registration_error_title, R.string.registration_error_incomplete);
            return;
        }

        byte[] regCodeDecodedBytes;
        try {
            regCodeDecodedBytes = Base64.decode(regCodeSeparated[1], Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Invalid Base64 becomes empty text, which splits into one empty field and so reaches
            // the can't-decode message.
            regCodeDecodedBytes = new byte[0];
        }
        String[] regCodeComponents = (new String(regCodeDecodedBytes, Charset.forName("UTF-8"))).split(":");

        if (regCodeComponents.length != 4) {
            // Can't decode
            if (activityRegister != null)
                activityRegister.ShowMessage(R.string.registration_error_title, R.string.registration_error_cant_decode);
            return;
        }

        SetupInfo setup = SetupInfo.getInstance();

        setup.registrationToken = regCodeComponents[0] + ":" + regCodeComponents[1];
        setup.registrationMobilePhoneNumber = regCodeComponents[2];
        setup.registrationURL = "https://" + regCodeComponents[3];

        // Nothing is sent yet; the screen asks the user to accept this URL, and
        // ContinueRegistration goes on from there.
        activityRegister.AskContinueWithURL(setup.registrationURL);
    }

    public void ContinueRegistration()
    {
        if (activityRegister != null)
            activityRegister.ShowProgressBar(R.string.progress_registration);

        // The reply arrives in doneValidateRegistration.
        mModel.validateRegistration(this);
    }

    @Override
    public void doneValidateRegistration(String result, String error) {
        activityRegister.HideProgressBar();

        // Only a result of success, in any case, saves the registration; any other result shows a
        // generic data error.
        if (error != null)
            activityRegister.ShowMessage(R.string.error_validation_title, error);
        else if (result.equalsIgnoreCase("success")) {
            activityRegister.ShowProgressBar(R.string.registration_message_save_config);

            SetupInfo setup = SetupInfo.getInstance();

            mSettings.setRegistered(true);
            mSettings.setRegOrgData("zxcv-1122-tqas-44", "SampleVendor", setup.registrationURL);

            if (setup.registrationToken != null) {
                // The token stored by ClickRegistration is split back into its fields: the first
                // is kept as the serial number and the second as the telephone, each empty if
                // absent.
                String[] tokenParts = setup.registrationToken.split(":");

                String userTelephone;
                if (tokenParts.length > 1)
                    userTelephone = tokenParts[1];
                else
                    userTelephone = "";

                String userSerialNumber;
                if (tokenParts.length > 0)
                    userSerialNumber = tokenParts[0];
                else
                    userSerialNumber = "";

                mSettings.setUserData(setup.registrationMobilePhoneNumber, userTelephone, userSerialNumber);
            }

            // Saving comes after all the setters, so it sees the registered flag, the organisation
            // data and the user data.
            mSettings.save(activityRegister);

            activityRegister.switchToSuccessValidation(R.string.registration_message_success, R.string.registration_button_text);
            activityRegister.HideProgressBar();
        }
        else
            activityRegister.ShowMessage(R.string.error_validation_title, R.string.registration_data_error);
    }

    /**
     * Ends the home start-up chain. If the home screen has been unregistered meanwhile, nothing is
     * shown, and only error decides which message appears.
     */
    private void doneLoadBeforePerform(String result, String error)
    {
        if (activityHome != null)
        {
            activityHome.HideProgressBar();

            if (error == null)
            {
                activityHome.displayMessage(R.string.home_info_connect_ok);
            }
            else
                activityHome.displayMessage(R.string.home_info_connection_error);
        }
    }

    @Override
    public void doneGetConfiguration(String result, String error) {

        // A successful configuration leads to the KBA question request when KBA is used; an error,
        // or no KBA, ends the chain at once.
        if (error == null) {
            SessionInfo sessionInfo = SessionInfo.getInstance();

            if (sessionInfo.useKBA())
                mModel.retrieveKBAQuestions(this);
            else
                doneLoadBeforePerform(result, error);
        } else
            doneLoadBeforePerform(result, error);
    }

    @Override
    public void doneRetrieveKBAQuestions(String result, String error) {
        doneLoadBeforePerform(result, error);
    }

    @Override
    public void doneRetrieveTargets(String result, String error) {
        // An empty error string is shown as the network error message, and a non-empty one is
        // shown as given; a result equal to error, in any case, gets its own message.
        if (error != null) {
            activityHome.HideProgressBar();

            if (error.isEmpty())
                activityHome.ShowMessage(R.string.message_error_retrieving_targets_caption, R.string.message_error_retrieving_targets_network_error);
            else
                activityHome.ShowMessage(R.string.message_error_retrieving_targets_caption, error);
        }
        else if (result.equalsIgnoreCase("error")) {
            activityHome.HideProgressBar();

            activityHome.ShowMessage(R.string.message_error_retrieving_targets_caption, R.string.message_error_retrieving_targets_text);
        }
        else
        {
            // The result is a comma-separated list. An entry of exactly two newline-separated
            // lines is a name and its user ID, and any other entry is used whole as the name with
            // the registered user ID. For Mail, a newline, u7, a comma and VPN, the targets Mail
            // for user u7 and VPN for the stored ID are added.
            String[] targetsList = result.split(",");

            String userID = mSettings.getUserID();

            SessionInfo sessionInfo = SessionInfo.getInstance();

            for (String target : targetsList)
            {
                String targetName = target;
                String targetUserID = userID;
                String[] targetParts = target.split("\n");

                if (targetParts.length == 2) {
                    targetName = targetParts[0];
                    targetUserID = targetParts[1];
                }

                sessionInfo.addTarget(targetName, targetUserID);
            }

            // The progress bar is hidden only after the list is filled, and then the target screen
            // opens.
            activityHome.HideProgressBar();

            Intent targetIntent = new Intent(activityHome, TargetActivity.class);
            activityHome.startActivity(targetIntent);

        }
    }
}
