/*
 * Passes caller-supplied text to PowerShell unchanged as one -Command argument.
 */
package com.valnotec.valnotec.commands;

public class OtaWinAppCommand extends AbstractCommand {

    private final String command;

    public OtaWinAppCommand(String command) {
        this.command = command;
    }

    @Override
    public String[] getCmd() {
        return new String[]{"powershell.exe", "-Command", command};
    }

}
