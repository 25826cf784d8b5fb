/*
 * Stand-in for Microsoft SQL Server, which can't run on the build machines; test classpath only.
 * A JDBC driver for the jdbc:sqlserver://host:port;databaseName=...;... URLs that
 * DatabaseConnectionManager builds: each connection goes to an in-memory H2 database named after
 * databaseName, in H2's MSSQLServer mode. The first user and password create that database;
 * others are refused, as a server would.
 */
package soltenix.stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Answers jdbc:sqlserver: URLs with in-memory H2 databases in MSSQLServer mode.
 */
public class SqlServerStandInDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SqlServerStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Driver h2 = new org.h2.Driver();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String databaseName = "master";
        for (String part : url.substring(PREFIX.length()).split(";")) {
            if (part.startsWith("databaseName=")) {
                databaseName = part.substring("databaseName=".length());
            }
        }
        Properties credentials = new Properties();
        credentials.setProperty("user", info.getProperty("user", ""));
        credentials.setProperty("password", info.getProperty("password", ""));
        return h2.connect("jdbc:h2:mem:" + databaseName
                + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE", credentials);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
