package com.valnotec.valnotec.commands;

public class SelectVolumeCommand extends AbstractCommand {
    private final int volumeNumber;

    public SelectVolumeCommand(int partitionNumber) {
        this.volumeNumber = partitionNumber;
    }

    @Override
    public String[] getCmd() {
        // Diskpart line; volume numbers come from list volume output.
        return new String[]{"select volume " + volumeNumber};
    }
}
