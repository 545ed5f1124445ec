/*
 * Drives the language dialog laid over the main window. Cancel removes the dialog from its parent
 * StackPane. Apply stores a changed language, saves settings, and reloads the main view with the
 * new resource bundle. setController must be called before Apply is pressed, since the handler
 * calls back into the main controller.
 */
package com.valnotec.valnotec;

import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.localization.Localization;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class LanguageController implements Initializable {

    @FXML
    private ComboBox langComboBox;
    @FXML
    private StackPane languageDialog;
    @FXML
    private Button changeLanguage;
    @FXML
    private Button cancelButton;
    ClonerController controller = null;

    public void setController(ClonerController controller) {

        this.controller = controller;
    }

    public ComboBox getLangComboBox() {
        return langComboBox;
    }

    public void initialize(URL location, ResourceBundle resources) {
        cancelButton.setOnAction((e) -> {
            ((StackPane)this.languageDialog.getParent()).getChildren().remove(this.languageDialog);
        });
        changeLanguage.setOnAction((e) -> {
            // Nothing reloads when the chosen value equals the current language; the dialog closes
            // either way.
            if (!this.langComboBox.getValue().toString().equals(SharedInstance.getInstance().getCurrentLanguage())) {
                SharedInstance.getInstance().setCurrentLanguage(this.langComboBox.getValue().toString());
                Util.saveJsonInFile();
                this.controller.getChangeLanguageLbl().setText(this.langComboBox.getValue().toString());

                try {
                    // Reloading the FXML with the current bundle rebuilds every label in the new
                    // language, and swapping the scene root keeps the same window.
                    FXMLLoader loader = new FXMLLoader(ClonerApplication.class.getResource("cloner-view.fxml"), Localization.getInstance().getLanguageBundle());
                    Parent root = loader.load();
                    Stage stage = (Stage)this.changeLanguage.getScene().getWindow();
                    stage.getScene().setRoot(root);
                    // On macOS the main controller's restart routine runs after the view swap.
                    if (controller.osChecker instanceof MacOsChecker){
                        this.controller.reStartButtonClicked();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            ((StackPane)this.languageDialog.getParent()).getChildren().remove(this.languageDialog);
        });
    }
}
