/*
 * Implements the Windows side of an OS-checking strategy. It lists connected drives by running
 * DriveListingCommand and parsing its JSON, turns each lettered drive into an ExternalDrive kept
 * in externalDrivesList, and pushes each one to a ViewHandler. It also decides which credential
 * ends up in ClonerController.sudoPassword: passwordCheck tries the saved credentials file first,
 * then probes for a blank-password account and for Windows Hello, and only then loops on the
 * password dialog. Every credential probe runs its own powershell process and reads back a marker
 * word from standard output, so each script and its Java-side token check must stay in step.
 */
package com.valnotec.valnotec.oschecker;

import com.valnotec.valnotec.ClonerController;
import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.OsChecker;
import com.valnotec.valnotec.Util;
import com.valnotec.valnotec.commandexecutor.CommandExecutor;
import com.valnotec.valnotec.commands.DriveListingCommand;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsOsChecker implements OsCheckerStrategy {

    /**
     * Drive letters found by the latest parseConnectedDrives attempt; it is cleared at each
     * attempt and returned as this same list object, so a caller holding it sees it change on the
     * next call.
     */
    private final List<String> updatedDriveList = new ArrayList<>();
    /**
     * Every drive handed to the view so far; entries are added in handleNewDrive and never removed
     * here, so it is what keeps a drive from being shown twice across attempts and calls.
     */
    private List<ExternalDrive> externalDrivesList = new ArrayList<>();

    /**
     * Shared executor that runs DriveListingCommand for each listing attempt.
     */
    CommandExecutor commandExecutor = new CommandExecutor();

    /**
     * Runs cmd /c whoami under a credential built from $env:USERNAME and the given password, then
     * compares the user name from the output with the username argument, ignoring case. The
     * username argument only takes part in that comparison, not in the logon.
     */
    @Override
    public boolean validatePassword(String username, String password) {
        String escapedPassword = password != null ? quoteForPowerShell(password) : null;
        List<String> command = Arrays.asList(
                "powershell", "-Command",
                "$securePassword = ConvertTo-SecureString '" + escapedPassword + "' -AsPlainText -Force; " +
                        "$credential = New-Object System.Management.Automation.PSCredential($env:USERNAME, $securePassword); " +
                        "Start-Process -Credential $credential -NoNewWindow -PassThru -FilePath 'cmd.exe' -ArgumentList '/c whoami'"
        );

        // The raw password goes along with the command to OsChecker.executeCommand, while the
        // script text carries the quoted copy.
        String output = OsChecker.executeCommand(command, password);

        // An empty result here never equals a non-empty username, so output without a domain
        // separator counts as a failed check.
        String currentUsername = getWindowsUsernameFromOutput(output);

        return currentUsername.equalsIgnoreCase(username);

    }

    /**
     * Single quotes, and the typographic ones PowerShell also takes for them, are doubled so the
     * password stays inside a PowerShell single-quoted string literal.
     */
    private static String quoteForPowerShell(String password) {
        // The capture group is written back twice, so "it's" becomes "it''s", which PowerShell
        // reads inside single quotes as the original "it's".
        return password.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    private String getWindowsUsernameFromOutput(String output) {
        // The regex is two escaped backslashes, which matches one literal backslash.
        String[] parts = output.split("\\\\");
        return parts.length > 1 ? parts[1].trim() : "";
    }


    /**
     * On Windows the box is both hidden and taken out of layout, so it leaves no empty gap where
     * it would have been.
     */
    @Override
    public void handleHBoxVisibility(HBox hbox) {
        hbox.setManaged(false);
        hbox.setVisible(false);
    }

    /**
     * Polls the drive listing up to 6 times, 3 seconds apart, which is at most 5 sleeps or 15
     * seconds of waiting. An attempt is repeated when the output is empty or when a disk has a
     * DiskNumber but no letter yet. The loop ends as soon as an attempt finds every numbered disk
     * lettered, even if it found no drives. If all attempts need a retry, the list from the last
     * attempt is returned; it holds only the drives read before the unlettered one.
     */
    @Override
    public List<String> parseConnectedDrives(ViewHandler driveViewHandler) {
        int maxAttempts = 6;
        int attempt = 0;
        while (attempt < maxAttempts) {
            // Each attempt lists the drives anew, so a retry does not add them a second time.
            updatedDriveList.clear();
            try {
                String jsonOutput = commandExecutor.execute(new DriveListingCommand());
                System.out.println("Drive Model Output (Attempt " + (attempt + 1) + "): " + jsonOutput);

                // Empty output skips the break below, so it counts as an attempt to retry rather
                // than as "no drives".
                if (!jsonOutput.isEmpty()) {
                    // A single drive can come back as a bare object; wrapping "{...}" as "[{...}]"
                    // lets one JSONArray parse cover both the one-drive and the many-drive case.
                    if (jsonOutput.trim().startsWith("{")) {
                        jsonOutput = "[" + jsonOutput + "]";
                    }

                    JSONArray drives = new JSONArray(jsonOutput);
                    boolean shouldRetry = false;

                    for (int i = 0; i < drives.length(); i++) {
                        JSONObject driveDetails = drives.getJSONObject(i);
                        String driveName = driveDetails.optString("DriveLetter", "").trim();
                        long driveSize = driveDetails.optLong("SizeBytes", 0);
                        // -1 marks a missing DiskNumber, which keeps such entries out of the retry
                        // check below.
                        int diskNumber = driveDetails.optInt("DiskNumber", -1);

                        // A disk that is numbered but has no letter is taken as not ready yet. The
                        // whole attempt is dropped and repeated, since the list is cleared at the
                        // start of the next pass.
                        if (diskNumber >= 0 && driveName.isEmpty()) {
                            System.out.println("Drive with DiskNumber but no letter found: " + driveDetails);
                            shouldRetry = true;
                            break;
                        }

                        // Entries with no letter and no disk number are skipped without causing a
                        // retry.
                        if (!driveName.isEmpty()) {
                            updatedDriveList.add(driveName);
                            // Size and disk number are passed on as text; a missing size becomes
                            // "0" and a missing disk number becomes "-1".
                            handleNewDrive(driveName, String.valueOf(driveSize), String.valueOf(diskNumber), driveViewHandler);
                        }
                    }

                    if (!shouldRetry) {
                        break;
                    }
                }
            } catch (Exception e) {
                // A parse or command failure is not retried; it ends the polling at once with a
                // RuntimeException.
                System.err.println("Error retrieving external drives: " + e.getMessage());
                throw new RuntimeException("Failed to parse connected drives", e);
            }

            attempt++;
            // No sleep after the last attempt, so the method returns right after attempt 6.
            if (attempt < maxAttempts) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops polling, returning whatever the
                    // current attempt gathered.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        ExternalDrive.logger.info("Final Updated Drive List:" + updatedDriveList);
        System.out.println("Final Updated Drive List: " + updatedDriveList);
        return updatedDriveList;
    }

    /**
     * Builds an ExternalDrive only for a non-empty letter that is not yet in externalDrivesList,
     * matched by getDisk. A drive seen in an earlier attempt or call is therefore not shown again.
     * The view update goes through ThreadUtils.runOnFxThread rather than calling the handler
     * directly from this thread.
     */
    protected void handleNewDrive(String driveName, String driveSize, String driveIndex,ViewHandler driveViewHandler) {
        if (!driveName.isEmpty() && externalDrivesList.stream().noneMatch(d -> d.getDisk().equals(driveName))) {
            ExternalDrive externalDrive = new ExternalDrive();
            externalDrive.setDisk(driveName);
            // The checker itself is passed along with the size text, so ExternalDrive can apply
            // OS-specific handling to it.
            externalDrive.setSize(this, driveSize);
            externalDrive.setDiskIdentifier(driveIndex);
            externalDrivesList.add(externalDrive);
            ThreadUtils.runOnFxThread(() -> driveViewHandler.handleDriveListView(externalDrive));
        }
    }

    /**
     * Decides ClonerController.sudoPassword in a fixed order: the saved credential, then the
     * blank-password and Hello probes, then the password dialog loop. A saved empty value is
     * accepted without any check. A saved non-empty value is kept if it validates as the Windows
     * password, or, failing that, if Hello is configured. Only the blank-password paths and a
     * successful dialog validation write the credentials file.
     */
    @Override
    public void passwordCheck(ViewHandler viewHandler) {
        // Null means there is no file or it could not be read; "" means the file exists with an
        // empty first line. The two lead down different paths below.
        String savedPassword = loadSavedPassword();

        if (savedPassword != null) {
            if (savedPassword.isEmpty()) {
                ExternalDrive.logger.info("Creds file found with empty password — blank-password account previously saved");
                ClonerController.sudoPassword = "";
                return;
            } else if (validateWindowsPassword(savedPassword)) {
                ExternalDrive.logger.info("Cloner Initialized with saved password");
                ClonerController.sudoPassword = savedPassword;
                ExternalDrive.logger.info("Cloner Initialized Password: [hidden]");
                return;
            } else if (isWindowsHelloConfigured()) {
                ExternalDrive.logger.info("Saved credential found and Hello configured — using as saved PIN");
                ClonerController.sudoPassword = savedPassword;
                return;
            }
        }

        // Both probes run even when a saved password was found but rejected, so a stale
        // credentials file falls through to fresh detection.
        boolean blankPwAccount = isBlankPasswordAccount();
        boolean helloAvailable = isWindowsHelloConfigured();

        // Stores "" in the credentials file, so the next run takes the empty-saved-password
        // shortcut above.
        if (blankPwAccount && !helloAvailable) {
            ExternalDrive.logger.info("Windows account has no password and no PIN — skipping validation");
            ClonerController.sudoPassword = "";
            Util.savePasswordToFile(ClonerController.sudoPassword);
            return;
        }

        if (blankPwAccount && helloAvailable) {
            ExternalDrive.logger.info("Windows account has only PIN (no password) — launching Windows Hello");
            // Hello only confirms the user is present; the PIN itself is collected afterwards from
            // the PIN dialog so it can be saved.
            boolean helloVerified = verifyWithWindowsHello();
            if (helloVerified) {
                ExternalDrive.logger.info("Windows Hello PIN verified — collecting PIN to save");
                String pin = viewHandler.handlePinDialogView();
                if (pin != null && !pin.isEmpty()) {
                    ClonerController.sudoPassword = pin;
                    Util.savePasswordToFile(ClonerController.sudoPassword);
                    ExternalDrive.logger.info("PIN saved to credentials file.");
                } else {
                    // A cancelled PIN dialog leaves sudoPassword empty and writes nothing, so the
                    // next run goes through detection again.
                    ExternalDrive.logger.info("PIN collection cancelled — proceeding without saving");
                    ClonerController.sudoPassword = "";
                }
            } else {
                ExternalDrive.logger.info("Windows Hello PIN verification failed or cancelled");
                ClonerController.sudoPassword = "";
            }
            return;
        }

        boolean passwordValidated;

        // Repeats until the dialog reports false. After each true result, whatever
        // ClonerController.sudoPassword holds is validated, and only a value that passes is saved.
        // A dialog that returns false ends the loop without changing sudoPassword.
        while (true) {
            passwordValidated = viewHandler.handlePasswordDialogView();

            if (passwordValidated) {
                if (ClonerController.sudoPassword != null && validateWindowsPassword(ClonerController.sudoPassword)) {
                    ExternalDrive.logger.info("Windows password validated successfully");
                    Util.savePasswordToFile(ClonerController.sudoPassword);
                    ExternalDrive.logger.info("Windows password saved to credentials file.");
                    return;
                } else {
                    ExternalDrive.logger.info("Entered Windows password is incorrect. Asking again.");
                }
            } else {
                break;
            }
        }
    }

    /**
     * Tries three independent checks in turn, PrincipalContext, then Start-Process, then
     * LogonUser, and returns true on the first that passes. Null or empty input is rejected before
     * any process starts, which is why the blank-password account is handled separately in
     * passwordCheck.
     */
    private boolean validateWindowsPassword(String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        if (validateWithPrincipalContext(password)) {
            return true;
        }
        ExternalDrive.logger.info("PrincipalContext validation failed, trying Start-Process fallback");
        if (validateWithStartProcess(password)) {
            return true;
        }
        ExternalDrive.logger.info("Start-Process validation failed, trying LogonUser API fallback");
        return validateWithLogonUser(password);
    }

    /**
     * Asks the local machine context to validate $env:USERNAME with the password and reads back
     * VALID or INVALID. Any exception, including a failure to start powershell, yields false so
     * the next check can run.
     */
    private boolean validateWithPrincipalContext(String password) {
        try {
            String escapedPassword = quoteForPowerShell(password);
            String psScript =
                    "$ProgressPreference='SilentlyContinue'; " +
                            "Add-Type -AssemblyName System.DirectoryServices.AccountManagement; " +
                            "$ctx = New-Object System.DirectoryServices.AccountManagement.PrincipalContext(" +
                            "[System.DirectoryServices.AccountManagement.ContextType]::Machine); " +
                            "if ($ctx.ValidateCredentials($env:USERNAME, '" + escapedPassword + "')) { " +
                            "  Write-Output 'VALID' } else { " +
                            "  Write-Output 'INVALID' }";

            List<String> command = Arrays.asList(
                    "powershell", "-NonInteractive", "-NoProfile", "-NoLogo", "-Command", psScript
            );
            ProcessBuilder pb = new ProcessBuilder(command);
            // Standard error stays separate so that error text cannot mix into the tokens parsed
            // from standard output.
            pb.redirectErrorStream(false);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            // Standard output is read to its end first, then standard error is read and discarded,
            // and only then does the method wait for the process to exit.
            drainStream(process.getErrorStream());
            process.waitFor();

            String result = output.toString().trim();
            ExternalDrive.logger.info("Windows password validation result (PrincipalContext): " + result);
            // Checks whole whitespace-separated tokens instead of substrings, because "INVALID"
            // contains "VALID"; output "INVALID" splits to ["INVALID"] and gives false.
            for (String tok : result.split("\\s+")) if ("VALID".equals(tok)) return true;
            return false;
        } catch (Exception e) {
            ExternalDrive.logger.error("Error validating Windows password (PrincipalContext): " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts cmd /c echo ok under a credential made from $env:USERNAME and the password. With
     * -ErrorAction Stop, a failed start is caught inside the script and reported as INVALID, so
     * the outcome arrives as a token rather than as an exit code.
     */
    private boolean validateWithStartProcess(String password) {
        try {
            // Spawns a trivial cmd under the user's credentials; a failed start means the password was rejected
            String escapedPassword = quoteForPowerShell(password);
            String psScript =
                    "$ProgressPreference='SilentlyContinue'; " +
                            "$secPwd = ConvertTo-SecureString '" + escapedPassword + "' -AsPlainText -Force; " +
                            "$cred = New-Object System.Management.Automation.PSCredential($env:USERNAME, $secPwd); " +
                            "try { " +
                            "  $p = Start-Process -Credential $cred -NoNewWindow -PassThru -Wait -FilePath 'cmd.exe' -ArgumentList '/c echo ok' -ErrorAction Stop; " +
                            "  Write-Output 'VALID' " +
                            "} catch { " +
                            "  Write-Output 'INVALID' " +
                            "}";

            List<String> command = Arrays.asList(
                    "powershell", "-NonInteractive", "-NoProfile", "-NoLogo", "-Command", psScript
            );
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            drainStream(process.getErrorStream());
            process.waitFor();

            String result = output.toString().trim();
            ExternalDrive.logger.info("Windows password validation result (StartProcess): " + result);
            for (String tok : result.split("\\s+")) if ("VALID".equals(tok)) return true;
            return false;
        } catch (Exception e) {
            ExternalDrive.logger.error("Error validating Windows password (StartProcess): " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads a stream to its end and discards it; read errors are ignored because its content is
     * never used.
     */
    private void drainStream(InputStream stream) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream))) {
            while (r.readLine() != null) { /* drain */ }
        } catch (IOException ignored) {}
    }

    /**
     * Runs a script that checks UserConsentVerifier availability and then asks for verification,
     * printing VERIFIED, NOT_VERIFIED_<result>, NOT_AVAILABLE_<state> or ERROR_<message>. The
     * generic AsTask overload that takes a single IAsyncOperation`1 is looked up by reflection so
     * each WinRT async call can be awaited from PowerShell. The verification wait inside the
     * script is capped at 120000 ms, matching the 120-second wait on the Java side.
     */
    private boolean verifyWithWindowsHello() {
        try {
            String psScript =
                    "$ProgressPreference='SilentlyContinue'\n" +
                            "try {\n" +
                            "    Add-Type -AssemblyName System.Runtime.WindowsRuntime\n" +
                            "    [Windows.Security.Credentials.UI.UserConsentVerifier, " +
                            "    Windows.Security.Credentials.UI, " +
                            "    ContentType=WindowsRuntime] | Out-Null\n" +
                            "\n" +
                            "    $asTaskMethods = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {\n" +
                            "        $_.Name -eq 'AsTask' -and\n" +
                            "        $_.GetParameters().Count -eq 1 -and\n" +
                            "        $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'\n" +
                            "    }\n" +
                            "    $asTaskGeneric = $asTaskMethods[0]\n" +
                            "\n" +
                            "    $checkOp = [Windows.Security.Credentials.UI.UserConsentVerifier]::CheckAvailabilityAsync()\n" +
                            "    $checkTask = $asTaskGeneric.MakeGenericMethod(" +
                            "        [Windows.Security.Credentials.UI.UserConsentVerifierAvailability]" +
                            "    ).Invoke($null, @($checkOp))\n" +
                            "    [void]$checkTask.Wait()\n" +
                            "    $avail = $checkTask.Result\n" +
                            "\n" +
                            "    if ($avail -ne [Windows.Security.Credentials.UI.UserConsentVerifierAvailability]::Available) {\n" +
                            "        \"NOT_AVAILABLE_$avail\"; exit\n" +
                            "    }\n" +
                            "\n" +
                            "    $verifyOp = [Windows.Security.Credentials.UI.UserConsentVerifier]::RequestVerificationAsync(" +
                            "        'PhoneCheck OS Cloner - Please verify your identity')\n" +
                            "    $verifyTask = $asTaskGeneric.MakeGenericMethod(" +
                            "        [Windows.Security.Credentials.UI.UserConsentVerificationResult]" +
                            "    ).Invoke($null, @($verifyOp))\n" +
                            "    [void]$verifyTask.Wait(120000)\n" +
                            "    $result = $verifyTask.Result\n" +
                            "\n" +
                            "    if ($result -eq [Windows.Security.Credentials.UI.UserConsentVerificationResult]::Verified) {\n" +
                            "        'VERIFIED'\n" +
                            "    } else {\n" +
                            "        \"NOT_VERIFIED_$result\"\n" +
                            "    }\n" +
                            "} catch {\n" +
                            "    \"ERROR_$($_.Exception.Message)\"\n" +
                            "}\n";

            // -EncodedCommand expects Base64 of UTF-16LE text; encoding the multi-line script this
            // way avoids quoting it as a command-line argument.
            byte[] utf16 = psScript.getBytes(StandardCharsets.UTF_16LE);
            String encoded = Base64.getEncoder().encodeToString(utf16);

            List<String> command = Arrays.asList(
                    "powershell", "-sta", "-NoProfile", "-NoLogo",
                    "-EncodedCommand", encoded
            );
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            drainStream(process.getErrorStream());

            // Standard output has already been read to its end by this point, so the 120-second
            // limit starts once the output closes. On timeout the process is killed and the result
            // counts as not verified.
            boolean exited = process.waitFor(120, TimeUnit.SECONDS);
            if (!exited) {
                process.destroyForcibly();
                ExternalDrive.logger.info("Windows Hello verification timed out");
                return false;
            }

            String result = output.toString().trim();
            ExternalDrive.logger.info("Windows Hello verification result: " + result);
            // "NOT_VERIFIED_..." also contains "VERIFIED", so the second test is what keeps a
            // refused or cancelled prompt from passing.
            return result.contains("VERIFIED") && !result.contains("NOT_VERIFIED");
        } catch (Exception e) {
            ExternalDrive.logger.error("Error in Windows Hello verification: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs three checks inside one script and stops at the first that prints HELLO_AVAILABLE: a
     * registry key built from a fixed provider GUID and the current user's SID, NgcSet : YES in
     * dsregcmd /status, and a non-empty Ngc folder under the system LocalService profile. Each
     * check swallows its own errors, so one failing check does not stop the later ones.
     */
    private boolean isWindowsHelloConfigured() {
        try {
            String psScript =
                    "$ProgressPreference='SilentlyContinue'\n" +
                            "\n" +
                            "# Method 1: Check PIN credential provider registration\n" +
                            "$pinGuid = '{D6886603-9D2F-4EB2-B667-1971041FA96B}'\n" +
                            "try {\n" +
                            "    $sid = ([System.Security.Principal.WindowsIdentity]::GetCurrent()).User.Value\n" +
                            "    $pinReg = \"HKLM:\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Authentication\\Credential Providers\\$pinGuid\\$sid\"\n" +
                            "    if (Test-Path $pinReg) { 'HELLO_AVAILABLE'; exit }\n" +
                            "} catch {}\n" +
                            "\n" +
                            "# Method 2: Check dsregcmd NgcSet\n" +
                            "try {\n" +
                            "    $dsreg = dsregcmd /status 2>&1 | Out-String\n" +
                            "    if ($dsreg -match 'NgcSet\\s*:\\s*YES') { 'HELLO_AVAILABLE'; exit }\n" +
                            "} catch {}\n" +
                            "\n" +
                            "# Method 3: Check NGC folder\n" +
                            "$ngcPath = \"$env:SystemRoot\\ServiceProfiles\\LocalService\\AppData\\Local\\Microsoft\\Ngc\"\n" +
                            "if ((Test-Path $ngcPath) -and @(Get-ChildItem $ngcPath -Directory -ErrorAction SilentlyContinue).Count -gt 0) {\n" +
                            "    'HELLO_AVAILABLE'; exit\n" +
                            "}\n" +
                            "\n" +
                            "'HELLO_NOT_AVAILABLE'\n";

            byte[] utf16 = psScript.getBytes(StandardCharsets.UTF_16LE);
            String encoded = Base64.getEncoder().encodeToString(utf16);

            List<String> command = Arrays.asList(
                    "powershell", "-NonInteractive", "-NoProfile", "-NoLogo",
                    "-EncodedCommand", encoded
            );
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            drainStream(process.getErrorStream());
            process.waitFor();

            String result = output.toString().trim();
            ExternalDrive.logger.info("Windows Hello configured check: " + result);
            // The negative marker is "HELLO_NOT_AVAILABLE", which does not contain
            // "HELLO_AVAILABLE", so a plain substring test is enough here.
            return result.contains("HELLO_AVAILABLE");
        } catch (Exception e) {
            ExternalDrive.logger.error("Error checking Windows Hello: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calls LogonUser from advapi32 through an Add-Type P/Invoke definition, for the current user
     * on the local machine ('.'). Any token handle it returns is closed before VALID or INVALID is
     * printed.
     */
    private boolean validateWithLogonUser(String password) {
        try {
            String escapedPassword = quoteForPowerShell(password);
            // The type is registered as AuthPwd.Win32Pwd, a name distinct from Auth.Win32 in
            // isBlankPasswordAccount.
            String psScript =
                    "$ProgressPreference='SilentlyContinue'\n" +
                            "Add-Type -MemberDefinition @\"\n" +
                            "[DllImport(\"advapi32.dll\", SetLastError = true, CharSet = CharSet.Unicode)]\n" +
                            "public static extern bool LogonUser(string u, string d, string p, int t, int pr, out IntPtr tk);\n" +
                            "[DllImport(\"kernel32.dll\")]\n" +
                            "public static extern bool CloseHandle(IntPtr h);\n" +
                            "\"@ -Name Win32Pwd -Namespace AuthPwd\n" +
                            "\n" +
                            "$tk = [IntPtr]::Zero\n" +
                            "$ok = [AuthPwd.Win32Pwd]::LogonUser($env:USERNAME, '.', '" + escapedPassword + "', 2, 0, [ref]$tk)\n" +
                            "if ($tk -ne [IntPtr]::Zero) { [AuthPwd.Win32Pwd]::CloseHandle($tk) | Out-Null }\n" +
                            "if ($ok) { 'VALID' } else { 'INVALID' }\n";

            byte[] utf16 = psScript.getBytes(StandardCharsets.UTF_16LE);
            String encoded = Base64.getEncoder().encodeToString(utf16);

            List<String> command = Arrays.asList(
                    "powershell", "-NonInteractive", "-NoProfile", "-NoLogo",
                    "-EncodedCommand", encoded
            );
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            drainStream(process.getErrorStream());
            process.waitFor();

            String result = output.toString().trim();
            ExternalDrive.logger.info("Windows password validation result (LogonUser): " + result);
            for (String tok : result.split("\\s+")) if ("VALID".equals(tok)) return true;
            return false;
        } catch (Exception e) {
            ExternalDrive.logger.error("Error validating Windows password (LogonUser): " + e.getMessage());
            return false;
        }
    }

    /**
     * Tries LogonUser for the current user with an empty password and prints BLANK_OK or
     * BLANK_FAIL. The last Win32 error is kept in a script-scope variable so the code after the
     * call can still read it. Any exception in Java yields false, which sends passwordCheck on to
     * the dialog loop.
     */
    private boolean isBlankPasswordAccount() {
        try {
            String psScript =
                    "$ProgressPreference='SilentlyContinue'\n" +
                            "Add-Type -MemberDefinition @\"\n" +
                            "[DllImport(\"advapi32.dll\", SetLastError = true, CharSet = CharSet.Unicode)]\n" +
                            "public static extern bool LogonUser(string u, string d, string p, int t, int pr, out IntPtr tk);\n" +
                            "[DllImport(\"kernel32.dll\")]\n" +
                            "public static extern bool CloseHandle(IntPtr h);\n" +
                            "\"@ -Name Win32 -Namespace Auth\n" +
                            "\n" +
                            "function Test-BlankLogon {\n" +
                            "    $tk = [IntPtr]::Zero\n" +
                            "    $r = [Auth.Win32]::LogonUser($env:USERNAME, '.', '', 2, 0, [ref]$tk)\n" +
                            "    $script:err = [Runtime.InteropServices.Marshal]::GetLastWin32Error()\n" +
                            "    if ($tk -ne [IntPtr]::Zero) { [Auth.Win32]::CloseHandle($tk) | Out-Null }\n" +
                            "    return $r\n" +
                            "}\n" +
                            "\n" +
                            "if (Test-BlankLogon) { 'BLANK_OK'; exit }\n" +
                            "\n" +
                            "# Where LimitBlankPasswordUse holds, the blank password of a blank-password account is\n" +
                            "# refused with ERROR_ACCOUNT_RESTRICTION (1327), a wrong one with 1326; the setting stays as it is.\n" +
                            "if ($err -eq 1327) { 'BLANK_OK'; exit }\n" +
                            "\n" +
                            "'BLANK_FAIL'\n";

            byte[] utf16 = psScript.getBytes(StandardCharsets.UTF_16LE);
            String encoded = Base64.getEncoder().encodeToString(utf16);

            List<String> command = Arrays.asList(
                    "powershell", "-NonInteractive", "-NoProfile", "-NoLogo",
                    "-EncodedCommand", encoded
            );
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            drainStream(process.getErrorStream());
            process.waitFor();

            String result = output.toString().trim();
            ExternalDrive.logger.info("Blank password check result: " + result);
            // "BLANK_FAIL" does not contain "BLANK_OK", so the substring test tells the two
            // markers apart.
            return result.contains("BLANK_OK");
        } catch (Exception e) {
            ExternalDrive.logger.error("Error checking blank password: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns only the first line of the credentials file. A file with no lines gives "", and a
     * missing file or a read error gives null. passwordCheck relies on this difference: "" is
     * accepted at once, while null leads to detection.
     */
    private String loadSavedPassword() {
        File credsFile = new File(Util.CREDS_FILE_PATH);
        if (!credsFile.exists()) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(credsFile))) {
            String line = reader.readLine();
            return line != null ? line : "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the live list field, so drives added by later listings show up in a list a caller
     * already holds.
     */
    @Override
    public List<ExternalDrive> getExternalDrives() {
        return externalDrivesList;
    }


}
