/*
 * Runs the macOS sw_vers tool so that it prints only the product version number.
 */
package com.valnotec.valnotec.commands;

public class InstalledOSVersionCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        return new String[]{"sw_vers", "-productVersion"};
    }
}
