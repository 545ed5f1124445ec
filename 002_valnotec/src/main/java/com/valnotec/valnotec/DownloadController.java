package com.valnotec.valnotec;

import com.valnotec.valnotec.utils.ThreadUtils;
import com.valnotec.valnotec.utils.localization.Localization;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

public class DownloadController implements Initializable {
    @FXML
    private StackPane downloadDialog;

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    private Label versionLabel;

    @FXML
    private Label errorOTALabel;

    @FXML
    private Label cancelDownload;

    private Runnable onCancelDownload;

    /**
     * May be called from a background download thread. The update is moved onto the FX thread.
     */
    public void setProgress(double value) {
        ThreadUtils.runOnFxThread(() -> progressIndicator.setProgress(value));
    }

    public void setOnCancelDownload(Runnable onCancelDownload) {
        this.onCancelDownload = onCancelDownload;
    }

    public void setStatusText(String version) {
        ThreadUtils.runOnFxThread(() -> versionLabel.setText(Localization.getInstance().getString(LocalizationKeys.DOWNLOADING_UPDATE.getKey()) + "\nv" + version));
    }

    /**
     * Setting managed as well as visible makes a hidden label take up no layout space.
     */
    public void setOTAError(String error, boolean showError) {

        ThreadUtils.runOnFxThread(() -> {
            errorOTALabel.setManaged(showError);
            errorOTALabel.setVisible(showError);
            errorOTALabel.setText(error);
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The cancel callback runs before the dialog is removed, and the dialog closes even when
        // no callback is set.
        cancelDownload.setOnMouseClicked(e -> {
            if (onCancelDownload != null) {
                onCancelDownload.run();
            }
            hideDialog();
        });
    }

    /**
     * Relies on the dialog's parent being a StackPane. Removing it from the parent detaches the
     * dialog from the scene.
     */
    public void hideDialog() {
        ThreadUtils.runOnFxThread(() -> ((StackPane) downloadDialog.getParent()).getChildren().remove(downloadDialog));
    }
}
