package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;

/**
 * One of the interesting things about the menu service is that an almost
 * limitless number of separators can be placed within the menu. This becomes
 * very problematic when trying to attach items to the menu as the menu service needs to figure
 * out where to position things. This class provides the opportunity to place
 * one of these seperators in a very deterministic place within the menu. They
 * can be used to help mark the end of a menu too.
 */
public class MenuSeparatorWrapper implements MenuHelper
{

	/**
	 * The path relative to the root of the menu that this item is to be placed
	 * in.
	 */
	private String menuPath="";

	/**
	 * The weight defines the weight of this item. The menu service will sort
	 * the menu items in the menu according to their weight. Lighter items will
	 * bubble to the top.
	 */
	private int weight=0;

	public String getMenuPath()
	{
		return menuPath;
	}

	public void setMenuPath(String menuPath)
	{
		this.menuPath = menuPath;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	/**
	 * Inserts a separator directly before the first heavier item, marking the end of the lighter
	 * items. Unlike the item wrappers, no position adjustment is made near existing separators.
	 */
	public void attach(MenuWrapper rootItem) throws ApplicationException
	{
		int i, nullIndex = -100;

		for (i = 0; i < rootItem.getItemCount(); i++)
		{
			// A null slot is an existing separator and is never compared by weight.
			MenuHelper mh = (MenuHelper)rootItem.getItem(i);
			if (mh == null)
			{
				nullIndex = i;
			}
			else if (mh.getWeight() > this.getWeight())
			{
				rootItem.insertSeparator(i);
				break;
			}
		}
		// No heavier item was found, so the separator goes last and closes the menu.
		if (i >= rootItem.getItemCount())
		{
			rootItem.addSeparator();
		}

	}

	public void attach(ArrayList<MenuWrapper> rootItemList)
			throws ApplicationException
	{
		// A JMenuBar holds only top-level menus here, so a separator has nowhere to go.
		throw new ApplicationException(
				"Error 107: Separators cannot be attached to the JMenuBar");
	}

}
