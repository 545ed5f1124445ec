/*
 * Builds one DiskPart format line for the given file system, adding " quick" only when asked: NTFS
 * with quick gives "format fs=NTFS quick".
 */
package com.valnotec.valnotec.commands;

public class FormatPartitionCommand extends AbstractCommand {
    private final String fileSystem;
    private final boolean quick;

    public FormatPartitionCommand(String fileSystem, boolean quick) {
        this.fileSystem = fileSystem;
        this.quick = quick;
    }

    @Override
    public String[] getCmd() {
        // Diskpart line; formats the selected partition or volume.
        return new String[]{"format fs=" + fileSystem + (quick ? " quick" : "")};
    }
}
