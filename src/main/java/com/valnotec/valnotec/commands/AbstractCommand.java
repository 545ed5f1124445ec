package com.valnotec.valnotec.commands;

/**
 * Holds the output that the executor stores after running the command.
 */
public abstract class AbstractCommand implements ICommand {
    private String output;

    @Override
    public String getOutput() {
        return output;
    }

    @Override
    public void setOutput(String output) {
        this.output = output;
    }
}
