/*
 * Holds one diskpart-style line that makes a partition, chosen by number, the current one.
 */
package com.valnotec.valnotec.commands;

public class SelectPartitionCommand extends AbstractCommand {
    private final int partitionNumber;

    public SelectPartitionCommand(int partitionNumber) {
        this.partitionNumber = partitionNumber;
    }

    @Override
    public String[] getCmd() {
        // With partitionNumber 3 the line is "select partition 3"; no range check is made.
        return new String[]{"select partition " + partitionNumber};
    }
}
