/*
 * Adds an entry to the edit menu that opens a windowed view for editing provider records, and
 * builds that view's Swing panel whenever the view asks for it. The panel's selector combo box is
 * filled from the facility DAO. Its buttons lead to the command methods, which save through the
 * DAO, call updateOurViewPanel to redraw, and tell registered ProviderChangeListeners about the
 * change. The methods share currentEntity (the id of the provider on screen, or null for none),
 * the panel, the view manager vm and the newButtonClick flag. Labels and messages are picked from
 * the i18n bundle according to whether the format service reports vet or dental format.
 */
package com.renreria.lisa.modules.facility.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.windowview.WindowViewService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.utils.JTextFieldLimit;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Provider editor. Lets users select a provider and edit descriptive
 * data about the provider.
 */
public class ProviderGuiModule extends Module implements View, ProviderGuiService {

	/**
	 * Both the name this view reports to the GUI framework and the key passed to showView when the
	 * menu action opens the window.
	 */
	private static final String VIEW_NAME = "providerEditView";

	// services we need:
	private DebuggerService bug;
	private GuiService guiService;
	private WindowViewService windowViewService;
	private OrmService ormService;
	private FacilityDAO facilityDAO;
	private FormatService formatService;

	/**
	 * Set to true by commandNewButton and back to false only by commandSelectionList.
	 * validateProviderField reports a duplicate name only while it is true.
	 */
	private boolean newButtonClick = false;
	private ResourceBundle myBundle = null;
	/**
	 * Created lazily on the first add. Every read or write happens while synchronized on this
	 * module.
	 */
	private transient ArrayList<ProviderChangeListener> providerChangeListener;
	/**
	 * Set when the menu action opens the window and cleared by justHidden. commandCloseButton
	 * passes it to closeWindow.
	 */
	private ViewManager vm;

	// what we show:
	ProviderFacilityGuiPanel ourViewPanel = null;

	// what we're editing:
	private Long currentEntity = null;

	/**
	 * initialize looks up the "debugger", "gui", "windowview", "orm", "facilitydao", "format" and
	 * "i18n" keys by name, so any new getModule lookup needs its key added to this list as well.
	 */
	public List<String> moduleDependencies() {
		// this method is inherited from module. Be sure to add needed services.
		return Arrays.asList("debugger", "gui", "guiconfig", "windowview", "orm","facilitydao", "facilitygui", "format", "i18n");
	}

	/**
	 * Collects every service this module uses, so it must finish before the menu action or any
	 * panel method runs. Each result is cast straight to its service type.
	 */
	public void initialize(Properties properties) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities()
				.getModuleManager();

		bug = (DebuggerService) moduleManager.getModule("debugger");
		guiService = (GuiService) moduleManager.getModule("gui");
		windowViewService = (WindowViewService) moduleManager
				.getModule("windowview");
		ormService = (OrmService) moduleManager.getModule("orm");
		facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
		formatService = (FormatService) moduleManager.getModule("format");
		
		// Every label, button text and message below comes from this bundle, looked up by key with
		// getString, which throws MissingResourceException for a key the bundle lacks.
		myBundle = ((I18NService) moduleManager.getModule("i18n")).getBundle("com.renreria.lisa.modules.facility.gui.guiText");
		
		// register menu items:
		MenuItemWrapper wrapper = new MenuItemWrapper();
		wrapper.setMenuPath("edit");
		
		// The two format checks are independent. If both are true the dental text wins, because it
		// is set second; if neither is true the menu item gets no text from here.
		if (formatService.isVetFormat()){
			wrapper.setText(myBundle.getString("Edit.Provider.List.menu.label"));
		}
		if (formatService.isDentalFormat()){
			wrapper.setText(myBundle.getString("Edit.Dental.List.menu.label"));
		}
		wrapper.setName("editprovider");
		wrapper.setWeight(2);
		// The menu action opens the editor at most once at a time: a live panel means the window
		// is already up, so it is only brought forward.
		wrapper.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// ourViewPanel stays non-null from the time getJPanel builds it until
					// justHidden clears it, which makes it the marker for an open window.
					if (ourViewPanel != null) {
						guiService.getWindowViewManager()
								.getWindowedViewJFrame(vm).toFront();
					} else {
						// The windowed view must exist before its frame can be sized. showView
						// then asks for this module's panel by VIEW_NAME.
						vm = guiService.getWindowViewManager().getWindowedView(
								ProviderGuiModule.this);
						// Puts the new frame at screen position 200,200 with a size of 600 by 480
						// pixels.
						guiService.getWindowViewManager()
								.getWindowedViewJFrame(vm).setBounds(200, 200,
										600, 480);
						vm.showView(VIEW_NAME);
					}
				} catch (ApplicationException ax) {
					// An ApplicationException from opening the view is not shown to the user here;
					// it is passed on as a request to shut the application down.
					Application.getInstance().requestApplicationShutdown(ax);
				}
			}
		});
		guiService.getMenuManager().registerMenuHelper(wrapper);

	}

	public void destroy() throws ApplicationException {
		/* null, because nothing to do for automated clean-up. */
	}

	public void aboutToShow() throws ApplicationException {
		/* null, because nothing to do before the window is opened. */
	}

	/**
	 * Builds a brand-new panel on every call, then fills it from the database. An OrmException
	 * during the fill goes to the ORM service, and the panel is still returned, possibly only
	 * partly filled.
	 */
	public JPanel getJPanel() throws ApplicationException {
		generateOurViewPanel();
		try {
			updateOurViewPanel();
		} catch (OrmException ox) {
			ormService.handleOrmException(ox);
		}
		return ourViewPanel;
	}

	public void requestUpdate() throws ApplicationException {
		/* null */
	}

	/**
	 * Always returns true, so this view never refuses to be hidden.
	 */
	public boolean okayToHide() throws ApplicationException {
		return true;
	}

	/**
	 * Clearing all three fields makes the next menu click build a fresh window and panel, and
	 * makes it start with no provider chosen.
	 */
	public void justHidden() throws ApplicationException {
		// release into general population our possibly cumbersome panel,
		// again, to save memory:
		currentEntity = null;
		ourViewPanel = null;
		vm = null;
	}

	public String getViewName() throws ApplicationException {
		return VIEW_NAME;
	}

	/**
	 * Returns an empty string when the format service reports neither format; when both are
	 * reported, the dental label wins.
	 */
	public String getViewLabel() throws ApplicationException {
		
		String providerView = "";
		
		if (formatService.isVetFormat())
			providerView = myBundle.getString("Edit.Providers.label");
		if (formatService.isDentalFormat())
			providerView = myBundle.getString("Edit.Dental.label");
		
		return providerView;
	}

	public Icon getViewIcon() throws ApplicationException {
		return null;
	}

	public int getViewWeight() {
		return 0;
	}

	// SERVICE METHODS:

	public synchronized void addProviderChangeListener(
			ProviderChangeListener listener) {
		// A listener added twice sits in the list twice and so is notified twice.
		if (providerChangeListener == null)
			providerChangeListener = new ArrayList<ProviderChangeListener>();
		providerChangeListener.add(listener);
	}

	public synchronized void removeProviderChangeListener(
			ProviderChangeListener listener) {
		if (providerChangeListener != null) {
			providerChangeListener.remove(listener);
		}
	}

	/**
	 * Runs after an update or a delete has been saved and the panel has been redrawn.
	 */
	private void fireProviderChangeListenerProviderDataChanged()
			throws ApplicationException {
		ArrayList<ProviderChangeListener> listenerList;
		int index;
		// The list is copied under the lock and walked outside it. Listeners run without holding
		// this module's lock, and a listener that adds or removes listeners during the callback
		// does not disturb the loop.
		synchronized (this) {
			if (providerChangeListener == null)
				return;
			listenerList = (ArrayList<ProviderChangeListener>) providerChangeListener
					.clone();
		}
		for (index = 0; index < listenerList.size(); index++) {
			listenerList.get(index).providerDataChanged();
		}
	}

	// INTERNAL METHODS:

	private void generateOurViewPanel() throws ApplicationException {
		// Each call replaces the panel and adds a new set of listeners to the new components, so
		// the old panel's listeners stay with the old panel.
		ourViewPanel = new ProviderFacilityGuiPanel();
	
		
		// these fields are not used, so hide them
		ourViewPanel.faxLabel.setVisible(false);
		ourViewPanel.faxTextField.setVisible(false);
		ourViewPanel.websiteLabel.setVisible(false);
		ourViewPanel.websiteTextField.setVisible(false);
		
		// Text labels are set only for the format the service reports. Labels not set here keep
		// whatever text ProviderFacilityGuiPanel gives them.
		if (formatService.isVetFormat()) {
			ourViewPanel.selectorLabel.setText(myBundle.getString("Provider.selector.label"));
			ourViewPanel.idLabel.setText(myBundle.getString("Provider.ID.Label"));
			ourViewPanel.addr1Label.setText(myBundle.getString("addr1.label"));
			ourViewPanel.addr2Label.setText(myBundle.getString("addr2.label"));
			ourViewPanel.cityLabel.setText(myBundle.getString("city.label"));
			ourViewPanel.stateLabel.setText(myBundle.getString("state.label"));
			ourViewPanel.zipLabel.setText(myBundle.getString("zip.label"));
			ourViewPanel.firstNameLabel.setText(myBundle.getString("Provider.first.name.label"));
			ourViewPanel.middleNameLabel.setText(myBundle.getString("Provider.Middle.Name.label"));
			ourViewPanel.titleLabel.setText(myBundle.getString("Provider.Title.label"));
			ourViewPanel.lastNameLabel.setText(myBundle.getString("Provider.Last.Name.label"));
			ourViewPanel.phoneLabel.setText(myBundle.getString("phone.label"));
			ourViewPanel.emailLabel.setText(myBundle.getString("Provider.EMail.label"));
			ourViewPanel.newButton.setText(myBundle.getString("Provider.new.button"));
			ourViewPanel.updateButton.setText(myBundle.getString("update.button"));
			ourViewPanel.closeButton.setText(myBundle.getString("close.button"));
		}
		
		// Uses the same shared address, phone and button keys as the vet block, but
		// dental-specific keys for the selector, id, name, email and new-button texts.
		if (formatService.isDentalFormat()) {
			ourViewPanel.selectorLabel.setText(myBundle.getString("Dental.selector.label"));
			ourViewPanel.idLabel.setText(myBundle.getString("Dental.ID.Label"));
			ourViewPanel.addr1Label.setText(myBundle.getString("addr1.label"));
			ourViewPanel.addr2Label.setText(myBundle.getString("addr2.label"));
			ourViewPanel.cityLabel.setText(myBundle.getString("city.label"));
			ourViewPanel.stateLabel.setText(myBundle.getString("state.label"));
			ourViewPanel.zipLabel.setText(myBundle.getString("zip.label"));
			ourViewPanel.firstNameLabel.setText(myBundle.getString("Dental.first.name.label"));
			ourViewPanel.middleNameLabel.setText(myBundle.getString("Dental.Middle.Name.label"));
			ourViewPanel.titleLabel.setText(myBundle.getString("Dental.Title.label"));
			ourViewPanel.lastNameLabel.setText(myBundle.getString("Dental.Last.Name.label"));
			ourViewPanel.phoneLabel.setText(myBundle.getString("phone.label"));
			ourViewPanel.emailLabel.setText(myBundle.getString("Dental.EMail.label"));
			ourViewPanel.newButton.setText(myBundle.getString("Dental.new.button"));
			ourViewPanel.updateButton.setText(myBundle.getString("update.button"));
			ourViewPanel.closeButton.setText(myBundle.getString("close.button"));
		}

		// text box length limitations
		ourViewPanel.idTextField.setDocument(new JTextFieldLimit(64));
		// JTextFieldLimit documents cap input length per field: 64 for id, names and title, 1024
		// for address parts, city, state and zip, 16 for phone and 255 for email.
		ourViewPanel.firstNameTextField.setDocument(new JTextFieldLimit(64));
		ourViewPanel.middleNameTextField.setDocument(new JTextFieldLimit(64));
		ourViewPanel.lastNameTextField.setDocument(new JTextFieldLimit(64));
		ourViewPanel.titleTextField.setDocument(new JTextFieldLimit(64));
		ourViewPanel.addr1TextField.setDocument(new JTextFieldLimit(1024));
		ourViewPanel.addr2TextField.setDocument(new JTextFieldLimit(1024));
		ourViewPanel.cityTextField.setDocument(new JTextFieldLimit(1024));
		ourViewPanel.stateTextField.setDocument(new JTextFieldLimit(1024));
		ourViewPanel.zipTextField.setDocument(new JTextFieldLimit(1024));
		ourViewPanel.phoneTextField.setDocument(new JTextFieldLimit(16));
		ourViewPanel.emailTextField.setDocument(new JTextFieldLimit(255));

		// add listeners to call controller:
		ourViewPanel.newButton.addActionListener(new ActionListener() {
			// The inner catch hands database errors to the ORM service and keeps the window open.
			// Any other ApplicationException, including one thrown while handling the database
			// error, reaches the outer catch and requests shutdown. The other four listeners below
			// follow the same pattern.
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandNewButton();
					} catch (OrmException ox) {
						ormService.handleOrmException(ox);
					}
				} catch (ApplicationException ax) {
					Application.getInstance().requestApplicationShutdown(ax);
				}
			}
		});
		ourViewPanel.updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandUpdateButton();
					} catch (OrmException ox) {
						ormService.handleOrmException(ox);
					}
				} catch (ApplicationException ax) {
					Application.getInstance().requestApplicationShutdown(ax);
				}
			}
		});
		ourViewPanel.deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandDeleteButton();
					} catch (OrmException ox) {
						ormService.handleOrmException(ox);
					}
				} catch (ApplicationException ax) {
					Application.getInstance().requestApplicationShutdown(ax);
				}
			}
		});
		ourViewPanel.closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandCloseButton();
					} catch (OrmException ox) {
						ormService.handleOrmException(ox);
					}
				} catch (ApplicationException ax) {
					Application.getInstance().requestApplicationShutdown(ax);
				}
			}
		});
		// This must stay the first action listener on the combo box, because updateOurViewPanel
		// takes listener[0] off and puts it back while it refills the list.
		ourViewPanel.selectorComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandSelectionList();
					} catch (OrmException ox) {
						ormService.handleOrmException(ox);
					}
				} catch (ApplicationException ax) {
					Application.getInstance().requestApplicationShutdown(ax);
				}
			}
		});

		
		
		// Each text field selects all of its text when it gains focus, so typing replaces the old
		// value. Nothing happens on focus loss.
		ourViewPanel.idTextField.addFocusListener(
		new FocusListener() {
			
			@Override
			public void focusGained(FocusEvent e) {
				ourViewPanel.idTextField.selectAll();
				
			}
			
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		
		ourViewPanel.firstNameTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.firstNameTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		ourViewPanel.middleNameTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.middleNameTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
	
		ourViewPanel.lastNameTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.lastNameTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
	
		
		ourViewPanel.addr1TextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.addr1TextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		ourViewPanel.addr2TextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.addr2TextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		ourViewPanel.cityTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.cityTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		ourViewPanel.stateTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.stateTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
	
		
		ourViewPanel.zipTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.zipTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		ourViewPanel.phoneTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.phoneTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		
		ourViewPanel.faxTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.faxTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		
		ourViewPanel.emailTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.emailTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
	
		
		ourViewPanel.websiteTextField.addFocusListener(
				new FocusListener() {
					
					@Override
					public void focusGained(FocusEvent e) {
						ourViewPanel.websiteTextField.selectAll();
						
					}
					
					@Override
					public void focusLost(FocusEvent e) {
					}
				});
		
		
		
	}

	/**
	 * Gets providers from the database, and then re/draws the selector and our
	 * panel.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	private void updateOurViewPanel() throws ApplicationException, OrmException {
		// Lets the controller methods call this safely after justHidden has cleared the panel.
		if (ourViewPanel == null) {
			return;
		}
		// put our provider list into the provider selector:
		ProviderListDTO dto = null;
		// The list fetched with true fills the selector; the active-provider count further down
		// uses the list fetched with false.
		List<ProviderListDTO> manProviders = facilityDAO.retrieveAllProviders(true);

		
		// While we refresh the combo selector contents, the contents are briefly
		// empty-looking, and that's a problem for our event listener, because it
		// detects that as a user choice, which means it tries to show the
		// details of the "nonexistent" provider. We have to remove the listener
		// to avoid this. Because this listener is subscribed by our
		// generateOurViewPanel() method, we know there is at least one listener
		// listening, so we use that knowledge to grab and later restore this
		// specific listener reference.
		ActionListener[] listener = ourViewPanel.selectorComboBox
				.getActionListeners();
		ourViewPanel.selectorComboBox.removeActionListener(listener[0]);
		ourViewPanel.selectorComboBox.removeAllItems();
		
		// Items are added with the listener off. The matching entry is selected only when
		// currentEntity is set, so after an update or delete, which clear currentEntity first, the
		// saved provider is not selected again on purpose. The combo keeps whatever selection its
		// model makes while refilling.
		for (ProviderListDTO thisDTO : manProviders) {
			ourViewPanel.selectorComboBox.addItem(thisDTO);
			if (currentEntity != null) {
				if (thisDTO.getId().equals(currentEntity)) {
					ourViewPanel.selectorComboBox.setSelectedItem(thisDTO);
				}
			}
		}
		ourViewPanel.selectorComboBox.addActionListener(listener[0]);
		// A selected entry with id 0 stands for no provider and becomes a null currentEntity,
		// which leads to the cleared, disabled panel below.
		dto = (ProviderListDTO)ourViewPanel.selectorComboBox.getSelectedItem();
		
		
		// controller often sets this null while using the window, so try to set it
		// now:
		if (dto.getId() == 0)
			currentEntity = null;
		else
			currentEntity = dto.getId();
		
		// Now that the panel is ready, draw the contents. If no provider is
		// displayed, wipe the panel clean to avoid showing the last one:
		if (currentEntity != null) {
			// The id comes from the list just loaded, so a null result means the provider went
			// away between the two queries.
			ProviderEntity provs = facilityDAO.retrieveProvider(currentEntity);
			
			if (provs == null) {
				if (formatService.isVetFormat())
					throw new ApplicationException(myBundle.getString("Provider.not.found") + currentEntity);
				if (formatService.isDentalFormat())
					throw new ApplicationException(myBundle.getString("Dental.not.found") + currentEntity);
			}
			
			// re-enable the panel in case a new provider is displayed
			ourViewPanel.idTextField.setEnabled(true);
			// Fields the else branch below disabled for an empty selection are switched back on
			// before new values are shown.
			ourViewPanel.firstNameTextField.setEnabled(true);
			ourViewPanel.middleNameTextField.setEditable(true);
			ourViewPanel.lastNameTextField.setEnabled(true);
			ourViewPanel.addr1TextField.setEnabled(true);
			ourViewPanel.addr2TextField.setEnabled(true);
			ourViewPanel.cityTextField.setEnabled(true);
			ourViewPanel.stateTextField.setEnabled(true);
			ourViewPanel.zipTextField.setEnabled(true);
			ourViewPanel.phoneTextField.setEnabled(true);
			ourViewPanel.emailTextField.setEnabled(true);
			ourViewPanel.titleTextField.setEnabled(true);

			// populate information:
			ourViewPanel.idTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderId()));
			// Null columns are shown as empty strings. When saved later, those fields come back as
			// empty strings rather than null.
			ourViewPanel.firstNameTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderFirstName()));
			ourViewPanel.middleNameTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderMiddleName()));
			ourViewPanel.lastNameTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderLastName()));
			ourViewPanel.addr1TextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderAddress1()));
			ourViewPanel.addr2TextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderAddress2()));
			ourViewPanel.cityTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderCity()));
			ourViewPanel.stateTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderStateProvince()));
			ourViewPanel.zipTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderZipPostalCode()));
			ourViewPanel.phoneTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderPhone()));
			ourViewPanel.emailTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderEmail()));
			ourViewPanel.titleTextField.setText(TextUtilities.convertNullToEmptyString(provs.getProviderTitle()));
		

			// A deleted provider offers undelete and an active one offers delete, matching
			// commandDeleteButton, which flips the flag.
			if (provs.isDeleted()) {
				ourViewPanel.deleteButton.setText(myBundle.getString("undelete.button"));
			} else {
				ourViewPanel.deleteButton.setText(myBundle.getString("Delete.button"));
			}
			ourViewPanel.updateButton.setEnabled(true);
			ourViewPanel.deleteButton.setEnabled(true);

			// the last remaining active provider may not be deleted, so disable
			// the delete button for it:
			if (!provs.isDeleted()) {
				// Counts active providers only. With two active providers the button stays on;
				// with one it goes off, so the last active provider cannot be marked deleted. A
				// deleted provider can always be restored.
				if (facilityDAO.retrieveAllProviders(false).size() <= 1) {
					ourViewPanel.deleteButton.setEnabled(false);
				}
			}
			
		} else {
			// With no provider selected, every field is blanked and locked, update and delete are
			// disabled, and the delete button goes back to its plain label.
			ourViewPanel.idTextField.setText("");
			ourViewPanel.firstNameTextField.setText("");
			ourViewPanel.middleNameTextField.setText("");
			ourViewPanel.lastNameTextField.setText("");
			ourViewPanel.addr1TextField.setText("");
			ourViewPanel.addr2TextField.setText("");
			ourViewPanel.cityTextField.setText("");
			ourViewPanel.stateTextField.setText("");
			ourViewPanel.zipTextField.setText("");
			ourViewPanel.phoneTextField.setText("");
			ourViewPanel.emailTextField.setText("");
			ourViewPanel.titleTextField.setText("");
			ourViewPanel.updateButton.setEnabled(false);
			ourViewPanel.deleteButton.setEnabled(false);
			ourViewPanel.deleteButton.setText(myBundle.getString("Delete.button"));

			ourViewPanel.idTextField.setEnabled(false);
			ourViewPanel.firstNameTextField.setEnabled(false);
			ourViewPanel.middleNameTextField.setEditable(false);
			ourViewPanel.lastNameTextField.setEnabled(false);
			ourViewPanel.addr1TextField.setEnabled(false);
			ourViewPanel.addr2TextField.setEnabled(false);
			ourViewPanel.cityTextField.setEnabled(false);
			ourViewPanel.stateTextField.setEnabled(false);
			ourViewPanel.zipTextField.setEnabled(false);
			ourViewPanel.phoneTextField.setEnabled(false);
			ourViewPanel.emailTextField.setEnabled(false);
			ourViewPanel.titleTextField.setEnabled(false);


		}
	}

	/**
	 * Save the value of any visible selections to the provider entity.
	 * 
	 * @param provs
	 */
	private void updateEntityUsingDialog(ProviderEntity provs) {
		// Copies the raw, untrimmed text of all twelve text fields into the entity without
		// checking any of it, so callers run validateProviderField first. The caller must save the
		// entity for the changes to persist.
		provs.setProviderId(ourViewPanel.idTextField.getText());
		provs.setProviderFirstName(ourViewPanel.firstNameTextField.getText());
		provs.setProviderMiddleName(ourViewPanel.middleNameTextField.getText());
		provs.setProviderLastName(ourViewPanel.lastNameTextField.getText());
		provs.setProviderAddress1(ourViewPanel.addr1TextField.getText());
		provs.setProviderAddress2(ourViewPanel.addr2TextField.getText());
		provs.setProviderCity(ourViewPanel.cityTextField.getText());
		provs.setProviderStateProvince(ourViewPanel.stateTextField.getText());
		provs.setProviderZipPostalCode(ourViewPanel.zipTextField.getText());
		provs.setProviderPhone(ourViewPanel.phoneTextField.getText());
		provs.setProviderEmail(ourViewPanel.emailTextField.getText());
		provs.setProviderTitle(ourViewPanel.titleTextField.getText());
	}

	// CONTROLLER METHODS

	/**
	 * Creates a new provider entity with a default last name, saves it and
	 * shows it for editing. Nothing is saved if the last name field already
	 * holds a default name.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	private void commandNewButton() throws ApplicationException, OrmException {

		// Marks that a new provider is being edited, which turns on the duplicate-name check in
		// validateProviderField until the user picks another entry in the selector.
		newButtonClick = true;
		
		// If the last name box already holds either placeholder name, ignoring case, a placeholder
		// provider is already on screen and nothing is created. Repeated clicks therefore do not
		// pile up blank providers.
		String lastName = ourViewPanel.lastNameTextField.getText();
		
		//Must check last name has this new name or not
		//if not, set temporarily to save the Provider
		if (!lastName.equalsIgnoreCase(myBundle.getString("Default.Provider.name")) && !lastName.equalsIgnoreCase(myBundle.getString("Default.Dental.name"))) {
			
			// The placeholder last name is saved at once, so the new record shows in the selector.
			// It must be replaced before commandUpdateButton will save, because validation rejects
			// either placeholder.
			ProviderEntity provs = facilityDAO.createProvider();
			if (formatService.isVetFormat())
				provs.setProviderLastName(myBundle.getString("Default.Provider.name"));
			if (formatService.isDentalFormat())
				provs.setProviderLastName(myBundle.getString("Default.Dental.name"));
			
			
			facilityDAO.updateProvider(provs);
			// Making the new id current lets the refresh select it in the rebuilt selector. The
			// refresh runs with the selector listener off, so newButtonClick stays true.
			currentEntity = provs.getId();
			initializeProviderField();
			updateOurViewPanel();
		}
	}

	// Phone Number Check
	private String phoneNumberCheck(String Phone, Boolean checkExtension) {
		// Returns null for an acceptable number or an error text for a bad one; callers only test
		// for null. With checkExtension true: "555.123.4567" strips to "5551234567" (10
		// characters) and passes, and "555-123-4567x89" keeps extCheck true, strips to
		// "555123456789" and passes the digit scan.
		int i = 0;
		int j = 0;
		Boolean extCheck = true;

		int PhoneLen = Phone.length();

		// extCheck stays true only when the original text holds an "x", "X" or "extn" marker.
		// Without one it becomes false, and the stripped length must then fall in the 10 to 13
		// range.
		if (checkExtension) {
			if (Phone.indexOf("x") == -1 && Phone.indexOf("X") == -1 && Phone.indexOf("extn") == -1){
				extCheck = false;
			}
		}

		// An empty string counts as valid. Fewer than 10 characters before stripping returns a
		// fixed English text instead of the bundle message, which the caller still treats as
		// invalid.
		if (PhoneLen==0)
			return null;
		else if (PhoneLen<10)
			return "Invalid Phone Number";

		try {
			// Removes separators and extension markers before the length and digit checks. Spaces
			// and other characters are left in place for the scan below.
			Phone = Phone.replaceAll("/", ""); 
			Phone = Phone.replaceAll("-", ""); 
			Phone = Phone.replaceAll("\\.", ""); 
			Phone = Phone.replaceAll("\\(", ""); 
			Phone = Phone.replaceAll("\\)", ""); 
			Phone = Phone.replaceAll("extn", ""); 
			Phone = Phone.replaceAll("x", ""); 
			Phone = Phone.replaceAll("X", ""); 
		
		} catch (PatternSyntaxException ex) {
			// Syntax error in the regular expression
		}
		// The length is measured again after stripping, because the range checks that follow apply
		// to the stripped string.
		PhoneLen = Phone.length();

		// Without the extension check, exactly 10 characters must remain after stripping. With it,
		// and extCheck false, 10 to 13 are allowed. A number with an extension marker keeps
		// extCheck true and skips that range.
		if (checkExtension) {
			if (extCheck == false) {
				if (PhoneLen >= 14 || PhoneLen < 10) {
					return myBundle.getString("Invalid.Phone.Number.error.message");
				}
			}
		} else {
			if (PhoneLen > 10 || PhoneLen < 10) {
				return myBundle.getString("Invalid.Phone.Number.error.message");
			}
		}

		// The scan starts at index 0, so every remaining character is tested; only a leading "+"
		// may stand before the digits. Spaces are not stripped above, so a space here yields the
		// error text.
		while (j < PhoneLen) {
			try {
				if (Character.isDigit(Phone.charAt(j)) == true || (j == 0 && Phone.charAt(j) == '+'))
					;
				else
					return myBundle.getString("Invalid.Phone.Number.error.message");
			} catch (StringIndexOutOfBoundsException ex) {
			}
			j++;
		}
		return null;
	}

	/**
	 * Puts the name, phone and email labels back to black text without a trailing " *" marker.
	 * This undoes what validateProviderField marks, so that each check starts from plain labels.
	 */
	private void initializeProviderField() {

		Color textColor = new Color(0, 0, 0);
		
		
		//Initialize setting for last name field
		ourViewPanel.lastNameLabel.setForeground(textColor);
		int pos = ourViewPanel.lastNameLabel.getText().indexOf("*");
		String tempStr = ourViewPanel.lastNameLabel.getText();
		
		if (pos >= 0) {
			// The cut drops the star and the character just before it, which is the space
			// validateProviderField adds. For example, "Name *" has its star at index 5, and
			// substring(0, 4) gives back "Name".
			tempStr = tempStr.substring(0, pos - 1);
			ourViewPanel.lastNameLabel.setText(tempStr);
		}
		
		//Initialize setting for middle name field
		ourViewPanel.middleNameLabel.setForeground(textColor);
		pos = ourViewPanel.middleNameLabel.getText().indexOf("*");
		tempStr = ourViewPanel.middleNameLabel.getText();
		
		if(pos >= 0) {
			tempStr = tempStr.substring(0, pos-1);
			ourViewPanel.middleNameLabel.setText(tempStr);
		}
		
		//Initialize setting for first name field
		ourViewPanel.firstNameLabel.setForeground(textColor);
		pos = ourViewPanel.firstNameLabel.getText().indexOf("*");
		tempStr = ourViewPanel.firstNameLabel.getText();
		
		if (pos >= 0) {
			tempStr = tempStr.substring(0, pos - 1);
			ourViewPanel.firstNameLabel.setText(tempStr);
		}

		//Initialize setting for phone field
		ourViewPanel.phoneLabel.setForeground(textColor);
		pos = ourViewPanel.phoneLabel.getText().indexOf("*");
		tempStr = ourViewPanel.phoneLabel.getText();
		
		if (pos >= 0) {
			tempStr = tempStr.substring(0, pos - 1);
			ourViewPanel.phoneLabel.setText(tempStr);
		}
	

		// Initialize setting for email field
		ourViewPanel.emailLabel.setForeground(textColor);
		pos = ourViewPanel.emailLabel.getText().indexOf("*");
		tempStr = ourViewPanel.emailLabel.getText();
		
		if (pos >= 0) {
			tempStr = tempStr.substring(0, pos - 1);
			ourViewPanel.emailLabel.setText(tempStr);
		}


	}
	
	/**
	 * Check all mandatory fields are filled in
	 * Also check for provider name 
	 * 
	 * @return message asking to complete the marked fields, or null
	 * @throws OrmException
	 */
	private String validateProviderField() throws ApplicationException, OrmException {

		// Marks each failing field by turning its label red and adding " *" to it. Returns one
		// shared message if any field failed. Fields are checked for a duplicate full name, a last
		// name that is missing or a placeholder, a bad phone number and an email without "@".
		String errorMessage = null;
		Color textColor = new Color(255, 0, 0);
		int pos = -1;
		String tempStr = "";
		Boolean anyFieldInvalid = false;
		String tempFirstName= "";
		String tempMiddleName = "";
		String tempLastName = "";

		// Input names are lowercased and trimmed; the stored names below are lowercased but not
		// trimmed. So stored "Ann", "", "Lee" matches the input " ann ", "", "LEE".
		String inputFirstName = ourViewPanel.firstNameTextField.getText().toLowerCase().trim();
		String inputMiddleName = ourViewPanel.middleNameTextField.getText().toLowerCase().trim();
		String inputLastName = ourViewPanel.lastNameTextField.getText().toLowerCase().trim();
		Long tempEntityId = null;
		
		// Loads every listed provider in full, one DAO lookup per entry, to compare names.
		List<ProviderListDTO> manProviders = facilityDAO.retrieveAllProviders(true);
		
		for (ProviderListDTO thisDTO : manProviders) {

			ProviderEntity tempEntity = facilityDAO.retrieveProvider(thisDTO.getId());
			tempEntityId = tempEntity.getId();
			tempFirstName = tempEntity.getProviderFirstName();
			tempMiddleName = tempEntity.getProviderMiddleName();
			tempLastName = tempEntity.getProviderLastName();
				
			// Null stored names become empty so that they can match empty input.
			if (tempFirstName == null)
				tempFirstName = "";
			if (tempMiddleName == null)
				tempMiddleName = "";
			if (tempLastName == null)
				tempLastName = "";
				
			// Debug trace for each compared provider and for the current id.
			bug.logMessage(this, "Retrieve First name:" + tempFirstName);
			bug.logMessage(this, "Retrieve Middle name:" + tempMiddleName);
			bug.logMessage(this, "Retrieve Last name:" + tempLastName);
			bug.logMessage(this, "Temp Entity Id: "+ tempEntityId);
			bug.logMessage(this, "Current Id: "+ currentEntity);
			
			// if the input name is already in the database
			// There is duplicated name in the database
			// Show message to user
			// Dont update the database
			if ((tempFirstName.toLowerCase().equals(inputFirstName) && (tempMiddleName.toLowerCase().equals(inputMiddleName))) && tempLastName.toLowerCase().equals(inputLastName)) {

				// A match only counts while a new provider is being edited and the match is some
				// other record. Editing an existing provider's other fields never flags its own
				// unchanged name.
				if (newButtonClick && !tempEntityId.equals(currentEntity)) {
						ourViewPanel.lastNameLabel.setForeground(textColor);
						ourViewPanel.firstNameLabel.setForeground(textColor);
						ourViewPanel.middleNameLabel.setForeground(textColor);
						String lastNameText = ourViewPanel.lastNameLabel.getText();
						String firstNameText = ourViewPanel.firstNameLabel.getText();
						tempStr = ourViewPanel.middleNameLabel.getText();
						pos = tempStr.indexOf("*");
						anyFieldInvalid = true;
						
						// initializeProviderField runs before this method, so the labels normally
						// carry no star and the marker is appended.
						if (pos == -1) {
							ourViewPanel.lastNameLabel.setText(lastNameText + " *");
							ourViewPanel.firstNameLabel.setText(firstNameText + " *");
							ourViewPanel.middleNameLabel.setText(tempStr + " *");
						} else {
							ourViewPanel.lastNameLabel.setText(lastNameText.substring(0, pos - 1));
							ourViewPanel.firstNameLabel.setText(firstNameText.substring(0, pos - 1));
							tempStr = tempStr.substring(0, pos - 1);
							ourViewPanel.middleNameLabel.setText(tempStr);
						}
					// Shows its own duplicate-name dialog and stops at the first match. Because
					// anyFieldInvalid is set, the caller then shows the general "complete marked
					// fields" dialog too.
					if(formatService.isVetFormat())
						JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("Provider.name.already.exists"), myBundle.getString("Provider.error.message.title"), JOptionPane.ERROR_MESSAGE);
					if(formatService.isDentalFormat())
						JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("Dental.name.already.exists"), myBundle.getString("Dental.error.message.title"), JOptionPane.ERROR_MESSAGE);
					break;
	
				}
			}
		}

		// check last name field
		if (ourViewPanel.lastNameTextField.getText().trim().length() == 0
				|| ourViewPanel.lastNameTextField.getText().equalsIgnoreCase(myBundle.getString("Default.Provider.name")) 
				|| ourViewPanel.lastNameTextField.getText().equalsIgnoreCase(myBundle.getString("Default.Dental.name"))) {
			// Rejects a last name that is blank after trimming or that equals either placeholder
			// name, ignoring case.
			ourViewPanel.lastNameLabel.setForeground(textColor);
			tempStr = ourViewPanel.lastNameLabel.getText();
			pos = tempStr.indexOf("*");
			anyFieldInvalid = true;
			if (pos == -1) {
				ourViewPanel.lastNameLabel.setText(tempStr + " *");
			} else {
				tempStr = tempStr.substring(0, pos - 1);
				ourViewPanel.lastNameLabel.setText(tempStr);
			}
		}


		// check phone field
		if (ourViewPanel.phoneTextField.getText().trim().length() != 0) {
			// Only a non-blank phone is checked; the trimmed text goes to phoneNumberCheck with
			// extensions allowed.
			errorMessage = phoneNumberCheck(ourViewPanel.phoneTextField.getText().trim(),true);
			if (errorMessage != null) {
				ourViewPanel.phoneLabel.setForeground(textColor);
				anyFieldInvalid = true;
				tempStr = ourViewPanel.phoneLabel.getText();
				pos = tempStr.indexOf("*");
				if (pos == -1) {
					ourViewPanel.phoneLabel.setText(tempStr + " *");
				} else {
					tempStr = tempStr.substring(0, pos - 1);
					ourViewPanel.phoneLabel.setText(tempStr);
				}
			}
		}

		// check email field
		if (ourViewPanel.emailTextField.getText().trim().length() != 0) {
			// The only email rule is that the text contains "@"; an empty field is accepted.
			if (ourViewPanel.emailTextField.getText().indexOf("@") == -1) {
				ourViewPanel.emailLabel.setForeground(textColor);
				tempStr = ourViewPanel.emailLabel.getText();
				pos = tempStr.indexOf("*");
				anyFieldInvalid = true;
				if (pos == -1) {
					ourViewPanel.emailLabel.setText(tempStr + " *");
				} else {
					tempStr = tempStr.substring(0, pos - 1);
					ourViewPanel.emailLabel.setText(tempStr);
				}
			}
		}
		
		
		
		// confirm every required fields are filled in
		if (anyFieldInvalid) {
			// A single message covers every failed field; the red, starred labels show which ones
			// failed.
			return (myBundle.getString("complete.marked.fields"));
		}
		return null;
	}

	/**
	 * Main action: update a provider on the database.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	private void commandUpdateButton() throws ApplicationException, OrmException {

		facilityDAO.retrieveAllProviders(true);
		// currentEntity is non-null here, because the update button is disabled whenever no
		// provider is shown.
		ProviderEntity entity = facilityDAO.retrieveProvider(currentEntity);

		if (entity == null) {
			if (formatService.isVetFormat())
				throw new ApplicationException(myBundle.getString("Provider.not.found") + currentEntity);
			if (formatService.isDentalFormat())
				throw new ApplicationException(myBundle.getString("Dental.not.found") + currentEntity);
		}

		// Labels are reset first so that only fields failing this run end up marked, and so that
		// validation finds no leftover stars.
		initializeProviderField();
		String errorMessage = validateProviderField();
		if (errorMessage != null) {
			
			if(formatService.isVetFormat())
				JOptionPane.showMessageDialog(ourViewPanel, errorMessage, myBundle.getString("Provider.error.message.title"), JOptionPane.ERROR_MESSAGE);
			if(formatService.isDentalFormat())
				JOptionPane.showMessageDialog(ourViewPanel, errorMessage, myBundle.getString("Dental.error.message.title"), JOptionPane.ERROR_MESSAGE);
		} else {
			// Nothing is saved unless every check passes; on failure the user's edits stay in the
			// fields for correction.
			updateEntityUsingDialog(entity);
			facilityDAO.updateProvider(entity);
			// Clearing the id before the refresh means the saved provider is not reselected.
			// Listeners are notified only after the panel shows the saved data.
			currentEntity = null;
			updateOurViewPanel();
			fireProviderChangeListenerProviderDataChanged();
		}
	}

	/**
	 * Flip the deleted flag on the database.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 */

	private void commandDeleteButton() throws ApplicationException, OrmException {

		// Runs only with a provider shown, since the delete button is disabled otherwise.
		ProviderEntity entity = facilityDAO.retrieveProvider(currentEntity);
		if (entity == null) {
			if(formatService.isVetFormat())
				throw new ApplicationException(myBundle.getString("Provider.not.found") + currentEntity);
			if(formatService.isDentalFormat())
				throw new ApplicationException(myBundle.getString("Dental.not.found") + currentEntity);
		}
		
		// Flips the flag, so the same button both deletes and restores, as its label says.
		// initializeProviderField clears any validation marks left from an earlier update attempt.
		entity.setDeleted(!entity.isDeleted());
		facilityDAO.updateProvider(entity);
		initializeProviderField();	
		// As in commandUpdateButton, the id is cleared before the refresh and listeners hear of
		// the change last.
		currentEntity = null;
		updateOurViewPanel();
		fireProviderChangeListenerProviderDataChanged();
	}

	private void commandCloseButton() throws ApplicationException, OrmException {
		// Closes the window this module opened, using the view manager saved by the menu action.
		windowViewService.closeWindow(vm);

	}

	/**
	 * Change the provider choice via the selection list. IMPORTANT: this is also
	 * triggered by a "programmatically-triggered" selection change.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	private void commandSelectionList() throws ApplicationException,
			OrmException {

		// Called when the user picks an entry. updateOurViewPanel takes this listener off while it
		// refills the list, so its own refill, which this method triggers, does not call back in
		// here.
		ProviderListDTO dto = (ProviderListDTO)ourViewPanel.selectorComboBox.getSelectedItem();
		
		// Any selector choice ends new-provider mode, so the duplicate-name check no longer
		// applies.
		newButtonClick = false;
		
		
		// Id 0 is the no-provider entry and maps to null, as in updateOurViewPanel.
		if (dto.getId().longValue() == 0) {
			currentEntity = null;
		} else {
			currentEntity = dto.getId();
		}
		
		// Red, starred labels from the last provider are cleared before the next one is drawn.
		initializeProviderField();
		updateOurViewPanel();

	}

}
