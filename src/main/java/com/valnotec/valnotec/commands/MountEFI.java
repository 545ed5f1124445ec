/*
 * Uses mountvol /s to mount the EFI system partition as S:.
 */
package com.valnotec.valnotec.commands;

public class MountEFI extends AbstractCommand {
    @Override
    public String[] getCmd() {
        return new String[]{"cmd.exe", "/c", "mountvol S: /s"};
    }
}
