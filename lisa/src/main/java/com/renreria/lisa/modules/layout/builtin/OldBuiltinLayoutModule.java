package com.renreria.lisa.modules.layout.builtin;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutGenerator;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Generates layouts from builtin template strings.
 *
 * A template is a list of placeholders separated by two SEP_CHARs; each
 * placeholder is its name, x, y, width and height separated by one SEP_CHAR.
 * The template strings are split without any checking.
 */
@Deprecated
public class OldBuiltinLayoutModule extends Module implements LayoutGenerator {

	/**
	 * Placeholder names must not contain this character. String.split takes a regex, and "~" has
	 * no special meaning in one, so it splits literally.
	 */
	private static final String SEP_CHAR = "~";

	private Map<String,String> builtins = new HashMap<>();

	private DebuggerService bug;
	private LayoutService layoutService;
	


	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("layout", "debugger");
	}


	@Override
	public void initialize(final Properties props) throws ApplicationException {
		// * Grab references to other modules we depend on.
		final ModuleManager mm = Application.getUtilities().getModuleManager();
		layoutService = (LayoutService) mm.getModule("layout");

		bug = (DebuggerService) mm.getModule("debugger");

		// The builtin templates ship as data beside this class; each one is registered by its name.
		final Properties templates = new Properties();
		try (final InputStream in = getClass().getResourceAsStream("builtinLayouts.properties")) {
			templates.load(in);
		} catch (final Exception e) {
			throw new ApplicationException("Unable to read the builtin layouts.", "Unable to read the builtin layouts.", e);
		}
		for (final String name : templates.stringPropertyNames()) {
			builtins.put(name, templates.getProperty(name));
			layoutService.addLayoutGenerator(name, this);
		}

		// Log the registration and template source for every installed layout.
		final List<String> names = new ArrayList<String>(layoutService.getLayoutGeneratorNames());
		// Each installed layout is logged as two source lines, a registration call and a
		// builtins.put with its template, followed by a blank line.
		for (final String name : names) {
			final Layout layout = layoutService.getLayout(name);

			bug.logMessage(this, "layoutService.addLayoutGenerator(\"" + name + "\", this);");

			final List<String> phNames = new ArrayList<String>(layout.getPlaceholderNames());
			// Starts empty so the double separator goes only between placeholders, never before
			// the first.
			String ph = "";
			for (final String phName : phNames) {
				final Placeholder placeholder = layout.getPlaceholder(phName);

				if (ph.length() > 0) {
					ph += SEP_CHAR + SEP_CHAR;
				}
				// Fields go in the order name, x, y, width, height, acquire order, so two placeholders
				// give for example "a~0~0~80~120~1~~b~80~0~80~120~2".
				ph += phName + SEP_CHAR +
						placeholder.getDesiredX() + SEP_CHAR +
						placeholder.getDesiredY() + SEP_CHAR +
						placeholder.getDesiredWidth() + SEP_CHAR +
						placeholder.getDesiredHeight() + SEP_CHAR +
						placeholder.getAcquireOrder();
			} // end for each placeholder in layout
			bug.logMessage(this, "builtins.put(\"" + name + "\", \"" + ph + "\");");
			bug.logMessage(this, " ");
		} // end for all layout names installed with layout service

	} // end initialize()




	@Override
	public void destroy() throws ApplicationException {

	}


	@Override
	public Layout generateLayout(final String generatorName) throws ApplicationException {
		// Unknown names, null included, find no template and are refused below.
		final String template = builtins.get(generatorName);
		if (template == null) {
			throw new ApplicationException("Unable to create layout, the name is not in our list. name=" + generatorName);
		}
		final Layout layout = new Layout(generatorName);
		layout.setLocalizedLabel(generatorName);
		// Placeholders must be split on the double separator before their fields are split on the
		// single one; the other order would mix up the fields of neighbouring placeholders. A
		// non-numeric field throws NumberFormatException, and fewer than six fields throw
		// ArrayIndexOutOfBoundsException.
		final String[] placeholders = template.split("" + SEP_CHAR + SEP_CHAR);
		for (final String ph : placeholders) {
			final String[] phBits = ph.split(SEP_CHAR);
			final String phName = phBits[0];
			final int x = Integer.parseInt(phBits[1]);
			final int y = Integer.parseInt(phBits[2]);
			final int rawW = Integer.parseInt(phBits[3]);
			final int rawH = Integer.parseInt(phBits[4]);
			final Placeholder phholder = new Placeholder(phName, x, y, rawW, rawH);
			phholder.setAcquireOrder(Integer.parseInt(phBits[5]));
			layout.addPlaceholder(phholder);
		} // end for all placeholders in template
		return layout;
	}


	/** Schematics not available here.  Just return null. */
	@Override
	public BufferedImage generateSchematic(final String generatorName) throws ApplicationException {
		return null;
	}



} // end module class
