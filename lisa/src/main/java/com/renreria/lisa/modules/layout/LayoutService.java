package com.renreria.lisa.modules.layout;

import com.renreria.lisa.core.ApplicationException;

import java.awt.image.BufferedImage;
import java.util.Set;

/**
 * A series of helper methods available as a service made by the laout module.
 */
public interface LayoutService
{
	/**
	 * Adds a new LayoutGenerator to the list of generators.
	 *
	 * @param name           the unique name of the LayoutGenerator instance.
	 * @param layoutGenerator      LayoutGenerator to register in the layout manager.
	 * @throws ApplicationException if the name given already exists in the list.
	 */
	public void addLayoutGenerator(String name, LayoutGenerator layoutGenerator) throws ApplicationException;

	/**
	 * Removes the given LayoutGenerator instances from the list of layout generators.
	 *
	 * @param name                  the name of the LayoutGenerator to remove.
	 * @return the removed LayoutGenerator instance.
	 * @throws ApplicationException if the name given was not found in the list.
	 */
	public LayoutGenerator removeLayoutGenerator(String name) throws ApplicationException;

	/**
	 * Returns a set of registered LayoutGenerator names in the LayoutManager.
	 *
	 * @return set of type String, representing names of LayoutGenerators.
	 * @throws ApplicationException If the layoutGenerators map is empty.
	 */
	public Set<String> getLayoutGeneratorNames() throws ApplicationException;

	/**
	 * Returns the names of the registered LayoutGenerators whose layout matches the given species or has no species.
	 *
	 * @return set of type String, representing names of LayoutGenerators.
	 * @throws ApplicationException If the layoutGenerators map is empty.
	 */
	public Set<String> getLayoutGeneratorNamesBySpecies(String species) throws ApplicationException;

	/**
	 * Returns the layout for the given name.
	 *
	 * @param name The name of the layout to retrieve.
	 * @return the layout
	 * @throws ApplicationException If the layout can't be found, or if no LayoutGenerators are registered.
	 */
	public Layout getLayout(String name) throws ApplicationException;

	/**
	 * Returns the image or schematic (icon-like image) representing the schematic for this layout.
	 * @param name The name of the layout to retrieve.
	 * @return the schematic BuffereImage image representing the layout.
	 * @throws ApplicationException if hte layout can't be found.
	 */
	public BufferedImage getLayoutSchematic(String name) throws ApplicationException;

	/**
	 * @param name The name of the layout to check for, which is used to register the layout.
	 * @return True if a layout has been registeres yet.
	 */
	public boolean isLayoutRegistered(String name);

	/**
	 * @param species The name of the species to retrieve the LayoutGenerator name by.
	 * @return The name of the LayoutGenerator that was used in the setDefaultLayoutGeneratorNameBySpecies.
	 * @throws ApplicationException if no entry can be found for the given species.
	 */
	public String getDefaultLayoutGeneratorNameBySpecies(String species) throws ApplicationException;

	/**
	 * @param species The name of the species to check in this flag has been set yet.
	 * @return True if the species has been set yet.
	 */
	public boolean isDefaultLayoutGeneratorNameBySpeciesRegistered(String species);

	/**
	 * Sets the LayoutGenerator that should be used for a particular species. If null is given for the "species" argument,
	 * that signifies that this layout should be returned for all species. If any other value is sent as the string, then
	 * the layout returned will only be used for that particular species since the key is a string.
	 *
	 * @param species   String flag indicating a particular species, or null for all species.
	 * @param layoutName name of the registered LayoutGenerator to set.
	 */
	public void setDefaultLayoutGeneratorNameBySpecies(String species, String layoutName) throws ApplicationException;


		/**
	 * Returns the names of the registered LayoutGenerators whose layout matches the given numbering or has no numbering.
	 *
	 * @return set of type String, representing names of LayoutGenerators.
	 * @throws ApplicationException If the layoutGenerators map is empty.
	 */
	public Set<String> getLayoutGeneratorNameByNumbering(String numbering) throws ApplicationException;


	/**
	 * @param numbering The name of the numbering to retrieve the LayoutGenerator name by.
	 * @return The name of the LayoutGenerator that was used in the setDefaultLayoutGeneratorNameByNumbering.
	 * @throws ApplicationException if no entry can be found for the given numbering.
	 */
	public String getDefaultLayoutGeneratorNameByNumbering(String numbering) throws ApplicationException;


	/**
	 * Sets the LayoutGenerator that should be used for a particular numbering. If null is given for the "numbering" argument,
	 * that signifies that this layout should be returned for all numbering. If any other value is sent as the string, then
	 * the layout returned will only be used for that particular numbering since the key is a string.
	 *
	 * @param numbering   String flag indicating a particular numbering, or null for all numbering.
	 * @param layoutName name of the registered LayoutGenerator to set.
	 */
	public void setDefaultLayoutGeneratorNameByNumbering(String numbering, String layoutName) throws ApplicationException;


}
