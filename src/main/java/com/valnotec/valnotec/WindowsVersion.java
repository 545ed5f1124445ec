package com.valnotec.valnotec;

public enum WindowsVersion {
    VERSION("1.9.0"),
    /**
     * Same number as VERSION, with an "f" suffix.
     */
    QA_VERSION("1.9.0f");

    private final String version;

    WindowsVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
