package com.valnotec.valnotec;

import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.AddDefenderExclusionCommand;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.oschecker.OsCheckerFactory;
import com.valnotec.valnotec.oschecker.OsCheckerStrategy;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.localization.Localization;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class ClonerApplication extends Application {
    public static Stage mainStage;
    OsCheckerStrategy osChecker = OsCheckerFactory.getOsChecker();
    CommandExecutor commandExecutor = new CommandExecutor();
    String appVersion = Version.VERSION.getVersion();
    String title = "Phonecheck USB Cloner";

    ClonerLogger logger = ClonerLogger.getInstance();

    /**
     * Runs on the JavaFX application thread. The finally block runs even when the catch returns,
     * so the window is built and shown whether or not the Defender exclusion succeeded.
     */
    @Override
    public void start(Stage stage) throws IOException {
        logger.info("Starting Cloner Application");
        logger.info("QA_VERSION: " + WindowsVersion.QA_VERSION.getVersion()) ;

        logger.info("Application Mode: " + Util.isRunningInDebugMode() );

        String folderToExclude = Util.getAppResScriptsPath().toAbsolutePath().toString();

        try {
            logger.info("Excluding folder from Windows Defender");
            commandExecutor.execute(new AddDefenderExclusionCommand(folderToExclude));
            logger.info("Excluding folder from Windows Defender Success...");
        } catch (Exception e) {
            logger.info("Excluding folder from Windows Defender Failed...");
            return;
        } finally {
            // Replaces the Version value set at field initialisation with the build number for the
            // detected OS. Any other checker keeps the default.
            if(osChecker instanceof WindowsOsChecker) {
                appVersion = WindowsVersion.VERSION.getVersion();
            } else if(osChecker instanceof MacOsChecker) {
                appVersion = Version.VERSION.getVersion();
            }

            Util.isOsOtaRequired(null);
            // The FXML is loaded with the current language bundle, so the language must be chosen
            // before this point.
            FXMLLoader fxmlLoader = new FXMLLoader(ClonerApplication.class.getResource("cloner-view.fxml"), Localization.getInstance().getLanguageBundle());
            StackPane mainContainer = fxmlLoader.load();
            Scene scene = new Scene(mainContainer);


            if (osChecker instanceof WindowsOsChecker) {
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/com/valnotec/valnotec/ic_logo.png")));
            }

            stage.setResizable(false);
            stage.setMaximized(false);
            stage.setScene(scene);
            stage.setTitle(title + " " + appVersion);
            stage.setScene(scene);
            stage.centerOnScreen();
            stage.show();

            // Published only after show(), so other code reading mainStage never sees a stage
            // without a scene.
            mainStage = stage;

            // The controller exists only after load(), so this must come after the loader runs.
            ClonerController controller = fxmlLoader.getController();
            controller.setStage(stage);
        }

    }

    public static void main(String[] args) {
        launch();
    }
}
