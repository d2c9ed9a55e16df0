package unnamed;

import java.io.InputStream;

/**
 * Lets callers open an input stream without knowing where it comes from.
 */
public interface InputStreamSource
{
	public abstract InputStream openStream();
}
