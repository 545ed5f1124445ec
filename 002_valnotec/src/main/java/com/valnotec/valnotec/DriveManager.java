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
 * Builds one row per external drive inside the drive container and keeps
 * ClonerController.unSelectedExternalDriveList in step with each row's checkbox. The start and
 * update buttons depend on that list.
 */
public class DriveManager {
    ClonerController controller;
    public DriveManager(ClonerController controller) {
        this.controller = controller;
    }

    public void removeExternalDriveVBox(VBox driveContainerVB, ExternalDrive drive) {
        // The drive leaves the unselected list as well as the view, so a drive that was unplugged
        // while unchecked does not keep counting against the button state.
        ClonerController.unSelectedExternalDriveList.remove(drive);

        // Find and remove the corresponding HBox using the drive's disk property
        driveContainerVB.getChildren().removeIf(node ->
                node instanceof HBox && isDriveNodeMatch((HBox) node, drive)
        );
    }

    /**
     * Rows are matched on the #diskName label text, ignoring case. Every HBox in the container is
     * expected to carry that label.
     */
    private boolean isDriveNodeMatch(HBox node, ExternalDrive drive) {
        Label diskName = (Label) node.lookup("#diskName");
        return drive.getDisk().equalsIgnoreCase(diskName.getText());
    }

    public void updateErrorMessage(VBox driveContainerVB) {
        double requiredSpace = SharedInstance.getInstance().getOsInfo().getExternal_drive_space_required();

        // Rows are paired with ClonerController.externalDrives by position, so the container's
        // children must be HBox rows in the same order as that list.
        for (int index = 0; index < driveContainerVB.getChildren().size(); index++) {

            HBox driveItem = (HBox) driveContainerVB.getChildren().get(index);
            double diskSizeGb = ClonerController.externalDrives.get(index).getSize();

            if (diskSizeGb < requiredSpace) {
                showErrorMessage(driveItem, controller.localization.getString(LocalizationKeys.MAC_DIAG_SPACE_ERROR.getKey()));
                ClonerController.unSelectedExternalDriveList.add(ClonerController.externalDrives.get(index));
            }
        }
    }

    /**
     * Managed follows visible so that a hidden box also gives up its layout space.
     */
    private void setVisible(HBox box, boolean isVisible) {
        box.setVisible(isVisible);
        box.setManaged(isVisible);
    }

    /**
     * The row is attached to the container before it is initialised. If the FXML fails to load,
     * the exception is only printed and no row is added.
     */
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
     * Returns false if any drive still lacks a target preboot volume, whatever driveName is, but
     * only while cloning an OS that needs preboot. It also returns false if the drive named
     * driveName has an empty container name. With no drives it returns true.
     */
    public boolean isAllDrivesUpdated(String driveName) {
        for (ExternalDrive drive : ClonerController.externalDrives) {

            boolean isPreBootEmpty = SharedInstance.getInstance().getCurrentStatus() == CurrentStatus.CLONING_OS
                    && SharedInstance.getInstance().getOsInfo() != null
                    && SharedInstance.getInstance().getOsInfo().isPrebootRequired()
                    && drive.getTargetPrebootVolume().isEmpty();

            // Not updated if the pre-boot volume is still missing, or if this drive has no container name yet
            if (isPreBootEmpty ||
                    (drive.containerName.isEmpty() && drive.getDisk().equalsIgnoreCase(driveName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The language bundle is passed so that %key references in the FXML resolve to the current
     * language.
     */
    Pane loadDriveView() throws IOException {
        FXMLLoader loader = new FXMLLoader(
                ClonerApplication.class.getResource("customize_drive_view.fxml"),
                Localization.getInstance().getLanguageBundle()  // Passing language bundle
        );
        return loader.load();
    }

    /**
     * The port selector is wired only when ports are not fetched automatically. The checkbox
     * listener fires only on changes, so the initial checkbox state is applied once by hand before
     * the buttons are evaluated.
     */
    void initializeDriveView(Pane root, Button startProcess, ExternalDrive hardDrive) {
        setupDriveLabels(root, hardDrive);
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
        diskCompleteName.setText(hardDrive.containerName + " " + formattedSize + "/Port#"+hardDrive.getPortNumber());

        Label diskSize = (Label) root.lookup("#diskSize");
        diskSize.setText(String.valueOf(hardDrive.getSize()));

        JFXCheckBox containerName = (JFXCheckBox) root.lookup("#containerName");
        containerName.setText(hardDrive.containerName + hardDrive.disk + " (" + formattedSize + ")");
        containerName.setStyle("-fx-translate-y: 8px;");

        Label diskName = (Label) root.lookup("#diskName");
        diskName.setText(hardDrive.disk);

        Label warningMessage = (Label) root.lookup("#warningMessage");

        // The warning is only ever switched on here. A drive below the warning threshold shows it
        // for the row's lifetime, and nothing is shown when OS info is absent.
        if ((SharedInstance.getInstance().getOsInfo() != null && hardDrive.getSize() < SharedInstance.getInstance().getOsInfo().getWarning_message_space())) {
            warningMessage.setVisible(true);
            warningMessage.setManaged(true);
        }
    }

    private void setupPortNumberComboBox(Pane root, ExternalDrive hardDrive) {
        JFXComboBox<String> portNumber = (JFXComboBox<String>) root.lookup("#portNumber");
        if (portNumber != null) {
            // Offers the ports "1" to "51" as strings. A drive's port is compared as that string.
            for (int i = 1; i <= 51; i++) { // Support up to 51 ports
                portNumber.getItems().add(String.valueOf(i));
            }
        }

        portNumber.setOnAction(event -> handlePortNumberSelection(portNumber, hardDrive));
    }

    /**
     * The chosen port is stored under the disk identifier on Windows, and only when it is
     * non-blank. On other systems it is stored under the volume, whatever its value. A duplicate
     * clears only this row's selection, and the earlier owner of the port keeps it.
     */
    private void handlePortNumberSelection(JFXComboBox<String> portNumber, ExternalDrive hardDrive) {
        hardDrive.setPortNumber(portNumber.getValue());
        // The border belongs to the combo box's grandparent, not to the combo box itself.
        HBox portBorderVB = (HBox) portNumber.getParent().getParent();

        if(this.controller.osChecker instanceof WindowsOsChecker) {
            if (portNumber.getValue() != null && !portNumber.getValue().isEmpty() && !portNumber.getValue().isBlank()) {
                SharedInstance.getInstance().setPortNumber(hardDrive.getDiskIdentifier(), portNumber.getValue());
            }
        } else {
            SharedInstance.getInstance().setPortNumber(hardDrive.getVolume(), portNumber.getValue());
        }


        if (isDuplicatePortNumber()) {
            clearPortSelection(portNumber, portBorderVB);
            hardDrive.setPortNumber("");
        } else {
            portBorderVB.setStyle("-fx-border-color: black;");
        }
    }

    /**
     * Counts ports across all drives and ignores null or empty ones. For example, ports "3", "3",
     * "" give a duplicate, while "3", "4", "" do not.
     */
    private boolean isDuplicatePortNumber() {
        return ClonerController.externalDrives.stream()
                .filter(drive -> drive.getPortNumber() != null && !drive.getPortNumber().isEmpty())
                .collect(Collectors.groupingBy(ExternalDrive::getPortNumber, Collectors.counting()))
                .values().stream()
                .anyMatch(count -> count > 1);
    }


    private void clearPortSelection(JFXComboBox<String> portNumber, HBox portBorderVB) {
        portNumber.getSelectionModel().clearSelection();
        portBorderVB.setStyle("-fx-border-color: red;");
        portNumber.setPromptText("Port Number");
    }

    private void setupContainerNameCheckbox(Pane root, Button startProcess, ExternalDrive hardDrive) {
        JFXCheckBox containerName = (JFXCheckBox) root.lookup("#containerName");

        // Each change of the checkbox re-syncs the unselected list and then the buttons, in that
        // order, because the buttons read the list.
        containerName.selectedProperty().addListener((obs, oldVal, newVal) -> {
            updateSelectedDriveList(containerName, hardDrive);
            toggleStartProcessButton(startProcess);
        });
    }

    /**
     * Unchecking adds the drive to the unselected list and its volume to the APFS volume list.
     * Checking removes the drive only from the unselected list, not the volume from the APFS list.
     */
    private void updateSelectedDriveList(JFXCheckBox containerName, ExternalDrive hardDrive) {
        if (!containerName.isSelected()) {
            ClonerController.unSelectedExternalDriveList.add(ClonerController.getExternalDrive(hardDrive.getDisk()));
            SharedInstance.getInstance().unSelectedAPFSDriveList.add(hardDrive.getVolume());
        } else {
            ClonerController.unSelectedExternalDriveList.remove(ClonerController.getExternalDrive(hardDrive.getDisk()));
        }

        controller.refreshUpdateDriversVisibility();
    }

    /**
     * Both buttons are disabled only when every drive is unselected. The check compares list
     * sizes, not the drives themselves.
     */
    private void toggleStartProcessButton(Button startProcess) {
        startProcess.setDisable(ClonerController.unSelectedExternalDriveList.size() == ClonerController.externalDrives.size());
        controller.updateApp.setDisable(ClonerController.unSelectedExternalDriveList.size() == ClonerController.externalDrives.size());
    }

    /**
     * Threshold is external_drive_space_required. When OS info is absent, no error is shown.
     */
    private void displaySpaceErrorIfNeeded(Pane root, ExternalDrive hardDrive) {
        if ((SharedInstance.getInstance().getOsInfo() != null && hardDrive.getSize() < SharedInstance.getInstance().getOsInfo().getExternal_drive_space_required())) {
            showErrorMessage(root, controller.localization.getString(LocalizationKeys.MAC_DIAG_SPACE_ERROR.getKey()));
        }
    }

    /**
     * The error text is prefixed with the checkbox label, the detail row is hidden and the warning
     * row is shown in its place.
     */
    public void showErrorMessage(Pane pane, String error) {
        HBox detailHB = (HBox) pane.lookup("#detailHB");
        HBox warningHB = (HBox) pane.lookup("#warningHB");

        Text errorTextLabel = (Text) pane.lookup("#errorText");

        CheckBox containerName = (CheckBox) pane.lookup("#containerName");
        CloudService.logger.info("2. errorMessage: "+containerName.getText() + error);
        errorTextLabel.setText(containerName.getText() + error);

        setVisible(detailHB, false);
        setVisible(warningHB, true);
    }
    /**
     * Unselected rows are skipped. Any selected row with no port gets a red border and makes the
     * result true. A holder object is used because the lambda cannot reassign a local flag.
     */
    public boolean checkForEmptyPortNumbers(VBox driveContainerVB) {
        AtomicBoolean isEmpty = new AtomicBoolean(false);

        driveContainerVB.getChildren().forEach(child -> {
            ComboBox<String> portNumber = null;
            Label diskName = (Label) child.lookup("#diskName");
            boolean isUnselected = isUnselected(diskName.getText());
            if(!isUnselected) {
                if (child.lookup("#portNumber") instanceof ComboBox) {
                    portNumber = (ComboBox<String>) child.lookup("#portNumber");
                    var isEmptyPort = applyRedBorderIfEmpty(portNumber);
                    if (isEmptyPort) {
                        isEmpty.set(isEmptyPort);
                    }
                }
                CheckBox containerName = (CheckBox) child.lookup("#containerName");
                // The "#" test stops the port suffix from being appended again when this check
                // runs more than once.
                if (!containerName.getText().contains("#") && portNumber.getValue() != null) {
                    containerName.setText(containerName.getText() + "/ " + this.controller.localization.getString(LocalizationKeys.PORT.getKey()) + " # " + portNumber.getValue());
                }
            }
        });

        return isEmpty.get();
    }

    /**
     * The disk names are compared exactly, including case, unlike the row matching in
     * isDriveNodeMatch.
     */
    public static boolean isUnselected(String diskName) {
        boolean isAlreadyAdded = false;
        for(ExternalDrive externalDrive : ClonerController.unSelectedExternalDriveList){
            if(externalDrive.disk.equals(diskName)) {
                isAlreadyAdded = true;
                break;
            }
        }
        return isAlreadyAdded;
    }

    private boolean applyRedBorderIfEmpty(ComboBox<String> portNumber) {
        if (portNumber.getValue() == null || portNumber.getValue().isEmpty()) {
            portNumber.getParent().getParent().setStyle("-fx-border-color: red;");
            return true;
        } else {
            portNumber.setStyle("");
        }
        return false;
    }


}
