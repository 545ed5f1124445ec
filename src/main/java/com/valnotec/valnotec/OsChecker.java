package com.valnotec.valnotec;

import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.DriveListingCommand;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One constant per host OS, chosen by detectOS. externalDrivesList is an instance field, so each
 * constant keeps its own list.
 */
public enum OsChecker {
    MAC {
        //Mac specific implementation of the Enum

        @Override
        public boolean validatePassword(String username, String password) {
            // sudo -S reads the password from stdin; the output holds "root" only when whoami ran
            // as root.
            List<String> command = Arrays.asList("sudo", "-S", "whoami");
            return executeCommand(command, password).trim().contains("root");
        }

        @Override
        public void handleHBoxVisibility(HBox hbox) {
            hbox.setManaged(true);
            hbox.setVisible(true);
        }

        @Override
        public List<String> parseConnectedDrives(ViewHandler driveViewHandler) {
            return List.of();
        }

        @Override
        public void passwordCheck(ViewHandler viewHandler) {
            // The saved password is checked again on every call. A null or rejected password opens
            // the password dialog.
            String savedPassword = Util.loadSavedPassword();
            if (savedPassword != null && validatePassword("", savedPassword)) {
                // Skip navigating to the password screen if valid password exists
                ExternalDrive.logger.info("Cloner Initialized");
            } else {
                // Navigate to password screen if no valid password
                viewHandler.handlePasswordDialogView();
            }
        }
    },
    WINDOWS {
        // Reused on every call and returned directly, so a caller's reference is cleared and
        // refilled by the next call.
        private final List<String> updatedDriveList = new ArrayList<>();
        CommandExecutor commandExecutor = new CommandExecutor();
        @Override
        public boolean validatePassword(String username, String password) {
            // Windows has no sudo step, so every password is accepted.
            return true;
        }

        private String getWindowsUsernameFromOutput(String output) {
            String[] parts = output.split("\\\\"); // Split by escaped backslash
            if (parts.length > 1) {
                return parts[1].trim(); // Return part after the backslash
            }
            return "";
        }

        @Override
        public void handleHBoxVisibility(HBox hbox) {
            hbox.setManaged(false);
            hbox.setVisible(false);
        }

        // Returns the drive letters in the current listing. externalDrivesList is only added to
        // here, so it keeps unique drives across calls.
        @Override
        public List<String> parseConnectedDrives(ViewHandler driveViewHandler) {
            updatedDriveList.clear();
            try {
                String jsonOutput = commandExecutor.execute(new DriveListingCommand());
                ExternalDrive.logger.info("External Drives Listing Json:" + jsonOutput);
                System.out.println("External Drives Listing Json:" + jsonOutput);
                // Empty output leaves the returned list empty.
                if (!jsonOutput.isEmpty()) {

                    // Check if it's a single JSON object or an array of objects
                    if (jsonOutput.startsWith("{")) {
                        // It's a single drive object, so wrap it into an array
                        jsonOutput = "[" + jsonOutput + "]";
                    }

                    JSONArray drives = new JSONArray(jsonOutput);
                    for (int i = 0; i < drives.length(); i++) {
                        JSONObject driveDetails = drives.getJSONObject(i);

                        // optString and optLong give "" and 0 for missing keys. An empty letter is
                        // still returned, but handleNewDrive skips it.
                        String driveName = driveDetails.optString("DriveLetter");
                        String driveSize = String.valueOf(driveDetails.optLong("SizeBytes"));

                        updatedDriveList.add(driveName);
                        handleNewDrive(driveName, driveSize, updatedDriveList, driveViewHandler);
                    }

                    System.out.println("Ext Drives: " + drives.length());
                }
            } catch (Exception e) {
                System.err.println("Error retrieving external drives: " + e.getMessage());
                // A partial list would read as drives removed, so the failure reaches the scan.
                throw new RuntimeException("Failed to parse connected drives", e);
            }
            return updatedDriveList;
        }

        // driveSize and connectedDrives are unused here. A drive is added and shown only once per
        // disk name, and the view update goes through the FX thread.
        protected void handleNewDrive(String driveName, String driveSize, List<String> connectedDrives, ViewHandler driveViewHandler) {
            if( !driveName.isEmpty() && !isAlreadyAddedInList(driveName)){
                ExternalDrive externalDrive = new ExternalDrive();
                externalDrive.setDisk(driveName);
                externalDrivesList.add(externalDrive);
                ThreadUtils.runOnFxThread(() -> {
                    driveViewHandler.handleDriveListView(externalDrive);
                });
            }
        }

        @Override
        public void passwordCheck(ViewHandler viewHandler) {}

        // Linear scan with an exact, case-sensitive match on disk name.
        public boolean isAlreadyAddedInList(String diskName){
            boolean isAlreadyAdded = false;
            for (ExternalDrive externalDrive : externalDrivesList) {
                if(externalDrive.getDisk().equals(diskName)){
                    isAlreadyAdded = true;
                    break;
                }
            }
            return isAlreadyAdded;
        }

    },    
     LINUX {
         // Linux specific implementation of the enum

        @Override
        public boolean validatePassword(String username, String password) {
            List<String> command = Arrays.asList("sudo", "-S", "whoami");
            return executeCommand(command, password).contains("root");
        }

         @Override
         public void handleHBoxVisibility(HBox hbox) {
             hbox.setManaged(true);
             hbox.setVisible(true);
         }

         @Override
         public List<String> parseConnectedDrives(ViewHandler driveViewHandler) {
             return List.of();
         }

         @Override
        public void passwordCheck(ViewHandler viewHandler) {}
    };

    /**
     * Validates the password for the current OS.
     *
     * @param username the username
     * @param password the password
     * @return true if the password is valid, false otherwise
     */
    public abstract boolean validatePassword(String username, String password);
    public abstract void handleHBoxVisibility(HBox hbox);
    public abstract void passwordCheck(ViewHandler viewHandler);
    /**
     * getExternalDrives returns this same mutable list, so callers share it with the enum
     * constant.
     */
    protected final List<ExternalDrive> externalDrivesList = new ArrayList<>();
    public abstract List<String> parseConnectedDrives(ViewHandler driveViewHandler);
    public List<ExternalDrive> getExternalDrives() {
        return externalDrivesList;
    }

    /**
     * Executes a command with the provided password and returns the output.
     *
     * @param command the command to execute
     * @param password the password for sudo commands
     * @return the output of the command
     */
    public static String executeCommand(List<String> command, String password) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();

            // Closing stdin after the password gives a re-prompting sudo end of input, so a
            // rejected password ends the command instead of leaving it waiting.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write((password + "\n").getBytes());
                stdin.flush();
            }

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            process.waitFor();
            return output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "";
    }

    /**
     * Detects the current OS and returns the corresponding enum value.
     *
     * @return the OsChecker enum value for the current OS
     */
    public static OsChecker detectOS() {
        // "win" is tested first, then "mac". Any other name, including other Unix systems, maps to
        // LINUX.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) return WINDOWS;
        if (osName.contains("mac")) return MAC;
        return LINUX;
    }
}
