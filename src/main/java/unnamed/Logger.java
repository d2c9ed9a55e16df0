package unnamed;

public final class Logger {
  /**
   * Static, so every Logger instance shares one log.
   */
  private static final StringBuffer log = new StringBuffer();

  public final void error(String message) {
    append("Error", message);
  }

  public final void info(String message) {
    append("Info", message);
  }

  public final void debug(String message) {
    append("Debug", message);
  }

  public final String getLog() {
    return log.toString();
  }

  public final void printTrace(Throwable exception) {
    exception.printStackTrace();
  }

  /**
   * Newest entries come first. Once the total would pass 4096 chars, only the first 2048 are kept.
   */
  private static void append(String prefix, String message) {
    message = new StringBuffer().append(prefix).append(" > ").append(message).toString();
    System.out.println(message);
    if(log.length() + message.length() > 4096) {
      log.delete(2048, log.length());
    }
    log.insert(0, message.concat("\n"));
  }
}
