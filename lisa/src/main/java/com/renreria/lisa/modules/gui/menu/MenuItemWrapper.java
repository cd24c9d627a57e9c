package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;

import javax.swing.JMenuItem;

/**
 * This class wraps a JMenuItem. The only advantage of this class over a
 * JMenuItem is that it implements the MenuHelper interface. This interface
 * defines the contract between this class and the MenuService. This class is
 * intended to make the management of the menu easier.
 */
public class MenuItemWrapper extends JMenuItem implements MenuHelper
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

	public MenuItemWrapper()
	{
		super();
	}

	public MenuItemWrapper(String text)
	{
		super(text);
	}

	public MenuItemWrapper(String text, int mnemonic)
	{
		super(text, mnemonic);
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

	public void attach(MenuWrapper rootItem)
	{
		// The sentinel -100 is never one below a real index, so i - nullIndex == 1 holds only
		// right after a separator.
		int i, nullIndex = -100;

		for (i = 0; i < rootItem.getItemCount(); i++)
		{
			MenuHelper mh = (MenuHelper)rootItem.getItem(i);
			if (mh == null)
			{
				nullIndex = i;
			}
			else if (mh.getWeight() > this.getWeight())
			{
				// If the heavier item directly follows a separator, insert at i, after the
				// separator, so this item heads the group below it.
				if (i - nullIndex == 1)
				{
					rootItem.insert(this, i);
				}
				else
				{
					// If the heavier item is the last one before a separator, insert at i,
					// before it, so the weight order holds. Example: [A(1), B(5), sep] with weight 3
					// gives [A, new, B, sep].
					if ((i < rootItem.getItemCount() - 1)
						&& (((MenuHelper)rootItem.getItem(i + 1)) == null))
					{
						rootItem.insert(this, i);
					}
					else
					{
						rootItem.insert(this, i);
					}
				}
				break;
			}
		}
		// No heavier item was found, so this item is appended. Equal weights keep registration
		// order.
		if (i >= rootItem.getItemCount())
		{
			rootItem.add(this);
		}

	}

	public void attach(ArrayList<MenuWrapper> rootItemList)
			throws ApplicationException
	{
		throw new ApplicationException(
				"Error 105: MenuItems cannot be attached to the JMenuBar");
	}

}
