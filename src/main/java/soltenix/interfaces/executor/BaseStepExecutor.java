package soltenix.interfaces.executor;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

/**
 * Base of every step executor: an engine routes a step to the executor whose operation type matches.
 */
public abstract class BaseStepExecutor {

    /**
     * @return the operation type this executor handles, such as "database.execute"
     */
    protected abstract String getOperationTypeIdentifier();

    /**
     * Get the operation type this executor handles
     *
     * @return operation type, such as "database.execute"
     */
    public String getOperationType() {
        return getOperationTypeIdentifier();
    }

    /**
     * Execute one step
     *
     * @param step    the step to run
     * @param context the run's execution context
     * @return the step's result
     */
    public abstract StepResult execute(Step step, Object context);

    /**
     * @return a one-line description of the step type
     */
    public abstract String getDescription();
}
