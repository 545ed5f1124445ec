/*
 * Maps each constant to the bundle key it stands for; code passes getKey() to
 * Localization.getString to fetch the text in the chosen language.
 */
package com.valnotec.valnotec.utils.localization;

/**
 * Keys of the texts that the code looks up; the views use the same bundles through %key.
 */
public enum LocalizationKeys {
    /**
     * Key strings are lower-case with underscores and must match the property names in the
     * bundles; a key found in no loaded bundle makes ResourceBundle.getString throw
     * MissingResourceException.
     */
    APFS_ERASING("apfs_erasing"),
    NTFS_ERASING("ntfs_erasing"),
    COPY_MESSAGE_MAC("copy_message_mac"),
    COPY_MESSAGE_WINDOWS("copy_message_windows"),
    DOWNLOADING_APPLICATION("downloading_application"),
    DOWNLOADING_DRIVERS("downloading_drivers"),
    DOWNLOADING_OS("downloading_os"),
    DOWNLOADING_SYSTEM_FILES("downloading_system_files"),
    DOWNLOADING_UPDATE("downloading_update"),
    EXTERNAL_DRIVE_UNPLUG("external_drive_unplug"),
    INTERNET_DISCONNECTION_MSG("internet_disconnection_msg"),
    MAC_DIAG_SPACE_ERROR("mac_diag_space_error"),
    PORT("port"),
    OS_INCOMPATIBILTY_TITLE("os_incompatibility_title"),
    OS_INCOMPATIBILTY_MESSAGE("os_incompatibility_message"),
    STUCK_ERROR("stuck_error"),
    INVALID_CREDS("invalid_creds"),
    EMPTY_FIELDS("empty_fields"),
    EMPTY_PORT("empty_port"),
    VERIFYING_SPACE_FAILED("verifying_space_failed"),
    CLONING_OS("cloning_os"),
    CLONING_APP("cloning_app"),
    CLONING_DRIVERS("cloning_drivers"),
    CLONING_SUCCESS("cloning_success"),
    CLONING_ERROR("cloning_error"),
    COPY_ERROR("copy_error"),
    DOWNLOAD_OS_FAILED("download_os_failed"),
    DOWNLOAD_PRE_BOOT_FAILED("download_pre_boot_failed"),
    DOWNLOAD_APP_FAILED("download_app_failed"),
    DOWNLOAD_CLONER_ERROR("download_cloner_error"),
    DOWNLOAD_CLONER_COMPLETED("download_cloner_completed"),
    FAILED_DRIVES("failed_drives"),
    MAC_DIAG_UPDATE_ERROR_MSG("mac_diag_update_error_msg"),
    PASSWORD_PROMPT("password_prompt"),
    PIN_PROMPT("pin_prompt");

    /**
     * The lookup string; changing it, not the constant name, changes which text is shown.
     */
    private final String key;

    LocalizationKeys(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
