/*
 * Keeps each player's token balance in the table rextokenx_tokens, keyed by the UUID's text, and
 * answers every read and write as a CompletableFuture. initialize() must succeed first: it picks
 * the SQL dialect, opens the pool, creates the table, and only then builds the executor that
 * query() submits to. Each public method passes a lambda to query(), which borrows one pooled
 * connection on an executor thread and runs the lambda; a SQLException is logged and fails the
 * future. Writes call ensureRow before their UPDATE so that the UPDATE has a row to match.
 */
package me.drarilor.rextokenx.common;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Token balances in SQLite (a file in the data folder) or MySQL, through a HikariCP pool. Every
 * query runs on the database's own threads, never on the caller's. Each platform's database
 * manager extends this with its own config and logger.
 */
public abstract class TokenDatabase {

    private final DatabaseSettings settings;
    private final File dataFolder;
    private HikariDataSource dataSource;
    private ExecutorService executor;
    private boolean mysql;

    protected TokenDatabase(DatabaseSettings settings, File dataFolder) {
        this.settings = settings;
        this.dataFolder = dataFolder;
    }

    protected abstract void logInfo(String message);

    protected abstract void logSevere(String message);

    /**
     * Opens the pool and creates the table.
     *
     * @return false, with the reason logged, when the database can't be opened
     */
    public boolean initialize() {
        // Any value other than mysql, in any letter case, selects SQLite.
        mysql = settings.getDatabaseType().equalsIgnoreCase("mysql");
        HikariConfig config = new HikariConfig();
        config.setPoolName("RexTokenX");
        // The executor below gets the same size, so each worker thread can hold its own
        // connection.
        config.setMaximumPoolSize(settings.getDatabasePoolSize());
        if (mysql) {
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl("jdbc:mysql://" + settings.getDatabaseHost() + ":" + settings.getDatabasePort()
                    + "/" + settings.getDatabaseName());
            config.setUsername(settings.getDatabaseUsername());
            config.setPassword(settings.getDatabasePassword());
        } else {
            // SQLite opens database.db in this folder, which may not exist on a first start; the
            // boolean result is not checked.
            dataFolder.mkdirs();
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, "database.db").getAbsolutePath());
        }

        try {
            dataSource = new HikariDataSource(config);
            try (Connection connection = dataSource.getConnection();
                 Statement statement = connection.createStatement()) {
                // The primary key on uuid lets ensureRow's insert be skipped for a player who
                // already has a row; 36 characters fit a UUID's text form.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS rextokenx_tokens ("
                        + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                        + "username VARCHAR(16), "
                        + "tokens BIGINT NOT NULL)");
            }
        } catch (Exception e) {
            logSevere("[RexTokenX] Could not open the " + (mysql ? "MySQL" : "SQLite") + " database: "
                    + e.getMessage());
            if (dataSource != null) {
                dataSource.close();
                // shutdown() then has no pool to close or report
                dataSource = null;
            }
            return false;
        }

        // Created only after the table exists, so a failed start leaves executor null and
        // shutdown() skips it; daemon threads do not keep the JVM running.
        executor = Executors.newFixedThreadPool(settings.getDatabasePoolSize(), runnable -> {
            Thread thread = new Thread(runnable, "RexTokenX-Database");
            thread.setDaemon(true);
            return thread;
        });
        logInfo("[RexTokenX] Connected to the " + (mysql ? "MySQL" : "SQLite") + " database");
        return true;
    }

    /**
     * Lets running queries finish, then closes the pool.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
            try {
                // The result is ignored: after five seconds shutdown() goes on to close the pool
                // whether or not every task has finished.
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (dataSource != null) {
            dataSource.close();
            logInfo("[RexTokenX] Database connection closed");
        }
    }

    /**
     * A player without a row holds the starting amount.
     */
    public CompletableFuture<Long> getTokens(UUID uuid) {
        return query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT tokens FROM rextokenx_tokens WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    // A read inserts no row; it only reports the starting amount.
                    return result.next() ? result.getLong(1) : settings.getStartingTokens();
                }
            }
        });
    }

    public CompletableFuture<Void> setTokens(UUID uuid, String username, long tokens) {
        return query(connection -> {
            ensureRow(connection, uuid, username);
            update(connection, "UPDATE rextokenx_tokens SET tokens = ?, username = ? WHERE uuid = ?",
                    tokens, username, uuid.toString());
            return null;
        });
    }

    /**
     * @return false when the balance would pass tokens.max-amount
     */
    public CompletableFuture<Boolean> addTokens(UUID uuid, String username, long amount) {
        return query(connection -> {
            ensureRow(connection, uuid, username);
            // tokens <= max - amount is tokens + amount <= max without computing the sum. With max
            // 1,000,000,000, balance 0 and amount 1,000,000,001, the bound is -1, no row matches,
            // the count is 0 and the result is false.
            return update(connection, "UPDATE rextokenx_tokens SET tokens = tokens + ?, username = ? "
                    + "WHERE uuid = ? AND tokens <= ?",
                    amount, username, uuid.toString(), settings.getMaxTokens() - amount) == 1;
        });
    }

    /**
     * The balance is checked and written in one statement, so two removals can't both spend the
     * same tokens.
     *
     * @return false when the balance is short
     */
    public CompletableFuture<Boolean> removeTokens(UUID uuid, String username, long amount) {
        return query(connection -> {
            ensureRow(connection, uuid, username);
            // With balance 150 and amount 201, the condition 150 >= 201 fails, 0 rows change and
            // the balance stays 150.
            return update(connection, "UPDATE rextokenx_tokens SET tokens = tokens - ?, username = ? "
                    + "WHERE uuid = ? AND tokens >= ?",
                    amount, username, uuid.toString(), amount) == 1;
        });
    }

    private void ensureRow(Connection connection, UUID uuid, String username) throws SQLException {
        // Both forms skip the insert when the uuid already exists, so this never resets an
        // existing balance or username.
        update(connection, (mysql ? "INSERT IGNORE" : "INSERT OR IGNORE")
                + " INTO rextokenx_tokens (uuid, username, tokens) VALUES (?, ?, ?)",
                uuid.toString(), username, settings.getStartingTokens());
    }

    private int update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // Returns the affected row count, which addTokens and removeTokens compare with 1.
            return statement.executeUpdate();
        }
    }

    private <T> CompletableFuture<T> query(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                return query.run(connection);
            } catch (SQLException e) {
                logSevere("[RexTokenX] Database error: " + e.getMessage());
                // Wrapping in CompletionException lets the lambda throw; the future completes
                // exceptionally with the SQLException as its cause. Other runtime exceptions also
                // fail the future but are not logged here.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Unlike java.util.function.Function, run may throw SQLException, which query() catches.
     */
    private interface Query<T> {
        T run(Connection connection) throws SQLException;
    }
}
