/*
 * Collects the shared strings, paths and thresholds used by the downloading, cloning and
 * drive-preparation steps, along with the status and error text shown to the user. Most fields are
 * final and fixed when the class loads. The API endpoints, the macOS download folders and the zip
 * folder are plain mutable statics instead, and updateBaseUrl, updateBaseDownloadPath and
 * updateZipPath rebuild them. Derived fields copy the value of the field they join when they are
 * initialised, so a field must be declared below anything it concatenates, and an updater has to
 * run before callers read the fields it rewrites.
 */
package com.valnotec.valnotec.utils;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public final class Constants {

    /**
     * Throwing here, instead of leaving the constructor empty, also blocks creating an instance
     * through reflection, so the class stays a holder of statics only.
     */
    private Constants() {
        throw new UnsupportedOperationException("This class cannot be called.");
    }

    // API URLS
    public static String BASE_URL = "https://api.vendor.example/v2/";
    /**
     * Nothing in this class switches to this host by itself; the derived endpoints follow it only
     * once it is passed to updateBaseUrl.
     */
    public static String EU_BASE_URL = "https://eu-api.vendor.example/v2/";
    /**
     * LOGIN_URL is kept relative and updateBaseUrl does not rebuild it, so a caller has to join it
     * to whichever base is current.
     */
    public static String LOGIN_URL = "auth/user/login";
    /**
     * Each derived endpoint is a concatenated copy made when the class loads, so assigning
     * BASE_URL on its own would leave these pointing at the old host.
     */
    public static String APP_VERSION_URL = BASE_URL + "machineDiagnostic/getVersions";
    public static String OTA_URL = BASE_URL + "build/user/assigned";
    public static String UPLOAD_ID_URL = BASE_URL + "user/logs/intiate-request";
    public static String UPLOAD_FILE_URL = BASE_URL + "user/logs/upload-file";


    /**
     * Swaps the base and recomputes all four derived endpoints from it, so the suffixes here must
     * match the initialisers above. The suffixes have no leading slash, so baseUrl needs a
     * trailing one. For example, passing EU_BASE_URL makes OTA_URL equal to EU_BASE_URL +
     * "build/user/assigned".
     */
    public static void updateBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
        APP_VERSION_URL = BASE_URL + "machineDiagnostic/getVersions";
        OTA_URL = BASE_URL + "build/user/assigned";
        UPLOAD_ID_URL = BASE_URL + "user/logs/intiate-request";
        UPLOAD_FILE_URL = BASE_URL + "user/logs/upload-file";
    }

    // Status messages
    public final static String DOWNLOADING_OS = "Downloading OS";
    public final static String DOWNLOADING_SYSTEM_FILES = "Downloading System files";
    public final static String CLONING_OS = "Cloning OS";
    public final static String CLONING_APP = "Copying Application";
    public final static String CLONING_DRIVERS = "Cloning Drivers";
    public final static String CLONING_INTERNAL_DRIVERS = "Cloning Internal Drivers";
    public final static String CLONING_AUDIO_DRIVERS = "Cloning Audio Drivers";
    public final static String CLONING_SYSTEM_DRIVERS = "Cloning Exported Drivers";
    /**
     * This label and DOWNLOADING_DEFAULT_DRIVERS end with a space, so any text appended to them
     * stays a separate word.
     */
    public final static String DOWNLOADING_APPLICATION = "Downloading Application ";
    public final static String DOWNLOADING_DEFAULT_DRIVERS = "Downloading Drivers ";
    /**
     * Shares its text with DOWNLOADING_SYSTEM_FILES, so both steps show the same label to the
     * user.
     */
    public final static String DOWNLOADING_WINPE = "Downloading System files";
    public final static String MOUNTING_WINPE = "Mounting Drive";
    public final static String UNMOUNT_WINPE = "UnMounting Drive";
    public final static String INSTALLING_APPLICATION = "Installing Application";
    /**
     * The leading arrow, check mark and cross set in-progress, completed and failed messages apart
     * within the same status area.
     */
    public static final String VERIFYING_SPACE = "→ Verifying Space";
    public static final String CLONING_SUCCESS = "Done";
    public static final String COPY_ERROR = "Copy Failed";
    public static final String CLONING_ERROR = "Cloning Failed";
    public static final String DOWNLOADING_OS_DMG = "→ Downloading OS DMG ";
    public static final String DOWNLOADING_APP_DMG = "→ Downloading APP DMG ";
    public static final String INVALID_CREDS = "X Invalid Credentials ";
    public static final String VERIFYING_SPACE_FAILED = "⚫ Space not available";



    public static final String DOWNLOAD_OS_COMPLETED = "✓ Downloading OS DMG Completed";
    public static final String DOWNLOAD_PRE_BOOT_COMPLETED = "✓ Downloading Pre Boot Completed";
    public static final String DOWNLOAD_CLONER_COMPLETED = "✓ Downloading Cloner App Completed";

    public static final String DOWNLOAD_OS_FAILED = "x Downloading OS DMG Failed!";
    public static final String DOWNLOAD_PRE_BOOT_FAILED = "x Downloading Pre Boot Failed!";

    public static final String PXE_ETHERNET_ERROR = "ethernet cable not detected";

    public static final String VERIFIED_SPACE =  "✓ Space Verified";
    public static final String DOWNLOAD_APP_COMPLETED = "✓ Downloading APP DMG Completed";
    public static final String DOWNLOAD_APP_FAILED = "x Downloading APP DMG Failed!";
    public static final String DOWNLOAD_CLONER_FAILED = "x Downloading Cloner APP Failed";
    /**
     * Same wording as DOWNLOAD_CLONER_FAILED without the "x " marker.
     */
    public static final String DOWNLOAD_CLONER_ERROR = "Downloading Cloner APP Failed";

    public final static String APPLE_SCILICON = "Apple Scilicon";
    public static final String MAC_DIAG_ZIP = "MacDiag.zip";
    public static final String CLONER_ZIP = "Cloner.zip";
    public static final String MAC_DIAG_APP = "MacDiag.app";
    public static final String WINDOWS_IMG = "install.wim";
    public static final String WINDOWS_COMPRESS_IMG = "install.esd";
    public static final String SYSTEM_DRIVERS_IMG = "drivers.zip";
    public static final String TINY_WINDOWS_IMG = "tiny11.wim";
    public static final String WINPE_IMG = "WinPE.zip";
    /**
     * DEFAULT_DRIVERS_IMG ends with a slash so it can serve as a prefix for file names, while
     * DEFAULT_DRIVERS_FOLDER is the bare folder name for path joins.
     */
    public static final String DEFAULT_DRIVERS_IMG = "default_drivers/";
    public static final String DEFAULT_DRIVERS_FOLDER = "default_drivers";
    public static final String SYSTEM_DRIVERS_FOLDER = "system_drivers";
    public static final String EXPORT_DRIVERS_FOLDER = "exported_drivers";
    public static final String AUDIO_DRIVERS_FOLDER = "audio_drivers";
    public static final String DEFAULT_DRIVERS_ZIP = "default_drivers.zip";
    public static final String AUDIO_DRIVERS_ZIP = "audio_drivers.zip";
    /**
     * The same file name is also the first entry of driverPacks below. That list comes from
     * Arrays.asList and is fixed-size, so add or remove throws UnsupportedOperationException, but
     * set still works.
     */
    public static final String SURFACE_DRIVERS_ZIP = "surface_drivers.zip";
    // Driver pack filenames
    public static final List<String> driverPacks = Arrays.asList(
            "surface_drivers.zip",
            "DP_Biometric_25062.7z",
            "DP_CardReader_25062.7z",
            "DP_Chipset_25062.7z",
            "DP_LAN_Intel_25060.7z",
            "DP_LAN_Others_25061.7z",
            "DP_LAN_Realtek-NT_25060.7z",
            "DP_LAN_Realtek-XP_25000.7z",
            "DP_MassStorage_25060.7z",
            "DP_Misc_25062.7z",
            "DP_Modem_25020.7z",
            "DP_Monitor_25062.7z",
            "DP_Printer_25020.7z",
            "DP_Sound_CMedia_25020.7z",
            "DP_Sound_Conexant_25010.7z",
            "DP_Sound_Creative_25000.7z",
            "DP_Sound_IDT_25000.7z",
            "DP_Sound_Others_25060.7z",
            "DP_Sound_VIA_25000.7z",
            "DP_Sounds_JBlaster_25060.7z",
            "DP_Sounds_HDMI_25051.7z",
            "DP_Sounds_Realtek_25051.7z",
            "DP_Sounds_Realtek_DCH_25062.7z",
            "DP_Telephone_25043.7z",
            "DP_Touchpad_Alps_25000.7z",
            "DP_Touchpad_Cypress_25000.7z",
            "DP_Touchpad_Elan_25052.7z",
            "DP_Touchpad_Others_25000.7z",
            "DP_Touchpad_Synaptics_25061.7z",
            "DP_TV_Aver_25000.7z",
            "DP_TV_Beholder_25000.7z",
            "DP_TV_DVB_25062.7z",
            "DP_TV_Others_25000.7z",
            "DP_Vendor_25062.7z",
            "DP_Video_Intel_DCH2xx_25000.7z",
            "DP_Video_Intel_DCH30x_25000.7z",
            "DP_Video_Intel_DCH31x_25062.7z",
            "DP_Video_Intel_DCH32x_25062.7z",
            "DP_Video_Intel-NT_25000.7z",
            "DP_Video_Intel-XP_25000.7z",
            "DP_Video_nVIDIA_DCH4x_25000.7z",
            "DP_Video_nVIDIA_DCH5x_25062.7z",
            "DP_Video_nVIDIA_Legacy-NT_25000.7z",
            "DP_Video_nVIDIA_Server_25000.7z",
            "DP_Video_nVIDIA_Server_DCH_25062.7z",
            "DP_Video_nVIDIA-NT_25000.7z",
            "DP_Video_nVIDIA-XP_25000.7z",
            "DP_Videos_AMD_DCH30_25000.7z",
            "DP_Videos_AMD_DCH31_25062.7z",
            "DP_Videos_AMD_DCH32_25062.7z",
            "DP_Videos_AMD_Legacy-NT_25000.7z",
            "DP_Videos_AMD_Server_25000.7z",
            "DP_Videos_AMD_Server_DCH_25000.7z",
            "DP_Videos_AMD-NT_25062.7z",
            "DP_Videos_AMD-XP_25000.7z",
            "DP_Videos_Others_25061.7z",
            "DP_wBluetooth_25062.7z",
            "DP_WebCam_25061.7z",
            "DP_WLAN-WiFi_25062.7z",
            "DP_WWAN-4G_25062.7z",
            "DP_WWAN-4G_25051.7z",
            "DP_Video_nVIDIA_Server_DCH_25052.7z",
            "DP_Sound_Waves_25060.7z",
            "DP_Sound_Intel_25061.7z",
            "DP_xUSB_25061.7z",
            "DP_xVirtual_25053.7z",
            "DP_zAndroid_25061.7z",
            "DP_zLegal_25010.7z",
            "DP_zUSB3_25030.7z"
    );

    // S3 URLS

     public static final String CLOUD_IMAGES_URL = "https://images.vendor.example/";
     /**
      * The accelerated variant is a second host for the same kind of public files; the choice
      * between the two is left to callers.
      */
     public static final String S3_PUBLIC_URL = "https://files.vendor.example/";
     public static final String S3_ACCELERATED_PUBLIC_URL = "https://files-accelerate.vendor.example/";
     /**
      * Joins CLOUD_IMAGES_URL and MAC_DIAG_ZIP with no separator, which relies on the base URL
      * ending in a slash.
      */
     public static final String S3_PUBLIC_APP_URL = CLOUD_IMAGES_URL + MAC_DIAG_ZIP;
     /**
      * Not final, so code outside this class can point the OS list somewhere else; STAGING_URL_KEY
      * below is only the key name a caller would look such a value up by.
      */
     public static String S3_PUBLIC_OS_LIST = CLOUD_IMAGES_URL + "info.json";
     public static final String STAGING_URL_KEY = "staging_url";
     public static final String RESTORE = "restore.sh";
     /**
      * Repeats the restore.sh literal instead of using RESTORE, so renaming RESTORE does not
      * change this URL.
      */
     public static final String S3_PUBLIC_RESTORE_SCRIPT = CLOUD_IMAGES_URL+"restore.sh";
     public static final String S3_PUBLIC_T2_URL = CLOUD_IMAGES_URL+"phonecheckT2UnlockerMulti.zip";


    // Local paths
    public static String DOWNLOADS_FOLDER = System.getProperty("user.home") + "/Downloads/";
    /**
     * Starts empty and changes only through updateZipPath; no other field here is derived from it.
     */
    public static String ZIP_FOLDER = "";
    /**
     * These folders are built from DOWNLOADS_FOLDER, which ends in a slash, so the suffixes carry
     * no leading one. The OS and cryptexes paths resolve to the same folder.
     */
    public static String LOCAL_DOWNLOAD_OS_PATH = DOWNLOADS_FOLDER + "usb_cloner/";
    public static String LOCAL_DOWNLOAD_APP_PATH = DOWNLOADS_FOLDER + "usb_cloner/app/";
    /**
     * Built directly from user.home rather than DOWNLOADS_FOLDER, so updateBaseDownloadPath leaves
     * it unchanged.
     */
    public static String CLONER_DOWNLOAD_APP_PATH = System.getProperty("user.home") + "/Library/Application Support/ValnoTec/";
    public static String LOCAL_DOWNLOAD_CRYPTEXES_PATH = DOWNLOADS_FOLDER + "usb_cloner/";
    public static String TEMP_DOWNLOAD_PATH = DOWNLOADS_FOLDER + "usb_cloner/downloads/";
    /**
     * Starts with a slash, so it is meant to be appended to a folder path that has no trailing
     * one.
     */
    public static final String T2_APP_NAME = "/phonecheckT2UnlockerMulti.zip";
    public static final String APP_NAME = "PhoneCheckOSCloner.app";

    // Apple chip architectures
    public static final String APPLE_M = "Apple M";
    /**
     * APPLE_M is a prefix of APPLE_M1, so a startsWith test against APPLE_M also matches M1 names.
     */
    public static final String APPLE_M1 = "Apple M1";
    public static final String INTEL = "Intel";


    // CSS Classes
    public static final String DRIVE_SELECTION_NORMAL = "drive-selection-normal";
    public static final String DRIVE_SELECTION_ERROR = "drive-selection-error";
    public static final String UNDERLINE_TEXT_FIELD = "underline-text-field";
    public static final String UNDERLINE_TEXT_FIELD_ERROR = "underline-text-field-error";

    // File paths
    public static final String DEV_PATH = "/dev/";
    public static final String VOLUMES_PATH = "/Volumes/";

    public static final String RESTORED = "Restored";
    public static final String LANGUAGE = "language";
    public static final String OS_INFO = "OSInfo";
    public static final String OS_LINK = "oslink";
    public static final String TARGET = "target";
    public static final String FAILED_DRIVES = "All drives failed to erase.";
    /**
     * Appended to a file name while it is incomplete; for example CLONER_ZIP plus this suffix
     * gives "Cloner.zip.part".
     */
    public static final String PARTIAL_DOWNLOAD_SUFFIX = ".part";

    // Error messages
    public static final String MAC_DIAG_UPDATE_ERROR_TITLE = "MacDiag Update Error";
    /**
     * Most of these messages start with a space, and the two list-style ones with " - ", so they
     * can follow a heading or another message directly.
     */
    public static final String MAC_DIAG_CLONE_ERROR =" Your downloaded macOS DMG is corrupted. Please download it again.";
    public static final String STUCK_ERROR =" Operation seems stuck. You can cancel it manually.";
    public static final String SNAPSHOT_MOUNT_ERROR =" Cloning was interrupted. Please try again.";
    public static final String MAC_DIAG_CLONE_PREBOOT_ERROR = " System Files are corrupted or drive disconnected. Please try again.";
    public static final String MAC_DIAG_UPDATE_ERROR2 =  " - Drive is not properly cloned.";
    public static final String MAC_DIAG_SPACE_ERROR = "  - Not enough space available";
    public static final String MAC_DIAG_UPDATE_ERROR_MSG = "Cannot update MacDiag app as the drive is not properly prepared.";

    // Space requirements
    public static final int SPACE_REQUIRED_FOR_INTEL = 64;
    public static final int SPACE_REQUIRED_FOR_M = 128;

    public final static String INTERNET_DISCONNECTION_MSG = "Download paused - Waiting for internet connection...";

    public static final String OS_INCOMPATIBILTY_TITLE = "OS not compatible";

    public static final String OS_INCOMPATIBILTY_MESSAGE = "Your Mac OS X should be Catalina Or Above";

    public static final String OS_INCOMPATIBILTY_ERROR = "Current OS Version is inCompatible";

    public static final String UPLOADING_LOGS = "Uploading Logs";

    public static final String UPLOADING_LOGS_SUCCESS = "Logs uploaded successfully!";
    public static final String SUCCESS = "Success";
    public static final String ERROR = "Error";
    public static final String UPLOADING_LOGS_ERROR = "Failed to upload logs. Please try again.";

    public final static String APFS_ERASING = "Erasing drive in APFS. Please wait.";

    public final static String NTFS_ERASING = "Erasing drive in NTFS. Please wait.";

    // Paths and cloud URLs
    public final static String WIN_DOWNLOAD_PATH = System.getProperty("user.home") + "\\Downloads";
    /**
     * WIN_DIAG_EXTRACTED and WIN_CHECK_EXTRACTED start with a backslash so they can be appended to
     * a folder path; for example WIN_DIAG_DOWNLOAD_PATH + WIN_CHECK_EXTRACTED gives the winCheck
     * folder inside WinDiagZip.
     */
    public final static String WIN_DIAG_EXTRACTED = "\\WinDiag";
    public final static String WIN_APP_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip\\winCheck.zip";

    public static final String WIN_CHECK_EXTRACTED = "\\winCheck";
    public static final String WIN_DIAG_DOWNLOAD_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip";
    public static final String WIN_PE_MAKE_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip\\MakeWinPEMedia.cmd";
    public static final String WIN_DIAG_CLOUD_PATH = "https://files.vendor.example/winCheck.zip";
    public static final String WIN_PE_CLOUD_PATH = "https://files.vendor.example/winpe.zip";
    public static final String TINY_OS_CLOUD_PATH = "https://files.vendor.example/tiny11.wim";
    public static final String DRIVERS_CLOUD_PATH = "https://files.vendor.example/default_drivers/";
    public static final String WIN_PE_CLOUD_BASE_URL = CLOUD_IMAGES_URL + "WinPE/";
    /**
     * TINY_OS_PATH, WIN_DIAG_DOWNLOAD_PATH, WIN_DIAG_FOLDER_PATH, BOOT_WIM_PATH and CLONE_PATH all
     * resolve to the same WinDiagZip folder, but each is a separate literal, so editing one does
     * not move the others.
     */
    public final static String TINY_OS_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip";
    /**
     * Joining WIN_CHECK_EXTRACTED and WINDIAG_CONF_PATH gives the same text as WINCHECK_CONF_PATH.
     */
    public final static String WINDIAG_CONF_PATH = "\\WinDiag\\app\\WinDiag.cfg";
    public static final String WINCHECK_CONF_PATH = "\\winCheck\\WinDiag\\app\\WinDiag.cfg";
    public static final String WIN_CHECK_FOLDER_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip\\WinDiag";


    /**
     * Must stay below TINY_OS_PATH, because static initialisers run in declaration order.
     */
    public final static String WIN_PE_INFO_LOCAL_PATH = TINY_OS_PATH + "\\winpe-info.json";
    // Win PE

    public final static String PERMISSION_DENIED = "PERMISSION_DENIED";

    public final static String WIN_PE_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip\\WinPE.zip";
    public static final String PXE_WIN_PE_CLOUD_PATH = "https://files.vendor.example/WinPE/WinPE.zip";
    public static final String WINPE_OS_CLOUD_PATH = "https://files.vendor.example/boot.wim";

    public final static String WIN_DIAG_FOLDER_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip";

    public final static String BOOT_WIM_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip";

    public final static String CLONE_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip";

    public final static String WIN_PE_FOLDER_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip\\WinPE_amd64";

    /**
     * Paths.get joins with the platform separator and the result is fixed when the class loads. On
     * Windows this gives the mount folder inside WinPE_amd64.
     */
    public final static String WIN_PE_MOUNT_PATH = Paths.get(WIN_PE_FOLDER_PATH, "mount").toAbsolutePath().toString();

    public final static String WIN_PE_MEDIA_PATH = Paths.get(WIN_PE_FOLDER_PATH, "media").toAbsolutePath().toString();

    public final static String INSTALL_ESD_PATH = Paths.get(WIN_PE_FOLDER_PATH, "install.esd").toAbsolutePath().toString();

    /**
     * Resolves to WIN_PE_FOLDER_PATH followed by media, sources and boot.wim, so it sits inside
     * the folder named by WIN_PE_MEDIA_PATH.
     */
    public final static String WIN_PE_WIM_PATH = Paths.get(WIN_PE_FOLDER_PATH, "media", "sources", "boot.wim").toAbsolutePath().toString();

    public final static String WIN_PE_DRIVER_FOLDER_PATH = System.getProperty("user.home") + "\\Downloads\\WinDiagZip\\Drivers";

    /**
     * Differs from EXPORT_DRIVERS_FOLDER above in both case and separator, so the two names refer
     * to different folders.
     */
    public static final String EXPORTED_DRIVERS_FOLDER = "Exported-Drivers";

    /**
     * Matches the last segment of WIN_PE_DRIVER_FOLDER_PATH.
     */
    public static final String CUSTOM_DRIVERS_FOLDER = "Drivers";

    public static final String WIN_PE_DRIVERS_DIRECTORY = "SSTR";

    /**
     * Rebuilds the four download folders from the new root, so downloadPath must end with "/". For
     * example "/tmp/dl/" gives TEMP_DOWNLOAD_PATH "/tmp/dl/usb_cloner/downloads/". String
     * concatenation turns a null argument into the text "null". CLONER_DOWNLOAD_APP_PATH and the
     * Windows paths are not touched.
     */
    public static void updateBaseDownloadPath(String downloadPath) {
        DOWNLOADS_FOLDER = downloadPath;
        LOCAL_DOWNLOAD_OS_PATH = DOWNLOADS_FOLDER + "usb_cloner/";
        LOCAL_DOWNLOAD_APP_PATH = DOWNLOADS_FOLDER + "usb_cloner/app/";
        LOCAL_DOWNLOAD_CRYPTEXES_PATH = DOWNLOADS_FOLDER + "usb_cloner/";
        TEMP_DOWNLOAD_PATH = DOWNLOADS_FOLDER + "usb_cloner/downloads/";
    }

    /**
     * Only stores the value; nothing else is recomputed from it.
     */
    public static void updateZipPath(String zipPath) {
        ZIP_FOLDER = zipPath;
    }

}
