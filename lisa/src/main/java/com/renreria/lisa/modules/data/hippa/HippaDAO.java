/*
 * Declares the data access operations for Hippa entries: one creates a new entry, one saves
 * changes to an entry, and three return HippaListDTO lists for a username, for a type, or for all
 * entries.
 */
package com.renreria.lisa.modules.data.hippa;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

/**
 * A data access interface for Hippa datastore entries
 *
 * File: HippaDAO
 */
public interface HippaDAO {

	public HippaEntity createHippa() throws ApplicationException, OrmException;

	public void updateHippa(HippaEntity entity) throws ApplicationException, OrmException;

	public List<HippaListDTO> retrieveHippaByUsername(String username) throws ApplicationException, OrmException;
	
	public List<HippaListDTO> retrieveAllHippa() throws ApplicationException, OrmException;
	
	public List<HippaListDTO> retrieveHippaType(String type) throws ApplicationException, OrmException;
	
}
