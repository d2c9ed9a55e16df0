/*
 * Keeps an in-memory log, newest entry first, and echoes every entry to standard output.
 */
package unnamed;

public final class Logger {
  /**
   * The map library's log, shared by all callers through static methods.
   */
  private static final StringBuffer log = new StringBuffer();

  public static void error(String message) {
    append("Error", message);
  }

  public static void info(String message) {
    append("Info", message);
  }

  public static void debug(String message) {
    append("Debug", message);
  }

  public static String getLog() {
    return log.toString();
  }

  public static void printTrace(Throwable exception) {
    exception.printStackTrace();
  }

  private static void append(String prefix, String message) {
    message = new StringBuffer().append(prefix).append(" > ").append(message).toString();
    System.out.println(message);
    // When the log already exceeds 2048 characters and the entry would push it past 4096, it is
    // cut to its newest 2048 first; e.g. 3000 plus a 1200-character entry leaves 2048 + 1201 =
    // 3249.
    if(log.length() + message.length() > 4096 && log.length() > 2048) {
      log.delete(2048, log.length());
    }
    log.insert(0, message.concat("\n"));
  }
}
