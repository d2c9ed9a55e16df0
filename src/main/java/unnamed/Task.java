package unnamed;

/** A job run by the map library's worker thread. */
public interface Task {
    void execute();
}
