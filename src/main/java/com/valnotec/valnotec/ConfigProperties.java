package com.valnotec.valnotec;

/**
 * The account and OS version that Util.savePortNumberConfig writes into a drive's App.config.
 */
public class ConfigProperties {
    private final String userName;
    private final String password;
    private final String version;

    public ConfigProperties(String userName, String password, String version) {
        this.userName = userName;
        this.password = password;
        this.version = version;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getVersion() {
        return version;
    }
}
