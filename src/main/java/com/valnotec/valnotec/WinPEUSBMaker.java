/*
 * Builds a bootable WinPE USB stick on Windows and copies images, drivers and folders with
 * progress reporting. Partitioning runs partitionDisk → checkPartitionDisk →
 * executionAfterPartition → validateFlashDriveFormat, with every step sent through one
 * caller-owned DiskPartUtility session. If the FAT32 format reply contains "error", a fallback
 * wipes the disk and builds a 1024 MB FAT32 plus NTFS layout instead. One-shot queries go through
 * CommandExecutor, and the parse methods turn their text or JSON output into Jackson nodes. The
 * copy methods stream files in chunks and report a running percentage to a ViewHandler, and shell
 * work (xcopy, MakeWinPEMedia.cmd) goes through the cmd.exe runner.
 */
package com.valnotec.valnotec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.AssignPartitionCommand;
import com.valnotec.valnotec.commands.CleanDiskCommand;
import com.valnotec.valnotec.commands.ConvertGPT;
import com.valnotec.valnotec.commands.CreatePartitionCommand;
import com.valnotec.valnotec.commands.ExternalDriveVolumeCommand;
import com.valnotec.valnotec.commands.FindDriveIndexCommand;
import com.valnotec.valnotec.commands.FindExternalDriveCommand;
import com.valnotec.valnotec.commands.FormatPartitionCommand;
import com.valnotec.valnotec.commands.GetPartitionStyleCommand;
import com.valnotec.valnotec.commands.ListPartitionCommand;
import com.valnotec.valnotec.commands.ListVolumeCommand;
import com.valnotec.valnotec.commands.SelectDiskCommand;
import com.valnotec.valnotec.commands.SelectPartitionCommand;
import com.valnotec.valnotec.commands.SelectVolumeCommand;
import com.valnotec.valnotec.commands.SetIdCommand;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.model.PartitionInfo;
import com.valnotec.valnotec.model.VolumeInfo;
import com.valnotec.valnotec.utils.DownloadTypeEnums;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WinPEUSBMaker {

    /**
     * Singleton logger and the only shared state; most partitioning steps report failures here
     * instead of rethrowing them.
     */
    static ClonerLogger logger=ClonerLogger.getInstance();
    /**
     * Runs one line through cmd.exe, answers a single prompt with "Y", echoes all output to stdout
     * and blocks until the process ends; a non-zero exit code throws.
     */
    private static void runCommand(String command) throws IOException, InterruptedException {
        // "/c" makes cmd.exe run the one command line and then exit, so waitFor below returns once
        // that line finishes.
        ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", command);
        // Merging stderr into stdout leaves one stream to drain, so the read loop consumes all
        // output and the child cannot stall on an unread error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();

        // AUTO PRESS Y
        try (OutputStream os = process.getOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os))) {
            // The child's stdin is closed when this try block ends, so only one prompt gets an
            // answer.
            writer.write("Y\n");
            writer.flush();
        }

        // Read output (optional: for logging)
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }

        // Output has already been read to its end, so waitFor only runs after the child has closed
        // its stdout.
        int exitCode = process.waitFor(); // Wait for completion
        if (exitCode != 0) {
            throw new IOException("Command failed with exit code " + exitCode + ": " + command);
        }
    }

    /**
     * Selects the disk, wipes it with clean and hands over to checkPartitionDisk. Any exception
     * from these steps is logged and swallowed, so callers never see one despite the throws
     * clause. The DiskPart session must already be open; main starts it before this call and
     * closes it after.
     */
    public static void partitionDisk(int diskNumber, DiskPartUtility diskPartUtility) throws IOException, InterruptedException {
        try {
            // Select the disk
            diskPartUtility.runCommand(new SelectDiskCommand(diskNumber), "now the selected disk");

            diskPartUtility.runCommand(new CleanDiskCommand(),
                    "succeeded");
            // A new CommandExecutor runs the partition-style query outside the DiskPart session.
            checkPartitionDisk(diskNumber, new CommandExecutor(), diskPartUtility);

        } catch (Exception e) {
            logger.error("Error during Erase {}" +e.getMessage());
        }

    }

    /**
     * Reads the disk's partition style and continues with executionAfterPartition. Every case
     * passes true, including "Unknown" for unexpected output, so the GPT conversion runs whatever
     * style is reported. Failures are only logged.
     */
    static void checkPartitionDisk(int diskNumber, CommandExecutor commandExecutor, DiskPartUtility diskPartUtility){

        try {
            logger.info("Checking partition disk " + diskNumber);
            String partitionType = parsePartitionTypeResponse(commandExecutor.execute(new GetPartitionStyleCommand(diskNumber)));
            switch (partitionType.toUpperCase()) {
                case "MBR" -> executionAfterPartition(diskNumber, true, diskPartUtility);
                case  "RAW" -> executionAfterPartition(diskNumber, true, diskPartUtility);
                case "GPT" -> executionAfterPartition(diskNumber, true, diskPartUtility);

                default ->  executionAfterPartition(diskNumber, true, diskPartUtility);

            }
        } catch (Exception e) {
            logger.error("Error during partition disk " + diskNumber);
        }

    }

    /**
     * Optionally converts the disk to GPT, creates an 8192 MB primary partition, finds it in the
     * partition listing and, if it is found, selects it and runs the FAT32 format check. Without a
     * matching entry nothing further happens. Exceptions are logged with a stack trace and not
     * rethrown.
     */
    static void executionAfterPartition(int diskNumber, boolean runGptCommand,  DiskPartUtility diskPartUtility){
        try {
            logger.info("Running executionAfterPartition with isGptFormat: " + runGptCommand);
            if (runGptCommand) {
                diskPartUtility.runCommand(new ConvertGPT(),
                        "successfully converted");
            }
            // Create a primary partition
            diskPartUtility.runCommand(new CreatePartitionCommand("8192", "primary"),
                    "succeeded");
            // The filter below compares the size text as the listing shows it: DiskPart prints
            // sizes under 10 GB in MB, so 8192 MB appears as "8192 MB" (or "8 GB").
            List<PartitionInfo> partitions = diskPartUtility.runPartitionCommand(new ListPartitionCommand());

            // Find the primary 8 GB partition
            PartitionInfo systemPartition = partitions.stream()
                    .filter(p -> p.getType().equalsIgnoreCase("Primary") && (p.getSize().equals("8192 MB") || p.getSize().equals("8 GB")))
                    .findFirst()
                    .orElse(null);

            // Select the created partition
            if(systemPartition!=null) {
                diskPartUtility.runCommand(new SelectPartitionCommand(systemPartition.getNumber()),
                        "now the selected partition");
                // The format inside validateFlashDriveFormat acts on the current selection, so the
                // partition must be selected first.
                validateFlashDriveFormat(diskPartUtility, new CommandExecutor(), diskNumber);
            } else {
                logger.info("Partition does not exist");
            }
        } catch (Exception e) {
            logger.error("Error occured while executing diskpart commands inside executionAfterPartition:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Formats the selected partition as FAT32 and branches on the reply. If the reply contains
     * "error" in any case, the disk is cleaned, its style is read again and the 1024 MB FAT32 plus
     * NTFS layout is built. In that branch MBR and RAW are converted to GPT first, GPT is not, and
     * "Unknown" is built without conversion. Otherwise the FAT32 partition gets a letter and the
     * rest of the disk becomes NTFS.
     */
    static void validateFlashDriveFormat(DiskPartUtility diskPartUtility, CommandExecutor commandExecutor, int diskNumber) {
        try {
            String response = diskPartUtility.runCommand(new FormatPartitionCommand("fat32", true),
                    "successfully formatted");
            logger.info("validate Flash Format response: " + response);
                // This is a plain substring test, so "error" anywhere in the lowercased reply
                // counts as failure.
                if (response.toLowerCase().contains("error")) {
                    diskPartUtility.runCommand(new CleanDiskCommand(),
                            "succeeded");
                    // The style is read after the clean, so the choice below reflects the wiped
                    // disk.
                    String partitionType = parsePartitionTypeResponse(commandExecutor.execute(new GetPartitionStyleCommand(diskNumber)));
                    if (partitionType == null) {
                        partitionType = "RAW";
                    }
                    switch (partitionType.toUpperCase()) {
                        case "MBR" -> convertAndCreatePartitions(diskPartUtility, true);
                        case "RAW" -> convertAndCreatePartitions(diskPartUtility, true);
                        case "GPT" -> createPartitions(diskPartUtility);
                        default -> convertAndCreatePartitions(diskPartUtility, false);
                    }

                } else {
                    diskPartUtility.runCommand(new AssignPartitionCommand(null),
                            "successfully assigned");
                    // The empty size makes createNTFSPartitionNormal pick the second Primary
                    // partition, the one created after the 8192 MB partition.
                    createNTFSPartitionNormal("", diskPartUtility); // Create second partition for normal case
                }

        } catch (Exception e) {
            logger.error("Formatting FAT32 failed");
        }
    }

    /**
     * The GPT conversion runs only when convert is true; the same two-partition layout as
     * createPartitions follows either way.
     */
    private static void convertAndCreatePartitions(DiskPartUtility diskPartUtility, boolean convert) throws Exception {
        if (convert) {
            diskPartUtility.runCommand(new ConvertGPT(),
                    "successfully converted");
        }
        createPartitions(diskPartUtility);
    }
    /**
     * Builds the fallback layout. First a 1024 MB primary partition is formatted FAT32, given a
     * letter and then a partition ID. Next an NTFS partition covers the rest of the disk. Each new
     * partition is found in the volume listing by its RAW file system and then selected by volume
     * number.
     */
    private static void createPartitions(DiskPartUtility diskPartUtility) throws Exception {

        diskPartUtility.runCommand(new CreatePartitionCommand("1024", "primary"),
                "succeeded");
        // The volume listing is taken only after this five-second pause following partition
        // creation.
        Thread.sleep(5000);
        List<VolumeInfo> volumes = diskPartUtility.runVolumeCommand( new ListVolumeCommand());
        System.out.println("volumes List: "+volumes);
        logger.info("volumes List: "+volumes);
        // Takes the first removable volume listed as "1024 MB" that is still RAW, which is the
        // unformatted partition just created. If none matches, null comes back and getVolumeNumber
        // throws; validateFlashDriveFormat catches and logs that.
        VolumeInfo selectedVolume = findRemovableVolume(volumes, "1024 MB");

        logger.info("Selected volume: "+selectedVolume);
        diskPartUtility.runCommand( new SelectVolumeCommand(selectedVolume.getVolumeNumber()),
                "is the selected volume");
        diskPartUtility.runCommand(new FormatPartitionCommand("fat32", true),
                "successfully formatted");
        diskPartUtility.runCommand(new AssignPartitionCommand(null),
                "successfully assigned");
        Thread.sleep(5000);
        // The ID is applied to the volume still selected, after its format and letter assignment.
        diskPartUtility.runCommand(new SetIdCommand("c12a7328-f81f-11d2-ba4b-00a0c93ec93b"),
                "DiskPart successfully set the partition ID");

        // Create NTFS partition using all remaining space
        createNTFSPartition("", diskPartUtility);
    }

    /**
     * Creates a primary partition with the given size text (empty here), then formats it NTFS and
     * assigns a letter. It takes the first removable RAW volume in the listing. The earlier 1024
     * MB volume is FAT32 by now, so this filter no longer matches it. No match makes
     * getVolumeNumber throw on null.
     */
    private static void createNTFSPartition(String diskSize, DiskPartUtility diskPartUtility) throws Exception {
        diskPartUtility.runCommand(new CreatePartitionCommand(diskSize, "primary"),
                "succeeded");
        // Same five-second pause as in createPartitions before the volumes are listed.
        Thread.sleep(5000);
        List<VolumeInfo> volumes = diskPartUtility.runVolumeCommand( new ListVolumeCommand());

        VolumeInfo selectedVolume = findRemovableVolumeWithoutSize(volumes);
        diskPartUtility.runCommand(new SelectVolumeCommand(selectedVolume.getVolumeNumber())
                , "is the selected volume");

        diskPartUtility.runCommand(new FormatPartitionCommand("ntfs", true),
                "successfully formatted");

        diskPartUtility.runCommand(new AssignPartitionCommand(null),
                "successfully assigned");


    }



    /**
     * Adds the NTFS partition after a successful FAT32 format. It finds the partition through the
     * partition listing, not the volume listing, and without a pause. An empty diskSize selects
     * the second Primary partition in listing order; any other value selects the first. The select
     * helpers only log their errors, so formatting is attempted either way.
     */
    private static void createNTFSPartitionNormal(String diskSize, DiskPartUtility diskPartUtility) throws Exception {
        diskPartUtility.runCommand(new CreatePartitionCommand(diskSize, "primary"),
                "succeeded");

        List<PartitionInfo> partitions = diskPartUtility.runPartitionCommand(new ListPartitionCommand());
        if (diskSize.isEmpty()) {
            selectSecondPrimaryPartition(partitions, diskPartUtility);
        } else {
            selectFirstPrimaryPartition(partitions, diskPartUtility);
        }

        diskPartUtility.runCommand(new FormatPartitionCommand("ntfs", true), "successfully formatted");

        diskPartUtility.runCommand(new AssignPartitionCommand(null),
                "successfully assigned");
    }

    /**
     * Runs MakeWinPEMedia.cmd from the app's resource "scripts" folder to write the WinPE build at
     * winPEPath onto the given drive letter. A missing script is only logged and the method
     * returns normally. A non-zero exit from the script throws IOException through runCommand.
     */
    public static void copyWinPEBootFiles(String winPEPath, String usbDriveLetter) throws IOException, InterruptedException {
        // Path to the script

        File buildScriptPath = Util.getAppResPath().resolve("scripts").resolve("MakeWinPEMedia.cmd").toFile();
        if(!buildScriptPath.exists()){
            logger.info("MakeWinPeMedia file not found");
        }else {
            // Run MakeWinPEMedia.cmd to create bootable USB
            String bootableCommand = "\"" + buildScriptPath.getAbsolutePath() + "\" /UFD \"" + winPEPath + "\" " + usbDriveLetter;
            // The script path and WinPE path are quoted so spaces survive cmd.exe parsing, while
            // the letter is not. Example: "WinPE_amd64" and "F:" give "…\MakeWinPEMedia.cmd" /UFD
            // "WinPE_amd64" F:.
            runCommand(bootableCommand);

        }

    }


    /**
     * Copies a file or folder to destinationPath and reports percentage progress labelled by
     * copyType. A folder source goes to copyDirectoryWithProgress; a file source is streamed in 1
     * MiB chunks. Errors while streaming come out wrapped in RuntimeException, but a failing
     * Files.size before the loop throws IOException.
     */
    public static void copyWindowsImgFile(String sourcePath, String destinationPath, ViewHandler listener, DownloadTypeEnums copyType, boolean includeDrivers) throws IOException, InterruptedException {
          Path source = Paths.get(sourcePath);
        Path destination = Paths.get(destinationPath);

        // For OS cloning into a folder the file name is fixed. A source ending in ".wim" in any
        // case, such as "Win11.WIM", becomes install.wim; anything else, such as "image.esd",
        // becomes install.esd.
        if (Files.isDirectory(destination)) {
            switch (copyType){
                case WINDOW_CLONING -> {
                    String srcName = source.getFileName().toString().toLowerCase();
                    if (srcName.endsWith(".wim")) {
                        destination = destination.resolve("install.wim");
                    } else {
                        destination = destination.resolve("install.esd");
                    }
                } default ->{}
            }

        }
        if (Files.isDirectory(source)) {
            // Driver exports keep their own folder, so source "Drivers" copied into "out" lands in
            // "out/Drivers". A root source has no file name, so its contents go straight into
            // destination.
            if (copyType == DownloadTypeEnums.SYSTEM_DRIVERS_CLONING && source.getFileName()!=null) {
                destination = destination.resolve(source.getFileName());
                Files.createDirectories(destination);
            }
            copyDirectoryWithProgress(source, destination, listener, copyType);
            return;

        }

        // Progress is copiedBytes over this size, so a 3 MiB file reports about 33.3, 66.7 and
        // 100.0. An empty file reports nothing because the loop body never runs.
        long totalBytes = Files.size(source);
        long copiedBytes = 0;
        int BUFFER_SIZE = 1024 * 1024;

        try (InputStream inputStream = Files.newInputStream(source);
             OutputStream outputStream = Files.newOutputStream(destination, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                copiedBytes += bytesRead;
                double progress = ((double) copiedBytes / totalBytes) * 100;

                // DRIVER_PACK_CLONING falls to default here and reports no progress, while
                // copyDirectoryWithProgress does report it.
                switch (copyType) {
                    case WINDOW_CLONING ->
                            listener.handleProgress("Cloning OS", progress);

                    case SYSTEM_DRIVERS_CLONING ->
                            listener.handleProgress("Cloning Exported Drivers", progress);

                    case APP_CLONING ->
                            listener.handleProgress("Copying Application", progress);

                    default -> {
                        // Do nothing for other types
                    }
                }


            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Copies into destDir with progress. A regular file goes to destDir under its own name, and a
     * directory is copied recursively with its relative layout kept. Directory progress is
     * measured against the summed size of all its files, so it rises once from 0 to 100 across the
     * whole tree.
     */
    static void copyDirectoryWithProgress(Path sourceDir, Path destDir, ViewHandler listener, DownloadTypeEnums copyType) throws IOException {
        if (Files.isRegularFile(sourceDir)) {
            // Copy single file to destination folder
            Path targetPath = destDir.resolve(sourceDir.getFileName());
            // For a single file the parent is destDir itself, which is created if it is missing.
            Files.createDirectories(targetPath.getParent());
            try (InputStream in = Files.newInputStream(sourceDir);
                 OutputStream out = Files.newOutputStream(targetPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

                byte[] buffer = new byte[1024 * 1024];
                // An empty file never enters the loop, so no progress is sent and no zero divisor
                // is used.
                long totalBytes = Files.size(sourceDir);
                long copiedBytes = 0;
                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    copiedBytes += bytesRead;
                    double progress = ((double) copiedBytes / totalBytes) * 100;
                    switch (copyType) {
                        case WINDOW_CLONING ->
                                listener.handleProgress("Cloning OS", progress);

                        case SYSTEM_DRIVERS_CLONING ->
                                listener.handleProgress("Cloning Exported Drivers", progress);

                        case APP_CLONING ->
                                listener.handleProgress("Copying Application", progress);

                        case DRIVER_PACK_CLONING ->
                                listener.handleProgress("Cloning WinPE Drivers", progress);

                        default -> {
                            // Do nothing for other types
                        }
                    }

                }
            }
            return;
        }


        List<Path> files;
        // Only regular files are kept, so folders that contain no files are not recreated at the
        // destination.
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            files = walk.filter(Files::isRegularFile).toList();
        }

        long totalBytes = 0;
        for (Path file : files) {
            totalBytes += Files.size(file);
        }

        // One-element array holding the byte count that accumulates across all files.
        long[] copiedBytes = {0};

        for (Path file : files) {
            // Example: sourceDir "src" and file "src/a/b.sys" give "a/b.sys", which is copied to
            // destDir/a/b.sys.
            Path relativePath = sourceDir.relativize(file);
            Path targetPath = destDir.resolve(relativePath);

            // Parent folders are created per file because the list holds files only.
            Files.createDirectories(targetPath.getParent());

            try (InputStream in = Files.newInputStream(file);
                 OutputStream out = Files.newOutputStream(targetPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

                byte[] buffer = new byte[1024 * 1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    copiedBytes[0] += bytesRead;
                    // A zero total means every file is empty, so this line is never reached with a
                    // zero divisor.
                    double progress = ((double) copiedBytes[0] / totalBytes) * 100;
                    switch (copyType) {
                        case WINDOW_CLONING ->
                                listener.handleProgress("Cloning OS", progress);

                        case SYSTEM_DRIVERS_CLONING ->
                                listener.handleProgress("Cloning Exported Drivers", progress);

                        case APP_CLONING ->
                                listener.handleProgress("Copying Application", progress);

                        case DRIVER_PACK_CLONING ->
                                listener.handleProgress("Cloning WinPE Drivers", progress);

                        default -> {
                            // Do nothing for other types
                        }
                    }

                }
            }
        }
    }


    /**
     * Copies a folder tree with xcopy through runCommand. /E includes subfolders, empty ones too;
     * /I treats a missing destination as a folder; /Y overwrites without asking. An error or a
     * non-zero exit surfaces as RuntimeException.
     */
    public static void copyFolder(String sourcePath, String destinationPath){
        try {
            String command = String.format("xcopy \"%s\" \"%s\" /E /I /Y", sourcePath, destinationPath);
            runCommand(command);
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Selects the first partition typed Primary in listing order; no match and a failed command
     * are both only logged.
     */
    private static void selectFirstPrimaryPartition(List<PartitionInfo> partitions, DiskPartUtility diskPartUtility) {
        PartitionInfo ntfsPartition = partitions.stream()
                .filter(p -> p.getType().equalsIgnoreCase("Primary"))
                .findFirst()
                .orElse(null);
        try {
            if (ntfsPartition != null) {
                diskPartUtility.runCommand(new SelectPartitionCommand(ntfsPartition.getNumber()),
                        "now the selected partition");
            } else {
                logger.info("NTFS Partition 1 not exists");
            }
        } catch (Exception e) {
            logger.info("Getting Error while selecting primary partition");
        }
    }

    /**
     * Skips one Primary entry, so with partitions 1 and 2 both Primary it selects 2. With fewer
     * than two Primary entries nothing is selected, and that is only logged.
     */
    private static void selectSecondPrimaryPartition(List<PartitionInfo> partitions, DiskPartUtility diskPartUtility) {
        PartitionInfo ntfsPartition = partitions.stream()
                .filter(p -> p.getType().equalsIgnoreCase("Primary"))
                .skip(1) // Skip the first Primary partition
                .findFirst()
                .orElse(null);
        try {
            if (ntfsPartition != null) {
                diskPartUtility.runCommand(new SelectPartitionCommand(ntfsPartition.getNumber()),
                        "now the selected partition");
            } else {
                logger.info("NTFS Partition 2 not exists");
            }
        } catch (Exception e) {
            logger.info("Getting Error while selecting primary partition");
        }
    }

    /**
     * Copies a folder tree on the calling thread, reporting whole-percent progress to a listener
     * that may be null. It walks the tree twice: first to list the files and total their size,
     * then to recreate every directory before any file is written.
     */
    public static void copyFolderAsyncWithProgress(Path source, Path destination, ViewHandler listener) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }

        long totalBytes = 0;
        for (Path file : files) {
            totalBytes += Files.size(file);
        }

        AtomicLong copiedBytes = new AtomicLong(0);
        AtomicInteger lastReportedProgress = new AtomicInteger(0);

        // The second walk also yields source itself, whose empty relative path resolves to
        // destination, so the top folder is created as well.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.filter(Files::isDirectory)
                .forEach(dir -> {
                    try {
                        Files.createDirectories(destination.resolve(source.relativize(dir)));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        }
        for (Path file : files) {
            Path target = destination.resolve(source.relativize(file));

            try (InputStream in = Files.newInputStream(file);
                 OutputStream out = Files.newOutputStream(target,
                         StandardOpenOption.CREATE,
                         StandardOpenOption.TRUNCATE_EXISTING,
                         StandardOpenOption.WRITE)) {

                byte[] buffer = new byte[8192];
                int read;

                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);

                    long totalCopied = copiedBytes.addAndGet(read);
                    // The percentage uses long arithmetic and truncates. Example: 20000 bytes read
                    // in 8192-byte chunks gives 40, 81 and 100. A tree holding only empty files
                    // counts as 100.
                    int progress = (totalBytes == 0) ? 100 : (int) (totalCopied * 100L / totalBytes);

                    int last = lastReportedProgress.get();
                    // A value is sent only when it rises above the last one sent, so repeated
                    // percentages are dropped. The tracking still runs when there is no listener.
                    if (progress > last && lastReportedProgress.compareAndSet(last, progress)) {
                        if (listener != null) {
                            listener.handleProgress("Copying System Bootable Files",progress);
                        }
                    }
                }
            }
        }

        // A final 100 is sent whenever a listener exists, even if 100 was already reported in the
        // loop.
        if (listener != null) {
            listener.handleProgress("Copying System Bootable Files",100);
        }
    }

    /**
     * Scans each line for "Volume:" and "FileSystem:" fields; each value runs to the next comma or
     * the line end and is trimmed. Returns a node for the first line whose file system equals
     * targetFileSystem ignoring case, or null if none does. Example: "Volume: F, FileSystem:
     * FAT32, Size: 1 GB" with "fat32" gives {"Volume":"F","FileSystem":"FAT32"}.
     */
    public static ObjectNode parseFileSystem(String input, String targetFileSystem) {
        ObjectMapper mapper = new ObjectMapper();
        // Splitting on "\n" alone leaves any "\r" at a line end, and the trim on each value
        // removes it.
        String[] lines = input.split("\\n");

        for (String line : lines) {
            String volume = null;
            String fileSystem = null;

            int volIndex = line.indexOf("Volume:");
            int fsIndex = line.indexOf("FileSystem:");

            if (volIndex != -1) {
                int start = volIndex + "Volume:".length();
                int end = line.indexOf(',', start);
                volume = (end != -1) ? line.substring(start, end).trim() : line.substring(start).trim();
            }

            if (fsIndex != -1) {
                int start = fsIndex + "FileSystem:".length();
                int end = line.indexOf(',', start);
                fileSystem = (end != -1) ? line.substring(start, end).trim() : line.substring(start).trim();
            }

            if (fileSystem != null && fileSystem.equalsIgnoreCase(targetFileSystem)) {
                ObjectNode node = mapper.createObjectNode();
                // A matching line without a Volume field stores Volume as JSON null.
                node.put("Volume", volume);
                node.put("FileSystem", fileSystem);

                System.out.println("Volume:" + volume);
                System.out.println("FileSystem:" + fileSystem);
                logger.info("Volume:" + volume);
                logger.info("FileSystem:" + fileSystem);

                return node;
            }
        }

        return null;
    }


    /**
     * Collects every "key: value" pair from lines containing "FileSystem: " followed by
     * expectedFileSystem. That match is case-sensitive and needs exactly one space after the
     * colon. Example: "Volume: F, FileSystem: FAT32, Size: 1 GB" yields Volume F, FileSystem FAT32
     * and Size 1 GB. A later matching line overwrites earlier keys; null or blank input gives an
     * empty node.
     */
    public static ObjectNode parseFileSystemFat32(String commandOutput, String expectedFileSystem) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        if (commandOutput == null || commandOutput.trim().isEmpty()) {
            return node;
        }

        String[] lines = commandOutput.split("\\r?\\n");

        for (String line : lines) {
            if (line.contains("FileSystem: " + expectedFileSystem)) {
                String[] parts = line.split(", ");
                for (String part : parts) {
                    // Splitting at the first ": " only keeps any later colons inside the value.
                    String[] keyValue = part.split(": ", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0].trim();
                        String value = keyValue[1].trim();
                        node.put(key, value);
                    }
                }
            }
        }

        return node;
    }

    /**
     * Normalises partition-style output. After trimming, any case of gpt, mbr or raw returns
     * "GPT", "MBR" or "RAW". Null, empty or any other text returns "Unknown", so callers never
     * receive null.
     */
    public static String parsePartitionTypeResponse(String response){
         if(response==null || response.isEmpty()) return "Unknown";
            String result = response.trim();
            logger.info("Usb format="+result);
            if (result.equalsIgnoreCase("GPT")) {
                return "GPT";
            } else if (result.equalsIgnoreCase("MBR")) {
                return "MBR";
            }else if(result.equalsIgnoreCase("RAW")) {
                return "RAW";
            } else {
                return "Unknown";

        }
    }

    /**
     * Reads a column-aligned table whose first line is a header, splitting each row on runs of two
     * or more spaces into an index and a media type. Rows without an integer index are skipped.
     * Rows whose media type contains "external" or "removable" match, and each match overwrites
     * the last, so the final one wins. Example: "2  Removable Media" gives
     * {"Index":2,"MediaType":"Removable Media"}.
     */
    public static ObjectNode parseDiskInfo(String response) {
        List<String> lines = new ArrayList<>(List.of(response.split("\n")));
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode resultNode = objectMapper.createObjectNode();

        // Input with only a header line, or none, yields the empty node.
        if (lines.size() < 2) {
            return resultNode; // return empty object if invalid input
        }

        // First line is the header row
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) continue;

            String[] parts = line.trim().split("\\s{2,}"); // Split by 2+ spaces

            if (parts.length >= 2) {
                int index;
                try {
                    index = Integer.parseInt(parts[0].trim());
                } catch (NumberFormatException e) {
                    continue; // skip invalid index rows
                }

                String mediaType = parts[1].trim();

                // Filter for External or Removable
                if (mediaType.toLowerCase().contains("external") || mediaType.toLowerCase().contains("removable")) {
                    resultNode.put("Index", index);
                    resultNode.put("MediaType", mediaType);
                }
            }
        }

        return resultNode;
    }

    /**
     * Parses the table as parseDiskInfo does but splits lines on \r?\n and keeps every matching
     * row, in table order, as its own array element.
     */
    public static ArrayNode parseDiskInfoUpdated(String response) {
        ObjectMapper objectMapper = new ObjectMapper();
        ArrayNode resultArray = objectMapper.createArrayNode();

        List<String> lines = new ArrayList<>(List.of(response.split("\\r?\\n")));

        if (lines.size() < 2) {
            return resultArray; // no data
        }

        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) continue;

            String[] parts = line.split("\\s{2,}"); // 2+ spaces
            if (parts.length >= 2) {
                try {
                    int index = Integer.parseInt(parts[0].trim());
                    String mediaType = parts[1].trim();

                    // Filter only external or removable
                    if (mediaType.toLowerCase().contains("removable") || mediaType.toLowerCase().contains("external")) {
                        ObjectNode driveNode = objectMapper.createObjectNode();
                        driveNode.put("Index", index);
                        driveNode.put("MediaType", mediaType);
                        resultArray.add(driveNode);
                    }
                } catch (NumberFormatException ignored) {
                    // skip invalid line
                }
            }
        }

        return resultArray;
    }

    /**
     * Parses JSON text. An array is returned as it is; any other value, such as a single object,
     * is wrapped in a one-element array. Malformed JSON throws from readTree.
     */
    public static ArrayNode parsePhysicalDiskInfo(String output) throws IOException, InterruptedException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(output);
        if (rootNode.isArray()) {
            return (ArrayNode) rootNode;
        } else {
            // If single object, wrap in array node
            ArrayNode arrayNode = mapper.createArrayNode();
            arrayNode.add(rootNode);
            return arrayNode;
        }

    }

    /**
     * Returns the first volume in list order that is removable, has exactly the given size text
     * ignoring case and is still RAW, or null. The literals sit on the left, so null fields on a
     * volume just fail the filter.
     */
    public static VolumeInfo findRemovableVolume(List<VolumeInfo> volumes, String size){

        return volumes.stream()
                .filter(v -> "Removable".equalsIgnoreCase(v.getType()))
                .filter(v -> size.equalsIgnoreCase(v.getSize()))
                .filter(v -> "RAW".equalsIgnoreCase(v.getFileSystem()))
                .findFirst()
                .orElse(null);

    }

    /**
     * Same filters as findRemovableVolume minus the size test, so the first removable RAW volume
     * is taken whatever its size.
     */
    public static VolumeInfo findRemovableVolumeWithoutSize(List<VolumeInfo> volumes) {
        return volumes.stream()
                .filter(v -> "Removable".equalsIgnoreCase(v.getType()))
                .filter(v -> "RAW".equalsIgnoreCase(v.getFileSystem()))
                .findFirst()
                .orElse(null);
    }






    /**
     * Runs the whole flow for disk 1. It partitions inside one DiskPart session, then locates the
     * external drive and its FAT32 volume, then writes WinPE onto that volume's letter. The
     * session is opened before partitionDisk and closed right after it; the later queries run
     * through CommandExecutor.
     */
    public static void main(String[] args) {
        try {
            int diskNumber = 1; // Replace with your disk number
            String winPEPath = "WinPE_amd64"; // Replace with your WinPE build directory


            logger.info("Partitioning USB drive...");
            DiskPartUtility diskPartUtility = new DiskPartUtility();
            CommandExecutor commandExecutor = new CommandExecutor();

            commandExecutor.execute(new FindDriveIndexCommand("E:"));

            diskPartUtility.startDiskPartSession();

            partitionDisk(diskNumber, diskPartUtility);
            diskPartUtility.closeDiskPartSession();

            ObjectNode externalDrive = parseDiskInfo(commandExecutor.execute(new FindExternalDriveCommand()));
            logger.info(String.valueOf(externalDrive));



            // Uses the Index of the last external or removable disk parseDiskInfo matched. If none
            // matched, get("Index") returns null and this line throws into the catch below.
            ObjectNode fat32Volume = parseFileSystem(commandExecutor.execute(new ExternalDriveVolumeCommand(externalDrive.get("Index").asText(), "1")), "FAT32");
            logger.info(String.valueOf(fat32Volume));


            logger.info("Copying Windows PE boot files...");
            // The Volume text from the FAT32 line becomes the drive letter argument for
            // MakeWinPEMedia.cmd. A null result from parseFileSystem throws here.
            copyWinPEBootFiles(winPEPath, fat32Volume.get("Volume").asText());

            logger.info("USB Bootable Drive Setup Complete!");
        } catch (Exception e) {
            // Every failure in the flow ends as one error log line, so main itself never throws.
            logger.error("Error: " + e.getMessage());
        }
    }

}
