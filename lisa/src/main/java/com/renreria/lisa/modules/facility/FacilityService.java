package com.renreria.lisa.modules.facility;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.database.orm.OrmException;

/**
 * The purpose of the FacilityService is to allow the user to keep track of
 * multiple facilities and of the default facility.
 */
public interface FacilityService {
	
	/**
	 * Sets the default facility id
	 * 
	 * @param id
	 * @throws ApplicationException 
	 */
	public void setDefaultFacilityId(Long id) throws ApplicationException;
	
	/**
	 * Retrieves the default facility id
	 * The default facility id is first read from the properties file. If it
	 * is missing or no longer valid, the only facility is used, or the user
	 * is asked to pick the default facility when there are several.
	 * 
	 * @return
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	public Long getDefaultFacilityId() throws ApplicationException, OrmException;

	/**
	 * Retrieves the default facility 
	 * This method takes the default facility id and consequently retrieves
	 * the default facility.  
	 * 
	 * @return
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	public FacilityEntity getDefaultFacility() throws ApplicationException, OrmException;

	/**
	 * Registers a listener for default facility changes.
	 * @param listener
	 */
	public void addFacilityChangeListener(FacilityChangeListener listener);
	
	/**
	 * Unregisters a listener for default facility changes.
	 * @param listener
	 */
	public void removeFacilityChangeListener(FacilityChangeListener listener);
}
