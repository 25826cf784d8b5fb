/*
 * Calls DatabaseConnectionManager directly to create named pools, borrow from the default pool,
 * and test, list and close pools. All pools here use the database registry on localhost at port
 * 1433. Since the registry is static, closeAllConnections runs after each test to empty it.
 */
package soltenix.database.util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registry's methods for callers, on pools made on the SQL Server stand-in.
 */
class DatabaseConnectionManagerTest {

    @AfterEach
    void closePools() {
        DatabaseConnectionManager.closeAllConnections();
    }

    /**
     * Creates a pool under the given name on the registry database with user sa, and returns
     * whether creation succeeded.
     */
    private static boolean create(String name) {
        return DatabaseConnectionManager.createConnection(name, "localhost", 1433, "registry", "sa", "secret",
                2, 1, 5, 0, false, true);
    }

    @Test
    void defaultConnectionIsBorrowedAndGivenBack() throws SQLException {
        assertTrue(create(DatabaseConnectionManager.DEFAULT_CONNECTION));
        // getConnection with no name borrows from DEFAULT_CONNECTION; try-with-resources closes
        // the connection before testConnection uses the same pool.
        try (Connection conn = DatabaseConnectionManager.getConnection()) {
            assertTrue(conn.isValid(1));
        }
        assertTrue(DatabaseConnectionManager.testConnection("default"));
        // A name with no pool gives false instead of throwing.
        assertFalse(DatabaseConnectionManager.testConnection("unknown"));
    }

    @Test
    void closingDropsPoolsFromTheRegistry() {
        assertTrue(create("reports"));
        assertTrue(create("audit"));
        assertTrue(DatabaseConnectionManager.hasConnection("reports"));
        assertEquals(2, DatabaseConnectionManager.getConnectionNames().length);

        // Closing one pool removes only that pool. Looking it up then throws SQLException with the
        // name in its message, and audit is the only name left.
        DatabaseConnectionManager.closeConnection("reports");
        assertFalse(DatabaseConnectionManager.hasConnection("reports"));
        SQLException gone = assertThrows(SQLException.class, () -> DatabaseConnectionManager.getConnection("reports"));
        assertEquals("Connection does not exist: reports", gone.getMessage());
        assertArrayEquals(new String[] {"audit"}, DatabaseConnectionManager.getConnectionNames());

        // After closeAllConnections the name list is an empty array and no pool is found.
        DatabaseConnectionManager.closeAllConnections();
        assertArrayEquals(new String[0], DatabaseConnectionManager.getConnectionNames());
        assertFalse(DatabaseConnectionManager.hasConnection("audit"));
    }
}
