package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a resource from the jar, calling the resource's connect() as a failed read
 * when it is not bundled or cannot be read.
 */
public final class ResourceLoadTask implements Task {

	private final Endpoint resource;
	
	/**
	 * Construct a new resource loader.
	 * @param resource Resource to load
	 */
	public ResourceLoadTask(Endpoint resource) {
		this.resource = resource;
	}
	
	public final void execute() {
		InputStream is = null;
		Logger.debug("Read " + resource.getAddress());
		try {
			// Example: "data/map.bin?v=2" becomes "data/map.bin". A '?' at position 0 is left in
			// place.
			String address = resource.getAddress();
			
			// Remove any query
			if(address.indexOf('?') > 0) address = address.substring(0, address.indexOf('?'));
			
			// Open the stream to the resource in the jar.
			is = this.getClass().getResourceAsStream(address);
			
			// The resource could not be found in the bundle, so the read fails.
			if(is == null) resource.connect();
			// Call the appropriate read method on the resource depending on the type.
			else if(resource instanceof ByteArrayParser) {
				byte data[] = IoUtils.readAll(is);
				((ByteArrayParser)resource).parse(data);
			} else if(resource instanceof StreamParser) {
				((StreamParser)resource).parse(is, null, null);
			}
		} catch(Exception e) {
			// Any read failure from the jar is reported through connect(), and the finally block
			// still closes the stream.
			Logger.error("Retrieve jar resource '" + resource.getAddress() + "': " + e.getMessage());
			resource.connect();
			return;
		} finally {
			IoUtils.closeQuietly(is);
		}
	}
}
