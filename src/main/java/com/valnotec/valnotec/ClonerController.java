/*
 * Runs the main window: it wires the controls, loads the OS list from the cloud and, on a daemon
 * scheduler, runs the OS checker's password check and then polls the connected drives. New drives
 * arrive through handleDriveListView, and scanDrives removes drives that have gone. The static
 * externalDrives and unSelectedExternalDriveList lists are shared with CloningManager, which reads
 * the selection from them. CloningManager reports progress and results through the callback
 * methods, which marshal every UI change onto the FX thread. Each progress callback records
 * activity, and the watchdog checks that activity to report a stuck run.
 */
package com.valnotec.valnotec;

import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.InstalledOSVersionCommand;
import com.valnotec.valnotec.constants.Chip;
import com.valnotec.valnotec.constants.CurrentStatus;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.interfaces.WinCloning;
import com.valnotec.valnotec.model.DownloadStatusModel;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.oschecker.OsCheckerFactory;
import com.valnotec.valnotec.oschecker.OsCheckerStrategy;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.DownloadTypeEnums;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.StringUtil;
import com.valnotec.valnotec.utils.ThreadUtils;
import com.valnotec.valnotec.utils.localization.Localization;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * The main window. It lists the plugged-in drives, keeps the account and OS choice, and hands the
 * Start, Update app and Update drivers work to CloningManager. Background work runs off the FX
 * thread and reports back through the ViewHandler, ICloning and WinCloning callbacks.
 */
public class ClonerController implements Initializable, ViewHandler, ICloning, WinCloning {
    /**
     * Both lists are static and copy-on-write, so the scan thread, the FX thread and
     * CloningManager's run thread can iterate them while entries are removed. A drive counts as
     * selected when it is in externalDrives but not in unSelectedExternalDriveList.
     */
    public static final List<ExternalDrive> externalDrives = new CopyOnWriteArrayList<>();
    public static final List<ExternalDrive> unSelectedExternalDriveList = new CopyOnWriteArrayList<>();
    /**
     * Set by handlePasswordDialogView, and written to the standard input of sudo commands in
     * CloningManager.runWithPassword.
     */
    public static String sudoPassword;

    /**
     * The delay between the end of one scan and the start of the next, because startDriveScan uses
     * scheduleWithFixedDelay.
     */
    static final long SCAN_INTERVAL_SECONDS = 3;
    /**
     * Ten minutes, or 600000 ms, of no recorded activity before checkForStuckRun reports an error.
     */
    static final long STUCK_AFTER_MILLIS = TimeUnit.MINUTES.toMillis(10);

    @FXML StackPane rootPane;
    @FXML Label changeLanguageLbl;
    @FXML TextField userNameTF;
    @FXML PasswordField passwordTF;
    @FXML HBox osSelectionHB;
    @FXML ComboBox<String> chipComboBox;
    @FXML ComboBox<String> osComboBox;
    @FXML public VBox driveContainerVB;
    @FXML public VBox statusBox;
    @FXML public Label lblCurrentStatus;
    @FXML public ProgressBar progressBarDownload;
    @FXML public ProgressBar progressBarAppDownloading;
    @FXML public Label lblOsOta;
    @FXML Label lblError;
    @FXML Button restartButton;
    @FXML Button updateDrivers;
    @FXML public Button updateApp;
    @FXML Button startProcess;

    public Localization localization;
    public OsCheckerStrategy osChecker;
    /**
     * Shared with CloningManager, which shuts it down when a run ends.
     */
    public ScheduledExecutorService watchdogService;
    DriveManager driveManager;
    ErasingManager erasingManager;
    CloningManager cloningManager;
    MacOSInfo macOSInfo;
    /**
     * A single daemon thread that runs the password check and then the recurring drive scan. It is
     * replaced whenever it has been shut down.
     */
    private ScheduledExecutorService backgroundService;
    private Stage stage;
    private final ClonerLogger logger = ClonerLogger.getInstance();

    /**
     * Does a linear search by disk name, returns the first match, and returns null when no drive
     * matches.
     */
    public static ExternalDrive getExternalDrive(String disk) {
        return externalDrives.stream().filter(drive -> drive.getDisk().equals(disk)).findFirst().orElse(null);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The lists are static, so entries from an earlier controller instance would otherwise
        // remain.
        externalDrives.clear();
        unSelectedExternalDriveList.clear();
        localization = Localization.getInstance();
        osChecker = OsCheckerFactory.getOsChecker();
        driveManager = new DriveManager(this);
        erasingManager = new ErasingManager(this);
        cloningManager = new CloningManager(this);
        DownloadManager.setController(this);

        // A non-empty staging URL replaces the base URL before any cloud call is made, including
        // the one in loadOsList.
        String stagingUrl = Util.getStagingUrl();
        if (!StringUtil.isNullOrEmpty(stagingUrl)) {
            Constants.updateBaseUrl(stagingUrl);
        }
        try {
            // Util.saveJsonInFile writes info.json into the download folder of this host.
            Util.ensureDirectory(osChecker instanceof WindowsOsChecker ? Constants.TINY_OS_PATH : Constants.TEMP_DOWNLOAD_PATH);
            Util.ensureDirectory(Constants.LOCAL_DOWNLOAD_APP_PATH);
        } catch (IOException e) {
            // A folder that cannot be created is only logged, and startup continues.
            logger.error("Unable to create download folders: " + e.getMessage());
        }

        changeLanguageLbl.setText(SharedInstance.getInstance().getCurrentLanguage());
        changeLanguageLbl.setOnMouseClicked(e -> showLanguageDialog());
        osChecker.handleHBoxVisibility(osSelectionHB);
        chipComboBox.getItems().setAll(Constants.INTEL, Constants.APPLE_M);
        chipComboBox.setValue(Constants.INTEL);
        // Changing the chip refills the OS list with that chip's entries.
        chipComboBox.setOnAction(e -> fillOsChoices());
        // The stored selection is null while the OS list has not loaded.
        osComboBox.setOnAction(e -> SharedInstance.getInstance().setOsInfo(getSelectedOsInfo()));
        startProcess.setOnAction(e -> cloningManager.start());
        updateApp.setOnAction(e -> cloningManager.showUpdateAppDialog());
        updateDrivers.setOnAction(e -> cloningManager.updateDrivers());
        // The view leaving its window (a language reload swaps the root) ends this controller's work.
        driveContainerVB.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // Only the change from attached to detached stops the work. The first attach has a
            // null old scene and is ignored.
            if (oldScene != null && newScene == null) {
                stopBackgroundWork();
            }
        });

        // Windows skips this check. On macOS, an old version or a version that cannot be read
        // shows the error and returns before the OS list loads or the scheduler starts, so no
        // drives are scanned.
        if (osChecker instanceof MacOsChecker && !isMacOsCompatible()) {
            generalErrorUpdate(true, localization.getString(LocalizationKeys.OS_INCOMPATIBILTY_TITLE.getKey()) + ": "
                    + localization.getString(LocalizationKeys.OS_INCOMPATIBILTY_MESSAGE.getKey()));
            return;
        }
        loadOsList();
        backgroundService = newDaemonScheduler();
        // The password check and the first scan share one thread, so scanning begins only after
        // the check returns.
        backgroundService.execute(() -> {
            osChecker.passwordCheck(this);
            startDriveScan();
        });
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Label getChangeLanguageLbl() {
        return changeLanguageLbl;
    }

    private boolean isMacOsCompatible() {
        try {
            // The trim removes the trailing newline from the command output.
            String version = new CommandExecutor().execute(new InstalledOSVersionCommand()).trim();
            logger.info("Installed macOS version: " + version);
            return !Util.isVersionLessThan(version, "10.15");
        } catch (IOException | InterruptedException e) {
            logger.error(Constants.OS_INCOMPATIBILTY_ERROR + ": " + e.getMessage());
            // A failure to read the version counts as incompatible.
            return false;
        }
    }

    private void loadOsList() {
        // The future may complete off the FX thread, so its result is applied through
        // runOnFxThread. A null result leaves macOSInfo null, which makes fillOsChoices and
        // getSelectedOsInfo do nothing.
        CloudService.getOsInfoList().thenAccept(info -> ThreadUtils.runOnFxThread(() -> {
            macOSInfo = info;
            if (info == null) {
                return;
            }
            // The Intel and M3 entries are combined into one list. nullToEmpty lets a missing list
            // count as empty.
            List<MacOSInfo.OSInfo> entries = new ArrayList<>(nullToEmpty(info.getIntel()));
            entries.addAll(nullToEmpty(info.getM3()));
            SharedInstance.getInstance().setMacOSInfo(entries);
            if (osChecker instanceof WindowsOsChecker) {
                // Windows has no OS combo, so the single Windows entry is stored directly.
                SharedInstance.getInstance().setOsInfo(info.getWindowsOsInfo());
            } else {
                fillOsChoices();
            }
        }));
    }

    private static List<MacOSInfo.OSInfo> nullToEmpty(List<MacOSInfo.OSInfo> list) {
        return list == null ? List.of() : list;
    }

    private void fillOsChoices() {
        if (macOSInfo == null) {
            return;
        }
        // Only APPLE_M picks the Apple list. INTEL and NA both use the Intel list.
        List<String> names = getSelectedChip() == Chip.APPLE_M ? macOSInfo.getAppleOsList() : macOSInfo.getIntelOsList();
        osComboBox.getItems().setAll(names);
        // Only a non-empty list preselects its first entry.
        if (!names.isEmpty()) {
            osComboBox.setValue(names.get(0));
        }
        // Stores the selection so the later steps see it even if the user never touches the OS
        // combo.
        SharedInstance.getInstance().setOsInfo(getSelectedOsInfo());
    }

    Chip getSelectedChip() {
        if (Constants.INTEL.equals(chipComboBox.getValue())) {
            return Chip.INTEL;
        }
        // Any other value, such as null, maps to NA.
        return Constants.APPLE_M.equals(chipComboBox.getValue()) ? Chip.APPLE_M : Chip.NA;
    }

    MacOSInfo.OSInfo getSelectedOsInfo() {
        if (macOSInfo == null || osComboBox.getValue() == null) {
            return null;
        }
        return macOSInfo.getSelectedOsInfo(osComboBox.getValue(), getSelectedChip());
    }

    private static ScheduledExecutorService newDaemonScheduler() {
        // A daemon thread so that scheduled scans do not keep the JVM alive after the window
        // closes.
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cloner-background");
            thread.setDaemon(true);
            return thread;
        });
    }

    private void startDriveScan() {
        // A shut-down executor rejects new tasks, so a new one is created after
        // stopBackgroundWork.
        if (backgroundService == null || backgroundService.isShutdown()) {
            backgroundService = newDaemonScheduler();
        }
        // An initial delay of 0 runs the first scan at once.
        backgroundService.scheduleWithFixedDelay(this::scanDrives, 0, SCAN_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Adds new drives through the checker's callback and removes the drives that are gone.
     */
    void scanDrives() {
        try {
            // The checker reports new drives through handleDriveListView and returns the disk
            // names that are connected now.
            List<String> connected = osChecker.parseConnectedDrives(this);
            // Iteration runs over a snapshot of the copy-on-write list, so removing entries inside
            // the loop does not throw.
            for (ExternalDrive drive : externalDrives) {
                if (!connected.contains(drive.getDisk())) {
                    logger.info("Drive removed: " + drive.getDisk());
                    externalDrives.remove(drive);
                    // Removes the drive from the checker's own list too, so that list stays in
                    // step with externalDrives.
                    osChecker.getExternalDrives().remove(drive);
                    // The row is removed on the FX thread. Each lambda captures its own drive.
                    ThreadUtils.runOnFxThread(() -> {
                        driveManager.removeExternalDriveVBox(driveContainerVB, drive);
                        refreshUpdateDriversVisibility();
                    });
                }
            }
        } catch (Exception e) {
            logger.error("Drive scan failed: " + e.getMessage());
        }
    }

    void stopBackgroundWork() {
        if (backgroundService != null) {
            // shutdownNow also interrupts a task that is running.
            backgroundService.shutdownNow();
        }
        if (watchdogService != null) {
            watchdogService.shutdownNow();
        }
        erasingManager.shutdown();
    }

    /**
     * Every minute, a run with no recorded activity for ten minutes is reported as stuck.
     */
    void startWatchdog() {
        // Replaces any earlier watchdog so that only one checks at a time.
        if (watchdogService != null) {
            watchdogService.shutdownNow();
        }
        // Resets the activity time so that a new run starts with a fresh ten-minute window.
        SharedInstance.getInstance().updateActivity();
        watchdogService = newDaemonScheduler();
        // The first check runs after one minute, and later checks run every minute.
        watchdogService.scheduleAtFixedRate(this::checkForStuckRun, 1, 1, TimeUnit.MINUTES);
    }

    void checkForStuckRun() {
        // For example, with the last activity at t=0, a check at 600001 ms reports the run as
        // stuck, but a check at exactly 600000 ms does not. The report shows an error and does not
        // stop the run.
        if (System.currentTimeMillis() - SharedInstance.getInstance().getLastActivityTime() > STUCK_AFTER_MILLIS) {
            logger.error(Constants.STUCK_ERROR);
            generalErrorUpdate(true, localization.getString(LocalizationKeys.STUCK_ERROR.getKey()));
        }
    }

    @FXML
    public void reStartButtonClicked() {
        // Scanning stops first, so no scan adds a row while the lists and rows are being cleared.
        stopBackgroundWork();
        StateManager state = StateManager.getInstance();
        state.setOsDmgDownloadState(ProcessStates.PENDING);
        state.setAppDmgDownloadState(ProcessStates.PENDING);
        state.setAppCopyingState(ProcessStates.PENDING);
        state.setOsCloningState(ProcessStates.PENDING);
        state.setPhonecheckSetupState(ProcessStates.PENDING);
        state.setOSCloningProgress(0);
        state.setError("");
        DownloadStatusModel.getInstance().resetAll();
        SharedInstance.getInstance().setCurrentStatus(CurrentStatus.PENDING);
        // The lists and the rows are cleared together on the FX thread, so the rows never show
        // drives the lists no longer hold.
        ThreadUtils.runOnFxThread(() -> {
            progressBarDownload.setProgress(0);
            progressBarAppDownloading.setProgress(0);
            lblCurrentStatus.setText("");
            lblOsOta.setVisible(false);
            setShown(statusBox, false);
            generalErrorUpdate(false, "");
            externalDrives.clear();
            unSelectedExternalDriveList.clear();
            osChecker.getExternalDrives().clear();
            driveContainerVB.getChildren().clear();
            startProcess.setDisable(true);
            updateApp.setDisable(true);
            refreshUpdateDriversVisibility();
            // Scanning restarts only while the view is attached. A detached view has already had
            // its work stopped.
            if (driveContainerVB.getScene() != null) {
                startDriveScan();
            }
        });
    }

    /**
     * Update drivers is offered on Windows while at least one drive is selected.
     */
    public void refreshUpdateDriversVisibility() {
        // At least one drive must be in externalDrives and absent from the unselected list.
        boolean show = osChecker instanceof WindowsOsChecker
                && externalDrives.stream().anyMatch(drive -> !unSelectedExternalDriveList.contains(drive));
        setShown(updateDrivers, show);
    }

    static void setShown(javafx.scene.Node node, boolean shown) {
        // Setting managed to false as well as visible takes the node out of layout, so it leaves
        // no empty gap.
        node.setVisible(shown);
        node.setManaged(shown);
    }

    /**
     * Loads a dialog view with the current language and lays it over the window.
     */
    <T> T showDialog(String view) throws IOException {
        // The view is loaded with the current language bundle and added as the last child of
        // rootPane. showUpdateAppDialog relies on that position to remove it later.
        FXMLLoader loader = new FXMLLoader(ClonerApplication.class.getResource(view), localization.getLanguageBundle());
        Parent dialog = loader.load();
        rootPane.getChildren().add(dialog);
        // The caller's assignment fixes T, so a view whose controller has another type fails with
        // a ClassCastException at the call site.
        return loader.getController();
    }

    private void showLanguageDialog() {
        try {
            LanguageController languageController = showDialog("language-view.fxml");
            languageController.setController(this);
            languageController.getLangComboBox().getItems().setAll("English", "Spanish");
            languageController.getLangComboBox().setValue(SharedInstance.getInstance().getCurrentLanguage());
        } catch (IOException e) {
            logger.error("Unable to open the language dialog: " + e.getMessage());
        }
    }

    /**
     * Runs the task on the FX thread and waits for its answer; callers are background threads.
     */
    private <T> T callOnFxThread(Supplier<T> task) {
        // On the FX thread the task runs directly. Waiting there would block forever, because the
        // posted task could never run.
        if (Platform.isFxApplicationThread()) {
            return task.get();
        }
        FutureTask<T> futureTask = new FutureTask<>(task::get);
        // get blocks the background caller until the dialog closes on the FX thread.
        Platform.runLater(futureTask);
        try {
            return futureTask.get();
        } catch (Exception e) {
            logger.error("Dialog failed: " + e.getMessage());
            // A failure or an interruption returns null, which the callers treat as a cancel.
            return null;
        }
    }

    private String askSecret(LocalizationKeys prompt) {
        return callOnFxThread(() -> {
            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle(localization.getString(prompt.getKey()));
            dialog.setHeaderText(localization.getString(prompt.getKey()));
            PasswordField field = new PasswordField();
            field.setPromptText(localization.getString(prompt.getKey()));
            dialog.getDialogPane().setContent(field);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // Cancel or closing the dialog yields null. OK yields the field's text, which may be
            // empty.
            dialog.setResultConverter(button -> button == ButtonType.OK ? field.getText() : null);
            if (stage != null) {
                dialog.initOwner(stage);
            }
            // The focus request is posted so that it runs after the dialog is shown.
            Platform.runLater(field::requestFocus);
            Optional<String> answer = dialog.showAndWait();
            return answer.orElse(null);
        });
    }

    @Override
    public boolean handlePasswordDialogView() {
        String password = askSecret(LocalizationKeys.PASSWORD_PROMPT);
        // On cancel, the previously saved password stays unchanged.
        if (password == null) {
            return false;
        }
        sudoPassword = password;
        return true;
    }

    @Override
    public String handlePinDialogView() {
        return askSecret(LocalizationKeys.PIN_PROMPT);
    }

    @Override
    public void handleDriveListView(ExternalDrive externalDrive) {
        // A disk that is already listed is ignored, so repeated reports of the same disk add no
        // second row.
        if (getExternalDrive(externalDrive.getDisk()) != null) {
            return;
        }
        externalDrives.add(externalDrive);
        driveManager.addExternalDriveVBox(driveContainerVB, startProcess, externalDrive);
        refreshUpdateDriversVisibility();
    }

    /**
     * Callers pass a fraction (0 to 1) or a percentage (0 to 100); both end up as a fraction.
     */
    static double toFraction(double value) {
        // For example, 0.5 stays 0.5, 45 becomes 0.45, 150 becomes 1.5 and is clamped to 1, and -3
        // becomes 0. A value of exactly 1 is read as a fraction, so it shows as 100%.
        return Math.max(0, Math.min(1, value > 1 ? value / 100.0 : value));
    }

    private void showProgress(ProgressBar bar, String message, double value) {
        // The value is converted before the update is posted, so the lambda captures the final
        // fraction.
        double fraction = toFraction(value);
        ThreadUtils.runOnFxThread(() -> {
            setShown(statusBox, true);
            bar.setProgress(fraction);
            if (message != null) {
                // For example, "Copying " with 0.456 shows "Copying (46%)". A null message updates
                // the bar only.
                lblCurrentStatus.setText(message.trim() + " (" + Math.round(fraction * 100) + "%)");
            }
        });
    }

    @Override
    public void handleDownloadAppProgressBarView(String message, double progress) {
        // Each progress callback refreshes the activity time that checkForStuckRun reads.
        SharedInstance.getInstance().updateActivity();
        showProgress(progressBarAppDownloading, message, progress);
    }

    @Override
    public void handleDownloadWinPProgressBarView(double progress) {
        SharedInstance.getInstance().updateActivity();
        showProgress(progressBarDownload, localization.getString(LocalizationKeys.DOWNLOADING_SYSTEM_FILES.getKey()), progress);
    }

    @Override
    public void handleCloningProgressView(String message, double progress) {
        SharedInstance.getInstance().updateActivity();
        showProgress(progressBarDownload, message, progress);
    }

    @Override
    public void handleOSDownloadingProgress(double percentage, long downloaded) {
        SharedInstance.getInstance().updateActivity();
        showProgress(progressBarDownload, localization.getString(LocalizationKeys.DOWNLOADING_OS.getKey()), percentage);
    }

    @Override
    public void handleProgress(String message, double progress) {
        SharedInstance.getInstance().updateActivity();
        showProgress(progressBarAppDownloading, message, progress);
    }

    @Override
    public void driversCloningDone(int driveIndex, DownloadTypeEnums downloadType) {
        // Shows the app bar as complete with the drivers success text.
        showProgress(progressBarAppDownloading, localization.getString(LocalizationKeys.CLONING_DRIVERS.getKey()) + " - "
                + localization.getString(LocalizationKeys.CLONING_SUCCESS.getKey()), 1);
    }

    @Override
    public void handleInternetState() {
        generalErrorUpdate(true, localization.getString(LocalizationKeys.INTERNET_DISCONNECTION_MSG.getKey()));
    }

    private Pane getDriveRow(int index) {
        // An out-of-range index, including -1 from indexOf, gives null, so callers change no row.
        return index >= 0 && index < driveContainerVB.getChildren().size() ? (Pane) driveContainerVB.getChildren().get(index) : null;
    }

    @Override
    public void handleSingleDrive(int index, String serialNumber) {
        ThreadUtils.runOnFxThread(() -> {
            Pane row = getDriveRow(index);
            if (row != null) {
                ((Text) row.lookup("#diskCompleteName")).setText(serialNumber);
            }
        });
    }

    @Override
    public void handleAlreadyCloned(boolean driveStatus, int driveIndex) {
        ThreadUtils.runOnFxThread(() -> {
            Pane row = getDriveRow(driveIndex);
            // Only a false status marks the row with the error message.
            if (row != null && !driveStatus) {
                driveManager.showErrorMessage(row, Constants.MAC_DIAG_UPDATE_ERROR2);
            }
        });
    }

    @Override
    public void generalErrorUpdate(boolean isAborted, String message) {
        ThreadUtils.runOnFxThread(() -> {
            lblError.setText(message);
            // The message is always set, but isAborted alone decides whether the label is shown.
            setShown(lblError, isAborted);
        });
    }

    /**
     * Shows a status on the drive's row; errors are red.
     */
    void setDriveStatus(ExternalDrive drive, LocalizationKeys status, boolean isError) {
        // The text is resolved before the update is posted to the FX thread.
        String text = localization.getString(status.getKey());
        ThreadUtils.runOnFxThread(() -> driveContainerVB.getChildren().stream()
                .filter(row -> drive.getDisk().equals(((Label) row.lookup("#diskName")).getText()))
                .forEach(row -> {
                    Text name = (Text) row.lookup("#diskCompleteName");
                    name.setText(drive.getContainerName() + " " + drive.getFormattedSizeWithUnit() + " - " + text);
                    // Errors use a red fill and all other statuses a green fill.
                    name.setStyle(isError ? "-fx-fill: #ff0100;" : "-fx-fill: #1a7f37;");
                }));
    }

    @Override
    public void onOSCloningFailed(ExternalDrive drive) {
        setDriveStatus(drive, LocalizationKeys.CLONING_ERROR, true);
    }

    @Override
    public void onOSCloningSuccess(ExternalDrive drive) {
        setDriveStatus(drive, LocalizationKeys.CLONING_OS, false);
    }

    @Override
    public void onAppCloningSuccess(ExternalDrive drive) {
        setDriveStatus(drive, LocalizationKeys.CLONING_SUCCESS, false);
    }

    @Override
    public void onAppCloningFailed(ExternalDrive drive) {
        setDriveStatus(drive, LocalizationKeys.COPY_ERROR, true);
    }

    @Override
    public void onOSCloningNotStarted(ExternalDrive drive) {
        // A drive that never started cloning shows the same error as a failed clone.
        setDriveStatus(drive, LocalizationKeys.CLONING_ERROR, true);
    }

    @Override
    public void onAppCloningSuccess(String outputMessage, String appVersion) {
        logger.info(outputMessage + " app version " + appVersion);
        // A null version is left out, and "2.3" shows as " - v2.3".
        showProgress(progressBarAppDownloading, localization.getString(LocalizationKeys.CLONING_SUCCESS.getKey())
                + (appVersion == null ? "" : " - v" + appVersion), 1);
    }

    @Override
    public void onAppCloningFailed() {
        generalErrorUpdate(true, localization.getString(LocalizationKeys.COPY_ERROR.getKey()));
    }

    /**
     * Marks the empty account fields; true when both are filled in.
     */
    boolean checkFields() {
        // Each field loses the error style first, so a corrected field is cleared and the style is
        // never added twice. A blank or whitespace-only field counts as empty.
        boolean filled = true;
        for (TextField field : List.of(userNameTF, passwordTF)) {
            boolean empty = field.getText() == null || field.getText().isBlank();
            field.getStyleClass().remove(Constants.UNDERLINE_TEXT_FIELD_ERROR);
            if (empty) {
                field.getStyleClass().add(Constants.UNDERLINE_TEXT_FIELD_ERROR);
                filled = false;
            }
        }
        return filled;
    }
}
