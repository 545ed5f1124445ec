/*
 * Handles macOS setup: getting a sudo password and finding external physical disks. passwordCheck
 * first tries the password saved at Util.CREDS_FILE_PATH, then loops on the view's dialog, leaving
 * an accepted password in the static ClonerController.sudoPassword and saving it.
 * parseConnectedDrives runs diskutil, turns each unseen disk into an ExternalDrive, appends it to
 * externalDrivesList, which persists across calls, and hands it to the view on the FX thread.
 */
package com.valnotec.valnotec.oschecker;

import com.valnotec.valnotec.ClonerController;
import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.OsChecker;
import com.valnotec.valnotec.Util;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.HBox;

public class MacOsChecker implements OsCheckerStrategy{
    /**
     * Holds every disk seen across parseConnectedDrives calls and is checked so known disks are
     * not added again.
     */
    private final List<ExternalDrive> externalDrivesList = new ArrayList<>();

    @Override
    public boolean validatePassword(String user, String password) {
        // sudo -S reads the password from standard input, and whoami prints root only if that
        // password was accepted.
        List<String> command = Arrays.asList("sudo", "-S", "whoami");
        String usernameCheck = OsChecker.executeCommand(command, password);
        return usernameCheck.trim().contains("root");
    }

    @Override
    public void handleHBoxVisibility(HBox macHBox) {
        // Both flags are needed: managed lets the layout give the box space, and visible makes it
        // drawn.
        macHBox.setManaged(true);
        macHBox.setVisible(true);
    }

    @Override
    public List<String> parseConnectedDrives(ViewHandler view) {
        // Each "/dev/diskN (external, physical):" header starts a disk; its first size line, such
        // as "0: GUID_partition_scheme *62.0 GB disk4", gives the size.
        List<String> connectedDrives = new ArrayList<>();
        List<ExternalDrive> newDrives = new ArrayList<>();
        ExternalDrive current = null;
        try {
            Process process = new ProcessBuilder("diskutil", "list", "external", "physical").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("/dev/disk") && line.contains("external") && line.contains("physical")) {
                        // Takes the text between "/dev/" and the first space, so "/dev/disk4
                        // (external, physical):" gives "disk4".
                        String diskName = line.substring("/dev/".length(), line.indexOf(' '));
                        connectedDrives.add(diskName);
                        // A disk already in externalDrivesList sets current to null, so its size
                        // lines are skipped and it is not added twice.
                        current = externalDrivesList.stream().anyMatch(d -> d.getDisk().equals(diskName)) ? null : new ExternalDrive();
                        if (current != null) {
                            current.setDisk(diskName);
                            current.setDiskIdentifier("/dev/" + diskName);
                            newDrives.add(current);
                        }
                    } else if (current != null && line.matches(".*\\d+\\.\\d+\\s*(GB|TB).*")) {
                        current.setSize(this, line);
                    }
                }
            }
            process.waitFor();
            // New drives join the shared list only after the whole listing is parsed, and each is
            // then shown through the FX thread.
            for (ExternalDrive newDrive : newDrives) {
                externalDrivesList.add(newDrive);
                ThreadUtils.runOnFxThread(() -> view.handleDriveListView(newDrive));
            }
        } catch (IOException | InterruptedException e) {
            // On failure the names read so far are still returned.
            ExternalDrive.logger.error("Error listing external drives: " + e.getMessage());
        }
        return connectedDrives;
    }

    @Override
    public void passwordCheck(ViewHandler viewHandler) {
        String savedPassword = loadSavedPassword();
        if (savedPassword != null && Util.validatePassword(savedPassword)) {
            ClonerController.sudoPassword = savedPassword;
            ExternalDrive.logger.info("Cloner Initialized with saved password");
            return;
        }

        // Repeats until the dialog returns false or the password it leaves in
        // ClonerController.sudoPassword validates.
        while (true) {
            boolean pressEnter = viewHandler.handlePasswordDialogView();
            if (!pressEnter) {
                break;
            }

            if (ClonerController.sudoPassword != null && Util.validatePassword(ClonerController.sudoPassword)) {
                ExternalDrive.logger.info("Mac password validated successfully");
                Util.savePasswordToFile(ClonerController.sudoPassword);
                ExternalDrive.logger.info("Mac password saved to credentials file.");
                break;
            } else {
                ExternalDrive.logger.info("Entered Mac password is incorrect. Asking again.");
            }
        }
    }

    @Override
    public List<ExternalDrive> getExternalDrives() {
        return externalDrivesList;
    }

    /**
     * Reads only the first line of the credentials file; a missing or empty file, or any other
     * read error, yields null.
     */
    private String loadSavedPassword() {
        try (BufferedReader br = new BufferedReader(new FileReader(Util.CREDS_FILE_PATH))) {
            return br.readLine(); // 첫 번째 라인을 비밀번호로 읽어옴
        } catch (FileNotFoundException e) {
            return null; // 파일이 없는 경우 null 반환
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
