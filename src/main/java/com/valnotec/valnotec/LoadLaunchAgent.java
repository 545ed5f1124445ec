package com.valnotec.valnotec;

import java.io.FileWriter;
import java.io.IOException;

public class LoadLaunchAgent {

    private static ClonerLogger logger = ClonerLogger.getInstance();
    
    /**
     * Writes a launch agent plist that starts the MacDiag executable when loaded, registers it
     * with launchctl, then saves the port. Returns false, with the port left unsaved, when
     * writing the plist or running launchctl fails or launchctl exits non-zero.
     */
    public static boolean createAndLoadLaunchAgent(String portNumber) {
        try {
            String appName = "MacDiag";
            String appPath = "/Applications/" + appName + ".app";
            String plistPath = "~/Library/LaunchAgents/com.macdiag." + appName + ".plist";
            String executablePath =  appPath + "/Contents/MacOS/" + appName;

            // Define the content of the .plist file
            String plistContent = """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                    <plist version="1.0">
                    <dict>
                        <key>Label</key>
                        <string>com.macdiag.MacDiag</string>
                        <key>ProgramArguments</key>
                        <array>
                            <string>""" + executablePath + """
                    </string>
                        </array>
                        <key>RunAtLoad</key>
                        <true/>
                    </dict>
                    </plist>""";

            // Expand the ~ in the path for the home directory
            String expandedPlistPath = plistPath.replaceFirst("^~", System.getProperty("user.home"));

            // Write the .plist file
            try (FileWriter writer = new FileWriter(expandedPlistPath)) {
                writer.write(plistContent);
            }

            // Load the Launch Agent using launchctl
            ProcessBuilder processBuilder = new ProcessBuilder("launchctl", "load", expandedPlistPath);
            Process process = processBuilder.start();
            int exitCode = process.waitFor(); // Wait for the command to complete
            if (exitCode != 0) {
                logger.error("launchctl failed to load the Launch Agent, exit code " + exitCode);
                return false;
            }
            logger.info("Launch Agent loaded successfully.");
            
            // Runs only after launchctl has loaded the agent; any earlier failure skips saving the port.
            savePortNumberConfig(portNumber);
            return true;

        } catch (IOException | InterruptedException e) {
            logger.error("Launch Agent not loaded: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Overwrites the file with one line, e.g. "portNumber=8080" for input "8080". The log shows
     * the unexpanded ~ path.
     */
    private static void savePortNumberConfig(String portNumber) {
        String portNumberTargetFile = "~/Library/portNumber.config";
        try (FileWriter writer = new FileWriter(portNumberTargetFile.replaceFirst("^~", System.getProperty("user.home")))) {
            writer.write("portNumber=" + portNumber);
            logger.info("Port number saved to " + portNumberTargetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
