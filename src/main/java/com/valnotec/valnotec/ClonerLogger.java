package com.valnotec.valnotec;

import com.valnotec.valnotec.service.ClonerArchiveService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes timestamped lines to stdout and to logs/cloner.log under the user's app folder. When the
 * logger is first created, the log of the previous run is zipped and moved to logs/archived, and
 * only the newest five archives are kept.
 */
public class ClonerLogger {
    private static ClonerLogger instance;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    final File logDir = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "ValnoTec", "logs");
    final File logFile = new File(logDir, "cloner.log");
    private PrintWriter writer;

    private ClonerLogger() {
    }

    /**
     * The instance is published before the old log is archived, because the archive service asks
     * for this logger while it loads.
     */
    public static synchronized ClonerLogger getInstance() {
        if (instance == null) {
            instance = new ClonerLogger();
            instance.archivePreviousLog();
        }
        return instance;
    }

    /**
     * Zips the current log file, hands the zip to the archive service and starts a fresh log.
     */
    synchronized void archivePreviousLog() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
        try {
            Files.createDirectories(logDir.toPath());
            if (logFile.exists() && logFile.length() > 0) {
                File zip = new File(logDir, "cloner-" + LocalDateTime.now().format(STAMP) + ".zip");
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry(logFile.getName()));
                    Files.copy(logFile.toPath(), out);
                    out.closeEntry();
                }
                ClonerArchiveService archiveService = new ClonerArchiveService();
                archiveService.archiveFile(zip);
                archiveService.cleanupOldArchives(logDir, 5);
            }
            writer = new PrintWriter(new FileWriter(logFile, false), true);
        } catch (IOException e) {
            System.err.println("Logger could not open " + logFile + ": " + e.getMessage());
        }
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void error(String message) {
        log("ERROR", message);
    }

    private synchronized void log(String level, String message) {
        String line = LocalDateTime.now().format(TIME) + " [" + level + "] " + message;
        System.out.println(line);
        if (writer != null) {
            writer.println(line);
        }
    }
}
