/*
 * Launches a PowerShell script file from the given path.
 */
package com.valnotec.valnotec.commands;

public class RestartAppCommand extends AbstractCommand {
    String path;
    public RestartAppCommand(String path) {
        this.path = path;
    }

    @Override
    public String[] getCmd() {
        // -ExecutionPolicy Bypass applies only to this PowerShell process, so the script runs
        // whatever the machine policy is.
        return new String[]{"powershell.exe", "-ExecutionPolicy", "Bypass", "-File", path};
    }
}
