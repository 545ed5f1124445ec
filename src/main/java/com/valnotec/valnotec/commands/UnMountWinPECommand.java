/*
 * Unmounts a WIM image that DISM mounted at a directory.
 */
package com.valnotec.valnotec.commands;

public class UnMountWinPECommand extends AbstractCommand {
    private final String wimMountDirectory;

    public UnMountWinPECommand(String wimMountDirectory) {
        this.wimMountDirectory = wimMountDirectory;
    }

    @Override
    public String[] getCmd() {
        // /Commit writes changes made in the mount directory back into the image file before it is
        // released.
        return new String[]{"dism", "/Unmount-Image", "/MountDir:" + wimMountDirectory, "/Commit"};
    }
}
