package com.valnotec.valnotec.commands;

public class ExitCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        // Diskpart line; ends the session.
        return new String[]{"exit"};
    }
}
