/*
 * Builds a PowerShell Set-Partition call that changes the GPT type of the partition at a drive
 * letter.
 */
package com.valnotec.valnotec.commands;

public class SetPartitionCommand extends AbstractCommand {
    private final String driveLetter;
    private final String gptType;

    public SetPartitionCommand(String driveLetter, String gptType) {
        this.driveLetter = driveLetter;
        this.gptType = gptType;
    }

    @Override
    public String[] getCmd() {
        // gptType is quoted so a braced GUID passes as one value, while driveLetter is inserted
        // bare.
        return new String[]{"powershell.exe", "-Command",
                String.format("Set-Partition -DriveLetter %s -GptType \"%s\"", driveLetter, gptType)};
    }
}
