/*
 * Shows the login form, collects a username and password, and queues a login request. show()
 * builds the fields once, fills them from Settings on each call and puts the form on screen.
 * commandAction() handles OK: it shows a progress form, stores the trimmed credentials in
 * Settings, saves, and schedules LoginRequest through callSerially, which enqueues the request on
 * MainCanvas's queue. A command from the progress form sets Settings.requestCancelled and reopens
 * the login form, and any other command returns to MainCanvas.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginForm implements CommandListener {
	private Form loginForm;
	private TextField usernameField;
	private TextField passwordField;
	private StringItem errorItem;
	private StringItem noteItem;
	private Form progressForm;
	private StringItem progressItem;

	// Singleton stuff. Yay.
	public static LoginForm instance;

	private LoginForm() {
	}

	public static LoginForm getInstance() {
		if (instance == null)
			instance = new LoginForm();
		return instance;
	}

	/**
	 * On BlackBerry the platform handler draws its own login screen, so none of the form items
	 * here are created.
	 */
	public final void show(String error) {

		// Check if we're Blackberry

		if (Settings.isBlackBerry) {
			Settings.platformHandler.showLogin(error);
			return;
		}

		// errorItem is only updated when an error is passed; with a null error it keeps its old
		// text but is left out of the items below.
		if (error != null) {
			if (errorItem == null) {
				errorItem = new StringItem("Error: ", error);
			} else {
				errorItem.setText(error);
			}
		}
		if (usernameField == null) {
			usernameField = new TextField("Username (not e-mail address): ",
					Settings.userName, 40, TextField.NON_PREDICTIVE);
		} else {
			usernameField.setString(Settings.userName);
		}
		if (passwordField == null) {
			passwordField = new TextField("Password: ", Settings.userPassword,
					40, TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
		} else {
			passwordField.setString(Settings.userPassword);
		}
		if (noteItem == null) {
			noteItem = new StringItem("",
					"Note: username and password are case sensitive");
		}
		// Both fields start in lowercase Latin input, matching the case-sensitive note shown under
		// them.
		usernameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		Command commands[] = new Command[2];
		commands[0] = MainCanvas.instance.okCommand;
		commands[1] = MainCanvas.instance.cancelCommand;

		// Items

		Item items[] = (error == null) ? new Item[] { usernameField,
				passwordField, noteItem } : new Item[] { errorItem,
				usernameField, passwordField, noteItem };
		// createForm gets the previous form, if any, so the same Form can be refilled on every
		// show().
		loginForm = MiscUtils.createForm(loginForm, "Login Info", items,
				commands, this);

		Display.getDisplay(Dranobex.instance).setCurrent(loginForm);
	}

	/**
	 * Runs on the UI thread through callSerially and only enqueues the request; a null argument
	 * marks a plain login rather than a signup confirmation.
	 */
	private class LoginRequest implements Runnable {
		public LoginRequest() {
		}

		public final void run() {
			MainCanvas.instance.requestQueue.enqueue(MainCanvas
					.buildLoginRequest(null));
		}
	}

	public final void commandAction(Command cmd, Displayable d) {
		// The progress form carries only Cancel, so any command from it aborts. It sets requestCancelled
		// and reopens the form with a message.
		if (d == progressForm) {
			Settings.requestCancelled = true;
			show("Login cancelled.");
		} else if (cmd == MainCanvas.instance.okCommand) {
			// The progress item is built once and reused for every login attempt.
			if (progressItem == null) {
				progressItem = new StringItem("",
						"Logging in, please wait...");
			}
			progressForm = MiscUtils.createForm(progressForm, "Logging in",
					new Item[] { progressItem },
					new Command[] { MainCanvas.instance.cancelCommand }, this);
			Display.getDisplay(Dranobex.instance).setCurrent(progressForm);
			// Cleared before the request is scheduled so that a Cancel from an earlier attempt
			// does not abort this one.
			Settings.requestCancelled = false;

			// Reset credentials flag and save username/password

			Settings.hasCredentials = false;
			// Credentials are trimmed before storing, so "bob " and "bob" are saved the same way.
			Settings.userName = usernameField.getString().trim();
			Settings.userPassword = passwordField.getString().trim();
			MainCanvas.instance.saveLastLocation();
			Settings.saveSettings();

			// Send request

			Display.getDisplay(Dranobex.instance).callSerially(new LoginRequest());
		} else {
			// Cancel on the login form itself drops back to the map canvas without saving
			// anything.
			Display.getDisplay(Dranobex.instance).setCurrent(
					MainCanvas.instance);
		}
	}
}
