/*
 * Drives the main window end to end as if on macOS: drive listing, a full cloning run, failed
 * downloads, erases and sign-ins, the Update app dialog, cloner self-update, password checks, app
 * replacement and launch agent setup. Each test resets the host state folder with the account
 * password and disk sizes, and most open the window and wait for both drive rows before acting. A
 * run is started on the FX thread with both rows given ports, and results are read from
 * SharedInstance, the error label, row texts and the files written to the mounted volumes.
 */
package com.valnotec.valnotec;

import static com.valnotec.valnotec.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.valnotec.valnotec.constants.CurrentStatus;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The main window as on macOS, with the macOS stand-ins (stubs/host/bin) and the cloud stand-in.
 */
class MacFlowTest {
    /**
     * Static init poses as macOS before any program class loads, so OS detection and user.home see
     * the pose.
     */
    static final Path HOME = FxTestSupport.poseAs("Mac OS X");
    ClonerController controller;

    /**
     * Runs once before all tests, so the creds file checked by the permissions test already
     * exists.
     */
    @BeforeAll
    static void savePassword() {
        // The saved password of this Mac's account, so no password dialog is needed.
        Util.savePasswordToFile("mac-pass");
    }

    @BeforeEach
    void openWindow() throws Exception {
        HostStubState.reset("mac-pass");
        // Sizes disk4 and disk6 as the diskutil output the listing reads.
        HostStubState.write("disks/disk4/size", "62.0 GB");
        HostStubState.write("disks/disk6/size", "1.0 TB");
    }

    private void showWindow() throws Exception {
        controller = FxTestSupport.showMainWindow();
        // Two rows and a filled OS list mean both the drive scan and the cloud OS fetch have
        // finished.
        FxTestSupport.waitUntil(() -> controller.driveContainerVB.getChildren().size() == 2
                && !controller.osComboBox.getItems().isEmpty(), 30);
    }

    @AfterEach
    void closeWindow() throws Exception {
        FxTestSupport.close(controller);
        // Resetting again removes the mount folders this test's volumes used, so none outlive it.
        HostStubState.reset("mac-pass");
    }

    private Pane row(int index) throws Exception {
        return onFx(() -> (Pane) controller.driveContainerVB.getChildren().get(index));
    }

    private void fillInAndStart(String user, String password) throws Exception {
        onFx(() -> {
            controller.userNameTF.setText(user);
            controller.passwordTF.setText(password);
            // Row 0 gets port 1 and row 1 port 2; App.config later begins with that number.
            for (int i = 0; i < 2; i++) {
                ((JFXComboBox<String>) row(i).lookup("#portNumber")).setValue(String.valueOf(i + 1));
            }
            // start() runs on the FX thread and returns a future, which is awaited off it for up
            // to 150 seconds.
            return controller.cloningManager.start();
        }).get(150, TimeUnit.SECONDS);
        Thread.sleep(300);
    }

    private Path bootedVolume(int driveIndex) throws Exception {
        // Maps the drive's booted volume identifier to the folder it is mounted at.
        return HostStubState.mountPointOf(ClonerController.externalDrives.get(driveIndex).getTargetBootedVolume());
    }

    private String rowText(int index) throws Exception {
        return onFx(() -> ((Text) row(index).lookup("#diskCompleteName")).getText());
    }

    @Test
    void drivesAreListedFromDiskutilWithTheirSizes() throws Exception {
        showWindow();
        // Each drive keeps the short disk name and the /dev path of its identifier.
        assertEquals("disk4", ClonerController.externalDrives.get(0).getDisk());
        assertEquals("/dev/disk4", ClonerController.externalDrives.get(0).getDiskIdentifier());
        assertEquals(62.0, ClonerController.externalDrives.get(0).getSize());
        // 1.0 TB is reported as 1024.0, so sizes are held in GB at 1024 GB per TB.
        assertEquals(1024.0, ClonerController.externalDrives.get(1).getSize());
        assertTrue(onFx(() -> ((JFXCheckBox) row(1).lookup("#containerName")).getText().contains("disk6")));
    }

    @Test
    void startPreparesEverySelectedDrive() throws Exception {
        showWindow();
        // The Apple silicon OS also needs its cryptexes on each drive's Preboot volume.
        onFx(() -> {
            // Choosing Apple silicon also switches the OS choice to macOS Sequoia, the entry that
            // needs a preboot zip.
            controller.chipComboBox.setValue(Constants.APPLE_M);
            return null;
        });
        assertEquals("macOS Sequoia", onFx(() -> controller.osComboBox.getValue()));
        fillInAndStart("tech@example.com", "s3cret-pass");

        assertEquals(CurrentStatus.DONE, SharedInstance.getInstance().getCurrentStatus());
        for (int i = 0; i < 2; i++) {
            Path volume = bootedVolume(i);
            assertTrue(Files.exists(volume.resolve("Applications/MacDiag.app/Contents/Info.plist")));
            assertEquals("15.1", Util.readDmgVersionFromAppConfig(volume.resolve("Users/Diaguser").toString()));
            Path preboot = HostStubState.mountPointOf(ClonerController.externalDrives.get(i).getTargetPrebootVolume());
            assertTrue(Files.exists(preboot.resolve("Cryptexes/OS/README.txt")));
            // Each drive's App.config begins with the port its row was given.
            assertTrue(Files.readString(volume.resolve("Users/Diaguser/App.config")).startsWith("portNumber=" + (i + 1)));
            assertTrue(rowText(i).endsWith("Done"), rowText(i));
        }
    }

    @Test
    void anOsImageTheServerLacksStopsStartAfterItsRetries() throws Exception {
        showWindow();
        // Pointing the selected OS at a file the server lacks makes every download retry fail.
        onFx(() -> controller.getSelectedOsInfo()).setOslink("missing.dmg");
        fillInAndStart("tech@example.com", "s3cret-pass");

        assertEquals(CurrentStatus.DOWNLOADING_OS_FAILED, SharedInstance.getInstance().getCurrentStatus());
        // The error label shows the localized download-failed text, read through the same
        // Localization.
        assertEquals(controller.localization.getString(LocalizationKeys.DOWNLOAD_OS_FAILED.getKey()),
                onFx(() -> controller.lblError.getText()));
    }

    @Test
    void anEraseStoppedMidwayEndsItsRun() throws Exception {
        showWindow();
        CompletableFuture<Void> erased = onFx(() -> controller.erasingManager.eraseSelectedDrives());
        // Half a second lets the erase start before shutdown cuts it off; the future must then
        // complete exceptionally.
        Thread.sleep(500);
        controller.erasingManager.shutdown();
        assertThrows(ExecutionException.class, () -> erased.get(20, TimeUnit.SECONDS));
    }

    @Test
    void aWrongAccountStopsTheRunAtTheCredentialStep() throws Exception {
        showWindow();
        fillInAndStart("tech@example.com", "wrong-pass");

        assertEquals(CurrentStatus.VERIFYING_CREDENTIALS_FAILED, SharedInstance.getInstance().getCurrentStatus());
        assertEquals(Constants.INVALID_CREDS, onFx(() -> ((Label) controller.lblError).getText()));
        // No App.config on drive 0 shows the run stopped before writing to any drive.
        assertFalse(Files.exists(bootedVolume(0).resolve("Users/Diaguser/App.config")));
    }

    @Test
    void aDriveThatFailsToEraseIsLeftOutAndUpdateAppRefusesIt() throws Exception {
        // An empty fail-erase file makes disk6's erase fail, while disk4 proceeds normally.
        HostStubState.write("disks/disk6/fail-erase", "");
        showWindow();
        fillInAndStart("tech@example.com", "s3cret-pass");

        Path prepared = bootedVolume(0);
        assertTrue(Files.exists(prepared.resolve("Users/Diaguser/App.config")));
        // The failed drive moves to the unselected list and its row text reports the erase
        // failure.
        assertTrue(ClonerController.unSelectedExternalDriveList.contains(ClonerController.externalDrives.get(1)));
        assertTrue(rowText(1).contains("Erase Failed"), rowText(1));

        // After Restart both drives are listed again; Update app gives the prepared drive the app
        // again and refuses the other one.
        HostStubState.deleteTree(prepared.resolve("Applications/MacDiag.app"));
        controller.reStartButtonClicked();
        FxTestSupport.waitUntil(() -> controller.driveContainerVB.getChildren().size() == 2, 20);
        onFx(() -> {
            controller.cloningManager.showUpdateAppDialog();
            Node dialog = controller.rootPane.lookup("#updateMacDiagDialog");
            ((Button) dialog.lookup("#copyFilesButton")).fire();
            return null;
        });
        // The dialog leaves the scene once copying ends, so its absence marks completion.
        FxTestSupport.waitUntil(() -> controller.rootPane.lookup("#updateMacDiagDialog") == null, 60);

        assertTrue(Files.exists(prepared.resolve("Applications/MacDiag.app/Contents/Info.plist")));
        assertEquals("14.6.1", Util.readDmgVersionFromAppConfig(prepared.resolve("Users/Diaguser").toString()));
        // The refused drive's row shows its warning and the label shows the update error.
        assertTrue(onFx(() -> row(1).lookup("#warningHB").isVisible()));
        assertEquals(Constants.MAC_DIAG_UPDATE_ERROR_MSG, onFx(() -> controller.lblError.getText()));
    }

    @Test
    void aNewerAssignedClonerIsOfferedAndDownloaded() throws Exception {
        showWindow();
        // This account is assigned a newer cloner build, so checkClonerUpdate should open the
        // update dialog.
        assertTrue(CloudService.authenticate(Map.of("userName", "update@example.com", "password", "upd4te-pass")));
        CloudService.getOTAResponse(SharedInstance.getInstance().getToken());
        controller.cloningManager.checkClonerUpdate(SharedInstance.getInstance().getOTAResponse().getData());
        FxTestSupport.waitUntil(() -> controller.rootPane.lookup("#updateDialog") != null, 10);

        onFx(() -> {
            ((Button) controller.rootPane.lookup("#downloadButton")).fire();
            return null;
        });
        Path unpacked = Path.of(Constants.CLONER_DOWNLOAD_APP_PATH, "Cloner.app/Contents/Info.plist");
        // Waits for the downloaded cloner to be unpacked, then for the OTA error label to appear.
        FxTestSupport.waitUntil(() -> Files.exists(unpacked), 30);
        FxTestSupport.waitUntil(() -> controller.rootPane.lookup("#errorOTALabel").isVisible(), 10);
    }

    @Test
    void theSavedPasswordIsTheOwnersAloneAndAWrongOneIsRefused() throws Exception {
        // Owner read and write only, so no other account can read the saved password.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Path.of(Util.CREDS_FILE_PATH))));
        // sudo asks again after a wrong password; the check must not wait for a second one.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new MacOsChecker().validatePassword("", "wrong-pass")));
        assertTrue(new MacOsChecker().validatePassword("", "mac-pass"));
    }

    @Test
    void anOutdatedLocalAppGivesWayToTheDownloadedZip() throws Exception {
        Path app = Path.of(Constants.LOCAL_DOWNLOAD_APP_PATH, "MacDiag.app/Contents/Info.plist");
        Files.createDirectories(app.getParent());
        // A local app reporting 2.3.0 is older than the 2.4.1 expected, so the copy must use the
        // downloaded zip.
        Files.writeString(app, "<key>CFBundleShortVersionString</key><string>2.3.0</string>");
        Files.copy(HostStubState.DIR.resolve("../../stubs/cloud/work/files/MacDiag.zip"), Path.of(Constants.LOCAL_DOWNLOAD_APP_PATH, "MacDiag.zip"),
                StandardCopyOption.REPLACE_EXISTING);
        SharedInstance.getInstance().setMacDiagAppVersion("2.4.1");

        Path applications = Files.createDirectories(HOME.resolve("drive/Applications"));
        assertTrue(ExternalDrive.copyAppFileToExternalDrive(applications + "/"));
        // The copied app reports 2.4.1, so the outdated local app was not the one copied.
        assertEquals("2.4.1", Util.getAppVersion(applications.resolve("MacDiag.app").toString()));
    }

    @Test
    void launchAgentIsWrittenLoadedAndItsPortSaved() throws Exception {
        Files.createDirectories(HOME.resolve("Library/LaunchAgents"));
        // Port 7 is written to portNumber.config and the agent plist is loaded through launchctl,
        // recorded in launchctl.log in the host state folder.
        assertTrue(LoadLaunchAgent.createAndLoadLaunchAgent("7"));

        Path plist = HOME.resolve("Library/LaunchAgents/com.macdiag.MacDiag.plist");
        assertTrue(Files.readString(plist).contains("/Applications/MacDiag.app/Contents/MacOS/MacDiag"));
        assertEquals("portNumber=7", Files.readString(HOME.resolve("Library/portNumber.config")));
        // Trimming drops the trailing newline of the logged command.
        assertEquals("load " + plist, Files.readString(HostStubState.DIR.resolve("launchctl.log")).trim());
    }
}
