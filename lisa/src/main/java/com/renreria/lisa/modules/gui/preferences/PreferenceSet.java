package com.renreria.lisa.modules.gui.preferences;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameter;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A node in the preference tree. It holds child sets and GuiParameters, appears as an icon in the
 * dialog list, and builds its own panel.
 */
public interface PreferenceSet {

	/**
	 * Get the name of the PreferenceSet.
	 * 
	 * @return The name of the PreferenceSet.
	 */
	public String getName();

	/**
	 * Sets the name of the PreferenceSet.
	 * 
	 * @param name
	 *            The name of the PreferenceSet.
	 */
	public void setName(String name);

	/**
	 * Get the path of the PreferenceSet.
	 * 
	 * @return The path of the PreferenceSet.
	 */
	public String getPath();

	/**
	 * This sets the path of the PreferenceSet. This is used to specify
	 * sub-menus.
	 * 
	 * 1) The preference set is a regular set, added to the current path. <br>
	 * To do this, you would call add(preferenceSet) and set the path<br>
	 * to be the first item in the breadcrumb-style path preceding the name.<br>
	 * 2) The preference set is the FINAL item in the set, and not part of a<br>
	 * deeper hierarchy. In this case, the path ends in a "/". <br>
	 * To do this, you would call append(preferenceSet), so you are adding<br>
	 * a preference set to the current set.
	 * 
	 * Examples. 1) mySet
	 * 
	 * This depicts a preference set whose path is the root, and is added to the
	 * current set.
	 * 
	 * 2) level1/levelMyPath1/mySet
	 * 
	 * This depicts a preference set whose path is is two levels deep, where
	 * the first level is level1, and the second level is levelMyPath1.
	 * 
	 * 3) /
	 * 
	 * This depicts a preference set whose path is the root, and is added to the
	 * current set.
	 * 
	 * 4) /mySet/ (or mySet/)
	 * 
	 * This depicts a preference set whose path is the root, and is added to the
	 * current set.
	 * 
	 * 5) /levelMyPath1/levelSubPath2/
	 * 
	 * This depicts a preference set whose path is is two levels deep, where
	 * the first level is levelMyPath1, and the second level is levelSubPath2.
	 * 
	 * Note that in examples #3 and #4, the fact that the path ends in "/"
	 * gives the information that the preference set should be the  
	 * FINAL item in the set and not part of a deeper hierarchy.
	 * 
	 * @param path
	 *            The path of the PreferenceSet.
	 */
	public void setPath(String path);

	/**
	 * This gets the weight of the preference set.
	 * 
	 * @return The weight of the preference set.
	 */
	public int getWeight();

	/**
	 * This provides a hint as to where in the Graphical User <br>
	 * Interface to place the Preference Set. If not specified, it will be <br>
	 * inserted into the end of the sub-menu set it is specified to be in.<br>
	 * <br>
	 * Larger weights are pushed more to the end of the menu.<br>
	 * 
	 * @param weight
	 */
	public void setWeight(int weight);

	/**
	 * Gets the Icon of the Preference Set.
	 * 
	 * @return the Icon of the Preference Set.
	 */
	public Icon getIcon();

	/**
	 * Sets the Icon of the Preference Set.
	 * 
	 * @param icon
	 *            the Icon of the Preference Set.
	 */
	public void setIcon(Icon icon);

	/**
	 * Adds a PreferenceSet. <br>
	 * NOTE: This method should be used when adding a new sub-sub-set, for<br>
	 * example, as shown in example #1 of setPath(String path)<br>
	 * If this set is for adding a PreferenceSet whose path is the final item specified, use
	 * append(PreferenceSet set), for example, as shown in example #2 of 
	 * setPath(String path).
	 * 
	 * @param set
	 *            The PreferenceSet to add.
	 */
	public void add(PreferenceSet set);

	/**
	 * Inserts a PreferenceSet at the specified index
	 * 
	 * @param set
	 *            the PreferenceSet
	 * @param index
	 *            the index
	 */
	public void insert(PreferenceSet set, int index);

	/**
	 * Get a specified PreferenceSet from the group of PreferenceSets.
	 * 
	 * @param index
	 *            The index of the PreferenceSet.
	 * @return The PreferenceSet.
	 */
	public PreferenceSet getSet(int index);

	/**
	 * Get the index of the specified PreferenceSet.
	 * 
	 * @param set
	 *            The PreferenceSet to look for.
	 * @return The index of the PreferenceSet or -1 if it wasn't found.
	 */
	public int getIndex(PreferenceSet set);

	/**
	 * Get the number of PreferenceSet added to this PreferenceSet.
	 * 
	 * @return The number of PreferenceSet added.
	 */
	public int getSetCount();
	
	/**
	 * This returns the total number of PreferenceSet added to this set,
	 * plus all sub-sets of the sub-sets. In other words, the total subset. 
	 * 
	 * @return The total number of sub-sets.
	 */
	public int getSubSetCount();

	/**
	 * Appends a PreferenceSet as the final item.  
	 * NOTE: This method should be used when adding a new PreferenceSet 
	 * whose final item is specified in the path, for example, as shown 
	 * in example #2 of setPath(String path).
	 * @param preferenceSet
	 */
	public void append(PreferenceSet preferenceSet) throws ApplicationException;
	
	/**
	 * This is set by the implementing class and is used to store the String
	 * that will be used to label the icon. To set the tool tip for the label,
	 * use setToolTipText(String)
	 * 
	 * @param iconLabel
	 */
	public void setIconLabel(String iconLabel);
	
	/**
	 * This is used to restore the String that will be used to
	 * label the icon. To retrieve the tool tip for the label,
	 * use getToolTipText();
	 * 
	 * @return The icon label.
	 */
	public String getIconLabel();

	/**
	 * PreferenceListCellRenderer shows this as the tool tip of the icon. getIconLabel supplies the
	 * text beneath the icon, and a null label gets a placeholder.
	 */
	public void setToolTipText(String toolTipText);

	public String getToolTipText();

	/**
	 * This adds a GuiParameter to the set.
	 * 
	 * @param parameter
	 *            A GuiParameter object.
	 */
	public void add(GuiParameter parameter) throws ApplicationException;

	/**
	 * The overload of add is chosen by the compile-time type of the argument.
	 */
	public void add(GuiParameterData parameter) throws ApplicationException;

	/**
	 * This returns the GuiParameter at the desired index.
	 * 
	 * @param index
	 *            The desired GuiParameter index.
	 * @return The GuiParameter at the index.
	 */
	public GuiParameter getParameter(int index);

	/**
	 * This returns the number of GuiParameter objects added to the set.
	 * 
	 * @return The number GuiParameter objects added to this set.
	 */
	public int getParameterCount();

	/**
	 * This creates the Gui components that show the parameters contained in
	 * this set. Note that we are only providing a reference, and that we can
	 * thus return the JPanel again and again for the same set. But the JPanel
	 * can only be created once.
	 * 
	 * @return The JPanel that represents this set.
	 */
	public JPanel createGui() throws ApplicationException;

	/**
	 * For the general set, PreferenceGuiModule fills the title from the resource bundle.
	 */
	public String getTitle();

	public void setTitle(String title);

	/**
	 * Parent links and child sets form the tree. A set with two children, one of which holds three
	 * more, has getSetCount 2 and getSubSetCount 5.
	 */
	public PreferenceSet getParent();

	public void setParent(PreferenceSet parent);

	public boolean isSubSet();

	public void setSubSet(boolean subSet);

	/**
	 * This sets the border visibility of the PreferenceSet when it is
	 * shown in the GUI.<br>
	 * <br>
	 * 
	 * @param borderVisible
	 *            If TRUE, then the border is shown.
	 */
	public void setBorderVisible(boolean borderVisible);

	/**
	 * This returns the visibility state of the border.
	 * 
	 * @return If TRUE, then the border is visible.
	 */
	public boolean isBorderVisible();

}
