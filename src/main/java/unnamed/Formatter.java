package unnamed;

public interface Formatter {
  String formatMs(int millis, int separator, int padding);
}
