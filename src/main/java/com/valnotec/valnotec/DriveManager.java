package com.valnotec.valnotec;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.valnotec.valnotec.constants.CurrentStatus;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.localization.Localization;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Builds one row per external drive in the drive container. It keeps the controller's
 * unselected-drive list and the start buttons in step with each row's checkbox.
 */
public class DriveManager {

    ClonerController controller;

    public DriveManager(ClonerController controller) {
        this.controller = controller;
    }


    public void removeExternalDriveVBox(
            VBox driveContainerVB,
            ExternalDrive drive
    ) {
        // Remove this drive from unselected drive list
        ClonerController.unSelectedExternalDriveList.remove(drive);

        // Rows are matched by their #diskName label, ignoring case, so every row showing this disk
        // is removed. Children that are not HBox rows are left in place.
        driveContainerVB.getChildren().removeIf(node -> node instanceof HBox && isDriveNodeMatch((HBox) node, drive));
    }

    private boolean isDriveNodeMatch(HBox node, ExternalDrive drive) {
        Label diskName = (Label) node.lookup("#diskName");
        return drive.getDisk().equalsIgnoreCase(diskName.getText());
    }

    /**
     * Assumes the container holds only HBox rows, in the same order and count as
     * controller.externalDrives: row i is checked against drive i's size.
     */
    public void updateErrorMessage(VBox driveContainerVB) {
        double requiredSpace = SharedInstance.getInstance().getOsInfo().getExternal_drive_space_required();

        for (int index = 0; index < driveContainerVB.getChildren().size(); index++) {
            HBox driveItem = (HBox) driveContainerVB.getChildren().get(index);
            double diskSizeGb = controller.externalDrives.get(index).getSize();

            // Show error message if disk size is smaller than required
            if (diskSizeGb < requiredSpace) {
                showErrorMessage(
                        driveItem,
                        this.controller.localization.getString(
                                LocalizationKeys.MAC_DIAG_SPACE_ERROR.getKey()
                        )
                );

                // There is no contains check here, so each call adds the undersized drive to the
                // list again.
                ClonerController.unSelectedExternalDriveList.add(
                        this.controller.externalDrives.get(index)
                );
            }
        }
    }

    /**
     * Managed is switched together with visibility so that a hidden box also gives up its layout
     * space.
     */
    private void setVisible(HBox box, boolean isVisible) {
        box.setVisible(isVisible);
        box.setManaged(isVisible);
    }

    public void addExternalDriveVBox(VBox driveContainerVB, Button startProcess, ExternalDrive hardDrive) {
        try {
            Pane root = loadDriveView();
            driveContainerVB.getChildren().add(root);
            initializeDriveView(root, startProcess, hardDrive);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if any drive lacks a target preboot volume while an OS clone needing preboot
     * is running. It also returns false if the drive named driveName (case-insensitive) has an
     * empty containerName. Otherwise true, including when there are no drives.
     */
    public boolean isAllDrivesUpdated(String driveName) {
        for (ExternalDrive drive : this.controller.externalDrives) {

            // Check if preboot is required and empty
            boolean isPreBootEmpty = SharedInstance.getInstance().getCurrentStatus() == CurrentStatus.CLONING_OS &&
                    SharedInstance.getInstance().getOsInfo() != null &&
                    SharedInstance.getInstance().getOsInfo().isPrebootRequired() &&
                    drive.getTargetPrebootVolume().isEmpty();

            // Check if it's empty and match with driveName
            if (isPreBootEmpty || (drive.containerName.isEmpty() && drive.getDisk().equalsIgnoreCase(driveName))) {
                return false;
            }
        }
        return true;
    }

    // Utility Methods
    Pane loadDriveView() throws IOException {
        // Loaded with the current language bundle so that resource keys in the FXML resolve to
        // localized text.
        FXMLLoader loader = new FXMLLoader(ClonerApplication.class.getResource("customize_drive_view.fxml"), Localization.getInstance().getLanguageBundle());
        return loader.load();
    }

    /**
     * Labels are set first because showErrorMessage builds its text from the checkbox label. The
     * selection list is synced once by hand, since the checkbox listener fires only on later
     * changes.
     */
    void initializeDriveView(Pane root, Button startProcess, ExternalDrive hardDrive) {
        setupDriveLabels(root, hardDrive);
        // When the fetch-ports flag is set, the port combo box is left empty and gets no handler.
        if(!SharedInstance.getInstance().isFetchPortsFlag()) {
           setupPortNumberComboBox(root, hardDrive);
        }
        setupContainerNameCheckbox(root, startProcess, hardDrive);
        displaySpaceErrorIfNeeded(root, hardDrive);
        JFXCheckBox containerName = (JFXCheckBox) root.lookup("#containerName");
        updateSelectedDriveList(containerName, hardDrive);
        toggleStartProcessButton(startProcess);
    }

    private void setupDriveLabels(Pane root, ExternalDrive hardDrive) {
        String formattedSize = hardDrive.getFormattedSizeWithUnit();

        Text diskCompleteName = (Text) root.lookup("#diskCompleteName");
        // Example: containerName "Disk", size "500 GB" and port "3" give "Disk 500 GB/Port#3".
        diskCompleteName.setText(hardDrive.containerName + " " + formattedSize + "/Port#" + hardDrive.getPortNumber());

        Label diskSize = (Label) root.lookup("#diskSize");
        diskSize.setText(String.valueOf(hardDrive.getSize()));

        JFXCheckBox containerName = (JFXCheckBox) root.lookup("#containerName");
        containerName.setText(hardDrive.containerName + hardDrive.disk + " (" + formattedSize + ")");
        containerName.setStyle("-fx-translate-y: 8px;");

        Label diskName = (Label) root.lookup("#diskName");
        diskName.setText(hardDrive.disk);

        Label warningMessage = (Label) root.lookup("#warningMessage");
        // This warning threshold is separate from the required-space error; each compares getSize
        // with its own OsInfo value.
        if (SharedInstance.getInstance().getOsInfo() != null &&
                hardDrive.getSize() < SharedInstance.getInstance().getOsInfo().getWarning_message_space()) {
            warningMessage.setVisible(true);
            warningMessage.setManaged(true);
        }
    }

    private void setupPortNumberComboBox(Pane root, ExternalDrive hardDrive) {
        JFXComboBox<String> portNumber = (JFXComboBox<String>) root.lookup("#portNumber");
        if (portNumber != null) {
            // Offers ports 1 to 51 inclusive, as strings.
            for (int i = 1; i <= 51; i++) {
                portNumber.getItems().add(String.valueOf(i));
            }
        }
        portNumber.setOnAction(event -> handlePortNumberSelection(portNumber, hardDrive));
    }

    private void handlePortNumberSelection(JFXComboBox<String> portNumber, ExternalDrive hardDrive) {
        hardDrive.setPortNumber(portNumber.getValue());
        // The bordered HBox sits two levels above the combo box, so this depends on that FXML
        // nesting.
        HBox portBorderHB = (HBox) portNumber.getParent().getParent();

        // For windows Os
        if (controller.osChecker instanceof WindowsOsChecker) {
            if (portNumber.getValue() != null && !portNumber.getValue().isEmpty() && !portNumber.getValue().isBlank()) {
                SharedInstance.getInstance().setPortNumber(
                        hardDrive.getDiskIdentifier(),
                        (
                                portNumber.getValue()
                        )
                );
            } else {
                // A cleared selection leaves the drive without a port in the shared map too.
                SharedInstance.getInstance().setPortNumber(hardDrive.getDiskIdentifier(), null);
            }
        }
        // For MacOs
        else {
            SharedInstance.getInstance().setPortNumber(
                    hardDrive.getVolume(),
                    (
                            portNumber.getValue()
                    )
            );
        }

        // The duplicate check runs after this drive's new port is stored. Picking a port another
        // drive already holds clears this selection, marks the box red and blanks the drive's
        // port, once the combo box has finished this selection: clearing it inside the change
        // makes the list's own handling of the change throw.
        if (isDuplicatePortNumber()) {
            Platform.runLater(() -> {
                clearPortSelection(portNumber, portBorderHB);
                hardDrive.setPortNumber(""); // Clear the ExternalDrive's port number
            });
        } else {
            portBorderHB.setStyle("-fx-border-color: black;");
        }

    }

    /**
     * Counts ports across all drives, selected or not, ignoring null and empty ones. Example:
     * ports "3", "3" and "" give {3=2}, so the result is true.
     */
    private boolean isDuplicatePortNumber() {
        return controller.externalDrives.stream()
                // Filter out null or empty port numbers
                .filter(drive -> drive.getPortNumber() != null && !drive.getPortNumber().isEmpty())
                // Group drives by their port number and count the occurrences of each port number
                .collect(Collectors.groupingBy(ExternalDrive::getPortNumber, Collectors.counting()))
                // Get the counts for each port number
                .values().stream()
                // Check if any port number count is greater than 1, indicating a duplicate
                .anyMatch(count -> count > 1);
    }

    private void clearPortSelection(JFXComboBox<String> portNumber, HBox portBorderHB) {
        portNumber.getSelectionModel().clearSelection();
        portBorderHB.setStyle("-fx-border-color: red;");
        portNumber.setPromptText("Port Number");
    }

    private void setupContainerNameCheckbox(Pane root, Button startProcess, ExternalDrive hardDrive) {
        JFXCheckBox containerName = (JFXCheckBox) root.lookup("#containerName");
        // Every toggle re-syncs the unselected list and both button states.
        containerName.selectedProperty().addListener((observable, oldValue, newValue) -> {
            updateSelectedDriveList(containerName, hardDrive);
            toggleStartProcessButton(startProcess);
        });
    }

    /**
     * An unchecked drive goes into both the controller list and the shared APFS volume list, and a
     * checked one leaves both.
     */
    private void updateSelectedDriveList(JFXCheckBox containerName, ExternalDrive hardDrive) {
        if (!containerName.isSelected()) {
            controller.unSelectedExternalDriveList.add(controller.getExternalDrive(hardDrive.getDisk()));
            SharedInstance.getInstance().unSelectedAPFSDriveList.add(hardDrive.getVolume());
        } else {
            controller.unSelectedExternalDriveList.remove(controller.getExternalDrive(hardDrive.getDisk()));
            SharedInstance.getInstance().unSelectedAPFSDriveList.remove(hardDrive.getVolume());
        }
        controller.refreshUpdateDriversVisibility();
    }

    private void toggleStartProcessButton(Button startProcess) {
        // Both buttons are disabled only when the unselected list is as long as the drive list, so
        // this relies on each drive appearing there at most once.
        startProcess.setDisable(controller.unSelectedExternalDriveList.size() == controller.externalDrives.size());
        controller.updateApp.setDisable(controller.unSelectedExternalDriveList.size() == controller.externalDrives.size());
    }

    private void displaySpaceErrorIfNeeded(Pane root, ExternalDrive hardDrive) {
        if (SharedInstance.getInstance().getOsInfo() != null &&
                hardDrive.getSize() < SharedInstance.getInstance().getOsInfo().getExternal_drive_space_required()) {
            showErrorMessage(root, this.controller.localization.getString(LocalizationKeys.MAC_DIAG_SPACE_ERROR.getKey()));
        }
    }

    /**
     * Hides the detail row and shows the warning row; the error text is prefixed with the checkbox
     * label.
     */
    public void showErrorMessage(Pane pane, String error) {
        HBox detailHB = (HBox) pane.lookup("#detailHB");
        HBox warningHB = (HBox) pane.lookup("#warningHB");

        Text errorTextLabel = (Text) pane.lookup("#errorText");

        CheckBox containerName = (CheckBox) pane.lookup("#containerName");

        CloudService.logger.info("2. errorMessage: " + containerName.getText() + error);

        errorTextLabel.setText(containerName.getText() + error);

        setVisible(detailHB, false);
        setVisible(warningHB, true);
    }

    /**
     * Returns true if any selected row has no port chosen, and gives such rows a red border. Rows
     * listed as unselected are skipped.
     */
    public boolean checkForEmptyPortNumbers(VBox driveContainerVB) {
        AtomicBoolean isEmpty = new AtomicBoolean(false);
        driveContainerVB.getChildren().forEach(child -> {
            ComboBox<String> portNumberComboBox = null;

            Label diskName = (Label) child.lookup("#diskName");
            if (!isUnselected(diskName.getText())) {

                if (child.lookup("#portNumber") instanceof ComboBox) {
                    portNumberComboBox = (ComboBox<String>) child.lookup("#portNumber");

                    boolean isEmptyPort = applyRedBorderIfEmpty(portNumberComboBox);
                    if (isEmptyPort) {
                        isEmpty.set(isEmptyPort);
                    }
                }

                CheckBox containerName = (CheckBox) child.lookup("#containerName");

                // The "#" check keeps repeated calls from appending the port suffix twice.
                if (!containerName.getText().contains("#") && portNumberComboBox.getValue() != null) {
                    containerName.setText(containerName.getText() + "/ " + this.controller.localization.getString(LocalizationKeys.PORT.getKey()) + " # " + portNumberComboBox.getValue());
                }

            }
        });
        return isEmpty.get();
    }

    /**
     * Matches disk names exactly, case included.
     */
    public static boolean isUnselected(String diskName) {
        boolean isAlreadyAdded = false;
        for (ExternalDrive externalDrive : ClonerController.unSelectedExternalDriveList) {
            if (externalDrive.disk.equals(diskName)) {
                isAlreadyAdded = true;
                break;
            }
        }
        return isAlreadyAdded;
    }

    private boolean applyRedBorderIfEmpty(ComboBox<String> portNumber) {
        if (portNumber.getValue() == null || portNumber.getValue().isEmpty()) {
            // The red border goes on the same bordered box that port selection styles.
            portNumber.getParent().getParent().setStyle("-fx-border-color: red;");
            return true;
        } else {
            portNumber.setStyle("");
            return false;
        }
    }


}
