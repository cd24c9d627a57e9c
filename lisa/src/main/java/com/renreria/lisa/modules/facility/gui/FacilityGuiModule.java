package com.renreria.lisa.modules.facility.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.FacilityListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuSeparatorWrapper;
import com.renreria.lisa.modules.gui.windowview.WindowViewService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.utils.JTextFieldLimit;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A module to provide management of facility records.  Supports
 * creating new facility records, deleting them, and updating
 * them.
 *
 * <p>The module uses a menu item to display a windowed Gui panel.  
 * This Module provides logic to connect the panel's controls
 * together to accomplish the dialog.
 *
 * @see "guiText.properties"
 * @see "ProviderFacilityGuiPanel.java"
 */
public class FacilityGuiModule extends Module implements View {

    /** View name */
	private static final String VIEW_NAME = "facilityEditView";

    /** Debugger service used for logging */
	private DebuggerService bug;
	
	/** field for our gui service */
	private GuiService guiService;
	
	/** Field to hold window view service used to do the displaying */
	private WindowViewService windowViewService;
	
	/** Field for ormService */
	private OrmService ormService;   
        
        private FacilityDAO facilityDAO;
	
	/** Indicates when the select New button has been clicked */
	private boolean newButtonClick = false;
	
	/** Global access to bundle */
	private ResourceBundle myBundle = null;
	
	/** Field to hold our view manage so we can talk to the correct window */
	private ViewManager vm;
	
	/** Field is our main GUI */
	ProviderFacilityGuiPanel ourViewPanel = null;

        /** entity being worked on */
     	private Long currentEntity = null;
	
	/* -------------------------------------------------------------------- */
	/* Module Levels Methods Bracket Here                                   */
	/* -------------------------------------------------------------------- */

    /**
     * @{inheritDoc}
     */
	public List<String> moduleDependencies() {
		// Each name here, except i18n, is looked up by the same name in initialize.
		return Arrays.asList(new String[]{
                "debugger",
                "gui", "guiconfig",
                "windowview",
                "orm",
		"facilitydao", "i18n"});	
	}

    /**
     * @{inheritDoc}
     */
	public void initialize(Properties props) throws ApplicationException {
		
		ModuleManager lms = Application.getUtilities().getModuleManager();
			
		// Services resolution
        this.bug = (DebuggerService) lms.getModule("debugger");
		this.guiService = (GuiService) lms.getModule("gui");
		this.windowViewService = (WindowViewService) lms.getModule("windowview");
		this.ormService = (OrmService) lms.getModule("orm");
                this.facilityDAO = (FacilityDAO) lms.getModule("facilitydao");
		
		// Register our default resource bundle
		I18NService i18n = (I18NService) lms.getModule("i18n");
		// Every getString key used by this module comes from this bundle. ResourceBundle throws
		// MissingResourceException for an absent key.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.facility.gui.guiText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.facility.gui.guiText");
		
		// Build our window dressing
		MenuItemWrapper mm = new MenuItemWrapper();
		mm.setMenuPath("edit");
        mm.setText(myBundle.getString("Edit.Facility.List.Menu.Label"));
        mm.setName("editfacility");
        mm.setWeight(3);
		
		ActionListener editActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                try {
                    // A non-null panel means the window is open. justHidden clears it, so the next
                    // menu click builds a new window instead of raising a stale one.
                    if (FacilityGuiModule.this.ourViewPanel != null) {
                    	// already open - just bring it to the front
                        FacilityGuiModule.this.guiService.getWindowViewManager()
                        .getWindowedViewJFrame(FacilityGuiModule.this.vm).toFront();
                    	return;
                    }
                    // Not open yet - make a new instance
                    FacilityGuiModule.this.vm = FacilityGuiModule.this.guiService.getWindowViewManager()
                    	.getWindowedView(FacilityGuiModule.this);
                    // Opens at 200,200 with a size of 600 by 480 pixels.
                    FacilityGuiModule.this.guiService.getWindowViewManager()
                    	.getWindowedViewJFrame(FacilityGuiModule.this.vm).setBounds(200, 200, 600, 480);
                    // very specific viewname to use
                    FacilityGuiModule.this.vm.showView(FacilityGuiModule.VIEW_NAME);
                } catch (ApplicationException ae) {
                    // Trick - try to shutdown from here
                    Application.getInstance().requestApplicationShutdown(ae);
                }
			}
		};
		mm.addActionListener(editActionListener);
		
		guiService.getMenuManager().registerMenuHelper(mm);
		
		// Separator after end of list to keep from having to code the others
		MenuSeparatorWrapper mmsw = new MenuSeparatorWrapper();
		mmsw.setMenuPath("edit");
		// Weight 4 is one more than the facility menu item's weight of 3.
		mmsw.setWeight(4);
		guiService.getMenuManager().registerMenuHelper(mmsw);	
	}

    /**
     * @{inheritDoc}
     */
	public void destroy() throws ApplicationException {	
	}
	
	/* -------------------------------------------------------------------- */
	/* View Maintenance Methods Bracket Here                                */
	/* -------------------------------------------------------------------- */
	
	/**
	 * @{inheritDoc}
	 */
    public void aboutToShow() throws ApplicationException {
    }

    /**
     * @{inheritDoc}
     */
    public JPanel getJPanel() throws ApplicationException {
        
        // A new panel is built on every call. If loading fails with an OrmException, the error
        // goes to ormService and the panel is still returned, with whatever data was set before
        // the failure.
        generateOurViewPanel();
        
        try {
        	updateOurViewPanel();
        } catch (OrmException oe) {
            ormService.handleOrmException(oe);
        }   
        
        return ourViewPanel;
    }
    

    /**
     * @{inheritDoc}
     */
    public void requestUpdate() throws ApplicationException {
    }

    /**
     * @{inheritDoc}
     */
    public boolean okayToHide() throws ApplicationException {
        // Hiding is never refused, so unsaved edits in the fields are dropped on close.
        return true;
    }

    /**
     * @{inheritDoc}
     */
    public void justHidden() throws ApplicationException {
    	// These three fields are reset together. The menu listener tests ourViewPanel for null to
    	// decide whether to reuse the window.
    	currentEntity = null;
    	ourViewPanel = null;
        vm = null;
    }

    /**
     * @{inheritDoc}
     */
    public String getViewName() throws ApplicationException {
        return VIEW_NAME;
    }

    /**
     * @{inheritDoc}
     */
    public String getViewLabel() throws ApplicationException {
        // Use our resource bundle
        return myBundle.getString("Edit.Facilities.label");
    }

    /**
     * @{inheritDoc}
     */
    public Icon getViewIcon() throws ApplicationException {
        // TODO This code need to specify an icon for display.
        return null;
    }

    /**
     * @{inheritDoc}
     */
    public int getViewWeight() {
        return 0;
    }	

    /* -------------------------------------------------------------------- */
    /* GUI Methods Bracket Here                                             */
    /* -------------------------------------------------------------------- */
	
    /**
     * Method builds the main GUI panel, sets its labels, field limits
     * and button texts, and wires up its listeners.
     */
    private void generateOurViewPanel() throws ApplicationException {    	
    	// Start with the skeleton Gui
    	ourViewPanel = new ProviderFacilityGuiPanel();
    	
    	// Dialog-dependent fields that we want to hide: labels and fields
        ourViewPanel.middleNameLabel.setVisible(false);
        ourViewPanel.middleNameTextField.setVisible(false);
        ourViewPanel.lastNameLabel.setVisible(false);
        ourViewPanel.lastNameTextField.setVisible(false);
        ourViewPanel.titleLabel.setVisible(false);
        ourViewPanel.titleTextField.setVisible(false);
        ourViewPanel.emailLabel.setVisible(false);
        ourViewPanel.emailTextField.setVisible(false);
        ourViewPanel.idLabel.setVisible(false);
        ourViewPanel.idTextField.setVisible(false);
        
        // load in the text for top selector
        ourViewPanel.selectorLabel.setText(myBundle.getString("Facility.selector.label"));
        ourViewPanel.addr1Label.setText(myBundle.getString("addr1.label"));
        ourViewPanel.addr2Label.setText(myBundle.getString("addr2.label"));
        ourViewPanel.cityLabel.setText(myBundle.getString("city.label"));
        ourViewPanel.stateLabel.setText(myBundle.getString("state.label"));
        ourViewPanel.zipLabel.setText(myBundle.getString("zip.label"));
        // The shared panel's first-name field holds the facility name. The person-only fields are
        // hidden above.
        ourViewPanel.firstNameLabel.setText(myBundle.getString("facility.name.label"));
        ourViewPanel.phoneLabel.setText(myBundle.getString("phone.label"));
        ourViewPanel.faxLabel.setText(myBundle.getString("facility.fax.label"));
        ourViewPanel.websiteLabel.setText(myBundle.getString("facility.Website.label"));
    
        // Set up internal fields to allow only certain length entries
        ourViewPanel.firstNameTextField.setDocument(new JTextFieldLimit(64));
        ourViewPanel.addr1TextField.setDocument(new JTextFieldLimit(1024));
        ourViewPanel.addr2TextField.setDocument(new JTextFieldLimit(1024));
        ourViewPanel.cityTextField.setDocument(new JTextFieldLimit(1024));
        ourViewPanel.stateTextField.setDocument(new JTextFieldLimit(1024));
        ourViewPanel.zipTextField.setDocument(new JTextFieldLimit(1024));
        ourViewPanel.phoneTextField.setDocument(new JTextFieldLimit(255));
        ourViewPanel.faxTextField.setDocument(new JTextFieldLimit(64));
        ourViewPanel.websiteTextField.setDocument(new JTextFieldLimit(1024));

         // Set button texts
        ourViewPanel.newButton.setText(myBundle.getString("facility.new.button"));
        ourViewPanel.updateButton.setText(myBundle.getString("update.button"));
        ourViewPanel.closeButton.setText(myBundle.getString("close.button"));
        
    	// Adds action listeners to the Gui panel
        ActionListener commandListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    try {
                    	commandNewButton();
                    } catch (OrmException oe) {
                        ormService.handleOrmException(oe);
                    }
                } catch (ApplicationException ae) {
                    // Trick - try to shutdown from here
                    Application.getInstance().requestApplicationShutdown(ae);
                }
            }
        };
        ourViewPanel.newButton.addActionListener(commandListener);
        
        ActionListener updateListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    try {
                    	commandUpdateButton();
                    } catch (OrmException oe) {
                        ormService.handleOrmException(oe);
                    }
                } catch (ApplicationException ae) {
                    // Trick - try to shutdown from here
                    Application.getInstance().requestApplicationShutdown(ae);
                }
            }
        };
        ourViewPanel.updateButton.addActionListener(updateListener);
        
        ActionListener deleteListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    try {
                    	commandDeleteButton();
                    } catch (OrmException oe) {
                        ormService.handleOrmException(oe);
                    }
                } catch (ApplicationException ae) {
                    // Trick - try to shutdown from here
                    Application.getInstance().requestApplicationShutdown(ae);
                }
            }
        };
        ourViewPanel.deleteButton.addActionListener(deleteListener);

        ActionListener closeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    try {
                    	commandCloseButton();
                    } catch (OrmException oe) {
                        ormService.handleOrmException(oe);
                    }
                } catch (ApplicationException ae) {
                    // Trick - try to shutdown from here
                    Application.getInstance().requestApplicationShutdown(ae);
                }
            }
        };
        ourViewPanel.closeButton.addActionListener(closeListener);

        ActionListener selectListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    try {
                    	commandSelectionList();
                    } catch (OrmException oe) {
                        ormService.handleOrmException(oe);
                    }
                } catch (ApplicationException ae) {
                    // Trick - try to shutdown from here
                    Application.getInstance().requestApplicationShutdown(ae);
                }
            }
        };
        ourViewPanel.selectorComboBox.addActionListener(selectListener);
        
        // Select the whole field contents when a field gains focus
        class selectTermSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.firstNameTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.firstNameTextField.addFocusListener(new selectTermSet());

        class selectAddr1Set implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.addr1TextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.addr1TextField.addFocusListener(new selectAddr1Set());
        
        class selectAddr2Set implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.addr2TextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.addr2TextField.addFocusListener(new selectAddr2Set());

        class selectCitySet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.cityTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.cityTextField.addFocusListener(new selectCitySet());

        class selectStateSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.stateTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.stateTextField.addFocusListener(new selectStateSet());

        class selectZipSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.zipTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.zipTextField.addFocusListener(new selectZipSet());

        class selectPhoneSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.phoneTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.phoneTextField.addFocusListener(new selectPhoneSet());

        class selectFaxSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.faxTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.faxTextField.addFocusListener(new selectFaxSet());

        class selectEmailSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.emailTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.emailTextField.addFocusListener(new selectEmailSet());
        
        class selectWebsiteSet implements FocusListener{
        	public void focusGained(FocusEvent fe) {
        		ourViewPanel.websiteTextField.selectAll();
        	}
        	public void focusLost(FocusEvent fe) {
        	}
        }
        ourViewPanel.websiteTextField.addFocusListener(new selectWebsiteSet());
    }
    
    /**
     * Method will load the current view up with the desired fields and 
     * values.
     *
     * @throws ApplicationException for foundation based failures
     * @throws OrmException for orm based failures.
     */
    private void updateOurViewPanel() throws ApplicationException, OrmException {
        // There is nothing to fill before generateOurViewPanel has run or after justHidden.
        if (ourViewPanel == null) return;
        
        // Set up combo box list
        List<FacilityListDTO> names = null;
        names = facilityDAO.retrieveAllFacilities(true);
        //Since action listener may trigger. Remove listener during update
		ActionListener[] al = ourViewPanel.selectorComboBox.getActionListeners();
		// Only the first registered action listener is detached and reattached. Without this,
		// removeAllItems, addItem and setSelectedItem would fire commandSelectionList, which calls
		// back into this method while the list is being rebuilt.
		ourViewPanel.selectorComboBox.removeActionListener(al[0]);
        // Initially the combo list with the fill list of entities
        ourViewPanel.selectorComboBox.removeAllItems();
        // On an empty combo box, the first item added becomes the selection. So when currentEntity
        // is null or not in the list, the first entry ends up selected and is shown below.
        for (FacilityListDTO dto : names) {
        	ourViewPanel.selectorComboBox.addItem(dto);
        	if (currentEntity != null && dto.getId().equals(currentEntity)) {
        		// this will reset the selected item so it stays in view on the list
        		ourViewPanel.selectorComboBox.setSelectedItem(dto);
        	}  
        }
         
        //Add all back to combo.
      	ourViewPanel.selectorComboBox.addActionListener(al[0]);
      	
      	// Respond to the changes in the current list
    	FacilityListDTO selectedFacility = (FacilityListDTO)ourViewPanel.selectorComboBox.getSelectedItem();
    	// An id of 0 means no facility. It leads to the cleared, disabled form instead of a
    	// lookup.
    	if (selectedFacility.getId() == 0L) {
          currentEntity = null;
      	} else {
          currentEntity = selectedFacility.getId();
      	}
        
        // Use this id to try and get next data
        if (currentEntity != null) {
        	// Not a blank request - try to retrieve 
	        FacilityEntity entity = facilityDAO.retrieveFacility(currentEntity);
	        // A listed id with no record is treated as an error, and the message ends with the id.
	        if (entity == null) {
	            throw new ApplicationException(myBundle.getString("facility.not.found.error.message") + currentEntity);
	        }
        	
	        // Display the found entity
	    	ourViewPanel.firstNameTextField.setEnabled(true);
	    	ourViewPanel.addr1TextField.setEnabled(true);
	    	ourViewPanel.addr2TextField.setEnabled(true);
	    	ourViewPanel.cityTextField.setEnabled(true);
	    	ourViewPanel.stateTextField.setEnabled(true);
	    	ourViewPanel.zipTextField.setEnabled(true);
	    	ourViewPanel.phoneTextField.setEnabled(true);
	    	ourViewPanel.faxTextField.setEnabled(true);
	    	ourViewPanel.websiteTextField.setEnabled(true);
    	
	        // Set up initial values for various fields
	    	ourViewPanel.firstNameTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityName()));
	    	ourViewPanel.addr1TextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityAddress1()));
	    	ourViewPanel.addr2TextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityAddress2()));
	    	ourViewPanel.cityTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityCity()));
	    	ourViewPanel.stateTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityStateProvince()));
	    	ourViewPanel.zipTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityZipPostalCode()));
	    	ourViewPanel.phoneTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityPhone()));
	    	ourViewPanel.faxTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityFax()));
	    	ourViewPanel.websiteTextField.setText(TextUtilities.convertNullToEmptyString(entity.getFacilityWebSite()));

	    	// delete can change dynamically
	    	if (entity.isDeleted()) {
	    		ourViewPanel.deleteButton.setText(myBundle.getString("undelete.button"));
	    	} else {
	    		ourViewPanel.deleteButton.setText(myBundle.getString("Delete.button"));
	    	}

	    	// enable the update and delete buttons when valid entity found
	    	ourViewPanel.updateButton.setEnabled(true);
	    	ourViewPanel.deleteButton.setEnabled(true);
	    	
			// do not allow the delete of all records
			if (!entity.isDeleted()) {
				List<FacilityListDTO> liveFacilities = facilityDAO.retrieveAllFacilities(false);
				if (liveFacilities.size() <= 1) {
					ourViewPanel.deleteButton.setEnabled(false);
				}
			}
    	} else {
    		// No entity selected - clear and disable the fields
    		ourViewPanel.firstNameTextField.setText("");
    		ourViewPanel.addr1TextField.setText("");
    		ourViewPanel.addr2TextField.setText("");
    		ourViewPanel.cityTextField.setText("");
    		ourViewPanel.stateTextField.setText("");
    		ourViewPanel.zipTextField.setText("");
    		ourViewPanel.phoneTextField.setText("");
    		ourViewPanel.faxTextField.setText("");
    		ourViewPanel.websiteTextField.setText("");
	    	ourViewPanel.updateButton.setEnabled(false);
	    	ourViewPanel.deleteButton.setEnabled(false);
    		ourViewPanel.deleteButton.setText(myBundle.getString("Delete.button"));
	    	ourViewPanel.firstNameTextField.setEnabled(false);
	    	ourViewPanel.addr1TextField.setEnabled(false);
	    	ourViewPanel.addr2TextField.setEnabled(false);
	    	ourViewPanel.cityTextField.setEnabled(false);
	    	ourViewPanel.stateTextField.setEnabled(false);
	    	ourViewPanel.zipTextField.setEnabled(false);
	    	ourViewPanel.phoneTextField.setEnabled(false);
	    	ourViewPanel.faxTextField.setEnabled(false);
	    	ourViewPanel.websiteTextField.setEnabled(false);
    	}
    }
        
    /**
     * Method will update the fields in an entity with the dialog version
     *
     * @param entity containing database specific data that we will
     *               update from the gui
     */
    private void updateEntityUsingDialog(FacilityEntity entity) {
        // Text is copied as-is. An empty field is stored as an empty string, not null. The display
        // reverses this with convertNullToEmptyString.
        entity.setFacilityName(ourViewPanel.firstNameTextField.getText());
        entity.setFacilityAddress1(ourViewPanel.addr1TextField.getText());
        entity.setFacilityAddress2(ourViewPanel.addr2TextField.getText());
        entity.setFacilityCity(ourViewPanel.cityTextField.getText());
        entity.setFacilityStateProvince(ourViewPanel.stateTextField.getText());
        entity.setFacilityZipPostalCode(ourViewPanel.zipTextField.getText());
        entity.setFacilityPhone(ourViewPanel.phoneTextField.getText());
        entity.setFacilityFax(ourViewPanel.faxTextField.getText());
        entity.setFacilityWebSite(ourViewPanel.websiteTextField.getText());
    }
    
    /*
     * Method will initialize the Facility Field labels and remove any error marks. 
     */
    private void initializeFacilityField(){
    	// Clears the red error state and strips a trailing " *" marker from the label. The
    	// substring also drops the character before the '*'. For example, "Phone *" has idx 6, and
    	// substring(0, 5) gives "Phone". This matches the " *" suffix added in
    	// validateFacilityField.
    	Color cBlack = new Color(0,0,0);
    	ourViewPanel.firstNameLabel.setForeground(cBlack);
    	int idx = ourViewPanel.firstNameLabel.getText().indexOf("*");
    	String lblStr =  ourViewPanel.firstNameLabel.getText();
    	if (idx >=0){
			String newLblStr = lblStr.substring(0, idx-1);
			ourViewPanel.firstNameLabel.setText(newLblStr);
    	}
    	
    	ourViewPanel.phoneLabel.setForeground(cBlack);
    	idx = ourViewPanel.phoneLabel.getText().indexOf("*");
    	lblStr =  ourViewPanel.phoneLabel.getText();
    	if (idx >=0){
			String newLblStr = lblStr.substring(0, idx-1);
			ourViewPanel.phoneLabel.setText(newLblStr);
    	}
    }
    
    
    /**
     * Method will validate phone number.
     * @return error message if the number is invalid, otherwise null
     */
    private String phoneNumberCheck(String str, Boolean reqFlag) {
    	int c;
    	int cPos=0;
    	Boolean shortPhoneNumber = false;
    	int len = str.length();
    	if (str.indexOf("x")==-1 && str.indexOf("X")==-1 && str.indexOf("extn")==-1) {
    		shortPhoneNumber = true;
    	}
    	// An empty string is accepted. Anything shorter than 10 characters before stripping is
    	// rejected.
    	if (len == 0) return null;
    	if (len <10) return myBundle.getString("Invalid.Phone.Number.error.message");
    	// Cut out everything that's not a number
    	try {
    		// Slashes, dashes, periods, parentheses and the extension markers are removed before
    		// the length is counted. Period and parentheses are escaped because replaceAll takes a
    		// regex. Spaces are kept.
    		str = str.replaceAll("/", "");
    		str = str.replaceAll("-", "");
    		str = str.replaceAll("\\.", "");   // had to exclude period
    		str = str.replaceAll("\\(", "");
    		str = str.replaceAll("\\)", "");
    		str = str.replaceAll("extn", "");
    		str = str.replaceAll("x", "");
    		str = str.replaceAll("X", "");
    	}
    	catch (PatternSyntaxException e) {
    	}
    	
    	// The length is measured after stripping. For example, "555-123-4567" is 12 characters,
    	// becomes "5551234567", and has length 10.
    	len = str.length();
    	if (reqFlag && shortPhoneNumber) {
    		if (len >= 14 ) return myBundle.getString("Invalid.Phone.Number.error.message");
    		if (len < 10 ) return myBundle.getString("Invalid.Phone.Number.error.message");
    	} else if (!reqFlag) {
    		// Without reqFlag, exactly 10 characters must remain.
    		if (len >10 || len <10) return myBundle.getString("Invalid.Phone.Number.error.message");
    	}
    	// Every character must be a digit, except a leading "+"
    	try {
    		// "+15551234567" strips to 12 characters, and every character after the "+" is a
    		// digit.
    		while (cPos < len) {
    			c = str.charAt(cPos);
    			if (!Character.isDigit((char)c) && !(cPos == 0 && c == '+')) return myBundle.getString("Invalid.Phone.Number.error.message");
    			cPos++;
    		}
    	} catch (StringIndexOutOfBoundsException e) {
    		//do nothing so null value can be passed.
    	}
		return null;
    }
   
    /**
     * Method will validate the facility fields.
     * @return error message if validation does not pass
     * @throws ApplicationException
     * @throws OrmException
     */
    private String validateFacilityField() throws ApplicationException, OrmException {
    	
    	boolean anyFieldInvalid = false;
    	FacilityEntity tempEntity = null;
    	String result = null;
    	Color cRed = new Color(255, 0, 0);
    	Long tempid;
    	String tempFacilityName;
    	
    	
    	List<FacilityListDTO> names = null;
        names = facilityDAO.retrieveAllFacilities(true);
               
        for (FacilityListDTO dto : names) {
        	tempEntity = facilityDAO.retrieveFacility(dto.getId());
        	tempid = tempEntity.getId();
        	tempFacilityName = tempEntity.getFacilityName();
			if(tempFacilityName == null) tempFacilityName = "";
        	bug.logMessage(this,"Facility Name:"+ tempFacilityName);
        	bug.logMessage(this,"Temp Entity Id: "+ tempid);
        	bug.logMessage(this,"Current Id: "+ currentEntity);
			// The name match ignores case. It applies only right after New, while newButtonClick
			// is true. Every facility is fetched by id for this check, so each update costs one
			// retrieveFacility call per facility.
			if (tempFacilityName.toLowerCase().equalsIgnoreCase(ourViewPanel.firstNameTextField.getText()) && newButtonClick){
				// Any true value makes the method return a non-null message.
				anyFieldInvalid = true;
				ourViewPanel.firstNameLabel.setForeground(cRed);
				String lblStr =  ourViewPanel.firstNameLabel.getText();
				// When the label has no '*' yet, " *" is appended. Otherwise the marker and the
				// character before it are removed.
				int idx = ourViewPanel.firstNameLabel.getText().indexOf("*");
				if (idx == -1){
					String newStr = lblStr + " *";
					ourViewPanel.firstNameLabel.setText(newStr);
				}else{
					String newLblStr = lblStr.substring(0, idx-1);
					ourViewPanel.firstNameLabel.setText(newLblStr);
				}
				
				JOptionPane.showMessageDialog(ourViewPanel, 
						myBundle.getString("facility.name.already.exists.message"),
						myBundle.getString("facility.error.message.title"), 
						JOptionPane.ERROR_MESSAGE);
				// Only the first match is reported. commandUpdateButton then shows the general
				// message as well.
				break;
			}
        }
    	
    	// user change the default name   
    	if (ourViewPanel.firstNameTextField.getText().trim().length() == 0 ||
				ourViewPanel.firstNameTextField.getText().equalsIgnoreCase(myBundle.getString("New.Facility.default.name"))){
			// An empty or whitespace-only name fails, and so does the untouched default name,
			// ignoring case.
			anyFieldInvalid = true;
			ourViewPanel.firstNameLabel.setForeground(cRed);
			String lblStr =  ourViewPanel.firstNameLabel.getText();
			int idx = ourViewPanel.firstNameLabel.getText().indexOf("*");
			if (idx == -1){
				String newStr = lblStr + " *";
				ourViewPanel.firstNameLabel.setText(newStr);
			}else{
				String newLblStr = lblStr;
				ourViewPanel.firstNameLabel.setText(newLblStr);
			}
		}
		//phone number is optional but must be valid when entered
    	if (ourViewPanel.phoneTextField.getText().trim().length() != 0 && 
    			phoneNumberCheck(ourViewPanel.phoneTextField.getText().trim(), true) != null ) {
    		// Phone is optional, but a non-empty value is checked with reqFlag true, which allows
    		// 10 to 13 characters after stripping.
    		anyFieldInvalid = true;
    		ourViewPanel.phoneLabel.setForeground(cRed);
			String lblStr =  ourViewPanel.phoneLabel.getText();
			int idx = ourViewPanel.phoneLabel.getText().indexOf("*");
			if (idx == -1){
				String newStr = lblStr + " *";
				ourViewPanel.phoneLabel.setText(newStr);
			}else{
				String newLblStr = lblStr.substring(0, idx-1);
				ourViewPanel.phoneLabel.setText(newLblStr);
			}
    	}

		//fax number is not a required field
    	
		if (anyFieldInvalid) {
			// One general message covers all failures. The red " *" markers show which fields
			// failed.
			result = myBundle.getString("complete.marked.fields");
		}
    	
    	return result;
    }
    
    /**
     * Method will create another entity for future use.
     *
     * @throws ApplicationException for foundation based failures
     * @throws OrmException for orm based failures
     */
    private void commandNewButton() throws ApplicationException, OrmException {
        // This flag stays true until the user picks from the selector. The refresh in
        // updateOurViewPanel runs with the listener detached, so selecting the new record does not
        // clear it. While it is true, validateFacilityField also rejects a name that matches any
        // existing facility.
        newButtonClick = true;
        // If the name field already holds the default name, no record is created. This stops
        // repeated New clicks from adding one blank record each. The comparison ignores case.
        if (!ourViewPanel.firstNameTextField.getText().equalsIgnoreCase(myBundle.getString("New.Facility.default.name"))){
        	FacilityEntity e = facilityDAO.createFacility();
        	e.setFacilityName(myBundle.getString("New.Facility.default.name"));
        	facilityDAO.updateFacility(e);
        	// Setting currentEntity before the refresh makes updateOurViewPanel select and display
        	// the new record.
        	currentEntity = e.getId();
        	updateOurViewPanel();
        }
    }

    /**
     * Method will save the entity to the persistance data store.  It does
     * require user feedback.
     *
     * @throws ApplicationException for foundation based failures
     * @throws OrmException for orm based failures
     */
    private void commandUpdateButton() throws ApplicationException, OrmException {
        String result = null;
        // The record is re-read from the store. Edits in the fields are applied to it only after
        // validation passes.
        FacilityEntity entity = facilityDAO.retrieveFacility(currentEntity);
        if (entity == null) { 
            throw new ApplicationException(myBundle.getString("facility.not.found.error.message") + currentEntity);
        }
        // The labels are reset first so that validation starts from unmarked labels and appends "
        // *" to each failing one.
        initializeFacilityField();
        result = validateFacilityField();
        if (result != null){
   			JOptionPane.showMessageDialog(ourViewPanel, 
   					result,  
   					myBundle.getString("facility.error.message.title"), 
   					JOptionPane.ERROR_MESSAGE);
        } else{
    		updateEntityUsingDialog(entity);
    		facilityDAO.updateFacility(entity);
    		// Clearing currentEntity makes the refresh select the first list entry instead of the
    		// saved record.
    		currentEntity = null;
    		updateOurViewPanel();
        }

    }

    /**
     * Method will change the deleted status on the current entity record.
     *
     * @throws ApplicationException for foundation based failures
     * @throws OrmException for orm based failures
     */
    private void commandDeleteButton() throws ApplicationException, OrmException {
        FacilityEntity entity = facilityDAO.retrieveFacility(currentEntity);
        if (entity == null) { 
            throw new ApplicationException(myBundle.getString("facility.not.found.error.message") + currentEntity);
        }
        // The same button deletes or undeletes. Its label is set from isDeleted in
        // updateOurViewPanel.
        entity.setDeleted(!entity.isDeleted());
        facilityDAO.updateFacility(entity);
        // After the toggle, the form returns to the first list entry, and the label markers are
        // cleared.
        currentEntity = null;
        initializeFacilityField();
        updateOurViewPanel();
    }

    /**
     * Method will close the current panel up
     *
     * @throws ApplicationException for foundation based failures
     * @throws OrmException for orm based failures
     */
    private void commandCloseButton() throws ApplicationException, OrmException {
        // Closes the window that this module opened through the menu action.
        windowViewService.closeWindow(vm);
    }
    
    /**
     * Method will switch to the next selected item
     *
     * @throws ApplicationException for foundation based failures
     * @throws OrmException for orm based failures
     */
    private void commandSelectionList() throws ApplicationException, OrmException {
    	// Any user selection ends "new" mode, so the duplicate-name check no longer applies.
    	newButtonClick = false;
    	FacilityListDTO selectedFacility = (FacilityListDTO)ourViewPanel.selectorComboBox.getSelectedItem();
    	if (selectedFacility.getId() == 0L) {
          currentEntity = null;
      	} else {
          currentEntity = selectedFacility.getId();
      	}
    	initializeFacilityField();
    	updateOurViewPanel();
    }
}
