/*
 * Holds the themes parsed from an XML string, each built from the text between a <theme> and
 * </theme> pair. Themes can be looked up by index or id, and a name list serves pickers.
 * parseThemes replaces the whole array, and the list is empty until it is called.
 */
package unnamed;

import java.util.Vector;

public final class ThemeList {
    private Theme[] themes = new Theme[0];

    public ThemeList() {
    }

    public final void parseThemes(String xml) {
        final Vector result = new Vector();
        String cur, tag;
        int st,end;

        parse_loop:
        for ( cur=xml;; ) {
            st=cur.indexOf("<theme>");
            if (st<0) {
                break parse_loop;
            }

            end=cur.indexOf("</theme>");
            if (end<0) {
                break parse_loop;
            }

            try {
                // 7 and 8 are the lengths of "<theme>" and "</theme>".
                tag = cur.substring(st+7, end);
                cur = cur.substring(end+8);

                result.addElement(new Theme(tag));
            } catch (Exception e) {
                ErrorLog2.logException(e, false, "Error parsing theme");
                break parse_loop;
            }
        }

        // We are done.
        {
            Theme[] t = new Theme[result.size()];
            result.copyInto(t);
            result.removeAllElements();
            themes = t;
        }
    }

    /**
     * Linear search on Theme.id; with duplicate ids, the first match wins.
     */
    private int indexById(final int id) {
        for (int x = 0; x < themes.length; x++) {
            if (themes[x].id == id) return x;
        }
        return -1;
    }

    public final int indexOfTheme(final Theme theme) {
        if (theme == null) return -1;
        return indexById(theme.id);
    }

    public final Theme getTheme(final int index) {
        if (index >= 0 && index < themes.length)
            return themes[index];
        return null;
    }

    public final int getCount() {
        return themes.length;
    }

    public final String[] getThemeNames() {
        // Names are shifted by one because index 0 is "Default Theme", so picker index i maps to
        // getTheme(i - 1), which returns null for the default.
        final String[] ret = new String[themes.length + 1];
        ret[0]="Default Theme";
        for (int i = 0; i < themes.length; i++) {
            ret[i+1] = themes[i].getName();
        }
        return ret;
    }
}
