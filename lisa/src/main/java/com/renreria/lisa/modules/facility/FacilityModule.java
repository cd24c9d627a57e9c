/*
 * Keeps the default facility id and offers it as a user preference. initialize looks up
 * collaborators by module name and must run first, because every other method uses those fields.
 * getDefaultFacilityId resolves the id in this order: the cached field, then the stored property,
 * then a check against the database, then the only facility or a user choice. Each newly resolved
 * id goes through setDefaultFacilityId, which persists it and notifies listeners.
 * openPreferenceDialog builds guiDropDown and commitPreferenceDialog reads it later, so the two
 * share that field across calls.
 */
package com.renreria.lisa.modules.facility;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.FacilityListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class FacilityModule extends Module implements FacilityService, PreferenceListener {
	
	/**
	 * The id is stored under this key as a decimal string; for example, 42L is stored as "42".
	 */
	private static final String DEFAULT_FACILITY_KEY = "facility.default.id";
	
	private FacilityDAO facilityDAO;
	
	private PreferenceService preferenceService;
	private GuiParameterService guiParameterService;
	private PropertiesService propertiesService;
	private IconGeneratorService iconGeneratorService;
	
	private ResourceBundle myBundle = null;
	
	/**
	 * Cache of the resolved id. Null means it has not been loaded yet or the stored id no longer
	 * exists.
	 */
	private Long defaultFacilityId = null;
	
	/**
	 * Built by the most recent openPreferenceDialog and read by commitPreferenceDialog; null until
	 * the first open.
	 */
	private GuiParameterDropDown guiDropDown;
	
	/**
	 * Created on the first add; every access is guarded by this object's monitor.
	 */
	private transient ArrayList<FacilityChangeListener> facilityChangeListenerList = null;

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		// These are exactly the six names that initialize passes to getModule.
		return Arrays.asList(new String[] {"facilitydao","preferences","parameters","properties","icon","i18n"});
	}
	

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#initialize(java.util.Properties)
	 */
	@Override
	public void initialize(Properties properties) throws ApplicationException{
		
		//Register module dependencies
		ModuleManager moduleManager = Application.getUtilities().getModuleManager(); 
		// Each cast throws ClassCastException if the module registered under that name does not
		// implement the expected interface.
		facilityDAO = (FacilityDAO)moduleManager.getModule("facilitydao");
		preferenceService = (PreferenceService)moduleManager.getModule("preferences");
		guiParameterService = (GuiParameterService) moduleManager.getModule("parameters");
		propertiesService = (PropertiesService) moduleManager.getModule("properties");
		iconGeneratorService = (IconGeneratorService)moduleManager.getModule("icon");
		
		//Register as a preference listener
		preferenceService.registerPreferenceListener(this);
		
		// myBundle supplies every dialog and preference text below, so it must be loaded before
		// those methods run.
		I18NService i18nService = (I18NService) moduleManager.getModule("i18n");
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.facility.facilityText");
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.facility.facilityText");
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#destroy()
	 */
	@Override
	public void destroy() throws ApplicationException{
		
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.facility.FacilityService#setDefaultFacilityId(java.lang.Long)
	 */
	@Override
	public void setDefaultFacilityId(Long id) throws ApplicationException {
		// A null id is rejected before the cache or the property is touched, so both keep their
		// old values.
		if(id == null)
		{
			throw new ApplicationException("Error 86: null paramter error.");
		}
		defaultFacilityId = id;
		// The property is written and listeners are fired even when the id equals the previous
		// one.
		propertiesService.setProperty(this, DEFAULT_FACILITY_KEY, defaultFacilityId.toString());
		//Notify listeners
		fireFacilityChangeListenerDefaultFacilityChanged();
	}


	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.facility.FacilityService#getDefaultFacilityId()
	 */
	@Override
	public Long getDefaultFacilityId() throws ApplicationException,
			OrmException {
		if(defaultFacilityId == null)
		{
			String stringId = propertiesService.getProperty(this, DEFAULT_FACILITY_KEY);
			if(stringId != null)
			{
				try
				{
					// For example, "42" becomes 42. A value such as "abc" becomes an
					// ApplicationException, and the cache stays null.
					defaultFacilityId = Long.parseLong(stringId);
				}
				catch(NumberFormatException ex)
				{
					throw new ApplicationException("Error 87: Error in properties file, unable to parse default facility id.");
				}
			}
		}
		
		//Make sure this is a valid id
		//It could be a former valid id that has since been deleted from the database
		if(defaultFacilityId != null)
		{
			// This runs on every call, even when the value is cached, so each call costs one
			// database lookup.
			FacilityEntity test = facilityDAO.retrieveFacility(defaultFacilityId);
			if(test == null)
			{
				//It is invalid so recalculate the default facility id
				defaultFacilityId = null;
			}
		}
		
		if(defaultFacilityId == null)
		{
			//Get the first item in the facilities table and set that
			List<FacilityListDTO> list = facilityDAO.retrieveAllFacilities(false);
			// With no facilities, the method throws and the cache stays null.
			if(list.size() == 0)
			{
				throw new ApplicationException("Error 88: List of facilities is empty!");
			}
			else if(list.size() == 1)
			{
				// A single facility is taken without prompting the user.
				defaultFacilityId = list.get(0).getId();
			}
			else
			{
				//Bring up a dialog and ask user to pick a default facility 
				FacilityListDTO[] list2 = list.toArray(new FacilityListDTO[0]);
				// This opens a modal chooser with no parent window. The entries are displayed
				// through their toString, and the first entry is preselected.
				FacilityListDTO option =
					(FacilityListDTO) JOptionPane.showInputDialog(
									null,
									myBundle.getString("Facility.no.default.message"),
									myBundle.getString("Facility.no.default.title"),
									JOptionPane.QUESTION_MESSAGE,
									null,
									list2,
									list2[0]);
				// Cancelling or closing the dialog returns null, which falls back to the first
				// entry, so a default is still chosen.
				if(option == null)
				{
					defaultFacilityId = list2[0].getId();
				}
				else
				{
					defaultFacilityId = option.getId();
				}
			}
			// The id is only written back here, when it was re-resolved; this persists it and
			// fires listeners.
			setDefaultFacilityId(defaultFacilityId);
		}
		
		return defaultFacilityId;
	}
	
	/**
	 * @return the default FacilityEntity of the Facility Module
	 * @throws OrmException 
	 * @throws ApplicationException 
	 */
	@Override
	public FacilityEntity getDefaultFacility() throws ApplicationException, OrmException {
		Long defaultFID = getDefaultFacilityId();
		FacilityEntity defaultFacility = null;		
		
		// getDefaultFacilityId either assigns an id or throws, so null is not expected here.
		assert (defaultFID != null);
		
		// The facility is fetched again even though getDefaultFacilityId just checked it exists.
		defaultFacility = facilityDAO.retrieveFacility(defaultFID);
	
		// This can still happen if the row is deleted between the two lookups.
		if(defaultFacility == null) {
			throw new ApplicationException("Error 88: Facility not found!");
		}

		return defaultFacility;
	}
	

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#openPreferenceDialog()
	 */
	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		
		List<FacilityListDTO> list;
		try
		{
			list = facilityDAO.retrieveAllFacilities(false);
			// The return value is ignored; the call fills defaultFacilityId for preselection below
			// and may prompt the user.
			getDefaultFacilityId();
		}
		catch(OrmException ex)
		{
			// A database failure yields null instead of a preference set.
			return null;
		}
		if(list.size() == 0)
		{
			throw new ApplicationException("Error 88: Facilities list is empty!");
		}
		
		PreferenceSet preferenceSet = preferenceService.createPreferenceSet();
		preferenceSet.setName("Facility");
		preferenceSet.setIconLabel(myBundle.getString("Facility.icon.label"));
		preferenceSet.setTitle(myBundle.getString("Facility.title"));
		preferenceSet.setSubSet(false);
		preferenceSet.setPath("");
		preferenceSet.setWeight(5);
		preferenceSet.setToolTipText(myBundle.getString("Facility.tooltip"));
		preferenceSet.setIcon(iconGeneratorService.getIcon("house_64.png"));
		
		// The factory picks the widget by type name, so the cast holds only while
		// "GuiParameterDropDown" yields that type.
		guiDropDown = (GuiParameterDropDown) 
			guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("Facility.title"), 
					myBundle.getString("Facility.tooltip"), 1, true);

		for(FacilityListDTO entity : list)
		{
			// The key is the id as a decimal string, which commitPreferenceDialog parses back; the
			// name is the visible label.
			guiDropDown.add(entity.getId().toString(), entity.getName());
			// Long.equals compares values, not references. If no entry matches, no initial value
			// is set.
			if(entity.getId().equals(defaultFacilityId))
			{
				guiDropDown.setInitialValue(entity.getId().toString());
			}
		}
		
		preferenceSet.add(guiDropDown);
		
		List<PreferenceSet> preferenceSets = new ArrayList<PreferenceSet>();
		preferenceSets.add(preferenceSet);
		return preferenceSets;
	}


	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#commitPreferenceDialog()
	 */
	@Override
	public void commitPreferenceDialog() throws ApplicationException {
		// Committing before any open does nothing.
		if(guiDropDown == null)
		{
			return;
		}
		String selectedValue = guiDropDown.getValue();
		// With nothing selected, the current default is kept.
		if(selectedValue == null || selectedValue.isEmpty())
		{
			return;
		}
		Long id;
		try
		{
			// For example, the key "7" gives 7L.
			id = Long.parseLong(selectedValue);
		}
		catch(NumberFormatException ex)
		{
			throw new ApplicationException("Error 87: Error in properties file, unable to parse default facility id.");
		}
		
		setDefaultFacilityId(id);
	}
	

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#closePreferenceDialog()
	 */
	@Override
	public void closePreferenceDialog() throws ApplicationException {
		
	}
	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.facility.FacilityService#addFacilityChangeListener(com.renreria.lisa.modules.facility.FacilityChangeListener)
	 */
	@Override
	public synchronized void addFacilityChangeListener(FacilityChangeListener listener) {
		if(facilityChangeListenerList == null) {
			facilityChangeListenerList = new ArrayList<FacilityChangeListener>();
		}
		// Duplicates are allowed, so a listener added twice is called twice per change.
		facilityChangeListenerList.add(listener);
		
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.facility.FacilityService#removeFacilityChangeListener(com.renreria.lisa.modules.facility.FacilityChangeListener)
	 */
	@Override
	public synchronized void removeFacilityChangeListener(FacilityChangeListener listener) {
		if(facilityChangeListenerList != null) {
			// ArrayList.remove drops only the first entry equal to the listener.
			facilityChangeListenerList.remove(listener);
		}
	
	}

	/*Fire off-events*/
	@SuppressWarnings("unchecked")
	private void fireFacilityChangeListenerDefaultFacilityChanged() throws ApplicationException {
		ArrayList<FacilityChangeListener> list;
		synchronized(this) {
			if(facilityChangeListenerList == null) {
				return;
			}
			// A shallow copy is taken under the lock so listeners can add or remove listeners
			// during dispatch without a ConcurrentModificationException. The callbacks then run
			// outside the lock.
			list = (ArrayList<FacilityChangeListener>) facilityChangeListenerList.clone();
		}
		// Listeners run in registration order. If one throws, the rest are skipped and the
		// exception reaches setDefaultFacilityId's caller after the property is already written.
		for(int i = 0; i < list.size(); i++) {
			list.get(i).defaultFacilityChanged();	
		}
	}
	

}
