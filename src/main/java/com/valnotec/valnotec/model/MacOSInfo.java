/*
 * Gson-mapped catalogue of installable OS images, split into Windows, Intel and Apple M-series
 * lists. The helpers below pick entries from it: name lists per chip, a case-insensitive match by
 * name within a chip's list, and the Windows and WinPE entries told apart by their os name. The
 * nested OSInfo carries one entry's links, version, space figures and restore flags, plus WinPE
 * details. None of the lookups throws: failures come back as null or an empty list.
 */
package com.valnotec.valnotec.model;

import com.google.gson.annotations.SerializedName;
import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.constants.Chip;

import java.util.ArrayList;
import java.util.List;

public class MacOSInfo {

    /**
     * Windows entries, including the one whose os is WinPE that getWinPeOsInfo singles out.
     */
    private List<OSInfo> window;

    private List<OSInfo> intel;

    /**
     * Gson fills this list from the JSON key m, not from the field name.
     */
    @SerializedName("m")
    private List<OSInfo> m3;

    public List<OSInfo> getWindow() {
        return window;
    }

    public void setWindow(List<OSInfo> window) {
        this.window = window;
    }

    public List<OSInfo> getIntel() {
        return intel;
    }

    public void setIntel(List<OSInfo> intel) {
        this.intel = intel;
    }

    public List<OSInfo> getM3() {
        return m3;
    }
    public void setM3(List<OSInfo> m3) {
        this.m3 = m3;
    }

    /**
     * Prints only the intel and m lists, each through OSInfo.toString.
     */
    @Override
    public String toString() {
        return "OsListResponse{" +
                "intel=" + intel +
                ", m=" + m3 +
                '}';
    }

    /**
     * Field names double as the JSON keys, so snake_case names such as is_preboot_required must
     * stay as they are for Gson to fill them. Accessor names can differ freely, since Gson reads
     * fields. Missing keys leave strings null, booleans false and ints 0.
     */
    public static class OSInfo {
        private String applink;
        private String os;
        private String recommended;
        private String oslink;
        private String dmg_version;
        private boolean is_preboot_required;
        private boolean is_snapshot_required;
        private String preboot_name;
        private boolean is_restore_via_script;
        private String os_m3;
        private String oslink_m3;
        private int external_drive_space_required;
        private int warning_message_space;
        private String version;
        private String imageName;
        private WinPeInfo winpe;

        public int getWarning_message_space() {
            return warning_message_space;
        }

        public boolean isSnapshotRequired() {
            return is_snapshot_required;
        }

        public void setSnapshotRequired(boolean is_snapshot_required) {
            this.is_snapshot_required = is_snapshot_required;
        }

        public void setWarning_message_space(int warning_message_space) {
            this.warning_message_space = warning_message_space;
        }

        public int getExternal_drive_space_required() {
            return external_drive_space_required;
        }

        public void setExternal_drive_space_required(int external_drive_space_required) {
            this.external_drive_space_required = external_drive_space_required;
        }

        public String getPreboot_name() {
            return preboot_name;
        }

        public void setPreboot_name(String preboot_name) {
            this.preboot_name = preboot_name;
        }

        public String getOs_m3() {
            return os_m3;
        }

        public void setOs_m3(String os_m3) {
            this.os_m3 = os_m3;
        }

        public String getOslink_m3() {
            return oslink_m3;
        }

        public void setOslink_m3(String oslink_m3) {
            this.oslink_m3 = oslink_m3;
        }

        public String getApplink() {
            return applink;
        }

        public void setApplink(String applink) {
            this.applink = applink;
        }

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public String getRecommended() {
            return recommended;
        }

        public void setRecommended(String recommended) {
            this.recommended = recommended;
        }

        public String getOslink() {
            return oslink;
        }

        public void setOslink(String oslink) {
            this.oslink = oslink;
        }

        public String getDmg_version() {
            return dmg_version;
        }

        public void setDmg_version(String dmg_version) {
            this.dmg_version = dmg_version;
        }

        public boolean isPrebootRequired() {
            return is_preboot_required;
        }

        public void setIs_preboot_required(boolean is_preboot_required) {
            this.is_preboot_required = is_preboot_required;
        }

        public boolean isRestoreViaScript() {
            return is_restore_via_script;
        }

        public void setIs_restore_via_script(boolean is_restore_via_script) {
            this.is_restore_via_script = is_restore_via_script;
        }

        public WinPeInfo getWinpe() {
            return winpe;
        }

        public void setWinpe(WinPeInfo winpe) {
            this.winpe = winpe;
        }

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

        /**
         * Prints only the link, name and version fields. Flags, space figures and winpe are not
         * shown.
         */
        @Override
        public String toString() {
            return "Intel{" +
                    "applink='" + applink + '\'' +
                    ", os='" + os + '\'' +
                    ", recommended='" + recommended + '\'' +
                    ", oslink='" + oslink + '\'' +
                    ", dmg_version='" + dmg_version + '\'' +
                    '}';
        }
    }

    /**
     * Collects each Intel entry's os name in list order. If intel is null, the
     * NullPointerException is caught and logged, and an empty list is returned. An entry with a
     * null os adds a null element.
     */
    public List<String> getIntelOsList() {
        ExternalDrive.logger.info("getIntelOsList called");
        List<String> results = new ArrayList<>();
        try {
            intel.forEach(intel -> results.add(intel.os));
        } catch (Exception e) {
            ExternalDrive.logger.error("Exception: " + e.getMessage());
        }
        return results;
    }

    /**
     * Same as getIntelOsList but for the Apple M list. A null m list is logged and yields an empty
     * result.
     */
    public List<String> getAppleOsList() {
        ExternalDrive.logger.info("getAppleOsList called");
        List<String> results = new ArrayList<>();
        try {
            m3.forEach(m -> results.add(m.os));
        } catch (Exception e) {
            ExternalDrive.logger.error("Exception: " + e.getMessage());
        }
        return results;
    }

    /**
     * Chooses a list by chip, then returns the first entry whose os equals the argument ignoring
     * case. For example, an argument abc matches an entry whose os is ABC.
     */
    public OSInfo getSelectedOsInfo(String os, Chip processor) {
        ExternalDrive.logger.info("getSelectedOsInfo called");
        // Starts empty, so a chip other than INTEL or APPLE_M searches nothing, and orElse yields
        // null.
        List<OSInfo> osInfoList = new ArrayList<>();

        try {
            if (processor == Chip.INTEL) {
                osInfoList = this.intel;
            } else if (processor == Chip.APPLE_M) {
                osInfoList = this.m3;
            }

            // Reached when Gson never set the list for the chosen chip.
            if (osInfoList == null) {
                return null;
            }

            // os is the receiver of equalsIgnoreCase, so a null argument throws here and the catch
            // returns null. An entry whose getOs is null simply fails to match.
            return osInfoList.stream()
                    .filter(osInfo -> os.equalsIgnoreCase(osInfo.getOs()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            ExternalDrive.logger.error("Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first OS entry whose name is NOT "WinPE" (preferred Windows entry),
     * or the first entry if there is none.
     */
    public OSInfo getWindowsOsInfo() {
        // Example: the list [WinPE, X] gives X, while the list [WinPE] alone falls back to the
        // WinPE entry itself. Entries with a null os are skipped by the filter but can still come
        // back through the fallback if listed first.
        if (window == null || window.isEmpty()) return null;
        return window.stream()
                .filter(w -> w.getOs() != null && !"WinPE".equalsIgnoreCase(w.getOs()))
                .findFirst()
                .orElse(window.get(0));
    }

    /**
     * Returns the entry whose os name is "WinPE" (if present).
     */
    public OSInfo getWinPeOsInfo() {
        // Unlike getWindowsOsInfo, there is no fallback here: a list with no WinPE entry gives
        // null.
        if (window == null || window.isEmpty()) return null;
        return window.stream()
                .filter(w -> w.getOs() != null && "WinPE".equalsIgnoreCase(w.getOs()))
                .findFirst()
                .orElse(null);
    }
}
