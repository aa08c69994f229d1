package com.obriria.mobilereset.model;

/**
 * Class for holding information collected and provided at setup time by the user.
 */
public class SetupInfo {
    private static SetupInfo m_Instance = null;
    // Get an instance of the SetupInfo object.
    public static SetupInfo getInstance() {
        if (m_Instance == null) {
            m_Instance = new SetupInfo();
        }
        return m_Instance;
    }

    public String registrationToken;
    public String registrationURL;
    public String registrationMobilePhoneNumber;

    public SetupInfo() {
        this.registrationToken = "";
        // The URL starts null while the other fields start as "", so readers must check it for
        // null.
        this.registrationURL = null;
        registrationMobilePhoneNumber = "";
    }
}
