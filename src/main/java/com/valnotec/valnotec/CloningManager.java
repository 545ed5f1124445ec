/*
 * Carries out the Start, Update app and Update drivers actions. Start validates its input on the
 * FX thread, then runInBackground runs startOnMac or startOnWindows on a daemon thread. Each step
 * updates the current status and the activity time in SharedInstance. check throws StepFailed,
 * which runInBackground catches to show the message, stop the watchdog, re-enable the buttons and
 * complete the returned future. On macOS the run downloads the pre-boot files and the OS image,
 * erases the drives, restores each drive and then signs in and copies the app. On Windows the run
 * signs in, downloads and extracts WinPE, erases the drives and fills the FAT32 and NTFS
 * partitions of each drive.
 */
package com.valnotec.valnotec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.ExternalDriveVolumeCommand;
import com.valnotec.valnotec.constants.CurrentStatus;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.model.OTAResponse;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.DownloadTypeEnums;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.StringUtil;
import com.valnotec.valnotec.utils.ThreadUtils;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;

/**
 * Runs Start, Update app and Update drivers for the main window: downloads, erases and copies onto
 * the selected drives through the existing managers and helpers, on a background thread. Each step
 * sets SharedInstance's current status; a failing step stops the run with its message.
 */
public class CloningManager {
    /**
     * The main window controller, whose buttons, fields, managers and callbacks are used directly.
     */
    private final ClonerController controller;
    private final ClonerLogger logger = ClonerLogger.getInstance();
    /**
     * Used for the Windows volume queries in findVolumeLetter.
     */
    private final CommandExecutor commandExecutor = new CommandExecutor();

    public CloningManager(ClonerController controller) {
        this.controller = controller;
    }

    /**
     * A step that failed; the run ends showing the message of its key.
     */
    static class StepFailed extends RuntimeException {
        final LocalizationKeys message;

        StepFailed(LocalizationKeys message) {
            // The exception message is the key itself, which is what gets logged.
            super(message.getKey());
            this.message = message;
        }
    }

    private void step(CurrentStatus status) {
        SharedInstance.getInstance().setCurrentStatus(status);
        // Refreshing the activity time at each step keeps the watchdog quiet while the steps
        // progress.
        SharedInstance.getInstance().updateActivity();
        logger.info("Step: " + status);
    }

    private void check(boolean passed, CurrentStatus failedStatus, LocalizationKeys message) {
        if (!passed) {
            // The failed status is set before throwing, so the status shows where the run stopped.
            SharedInstance.getInstance().setCurrentStatus(failedStatus);
            throw new StepFailed(message);
        }
    }

    private void setRunning(boolean running) {
        // Restart is disabled during a run as well, so the state cannot be reset mid-run. The
        // status box stays shown after the run ends.
        ThreadUtils.runOnFxThread(() -> {
            controller.startProcess.setDisable(running);
            controller.updateApp.setDisable(running);
            controller.restartButton.setDisable(running);
            ClonerController.setShown(controller.statusBox, true);
        });
    }

    /**
     * Runs the work on its own thread; the returned future ends when the run has finished.
     */
    private CompletableFuture<Void> runInBackground(Runnable work) {
        setRunning(true);
        CompletableFuture<Void> done = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (StepFailed failed) {
                logger.error("Run stopped: " + failed.getMessage());
                controller.generalErrorUpdate(true, controller.localization.getString(failed.message.getKey()));
            } catch (Exception e) {
                logger.error("Run stopped: " + e);
                controller.generalErrorUpdate(true, String.valueOf(e.getMessage()));
            } finally {
                // The finally block always stops the watchdog, re-enables the buttons and
                // completes the future normally, even after a failure, so thenRun callbacks always
                // fire.
                if (controller.watchdogService != null) {
                    controller.watchdogService.shutdownNow();
                }
                setRunning(false);
                done.complete(null);
            }
        }, "cloner-run");
        thread.setDaemon(true);
        thread.start();
        return done;
    }

    List<ExternalDrive> selectedDrives() {
        // Returns an unmodifiable list, so startOnMac copies it before calling removeIf.
        return ClonerController.externalDrives.stream()
                .filter(drive -> !ClonerController.unSelectedExternalDriveList.contains(drive))
                .toList();
    }

    /**
     * Start: checks the account fields and the ports here, on the FX thread, then runs the
     * preparation for this host in the background.
     */
    public CompletableFuture<Void> start() {
        controller.generalErrorUpdate(false, "");
        if (!controller.checkFields()) {
            controller.generalErrorUpdate(true, controller.localization.getString(LocalizationKeys.EMPTY_FIELDS.getKey()));
            return CompletableFuture.completedFuture(null);
        }
        // A true result means some drive row lacks a port number, so the run does not start.
        if (controller.driveManager.checkForEmptyPortNumbers(controller.driveContainerVB)) {
            controller.generalErrorUpdate(true, controller.localization.getString(LocalizationKeys.EMPTY_PORT.getKey()));
            return CompletableFuture.completedFuture(null);
        }
        // The field values are read here on the FX thread and passed to the background thread.
        String userName = controller.userNameTF.getText().trim();
        String password = controller.passwordTF.getText();
        if (controller.osChecker instanceof WindowsOsChecker) {
            return runInBackground(() -> startOnWindows(userName, password));
        }
        // The OS is fixed at click time. A null OS still starts the run, so startOnMac fails with
        // the DOWNLOAD_OS_FAILED message.
        MacOSInfo.OSInfo osInfo = controller.getSelectedOsInfo();
        if (osInfo != null) {
            SharedInstance.getInstance().setOsInfo(osInfo);
            controller.driveManager.updateErrorMessage(controller.driveContainerVB);
        }
        return runInBackground(() -> startOnMac(userName, password, osInfo));
    }

    private void startOnMac(String userName, String password, MacOSInfo.OSInfo osInfo) {
        check(osInfo != null, CurrentStatus.PENDING, LocalizationKeys.DOWNLOAD_OS_FAILED);
        // The total size needed for the selected OS must fit in the free space of the downloads
        // folder.
        check(Util.totalRequiredSpace(osInfo) <= Util.getFreeSpace(Paths.get(Constants.DOWNLOADS_FOLDER)),
                CurrentStatus.PENDING, LocalizationKeys.VERIFYING_SPACE_FAILED);
        // The watchdog starts only after both pre-checks have passed.
        controller.startWatchdog();

        step(CurrentStatus.DOWNLOADING_PRE_BOOT);
        check(DownloadManager.downloadPreBoot(controller, false), CurrentStatus.DOWNLOADING_PRE_BOOT_FAILED, LocalizationKeys.DOWNLOAD_PRE_BOOT_FAILED);
        step(CurrentStatus.PRE_BOOT_DOWNLOADED);
        step(CurrentStatus.DOWNLOADING_OS);
        check(DownloadManager.downloadDMG(controller, false), CurrentStatus.DOWNLOADING_OS_FAILED, LocalizationKeys.DOWNLOAD_OS_FAILED);
        step(CurrentStatus.OS_DOWNLOADED);
        // Runs only after both downloads succeed.
        Util.saveJsonInFile();

        // join blocks this thread until erasing ends, and the selection is read only after that.
        controller.erasingManager.eraseSelectedDrives().join();
        List<ExternalDrive> drives = new ArrayList<>(selectedDrives());
        check(!drives.isEmpty(), CurrentStatus.CLONING_OS_FAILED, LocalizationKeys.FAILED_DRIVES);

        step(CurrentStatus.CLONING_OS);
        // The OS link is appended to the local OS folder to form the image path.
        String dmgPath = Constants.LOCAL_DOWNLOAD_OS_PATH + osInfo.getOslink();
        // Drives are restored one at a time. A drive whose restore fails is dropped, so only
        // restored drives receive the app, and the run fails only when no drive is left.
        drives.removeIf(drive -> !cloneOs(drive, dmgPath, osInfo));
        check(!drives.isEmpty(), CurrentStatus.CLONING_OS_FAILED, LocalizationKeys.CLONING_ERROR);
        step(CurrentStatus.OS_CLONED);

        // Sign-in happens after the OS restore, so the credentials are verified only once the
        // drives are cloned.
        signIn(userName, password);
        // Passing the OS version means copyMacAppToDrives writes it instead of reading a version
        // from the drive.
        copyMacAppToDrives(drives, userName, password, osInfo.getDmg_version(), null);
        step(CurrentStatus.DONE);
        showDone();
    }

    private void showDone() {
        ThreadUtils.runOnFxThread(() -> controller.lblCurrentStatus.setText(
                controller.localization.getString(LocalizationKeys.CLONING_SUCCESS.getKey())));
    }

    /**
     * Logs in, fetches the assigned builds, and offers the cloner's own update when one is newer.
     */
    private void signIn(String userName, String password) {
        step(CurrentStatus.VERIFYING_CREDENTIALS);
        check(CloudService.authenticate(Map.of("userName", userName, "password", password)),
                CurrentStatus.VERIFYING_CREDENTIALS_FAILED, LocalizationKeys.INVALID_CREDS);
        step(CurrentStatus.CREDENTIALS_VERIFIED);
        // The OTA result is read back from SharedInstance on the next line.
        CloudService.getOTAResponse(SharedInstance.getInstance().getToken());
        OTAResponse ota = SharedInstance.getInstance().getOTAResponse();
        // A missing response or missing data is reported as invalid credentials.
        check(ota != null && ota.getData() != null, CurrentStatus.VERIFYING_CREDENTIALS_FAILED, LocalizationKeys.INVALID_CREDS);
        checkClonerUpdate(ota.getData());
    }

    private void copyMacAppToDrives(List<ExternalDrive> drives, String userName, String password, String dmgVersion,
                                    UpdateMacDiagController dialog) {
        step(CurrentStatus.DOWNLOADING_APP);
        // The app is downloaded once and then copied to every drive.
        check(DownloadManager.startAPPDownload(controller), CurrentStatus.DOWNLOADING_APP_FAILED, LocalizationKeys.DOWNLOAD_APP_FAILED);
        step(CurrentStatus.APP_DOWNLOADED);
        for (int i = 0; i < drives.size(); i++) {
            ExternalDrive drive = drives.get(i);
            SharedInstance.getInstance().updateActivity();
            boolean copied;
            try {
                copied = ExternalDrive.copyAppFileToExternalDrive(ExternalDrive.getApplicationsFolderPath(drive));
            } catch (IOException e) {
                copied = false;
            }
            String libraryPath = ExternalDrive.getApplicationLibraryPath(drive);
            // With a null dmgVersion (Update app), the version comes from the drive's existing
            // App.config, so the recorded OS version is kept.
            String version = dmgVersion != null ? dmgVersion : Util.readDmgVersionFromAppConfig(libraryPath);
            if (copied) {
                // The config is written only when the copy succeeded.
                Util.savePortNumberConfig(libraryPath, new ConfigProperties(userName, password, version), drive);
                controller.onAppCloningSuccess(drive);
            } else {
                controller.onAppCloningFailed(drive);
            }
            // Failed drives count too: with three drives the dialog shows 1/3, 2/3 and 3/3 at
            // 0.333, 0.667 and 1.0.
            reportDriveProgress(dialog, i + 1, drives.size());
        }
    }

    private void reportDriveProgress(UpdateMacDiagController dialog, int done, int total) {
        if (dialog != null) {
            // Start passes no dialog, so nothing is shown.
            ThreadUtils.runOnFxThread(() -> dialog.updateProgress((double) done / total, done + "/" + total));
        }
    }

    /**
     * Restores the OS image onto the drive's first APFS volume, then records the volumes the
     * restore made and copies the cryptexes where the OS needs them.
     */
    boolean cloneOs(ExternalDrive drive, String dmgPath, MacOSInfo.OSInfo osInfo) {
        try {
            // Volumes are listed before the restore, and the first APFS volume becomes the asr
            // target.
            List<VolumeEntry> volumes = listApfsVolumes(drive.getDiskIdentifier());
            if (volumes.isEmpty()) {
                controller.onOSCloningNotStarted(drive);
                return false;
            }
            List<String> command;
            // The script variant downloads the restore script and passes it the whole disk
            // identifier. asr instead erases and restores the first volume.
            if (osInfo.isRestoreViaScript()) {
                DownloadManager.startRestoreScriptDownload(Constants.LOCAL_DOWNLOAD_OS_PATH);
                // sudo -S reads the password from standard input, which runWithPassword writes.
                command = List.of("sudo", "-S", "sh", Constants.LOCAL_DOWNLOAD_OS_PATH + Constants.RESTORE, dmgPath, drive.getDiskIdentifier());
            } else {
                command = List.of("sudo", "-S", "asr", "restore", "--source", dmgPath, "--target",
                        Constants.DEV_PATH + volumes.get(0).id, "--erase", "--noprompt");
            }
            // Shows 0% before the restore begins.
            controller.handleCloningProgressView(controller.localization.getString(LocalizationKeys.CLONING_OS.getKey()), 0);
            // A non-zero exit code, or no system volume found after the restore, fails the drive.
            // readVolumes also records the new volume ids on the drive.
            if (runWithPassword(command) != 0 || !readVolumes(drive)) {
                controller.onOSCloningFailed(drive);
                return false;
            }
            // Cryptexes are copied only when the OS entry requires the pre-boot files.
            if (osInfo.isPrebootRequired()
                    && !ExternalDrive.copyCryptexesToExternalDrive(ExternalDrive.getCryptexesFolderPath(drive))) {
                controller.onOSCloningFailed(drive);
                return false;
            }
            controller.onOSCloningSuccess(drive);
            return true;
        } catch (IOException | InterruptedException e) {
            logger.error("Cloning failed for " + drive.getDisk() + ": " + e.getMessage());
            controller.onOSCloningFailed(drive);
            return false;
        }
    }

    /**
     * Runs a sudo command with the saved password, logging its output as progress.
     */
    private int runWithPassword(List<String> command) throws IOException, InterruptedException {
        // Standard error is merged into standard output, so one reader drains all the output and
        // the process cannot stall on a full error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after the password ends the input that sudo reads.
        try (OutputStream input = process.getOutputStream()) {
            input.write((ClonerController.sudoPassword + "\n").getBytes());
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
                SharedInstance.getInstance().updateActivity();
                // asr prints its progress as "Restoring  ....10....20 ... 100".
                String percent = line.replaceAll(".*\\.(\\d+)\\D*$", "$1");
                if (line.contains("Restoring") && percent.matches("\\d+")) {
                    controller.handleCloningProgressView(controller.localization.getString(LocalizationKeys.CLONING_OS.getKey()), Integer.parseInt(percent));
                }
            }
        }
        // The exit code is read once the output has ended.
        return process.waitFor();
    }

    /**
     * The APFS volumes of the container on the given disk, read from "diskutil list external": the
     * physical disk names its container ("Apple_APFS Container disk5"), and the container's own
     * section lists its volumes ("APFS Volume Macintosh HD  1.0 MB  disk5s1").
     */
    List<VolumeEntry> listApfsVolumes(String diskIdentifier) throws IOException {
        // The DEV_PATH prefix is stripped so the identifier compares with the section names taken
        // from the listing.
        String disk = diskIdentifier.replace(Constants.DEV_PATH, "");
        List<String> lines = readLines("diskutil", "list", "external");
        String container = null;
        String section = null;
        List<VolumeEntry> volumes = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(Constants.DEV_PATH)) {
                // A line starting with DEV_PATH opens a section, whose first token without the
                // prefix names the disk.
                section = line.split("\\s+")[0].replace(Constants.DEV_PATH, "");
                continue;
            }
            String[] tokens = line.trim().split("\\s+");
            // The last token is the identifier, for example "disk5s1".
            String id = tokens[tokens.length - 1];
            // Inside the requested disk's section, the Apple_APFS line names the container, and
            // the regex extracts "disk5".
            if (disk.equals(section) && line.contains("Apple_APFS") && line.contains("Container")) {
                container = line.replaceAll(".*Container\\s+(disk\\d+).*", "$1");
            } else if (section != null && section.equals(container) && line.contains("APFS Volume")) {
                // The name is the text between "APFS Volume" and the size, unit and identifier, so
                // "APFS Volume Macintosh HD  1.0 MB  disk5s1" gives "Macintosh HD".
                String name = line.replaceAll(".*APFS Volume\\s+(.*?)\\s+[\\d.]+\\s+\\S?B\\s+disk\\S+\\s*$", "$1");
                volumes.add(new VolumeEntry(id, name));
            }
        }
        return volumes;
    }

    /**
     * Records the drive's container and system, data and preboot volumes; false if it has no
     * system volume.
     */
    boolean readVolumes(ExternalDrive drive) throws IOException {
        for (VolumeEntry volume : listApfsVolumes(drive.getDiskIdentifier())) {
            // Preboot and names ending in "- Data" are recorded as such. The first other volume
            // that is not Recovery, VM or Update becomes the system volume.
            if (volume.name.equals("Preboot")) {
                drive.setTargetPrebootVolume(volume.id);
            } else if (volume.name.endsWith("- Data")) {
                drive.setTargetDataVolume(volume.id);
            } else if (!List.of("Recovery", "VM", "Update").contains(volume.name) && drive.getTargetBootedVolume().isEmpty()) {
                drive.setTargetBootedVolume(volume.id);
                drive.setContainerName(volume.name);
                // The container id is the volume id without its trailing "s<digits>", so "disk5s1"
                // becomes "disk5".
                drive.setVolume(volume.id.replaceAll("s\\d+$", ""));
            }
        }
        return !drive.getTargetBootedVolume().isEmpty();
    }

    private List<String> readLines(String... command) throws IOException {
        // The output is read to the end, and the exit code is not checked.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.lines().toList();
        }
    }

    private void startOnWindows(String userName, String password) {
        // Windows signs in first, so the OTA data that downloadWinCheck reads is already present.
        signIn(userName, password);
        // Uses the Windows entry loaded at startup, which is null if the list never loaded.
        MacOSInfo.OSInfo osInfo = controller.macOSInfo == null ? null : controller.macOSInfo.getWindowsOsInfo();
        check(osInfo != null, CurrentStatus.PENDING, LocalizationKeys.DOWNLOAD_OS_FAILED);
        SharedInstance.getInstance().setOsInfo(osInfo);
        controller.startWatchdog();
        try {
            step(CurrentStatus.DOWNLOADING_OS);
            DownloadManager.downloadImageAsync(Constants.WIN_PE_CLOUD_PATH, Paths.get(Constants.WIN_PE_PATH),
                    DownloadTypeEnums.TINYOS_DOWNLOAD, controller, Constants.WINPE_IMG);
            Path image = Paths.get(Constants.TINY_OS_PATH, osInfo.getOslink());
            DownloadManager.downloadImageAsync(Constants.S3_PUBLIC_URL + osInfo.getOslink(), image,
                    DownloadTypeEnums.WINDOWS_DOWNLOAD, controller, osInfo.getOslink());
            // Success is judged by both files existing on disk after the download calls.
            check(Files.exists(Paths.get(Constants.WIN_PE_PATH)) && Files.exists(image),
                    CurrentStatus.DOWNLOADING_OS_FAILED, LocalizationKeys.DOWNLOAD_OS_FAILED);
            step(CurrentStatus.OS_DOWNLOADED);
            downloadWinCheck();
            Util.saveJsonInFile();
            // join waits until WinPE is fully extracted, before the drives are erased.
            Util.extractFolderAsync(Paths.get(Constants.WIN_PE_PATH), Paths.get(Constants.WIN_PE_FOLDER_PATH), controller).join();

            CompletableFuture<Void> erased = new CompletableFuture<>();
            // The erase reports its completion through the future that is passed in.
            controller.erasingManager.eraseSelectedDrives(erased, controller);
            erased.join();

            step(CurrentStatus.CLONING_OS);
            for (ExternalDrive drive : selectedDrives()) {
                // Partition 1 (FAT32) receives the WinPE media, and partition 2 (NTFS) receives
                // the image and the app.
                String fat32 = findVolumeLetter(drive, "1", "FAT32");
                String ntfs = findVolumeLetter(drive, "2", "NTFS");
                // A drive missing either volume is marked failed and skipped, and the other drives
                // continue.
                if (fat32 == null || ntfs == null) {
                    controller.onOSCloningFailed(drive);
                    continue;
                }
                WinPEUSBMaker.copyFolderAsyncWithProgress(Paths.get(Constants.WIN_PE_MEDIA_PATH), driveRoot(fat32), controller);
                WinPEUSBMaker.copyWindowsImgFile(image.toString(), driveRoot(ntfs).toString(), controller, DownloadTypeEnums.WINDOW_CLONING, false);
                controller.onOSCloningSuccess(drive);
                copyWinCheckToDrive(drive, ntfs, userName, password, osInfo.getDmg_version());
            }
            step(CurrentStatus.DONE);
            showDone();
        } catch (IOException | InterruptedException e) {
            // Checked exceptions are wrapped so they can leave the Runnable. runInBackground then
            // shows the message.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void downloadWinCheck() throws IOException, InterruptedException {
        step(CurrentStatus.DOWNLOADING_APP);
        OTAResponse.WinCheck winCheck = SharedInstance.getInstance().getOTAResponse().getData().getWinCheck();
        // The OTA URL is used when it is non-empty, otherwise the default cloud path.
        String url = winCheck != null && !StringUtil.isNullOrEmpty(winCheck.getWinCheckURL()) ? winCheck.getWinCheckURL() : Constants.WIN_DIAG_CLOUD_PATH;
        DownloadManager.downloadImageAsync(url, Paths.get(Constants.WIN_APP_PATH), DownloadTypeEnums.APP_DOWNLOAD, controller, "winCheck.zip");
        // The step passes only if the zip exists and unpacks.
        check(Files.exists(Paths.get(Constants.WIN_APP_PATH)) && ExternalDrive.unzip(Constants.WIN_APP_PATH, Constants.WIN_DIAG_DOWNLOAD_PATH),
                CurrentStatus.DOWNLOADING_APP_FAILED, LocalizationKeys.DOWNLOAD_APP_FAILED);
        step(CurrentStatus.APP_DOWNLOADED);
    }

    /**
     * Copies the unpacked winCheck app into the drive's WinDiag folder and writes its App.config.
     */
    private void copyWinCheckToDrive(ExternalDrive drive, String ntfs, String userName, String password, String dmgVersion)
            throws IOException, InterruptedException {
        Path target = driveRoot(ntfs).resolve("WinDiag");
        Files.createDirectories(target);
        WinPEUSBMaker.copyWindowsImgFile(Paths.get(Constants.WIN_DIAG_DOWNLOAD_PATH, "WinDiag").toString(), target.toString(),
                controller, DownloadTypeEnums.APP_CLONING, false);
        // The separator is appended so that the config call receives a folder path.
        Util.savePortNumberConfig(target + File.separator, new ConfigProperties(userName, password, dmgVersion), drive);
        controller.onAppCloningSuccess(drive);
        // This second callback reports the app version read from the copied WinDiag.cfg.
        controller.onAppCloningSuccess(Constants.CLONING_APP + " " + drive.getDisk(),
                Util.extractAppVersion(target.resolve("app").resolve("WinDiag.cfg").toString()));
    }

    /**
     * The letter of the drive's volume on the given partition with the given file system, or null.
     */
    String findVolumeLetter(ExternalDrive drive, String partition, String fileSystem) throws IOException, InterruptedException {
        String output = commandExecutor.execute(new ExternalDriveVolumeCommand(drive.getDiskIdentifier(), partition));
        ObjectNode volume = WinPEUSBMaker.parseFileSystem(output, fileSystem);
        // Returns null when no volume matches the file system or its Volume field is JSON null.
        return volume == null || volume.get("Volume").isNull() ? null : volume.get("Volume").asText();
    }

    static Path driveRoot(String letter) {
        // For example, "E" becomes "E:\" on Windows.
        return Paths.get(letter + ":" + File.separator);
    }

    /**
     * Update drivers: downloads the missing driver packs and copies them to each selected drive's
     * Drivers folder.
     */
    public CompletableFuture<Void> updateDrivers() {
        return runInBackground(() -> {
            try {
                // Driver packs are kept under Downloads/WinDiagZip in the user's home.
                Path driversDir = Paths.get(System.getProperty("user.home"), "Downloads", "WinDiagZip", Constants.DEFAULT_DRIVERS_FOLDER);
                Files.createDirectories(driversDir);
                List<String> downloaded = Util.getDriverNamesFromDownloads();
                for (String pack : Constants.driverPacks) {
                    // Only missing packs are downloaded, so repeated runs reuse packs already on
                    // disk.
                    if (!downloaded.contains(pack)) {
                        DownloadManager.downloadImageAsync(Constants.DRIVERS_CLOUD_PATH + pack, driversDir.resolve(pack),
                                DownloadTypeEnums.DRIVERS_DOWNLOAD, controller, pack);
                    }
                }
                List<ExternalDrive> drives = selectedDrives();
                for (int i = 0; i < drives.size(); i++) {
                    String ntfs = findVolumeLetter(drives.get(i), "2", "NTFS");
                    if (ntfs == null) {
                        controller.onAppCloningFailed(drives.get(i));
                        continue;
                    }
                    // The whole drivers folder is copied into the custom drivers folder on the
                    // NTFS volume.
                    WinPEUSBMaker.copyWindowsImgFile(driversDir.toString(), driveRoot(ntfs).resolve(Constants.CUSTOM_DRIVERS_FOLDER).toString(),
                            controller, DownloadTypeEnums.DRIVER_PACK_CLONING, false);
                    controller.driversCloningDone(i, DownloadTypeEnums.DRIVER_PACK_CLONING);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /**
     * Update app: opens the dialog whose Copy files button updates the app on prepared drives.
     */
    public void showUpdateAppDialog() {
        try {
            UpdateMacDiagController dialog = controller.showDialog("update-macdiag-view.fxml");
            // The last child is the dialog that showDialog just added. It is captured so it can be
            // removed when the run ends.
            Node dialogNode = controller.rootPane.getChildren().get(controller.rootPane.getChildren().size() - 1);
            dialog.setLocalization(controller.localization);
            dialog.setOsSpecificMessage();
            dialog.setOnCopyFiles(() -> {
                // The account fields are checked when Copy files is clicked, not when the dialog
                // opens.
                if (!controller.checkFields()) {
                    controller.generalErrorUpdate(true, controller.localization.getString(LocalizationKeys.EMPTY_FIELDS.getKey()));
                    return;
                }
                dialog.showDownloadingState(controller.localization.getString(LocalizationKeys.DOWNLOADING_APPLICATION.getKey()));
                String userName = controller.userNameTF.getText().trim();
                String password = controller.passwordTF.getText();
                // The dialog is removed after every run, including failed ones, because the future
                // always completes normally.
                runInBackground(() -> updateApp(userName, password, dialog))
                        .thenRun(() -> ThreadUtils.runOnFxThread(() -> controller.rootPane.getChildren().remove(dialogNode)));
            });
        } catch (IOException e) {
            logger.error("Unable to open the update dialog: " + e.getMessage());
        }
    }

    /**
     * Updates the app on the selected drives that hold an App.config; any other drive is marked as
     * not prepared.
     */
    void updateApp(String userName, String password, UpdateMacDiagController dialog) {
        step(CurrentStatus.UPDATING_MAC_DIAG_APP);
        boolean windows = controller.osChecker instanceof WindowsOsChecker;
        List<ExternalDrive> drives = selectedDrives();
        List<ExternalDrive> prepared = new ArrayList<>();
        List<String> ntfsLetters = new ArrayList<>();
        for (ExternalDrive drive : drives) {
            String configFolder;
            try {
                String ntfs = windows ? findVolumeLetter(drive, "2", "NTFS") : null;
                // A drive counts as prepared when its WinDiag folder (Windows) or its application
                // library folder (macOS) holds an App.config with a non-empty version.
                configFolder = windows ? (ntfs == null ? "" : driveRoot(ntfs).resolve("WinDiag").toString())
                        : (readVolumes(drive) ? ExternalDrive.getApplicationLibraryPath(drive) : "");
                if (!configFolder.isEmpty() && !Util.readDmgVersionFromAppConfig(configFolder).isEmpty()) {
                    prepared.add(drive);
                    // ntfsLetters runs parallel to prepared, entry for entry. It holds null on
                    // macOS.
                    ntfsLetters.add(ntfs);
                    continue;
                }
            } catch (IOException | InterruptedException e) {
                logger.error("Unable to read the drive " + drive.getDisk() + ": " + e.getMessage());
            }
            // If the drive has been removed meanwhile, indexOf gives -1, and handleAlreadyCloned
            // then changes no row. The general error is shown once for each unprepared drive.
            controller.handleAlreadyCloned(false, ClonerController.externalDrives.indexOf(drive));
            controller.generalErrorUpdate(true, controller.localization.getString(LocalizationKeys.MAC_DIAG_UPDATE_ERROR_MSG.getKey()));
        }
        // With no prepared drive the run stops before sign-in and still ends normally, without a
        // StepFailed message.
        if (prepared.isEmpty()) {
            SharedInstance.getInstance().setCurrentStatus(CurrentStatus.UPDATING_MAC_DIAG_APP_FAILED);
            return;
        }
        signIn(userName, password);
        if (windows) {
            try {
                downloadWinCheck();
                for (int i = 0; i < prepared.size(); i++) {
                    String configFolder = driveRoot(ntfsLetters.get(i)).resolve("WinDiag").toString();
                    // Each drive keeps its own recorded OS version in the rewritten App.config.
                    copyWinCheckToDrive(prepared.get(i), ntfsLetters.get(i), userName, password, Util.readDmgVersionFromAppConfig(configFolder));
                    reportDriveProgress(dialog, i + 1, prepared.size());
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            // A null dmgVersion makes each drive's version come from its existing App.config.
            copyMacAppToDrives(prepared, userName, password, null, dialog);
        }
        step(CurrentStatus.MAC_DIAG_APP_UPDATED);
        showDone();
    }

    /**
     * Offers the cloner's own update when the assigned cloner version is newer than this build;
     * the silent flags download it without asking.
     */
    void checkClonerUpdate(OTAResponse.Data data) {
        boolean windows = controller.osChecker instanceof WindowsOsChecker;
        String remoteVersion = null;
        String clonerUrl = null;
        if (windows && data.getWinCheck() != null) {
            remoteVersion = data.getWinCheck().getCloner();
            clonerUrl = data.getWinCheck().getClonerURL();
        } else if (controller.osChecker instanceof MacOsChecker && data.getMacCheck() != null) {
            remoteVersion = data.getMacCheck().getCloner();
            clonerUrl = data.getMacCheck().getClonerURL();
        }
        // The running build's version is read from the platform's own version enum.
        String current = windows ? WindowsVersion.VERSION.getVersion() : Version.VERSION.getVersion();
        // Nothing is offered when there is no URL or the current version is not older than the
        // remote one.
        if (StringUtil.isNullOrEmpty(clonerUrl) || !Util.isVersionLessThan(current, remoteVersion)) {
            return;
        }
        // Effectively final copies for use inside the lambda.
        String version = remoteVersion;
        String url = clonerUrl;
        boolean silent = windows ? data.isSilentOTAWinCheck() : data.isSilentOTA();
        // The dialogs must be created on the FX thread, while signIn runs on the run thread.
        ThreadUtils.runOnFxThread(() -> {
            if (silent) {
                downloadClonerUpdate(version, url);
                return;
            }
            try {
                UpdateController updateController = controller.showDialog("update-view.fxml");
                updateController.setOnDownload(() -> downloadClonerUpdate(version, url));
            } catch (IOException e) {
                logger.error("Unable to open the update dialog: " + e.getMessage());
            }
        });
    }

    private void downloadClonerUpdate(String version, String url) {
        try {
            DownloadController downloadController = controller.showDialog("download-view.fxml");
            downloadController.setStatusText(version);
            downloadController.setOnCancelDownload(DownloadManager::cancelClonerAppDownload);
            DownloadManager.startClonerAPPDownload(downloadController, url, downloaded -> {
                // The zip is unpacked only when the download reported success, and the dialog
                // shows the completed or error text.
                boolean unpacked = downloaded && ExternalDrive.unzip(Constants.CLONER_DOWNLOAD_APP_PATH + Constants.CLONER_ZIP,
                        Constants.CLONER_DOWNLOAD_APP_PATH);
                LocalizationKeys result = unpacked ? LocalizationKeys.DOWNLOAD_CLONER_COMPLETED : LocalizationKeys.DOWNLOAD_CLONER_ERROR;
                downloadController.setOTAError(controller.localization.getString(result.getKey()), true);
            });
        } catch (IOException e) {
            logger.error("Unable to open the download dialog: " + e.getMessage());
        }
    }
}
