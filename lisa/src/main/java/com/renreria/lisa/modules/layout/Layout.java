package com.renreria.lisa.modules.layout;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Layout describes a set of named placeholders and regions for a specific
 * type, together with its localized label, species and numbering
 * constraints, the id of the corresponding schematic and the most recent
 * update timestamp.
 */
public class Layout implements Serializable {
	
	/**
	 * Placeholders and regions are keyed by name; the add methods keep names unique and non-null
	 * within one layout.
	 */
	private Map<String, Placeholder> placeholders = new HashMap<String, Placeholder>();
	private Map<String, Region> regions = new HashMap<String, Region>();
	private String localizedLabel;
	private String typeName;
	/**
	 * Null species or numbering means this layout has no such constraint.
	 */
	private String species = null;
	private String numbering = null;
	private Long schematicID = null;
	//The following field summarizes the update time of each placeholder
	private Long updateTimestamp;
	
	/**
	 * Only the type name is set here; label, schematic id and timestamp stay null until assigned.
	 */
	public Layout(String typeName) {
		this.typeName = typeName;
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	/**
	 * Calculates the full extents (minimum enclosing rectangle) of this
	 * layout.  This method iterates through the current set of placeholders
	 * and builds the union of their rectangles.
	 * 
	 * @return The "minimum enclosing rectangle" including all of the placeholders 
	 * 		   in this layout.
	 */
	public Rectangle getPlaceholderExtents() {
	    Iterator<String> i;
	    Placeholder p;
	    Rectangle r = null;
	    
	    // Union of all placeholder rectangles. Example: (0,0,10,10) and (20,5,10,10) give
	    // (0,0,30,15).
	    for(i=placeholders.keySet().iterator(); i.hasNext(); ) { 
	        p = placeholders.get(i.next());
	        // Copying the first rectangle means the result is never the object returned by
	        // getRectangle, so callers may modify it.
	        if(r == null) 
				r = new Rectangle(p.getRectangle());
	        else 
	            r = r.union(p.getRectangle());
	    }
	    
	    // An empty layout yields a zero-sized rectangle at the origin rather than null.
	    if(r == null)
	        r = new Rectangle(0, 0, 0, 0);
	    	    
	    return r;
	}
		
	/**
	 * Returns the names of each of the placeholders in this layout.
	 * @return  The set of all the placeholder names in this layout.
	 */
	public Set<String> getPlaceholderNames() {
		// The returned set is the map's live key view: later additions show through, and removing
		// a name from it removes that placeholder.
		return placeholders.keySet();
	}
	
	/**
	 * Returns the names of each of the regions in this layout.
	 * @return  The set of all the region names in this layout.
	 */
	public Set<String> getRegionNames() {
		return regions.keySet();
	}
	
	/**
	 * Gets the region identified by the given name from the list of 
	 * regions in this layout.
	 * @param regionName  The name of the region to get from this layout.
	 * @return   The region identified by the given name.
	 * @throws ApplicationException  If the region name isn't contained in this layout.
	 */
	public Region getRegion(String regionName) throws ApplicationException {
	    Region r = null;
	    
		// The empty check comes first so an empty layout gets its own message; both failures share
		// error 179.
		if(regions.isEmpty())
			throw new ApplicationException(
					"Error 179: The region list for this layout is empty.");
		
		if(regions.containsKey(regionName))
			r = regions.get(regionName);
		else 
			throw new ApplicationException(
					"Error 179: The given region name, " +
					regionName + ", is not contained in this layout.");
		
	    return r;
	}
	
	/**
	 * Gets the placeholder identified by the given name from the list of 
	 * placeholders in this layout.
	 * @param placeholderName  The name of the placeholder to get from this layout.
	 * @return   The placeholder identified by the given name.
	 * @throws ApplicationException  If the placeholder name isn't contained in this layout.
	 */
	public Placeholder getPlaceholder(String placeholderName) throws ApplicationException {
	    Placeholder p = null;
	    
		// Same ordering as getRegion: an empty layout is reported before an unknown name, both
		// under error 180.
		if(placeholders.isEmpty())
			throw new ApplicationException (
					"Error 180: The placeholder list for this layout is empty.");
		
		if(placeholders.containsKey(placeholderName))
			p = placeholders.get(placeholderName);
			
		else 
			throw new ApplicationException(
					"Error 180: The given Placeholder name, "  +
					placeholderName + ", was not found in the" +
					" placeholders list for this layout." );
		
	    return p;
	}
	
	/**
	 * Adds a placeholder to the list of placeholders in this layout.  The 
	 * placeholder <b>name</b> property must be set before the placeholder
	 * is added.
	 * @param p  The placeholder to add to the list of placeholders in this layout.
	 * @throws ApplicationException  If a placeholder with the same name already exists
	 * 							     in the list of placeholders, or if the placeholder
	 * 								 object to add doesn't have it's name property set.
	 */
	public void addPlaceholder(Placeholder p) throws ApplicationException {
	    // Null names are rejected before lookup, since a HashMap would otherwise accept a null
	    // key.
	    if(p.getName() == null)
			throw new ApplicationException(
					"Error 181: Placeholder to add to layout does not have it's name property set.");
	    
		if(placeholders.containsKey(p.getName())) 
			throw new ApplicationException(
					"Error 181: The given Placeholder with name, " +
					p.getName() +
					", already exists in this layout." +
					" Make sure to use unique placeholder names.");
		// Reached only for a new name, so an existing placeholder is never overwritten.
		placeholders.put(p.getName(), p);
	}
	
	/**
	 * Adds a region to the list of regions in this layout.  The 
	 * region <b>name</b> property must be set before the region
	 * is added.
	 * @param r  The region to add to the list of regions in this layout.
	 * @throws ApplicationException  If a region with the same name already exists
	 * 							     in the list of regions, or if the region
	 * 								 object to add doesn't have it's name property set.
	 */
	public void addRegion(Region r) throws ApplicationException {
	    if(r.getName() == null)
			throw new ApplicationException(
					"Error 182: Region to add to layout does not have it's name property set.");
	    
		if(regions.containsKey(r.getName())) 
			throw new ApplicationException(
					"Error 182: The given Region with name, " +
					r.getName() +
					", already exists in this layout." +
					" Make sure to use unique region names.");
		// Reached only for a new name, so an existing region is never overwritten.
		regions.put(r.getName(), r);
	}
	
	/**
	 * Removes a placeholder from the list of placeholders in this layout.
	 * The placeholder must be contained in this layout.
	 * @param p  The placeholder to remove.
	 * @throws ApplicationException  If the given placeholder isn't found in 
	 * 								 the list of placeholders for this layout.
	 */
	public void removePlaceholder(Placeholder p) throws ApplicationException {
		// Membership is checked by value with equals, which scans every entry; removal then goes
		// by the placeholder's current name.
		if(!placeholders.containsValue(p))
			throw new ApplicationException(
					"Error 183: The given Placeholder with name, " +
					p.getName() +	
					", was not found in the" +
					" placeholders list for this layout." );
		
		placeholders.remove(p.getName());
	}
	
	/**
	 * Removes a region from the list of regions in this layout.
	 * The region must be contained in this layout.
	 * @param r  The region to remove.
	 * @throws ApplicationException  If the given region isn't found in 
	 * 								 the list of regions for this layout.
	 */
	public void removeRegion(Region r) throws ApplicationException {
		// Same rule as removePlaceholder: a value scan with equals, then removal by the region's
		// current name.
		if(!regions.containsValue(r))
			throw new ApplicationException(
					"Error 184: The given Region with name, " +
					r.getName() +	
					", was not found in the" +
					" regions list for this layout." );
		
		regions.remove(r.getName());
	}
	
	/**
	 * Removes a placeholder from the list of placeholders in this layout.
	 * The placeholder must be contained in this layout.
	 * @param placeholderName  The name of the placeholder to remove.
	 * @return The placeholder that has been removed.
	 * @throws ApplicationException  If the given placeholder isn't found in 
	 * 								 the list of placeholders for this layout.
	 */
	public Placeholder removePlaceholder(String placeholderName) throws ApplicationException {
		// Shares error 183 with the overload that removes by object, and returns the removed
		// placeholder.
		if(!placeholders.containsKey(placeholderName))
			throw new ApplicationException(
					"Error 183: The given Placeholder with name, " +
					placeholderName +	
					", was not found in the" +
					" placeholders list for this layout." );
		
		return placeholders.remove(placeholderName);
	}
	
	/**
	 * Removes a region from the list of regions in this layout.
	 * The region must be contained in this layout.
	 * @param regionName  The name of the region to remove.
	 * @return The region that has been removed.
	 * @throws ApplicationException  If the given region isn't found in 
	 * 								 the list of regions for this layout.
	 */
	public Region removeRegion(String regionName) throws ApplicationException {
		if(!regions.containsKey(regionName))
			throw new ApplicationException(
					"Error 184: The given region with name, " +
					regionName +	
					", was not found in the" +
					" regions list for this layout." );
		
		return regions.remove(regionName);
	}

	/**
	 * Gets the localized label that is to be displayed to a user
	 * when the label of this layout is shown.  For example, in a
	 * combo box.
	 * 
	 * @return The label of this layout that is neatly formatted
	 * 		   (not a unique identification string), and localized.
	 */
	public String getLocalizedLabel() {
		return localizedLabel;
	}

	/**
	 * Sets the localized label of this layout.
	 * @param localizedLabel  The localized label of this layout.
	 */
	public void setLocalizedLabel(String localizedLabel) {
		this.localizedLabel = localizedLabel;
	}
	
	/**
	 * Creates a LayoutPlaceholderDO object, using the type name of this 
	 * layout, and the name of the given placeholder as the keys for the 
	 * data object.
	 * @param p  The placeholder to create a LayoutPlaceholderDO object for.
	 * @return  The new layout placeholder data object.
	 */
	public LayoutPlaceholderDO getLayoutPlaceholderDO(Placeholder p) {
		//Create a new LayoutPlaceholderDO object
		return(new LayoutPlaceholderDO(typeName, p.getName()));
	}
  
	/**
	 * Gets the species that is applicable to this layout.  If no species constraint
	 * is required for this layout, this value will be null.
	 * @return  The species applicable to this layout.  If no value exists, null is
	 * 			returned.
	 */
	public String getSpecies() {
		return species;
	}

	/**
	 * Sets the species that is applicable to this layout.  If no species constraint(s)
	 * exist, this value should be set to null.
	 * @param species  The species that is applicable to this layout.  If no 
	 * 				   constraint(s) exist, this value is set to null.
	 */
	public void setSpecies(String species) {
		this.species = species;
	}

	/**
	 * Gets the numbering applicable to this layout.  If no numbering constraints
	 * exist, this value is set to null.
	 * @return  The numbering applicable to this layout.  If no value exists, null is
	 * 			returned.
	 */
	public String getNumbering() {
		return numbering;
	}

	/**
	 * Sets the numbering that is applicable to this layout.  If no numbering 
	 * constraint(s) exist, this value should be set to null.
	 * @param numbering  The numbering that is applicable to this layout.  If no 
	 				     constraint(s) exist, this value is set to null.
	 */
	public void setNumbering(String numbering) {
		this.numbering = numbering;
	}

	/**
	 * Gets the id of the schematic that corresponds to this layout.
	 * @return  The id of the corresponding schematic.
	 */
	public Long getSchematicID() {
		return schematicID;
	}

	/**
	 * Sets the id of the schematic that corresponds to this layout.
	 * @param schematicID  The id of the corresponding schematic.
	 */
	public void setSchematicID(Long schematicID) {
		this.schematicID = schematicID;
	}

	/**
	 * Gets the most recent update timestamp for all placeholders of this layout.
	 * @return  The most recent update timestamp or null if not available
	 */
	public Long getUpdateTimestamp() {
		return updateTimestamp;
	}

	/**
	 * Sets the most recent update timestamp for all placeholders of this layout.
	 * @param updateTimestamp  The most recent update timestamp, may be null.
	 */
	public void setUpdateTimestamp(Long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
}
