/*
 * Lists the kinds of download: CLONER_APP, MAC_APP, OS, PRE_BOOT and NA.
 */
package com.valnotec.valnotec.constants;

public enum DownloadType {
    CLONER_APP,
    MAC_APP,
    OS,
    PRE_BOOT,
    NA
}
