package com.valnotec.valnotec.oschecker;

import com.valnotec.valnotec.ClonerController;
import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.Util;
import com.valnotec.valnotec.interfaces.ViewHandler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.HBox;

public class MacOsChecker implements OsCheckerStrategy{
    private final List<ExternalDrive> externalDrivesList = new ArrayList<>();

    @Override
    public boolean validatePassword(String user, String password) {
        List<String> command = Arrays.asList("sudo", "-S", "whoami");
        String usernameCheck = OsUtils.executeCommand(command, password);
        return usernameCheck.trim().contains("root");
    }

    @Override
    public void handleHBoxVisibility(HBox macHBox) {
        macHBox.setManaged(true);
        macHBox.setVisible(true);
    }

    @Override
    public List<String> parseConnectedDrives(ViewHandler view) {
        return List.of();
    }

    @Override
    public void passwordCheck(ViewHandler viewHandler) {
        String savedPassword = loadSavedPassword();
        if (savedPassword != null && Util.validatePassword(savedPassword)) {
            ClonerController.sudoPassword = savedPassword;
            ExternalDrive.logger.info("Cloner Initialized with saved password");
            return;
        }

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
