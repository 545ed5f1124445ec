/*
 * Jackson-mapped over-the-air update response whose Data block holds silent-update flags and
 * per-platform update details. WinCheck starts with preset build, cloner and cloner-location
 * values, which remain whenever the JSON omits those keys. MacCheck fields, and winCheck itself,
 * stay null when their keys are absent.
 */
package com.valnotec.valnotec.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OTAResponse {

    public static class Data {
        @JsonProperty("silentOTA")
        private boolean silentOTA;

        @JsonProperty("silentOTAWinCheck")
        private boolean silentOTAWinCheck = false;

        public boolean isSilentOTA() {
            return silentOTA;
        }

        public boolean isSilentOTAWinCheck() {
            return silentOTAWinCheck;
        }

        @JsonProperty("macCheck")
        private MacCheck macCheck;

        /**
         * Stays null when the response has no winCheck key, so getWinCheck can return null.
         */
        @JsonProperty("winCheck")
        private WinCheck winCheck = null;

        public MacCheck getMacCheck() {
            return macCheck;
        }

        public WinCheck getWinCheck() {
            return winCheck;
        }

    }

    public static class WinCheck {

        /**
         * Preset kept when the JSON has no build key. The cloner and clonerURL fields below follow
         * the same rule.
         */
        @JsonProperty("build")
        private String build = "1.3.2";

        public String getBuild() {
            return build;
        }

        public void setBuild(String build) {
            this.build = build;
        }

        @JsonProperty("buildUrl")
        private String winCheckURL;

        public String getWinCheckURL() {
            return winCheckURL;
        }

        public void setWinCheckURL(String winCheckURL) {
            this.winCheckURL = winCheckURL;
        }

        @JsonProperty("cloner")
        private String cloner = "1.1.3";

        public String getCloner() {
            return cloner;
        }

        public void setCloner(String cloner) {
            this.cloner = cloner;
        }

        @JsonProperty("clonerURL")
        private String clonerURL = "https://cloner-downloads.example/OSCloner.zip";

        public String getClonerURL() {
            return clonerURL;
        }

        public void setClonerURL(String clonerURL) {
            this.clonerURL = clonerURL;
        }
    }

    public static class MacCheck {
        public String getCloner() {
            return cloner;
        }

        /**
         * This field has no annotation, but getCloner exposes it, so Jackson binds it under the
         * name cloner.
         */
        private String cloner;
        @JsonProperty("intelURL")
        private String intelURL;
        @JsonProperty("mSeriesURL")
        private String mSeriesURL;
        @JsonProperty("clonerURL")
        private String clonerURL;
        @JsonProperty("mSeries")
        private String mSeriesVersion;

        public String getIntelURL() {
            return intelURL;
        }

        public String getClonerURL() {
            return clonerURL;
        }

        /**
         * Filled from the JSON key intel and returned by getIntelVersion, so the getter name
         * differs from the key.
         */
        @JsonProperty("intel")
        private String intel;

        public String getIntelVersion() {
            return intel;
        }

    }

    private boolean success;
    private String message;
    private Data data;

    public Data getData() {
        return data;
    }
}
