/*
 * Holds one diskpart-style line rather than a program name, so it must be sent to a line
 * interpreter.
 */
package com.valnotec.valnotec.commands;

public class ListPartitionCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        return new String[]{"list partition"};
    }
}
