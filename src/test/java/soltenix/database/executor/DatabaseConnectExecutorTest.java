/*
 * Drives DatabaseConnectExecutor the way an engine would: the parameters go into a Step, and one
 * ExecutionContext is passed in. The tests then check the StepResult and the registry in
 * DatabaseConnectionManager. The jdbc:sqlserver test driver in stubs/ opens an in-memory H2
 * database named after databaseName, so each test uses its own names to avoid sharing tables.
 * Pools are held in static registry state, so every test ends by closing all of them.
 */
package soltenix.database.executor;

import soltenix.database.util.DatabaseConnectionManager;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * database.connect as an engine runs it, against the SQL Server stand-in in stubs/.
 */
class DatabaseConnectExecutorTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with no variables.
     */
    private final ExecutionContext context = new ExecutionContext();

    /**
     * Pools sit in a static registry that outlives the test, so without this a pool such as
     * default would stay open into the next test.
     */
    @AfterEach
    void closePools() {
        DatabaseConnectionManager.closeAllConnections();
    }

    /**
     * The step takes the executor's own operation type, so it always matches the executor it is
     * handed to; the parameters go in raw, as a workflow file would give them.
     */
    private StepResult run(BaseStepExecutor executor, Map<String, Object> params) {
        return executor.execute(new Step(new Operation(executor.getOperationType(), params)), context);
    }

    @Test
    void connectsFromParametersUnderTheDefaultName() {
        // The password is passed as the reference ${pw}, the form that Operation.resolveParameters
        // replaces with this variable's value.
        context.setVariable("pw", "secret");
        StepResult result = run(new DatabaseConnectExecutor(), Map.of("host", "localhost",
                "databaseName", "connectParams", "username", "sa", "password", "${pw}"));

        assertTrue(result.isSuccess(), result.getMessage());
        // No connectionName is given, so the result reports the name default, and that name is
        // then registered.
        assertEquals("default", result.getData().get("connectionName"));
        assertTrue(DatabaseConnectionManager.testConnection("default"));
    }

    @Test
    void connectsFromConnectionStringsWithTheParsersAliases() {
        // Both strings name the database connectString in different spellings. The first uses Data
        // Source with a comma port, Initial Catalog, User ID, and a password that itself contains
        // '='; the second uses a padded server key with a colon port, Database, UID and PWD.
        StepResult first = run(new DatabaseConnectExecutor(), Map.of("connectionName", "first",
                "connectionString", "Data Source=localhost,1450;Initial Catalog=connectString;"
                        + "User ID=sa;Password=a=b;Max Pool Size=3"));
        StepResult second = run(new DatabaseConnectExecutor(), Map.of("connectionName", "second",
                "connectionString", " server =localhost:1433;Database=connectString;UID=sa;PWD=a=b"));
        assertTrue(first.isSuccess(), first.getMessage());
        assertTrue(second.isSuccess(), second.getMessage());

        // The table is created through first and counted through second, which only works if both
        // strings led to the same databaseName.
        DatabaseExecuteExecutor execute = new DatabaseExecuteExecutor();
        assertTrue(run(execute, Map.of("connectionName", "first",
                "sql", "CREATE TABLE shared (id INT)")).isSuccess());
        StepResult seen = run(execute, Map.of("connectionName", "second",
                "sql", "SELECT COUNT(*) FROM shared"));
        assertTrue(seen.isSuccess(), seen.getMessage());
    }

    @Test
    void refusesAMissingParameterAndAWrongPassword() {
        // host is left out, and the failure message names exactly that parameter.
        StepResult missing = run(new DatabaseConnectExecutor(),
                Map.of("databaseName", "connectChecks", "username", "sa", "password", "secret"));
        assertFalse(missing.isSuccess());
        assertEquals("Missing required parameter: host", missing.getMessage());

        // This first connect to connectChecks creates the in-memory database with password secret,
        // so the later connect with guess is refused by the database.
        assertTrue(run(new DatabaseConnectExecutor(), Map.of("host", "localhost",
                "databaseName", "connectChecks", "username", "sa", "password", "secret")).isSuccess());
        StepResult refused = run(new DatabaseConnectExecutor(), Map.of("connectionName", "intruder",
                "host", "localhost", "databaseName", "connectChecks", "username", "sa", "password", "guess"));
        assertFalse(refused.isSuccess());
        assertEquals("Failed to create database connection", refused.getMessage());
        // A refused connect leaves no pool registered under its name.
        assertFalse(DatabaseConnectionManager.hasConnection("intruder"));
    }
}
