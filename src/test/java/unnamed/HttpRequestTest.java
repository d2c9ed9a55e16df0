/*
 * Checks two rules without a network: the form body that HttpRequest builds from its parameters,
 * and HashUtil.hash's MD5 output. The body must hold the parameters in the order they were set,
 * joined by &, with every byte except letters and digits percent-escaped from UTF-8.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The request channel's rules: form body and MD5. */
public class HttpRequestTest {
    static final String ALERTS = "http://www.roadwatch.example/api/alrtserv.php";

    @Test
    public void formBodyEscapesEveryByteButLettersAndDigitsAsUtf8() {
        HttpRequest r = new HttpRequest(ALERTS, "POST", 0);
        r.setParameter("request", "<a b>&é-1");
        r.setParameter("x", "2");
        assertEquals("application/x-www-form-urlencoded", r.contentType());
        // Examples of the rule: é becomes its two UTF-8 bytes %C3%A9, a space becomes %20 rather
        // than +, and even - is escaped as %2D.
        assertEquals("request=%3Ca%20b%3E%26%C3%A9%2D1&x=2", new String(r.body()));
        assertEquals(ALERTS, r.getName());
    }

    @Test
    public void hashIsLowercaseHexMd5OfUtf8() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.hash(""));
        assertEquals("a24e81875646fdd1c4864ccadf85beaf", HashUtil.hash("userROADWATCHpass"));
        assertEquals("07117fe4a1ebd544965dc19573183da2", HashUtil.hash("caf\u00e9"));
        // 80 bytes exceed one 64-byte block, so the digest must carry its state across two blocks.
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", // more than one 64-byte block
                HashUtil.hash("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
