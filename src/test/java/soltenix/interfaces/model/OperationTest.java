/*
 * Checks Operation.resolveParameters: only a value that is exactly ${name}, for a known variable,
 * is replaced, and this also happens inside nested maps.
 */
package soltenix.interfaces.model;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The rules by which a step's parameters take the run's variables.
 */
class OperationTest {

    @Test
    void onlyWholeReferencesToKnownVariablesAreReplaced() {
        List<String> rows = List.of("Ann");
        Map<String, Object> variables = Map.of("count", 3, "rows", rows);
        Operation operation = new Operation("database.execute", Map.of(
                "sql", "SELECT * FROM t WHERE n = ${count}",
                "unknown", "${missing}",
                "port", 1433,
                "params", Map.of("count", "${count}", "list", "${rows}")));

        Map<String, Object> resolved = operation.resolveParameters(variables);

        // Text that only contains a reference stays as written, and so do a reference to an
        // unknown variable and a non-string value.
        assertEquals("SELECT * FROM t WHERE n = ${count}", resolved.get("sql"));
        assertEquals("${missing}", resolved.get("unknown"));
        assertEquals(1433, resolved.get("port"));
        Map<?, ?> params = (Map<?, ?>) resolved.get("params");
        assertEquals(3, params.get("count"));
        // assertSame shows that the variable's own object is put in the map, not an equal copy.
        assertSame(rows, params.get("list"));
    }
}
