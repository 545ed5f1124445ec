package com.valnotec.valnotec.utils;

import com.valnotec.valnotec.constants.CurrentStatus;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.model.OTAResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared across the window, the managers and the background work of one run.
 */
public class SharedInstance {
    private static final SharedInstance instance = new SharedInstance();

    /**
     * Volumes of drives whose row is unchecked.
     */
    public final List<String> unSelectedAPFSDriveList = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> portNumbers = new ConcurrentHashMap<>();
    private volatile long lastActivityTime = System.currentTimeMillis();
    private volatile CurrentStatus currentStatus = CurrentStatus.PENDING;
    private volatile String currentLanguage = "English";
    private volatile MacOSInfo.OSInfo osInfo;
    private volatile List<MacOSInfo.OSInfo> macOSInfo = new ArrayList<>();
    private volatile OTAResponse otaResponse;
    private volatile String token = "";
    private volatile String macDiagAppVersion = "";
    private volatile String deviceSerial = "";

    private SharedInstance() {
    }

    public static SharedInstance getInstance() {
        return instance;
    }

    /**
     * Marks that the run made progress just now; the watchdog reads the time.
     */
    public void updateActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public CurrentStatus getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(CurrentStatus currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    /**
     * The OS chosen for this run.
     */
    public MacOSInfo.OSInfo getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(MacOSInfo.OSInfo osInfo) {
        this.osInfo = osInfo;
    }

    /**
     * Every OS entry of the cloud list, as saved under "OSInfo" in info.json.
     */
    public List<MacOSInfo.OSInfo> getMacOSInfo() {
        return macOSInfo;
    }

    public void setMacOSInfo(List<MacOSInfo.OSInfo> macOSInfo) {
        this.macOSInfo = macOSInfo;
    }

    public OTAResponse getOTAResponse() {
        return otaResponse;
    }

    public void setOTAResponse(OTAResponse otaResponse) {
        this.otaResponse = otaResponse;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMacDiagAppVersion() {
        return macDiagAppVersion;
    }

    public void setMacDiagAppVersion(String macDiagAppVersion) {
        this.macDiagAppVersion = macDiagAppVersion;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * The port chosen for a drive, keyed by its disk identifier (Windows) or volume (macOS); a
     * null port removes the drive's entry.
     */
    public void setPortNumber(String drive, String portNumber) {
        if (drive != null && portNumber != null) {
            portNumbers.put(drive, portNumber);
        } else if (drive != null) {
            portNumbers.remove(drive);
        }
    }

    /**
     * Ports are picked by hand in each drive row, never fetched.
     */
    public boolean isFetchPortsFlag() {
        return false;
    }
}
