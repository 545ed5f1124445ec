/*
 * Enumerates the download and cloning job kinds; ordinal() follows declaration order, so
 * reordering changes those values.
 */
package com.valnotec.valnotec.utils;

public enum DownloadTypeEnums {
    APP_DOWNLOAD,
    WIN_PE_DOWNLOAD,
    WINDOWS_DOWNLOAD,
    DRIVERS_DOWNLOAD,
    WIN_PE_SCRIPT_DOWNLOAD,
    UTILITY_CLONING,
    EXPORT_DRIVERS_CLONING,
    SYSTEM_DRIVERS_CLONING,
    APP_CLONING,
    WINDOW_CLONING,
    GENERAL_DRIVERS_CLONING,
    TINYOS_DOWNLOAD,
    DRIVER_PACK_CLONING
}
