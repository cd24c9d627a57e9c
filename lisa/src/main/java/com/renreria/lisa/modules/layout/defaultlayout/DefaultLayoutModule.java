package com.renreria.lisa.modules.layout.defaultlayout;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutGenerator;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.Region;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This module generates only one builtin default layout.  This layout
 * has one large placeholder that takes up the entire virtual window.
 *
 * The location (upper left) of the content is always at 0,0
 * for this layout.
 */
public class DefaultLayoutModule extends Module implements LayoutGenerator, PropertiesListener {

	/**
	 * This is both the name registered with the layout service and the only name generateLayout
	 * accepts.
	 */
	private final String LAYOUT_NAME = "default";
	/** The GUI Service. */
	private GuiService gui = null;
	/** The Debugger Service. */
	private DebuggerService bug = null;
	/** The Layout Service. */
	private LayoutService layoutService = null;
	private PropertiesService propertiesService;
	private I18NService i18n;
	/** Will be filled in at init time with the appropriate resource bundle. */
	private ResourceBundle myBundle = null;



	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("guiconfig", "debugger", "gui", "layout", "i18n", "properties");
	}



	@Override
	public void initialize(final Properties props) throws ApplicationException {
		// * Grab references to other modules we depend on.
		final ModuleManager mm = Application.getUtilities().getModuleManager();
		gui = (GuiService) mm.getModule("gui");
		bug = (DebuggerService) mm.getModule("debugger");
		layoutService = (LayoutService) mm.getModule("layout");
		propertiesService = (PropertiesService) mm.getModule("properties");
		i18n = (I18NService) mm.getModule("i18n");

		// * Start internationalization initialization.
		String resourceBundleName = "com.renreria.lisa.modules.layout.defaultlayout.defaulttext";
		// The default bundle is registered before it is fetched. The label set in generateLayout
		// comes from this bundle.
		i18n.registerDefaultRB(this, resourceBundleName);
		myBundle = i18n.getBundle(resourceBundleName);

		// * Register our layout generator with the layout service.
		layoutService.addLayoutGenerator(LAYOUT_NAME, this);

		// * Listen for properties.
		propertiesService.addPropertiesListener(this);
	} // end initialize()




	/**
	 * Called through the listener added in initialize. The null-species and null-numbering defaults
	 * are claimed only while no one holds them, so a generator that registered one first keeps it.
	 */
	@Override
	public void clusterPropertiesAvailable() throws ApplicationException {
		// Let's see if anyone else has claimed the default.  If not, we take it.
		if (!layoutService.isDefaultLayoutGeneratorNameBySpeciesRegistered(null)) {
			// No null species default has been registered.  Take it.
			layoutService.setDefaultLayoutGeneratorNameBySpecies(null, LAYOUT_NAME);
		}
		// The same for the numbering default the dental format asks for.
		try {
			layoutService.getDefaultLayoutGeneratorNameByNumbering(null);
		} catch (ApplicationException e) {
			layoutService.setDefaultLayoutGeneratorNameByNumbering(null, LAYOUT_NAME);
		}
	} // end clusterPropertiesAvailable()




	@Override
	public void destroy() throws ApplicationException {

	}


	/**
	 * Accepts only "default"; any other name throws ApplicationException, and a null name throws
	 * NullPointerException at the equals call. Every call returns a new Layout with the same
	 * region and placeholder.
	 */
	@Override
	public Layout generateLayout(final String generatorName) throws ApplicationException {
		// * Check to make sure the generatorName matches.
		if (!generatorName.equals(LAYOUT_NAME)) {
			throw new ApplicationException("Error 193: The layout generator does not know how to make the requested layout (" + generatorName + ")");
		}

		final Layout layout = new Layout(generatorName);

		// getString throws MissingResourceException when the key "1x1.Template" is absent from the
		// bundle.
		layout.setLocalizedLabel(myBundle.getString("1x1.Template"));

		// Fill it with our default stuff.  Always the same.
		layout.addRegion(new Region("default", "Default Region", .5, .5));
		// 160 by 120 is a 4:3 size, placed at 0,0 as the class comment requires.
		final int width = 160;
		final int height = 120;
		final Placeholder phholder = new Placeholder("default", "Default View", 0, 0, width, height, 1, 0.5, 0.5, "default", null);
		layout.addPlaceholder(phholder);

		return layout;
	}


	@Override
	public BufferedImage generateSchematic(final String generatorName) throws ApplicationException {
		// 320 by 240 keeps the same 4:3 ratio as the placeholder at twice its size. The image is
		// entirely blue for any generatorName.
		final BufferedImage result = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = (Graphics2D) result.getGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0,0,result.getWidth(), result.getHeight());
		g.setColor(Color.RED);
		g.dispose();
		return result;
	}



} // end module class
