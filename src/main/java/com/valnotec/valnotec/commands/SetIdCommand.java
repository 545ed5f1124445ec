/*
 * Holds one diskpart-style line that sets the type id of the selected partition.
 */
package com.valnotec.valnotec.commands;

public class SetIdCommand extends AbstractCommand {
    private final String id;

    public SetIdCommand(String id) {
        this.id = id;
    }

    @Override
    public String[] getCmd() {
        // id is appended exactly as given.
        return new String[]{"set id=" + id};
    }
}
