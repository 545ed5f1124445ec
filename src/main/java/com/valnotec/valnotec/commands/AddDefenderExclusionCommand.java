package com.valnotec.valnotec.commands;

public class AddDefenderExclusionCommand extends AbstractCommand {
    private final String folderPath;

    public AddDefenderExclusionCommand(String folderPath) {
        this.folderPath = folderPath;
    }

    @Override
    public String[] getCmd() {
        // Windows Defender stops scanning this folder, so the bundled scripts are not quarantined.
        return new String[]{"powershell.exe", "-Command", String.format("Add-MpPreference -ExclusionPath \"%s\"", folderPath)};
    }
}
