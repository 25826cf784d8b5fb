/*
 * Reads a step's resolved parameters and registers a named database connection with
 * DatabaseConnectionManager, then reports the outcome as a StepResult. execute resolves the
 * operation's parameters against the context's variables and picks a connection name. It then
 * either passes a full connection string through, or assembles host, port, credentials, pool and
 * TLS settings, with defaults, through the private getters. A missing required value throws
 * IllegalArgumentException, which execute catches and reports as a failure. The manager's boolean
 * result decides success or failure, and on success the name used is returned in the result data.
 */
package soltenix.database.executor;

import soltenix.database.util.DatabaseConnectionManager;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and stores a SQL Server connection in the shared connection manager.
 */
public class DatabaseConnectExecutor extends BaseStepExecutor {
    
    /**
     * Name used when the step gives no connectionName or an empty one; DatabaseExecuteExecutor
     * falls back to the same name, so steps that omit it on both sides use the same connection.
     */
    private static final String DEFAULT_CONNECTION = "default";

    @Override
    protected String getOperationTypeIdentifier() {
        return "database.connect";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        try {
            // Only an ExecutionContext carries the variables needed to resolve parameters, so any
            // other context fails at once without reaching the manager.
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            String connectionName = getConnectionName(params);
            boolean success;
            
            // A non-empty connectionString takes precedence over every separate setting; host,
            // credentials and pool options are then ignored even if present.
            String connectionString = (String) params.get("connectionString");
            if (connectionString != null && !connectionString.isEmpty()) {
                success = DatabaseConnectionManager.createConnection(connectionName, connectionString);
            } else {
                String host = getRequiredParam(params, "host", "host");
                // Unset values fall back to these defaults: port 1433, pool sizes 2 to 10, 15 for
                // connectTimeout, 0 for connectionLifetime, encryption on and the server
                // certificate not trusted.
                int port = getIntParam(params, "port", 1433);
                String databaseName = getRequiredParam(params, "databaseName", "database name");
                String username = getRequiredParam(params, "username", "username");
                String password = getRequiredParam(params, "password", "password");
                int maxPoolSize = getIntParam(params, "maxPoolSize", 10);
                int minPoolSize = getIntParam(params, "minPoolSize", 2);
                int connectTimeout = getIntParam(params, "connectTimeout", 15);
                int connectionLifetime = getIntParam(params, "connectionLifetime", 0);
                boolean encrypt = getBooleanParam(params, "encrypt", true);
                boolean trustServerCertificate = getBooleanParam(params, "trustServerCertificate", false);

                success = DatabaseConnectionManager.createConnection(
                    connectionName, host, port, databaseName, username, password,
                    maxPoolSize, minPoolSize, connectTimeout, connectionLifetime,
                    encrypt, trustServerCertificate
                );
            }
            
            if (success) {
                Map<String, Object> data = Map.of("connectionName", connectionName);
                return StepResult.success("Database connection created successfully: " + connectionName, data);
            } else {
                return StepResult.failure("Failed to create database connection");
            }
            
        } catch (IllegalArgumentException e) {
            // Missing-parameter errors keep their own message, e.g. "Missing required parameter:
            // host", while any other exception below gets a prefix.
            Logger.getLogger("DatabaseConnectExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure(e.getMessage());
        } catch (Exception e) {
            Logger.getLogger("DatabaseConnectExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure("Database connection creation failed: " + e.getMessage());
        }
    }

    /**
     * An empty string counts as absent, so connectionName "" yields "default".
     */
    private String getConnectionName(Map<String, Object> params) {
        Object nameObj = params.get("connectionName");
        if (nameObj == null || nameObj.toString().isEmpty()) {
            return DEFAULT_CONNECTION;
        }
        return nameObj.toString();
    }

    /**
     * Throws IllegalArgumentException naming displayName when the value is null or its string form
     * is empty; any other object is returned as its toString.
     */
    private String getRequiredParam(Map<String, Object> params, String name, String displayName) {
        Object value = params.get(name);
        if (value == null || value.toString().isEmpty()) {
            throw new IllegalArgumentException("Missing required parameter: " + displayName);
        }
        return value.toString();
    }

    /**
     * Numbers are truncated by intValue (15.9 becomes 15), and strings are parsed; text that is
     * not an integer, such as "abc" or "15.5", yields the default rather than an error.
     */
    private int getIntParam(Map<String, Object> params, String name, int defaultValue) {
        Object value = params.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Only null yields the default; any other non-Boolean value goes through Boolean.parseBoolean,
     * which is true just for "true" in any letter case, so "yes" gives false even when the default
     * is true.
     */
    private boolean getBooleanParam(Map<String, Object> params, String name, boolean defaultValue) {
        Object value = params.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(value.toString());
    }

    @Override
    public String getDescription() {
        return "database.connect - creates a SQL Server database connection";
    }
}
