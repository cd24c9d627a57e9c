/*
 * Registers an admin-only Edit menu entry that opens a separate window listing traceability log
 * entries from the hippa DAO, either all of them, those of one user, or those of one type, and
 * exports the listed text to a PDF. initialize must run first: it looks up every service field and
 * the resource bundle, and the menu listener later relies on them. The window manager calls
 * getJPanel, which builds a fresh panel and connects its buttons to the command methods.
 * justHidden clears ourViewPanel and vm so the next menu click builds a new window. Each view
 * command empties the text pane and refills it one entry per line, and print exports whatever text
 * the pane holds at that moment.
 */
package com.renreria.lisa.modules.user.hippa;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.hippa.HippaDAO;
import com.renreria.lisa.modules.data.hippa.HippaListDTO;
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
import com.renreria.lisa.modules.pdf.PDFService;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

/**
 * THIS ModuleGUI Class creates the view for the HIPPA logger: it lists the
 * recorded traceability entries (all, by user or by type) and lets an
 * administrator print them to a PDF document.
 */
public class HippaGuiModule extends Module implements View {
	/** Services to acquire */
	private DebuggerService bug;
	private GuiService guiService;
	private WindowViewService windowViewService;
	private OrmService ormService;
	/**
	 * Supplies the three queries behind the view buttons; each returns a list of HippaListDTO
	 * entries that the command methods format into the text pane.
	 */
	private HippaDAO  hippaDAO;
	private UserService userService;
	private I18NService i18nService;
	private FormatService formatService;
	private PDFService pdfService;
	
	/** Localizable text */
	private ResourceBundle myBundle;
	/**
	 * getViewIcon overwrites this only when the dental or vet format is active; otherwise it
	 * returns the earlier value, which starts as null.
	 */
	private Icon myViewIcon = null;
	
	/** The unique name for our embedded viewName */
	private static final String VIEW_NAME = "hippaView";
	/** The Window ViewStructure */
	private ViewManager vm;
	/** The panel shown in the window */
	HippaGuiPanel ourViewPanel = null;
	/**
	 * These strings fill the type combo box and are passed unchanged to retrieveHippaType as the
	 * filter value.
	 */
	private static final String LOG_IN = "LOG_IN";
	private static final String LOG_OUT = "LOG_OUT";
	/**
	 * The stored string is what is shown and queried, not the constant name: EDIT_PATIENT sends
	 * EDIT_INFO and EDIT_DICOM_TAGS sends EDIT_DICOM.
	 */
	private static final String EDIT_PATIENT = "EDIT_INFO";
	private static final String EDIT_DICOM_TAGS = "EDIT_DICOM";
	private static final String DICOM_SEND = "DICOM_SEND";
	private static final String ACQUIRE_IMAGE = "ACQUIRE_IMAGE";
	/**
	 * Appended after every entry, so each record takes its own line in the pane and in the printed
	 * text.
	 */
	String newline = "\n";

	@Override
	public List<String> moduleDependencies() {
		// Ten module names; initialize fetches nine of them by these same names and casts each one
		// to its service type, while guiconfig is listed but not fetched here.
		return Arrays.asList("debugger",
                             "gui", "guiconfig",
                             "pdf",
                             "windowview",
                             "orm",
                             "hippadao",
                             "user",
                             "i18n",
                             "format");
	}


	@Override
	public void initialize(Properties initProps) throws ApplicationException {
		ModuleManager man = Application.getUtilities().getModuleManager();
		
		// Each cast assumes the module registered under that name implements the matching
		// interface; if it does not, the cast throws ClassCastException here.
		bug = (DebuggerService) man.getModule("debugger");
		guiService = (GuiService) man.getModule("gui");
		windowViewService = (WindowViewService) man.getModule("windowview");
		ormService = (OrmService) man.getModule("orm");
		hippaDAO = (HippaDAO) man.getModule("hippadao");
		userService = (UserService) man.getModule("user");
		i18nService = (I18NService) man.getModule("i18n");
		formatService = (FormatService) man.getModule("format");
		pdfService = (PDFService) man.getModule("pdf");

		/** create a default resource bundle for localization */
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.user.hippa.HippaGuiModuleText"); 
		/** update the resource bundle with any added locale */
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.user.hippa.HippaGuiModuleText"); 


		// The entry goes under the edit menu path with weight 1, and its label comes from the
		// bundle, so the bundle has to be loaded before this point.
		MenuItemWrapper menuWrapper = new MenuItemWrapper();
		menuWrapper.setMenuPath("edit");
		menuWrapper.setText(myBundle.getString("Hippa.menu.text"));
		menuWrapper.setName("hippagui");
		menuWrapper.setWeight(1);
        menuWrapper.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                try{
                    // Users who are not admins get only a warning dialog, and no window is built.
                    if ( !userService.isAdminLoggedIn() ){
                        JOptionPane.showMessageDialog(null, myBundle.getString("Hippa.dialog.adminwarning.message"));
                        return;
                    }
                    // ourViewPanel is non-null from getJPanel until justHidden, so a second click
                    // while the window is open raises that window instead of opening another.
                    if ( ourViewPanel != null ){
                        //Previous instance of the Window view is already builded: bring the view to the front
                        guiService.getWindowViewManager().getWindowedViewJFrame(vm).toFront();
                        return;
                    }
                    // Create the window view
                    vm = guiService.getWindowViewManager().getWindowedView(HippaGuiModule.this); // Fetch a wrapper for a View of this module
                    // Show this View (as a frame, not inside the main application window)
                    guiService.getWindowViewManager().getWindowedViewJFrame(vm).setBounds( 200, 200, 600, 480 );
                    vm.showView(HippaGuiModule.VIEW_NAME); // Request to show this view
                }catch( ApplicationException ex ){
                    // An ApplicationException from the window manager shuts down the whole
                    // application instead of being reported in a dialog.
                    Application.getInstance().requestApplicationShutdown( ex );
                }

            }
        } );
        // Now add this helper to the gui
        guiService.getMenuManager().registerMenuHelper( menuWrapper );

	}

	@Override
	public void destroy() throws ApplicationException {

	}


	@Override
	public void aboutToShow() throws ApplicationException {

	}


	@Override
	public JPanel getJPanel() throws ApplicationException {
		// We receive this request from the window view manager when this view
        // is displayed
        try {
			// A new panel replaces any earlier one on every call; if an OrmException escapes the
			// build it is only logged, and ourViewPanel is returned as far as it was built.
			generateOurViewPanel();
		} catch (OrmException e) {
			bug.logMessage(this, e.getMessage());
		}

		return ourViewPanel;

	}


	@Override
	public void requestUpdate() throws ApplicationException {
		// the Window Views do not implement this method
	}


	@Override
	public boolean okayToHide() throws ApplicationException {
		// Hiding is never refused.
		return true;
	}


	@Override
	public void justHidden() throws ApplicationException {
		// Set references in this module to null since the JPanel has been removed
		
		ourViewPanel = null;
		// Clearing both fields is what lets the next menu click build a new window instead of
		// raising one that has already closed.
		vm = null;
	}

	@Override
	public String getViewName() throws ApplicationException {
		return VIEW_NAME;
	}

	@Override
    public String getViewLabel() throws ApplicationException {
        return myBundle.getString("Hippa.viewlabel.text");
    }

	@Override
	public Icon getViewIcon() throws ApplicationException {

		// The dental format wins: the vet check runs only when the dental check is false.
		if(formatService.isDentalFormat()){
			myViewIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
			
		} else if (formatService.isVetFormat()) {

			myViewIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
			
		}

		return myViewIcon;
	}


	@Override
	public int getViewWeight() {

		return 1;
	}


	/**
     * Creates the inital layout to be shown in the JPanel of this Module.
     */
    private void generateOurViewPanel() throws ApplicationException, OrmException {
        // The field is replaced first, so the listeners added below and the command methods they
        // call all work on this new panel instance.
        ourViewPanel = new HippaGuiPanel();

        // These localized strings from the bundle replace the fixed texts that the panel
        // constructor sets.
        ourViewPanel.jButtonClose.setText(myBundle.getString("Hippa.button.close"));
        ourViewPanel.jButtonPrint.setText(myBundle.getString("Hippa.button.print"));
        ourViewPanel.jButtonViewAllReports.setText(myBundle.getString("Hippa.button.all"));
        ourViewPanel.jButtonViewReportsByType.setText(myBundle.getString("Hippa.button.type"));
        ourViewPanel.jButtonViewReportsByUser.setText(myBundle.getString("Hippa.button.user"));
        ourViewPanel.jLabelType.setText(myBundle.getString("Hippa.label.type"));
        ourViewPanel.jLabelUserName.setText(myBundle.getString("Hippa.label.user"));
        ourViewPanel.jLabelViewAll.setText(myBundle.getString("Hippa.label.all"));


		
		/**
		 * User name combo box, which lists all the registered users and allows admin to view hipaa for a user
		 */
		List userList = Collections.emptyList();
		try {
			// If the user list cannot be read, the error is logged and the user combo box stays
			// empty, and the panel build still goes on.
			userList = userService.getUserList();
		} catch (OrmException e) {
			bug.logMessage(this, e.getMessage());
		}
		
		// Removes the placeholder items that the panel constructor loads before the real user
		// names are added.
		ourViewPanel.jComboBoxUserName.removeAllItems();
		
		// The raw list is cast element by element to String, so any entry that is not a String
		// throws ClassCastException inside this loop.
		for(String userName:(List<String>) userList){
			
			ourViewPanel.jComboBoxUserName.addItem(userName);
			
		}
		
		/**
		 * Hippa Type should be one of the action items in the traceability list
		 */
		ourViewPanel.jComboBoxType.removeAllItems();
		// Adding LOG_IN first to the emptied model makes it the selected type when the panel
		// appears.
		ourViewPanel.jComboBoxType.addItem(LOG_IN); 
		ourViewPanel.jComboBoxType.addItem(LOG_OUT); 
		ourViewPanel.jComboBoxType.addItem(EDIT_PATIENT); 
		ourViewPanel.jComboBoxType.addItem(EDIT_DICOM_TAGS); 
		ourViewPanel.jComboBoxType.addItem(ACQUIRE_IMAGE); 
		ourViewPanel.jComboBoxType.addItem(DICOM_SEND); 
		
		
		/**
		 * Print button
		 */
		
		ourViewPanel.jButtonPrint.addActionListener(new ActionListener(){
			@Override
			//Button listener to execute the button command when user clicks on Print
			public void actionPerformed(ActionEvent e) {
				// No try/catch is needed here because commandPrintButton declares no checked
				// exceptions.
				commandPrintButton();					
			}
		});
		
		/**
		 * Close button
		 */
		
		ourViewPanel.jButtonClose.addActionListener(new ActionListener(){
			//Button listener to execute the button command when user clicks on close
			public void actionPerformed(ActionEvent e) {
				try {
					// ORM errors go to the ORM service; an ApplicationException, whether from the
					// command or from that handler, reaches the outer catch and shuts down the
					// application.
					try {
						commandCloseButton();
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}	
			}
		});
		
		/**
		 * View All Reports button
		 */
		ourViewPanel.jButtonViewAllReports.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					// The same two-level handling as the close button.
					try {
						commandViewAllButton();
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}	
			}
		});
		/**
		 * View Reports by Type
		 */
		ourViewPanel.jButtonViewReportsByType.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandViewTypeButton();
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}	
			}
		});
		/**
		 * View Reports by User
		 */
		ourViewPanel.jButtonViewReportsByUser.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandViewUserButton();
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}	
			}
		});
		
	}
	
	/*
	 * Close button closes the HIPPA panel
	 * 
	 */
	private void commandCloseButton() throws ApplicationException, OrmException{
		// Uses the vm saved when the window was opened; justHidden sets it back to null
		// afterwards.
		windowViewService.closeWindow(vm);
	}
	
	
	private void commandPrintButton(){
		
		// An empty pane produces no PDF, so pressing print before any view button has filled the
		// pane does nothing.
		if(ourViewPanel.jTextPaneTextArea.getText().isEmpty()){
			return;
		}
		
		// The print time is taken when the button is clicked and rendered with Date.toString in
		// the default time zone.
		Date thisDate = new Date();
		
		
		String myText = "";
		
		// Only the vet format picks the first header line; every other format, dental included,
		// gets the second.
		if(formatService.isVetFormat()){
			myText = "ViewAll Traceability Logs\nPrinted on: "+ thisDate.toString() + "\n" + ourViewPanel.jTextPaneTextArea.getText();

		} else {
			myText = "EVAsoft Traceability Logs\nPrinted on: "+ thisDate.toString() + "\n" + ourViewPanel.jTextPaneTextArea.getText();

		}
				
		// The header and the pane's plain text go to the PDF service as a single string, so the
		// pane's text styles are not part of what is sent.
		pdfService.createPDFDocument(myText);		

	}
	

	private void commandViewUserButton() throws ApplicationException, OrmException{

		JTextPane jTextPaneTextArea = ourViewPanel.jTextPaneTextArea;
		
		// Clearing first makes each press replace the previous listing instead of adding to it.
		jTextPaneTextArea.setText(""); 
		StyledDocument doc = jTextPaneTextArea.getStyledDocument();
		
		// Add some styles to the document
		TextUtilities.addStylesToDocument(doc);
		
		String myText = "";
		// A user must be selected, and the combo box holds no users when the user list could not
		// be read.
		String thisName = ourViewPanel.jComboBoxUserName.getSelectedItem().toString();

		List<HippaListDTO> foundList = hippaDAO.retrieveHippaByUsername(thisName);
		
		for(HippaListDTO thisDTO: foundList) {
						
			// The Date(long) constructor reads the stored timestamp as milliseconds since the
			// epoch.
			Date date = new Date(thisDTO.getCreatedTimestamp());
			
			// Each entry is written as Date, User Name, Patient Name and Description in the style
			// named regular, followed by a separate newline.
			TextUtilities.appendString(jTextPaneTextArea, doc, "Date: " + date.toString()+" User Name: "+thisDTO.getUserName() +" Patient Name: "+ thisDTO.getPatientName()+ " Description: "+ thisDTO.getDescription() , "regular" );
			TextUtilities.appendString(jTextPaneTextArea, doc, newline, "regular");		
			
		}

		// Moving the caret back to the start makes the scroll pane show the first entry instead of
		// the last one appended.
		jTextPaneTextArea.setCaretPosition(0);
		
	
	}
	

	private void commandViewTypeButton() throws ApplicationException, OrmException{

		JTextPane jTextPaneTextArea = ourViewPanel.jTextPaneTextArea;
		
		jTextPaneTextArea.setText(""); 
		StyledDocument doc = jTextPaneTextArea.getStyledDocument();
		
		// Add some styles to the document
		TextUtilities.addStylesToDocument(doc);
		
		String myText = "";
		// The filter is the selected type key, one of the six strings added in
		// generateOurViewPanel.
		String thisType = ourViewPanel.jComboBoxType.getSelectedItem().toString();

		List<HippaListDTO> foundList = hippaDAO.retrieveHippaType(thisType);
		
		for(HippaListDTO thisDTO: foundList) {
						
			Date date = new Date(thisDTO.getCreatedTimestamp());
			
			TextUtilities.appendString(jTextPaneTextArea, doc, "Date: " + date.toString()+" User Name: "+thisDTO.getUserName() +" Patient Name: "+ thisDTO.getPatientName()+ " Description: "+ thisDTO.getDescription() , "regular" );
			TextUtilities.appendString(jTextPaneTextArea, doc, newline, "regular");		
			
		}

		jTextPaneTextArea.setCaretPosition(0);
		
	
	}
	
	
	private void commandViewAllButton() throws ApplicationException, OrmException {
		
		JTextPane jTextPaneTextArea = ourViewPanel.jTextPaneTextArea;
		
		jTextPaneTextArea.setText(""); 
		StyledDocument doc = jTextPaneTextArea.getStyledDocument();
		
		// Add some styles to the document
		TextUtilities.addStylesToDocument(doc);
		
		String myText = "";

		// This query has no filter, and entries are listed in the order the DAO returns them.
		List<HippaListDTO> foundList = hippaDAO.retrieveAllHippa();
		
		for(HippaListDTO thisDTO: foundList) {
						
			Date date = new Date(thisDTO.getCreatedTimestamp());
			
			TextUtilities.appendString(jTextPaneTextArea, doc, "Date: " + date.toString()+" User Name: "+thisDTO.getUserName() +" Patient Name: "+ thisDTO.getPatientName()+ " Description: "+ thisDTO.getDescription() , "regular" );
			TextUtilities.appendString(jTextPaneTextArea, doc, newline, "regular");		
			
		}

		jTextPaneTextArea.setCaretPosition(0);
		
	

		
	}

}
