/*
 * Holds one diskpart-style line that makes a volume, chosen by number, the current one.
 */
package com.valnotec.valnotec.commands;

public class SelectVolumeCommand extends AbstractCommand {
    private final int volumeNumber;

    public SelectVolumeCommand(int volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    @Override
    public String[] getCmd() {
        // With volumeNumber 1 the line is "select volume 1".
        return new String[]{"select volume " + volumeNumber};
    }
}
