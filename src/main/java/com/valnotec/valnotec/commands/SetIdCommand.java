package com.valnotec.valnotec.commands;

public class SetIdCommand extends AbstractCommand {
    private final String id;

    public SetIdCommand(String id) {
        this.id = id;
    }

    @Override
    public String[] getCmd() {
        // Diskpart line; sets the type GUID of the selected partition.
        return new String[]{"set id=c12a7328-f81f-11d2-ba4b-00a0c93ec93b"};
    }
}
