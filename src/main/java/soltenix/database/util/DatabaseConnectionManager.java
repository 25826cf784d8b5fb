/*
 * Keeps one process-wide registry of HikariCP pools for SQL Server, keyed by a caller-chosen name
 * and held in a static concurrent map that every public method reads or changes. A pool is built
 * either from separate parameters or from a semicolon-separated connection string. For a string,
 * the nested parser turns it into a JDBC URL plus pool settings. In both cases the pool is stored
 * only after one borrowed connection passes a validity check. A name must be created before
 * getConnection or testConnection can use it, and closeConnection or closeAllConnections shut
 * pools down and drop them from the registry.
 */
package soltenix.database.util;

import soltenix.interfaces.util.FailureDiagnostics;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database Connection Manager using HikariCP Connection Pooling
 * <p>
 * Supports creating database connections from direct parameters or connection
 * strings
 * <p>
 * Support creating multiple database connections and managing connection pools
 * through connection names
 * <p>
 * Supports Microsoft SQL Server only
 * <p>
 * Connection string format:
 * Data Source=localhost;Initial Catalog=TestDB;User ID=user;Password=pass;Max
 * Pool Size=50
 */
public class DatabaseConnectionManager {

    // ==========================================
    // Member Variables
    // ==========================================

    private static final Map<String, HikariDataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    /**
     * Default connection name
     */
    public static final String DEFAULT_CONNECTION = "default";

    // ==========================================
    // Constructor
    // ==========================================

    /**
     * Private constructor, prevents instantiation
     */
    private DatabaseConnectionManager() {
    }

    // ==========================================
    // Connection Management Methods
    // ==========================================

    /**
     * Create and store database connection based on connection string.
     * A successful return means the connection was actually verified by
     * acquiring one connection from the pool and calling {@code isValid(5)}.
     *
     * @param connectionName   connection name, used to identify this data source
     * @param connectionString full connection string
     * @return true if the connection pool was initialised AND a test connection
     * was successfully obtained and validated; false otherwise
     */
    public static boolean createConnection(String connectionName, String connectionString) {
        // Reusing a name replaces its pool: the old one is removed and closed before the new one
        // is built, so if the new one fails the name has no pool at all. This check sits outside
        // the try, so a null name throws NullPointerException from the concurrent map instead of
        // returning false.
        if (DATA_SOURCES.containsKey(connectionName)) {
            closeConnection(connectionName);
        }

        HikariDataSource dataSource = null;
        try {
            HikariConfig config = new HikariConfig();
            // Parsing happens inside the try, so a null connection string fails in split and ends
            // in the catch with a false return.
            ConnectionStringParser parser = new ConnectionStringParser(connectionString);

            config.setJdbcUrl(parser.buildJdbcUrl());

            // Username and password are set only when the string named them; otherwise the config
            // keeps its unset values.
            if (parser.getUsername() != null) {
                config.setUsername(parser.getUsername());
            }
            if (parser.getPassword() != null) {
                config.setPassword(parser.getPassword());
            }

            // Pool sizes pass through unchecked; with no pool keys in the string they are 10 and
            // 2.
            config.setMaximumPoolSize(parser.getMaxPoolSize());
            config.setMinimumIdle(parser.getMinPoolSize());
            // The parser works in seconds and Hikari in milliseconds, so the default 15 s connect
            // timeout becomes 15000 ms.
            config.setConnectionTimeout(parser.getConnectTimeout() * 1000L);
            // Idle connections above the minimum are retired after 600000 ms, ten minutes; this
            // value is fixed and never read from the string.
            config.setIdleTimeout(600000L);
            // The default lifetime of 0 gives 0 ms, which Hikari treats as no maximum lifetime.
            config.setMaxLifetime(parser.getConnectionLifetime() * 1000L);

            // The same two flags are also written into the URL by buildJdbcUrl; here they reach
            // the driver as data source properties as well.
            config.addDataSourceProperty("trustServerCertificate",
                    parser.getTrustServerCertificate());
            config.addDataSourceProperty("encrypt", parser.getEncrypt());

            // Hikari runs this query, instead of the driver's isValid, when it checks pooled
            // connections.
            config.setConnectionTestQuery("SELECT 1");

            // Building the data source starts the pool and can already throw when the server is
            // unreachable; that ends in the catch below.
            dataSource = new HikariDataSource(config);
            // Verify reachability, not just pool initialisation.
            try (Connection conn = dataSource.getConnection()) {
                // isValid takes its timeout in seconds, so this waits at most 5 s; a false result
                // closes the pool and returns false without storing it.
                if (!conn.isValid(5)) {
                    dataSource.close();
                    return false;
                }
                // The pool is registered while the test connection is still borrowed, and a pool
                // that another caller stored under the name meanwhile is closed;
                // try-with-resources then hands that connection back to the pool.
                HikariDataSource replaced = DATA_SOURCES.put(connectionName, dataSource);
                if (replaced != null) {
                    replaced.close();
                }
                return true;
            }
        } catch (Throwable e) {
            // Catching Throwable turns every failure, errors and parser exceptions included, into
            // a false return with one line on standard error.
            System.err.println("[DatabaseConnectionManager] Connection failed: "
                    + e.getClass().getName() + " - " + e.getMessage());
            // The put above runs before the test connection is closed, so a failing close could
            // leave a registered pool; removing the name keeps the map free of any name whose
            // creation returned false, and the pool built here is closed.
            DATA_SOURCES.remove(connectionName);
            if (dataSource != null) {
                dataSource.close();
            }
            return false;
        }
    }

    /**
     * Create and store database connection based on direct parameters.
     * A successful return means the connection was actually verified by
     * acquiring one connection from the pool and calling {@code isValid(5)}.
     *
     * @param connectionName         connection name, used to identify this data source
     * @param host                   database server address (IP or hostname)
     * @param port                   database server port
     * @param databaseName           database name to connect to
     * @param username               username for database authentication
     * @param password               password for database authentication
     * @param maxPoolSize            maximum connection pool size
     * @param minPoolSize            minimum connection pool size
     * @param connectTimeout         connection timeout in seconds
     * @param connectionLifetime     connection lifetime in seconds (0 means never expire)
     * @param encrypt                whether to enable data encryption
     * @param trustServerCertificate whether to trust the server certificate
     * @return true if the connection pool was initialised AND a test connection
     * was successfully obtained and validated; false otherwise
     */
    public static boolean createConnection(String connectionName, String host, int port, String databaseName,
                                           String username, String password, int maxPoolSize, int minPoolSize,
                                           int connectTimeout, int connectionLifetime,
                                           boolean encrypt, boolean trustServerCertificate) {
        // As in the string-based overload, an existing pool under this name is closed first, and a
        // null name throws here, outside the try.
        if (DATA_SOURCES.containsKey(connectionName)) {
            closeConnection(connectionName);
        }

        HikariDataSource dataSource = null;
        try {
            HikariConfig config = new HikariConfig();

            // The flags go into both the URL and the data source properties below, matching the
            // other overload.
            String jdbcUrl = buildJdbcUrl(host, port, databaseName, encrypt, trustServerCertificate);

            config.setJdbcUrl(jdbcUrl);
            // Unlike the string-based overload, username and password are set even when null.
            config.setUsername(username);
            config.setPassword(password);
            config.setMaximumPoolSize(maxPoolSize);
            config.setMinimumIdle(minPoolSize);
            // Seconds become milliseconds: connectTimeout 30 gives 30000 ms, and
            // connectionLifetime 0 gives 0, meaning no maximum lifetime.
            config.setConnectionTimeout(connectTimeout * 1000L);
            config.setIdleTimeout(600000L);
            config.setMaxLifetime(connectionLifetime * 1000L);

            config.addDataSourceProperty("trustServerCertificate", trustServerCertificate);
            config.addDataSourceProperty("encrypt", encrypt);

            config.setConnectionTestQuery("SELECT 1");

            // The same reachability check as the string-based overload follows: the pool is stored
            // only if a borrowed connection is valid within 5 s.
            dataSource = new HikariDataSource(config);
            // Verify reachability, not just pool initialisation.
            try (Connection conn = dataSource.getConnection()) {
                if (!conn.isValid(5)) {
                    dataSource.close();
                    return false;
                }
                HikariDataSource replaced = DATA_SOURCES.put(connectionName, dataSource);
                if (replaced != null) {
                    replaced.close();
                }
                return true;
            }
        } catch (Throwable e) {
            System.err.println("[DatabaseConnectionManager] Connection failed: "
                    + e.getClass().getName() + " - " + e.getMessage());
            DATA_SOURCES.remove(connectionName);
            if (dataSource != null) {
                dataSource.close();
            }
            return false;
        }
    }

    /**
     * Get database connection
     *
     * @param connectionName connection name
     * @return Connection object
     * @throws SQLException if connection does not exist or retrieval fails
     */
    public static Connection getConnection(String connectionName) throws SQLException {
        HikariDataSource dataSource = DATA_SOURCES.get(connectionName);
        // An unknown or already closed name fails with an SQLException that names it, never with a
        // null connection.
        if (dataSource == null) {
            throw new SQLException("Connection does not exist: " + connectionName);
        }
        // Each call borrows from the pool; the caller must close the connection to return it, and
        // when all are in use Hikari waits up to the connect timeout before throwing SQLException.
        return dataSource.getConnection();
    }

    /**
     * Get default connection
     *
     * @return Connection object
     * @throws SQLException if connection retrieval fails
     */
    public static Connection getConnection() throws SQLException {
        // Works only after a pool has been created under the name "default"; otherwise the lookup
        // above throws.
        return getConnection(DEFAULT_CONNECTION);
    }

    /**
     * Close specified connection
     *
     * @param connectionName connection name
     */
    public static void closeConnection(String connectionName) {
        // Removing before closing stops concurrent lookups from finding the pool before shutdown
        // begins; an unknown name is ignored.
        HikariDataSource dataSource = DATA_SOURCES.remove(connectionName);
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Close all connections
     */
    public static void closeAllConnections() {
        // The concurrent map's key-set iterator tolerates removal during the loop, so each pool it
        // reaches is removed and closed.
        for (String name : DATA_SOURCES.keySet()) {
            closeConnection(name);
        }
    }

    /**
     * Check if specified connection exists
     *
     * @param connectionName connection name
     * @return true if connection exists and is not closed
     */
    public static boolean hasConnection(String connectionName) {
        HikariDataSource dataSource = DATA_SOURCES.get(connectionName);
        // Closing through this class also removes the entry, so the isClosed test covers a pool
        // closed by other means.
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * Get list of all connection names
     *
     * @return array of connection names
     */
    public static String[] getConnectionNames() {
        // Returns a snapshot, empty when no pools are registered; later changes to the map don't
        // alter it.
        return DATA_SOURCES.keySet().toArray(new String[0]);
    }

    // ==========================================
    // Private Helper Methods
    // ==========================================

    private static String buildJdbcUrl(String host, int port, String databaseName, boolean encrypt,
                                       boolean trustServerCertificate) {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:sqlserver://");
        url.append(host);
        url.append(":").append(port);
        url.append(";databaseName=").append(databaseName);
        url.append(";encrypt=").append(encrypt);
        url.append(";trustServerCertificate=").append(trustServerCertificate);
        return url.toString();
    }

    /**
     * Get a connection from the named pool, test it, and release it.
     * Catches and logs failures.
     *
     * @param connectionName the registered connection name
     * @return true if a connection was acquired and validated; false otherwise
     */
    public static boolean testConnection(String connectionName) {
        // A missing name surfaces as the SQLException from getConnection, so it is logged and
        // yields false like a failed check; the borrowed connection goes back to the pool
        // afterwards.
        try (Connection conn = getConnection(connectionName)) {
            return conn.isValid(5);
        } catch (SQLException e) {
            // Failures go to java.util.logging at WARNING, unlike createConnection, which prints
            // to standard error.
            Logger.getLogger("DatabaseConnectionManager").log(
                    Level.WARNING, "Failure: {0}",
                    FailureDiagnostics.describe(e));
            return false;
        }
    }

    /**
     * Connection string parser, supports Microsoft SQL Server connection string
     * formats
     */
    private static class ConnectionStringParser {

        /**
         * These apply when a key is absent or its number does not parse; 1433 is the usual SQL
         * Server port.
         */
        private static final int DEFAULT_PORT = 1433;
        private static final int DEFAULT_MAX_POOL_SIZE = 10;
        private static final int DEFAULT_MIN_POOL_SIZE = 2;
        private static final int DEFAULT_CONNECT_TIMEOUT = 15;
        private static final int DEFAULT_CONNECTION_LIFETIME = 0;

        /**
         * host stays null until a data source or server key is seen.
         */
        private String host;
        private int port = DEFAULT_PORT;
        private String databaseName;
        private String username;
        private String password;
        private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
        private int minPoolSize = DEFAULT_MIN_POOL_SIZE;
        private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        private int connectionLifetime = DEFAULT_CONNECTION_LIFETIME;
        private boolean encrypt = true;
        private boolean trustServerCertificate = false;

        /**
         * The whole string is parsed once here; the getters only return the stored fields.
         */
        public ConnectionStringParser(String connectionString) {
            parseConnectionString(connectionString);
        }

        private void parseConnectionString(String connectionString) {
            // Pairs are split on ';' and then only at the first '=', so "Password=a=b" yields
            // "a=b"; segments without '=' are skipped, and a repeated key overwrites the earlier
            // value.
            String[] pairs = connectionString.split(";");

            for (String pair : pairs) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) {
                    continue;
                }

                // Keys are trimmed and lower-cased, so " Initial Catalog " matches; values keep
                // their case but lose surrounding blanks.
                String key = kv[0].trim().toLowerCase();
                String value = kv[1].trim();

                // Several aliases map to each field, and keys with no case fall through the switch
                // and are ignored.
                switch (key) {
                    case "data source":
                    case "server":
                        parseDataSource(value);
                        break;
                    case "initial catalog":
                    case "database":
                        this.databaseName = value;
                        break;
                    case "user id":
                    case "uid":
                    case "user":
                        this.username = value;
                        break;
                    case "password":
                    case "pwd":
                        this.password = value;
                        break;
                    case "max pool size":
                        // A value that is not an integer, such as "Max Pool Size=abc", falls back
                        // to 10 instead of failing.
                        this.maxPoolSize = parseInt(value, DEFAULT_MAX_POOL_SIZE);
                        break;
                    case "min pool size":
                        this.minPoolSize = parseInt(value, DEFAULT_MIN_POOL_SIZE);
                        break;
                    case "connect timeout":
                    case "connection timeout":
                        this.connectTimeout = parseInt(value, DEFAULT_CONNECT_TIMEOUT);
                        break;
                    case "connection lifetime":
                        this.connectionLifetime = parseInt(value, DEFAULT_CONNECTION_LIFETIME);
                        break;
                    case "encrypt":
                        this.encrypt = parseBoolean(value, true);
                        break;
                    // After lower-casing, only the one-word key matches, e.g.
                    // "TrustServerCertificate=true".
                    case "trustservercertificate":
                        this.trustServerCertificate = parseBoolean(value, false);
                        break;
                }
            }
        }

        private void parseDataSource(String dataSource) {
            // Accepts both "host,port" and "host:port"; "db1,1450" gives host "db1" and port 1450,
            // and a port that does not parse falls back to 1433.
            if (dataSource.contains(",")) {
                String[] parts = dataSource.split(",");
                this.host = parts[0].trim();
                this.port = parseInt(parts[1].trim(), DEFAULT_PORT);
            } else if (dataSource.contains(":")) {
                String[] parts = dataSource.split(":");
                this.host = parts[0].trim();
                this.port = parseInt(parts[1].trim(), DEFAULT_PORT);
            } else {
                // Without a separator the port keeps its current value, 1433 unless an earlier
                // pair set it.
                this.host = dataSource.trim();
            }
        }

        /**
         * Integer.parseInt rejects blanks, signs-only text and decimals, so these also return the
         * default.
         */
        private int parseInt(String value, int defaultValue) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        private boolean parseBoolean(String value, boolean defaultValue) {
            // Null or empty values give the default without reaching the switch.
            if (value == null || value.isEmpty()) {
                return defaultValue;
            }

            // Matching ignores case, so "Yes", "ON" and "1" all give true; any unlisted word, such
            // as "maybe", gives the default.
            switch (value.toLowerCase()) {
                case "true":
                case "yes":
                case "on":
                case "1":
                    return true;
                case "false":
                case "no":
                case "off":
                case "0":
                    return false;
                default:
                    return defaultValue;
            }
        }

        public String buildJdbcUrl() {
            StringBuilder url = new StringBuilder();
            url.append("jdbc:sqlserver://");
            url.append(host).append(":").append(port);

            if (databaseName != null) {
                url.append(";databaseName=").append(databaseName);
            }

            url.append(";encrypt=").append(encrypt);
            url.append(";trustServerCertificate=").append(trustServerCertificate);

            return url.toString();
        }

        /**
         * Null when the string had no user id, uid or user key, in which case createConnection
         * leaves the username unset.
         */
        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getMaxPoolSize() {
            return maxPoolSize;
        }

        /**
         * The minimum is not compared with the maximum here; both go to Hikari as parsed.
         */
        public int getMinPoolSize() {
            return minPoolSize;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getConnectionLifetime() {
            return connectionLifetime;
        }

        public boolean getEncrypt() {
            return encrypt;
        }

        public boolean getTrustServerCertificate() {
            return trustServerCertificate;
        }
    }
}
