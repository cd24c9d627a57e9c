package com.renreria.lisa.modules.provider;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.format.FormatService;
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

/**
 * Keeps the default provider id in the properties file, offers it as a preference drop-down and
 * notifies ProviderChangeListeners when it changes.
 */
public class ProviderModule extends Module implements ProviderService, PreferenceListener {

	/** The name used for default provider in the properties table. */
	private final static String DEFAULT_PROVIDER_KEY = "provider.default.id";

	/** interfaces used by this module */
	private FacilityDAO facilityDAO;
	private PreferenceService preferenceService;
	private GuiParameterService guiParameterService;
	private PropertiesService propertiesService;
	private IconGeneratorService iconGeneratorService;

	/**
	 * ResourceBundle with this module's texts.
	 */
	private ResourceBundle myBundle = null;

	/** interface to the format service */
	private FormatService formatService;

	/** Hold the Id of the default provider, null if none */
	private Long defaultProviderId = null;

	/** the preference drop down */
	private GuiParameterDropDown guiDropDown;

	/** Object containing event listener list. */
	transient private ArrayList<ProviderChangeListener> providerChangeListenerList;

	@Override
	public List<String> moduleDependencies() {
		// Each of these modules is looked up in initialize and must be initialized first.
		return Arrays.asList("facilitydao",
                         "preferences",
                         "parameters",
                         "properties",
                         "icon",
                         "i18n",
                         "format");
	}

	@Override
	public void initialize(Properties module_config)
	throws ApplicationException {

		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		facilityDAO = (FacilityDAO)moduleManager.getModule("facilitydao");
		preferenceService = (PreferenceService) moduleManager.getModule("preferences");
		guiParameterService = (GuiParameterService) moduleManager.getModule("parameters");
		propertiesService = (PropertiesService) moduleManager.getModule("properties");
		iconGeneratorService = (IconGeneratorService) moduleManager.getModule("icon");
		formatService = (FormatService) moduleManager.getModule("format");

		// Registers with the preference service, which calls openPreferenceDialog and
		// commitPreferenceDialog.
		preferenceService.registerPreferenceListener(this);

		// make sure we subscribe to any i18n bundles we use
		I18NService i18nI = (I18NService)moduleManager.getModule("i18n");
		// The bundle must be registered before getBundle below can return it.
		i18nI.registerDefaultRB(this, "com.renreria.lisa.modules.provider.providerText");

		// create ResourceBundle
		myBundle = i18nI.getBundle("com.renreria.lisa.modules.provider.providerText");
	}

	@Override
	public void destroy()
	throws ApplicationException {
	}


	/**
	 * Set the default provider id.
	 * 
	 * @param id
	 * @throws ApplicationException
	 */
	public void setDefaultProviderId(Long id)
	throws ApplicationException {
		// A null id is rejected, so a stored default is always a parseable Long.
		if (id == null) {
			throw new ApplicationException("Error 224: null paramter error.");
		}
		defaultProviderId = id;
		// Stored under this module's prefix: "<module name>.provider.default.id".
		propertiesService.setProperty(this, DEFAULT_PROVIDER_KEY, defaultProviderId.toString());
		// Listeners are notified only after the new id has been written to the properties file.
		fireProviderChangeListenerDefaultProviderChanged();
	}


	/**
	 * Get the default provider id.
	 *
	 * @return providerID Long
	 * @throws ApplicationException
	 */
	public Long getDefaultProviderId()
	throws ApplicationException, OrmException{

		// The properties file is read only while no id is cached.
		if (defaultProviderId == null) {
			// use properties service to look up the id
			String stringId = propertiesService.getProperty(this,DEFAULT_PROVIDER_KEY);
			// if it is not null, try to interpret as a Long
			if (stringId != null) {
				try {
					defaultProviderId = Long.parseLong(stringId);
				}
				catch (NumberFormatException nfe) {
					throw new ApplicationException("Error 225: Error in properties file, unable to parse default facility id.");
				}
			}
		}

		// Checked on every call, so an id whose provider no longer exists is dropped and a new
		// default is chosen.
		if (defaultProviderId != null && facilityDAO.retrieveProvider(defaultProviderId) == null) {
			// this provider doesn't exist
			defaultProviderId = null;
		}

		// if we still don't have a value pick one from the provider list
		if (defaultProviderId == null) {
			ProviderListDTO provider;
			List<ProviderListDTO> providers;
			providers = facilityDAO.retrieveAllProviders(false);

			// if the list is empty we can't do anything
			if (providers.size() == 0) {
				// With no providers there is no default to choose.
				throw new ApplicationException("Error 226: List of providers is empty!");
			}

			// A single provider becomes the default without asking the user.
			if (providers.size() == 1) {
				// if the list is one long just make the default be the one provider
				provider = providers.get(0);
				defaultProviderId = provider.getId();
			}
			else {
				// The array serves as the dialog's option list, and its first entry is the
				// preselected one.
				ProviderListDTO[] data = providers.toArray(new ProviderListDTO[0]);

				// The wording depends on the format: the vet texts here, the dental texts
				// otherwise.
				if (formatService.isVetFormat() == true) {
					// get the user to select a default
					provider = (ProviderListDTO)JOptionPane.showInputDialog(
							null,
							myBundle.getString("Provider.no.default.message"),
							myBundle.getString("Provider.no.default.title"),
							JOptionPane.QUESTION_MESSAGE,
							null,
							data,
							data[0]);
				} else {
					// get the user to select a default
					provider = (ProviderListDTO)JOptionPane.showInputDialog(
							null,
							myBundle.getString("Dental.no.default.message"),
							myBundle.getString("Dental.no.default.title"),
							JOptionPane.QUESTION_MESSAGE,
							null,
							data,
							data[0]);
				}

				// if nothing was chosen fall back to the first provider
				if (provider==null)
				{
					// Cancelling the dialog returns null, and the first listed provider is used
					// instead.
					defaultProviderId = data[0].getId();
				} else {
					defaultProviderId = provider.getId();
				}

			}

			// Stores the chosen id and notifies listeners, so a chosen default is saved and
			// announced.
			setDefaultProviderId(defaultProviderId);
		}
		// now return the default provider id
		return defaultProviderId;
	}


	/**
	 * Get the ProviderEntity of the default provider.
	 *
	 * @return the default ProviderEntity
	 * @throws ApplicationException
	 */
	public ProviderEntity getDefaultProvider()
	throws ApplicationException, OrmException {


		// May open a selection dialog when no valid default exists.
		Long id = getDefaultProviderId();
		// we should ALWAYS have an id at this point.
		assert(id != null);

		// use that to get the entity
		ProviderEntity f = facilityDAO.retrieveProvider(id);

		if (f == null) {
			throw new ApplicationException("Error 226: Provider not found!");
		}

		return f;
	}



	/**
	 * Return the List<PreferenceSet> of PreferenceSets supplied by the Module.
	 * Note normally this will only contain a single object, but multiple
	 * objects may be returned to make life easier for sub menus etc.
	 * 
	 * @return list of PreferenceSets
	 */
	public List<PreferenceSet> openPreferenceDialog()
	throws ApplicationException {

		// create the returned list object
		List<PreferenceSet> list = null;
		List<ProviderListDTO> data;

		// get the provider list
		try {
			// Called before the drop-down is built, so defaultProviderId is set for the initial
			// selection below.
			data = facilityDAO.retrieveAllProviders(false);
			// note we do this only to ensure that there is a default provider,
			// so if an OrmException is thrown we just return null instead
			getDefaultProviderId();
		}
		catch (OrmException e) { return null; }

		// if the list is empty we can't do anything
		if (data.size() == 0) {
			throw new ApplicationException("Error 226: Provider list is empty!");
		}


		// otherwise create our preference set
		PreferenceSet pa = preferenceService.createPreferenceSet();

		// choose the relevant labels for each case
		if (formatService.isVetFormat() == true) {
			pa.setName("Provider");
			pa.setIconLabel(myBundle.getString("Provider.icon.label"));
			pa.setTitle(myBundle.getString("Provider.title"));
			pa.setSubSet(false);
			pa.setPath("");
			pa.setWeight(5);
			pa.setToolTipText(myBundle.getString("Provider.tooltip"));
			pa.setIcon(iconGeneratorService.getIcon("doctor_128.png"));

			// Drop-down keys are provider ids as strings; commitPreferenceDialog parses them back
			// with Long.parseLong.
			guiDropDown = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown",
					myBundle.getString("Provider.title"),
					myBundle.getString("Provider.tooltip"),
					1, true);

		} else if (formatService.isDentalFormat() == true) {
			pa.setName("Provider");
			pa.setIconLabel(myBundle.getString("Dental.icon.label"));
			pa.setTitle(myBundle.getString("Dental.title"));
			pa.setSubSet(false);
			pa.setPath("");
			pa.setWeight(5);
			pa.setToolTipText(myBundle.getString("Dental.tooltip"));
			pa.setIcon(iconGeneratorService.getIcon("doctor_128.png"));

			guiDropDown = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown",
					myBundle.getString("Dental.title"),
					myBundle.getString("Dental.tooltip"),
					1, true);
		}

		// Each provider is added by id and name; the current default becomes the initial value.
		for (ProviderListDTO i : data) {
			guiDropDown.add(i.getId().toString(), i.getName());
			if (i.getId().equals(defaultProviderId)) {
				guiDropDown.setInitialValue(i.getId().toString());
			}
		}
		pa.add(guiDropDown);

		// add the guiParameters we loaded into a new array list
		list = new ArrayList<PreferenceSet>();
		list.add(pa);

		// and return the set
		return list;
	}



	/**
	 * Notify the Module that the dialog has returned success.
	 * Or as a caution that another Preference Panel has been
	 * returned successfully. The guiParameters in the preference
	 * sets array may have changed, and should be retrieved via their
	 * getValue() method.
	 */
	public void commitPreferenceDialog() 
	throws ApplicationException {
		// if our object is null, don't bother
		if (guiDropDown == null) {
			// Nothing to commit if openPreferenceDialog never built the drop-down.
			return;
		}

		// if we have our drop down get the key
		String key = guiDropDown.getValue();

		// if key is null or empty there isn't anything to do
		if (key == null || key.isEmpty()) {
			return;
		}

		Long id;
		// try to parse it
		try {
			// The value is one of the id strings added in openPreferenceDialog.
			id = Long.parseLong(key);
		}
		catch (NumberFormatException nfe) {
			throw new ApplicationException("Error 225: Error in properties file, unable to parse default provider id.");
		}
		// set it
		setDefaultProviderId(id);
	}



	/**
	 * There isn't anything for this to do really since it only works
	 * with a return value from the GuiParameterDropdown
	 */
	public void closePreferenceDialog()
	throws ApplicationException 
	{
		// nop
	}


	/**
	 * Add an event listener
	 * 
	 * @param listener
	 */
	public synchronized void addProviderChangeListener(
			ProviderChangeListener listener) {
		if (providerChangeListenerList == null)
			providerChangeListenerList = new ArrayList<ProviderChangeListener>();
		providerChangeListenerList.add(listener);
	}


	/**
	 * Remove an event listener
	 * 
	 * @param listener
	 */
	public synchronized void removeProviderChangeListener(
			ProviderChangeListener listener) {
		if (providerChangeListenerList == null)
			return;
		providerChangeListenerList.remove(listener);
	}


	@SuppressWarnings("unchecked")
	private void fireProviderChangeListenerDefaultProviderChanged()
	throws ApplicationException {
		ArrayList<ProviderChangeListener> list = null;
		synchronized (this) {
			if (providerChangeListenerList == null)
				return;
			// Listeners are notified from a snapshot taken under the lock, so they may add or
			// remove listeners without disturbing this loop.
			list = (ArrayList<ProviderChangeListener>) providerChangeListenerList
			.clone();
		}

		for (int i = 0; i < list.size(); i++) {
			(list.get(i)).defaultProviderChanged();
		}
	}
}
