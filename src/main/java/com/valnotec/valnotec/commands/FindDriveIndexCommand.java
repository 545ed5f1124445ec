package com.valnotec.valnotec.commands;

public class FindDriveIndexCommand extends AbstractCommand {
    private final String driveLetter;

    public FindDriveIndexCommand(String driveLetter) {
        this.driveLetter = driveLetter;
    }

    @Override
    public String[] getCmd() {
        // Takes a letter such as "E:" and prints only the number of the disk that holds it.
        return new String[]{"powershell.exe", "-Command", String.format("(Get-Partition -DriveLetter %s).DiskNumber", driveLetter.replace(":", ""))};
    }
}
