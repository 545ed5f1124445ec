/*
 * Contract each per-OS strategy fulfils: validating and prompting for a password, showing its
 * OS-specific HBox, listing connected drive names, and exposing the ExternalDrive list it tracks.
 */
package com.valnotec.valnotec.oschecker;

import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.interfaces.ViewHandler;

import java.util.List;

import javafx.scene.layout.HBox;

public interface OsCheckerStrategy {

    boolean validatePassword(String username, String inputPassword);
    void handleHBoxVisibility(HBox hBox);
    void passwordCheck(ViewHandler viewHandler);
    List<String> parseConnectedDrives(ViewHandler view);
    List<ExternalDrive> getExternalDrives();
}
