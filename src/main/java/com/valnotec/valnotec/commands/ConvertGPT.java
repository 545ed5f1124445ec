package com.valnotec.valnotec.commands;

public class ConvertGPT extends AbstractCommand {
    @Override
    public String[] getCmd() {
        // Diskpart line; turns the selected, empty disk into a GPT disk.
        return new String[]{"convert gpt"};
    }
}
