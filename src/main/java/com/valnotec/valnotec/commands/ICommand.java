/*
 * Contract for a runnable command: its argument vector plus a slot for its captured output.
 */
package com.valnotec.valnotec.commands;

public interface ICommand {
    String[] getCmd();
    String getOutput();
    void setOutput(String output);
}
