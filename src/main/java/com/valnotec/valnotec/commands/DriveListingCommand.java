package com.valnotec.valnotec.commands;

public class DriveListingCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        // One JSON object per USB disk; DriveLetter is empty while the disk has no lettered partition yet.
        return new String[]{"powershell.exe", "-Command", "Get-Disk | Where-Object BusType -eq 'USB' | ForEach-Object { $l = (Get-Partition -DiskNumber $_.Number | Where-Object DriveLetter | Select-Object -First 1).DriveLetter; [PSCustomObject]@{ DriveLetter = $(if ($l) { \"$($l):\" } else { '' }); SizeBytes = $_.Size; DiskNumber = $_.Number } } | ConvertTo-Json -Compress"};
    }
}
