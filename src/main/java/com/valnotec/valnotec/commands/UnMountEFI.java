/*
 * Uses mountvol /d to remove the S: mount point that MountEFI creates.
 */
package com.valnotec.valnotec.commands;

public class UnMountEFI extends AbstractCommand {
    @Override
    public String[] getCmd() {
        return new String[]{"cmd.exe", "/c", "mountvol S: /d"};
    }
}
