/*
 * Uses DISM to apply the first image of a fixed file in one location to the root of another.
 */
package com.valnotec.valnotec.commands;

public class WindowsRestoreCommand extends AbstractCommand{

    private final String internal;
    private final String external;

    public WindowsRestoreCommand(String internal, String external) {
        this.internal = internal;
        this.external = external;
    }
    @Override
    public String[] getCmd() {
        // With internal "D:" and external "E:" this reads "D:\WinPE.zip" and applies it to "E:\".
        return new String[]{"dism", "/Apply-Image", "/ImageFile:" + internal + "\\WinPE.zip", "/Index:1", "/ApplyDir:" + external + "\\"};
    }
}
