/*
 * Creates a directory at the given path through the Windows shell.
 */
package com.valnotec.valnotec.commands;

public class MakeDirectoryCommand extends AbstractCommand {
    private final String directoryPath;

    public MakeDirectoryCommand(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    @Override
    public String[] getCmd() {
        // mkdir is built into cmd, so cmd.exe /c is what runs it.
        return new String[]{"cmd.exe", "/c", "mkdir", directoryPath};
    }
}
