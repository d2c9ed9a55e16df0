/*
 * Shows an implicit list of trap type names and opens the filter screen for the chosen type, or
 * returns to the parent on back.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class TrapFilterMenu implements CommandListener
{
    private List filterList;
    private Displayable parent;

    public TrapFilterMenu(Displayable parent)
    {
        this.parent = parent;
    }

    public final void show()
    {
        // A new list is built on each show, and its rows follow the order of typeNames, so the
        // selected index is a type index.
        filterList = new List("Trap Filters", List.IMPLICIT, TrapPoint.typeNames, null);
        filterList.setSelectCommand(MainCanvas.instance.selectCommand);
        filterList.addCommand(MainCanvas.instance.backCommand);
        filterList.setCommandListener(this);

        Display.getDisplay(Dranobex.instance).setCurrent(filterList);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c == MainCanvas.instance.backCommand)
        {
            Display.getDisplay(Dranobex.instance).setCurrent(parent);
            return;
        }

        final int index = filterList.getSelectedIndex();

        TrapFilterScreen.open(filterList, index).buildForm();
    }
}
