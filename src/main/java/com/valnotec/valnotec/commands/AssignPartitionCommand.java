package com.valnotec.valnotec.commands;

public class AssignPartitionCommand extends AbstractCommand {
    private final String letter;

    public AssignPartitionCommand(String letter) {
        this.letter = letter;
    }

    @Override
    public String[] getCmd() {
        // Diskpart line; with no letter, diskpart picks the next free one.
        return new String[]{letter == null || letter.isEmpty() ? "assign" : "assign letter=" + letter};
    }
}
