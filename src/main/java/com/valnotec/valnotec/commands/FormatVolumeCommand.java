/*
 * Builds a PowerShell Format-Volume call that reformats the volume at the given drive letter with
 * the given file system and label.
 */
package com.valnotec.valnotec.commands;

public class FormatVolumeCommand extends AbstractCommand {
    private final String driveLetter;
    private final String fileSystem;
    private final String label;

    public FormatVolumeCommand(String driveLetter, String fileSystem, String label) {
        this.driveLetter = driveLetter;
        this.fileSystem = fileSystem;
        this.label = label;
    }

    @Override
    public String[] getCmd() {
        // Only the label is wrapped in quotes, so a label with spaces still reaches Format-Volume
        // as one value; -Force stops PowerShell from asking for confirmation.
        return new String[]{"powershell.exe", "-Command",
                String.format("Format-Volume -DriveLetter %s -FileSystem %s -NewFileSystemLabel \"%s\" -Force", driveLetter, fileSystem, label)};
    }
}
