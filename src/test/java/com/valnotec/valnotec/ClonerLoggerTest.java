/*
 * Checks that archiving the previous run's log zips it into the archived folder, trims that folder
 * to the five newest zips and empties the live log.
 */
package com.valnotec.valnotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class ClonerLoggerTest {
    static {
        FxTestSupport.newHome();
    }

    @Test
    void previousLogIsZippedIntoArchiveAndOnlyNewestFiveKept() throws Exception {
        ClonerLogger logger = ClonerLogger.getInstance();
        logger.info("line of the previous run");
        File archived = new File(logger.logDir, "archived");
        Files.createDirectories(archived.toPath());
        for (int i = 0; i < 6; i++) {
            File old = new File(archived, "old-" + i + ".zip");
            Files.writeString(old.toPath(), "old");
            // Ages the zips 10 down to 5 minutes back, so old-0 is oldest; six old plus the new
            // zip make seven, and keeping five drops old-0 and old-1.
            assertTrue(old.setLastModified(System.currentTimeMillis() - (10 - i) * 60_000L));
        }

        logger.archivePreviousLog();

        File[] zips = archived.listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(5, zips.length);
        assertFalse(new File(archived, "old-0.zip").exists());
        assertFalse(new File(archived, "old-1.zip").exists());
        File newest = Arrays.stream(zips).filter(f -> f.getName().startsWith("cloner-")).findFirst().orElseThrow();
        try (ZipFile zip = new ZipFile(newest)) {
            String text = new String(zip.getInputStream(zip.getEntry("cloner.log")).readAllBytes());
            assertTrue(text.contains("line of the previous run"));
        }
        // Zero length shows the live log starts empty once its text is archived.
        assertEquals(0, logger.logFile.length());
    }
}
