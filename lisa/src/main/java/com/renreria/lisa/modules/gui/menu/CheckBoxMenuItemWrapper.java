package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;

/**
 * This class wraps a JCheckBoxMenuItem. The only advantage of this class over a
 * JCheckBoxMenuItem is that it implements the MenuHelper interface. This
 * interface defines the contract between this class and the MenuService.
 */
public class CheckBoxMenuItemWrapper extends JCheckBoxMenuItem implements
		MenuHelper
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

	public CheckBoxMenuItemWrapper()
	{
		super();
	}

	public CheckBoxMenuItemWrapper(String text)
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
		// -100 is far from any index, so i - nullIndex == 1 holds only when the item just before i
		// is a separator. JMenu.getItem returns null for separators. Every non-separator item must
		// implement MenuHelper, or the cast fails.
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
				// If the first heavier item directly follows a separator, insert before that
				// separator. Example: [A(1), sep, B(5)] with weight 3 gives i=2 and nullIndex=1,
				// so the result is [A, box, sep, B]. On equal weights the new item goes after the
				// existing ones.
				if (i - nullIndex == 1)
				{
					parentMenu.insert(this, i - 1);
				}
				else
				{
					parentMenu.insert(this, i);
				}
				break;
			}
		}
		// The loop ended without a break, so no item is heavier and this one goes at the end.
		if (i >= parentMenu.getItemCount())
		{
			parentMenu.add(this);
		}

	}

	public void attach(ArrayList<MenuWrapper> rootMenu)
			throws ApplicationException
	{
		throw new ApplicationException(
				"Error 104: Checkboxes cannot be attached to the JMenuBar");
	}

}
