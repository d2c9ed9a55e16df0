/*
 * Welcome dialog offering three routes: log in, sign up, or go on without an account. It builds
 * its own labels and buttons and places them in the dialog's custom manager, so the base Dialog
 * contributes no choices of its own. Each button's trackwheelClick does the work, and its keyChar
 * forwards Enter, newline and space to that same click. Every route except login ends in
 * LoginScreen.
 */
package unnamed;

import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.ButtonField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class WelcomeDialog extends Dialog {
    private LabelField existingAccountLabel;
    private LabelField newAccountLabel;
    private LabelField shyLabel;
    private ButtonField loginButton;
    private ButtonField signupButton;
    private ButtonField continueButton;
    private static final String[] emptyStrings = new String[0];
    private static final int[] emptyInts = new int[0];

    public WelcomeDialog() {
      // Empty choice and value arrays give the Dialog no built-in buttons, so the three buttons
      // added below are its only choices.
      super("Welcome to Dranobex", emptyStrings, emptyInts, 0, null, 33554432L);
      this.existingAccountLabel = new LabelField("Already have a Dranobex account?");
      this.loginButton = new ButtonField("Login") {
         // Set in an instance initializer to the enclosing dialog, so the handlers can close it or
         // skip the account step.
         public final WelcomeDialog owner;
         
         {
            this.owner = WelcomeDialog.this;
         }

         public final boolean trackwheelClick(int status, int time) {
            // The dialog is closed before the login screen opens, and showLogin gets a null
            // argument.
            this.owner.close();
            Settings.platformHandler.showLogin(null);
            return true;
         }

         // Enter, newline and space click the button; Escape continues without an account
         public final boolean keyChar(char key, int status, int time) {
            if(key != 13 && key != 10 && key != 32) {
               if(key == 27) {
                  this.owner.continueWithoutAccount();
                  return true;
               } else {
                  return false;
               }
            } else {
               return this.trackwheelClick(status, time);
            }
         }
      };
      this.newAccountLabel = new LabelField("New to Dranobex? Create a new account");
      this.signupButton = new ButtonField("Signup") {
         public final WelcomeDialog owner;
         
         {
            this.owner = WelcomeDialog.this;
         }

         public final boolean trackwheelClick(int status, int time) {
            this.owner.close();
            // The returned instance is discarded; the call is made before the static showSignup.
            LoginScreen.getInstance();
            LoginScreen.showSignup();
            return true;
         }

         public final boolean keyChar(char key, int status, int time) {
            if(key != 13 && key != 10 && key != 32) {
               if(key == 27) {
                  this.owner.continueWithoutAccount();
                  return true;
               } else {
                  return false;
               }
            } else {
               return this.trackwheelClick(status, time);
            }
         }
      };
      this.shyLabel = new LabelField("Feeling shy? Give it a spin, you can sign up later");
      this.continueButton = new ButtonField("Continue") {
         public final WelcomeDialog owner;
         
         {
            this.owner = WelcomeDialog.this;
         }

         public final boolean trackwheelClick(int status, int time) {
            this.owner.continueWithoutAccount();
            return true;
         }

         public final boolean keyChar(char key, int status, int time) {
            // Unlike the other two buttons, Escape isn't handled here, so it returns false and the
            // key goes unconsumed.
            return key != 13 && key != 10 && key != 32?false:this.trackwheelClick(status, time);
         }
      };
      Manager delegate;
      // Fields are added only when the delegate is a DialogFieldManager that has a custom manager;
      // otherwise the dialog shows just its message, with nothing to press.
      if((delegate = this.getDelegate()) instanceof DialogFieldManager) {
         Manager customManager;
         if((customManager = ((DialogFieldManager)delegate).getCustomManager()) != null) {
            customManager.add(this.existingAccountLabel);
            customManager.add(this.loginButton);
            customManager.add(new Spacer(15));
            customManager.add(this.newAccountLabel);
            customManager.add(this.signupButton);
            customManager.add(new Spacer(15));
            customManager.add(this.shyLabel);
            customManager.add(this.continueButton);
         }
      }

   }

    /**
     * Used by Continue and by Escape on Login and Signup; it closes the dialog first, then calls
     * getInstance and the static showMain in the same order as signup.
     */
    public final void continueWithoutAccount() {
      this.close();
      LoginScreen.getInstance();
      LoginScreen.showMain();
   }
}
