package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connection;

/**
 * Utility class for reading data.
 */
public final class IoUtils
{
    public String name;
    public String value;
    public DrawStyle details;
    public Seed attachment;

    public IoUtils(String name, String value)
    {
        super();
        this.name = name;
        this.value = value;
    }

    private IoUtils() {}

    /**
     * Closes the stream, ignoring any error.
     */
    public static void closeQuietly(InputStream is)
    {
        try {
            if (is != null)
                is.close();
        } catch (IOException ex) {}
    }

    /**
     * Closes the stream, ignoring any error.
     */
    private static void closeQuietly(OutputStream os)
    {
        try {
            if (os != null)
                os.close();
        } catch (IOException ex) {}
    }

    /**
     * Closes the reader, ignoring any error.
     */
    public static void closeQuietly(Reader r)
    {
        try {
            if (r != null)
                r.close();
        } catch (IOException ex) {}
    }

    /**
     * Closes the connection, ignoring any error.
     */
    public static void closeQuietly(Connection c)
    {
        try {
            if (c != null)
                c.close();
        } catch (IOException ex) {}
    }

    /**
         * Reads the stream fully into a byte array.
         */
        public static byte[] readAll(InputStream s)
        {
            // Reads until end of stream in 1 KB chunks. The stream itself is not closed here.
            byte[] buf = new byte[1024];
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                int avail;
                while ((avail = s.read(buf)) != -1)
                    baos.write(buf, 0, avail);
                baos.flush();
                return baos.toByteArray();
            } catch (IOException ex) {
                Logger.printTrace(ex);
                // Returns an empty array on error, so callers cannot tell a failure from an empty
                // stream.
                return new byte[0];
            } finally {
                closeQuietly(baos);
            }
    }

    /**
     * Skips skipBytes bytes, at most 4096 at a time, and returns the number of bytes skipped.
     */
    public static int skipFully(InputStream in, int skipBytes)
    {
        // Example: 10000 bytes are skipped as 4096, 4096 and 1808. A zero or negative skipBytes
        // returns 0 without reading. A skip that skips nothing (end of stream) ends the loop.
        try {
            int effBytes = 0;
            long skipNow = 1;
            while ((effBytes < skipBytes) && (skipNow > 0)) {
                skipNow = skipBytes - effBytes;
                if (skipNow > 4096)
                    skipNow = 4096;
                skipNow = in.skip(skipNow);
                if (skipNow > 0)
                    effBytes += skipNow;
            }
            return effBytes;
        } catch (Throwable t) {
            // Any exception, including IOException, propagates undeclared.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged. The RuntimeException
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
