package com.renreria.lisa.modules.gui.menu;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;

import javax.swing.JRadioButtonMenuItem;

/**
 * This class wraps a JRadioButtonMenuItem. The only advantage of this class
 * over a JRadioButtonMenuItem is that it implements the MenuHelper interface.
 * This interface defines the contract between this class and the MenuService.
 * You should manage button groups manually where possible. Radio button menu
 * items should always be grouped together using a button group.
 */
public class RadioButtonMenuItemWrapper extends JRadioButtonMenuItem implements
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

	public RadioButtonMenuItemWrapper()
	{
		super();
	}

	public RadioButtonMenuItemWrapper(String text)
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
		// The sentinel -100 is never one below a real index, so i - nullIndex == 1 holds only when
		// the slot before i is a separator. getItem returns null there.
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
				// separator, at i - 1, so this button ends the group above. Example: [A(1), sep,
				// B(5)] with weight 3 gives [A, radio, sep, B].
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
		// No heavier item was found, so this one is appended. Equal weights keep registration
		// order.
		if (i >= parentMenu.getItemCount())
		{
			parentMenu.add(this);
		}

	}

	public void attach(ArrayList<MenuWrapper> rootMenu)
			throws ApplicationException
	{
		throw new ApplicationException(
				"Error 108: RadioButtons cannot be attached to the JMenuBar");
	}

}
