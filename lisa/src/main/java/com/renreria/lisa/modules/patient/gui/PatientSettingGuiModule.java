/*
 * Adds a patient preference page holding one font size slider, saves the chosen size as a cluster
 * property and reads it back when cluster properties become available. initialize fetches the
 * services and then registers this module for both property and preference events. The preference
 * service calls openPreferenceDialog to build the page, then commitPreferenceDialog or
 * closePreferenceDialog to end it. Slider moves become undoable commands that set prefChanged, and
 * commit turns the slider value back into fontSize. fontSize is shared by slider setup, commit and
 * property loading, and it is multiplied by 100 to give the slider value.
 */
package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Class PatientSettingGuiModule.
 * 
 * This class handles the preference page for the patient settings.
 */
public class PatientSettingGuiModule extends Module implements 
		PreferenceListener, PropertiesListener
{	
	/** Debugger for console messages. */
	private DebuggerService bug;
	
	/** Invoker module. */
	private InvokerService invokerService				= null;
	
	/** Parameter GUI module. */
	private GuiParameterService parameterService 		= null;
	
    /** Properties module. */
    private PropertiesService propertiesService;
    
    /** The preference service. */
    private PreferenceService preferenceService 		= null;
    
	// Invoker
	private Invoker myInvoker 						= null;
	
	// Globals
	private ResourceBundle myBundle 				= null;
	
	private IconGeneratorService iconGeneratorService = null;
	
	private I18NService i18n;
	
	/** The font size slider. */
	private GuiParameterSlider fontSizeSlider;
	
	/** Flag indicating if the preferences have been changed. */
	private boolean prefChanged = false;

	/** The font size. */
	private float fontSize;
	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	public List<String> moduleDependencies() {
		// Every name except patientgui is fetched with getModule in initialize; patientgui
		// supplies the shared text bundle.
		return Arrays.asList("debugger", "i18n", "invoker", "properties","preferences", "parameters","icon", "patientgui" );
	}
	
	/**
	 * Initialize the Patient GUI Module.
	 * 
	 * This method is called by the ModuleManager.
	 * 
	 * @throws ApplicationException 
	 */
	@Override
	public void initialize(Properties props) throws ApplicationException {
		
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		
	    // Setup the debugger
		bug = (DebuggerService) moduleManager.getModule("debugger");
		
		invokerService = (InvokerService) moduleManager.getModule("invoker");
		
		parameterService = (GuiParameterService) moduleManager.getModule("parameters");
		
	    // Implement Properties module
        propertiesService = (PropertiesService) moduleManager.getModule("properties");

        // Implement Preferences module
        preferenceService = (PreferenceService) moduleManager.getModule("preferences");
		
        iconGeneratorService = (IconGeneratorService) moduleManager.getModule("icon");
        
		// Setup I18N support for this module.
		this.i18n = (I18NService) moduleManager.getModule("i18n");
		// The bundle is shared with patientgui, which registers it (a second registration is refused).
		myBundle = i18n.getBundle("com.renreria.lisa.modules.patient.gui.patientGuiModuleText");
		
		// Default invoker
		myInvoker = invokerService.getDefaultInvoker();

        // Listen for property and preferences events
        propertiesService.addPropertiesListener(this);
        // Listeners are registered last, so any callback finds the services and bundle already
        // assigned.
        preferenceService.registerPreferenceListener(this);
	}
	/**
	 * Get the font size.
	 * 
	 * @return float font size
	 */
	public float getFontSize(){
		// Returns the stored scale, such as the default 0.02, not the slider value; it stays 0
		// until getProperties has run.
		return fontSize;
	}
    
    /*
     * (non-Javadoc)
     * 
     * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#openPreferenceDialog()
     */
    @Override
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException
    {
  
        // A new set and slider are built each time the dialog opens, replacing any earlier slider
        // reference.
        PreferenceSet preferenceSet = preferenceService.createPreferenceSet();

        preferenceSet.setName("Patient Setup");
		preferenceSet.setIconLabel(myBundle.getString("Patient.Settings.Title"));
		preferenceSet.setTitle(myBundle.getString("Patient.Settings.Title"));
		preferenceSet.setSubSet(false);
		preferenceSet.setPath("");
		preferenceSet.setWeight(10);
		preferenceSet.setToolTipText(myBundle.getString("Patient.Settings.Tooltip"));
		preferenceSet.setIcon(iconGeneratorService.getIcon("list_64.png"));

		fontSizeSlider = (GuiParameterSlider) this.parameterService.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("Patient.Settings.Font.Size.Title"), 
                myBundle.getString("Patient.Settings.Font.Size.Tooltip"),
				0,
				false);
		
		fontSizeSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
    	// The slider range 0 to 10 matches fontSize 0 to 0.1 because of the factor of 100; for
    	// example, the default 0.02 starts the slider at 2.0.
    	fontSizeSlider.setMinValue(0.0f);
    	fontSizeSlider.setMaxValue(10.0f);
    	fontSizeSlider.setIncrementCount(20);
    	fontSizeSlider.setTickCount(5);
    	fontSizeSlider.setLabelCount(5);
		fontSizeSlider.setInitialValue(fontSize*100);
    	
    	fontSizeSlider.addGUIParameterChangeListener(new GuiParameterChangeListener(){

    		// Holds the slider value last recorded by a command, starting from the initial value;
    		// commands swap it during undo.
    		float value = fontSize*100;
    		
			@Override
			public void dataChanged( final GuiParameterData data, final boolean isAdjusting) throws ApplicationException {
				// Only record the change once the slider has stopped moving
				if (!isAdjusting){
					// The command is sent to the preference service's invoker, not to myInvoker,
					// which is fetched in initialize but not used here.
					preferenceService.getInvoker().invoke(new Command() {

						// Previous value of fontSizeSlider
						float old;
						
						@Override
						public void execute() throws ApplicationException {
							
							// The previous value is saved before the new one is read, so that undo
							// has something to swap back.
							old = value;
							
				            // Change the slider value
				        	value = ((GuiParameterSlider)data).getValue().floatValue();
							// Undo does not reset this flag, so a change that is undone still
							// leads commit to save the slider's current value.
							prefChanged = true;
				        }

						@Override
						public boolean canUndo() {
							return true;
						}

						@Override
						public void undo() throws ApplicationException {

							// Undo swaps old and value, so calling it again reverses itself, which
							// is why redo just calls undo. Example: moving 2 to 4 gives old 2 and
							// value 4; undo gives value 2 and old 4; redo gives value 4 again.
							float oldOld = old;
							old = value;
							value = oldOld;
							
				            // Change the slider value
							((GuiParameterSlider)data).setValue(value, false, false);
							
						}

						@Override
						public boolean canRedo() {
							return true;
						}

						@Override
						public void redo() throws ApplicationException {
				            this.undo();
						}

						@Override
						public String getName() {
							// The tooltip text also serves as the command's display name.
							return myBundle.getString("Patient.Settings.Font.Size.Tooltip");
						}

					});
				}
			}
    		
    	});
        preferenceSet.add(fontSizeSlider);
  
        return Arrays.asList(preferenceSet);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#commitPreferenceDialog()
     */
    @Override
	public void commitPreferenceDialog() throws ApplicationException {
    	// Nothing is saved unless a slider command ran. For example, a slider at 4.0 gives
    	// fontSize 0.04, which is then written as a property.
    	if (prefChanged){
    		prefChanged = false;
			fontSize = (fontSizeSlider.getValue().floatValue()/100);
			
            // Save the cluster properties
            setProperties();
        	
        	// The notice is queued on the Swing event thread, so commit returns before the dialog
        	// appears.
        	SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
				    JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("Patient.Settings.Change.Message"));
				}
			});
    	}
        // Release the slider
    	fontSizeSlider = null;
    }

	/*
     * (non-Javadoc)
     * 
     * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#closePreferenceDialog()
     */
    @Override
    public void closePreferenceDialog() throws ApplicationException
    {
    	// Dropping the slider means a later commit must follow a fresh openPreferenceDialog,
    	// because commit reads fontSizeSlider when prefChanged is set.
    	fontSizeSlider = null;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.modules.properties.PropertiesListener#clusterPropertiesAvailable()
	 */
	@Override
	public void clusterPropertiesAvailable() throws ApplicationException
	{
		// Loads the stored size once cluster properties exist, so the next dialog starts the
		// slider from the saved value.
		getProperties();
	}
    /**
     * Set the cluster properties in the database.
     * 
     * @throws ApplicationException
     */
    private void setProperties() throws ApplicationException
    {
        try
        {
            // The value is stored as text from Float.toString, for example "0.04", which
            // getProperties parses back with Float.parseFloat.
            propertiesService.setClusterProperty("patient.fontSize", Float.toString(fontSize));
        }
        catch (OrmException e)
        {
            // A failed save is only logged; the new fontSize stays in memory for this session.
            Application.getUtilities().getLogManager().warning("Unable to save cluster properties: " + e.getMessage(), e);
        }
    }
    /**
     * Get and update the properties related to the font size slider.
     * @throws ApplicationException
     */
    private void getProperties() throws ApplicationException {
    	try {
    		String fontVal = propertiesService.getClusterProperty("patient.fontSize");
			if (fontVal != null) {
				// Text that is not a valid float makes parseFloat throw a NumberFormatException,
				// which the OrmException handler below does not catch.
				fontSize = Float.parseFloat(fontVal);
			} else {
				// With no stored property, the default 0.02 is used, which shows as 2.0 on the
				// slider.
				fontSize = 0.02f;
			}
    	}
    	catch (OrmException e)
    	{
    		// If loading fails, fontSize keeps whatever value it had before.
    		Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(), e);
    	}
    }

    /* (non-Javadoc)
     * @see com.renreria.lisa.core.modulemanager.Module#destroy()
     */
    public void destroy() throws ApplicationException { }
	
}
