/*
 * Icon generator module for the layout editor that needs only the "icon" module. initialize
 * gathers four icon names and looks up the icon generator service through the module manager.
 * generateIcon answers null for "one" and "two" and throws for every other name, and
 * generateCursor answers null for any name.
 */
package com.renreria.lisa.modules.layout.editor;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.icongenerator.IconGenerator;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

/**
 * Manages the icons needed by the Layout Editor.
 */
public class LayoutEditorIconsModule extends Module implements IconGenerator {



	@Override
	public List<String> moduleDependencies() {
		// The module manager must have set up "icon" first, because initialize fetches that module
		// by this same name.
		return Arrays.asList("icon");
	}


	@Override
	public void initialize(final Properties props) throws ApplicationException {
		final List<String> iconNames = new ArrayList<>();
		iconNames.add("one");
		iconNames.add("two");
		iconNames.add("three");
		iconNames.add("four");

		final IconGeneratorService iconService = (IconGeneratorService) Application.getUtilities().getModuleManager().getModule("icon");


	}



	@Override
	public void destroy() throws ApplicationException {

	}



	@Override
	public Cursor generateCursor(final String iconName, final Object context) throws ApplicationException {
		return null;
	}


	@Override
	public Icon generateIcon(final String iconName, final Object context) throws ApplicationException {
		// A null iconName throws NullPointerException here, before the check for unknown names is
		// reached.
		if (iconName.equals("one") || iconName.equals("two")) {
			return null;
		}

		// Any name other than "one" or "two" ends here, whatever the context argument holds.
		throw new ApplicationException("Error 178: Icon Generator asked to create an icon that it does not know about.  In LayoutEditorIconModule.");
	}



} // end module class
