package com.valnotec.valnotec.commands;

public class ExternalDriveVolumeCommand extends AbstractCommand {
    private final String diskIndex;
    private final String partitionNumber;

    public ExternalDriveVolumeCommand(String diskIndex, String partitionNumber) {
        this.diskIndex = diskIndex;
        this.partitionNumber = partitionNumber;
    }

    @Override
    public String[] getCmd() {
        // Prints lines such as "Volume: F, FileSystem: FAT32", as WinPEUSBMaker.parseFileSystem reads them.
        return new String[]{"powershell.exe", "-Command", String.format("Get-Partition -DiskNumber %s -PartitionNumber %s | Get-Volume | ForEach-Object { \"Volume: $($_.DriveLetter), FileSystem: $($_.FileSystem)\" }", diskIndex, partitionNumber)};
    }
}
