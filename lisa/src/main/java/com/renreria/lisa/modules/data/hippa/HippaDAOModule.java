/*
 * Provides the Hippa data access as a module that needs the "debugger" and "orm" modules, so
 * initialize must run before any DAO call. Each DAO method opens its own OrmContext, works through
 * that context's EntityManager, and closes it on every path. A PersistenceException makes the
 * method close the context with false, while success closes it with true. The three retrieve
 * methods share one row-to-DTO mapping, and that mapping depends on the column order of the
 * queries.
 */
package com.renreria.lisa.modules.data.hippa;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Module implementing the Hippa data access object
 * 
 * File: HippaDAOModule
 */

public class HippaDAOModule extends Module implements HippaDAO
{

	// Queries used by the retrieve functions
	private static final String QUERY_SELECT_ALL_ENTRIES = "select h.id, h.createdTimestamp, h.userName, h.patientName, h.description, h.type from HippaEntity as h order by h.createdTimestamp";
	/**
	 * Every query selects the same six columns in this order: id, createdTimestamp, userName,
	 * patientName, description, type. The retrieve loops cast by index as Long, Long and then four
	 * Strings, so reordering columns here breaks that mapping, and results are sorted by
	 * createdTimestamp ascending.
	 */
	private static final String QUERY_SELECT_HIPPA_BY_USERNAME = "select h.id, h.createdTimestamp, h.userName, h.patientName, h.description, h.type from HippaEntity as h where h.userName=:uname order by h.createdTimestamp";
	/**
	 * The named parameter :type is bound in retrieveHippaType, and the name must match the string
	 * passed to setParameter.
	 */
	private static final String QUERY_SELECT_HIPPA_BY_TYPE = "select h.id, h.createdTimestamp, h.userName, h.patientName, h.description, h.type from HippaEntity as h where h.type=:type order by h.createdTimestamp";
	
	// Private variables
	private DebuggerService bug;
	/**
	 * Both service fields stay null until initialize assigns them, so every DAO method depends on
	 * initialize having run first.
	 */
	private OrmService ormService;
	
	/**
	 * Module overrides
	 */
	public List<String> moduleDependencies() 
	{
		// These names must match the keys that initialize passes to getModule.
		return Arrays.asList(new String[] {"debugger", "orm"});
	}

	@Override
	public void initialize(Properties prop) throws ApplicationException
	{
		// At the beginning of initialize, obtain a reference to the Debugger and Orm services...
		ModuleManager manager = Application.getUtilities().getModuleManager();
		// The casts assume the registered modules implement these services, and a different module
		// type would fail here with ClassCastException.
		bug = (DebuggerService) manager.getModule("debugger");
		ormService = (OrmService) manager.getModule("orm");
	
		bug.logMessage(this, "HippaDAOModule initializing...");
		
		// Finally, register the entity
		ormService.registerEntityClass(new EntityRegistrationWrapper(HippaEntity.class, this));
	}

	@Override
	public void destroy() throws ApplicationException
	{
	}
	
	/** HippaDAOModule functions */
	public HippaEntity createHippa() throws ApplicationException, OrmException
	{
		OrmContext context = ormService.getOrmContext("HippaDAOModule.createHippa");
		HippaEntity entity = new HippaEntity();
		// The id comes from the ORM service's UID generator and the timestamp from its epoch
		// clock. The text fields start as empty strings rather than null.
		entity.setId(ormService.getUID());
		entity.setCreatedTimestamp( ormService.getEpocTimestamp() );
		entity.setDescription("");
		entity.setPatientName("");
		entity.setUserName("");
		entity.setType("");
		try
		{
			context.getEntityManager().persist(entity);
		}
		catch(PersistenceException e)
		{
			// Closes the context with false on the failure path, as opposed to true on success,
			// and then wraps the cause in an OrmException with the message prefixed "Error 251: ".
			context.close(false);
			throw new OrmException("Error 251: "+e.getMessage(),e);
		}
		context.close(true);
		return entity;
	}

	@Override
	public void updateHippa(HippaEntity entity) throws ApplicationException, OrmException
	{
		OrmContext context = ormService.getOrmContext("HippaDAOModule.updateHippa");
		try
		{
			// merge returns a managed copy, which is discarded here, so the caller's object stays
			// detached after the update.
			context.getEntityManager().merge(entity);
		}
		catch(PersistenceException e)
		{
			context.close(false);
			// Unlike createHippa, this rethrows the unchecked PersistenceException as is instead
			// of wrapping it.
			throw e;
		}
		context.close(true);
	}

	@Override
	public List<HippaListDTO> retrieveHippaByUsername(String username)
			throws ApplicationException, OrmException
	{
		// The null check runs before a context is opened, so this early throw leaves nothing to
		// close.
		if(username==null)
		{
			throw new ApplicationException("Error 45: parameter is null.");
		}
		OrmContext context = ormService.getOrmContext("HippaDAOModule.retrieveHippaByUsername");
		List<HippaListDTO> result = new ArrayList<HippaListDTO>();
		try
		{
			Query sel = context.getEntityManager().createQuery(QUERY_SELECT_HIPPA_BY_USERNAME);
			sel.setParameter("uname",username);
			@SuppressWarnings("unchecked")
			Iterator<Object[]> itr = sel.getResultList().iterator();
			while(itr.hasNext())
			{
				Object[] rs = itr.next();
				// Each row is an Object[] in the query's column order. For example, {7L, 1000L,
				// "u", "p", "d", "t"} becomes a DTO with id 7, timestamp 1000 and userName "u".
				result.add(new HippaListDTO((Long)rs[0],(Long)rs[1],(String)rs[2],(String)rs[3],(String)rs[4],(String)rs[5]));
			}
		}
		catch(PersistenceException e)
		{
			context.close(false);
			throw e;
		}
		// When no rows match, the method returns an empty list, not null.
		context.close(true);
		return result;
	}

	@Override
	public List<HippaListDTO> retrieveAllHippa()
			throws ApplicationException, OrmException
	{
		OrmContext context = ormService.getOrmContext("HippaDAOModule.retrieveAllHippa");
		List<HippaListDTO> result = new ArrayList<HippaListDTO>();
		try
		{
			// This query binds no parameters and returns every entry.
			Query sel = context.getEntityManager().createQuery(QUERY_SELECT_ALL_ENTRIES);
			@SuppressWarnings("unchecked")
			Iterator<Object[]> itr = sel.getResultList().iterator();
			while(itr.hasNext())
			{
				Object[] rs = itr.next();
				result.add(new HippaListDTO((Long)rs[0],(Long)rs[1],(String)rs[2],(String)rs[3],(String)rs[4],(String)rs[5]));
			}
		}
		catch(PersistenceException e)
		{
			context.close(false);
			throw e;
		}
		context.close(true);
		return result;
	}
	
	@Override
	public List<HippaListDTO> retrieveHippaType(String type)
			throws ApplicationException, OrmException
	{
		OrmContext context = ormService.getOrmContext("HippaDAOModule.retrieveHippaType");
		List<HippaListDTO> result = new ArrayList<HippaListDTO>();
		try
		{
			Query sel = context.getEntityManager().createQuery(QUERY_SELECT_HIPPA_BY_TYPE);
			// The type value is bound as given, with no null check like the one in
			// retrieveHippaByUsername.
			sel.setParameter("type",type);
			@SuppressWarnings("unchecked")
			Iterator<Object[]> itr = sel.getResultList().iterator();
			while(itr.hasNext())
			{
				Object[] rs = itr.next();
				result.add(new HippaListDTO((Long)rs[0],(Long)rs[1],(String)rs[2],(String)rs[3],(String)rs[4],(String)rs[5]));
			}
		}
		catch(PersistenceException e)
		{
			context.close(false);
			throw e;
		}
		// The context is closed only after all rows have been copied into DTOs, so the returned
		// list does not depend on the open context.
		context.close(true);
		return result;
	}

}
