package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

// Base class for cancellable tasks that produce a result string.
public abstract class BackgroundTask {

    public static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 2003);
    public static final Command DONE_COMMAND = new Command("Done", Command.SCREEN, 2004);

    public CommandListener listener;

    public abstract String fetch() throws Exception;

    public abstract void cancel();
}
