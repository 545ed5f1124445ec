/*
 * Loads a registry hive file from disk under a name in HKEY_LOCAL_MACHINE.
 */
package com.valnotec.valnotec.commands;

public class LoadRegistryHiveCommand extends AbstractCommand {
    private final String hiveName;
    private final String hiveFilePath;

    public LoadRegistryHiveCommand(String hiveName, String hiveFilePath) {
        this.hiveName = hiveName;
        this.hiveFilePath = hiveFilePath;
    }

    @Override
    public String[] getCmd() {
        // The hive is mounted at HKLM\hiveName; UnloadRegistryHiveCommand needs the same hiveName
        // to release it.
        return new String[]{"reg", "load", "HKLM\\" + hiveName, hiveFilePath};
    }
}
