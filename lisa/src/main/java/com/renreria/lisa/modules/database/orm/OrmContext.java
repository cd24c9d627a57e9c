/*
 * Declares a named unit of work that bundles an entity manager with its open transaction.
 */
package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.ApplicationException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public interface OrmContext {
	public EntityManager getEntityManager();
	public void setEntityManager(EntityManager em);
	public EntityTransaction getEntityTransaction();
	public void setEntityTransaction(EntityTransaction et);
	/**
	 * In the implementation shown, this commits when the flag is true and rolls back otherwise.
	 */
	public void close(boolean commitFlag) throws ApplicationException, OrmException;

}
