/*
 * Registers two menu entries for user accounts: an edit command that opens a windowed editor for
 * one selected user, and a change-password command for the logged-in user. The editor panel is
 * built and filled in getJPanel. A selector combo box sets currentEntityId, the update, password
 * and delete commands act on that id, and most commands then rebuild the panel through
 * updateOurViewPanel. OrmExceptions from commands go to the ORM service's handler, and
 * ApplicationExceptions ask the application to shut down. ourViewPanel, vm and currentEntityId are
 * the shared state, and justHidden clears all three when the window goes away.
 */
package com.renreria.lisa.modules.user.editor;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.user.UserDAO;
import com.renreria.lisa.modules.data.user.UserEntity;
import com.renreria.lisa.modules.data.user.UserListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuSeparatorWrapper;
import com.renreria.lisa.modules.gui.windowview.WindowViewService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * One instance serves both as the module, with its dependencies and lifecycle, and as the View
 * that the window manager displays; the menu action passes this same object to getWindowedView.
 */
public class UserEditorGuiModule extends Module implements View {

	/**
	 * Passed to showView and returned by getViewName, so the view is identified by the same string
	 * in both places.
	 */
	private static final String VIEW_NAME = "userEditView";

	private DebuggerService bug;
	private GuiService guiService;
	private WindowViewService windowViewService;
	private OrmService ormService;
	private UserDAO userDAO;
	private UserService userService;
	private I18NService i18nService;
	private FormatService formatService;
	
	private ResourceBundle myBundle;

	/**
	 * Stays null unless one of the format checks in getViewIcon passes; after that it holds the
	 * icon loaded on the last call.
	 */
	private Icon myViewIcon = null;

	/**
	 * The manager of the open editor window; set by the edit menu action, used by the close
	 * command and cleared in justHidden.
	 */
	private ViewManager vm;

	/**
	 * Non-null only while the editor window is shown; the edit menu action tests it to choose
	 * between raising the existing window and creating a new one.
	 */
	UserGuiPanel ourViewPanel = null;

	/**
	 * Id of the user being edited; null means the "---" placeholder is selected, and the fields
	 * and buttons are then disabled.
	 */
	private Long currentEntityId = null;

	@Override
	public List<String> moduleDependencies() {
		// initialize fetches each of these names from the module manager, except guiconfig.
		return Arrays.asList("debugger", "gui", "guiconfig", "windowview", "orm", "userdao", "user", "i18n", "format");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		// bug is the debugger instance
		ModuleManager mm = Application.getUtilities().getModuleManager();
		// Each cast assumes the module registered under that name implements the service type; a
		// mismatch fails here with a ClassCastException.
		bug = (DebuggerService) mm.getModule("debugger");
		guiService = (GuiService) mm.getModule("gui");
		windowViewService = (WindowViewService) mm.getModule("windowview");
		ormService = (OrmService) mm.getModule("orm");
		userDAO = (UserDAO) mm.getModule("userdao");
		userService = (UserService) mm.getModule("user");
		i18nService = (I18NService) mm.getModule("i18n");
		formatService = (FormatService) mm.getModule("format");
		// The bundle is registered before it is fetched, and myBundle then supplies every label,
		// menu text and dialog message in this class.
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.user.editor.UserEditorGuiModuleText");
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.user.editor.UserEditorGuiModuleText"); 

		// Start the menu information here
		MenuItemWrapper menuItem = new MenuItemWrapper();
		// Edit-menu entry with weight 1 that opens the editor window.
		menuItem.setMenuPath("edit");
		menuItem.setText(myBundle.getString("useredit.menu.text"));
		menuItem.setName("edituser");
		menuItem.setWeight(1);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvet) {
				try {
					// Only admin or AFP logins may open the editor; anyone else gets a warning
					// dialog and no window is created.
					if ((!userService.isAdminLoggedIn()) && (!userService.isAFPLoggedIn())) {
						JOptionPane.showMessageDialog(null,	myBundle.getString("useredit.dialog.adminwarning.message"));
						return;
					}
					// A non-null panel means the window is already open, so it is brought to the
					// front and no second view is built.
					if (ourViewPanel != null) {
						guiService.getWindowViewManager().getWindowedViewJFrame(vm).toFront();
						return;
					}
					// vm is stored so that later commands, such as the close button, can address
					// this window; the frame is placed at 200,200 with size 600x480 before the
					// view is shown.
					vm = guiService.getWindowViewManager().getWindowedView(UserEditorGuiModule.this);
					guiService.getWindowViewManager().getWindowedViewJFrame(vm).setBounds(200, 200, 600, 480);
					vm.showView(VIEW_NAME);
				} catch (ApplicationException e) {
					// Any ApplicationException raised while opening the editor requests an
					// application shutdown.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		guiService.getMenuManager().registerMenuHelper(menuItem);
		
		
		// File-menu entry with weight 20 that changes the logged-in user's own password; the
		// separator registered after it uses weight 21, one more than this item.
		MenuItemWrapper item = new MenuItemWrapper();
		item.setMenuPath("file");
		item.setText(myBundle.getString("useredit.menu.changepassword.text"));
		item.setName("changepassword");
		item.setWeight(20);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					// Nested handlers: the inner catch passes OrmExceptions to the ORM service,
					// and any ApplicationException that the handler throws reaches the outer
					// catch.
					try {

						commandChangePassword();

					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		guiService.getMenuManager().registerMenuHelper(item);
		MenuSeparatorWrapper separator = new MenuSeparatorWrapper();
		separator.setMenuPath("file");	
		separator.setWeight(21);
		guiService.getMenuManager().registerMenuHelper(separator);		
		
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	@Override
	public void aboutToShow() throws ApplicationException {
	}

	@Override
	public JPanel getJPanel() throws ApplicationException {
		// Builds a fresh panel on every call and then fills it from the database; an OrmException
		// while filling goes to the ORM handler, and the panel is still returned.
		generateOurViewPanel();
		try {
			updateOurViewPanel();
		} catch (OrmException e) {
			ormService.handleOrmException(e);
		}
		return ourViewPanel;
	}

	@Override
	public void requestUpdate() throws ApplicationException {
	}

	@Override
	public boolean okayToHide() throws ApplicationException {
		return true;
	}

	@Override
	public void justHidden() throws ApplicationException {
		// Clearing ourViewPanel makes the next edit-menu click open a new window instead of
		// raising one that no longer exists; clearing currentEntityId makes the reopened editor
		// start with no user selected.
		currentEntityId = null;
		ourViewPanel = null;
		vm = null;
	}

	@Override
	public String getViewName() throws ApplicationException {
		return VIEW_NAME;
	}

	@Override
	public String getViewLabel() throws ApplicationException {
		return myBundle.getString("useredit.viewlabel.text");
	}

	@Override
	public Icon getViewIcon() throws ApplicationException {
		// The dental check is tried first; if neither check passes, the previous icon (or null) is
		// returned. Both images are loaded as resources relative to the Application class.
		if (formatService.isDentalFormat()) {
			myViewIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
		}
		else if (formatService.isVetFormat()) {
			myViewIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
		}
		return myViewIcon;
	}

	@Override
	public int getViewWeight() {
		return 0;
	}

	private void generateOurViewPanel() throws ApplicationException {
		// Because each getJPanel call builds a new panel, every listener below is attached once
		// per panel, and stale listeners do not accumulate.
		ourViewPanel = new UserGuiPanel();
		ourViewPanel.selectorLabel.setText(myBundle.getString("edituser.label.selectuser"));
		ourViewPanel.userLoginLabel.setText(myBundle.getString("edituser.label.userloginname"));
		ourViewPanel.fullNameLabel.setText(myBundle.getString("edituser.label.userfullname"));
		ourViewPanel.emailLabel.setText(myBundle.getString("edituser.label.useremail"));
		ourViewPanel.contactInfoLabel.setText(myBundle.getString("edituser.label.contactinformation"));
		ourViewPanel.newButton.setText(myBundle.getString("edituser.button.text.createnewuser"));
		ourViewPanel.deleteButton.setText(myBundle.getString("edituser.button.text.deleteuser"));
		ourViewPanel.updateButton.setText(myBundle.getString("edituser.button.text.update"));
		ourViewPanel.passwordButton.setText(myBundle.getString("edituser.button.text.password"));
		ourViewPanel.closeButton.setText(myBundle.getString("edituser.button.text.close"));
		
		// Each button listener wraps its command in the same two-level exception handling used by
		// the menu items.
		ourViewPanel.newButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					try {
						commandNewButton();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});


		ourViewPanel.updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					try {
						commandUpdateButton();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		ourViewPanel.deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					try {
						commandDeleteButton();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
				
		ourViewPanel.closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					try {
						commandCloseButton();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});		
		
		ourViewPanel.passwordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					try {

						commandPasswordButton();

					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});		
		
		// This must stay the only action listener on the combo box, because updateOurViewPanel
		// detaches and reattaches whichever listener sits at index 0 while it refills the box.
		ourViewPanel.selectorComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					try {
						commandSelectionList();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					// Note that we handle OrmExceptions above, so this is only
					// for the application's "own" exceptions that are thrown
					// up from OrmException handlers.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		
		// Selecting all text when the field gains focus lets typing replace the whole value; the
		// same applies to the full-name and email fields.
		ourViewPanel.userLoginTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				ourViewPanel.userLoginTextField.selectAll();
			}
			@Override
			public void focusLost(FocusEvent e) {
			}			
		});		

		ourViewPanel.fullNameTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				ourViewPanel.fullNameTextField.selectAll();
			}
			@Override
			public void focusLost(FocusEvent e) {
			}			
		});
		
		ourViewPanel.emailTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				ourViewPanel.emailTextField.selectAll();
			}
			@Override
			public void focusLost(FocusEvent e) {
			}			
		});
		
		
	}

	private void updateOurViewPanel() throws ApplicationException, OrmException {

		// Returns at once when no panel exists, for example after justHidden has cleared it.
		if (ourViewPanel == null) {
			return;
		}
		List<UserListDTO> users = userDAO.retrieveAllUsers(false);
		// The listener is detached so that removeAllItems, addItem and setSelectedItem do not fire
		// commandSelectionList, which would call this method again while the box is being
		// refilled; it is reattached after the loop.
		ActionListener[] list = ourViewPanel.selectorComboBox.getActionListeners();
		// assume one, sure, break if not!
		ourViewPanel.selectorComboBox.removeActionListener(list[0]);

		ourViewPanel.selectorComboBox.removeAllItems();

		// The "---" entry with id 0 stands for no selection; commandSelectionList turns id 0 back
		// into a null currentEntityId.
		UserListDTO dto = new UserListDTO("---", new Long(0));
		ourViewPanel.selectorComboBox.addItem(dto);

		for (UserListDTO plist : users) {
			ourViewPanel.selectorComboBox.addItem(plist);
			// Reselects the entry whose id equals currentEntityId, so a newly created or chosen
			// user stays shown; if no id matches, the first item added, the placeholder, remains
			// selected.
			if (currentEntityId != null) {
				if (plist.getId().equals(currentEntityId)) {
					ourViewPanel.selectorComboBox.setSelectedItem(plist);
				}
			}
		}

		ourViewPanel.selectorComboBox.addActionListener(list[0]);

		if (currentEntityId != null) {
			// If the id no longer resolves to a user, an ApplicationException is thrown instead of
			// showing empty fields.
			UserEntity entity = userDAO.retrieveUser(currentEntityId);
			if (entity == null) {
				throw new ApplicationException("Error 236: Unable to find provider: " + currentEntityId);
			}

			// enable fields
			ourViewPanel.userLoginTextField.setEnabled(true);
			ourViewPanel.fullNameTextField.setEnabled(true);
			ourViewPanel.contactInfoTextArea.setEnabled(true);
			ourViewPanel.emailTextField.setEnabled(true);

			ourViewPanel.contactInfoScrollPane.setEnabled(true);

			// Null entity values are shown as empty strings.
			ourViewPanel.userLoginTextField.setText(TextUtilities.convertNullToEmptyString(entity.getUsername()));
			ourViewPanel.fullNameTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFullName()));
			ourViewPanel.contactInfoTextArea.setText(TextUtilities.convertNullToEmptyString(entity.getContactInfo()));
			ourViewPanel.emailTextField.setText(TextUtilities.convertNullToEmptyString(entity.getEmail()));
			
			ourViewPanel.updateButton.setEnabled(true);
			ourViewPanel.deleteButton.setEnabled(true);
			ourViewPanel.passwordButton.setEnabled(true);

			// For an admin user, delete is disabled and the login name is read-only, so focus goes
			// to the full name; for other users the login name is editable and receives focus.
			if (entity.isAdminFlag()) {
				ourViewPanel.deleteButton.setEnabled(false);
				ourViewPanel.userLoginTextField.setEditable(false);
				ourViewPanel.fullNameTextField.grabFocus();
			}
			else {
				ourViewPanel.userLoginTextField.setEditable(true);
				ourViewPanel.userLoginTextField.grabFocus();
			}
			
			
		}
		else { // no user selected

			// With no user selected, the fields are cleared and then disabled. Focus moves to the
			// label first, and the login field is left editable for the next selection.
			ourViewPanel.userLoginTextField.setText("");
			ourViewPanel.fullNameTextField.setText("");
			ourViewPanel.contactInfoTextArea.setText("");
			ourViewPanel.emailTextField.setText("");
			ourViewPanel.userLoginTextField.setEditable(true);
			
			// disable buttons and fields
			ourViewPanel.updateButton.setEnabled(false);
			ourViewPanel.deleteButton.setEnabled(false);
			ourViewPanel.passwordButton.setEnabled(false);		
			ourViewPanel.userLoginLabel.grabFocus();
			ourViewPanel.userLoginTextField.setEnabled(false);
			ourViewPanel.fullNameTextField.setEnabled(false);
			ourViewPanel.contactInfoTextArea.setEnabled(false);
			ourViewPanel.emailTextField.setEnabled(false);

			ourViewPanel.contactInfoScrollPane.setEnabled(false);	

		}
	}

	/**
	 * Copies the four text fields onto the entity; the caller is responsible for saving it.
	 */
	private void updateEntityUsingDialog(UserEntity entity) {
		entity.setUsername(ourViewPanel.userLoginTextField.getText());
		entity.setFullName(ourViewPanel.fullNameTextField.getText());
		entity.setEmail(ourViewPanel.emailTextField.getText());
		entity.setContactInfo(ourViewPanel.contactInfoTextArea.getText());
	}

	private void commandNewButton() throws ApplicationException, OrmException {
		// only create a new user if the default placeholder user isn't already being edited
		if ((!ourViewPanel.userLoginTextField.getText().equalsIgnoreCase(myBundle.getString("useredit.newcommand.defaulttext.userfield")))) {

			// The new user is saved at once with the placeholder name and then selected through
			// currentEntityId, so validateUserEditor refuses to save it until the login name is
			// changed.
			UserEntity entity = userDAO.createUser();
			entity.setUsername(myBundle.getString("useredit.newcommand.defaulttext.userfield"));
			userDAO.updateUser(entity);
			currentEntityId = entity.getId();
			updateOurViewPanel();
		}  
	}
	
	/**
	 * Marks the labels of invalid fields in red italics with a trailing "*".
	 * 
	 *  @return String - the error message to show, or null if all fields are valid
	 */
	private String validateUserEditor(){
		Color red = new Color(255, 0, 0);
		
		// Invalid cases: a blank login, a login equal to the placeholder text, "admin" typed into
		// an editable login field, a blank full name, or a non-empty email without "@". For
		// example, login "bob", full name "" and email "x" mark both the full-name and email
		// labels and return the general message.
		Boolean anyFieldInvalid = false;
		
		// The three login checks are exclusive, so only the first matching case marks the login
		// label.
		if (ourViewPanel.userLoginTextField.getText().trim().length() == 0) {
			ourViewPanel.userLoginLabel.setForeground(red);
			Font font = ourViewPanel.userLoginLabel.getFont();
			String text = ourViewPanel.userLoginLabel.getText();
			// Font.PLAIN is 0, so the sum is simply ITALIC.
			ourViewPanel.userLoginLabel.setFont(new Font(font.getFontName(), Font.ITALIC + Font.PLAIN, font.getSize()));

			// " *" is appended only when the label has no asterisk yet, so repeated failures do
			// not stack markers.
			int position = text.indexOf("*");
			if (position == -1){
				ourViewPanel.userLoginLabel.setText(text + " *");
			}
			else{
				text.substring(0, (position-1));
			}
			anyFieldInvalid = true;
		}else if((ourViewPanel.userLoginTextField.getText().equalsIgnoreCase(myBundle.getString("useredit.newcommand.defaulttext.userfield")))){
			ourViewPanel.userLoginLabel.setForeground(red);
			Font font = ourViewPanel.userLoginLabel.getFont();
			String text = ourViewPanel.userLoginLabel.getText();
			ourViewPanel.userLoginLabel.setFont(new Font(font.getFontName(), Font.ITALIC + Font.PLAIN, font.getSize()));

			int position = text.indexOf("*");
			if (position == -1){
				ourViewPanel.userLoginLabel.setText(text + " *");
			}
			else{
				text.substring(0, (position-1));
			}
			anyFieldInvalid = true;
		}
		else if (ourViewPanel.userLoginTextField.isEditable() && ourViewPanel.userLoginTextField.getText().equalsIgnoreCase("admin")){
			ourViewPanel.userLoginLabel.setForeground(red);
			Font font = ourViewPanel.userLoginLabel.getFont();
			String text = ourViewPanel.userLoginLabel.getText();
			ourViewPanel.userLoginLabel.setFont(new Font(font.getFontName(), Font.ITALIC + Font.PLAIN, font.getSize()));

			text.indexOf("*");
			ourViewPanel.userLoginTextField.setText("");
			return myBundle.getString("useredit.adminuser.already.exists");	
		}

		
		if (ourViewPanel.fullNameTextField.getText().trim().length() == 0) {
			ourViewPanel.fullNameLabel.setForeground(red);
			Font font = ourViewPanel.fullNameLabel.getFont();
			String text = ourViewPanel.fullNameLabel.getText();
			ourViewPanel.fullNameLabel.setFont(new Font(font.getFontName(), Font.ITALIC + Font.PLAIN, font.getSize()));

			int position = text.indexOf("*");
			if (position == -1){
				ourViewPanel.fullNameLabel.setText(text + " *");
			}
			else{
				// Example: label "Full name *" has the asterisk at index 10, substring(0, 9) gives
				// "Full name", and " *" is added back, so the marker stays single.
				String newValue = text.substring(0, (position-1));
				ourViewPanel.fullNameLabel.setText(newValue + " *");
			}
			anyFieldInvalid = true;
		}
		
		// An empty email is allowed; a non-empty one only has to contain "@".
		if (ourViewPanel.emailTextField.getText().length() != 0) {
			if (ourViewPanel.emailTextField.getText().indexOf("@") == -1) {

				ourViewPanel.emailLabel.setForeground(red);
				Font font = ourViewPanel.emailLabel.getFont();
				String text = ourViewPanel.emailLabel.getText();
				ourViewPanel.emailLabel.setFont(new Font(font.getFontName(), Font.ITALIC + Font.PLAIN, font.getSize()));
				anyFieldInvalid = true;
				int position = text.indexOf("*");
				if (position == -1){
					ourViewPanel.emailLabel.setText(text + " *");
				}
				else{
					String newValue = text.substring(0, (position-1));
					ourViewPanel.emailLabel.setText(newValue + " *");
				}
			}
		}
		
		if(anyFieldInvalid){
			return myBundle.getString("useredit.validation.error.message.label");
		}


		return null;
	}
	
	
	/**
	 * Clears out *'s from JLabels to give the panel a "refresh"
	 * 
	 * @param none
	 * @return none
	 */
	private void initializeUserEditor(){
		// Resets the three labels to black, with bold login and full-name labels and a plain email
		// label, and removes each asterisk together with the character before it: "Email *" has
		// the asterisk at index 6 and becomes "Email".
		Color black = new Color(0, 0, 0);

		Font font1 = ourViewPanel.userLoginLabel.getFont();
		ourViewPanel.userLoginLabel.setForeground(black);
		ourViewPanel.userLoginLabel.setFont(new Font(font1.getFontName(), font1.BOLD + font1.PLAIN, font1.getSize()));
		
		int position = ourViewPanel.userLoginLabel.getText().indexOf("*");
		
		String text = ourViewPanel.userLoginLabel.getText();
		if (position >= 0){
			String newValue = text.substring(0, (position-1));
			ourViewPanel.userLoginLabel.setText(newValue);
		}
		
		// 2nd label
		Font font2 = ourViewPanel.fullNameLabel.getFont();
		ourViewPanel.fullNameLabel.setForeground(black);
		ourViewPanel.fullNameLabel.setFont(new Font(font2.getFontName(), font2.BOLD + font2.PLAIN, font2.getSize()));
		
		position = ourViewPanel.fullNameLabel.getText().indexOf("*");
		
		text = ourViewPanel.fullNameLabel.getText();
		if (position >= 0){
			String newValue = text.substring(0, (position-1));
			ourViewPanel.fullNameLabel.setText(newValue);
		}
		
		// 3rd label
		Font font3 = ourViewPanel.emailLabel.getFont();
		ourViewPanel.emailLabel.setForeground(black);
		ourViewPanel.emailLabel.setFont(new Font(font3.getFontName(), font3.PLAIN, font3.getSize()));
		
		position = ourViewPanel.emailLabel.getText().indexOf("*");
		
		text = ourViewPanel.emailLabel.getText();
		if (position >= 0){
			String newValue = text.substring(0, (position-1));
			ourViewPanel.emailLabel.setText(newValue);
		}
		
		
		return;
	}
	
	/**
	 * Validates the edited fields and, if valid, saves them to the selected user.
	 * Invalid fields are marked on their JLabels and an error dialog is shown.
	 */
	private void commandUpdateButton() throws ApplicationException, OrmException {
		// Runs only when the update button is enabled, and updateOurViewPanel enables it only
		// while a user is selected.
		UserEntity entity = userDAO.retrieveUser(currentEntityId);
		if (entity == null) {
			throw new ApplicationException("Error 236: Unable to find user: " + currentEntityId);
		}
		
		// reset JLabels from red to black if they have been previously used
		initializeUserEditor();
		
		// if validation fails, show the error message in a dialog
		String errorMessage = validateUserEditor();
		if(errorMessage != null){

			// On failure the entity is left unsaved and the typed values remain in the fields for
			// correction.
			JOptionPane.showMessageDialog(ourViewPanel, errorMessage, myBundle.getString("useredit.error.message.dialog.title") ,JOptionPane.ERROR_MESSAGE);
			return;
		}

		updateEntityUsingDialog(entity);

		userDAO.updateUser(entity);
		// After a successful save the selection is cleared, which returns the panel to the
		// placeholder state.
		currentEntityId = null;
		updateOurViewPanel();

	}

	private void commandPasswordButton() throws ApplicationException, OrmException {

		// Cancel returns null and changes nothing; pressing OK with an empty field stores an empty
		// password.
		String output = JOptionPane.showInputDialog(ourViewPanel, myBundle.getString("useredit.inputdialog.password.newpasswordmessage"));
		
		if (output != null) {
			// look up the selected user
			UserEntity entity = userDAO.retrieveUser(currentEntityId);
			
			// If the selected user cannot be found, the new password is discarded without any
			// message.
			if (entity != null) {
				entity.setPassword(output);
				userDAO.updateUser(entity);
			}
		}
		else {
			return;
		}
	}

	private void commandDeleteButton() throws ApplicationException, OrmException {

		int result = JOptionPane.showConfirmDialog(ourViewPanel, myBundle.getString("useredit.deleteuser.message"),
				myBundle.getString("useredit.deleteuser.message.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		// Only YES deletes; NO or closing the dialog leaves the user and the panel as they are.
		// After a delete the panel returns to the placeholder state and the label markers are
		// reset.
		if (result == JOptionPane.YES_OPTION) {
			userDAO.deleteUser(currentEntityId);
			currentEntityId = null;
			this.updateOurViewPanel();
			
			this.initializeUserEditor();	
			
			return;
		}
		else {
			return;
		}
	}

	private void commandCloseButton() throws ApplicationException, OrmException {

		// Closes the editor window through the manager saved when it was opened.
		windowViewService.closeWindow(vm);

	}
	
	private void commandSelectionList() throws ApplicationException, OrmException {

		// Every item in the box is a UserListDTO, and the placeholder's id 0 maps to no selection.
		UserListDTO dto = (UserListDTO) ourViewPanel.selectorComboBox.getSelectedItem();
		if ( dto.getId().longValue() == 0 ){
			this.currentEntityId = null;
		}
		else{
			this.currentEntityId = dto.getId();
		}
		updateOurViewPanel();
	}

	private void commandChangePassword() throws ApplicationException, OrmException {

		// With nobody logged in, the command does nothing.
		UserEntity user = userService.getCurrentUser();

		if (user == null) {
			return;
		}

		ChangePasswordPanel panel = new ChangePasswordPanel();
		panel.currentLabel.setText(myBundle.getString("useredit.changepassword.label.currentpassword"));
		panel.newLabel.setText(myBundle.getString("useredit.changepassword.label.newpassword"));
		panel.verifyLabel.setText(myBundle.getString("useredit.changepassword.label.verifypassword"));

		final int judge = JOptionPane.showConfirmDialog(null, panel, myBundle.getString("useredit.changepassword.confirmdialog.message"), JOptionPane.OK_CANCEL_OPTION);

		if (judge == JOptionPane.OK_OPTION) {
			// The password fields return char arrays, which are turned into Strings so they can be
			// compared with the stored password.
			String current = new String(panel.currentPasswordField.getPassword());
			String initial = new String(panel.newPasswordField.getPassword());
			String verified = new String(panel.verifyPasswordField.getPassword());
			// compare old password to current password (entered on this
			// dialogue)
			if (current.equals(user.getPassword())) {
				// compare the two for equality
				if (initial.equals(verified)) {
					// Saves only when the current password matches the stored one and the new
					// entry equals its verification; otherwise one of two error messages is shown.
					user.setPassword(initial);
					userDAO.updateUser(user);
					JOptionPane.showMessageDialog(null, myBundle.getString("useredit.changepassword.confirmdialog.finalmessage"));
				}
				else {
					// Shown when the current password was correct but the two new entries differ.
					JOptionPane.showMessageDialog(null, myBundle.getString("useredit.changepassword.errormessage.didnotverify"));
				}

			}
			else {
				// Shown when the current password entered does not equal the stored one; the new
				// entries are not checked in that case.
				JOptionPane.showMessageDialog(null, myBundle.getString("useredit.changepassword.errormessage.didnotmatch"));
			}

		}

	}

}
