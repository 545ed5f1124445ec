package com.valnotec.valnotec.commands;

public class CreatePartitionCommand extends AbstractCommand {
    private final String size;
    private final String type;

    public CreatePartitionCommand(String size, String type) {
        this.size = size;
        this.type = type;
    }

    @Override
    public String[] getCmd() {
        // Diskpart line; size is in MB, and an empty size takes all the space that is left.
        return new String[]{"create partition " + type + (size == null || size.isEmpty() ? "" : " size=" + size)};
    }
}
