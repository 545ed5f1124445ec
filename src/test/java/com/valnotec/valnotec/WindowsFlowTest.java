/*
 * Runs the cloner's Windows paths against the stub host tools. Before each test the host state
 * holds one 64 GB USB disk numbered 1 with one NTFS partition lettered E, a folder named "E:" in
 * the working folder holds that volume's files, and 7z.exe is linked from the first PATH folder
 * into app/res/extensions. Window tests show the main window, wait for the drive row and
 * macOSInfo, then run Start or Update Drivers. The other tests call DiskPartUtility, WinPEUSBMaker
 * and DownloadManager directly and read the results back from the host state and the volume
 * folders. State shared between steps lives in HostStubState's files, ClonerController's static
 * drive lists and SharedInstance.
 */
package com.valnotec.valnotec;

import static com.valnotec.valnotec.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXComboBox;
import com.valnotec.valnotec.commands.CleanDiskCommand;
import com.valnotec.valnotec.commands.CreatePartitionCommand;
import com.valnotec.valnotec.commands.ListPartitionCommand;
import com.valnotec.valnotec.commands.ListVolumeCommand;
import com.valnotec.valnotec.commands.SelectDiskCommand;
import com.valnotec.valnotec.constants.CurrentStatus;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.model.PartitionInfo;
import com.valnotec.valnotec.model.VolumeInfo;
import com.valnotec.valnotec.model.WinPeInfo;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.DownloadTypeEnums;
import com.valnotec.valnotec.utils.SharedInstance;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The main window as on Windows, with the Windows stand-ins (stubs/host/bin) and the cloud
 * stand-in. The stand-ins keep a volume's files in the folder "<letter>:" of the working folder.
 */
class WindowsFlowTest {
    /**
     * Set up when the class loads, so the Windows 11 posing is in place before the first window
     * starts.
     */
    static final Path HOME = FxTestSupport.poseAs("Windows 11");
    ClonerController controller;

    @BeforeAll
    static void savePassword() {
        // Saved once for the class; it matches the windows-password value each test writes into
        // the host state.
        Util.savePasswordToFile("win-pass");
    }

    @BeforeEach
    void plugInDrive() throws Exception {
        HostStubState.reset("unused");
        HostStubState.write("windows-password", "win-pass");
        // 68719476736 bytes is 64 GB (68719476736 / 1024³), the size the listing test expects.
        HostStubState.write("usb/1/size", "68719476736");
        // A partition line reads number|size in MB|file system|letter, with an optional label
        // after one more bar, as the label case in diskPartTablesAreParsed shows.
        HostStubState.write("usb/1/partitions", "1|65535|NTFS|E\n");
        // The volume lettered E keeps its files in this folder of the working directory, so the
        // folder must exist before anything writes to E:.
        Files.createDirectories(Path.of("E:"));
        Path sevenZip = Path.of("app/res/extensions/7-Zip/7z.exe");
        Files.createDirectories(sevenZip.getParent());
        // The link target is the first folder on PATH, which must hold the stub 7z.exe.
        Files.createSymbolicLink(sevenZip, Path.of(System.getenv("PATH").split(":")[0], "7z.exe"));
    }

    @AfterEach
    void closeWindow() throws Exception {
        FxTestSupport.close(controller);
    }

    private void showWindow() throws Exception {
        controller = FxTestSupport.showMainWindow();
        // Both the drive row and macOSInfo are filled in asynchronously after the window shows, so
        // tests wait for one row and a loaded macOSInfo (limit 30) before touching either.
        FxTestSupport.waitUntil(() -> controller.driveContainerVB.getChildren().size() == 1 && controller.macOSInfo != null, 30);
    }

    @Test
    void theUsbDriveIsListedWithItsDiskNumberAndSize() throws Exception {
        showWindow();
        ExternalDrive drive = ClonerController.externalDrives.get(0);
        assertEquals("E:", drive.getDisk());
        // The identifier comes from the disk number in the host state, usb/1.
        assertEquals("1", drive.getDiskIdentifier());
        assertEquals(64.0, drive.getSize());
        assertTrue(onFx(() -> controller.updateDrivers.isVisible()));

        // A second drive that has no letter yet makes the listing look again; each drive is
        // listed once when it has.
        HostStubState.write("usb/2/size", "68719476736");
        // Drive 2 starts with an empty letter field; one second later another thread writes the
        // letter G.
        HostStubState.write("usb/2/partitions", "1|65535|NTFS|\n");
        CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS)
                .execute(() -> assertDoesNotThrow(() -> HostStubState.write("usb/2/partitions", "1|65535|NTFS|G\n")));
        // A ViewHandler whose every method does nothing and returns null, so the parse can run
        // with no window.
        ViewHandler noView = (ViewHandler) Proxy.newProxyInstance(ViewHandler.class.getClassLoader(),
                new Class<?>[] {ViewHandler.class}, (proxy, method, args) -> null);
        // Each letter appears once in the expected list, so parseConnectedDrives must keep looking
        // until drive 2 gets its letter and must not add either drive twice.
        assertEquals(List.of("E:", "G:"), new WindowsOsChecker().parseConnectedDrives(noView));
    }

    /**
     * Fills the sign-in fields and picks port 4 on the FX thread, then waits for the returned
     * future outside it, so the FX thread stays free while the job runs for up to 60 seconds.
     */
    private void start() throws Exception {
        onFx(() -> {
            controller.userNameTF.setText("tech@example.com");
            controller.passwordTF.setText("s3cret-pass");
            ((JFXComboBox<String>) controller.driveContainerVB.getChildren().get(0).lookup("#portNumber")).setValue("4");
            return controller.cloningManager.start();
        }).get(60, TimeUnit.SECONDS);
    }

    @Test
    void startMakesAWinPeDriveWithTheImageAndTheApp() throws Exception {
        showWindow();
        start();

        assertEquals(CurrentStatus.DONE, SharedInstance.getInstance().getCurrentStatus());
        // After a full run, E: is the FAT32 boot volume with the WinPE files, and F: is the NTFS
        // volume with the Windows image and the WinDiag app, whose App.config carries version 24H2
        // and port 4.
        Path fat32 = Path.of("E:");
        Path ntfs = Path.of("F:");
        assertTrue(Files.exists(fat32.resolve("sources/boot.wim")));
        assertTrue(Files.exists(fat32.resolve("EFI/Boot/bootx64.efi")));
        assertEquals("Windows 11 24H2 install image\n", Files.readString(ntfs.resolve("install.wim")));
        assertTrue(Files.exists(ntfs.resolve("WinDiag/app/WinDiag.cfg")));
        assertEquals("24H2", Util.readDmgVersionFromAppConfig(ntfs.resolve("WinDiag").toString()));
        assertTrue(Files.readString(ntfs.resolve("WinDiag/App.config")).startsWith("portNumber=4"));
        // The WinPE version saved locally after the download is the cloud's, 10.0.26100.
        assertEquals("10.0.26100", Util.readLocalWinPeInfo().getVersion());
    }

    @Test
    void aWinPeArchiveThatCannotBeExtractedStopsStart() throws Exception {
        // Saving the same version as the cloud's means Start uses the existing archive instead of
        // downloading a new one.
        WinPeInfo local = new WinPeInfo();
        local.setVersion("10.0.26100");
        Util.saveLocalWinPeInfo(local);
        Path zip = Paths.get(Constants.WIN_PE_PATH);
        Files.writeString(zip, "not a zip");
        // Removing the extracted folder forces Start to extract the archive, which fails on this
        // text file.
        HostStubState.deleteTree(Paths.get(Constants.WIN_PE_FOLDER_PATH));
        showWindow();
        start();

        // Start stops after the app download: status APP_DOWNLOADED, an error message, and no
        // half-extracted folder left behind.
        assertEquals(CurrentStatus.APP_DOWNLOADED, SharedInstance.getInstance().getCurrentStatus());
        assertTrue(onFx(() -> controller.lblError.getText()).contains("Unable to extract"));
        assertFalse(Files.exists(Paths.get(Constants.WIN_PE_FOLDER_PATH)));
        // Removes the broken archive so it does not remain in the working folder.
        Files.delete(zip);
    }

    @Test
    void winPeIsDownloadedOnlyWhenTheLocalVersionDiffersFromTheCloud() throws Exception {
        Path zip = Paths.get(Constants.WIN_PE_PATH);
        WinPeInfo local = new WinPeInfo();
        local.setVersion("10.0.26100");
        Util.saveLocalWinPeInfo(local);
        Files.writeString(zip, "the WinPE downloaded before");
        // The local version equals the cloud's, so the file stays as written.
        DownloadManager.downloadImageAsync(Constants.WIN_PE_CLOUD_PATH, zip, DownloadTypeEnums.TINYOS_DOWNLOAD, null, Constants.WINPE_IMG);
        assertEquals("the WinPE downloaded before", Files.readString(zip));

        // An older local version makes the cloud's WinPE.zip replace the file and the local info
        // take the cloud's version; the checks right after the call rely on downloadImageAsync
        // having finished by the time it returns.
        local.setVersion("10.0.22621");
        Util.saveLocalWinPeInfo(local);
        DownloadManager.downloadImageAsync(Constants.WIN_PE_CLOUD_PATH, zip, DownloadTypeEnums.TINYOS_DOWNLOAD, null, Constants.WINPE_IMG);
        assertTrue(Files.size(zip) > 100, "the cloud's WinPE.zip replaces the old one");
        assertEquals("10.0.26100", Util.readLocalWinPeInfo().getVersion());
    }

    @Test
    void diskPartTablesAreParsed() throws Exception {
        DiskPartUtility diskPart = new DiskPartUtility();
        diskPart.startDiskPartSession();
        assertTrue(diskPart.runCommand(new SelectDiskCommand(1), "now the selected disk").contains("Disk 1"));
        diskPart.runCommand(new CleanDiskCommand(), "succeeded");
        // An empty partition table after clean must still come back, within 10 seconds, as an
        // empty list.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> diskPart.runPartitionCommand(new ListPartitionCommand())).isEmpty());
        // An empty size creates one partition over the whole disk, so the next 8192 MB request
        // finds no room and its output contains error.
        diskPart.runCommand(new CreatePartitionCommand("", "primary"), "succeeded");
        assertTrue(diskPart.runCommand(new CreatePartitionCommand("8192", "primary"), "succeeded").contains("error"));

        List<PartitionInfo> partitions = diskPart.runPartitionCommand(new ListPartitionCommand());
        assertEquals(1, partitions.size());
        assertEquals("Primary", partitions.get(0).getType());
        // The whole-disk partition is reported as Primary and 63 GB.
        assertEquals("63 GB", partitions.get(0).getSize());

        diskPart.runCommand(new CleanDiskCommand(), "succeeded");
        diskPart.runCommand(new CreatePartitionCommand("1024", "primary"), "succeeded");
        List<VolumeInfo> volumes = diskPart.runVolumeCommand(new ListVolumeCommand());
        // The listing holds the host's C volume first, then the new 1024 MB volume with no letter
        // yet.
        assertEquals(2, volumes.size());
        assertEquals("C", volumes.get(0).getLetter());
        // The removable volume is found by its size text, 1024 MB, which gives volume 1.
        VolumeInfo fresh = WinPEUSBMaker.findRemovableVolume(volumes, "1024 MB");
        assertNotNull(fresh);
        assertEquals(1, fresh.getVolumeNumber());
        assertEquals(null, fresh.getLetter());

        // A volume with a label but no letter keeps each field in its column.
        HostStubState.write("usb/1/partitions", "1|1024|RAW|\n2|8192|NTFS||USB DATA\n");
        // Index 2 is the third volume, after C and the 1024 MB RAW one: the labelled 8192 MB NTFS
        // volume.
        VolumeInfo labelled = diskPart.runVolumeCommand(new ListVolumeCommand()).get(2);
        assertEquals(null, labelled.getLetter());
        assertEquals("USB DATA", labelled.getLabel());
        assertEquals("NTFS", labelled.getFileSystem());
        assertEquals("8192 MB", labelled.getSize());
        diskPart.closeDiskPartSession();
    }

    @Test
    void winPeUsbMakerPutsTheWinPeMediaOnTheFat32Volume() throws Exception {
        // The WinPE media tree that MakeWinPEMedia.cmd copies onto the drive is laid out in the
        // host state.
        HostStubState.write("WinPE_amd64/media/bootmgr", "boot manager\n");
        HostStubState.write("WinPE_amd64/media/sources/boot.wim", "WinPE image\n");
        Path script = Path.of("app/res/scripts/MakeWinPEMedia.cmd");
        Files.createDirectories(script.getParent());
        // The script is linked from the first PATH folder into app/res/scripts, as 7z.exe is in
        // plugInDrive.
        Files.createSymbolicLink(script, Path.of(System.getenv("PATH").split(":")[0], "MakeWinPEMedia.cmd"));
        WinPEUSBMaker.main(new String[0]);

        // Disk 1 must end with its first partition as an 8192 MB FAT32 volume lettered E, and the
        // media files must end up in the E: folder.
        assertTrue(Files.readString(HostStubState.DIR.resolve("usb/1/partitions")).startsWith("1|8192|FAT32|E\n"));
        assertEquals("boot manager\n", Files.readString(Path.of("E:", "bootmgr")));
        assertEquals("WinPE image\n", Files.readString(Path.of("E:", "sources", "boot.wim")));
    }

    @Test
    void updateDriversCopiesTheDriverPacksToTheDrive() throws Exception {
        // Two volumes this time, FAT32 on E and NTFS on F, with a folder made for F:.
        HostStubState.write("usb/1/partitions", "1|8192|FAT32|E\n2|57342|NTFS|F\n");
        Files.createDirectories(Path.of("F:"));
        showWindow();
        onFx(() -> controller.cloningManager.updateDrivers()).get();

        // Each driver pack must land in CUSTOM_DRIVERS_FOLDER on the NTFS volume F:, holding the
        // text the host state gives it; the pack name is passed as the failure message, so a
        // missing pack is named.
        Path drivers = Path.of("F:", Constants.CUSTOM_DRIVERS_FOLDER);
        for (String pack : Constants.driverPacks) {
            assertEquals("driver pack " + pack + "\n", Files.readString(drivers.resolve(pack)), pack);
        }
    }
}
