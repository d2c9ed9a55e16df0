package unnamed;

/** Maps a key code to a map action (0-3 pan, 4 zoom in, 5 zoom out, 6 select), -1 if none. */
public interface KeyMapper {
    int lookup(int keyCode);
}
