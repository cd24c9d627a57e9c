package com.renreria.lisa.modules.gui.tabs;

import com.renreria.lisa.core.ApplicationException;

/**
 * The Interface TabbedViewsService.  Use this along with the TabbedViewsModule to access the tabbed views utility
 * module.
 */
public interface TabbedViewsService {
	
	/**
	 * Gets a new TabbedViews instance that you can use to create tabbed user interfaces.
	 * You must subsequently call methods on the instance to add the views to display.
	 *
	 * @param viewName the view name
	 * @param viewLabel the view label
	 * @return the tabbed views
	 * @throws ApplicationException the application exception
	 */
	public TabbedViews TabbedViewsFactory(String viewName, String viewLabel) 
		throws ApplicationException; 
}
