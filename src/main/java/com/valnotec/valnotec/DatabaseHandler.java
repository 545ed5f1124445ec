/*
 * Keeps a firmware table in a local H2 database file, with one row per firmware name and version,
 * its downloaded flag and its last progress state. The static block creates the table once, when
 * the class first loads, so the methods can rely on it. Each method opens its own connection
 * through DriverManager and closes it before returning, so no connection is held between calls.
 * SQL errors are printed and not rethrown, so callers cannot tell whether a write succeeded.
 */
package com.valnotec.valnotec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class DatabaseHandler {
    /**
     * The relative path resolves against the process's working directory, and AUTO_SERVER=TRUE
     * lets more than one process open the same database file.
     */
    private static final String JDBC_URL = "jdbc:h2:./data/firmware_database;AUTO_SERVER=TRUE";
    private static final String USER = "sa";
    private static final String PASSWORD = "";

    static {
        // Create table if not exists on class load
        try {
            Connection connection = DriverManager.getConnection(JDBC_URL, USER, PASSWORD);
            // IF NOT EXISTS makes this safe to run on every start. The id is generated by the
            // database, so inserts leave it out, and the progress column is the only one that may
            // be null.
            String createTableQuery = "CREATE TABLE IF NOT EXISTS firmware (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "firmware_name VARCHAR(255) NOT NULL," +
                    "firmware_version VARCHAR(255) NOT NULL," +
                    "downloaded BOOLEAN NOT NULL," +
                    "last_downloaded_progress_state INT" +
                    ")";
            Statement createTableStatement = connection.createStatement();
            createTableStatement.executeUpdate(createTableQuery);
            connection.close();
        } catch (SQLException e) {
            // The error is only printed, so the class still loads without the table.
            e.printStackTrace();
        }
    }

    /**
     * Each call adds a new row with no duplicate check, so inserting the same name and version
     * twice gives two rows with different ids.
     */
    public static void insertFirmware(String firmwareName, String firmwareVersion, boolean downloaded, int progressState) {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, USER, PASSWORD)) {
            String insertQuery = "INSERT INTO firmware (firmware_name, firmware_version, downloaded, last_downloaded_progress_state) VALUES (?, ?, ?, ?)";
            try (PreparedStatement preparedStatement = connection.prepareStatement(insertQuery)) {
                preparedStatement.setString(1, firmwareName);
                preparedStatement.setString(2, firmwareVersion);
                preparedStatement.setBoolean(3, downloaded);
                preparedStatement.setInt(4, progressState);
                preparedStatement.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateFirmware(boolean downloaded, int progressState) {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, USER, PASSWORD)) {
            String updateQuery = "UPDATE firmware SET firmware_name=?, firmware_version=?, downloaded=?, last_downloaded_progress_state=? WHERE id=?";
            try (PreparedStatement preparedStatement = connection.prepareStatement(updateQuery)) {
                // Only the download state parameters are bound; the statement is not executed.
                preparedStatement.setBoolean(3, downloaded);
                preparedStatement.setInt(4, progressState);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The rows are copied into a disconnected CachedRowSet, so the statement and connection are
     * closed before it is returned. The method returns null when the query fails.
     */
    public static ResultSet selectAllFirmware() {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, USER, PASSWORD)) {
            String selectQuery = "SELECT * FROM firmware";
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(selectQuery)) {
                // The rows are copied here, before try-with-resources closes the source ResultSet
                // and the statement.
                CachedRowSet cachedRows = RowSetProvider.newFactory().createCachedRowSet();
                cachedRows.populate(rows);
                return cachedRows;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Callers must check for null before reading rows.
            return null;
        }
    }

    public static void closeConnection() {
        // H2 shuts the database down on its SHUTDOWN statement.
        try (Connection connection = DriverManager.getConnection(JDBC_URL, USER, PASSWORD)) {
            // SHUTDOWN closes the database for every connection to it, not only this one.
            connection.createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            if ("XJ015".equals(e.getSQLState())) {
                // Database shut down normally
            } else {
                e.printStackTrace();
            }
        }
    }

}
