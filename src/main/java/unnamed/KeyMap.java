/*
 * Translates device key codes into action codes through an ActionMap filled in the constructor,
 * and classifies actions: 0 to 3 pan, 4 and 5 zoom, and 6 is neither. Keys not registered look up
 * as -1.
 */
package unnamed;

public final class KeyMap implements KeyMapper {
  /**
   * True only for actions 0 to 3, the pans.
   */
  public static boolean isPanAction(int action) {
    switch(action)
    {
      case 0:
      case 1:
      case 2:
      case 3:
        return true;
      default:
        return false;
    }
  }
  /**
   * True only for actions 4 and 5, zoom in and out.
   */
  public static boolean isZoomAction(int action) {
    switch(action)
    {
      case 4:
      case 5:
        return true;
      default:
        return false;
    }
  }

  private final ActionMap actionMap;

  public KeyMap() {      
    actionMap = new ActionMap();

    // Each call maps a key code (second argument) to an action code (first argument)
    actionMap.put(0, -1);
    actionMap.put(1, -2);
    actionMap.put(2, -3);
    actionMap.put(3, -4);
    actionMap.put(6, -5);
    actionMap.put(0, 38);
    actionMap.put(1, 40);
    actionMap.put(2, 37);
    actionMap.put(3, 39);
    actionMap.put(6, 10);
    actionMap.put(0, 1);
    actionMap.put(1, 6);
    actionMap.put(2, 2);
    actionMap.put(3, 5);
    actionMap.put(6, 8);
    actionMap.put(6, -8);
    actionMap.put(4, 35);
    actionMap.put(4, 105);
    actionMap.put(4, 113);
    actionMap.put(4, 43);
    actionMap.put(4, -100);
    actionMap.put(4, -150);
    actionMap.put(4, -36);
    actionMap.put(4, -38);
    actionMap.put(5, 42);
    actionMap.put(5, 111);
    actionMap.put(5, 112);
    actionMap.put(5, 97);
    actionMap.put(5, 45);
    actionMap.put(5, -101);
    actionMap.put(5, -151);
    actionMap.put(5, -37);
    actionMap.put(5, -39);
  }
  public final int lookup(int keyCode) {
    return actionMap.lookup(keyCode);
  }
}
