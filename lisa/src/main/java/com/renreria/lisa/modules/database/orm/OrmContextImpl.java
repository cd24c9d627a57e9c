/*
 * Holds the entity manager and transaction that OrmModule.getOrmContext opens, and ends both in
 * close. The name appears only in the debug log line. Both fields must be set before close, which
 * commits or rolls back and then closes the entity manager.
 */
package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

public class OrmContextImpl	implements OrmContext {
	private String contextName; 
	private EntityManager entityManager = null;
	private EntityTransaction entityTransaction = null;
	
	public OrmContextImpl(String contextName) {
		this.contextName = contextName;
	}
	
	public EntityManager getEntityManager() {
		return entityManager;
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public EntityTransaction getEntityTransaction() {
		return entityTransaction;
	}

	public void setEntityTransaction(EntityTransaction userTransaction) {
		this.entityTransaction = userTransaction;
	}
	
	public void close(boolean commitFlag) throws ApplicationException, OrmException {
		DebuggerService debugger = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		debugger.logMessage(this, "**** KTW: OrmContextImpl.close(): contextName=" + this.contextName + " commitFlag=" + commitFlag);
		// A null field, or a transaction that is no longer active, raises ApplicationException
		// Error 50 instead of being ignored.
		if(entityManager!=null && entityTransaction!=null) {
			if(entityTransaction.isActive()) {
				try {
					// Balances the increment made when getOrmContext began the transaction. It
					// runs before commit, so the count drops even when commit throws.
					TransactionCounter.getInstance().decrementCount();
					if(commitFlag)
						entityTransaction.commit();
					else
						entityTransaction.rollback();
				} catch (RollbackException e) {
					// RollbackException is a subclass of PersistenceException, so both catches
					// give the same wrapped OrmException.
					throw new OrmException("Error 252: " + e.getMessage(), e);
				} catch (PersistenceException e) {
					throw new OrmException("Error 252: " + e.getMessage(), e);
				}
				finally {
					// Runs after success and failure alike, so the entity manager is released even
					// when an OrmException is thrown.
					entityManager.close();
				}
			} else
				throw new ApplicationException("Error 50: No transaction was in progress, nothing to close.");
		} else
			throw new ApplicationException("Error 50: EM or Transaction is null in OrmContext close.");
	}
}
