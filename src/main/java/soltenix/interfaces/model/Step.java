package soltenix.interfaces.model;

/**
 * One step of a workflow.
 */
public class Step {

    private final Operation operation;

    /**
     * @param operation the operation this step runs
     */
    public Step(Operation operation) {
        this.operation = operation;
    }

    /**
     * @return the operation this step runs
     */
    public Operation getOperation() {
        return operation;
    }
}
