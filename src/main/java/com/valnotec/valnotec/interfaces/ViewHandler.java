/*
 * Callback contract that background work uses to push drive listings, password and PIN prompts,
 * download and cloning progress, completion, connectivity and error updates into the view. Only
 * the PIN dialog has a default body, which returns null, so implementers that never show it need
 * not override it.
 */
package com.valnotec.valnotec.interfaces;

import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.utils.DownloadTypeEnums;

public interface ViewHandler {
    void handleDriveListView(ExternalDrive externalDrive);

    boolean handlePasswordDialogView();

    default String handlePinDialogView() { return null; }

    void handleDownloadAppProgressBarView(String message, double progress);

    void handleDownloadWinPProgressBarView(double progress);

    void handleCloningProgressView(String message, double progress);

    void handleOSDownloadingProgress(double percentage, long downloaded);

    void handleProgress(String message, double progress);

    void driversCloningDone(int driveIndex, DownloadTypeEnums downloadType);

    void handleInternetState();

    void handleSingleDrive(int index, String serialNumber);

    void handleAlreadyCloned(boolean driveStatus, int driveIndex);

    void generalErrorUpdate(boolean isAborted, String message);
}
