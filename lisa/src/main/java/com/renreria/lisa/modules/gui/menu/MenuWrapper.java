package com.renreria.lisa.modules.gui.menu;

import java.util.ArrayList;

import javax.swing.JMenu;

/**
 * This class wraps a JMenu. The only advantage of this class over a JMenu is
 * that it implements the MenuHelper interface. This interface defines the
 * contract between this class and the MenuService. This class is intended to
 * make the management of the menu easier.
 * 
 * NOTE: Do not give this a title when you create it and always use the
 * setName() method to name the menu instead.
 */
public class MenuWrapper extends JMenu implements MenuHelper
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

	public MenuWrapper()
	{
		super();
	}

	public MenuWrapper(String text)
	{
		super(text);
	}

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

	public void attach(MenuWrapper parentMenu)
	{
		// The sentinel -100 is never one below a real index, so i - nullIndex == 1 holds only
		// right after a separator.
		int i, nullIndex = -100;

		for (i = 0; i < parentMenu.getItemCount(); i++)
		{
			MenuHelper mh = (MenuHelper)parentMenu.getItem(i);
			if (mh == null)
			{
				nullIndex = i;
			}
			else if (mh.getWeight() > this.getWeight())
			{
				// If the heavier item directly follows a separator, insert at i, after the
				// separator, so this menu heads the group below.
				if (i - nullIndex == 1)
				{
					parentMenu.insert(this, i);
				}
				else
				{
					// If the heavier item is the last one before a separator, insert at i,
					// ahead of it and within the same group.
					if ((i < parentMenu.getItemCount() - 1)
						&& ((MenuHelper)parentMenu.getItem(i + 1)) == null)
					{
						parentMenu.insert(this, i);
					}
					else
					{
						parentMenu.insert(this, i);
					}
				}
				break;
			}
		}
		if (i >= parentMenu.getItemCount())
		{
			parentMenu.add(this);
		}

	}

	/**
	 * Keeps rootItemList sorted by weight. Example: weights [1, 5, 9] and a new 5 insert at index
	 * 2, before the 9. Because the test is strict, equal weights keep registration order.
	 */
	public void attach(ArrayList<MenuWrapper> rootItemList)
	{
		int i;
		for (i = 0; i < rootItemList.size(); i++)
		{
			if (rootItemList.get(i).getWeight() > this.getWeight())
			{
				rootItemList.add(i, this);
				break;
			}
		}
		// No heavier menu was found, so this one is appended.
		if (i >= rootItemList.size())
		{
			rootItemList.add(this);
		}

	}

}
