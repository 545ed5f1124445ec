package com.valnotec.valnotec.model;

/**
 * The WinPE image version and file name, as the cloud OS list and winpe-info.json carry them.
 */
public class WinPeInfo {
    private String version;
    private String imageName;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public String toString() {
        return "WinPeInfo{" +
                "version='" + version + '\'' +
                ", imageName='" + imageName + '\'' +
                '}';
    }
}
