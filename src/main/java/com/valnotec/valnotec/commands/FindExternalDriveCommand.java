package com.valnotec.valnotec.commands;

public class FindExternalDriveCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        // Columns are two spaces apart, as WinPEUSBMaker.parseDiskInfo splits them.
        return new String[]{"powershell.exe", "-Command", "'Index  MediaType'; Get-CimInstance Win32_DiskDrive | ForEach-Object { \"$($_.Index)  $($_.MediaType)\" }"};
    }
}
