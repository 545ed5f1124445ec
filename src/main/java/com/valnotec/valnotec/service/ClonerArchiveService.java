package com.valnotec.valnotec.service;

import com.valnotec.valnotec.ClonerLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class's method implements how to set log in archive log format
 */
public class ClonerArchiveService {
    private static final ClonerLogger LOGGER = ClonerLogger.getInstance();
    private static final String ARCHIVE_DIR_NAME = "archived";

    /**
     * Archives a file by moving it to an 'archived' subdirectory
     *
     * @param file The file to be archived
     */
    public void archiveFile(File file) {
        try {
            File parentDir = file.getParentFile();
            File archiveDir = new File(parentDir, ARCHIVE_DIR_NAME);

            if (!archiveDir.exists()) {
                // If the directory cannot be created, the file stays where it is.
                boolean created = archiveDir.mkdirs();
                if (!created) {
                    LOGGER.info("Failed to create archive directory: " + archiveDir.getAbsolutePath());
                    return;
                }
            }

            File archivedFile = new File(archiveDir, file.getName());

            // REPLACE_EXISTING overwrites an earlier archived file of the same name. Without it,
            // the move throws FileAlreadyExistsException, which is only logged.
            Files.move(file.toPath(), archivedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            LOGGER.info("Successfully archived file: " + file.getName());
        } catch (IOException e) {
            LOGGER.error("Error archiving file" + e.getMessage());
        }
    }

    /**
     * Cleans up old archived zip files, keeping only the most recent ones
     *
     * @param logDirectory The parent directory containing the archive folder
     * @param maxFiles The number of most recent files to keep
     */
    public void cleanupOldArchives(File logDirectory, int maxFiles) {
        try {
            File archiveDir = new File(logDirectory, ARCHIVE_DIR_NAME);
            if (!archiveDir.exists() || !archiveDir.isDirectory()) {
                return;
            }

            // The match ignores case, so ".ZIP" files count toward the limit too.
            File[] archives = archiveDir.listFiles((dir, name) ->
                    name.toLowerCase().endsWith(".zip"));

            // listFiles returns null if the directory cannot be read. Nothing is deleted while the
            // count is at or below maxFiles.
            if (archives == null || archives.length <= maxFiles) {
                return;
            }

            // Sorted oldest first, so the first (length - maxFiles) entries are the ones deleted.
            // For example, 7 zips with maxFiles 5 deletes the 2 oldest.
            Arrays.sort(archives, Comparator.comparingLong(File::lastModified));

            int filesToDelete = archives.length - maxFiles;
            for (int i = 0; i < filesToDelete; i++) {
                boolean deleted = archives[i].delete();
                if (!deleted) {
                    LOGGER.info("Failed to delete old archive: " + archives[i].getName());
                } else {
                    LOGGER.info("Deleted old archive: " + archives[i].getName());
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error to Clean up old Archives is " + e.getMessage());
        }
    }
}
