package soltenix.interfaces.model;

import java.util.Map;

/**
 * The outcome of one step: success or failure, a message and the step's data.
 */
public class StepResult {

    private final boolean success;
    private final String message;
    private final Map<String, Object> data;

    private StepResult(boolean success, String message, Map<String, Object> data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * @param message what the step did
     * @param data    the step's output
     * @return a successful result
     */
    public static StepResult success(String message, Map<String, Object> data) {
        return new StepResult(true, message, data);
    }

    /**
     * @param message why the step failed
     * @return a failed result with no data
     */
    public static StepResult failure(String message) {
        return new StepResult(false, message, Map.of());
    }

    /**
     * @return true when the step succeeded
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the result's message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the step's output, empty on failure
     */
    public Map<String, Object> getData() {
        return data;
    }
}
