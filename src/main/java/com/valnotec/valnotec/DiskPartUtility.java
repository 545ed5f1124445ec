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
        // No charset is given, so both streams use the platform default charset.
        writer = new BufferedWriter(new OutputStreamWriter(diskPartProcess.getOutputStream()));
        reader = new BufferedReader(new InputStreamReader(diskPartProcess.getInputStream()));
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

            // Break the loop when a blank line follows the partition data
            if (!partitions.isEmpty() && line.isEmpty()) {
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
        // This regex is crafted for a DiskPart output line such as:
        //   Volume 0     D                       Removable             0 B  No Media    label etc info
        //
        // The regex groups:
        // 1. "Volume\\s+" matches the word "Volume" plus whitespace
        // 2. "(\\d+)" group 1: the volume number
        // 3. "\\s+" one or more spaces
        // 4. "(\\S*)" group 2: drive letter (optional)
        // 5. "\\s+" whitespace
        // 6. "(\\S*)" group 3: volume label (optional)
        // 7. "\\s+" whitespace
        // 8. "(\\S+)" group 4: file system (e.g. FAT32, NTFS, or RAW)
        // 9. "\\s+" whitespace
        // 10. "(\\S+)" group 5: type (e.g. Removable, Partition, etc.)
        // 11. "\\s+" whitespace
        // 12. "(\\d+\\s+\\w+)" group 6: size with unit (e.g. "0 B", "300 MB")
        // 13. "\\s+" whitespace
        // 14. "(\\w+)" group 7: status (e.g. "No" in "No Media" or "Healthy")
        // 15. "\\s*" optional whitespace
        // 16. "(.*)" group 8: extra info (if any)
        final String regex = "Volume\\s+(\\d+)\\s+(\\S*)\\s+(\\S*)\\s+(\\S+)\\s+(\\S+)\\s+(\\d+\\s+\\w+)\\s+(\\w+)\\s*(.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);
        // find() rather than matches(), so the pattern may match anywhere in the line.
        if (matcher.find()) {
            VolumeInfo info = new VolumeInfo();
            info.setVolumeNumber(Integer.parseInt(matcher.group(1)));
            // If the "drive letter" group is empty then treat it as null.
            info.setLetter(matcher.group(2).isEmpty() ? null : matcher.group(2));
            // The label group might be blank (i.e. no volume label).
            info.setLabel(matcher.group(3).isEmpty() ? null : matcher.group(3));
            info.setFileSystem(matcher.group(4));
            info.setType(matcher.group(5));
            info.setSize(matcher.group(6));
            // Group 7 holds only the first status word. For "No Media", "No" lands here and
            // "Media" starts group 8.
            info.setStatus(matcher.group(7));
            // Any extra info (e.g. "label etc info") is optional.
            info.setInfo(matcher.group(8).isEmpty() ? null : matcher.group(8));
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
