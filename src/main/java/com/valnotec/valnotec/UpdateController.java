package com.valnotec.valnotec;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

public class UpdateController implements Initializable {
    @FXML private StackPane updateDialog;
    @FXML private Button downloadButton;
    @FXML private Button cancelButton;

    private Runnable onDownload;
    private Runnable onCancel;

    public void setOnDownload(Runnable onDownload) {
        this.onDownload = onDownload;
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    /**
     * Each button runs its callback if set, then removes the dialog. The parent must be a
     * StackPane or the cast throws.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        cancelButton.setOnAction(e -> {
            if (onCancel != null) {
                onCancel.run();
            }
            ((StackPane) updateDialog.getParent()).getChildren().remove(updateDialog);
        });

        downloadButton.setOnAction(e -> {
            if (onDownload != null) {
                onDownload.run();
            }
            ((StackPane) updateDialog.getParent()).getChildren().remove(updateDialog);
        });
    }
}
