package soltenix.engine;

import soltenix.database.executor.DatabaseConnectExecutor;
import soltenix.database.executor.DatabaseExecuteExecutor;
import soltenix.database.util.DatabaseConnectionManager;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a workflow file of database steps in order, with one execution context, and prints each
 * step's result.
 */
public class WorkflowRunner {

    private static final List<BaseStepExecutor> EXECUTORS =
            List.of(new DatabaseConnectExecutor(), new DatabaseExecuteExecutor());

    private WorkflowRunner() {
    }

    /**
     * Start: {@code WorkflowRunner <workflow.json>}; without an argument prints the usage.
     * Exits with 1 when a step fails or the file can't be read.
     *
     * @param args the workflow file
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            if (args.length == 0) {
                System.out.println("Usage: WorkflowRunner <workflow.json>");
                System.out.println("A JSON array of steps, each {\"type\": ..., \"parameters\": {...}}. Step types:");
                for (BaseStepExecutor executor : EXECUTORS) {
                    System.out.println("  " + executor.getDescription());
                }
            } else {
                status = run(Files.readString(Path.of(args[0])), System.out);
            }
        } catch (IOException | JSONException e) {
            Logger.getLogger("WorkflowRunner").log(Level.SEVERE, "Failure: {0}", FailureDiagnostics.describe(e));
            status = 1;
        }
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Run the steps of a workflow until one fails or has a type that no executor handles, then
     * print the variables and close every pool.
     *
     * @param workflow JSON array of steps, each {"type": ..., "parameters": {...}}
     * @param out      where one line a step and the variables are printed
     * @return 0 when every step succeeded, 1 otherwise
     */
    public static int run(String workflow, PrintStream out) {
        ExecutionContext context = new ExecutionContext();
        try {
            JSONArray steps = new JSONArray(workflow);
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                String type = step.getString("type");
                BaseStepExecutor executor = EXECUTORS.stream()
                        .filter(candidate -> candidate.getOperationType().equals(type))
                        .findFirst().orElse(null);
                if (executor == null) {
                    out.println(type + " failed: no executor for this step type");
                    return 1;
                }
                JSONObject parameters = step.optJSONObject("parameters", new JSONObject());
                StepResult result = executor.execute(new Step(new Operation(type, parameters.toMap())), context);
                out.println(type + (result.isSuccess() ? " ok: " : " failed: ")
                        + result.getMessage() + " " + result.getData());
                if (!result.isSuccess()) {
                    return 1;
                }
            }
            return 0;
        } finally {
            out.println("variables: " + context.getVariables());
            DatabaseConnectionManager.closeAllConnections();
        }
    }
}
