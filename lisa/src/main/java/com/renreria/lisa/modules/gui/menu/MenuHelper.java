package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;

/**
 * Wrappers for JMenuItem must implements this interface if they are going to be
 * registered with the MenuService directly. This interface specifies the
 * contract between the wrapper that represents the component to be attached to
 * the menu and the service that manages the menu.
 */
public interface MenuHelper
{

	/**
	 * Gets the path to the root of the parent item for this menu item.
	 * 
	 * @return The path as a string.
	 */
	public String getMenuPath();

	/**
	 * Sets the path to the root of the parent item for this menu item.
	 * 
	 * @param menuPath
	 *            The path as a string.
	 */
	public void setMenuPath(String menuPath);

	/**
	 * Gets the weight of this menu item.
	 * 
	 * @return The weight.
	 */
	public int getWeight();

	/**
	 * Sets the weight of this menu item.
	 * 
	 * @param weight
	 *            The weight.
	 */
	public void setWeight(int weight);

	/**
	 * This method will be called by the menu service provided root menu item
	 * that this item will be attached to. It should be used by implementing
	 * classes to attach themselves to the root menu in a prescribed manner.
	 * Typically implementing classes will inspect the list of items and insert
	 * themeselves depending on their weight using some prescribed algorithm.
	 * 
	 * @param rootItem
	 *            The JMenu item which represents the root menu for a list of
	 *            other submenu items.
	 * @throws ApplicationException
	 *             If there is an internal error.
	 */
	public void attach(MenuWrapper rootItem) throws ApplicationException;

	/**
	 * This method will be called by the menu service provided root menu item
	 * that this item will be attached to. It should be used by implementing
	 * classes to attach themselves to the root menu in a prescribed manner.
	 * Handles the special case of attaching a top level menu item to the JMenu
	 * bar. The logic in this case is different as we want to sort the list, but
	 * the bar wrapper does not wrap around an AbstractButton class so we have
	 * to work with the list instead.
	 * 
	 * @param rootItem
	 *            The JMenuBar item which represents the root menu for a list of
	 *            other submenu items.
	 * @throws ApplicationException
	 *             If there is an internal error.
	 */
	public void attach(ArrayList<MenuWrapper> rootItem)
			throws ApplicationException;

}
