/*
 * Shows a form asking for the signup confirmation code and sends it as a login request. show()
 * saves settings and location first, then presents an empty code field. OK switches to a progress
 * form and schedules ConfirmRequest through callSerially, which enqueues a login request carrying
 * the trimmed code. A command from the progress form sets Settings.requestCancelled and goes back
 * to the signup screen; any other command refreshes and saves, then returns to MainCanvas.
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

public final class SignupConfirmScreen implements CommandListener {
	public TextField codeField;
	private Form confirmForm;
	private Form progressForm;
	private StringItem progressItem;

	// Singleton stuff. Yay.
	public static SignupConfirmScreen instance;

	private SignupConfirmScreen() {
	}

	public static SignupConfirmScreen getInstance() {
		if (instance == null)
			instance = new SignupConfirmScreen();
		return instance;
	}

	/**
	 * On BlackBerry the platform handler shows its own confirmation screen and nothing below runs.
	 */
	public final void show() {
		if (Settings.isBlackBerry) {
			Settings.platformHandler.showSignupConfirm();
			return;
		}
		// Saves the last map location and settings before the form opens, so the state survives
		// while the user leaves to read the code.
		if (MainCanvas.instance != null)
			MainCanvas.instance.saveLastLocation();
		Settings.saveSettings();
		if (codeField == null) {
			codeField = new TextField(
					"Enter the confirmation code that you received in email or text message: ",
					"", 10, TextField.NON_PREDICTIVE);
		} else {
			// Clears any code typed on an earlier visit.
			codeField.setString("");
		}
		codeField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		confirmForm = MiscUtils.createForm(confirmForm, "Confirm signup",
				new Item[] { codeField }, new Command[] {
						MainCanvas.instance.okCommand,
						MainCanvas.instance.cancelCommand }, this);
		Display.getDisplay(Dranobex.instance).setCurrent(confirmForm);
	}

	/**
	 * Reads the field when it runs rather than when it is built, so it sends whatever the field
	 * holds after the OK event finishes.
	 */
	private class ConfirmRequest implements Runnable {
		public final SignupConfirmScreen owner;

		public ConfirmRequest() {
			owner = SignupConfirmScreen.this;
		}

		public final void run() {
			// Unlike LoginForm, which passes null, this passes the code so the login request
			// doubles as the confirmation.
			MainCanvas.instance.requestQueue.enqueue(MainCanvas
					.buildLoginRequest(owner.codeField.getString().trim()));
		}
	}

	public final void commandAction(Command cmd, Displayable d) {
		// The progress form only carries Cancel, so any command from it aborts. It sets requestCancelled
		// and returns to the signup screen.
		if (d == progressForm) {
			Settings.requestCancelled = true;
			SignupScreen.getInstance().showForm("Signup cancelled.");
		} else if (cmd == MainCanvas.instance.okCommand) {
			if (progressItem == null) {
				progressItem = new StringItem("",
						"Confirming account, please wait...");
			}
			progressForm = MiscUtils.createForm(progressForm, "Signing up",
					new Item[] { progressItem },
					new Command[] { MainCanvas.instance.cancelCommand }, this);
			Display.getDisplay(Dranobex.instance).setCurrent(progressForm);
			// requestCancelled is cleared before the request is scheduled. callSerially runs it after the
			// current event, so the progress form is already showing.
			Settings.requestCancelled = false;
			Display.getDisplay(Dranobex.instance).callSerially(new ConfirmRequest());
		} else {
			MainCanvas.instance.refresh(true);
			if (MainCanvas.instance != null)
				MainCanvas.instance.saveLastLocation();
			Settings.saveSettings();
			Display.getDisplay(Dranobex.instance).setCurrent(
					MainCanvas.instance);
		}
	}
}
