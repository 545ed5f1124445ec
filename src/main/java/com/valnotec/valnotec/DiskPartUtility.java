package com.valnotec.valnotec;

import com.valnotec.valnotec.commands.ExitCommand;
import com.valnotec.valnotec.commands.ICommand;
import com.valnotec.valnotec.model.PartitionInfo;
import com.valnotec.valnotec.model.VolumeInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiskPartUtility {

    ClonerLogger logger = ClonerLogger.getInstance();

    private Process diskPartProcess;
    private BufferedWriter writer;
    private BufferedReader reader;

    // Start the DiskPart session
    public void startDiskPartSession() throws IOException {
        // The && chain starts diskpart only if both chcp calls succeed, leaving the console on
        // code page 65001.
        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", "chcp 437 && chcp 65001 && diskpart");
        diskPartProcess = processBuilder.start();
        // Both streams use UTF-8, the console's code page after chcp 65001.
        writer = new BufferedWriter(new OutputStreamWriter(diskPartProcess.getOutputStream(), StandardCharsets.UTF_8));
        reader = new BufferedReader(new InputStreamReader(diskPartProcess.getInputStream(), StandardCharsets.UTF_8));
        logger.info("DiskPart session started.");
    }

    // Execute a command in the DiskPart session and get the response
    public String runCommand(ICommand command, String response) throws IOException {
        if (diskPartProcess == null || writer == null || reader == null) {
            throw new IllegalStateException("DiskPart session is not started. Call startDiskPartSession() first.");
        }

        for (String cmd : command.getCmd()) {
            logger.info("Executing: " + cmd);
            writer.write(cmd);
            writer.newLine();
            writer.flush();
        }

        // Collect the output of the command
        String line;
        // readLine blocks until a line or end of stream arrives. If no line ever matches while
        // diskpart stays alive, this call does not return.
        while ((line = reader.readLine()) != null) {
            logger.info("Command Response:" + line);
            // Stop on the expected response or on an error line
            if (line.contains(response) || line.toLowerCase().contains("error") || line.toLowerCase().contains("no volume")) {
                return line;
            }
        }
        // An empty string means the stream ended before any matching line.
        return "";
    }

    public List<PartitionInfo> runPartitionCommand(ICommand command) throws IOException {
        if (diskPartProcess == null || writer == null || reader == null) {
            throw new IllegalStateException("DiskPart session is not started. Call startDiskPartSession() first.");
        }

        for (String cmd : command.getCmd()) {
            logger.info("Executing: " + cmd);
            writer.write(cmd);
            writer.newLine();
            writer.flush();
        }

        // Collect the output of the command
        String line;
        List<PartitionInfo> partitions = new ArrayList<>();

        while ((line = reader.readLine()) != null) {
            logger.info("Command Response:" + line);
            // Clean up the line by trimming leading/trailing spaces
            line = line.trim();

            // Check for partition data lines
            if (line.contains("Partition") && !line.contains("###")) {
                // e.g., "  Partition 1    Primary            300 MB  1024 KB"
                // Split the line into parts to extract partition info
                PartitionInfo partitionInfo = parsePartitionLines(line);
                if (partitionInfo != null) {
                    partitions.add(partitionInfo);
                }
            }

            // Break the loop when a blank line follows the partition data, or when the disk has none
            if ((!partitions.isEmpty() && line.isEmpty()) || line.contains("There are no partitions")) {
                break;
            }
        }
        return partitions;
    }

    public List<VolumeInfo> runVolumeCommand(ICommand command) throws IOException {
        if (diskPartProcess == null || writer == null || reader == null) {
            throw new IllegalStateException("DiskPart session is not started. Call startDiskPartSession() first.");
        }

        // Send each part of the command.
        for (String cmd : command.getCmd()) {
            logger.info("Executing: " + cmd);
            writer.write(cmd);
            writer.newLine();
            writer.flush();
        }

        // Collect the output of the command.
        String line;
        List<VolumeInfo> volumes = new ArrayList<>();
        boolean skippedHeader = false;

        while ((line = reader.readLine()) != null) {
            logger.info("Command Response: " + line);
            // Clean up the line by trimming leading/trailing spaces.
            line = line.trim();

            // Skip lines until we hit the table header.
            if (!skippedHeader) {
                // Everything up to and including the "Volume ###" header is discarded, including
                // the echoed command.
                if (line.startsWith("Volume ###")) {
                    skippedHeader = true;
                }
                continue;
            }

            // Remove any leading asterisk (which can indicate a selected volume).
            line = line.replaceFirst("^\\*", "").trim();

            // Process lines that appear to be volume entries.
            if (line.startsWith("Volume")) {
                VolumeInfo volumeInfo = parseVolumeLine(line);
                if (volumeInfo != null) {
                    volumes.add(volumeInfo);
                }
            }

            // Break the loop when a blank line follows the volume list.
            if (!volumes.isEmpty() && line.isEmpty()) {
                break;
            }
        }
        return volumes;
    }

    private VolumeInfo parseVolumeLine(String line) {
        // DiskPart prints each field in a fixed-width column under the header, e.g.
        //   Volume ###  Ltr  Label        Fs     Type        Size     Status     Info
        //   ----------  ---  -----------  -----  ----------  -------  ---------  --------
        //   Volume 1         USB DATA     NTFS   Removable     57 GB  Healthy
        // so the fields are read by column, and an empty letter or label, or a label with spaces,
        // leaves the other fields in place. The line has lost its two leading spaces; it is padded
        // to the Status column's end. The groups, each trimmed:
        // 1. the volume number
        // 2. drive letter (optional)
        // 3. volume label (optional)
        // 4. file system (e.g. FAT32, NTFS, or RAW)
        // 5. type (e.g. Removable, Partition, etc.)
        // 6. size with unit (e.g. "0 B", "300 MB")
        // 7. status (e.g. "No Media" or "Healthy")
        // 8. extra info (if any)
        final String regex = "Volume (\\d[\\d ]{2}).{2}(.{3}).{2}(.{11}).{2}(.{5}).{2}(.{10}).{2}(.{7}).{2}(.{9})(.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(String.format("%-67s", line));
        if (matcher.matches()) {
            VolumeInfo info = new VolumeInfo();
            info.setVolumeNumber(Integer.parseInt(matcher.group(1).trim()));
            // If the "drive letter" column is blank then treat it as null.
            info.setLetter(matcher.group(2).isBlank() ? null : matcher.group(2).trim());
            // The label column might be blank (i.e. no volume label).
            info.setLabel(matcher.group(3).isBlank() ? null : matcher.group(3).trim());
            info.setFileSystem(matcher.group(4).trim());
            info.setType(matcher.group(5).trim());
            info.setSize(matcher.group(6).trim());
            info.setStatus(matcher.group(7).trim());
            // Any extra info (e.g. "Boot") is optional.
            info.setInfo(matcher.group(8).isBlank() ? null : matcher.group(8).trim());
            return info;
        }
        return null;
    }

    public void closeDiskPartSession() throws IOException, InterruptedException {
        if (diskPartProcess != null) {
            // Passing "" makes runCommand return after the first output line, so exit does not
            // wait for a particular reply.
            runCommand(new ExitCommand(), "");
            writer.close();
            reader.close();
            // The streams are closed before waiting for the process to exit.
            diskPartProcess.waitFor();
            System.out.println("DiskPart session closed.");
        }
    }

    private PartitionInfo parsePartitionLines(String line) {
        // Remove any leading asterisk (some tools add it if a partition is selected) and trim spaces
        line = line.replaceFirst("^\\*", "").trim();

        // Split the line on one or more whitespace characters
        String[] tokens = line.split("\\s+");

        // Expecting at least: "Partition", number, type, size, unit and possibly two offset tokens.
        if (tokens.length < 5) {
            return null;
        }

        try {
            // A non-numeric second token makes this throw, and the line is then rejected as null.
            int partitionNumber = Integer.parseInt(tokens[1]);
            String type = tokens[2];
            // Size is given with two tokens (e.g., "300" and "MB")
            String size = tokens[3] + " " + tokens[4];
            String offset = "";
            // Check if there are additional tokens (usually offset comes as two tokens)
            if (tokens.length >= 7) {
                offset = tokens[5] + " " + tokens[6];
            }
            return new PartitionInfo(partitionNumber, type, size, offset);
        } catch (NumberFormatException e) {
            // If the partition number can't be parsed as an integer, then this line is not a valid partition line.
            return null;
        }
    }
}
