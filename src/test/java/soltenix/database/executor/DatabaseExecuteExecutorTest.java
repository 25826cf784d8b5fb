/*
 * Exercises DatabaseExecuteExecutor on a pool that DatabaseConnectExecutor registers as default
 * before each test, on a fresh H2 database holding two rows in people. Covers query output and its
 * outputKey choices, update counts, ${name} placeholders bound from params, rows built from FOR
 * JSON column text, a procedure called with EXEC, pool reuse, and failure messages. The steps of
 * one test share one ExecutionContext, and all pools are closed after each test.
 */
package soltenix.database.executor;

import soltenix.database.util.DatabaseConnectionManager;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * database.execute as an engine runs it, on a pool that database.connect made on the stand-in.
 */
class DatabaseExecuteExecutorTest {

    /**
     * Static so it survives across test instances: each setup increments it first, giving
     * execute1, execute2 and so on. Every test therefore gets an empty database rather than one
     * whose people table already exists.
     */
    private static int databases;

    private final ExecutionContext context = new ExecutionContext();
    private final DatabaseExecuteExecutor execute = new DatabaseExecuteExecutor();

    @BeforeEach
    void connectAndFill() {
        // No connectionName is given, so the pool is default, which the sql helper also reaches by
        // leaving connectionName out.
        assertTrue(run(new DatabaseConnectExecutor(), Map.of("host", "localhost", "databaseName",
                "execute" + ++databases, "username", "sa", "password", "secret")).isSuccess());
        // The IDENTITY ids start at 1, so Ann is 1 and Bob is 2, the values the tests below
        // expect.
        sql("CREATE TABLE people (id INT IDENTITY PRIMARY KEY, name NVARCHAR(50))");
        sql("INSERT INTO people (name) VALUES ('Ann'), ('Bob')");
    }

    @AfterEach
    void closePools() {
        DatabaseConnectionManager.closeAllConnections();
    }

    private StepResult run(BaseStepExecutor executor, Map<String, Object> params) {
        return executor.execute(new Step(new Operation(executor.getOperationType(), params)), context);
    }

    /**
     * Runs SQL on the default pool and stops the test at once if the step fails, showing the
     * step's message.
     */
    private StepResult sql(String sql) {
        StepResult result = run(execute, Map.of("sql", sql));
        assertTrue(result.isSuccess(), result.getMessage());
        return result;
    }

    @Test
    void queryGivesRowsAndSetsTheChosenOutput() {
        StepResult result = sql("SELECT id, name FROM people ORDER BY id");
        // The column names come back as ID and NAME in upper case, although the SQL writes them in
        // lower case.
        List<Map<String, Object>> rows = List.of(Map.of("ID", 1, "NAME", "Ann"), Map.of("ID", 2, "NAME", "Bob"));
        assertEquals(rows, result.getData().get("rows"));
        assertEquals(2, result.getData().get("rowCount"));

        // Each outputKey decides what goes into the output variable: rows and data give the row
        // list, rowCount gives 2, firstRow gives the Ann row, and firstValue gives that row's
        // first column, the id 1.
        Map<String, Object> expected = Map.of("rows", rows, "data", rows, "rowCount", 2,
                "firstRow", rows.get(0), "firstValue", 1);
        for (Map.Entry<String, Object> choice : expected.entrySet()) {
            // The statement starts with WITH, yet it must still be handled as a query that returns
            // rows.
            assertTrue(run(execute, Map.of("sql", "WITH p AS (SELECT * FROM people) SELECT * FROM p ORDER BY id",
                    "outputVariable", "out", "outputKey", choice.getKey())).isSuccess());
            assertEquals(choice.getValue(), context.getVariables().get("out"), choice.getKey());
        }
        // With no outputKey, the variable receives the row list.
        run(execute, Map.of("sql", "SELECT * FROM people ORDER BY id", "outputVariable", "all"));
        assertEquals(rows, context.getVariables().get("all"));
    }

    @Test
    void updateGivesAffectedRows() {
        StepResult result = run(execute, Map.of("sql", "UPDATE people SET name = UPPER(name)",
                "outputVariable", "changed"));
        assertTrue(result.isSuccess(), result.getMessage());
        // Both rows change, so affectedRows is 2, and the output variable also takes that count.
        assertEquals(2, result.getData().get("affectedRows"));
        assertEquals(2, context.getVariables().get("changed"));
    }

    @Test
    void paramsBindVariablesAsData() {
        // The bound value holds quotes, a semicolon and a comment marker. One inserted row, and
        // the text later read back unchanged, show that it went in as a value and that people
        // still exists.
        StepResult insert = run(execute, Map.of("sql", "INSERT INTO people (name) VALUES (${name})",
                "params", Map.of("name", "O'Brien'); DROP TABLE people; --")));
        assertTrue(insert.isSuccess(), insert.getMessage());
        assertEquals(1, insert.getData().get("affectedRows"));

        // id's value is ${lowest}, a nested entry that resolves to the integer 2. With id >= 2 and
        // name <> 'Bob', only the row inserted above, id 3, is left.
        context.setVariable("lowest", 2);
        StepResult query = run(execute, Map.of("sql", "SELECT name FROM people WHERE id >= ${id} AND name <> ${n}"
                + " ORDER BY id", "params", Map.of("id", "${lowest}", "n", "Bob"), "outputVariable", "names"));
        assertTrue(query.isSuccess(), query.getMessage());
        assertEquals(List.of(Map.of("NAME", "O'Brien'); DROP TABLE people; --")), context.getVariables().get("names"));
    }

    @Test
    void forJsonResultBecomesRows() {
        // A column with this exact label is read as FOR JSON text: an array gives one row per
        // element, and an object gives a single row.
        StepResult array = sql("SELECT '[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]'"
                + " AS [JSON_F52E2B61-18A1-11d1-B105-00805F49916B]");
        assertEquals(List.of(Map.of("id", 1, "name", "Ann"), Map.of("id", 2, "name", "Bob")),
                array.getData().get("rows"));
        StepResult object = sql("SELECT '{\"total\":2}' AS [JSON_F52E2B61-18A1-11d1-B105-00805F49916B]");
        assertEquals(List.of(Map.of("total", 2)), object.getData().get("rows"));
        // The JSON is split across two result rows, ordered by n; they are joined before parsing,
        // which gives the single Ann row.
        StepResult split = sql("SELECT piece AS [JSON_F52E2B61-18A1-11d1-B105-00805F49916B]"
                + " FROM (VALUES (1, '[{\"id\":1,'), (2, '\"name\":\"Ann\"}]')) AS t(n, piece) ORDER BY n");
        assertEquals(List.of(Map.of("id", 1, "name", "Ann")), split.getData().get("rows"));
        // JSON handling also applies when the statement has placeholders bound from params.
        StepResult bound = run(execute, Map.of("sql", "SELECT '{\"total\":2}'"
                + " AS [JSON_F52E2B61-18A1-11d1-B105-00805F49916B] WHERE 1 = ${one}", "params", Map.of("one", 1)));
        assertEquals(List.of(Map.of("total", 2)), bound.getData().get("rows"));
    }

    @Test
    void execRunsAStoredProcedure() {
        // CREATE ALIAS defines CountNamed in H2 as a Java function that counts the people with a
        // given name. The EXEC form must call it, and firstValue takes the count, which is 1 for
        // Ann.
        sql("CREATE ALIAS CountNamed AS 'int count(Connection c, String n) throws SQLException {"
                + " PreparedStatement s = c.prepareStatement(\"SELECT COUNT(*) FROM people WHERE name = ?\");"
                + " s.setString(1, n); ResultSet r = s.executeQuery(); r.next(); return r.getInt(1); }'");
        StepResult result = run(execute, Map.of("sql", "EXEC CountNamed 'Ann'",
                "outputVariable", "count", "outputKey", "firstValue"));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(1, context.getVariables().get("count"));
    }

    @Test
    void stepsGiveTheirConnectionBackToThePool() {
        // A second pool named small, on this test's database, with maxPoolSize 2, minPoolSize 1
        // and connectTimeout 1.
        assertTrue(run(new DatabaseConnectExecutor(), Map.of("connectionName", "small", "host", "localhost",
                "databaseName", "execute" + databases, "username", "sa", "password", "secret",
                "maxPoolSize", 2, "minPoolSize", 1, "connectTimeout", 1)).isSuccess());
        // Four steps, twice the pool's maximum, alternate plain SQL with SQL that has bound
        // params, so both paths need a free connection. The odd steps bind id 1 and then id 3.
        for (int i = 0; i < 4; i++) {
            Map<String, Object> params = i % 2 == 0
                    ? Map.of("connectionName", "small", "sql", "SELECT name FROM people")
                    : Map.of("connectionName", "small", "sql", "SELECT name FROM people WHERE id = ${id}",
                            "params", Map.of("id", i));
            StepResult result = run(execute, params);
            assertTrue(result.isSuccess(), "step " + i + ": " + result.getMessage());
        }
    }

    @Test
    void reportsCheckedFailures() {
        // An unknown connectionName is reported inside the execution-failure message, using the
        // registry's own text.
        StepResult unknown = run(execute, Map.of("connectionName", "nope", "sql", "SELECT 1"));
        assertEquals("SQL execution failed: Connection does not exist: nope", unknown.getMessage());

        // An empty sql string counts as a missing parameter.
        StepResult missing = run(execute, Map.of("sql", ""));
        assertEquals("Missing required parameter: SQL statement", missing.getMessage());

        // A missing table fails with the database's error after a fixed prefix; only the prefix is
        // checked.
        StepResult broken = run(execute, Map.of("sql", "SELECT * FROM nowhere"));
        assertFalse(broken.isSuccess());
        assertTrue(broken.getMessage().startsWith("SQL execution failed: "), broken.getMessage());
    }
}
