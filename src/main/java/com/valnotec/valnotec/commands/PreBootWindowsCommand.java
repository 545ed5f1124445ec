/*
 * Writes boot files for a Windows installation onto a system partition with bcdboot.
 */
package com.valnotec.valnotec.commands;

public class PreBootWindowsCommand extends AbstractCommand {
    private final String driveLetter;
    private final String efiLetter;

    public PreBootWindowsCommand(String driveLetter, String efiLetter) {
        this.driveLetter = driveLetter;
        this.efiLetter = efiLetter;
    }

    @Override
    public String[] getCmd() {
        // Only "\Windows" is appended, so driveLetter is expected to be like "C:", giving
        // "C:\Windows"; /f ALL asks for both BIOS and UEFI boot files.
        return new String[]{"bcdboot", driveLetter + "\\Windows", "/s", efiLetter, "/f", "ALL"};
    }
}
