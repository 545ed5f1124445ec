package com.valnotec.valnotec;

import com.valnotec.valnotec.utils.localization.Localization;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class UpdateMacDiagController implements Initializable {
    @FXML private StackPane updateMacDiagDialog;
    @FXML private Button copyFilesButton;
    @FXML private Button closeButton;
    @FXML private HBox closeButtonContainer;
    @FXML private VBox normalContent;
    @FXML private VBox buttonContainer;
    @FXML private VBox downloadingContent;
    @FXML private Label copyMessage;
    @FXML private ProgressBar downloadProgressBar;
    @FXML private Label downloadPercentageLabel;
    @FXML private Label progressLabel;

    private Runnable onCopyFiles;
    private Runnable onClose;
    Localization localization;

    public void setOnCopyFiles(Runnable onCopyFiles) {
        this.onCopyFiles = onCopyFiles;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Close always removes the dialog. The copy button only runs its callback and leaves the
        // dialog open for progress display.
        closeButton.setOnAction(e -> closeDialog());

        copyFilesButton.setOnAction(e -> {
            if (onCopyFiles != null) {
                onCopyFiles.run();
            }
        });
    }

    /**
     * With no localization set, the message is left unchanged. Only an os.name containing "win"
     * gets the Windows text; every other OS gets the Mac text.
     */
    public void setOsSpecificMessage() {
        try {
            if (localization != null) {
                String osName = System.getProperty("os.name").toLowerCase();
                boolean isWindows = osName.contains("win");

                if (isWindows) {
                    copyMessage.setText(localization.getString(LocalizationKeys.COPY_MESSAGE_WINDOWS.getKey()));
                } else {
                    copyMessage.setText(localization.getString(LocalizationKeys.COPY_MESSAGE_MAC.getKey()));
                }
            }
        } catch (Exception e) {
            Util.logger.info("Error setting OS-specific message: " + e.getMessage());
            // Reached only with a non-null localization, because the try body does nothing without
            // one. Falls back to the Mac text.
            copyMessage.setText(localization.getString(LocalizationKeys.COPY_MESSAGE_MAC.getKey()));
        }
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }


    /**
     * Hides the normal content, the buttons and the close control, so the dialog has no close
     * button while downloading. Nothing in this class shows them again.
     */
    public void showDownloadingState(String message) {
        progressLabel.setText(message);

        normalContent.setVisible(false);
        normalContent.setManaged(false);

        buttonContainer.setVisible(false);
        buttonContainer.setManaged(false);

        closeButtonContainer.setVisible(false);
        closeButtonContainer.setManaged(false);

        downloadingContent.setVisible(true);
        downloadingContent.setManaged(true);

        downloadProgressBar.setProgress(0);
        downloadPercentageLabel.setText("0%");
    }

    /**
     * progress follows the ProgressBar range of 0.0 to 1.0. The label shows message as given, e.g.
     * 0.42 with "42%".
     */
    public void updateProgress(double progress, String message) {
        downloadProgressBar.setProgress(progress);
        downloadPercentageLabel.setText(message);
    }

    @FXML
    private void handleCloseHover() {
        closeButton.setStyle(
                "-fx-background-color: #f0f0f0; " +
                        "-fx-text-fill: #333; " +
                        "-fx-font-size: 18px; " +
                        "-fx-cursor: hand; " +
                        "-fx-padding: 5; " +
                        "-fx-min-width: 30; " +
                        "-fx-min-height: 30; " +
                        "-fx-background-radius: 3;"
        );
    }

    @FXML
    private void handleCloseExit() {
        // Restores the resting look. Unlike the hover style, this has a transparent background and
        // no radius.
        closeButton.setStyle(
                "-fx-background-color: transparent; " +
                        "-fx-text-fill: #666; " +
                        "-fx-font-size: 18px; " +
                        "-fx-cursor: hand; " +
                        "-fx-padding: 5; " +
                        "-fx-min-width: 30; " +
                        "-fx-min-height: 30;"
        );
    }

    /**
     * onClose runs before the dialog is removed. The parent must be a StackPane.
     */
    private void closeDialog() {
        if (onClose != null) {
            onClose.run();
        }
        ((StackPane) updateMacDiagDialog.getParent()).getChildren().remove(updateMacDiagDialog);
    }
}
