/*
 * Runs a background thread that takes requests from a queue and fetches them over HTTP, one at a
 * time. A request is a DataSink or a String whose key holds one or more URLs split on '|'. Each
 * URL is fetched in turn, and the byte arrays go to the sink's write or to the static listener.
 * enqueue and enqueueOrReplace add requests under this object's lock and notify the thread, which
 * waits in run while the queue is empty. Cookies and traffic counters are static and shared. The
 * busy flag is repainted on canvas whenever it changes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

public final class Downloader extends Thread {
    /**
     * run and the enqueue methods use it only while holding this object's lock.
     */
    public Queue queue = new Queue();

    /**
     * run reads this once per loop, so the thread stops only after it wakes and finishes any
     * request it holds.
     */
    public boolean stopRequested;
    /**
     * The request being handled, or null. enqueueOrReplace compares new requests against it, so a
     * request equal to the one in progress is not queued again when duplicates are refused.
     */
    public Object current;
    /**
     * Gets the results of requests that are not DataSinks.
     */
    public static NetworkListener listener;

    /**
     * Each entry has the form "host value". A cookie set again by its host replaces the earlier
     * value.
     */
    private static Vector cookies = new Vector();

    // traffic counters
    public static int bytesDownloaded;
    /**
     * Adds up the request bodies sent.
     */
    public static int bytesUploaded;
    /**
     * Increases once per fetch, before any data is sent, so failed requests are counted too.
     */
    public static int requestCount;

    /**
     * Set when a request's first URL starts and cleared when the request ends. Each change
     * repaints canvas.
     */
    public boolean busy;

    /**
     * May be null, in which case nothing is repainted.
     */
    public static Canvas canvas;

    public final void run() {
		try {
			while (!stopRequested) {

                // wait needs the monitor, and taking the item under the same lock as the enqueue
                // methods keeps current and the queue consistent for their checks.
                synchronized (this) {
                    // get the first command
                    if (queue.isEmpty()) {
                        // This is a single wait, not a loop: if poll then returns null, the outer
                        // loop just goes around again.
                        try {
                        	// nothing to do -> wait for commands
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    current = queue.poll();

                    if (current != null) {
                    	if (current instanceof DataSink) {
                    		((DataSink) current).getName();
                    	}
                        // note: considered reading access
                        // this synchronization prevents that current is simultaneously
                        // (1) recognized in the queue, (2) removed and handled
                        // enqueueOrReplace() will check 'current'
                    }
                }

                if (current != null) {
					try {
						// download handles its own failures; this catch only logs anything that
						// slips through, so the thread keeps serving.
						download(current);
                	} catch (Exception e) {
						ErrorLog2.logException(e, false, "Exception while downloading");
					}
					// Clearing this lets an equal request be queued again.
					current = null;
				}
            }
		} catch (Exception e) {
	        // An exception that reaches here ends the thread.
	        ErrorLog2.logException(e, true, "Exception while downloading");
		}

		current = null;
	}

	/**
	 * On success, all arrays are delivered together. If a URL fails after at least one has
	 * succeeded, the array is delivered with null from the failed index on. For example, with key
	 * "a|b|c" and b failing, i is 1 and it delivers [dataA, null, null]. If nothing was fetched,
	 * it calls flush or onDownloadError.
	 */
	private void download(Object obj) {
		String key = null;
		String[] urls;
		boolean partial = false;
		int i = 0;
		byte[][] values = null;

		try {
			if (obj instanceof DataSink) {
				key = ((DataSink) obj).getName();
			} else if (obj instanceof String) {
				key = (String) obj;
			}

			// Objects that are neither DataSink nor String, and sinks with a null name, are
			// dropped here with no callback.
			if (key == null) {
				ErrorLog2.logDebug("URL is null, not downloading anything.");
				return;
			} else {
				urls = MiscUtils.split(key, '|');
				values = new byte[urls.length][];
				partial = true;

				for (i = 0; i < urls.length; i++) {
					// An empty part ends the request at that index as a failure.
					if (urls[i].length() == 0) {
						throw new Exception("Empty URL");
					}
					// Only the first URL sets busy and repaints.
					if (!busy) {
						busy = true;
						if (canvas != null) {
							canvas.repaint();
						}
					}

                    // An HttpRequest passes itself, so fetch uses its own url, method and body
                    // rather than the split part.
                    if (obj instanceof HttpRequest) {
                        values[i] = fetch(obj);
                    } else {
                    	values[i] = fetch(urls[i]);
                    }
                }

				// This is cleared once every URL has succeeded. An exception thrown later, for
				// example by write or onDownloaded, then takes the failure branch instead of
				// delivering values again.
				partial = false;
			}
			busy = false;
            if (canvas != null) {
                canvas.repaint();
            }
            if (obj instanceof DataSink) {
				((DataSink) obj).write(values);
			} else if (listener != null) {
				listener.onDownloaded(key, values);
			}
		} catch (Exception e) {
            busy = false;
            if (canvas != null) {
                canvas.repaint();
            }
            ErrorLog2.logException(e, false, "Error downloading");
            // A zero i means the first URL failed. A null values means the exception came before
            // the array was made.
            if (partial && i != 0 && values != null) {
            	// at least one download has succeeded: deliver the partial result
                if (obj instanceof DataSink) {
                    ((DataSink) obj).write(values);
                } else if (listener != null) {
                    listener.onDownloaded(key, values);
                }
            } else {
                // nothing has been downloaded; the request failed altogether
                if (obj instanceof DataSink) {
                    ((DataSink) obj).flush();
                } else if (listener != null) {
                    listener.onDownloadError(key);
                }
            }
		}
        // Repaints again after the callbacks have run.
        if (canvas != null) {
            canvas.repaint();
        }
	}

    /**
     * Opens one connection, sends the request, checks the status and returns the whole response
     * body. The finally block closes the streams and the connection in every case and ignores
     * errors from closing.
     */
    private static byte[] fetch(Object obj) throws Exception {
        HttpConnection connection = null;
        InputStream inp = null;
        OutputStream out = null;
        byte[] output;
        String url;

        if (obj instanceof String) {
            url = (String) obj;
            ErrorLog2.logDebug("Downloading " + url + Settings.connectionSuffix);
        } else {
            url = ((HttpRequest) obj).url;
            ErrorLog2.logDebug("Uploading " + url + Settings.connectionSuffix);
        }

        try {
            // '$' in URLs becomes '|', since '|' is reserved for separating URLs in the key.
            // The connection suffix, Settings.connectionSuffix, is appended to every URL.
            connection = (HttpConnection) Connector.open(MiscUtils.replace(url, "$", "|") + Settings.connectionSuffix);
            // Uses GET unless the request is an HttpRequest.
            connection.setRequestMethod(obj instanceof HttpRequest ? ((HttpRequest) obj).method : HttpConnection.GET);
            connection.setRequestProperty("Connection", "close");
            // BlackBerry sends the platform's user agent. Other devices send a fixed user agent
            // and profile headers.
            if (Settings.isBlackBerry) {
                connection.setRequestProperty("User-Agent", Settings.platformHandler.getUserAgent());
            } else {
                connection.setRequestProperty("User-Agent", "Nokia6600/1.0 (4.09.1) SymbianOS/7.0s Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Profile", "nds.nokia.com/uaprof/N6600r100.xml");
                connection.setRequestProperty("X-WAP-Profile", "nds.nokia.com/uaprof/N6600r100.xml");
            }
            // Per HTTP, this asks proxies not to alter the body.
            connection.setRequestProperty("Cache-Control", "No-Transform");

            // prepare data to send
            byte[] upload = null;
            if (obj instanceof HttpRequest) {
                HttpRequest req = (HttpRequest) obj;
                connection.setRequestProperty("Content-Type", req.contentType());
                upload = req.body();
                // body() is called once, and the same array is written below, so the header
                // matches the bytes sent.
                connection.setRequestProperty("Content-Length", Integer.toString(upload.length));

                // send cookies
                if (req.withCookies) {
                    addCookies(connection, url);
                }
            }

            requestCount++;
            if (obj instanceof HttpRequest) {
                out = connection.openOutputStream();
                out.write(upload);
                out.flush();
                ErrorLog2.logDebug("Uploaded " + upload.length + " bytes");
                bytesUploaded += upload.length;
            } else {
                out = connection.openOutputStream();
                out.flush();
            }

            // Codes below 400, redirects included, are treated as success and their body is read.
            if (connection.getResponseCode() >= 400) {
                throw new Exception("Not Found (error code " + connection.getResponseCode() + ")");
            }

            // retrieve cookies
            if (obj instanceof HttpRequest && ((HttpRequest) obj).withCookies) {
                // Cookies are kept only for HttpRequests that ask for them, and only after a
                // status below 400.
                storeCookies(connection);
            }

            inp = connection.openInputStream();
            // getLength gives -1 when the server sends no length.
            int length = (int) connection.getLength();

            if (length > 0) {
                int count = 0;
                int tmp = 0;
                // length is known

                output = new byte[length];
                // Reads until the whole length has arrived or the stream ends. For example, with a
                // length of 1000, reads of 600 and then 400 finish the loop.
                while (tmp != length && count != -1) {
                    count = inp.read(output, tmp, length - tmp);
                    if (count > 0) {
                        tmp += count;
                    }
                }
                bytesDownloaded += tmp;
                // Bytes received are counted before a short body is reported as an error.
                if (tmp != length) {
                    throw new IOException("Connection closed after " + tmp + " of " + length + " bytes");
                }
            } else {
                // A length of zero or less is read byte by byte until the end of the stream.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                // length is unknown
                length = 0;
                int b;
                while ((b = inp.read()) != -1) {
                    buffer.write(b);
                    length++;
                }
                bytesDownloaded += length;
                output = buffer.toByteArray();
                buffer.close();
            }

            ErrorLog2.logDebug("Downloaded " + length + " bytes");
            return output;
        } finally {
            try {
                if (inp != null) {
                    inp.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Joins the values of every stored cookie whose host equals the URL's host exactly, each
     * followed by "; ". For example, it gives "a=1; b=2; ".
     */
    private static void addCookies(Object connectionObj, String url) throws Exception {
	    String domain = MiscUtils.hostOf(url);
		int size = cookies.size();
        boolean atLeastOneCookie = false;
        String c;

        StringBuffer allCookies = new StringBuffer();
        for (int i = 0; i < size; i++) {
            c = (String) cookies.elementAt(i);
            int j = c.indexOf(' ');

            // cookie: <expected domain> <value>
            if (domain.equals(c.substring(0, j))) {
                // cookie value
                allCookies.append(c.substring(j + 1));
                allCookies.append("; ");
                atLeastOneCookie = true;
            }
        }
        // When no cookie matches, no Cookie header is sent.
        if (!atLeastOneCookie) {
            return;
        }
        String cookieValue = allCookies.toString();

        if (connectionObj instanceof HttpConnection) {
            ((HttpConnection) connectionObj).setRequestProperty("Cookie", cookieValue);
        }
    }

    /**
     * Walks the header fields by index until getHeaderFieldKey returns null. For each Set-Cookie
     * field, matched in any letter case, it keeps only the text before the first ';'.
     */
    private static void storeCookies(HttpConnection connection) throws Exception {
	    String host = connection.getHost();
        if (host == null) {
            return;
        }

        String fieldName;
        String value;
        String cookie;

        for (int i = 0; (fieldName = connection.getHeaderFieldKey(i)) != null; i++) {
            value = connection.getHeaderField(i);
            // if this is a cookie, store its value inside the list of cookies
            // format:  host value
            if (fieldName.toLowerCase().equals("set-cookie")) {
                int end = value.indexOf(';');
                // For example, host "Example.org" and value "sid=42; Path=/" give "example.org
                // sid=42".
                cookie = host.toLowerCase() + ' ' + (end >= 0 ? value.substring(0, end) : value);
                // the same host's earlier cookie of that name gives way to the new value
                String name = cookie.indexOf('=') >= 0
                        ? cookie.substring(0, cookie.indexOf('=') + 1) : cookie + '=';
                // Appending "=" lets a stored "example.org flag" match the name "example.org
                // flag=". Walking backwards keeps removals from shifting entries not yet checked.
                for (int k = cookies.size() - 1; k >= 0; k--) {
                    if ((cookies.elementAt(k) + "=").startsWith(name)) {
                        cookies.removeElementAt(k);
                    }
                }
			    cookies.addElement(cookie);
            }
        }
    }

    /**
     * Refuses duplicates.
     */
    public final synchronized void enqueue(DataSink request) {
        enqueueOrReplace(request, true);
    }

    /**
     * With noDuplicates true, a request is added only if it is not equal to current and the queue
     * holds no match. With false, a queued match is removed and the request is appended at the
     * end, even if it equals current. A null key is always added.
     */
    public final synchronized void enqueueOrReplace(DataSink request, boolean noDuplicates) {
        String key = request.getName();

		Object tmp = null;
        if (key != null) {
            tmp = queue.find(request);
        }

        if (!noDuplicates && tmp != null) {
            queue.remove(request);
            tmp = null;
        }

    	if (key == null || !noDuplicates || !request.equals(current) && tmp == null) {
            ErrorLog2.logDebug("Enqueuing " + (key != null ? key : "(null)"));
            queue.add(request);
            // Wakes run if it is waiting.
            notify();
        }
	}
}
