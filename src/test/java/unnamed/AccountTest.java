package unnamed;

import static org.junit.Assert.*;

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

    static String error() {
        return ((StringItem) form().get(0)).getText();
    }

    /** Fills the signup form (its first item may be the error line) and presses OK. */
    static void signup(String email, String confirmEmail, String user, boolean agree) {
        int i = form().get(0) instanceof StringItem ? 1 : 0;
        type(i, email);
        type(i + 1, confirmEmail);
        type(i + 2, user);
        type(i + 3, "secret");
        type(i + 4, "secret");
        ((ChoiceGroup) form().get(i + 7)).setSelectedIndex(0, agree);
        UiDriver.press("OK");
    }

    static void login(String user, String password) {
        LoginForm.getInstance().show(null);
        type(0, user);
        type(1, password);
        UiDriver.press("OK");
    }

    @Test
    public void signupWithConfirmationCodeThenLogin() throws Exception {
        Settings.hasCredentials = false;
        UiDriver.press("Report Trap");
        UiDriver.waitForTitle("Dranobex");
        UiDriver.press("Signup");
        UiDriver.waitForTitle("Signup");

        signup("ann@example.org", "ann@example.org", "ann", false);
        UiDriver.waitFor(() -> "Signup".equals(UiDriver.title(UiDriver.current())) && form().get(0) instanceof StringItem);
        assertEquals("You must agree to the Terms of Use", error());
        signup("ann@example.org", "ann@example.org", "ann", true);
        UiDriver.waitForTitle("Confirm signup");

        type(0, "000000"); // wrong code: UNCONFCODE brings the code form back
        UiDriver.press("OK");
        UiDriver.waitFor(() -> "Confirm signup".equals(UiDriver.title(UiDriver.current()))
                && ((TextField) form().get(0)).getString().isEmpty());
        assertFalse(Settings.hasCredentials);

        Matcher m = Pattern.compile("code for ann <[^>]*>: (\\d+)").matcher(UiDriver.out.toString());
        assertTrue(m.find());
        type(0, m.group(1));
        UiDriver.press("OK");
        UiDriver.waitFor(() -> Settings.hasCredentials);
        assertSame(MainCanvas.instance, UiDriver.current());

        // a second signup under the same name is refused on the signup form
        LoginScreen.showMap();
        signup("bob@example.org", "bob@example.org", "ann", true);
        UiDriver.waitFor(() -> "Signup".equals(UiDriver.title(UiDriver.current())) && form().get(0) instanceof StringItem);
        assertEquals("Username already taken", error());
        signup("bob@example.org", "other@example.org", "bob", true);
        assertEquals("Emails don't match!", error());

        // logged out: a wrong password gives the error, the right one logs in and is kept
        login("ann", "wrong");
        UiDriver.waitFor(() -> "Login Info".equals(UiDriver.title(UiDriver.current())));
        assertEquals("Bad username and/or password.", error());
        assertFalse(Settings.hasCredentials);
        login("ann", "secret");
        UiDriver.waitFor(() -> Settings.hasCredentials);
        assertSame(MainCanvas.instance, UiDriver.current());
        Settings.userPassword = "";
        Settings.loadSettings();
        assertEquals("secret", Settings.userPassword);
        assertTrue(Settings.hasCredentials);
    }

    @Test
    public void cancelWhileWaitingIgnoresTheAnswer() throws Exception {
        login("nobody", "x");
        UiDriver.press("Cancel");
        assertTrue(Settings.testMode);
        assertEquals("Login cancelled.", error());
        Thread.sleep(1500); // the BAD answer arrives and is dropped
        assertEquals("Login cancelled.", error());
    }
}
