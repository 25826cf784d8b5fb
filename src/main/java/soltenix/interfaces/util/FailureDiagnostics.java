package soltenix.interfaces.util;

/**
 * Describes a failure on one line, for logging.
 */
public final class FailureDiagnostics {

    private FailureDiagnostics() {
    }

    /**
     * Describe an exception and its causes
     *
     * @param failure the exception
     * @return each exception's class and message, the outermost first, joined by "; caused by "
     */
    public static String describe(Throwable failure) {
        StringBuilder text = new StringBuilder();
        for (Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (text.length() > 0) {
                text.append("; caused by ");
            }
            text.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return text.toString();
    }
}
