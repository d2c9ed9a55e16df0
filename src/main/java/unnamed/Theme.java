package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sound theme offered by the server: its fields, one sound URL per trap type (null = no sound),
 * and the download of the sounds it lacks into SoundThemeManager.themeSounds.
 */
public final class Theme
{
    public int id;
    private String name;
    public String version;
    public String description;
    public String author;
    private String[] sounds = new String[TrapPoint.typeCount];

    private ProgressListener listener;
    private int[] pending;
    private int done;

    /** Built from the body of a <theme> element; each sound is tagged with its TrapPoint.soundNames entry. */
    public Theme(String xml) throws Exception
    {
        id = Integer.parseInt(MiscUtils.extractTag(xml, "id").trim());
        name = MiscUtils.extractTag(xml, "name");
        version = MiscUtils.extractTag(xml, "version");
        description = MiscUtils.extractTag(xml, "description");
        author = MiscUtils.extractTag(xml, "author");
        for (int i = 0; i < sounds.length; i++) {
            try {
                sounds[i] = MiscUtils.extractTag(xml, TrapPoint.soundNames[i]).trim();
                if (sounds[i].length() == 0)
                    sounds[i] = null;
            } catch (Exception e) {
                sounds[i] = null;
            }
        }
    }

    /** Reads the theme as write stored it (settings record 7). */
    public Theme(DataInputStream in, int storedVersion) throws IOException
    {
        id = in.readInt();
        name = in.readUTF();
        version = in.readUTF();
        description = in.readUTF();
        author = in.readUTF();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String url = in.readBoolean() ? in.readUTF() : null;
            if (i < sounds.length)
                sounds[i] = url;
        }
    }

    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(id);
        out.writeUTF(name);
        out.writeUTF(version);
        out.writeUTF(description);
        out.writeUTF(author);
        out.writeInt(sounds.length);
        for (int i = 0; i < sounds.length; i++) {
            out.writeBoolean(sounds[i] != null);
            if (sounds[i] != null)
                out.writeUTF(sounds[i]);
        }
    }

    public String getName()
    {
        return name;
    }

    public String getSound(int type)
    {
        return sounds[type];
    }

    /**
     * Fetches, one file after the other on MainCanvas.requestQueue, the sounds that
     * SoundThemeManager.themeSounds (filled by loadTheme) lacks. When all arrived the theme is saved
     * and the listener gets onComplete(this); a failed file or cancelDownload ends with cancel().
     */
    public synchronized void download(ProgressListener listener)
    {
        this.listener = listener;
        int[] types = new int[sounds.length];
        int n = 0;
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null && SoundThemeManager.themeSounds[i].length == 0)
                types[n++] = i;
        }
        pending = new int[n];
        System.arraycopy(types, 0, pending, 0, n);
        done = 0;
        next();
    }

    /** The BlackBerry progress dialog starts the download by attaching itself. */
    public void setCallback(ProgressListener listener)
    {
        download(listener);
    }

    /** Called when the BlackBerry progress dialog closes. */
    public void teardown()
    {
        cancelDownload();
    }

    public void cancelDownload()
    {
        ProgressListener l;
        synchronized (this) {
            l = listener;
            listener = null;
        }
        if (l != null)
            l.cancel();
    }

    private void next()
    {
        if (done < pending.length) {
            MainCanvas.instance.requestQueue.enqueue(new SoundFile(pending[done]));
            return;
        }
        ProgressListener l = listener;
        listener = null;
        SoundThemeManager.saveTheme(this);
        l.onProgress(1.0);
        l.onComplete(this);
    }

    private final class SoundFile implements DataSink
    {
        private final int type;
        private final int[] run = pending;

        SoundFile(int type)
        {
            this.type = type;
        }

        public String getName()
        {
            return sounds[type];
        }

        public void write(byte[][] data)
        {
            synchronized (Theme.this) {
                if (listener == null || run != pending)
                    return;
                SoundThemeManager.themeSounds[type] = data[0];
                done++;
                listener.onProgress((double) done / pending.length);
                next();
            }
        }

        public void flush()
        {
            if (run != pending)
                return;
            ErrorLog2.logError("Error downloading sound #" + type + " of theme " + name);
            cancelDownload();
        }
    }
}
