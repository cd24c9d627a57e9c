/*
 * Adds, in the vet format only, an edit-menu entry that opens a window listing all owners in a
 * combo box. The window has one button that flips the chosen owner's deleted flag and one that
 * closes the window. The menu listener creates the window through the window view manager, while
 * getJPanel builds the panel, wires its listeners and fills the list from PatientDAO. Three fields
 * hold the shared state: ourViewPanel and vm stand for the open window, and currentEntity holds
 * the id of the owner the buttons act on. justHidden clears all three, so the next menu click
 * builds a fresh window.
 */
package com.renreria.lisa.modules.owner;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.OwnerListDTO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;

/*
 * Module providing a window to mark owners as deleted or undeleted.
 */
public class OwnerGuiModule extends Module implements View {

	/**
	 * Used both as the result of getViewName and as the name passed to showView, so the two always
	 * agree.
	 */
	private static final String VIEW_NAME = "ownerView";

	// these are the other modules which are needed
	private DebuggerService bug;
	private GuiService guiService;
	private WindowViewService windowViewService;
	private OrmService ormService;
	private PatientDAO patientDAO;
	private FormatService formatService;
	
	private ResourceBundle myBundle = null; // I18N for this module

    /**
     * Manager of the window opened from the menu; set by the menu listener, used by the close
     * button and cleared in justHidden.
     */
    private ViewManager vm;

    /**
     * Panel of the open window; the menu listener reads non-null as "window already open" and only
     * raises it.
     */
    ownerGuiPanel ourViewPanel = null;	
    /**
     * Id of the owner shown and acted on; when it is null, updateOurViewPanel falls back to the
     * first owner in the list.
     */
    private Long currentEntity = null;

	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger", "gui", "guiconfig", "windowview", "orm","patientdao","format", "i18n");
	}

	@Override
	public void initialize(Properties moduleProperties)
			throws ApplicationException {
		ModuleManager myManager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) myManager.getModule("debugger");
		guiService = (GuiService) myManager.getModule("gui");
		windowViewService = (WindowViewService) myManager.getModule("windowview");
		ormService = (OrmService) myManager.getModule("orm");
		patientDAO = (PatientDAO) myManager.getModule("patientdao");
		formatService = (FormatService) myManager.getModule("format");
		
		I18NService i18n = (I18NService) myManager.getModule("i18n");
		final String owner_i18n = "com.renreria.lisa.modules.owner.ownerText";
		// Registers the bundle base name for this module, then loads the bundle that supplies
		// every label and error text of the view.
		i18n.registerDefaultRB(this, owner_i18n);
		myBundle = i18n.getBundle(owner_i18n);
	
		// the owner editor is only offered in the vet format
		if(formatService.isVetFormat()) {
			MenuItemWrapper item = new MenuItemWrapper();
			item.setMenuPath("edit");	
			item.setText(myBundle.getString("owner.menu.title"));
			item.setName("editowners");
			item.setWeight(3);
			item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// already open: just bring the window to the front
					if(ourViewPanel !=null) {
						guiService.getWindowViewManager().getWindowedViewJFrame(vm).toFront();
						return;
					}
					// Creates a window that holds this module as its view, then sizes its frame
					// and shows the view by name.
					vm = guiService.getWindowViewManager().getWindowedView(OwnerGuiModule.this);
					guiService.getWindowViewManager().getWindowedViewJFrame(vm).setBounds(200,200,600,480);
					vm.showView(VIEW_NAME);
				} catch (ApplicationException e1) {
					// An ApplicationException while opening the window ends the whole application
					// instead of being reported to the user.
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}});
			guiService.getMenuManager().registerMenuHelper(item);
		}	
		
	}

	@Override
	public void destroy() throws ApplicationException {
		
	}

	@Override
	public void aboutToShow() throws ApplicationException {
	}

	@Override
	public JPanel getJPanel() throws ApplicationException {
		// Builds a new panel on every call, so earlier listeners and selections are dropped; an
		// OrmException while filling goes to the ORM service, and the panel is still returned.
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
		// Closing is always allowed, because each toggle is written to the DAO as soon as the
		// button is pressed.
		return true;
	}

	@Override
	public void justHidden() throws ApplicationException {
		// Clearing these fields lets the next menu click build a new window instead of calling
		// toFront on one that is gone.
		currentEntity = null;
		ourViewPanel = null;
		vm = null;
	}

	@Override
	public String getViewName() throws ApplicationException {
		return VIEW_NAME;
	}

	@Override
	public String getViewLabel() throws ApplicationException {
		return myBundle.getString("owner.menu.title");
	}

	@Override
	public Icon getViewIcon() throws ApplicationException {
		return null;
	}

	@Override
	public int getViewWeight() {
		return 0;
	}

	private void generateOurViewPanel() throws ApplicationException {
		// Each call replaces the panel, and the listeners below are attached to the new panel
		// only.
		ourViewPanel = new ownerGuiPanel();
		
		// localization
		ourViewPanel.ownerLabel.setText(myBundle.getString("owner.label"));
		ourViewPanel.deleteOwnerButton.setText(myBundle.getString("owner.delete"));
		ourViewPanel.closeButton.setText(myBundle.getString("owner.close"));

		// addition of listeners
		ourViewPanel.closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandCloseButton();
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}});
		ourViewPanel.deleteOwnerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandDeleteButton();
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}});
		// This must stay the combo box's only action listener, because updateOurViewPanel detaches
		// and restores listeners[0] around its refill.
		ourViewPanel.ownerComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					try {
						commandSelectionList();
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}});

	}	
	
	private void commandCloseButton() throws ApplicationException, OrmException {
		// Uses the stored window manager; the fields are reset only in justHidden, not here.
		windowViewService.closeWindow(vm);
	}

	private void commandSelectionList() throws ApplicationException, OrmException {
		
		// take the selected owner from the combobox; id 0 means no owner
		OwnerListDTO owner = (OwnerListDTO)ourViewPanel.ownerComboBox.getSelectedItem();
		// The cast expects an OwnerListDTO, which holds once updateOurViewPanel has replaced the
		// placeholder strings.
		if(owner.getId()==0) {
			currentEntity = null;
		} else {
			currentEntity =  owner.getId();
		}
		// The refresh relabels the button for the newly chosen owner, e.g. an owner whose deleted
		// flag is true turns it into the owner.undelete text.
		updateOurViewPanel();

	}
	
	private void commandDeleteButton() throws ApplicationException, OrmException {
		// Reads the full entity for currentEntity; a missing owner aborts with the localized
		// not-found message followed by the id.
		OwnerEntity owner = patientDAO.retrieveOwner(currentEntity);
		if(owner == null) {
			throw new ApplicationException(myBundle.getString("owner.not.found.error.message") + currentEntity);		
		}		
		 
		// toggles between deleted and undeleted
		owner.setDeleted(!owner.isDeleted());
		
        // The flipped flag is stored at once; there is no separate save step.
        patientDAO.updateOwner(owner);

        currentEntity=null; // falls back to the first owner in the list
        updateOurViewPanel();
	}
	

	private void updateOurViewPanel() throws ApplicationException, OrmException {
		// Null here means no panel has been built yet, so there is nothing to refill.
		if(ourViewPanel==null) return;

		// save the listeners so we can reenable later
		ActionListener[] listeners = ourViewPanel.ownerComboBox.getActionListeners();
		ourViewPanel.ownerComboBox.removeActionListener(listeners[0]); // refilling the list must not trigger our listener
		
		List<OwnerListDTO> list = patientDAO.retrieveAllOwners(); 

		// With the listener detached, neither this clear nor the addItem calls reach
		// commandSelectionList.
		ourViewPanel.ownerComboBox.removeAllItems();
		for ( OwnerListDTO owner: list) {
			ourViewPanel.ownerComboBox.addItem(owner);
			// Selects the entry whose id equals currentEntity; if none matches, the first added
			// item stays selected, since DefaultComboBoxModel selects the first element added to
			// an empty list.
			if(currentEntity!=null && owner.getId().equals(currentEntity)) {
				ourViewPanel.ownerComboBox.setSelectedItem(owner);
			}
		}
		ourViewPanel.ownerComboBox.addActionListener(listeners[0]); // restore our listener
		
		// Example: after a toggle, currentEntity is null, so with owners 4 and 7 listed it becomes
		// 4, matching the entry the combo box already shows.
		if(currentEntity == null && !list.isEmpty()) {
			currentEntity=list.get(0).getId();
		}
	
        if(currentEntity != null) {
			OwnerEntity owner = patientDAO.retrieveOwner(currentEntity);
			if(owner == null) {
				throw new ApplicationException(myBundle.getString("owner.not.found.error.message") + currentEntity);
			}
			// The button names the action it will perform: undelete for a deleted owner, delete
			// otherwise.
			if(owner.isDeleted()) {
				ourViewPanel.deleteOwnerButton.setText(myBundle.getString("owner.undelete"));			
			} else {
				ourViewPanel.deleteOwnerButton.setText(myBundle.getString("owner.delete"));						
			}
		}
	}
}
