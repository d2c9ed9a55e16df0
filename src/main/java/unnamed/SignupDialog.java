/*
 * Shows a BlackBerry signup dialog and builds the matching signup request. Entered values are
 * copied into static fields, so they survive between dialog instances and are what buildRequest
 * sends. The expected sequence is: construct, optionally with an error to show; let the user
 * confirm; call validate; and, if it returns null, call buildRequest. buildRequest also stores the
 * username and password as the app's login.
 */
package unnamed;

import net.rim.blackberry.api.browser.Browser;
import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.component.EmailAddressEditField;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.component.PasswordEditField;
import net.rim.device.api.ui.container.DialogFieldManager;
import net.rim.device.api.ui.text.TextFilter;

public final class SignupDialog extends Dialog {

    private static final String[] BUTTON_LABELS = {"Signup", "Cancel"};
    private static final int[] BUTTON_IDS = {Dialog.OK, Dialog.CANCEL};

    private EmailAddressEditField emailField;
    private EmailAddressEditField confirmEmailField;
    private EditField usernameField;
    private PasswordEditField passwordField;
    private PasswordEditField confirmPasswordField;
    private EditField mobileField;
    private CheckboxField agreeCheckbox;
    private LabelField termsLink;
    private LabelField errorLabel;

    /**
     * Static, so values typed into one dialog pre-fill the next, for example when the dialog is
     * shown again with an error. buildRequest reads these copies, not the fields.
     */
    private static String savedEmail = "";
    private static String savedConfirmEmail = "";
    private static String savedUsername = "";
    private static String savedPassword = "";
    private static String savedConfirmPassword = "";
    private static String savedMobile = "";
    private static boolean savedAgree = false;

    public SignupDialog(String error) {
        super("Signup", BUTTON_LABELS, BUTTON_IDS, Dialog.OK,
                Bitmap.getPredefinedBitmap(0), 33554432L);

        if (error != null) {
            errorLabel = new LabelField("Error: " + error);
        }
        emailField = new EmailAddressEditField("Email: ", savedEmail);
        confirmEmailField = new EmailAddressEditField("Confirm Email: ", savedConfirmEmail);
        usernameField = new EditField("Username: ", savedUsername);
        passwordField = new PasswordEditField("Password: ", savedPassword);
        confirmPasswordField = new PasswordEditField("Confirm Password: ", savedConfirmPassword);
        // The device phone number is fetched to pre-fill the field only when no number has been
        // saved yet.
        if (savedMobile.length() == 0) {
            savedMobile = Settings.platformHandler.getPhoneNumber();
        }
        mobileField = new EditField("Mobile Number: ", savedMobile);
        mobileField.setFilter(TextFilter.get(6));
        agreeCheckbox = new CheckboxField("I Agree with the Terms of Use", savedAgree);
        termsLink = new LabelField(">> Click here to view terms <<",
                18014398509481984L) {
            // A trackwheel click opens the terms page in the default browser session.
            public boolean trackwheelClick(int status, int time) {
                Browser.getDefaultSession().displayPage("http://www.roadwatch.example/terms-conditions.php?t=mobile");
                return true;
            }

            public boolean keyChar(char key, int status, int time) {
                // Enter (carriage return or line feed) and space act like a click; other keys are
                // left unhandled.
                if (key == 13 || key == 10 || key == 32) {
                    return trackwheelClick(status, time);
                }
                return false;
            }
        };

        Manager delegate;
        // Fields are added only when the delegate is a DialogFieldManager that has a custom
        // manager; otherwise none of them are inserted.
        if ((delegate = getDelegate()) instanceof DialogFieldManager) {
            DialogFieldManager dfm = (DialogFieldManager) delegate;
            Manager customManager = dfm.getCustomManager();
            if (customManager != null) {
                customManager.insert(emailField, 0);
                customManager.insert(new Spacer(5), 1);
                customManager.insert(confirmEmailField, 2);
                customManager.insert(new Spacer(5), 3);
                customManager.insert(usernameField, 4);
                customManager.insert(new Spacer(5), 5);
                customManager.insert(passwordField, 6);
                customManager.insert(new Spacer(5), 7);
                customManager.insert(confirmPasswordField, 8);
                customManager.insert(new Spacer(5), 9);
                customManager.insert(agreeCheckbox, 10);
                customManager.insert(termsLink, 11);
                // Inserting at 9 and then 10 pushes the checkbox and link down, so the list ends:
                // confirm password, spacer, mobile, spacer, checkbox, terms link.
                customManager.insert(new Spacer(5), 9);
                customManager.insert(mobileField, 10);

                // Inserted last, at positions 0 and 1, so the error and a larger spacer sit above
                // every field.
                if (errorLabel != null) {
                    customManager.insert(errorLabel, 0);
                    customManager.insert(new Spacer(15), 1);
                }
            }
        }
    }

    private void saveFields() {
        // Every value, passwords included, is trimmed before it is kept.
        savedEmail = emailField.getText().trim();
        savedConfirmEmail = confirmEmailField.getText().trim();
        savedUsername = usernameField.getText().trim();
        savedPassword = passwordField.getText().trim();
        savedConfirmPassword = confirmPasswordField.getText().trim();
        savedMobile = mobileField.getText().trim();
        savedAgree = agreeCheckbox.getChecked();
    }

    /**
     * Returns an error message, or null if valid. Only email equality is checked. Fields are saved
     * first, so the current input is kept even when validation fails.
     */
    public final String validate() {
        saveFields();
        return !savedEmail.equals(savedConfirmEmail) ? "Emails don't match!" : null;
    }

    /**
     * Static and reads only the saved values, so validate must have run for the current input to
     * be sent.
     */
    public static HttpRequest buildRequest() {
        StringBuffer xml = new StringBuffer();
        xml.append("<dranobex>");
        xml.append(MainCanvas.authXml());
        xml.append("<params>");
        // Text values are wrapped in CDATA sections; agree is sent as Y or N.
        xml.append("<email><![CDATA[").append(savedEmail).append("]]></email>");
        xml.append("<uname><![CDATA[").append(savedUsername).append("]]></uname>");
        xml.append("<pwd><![CDATA[").append(savedPassword).append("]]></pwd>");
        xml.append("<cpwd><![CDATA[").append(savedConfirmPassword).append("]]></cpwd>");
        xml.append("<agree>").append(savedAgree ? "Y" : "N").append("</agree>");
        xml.append("<smsaddr><![CDATA[").append(savedMobile).append("]]></smsaddr>");
        String carrier = Settings.platformHandler.getNetworkName();
        // A null network name is sent as an empty carrier element.
        if (carrier == null) {
            carrier = "";
        }
        xml.append("<carrier><![CDATA[").append(carrier).append("]]></carrier>");
        xml.append("</params></dranobex>");

        // The new username and password become the stored login, and settings are saved before the
        // request is sent.
        Settings.userName = savedUsername;
        Settings.userPassword = savedPassword;
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();

        // The whole XML document travels as one parameter named request in a POST.
        HttpRequest req = new HttpRequest("http://www.roadwatch.example/api/signup.php", "POST", 0);
        req.setParameter("request", xml.toString());
        return req;
    }
}
