/*
 * Mounts the first image of a WIM file into a directory with DISM.
 */
package com.valnotec.valnotec.commands;

public class MountWinPECommand extends AbstractCommand {
    private final String wimFilePath;
    private final String wimMountDirectory;

    public MountWinPECommand(String wimFilePath, String wimMountDirectory) {
        this.wimFilePath = wimFilePath;
        this.wimMountDirectory = wimMountDirectory;
    }

    @Override
    public String[] getCmd() {
        // /Index:1 always picks the first image in the file; the mount stays open until
        // UnMountWinPECommand runs on the same directory.
        return new String[]{"dism", "/Mount-Image", "/ImageFile:" + wimFilePath, "/Index:1", "/MountDir:" + wimMountDirectory};
    }
}
