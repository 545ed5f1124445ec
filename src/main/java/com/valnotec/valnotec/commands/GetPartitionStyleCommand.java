/*
 * Asks PowerShell for the partition style of one disk chosen by number.
 */
package com.valnotec.valnotec.commands;

public class GetPartitionStyleCommand extends AbstractCommand {
    private final int diskNumber;

    public GetPartitionStyleCommand(int diskNumber) {
        this.diskNumber = diskNumber;
    }

    @Override
    public String[] getCmd() {
        // ExpandProperty makes the output the bare style value rather than a formatted table.
        return new String[]{"powershell.exe", "-Command", String.format("Get-Disk -Number %d | Select-Object -ExpandProperty PartitionStyle", diskNumber)};
    }
}
