/*
 * Process-wide singleton holding three download-completion flags that any thread may read or set.
 * resetAll returns every flag to false.
 */
package com.valnotec.valnotec.model;

public class DownloadStatusModel {
    /**
     * volatile makes a write on one thread visible to readers on others, but it does not make a
     * read-then-set sequence atomic.
     */
    private volatile boolean isWindowsDownloaded = false;
    private volatile boolean isWinPEDownloaded = false;
    private volatile boolean isAppDownloaded = false;

    // Singleton instance
    private static final DownloadStatusModel instance = new DownloadStatusModel();

    // Private constructor prevents instantiation
    private DownloadStatusModel() {}

    public static DownloadStatusModel getInstance() {
        return instance;
    }

    public boolean isWindowsDownloaded() {
        return isWindowsDownloaded;
    }

    public void setWindowsDownloaded(boolean windowsDownloaded) {
        isWindowsDownloaded = windowsDownloaded;
    }

    public boolean isWinPEDownloaded() {
        return isWinPEDownloaded;
    }

    public void setWinPEDownloaded(boolean winPEDownloaded) {
        isWinPEDownloaded = winPEDownloaded;
    }

    public boolean isAppDownloaded() {
        return isAppDownloaded;
    }

    public void setAppDownloaded(boolean appDownloaded) {
        isAppDownloaded = appDownloaded;
    }

    /**
     * These are three separate volatile writes, not one atomic step, so a concurrent reader may
     * see some flags cleared and others not yet cleared.
     */
    public void resetAll() {
        isWindowsDownloaded = false;
        isWinPEDownloaded = false;
        isAppDownloaded = false;
    }
}
