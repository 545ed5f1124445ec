/*
 * Unloads a hive mounted under HKEY_LOCAL_MACHINE by LoadRegistryHiveCommand.
 */
package com.valnotec.valnotec.commands;

public class UnloadRegistryHiveCommand extends AbstractCommand {
    private final String hiveName;

    public UnloadRegistryHiveCommand(String hiveName) {
        this.hiveName = hiveName;
    }

    @Override
    public String[] getCmd() {
        return new String[]{"reg", "unload", "HKLM\\" + hiveName};
    }
}
