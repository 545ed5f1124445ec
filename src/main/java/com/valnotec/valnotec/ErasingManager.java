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
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Erases the selected external drives one at a time on a single-thread executor. It uses diskpart
 * on Windows and diskutil through sudo on macOS.
 */
public class ErasingManager {
    private final ClonerController controller;
    private final ClonerLogger logger = ClonerLogger.getInstance();
    private ExecutorService executorService;
    DiskPartUtility diskPartUtility = new DiskPartUtility();

    public ErasingManager(ClonerController controller) {
        this.controller = controller;
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * macOS entry point. Returns an already completed future when every drive is unselected.
     * Otherwise the returned future finishes after the last drive and then shuts the executor
     * down.
     */
    public CompletableFuture<Void> eraseSelectedDrives() {
        SharedInstance.getInstance().updateActivity();

        // Disable UI during operation
        controller.updateApp.setDisable(true);

        // Ensure executor service is active
        if (executorService == null || executorService.isShutdown()) {
            SharedInstance.getInstance().updateActivity();

            // The executor is shut down when each batch completes, so a later run needs a fresh
            // one.
            executorService = Executors.newSingleThreadExecutor();
        }

        // Filter drives to erase
        List<ExternalDrive> drivesToErase = controller.externalDrives.stream()
                .filter(drive -> !controller.unSelectedExternalDriveList.contains(drive))
                .collect(Collectors.toList());

        logger.info("Total drives to erase: " + drivesToErase.size());

        // No drives to erase
        if (drivesToErase.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // Process drives sequentially
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The checker instance only selects the macOS branches in the helpers below.
        processNextDrive(drivesToErase, 0, future, new MacOsChecker());

        // Add a complete listener to handle final cleanup
        return future.whenComplete((v, ex) -> {
            executorService.shutdown();
            logger.info("All drive erase operations completed, resources released");
        });
    }

    /**
     * Windows entry point, which completes the caller's future instead of returning one. An empty
     * selection completes it exceptionally and shows the unplug message.
     */
    public void eraseSelectedDrives(CompletableFuture<Void> future, ViewHandler listener) {

        // Disable UI during operation
        controller.updateApp.setDisable(true);

        // Ensure executor service is active
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }

        // Filter drives to erase
        List<ExternalDrive> drivesToErase = controller.externalDrives.stream()
                .filter(drive -> !controller.unSelectedExternalDriveList.contains(drive))
                .collect(Collectors.toList());

        logger.info("Total drives to erase: " + drivesToErase.size());

        // Clears any earlier general error before the new run starts.
        listener.generalErrorUpdate(false, "");
        // No drives to erase
        if (drivesToErase.isEmpty()) {
            logger.info("No external drive found");
            future.completeExceptionally(new RuntimeException("No external drives found."));
            listener.generalErrorUpdate(true, this.controller.localization.getString(LocalizationKeys.EXTERNAL_DRIVE_UNPLUG.getKey()));
            return;
        }

        // Process drives sequentially
        processNextDrive(drivesToErase, 0, future, new WindowsOsChecker());

        // Add a complete listener to handle final cleanup
        future.whenComplete((v, ex) -> {
            executorService.shutdown();
            logger.info("All drive erase operations completed, resources released");
        });
    }

    /**
     * Chains drives recursively: the next drive starts only after the previous erase future
     * settles, so at most one erase runs at a time.
     */
    private void processNextDrive(List<ExternalDrive> drives,
                                  int index,
                                  CompletableFuture<Void> completionFuture, OsCheckerStrategy osChecker) {
        // All drives processed
        if (index >= drives.size()) {
            // For Windows
            if (osChecker instanceof WindowsOsChecker) {
                // The diskpart session is closed once, after the last drive. If closing fails, the
                // future completes exceptionally.
                try {
                    diskPartUtility.closeDiskPartSession();
                    completionFuture.complete(null);
                } catch (IOException | InterruptedException e) {
                    completionFuture.completeExceptionally(e);
                    logger.info(e.getMessage());
                }
            }
            // For MacOs
            else if (osChecker instanceof MacOsChecker) {
                completionFuture.complete(null);
            }
            return;
        }

        SharedInstance.getInstance().updateActivity();

        // Process current drive
        ExternalDrive currentDrive = drives.get(index);

        CompletableFuture<Void> erase;
        try {
            erase = eraseDriveAsync(currentDrive, osChecker);
        } catch (RejectedExecutionException e) {
            // shutdown() stopped the run: the remaining drives are not erased, and the run ends.
            logger.error("Erase stopped before drive " + currentDrive.getDisk() + ": " + e.getMessage());
            completionFuture.completeExceptionally(e);
            return;
        }
        erase.thenRun(() -> {
                    // Move to next drive only after completion
                    processNextDrive(drives, index + 1, completionFuture, osChecker);
                }
        ).exceptionally(ex -> {
            // Log the error and continue with next drive
            logger.error("Error processing drive " + currentDrive.getDisk() + ": " + ex.getMessage());

            // Per-drive failures are caught inside eraseDriveAsync, so this runs only when
            // something escapes it; the run still moves on to the next drive.
            processNextDrive(drives, index + 1, completionFuture, osChecker);
            return null;
        });
    }

    private CompletableFuture<Void> eraseDriveAsync(ExternalDrive drive, OsCheckerStrategy osChecker) {

        // For Window OS
        if (osChecker instanceof WindowsOsChecker) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Update UI on JavaFX Application Thread
                    Platform.runLater(() -> updateDriveStatus(drive, "Erasing...", osChecker));

                    logger.info("Starting erase process for drive: " + drive.getDisk());

                    CommandExecutor commandExecutor = new CommandExecutor();
                    // A session is started for every drive, but it is closed only once, at the end
                    // of the list.
                    diskPartUtility.startDiskPartSession();

                    String diskNumber = commandExecutor.execute(new FindDriveIndexCommand(drive.disk));

                    // Strips line breaks so the output parses as a number, e.g. "2\r\n" becomes
                    // "2". Any other output throws and the drive is marked Error.
                    var diskNumberString = diskNumber.replaceAll("[\r\n]+", "");

                    logger.info("Selected Drive Number: " + diskNumberString);

                    WinPEUSBMaker.partitionDisk(Integer.parseInt(diskNumberString), diskPartUtility);

                    // Unlike the macOS path, a Windows failure does not add the drive to the
                    // unselected list.
                    updateDriveStatus(drive, "Erased Successfully", osChecker);
                    logger.info("NTFS erase successful for drive: " + drive.getDisk());

                } catch (Exception e) {
                    logger.error("Drive erasing error for " + drive.getDisk() + ": " + e.getMessage());
                    updateDriveStatus(drive, "Error", osChecker);
                }
            }, executorService);
        }
        // For Mac OS
        else if (osChecker instanceof MacOsChecker) {
            return CompletableFuture.runAsync(() -> {
                try {
                    SharedInstance.getInstance().updateActivity();

                    updateDriveStatus(drive, "Erasing...", osChecker);
                    logger.info("Starting erase process for drive: " + drive.getDisk());

                    // First convert the disk to GPT
                    boolean gptConversionSuccess = convertToGPT(drive);

                    // GPT partitioning must succeed before the APFS erase. On failure the drive is
                    // skipped and listed as unselected once, keeping the list free of duplicates
                    // for the button check.
                    if (!gptConversionSuccess) {
                        updateDriveStatus(drive, "GPT Conversion Failed", osChecker);
                        logger.error("GPT conversion failed for drive: " + drive.getDisk());

                        // Move to unSelectedExternalDriveList if not already present
                        if (!controller.unSelectedExternalDriveList.contains(drive)) {
                            controller.unSelectedExternalDriveList.add(drive);
                        }
                        return;
                    }

                    logger.info("GPT conversion successful for drive: " + drive.getDisk());

                    // Then erase the disk in APFS mode
                    boolean eraseSuccess = eraseToAPFS(drive);

                    if (eraseSuccess) {
                        updateDriveStatus(drive, "Erased Successfully", osChecker);
                        logger.info("APFS erase successful for drive: " + drive.getDisk());

                        try {
                            // Pauses two seconds after a successful erase before the next drive
                            // starts.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            logger.error("Error for sleep " + e.getMessage());
                        }
                    } else {
                        updateDriveStatus(drive, "Erase Failed", osChecker);
                        logger.error("APFS erase failed for drive: " + drive.getDisk());

                        // Move to unSelectedExternalDriveList if not already present
                        if (!controller.unSelectedExternalDriveList.contains(drive)) {
                            controller.unSelectedExternalDriveList.add(drive);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Drive erasing error for " + drive.getDisk() + ": " + e.getMessage());
                    updateDriveStatus(drive, "Error", osChecker);

                    // Move to unSelectedExternalDriveList if not already present
                    if (!controller.unSelectedExternalDriveList.contains(drive)) {
                        controller.unSelectedExternalDriveList.add(drive);
                    }
                }
            }, executorService);
        }

        return null;
    }

    private boolean convertToGPT(ExternalDrive drive) {
        try {
            // Command to convert the disk to GPT
            ProcessBuilder gptProcessBuilder = new ProcessBuilder("sudo", "-S", "diskutil", "partitionDisk", drive.getDiskIdentifier(), "GPT", "JHFS+", "temp", "1G");
            Process gptProcess = gptProcessBuilder.start();
            // sudo -S reads the password from stdin; closing the stream right after writing lets
            // sudo see end of input.
            try (OutputStream outputStreamGPT = gptProcess.getOutputStream()) {
                outputStreamGPT.write((controller.sudoPassword + "\n").getBytes());
                outputStreamGPT.flush();
            }

            // Only the exit code decides success; the command's output is never read.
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

    private boolean eraseToAPFS(ExternalDrive drive) {
        try {
            // Command to erase the disk with the APFS format and a specific name
            String volumeName = "Macintosh HD";
            ProcessBuilder eraseProcessBuilder = new ProcessBuilder("sudo", "-S", "diskutil", "eraseDisk", "APFS", volumeName, drive.getDiskIdentifier());
            Process eraseProcess = eraseProcessBuilder.start();
            try (OutputStream outputStreamErase = eraseProcess.getOutputStream()) {
                outputStreamErase.write((controller.sudoPassword + "\n").getBytes());
                outputStreamErase.flush();
            }

            // Wait for the process to complete and capture output
            String output = captureProcessOutput(eraseProcess);
            // Output is read to end of stream before waiting for the exit code.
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

    private String captureProcessOutput(Process process) throws IOException {
        // Reads stdout fully, then stderr, using the platform default charset, and returns them
        // joined.
        String output = new String(process.getInputStream().readAllBytes());
        String error = new String(process.getErrorStream().readAllBytes());
        return output + error;
    }

    /**
     * Row lookups run on the calling thread; only the node changes are posted to the FX thread.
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

                // Update drive item's status on JavaFX Application Thread
                Platform.runLater(() -> {
                    portNumberComboBox.setValue(
                            drive.getPortNumber()
                    );

                    this.controller.statusBox.setVisible(true);
                    this.controller.statusBox.setManaged(true);

                    // Any status containing "error" or "failed", in any case, turns the row header
                    // red; "Erased Successfully" does not.
                    if (status.toLowerCase().contains("error") || status.toLowerCase().contains("failed")) {
                        if (diskCompleteName != null) {
                            diskCompleteName.setText("Erase Failed");
                            diskCompleteName.setStyle("-fx-fill: #ff0100;");
                        }
                    }

                    if (osChecker instanceof WindowsOsChecker) {
                        controller.lblCurrentStatus.setText(this.controller.localization.getString(LocalizationKeys.NTFS_ERASING.getKey()));
                    } else if (osChecker instanceof MacOsChecker) {
                        controller.lblCurrentStatus.setText(this.controller.localization.getString(LocalizationKeys.APFS_ERASING.getKey()));
                    }
                });

                // Only the first row with this disk name is updated.
                break;
            }
        }
    }

    /**
     * Interrupts a running erase; the next eraseSelectedDrives call creates a new executor.
     */
    public void shutdown() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }
}
