/*
 * Starts the real application window on the JavaFX thread and checks two paths through it. The
 * first is the language dialog: its choice is written to info.json under the test home folder and
 * read back by a fresh start. The second is the drive list: handleDriveListView adds rows, the
 * rows are checked against each other's ports and against the chosen OS's space need, and a scan
 * that finds nothing removes them. Every read or change of a window node goes through onFx, so the
 * test thread sees each result only after the FX thread has run that step.
 */
package com.valnotec.valnotec;

import static com.valnotec.valnotec.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXComboBox;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.SharedInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window as the program starts it on this Linux host (no drives, no password step).
 */
class MainWindowTest {
    /**
     * Created once when the class loads; the language test expects the saved settings to land
     * under it, at Downloads/usb_cloner/info.json.
     */
    static final Path HOME = FxTestSupport.newHome();

    @BeforeAll
    static void startFx() {
        FxTestSupport.startToolkit();
    }

    /**
     * The Stage is built and started inside onFx because JavaFX lets a Stage be created only on
     * its application thread; the caller gets the started stage back.
     */
    private static Stage startApplication() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            new ClonerApplication().start(stage);
            return stage;
        });
    }

    /**
     * Reads the label of the button with id startProcess, which the language test uses as its sign
     * of the current language ("Start" in English, "Iniciar" in Spanish).
     */
    private static String startButtonText(Stage stage) throws Exception {
        return onFx(() -> ((Button) stage.getScene().getRoot().lookup("#startProcess")).getText());
    }

    @Test
    void languageDialogSwitchesToSpanishAndTheChoiceSurvivesARestart() throws Exception {
        Stage stage = startApplication();
        assertEquals("Start", startButtonText(stage));

        onFx(() -> {
            Pane root = (Pane) stage.getScene().getRoot();
            // Calls the label's click handler directly with a null event instead of sending a real
            // click, so the handler must open the dialog without reading its event.
            root.lookup("#changeLanguageLbl").getOnMouseClicked().handle(null);
            StackPane dialog = (StackPane) root.lookup("#languageDialog");
            ((ComboBox<String>) dialog.lookup("#langComboBox")).setValue("Spanish");
            ((Button) dialog.lookup("#changeLanguage")).fire();
            return null;
        });
        assertEquals("Iniciar", startButtonText(stage));
        assertTrue(Files.readString(HOME.resolve("Downloads/usb_cloner/info.json")).contains("Spanish"));

        // A new start reads the saved choice back.
        SharedInstance.getInstance().setCurrentLanguage("English");
        Stage restarted = startApplication();
        assertEquals("Iniciar", startButtonText(restarted));
        onFx(() -> {
            stage.close();
            restarted.close();
            return null;
        });
    }

    /**
     * Builds a drive from a letter and a byte count in the Windows form; by the 1024³ division
     * that RulesTest shows for this checker, 137438953472 bytes is 128 GB and 17179869184 is 16
     * GB.
     */
    private static ExternalDrive drive(String letter, String bytes) {
        ExternalDrive drive = new ExternalDrive();
        drive.setDisk(letter);
        drive.setSize(new WindowsOsChecker(), bytes);
        return drive;
    }

    @Test
    void driveRowsRejectDuplicatePortsMarkSmallDrivesAndLeaveWhenUnplugged() throws Exception {
        ClonerController controller = FxTestSupport.showMainWindow();
        ExternalDrive big = drive("E:", "137438953472");
        ExternalDrive small = drive("F:", "17179869184");
        onFx(() -> {
            controller.handleDriveListView(big);
            controller.handleDriveListView(small);
            return null;
        });
        // Rows follow the order of the handleDriveListView calls: the 128 GB drive first, the 16
        // GB drive second.
        Pane bigRow = onFx(() -> (Pane) controller.driveContainerVB.getChildren().get(0));
        Pane smallRow = onFx(() -> (Pane) controller.driveContainerVB.getChildren().get(1));

        // The same port on a second drive, picked from its open list with the arrow key, is
        // cleared and its box turns red.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        onFx(() -> {
            // Exceptions thrown by event handlers on the FX thread reach this handler, so a
            // failure inside the port listener is collected and fails the test later instead of
            // only being printed.
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
            ((JFXComboBox<String>) bigRow.lookup("#portNumber")).setValue("1");
            JFXComboBox<String> smallPort = (JFXComboBox<String>) smallRow.lookup("#portNumber");
            smallPort.show();
            Node list = ((ComboBoxListViewSkin<?>) smallPort.getSkin()).getPopupContent();
            // DOWN on the open popup list moves its selection to the first entry; the assertions
            // below count on that entry being 1, the port the first row already holds.
            list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false));
            return null;
        });
        assertEquals("1", big.getPortNumber());
        // Read through onFx because the clearing happens on the FX thread in response to the key
        // event.
        assertEquals("", onFx(small::getPortNumber));
        // The red style is looked for two levels above the combo box, on the container that frames
        // it, not on the box itself.
        assertTrue(onFx(() -> smallRow.lookup("#portNumber").getParent().getParent().getStyle().contains("red")));
        assertTrue(uncaught.isEmpty(), uncaught.toString());

        // A drive below the chosen OS's required space is marked and left out of the run.
        MacOSInfo.OSInfo osInfo = new MacOSInfo.OSInfo();
        // With 64 required, the 16 GB drive falls short and the 128 GB drive does not, so only the
        // small one should be warned and left out.
        osInfo.setExternal_drive_space_required(64);
        SharedInstance.getInstance().setOsInfo(osInfo);
        onFx(() -> {
            // Called directly so the rows are checked again against the OS info just set.
            controller.driveManager.updateErrorMessage(controller.driveContainerVB);
            return null;
        });
        assertTrue(onFx(() -> smallRow.lookup("#warningHB").isVisible()));
        assertTrue(ClonerController.unSelectedExternalDriveList.contains(small));
        assertTrue(!ClonerController.unSelectedExternalDriveList.contains(big));

        // This host lists no drives, so a scan removes both rows.
        controller.scanDrives();
        FxTestSupport.waitUntil(() -> controller.driveContainerVB.getChildren().isEmpty(), 10);
        assertTrue(ClonerController.externalDrives.isEmpty());
        FxTestSupport.close(controller);
    }
}
