/*
 * Builds and shows a help form from the resource /help.txt, pairing each text block with an icon
 * from MainCanvas, and handles its single OK command. The form object is passed back to
 * MiscUtils.createForm on each showHelp.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class HelpScreen implements CommandListener {
  private Form helpForm;
  private Displayable returnScreen;

  public HelpScreen(Displayable returnScreen) {
    this.returnScreen = returnScreen;
  }

  public final void showHelp() {
    if(Settings.paused) return;

    String[] helpItems;
    String text;
    // Help text alternates text blocks and icon numbers, separated by '@'
    Item[] items = new Item[(helpItems = MiscUtils.split(
      text = MiscUtils.readResourceText("/help.txt"), '@'))
      .length];

    // Even entries become text and odd entries icon numbers starting at 1; a trailing text with no
    // number still gets its item. Icon n maps to icons[(n-1)*TrapPoint.colorCount], e.g. "3" with
    // colorCount 4 gives index 8. A non-numeric odd entry makes Integer.parseInt throw
    // NumberFormatException.
    for (int i = 0; i < helpItems.length; i += 2) {
      items[i] = new StringItem("", helpItems[i]);
      if (i + 1 < helpItems.length) {
        items[i + 1] = new ImageItem("",
          MainCanvas.instance.icons[
            (Integer.parseInt(helpItems[i + 1])- 1) * TrapPoint.colorCount],
          Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, "");
      }
    }

    this.helpForm =
      MiscUtils.createForm(
        this.helpForm, "Welcome to Dranobex!", items,
          new Command[] {
            MainCanvas.instance.okCommand }, this);

    Display.getDisplay(Dranobex.instance).setCurrent(helpForm);
  }

  /**
   * Before MainCanvas is ready, OK turns off showIntro (the intro flag), saves settings and calls startup. After
   * that, it returns to returnScreen.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if(!MainCanvas.instance.ready) {
      Settings.showIntro = false;
      Settings.saveSettings();
      MainCanvas.instance.startup();
    } else {
      Display.getDisplay(Dranobex.instance).setCurrent(this.returnScreen);
    }
  }
}
