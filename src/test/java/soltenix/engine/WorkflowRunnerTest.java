/*
 * Runs WorkflowRunner.run on a five-step workflow and checks the status and printed lines. The
 * second step's first value becomes limit, which the third step binds through params, so variables
 * carry from one step to the next. The fourth type has no executor, so the run stops there and the
 * fifth step never runs.
 */
package soltenix.engine;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start, run on a small workflow against the SQL Server stand-in.
 */
class WorkflowRunnerTest {

    @Test
    void runsStepsInOrderAndStopsAtAnUnknownType() {
        // SYSTEM_RANGE(1, 5) gives 1 to 5. With n bound to limit's value 2, rows 1 and 2 remain,
        // so count is 2.
        String workflow = """
                [{"type": "database.connect", "parameters": {"host": "localhost", "databaseName": "runner",
                  "username": "sa", "password": "secret"}},
                 {"type": "database.execute", "parameters": {"sql": "SELECT 2 AS limit",
                  "outputVariable": "limit", "outputKey": "firstValue"}},
                 {"type": "database.execute", "parameters": {"sql": "SELECT X FROM SYSTEM_RANGE(1, 5) WHERE X <= ${n}",
                  "params": {"n": "${limit}"}, "outputVariable": "count", "outputKey": "rowCount"}},
                 {"type": "database.unknown"},
                 {"type": "database.execute", "parameters": {"sql": "SELECT 1", "outputVariable": "after"}}]
                """;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        int status = WorkflowRunner.run(workflow, new PrintStream(printed, true, StandardCharsets.UTF_8));

        String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(1, status);
        // The five lines are three ok lines, the failure line for database.unknown, and the
        // variables line printed in finally; after never appears.
        assertEquals(5, lines.length, String.join("\n", lines));
        assertTrue(lines[0].startsWith("database.connect ok: Database connection created successfully: default"));
        assertEquals("database.unknown failed: no executor for this step type", lines[3]);
        assertEquals("variables: {limit=2, count=2}", lines[4]);
    }
}
