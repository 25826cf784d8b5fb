package soltenix.interfaces.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the variables of one workflow run, shared by all of its steps.
 */
public class ExecutionContext {

    private final Map<String, Object> variables = new LinkedHashMap<>();

    /**
     * Get the run's variables
     *
     * @return the live map of variables, in the order they were first set
     */
    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Set a variable that later steps can reference as ${name}
     *
     * @param name  variable name
     * @param value variable value, kept as given
     */
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }
}
