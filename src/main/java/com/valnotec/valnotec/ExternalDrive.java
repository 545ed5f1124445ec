/*
 * Describes one target disk for cloning and provides the shell-command plumbing used to prepare
 * it. Instances carry disk, container, preboot, booted and data volume identifiers set through
 * setters. They also carry a size, parsed once from platform text or read lazily from the mounted
 * container. The static helpers run ls, df, diskutil, cp and unzip (or a bundled 7z.exe on
 * Windows). They locate the drive's folder under /Volumes, mount its preboot volume, and copy or
 * extract the app bundle and cryptex archives onto it. Long steps call SharedInstance's
 * updateActivity so they keep registering as activity.
 */
package com.valnotec.valnotec;

import com.valnotec.valnotec.constants.DownloadType;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.oschecker.OsCheckerFactory;
import com.valnotec.valnotec.oschecker.OsCheckerStrategy;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalDrive {

  public String getDisk() {
    return disk;
  }

  public void setDisk(String disk) {
    this.disk = disk;
  }

  public String getDiskIdentifier() {
    return diskIdentifier;
  }

  public void setDiskIdentifier(String diskIdentifier) {
    this.diskIdentifier = diskIdentifier;
  }

  public String getVolume() {
    return volume;
  }

  public void setVolume(String volume) {
    this.volume = volume;
  }

  public String getContainerName() {
    return containerName;
  }

  public void setContainerName(String containerName) {
    this.containerName = containerName;
  }

  /**
   * Identifiers start as empty strings, not null, so the contains checks and /Volumes path
   * concatenations below work before any setter runs.
   */
  String disk = "";
  String diskIdentifier = "";
  String volume = "";
  String containerName = "";
  /**
   * Size in gigabytes; 0 means not yet known, and both getSize and setSize treat 0 as the signal
   * to compute it.
   */
  private double size = 0;
  String portNumber = "";

  public String getPortNumber() {
    return portNumber;
  }

  public void setPortNumber(String portNumber) {
    this.portNumber = portNumber;
  }

  public MacOSInfo.OSInfo getCurrentOsInfo() {
    return currentOsInfo;
  }

  public void setCurrentOsInfo(MacOSInfo.OSInfo currentOsInfo) {
    this.currentOsInfo = currentOsInfo;
  }

  private MacOSInfo.OSInfo currentOsInfo;

  /**
   * Chosen once when the class loads; unzip uses it to pick 7z.exe on Windows and unzip elsewhere.
   */
  static OsCheckerStrategy osChecker = OsCheckerFactory.getOsChecker();

  /**
   * This method is responsible for providing size of the external drive.
   */
  public double getSize() {
    // Lazy fill from the container's total space; if that also yields 0.0, nothing is cached and
    // the next call tries again.
    if (size == 0.0) {
        size = getSizeFromVolume();
    }
    return size;
  }

  public String getFormattedSizeWithUnit() {
      double gb = getSize();
      // Uses 1024 as the terabyte step, e.g. 1536.0 gives "1.50 TB" while 931.51 stays "931.51
      // GB".
      if (gb >= 1024) {
          return String.format("%.2f TB", gb / 1024);
      }
      return String.format("%.2f GB", gb);
  }


  @Override
  public String toString() {
    return "Drive " + disk;
  }

  /**
   * This method is responsible for setting size of the external drive. This is calculated from parsing string input.
   */
  public void setSize(OsCheckerStrategy osType, String input) {
    // Only the first non-zero size is kept; any later call returns without parsing.
    if(size != 0){
      return;
    }
    if (osType instanceof WindowsOsChecker) {
      // Handle Windows-specific logic
      try{
        // On Windows the input is a raw byte count, e.g. 500107862016 / 1073741824 ≈ 465.76 GB.
        long sizeInBytes = Long.parseLong(input.trim());
        double sizeInGB = sizeInBytes / (1024.0 * 1024.0 * 1024.0);  // Convert bytes to GB
        String formatted = String.format("%.2f", sizeInGB);
        if(sizeInGB >= 1024){
          logger.info("Selected external drive size is: " + String.format("%.2f", (sizeInGB/1024.0D))+" TB");
        }else{
          logger.info("Selected external drive size is: " + formatted+" GB");
        }
        // Parsing the formatted text back stores the value rounded to two decimals; a parse
        // failure leaves size at 0.
        size = Double.parseDouble(formatted);

      } catch (NumberFormatException e) {
        logger.error("Invalid size format: " + e.getMessage());

      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
      }

    } else if (osType instanceof MacOsChecker) {
      try{
        // Takes the first decimal number followed by GB or TB, e.g. "1.0 TB" gives 1024.0 and
        // "500.3 GB" gives 500.3; a whole number with no decimal point does not match, so size
        // stays 0.
        String regex = "(\\d+\\.\\d+)\\s*(GB|TB)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
          size = Double.parseDouble(matcher.group(1));
          String unit = matcher.group(2);

          if ("TB".equals(unit)) {
            // Terabytes are scaled by 1024, as in the Windows branch and getFormattedSizeWithUnit.
            size = size * 1024D;
          }
          logger.info("Selected external drive size is: " + size);
        }else{
          logger.info("No size found in the input string for Selected external drive.");
        }
      } catch (Exception e) {
            logger.error("Exception: " + e.getMessage());
        }

    }
  }

  public String getTargetPrebootVolume() {
    return targetPrebootVolume;
  }

  public void setTargetPrebootVolume(String targetPrebootVolume) {
    this.targetPrebootVolume = targetPrebootVolume;
  }

  String targetPrebootVolume = "";
  public static ClonerLogger logger = ClonerLogger.getInstance();


  /**
   * Reads the total space of /Volumes/<containerName> and converts it with Util.bytesToGigabytes;
   * it returns 0.0 when that directory is absent.
   */
  private double getSizeFromVolume() {

    File externalDrive = new File("/Volumes/"+containerName);


    if (externalDrive.exists() && externalDrive.isDirectory()) {
      // External drive is connected
      double driveSize = Util.bytesToGigabytes(externalDrive.getTotalSpace());
      logger.info("Selected external drive size via Total space is: " + driveSize);

      return driveSize;


    }
    return 0.0;
  }

  public String getTargetBootedVolume() {
    return targetBootedVolume;
  }

  public void setTargetBootedVolume(String targetBootedVolume) {
    this.targetBootedVolume = targetBootedVolume;
  }

  String targetBootedVolume = "";

  public String getTargetDataVolume() {
    return targetDataVolume;
  }

  public void setTargetDataVolume(String targetDataVolume) {
    this.targetDataVolume = targetDataVolume;
  }

  String targetDataVolume = "";


  /**
   * The mount name comes from scanning /Volumes; when nothing matches, the result is
   * "/Volumes//Applications/".
   */
  public static String getApplicationsFolderPath(ExternalDrive externalDrive) {
    String externalDriveMountPoint = findMountedVolume(externalDrive);
    String applicationsFolderPath = "/Volumes/"+externalDriveMountPoint+"/Applications/";
    return applicationsFolderPath;
  }

  /**
   * Returns an empty string unless the preboot volume can be mounted and then matched to a folder
   * under /Volumes.
   */
  public static String getCryptexesFolderPath(ExternalDrive externalDrive) {
    SharedInstance.getInstance().updateActivity();
    String cryptexesFolderPath = "";
    if(isPreBootMounted(externalDrive.getTargetPrebootVolume())) {
      SharedInstance.getInstance().updateActivity();
      cryptexesFolderPath = listVolumesWithPreBoot(externalDrive.getTargetPrebootVolume());
    }
    return cryptexesFolderPath;
  }

  /**
   * Scans df -h output and keeps the last column (the mount point) of the last line mentioning
   * preBoot; it returns empty when no line matches or the command fails.
   */
  private static String getPreBootVolumePath(String preBoot) {
    String preBootVolumePath = "";
    ProcessBuilder processBuilder = new ProcessBuilder("df", "-h");
    try {
      Process process = processBuilder.start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {

        if (line.contains(preBoot)) {
          var splitStrings = line.trim().split("\\s+"); // to split one or more white space
          preBootVolumePath = splitStrings[splitStrings.length-1];

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return preBootVolumePath;
  }

  private static boolean isPreBootMounted(String preBoot) {
    if(StringUtil.isNullOrEmpty(preBoot)){
      return false;
    }
    try {
      // The mount is attempted and awaited first, so the diskutil info check below sees its
      // effect; a volume that was already mounted still passes the check.
      new ProcessBuilder("diskutil", "mount", preBoot).start().waitFor();

      Process checkProcess = new ProcessBuilder("diskutil", "info", preBoot).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Any info line carrying both "Mounted:" and "Yes" counts as mounted; without one the
          // method falls through to false.
          if (line.contains("Mounted:") && line.contains("Yes")) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  private static String getPreBootDisk() {
    ProcessBuilder processBuilder = new ProcessBuilder("diskutil", "list");
    boolean isExternalDrive = false;
    String volume = "";
    try {
      Process process = processBuilder.start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {

        // Once any external physical disk header appears, the flag stays set for the rest of the
        // listing, so the last "APFS Volume Preboot" line after it wins.
        if (line.contains("/dev/") && line.contains("external") && line.contains("physical")) {
          isExternalDrive = true;
        }

        if (isExternalDrive && line.trim().contains("APFS Volume Preboot")) {
          var splitStrings = line.trim().split("\\s+"); // to split one or more white space

          // The last column of that line is the device identifier, prefixed with /dev/.
          volume = "/dev/"+splitStrings[splitStrings.length-1];


        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return volume;
  }


  private static String getExternalDriveMountPoint(String deviceIdentifier) {
    // Example: "/dev/disk4" or "disk4"
    try {
      Process process = Runtime.getRuntime().exec("diskutil list");

      // The \A delimiter makes the scanner return the whole output as one token.
      Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
      String output = scanner.hasNext() ? scanner.next() : "";

      // Parse the output to find the mount point corresponding to the device identifier
      String[] lines = output.split("\\n");
      for (String line : lines) {
        // Matches on the identifier with any /dev/ prefix removed and returns the last token of
        // the first matching line; it returns null when nothing matches or the command fails.
        if (line.contains(deviceIdentifier.replace("/dev/", ""))) {
          String[] tokens = line.split("\\s+");
          if (tokens.length > 1) {
            return tokens[tokens.length - 1]; // The mount point is usually the last token
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Returns the first /Volumes entry that isThisVolumeSelected accepts. An IOException from any
   * per-volume check ends the scan with an empty result.
   */
  public static String findMountedVolume(ExternalDrive externalDrive) {

    Process process;
    String volumeMounted = "";
    try {
      process = new ProcessBuilder("ls", "/Volumes/").start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String volume;
      while ((volume = reader.readLine()) != null) {
        if (isThisVolumeSelected(volume, externalDrive)) {
          volumeMounted = volume;
          break;
        }
      }
      reader.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return volumeMounted;

  }

  /**
   * Collects every name under /Volumes, then lets listVolumesWithPreBootPath pick the one whose df
   * line mentions preBoot.
   */
  private static String listVolumesWithPreBoot(String preBoot) {
    Process process;
    ArrayList<String> volumeMountedList = new ArrayList<>();
    try {
      SharedInstance.getInstance().updateActivity();
      process = new ProcessBuilder("ls", "/Volumes/").start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String volume;
      while ((volume = reader.readLine()) != null) {
        volumeMountedList.add(volume);
      }
      reader.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return listVolumesWithPreBootPath(volumeMountedList,preBoot);

  }

  private static String listVolumesWithPreBootPath(ArrayList<String> volumeMountedList, String preBoot) {
    Process process;
    String volumeWithPreBootPath="";
    try {
      process = new ProcessBuilder("df", "-h").start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String volumePath;

      while ((volumePath = reader.readLine()) != null) {
        for (String volume:volumeMountedList) {

          // A df line qualifies when it holds both the name and the preboot identifier and ends
          // with the same character as the name. For example, "Data" is not taken for a line
          // ending in "/Volumes/Data 1". The first qualifying pair returns at once.
          if (volumePath.contains(volume)
                  && volumePath.contains(preBoot)
                  && (volume.charAt(volume.length()-1) == volumePath.charAt((volumePath.length())-1))) {
            volumeWithPreBootPath = "/Volumes/"+volume;
            reader.close();
            return volumeWithPreBootPath;
          }

        }

      }
      reader.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return "";

  }



  private static boolean isThisVolumeSelected(String volume, ExternalDrive externalDrive) throws IOException {

    // df -h prints a header and then the filesystem row for that path; only the second line is
    // examined, and a volume with no row (unmounted meanwhile) is not selected.
    Process process = new ProcessBuilder("df", "-h", "/Volumes/" + volume).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    // Skip the header line
    reader.readLine();

    // Read the second line, the volume's row
    String volumeRow = reader.readLine();
    reader.close();
    if (volumeRow == null) {
      return false;
    }

    // The volume is accepted when its df row contains the target booted volume identifier.
    return volumeRow.contains(externalDrive.getTargetBootedVolume());
  }

  /**
   * Prefers an already-extracted app bundle of the required version: it copies that with cp -R,
   * else extracts the ZIP into path, else copies an outdated bundle, else returns false. Any
   * exception also yields false.
   */
  public static boolean copyAppFileToExternalDrive(String path) throws IOException {
    try {
      String sourcePathZip = Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.zip";
      String sourcePathApp = Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.app";

      Path zipPath = Path.of(sourcePathZip);
      Path appPath = Path.of(sourcePathApp);
      String updatedVersion = SharedInstance.getInstance().getMacDiagAppVersion();
      String currentVersion="";
      SharedInstance.getInstance().updateActivity();
      if(Files.exists(appPath)){
        currentVersion = Util.getAppVersion(Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.app");
      }
      boolean appOutdated = currentVersion.isEmpty() || !currentVersion.equalsIgnoreCase(StringUtil.nullToEmpty(updatedVersion));
      // Step 1: If the ZIP is missing and the app is absent or outdated, download the ZIP
      if (!Files.exists(zipPath) && appOutdated) {
        // After this download, an outdated app bundle gives way to the ZIP in step 2.
        DownloadManager.download("https://downloads.example/MacDiag.zip", Constants.LOCAL_DOWNLOAD_APP_PATH, "MacDiag.zip", DownloadType.MAC_APP);
      }

      // Step 2: If MacDiag.app exists and is current, or there is no ZIP to use instead, copy it
      if (Files.exists(appPath) && (!appOutdated || !Files.exists(zipPath))) {
        logger.info("App file found, copying to external drive...");
        return copyFileToApplicationFolder(sourcePathApp, path);
      }

      // Step 3: If MacDiag.app doesn't exist or is outdated but MacDiag.zip exists, unzip it to the target folder
      SharedInstance.getInstance().updateActivity();
      if (Files.exists(zipPath)) {
        logger.info("App file not found, but ZIP exists. Unzipping to target...");
        return unzip(sourcePathZip, path);
      }

      // Step 4: If neither MacDiag.app nor MacDiag.zip is available
      logger.error("Neither app nor ZIP file could be used. Operation failed.");
      return false;

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private static boolean copyFileToApplicationFolder(String appPath, String targetPath) {
    try {
    // Using system command for macOS
        ProcessBuilder pb = new ProcessBuilder("cp", "-R", appPath, targetPath);
        Process process = pb.start();
        int exitCode = process.waitFor();
        if (exitCode == 0) {
            logger.info("File copied successfully using system command");
            return true;
        } else {
            logger.error("System copy failed with exit code: " + exitCode);
            return false;
        }
    } catch (IOException | InterruptedException e) {
      logger.error("Failed to execute system copy command: " + e.getMessage());
      return false;
    }
  }

  public static boolean copyCryptexesToExternalDrive(String path) throws IOException {
    try {
      SharedInstance.getInstance().updateActivity();
      // The source archive is the cryptex download folder plus the preboot file name from the
      // shared OS info.
      String sourcePath = Constants.LOCAL_DOWNLOAD_CRYPTEXES_PATH + SharedInstance.getInstance().getOsInfo().getPreboot_name();

      return unzipPreboot(sourcePath, path);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;


  }

  public static boolean unzipPreboot(String zipFilePath, String destDirectory) {
    if(StringUtil.isNullOrEmpty(destDirectory))
    {
      logger.error("unzipPreboot: Destination directory is empty");
      return false;
    }

    Process process = null;
    try {
      SharedInstance.getInstance().updateActivity();
      // -o overwrites existing files without prompting, and -x skips macOS metadata and .gitignore
      // entries.
      String[] command = {"unzip", "-o", zipFilePath, "-d", destDirectory, "-x", "*__MACOSX*", "*.DS_Store", "*.gitignore"};
      ProcessBuilder processBuilder = new ProcessBuilder(command);
      // Merging stderr into stdout and draining it on its own thread keeps the child from blocking
      // on a full pipe while this thread polls.
      processBuilder.redirectErrorStream(true);
      process = processBuilder.start();

      Process finalProcess = process;
      Thread ioThread = new Thread(() -> {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(finalProcess.getInputStream()))) {
          String line;
          while ((line = reader.readLine()) != null) {
            logger.info(line);
          }
        } catch (IOException e) {
          logger.error("unzipPreboot exception : " + e.getMessage());
        }
      });
      ioThread.start();

      // Reduces the destination to its /Volumes/<name> root, e.g. /Volumes/Disk/System/Cryptexes
      // becomes /Volumes/Disk; other paths are watched as given.
      String volumePath = destDirectory;
      if (volumePath.startsWith("/Volumes/")) {
        int secondSlash = volumePath.indexOf('/', "/Volumes/".length());
        if (secondSlash > 0) {
          volumePath = volumePath.substring(0, secondSlash);
        }
      }

      // Polls once a second. If the volume root vanishes, the extraction is killed and false is
      // returned. An interrupt kills it and reaches the handler below, which restores the
      // interrupt flag.
      while (process.isAlive()) {
        if (!new File(volumePath).exists()) {
          logger.error("Target volume disconnected: " + volumePath);
          process.destroyForcibly();
          return false;
        }

        if (Thread.interrupted()) {
          process.destroyForcibly();
          throw new InterruptedException();
        }

        process.waitFor(1, TimeUnit.SECONDS);
      }

      // Safe to read because the loop only exits once the process has ended.
      int exitCode = process.exitValue();
      SharedInstance.getInstance().updateActivity();

      if (exitCode == 0) {
        logger.info("unzipPreboot completed successfully. " +zipFilePath );
        return true;
      } else {
        logger.error("unzipPreboot failed with exit code: " + exitCode + " "+zipFilePath);
        return false;
      }
    } catch (InterruptedException e) {
      if (process != null) {
        process.destroyForcibly();
      }
      logger.error("unzipPreboot interrupted: " + e.getMessage());
      Thread.currentThread().interrupt();
      return false;
    } catch (IOException e) {
      if (process != null) {
        process.destroyForcibly();
      }
      logger.error("unzipPreboot failed: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }


  public static boolean unzip(String zipFilePath, String destDirectory) {

    try {
      String[] command;
      // On Windows, 7z.exe is resolved under the application root at app/res/extensions/7-Zip.
      if (osChecker instanceof WindowsOsChecker) {
        File sevenZipFile = Util.getApplicationRoot()
                .resolve("app")
                .resolve("res")
                .resolve("extensions")
                .resolve("7-Zip")
                .resolve("7z.exe").
                toFile();

        String sevenZipPath = sevenZipFile.getAbsolutePath();
        // 7z takes the output folder glued to -o, answers every prompt yes with -y, and excludes
        // recursively with -xr!.
        command = new String[]{sevenZipPath, "x", zipFilePath, "-o" + destDirectory, "-y", "-xr!__MACOSX", "-xr!*.DS_Store",
          "-xr!*.gitignore"};
      }
      else
          command = new String[]{"unzip", "-o", zipFilePath, "-d", destDirectory, "-x", "*__MACOSX*", "*.DS_Store", "*.gitignore"};

        SharedInstance.getInstance().updateActivity();

      // Output, with stderr merged in so a chatty extractor cannot block on a full pipe, is read
      // on the calling thread until the stream closes, then the exit code decides the result.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          logger.info(line);
        }
      }
        int exitCode = process.waitFor();
        SharedInstance.getInstance().updateActivity();
        if (exitCode == 0) {
          logger.info("Unzip completed successfully."+ zipFilePath);
            return true;
        } else {
          logger.error("Unzip failed with exit code: " + exitCode+" "+ zipFilePath );
            return false;
        }
    } catch (IOException | InterruptedException e) {
      logger.error("Unzip Exc: " + e.getMessage());
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same /Volumes lookup as getApplicationsFolderPath, pointing at the Diaguser home folder on the
   * drive.
   */
  public static String getApplicationLibraryPath(ExternalDrive externalDrive) {
    String externalDriveMountPoint = findMountedVolume(externalDrive);
    String appConfigFolderPath = "/Volumes/"+externalDriveMountPoint+"/Users/Diaguser/";
    return appConfigFolderPath;
  }

    /**
     * Copies a classpath resource of the same name into the drive's diaguser home, replacing any
     * existing file. A missing resource is logged and skipped, and copy failures are logged rather
     * than thrown.
     */
    public static void copyFileToPhoneCheck(String fileName, ExternalDrive drive) {
        logger.info("copyFileToPhoneCheck called");
      SharedInstance.getInstance().updateActivity();
      String externalDriveMountPoint = findMountedVolume(drive);
      Path targetDirectory = Paths.get("/Volumes/"+externalDriveMountPoint+"/Users/diaguser");
      Path targetPath = targetDirectory.resolve(fileName);
      try {
        // Get the resource as an InputStream
        try (InputStream resourceStream = ExternalDrive.class.getClassLoader().getResourceAsStream(fileName)) {

          if (resourceStream == null)
          {
            logger.info("Resource file not found: " + fileName);
            return;
          }

            SharedInstance.getInstance().updateActivity();
          // Use Files.copy to copy the resource file to the destination path
          Files.copy(resourceStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
          logger.info("Resource file " + fileName + "copied successfully!");
        }

      } catch (Exception e)
      {
        logger.error("Failed to copy resource file: " + e.getMessage());
      }
    }
}
