package com.valnotec.valnotec;

import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.FindDriveIndexCommand;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.oschecker.OsCheckerStrategy;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Erases the selected drives one at a time on a single worker thread: through DiskPart on Windows
 * and through diskutil on macOS.
 */
public class ErasingManager {
    private final ClonerController controller;
    private final ClonerLogger logger = ClonerLogger.getInstance();
    private ExecutorService executorService;
    /**
     * A single DiskPart helper serves all drives in a run. Its session is closed only after the
     * last drive.
     */
    DiskPartUtility diskPartUtility = new DiskPartUtility();
    public ErasingManager(ClonerController controller) {
        this.controller = controller;
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * macOS entry point. The executor is recreated if an earlier run shut it down. With nothing to
     * erase, the method returns an already completed future and leaves the executor running.
     */
    public CompletableFuture<Void> eraseSelectedDrives(){
        SharedInstance.getInstance().updateActivity();
        controller.updateApp.setDisable(true);
        if (executorService == null || executorService.isShutdown()) {
            SharedInstance.getInstance().updateActivity();
            executorService = Executors.newSingleThreadExecutor();
        }
        // "Selected" means every known drive that is not in the unselected list. Membership is
        // decided by equals.
        List<ExternalDrive> drivesToErase = ClonerController.externalDrives.stream()
                .filter(drive -> !ClonerController.unSelectedExternalDriveList.contains(drive))
                .collect(Collectors.toList());

        logger.info("Total drives to erase: " + drivesToErase.size());

        if (drivesToErase.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<Void> future = new CompletableFuture<>();
        processNextDrive(drivesToErase, 0, future, new MacOsChecker());
        // The shutdown runs after the last drive finishes, whether the run succeeded or failed.
        return future.whenComplete((v, ex) -> {
            executorService.shutdown();
            logger.info("All drive erase operations completed, resources released");
        });
    }


    /**
     * Windows entry point. Any earlier general error is cleared first. With nothing to erase, the
     * caller's future fails and the unplug message is shown.
     */
    public void eraseSelectedDrives(CompletableFuture<Void> future, ViewHandler listener) {
        controller.updateApp.setDisable(true);

        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }

        List<ExternalDrive> drivesToErase = ClonerController.externalDrives.stream().filter(drive -> !ClonerController.unSelectedExternalDriveList.contains(drive))
                .collect(Collectors.toList());

        logger.info("Total drives to erase: " + drivesToErase.size());
        listener.generalErrorUpdate(false, "");
        if (drivesToErase.isEmpty()) {
            logger.info("No external drive found");
            future.completeExceptionally(new RuntimeException("No external drives found."));
            listener.generalErrorUpdate(true, this.controller.localization.getString(LocalizationKeys.EXTERNAL_DRIVE_UNPLUG.getKey()));
            return;
        }

        processNextDrive(drivesToErase, 0, future, new WindowsOsChecker());

        future.whenComplete((v, ex) -> {
                    executorService.shutdown();
                    logger.info("All drive erase operations completed, resources released");
        });
    }

    /**
     * Each drive starts only after the previous one's future completes, so erases never overlap.
     * The completion future is completed only after the last index. On Windows that also requires
     * closing the DiskPart session, and if closing fails the future fails and the exception is
     * rethrown.
     */
    private void processNextDrive(List<ExternalDrive> drives, int index, CompletableFuture<Void> completionFuture, OsCheckerStrategy osChecker) {
        if (index >= drives.size()) {
            if(osChecker instanceof WindowsOsChecker) {
                try {
                    diskPartUtility.closeDiskPartSession();
                    completionFuture.complete(null);
                } catch (IOException | InterruptedException e) {
                    completionFuture.completeExceptionally(e);
                    logger.info(e.getMessage());
                    throw new RuntimeException(e);
                }
            } else if(osChecker instanceof MacOsChecker){
                completionFuture.complete(null);
            }
            return;
        }

        SharedInstance.getInstance().updateActivity();
        ExternalDrive currentDrive = drives.get(index);

        eraseDriveAsync(currentDrive, osChecker)
                .thenRun(() -> processNextDrive(drives, index + 1, completionFuture, osChecker))
                .exceptionally(ex -> {
                    // A failed drive is logged and skipped, and the chain moves on to the next
                    // drive.
                    logger.error("Error processing drive " + currentDrive.getDisk() + ": " + ex.getMessage());
                    processNextDrive(drives, index + 1, completionFuture, osChecker);
                    return null;
                });
    }

    private CompletableFuture<Void> eraseDriveAsync(ExternalDrive drive, OsCheckerStrategy osChecker) {
        if (osChecker instanceof WindowsOsChecker) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Update drive status to show operation in progress
                    Platform.runLater(() -> updateDriveStatus(drive, "Erasing...", osChecker));

                    // Log erase operation start
                    logger.info("Starting erase process for drive: " + drive.getDisk());
                    CommandExecutor commandExecutor = new CommandExecutor();

                    // Start the DiskPart session
                    diskPartUtility.startDiskPartSession();
                    // Line breaks are stripped so the disk number parses as an integer. Output
                    // that is not a number ends in the catch below with status "Error".
                    String diskNumber = commandExecutor.execute(new FindDriveIndexCommand(drive.disk)).replaceAll("[\r\n]+", "");

                    // Log the selected disk number
                    logger.info("Selected Drive Number: " + diskNumber);
                    WinPEUSBMaker.partitionDisk(Integer.parseInt(diskNumber), diskPartUtility);

                    // Successful partitioning
                    updateDriveStatus(drive, "Erased Successfully", osChecker);
                    logger.info("NTFS erase successful for drive: " + drive.getDisk());

                } catch (Exception e) {
                    // Log any unexpected error during process
                    logger.error("Drive erasing error for " + drive.getDisk() + ": " + e.getMessage());
                    updateDriveStatus(drive, "Error", osChecker);
                }
            }, executorService);
        } else if (osChecker instanceof MacOsChecker) {
            // GPT conversion must succeed before the APFS erase runs. A failure at either step
            // puts the drive in the unselected list, only if it is not already there, so it is
            // treated as unchecked from then on.
            return CompletableFuture.runAsync(() -> {
                try {
                    SharedInstance.getInstance().updateActivity();
                    // Update drive status to show erasing in progress
                    updateDriveStatus(drive, "Erasing...", osChecker);
                    logger.info("Starting erase process for drive: " + drive.getDisk());

                    // Step 1: Convert to GPT
                    boolean gptConversionSuccess = convertToGPT(drive);
                    if (!gptConversionSuccess) {
                        // GPT conversion failed
                        updateDriveStatus(drive, "GPT Conversion Failed", osChecker);
                        logger.error("GPT conversion failed for drive: " + drive.getDisk());
                        if (!ClonerController.unSelectedExternalDriveList.contains(drive)) {
                            ClonerController.unSelectedExternalDriveList.add(drive);
                        }
                        return;
                    }

                    // Log successful GPT conversion
                    logger.info("GPT conversion successful for drive: " + drive.getDisk());

                    // Step 2: Erase to APFS
                    boolean eraseSuccess = eraseToAPFS(drive);

                    if (eraseSuccess) {
                        // Successful APFS erase
                        updateDriveStatus(drive, "Erased Successfully", osChecker);
                        logger.info("APFS erase successful for drive: " + drive.getDisk());
                        try {
                            // This runs on the single worker thread, so the next drive starts
                            // about 2 seconds later.
                            Thread.sleep(2000);
                        }catch (Exception e){
                            logger.error("Error for sleep " + e.getMessage());
                        }

                    } else {
                        // APFS erase failed
                        updateDriveStatus(drive, "Erase Failed", osChecker);
                        logger.error("APFS erase failed for drive: " + drive.getDisk());
                        if (!ClonerController.unSelectedExternalDriveList.contains(drive)) {
                            ClonerController.unSelectedExternalDriveList.add(drive);
                        }                    }

                } catch (Exception e) {
                    // Log any unexpected error during process
                    logger.error("Drive erasing error for " + drive.getDisk() + ": " + e.getMessage());
                    updateDriveStatus(drive, "Error", osChecker);
                    if (!ClonerController.unSelectedExternalDriveList.contains(drive)) {
                        ClonerController.unSelectedExternalDriveList.add(drive);
                    }
                }
            }, executorService);
        }
        return null;
    }

    /**
     * Repartitions the whole disk as GPT with one 1G JHFS+ partition named "temp". sudo -S reads
     * the password from standard input. Closing the stream after writing sends end-of-input.
     */
    private boolean convertToGPT(ExternalDrive drive) {
        try {
            // GPT Conversion
            ProcessBuilder gptProcessBuilder = new ProcessBuilder(
                    "sudo", "-S", "diskutil", "partitionDisk",
                    drive.getDiskIdentifier(), "GPT", "JHFS+", "temp", "1G"
            );

            Process gptProcess = gptProcessBuilder.start();

            // Handle sudo password
            try (OutputStream outputStreamGPT = gptProcess.getOutputStream()) {
                outputStreamGPT.write((ClonerController.sudoPassword + "\n").getBytes());
                outputStreamGPT.flush();
            }

            // Only exit code 0 counts as success. An interrupt while waiting also returns false.
            int gptExitCode = gptProcess.waitFor();

            if (gptExitCode == 0) {
                logger.info("Drive " + drive.getDiskIdentifier() + " successfully converted to GPT.");
                return true;
            } else {
                logger.error("Failed to convert drive " + drive.getDiskIdentifier() + " to GPT.");
                return false;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("GPT conversion error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Erases the whole disk as APFS with the volume named "Macintosh HD". Only exit code 0 counts
     * as success.
     */
    private boolean eraseToAPFS(ExternalDrive drive) {
        try {
            // APFS Erasing
            String volumeName = "Macintosh HD";
            ProcessBuilder eraseProcessBuilder = new ProcessBuilder(
                    "sudo", "-S", "diskutil", "eraseDisk", "APFS", volumeName,
                    drive.getDiskIdentifier()
            );

            Process eraseProcess = eraseProcessBuilder.start();

            // Handle sudo password
            try (OutputStream outputStreamErase = eraseProcess.getOutputStream()) {
                outputStreamErase.write((ClonerController.sudoPassword + "\n").getBytes());
                outputStreamErase.flush();
            }

            // Capture process output and error
            String output = captureProcessOutput(eraseProcess);
            int exitCode = eraseProcess.waitFor();

            if (exitCode == 0) {
                logger.info("Drive " + drive.getDiskIdentifier() + " successfully erased in APFS mode with name " + volumeName + ". \n output " + output);
                return true;
            } else {
                logger.error("Failed to erase drive " + drive.getDisk() + " in APFS mode.\nError: " + output);
                return false;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Erase process error: " + e.getMessage());
            return false;
        }
    }

    // Helper method to capture process output and error
    private String captureProcessOutput(Process process) throws IOException {
        // Read standard output
        String output = new String(process.getInputStream().readAllBytes());

        // Read error output (if any)
        String error = new String(process.getErrorStream().readAllBytes());

        // Combine output and error for comprehensive logging
        return output + error;
    }


    /**
     * May run on the worker thread, so all UI changes go through Platform.runLater. Only the first
     * row whose disk name matches exactly is updated. Any status containing "error" or "failed",
     * ignoring case, marks the row red. For example, "GPT Conversion Failed" does, while "Erased
     * Successfully" does not.
     */
    private void updateDriveStatus(ExternalDrive drive, String status, OsCheckerStrategy osChecker) {
        SharedInstance.getInstance().updateActivity();
        for (int i = 0; i < controller.driveContainerVB.getChildren().size(); i++) {
            HBox driveItem = (HBox) controller.driveContainerVB.getChildren().get(i);
            Label diskNameLabel = (Label) driveItem.lookup("#diskName");
            Text diskCompleteName = (Text) driveItem.lookup("#diskCompleteName");
            ComboBox<String> portNumberComboBox = (ComboBox<String>) driveItem.lookup("#portNumber");

            if (diskNameLabel.getText().equals(drive.getDisk())) {
                logger.info("Drive " + drive.getDisk() + " status updated to: " + status);

                String finalStatus = status;
                Platform.runLater(() -> {
                    // The combo box is reset to the drive's stored port.
                    portNumberComboBox.setValue(drive.getPortNumber());
                    controller.statusBox.setVisible(true);
                    controller.statusBox.setManaged(true);

                    if (finalStatus.toLowerCase().contains("error") || finalStatus.toLowerCase().contains("failed")) {
                        if(diskCompleteName != null) {
                            diskCompleteName.setText("Erase Failed");
                            diskCompleteName.setStyle("-fx-fill: #ff0100;");
                        }
                    }

                    if(osChecker instanceof WindowsOsChecker) {
                        controller.lblCurrentStatus.setText(this.controller.localization.getString(LocalizationKeys.NTFS_ERASING.getKey()));
                    }else if(osChecker instanceof MacOsChecker) {
                        controller.lblCurrentStatus.setText(this.controller.localization.getString(LocalizationKeys.APFS_ERASING.getKey()));
                    }
                });

                break;
            }
        }
    }

    /**
     * shutdownNow interrupts a running erase, which makes a pending waitFor or sleep throw.
     */
    public void shutdown() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }


}
