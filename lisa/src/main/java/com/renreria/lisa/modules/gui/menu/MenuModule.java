package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.MenuService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * This class is the guts of the whole menu service. This class
 * contains a MenuBar that represents all of the menus to be attached to the main window.
 * It is built up in a very flexible way by other modules through a series of "registerMenuHelper"
 * calls.
 */
public class MenuModule extends Module implements MenuService, ApplicationGoListener
{
	private final static int MENU_TYPE = 0;
	private final static int MENU_TEXT = 1;
	private final static int MENU_WEIGHT = 2;
	private final static int MENU_ENABLE = 3;
	private final static int MENU_KEY = 4;
	private final static int MENU_DESC = 5;

	private JMenuBar menuBar;
	private ArrayList<MenuWrapper> menuList;

	/**
	 * Default constructor for the menu service. Creates the initial JMenuBar to
	 * be registered with the JFrame.
	 */
	public MenuModule()
	{
		menuBar=new JMenuBar();
		menuList=menuList=new ArrayList<MenuWrapper>();
	}
	
	public List<String> moduleDependencies()
	{
		// This module declares no dependencies.
		return null;
	}

	/**
	 * Only the empty bar is attached here. Top-level menus collected in menuList are added to it
	 * in processGo.
	 */
	public void initialize(Properties config) throws ApplicationException
	{
		String mnemonicText=null, weightText, enableText=null, description=null;
		String [] nameArray;
		
		// Register for On Go events.
		Application.getUtilities().getModuleManager().
			registerApplicationGoListener(this);
		
		// Attach the menu bar to the main frame.
		Application.getJFrame().setJMenuBar(menuBar);
	}

	public void destroy() throws ApplicationException
	{
	}

	/**
	 * The path is a dot-separated list of component names, matched with getName() and not with the
	 * displayed text. Every menu on the path must be registered first, or Error 106 is thrown. An
	 * empty path goes to the top level.
	 */
	public void registerMenuHelper(MenuHelper mh)
			throws ApplicationException
	{
		MenuWrapper parentMenu=null;
		JMenuItem item=null;
		int i, j;
		
		if (mh.getMenuPath().length() != 0)
		{
			String [] name=null;
			
			// The dot is escaped because split takes a regex. Example: "File.Recent" becomes
			// ["File", "Recent"], and "File" is looked up among the top-level menus.
			name=mh.getMenuPath().split("\\.");
			System.out.println("path = "+ Arrays.asList(name));
			
			// The first item in the array is the menu. All other items are
			// sub-menus. Try to scan for the top level menu item.
			for (i=0 ; i<menuList.size() ; i++)
			{
				if (menuList.get(i).getName() != null && 
					menuList.get(i).getName().equals(name[0]))
				{
					parentMenu=menuList.get(i);
					break;
				}
			}
			
			if (i<menuList.size())
			{
				// Found the top menu now try to traverse the tree
				// and see if we can find the rest of the menu items.
				for (j=1 ; j<name.length ; j++)
				{
					// Try to get a sub-menu
					for (i=0 ; i<parentMenu.getMenuComponentCount() ; i++)
					{
						// The index counts every menu component, separators included, so
						// getItem(i) picks the same slot. A component matched by name must be a
						// MenuWrapper, or the cast below fails.
						if (parentMenu.getMenuComponent(i).getName()!= null &&
							parentMenu.getMenuComponent(i).getName().equals(name[j]))
						{
							item=parentMenu.getItem(i);
							break;
						}
					}
					if (i<parentMenu.getMenuComponentCount())
					{
						// We found one.
						parentMenu=(MenuWrapper)item;
					}
					else
					{
						// Not found. Abort.
						throw new ApplicationException("Error 106: Menu " + name[j] +
								"has not been previously defined." +
								"Make sure that any modules that this module depends on " +
								"have been defined");						
					}
				}
				//Finally attach the menu 
				mh.attach(parentMenu);
			}
			else
			{
				// Did not find the menu
				throw new ApplicationException("Error 106: Menu \"" + name[0] +
						"\" has not been previously defined." +
						"Make sure that any modules that this module depends on " +
						"have been defined");							
			}
		}
		else
		{
			// An empty path means a top-level menu. MenuWrapper inserts itself into menuList by
			// weight, and the other shown wrappers throw.
			mh.attach(menuList);
		}
		
		
		
	}

	public void processGoVisual() throws ApplicationException
	{
	}

	public void processGo() throws ApplicationException
	{
		int i;
		
		// menuList is already sorted by weight, so the menus reach the bar in that order.
		for (i=0 ; i<menuList.size() ; i++)
		{
			menuBar.add(menuList.get(i));
		}
		// Refreshes the bar after all top-level menus have been added in one batch.
		menuBar.updateUI();
	}

	public void removeMenuHelperAt(MenuHelper mh)
			throws ApplicationException
	{
	}

	/**
	 * Walks the path with the same rules as registerMenuHelper, but returns false instead of
	 * throwing.
	 */
	public boolean hasMenuHelper(String name)
	{
		int i, j;
		MenuWrapper parentMenu=null;
		JMenuItem item=null;
		String [] elements=null;
		
		
		// An empty name would split into [""] and be compared against the menu names, so it is
		// rejected early.
		if (name.length() == 0)
		{
			return(false);
		}
		
		elements=name.split("\\.");
		
		// The first item in the array is the menu. All other items are
		// sub-menus. Try to scan for the top level menu item.
		for (i=0 ; i<menuList.size() ; i++)
		{
			if (menuList.get(i).getName() != null && 
				menuList.get(i).getName().equals(elements[0]))
			{
				parentMenu=menuList.get(i);
				break;
			}
		}
		
		if (i<menuList.size())
		{
			// Found the top menu now try to traverse the tree
			// and see if we can find the rest of the menu items.
			for (j=1 ; j<elements.length ; j++)
			{
				// Try to get a sub-menu
				for (i=0 ; i<parentMenu.getMenuComponentCount() ; i++)
				{
					if (parentMenu.getMenuComponent(i).getName()!= null &&
						parentMenu.getMenuComponent(i).getName().equals(elements[j]))
					{
						item=parentMenu.getItem(i);
						break;
					}
				}
				if (i<parentMenu.getMenuComponentCount())
				{
					// We found one.
					parentMenu=(MenuWrapper)item;
				}
				else
				{
					// Not found. Abort.
					return(false);						
				}
			}
			// The whole path was found
			return(true);
		}
		// Did not find the menu
		return(false);
	}

}
