package com.obriria.mobilereset.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This stores information about the current session for the user as they work their way through the Mobile Reset App.
 */
public class SessionInfo {
    private final String LOG_TAG = "SessionInfo";

    private static SessionInfo m_Instance;

    // Get an instance of the SessionInfo object.
    public static SessionInfo getInstance() {
        // Lazily creates one shared instance, so every caller reads and writes the same session
        // state.
        if (m_Instance == null) {
            m_Instance = new SessionInfo();
        }
        return m_Instance;
    }

    public String sessionID;
    public String sessionServicePoint;

    public ArrayList<String> kbaIndexList;
    public ArrayList<String> kbaQuestionList;
    public ArrayList<String> kbaAnswerList;


    public ArrayList<TargetInfo> targetList;
    public String actionList;
    public Boolean loaded;
    public String supportURL;
    public String supportTelephone;
    public TargetInfo selectedTargetInfo;

    public boolean requirePassword;
    public String secondaryURL;
    public String [] wifiList;
    public boolean passwordIsRandom;

    public SessionInfo() {
        this.sessionID = "";
        this.sessionServicePoint = null;
        this.kbaIndexList = new ArrayList<String>();
        this.kbaQuestionList = new ArrayList<String>();
        this.kbaAnswerList = new ArrayList<String>();
        this.targetList = new ArrayList<TargetInfo>();
        this.actionList = "";
        this.loaded = false;
        this.supportURL = "";
        this.supportTelephone = "";
        this.selectedTargetInfo = null;

        this.requirePassword = false;
        this.secondaryURL = null;
        this.wifiList = null;


        // Replaces the empty sessionID set above, so a new SessionInfo always starts with a fresh
        // UUID.
        generateSessionID();
    }

    /**
     * Generate a random session ID from a random UUID.
     */
    public void generateSessionID() {
        this.sessionID = UUID.randomUUID().toString();
    }

    /**
     * Starts a new session with a new ID but keeps the target list, the KBA lists and the parsed
     * configuration. Only the loaded flag and the selected target are cleared.
     */
    public void reset() {
        this.loaded = false;
        this.selectedTargetInfo = null;
        generateSessionID();
    }

    /**
     * A null or empty service point falls back to the registration organization URL. That URL is
     * itself null until Settings is loaded or given org data.
     */
    public String getSessionServicePoint() {
        return ((this.sessionServicePoint == null) || (this.sessionServicePoint.isEmpty())) ?
                Settings.getInstance().getRegOrgURL() :
                this.sessionServicePoint;
    }

    /**
     * The service point is reset before the early returns below, so leaving a listed network
     * always reverts to the main URL.
     */
    public void checkWiFiSSID(String SSID) {
        sessionServicePoint = Settings.getInstance().getRegOrgURL(); // Reset the session Service Point to the main registration organization URL.
        // Check to see if the wifi is one of the known wifi ssids that qualify for using the
        // secondary/alternate URL.
        if ((this.secondaryURL == null) || (this.secondaryURL.isEmpty()))
            return;
        if ((SSID == null) || (SSID.isEmpty()))
            return;
        if (this.wifiList == null)
            return;
        for (String storedSSID : this.wifiList) {
            // The whole name must match, case-sensitively: the SSID "Guest" does not match a stored
            // entry "Guest-5G". Entries come from a plain comma split, so a stored " Guest" with a
            // leading space is trimmed and still matches.
            if (storedSSID.trim().equals(SSID)) {
                sessionServicePoint = secondaryURL;
                return;
            }
        }
    }


    // Whether a fingerprint reader (TouchID) is available on this device.
    private boolean touchIDAvailable;
    private boolean biometricIsOptional;    // If this value is true, then we use the touchIDAvailable flag to automatically deactivate the un-used one of KBA/Fingerprint.
    private boolean useKBA;
    private boolean useFingerprint;

    public boolean useKBA() { return useKBA; }
    public boolean useFingerprint() { return useFingerprint; }

    // Manually set the TouchID availability flag.
    public void setTouchIDAvailability(boolean isAvailable) { this.touchIDAvailable = isAvailable;}

    /**
     * Parses the configuration data retrieved from the server and stores the results.
     * @param configInfo the configuration string of quoted key/value pairs.
     */
    public boolean parseConfigData(String configInfo) {
        // Expects quoted pairs such as "supportURL":"x","requirePassword":"true". A value
        // containing "," or ":" between quotes corrupts the split. Pairs that do not split into
        // exactly two parts are ignored, as are unknown keys. A null configInfo throws.
        String [] items = configInfo.split("\",\"");
        for (String item : items) {
            // just in case there is some leftover... clean-up.
            if (item.startsWith("\""))
                item = item.substring(1);
            if (item.endsWith("\""))
                item = item.substring(0, item.length() - 1);

            String [] values = item.split("\":\"");
            if (values.length == 2) {
                String key = values[0];
                String value = values[1];

                switch (key) {
                    case "actionList":
                        this.actionList = value;
                        break;
                    case "authList":
                        if (!parseAuthList(value))
                            return false;
                        break;
                    case "supportTelephone":
                        this.supportTelephone = value;
                        break;
                    case "supportURL":
                        this.supportURL = value;
                        break;
                    case "requirePassword":
                        // Only the exact lowercase "true" enables this; "True" yields false.
                        this.requirePassword = value.contentEquals("true");
                        break;
                    case "secondaryURL":
                        this.secondaryURL = value;
                        break;
                    case "wifiList":
                        this.wifiList = value.split(",");
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Call setTouchIDAvailability before parsing the config, because the optional-biometric choice
     * reads touchIDAvailable here. Matching is case-sensitive. "fingerprint(optional)" also
     * satisfies the "fingerprint" check, so both flags can start true before one is switched off.
     */
    private boolean parseAuthList(String authString) {
        biometricIsOptional = (authString.contains("fingerprint(optional)"));
        useFingerprint = (authString.contains("fingerprint"));
        useKBA = (authString.contains("kba"));
        // If we find that a biometric is optional, then use what we found in the device check.
        if (biometricIsOptional) {
            if (touchIDAvailable)
                useKBA = false;     // If we have 'touchIDAvailable', then we don't activate KBA.
            else
                useFingerprint = false;     // Otherwise we don't activate fingerprint (TouchID)
        }

        return true;
    }


    /**
     * Parses out the KBA questions returned from the server and saves them as a list of strings for the viewController to pull down.
     * @param kbaInfo the JSON string containing all of the KBA question information.
     * @return true: successful. false: there were no KBA quesions in the list, or there is a formatting error.
     */
    public boolean parseKBAQuestions(String kbaInfo) {
        // Prepare the arrays...
        kbaIndexList.clear();
        // All three lists are cleared first, so any false return leaves them empty rather than
        // holding an earlier question set.
        kbaQuestionList.clear();
        kbaAnswerList.clear();

        // Parse out the overall status (just to see what it is... don't need it).
        String status = "";
        int pos_Status = kbaInfo.indexOf("\"status\"");
        if (pos_Status != -1) {
            // Skips the 8 characters of "status" with its quotes, plus one more, then looks for
            // the opening quote of the value.
            pos_Status += 9;
            pos_Status = kbaInfo.indexOf('\"', pos_Status);
            if (pos_Status != -1) {
                int pos_StatusEnd = kbaInfo.indexOf('\"', pos_Status+1);
                status = kbaInfo.substring(pos_Status+1, pos_StatusEnd);
                Log.d(LOG_TAG, "parseKBAQuestions: status = " + status);
            }
        }

        // Parse out each KBA Item...
        int pos_KBAItems = kbaInfo.indexOf("KBAItems");
        if (pos_KBAItems < 0)
            return false;

        int pos_ItemsStart = kbaInfo.indexOf( "[{", pos_KBAItems);
        if (pos_ItemsStart < 0)
            return false;

        int pos_ItemsEnd = kbaInfo.indexOf("}]", pos_ItemsStart);
        if (pos_ItemsEnd < 0)
            return false;

        // Keeps the text from the first "{" through the "}" before "]". For example,
        // [{"a":"1"},{"b":"2"}] gives {"a":"1"},{"b":"2"}. Only the first "}]" counts as the end
        // of the array.
        String itemsString = kbaInfo.substring(pos_ItemsStart + 1, pos_ItemsEnd + 1);

        // Parse the Items into an array of strings.
        String[] itemsArray = itemsString.split("\\},\\{");
        for (String itemInfo : itemsArray) {
            // cleanup the ends if needed..
            if (itemInfo.startsWith("{"))
                itemInfo = itemInfo.substring(1);
            if (itemInfo.endsWith("}"))
                itemInfo = itemInfo.substring(0, itemInfo.length()-2);

            String q_index = "";
            String q_text = "";
            String q_answer = "";

            String[] itemPairs = itemInfo.split("\",\"");
            for (String keyValue : itemPairs) {
                // cleanup the ends if needed..
                if (keyValue.startsWith("\""))
                    keyValue = keyValue.substring(1);
                if (keyValue.endsWith("\""))
                    keyValue = keyValue.substring(0, keyValue.length() - 1);

                // Once its end quotes are stripped, a pair reads index":"3. The key ends at the
                // first quote (position 5), and the value starts after the next quote (position
                // 7), giving "3".
                int pos_keyEnd = keyValue.indexOf('\"');
                int pos_valueStart = keyValue.indexOf('\"', pos_keyEnd + 1);
                String key = keyValue.substring(0, pos_keyEnd);
                String value = (pos_valueStart < 0) ? "" : keyValue.substring(pos_valueStart + 1);
                if (key.equalsIgnoreCase("index")) {
                    q_index = value;
                } else if (key.equalsIgnoreCase("questiontext")) {
                    q_text = value;
                } else if (key.equalsIgnoreCase("answertext")) {
                    q_answer = value;
                }
            }

            // Record all of the questions and answers we found.
            this.kbaIndexList.add(q_index);
            this.kbaQuestionList.add(q_text);
            this.kbaAnswerList.add(q_answer);
        }
        return true;
    }

    /**
     * Store the answers given by the user to each shown question, replacing any previously stored answers.
     * @param answers the answers in question order.
     */
    public void putAnswers(String [] answers) {
        // Replaces the parsed answers outright. The array length is not checked against the
        // question list, and a null array throws.
        this.kbaAnswerList.clear();
        for (String s : answers) {
            this.kbaAnswerList.add(s);
        }
    }

    /**
     * Return the question list as an array suitable for use by the KBA screens...
     * @return the question list in the form of an array.
     */
    public String [] getQuestions() {
        return kbaQuestionList.toArray(new String[0]);
    }

    /**
     * If the targetName already exists in the list, then the unlockAccount and resetPassword flags are added to that existing targetInfo entry.
     * @param targetName The name of the target to add to the list.
     * @param targetUserId the Target User ID needed whenever referencing this target later.
     */
    public void addTarget(String targetName, String targetUserId) {
        // A password reset is always requested. Unlock is requested only when the name carries the
        // case-sensitive "_Unlock" suffix.
        boolean unlockAccount = false;
        boolean resetPassword = true;

        // First see if the new value has the forced "_Unlock" option on the end of it...
        // If so, then remove that from the target name and set the unlockAccount flag.
        if (targetName.endsWith("_Unlock")) {
            // 7 is the length of "_Unlock", so "Mail_Unlock" becomes "Mail".
            targetName = targetName.substring(0, targetName.length() - 7);
            unlockAccount = true;
        }

        // Check to see if the entry already exists for this target name.
        for (TargetInfo ti : this.targetList) {
            // Names match ignoring case, and the stored entry keeps its first spelling. Its unlock
            // flag is overwritten, so a later add without "_Unlock" clears it.
            if (ti.targetName.equalsIgnoreCase(targetName)) {
                // we found the item in the list, so simply update doResetPassword and doUnlockAccount for that item.
                ti.doResetPassword = resetPassword;
                ti.doUnlockAccount = unlockAccount;
                ti.targetUserID = targetUserId;
                return;
            }
        }

        // if we made it this far then we did not find the item in the list, so create a new TargetInfo entry for it.
        TargetInfo ti = new TargetInfo();
        ti.targetName = targetName;
        ti.targetUserID = targetUserId;
        ti.doUnlockAccount = unlockAccount;
        ti.doResetPassword = resetPassword;
        this.targetList.add(ti);
    }

    /**
     * A class specifically for holding reset target information (target name and target user id).
     */
    public class TargetInfo {
        /**
         * This is an inner (non-static) class, so instances can only be created through a
         * SessionInfo instance.
         */
        public String targetName;
        public boolean doUnlockAccount;
        public boolean doResetPassword;
        public String targetUserID;
    }


}
