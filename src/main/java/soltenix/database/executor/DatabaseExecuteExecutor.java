/*
 * Runs one SQL statement on a connection fetched by name from DatabaseConnectionManager and
 * reports rows or an update count as a StepResult. execute resolves parameters and classifies the
 * SQL as a query by its leading keyword. When a params map is given it hands off to
 * executePreparedStatement; otherwise it makes plain Statement calls itself. Both query paths
 * share one pipeline: firstResultSet skips leading update counts, resultSetToList copies rows into
 * maps, extractJsonResult may replace them with parsed JSON, and getOutputValue picks what goes
 * into the optional output variable. The connection is closed in execute's finally block,
 * whichever path returns.
 */
package soltenix.database.executor;

import soltenix.database.util.DatabaseConnectionManager;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.util.JsonObjects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executes SQL queries, updates, and stored procedures against a named connection.
 */
public class DatabaseExecuteExecutor extends BaseStepExecutor {
    
    /**
     * Fallback name when connectionName is absent or empty, the same name the connect step uses by
     * default.
     */
    private static final String DEFAULT_CONNECTION = "default";

    @Override
    protected String getOperationTypeIdentifier() {
        return "database.execute";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // Declared outside try so the finally block can close whatever was opened before a
        // failure.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            String connectionName = getConnectionName(params);
            
            String sql = getRequiredParam(params, "sql", "SQL statement");

            // outputKey defaults to "data", which stores the whole row list; an update stores the
            // affected-row count whatever the key.
            String outputVariable = (String) params.get("outputVariable");
            String outputKey = (String) params.getOrDefault("outputKey", "data");

            // Named values to bind into ${name} placeholders in sql; the cast assumes string keys.
            @SuppressWarnings("unchecked")
            Map<String, Object> sqlParams = (Map<String, Object>) params.get("params");

            // Closed in finally after every path, including a return from
            // executePreparedStatement.
            conn = DatabaseConnectionManager.getConnection(connectionName);

            // Classification looks only at the first keyword after trimming, ignoring case: "
            // exec dbo.p" is a query, while text starting with a comment or a parenthesis goes to
            // the update path.
            String upperSql = sql.trim().toUpperCase();
            boolean isQuery = upperSql.startsWith("SELECT") 
                           || upperSql.startsWith("WITH")
                           || upperSql.startsWith("EXEC");
            
            // A non-empty params map switches to binding; with no map or an empty one the SQL is
            // sent as written, so any ${...} text stays literal.
            if (sqlParams != null && !sqlParams.isEmpty()) {
                return executePreparedStatement(conn, sql, sqlParams, isQuery, outputVariable, outputKey, executionContext);
            }

            if (isQuery) {
                stmt = conn.createStatement();
                // execute rather than executeQuery lets an EXEC whose procedure first reports
                // update counts still reach its rows.
                rs = firstResultSet(stmt, stmt.execute(sql));

                List<Map<String, Object>> results = resultSetToList(rs);
                // Closed as soon as rows are copied; the finally block closes them again, which
                // JDBC allows on closed objects.
                if (rs != null) rs.close();
                stmt.close();

                System.err.println("[DatabaseExecuteExecutor] SQL: " + sql);
                System.err.println("[DatabaseExecuteExecutor] Query returned " + results.size() + " rows");
                if (!results.isEmpty()) {
                    System.err.println("[DatabaseExecuteExecutor] First row: " + results.get(0));
                } else {
                    System.err.println("[DatabaseExecuteExecutor] Warning: query result is empty!");
                }
                System.err.flush();

                // Runs after the logging above, so the logged count is of raw rows and may differ
                // from the returned count once JSON rows are joined and parsed.
                results = extractJsonResult(results, sql);

                Map<String, Object> data = new HashMap<>();
                // rows and data hold the same list under both keys, beside rowCount.
                data.put("rows", results);
                data.put("rowCount", results.size());
                data.put("data", results);
                
                if (outputVariable != null && !outputVariable.isEmpty()) {
                    Object outputValue = getOutputValue(results, outputKey);
                    System.err.println("[DatabaseExecuteExecutor] Setting variable " + outputVariable + ", type=" + (outputValue != null ? outputValue.getClass().getName() : "null"));
                    if (outputValue instanceof Collection) {
                        System.err.println("[DatabaseExecuteExecutor] Value size: " + ((Collection<?>) outputValue).size());
                    }
                    System.err.flush();
                    executionContext.setVariable(outputVariable, outputValue);
                }
                
                return StepResult.success("Query completed, returned " + results.size() + " rows", data);
            } else {
                stmt = conn.createStatement();
                // executeUpdate returns 0 for statements that report no row count, such as DDL.
                int affectedRows = stmt.executeUpdate(sql);
                stmt.close();
                
                Map<String, Object> data = new HashMap<>();
                data.put("affectedRows", affectedRows);
                
                if (outputVariable != null && !outputVariable.isEmpty()) {
                    executionContext.setVariable(outputVariable, affectedRows);
                }
                
                return StepResult.success("Update completed, affected " + affectedRows + " rows", data);
            }
            
        } catch (SQLException e) {
            // SQL errors get one prefix, missing parameters keep their message, anything else gets
            // another prefix; each is logged and becomes a failure result rather than being
            // thrown.
            Logger.getLogger("DatabaseExecuteExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure("SQL execution failed: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.getLogger("DatabaseExecuteExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure(e.getMessage());
        } catch (Exception e) {
            Logger.getLogger("DatabaseExecuteExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure("Execution failed: " + e.getMessage());
        } finally {
            // Each close is guarded separately so one failing close does not skip the others.
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {
                Logger.getLogger("DatabaseExecuteExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            }
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {
                Logger.getLogger("DatabaseExecuteExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            }
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                Logger.getLogger("DatabaseExecuteExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            }
        }
    }

    private StepResult executePreparedStatement(Connection conn, String sql, 
                                                Map<String, Object> sqlParams, boolean isQuery,
                                                String outputVariable, String outputKey,
                                                ExecutionContext executionContext) throws SQLException {
        // Values in the order their placeholders appear, so position i binds to the i-th '?'; a
        // name used twice adds its value twice.
        List<Object> paramValues = new ArrayList<>();
        
        List<String> paramNames = new ArrayList<>(sqlParams.keySet());
        // Longer names are tried first, so at each position the longest matching placeholder is
        // taken.
        paramNames.sort((a, b) -> b.length() - a.length());
        
        // Replace ${name} placeholders in order of appearance so values bind to the matching '?'
        StringBuilder preparedSql = new StringBuilder();
        int index = 0;
        // Scans one character at a time; text like ${other} whose name is not in the map is copied
        // unchanged. Example: "WHERE id=${id} OR parent=${id}" with {id: 7} becomes "WHERE id=? OR
        // parent=?" with values [7, 7].
        while (index < sql.length()) {
            String matched = null;
            for (String paramName : paramNames) {
                if (sql.startsWith("${" + paramName + "}", index)) {
                    matched = paramName;
                    break;
                }
            }
            if (matched != null) {
                preparedSql.append('?');
                paramValues.add(sqlParams.get(matched));
                // Skips the whole placeholder: the name plus 3 for "${" and "}", e.g. 5 characters
                // for ${id}.
                index += matched.length() + 3;
            } else {
                preparedSql.append(sql.charAt(index));
                index++;
            }
        }
        
        PreparedStatement pstmt = conn.prepareStatement(preparedSql.toString());
        
        for (int i = 0; i < paramValues.size(); i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            pstmt.setObject(i + 1, paramValues.get(i));
        }
        
        if (isQuery) {
            ResultSet rs = firstResultSet(pstmt, pstmt.execute());
            List<Map<String, Object>> results = resultSetToList(rs);
            if (rs != null) rs.close();
            pstmt.close();

            // Same JSON extraction as the plain query path, without the diagnostic prints.
            results = extractJsonResult(results, sql);

            Map<String, Object> data = new HashMap<>();
            data.put("rows", results);
            data.put("rowCount", results.size());
            data.put("data", results);
            
            if (outputVariable != null && !outputVariable.isEmpty()) {
                Object outputValue = getOutputValue(results, outputKey);
                executionContext.setVariable(outputVariable, outputValue);
            }
            
            return StepResult.success("Query completed, returned " + results.size() + " rows", data);
        } else {
            int affectedRows = pstmt.executeUpdate();
            pstmt.close();

            Map<String, Object> data = new HashMap<>();
            data.put("affectedRows", affectedRows);
            
            if (outputVariable != null && !outputVariable.isEmpty()) {
                executionContext.setVariable(outputVariable, affectedRows);
            }
            
            return StepResult.success("Update completed, affected " + affectedRows + " rows", data);
        }
    }

    /**
     * Skips the update counts that come first, such as those of a stored procedure's updates.
     *
     * @return the first result set, or null when the statement gave none
     */
    private ResultSet firstResultSet(Statement stmt, boolean isResultSet) throws SQLException {
        // Under JDBC, false together with an update count of -1 means no results remain; each
        // getMoreResults call moves past one update count, so a procedure reporting two counts
        // before its SELECT loops twice.
        while (!isResultSet && stmt.getUpdateCount() != -1) {
            isResultSet = stmt.getMoreResults();
        }
        return isResultSet ? stmt.getResultSet() : null;
    }

    /**
     * Keys are column labels, so aliases appear as written; LinkedHashMap keeps column order, and
     * two columns with the same label leave only the later value. A null result set yields an
     * empty list.
     */
    private List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        if (rs == null) return result;
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String columnName = metaData.getColumnLabel(i);
                Object value = rs.getObject(i);
                row.put(columnName, value);
            }
            result.add(row);
        }
        
        return result;
    }

    /**
     * rows and data give the list itself, rowCount its size, firstRow the first map and firstValue
     * that map's first value; empty results give null for the last two, and any unknown key falls
     * back to the whole list.
     */
    private Object getOutputValue(List<Map<String, Object>> results, String outputKey) {
        switch (outputKey) {
            case "rows":
            case "data":
                return results;
            case "rowCount":
                return results.size();
            case "firstRow":
                return results.isEmpty() ? null : results.get(0);
            case "firstValue":
                if (results.isEmpty()) return null;
                Map<String, Object> firstRow = results.get(0);
                return firstRow.isEmpty() ? null : firstRow.values().iterator().next();
            default:
                return results;
        }
    }

    /**
     * Converts SQL Server rows produced by {@code FOR JSON} back into business data; the server
     * splits long JSON text over several rows, which are joined first.
     *
     * @param results query rows returned by a result set
     * @param sql original SQL text (not used)
     * @return extracted JSON rows, or the original rows when extraction is not possible
     */
    private List<Map<String, Object>> extractJsonResult(List<Map<String, Object>> results, String sql) {
        // Extraction applies only when the first row has exactly one String column whose label
        // starts with the prefix below; otherwise the rows pass through unchanged.
        if (results.isEmpty()) {
            return results;
        }
        
        Map<String, Object> row = results.get(0);
        if (row.size() != 1) {
            return results;
        }
        
        Map.Entry<String, Object> entry = row.entrySet().iterator().next();
        String columnName = entry.getKey();
        Object columnValue = entry.getValue();
        
        if (!columnName.startsWith("JSON_F52E2B61-18A1-11d1-B105-00805F49916B")) {
            return results;
        }
        
        if (!(columnValue instanceof String)) {
            return results;
        }
        
        // Every row's value in that column is concatenated in order, so a document split over
        // three rows is parsed as one string.
        StringBuilder joined = new StringBuilder();
        for (Map<String, Object> part : results) {
            joined.append(part.get(columnName));
        }
        String jsonString = joined.toString();
        
        if (jsonString.trim().isEmpty()) {
            return results;
        }
        
        try {
            String trimmed = jsonString.trim();
            // The first non-blank character chooses the shape: '[' parses an array into one map
            // per object, and anything else is parsed as a single object wrapped in a one-element
            // list.
            boolean isArray = trimmed.startsWith("[");
            
            System.err.println("[DatabaseExecuteExecutor] Detected SQL Server FOR JSON result; extracted actual data");
            System.err.flush();
            
            if (isArray) {
                JSONArray jsonArray = new JSONArray(jsonString);
                
                List<Map<String, Object>> extractedResults = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object item = jsonArray.get(i);
                    // Array items that are not objects are dropped; values stay as org.json types,
                    // so nested data remains JSONObject or JSONArray and JSON null is
                    // JSONObject.NULL.
                    if (item instanceof JSONObject) {
                        JSONObject jsonObj = (JSONObject) item;
                        // HashMap does not keep the JSON key order.
                        Map<String, Object> map = new HashMap<>();
                        for (String key : JsonObjects.keys(jsonObj)) {
                            map.put(key, jsonObj.get(key));
                        }
                        extractedResults.add(map);
                    }
                }
                
                return extractedResults;
            } else {
                JSONObject jsonObj = new JSONObject(jsonString);
                
                Map<String, Object> map = new HashMap<>();
                for (String key : JsonObjects.keys(jsonObj)) {
                    map.put(key, jsonObj.get(key));
                }
                
                List<Map<String, Object>> extractedResults = new ArrayList<>();
                extractedResults.add(map);
                return extractedResults;
            }
        } catch (Exception e) {
            // Malformed JSON does not fail the step: the raw rows are returned instead.
            System.err.println("[DatabaseExecuteExecutor] Failed to parse JSON result: " + e.getMessage());
            System.err.flush();
            return results;
        }
    }

    /**
     * Same empty-means-absent rule as the connect step.
     */
    private String getConnectionName(Map<String, Object> params) {
        Object nameObj = params.get("connectionName");
        if (nameObj == null || nameObj.toString().isEmpty()) {
            return DEFAULT_CONNECTION;
        }
        return nameObj.toString();
    }

    /**
     * Throws IllegalArgumentException naming displayName when the value is missing or empty, which
     * execute turns into a failure result with that message.
     */
    private String getRequiredParam(Map<String, Object> params, String name, String displayName) {
        Object value = params.get(name);
        if (value == null || value.toString().isEmpty()) {
            throw new IllegalArgumentException("Missing required parameter: " + displayName);
        }
        return value.toString();
    }

    @Override
    public String getDescription() {
        return "database.execute - executes SQL query or update statements";
    }
}
