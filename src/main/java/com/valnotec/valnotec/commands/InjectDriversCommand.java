/*
 * Builds a DISM call that adds drivers from a folder into an offline Windows image.
 */
package com.valnotec.valnotec.commands;

public class InjectDriversCommand extends AbstractCommand {
    private final String mountPath;
    private final String driversPath;

    public InjectDriversCommand(String mountPath, String driversPath) {
        this.mountPath = mountPath;
        this.driversPath = driversPath;
    }

    @Override
    public String[] getCmd() {
        // A backslash is appended to mountPath, so "D:\mount" becomes "/Image:D:\mount\"; /Recurse
        // also takes drivers from subfolders.
        return new String[]{"dism", "/Image:" + mountPath + "\\", "/Add-Driver", "/Driver:" + driversPath, "/Recurse", "/ForceUnsigned"};
    }
}
