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
     * Updates the progress indicator value on the JavaFX thread.
     *
     * @param progress Progress value between 0.0 and 1.0.
     */
    public void setProgress(double progress) {
        // runOnFxThread lets background download threads call this directly.
        ThreadUtils.runOnFxThread(() -> progressIndicator.setProgress(progress));
    }

    public void setOnCancelDownload(Runnable onCancelDownload) {
        this.onCancelDownload = onCancelDownload;
    }

    /**
     * Sets the status text for the download process along with the version number.
     *
     * @param version The version number of the update being downloaded.
     */
    public void setStatusText(String version) {
        // The version is prefixed with "v" on a new line. For example, "1.2" shows as "v1.2" under
        // the localized text.
        ThreadUtils.runOnFxThread(() ->
                versionLabel.setText(Localization.getInstance().getString(LocalizationKeys.DOWNLOADING_UPDATE.getKey()) + "\nv" + version)
        );
    }

    public void setOTAError(String error, boolean isError) {
        ThreadUtils.runOnFxThread(() -> {
            // Managed is toggled along with visible so a hidden label takes no layout space.
            errorOTALabel.setManaged(isError);
            errorOTALabel.setVisible(isError);

            errorOTALabel.setText(error);
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The cancel callback runs first. The dialog is hidden even when no callback is set.
        this.cancelDownload.setOnMouseClicked(event -> {
            if (this.onCancelDownload != null) {
                this.onCancelDownload.run();
            }

            hideDialog();
        });
    }

    /**
     * Hides this dialog by removing it from its parent's children on the JavaFX thread.
     */
    public void hideDialog() {
        // The parent must be a StackPane. After removal getParent() returns null, so a second call
        // would throw.
        ThreadUtils.runOnFxThread(() -> ((StackPane) downloadDialog.getParent()).getChildren().remove(downloadDialog));
    }
}
