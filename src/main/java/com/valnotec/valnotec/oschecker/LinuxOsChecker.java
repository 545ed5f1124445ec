/*
 * Linux strategy: password validation always returns false, drive parsing returns an empty list
 * without running any command, the HBox and password hooks do nothing, and getExternalDrives
 * returns a list that nothing in this class adds to.
 */
package com.valnotec.valnotec.oschecker;

import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.interfaces.ViewHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

public class LinuxOsChecker implements OsCheckerStrategy{
    private final List<ExternalDrive> externalDrivesList = new ArrayList<>();

    @Override
    public boolean validatePassword(String inputUsername, String inputPassword) {
        return false;
    }

    @Override
    public void handleHBoxVisibility(HBox linuxHBox) {

    }

    @Override
    public void passwordCheck(ViewHandler viewHandler) {

    }

    @Override
    public List<String> parseConnectedDrives(ViewHandler driveViewHandler) {
        return List.of();
    }

    @Override
    public List<ExternalDrive> getExternalDrives() {
        return externalDrivesList;
    }
}
