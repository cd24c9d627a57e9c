package com.renreria.lisa.modules.layout;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Module that manages imaging layouts. Layouts are provided by LayoutGenerator objects registered via the
 * addLayoutGenerator method.
 * <p/>
 * The default layout per species and per numbering is stored cluster/database wide in the cluster properties.
 */
public class LayoutModule extends Module implements LayoutService, PropertiesListener
{
	/**
	 * Set in initialize; destroy uses it too, so destroy assumes initialize already ran.
	 */
	private DebuggerService bug;
	private PropertiesService propertiesService;
	/**
	 * Generator name to generator. addLayoutGenerator keeps names unique, and getLayout and
	 * getLayoutSchematic look generators up by the same name.
	 */
	private Map<String, LayoutGenerator> layoutGenerators = new HashMap<String, LayoutGenerator>();
	/**
	 * A null key holds the default for all species. HashMap accepts a null key, and the lookup
	 * fallback in getDefaultLayoutGeneratorNameBySpecies depends on that.
	 */
	private HashMap<String, String> speciesToLayoutMap = new HashMap<String, String>();
	/**
	 * Same scheme as speciesToLayoutMap, keyed by numbering instead of species.
	 */
	private HashMap<String, String> numberingToLayoutMap = new HashMap<String, String>();
	
	public List<String> moduleDependencies()
	{
		// initialize fetches both modules by these names, so they must stay listed here.
		return Arrays.asList("debugger", "properties");
	}

	public void initialize(Properties startup) throws ApplicationException
	{
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();	
		bug = ((DebuggerService) moduleManager.getModule("debugger"));
		propertiesService = ((PropertiesService) moduleManager.getModule("properties"));
		bug.logMessage(this, "LayoutModule is initializing...");
		// Registering leads to clusterPropertiesAvailable, which loads both default maps. Until it
		// runs, the maps hold only what the setters added, and default lookups for anything else
		// throw.
		propertiesService.addPropertiesListener(this);
	}

	/**
	 * Called when cluster properties becomes available, restores intial values from the clsuter properties.
	 *
	 * @throws com.renreria.lisa.core.ApplicationException
	 */
	public void clusterPropertiesAvailable() throws ApplicationException
	{
		// Both maps are cleared and reloaded, so any in-memory entry whose save failed is dropped
		// here.
		getSpeciesToLayoutMap();
		getNumberingToLayoutMap();
	}

	public void destroy() throws ApplicationException
	{
		bug.logMessage(this, "LayoutModule is shutting down...");
	}

	/**
	 * Adds a new LayoutGenerator to the list of generators.
	 *
	 * @param name           the unique name of the LayoutGenerator instance.
	 * @param layoutGenerator      LayoutGenerator to register in the layout manager.
	 * @throws ApplicationException if the name given already exists in the list.
	 */
	public void addLayoutGenerator(String name, LayoutGenerator layoutGenerator) throws ApplicationException
	{
		// A second registration under the same name is refused rather than replacing the existing
		// generator.
		if (layoutGenerators.containsKey(name))
		{
			throw new ApplicationException("Error 185: The given name, " + name + ", is already associated " +
					"with another layoutGenerator. Make sure to specify unique LayoutGenerator names.");
		}
		layoutGenerators.put(name, layoutGenerator);
	}

	/**
	 * Removes the given LayoutGenerator instances from the list of layout generators.
	 *
	 * @param name                  the name of the LayoutGenerator to remove.
	 * @return the removed LayoutGenerator instance.
	 * @throws ApplicationException if the name given was not found in the list.
	 */
	public LayoutGenerator removeLayoutGenerator(String name) throws ApplicationException
	{
		if (!layoutGenerators.containsKey(name))
		{
			throw new ApplicationException("Error 186: The given LayoutGenerator name, " + name + ", was not found in the" +
					" the LayoutGenerator list.");
		}

		return layoutGenerators.remove(name);
	}

	/**
	 * Returns a set of registered LayoutGenerator names in the LayoutManager.
	 *
	 * @return set of type String, representing names of LayoutGenerators.
	 * @throws ApplicationException If the layoutGenerators map is empty.
	 */
	public Set<String> getLayoutGeneratorNames() throws ApplicationException
	{
		if (layoutGenerators.isEmpty())
		{
			throw new ApplicationException("Error 187: The LayoutGenerator list in the LayoutManager is empty.");
		}

		// This is the map's live key view, not a copy. Later adds and removes show through it, and
		// removing a name from it unregisters that generator.
		return layoutGenerators.keySet();
	}

	public Set<String> getLayoutGeneratorNamesBySpecies(String species) throws ApplicationException
	{
		if (layoutGenerators.isEmpty())
		{
			throw new ApplicationException("Error 187: The LayoutGenerator list in the LayoutManager is empty.");
		}

		// A layout with no species matches any request, and a null request matches every layout.
		// With A (species null), B ("dog") and C ("cat"), "dog" gives {A, B} and null gives {A, B,
		// C}.
		Set<String> layouts = new HashSet<String>();
		for(String key : layoutGenerators.keySet())
		{
			// getLayout calls generateLayout, so each call builds every registered layout once.
			Layout layout = getLayout(key);

			/* if the layout has null for a the value of the "species" variable, then any given species matches. */
			if(layout.getSpecies()==null)
			{
				layouts.add(key);
			}
			else if(species==null)
			{
				layouts.add(key);
			}
			else if(species !=null && species.equals(layout.getSpecies()))
			{
				layouts.add(key);
			}
		}

		return layouts;
	}

	public Layout getLayout(String name) throws ApplicationException
	{
		//chekc to see if layouts have been loaded yet
		if (layoutGenerators.isEmpty())
		{
			throw new ApplicationException("Error 187: The LayoutGenerator list in the LayoutManager is empty.");
		}

		// check to see if this layout has been registered
		if (!layoutGenerators.containsKey(name))
		{
			throw new ApplicationException("Error 188: The given LayoutGenerator name, " + name + ", was not found in the" +
					" LayoutGenerator list in the LayoutModule.");
		}

		// use the LayoutGenerator to get the layout
		LayoutGenerator layoutGenerator = layoutGenerators.get(name);
		// This module keeps no copy of the layout; every call goes to the generator.
		return layoutGenerator.generateLayout(name);
	}

	public BufferedImage getLayoutSchematic(String name) throws ApplicationException
	{
		//chekc to see if layouts have been loaded yet
		if (layoutGenerators.isEmpty())
		{
			throw new ApplicationException("Error 187: The LayoutGenerator list in the LayoutManager is empty.");
		}

		// check to see if this layout has been registered
		if (!layoutGenerators.containsKey(name))
		{
			throw new ApplicationException("Error 188: The given LayoutGenerator name, " + name + ", was not found in the" +
					" LayoutGenerator list in the LayoutModule.");
		}

		// use the LayoutGenerator to get the schematic.
		LayoutGenerator layoutGenerator = layoutGenerators.get(name);
		// As in getLayout, the schematic comes from the generator on every call.
		return layoutGenerator.generateSchematic(name);
	}

	private ImageWrapper getBlankImage(int width, int height, String message)
	{
		BufferedImage blankImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) blankImage.getGraphics();
		g.setBackground(Color.GRAY);
		g.clearRect(0,0,width,height);
		Font font = new Font("SansSerif", Font.BOLD, 14);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();

		// find the width of the message:
		int messageWidth = fm.stringWidth(message);
		int messageHeight = fm.getAscent();

		// find the position for the message:
		int messageX = width/2-messageWidth/2;
		int messageY = height/2+messageHeight/2;
		g.setColor(Color.BLACK);
		g.drawString(message, messageX, messageY);

		ImageWrapper temp = new ImageWrapper();
		temp.setSourceImage(blankImage);
		return temp;
	}

	/**
	 * @param name The name of the layout to check for, which is used to register the layout.
	 * @return True if a layout has been registeres yet.
	 */
	public  boolean isLayoutRegistered(String name)
	{
		return layoutGenerators.keySet().contains(name);
	}

	/**
	 * @param species The name of the species to retrieve the LayoutGenerator name by.
	 * @return The name of the LayoutGenerator that was used in the setDefaultLayoutGeneratorNameBySpecies.
	 * @throws ApplicationException if no entry can be found for the given species.
	 */
	public String getDefaultLayoutGeneratorNameBySpecies(String species) throws ApplicationException
	{
        // The exact key is tried first, then the null-keyed default. With {null -> "A", "dog" ->
        // "B"}, "dog" gives "B", and both "cat" and null give "A". Without a null entry, "cat"
        // throws.
        String layoutName = speciesToLayoutMap.get(species);

        /* if we didnt find a layout for the species, but the given species isn't null, try giving the null default over it */
		if(layoutName == null && species !=null)
		{
			layoutName = speciesToLayoutMap.get(null);
		}
		
		/* if we found no entry, then throw exception */
		if(layoutName==null)
		{
			throw new ApplicationException("Error 189: Unable to find an entry for the given species key.");
		}
		return layoutName;
	}

	/**
	 * @param species The name of the species to check in this flag has been set yet.
	 * @return True if the species has been set yet.
	 */
	public boolean isDefaultLayoutGeneratorNameBySpeciesRegistered(String species)
	{
		// Checks the exact key only, with no null fallback. With {null -> "A"}, "cat" gives false
		// even though the default lookup for "cat" returns "A".
		if(speciesToLayoutMap.containsKey(species))
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the LayoutGenerator that should be used for a particular species. If null is given for the "species" argument,
	 * that signifies that this layout should be returned for all species. If any other value is sent as the string, then
	 * the layout returned will only be used for that particular species since the key is a string.
	 *
	 * @param species   String flag indicating a particular species, or null for all species.
	 * @param layoutName name of the registered LayoutGenerator to set.
	 * @throws  ApplicationException if the putting or setting back the LayoutGenerator changes because of problems with the database.
	 */
	public void setDefaultLayoutGeneratorNameBySpecies(String species, String layoutName) throws ApplicationException
	{
		// The name is not checked against registered generators. The whole map is then written to
		// cluster properties. If that save fails it is only logged, so the entry exists on this
		// node alone.
		speciesToLayoutMap.put(species, layoutName);
		putSpeciesToLayoutMap();
	}

	/**
	 * Applies the current layoutGeneratorNameBySpeciesMap to the Cluster properties map.
	 */
	private void putSpeciesToLayoutMap() throws ApplicationException
	{
		// OrmException is logged and not rethrown, so the caller returns normally after a failed
		// save.
		try
		{
			int count = speciesToLayoutMap.size();
			// The map is stored as a count plus indexed key/value pairs, where key i belongs with
			// value i. Indexes follow HashMap iteration order and can change between saves; only
			// the pairing matters.
			propertiesService.setClusterProperty("species.layout.count", "" + count);

			int i = 0;
			for (String species : speciesToLayoutMap.keySet())
			{
				String layoutName = speciesToLayoutMap.get(species);

				if (species == null)
				{
					// A null key is stored as the text "null" and turned back into null on load.
					// That text is therefore reserved for the all-species default.
					species = "null";
				}
				propertiesService.setClusterProperty("species.layout.key" + i, species);
				propertiesService.setClusterProperty("species.layout.value" + i, layoutName);
				i++;
			}
		}
		catch (OrmException e)
		{
			// include the error stack
			Application.getUtilities().getLogManager().warning("Unable to save cluster properties: " + e.getMessage(), e);
		}
	}

	/**
	 * Refreshes the speciesToLayoutMap from RDBMS, in case any other cluster node modified the speciesToLayoutMap map.
	 */
	private void getSpeciesToLayoutMap() throws ApplicationException
	{
		// The map is cleared first so it ends up holding only the stored entries.
		speciesToLayoutMap.clear();

		try
		{
			String sCount = propertiesService.getClusterProperty("species.layout.count");

			int count = 0;
			// A missing count means nothing was saved yet, and the map stays empty.
			if (sCount != null)
			{
				count = Integer.parseInt(sCount);
			}

			for (int i = 0; i < count; i++)
			{
				String species = propertiesService.getClusterProperty("species.layout.key" + i);
				String layoutName = propertiesService.getClusterProperty("species.layout.value" + i);
				// A pair missing below the stored count counts as corruption. The exception leaves
				// the map holding only the pairs read before the gap.
				if (species == null || layoutName == null)
				{
					throw new ApplicationException("Error 190: properties file is corrupted, unable to load species-layout mappings.");
				}

				// Reverses the "null" encoding done in putSpeciesToLayoutMap.
				if (species.equals("null"))
				{
					species = null;
				}

				speciesToLayoutMap.put(species, layoutName);
			}
		}
		catch (OrmException e)
		{
			// include the error stack
			Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(), e);
		}
	}
	
		public Set<String> getLayoutGeneratorNameByNumbering(String numbering) throws ApplicationException
	{
		if (layoutGenerators.isEmpty())
		{
			throw new ApplicationException("Error 187: The LayoutGenerator list in the LayoutManager is empty.");
		}

		// Same matching rule as getLayoutGeneratorNamesBySpecies, applied to each layout's
		// numbering.
		Set<String> layouts = new HashSet<String>();
		for(String key : layoutGenerators.keySet())
		{
			Layout layout = getLayout(key);

			/* if the layout has null for a the value of the "numbering" variable, then any given numbering matches. */
			if(layout.getNumbering()==null)
			{
				layouts.add(key);
			}
			else if(numbering==null)
			{
				layouts.add(key);
			}
			else if(numbering !=null && numbering.equals(layout.getNumbering()))
			{
				layouts.add(key);
			}
		}

		return layouts;
	}

	/**
	 * @param numbering The name of the numbering to retrieve the LayoutGenerator name by.
	 * @return The name of the LayoutGenerator that was used in the setDefaultLayoutGeneratorNameByNumbering.
	 * @throws ApplicationException if no entry can be found for the given numbering.
	 */
	public String getDefaultLayoutGeneratorNameByNumbering(String numbering) throws ApplicationException
	{
        // Same exact-then-null-default lookup as getDefaultLayoutGeneratorNameBySpecies.
        String layoutName = numberingToLayoutMap.get(numbering);

        /* if we didnt find a layout for the numbering, but the given numbering isn't null, try giving the null default over it */
		if(layoutName == null && numbering !=null)
		{
			layoutName = numberingToLayoutMap.get(null);
		}
		
		/* if we found no entry, then throw exception */
		if(layoutName==null)
		{
			throw new ApplicationException("Error 189: Unable to find an entry for the given species key.");
		}
		return layoutName;
	}


	/**
	 * Sets the LayoutGenerator that should be used for a particular numbering. If null is given for the "numbering" argument,
	 * that signifies that this layout should be returned for all numbering. If any other value is sent as the string, then
	 * the layout returned will only be used for that particular numbering since the key is a string.
	 *
	 * @param numbering   String flag indicating a particular numbering, or null for all numbering.
	 * @param layoutName name of the registered LayoutGenerator to set.
	 * @throws  ApplicationException if the putting or setting back the LayoutGenerator changes because of problems with the database.
	 */
	public void setDefaultLayoutGeneratorNameByNumbering(String numbering, String layoutName) throws ApplicationException
	{
		// As with species, the name is not checked, and a failed save is only logged.
		numberingToLayoutMap.put(numbering, layoutName);
		putNumberingToLayoutMap();
	}

	/**
	 * Applies the current layoutGeneratorNameByNumberingMap to the Cluster properties map.
	 */
	private void putNumberingToLayoutMap() throws ApplicationException
	{
		try
		{
			int count = numberingToLayoutMap.size();
			// Same count-plus-indexed-pairs format as the species map, under the "number.layout."
			// prefix, so the two maps never share property names.
			propertiesService.setClusterProperty("number.layout.count", "" + count);

			int i = 0;
			for (String numbering : numberingToLayoutMap.keySet())
			{
				String layoutName = numberingToLayoutMap.get(numbering);

				if (numbering == null)
				{
					numbering = "null";
				}
				propertiesService.setClusterProperty("number.layout.key" + i, numbering);
				propertiesService.setClusterProperty("number.layout.value" + i, layoutName);
				i++;
			}
		}
		catch (OrmException e)
		{
			// include the error stack
			Application.getUtilities().getLogManager().warning("Unable to save cluster properties: " + e.getMessage(), e);
		}
	}

	/**
	 * Refreshes the numberingToLayoutMap from RDBMS, in case any other cluster node modified the numberingToLayoutMap map.
	 */
	private void getNumberingToLayoutMap() throws ApplicationException
	{
		numberingToLayoutMap.clear();

		try
		{
			// A missing count leaves the map empty.
			String sCount = propertiesService.getClusterProperty("number.layout.count");

			int count = 0;
			if (sCount != null)
			{
				count = Integer.parseInt(sCount);
			}

			for (int i = 0; i < count; i++)
			{
				String numbering = propertiesService.getClusterProperty("number.layout.key" + i);
				String layoutName = propertiesService.getClusterProperty("number.layout.value" + i);

				if (numbering == null || layoutName == null)
				{
					throw new ApplicationException("Error 190: properties file is corrupted, unable to load number-layout mappings.");
				}

				// Reverses the "null" encoding done in putNumberingToLayoutMap.
				if (numbering.equals("null"))
				{
					numbering = null;
				}

				numberingToLayoutMap.put(numbering, layoutName);
			}
		}
		catch (OrmException e)
		{
			// include the error stack
			Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(), e);
		}
	}


}
