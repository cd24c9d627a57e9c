package com.renreria.lisa.modules.gui.iconhelpers;

import com.renreria.lisa.core.ApplicationException;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Icon utilities offered to other modules and implemented by IconHelperModule. Every method
 * declares ApplicationException. For generateSandwich only the middle icon is required: null back
 * or front icons are skipped, and the form without a size takes the middle icon's width and
 * height. The updateButton and buildButton methods derive the disabled, rollover and pressed
 * images from one icon, so that icon's size fixes the size of all four button states.
 */
public interface IconHelperService
{
	/**
	 * Takes three icons and draws them on top of each other. If a icon is null 
	 * is considered transparent. The final dimensions are the same as those 
	 * from the middle icon. If there are possitioning issues it is recommended 
	 * to use the other form of this method.
	 *
	 * @param middleIcon MiddleIcon for the sandwich.
	 * @param backIcon BackIcon for the sandwich.
	 * @param frontIcon FrontIcon for the sandwich.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the middle icon is null.
	 * @return The resulting icon sandwich
	 */
	public Icon generateSandwich(Icon middleIcon, Icon backIcon, Icon frontIcon) throws ApplicationException;

	/**
	 * Takes three icons and draws them on top of each other. If a icon is null 
	 * is considered transparent. The final dimensions will be: finalWidth = widthPixels,
	 * and finalHeight = heightPixels
	 *
	 * @param middleIcon MiddleIcon for the sandwich.
	 * @param backIcon BackIcon for the sandwich.
	 * @param frontIcon FrontIcon for the sandwich.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the middle icon is null.
	 * @return The resulting icon sandwich
	 */
	public Icon generateSandwich(int widthPixels, int heightPixels, Icon middleIcon, Icon backIcon, Icon frontIcon) throws ApplicationException;

	/**
	 * Rescale a given icon to have a certain size given by height and width.
	 * Warning: this can produce very bad icons.
	 *
	 * @param icon The given icon.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 * @return Produces a scaled icon.
	 */
	public Icon scaleIcon(Icon icon, int iconWidth, int iconHeight) throws ApplicationException;

	/**
	 * Updates a button created with the no parameter Constructor with a given 
	 * icon's name.
	 *
	 * @param button The button.
	 * @param iconName The given icon's name.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 */
	public void updateButton(AbstractButton button, String iconName) throws ApplicationException;

	/**
	 * Updates a button created with the no parameter Constructor with a given icon.
	 *
	 * @param button The button.
	 * @param icon The given icon.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 */
	public void updateButton(AbstractButton button, Icon icon) throws ApplicationException;

	/**
	 * Creates a common property button from the specified icon.
	 *
	 * @param icon The given icon.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 * @return A button with a specified icon.
	 */
	public JButton buildButton(Icon icon) throws ApplicationException;
}
