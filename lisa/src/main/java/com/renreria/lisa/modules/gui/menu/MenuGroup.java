/*
 * Groups menu items so they share one weight and menu path and land side by side in a parent menu.
 * The group's weight is stamped on each item as it is added and again whenever it changes.
 * Attaching inserts every item in add order just before the first heavier entry, optionally
 * wrapped in separators. For the menu bar, each item attaches itself instead.
 */
package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.JMenuItem;

public class MenuGroup implements MenuHelper
{

	private ArrayList<JMenuItem> menuItems=new ArrayList<JMenuItem>();
	private int weight;
	private String menuPath="";
	private boolean topSeparatorEnable;
	private boolean bottomSeparatorEnable;

	/**
	 * Items copy the group's weight and path when added, and setMenuPath does not update items
	 * already added, so set the path first.
	 */
	public void add(MenuItemWrapper mih)
	{
		mih.setWeight(weight);
		mih.setMenuPath(this.getMenuPath());
		menuItems.add(mih);
	}

	public void add(MenuWrapper mw)
	{
		mw.setWeight(weight);
		mw.setMenuPath(this.getMenuPath());
		menuItems.add(mw);
	}

	public void add(CheckBoxMenuItemWrapper cbmi)
	{
		cbmi.setWeight(weight);
		cbmi.setMenuPath(this.getMenuPath());
		menuItems.add(cbmi);
	}

	public void add(RadioButtonMenuItemWrapper rbmi)
	{
		rbmi.setWeight(weight);
		menuItems.add(rbmi);
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
		ListIterator<JMenuItem> i = menuItems.listIterator();
		while (i.hasNext())
		{
			// This cast holds because every add overload takes a MenuHelper type.
			MenuHelper mh = (MenuHelper)i.next();
			mh.setWeight(this.weight);
		}
	}

	public String getMenuPath()
	{
		return menuPath;
	}

	public void setMenuPath(String menuPath)
	{
		this.menuPath = menuPath;
	}

	public boolean isTopSeparatorEnable()
	{
		return topSeparatorEnable;
	}

	public void setTopSeparatorEnable(boolean topSeparatorEnable)
	{
		this.topSeparatorEnable = topSeparatorEnable;
	}

	public boolean isBottomSeparatorEnable()
	{
		return bottomSeparatorEnable;
	}

	public void setBottomSeparatorEnable(boolean bottomSeparatorEnable)
	{
		this.bottomSeparatorEnable = bottomSeparatorEnable;
	}

	public void attach(MenuWrapper rootItem)
	{
		int i, nullIndex = -100;

		for (i = 0; i < rootItem.getItemCount(); i++)
		{
			// JMenu.getItem returns null for separators, so they are skipped. The strict
			// comparison places the group after items of equal weight.
			MenuHelper mh = (MenuHelper)rootItem.getItem(i);
			if (mh == null)
			{
				nullIndex = i;
			}
			else if (mh.getWeight() > this.getWeight())
			{
				// Example: in [A(1), B(5)], a weight-3 group of X and Y with both separators gives
				// pos 1 and then [A, sep, X, Y, sep, B].
				int pos = i;
				if (topSeparatorEnable)
				{
					rootItem.insertSeparator(pos++);
				}
				ListIterator<JMenuItem> items = menuItems.listIterator();
				while (items.hasNext())
				{
					rootItem.insert(items.next(), pos++);
				}
				if (bottomSeparatorEnable)
				{
					rootItem.insertSeparator(pos++);
				}
				break;
			}
		}
		// This is reached when no entry is heavier, including an empty menu, so the group goes at
		// the end.
		if (i >= rootItem.getItemCount())
		{
			if (topSeparatorEnable)
			{
				rootItem.addSeparator();
			}
			ListIterator<JMenuItem> items = menuItems.listIterator();
			while (items.hasNext())
			{
				rootItem.add(items.next());
			}
			if (bottomSeparatorEnable)
			{
				rootItem.addSeparator();
			}
		}

	}

	public void attach(ArrayList<MenuWrapper> rootItemList)
			throws ApplicationException
	{
		ListIterator<JMenuItem> i = menuItems.listIterator();
		while (i.hasNext())
		{
			// The separator flags are ignored here. Shown MenuWrapper items sort themselves into
			// the list by weight, while the other shown item types throw ApplicationException.
			MenuHelper mh = (MenuHelper)i.next();
			mh.attach(rootItemList);
		}
	}

}
