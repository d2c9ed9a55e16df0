/*
 * Shows a read-only about page with the version, notice and instruction text, or hands off to the
 * platform handler when Settings.isBlackBerry is set. The text item is built once and reused. Each
 * show passes the existing form to MiscUtils.createForm and makes the result current, and the
 * single back command returns to MainCanvas.instance.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen implements CommandListener {
    private Form form;
    private StringItem aboutText;

    public AboutScreen() {
    }

    public final void show() {
        if (Settings.isBlackBerry) {
            Settings.platformHandler.showAbout();
            return;
        }

        // The about text is built on the first show and kept, so Settings.version is read only
        // once per screen instance.
        if (aboutText == null) {
            aboutText = new StringItem("",
                                       "RoadWatch version "
                                       + Settings.version
                                       + "\n(c) 2010 by Sample Mobile Inc.\nUpdated "
                                       + "May 20th, 2010"
                                       + "\n\nFor complete instructions go to "
                                       + "http://www.roadwatch.example"
                                       + "\n\n" + "This product includes MGMaps Lib software (http://www.mgmaps.com , http://www.nutiteq.com).\n");
        }

        form = MiscUtils.createForm(form, "About RoadWatch", new Item[]{aboutText}, new Command[]{MainCanvas.instance.backCommand}, this);

        Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    /**
     * The command is not inspected: any command returns to the main canvas, since back is the only
     * one attached.
     */
    public final void commandAction(Command command, Displayable disp) {
        Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
    }
}
