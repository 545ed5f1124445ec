/*
 * Round-trips one firmware row through DatabaseHandler: insert, then scan all rows for it and
 * check each stored column.
 */
package com.valnotec.valnotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DatabaseHandlerTest {

    @Test
    void insertedFirmwareIsSelectedBack() throws Exception {
        // A nanoTime suffix keeps the name unique, so rows left by earlier runs cannot match.
        String name = "firmware-" + System.nanoTime();
        DatabaseHandler.insertFirmware(name, "2.1", true, 40);

        boolean found = false;
        try (ResultSet rows = DatabaseHandler.selectAllFirmware()) {
            while (rows.next()) {
                if (name.equals(rows.getString("firmware_name"))) {
                    found = true;
                    assertEquals("2.1", rows.getString("firmware_version"));
                    assertTrue(rows.getBoolean("downloaded"));
                    assertEquals(40, rows.getInt("last_downloaded_progress_state"));
                }
            }
        }
        assertTrue(found);
        // Closes the shared connection after the ResultSet has been closed.
        DatabaseHandler.closeConnection();
    }
}
