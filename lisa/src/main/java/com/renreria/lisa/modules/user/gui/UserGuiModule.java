/*
 * Runs the login side of the application's user handling: it reads the last user and the two
 * switches from module properties, shows a modal login dialog and saves preference changes back.
 * initialize must run first, since it fetches every service, loads the text bundle, registers the
 * listeners and adds the Switch User menu item. processGoVisual then either logs the saved user in
 * on its own or opens the dialog, and tryLogin closes the dialog and reopens it until a login
 * succeeds. The menu handler, the dialog callbacks and tryLogin share the switch_state,
 * lastLoggedInUser and loginDialog/loginPanel fields. Preference edits are held in the newDisable*
 * fields until commitPreferenceDialog applies them and writes them out.
 */
package com.renreria.lisa.modules.user.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Acts as a module, an application-start listener, a user login/logout listener and a preference
 * provider all at once; initialize registers it with each of these sources.
 */
public class UserGuiModule extends Module implements ApplicationGoListener, UserChangeListener, PreferenceListener {

		/**
		 * These three keys are read in initialize; lastuser is written on each logout, and the
		 * other two are written when preferences are committed.
		 */
		private static final String LAST_LOGGED_IN_USER_KEY = "lastuser";
		private static final String PASSWORD_DISABLED_KEY = "disablepassword";
	private static final String LOGIN_DISABLED_KEY = "disablelogin";
		
	/**
	 * It also picks the dialog's second button (Cancel or Exit) and whether closing the window
	 * reopens the dialog.
	 */
	private boolean switch_state = false;   // True when switching the user (via menu) and false otherwise
	DebuggerService bug;
	UserService userService;
	GuiParameterService parameterService;
	PropertiesService propertiesService;
	PreferenceService preferenceService;
	InvokerService invokerService;
	I18NService i18nService;
	
	private String lastLoggedInUser = null;

	GuiService guiService;
	

	/**
	 * initialize always overwrites this value, and processGoVisual reads it to choose between
	 * logging in on its own and showing the dialog.
	 */
	private boolean disableLogins = true;

	private ResourceBundle myBundle;
	
	// Returns the list of modules this module requires
	public List<String> moduleDependencies() {
		// Every name fetched in initialize appears here; "guiconfig" is listed but never fetched.
		return Arrays.asList(new String[] { "user", "debugger", "gui","guiconfig", "preferences", "parameters", "i18n", "properties", "invoker" });
	}

	// Called to start the module up. Can take out any modules which the module
	// depends on.
	@SuppressWarnings("unchecked")
	@Override
	public void initialize(Properties config) throws ApplicationException {
		bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		guiService = (GuiService)Application.getUtilities().getModuleManager().getModule("gui");
		userService = (UserService)Application.getUtilities().getModuleManager().getModule("user");
		preferenceService = (PreferenceService)Application.getUtilities().getModuleManager().getModule("preferences");
		parameterService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
		propertiesService = (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");
		invokerService = (InvokerService) Application.getUtilities().getModuleManager().getModule("invoker");
		i18nService = (I18NService)Application.getUtilities().getModuleManager().getModule("i18n");

		//load up this bundle as the default resource bundle used by this plugin
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.user.gui.UserGuiModuleText");
		// myBundle supplies every piece of text shown by the dialog, the menu and the preferences,
		// so a missing key in the bundle fails at the point where that text is built.
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.user.gui.UserGuiModuleText");


		// Debugging info
		bug.logMessage(this,
				"User Gui module initializing...");
		
		// Retrieve the last user who logged in from the user initialization
		// file.
		lastLoggedInUser = propertiesService.getProperty(this, LAST_LOGGED_IN_USER_KEY);
		// A missing or empty value falls back to "admin", so the first start tries to log in as
		// that name.
		if (lastLoggedInUser == null || lastLoggedInUser.equals(""))
			lastLoggedInUser = "admin";


		
		// Retrieve the password-disabled value from the user initialization
		// file. The user has a say in this
		String passwordDisabled = propertiesService.getProperty(this, PASSWORD_DISABLED_KEY);
		// Only the exact strings "true" and "false" are honoured; a missing value or any other
		// text, such as "TRUE", leaves passwords disabled.
		if (passwordDisabled != null && passwordDisabled.equals("true")){
			userService.setPasswordDisabled(true);
		} else if (passwordDisabled != null && passwordDisabled.equals("false")){
			userService.setPasswordDisabled(false);

		} else {// Set the password-disabled value to true by default.
				// If the user file doesn't contain this key then passwords will be disabled
			userService.setPasswordDisabled(true);
		}
	
		// Retrieve the login-disabled value from the user initialization
		// file. The user has a say in this
		String loginDisabled = propertiesService.getProperty(this, LOGIN_DISABLED_KEY, "true");
		// Any value other than exactly "true" turns logins on, so "false", "no" or "True" all
		// force the dialog to appear.
		if (loginDisabled != null && loginDisabled.equals("true")){
			disableLogins = true;
		} else {
			disableLogins = false;
		}
		
		
		// Start listening to all goings-on in the application
		Application.getUtilities().getModuleManager().registerApplicationGoListener(this);

		
		// Listen for user login and logout through the user service module.
		userService.addUserChangeListener(this);

		//Register for Menu:
		
		final MenuItemWrapper logout = new MenuItemWrapper();
		logout.setText(myBundle.getString("usergui.Switch.User.Account"));
		logout.setWeight(5);
		logout.setName("logout");
		logout.setMenuPath("file");
		logout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try{
					// Setting the flag before the dialog opens makes closing it or pressing Cancel
					// just dismiss it, and the current user stays logged in.
					switch_state = true;
					displayLoginDialog(myBundle.getString("usergui.Switch.User.To"));
				} catch (ApplicationException e2){
					// Any failure while building the dialog is passed on as a request to shut the
					// application down.
					Application.getInstance().requestApplicationShutdown(e2);
				}

			}
		});
		guiService.getMenuManager().registerMenuHelper(logout);
		
		//Register for preferences
		
		preferenceService.registerPreferenceListener(this);
		
	}

	// Called on shutdown; nothing to release.
	@Override
	public void destroy() throws ApplicationException {

	}

	// Starts the module up for processing... Expects all the dependencies to be
	// already loaded in.
	@Override
	public void processGo() throws ApplicationException {

	}

	// Logs in the last user automatically when logins are disabled,
	// otherwise shows the login dialog.
	@Override
	public void processGoVisual() throws ApplicationException {

		// Queued on the Swing event thread, so the dialog is built there and the module's start-up
		// call returns at once.
		SwingUtilities.invokeLater(new Runnable(){

			public void run() {
				try{
					if(disableLogins){
						// The user's password setting is saved here and passwords are forced off
						// for the automatic attempt, which passes an empty password for the saved
						// user.
						boolean pswdDisabledValue = userService.isPasswordDisabled();
							userService.setPasswordDisabled(true);
							try {
								if(!userService.loginNewUser(lastLoggedInUser, "")){
									userService.setPasswordDisabled(pswdDisabledValue);
									// Passwords are restored before the fallback dialog opens, so
									// the dialog shows or hides the password field according to
									// the real setting.
									displayLoginDialog(myBundle.getString("usergui.login.welcome"));
								}
							} catch (OrmException e) {
								JOptionPane.showMessageDialog(null, myBundle.getString("usergui.login.error1")+ lastLoggedInUser + myBundle.getString("usergui.login.error2"));
								// A database failure here shows a message and shuts down,
								// returning before the GUI wait state is cleared.
								Application.getInstance().shutdown();
								return;
							}
							// Since the login dialog is modal, this line and the wait reset below
							// run only after any fallback dialog has closed.
							userService.setPasswordDisabled(pswdDisabledValue);
						} else {
							displayLoginDialog(myBundle.getString("usergui.login.welcome"));
						}
					
							guiService.setGuiWait(false);

						} catch(ApplicationException ae2) {
							Application.getInstance().requestApplicationShutdown(ae2);
						}
			
			}});
	}

	/**
	 * Walks the component tree depth-first: menus are searched through their menu components, a
	 * button is removed from its parent when the string form of its action contains "CloseAction",
	 * and other containers are searched through their children.
	 */
	private static void removeCloseButton(Component reference) {
		if (reference instanceof JMenu) {
			for (Component c : ((JMenu) reference).getMenuComponents())
				removeCloseButton(c);
			return;
		}
		if (reference instanceof AbstractButton) {
			final Action action = ((AbstractButton) reference).getAction();
			final String id = action == null ? "" : action.toString();
			if (id.contains("CloseAction")) {
				reference.getParent().remove(reference);
			}
			return;
		}
		if (reference instanceof Container) {
			for (Component c : ((Container) reference).getComponents())
				removeCloseButton(c);
		}
	}
	
	//Login dialog
	JDialog loginDialog = null;
	LoginPanel loginPanel = null;

	/**
	 * Builds a fresh modal dialog over the main frame on each call, storing it in loginDialog and
	 * loginPanel; setVisible blocks the caller until the dialog is disposed, and reason becomes
	 * the message line.
	 */
	private void displayLoginDialog(String reason) throws ApplicationException{
		bug.logMessage(this,"displayLoginDialog triggered...");
			loginDialog = new JDialog(Application.getJFrame(), true );
			loginDialog.setTitle(myBundle.getString("usergui.login.Title"));
			// With close disabled, the listener below alone decides what closing the window does.
			loginDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			removeCloseButton(loginDialog);

			loginDialog.addWindowListener( new WindowAdapter(){
				@Override
				public void windowClosing(WindowEvent e){

						try{
							
							// At start-up a close disposes the dialog and opens a new one that
							// says a login is required, so the window cannot be dismissed without
							// logging in or pressing Exit.
							if(!switch_state){
								killLoginDialog();
									displayLoginDialog(myBundle.getString("usergui.Login.Required"));
							} else {
								killLoginDialog();
							}
							
						}catch(ApplicationException ae2){
							
							Application.getInstance().requestApplicationShutdown(ae2);
						}
						
				}
			});
			
			loginPanel = new LoginPanel();
	
			loginPanel.userFieldLabel.setText(myBundle.getString("usergui.login.user.name"));
			loginPanel.passwordFieldLabel.setText(myBundle.getString("usergui.login.Password"));
		
		// Get the user list.
				List <String> usernames = null;

				try {
					usernames = userService.getUserList();
				} catch (OrmException e) {
					// If the user list cannot be read, a message is shown and the application
					// shuts down before any dialog appears.
					JOptionPane.showMessageDialog(null, myBundle.getString("usergui.login.DB.Error"));
					Application.getInstance().shutdown();
					return; 
				}
					String[] userNames = usernames.toArray(new String[0]);
					// Names are shown sorted, and the combo box is editable, so a name that is not
					// in the list can still be typed in.
					Arrays.sort(userNames);
					
			loginPanel.userComboBox.removeAllItems();
				
			
				for(String temp : userNames){
					loginPanel.userComboBox.addItem(temp);
				}
				
				if(lastLoggedInUser != null && !lastLoggedInUser.equals("")){
					loginPanel.userComboBox.setSelectedItem(lastLoggedInUser);
				}

				loginPanel.passwordField.setText("");
				loginPanel.userComboBox.setEditable(true);		
				loginPanel.passwordField.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						tryLogin();
					}
				});
				// With passwords disabled the password label and field are hidden, and focus goes
				// to the login button instead (see below).
				if(userService.isPasswordDisabled()){
						loginPanel.passwordFieldLabel.setVisible(false);
						loginPanel.passwordField.setVisible(false);
				
				}
				
				if(reason!= null && reason.length()>0){ 
					loginPanel.messageLabel.setText(reason);
				}
			
				loginPanel.loginButton.setText(myBundle.getString("usergui.login.button.text"));
				loginPanel.loginButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						bug.logMessage(this,"login button pressed.");
						tryLogin();
					}
				});
				// The second button is Cancel, which only disposes the dialog while switching
				// users, and Exit otherwise.
				if(switch_state){
					loginPanel.exitButton.setText(myBundle.getString("usergui.Cancel.button.text"));
					loginPanel.exitButton.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent ae){
							killLoginDialog();
						}
					});
				} else {
					loginPanel.exitButton.setText(myBundle.getString("usergui.Exit.button.text"));
					loginPanel.exitButton.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent ae){
							Application.getInstance().requestApplicationShutdown();
						}
					});
				}
				// Enter in the password field is handled here and by the field's action listener
				// above, and each calls tryLogin.
				loginPanel.passwordField.addKeyListener(new KeyListener(){

					public void keyTyped(KeyEvent e) {
						
					}

					public void keyReleased(KeyEvent e) {
						
					}

					public void keyPressed(KeyEvent e) {
						if(e.getKeyCode()== KeyEvent.VK_ENTER){
							e.consume();
							bug.logMessage(this,"login button pressed.");
							tryLogin();
						}
					}});
				String message1 = myBundle.getString("usergui.login.message1");
				String message2 = myBundle.getString("usergui.login.message2");
				String message3 = myBundle.getString("usergui.login.message3");
				String message4 = myBundle.getString("usergui.login.message4");
				
				// The four bundle messages are joined as HTML so the label shows them on separate
				// lines.
				loginPanel.bottomMessageLabel.setText("<html>"+message1+"<br />"+
						message2 + "<br />"+
						message3 + "<br />"+
						message4 + "</html>");
		
			loginDialog.getContentPane().add(loginPanel);
			
			if(userService.isPasswordDisabled()){
				// Focus requests are queued because setVisible blocks on this modal dialog; they
				// run once the dialog is on screen.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						loginPanel.loginButton.requestFocus();
			}});
			} else {
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					loginPanel.passwordField.requestFocus();
				}});
			}
			loginDialog.pack();
			int W = loginDialog.getWidth();
			int H = loginDialog.getHeight();
			// The packed width is widened by 100 pixels, and the dialog is then centred on the
			// main frame; for example a frame at x=0 that is 1000 wide and a dialog 400 wide gives
			// X=300.
			W += 100;
			
			Rectangle bound = Application.getJFrame().getBounds(); //Get the size of the application
			int X = bound.x + (bound.width - W) / 2;
			int Y = bound.y + (bound.height - H) / 2;
			
			loginDialog.setBounds(X,Y,W,H);
			loginDialog.setVisible(true);
			
		}
		
	/**
	 * Both fields are nulled, so each reader of loginPanel must finish with it before this call is
	 * made.
	 */
	private void killLoginDialog() {
		loginDialog.dispose();
		loginDialog = null;
		loginPanel = null;
	}
	
	/**
	 * Logs out whoever is signed in and ignores any failure, reads the chosen name and password,
	 * closes the dialog and tries to log in; a refused login or a database error opens a new
	 * dialog with the matching message.
	 */
	private void tryLogin() {
		
		if(userService.isUserLoggedIn()){
			try{
				userService.logoutCurrentUser();
			} catch(ApplicationException e2){} //ignore it
		} 
	
		// Get the username and password typed in by the user
		String username = (String)loginPanel.userComboBox.getSelectedItem();
		String password = new String(loginPanel.passwordField.getPassword());

		// Try going ahead and logging in
		bug.logMessage(this,"Trying: " + username);
		lastLoggedInUser = username;
		// The switch flag is cleared first, so if the user was switching and the password was
		// wrong, the old user is already logged out and the new dialog offers Exit and cannot be
		// closed away.
		switch_state = false;
		killLoginDialog();
		try {
			try {
				if(!userService.loginNewUser(username, password)){
					displayLoginDialog(myBundle.getString("usergui.invalid.password")); //try again
				}
				
			} catch (OrmException e) {
				displayLoginDialog(myBundle.getString("usergui.login.DB.Error")); //try again
			}
		
		} catch (ApplicationException e2) {
			Application.getInstance().requestApplicationShutdown(e2);
		}
	}


	//---------------
	//User Service Hooks:
	@Override
	public void userLoginEvent(String user) throws ApplicationException {
		userService.recordChange("User Login.", "LOG_IN");
	}

	@Override
	public boolean okayToLogout(String user) throws ApplicationException {
		// It only records the logout and always returns true, so this module never blocks a
		// logout.
		userService.recordChange("User Logout.", "LOG_OUT");
	    return true;
	}

	@Override
	public void userLogoutEvent(String user) throws ApplicationException {
		// Storing the name that is logging out lets initialize preselect it, or log it in on its
		// own, on the next start.
		lastLoggedInUser = user;
		propertiesService.setProperty(this, LAST_LOGGED_IN_USER_KEY, lastLoggedInUser);
	}

//Preferences
	boolean newDisablePasswordValue;
    /**
     * newDisableLoginValue and newDisablePasswordValue hold the values being edited;
     * openPreferenceDialog resets both from live state, and only commitPreferenceDialog applies
     * them.
     */
    boolean newDisableLoginValue;
	GuiParameterBoolean disable = null;
	GuiParameterBoolean nologin = null;
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		PreferenceSet mySet = preferenceService.createPreferenceSet();
			mySet.setSubSet(false);
			mySet.setWeight(1);
			mySet.setTitle(myBundle.getString("usergui.login.preferences"));
			mySet.setToolTipText(myBundle.getString("usergui.login.preferences.tooltip"));
			mySet.setPath("general");
			mySet.setName("UserGuiModule");
		
		// Users who are neither admin nor AFP see only a notice, and the values being edited are
		// reset to the current ones, so a commit writes back the same settings.
		if( !(userService.isAdminLoggedIn()) &&	!(userService.isAFPLoggedIn())){
		
		GuiParameterLabel label = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", "", "", 1, false);
		label.setText(myBundle.getString("usergui.preferences.admin.user.required"));		
		mySet.add(label);
		newDisablePasswordValue = userService.isPasswordDisabled();
		newDisableLoginValue = disableLogins;
		
		} else {
			newDisablePasswordValue = userService.isPasswordDisabled();
			disable =(GuiParameterBoolean)parameterService.GUIParameterFactory("GuiParameterBoolean", myBundle.getString("usergui.preferences.disable.passwords"), myBundle.getString("usergui.preferences.disable.PW.tooltip"), 1, false);
			disable.setInitialValue(newDisablePasswordValue);
			mySet.add(disable);
            disable.addGUIParameterChangeListener(new GuiParameterChangeListener() {
                public void dataChanged(GuiParameterData source, boolean transient_event) throws ApplicationException {
                	// Transient events are ignored; each lasting change is sent through the
                	// preference invoker as a Command so it can be undone.
                	if(!transient_event){
    					preferenceService.getInvoker().invoke(new Command(){
    					
    						boolean oldValue;
    						public boolean canRedo() {
    							return true;
    						}
    						public boolean canUndo() {
    							return true;
    						}

    						// The edited value in force before the change is kept in oldValue, and
    						// the checkbox's new value then becomes the edited value.
    						public void execute() throws ApplicationException {
    							oldValue = newDisablePasswordValue;
    							newDisablePasswordValue = disable.getValue();
    							
    						}

    						public String getName() {
    							return myBundle.getString("usergui.preferences.change.default.user");
    						}

    						// Redo just calls undo because undo swaps two values, so doing it
    						// twice restores them: with old false and new true, undo gives new
    						// false, and redo gives new true again.
    						public void redo() throws ApplicationException {
    						undo();
    							
    						}
                            

    						// The checkbox is set to the restored value with both flags false, so
    						// it shows the restored state and the swap is not recorded again as a
    						// new command.
    						public void undo() throws ApplicationException {
    							boolean temp = oldValue;
    							oldValue = newDisablePasswordValue;
    							newDisablePasswordValue = temp;
    							
            					disable.setValue(newDisablePasswordValue, false, false);
								
    						}	
    					});
                    
                	}
                }
            });
            
		newDisableLoginValue = disableLogins;
		nologin = (GuiParameterBoolean)parameterService.GUIParameterFactory("GuiParameterBoolean", myBundle.getString("usergui.preferences.disable.login"), myBundle.getString("usergui.preferences.disable.login.tooltip"), 1, false);
		nologin.setInitialValue(newDisableLoginValue);
		mySet.add(nologin);
        // Undo for this checkbox works the same way as for the password one: execute records the
        // old edited value, and undo, which redo reuses, swaps it back and updates the checkbox.
        nologin.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(GuiParameterData source, boolean transient_event) throws ApplicationException {
            	if(!transient_event){
					preferenceService.getInvoker().invoke(new Command(){
					
						boolean oldValue;
						public boolean canRedo() {
							return true;
						}
						public boolean canUndo() {
							return true;
						}

						public void execute() throws ApplicationException {
							oldValue = newDisableLoginValue;
							newDisableLoginValue = nologin.getValue();
							
						}

						public String getName() {
							return myBundle.getString("usergui.preferences.change.default.user");
						}

						public void redo() throws ApplicationException {
						undo();
							
						}
                        

						public void undo() throws ApplicationException {
							boolean temp = oldValue;
							oldValue = newDisableLoginValue;
							newDisableLoginValue = temp;
							
        					nologin.setValue(newDisableLoginValue, false, false);
							
						}	
					});
                
            	}
            }
        });
		}
		return Arrays.asList(new PreferenceSet[]{
		        mySet});
	}
	
	/**
	 * Applies the edited values: the password setting takes effect at once in the user service,
	 * while disableLogins is only read by processGoVisual; both are saved as "true"/"false", the
	 * forms initialize understands.
	 */
	public void commitPreferenceDialog() throws ApplicationException {
		userService.setPasswordDisabled(newDisablePasswordValue);
		disableLogins = newDisableLoginValue;
		propertiesService.setProperty(this, PASSWORD_DISABLED_KEY, newDisablePasswordValue?"true":"false");
		propertiesService.setProperty(this, LOGIN_DISABLED_KEY, disableLogins?"true":"false");
	}
	
	/**
	 * Only the password checkbox reference is dropped here; the next openPreferenceDialog resets
	 * the edited values.
	 */
	public void closePreferenceDialog() throws ApplicationException {
		disable = null;
	}
}
