/*
 * Jackson-mapped holder for version strings. The two winCheck fields start with preset values,
 * which stay in place when the JSON has no matching key, because Jackson only overwrites fields it
 * finds. The other two fields stay null in that case.
 */
package com.valnotec.valnotec.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppVersion {

    @JsonProperty("build")
    private String build;

    @JsonProperty("cloner")
    private String cloner;

    /**
     * This preset survives deserialisation whenever the key winCheckBuild is absent.
     */
    @JsonProperty("winCheckBuild")
    private String winCheckBuild = "1.3.0";

    @JsonProperty("winCheckCloner")
    private String winCheckCloner = "1.1.5";

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getCloner() {
        return cloner;
    }

    public void setCloner(String cloner) {
        this.cloner = cloner;
    }

    public String getWinCheckBuild() {
        return winCheckBuild;
    }

    public void setWinCheckBuild(String winCheckBuild) {
        this.winCheckBuild = winCheckBuild;
    }

    public String getWinCheckCloner() {
        return winCheckCloner;
    }

    public void setWinCheckCloner(String winCheckCloner) {
        this.winCheckCloner = winCheckCloner;
    }

    /**
     * Prints all four fields, with any unset ones shown as the text null.
     */
    @Override
    public String toString() {
        return "AppVersion{" +
                "build='" + build + '\'' +
                ", cloner='" + cloner + '\'' +
                ", winCheckBuild='" + winCheckBuild + '\'' +
                ", winCheckCloner='" + winCheckCloner + '\'' +
                '}';
    }
}
