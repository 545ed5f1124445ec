/*
 * Holds one diskpart-style "list volume" line, not an executable to launch.
 */
package com.valnotec.valnotec.commands;

public class ListVolumeCommand extends AbstractCommand {
    @Override
    public String[] getCmd() {
        return new String[]{"list volume"};
    }
}
