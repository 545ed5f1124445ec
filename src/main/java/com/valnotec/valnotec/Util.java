/*
 * Static helpers for a desktop imaging tool: keeping an admin password and checking it through
 * sudo, writing and reading small config files, comparing version strings, sizing remote image
 * files, deciding when OS or WinPE images must be downloaded again, unzipping with progress,
 * moving folders and finding bundled resources. The platform branches all test
 * ExternalDrive.osChecker, and saved OS details go to an info.json that saveJsonInFile writes and
 * getOsDetailsFromSavedInfo reads back. WinPE decisions combine cloud metadata from CloudService,
 * a local winpe-info.json and whether the WinPE zip is present. State shared across calls is the
 * static logger, the scanDevices flag and the cached application root.
 */
package com.valnotec.valnotec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valnotec.valnotec.constants.DownloadType;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.model.WinPeInfo;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.CloudImageUrls;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.StringUtil;
import com.valnotec.valnotec.utils.SystemPropertyUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static except isFolderWithinLimit, which needs an instance to be called.
 */
public class Util {

    static ClonerLogger logger = ClonerLogger.getInstance();
    /**
     * Declared volatile so that a value written on one thread is seen by other threads without
     * locking.
     */
    static volatile boolean scanDevices = true;

    /**
     * Built once when the class loads, from the user home, a Library folder and a ValnoTec folder;
     * savePasswordToFile writes this file and loadSavedPassword reads it.
     */
    public static final String CREDS_FILE_PATH = System.getProperty("user.home") + File.separator + "Library" + File.separator + "ValnoTec" + File.separator + "creds.config";
    /**
     * Stays null until getApplicationRoot first runs; after that the method returns it without
     * reading system properties again.
     */
    private static Path cachedApplicationRoot;

    /**
     * The file is overwritten on each call, and only its owner may read or write it. If the
     * directory cannot be created, the write is still attempted, and its IOException is logged.
     */
    public static void savePasswordToFile(String password) {
        try {
            // Create the directory if it doesn't exist
            File credsFile = new File(CREDS_FILE_PATH);
            // The path always contains separators, so the parent is not null here.
            File credsDir = credsFile.getParentFile();
            if (!credsDir.exists()) {
                boolean dir = credsDir.mkdirs();
                // A failed mkdirs is only logged, at both info and error level; the method goes on
                // and lets createNewFile report the problem.
                if (!dir) {
                    logger.info("Unable to Create Directory");
                    logger.error("Unable to Create Directory");
                }
            }

            // The file is made owner-only before the password is written to it
            credsFile.createNewFile();
            // Permissions are first cleared for everyone and then granted to the owner alone;
            // without the clearing calls, read and write bits already held by others would stay
            // set. The boolean results are ignored.
            credsFile.setReadable(false, false);
            credsFile.setWritable(false, false);
            credsFile.setReadable(true, true);
            credsFile.setWritable(true, true);

            // Write the password to the file
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(credsFile))) {
                writer.write(password);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Compares dotted numeric versions part by part and pads the shorter one with zeros, so "1.2"
     * and "1.2.0" are equal and give false, while "1.2.9" against "1.10" compares 2 with 10 and
     * gives true. A null or empty current version gives false. Any part that is not a plain
     * integer, including one with spaces, throws inside the try and also ends in false.
     */
    public static boolean isVersionLessThan(String currentInstalledVersion, String providedVersion) {

        if (currentInstalledVersion == null || currentInstalledVersion.isEmpty()) {
            return false; // If the version string is empty or null, it's not less than provided version
        }

        try {
            // Newlines and outer whitespace are stripped only from the installed version, which
            // may come from command output; providedVersion is split as it stands.
            String cleanCurrentVersion = currentInstalledVersion.replace("\n", "").trim();
            // Split the version strings into parts
            String[] currentParts = cleanCurrentVersion.split("\\.");
            String[] providedParts = providedVersion.split("\\.");

            // Compare each part of the version numbers
            int maxLength = Math.max(currentParts.length, providedParts.length);
            for (int i = 0; i < maxLength; i++) {
                // A part missing on either side counts as 0, which is why trailing ".0" parts do
                // not change the result.
                int currentPart = (i < currentParts.length) ? Integer.parseInt(currentParts[i]) : 0;
                int providedPart = (i < providedParts.length) ? Integer.parseInt(providedParts[i]) : 0;

                if (currentPart < providedPart) {
                    return true; // Specified version is less than provided version
                } else if (currentPart > providedPart) {
                    return false; // Specified version is greater than provided version
                }
            }
        } catch (Exception e) {
           // Errors are logged, and control falls through to the final return false.
           logger.error("Error: " + e.getMessage());
        }

        // Versions are equal
        return false;
    }
    /**
     * Returns only the first line of the creds file. The result is null when the file is missing,
     * when it is empty (readLine returns null), or when reading fails.
     */
    public static String loadSavedPassword() {
        try (BufferedReader reader = new BufferedReader(new FileReader(CREDS_FILE_PATH))) {
            return reader.readLine();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
           e.printStackTrace();
        }
        return null;
    }


    /**
     * Runs "sudo -S whoami", writes the password to its standard input and reports success only
     * when the output contains "root". Because error output is merged into standard output, sudo's
     * prompt and its rejection message arrive on the same stream the reader thread collects.
     */
    public static boolean validatePassword(String password) {

        List<String> command = Arrays.asList("sudo", "-S", "whoami");

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true);
        try {
            Process process = processBuilder.start();

            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Output is read on its own thread while the password is written, so the child cannot
            // stall on a full output pipe; the loop stops at the first line that leaves "Sorry"
            // anywhere in the collected text.
            Thread readerThread = new Thread(() -> {
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                        if (output.toString().contains("Sorry")) break; // Early exit if "Sorry" is found
                    }
                } catch (IOException e) {
                  e.printStackTrace();
                }
            });
            readerThread.start(); // Start reading output in a separate thread

            // Supply password to the process
            try (OutputStream outputStream = process.getOutputStream()) {
                // The trailing newline ends the line that sudo -S reads as the password; the bytes
                // use the platform default charset. Closing the stream afterwards sends end of
                // input.
                outputStream.write((password + "\n").getBytes());
                outputStream.flush();
            }

            // Wait for the reading thread to complete
            readerThread.join();
            // The check is a substring test on all collected output, with the prompt text
            // included.
            boolean root = output.toString().trim().contains("root");
            logger.info("validatePassword : "+ root);
            return root;
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks for url.config in the user home and reads it as a Java properties file. It returns the
     * staging_url value, which is null when the key is absent, and returns an empty string when
     * the file does not exist or cannot be loaded.
     */
    public static String getStagingUrl() {
        // Create a new Properties object
        Properties properties = new Properties();

        // Get the home directory
        String homeDirectory = SystemPropertyUtil.getUserHome();

        // Create the file path
        Path urlConfigPath = Paths.get(homeDirectory, "url.config");

        // Check if the file exists
        if (urlConfigPath.toFile().exists()) {
            // Load the properties from the file
            String urlConfig = urlConfigPath.toAbsolutePath().toString();
            logger.info("url.config path: " + urlConfig );

            try (FileInputStream input = new FileInputStream(urlConfig)) {
                properties.load(input);

                // Get the value of the property
                String url = properties.getProperty("staging_url");
                logger.info("staging url in url.config file: " + url );
                return url;
            } catch (Exception ex) {
                logger.error("Exception: " + ex.getMessage());
               ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Writes App.config with one key per line: the port number and dmgVersion in plain text, and
     * username, password, language and base URL passed through encrypt. The file name is appended
     * straight to folderPath, so folderPath must end with a separator; readDmgVersionFromAppConfig
     * joins the two with Paths.get and works either way.
     */
    public static void savePortNumberConfig( String folderPath, ConfigProperties configProperties, ExternalDrive drive) {
        String portNumberTargetFile = "App.config";
        // All four encrypted values use this one constant key string.
        String secretKey = "<SECRET_KEY>";
        try (FileWriter writer = new FileWriter(folderPath + portNumberTargetFile)) {
            writer.write("portNumber=" + drive.getPortNumber());
            writer.write("\n");
            // If encryption throws, encrypt returns the original text, which is then written
            // unchanged.
            writer.write("username=" + encrypt(configProperties.getUserName(), secretKey));
            writer.write("\n");
            writer.write("password=" + encrypt(configProperties.getPassword(), secretKey));
            writer.write("\n");
            writer.write("language=" + encrypt(SharedInstance.getInstance().getCurrentLanguage(), secretKey));
            writer.write("\n");
            writer.write("base_url=" + encrypt(Constants.BASE_URL, secretKey));
            writer.write("\n");
            // The last line has no trailing newline, and this value is not encrypted, which lets
            // readDmgVersionFromAppConfig read it directly.
            writer.write("dmgVersion=" + configProperties.getVersion());
            logger.info("Port number saved to " + portNumberTargetFile);
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    /** Returns the dmgVersion stored in App.config in the given folder, or empty string if unavailable. */
    public static String readDmgVersionFromAppConfig(String folderPath) {
        // The first line that starts with "dmgVersion=" wins, and its value is trimmed, so
        // "dmgVersion= 3.1 " gives "3.1". An empty string means the file is missing, has no such
        // line or could not be read.
        Path configPath = Paths.get(folderPath, "App.config");
        if (!Files.exists(configPath)) return "";
        try {
            for (String line : Files.readAllLines(configPath)) {
                if (line.startsWith("dmgVersion=")) {
                    return line.substring("dmgVersion=".length()).trim();
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read dmgVersion from App.config: " + e.getMessage());
        }
        return "";
    }

    /**
     * Derives an AES-128 key by hashing the UTF-8 key string with SHA-256 and keeping the first 16
     * bytes, encrypts the UTF-8 input, and returns the ciphertext in Base64. No IV is produced or
     * returned, so the Base64 text is the whole output. When anything throws, including a null
     * input, the input is returned unchanged.
     */
    public static String encrypt(String input, String key){
        try {
            // Derive a 16-byte key from the SHA-256 hash of the key string
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16); // Ensure the key length is 16 bytes

            // A bare "AES" request uses the provider's default mode and padding; with the standard
            // JDK provider a 3-byte input becomes one 16-byte block, which Base64 turns into 24
            // characters.
            Cipher cipher = Cipher.getInstance("AES");
            SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encryptedBytes);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return input;
    }

    /**
     * Reads appPath/Contents/Info.plist as text and pulls out the CFBundleShortVersionString
     * value; an empty string means the file could not be read or the key was not found. The
     * pattern only matches the XML text form of a plist.
     */
    public static String getAppVersion(String appPath) {
        try {
            SharedInstance.getInstance().updateActivity();
            String infoPlistPath = appPath + "/Contents/Info.plist";
            File infoPlistFile = new File(infoPlistPath);

            FileInputStream inputStream = new FileInputStream(infoPlistFile);
            // The buffer is sized to the whole file and filled by a single read call; the bytes
            // are decoded with the platform default charset.
            byte[] buffer = new byte[(int) infoPlistFile.length()];
            inputStream.read(buffer);
            inputStream.close();

            String infoPlistContent = new String(buffer);

            logger.info("Info Plist Data" + infoPlistContent);
            // \s* allows a newline and indentation between the key and its string, and the lazy
            // group stops at the first closing tag:
            // "<key>CFBundleShortVersionString</key>\n\t<string>14.2</string>" gives "14.2".
            Pattern pattern = Pattern.compile("<key>CFBundleShortVersionString</key>\\s*<string>(.*?)</string>");
            Matcher matcher = pattern.matcher(infoPlistContent);
            SharedInstance.getInstance().updateActivity();
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return "";
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns the first app-version value found in the file, or null when the file is missing,
     * unreadable, has no match, or reading fails. Only digits and dots are captured, so
     * "app-version=2.3.1-beta" gives "2.3.1"; a line that mentions app-version without such a
     * value is skipped and the search goes on.
     */
    public static String extractAppVersion(String filePath) {
        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            logger.info("WinDiag Config File not exist:" );
            return null;
        }
        if (!Files.isReadable(path)) {
            logger.info("WinDiag Config File Can't Read" + filePath);
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(path);
            for (String line : lines) {
                if (line.contains("app-version")) {
                    Matcher matcher = Pattern.compile("app-version=([\\d.]+)").matcher(line);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletion runs on the common fork-join pool, so this returns before the file is gone and the
     * result is only logged. File.delete also fails on a directory that is not empty.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            CompletableFuture.supplyAsync(() -> file.delete())
                    .thenAccept(deleted -> {
                        if (deleted) {
                            logger.info("File deleted successfully from path: " + path);
                        } else {
                            logger.info("Failed to delete the file from path: " + path);
                        }
                    });
        }
    }


    /**
     * Does nothing when the path is missing or is not a directory; otherwise deletes on the
     * calling thread and only logs the outcome.
     */
    public static void deleteFolder(String path) {
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            boolean deleted = deleteDirectoryRecursively(folder);
            if (deleted) {
                logger.info("Folder deleted successfully from path: " + path);
            } else {
                logger.info("Failed to delete the folder from path: " + path);
            }
        }
    }
    /**
     * Finds the first run that looks like \\server\share in the input and appends the driver
     * manager script path to it; null means no such run or an empty input. Both parts take any
     * non-space characters, so "net use Z: \\host\share\sub /y" keeps "\\host\share\sub" and
     * appends the suffix after it.
     */
    public static String buildDriverExePath(String input) {
        if (input == null || input.isEmpty()) return null;
        // Match UNC path: \\server\share
        Pattern pattern = Pattern.compile("(\\\\\\\\[^\\s]+\\\\[^\\s]+)");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String uncPath = matcher.group(1);
            return uncPath + "\\FilterDrivers\\driverManager.bat";
        }
        return null;
    }

    /**
     * Deletes on the calling thread and returns the result. True is also returned when there was
     * nothing to delete, including when the path names a plain file, which is left in place.
     */
    public static boolean deleteFolderSync(String path) {
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            boolean deleted = deleteDirectoryRecursively(folder);
            if (deleted) {
                logger.info("Folder deleted successfully from path: " + path);
            } else {
                logger.info("Failed to delete the folder from path: " + path);
            }
            return deleted;
        }
        return true;
    }

    /**
     * Deletes children depth first before the directory itself. Each child's result is ignored;
     * only the final delete is reported, and it fails if any child remained. For a plain file,
     * listFiles returns null and the file alone is deleted.
     */
    private static boolean deleteDirectoryRecursively(File directory) {
        File[] allContents = directory.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectoryRecursively(file);
            }
        }
        return directory.delete();
    }

    /**
     * Files.delete throws for a missing file or a non-empty directory; both cases are logged as a
     * failure and not passed on.
     */
    public static void deleteFilePermanently(String filePath) {
        // Create a Path object from the file path
        Path path = new File(filePath).toPath();

        try {
            // Delete the file permanently
            Files.delete(path);
            logger.info("File deleted permanently: " + filePath);
        } catch (IOException e) {
            logger.info("Failed to permanently delete the file: " + filePath);
            e.printStackTrace();
        }
    }


    /**
     * Usable space in decimal gigabytes, 10^9 bytes each, so 250,000,000,000 free bytes gives
     * 250.0. A path that does not name a partition gives 0 from getUsableSpace.
     */
    public static double getFreeSpace(Path downloadFolder) {
        try {
            File  downloadFolderFile = downloadFolder.toFile();
            long freeSpace = downloadFolderFile.getUsableSpace();
            logger.info("freeSpace: " + freeSpace);
            return bytesToGigabytes(freeSpace);
        } catch (Exception e) {
            logger.info("Exception: " + e.getMessage());
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Adds up the remote sizes of only those files not already in the local download folders, and
     * counts the preboot image only when it is required. For example, with preboot not needed, an
     * OS image of 12,000,000,000 bytes and an app of 800,000,000 bytes both missing, the result is
     * 12.8. Any exception leaves the total at 0.0.
     */
    public static double totalRequiredSpace(MacOSInfo.OSInfo osInfo) {
        double totalRequiredSize = 0.0;
        try {
            long preBootSize = 0;
            if (osInfo.isPrebootRequired() && !isFileExists(Constants.LOCAL_DOWNLOAD_OS_PATH + osInfo.getPreboot_name())) {
                // A size lookup that fails adds 0 and does not stop the sum.
                preBootSize = getFileSize(CloudImageUrls.primary(osInfo.getPreboot_name()));
            }
            long osSize = 0;
            if (!isFileExists(Constants.LOCAL_DOWNLOAD_OS_PATH + osInfo.getOslink())) {
                osSize = getFileSize(CloudImageUrls.primary(osInfo.getOslink()));
            }

            long appSize = 0;
            if (!isFileExists(Constants.LOCAL_DOWNLOAD_APP_PATH + osInfo.getApplink())) {
                appSize = getFileSize(CloudImageUrls.primary(osInfo.getApplink()));
            }
            totalRequiredSize = bytesToGigabytes(preBootSize + osSize + appSize);
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage());
        }

        return totalRequiredSize;
    }

    /**
     * Asks the effective download URL first and accepts any positive size. Otherwise it tries the
     * fallback URL, but only when one exists and differs from the first, and returns that result
     * as is, which can be 0 on error or -1 when the server sends no length.
     */
    public static long getFileSize(String fileUrl) {
        // Try the effective download URL first, then the fallback URL.
        String url = CloudImageUrls.effectiveDownloadUrl(fileUrl);
        long size = getFileSizeFromUrl(url);
        if (size > 0) return size;

        String fallbackUrl = CloudImageUrls.toFallbackUrl(fileUrl);
        if (fallbackUrl != null && !fallbackUrl.equals(url)) {
            // Called before knowing whether the fallback answers, whenever the first URL gave no
            // positive size.
            CloudImageUrls.markCdnUnavailable();
            return getFileSizeFromUrl(fallbackUrl);
        }
        return 0;
    }

    /**
     * Opens a GET with 10-second connect and read timeouts and reads Content-Length without
     * reading the body. Any exception, including an HTTP error status raised by getInputStream,
     * gives 0; the connection is disconnected in every case.
     */
    private static long getFileSizeFromUrl(String fileUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Force connection establishment before asking Content-Length.
            connection.getInputStream();
            return connection.getContentLengthLong();
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            return 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * MAC_APP downloads are shown in decimal megabytes and all other types in gigabytes, each with
     * one decimal in the default locale: 1,536,000,000 of 12,000,000,000 bytes gives "1.5/12.0
     * GB".
     */
    public static String formatDownloadProgress(long downloadedBytes, long totalFileSize, DownloadType downloadType) {

        if (downloadType == DownloadType.MAC_APP) {
            double downloadedMB = bytesToMegabytes(downloadedBytes);
            double totalMB = bytesToMegabytes(totalFileSize);
            return String.format("%.1f/%.1f MB", downloadedMB, totalMB);
        }
        double downloadedGB = bytesToGigabytes(downloadedBytes);
        double totalGB = bytesToGigabytes(totalFileSize);
        return String.format("%.1f/%.1f GB", downloadedGB, totalGB);

    }
    public static double bytesToGigabytes(long bytes) {
        // Decimal units: one gigabyte is 1000 megabytes, and one megabyte is 1,000,000 bytes.
        return bytesToMegabytes(bytes) / 1000.0;
    }

    public static double bytesToMegabytes(long bytes) {
        return bytes / 1000000.0;
    }

    public static boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }


    /**
     * Reads the saved info.json for the current platform and, as a side effect, restores the saved
     * language into SharedInstance. On Windows it returns the single OSInfo object, or null when
     * that key is missing. On macOS it walks the OSInfo array and returns the first entry whose
     * oslink equals osName, ignoring case. Null also covers a missing file and a read failure.
     */
    public static JsonNode getOsDetailsFromSavedInfo(String osName) {
        String filePath = Constants.LOCAL_DOWNLOAD_OS_PATH + "info.json";

        // The Windows copy lives under TINY_OS_PATH and the macOS copy under
        // LOCAL_DOWNLOAD_OS_PATH, matching where saveJsonInFile writes them.
        if (ExternalDrive.osChecker instanceof WindowsOsChecker) {
            filePath  = Constants.TINY_OS_PATH + "/info.json";
        }


        try {

            if(!isFileExists(filePath)){
                return  null;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(new File(filePath));

            // The language is restored before the OS lookup, so it is applied even when no
            // matching OS entry is found.
            if (rootNode.has("language")) {
                String savedLang = rootNode.get("language").asText();
                SharedInstance.getInstance().setCurrentLanguage(savedLang);
            }

            // Windows path: "OSInfo" is a single object at root level
            if (ExternalDrive.osChecker instanceof WindowsOsChecker) {
                return rootNode.get("OSInfo");
            }

            // macOS path: "OSInfo" is an array, search by oslink
            if (rootNode.has("OSInfo")) {
                JsonNode macOSInfoNode = rootNode.get("OSInfo");
                for (JsonNode osNode : macOSInfoNode) {
                    if (osNode.has("oslink") &&
                            osNode.get("oslink").asText().equalsIgnoreCase(osName)) {
                        return osNode;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True means the saved OS image should be downloaded again. On Windows, no saved entry means
     * true; on macOS, no saved entry means false. Otherwise the saved entry's dmg_version is
     * compared with the current SharedInstance OS info, and any exception, such as a missing
     * current OS info, also gives true.
     */
    public static boolean isOsOtaRequired(String dmg) {

        try {
            JsonNode jsonNode = getOsDetailsFromSavedInfo(dmg);
            // Windows needs OTA when no saved OS info is found
            if (jsonNode == null && ExternalDrive.osChecker instanceof WindowsOsChecker) {
                return true;
            }
            if (jsonNode == null) {
                return false;
            }

            // Proceed with normal logic if jsonNode is found
            logger.info("jsonNode: " + jsonNode);
            // The Jackson node is turned back into JSON text so that Gson can map it onto the
            // OSInfo model.
            Gson gson = new GsonBuilder().create();
            MacOSInfo.OSInfo selectedOs = gson.fromJson(jsonNode.toString(), MacOSInfo.OSInfo.class);
            logger.info("selectedOs: " + selectedOs);

            if (!SharedInstance.getInstance().getOsInfo().getDmg_version().equals(selectedOs.getDmg_version())) {
                return true;
            }

        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            return true;
        }
        return false;
    }

    /** Result of WinPE OTA evaluation. */
    public static class WinPeOtaResult {
        /**
         * Set to true when a WinPE download should run.
         */
        private boolean required;
        /**
         * True when the cloud metadata could not be fetched or had no window entries; required is
         * then false and error holds the reason.
         */
        private boolean cloudFetchFailed;
        /**
         * True when the cloud metadata carries no WinPE version, so the decision rests only on
         * whether the zip exists.
         */
        private boolean legacyFallback;
        /**
         * Set on both the versioned path and the legacy path; it stays null when the cloud fetch
         * failed.
         */
        private String imageUrl;
        /**
         * Set only when the cloud gave a WinPE version.
         */
        private WinPeInfo cloudWinPe;
        private String error;

        public boolean isRequired() { return required; }
        public void setRequired(boolean required) { this.required = required; }
        public boolean isCloudFetchFailed() { return cloudFetchFailed; }
        public void setCloudFetchFailed(boolean cloudFetchFailed) { this.cloudFetchFailed = cloudFetchFailed; }
        public boolean isLegacyFallback() { return legacyFallback; }
        public void setLegacyFallback(boolean legacyFallback) { this.legacyFallback = legacyFallback; }
        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public WinPeInfo getCloudWinPe() { return cloudWinPe; }
        public void setCloudWinPe(WinPeInfo cloudWinPe) { this.cloudWinPe = cloudWinPe; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
    }

    /**
     * Copies only version and image name out of a window entry.
     */
    private static WinPeInfo toWinPeInfo(MacOSInfo.OSInfo entry) {
        if (entry == null) {
            return null;
        }
        WinPeInfo info = new WinPeInfo();
        info.setVersion(entry.getVersion());
        info.setImageName(entry.getImageName());
        return info;
    }

    /**
     * Checks three sources in order: the dedicated WinPE entry when it has a version, then the
     * WinPE object embedded in the first window entry when it has a version, then null. A null or
     * empty window list returns null before either source is looked at.
     */
    private static WinPeInfo resolveCloudWinPeInfo(MacOSInfo macOSInfo) {
        if (macOSInfo == null || macOSInfo.getWindow() == null || macOSInfo.getWindow().isEmpty()) {
            return null;
        }
        MacOSInfo.OSInfo winPeEntry = macOSInfo.getWinPeOsInfo();
        if (winPeEntry != null) {
            WinPeInfo fromEntry = toWinPeInfo(winPeEntry);
            if (fromEntry != null && !StringUtil.isNullOrEmpty(fromEntry.getVersion())) {
                return fromEntry;
            }
        }
        // Legacy fallback: embedded WinPE object on the first window entry.
        MacOSInfo.OSInfo firstEntry = macOSInfo.getWindow().get(0);
        if (firstEntry != null && firstEntry.getWinpe() != null
                && !StringUtil.isNullOrEmpty(firstEntry.getWinpe().getVersion())) {
            return firstEntry.getWinpe();
        }
        return null;
    }

    /**
     * join blocks the calling thread until the cloud request finishes; a failed request comes back
     * as null after being logged, just like metadata without a WinPE entry.
     */
    public static WinPeInfo fetchCloudWinPeInfo() {
        try {
            MacOSInfo macOSInfo = CloudService.getOsInfoList().join();
            WinPeInfo winPeInfo = resolveCloudWinPeInfo(macOSInfo);
            if (winPeInfo == null) {
                logger.info("WinPE OTA: cloud OS info has no WinPE entry.");
            }
            return winPeInfo;
        } catch (Exception ex) {
            logger.error("WinPE OTA: failed to fetch cloud OS info: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the file is missing or cannot be parsed; Gson also returns null for an
     * empty file.
     */
    public static WinPeInfo readLocalWinPeInfo() {
        try {
            Path localPath = Paths.get(Constants.WIN_PE_INFO_LOCAL_PATH);
            if (!Files.exists(localPath)) {
                return null;
            }
            Gson gson = new GsonBuilder().create();
            try (Reader reader = Files.newBufferedReader(localPath, StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, WinPeInfo.class);
            }
        } catch (Exception ex) {
            logger.error("WinPE OTA: failed to read local winpe-info.json: " + ex.getMessage());
            return null;
        }
    }

    /**
     * A null argument is ignored. Parent folders are created first, and the writer truncates any
     * earlier file, so only the latest info remains, written as pretty JSON.
     */
    public static void saveLocalWinPeInfo(WinPeInfo winPeInfo) {
        if (winPeInfo == null) {
            return;
        }
        try {
            Path localPath = Paths.get(Constants.WIN_PE_INFO_LOCAL_PATH);
            Files.createDirectories(localPath.getParent());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (Writer writer = Files.newBufferedWriter(localPath, StandardCharsets.UTF_8)) {
                gson.toJson(winPeInfo, writer);
            }
            logger.info("WinPE OTA: saved local winpe-info.json: " + winPeInfo);
        } catch (IOException ex) {
            logger.error("WinPE OTA: failed to save winpe-info.json: " + ex.getMessage());
        }
    }

    /** Removes downloaded zip, extracted folder and partial download parts. */
    public static void purgeLocalWinPeBeforeDownload() {
        // deleteFile works asynchronously, so the zip may still exist when this returns, while the
        // two folder deletions below finish before it does.
        deleteFile(Constants.WIN_PE_PATH);
        deleteFolderSync(Constants.WIN_PE_FOLDER_PATH);
        // The partsWinP folder under the WinDiag download path holds the partial download parts.
        deleteFolderSync(Paths.get(Constants.WIN_DIAG_DOWNLOAD_PATH, "partsWinP").toString());
        logger.info("WinPE OTA: purged local WinPE zip, extracted folder, and partial download parts.");
    }

    /**
     * A null or empty value on either side counts as no match, so missing local info always asks
     * for a download. Otherwise both sides are trimmed and compared ignoring case, so " 10.0.1 "
     * matches "10.0.1".
     */
    private static boolean winPeVersionsMatch(String localVersion, String cloudVersion) {
        if (StringUtil.isNullOrEmpty(localVersion) || StringUtil.isNullOrEmpty(cloudVersion)) {
            return false;
        }
        return localVersion.trim().equalsIgnoreCase(cloudVersion.trim());
    }

    /**
     * Uses the cloud image name when it has one and "WinPE.zip" otherwise, then passes the full
     * address to CloudImageUrls.effectiveDownloadUrl.
     */
    private static String resolveWinPeImageUrl(WinPeInfo cloudWinPe) {
        String imageName = cloudWinPe != null && !StringUtil.isNullOrEmpty(cloudWinPe.getImageName())
                ? cloudWinPe.getImageName()
                : "WinPE.zip";
        return CloudImageUrls.effectiveDownloadUrl(
                "https://images.cloner.example/WinPE/" + imageName);
    }

    /**
     * A failed fetch or missing window entries gives required false with cloudFetchFailed set.
     * When the cloud has a WinPE version, required is false only if the local version matches it
     * and the zip exists: local 1.2 against cloud 1.3 gives true, and 1.3 against 1.3 with the zip
     * missing also gives true. Without a cloud version, required is true only when the zip is
     * missing.
     */
    public static WinPeOtaResult isWinPeOtaRequired() {
        WinPeOtaResult result = new WinPeOtaResult();
        MacOSInfo macOSInfo;
        try {
            // The cloud list is fetched here on its own, separately from fetchCloudWinPeInfo, and
            // join blocks until it arrives.
            macOSInfo = CloudService.getOsInfoList().join();
        } catch (Exception ex) {
            result.setCloudFetchFailed(true);
            result.setRequired(false);
            result.setError("Unable to fetch cloud OS info: " + ex.getMessage());
            return result;
        }
        if (macOSInfo == null || macOSInfo.getWindow() == null || macOSInfo.getWindow().isEmpty()) {
            result.setCloudFetchFailed(true);
            result.setRequired(false);
            result.setError("Cloud OS info is missing the window entry.");
            return result;
        }

        WinPeInfo cloudWinPe = resolveCloudWinPeInfo(macOSInfo);
        boolean zipExists = Files.exists(Paths.get(Constants.WIN_PE_PATH));

        if (cloudWinPe != null && !StringUtil.isNullOrEmpty(cloudWinPe.getVersion())) {
            result.setCloudWinPe(cloudWinPe);
            result.setImageUrl(resolveWinPeImageUrl(cloudWinPe));

            WinPeInfo localWinPe = readLocalWinPeInfo();
            String localVersion = localWinPe != null ? localWinPe.getVersion() : null;
            logger.info("WinPE OTA: localVersion=" + localVersion
                    + ", cloudVersion=" + cloudWinPe.getVersion()
                    + ", zipExists=" + zipExists);

            if (winPeVersionsMatch(localVersion, cloudWinPe.getVersion()) && zipExists) {
                result.setRequired(false);
                return result;
            }

            // Version mismatch → OTA. Version match but zip missing → also OTA (re-download).
            result.setRequired(true);
            return result;
        }

        // Cloud metadata does not carry WinPE info — preserve legacy existence-based behavior.
        result.setLegacyFallback(true);
        result.setImageUrl(CloudImageUrls.effectiveDownloadUrl(
                "https://legacy-images.example/WinPE/WinPE.zip"));
        result.setRequired(!zipExists);
        logger.info("WinPE OTA: using legacy existence check (cloud WinPE entry missing). required="
                + result.isRequired());
        return result;
    }





    /**
     * Moves source/osDmg to target/osDmg and replaces any file already there. A failure is only
     * logged, and the caller is not told.
     */
    public static void moveDownloadedOsToMainDir(String source, String target, String osDmg) {
        try {

            Path sourcePath = Paths.get(source, osDmg);
            Path targetPath = Paths.get(target, osDmg);
            // Move the file, then remove any leftover source file
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            // After a successful move the source no longer exists, so this normally does nothing.
            Files.deleteIfExists(sourcePath);
            logger.info(osDmg + " moved and deleted successfully.");
        } catch (IOException e) {
            logger.error("Error moving or deleting file Exception: " + e.getMessage());
        }
    }

    /**
     * Saves the current language and OS info as JSON to info.json.
     */

    public static void saveJsonInFile() {
        Gson gson = new Gson();
        Map<String, Object> dataToSave = new HashMap<>();
        dataToSave.put("language", SharedInstance.getInstance().getCurrentLanguage());

        // Per-OS info.json file
        String filePath = Constants.LOCAL_DOWNLOAD_OS_PATH + "info.json";

        // Both platforms store their data under the "OSInfo" key that getOsDetailsFromSavedInfo
        // reads: Windows stores the single current OS info, and macOS stores the whole macOS info.
        if (ExternalDrive.osChecker instanceof WindowsOsChecker) {
            dataToSave.put("OSInfo", SharedInstance.getInstance().getOsInfo());
            filePath = Constants.TINY_OS_PATH + "/info.json";
        } else {
            dataToSave.put("OSInfo", SharedInstance.getInstance().getMacOSInfo());
        }

        String json = gson.toJson(dataToSave);
        try {
            File file = new File(filePath);

            // If the old file cannot be deleted, it is kept and nothing is written; if deletion
            // succeeds but the write fails, no file is left.
            if (file.exists() && !file.delete()) {
                logger.error("Failed to delete existing file: " + filePath);
                return;
            }

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
                writer.write(json);
                logger.info("JSON response saved to file: " + filePath);
            }
        } catch (IOException e) {
            logger.error("Failed to save JSON to file: " + e.getMessage());
        }
    }

    /**
     * Stores rather than returns: the first SPHardwareDataType entry's serial_number goes into
     * SharedInstance, or the placeholder text when the field is absent. An empty array changes
     * nothing, and a missing array key or invalid JSON throws JSONException to the caller.
     */
    public static void getSerialNumber(String jsonResponse) {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        JSONArray hardwareArray = jsonObject.getJSONArray("SPHardwareDataType");
        if (!hardwareArray.isEmpty()) {
            JSONObject hardwareInfo = hardwareArray.getJSONObject(0);
            String serialNumber = hardwareInfo.optString("serial_number", "Serial number not found");

            // Store the serial number in the SharedInstance
            SharedInstance.getInstance().setDeviceSerial(serialNumber);
        }
    }

    /**
     * Creates any missing parent folders and succeeds when the directory already exists; it throws
     * when a file that is not a directory is in the way.
     */
    public static Path ensureDirectory(String dirPathStr) throws IOException {
        Path dirPath = Paths.get(dirPathStr);
        return Files.createDirectories(dirPath);
    }


    /**
     * Each item is expected to look like "Index: 2, DriveLetter: E". The text after the first
     * colon of each comma part gives index 2 and letter "E:", and the item is kept only if some
     * driveList entry contains "Drive E:". The result is then {"Index":2,"DriveLetter":"E:"}.
     * Malformed items are skipped silently by the catch, and each item adds at most one node.
     */
    public static ArrayNode filterArrayNode(ArrayNode arrayNode, List<String> driveList) {
        ObjectMapper objectMapper = new ObjectMapper();
        ArrayNode filteredArray = objectMapper.createArrayNode();

        for (int i = 0; i < arrayNode.size(); i++) {
            String item = arrayNode.get(i).asText();
            String[] parts = item.split(",");


            if (parts.length > 1) {
                try {
                    String indexPart = parts[0].split(":")[1].trim();  // Extract the index
                    String driveLetterPart = parts[1].split(":")[1].trim() + ":";  // Extract the drive letter

                    int index = Integer.parseInt(indexPart);

                    for (String drive : driveList) {


                        if (drive.contains("Drive " + driveLetterPart)) {
                            ObjectNode driveNode = objectMapper.createObjectNode();
                            driveNode.put("Index", index);
                            driveNode.put("DriveLetter", driveLetterPart);
                            filteredArray.add(driveNode);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }


        }

        return filteredArray;
    }


    /**
     * Sends a HEAD request to a fixed public HTTPS address with 1.5-second timeouts and treats any
     * status from 200 to 399 as online. Any I/O failure, including a timeout, means offline.
     */
    public static boolean isInternetAvailable() {
        try {
            URL url = new URL("https://www.google.com/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            return 200 <= responseCode && responseCode <= 399;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * The jpackage launcher sets jpackage.app-path; when it is absent or empty, the app is taken
     * to be running outside an installed package.
     */
    public static boolean isRunningInDebugMode() {
        logger.info("Cloner Application release path");

        String path =  System.getProperty("jpackage.app-path");

        logger.info("Cloner Application started from Installer" + path );

        return  path == null || path.isEmpty();

    }

    /**
     * Sets the DOS hidden attribute. On a file system without a DOS attribute view, setAttribute
     * throws, and that is caught and logged, so the returned future still completes normally.
     */
    public static CompletableFuture<Void> hideFolderAsync(Path folderPath) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (Files.exists(folderPath)) {
                    Files.setAttribute(folderPath, "dos:hidden", true);
                    System.out.println("Folder hidden: " + folderPath);
                    logger.info("Folder hidden: " + folderPath);
                } else {
                    System.out.println("Folder does not exist: " + folderPath);
                    logger.info("Folder does not exist: " + folderPath);
                }
            } catch (Exception e) {
                System.out.println("Failed to hide folder: " + folderPath);
                logger.info("Failed to hide folder: " + folderPath);
            }
        });
    }

    /**
     * Unzips on the common pool, posting each progress percent to the FX thread. The percent is
     * bytes written against the total uncompressed size, so 50 MB written of 200 MB gives 25. Any
     * failure is reported through listener.generalErrorUpdate and not through the future, which
     * completes normally either way.
     */
    public static CompletableFuture<Void> extract(Path zipFile, Path destDir,
                                                  Consumer<Integer> progressCallback,
                                                  ViewHandler listener) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Clears an earlier error message in the view before the work starts.
                Platform.runLater(() -> listener.generalErrorUpdate(false, ""));

                if (!Files.exists(destDir)) {
                    Files.createDirectories(destDir);
                }

                // If calculateTotalSize fails and returns 0, the division below throws
                // ArithmeticException, and the outer catch reports it like any other failure.
                long totalBytes = calculateTotalSize(zipFile);
                long extractedBytes = 0;

                byte[] buffer = new byte[8192];

                try (ZipFile zip = new ZipFile(zipFile.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();

                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        Path outPath = destDir.resolve(entry.getName());
                        // Rejects an entry whose normalized path leaves destDir, such as "../x";
                        // the exception ends the whole extraction.
                        if (!outPath.toAbsolutePath().normalize()
                                .startsWith(destDir.toAbsolutePath().normalize())) {
                            throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
                        }

                        if (entry.isDirectory()) {
                            Files.createDirectories(outPath);
                            continue;
                        }

                        // Parent folders are created for each file, because a file entry can come
                        // before its directory entry or have none.
                        Files.createDirectories(outPath.getParent());

                        try (InputStream in = zip.getInputStream(entry);
                             OutputStream out = Files.newOutputStream(outPath)) {

                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                                extractedBytes += len;

                                // Computed once per 8 KB buffer, so the same percent can be posted
                                // many times; the product is taken in long arithmetic before
                                // dividing.
                                int percent = (int) ((extractedBytes * 100) / totalBytes);
                                if (progressCallback != null) {
                                    Platform.runLater(() -> progressCallback.accept(percent));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Error while extracting system Img...." + e.getMessage());
                Platform.runLater(() -> listener.generalErrorUpdate(true, "Unable to extract system Img to internal Folder... "));
            }
        });
    }

    /**
     * Sums the uncompressed sizes of file entries and returns at least 1, so an archive holding
     * only folders still gives a usable divisor. It returns 0 when the archive cannot be read.
     */
    private static long calculateTotalSize(Path zipFile) {
        try {
            long size = 0;
            logger.info("calculating File size....");
            try (ZipFile zip = new ZipFile(zipFile.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        size += entry.getSize();
                    }
                }
            }
            return Math.max(size, 1); // avoid division by zero
        }catch (Exception e){
            logger.info("Error while getting extracted file Size....");
        }
      return 0;
    }


    /**
     * Lists only regular files ending in ".7z" directly inside
     * ~/Downloads/WinDiagZip/default_drivers, with no recursion, and returns their names. A
     * missing or unreadable folder gives an empty list; both result lists are unmodifiable.
     */
    public static List<String> getDriverNamesFromDownloads() {
        Path downloadsDir = Paths.get(System.getProperty("user.home"), "Downloads", "WinDiagZip");
        Path driversDir = downloadsDir.resolve("default_drivers/");

        try (Stream<Path> paths = Files.list(driversDir)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".7z"))
                    .map(p -> p.getFileName().toString())
                    .toList();
        } catch (IOException e) {
            logger.info("Failed to read drivers folder" + e.getMessage());
            return List.of();
        }
    }

    /**
     * Runs on the calling thread. The callback gets true when a file was deleted and false when
     * none existed or deletion failed; the success message is logged in both of the first two
     * cases.
     */
    public static void deleteZipFile(Path zipPath, Consumer<Boolean> callback) {
        try {
            logger.info("Start deleting drivers.zip from WinDiagZip...");
            boolean deleted = Files.deleteIfExists(zipPath);
            logger.info("Deleting drivers.zip from WinDiagZip Success...");
            callback.accept(deleted);
        } catch (IOException e) {
            logger.info("Deleting drivers.zip from WinDiagZip Failed..." + e.getMessage());
            callback.accept(false);
        }
    }
    /**
     * The returned future completes when a progress callback reports exactly 100, and that
     * completion happens on the FX thread. If extraction fails, or the archive yields no bytes,
     * the partly extracted folder is removed and the future completes exceptionally. Extraction is
     * skipped whenever Constants.WIN_PE_FOLDER_PATH exists, whatever destinationPath is.
     */
    public static CompletableFuture<Void> extractFolderAsync(Path srcPath,Path destinationPath,ViewHandler listener) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if(!Files.exists(Paths.get(Constants.WIN_PE_FOLDER_PATH))) {
            logger.info("WinPE Folder Path " + destinationPath.toAbsolutePath().toString() + "not exist");
            // The progress lambda runs on the FX thread because extract posts it there.
            extract(srcPath, destinationPath, percent -> {
                        listener.handleProgress("Extracting WinPE Config Folder", percent);
                        // Only an exact 100 completes the future; that happens when the bytes
                        // written reach the summed entry sizes on the last buffer.
                        if (percent == 100) {
                            logger.info("Extracting WinPE Folder Successful..");
                            future.complete(null);
                        }
                    }, listener)
                    // Posted after the last progress update, so it acts only when extraction ended
                    // without reaching 100.
                    .whenComplete((done, error) -> Platform.runLater(() -> {
                        if (!future.isDone()) {
                            // Runs on the FX thread inside runLater, so the cleanup delete happens
                            // there too.
                            deleteFolder(destinationPath.toString());
                            future.completeExceptionally(new IOException("Unable to extract system Img to internal Folder... "));
                        }
                    }));
        }else{
            logger.info("WinPE Folder Path" + destinationPath.toAbsolutePath().toString() + "already exist");
            // The check looks at Constants.WIN_PE_FOLDER_PATH and not at destinationPath, so any
            // existing WinPE folder counts as done.
            future.complete(null);
        }
        return future;
    }

    /**
     * Creates parent folders and an empty UTF-8 file when none exists and leaves an existing file
     * alone. CREATE_NEW makes the write fail if the file appears in the meantime, and that failure
     * is only logged.
     */
    public static void createInfoFileIfNotExists(Path filePath) {
        try {
            logger.info("Creating drivers text File");
            Files.createDirectories(filePath.getParent());
            if (!Files.exists(filePath)) {
                logger.info("drivers text file not present");
                Files.writeString(filePath,"", StandardCharsets.UTF_8,StandardOpenOption.CREATE_NEW);
            }else{
                logger.info("drivers text file already present");
            }
        } catch (IOException e) {
            logger.info("Failed to create drivers textFile" + e.getMessage());
        }
    }
    /**
     * Runs on the calling thread and returns only after copying and deleting are done. One pass
     * sums the file sizes, a second copies the tree with progress, and a third deletes the source.
     * I/O errors from the walks and copies come back wrapped in RuntimeException.
     */
    public static void moveFolderAsync(Path source, Path target, Consumer<Integer> progressCallback) {
        try {
            AtomicLong total = new AtomicLong();
            Files.walk(source).filter(Files::isRegularFile)
                    .forEach(p -> {
                        try {
                            total.addAndGet(Files.size(p));
                        } catch (IOException ignored) {
                        }
                    });
            AtomicLong copied = new AtomicLong();
            // A one-element array lets the anonymous visitor update the last percent sent.
            int[] last = {-1};
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Files.createDirectories(target.resolve(source.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path dest = target.resolve(source.relativize(file));
                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                    copied.addAndGet(attrs.size());
                    if (progressCallback != null && total.get() > 0) {
                        // For example, 100 of 400 bytes copied gives 25; a callback is made only
                        // when the value changes.
                        int percent =
                                (int) (copied.get() * 100 / total.get());
                        percent = Math.min(percent, 100);
                        if (percent != last[0]) {
                            last[0] = percent;
                            progressCallback.accept(percent);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Reverse path order puts "a/b/c" before "a/b", so each folder is empty by the time it
            // is deleted. Failed deletions are ignored, so parts of the source can remain.
            Files.walk(source)
                    .sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (IOException ignored) {
                        }
                    });
            // Makes sure that 100 is reported even when the source held no bytes, in which case no
            // progress was sent during copying.
            if (progressCallback != null && last[0] != 100) {
                progressCallback.accept(100);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * False when the folder does not exist or cannot be walked. Files whose size cannot be read
     * count as 0, and a size equal to the limit passes.
     */
    public boolean isFolderWithinLimit(String driversPath, long maxSizeBytes) {
        Path dir = Paths.get(driversPath);
        if (!Files.exists(dir)) return false;
        try (Stream<Path> walk = Files.walk(dir)) {
            long size = walk
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException ex) {
                            return 0L;
                        }
                    })
                    .sum();
            return size <= maxSizeBytes;
        } catch (IOException e) {
            logger.info("Got error while retrieving folder size" + e.getMessage());
           return  false;
        }
    }

    /**
     * Unzips on the calling thread and returns false on any I/O error, possibly with part of the
     * output already written. mkdir creates only the last folder, so the parent of destDirectory
     * must already exist.
     */
    static boolean unzipFile(String zipFilePath, String destDirectory) {
        try {
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            String destCanonical = destDir.getCanonicalPath();
            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
                ZipEntry entry = zipIn.getNextEntry();
                while (entry != null) {
                    String filePath = destDirectory + File.separator + entry.getName();
                    String entryCanonical = new File(filePath).getCanonicalPath();
                    // Appending the separator stops a sibling such as "/out2" from passing as
                    // inside "/out"; the entry may also equal the folder itself.
                    if (!entryCanonical.equals(destCanonical)
                            && !entryCanonical.startsWith(destCanonical + File.separator)) {
                        throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
                    }
                    if (!entry.isDirectory()) {
                        // No parent folders are created for a file entry, so its folder must
                        // already exist or have appeared earlier as a directory entry; otherwise
                        // opening the output throws and the unzip returns false.
                        extractFile(zipIn, filePath);
                    } else {
                        File dir = new File(filePath);
                        dir.mkdirs();
                    }
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }
            return true;
        } catch (IOException e) {
            logger.error("Unzip failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * A read of -1 marks the end of the current entry, not of the whole archive, so the caller can
     * move on to the next entry afterwards.
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        try (java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[4096];
            int read;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Deletes the existing WinPE image mount directory (if present) and recreates an empty one.
     */
    public static boolean resetWinPeMountDirectory() {
        try {
            Path mountDir = Paths.get(Constants.WIN_PE_MOUNT_PATH);
            if (Files.exists(mountDir)) {
                logger.info("Deleting existing WinPE mount folder: " + mountDir);
                // The delete result is not checked, and createDirectories also succeeds on a
                // folder that still exists, so true means only that the mount folder exists
                // afterward.
                Util.deleteFolderSync(mountDir.toAbsolutePath().toString());
            }
            Files.createDirectories(mountDir);
            logger.info("Image mount path cleaned: " + mountDir);
            return true;
        } catch (Exception mountEx) {
            logger.error("Failed to clean mount path: " + mountEx.getMessage());
            return false;
        }
    }

    /**
     * Directory that contains {@code app/res}; resolved from user.dir or the jpackage
     * application path and cached after the first call.
     */
    public static Path getApplicationRoot() {
        // Tries three sources in order: user.dir when it contains app/res, then the folder holding
        // the jpackage launcher, then user.dir anyway. There is no locking, so concurrent first
        // calls may each compute and store the value.
        if (cachedApplicationRoot != null) {
            return cachedApplicationRoot;
        }
        Path userDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
        if (Files.isDirectory(userDir.resolve("app").resolve("res"))) {
            cachedApplicationRoot = userDir;
        } else {
            String jpackageExe = System.getProperty("jpackage.app-path");
            if (jpackageExe != null && !jpackageExe.isBlank()) {
                // The launcher's parent folder is taken as the root; for a launcher at
                // root/bin/tool that is root/bin.
                cachedApplicationRoot = Paths.get(jpackageExe).getParent().toAbsolutePath().normalize();
            } else {
                logger.info("App root fallback to user.dir (app/res not found): " + userDir);
                cachedApplicationRoot = userDir;
            }
        }
        logger.info("Application root resolved: " + cachedApplicationRoot
                + " user.dir=" + userDir
                + " jpackage.app-path=" + System.getProperty("jpackage.app-path"));
        return cachedApplicationRoot;
    }

    public static Path getGeneralDriversSourcePath() {
        return getApplicationRoot()
                .resolve("app")
                .resolve("res")
                .resolve("extensions")
                .resolve("general");
    }

    /** {@code app/res} under the application root. */
    public static Path getAppResPath() {
        return getApplicationRoot().resolve("app").resolve("res");
    }

    /** Development/repo layout, or installed {@code app/res/PXE-windows}. */
    public static Path getPxeWindowsRoot() {
        // Prefers root/res/PXE-windows, then root/app/res/PXE-windows, and falls back to the first
        // path even when neither exists, so callers may get a path that is not there.
        Path devLayout = getApplicationRoot().resolve("res").resolve("PXE-windows");
        if (Files.isDirectory(devLayout)) {
            return devLayout;
        }
        Path packagedLayout = getAppResPath().resolve("PXE-windows");
        if (Files.isDirectory(packagedLayout)) {
            return packagedLayout;
        }
        return devLayout;
    }

    /**
     * The tftpboot folder under the PXE root chosen above; whether it exists is not checked here
     * or in the path helpers below.
     */
    public static Path getPxeTftpbootPath() {
        return getPxeWindowsRoot().resolve("tftpboot");
    }

    public static Path getPxeDriversFolder() {
        return getPxeTftpbootPath().resolve("Drivers");
    }

    public static Path getAppResScriptsPath() {
        return getAppResPath().resolve("scripts");
    }

    public static Path getDriverManagerExePath() {
        return getAppResScriptsPath().resolve("DriverManager.exe");
    }

    /** Minimal Wi-Fi profile XML. */
    public static String buildWlanProfileXml(String ssid, String password) {
        // Builds an open network profile when the password is null or blank, and WPA2-PSK with AES
        // and a plain-text passphrase otherwise. The SSID appears both as escaped text and as hex.
        // ssid must not be null: escapeXml accepts null, but ssidToHex does not.
        String escapedSsid = escapeXml(ssid);
        String ssidHex = ssidToHex(ssid);
        String security;
        if (password == null || password.isBlank()) {
            security = "<authEncryption><authentication>open</authentication><encryption>none</encryption>"
                    + "<useOneX>false</useOneX></authEncryption>";
        } else {
            security = "<authEncryption><authentication>WPA2PSK</authentication><encryption>AES</encryption>"
                    + "<useOneX>false</useOneX></authEncryption><sharedKey><keyType>passPhrase</keyType>"
                    + "<protected>false</protected><keyMaterial>" + escapeXml(password) + "</keyMaterial>"
                    + "</sharedKey>";
        }
        return "<?xml version='1.0'?><WLANProfile xmlns='http://www.microsoft.com/networking/WLAN/profile/v1'>"
                + "<name>" + escapedSsid + "</name><SSIDConfig><SSID><hex>" + ssidHex + "</hex><name>"
                + escapedSsid + "</name></SSID></SSIDConfig><connectionType>ESS</connectionType>"
                + "<connectionMode>auto</connectionMode><MSM><security>" + security + "</security></MSM></WLANProfile>";
    }

    /**
     * Writes each UTF-16 char as hex with at least two digits, so "Lab" gives "4C6162"; chars
     * above 0xFF give more than two digits.
     */
    private static String ssidToHex(String ssid) {
        StringBuilder hex = new StringBuilder();
        for (char c : ssid.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    private static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
