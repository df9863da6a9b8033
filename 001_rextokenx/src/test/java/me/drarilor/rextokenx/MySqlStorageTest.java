package me.drarilor.rextokenx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plugin with {@code database.type: mysql}, against the MariaDB that scripts/mariadb.sh starts
 * on localhost. Each plugin's module runs these with its own stand-in.
 */
public abstract class MySqlStorageTest {

    private static final String URL = "jdbc:mysql://localhost:3306/rextokenx_test";

    @TempDir
    protected Path folder;

    /**
     * Lays out the run folder and answers the plugin's own folder, where config.yml goes.
     */
    protected abstract Path prepare() throws Exception;

    /**
     * A line that the plugin logs only when its start went all the way.
     */
    protected abstract String enabledLine();

    /**
     * The plugin's folder from prepare(); start() sets it and the test reads it after the run.
     */
    private Path data;

    private StandInConsole start(int port) throws Exception {
        data = Files.createDirectories(prepare());
        // Each replace matches only the default file's exact line; if the default changes, that
        // key keeps its old value. A starting amount of 25 lets Bob's first balance prove the file
        // was read.
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes())
                .replace("type: sqlite", "type: mysql")
                .replace("port: 3306", "port: " + port)
                .replace("database: rextokenx", "database: rextokenx_test")
                .replace("username: root", "username: rextokenx")
                .replace("password: ''", "password: rextokenx")
                .replace("starting-amount: 0", "starting-amount: 25");
        Files.writeString(data.resolve("config.yml"), config);
        return new StandInConsole(System.getProperty("stand-in.jar"), folder);
    }

    @Test
    public void balancesLiveInMySql() throws Exception {
        try (Connection db = DriverManager.getConnection(URL, "rextokenx", "rextokenx");
             Statement statement = db.createStatement()) {
            // With no table, Bob has no row and his first balance comes from the starting amount.
            statement.executeUpdate("DROP TABLE IF EXISTS rextokenx_tokens");
        }
        try (StandInConsole server = start(3306)) {
            server.expect(enabledLine());
            server.send("join Admin op").send("join Bob");
            server.ask("Bob /rtx", "[Bob] RexTokenX » You have 25 tokens.");
            server.ask("Admin /rtx give Bob 10", "Gave 10 tokens to Bob.");
            // 25 plus 10 is 35, so taking 36 is refused and taking 30 leaves 5.
            server.ask("Admin /rtx take Bob 36", "[Admin] Not enough tokens.");
            server.ask("Admin /rtx take Bob 30", "Took 30 tokens from Bob.");
            server.ask("Bob /rtx bal", "You have 5 tokens.");
            server.ask("Admin /rtx set Bob 777", "Set Bob's tokens to 777.");
            server.ask("Bob /rtx bal", "You have 777 tokens.");
            assertTrue(server.stop().contains("Connected to the MySQL database"));
            // the plugin wrote its default shop.yml beside the given config.yml
            assertTrue(Files.readString(data.resolve("shop.yml")).contains("pages:"));
        }
        try (Connection db = DriverManager.getConnection(URL, "rextokenx", "rextokenx");
             Statement statement = db.createStatement();
             ResultSet row = statement.executeQuery("SELECT username, tokens FROM rextokenx_tokens WHERE uuid = '"
                     + UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()) + "'")) {
            assertTrue(row.next());
            assertEquals("Bob", row.getString(1));
            assertEquals(777, row.getLong(2));
        }
    }

    @Test
    public void unreachableServerStopsTheStart() throws Exception {
        // No database is expected on port 1, so opening the pool fails.
        try (StandInConsole server = start(1)) {
            server.expect("Failed to initialize database! Plugin will not work properly.");
            String log = server.stop();
            assertTrue(log.contains("Could not open the MySQL database"));
            // The missing enabled line shows the start stopped at the database failure.
            assertFalse(log.contains(enabledLine()));
        }
    }
}
