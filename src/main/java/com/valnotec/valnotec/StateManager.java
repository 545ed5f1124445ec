package com.valnotec.valnotec;

/**
 * Shared holder of per-step states, cloning progress and the last error. Only getInstance is
 * synchronized; the getters and setters are not.
 */
public class StateManager {
    private static StateManager instance;
    private ProcessStates osDmgProcessStates;
    private ProcessStates preBootProcessStates;
    private ProcessStates appDmgProcessStates;
    private ProcessStates appCopyingProcessStates;
    private ProcessStates osCloningProcessStates;
    private ProcessStates clonerDownloadProcessStates;
    private ProcessStates phonecheckSetupProcessStates;

    /**
     * Stored as given, with no clamping to any range.
     */
    double cloningProgress = 0.0;
    /**
     * An empty string means no error has been recorded.
     */
    String error = "";

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public ProcessStates getOsCloningState() {
        return osCloningProcessStates;
    }

    public void setOsCloningState(ProcessStates osCloningProcessStates) {
        this.osCloningProcessStates = osCloningProcessStates;
    }

    /**
     * preBoot and clonerDownload states are not set here, so they stay null until their setters
     * run.
     */
    StateManager() {
        this.osDmgProcessStates = ProcessStates.PENDING;
        this.appDmgProcessStates = ProcessStates.PENDING;
        this.appCopyingProcessStates = ProcessStates.PENDING;
        this.osCloningProcessStates = ProcessStates.PENDING;
        this.phonecheckSetupProcessStates = ProcessStates.PENDING;
    }

    /**
     * Creates the instance on first call. Synchronization stops concurrent first calls from
     * creating two instances.
     */
    public static synchronized StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    public ProcessStates getOsDmgDownloadState() {
        return osDmgProcessStates;
    }

    public void setOsDmgDownloadState(ProcessStates processStates) {
        this.osDmgProcessStates = processStates;
    }

    public ProcessStates getAppDmgDownloadState() {
        return appDmgProcessStates;
    }

    public void setAppDmgDownloadState(ProcessStates processStates) {
        this.appDmgProcessStates = processStates;
    }

    public ProcessStates getAppCopyingState() {
        return appCopyingProcessStates;
    }

    public void setAppCopyingState(ProcessStates processStates) {
        this.appCopyingProcessStates = processStates;
    }

    public ProcessStates getPreBootProcessStates() {
        return preBootProcessStates;
    }

    public void setPreBootProcessStates(ProcessStates preBootProcessStates) {
        this.preBootProcessStates = preBootProcessStates;
    }

    public ProcessStates getClonerDownloadProcessStates() {
        return clonerDownloadProcessStates;
    }

    public void setClonerDownloadProcessStates(ProcessStates processStates) {
        this.clonerDownloadProcessStates = processStates;
    }

    public double getOSCloningProgress (){
        return this.cloningProgress;
    }

    public void setOSCloningProgress (double cloningProgress){
        this.cloningProgress = cloningProgress;
    }

    public void setPhonecheckSetupState (ProcessStates processStates){
        this.phonecheckSetupProcessStates= processStates;
    }

    public ProcessStates getPhonecheckSetupState (){
        return this.phonecheckSetupProcessStates;
    }

}
