/*
 * Holds one diskpart-style line that selects a disk by number.
 */
package com.valnotec.valnotec.commands;

public class SelectDiskCommand extends AbstractCommand {
    private final int diskNumber;

    public SelectDiskCommand(int diskNumber) {
        this.diskNumber = diskNumber;
    }

    @Override
    public String[] getCmd() {
        // The number is joined straight on, so 2 gives "select disk 2".
        return new String[]{"select disk " + diskNumber};
    }
}
