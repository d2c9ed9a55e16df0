package unnamed;

/**
 * The other version's name for the app log: every call is forwarded to ErrorLog2, the one log.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static void logDebug(String message) {
        ErrorLog2.logDebug(message);
    }

    public static void logError(String message) {
        ErrorLog2.logError(message);
    }

    /**
     * Every call records the entry in the error log. Only when isFatal is set does it also replace
     * the current display with the error form.
     */
    public static void logException(Exception exception, boolean isFatal, String description) {
        ErrorLog2.logException(exception, isFatal, description);
    }
}
