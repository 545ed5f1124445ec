package com.valnotec.valnotec.commandexecutor;

import com.valnotec.valnotec.commands.ICommand;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command's argument array, with stderr merged into stdout, and returns all it printed.
 */
public class CommandExecutor {

    public String execute(ICommand command) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(command.getCmd());
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        process.getOutputStream().close();
        String output;
        try (InputStream inputStream = process.getInputStream()) {
            output = new String(inputStream.readAllBytes());
        }
        process.waitFor();
        command.setOutput(output);
        return output;
    }
}
