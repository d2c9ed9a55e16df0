/*
 * Singleton signup form that collects email, username, password, mobile number, carrier and terms
 * agreement, and sends them as an XML request through MainCanvas's request queue while a waiting
 * form is shown. showForm builds the fields once and reuses them, so typed text survives a
 * redisplay with an error. OK compares the two email fields, swaps to the waiting form and, on the
 * display's serial queue, builds and enqueues the request; building it also stores the username
 * and password in Settings. Cancelling the waiting form sets Settings.requestCancelled and reopens
 * the form.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SignupScreen implements CommandListener {

    /**
     * Created by getInstance and public, so other code can read it directly.
     */
    public static SignupScreen instance;
    private Form form;
    /**
     * Screen restored when the form is dismissed with cancel; callers set it, nothing here assigns
     * it.
     */
    public Displayable returnScreen;

    private TextField emailField;
    private TextField confirmEmailField;
    private TextField usernameField;
    private TextField passwordField;
    private TextField confirmPasswordField;
    private TextField mobileField;
    private ChoiceGroup carrierChoice;
    private ChoiceGroup termsChoice;
    private StringItem termsNote;
    private StringItem errorItem;
    // Sign up dialog
    private Form signingForm;
    private StringItem signingItem;

    /**
     * Labels for the carrier popup; entry i pairs with CARRIER_CODES[i], so the two arrays must
     * keep the same length and order.
     */
    public static final String[] CARRIER_NAMES = {
                "Other",
         "AT&T",
         "Verizon",
         "Sprint",
         "Nextel",
         "T-Mobile",
         "Alltel",
         "Boost",
         "Virgin",
            "Rogers",};
    /**
     * buildRequest indexes this array directly with the selected popup index.
     */
    public static final String[] CARRIER_CODES = {
                "",
            "att",
            "verizon",
            "sprint",
            "nextel",
         "tmobile",
         "alltel",
         "boost",
         "virgin",
            "rogers",};

    private SignupScreen() {
    }

    public static SignupScreen getInstance() {
        if (instance == null) {
            instance = new SignupScreen();
        }
        return instance;
    }

    public final void showForm(final String error) {
        // When Settings.isBlackBerry is set, the platform handler shows its own dialog and none of
        // this form is built.
        if (Settings.isBlackBerry) {
            Settings.platformHandler.showSignup(error);
            return;
        }

        // errorItem is updated only when an error is given, and it goes on the form only in that
        // case.
        if (error != null) {
            if (errorItem == null) {
                errorItem = new StringItem("Error: ", error);
            } else {
                errorItem.setText(error);
            }
        }

        if (emailField == null) {
            emailField = new TextField("Email: ", "", 100, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
        }
        if (confirmEmailField == null) {
            confirmEmailField = new TextField("Confirm Email: ", "", 100, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
        }
        if (usernameField == null) {
            usernameField = new TextField("Username: ", "", 40, TextField.ANY | TextField.NON_PREDICTIVE);
        }
        if (passwordField == null) {
            passwordField = new TextField("Password: ", "", 40, TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        }
        if (confirmPasswordField == null) {
            confirmPasswordField = new TextField("Confirm Password: ", "", 40, TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        }
        if (mobileField == null) {
            mobileField = new TextField("Mobile Number: ", "", 40, TextField.PHONENUMBER | TextField.NON_PREDICTIVE);
        }
        if (carrierChoice == null) {
            carrierChoice = new ChoiceGroup("Carrier: ", ChoiceGroup.POPUP, CARRIER_NAMES, null);
        }
        if (termsChoice == null) {
            termsChoice = new ChoiceGroup("Terms of Use: ", ChoiceGroup.MULTIPLE, new String[]{"I Agree with the Terms of Use"}, null);
        }
        if (termsNote == null) {
            termsNote = new StringItem("", "Click menu to view terms");
        }

        // Input modes are reapplied on each show; in MIDP these are hints a device may ignore.
        emailField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        usernameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        confirmPasswordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        mobileField.setInitialInputMode("IS_LATIN_DIGITS");

        // When there is an error, it goes first so the user sees it before the fields.
        form = MiscUtils.createForm(form, "Signup", error == null
                                            ? new Item[]{emailField, confirmEmailField, usernameField, passwordField, confirmPasswordField, mobileField, carrierChoice, termsChoice, termsNote}
                                            : new Item[]{errorItem, emailField, confirmEmailField, usernameField, passwordField, confirmPasswordField, mobileField, carrierChoice, termsChoice, termsNote}, new Command[]{MainCanvas.instance.okCommand, MainCanvas.instance.viewTermsCommand, MainCanvas.instance.cancelCommand}, this);

        // reshown with an error, the form keeps the user's choices as it keeps the typed text
        if (error == null) {
            // A fresh show resets the carrier to the first entry and clears the agree box; the
            // text fields keep their contents.
            carrierChoice.setSelectedIndex(0, true);
            termsChoice.setSelectedFlags(new boolean[1]);
        }

        Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    // Keeps user input from closing the CDATA section early.
    private static String cdata(String text) {
        // Each "]]>" is split across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b",
        // which reads back as "a]]>b".
        final StringBuffer out = new StringBuffer();
        int start = 0;
        int end;
        while ((end = text.indexOf("]]>", start)) >= 0) {
            out.append(text.substring(start, end)).append("]]]]><![CDATA[>");
            start = end + 3;
        }
        return out.append(text.substring(start)).toString();
    }

    /**
     * Builds the payload as a root element holding MainCanvas.authXml() and a params block, with
     * each free-text value trimmed and wrapped in CDATA. The credentials and last location are
     * saved here, before any response arrives.
     */
    public final HttpRequest buildRequest() {
        final StringBuffer xml = new StringBuffer("<dranobex>");
        xml.append(MainCanvas.authXml());
        xml.append("<params>");
        xml.append("<email><![CDATA[").append(cdata(this.emailField.getString().trim())).append("]]></email>");
        xml.append("<uname><![CDATA[").append(cdata(this.usernameField.getString().trim())).append("]]></uname>");
        xml.append("<pwd><![CDATA[").append(cdata(this.passwordField.getString().trim())).append("]]></pwd>");
        xml.append("<cpwd><![CDATA[").append(cdata(this.confirmPasswordField.getString().trim())).append("]]></cpwd>");
        // Agreement is sent as a single Y or N character.
        xml.append("<agree>").append(this.termsChoice.isSelected(0) ? 'Y' : 'N').append("</agree>");
        xml.append("<smsaddr><![CDATA[").append(cdata(this.mobileField.getString().trim())).append("]]></smsaddr>");
        // The carrier code comes from the constant table, so it skips the cdata step.
        xml.append("<carrier><![CDATA[").append(CARRIER_CODES[carrierChoice.getSelectedIndex()]).append("]]></carrier>");
        xml.append("</params>");
        xml.append("</dranobex>");

        Settings.userName = this.usernameField.getString().trim();
        Settings.userPassword = this.passwordField.getString().trim();
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();

        // The whole XML goes as one "request" parameter of a POST.
        HttpRequest request = new HttpRequest("http://www.roadwatch.example/api/signup.php", "POST", 0);
        request.setParameter("request", xml.toString());
        return request;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command on the waiting form, whose only command is cancel, flags the request as
        // cancelled and reopens the form with a message; the queued request is not removed here.
        if (displayable == signingForm) {
            Settings.requestCancelled = true;
            showForm("Signup cancelled.");
            return;
        }

        if (command == MainCanvas.instance.viewTermsCommand) {
            try {
                // In MIDP, platformRequest returns true when the application must exit to open the
                // page, so the app is destroyed in that case. Failures are logged and the form
                // stays.
                boolean okay = Dranobex.instance.platformRequest("http://www.roadwatch.example/terms-conditions.php?t=mobile");
                if (okay) Dranobex.instance.destroyApp(true);
            } catch (Exception ex) {
                ErrorLog2.logException(ex, false, "Error opening http://www.roadwatch.example/terms-conditions.php?t=mobile");
            }
            return;
        }

        if (command == MainCanvas.instance.okCommand) {
            // Only the email pair is compared here, after trimming.
            if (!emailField.getString().trim().equals(confirmEmailField.getString().trim())) {
                showForm("Emails don't match!");
                return;
            }

            if (signingItem == null) {
                signingItem = new StringItem("", "Signing up, please wait...");
            }
            signingForm = MiscUtils.createForm(signingForm, "Signing up", new Item[]{signingItem}, new Command[]{MainCanvas.instance.cancelCommand}, this);
            Display.getDisplay(Dranobex.instance).setCurrent(signingForm);

            // Cleared before enqueuing so that a cancel from an earlier attempt does not affect
            // this one.
            Settings.requestCancelled = false;

            // callSerially defers building the request until after the waiting form is made
            // current; buildRequest reads the field values at that point.
            Display.getDisplay(Dranobex.instance).callSerially(new Runnable() {

                public final void run() {
                    MainCanvas.instance.requestQueue.enqueue(buildRequest());
                }
            });
            return;
        }

        // Cancel and any other command return to returnScreen.
        Display.getDisplay(Dranobex.instance).setCurrent(returnScreen);
    }
}
