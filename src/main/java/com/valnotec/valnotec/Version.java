package com.valnotec.valnotec;

/**
 * The macOS build number of the cloner, as WindowsVersion is for Windows.
 */
public enum Version {
    VERSION("1.9.0");

    private final String version;

    Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
