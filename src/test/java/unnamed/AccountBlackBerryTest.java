/*
 * Drives the BlackBerry dialogs against the test server through the helpers of BlackBerryUser and
 * UiDriver. signUp performs the account flow once and the other tests reuse that account, so each
 * test can run alone or after the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BlackBerryUser.*;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;

import org.junit.BeforeClass;
import org.junit.Test;

/** Welcome, signup with confirmation, login and a trap's info and delete through the BlackBerry handler. */
public class AccountBlackBerryTest {
    /**
     * Set after the first successful signup so later calls skip it; the server still knows bbuser,
     * so signing up again under that name would be refused.
     */
    private static boolean signedUp;

    @BeforeClass
    public static void start() throws Exception {
        UiDriver.start();
    }

    private static void loggedIn() throws InterruptedException {
        // Logged in means credentials are stored and no screen is active any more.
        UiDriver.waitFor(() -> Settings.hasCredentials && app.getActiveScreen() == null);
    }

    /** Welcome - Signup - the signup dialog - the code sent by the server - logged in. */
    private static synchronized void signUp() throws Exception {
        if (signedUp) return;
        assertTrue(Settings.platformHandler instanceof AppDialogController);
        Settings.platformHandler.showWelcome();
        click(await(WelcomeDialog.class), "signupButton", -1);
        SignupDialog signup = await(SignupDialog.class);
        type(signup, "emailField", "bb@example.org");
        type(signup, "confirmEmailField", "bb@example.org");
        type(signup, "usernameField", "bbuser");
        type(signup, "passwordField", "secret");
        type(signup, "confirmPasswordField", "secret");
        ((CheckboxField) get(signup, "agreeCheckbox")).setChecked(true);
        choose(signup, Dialog.OK);
        ConfirmSignupDialog confirm = await(ConfirmSignupDialog.class);
        Matcher m = Pattern.compile("confirmation code for bbuser <[^>]*>: (\\d+)").matcher(UiDriver.out.toString());
        assertTrue(m.find());
        type(confirm, "codeField", m.group(1));
        choose(confirm, Dialog.OK);
        loggedIn();
        assertEquals("bbuser", Settings.userName);
        signedUp = true;
    }

    @Test
    public void signupWithConfirmation() throws Exception {
        signUp();
    }

    @Test
    public void loginAfterBadPassword() throws Exception {
        signUp();
        // Cleared so the refused login can be checked to leave it false, and so loggedIn below
        // waits for the new login to set it again.
        Settings.hasCredentials = false;
        Settings.platformHandler.showWelcome();
        click(await(WelcomeDialog.class), "loginButton", -1);
        LoginDialog login = await(LoginDialog.class);
        type(login, "passwordField", "wrong");
        choose(login, Dialog.OK);
        login = await(LoginDialog.class); // opened again with the server's error
        assertFalse(Settings.hasCredentials);
        type(login, "passwordField", "secret");
        choose(login, Dialog.OK);
        loggedIn();
    }

    @Test
    public void trapInfoAndDelete() throws Exception {
        signUp();
        int id = UiDriver.server.addTrap(33.1, -117.3, 2, "bbuser");
        // Read before the delete so the wait below polls the server's trap map until the id is
        // gone.
        Map<?, ?> traps = get(UiDriver.server, "traps");
        Settings.platformHandler.showTrapInfo(new TrapPoint(id, new GeoPoint(-117.3, 33.1), 2, 1, "", "", "bbuser", "bbuser", null));
        choose(await(TrapInfoDialog.class), 1); // Delete Trap
        UiDriver.waitFor(() -> !traps.containsKey(id));
    }
}
