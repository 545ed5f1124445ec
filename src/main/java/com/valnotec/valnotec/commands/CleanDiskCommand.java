package com.valnotec.valnotec.commands;

public class CleanDiskCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        // Diskpart line; removes every partition of the selected disk.
        return new String[]{"clean"};
    }
}
