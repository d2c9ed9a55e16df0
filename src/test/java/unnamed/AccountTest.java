/*
 * Runs the phone account forms against the test server by setting form fields, pressing commands
 * through UiDriver and polling the current screen. The helpers assume the current screen is a Form
 * whose first item, when it is a StringItem, is the error line; signup and login therefore wait
 * for the right title before typing. The tests share one app and one server.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccountTest {

    @BeforeClass
    public static void startApp() throws Exception {
        UiDriver.start();
    }

    static Form form() {
        return (Form) UiDriver.current();
    }

    static void type(int item, String text) {
        ((TextField) form().get(item)).setString(text);
    }

    /**
     * Null when the form is empty or starts with an input item, meaning no error line is shown.
     */
    static String error() {
        Form f = form();
        return f.size() > 0 && f.get(0) instanceof StringItem ? ((StringItem) f.get(0)).getText() : null;
    }

    /** Fills the signup form (its first item may be the error line) and presses OK. */
    static void signup(String email, String confirmEmail, String user, boolean agree) throws InterruptedException {
        UiDriver.waitFor(() -> "Signup".equals(UiDriver.title(UiDriver.current())) && form().size() > 0);
        // An error line shifts every field down by one, e.g. after "Emails don't match!" the email
        // field is item 1 and the agreement ChoiceGroup item 8.
        int i = form().get(0) instanceof StringItem ? 1 : 0;
        type(i, email);
        type(i + 1, confirmEmail);
        type(i + 2, user);
        type(i + 3, "secret");
        type(i + 4, "secret");
        ((ChoiceGroup) form().get(i + 7)).setSelectedIndex(0, agree);
        UiDriver.press("OK");
    }

    static void login(String user, String password) throws InterruptedException {
        LoginForm.getInstance().show(null);
        // Three items means the form was shown without an error line, so user and password are
        // items 0 and 1.
        UiDriver.waitFor(() -> "Login Info".equals(UiDriver.title(UiDriver.current()))
                && form().size() == 3);
        type(0, user);
        type(1, password);
        UiDriver.press("OK");
    }

    @Test
    public void signupWithConfirmationCodeThenLogin() throws Exception {
        Settings.hasCredentials = false;
        javax.microedition.lcdui.Display.getDisplay(com.dranobex.Dranobex.instance).setCurrent(MainCanvas.instance);
        UiDriver.waitFor(() -> UiDriver.current() == MainCanvas.instance);
        UiDriver.press("Report Trap");
        UiDriver.waitForTitle("Dranobex");
        UiDriver.press("Signup");

        signup("ann@example.org", "ann@example.org", "ann", false);
        UiDriver.waitFor(() -> "Signup".equals(UiDriver.title(UiDriver.current())) && error() != null);
        assertEquals("You must agree to the Terms of Use", error());
        signup("ann@example.org", "ann@example.org", "ann", true);
        UiDriver.waitForTitle("Confirm signup");

        type(0, "000000"); // wrong code: UNCONFCODE brings the code form back
        UiDriver.press("OK");
        UiDriver.waitFor(() -> "Confirm signup".equals(UiDriver.title(UiDriver.current()))
                && ((TextField) form().get(0)).getString().isEmpty());
        assertFalse(Settings.hasCredentials);

        // The server logs each code to UiDriver.out; the group takes the digits that follow ann's
        // address.
        Matcher m = Pattern.compile("code for ann <[^>]*>: (\\d+)").matcher(UiDriver.out.toString());
        assertTrue(m.find());
        type(0, m.group(1));
        UiDriver.press("OK");
        UiDriver.waitFor(() -> Settings.hasCredentials && UiDriver.current() == MainCanvas.instance); // shown after the save

        // a second signup under the same name is refused on the signup form
        LoginScreen.showSignup();
        signup("bob@example.org", "bob@example.org", "ann", true);
        UiDriver.waitFor(() -> "Signup".equals(UiDriver.title(UiDriver.current())) && error() != null);
        assertEquals("Username already taken", error());
        signup("bob@example.org", "other@example.org", "bob", true);
        UiDriver.waitFor(() -> "Emails don't match!".equals(error()));

        // logged out: a wrong password gives the error, the right one logs in and is kept
        login("ann", "wrong");
        UiDriver.waitFor(() -> "Bad username and/or password.".equals(error()));
        assertFalse(Settings.hasCredentials);
        login("ann", "secret");
        UiDriver.waitFor(() -> Settings.hasCredentials && UiDriver.current() == MainCanvas.instance); // shown after the save
        // Blanking the field and reloading proves the password came back from the stored settings,
        // not from memory.
        Settings.userPassword = "";
        Settings.loadSettings();
        assertEquals("secret", Settings.userPassword);
        assertTrue(Settings.hasCredentials);
    }

    @Test
    public void loginWithoutNetworkShowsTheError() throws Exception {
        int closed;
        // Binding port 0 lets the system pick a free port, which is released at once so nothing
        // listens on it when the proxy setting points there.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort(); // closed below: the proxy refuses connections
        }
        // Waiting for idle first keeps requests already queued from going out through the broken
        // proxy.
        UiDriver.waitIdle();
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            login("ann", "secret");
            UiDriver.waitFor(() -> "Server reported error: Network error".equals(error()));
        } finally {
            // UiDriver.server is the HTTP proxy for the app's requests, so its port must be
            // restored or later tests would fail to connect.
            System.setProperty("http.proxyPort", String.valueOf(UiDriver.server.getPort()));
        }
    }

    @Test
    public void cancelWhileWaitingIgnoresTheAnswer() throws Exception {
        // With a backlog of 1 and no accept, the held request blocks the single request queue, so
        // the login stays queued while Cancel is pressed.
        try (ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // a request that hangs keeps the login request queued until the socket closes
            MainCanvas.instance.requestQueue.enqueue(UiDriver.hold(hold));
            login("nobody", "x");
            UiDriver.waitForTitle("Logging in");
            UiDriver.press("Cancel");
            // Cancel sets the flag at once, before the queued login has run.
            assertTrue(Settings.requestCancelled);
            UiDriver.waitFor(() -> "Login cancelled.".equals(error()));
        }
        // Leaving the try closed the held socket, which frees the queue so the login finally runs.
        UiDriver.waitIdle(); // the BAD answer arrives and is dropped
        Thread.sleep(1500); // (a screen change would have shown by now)
        assertEquals("Login cancelled.", error());
    }
}
