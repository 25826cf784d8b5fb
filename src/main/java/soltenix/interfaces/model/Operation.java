package soltenix.interfaces.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An operation type, such as "database.execute", with its raw parameters.
 */
public class Operation {

    private final String type;
    private final Map<String, Object> parameters;

    /**
     * @param type       operation type
     * @param parameters raw parameters, as written in the workflow
     */
    public Operation(String type, Map<String, Object> parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    /**
     * @return operation type
     */
    public String getType() {
        return type;
    }

    /**
     * Resolve variable references in the parameters.
     * A value that is exactly "${name}", where name is an existing variable, becomes that
     * variable's object unchanged, in nested maps too; any other value, including text that
     * merely contains a reference, stays as written.
     *
     * @param variables the run's variables
     * @return a new map of resolved parameters
     */
    public Map<String, Object> resolveParameters(Map<String, Object> variables) {
        return resolve(parameters, variables);
    }

    private static Map<String, Object> resolve(Map<?, ?> values, Map<String, Object> variables) {
        Map<String, Object> resolved = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            resolved.put(String.valueOf(entry.getKey()), resolveValue(entry.getValue(), variables));
        }
        return resolved;
    }

    private static Object resolveValue(Object value, Map<String, Object> variables) {
        if (value instanceof Map) {
            return resolve((Map<?, ?>) value, variables);
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.startsWith("${") && text.endsWith("}")) {
                String name = text.substring(2, text.length() - 1);
                if (variables.containsKey(name)) {
                    return variables.get(name);
                }
            }
        }
        return value;
    }
}
