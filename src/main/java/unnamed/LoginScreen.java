/*
 * Start screen offering three choices, login, signup or continue without an account, each shown as
 * a prompt and a button. Buttons send MainCanvas's Alt commands to the item handler, while form
 * commands go to the screen handler; both route to LoginForm, showSignup or showMain. Items are
 * built once per instance and reused on every show.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class LoginScreen
       implements
         CommandListener,
         ItemCommandListener
{
    /**
     * Set by the constructor, so getInstance keeps returning the first instance created.
     */
    public static LoginScreen instance;
    private LoginScreen()
    {
        instance = this;
    }

    public static LoginScreen getInstance()
    {
				return instance != null ? instance : new LoginScreen();
    }

    /**
     * Passed back to MiscUtils.createForm on each show along with the items and commands; the item
     * handler also passes it when re-entering the form handler.
     */
    private Form form;

		private StringItem loginPrompt;
		private StringItem loginButton;
		private StringItem signupPrompt;
		private StringItem signupButton;
		private StringItem continuePrompt;
		private StringItem continueButton;

    /**
     * Opens the SignupScreen form, with MainCanvas as its returnScreen.
     */
    public static void showSignup()
    {
				// The shared SignupScreen gets MainCanvas as its return target before its form is
				// shown, replacing any earlier target.
				SignupScreen screen = SignupScreen.getInstance();
        screen.returnScreen = MainCanvas.instance;
        screen.showForm(null);
    }

    /**
     * On BlackBerry this leaves the display unchanged; elsewhere it shows MainCanvas.
     */
    public static void showMain()
    {
    		if(!Settings.isBlackBerry)
        	Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
    }

    public final void show()
    {
    		// Each item is created only on the first show, so the buttons keep their default
    		// command and listener across later shows.
    		if (loginPrompt == null)
    		{
    				loginPrompt = new StringItem("\n", "Already have a Dranobex account?");
    				loginPrompt.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		}
            
    		if (loginButton == null)
    		{
    				loginButton = new StringItem("", "Login", StringItem.BUTTON);
    				loginButton.setDefaultCommand(MainCanvas.instance.loginAltCommand);
    				loginButton.setItemCommandListener(this);
    				loginButton.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		}

    		if (signupPrompt == null)
    		{
    				signupPrompt = new StringItem("\n", "New to Dranobex? Create a new account");
    				signupPrompt.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		}

    		if (signupButton == null)
    		{
    				signupButton = new StringItem("", "Signup", StringItem.BUTTON);
    				signupButton.setDefaultCommand(MainCanvas.instance.signupAltCommand);
    				signupButton.setItemCommandListener(this);
    				signupButton.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		}

    		if (continuePrompt == null)
    		{
    				continuePrompt = new StringItem("\n", "Feeling shy? Give it a spin, you can sign up later");
    				continuePrompt.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		}

    		if (continueButton == null)
    		{
    				continueButton = new StringItem("", "Continue", StringItem.BUTTON);
    				continueButton.setDefaultCommand(MainCanvas.instance.continueSignupCommand);
    				continueButton.setItemCommandListener(this);
    				continueButton.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		}
            
    		// Three form commands go with the six items: loginCommand, signupCommand and
    		// continueLoginCommand, each handled by the Displayable overload.
    		form = MiscUtils.createForm(form, "Dranobex", new Item[] { loginPrompt, loginButton, signupPrompt, signupButton, continuePrompt, continueButton },
    		new Command[] { MainCanvas.instance.loginCommand, MainCanvas.instance.signupCommand, 
			MainCanvas.instance.continueLoginCommand }, this);
    	 Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    /**
     * Commands other than the three below are ignored.
     */
    public final void commandAction(Command c, Displayable d)
    {
    		// loginCommand opens LoginForm, signupCommand goes through showSignup, and
    		// continueLoginCommand goes to showMain.
    		if (c == MainCanvas.instance.loginCommand)
    		{
        		// Opens LoginForm with a null argument, the same way showSignup passes null to
        		// SignupScreen.showForm.
        		LoginForm.getInstance().show(null);
        }	else if (c == MainCanvas.instance.signupCommand)
        		showSignup();
        		else if (c == MainCanvas.instance.continueLoginCommand)
        		showMain();
        	
    }	

    /**
     * Any other item command is ignored.
     */
    public final void commandAction(Command c, Item i)
    {
    		// loginAltCommand re-enters the form handler as loginCommand. The other two call
    		// showSignup and showMain directly, so both continue commands behave alike.
    		if (c == MainCanvas.instance.loginAltCommand)
    				commandAction(MainCanvas.instance.loginCommand, form);
        	else if (c == MainCanvas.instance.signupAltCommand)
        			showSignup();
        			else if (c == MainCanvas.instance.continueSignupCommand)
        			showMain();
        	
    }
}
