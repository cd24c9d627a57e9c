package com.renreria.lisa.modules.gui.tabs;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The Class TabbedViewsModule is a utility module for the creation of tabbed views.
 */
public class TabbedViewsModule extends Module implements TabbedViewsService { 
	
	/**
	 * Both modules must be loaded first, because every TabbedViews constructor looks them up.
	 */
	@Override
	public List<String> moduleDependencies() {
		// Provide references to all modules we will access.  Other stuff can load in random order.
		return Arrays.asList("debugger","mode"); 
	}

	/**
	 * There is nothing to set up. The properties are not read.
	 */
	@Override
	public void initialize(Properties props) throws ApplicationException {
	}

	@Override
	public void destroy() throws ApplicationException {
		// Not required.  No resources/properties to release.
	}

	/**
	 * Each call returns a new, independent TabbedViews, and nothing is cached.
	 */
	public TabbedViews TabbedViewsFactory(String viewName, String viewLabel) throws ApplicationException {
		return new TabbedViews(viewName,viewLabel);
	}


}
