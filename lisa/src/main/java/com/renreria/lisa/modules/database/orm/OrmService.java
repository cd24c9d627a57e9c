package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.ApplicationException;

import javax.persistence.EntityManager;

/**
 * The application uses Object-Relational Mapping (ORM), or more specifically JPA.
 * 
 * This interface must be implemented by the module that creates and supplies the EntityManager.
 * 
 *
 */
public interface OrmService {

    /*
     * Listeners related to the ORM on-line event...
     */
    public void addOrmListener(OrmListener l);
    /**
     * Listeners added before the database online event are called once the factory is built.
     * Removing a listener that was never added has no effect.
     */
    public void removeOrmListener(OrmListener l);

    /*
     * Register Entity classes.
     */
    public void registerEntityClass(EntityRegistrationWrapper wrapper) throws ApplicationException;
    
    /**
	 * Create an EntityManager.
     * 
     */
	public EntityManager createEntityManager() throws ApplicationException;
    
    /**
     * Get a context.
     * 
     */
    public OrmContext getOrmContext(String name) throws ApplicationException, OrmException;
    
    /**
     * This establishes a new connection to the ORM system and therefor completely resets the ORM class.  This will be
     * needed if we're coming out of a sleep mode or otherwise know that the connection is stale.
     * 
     */
	public void ResetORM() throws ApplicationException;
	
	/**
	 * See if the orm system is working.
	 * 
	 */
  	public boolean ormOkay() throws ApplicationException;

  	/**
  	 * See if the orm system is working.
  	 * 
  	 */
  	public boolean ormOkay(int i) throws ApplicationException;
	/**
	 * Handle the orm exception.
	 * 
	 */
	public void handleOrmException(Exception e) throws ApplicationException;
	
    /**
     * Returns a unique ID (e.g. within the database).
     * 
     */
    public Long getUID() throws ApplicationException;
	
 	/**
	 * Returns the current time in milliseconds since the epoch.
	 * 
	 */
	public Long getEpocTimestamp();
}
