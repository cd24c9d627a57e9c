/*
 * Provides the application's internationalization service and a small Swing frame for picking one
 * of six languages. Resource bundles are found by base name: bundles other modules mapped to that
 * name are tried first, then the default bundle registered for it. initialize reads the stored
 * language, country and variant, makes the resulting Locale the JVM default, loads this module's
 * own bundle and asks to be called at application go, where processGo adds a Tools menu item that
 * opens the frame. The frame's buttons edit the current* fields; OK stores them and copies them
 * into prev*, Close and the title bar's close restore current* from prev*, and destroy writes
 * current* back to the properties.
 */
package com.renreria.lisa.modules.i18n;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class I18NModule extends Module implements I18NService, ApplicationGoListener{
	/**
	 * This module's own bundle, loaded at the end of initialize; the frame labels and the menu
	 * text come from it, so launchLanguageFrame and processGo need initialize to have run first.
	 */
	private ResourceBundle myBundle;
	private static final String RB_DEFAULT_NAME = "com.renreria.lisa.modules.i18n.I18nText"; 
	/**
	 * Property keys under which propService keeps the chosen locale parts; initialize reads them
	 * and writeOurProperties writes them.
	 */
	private static final String DEFAULT_LOCALE_VARIANT_KEY = "defaultlocale.variant";
	private static final String DEFAULT_LOCALE_COUNTRY_KEY = "defaultlocale.country";
	private static final String DEFAULT_LOCALE_LANGUAGE_KEY = "defaultlocale.language";
	private FormatService formatService;
	/**
	 * Built in initialize; setDefaultLanguage reads only its language to preselect a radio button.
	 */
	private Locale userPreferredLocale = null;
	DebuggerService bug;
	PreferenceService prefService;
	GuiParameterService paramService;
	PropertiesService propService;
	private GuiService guiService;
	private IconGeneratorService iconGeneratorService;
	/**
	 * Set true only when no stored language was found.
	 */
	private boolean displayLanguageSelector = false;
	/**
	 * With TTL_DONT_CACHE, ResourceBundle.getBundle does not keep the bundles it loads in its
	 * cache, so each getBundle call below loads them again.
	 */
	private ResourceBundle.Control customControl = new ResourceBundle.Control()
	{
		@Override
		public long getTimeToLive(String baseName, Locale locale)
		{
			return ResourceBundle.Control.TTL_DONT_CACHE; //disable caching.
		}
	};
	
	/**
	 * The open language frame, or null; a non-null value stops the menu item from opening a second
	 * frame.
	 */
	private I18NGuiFrame ourFrame = null;
	ButtonGroup buttonGroup = null;
	/**
	 * Selection being edited in the frame; these are what writeOurProperties stores.
	 */
	private String currentLanguage = null;
	private String currentCountry = null;
	private String currentVariant = null;
	/**
	 * Last stored or accepted selection, used to cancel an edit and to detect a change on OK.
	 */
	private String prevLanguage = null;
	private String prevCountry = null;
	private String prevVariant = null;

	/**
	 * One wrapper per default base name; registerDefaultRB rejects a second one for the same name.
	 */
	private Map<String, RBWrapper> defaultRBs = new HashMap<String, RBWrapper>();
	/**
	 * Original base name to the alternative bundles that getBundle tries before the default one.
	 */
	private Map<String, Set<RBWrapper>> mappedRBs = new HashMap<String, Set<RBWrapper>>();
	/**
	 * Kept in registration order; registerLocale skips a Locale that is already equal to an entry.
	 */
	private List<Locale> supportedLocals = new ArrayList<Locale>();
	
	GuiParameterDropDown drop;
	String userPreferredLocalDisplayName;
	String userPreferredLocalDisplayNameTemp;
	
	
	
	@Override
	public List<String> moduleDependencies() {
		// Each name here matches a getModule lookup in initialize.
		return Arrays.asList("debugger" , "properties", "parameters", "gui", "icon", "format");
	}



	@Override
	public void initialize(Properties props) throws ApplicationException {
		
		bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		paramService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
		propService = (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");
		guiService = (GuiService) Application.getUtilities().getModuleManager().getModule("gui");
		iconGeneratorService = (IconGeneratorService) Application.getUtilities().getModuleManager().getModule("icon");
		formatService = (FormatService) Application.getUtilities().getModuleManager().getModule("format");
		
		// The six locales match the six language buttons the frame offers.
		registerLocale( new Locale("en", "US"));
		registerLocale( new Locale("es", "ES"));
		registerLocale( new Locale("it", "IT"));
		registerLocale( new Locale("zh", "CN"));
		registerLocale( new Locale("de", "DE"));
		registerLocale( new Locale("ru", "RU"));
			
		bug.logMessage(this, "Default Locale (in English): " + Locale.getDefault().getDisplayName(new Locale("en", "US")));
		
		// prev* get the same stored values as the local copies so Close can restore them later,
		// and current* start equal to them, so destroy writes back unchanged values when the user
		// picks nothing.
		String curVariant = propService.getProperty(this, DEFAULT_LOCALE_VARIANT_KEY);
		String curCountry = propService.getProperty(this, DEFAULT_LOCALE_COUNTRY_KEY);
		String curLanguage = propService.getProperty(this, DEFAULT_LOCALE_LANGUAGE_KEY);
		prevLanguage = propService.getProperty(this, DEFAULT_LOCALE_LANGUAGE_KEY);
		prevCountry = propService.getProperty(this, DEFAULT_LOCALE_COUNTRY_KEY);
		prevVariant = propService.getProperty(this, DEFAULT_LOCALE_VARIANT_KEY);
		
		//if no default is set, inherit whatever the OS thinks.
		currentLanguage = prevLanguage;
		currentCountry = prevCountry;
		currentVariant = prevVariant;
		// Only a missing language chooses the system locale. Example: stored "de", "DE", "" skips
		// the variant branch and gives Locale("de", "DE"); stored "fr" with no country gives
		// Locale("fr").
		if(curLanguage == null) {
			bug.logMessage(this, "No user preferred Locale found, asking system for it.");
			// current* stay null here, so writeOurProperties writes nothing until the user picks a
			// language.
			displayLanguageSelector  = true;
			
			//setting it to the system's default locale value
			userPreferredLocale  = Locale.getDefault();
			
		}else{
			if(curVariant != null && !curVariant.equals("")){
				userPreferredLocale =  new Locale(curLanguage,  curCountry , curVariant);
			}else if(curCountry != null && !curCountry.equals("")){
				userPreferredLocale =  new Locale(curLanguage,  curCountry);
			}else{
				userPreferredLocale =  new Locale(curLanguage);
			}
			
		}
		userPreferredLocalDisplayName = userPreferredLocale.getDisplayName();
		bug.logMessage(this, "Forcing default Locale to: " + userPreferredLocale.getDisplayName());
		// setDefault changes the locale for the whole JVM; getBundle(String) uses it, so myBundle
		// below is loaded in the preferred locale.
		Locale.setDefault(userPreferredLocale);

		// Registration makes the module manager call processGo and processGoVisual later.
		Application.getUtilities().getModuleManager().registerApplicationGoListener(this);
		
		// Must come before getBundle, which throws when no default entry exists for the base name.
		registerDefaultRB(this, RB_DEFAULT_NAME);
		myBundle = getBundle(RB_DEFAULT_NAME);
	}
	
	
	
	
	
	/**
	 * Builds a fresh frame and button group on each call; processGo's listener only calls this
	 * when no frame is open.
	 */
	public void launchLanguageFrame() throws ApplicationException{
		ourFrame = new I18NGuiFrame();
		buttonGroup = new ButtonGroup();
				
		// The frame icon depends on the format service; when neither format applies the frame
		// keeps its default icon.
		if (formatService.isDentalFormat()) {
			Image frameIconImage = Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png"));
			ourFrame.setIconImage(frameIconImage);
		} else if (formatService.isVetFormat()) {
			Image frameIconImage = Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png"));
			ourFrame.setIconImage(frameIconImage);
		}
		
		//Set the label texts and flag icons
		ourFrame.setTitleLabel.setText(myBundle.getString("language.settitle.label"));
		ourFrame.englishLabel.setText(myBundle.getString("language.label.english"));
		ourFrame.englishLabel.setIcon(iconGeneratorService.getIcon("flag_us.png"));
		
		ourFrame.spanishLabel.setText(myBundle.getString("language.label.spanish"));
		ourFrame.spanishLabel.setIcon(iconGeneratorService.getIcon("flag_es.png"));
		
		ourFrame.italianLabel.setText(myBundle.getString("language.label.italian"));
		ourFrame.italianLabel.setIcon(iconGeneratorService.getIcon("flag_it.png"));

		ourFrame.chineseLabel.setText(myBundle.getString("language.label.chinese"));
		ourFrame.chineseLabel.setIcon(iconGeneratorService.getIcon("flag_zh.png"));

		ourFrame.germanLabel.setText(myBundle.getString("language.label.german"));
		ourFrame.germanLabel.setIcon(iconGeneratorService.getIcon("flag_de.png"));
		
		ourFrame.russianLabel.setText(myBundle.getString("language.label.russian"));
		ourFrame.russianLabel.setIcon(iconGeneratorService.getIcon("flag_ru.png"));

		// The group keeps the six radio buttons mutually exclusive.
		buttonGroup.add(ourFrame.englishButton);
		buttonGroup.add(ourFrame.spanishButton);
		buttonGroup.add(ourFrame.italianButton);
		buttonGroup.add(ourFrame.chineseButton);
		buttonGroup.add(ourFrame.germanButton);
		buttonGroup.add(ourFrame.russianButton);
		userPreferredLocalDisplayNameTemp = userPreferredLocalDisplayName;
		// Preselects the button before any listener is added, so current* keep the stored values
		// until the user clicks a button.
		setDefaultLanguage();
	
		ourFrame.addWindowListener(new WindowListener()
		{
			@Override
			public void windowActivated(WindowEvent event)
			{
			}

			@Override
			public void windowClosed(WindowEvent event)
			{
				// Fires after dispose, including after OK and Close, which have already cleared
				// the reference themselves.
				ourFrame = null;
			}

			@Override
			public void windowClosing(WindowEvent event)
			{
				// The title bar's close cancels like the Close button.
				currentLanguage = prevLanguage;
				currentCountry = prevCountry;
				currentVariant = prevVariant;
			}

			@Override
			public void windowDeactivated(WindowEvent event)
			{
			}

			@Override
			public void windowDeiconified(WindowEvent event)
			{
			}

			@Override
			public void windowIconified(WindowEvent event)
			{
			}

			@Override
			public void windowOpened(WindowEvent event)
			{
			}
		});
		
		// Action listeners for buttons
		
		ourFrame.okButton.setText(myBundle.getString("language.okbutton.settext"));
		ourFrame.closeButton.setText(myBundle.getString("language.closebutton.settext"));
		
		// A failure while saving or closing is passed to requestApplicationShutdown.
		ourFrame.okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					saveLanguageChanges();
				} catch (ApplicationException e1)
				{
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		
		ourFrame.closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					closeLanguageFrame();
				} catch (ApplicationException e1)
				{
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		
		// Each language listener sets the whole triple with an empty variant. Example: clicking
		// Spanish gives "es", "ES", ""; the empty variant is stored, and initialize later treats
		// "" as absent.
		ourFrame.englishButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ourFrame.englishButton.isSelected()) {
					currentLanguage = "en";
					currentCountry = "US";
					currentVariant = "";
				}
			}
			
		});
		
		ourFrame.spanishButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ourFrame.spanishButton.isSelected()) {
					currentLanguage = "es";
					currentCountry = "ES";
					currentVariant = "";
				}
			}
		});
		
		ourFrame.italianButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ourFrame.italianButton.isSelected()) {
					currentLanguage = "it";
					currentCountry = "IT";
					currentVariant = "";
				}
			}
		});
		
		ourFrame.chineseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ourFrame.chineseButton.isSelected()) {
					currentLanguage = "zh";
					currentCountry = "CN";
					currentVariant = "";
				}
			}
		});
		
		ourFrame.russianButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ourFrame.russianButton.isSelected()) {
					currentLanguage = "ru";
					currentCountry = "RU";
					currentVariant = "";
				}
			}
		});
		
		ourFrame.germanButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (ourFrame.germanButton.isSelected()) {
					currentLanguage = "de";
					currentCountry = "DE";
					currentVariant = "";
				}
			}
		});

		ourFrame.setLocationRelativeTo(null);
		ourFrame.setTitle(myBundle.getString("language.frame.title"));
		ourFrame.setResizable(true);
		// The title bar's close disposes the frame, firing windowClosing, which resets current*,
		// and then windowClosed.
		ourFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ourFrame.pack();
		ourFrame.validate();
		ourFrame.repaint();
		ourFrame.setVisible(true);
	}


	@Override
	public void destroy() throws ApplicationException {		
		// Writes before propService is cleared, since writeOurProperties uses it.
		writeOurProperties();
		bug = null;
		prefService = null;
		paramService = null;
		propService = null;
	}

	
	
	/**
	 * A null part is skipped, which leaves the stored property for that key as it was.
	 */
	private void writeOurProperties() throws ApplicationException{
		if(currentVariant != null)
			propService.setProperty(this, DEFAULT_LOCALE_VARIANT_KEY, currentVariant);
		if(currentCountry != null)
			propService.setProperty(this, DEFAULT_LOCALE_COUNTRY_KEY, currentCountry);
		if(currentLanguage != null)
			propService.setProperty(this, DEFAULT_LOCALE_LANGUAGE_KEY, currentLanguage);
	}


	@Override
	public void registerDefaultRB(Object module, String baseName) throws ApplicationException {
		// The loader comes from the caller's class so bundles packaged with that module can be
		// found; the caller must be a Module or the cast fails.
		ClassLoader loader  = module.getClass().getClassLoader();
		String moduleName  = ((Module) module).getName();
		bug.logMessage(this, "Registering default RB: " + baseName + ", from module: " + moduleName);
		
		// A repeated base name is rejected even when the same module registers it again.
		if(defaultRBs.containsKey(baseName)){
			throw new ApplicationException("Error 118: A ResourceBundle with the same base name has already been registered with the i18n module.  " +
					"Check for duplicate names from cut-and-paste code.  RB base name: " + baseName + ", by module: " + moduleName);
		}else{
			RBWrapper tempRB =  new RBWrapper(baseName, loader, moduleName);
			defaultRBs.put(baseName, tempRB);
		}
		
	}

	@Override
	public void registerRBMapping(Object module, String origBaseName, String mappedName) throws ApplicationException {
		ClassLoader loader  = module.getClass().getClassLoader();
		String moduleName  = ((Module) module).getName();
		bug.logMessage(this, "Registering a RB mapping.  Original RB: " + origBaseName + ", mapped RB name: " + mappedName +
				", By Module: " + moduleName);
		// Mappings are grouped by the original base name; the set is created on the first mapping
		// for that name.
		RBWrapper tempRB = new RBWrapper(mappedName, loader, moduleName);
		Set<RBWrapper> rbSet;
		
		if(mappedRBs.containsKey(origBaseName)){
			rbSet = mappedRBs.get(origBaseName);
			
		}else{
			rbSet = new HashSet<RBWrapper> ();
			mappedRBs.put(origBaseName, rbSet);
		}
		
		// RBWrapper does not override equals, so the HashSet alone would accept two wrappers with
		// the same name; this check compares base names instead.
		if(containsMappedName(rbSet, mappedName)){
			throw new ApplicationException("Error 118: There is already a mapped RB name in the i18n module with this name.  " +
					"Check for cut-paste-code errors.  Original RB name: " + origBaseName + ", mapped RB name: " +
					mappedName + ", from Module: " + moduleName);
		}else{
			rbSet.add(tempRB);
		}
		
	}

	private boolean containsMappedName(Set<RBWrapper> rbSet, String mappedName){
		for(RBWrapper rb: rbSet){
			// Null-safe comparison, so a null mapped name matches only a wrapper whose base name
			// is also null.
			if(rb.baseName == null ? mappedName == null : rb.baseName.equals(mappedName))
				return true;
		}
		return false;
	}
	
	

	@Override
	public ResourceBundle getBundle(String baseName) throws ApplicationException {
		// Uses the JVM default locale, which initialize set to the user's preferred one.
		return getBundle(baseName, Locale.getDefault() );
	}
	
	

	@Override
	public ResourceBundle getBundle(String baseName, Locale currentLocale) throws ApplicationException {
		ResourceBundle result = null;
		
		bug.logMessage(this, "Looking for additional mappings...");
		// Mapped bundles are tried in HashSet iteration order, not registration order, and the
		// first one that loads is returned without consulting the default bundle.
		Set<RBWrapper> rbSet = mappedRBs.get(baseName);
		if(rbSet != null){
			bug.logMessage(this, "Found an additional mapping...");
			//in this condition, we just try stuff until something works.
			for(RBWrapper tempRB: rbSet){
				try{
					bug.logMessage(this, "Trying " + tempRB.baseName + "...");
					// getBundle searches candidate locales from specific to general, so a mapped
					// bundle that only has a base file still loads for any locale.
					result = ResourceBundle.getBundle(tempRB.baseName, currentLocale, tempRB.loader, this.customControl);
					
					return result; //if no exception, return the result....
				}catch (MissingResourceException e) {
					bug.logMessage(this, "Didn't find it. (" + e.getMessage()+ ")");
				}
			}
		}
		
		bug.logMessage(this, "Looking in the default RB map...");
		// Reached when there are no mappings or none loaded; a missing default entry is then an
		// error even though mappings were registered.
		RBWrapper tempRB = defaultRBs.get(baseName);
		if(tempRB == null){
			throw new ApplicationException("Error 118: Could not find an entry for the default resource bundle in the i18n module.  The requested bundle base name was: " + baseName);
		}else{
			try{
				result = ResourceBundle.getBundle(baseName, currentLocale, tempRB.loader , this.customControl);
			}catch (MissingResourceException e) {
				// MissingResourceException is wrapped so callers only deal with
				// ApplicationException.
				throw new ApplicationException("Error 118: ResourceBundle.getBundle was unable to find the indicated bundle, maybe the file is missing?  Check the spelling of the request.", "", e);
			}

		}
		
		return result;
	}

	@Override
	public void registerLocale(Locale loc) throws ApplicationException {
		// List.contains compares with Locale.equals, so en_US registered twice is kept once.
		if(supportedLocals.contains(loc)){
			//currently, we do nothing if it exists.
		}else{
			supportedLocals.add(loc);
		}
	}
	
	

	@Override
	public List<Locale> getSupportedLocals() throws ApplicationException {
		// Returns the field itself, so changes a caller makes to the list change the supported
		// locales.
		return supportedLocals;
	}


	@Override
	public void processGo() throws ApplicationException {
		// Places the language item under the Tools menu path with its text taken from myBundle.
		MenuItemWrapper wrapper = new MenuItemWrapper();
		wrapper.setMenuPath("tools");
		wrapper.setText(myBundle.getString("language.menu.text"));
		wrapper.setName("languageSelection");
		wrapper.setWeight(10);
		wrapper.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try{
					
					// Both close paths and windowClosed set ourFrame back to null, which lets the
					// item open a new frame.
					if(ourFrame != null)
						return; //it is already open.
					
					launchLanguageFrame();
					
				}catch (ApplicationException ex){
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}
		});
		guiService.getMenuManager().registerMenuHelper(wrapper);
		
		if(displayLanguageSelector){
		}
	}

	@Override
	public void processGoVisual() throws ApplicationException {
		if(displayLanguageSelector){
			
		}
		
	}
	

	public void closePreferenceDialog() throws ApplicationException{
		drop = null;
	}



	@Override
	public List<String> getDefaultBundleBaseNames()
			throws ApplicationException
	{
		// Copies the keys into a new list, in HashMap order, so callers cannot change the registry
		// through it.
		List<String> temp = new ArrayList<String>();
		for(String s: defaultRBs.keySet()){
			temp.add(s);
		}
		return temp;
	}

	
	
	/**
	 * Holds the base name, the loader that can find it and the registering module's name;
	 * getBundle uses the loader.
	 */
	private class RBWrapper{
		String baseName;
		ClassLoader loader;
		String moduleName;
		
		public RBWrapper( String baseName, ClassLoader loader, String moduleName){
			this.baseName = baseName;
			this.loader = loader;
			this.moduleName = moduleName;
		}
	}


	
	/**
	 * Shows the restart message and writes the properties only when a locale part changed, then
	 * makes the choice the stored one.
	 */
	private void saveLanguageChanges() throws ApplicationException {
		// Disposing fires windowClosed later, which also clears ourFrame; it is cleared at the end
		// as well.
		ourFrame.dispose();

		
		 // First test: a part that had no stored value now has one. Example: on a first run prev*
		 // are null; clicking German gives "de", "DE", "", so the message shows and the values are
		 // written.
		 if((prevVariant == null && currentVariant != null) || (prevLanguage == null && currentLanguage != null) || (prevCountry == null && currentCountry != null)) {
			JOptionPane.showMessageDialog(Application.getJFrame(), myBundle
					.getString("popup.message"), myBundle
							.getString("popup.title"),
					JOptionPane.INFORMATION_MESSAGE);
			writeOurProperties();
		}else if(((prevVariant != null && !prevVariant.equalsIgnoreCase(currentVariant)) || (prevLanguage != null && !prevLanguage.equalsIgnoreCase(currentLanguage))) || (prevCountry != null && !prevCountry.equalsIgnoreCase(currentCountry))) {
			JOptionPane.showMessageDialog(Application.getJFrame(), myBundle
					.getString("popup.message"), myBundle
							.getString("popup.title"),
					JOptionPane.INFORMATION_MESSAGE);
			writeOurProperties();
		} 
		// The accepted choice is now the stored one, which Close goes back to.
		prevLanguage = currentLanguage;
		prevCountry = currentCountry;
		prevVariant = currentVariant;
		ourFrame = null;
	}

	private void setDefaultLanguage() throws ApplicationException {
		// Only the language is compared, so a locale such as fr_FR preselects no button and the
		// triple stays as stored until the user clicks one.
		if (userPreferredLocale.getLanguage().equals("en")) {
			ourFrame.englishButton.setSelected(true);
		}else if (userPreferredLocale.getLanguage().equals("es")) {
			ourFrame.spanishButton.setSelected(true);
		}else if (userPreferredLocale.getLanguage().equals("it")) {
			ourFrame.italianButton.setSelected(true);
		}else if (userPreferredLocale.getLanguage().equals("zh")) {
			ourFrame.chineseButton.setSelected(true);
		}else if (userPreferredLocale.getLanguage().equals("de")) {
			ourFrame.germanButton.setSelected(true);
		}else if (userPreferredLocale.getLanguage().equals("ru")) {
			ourFrame.russianButton.setSelected(true);
		}
	}


	/**
	 * Disposing fires windowClosed only later, so the reference is also cleared here. Choices
	 * made in the frame are dropped, so destroy writes the stored values back.
	 */
	private void closeLanguageFrame() throws ApplicationException {
		currentLanguage = prevLanguage;
		currentCountry = prevCountry;
		currentVariant = prevVariant;
		ourFrame.dispose();
		ourFrame = null;
	}
}
