package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseListener;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.RollbackException;
import javax.swing.JOptionPane;

import org.hibernate.MappingException;
import org.hibernate.ejb.Ejb3Configuration;

/**
 * This is the ORM module for the application.
 * <p>
 * This module creates the Hibernate instance and provides access to it
 * to other classes.
 * 
 *
 */
public class OrmModule extends Module implements OrmService, DatabaseListener {

	/**
	 * Decare that we want these modules.  This will ensure that they are initialized and 
	 * destroyed before and after this one respectively.
	 */
	public List<String> moduleDependencies() {
		// Both modules must be initialized first, because initialize fetches them and logs through
		// the debugger straight away.
		return Arrays.asList(new String[] {"debugger", "database"});
	}
	
	/**
	 * The logging attribute.
	 */
	DebuggerService bug;
	
	/**
	 * Reference to the database module.
	 */
	DatabaseService databaseService;

    /**
     * Bootstrapping waits for the database online event. TestEntity is registered here so it is
     * always in the configuration that ormOkay queries.
     */
    public void initialize(Properties properties)
        throws ApplicationException {
		// Get references to the modules we need.
    	ModuleManager mm = Application.getUtilities().getModuleManager();
    	this.bug = (DebuggerService) mm.getModule("debugger");
    	this.databaseService = (DatabaseService) mm.getModule("database");
    	bug.logMessage(this, "ORM Module initializing...");
    	
        // Register to listen for the signal that the database is online.
        databaseService.addDatabaseListener(this);
        
        // Register the Test entity, which is present in all ORM's and is useful for testing.
        registerEntityClass(new EntityRegistrationWrapper(TestEntity.class,this));
    }

	/**
	 * Close the instance down (if applicable).
	 * 
	 */
	public void destroy() throws ApplicationException {
		// The factory stays null until the database comes online, so destroying earlier does
		// nothing.
		if (entityManagerFactory!=null&&entityManagerFactory.isOpen())
			entityManagerFactory.close();
	}

    /**
     * The database module has signaled us that the database module is on-line.
     * Begin bootstrapping the rest of this module...
     */
    public void databaseOnlineEvent() throws ApplicationException {
    	bug.logMessage(this,"Received the database online event.  Beginning to bring ORM system online...");
    	bug.logMessage(this,"The persistence provider is: " + Persistence.PERSISTENCE_PROVIDER);
    	
    	// Manually create an EMF in the application...
		bootstrapORM();

    	bug.logMessage(this,"Firing the ORM system on-line event...");
    	// Fired only after bootstrapORM returns, so listeners can call createEntityManager. If
    	// bootstrapping throws, no listener is called.
    	fireOrmListenerOrmOnlineEvent();
    }
    
	/**
	 * Builds a new factory from the current database credentials and every entity registered so
	 * far. Entities registered later are only picked up when ResetORM runs.
	 */
	private void bootstrapORM() throws ApplicationException {
		bug.logMessage(this,"Bootstraping Entity Manager Factory...");
		
		// This is EJB3 configuration...
		Ejb3Configuration config = new Ejb3Configuration();

		// Currently, this is set to just update the database.
		config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        // With "update", Hibernate alters the schema to match the entities on each bootstrap and
        // keeps existing data.
        config.setProperty("hibernate.hbm2ddl.auto", "update"); // create-drop // update // create
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.ClientDriver");
        config.setProperty("hibernate.connection.username", databaseService.getPrimaryDatabaseUsername());
        config.setProperty("hibernate.connection.password", databaseService.getPrimaryDatabasePassword());
        config.setProperty("hibernate.connection.url", databaseService.getPrimaryDatabaseSystem().getConnectionURL());
        // SHOW_SQL_FOR_DEBUGING starts true and is never reassigned here, so these logging
        // properties are always set.
        if(SHOW_SQL_FOR_DEBUGING) {
            config.setProperty("org.hibernate.SQL", "DEBUG");
        	config.setProperty("hibernate.show_sql", "true");
        	config.setProperty("hibernate.format_sql", "true");
        }
		
		// Register all of the Entity classes so orm can do it's thing.
		bug.logMessage(this,"Registering " + entityWrappers.size() + " entities...");
		Iterator it = entityWrappers.iterator();
		while(it.hasNext()) {
			EntityRegistrationWrapper wrapper = (EntityRegistrationWrapper) it.next();
			// Each wrapper needs a non-null class and a non-null module, because this log line
			// dereferences both.
			bug.logMessage(this,"Adding Entity to configuration: " + wrapper.getEntityClass().getCanonicalName() + " (from module: " + wrapper.getRegisteringModule().getName() + ")");
			try {
				config.addAnnotatedClass(wrapper.getEntityClass());
			} catch (MappingException me) {
				// A mapping failure on any one class aborts the whole bootstrap, and the
				// previously built factory stays in use.
				throw new ApplicationException("Error 51: Mapping Exception in ORM system: " + me.getMessage(),"",me);
			}
		}
		
		// Now, grab a reference to the entity manager factory (through the ejb3 config class)
		bug.logMessage(this,"Building the entity manager factory...");
		// The factory is assigned only here; createEntityManager fails until this line has run
		// once. A factory it replaces (on ResetORM) is closed, releasing its connections.
		EntityManagerFactory previousFactory = entityManagerFactory;
		entityManagerFactory = config.buildEntityManagerFactory();
		if (previousFactory!=null&&previousFactory.isOpen())
			previousFactory.close();
		bug.logMessage(this,"EMF boostrapping done.");
	}

    /**
     * Create an EntityManager.  
     * 
     */
	public EntityManager createEntityManager() throws ApplicationException {
		// The factory is null until the first databaseOnlineEvent has finished bootstrapORM.
		if (entityManagerFactory!=null)
			return entityManagerFactory.createEntityManager();
		else
			throw new ApplicationException("Error 52: EntityManagerFactory was not created.  You may have called this method to early.  You can only call this after the OrmOnlineEvent is fired.");
	}

	/**
	 * Get a context.
	 * 
	 */
	public OrmContext getOrmContext(String name) throws ApplicationException, OrmException {
		bug.logMessage(this, "**** KTW: getOrmContext() called: contextName=" + name);

		OrmContextImpl oci = null;
		EntityManager tempEM = null;
	
		// See if we can get a context.  If not, reset and try again.
		int p=1;
		// Makes at most two attempts. The first uses the current factory; after any exception the
		// ORM is rebootstrapped and tried once more, and a second failure is rethrown as
		// OrmException.
		while(p<=2) {
			
			if(p==2) {
				// Restart 
				if(tempEM!=null)
					tempEM.close();
				ResetORM();
				// Clearing the manager forces a new one to be created from the rebuilt factory.
				tempEM = null;
			}
			
			try {
				// If needed, get an EM
				if(tempEM==null) {
					bug.logMessage(this, "creating entity manager...");
					tempEM = createEntityManager();
				}

				// Create context and return
				EntityTransaction tempTrans=tempEM.getTransaction();
				tempTrans.begin();
				bug.logMessage("transaction", "Beginning transaction, open count = "
						+ TransactionCounter.getInstance().getCount());
				// Incremented only after begin succeeds, matching the decrement in
				// OrmContextImpl.close.
				TransactionCounter.getInstance().incrementCount();
	
				oci = new OrmContextImpl(name);
				oci.setEntityManager(tempEM);
				oci.setEntityTransaction(tempTrans);
				return oci;
			} catch(Exception e) {
				// Exception, advance and loop.
				bug.logMessage(this,"Exception " + e.getMessage());
			
				if(p==1) {
					p++;
				} else {
					throw new OrmException("Error 252: " + e.getMessage(), e);
				}
			}
		}
		// Never reached, because every pass either returns or throws. It is only there to end the
		// method.
		throw new ApplicationException("Error 53: Should not get here!");
	}
	
	/**
	 * Add an OrmListener.
	 * 
	 */
    public synchronized void addOrmListener(OrmListener l)
    {
		// The list is created on first use. Duplicates are kept, so a listener added twice is
		// called twice.
		if (ormListenerList == null)
		{
		    ormListenerList = new ArrayList<OrmListener>();
		}
		ormListenerList.add(l);
    }

    /**
     * Remove an OrmListener.
     * 
     */
    public synchronized void removeOrmListener(OrmListener l)
    {
		if (ormListenerList != null)
		{
			ormListenerList.remove(l);
		}
    }

    /**
     * Fire an OrmOnlineEvent.
     * 
     */
    private void fireOrmListenerOrmOnlineEvent()
        throws ApplicationException{
		ArrayList list = null;
		synchronized (this) {
			if (ormListenerList == null)
				return;
			// The copy is taken under the lock, so listeners can add or remove listeners during
			// the event without changing this loop.
			list = (ArrayList) ormListenerList.clone();
		}
		for (int i=0; i<list.size(); i++){
			OrmListener listener = (OrmListener) list.get(i);
			// An exception from one listener stops all the listeners after it.
			listener.OrmOnlineEvent();
		}
    }
    
    /**
     * The purpose of all of this is to allow other modules to provide entity classes in other
     * (and perhaps unknown) modules where these classes are created.  Each module that needs
     * ORM capabilities can register their entity class with their ORM service.  When 
     * the system is bootstrapped, all of these will be used.
     */
    private List <EntityRegistrationWrapper> entityWrappers = new ArrayList();
    
	/**
	 * Register an Entity class.
	 * 
	 */
	public void registerEntityClass(EntityRegistrationWrapper wrapper) throws ApplicationException {
		// Add to the list
		entityWrappers.add(wrapper);
	}
	
	/**
	 * Get a system-wide UID.
	 * 
	 */
	public Long getUID() throws ApplicationException {
		// The UID also keys the TestEntity row that ormOkay persists.
		return databaseService.getUID();
	}

	/**
	 *  Get a timestamp
	 *  
	 */
	public Long getEpocTimestamp() {
		// Milliseconds since the epoch, read from the system clock.
		return new Long(new Date().getTime());
	}
	
	/**
	 * This establishes a new connection to the ORM system and therefor completely resets the ORM class.  This will be
	 * needed if we're coming out of a sleep mode or otherwise know that the connection is stale.
	 * 
	 */
	public void ResetORM() throws ApplicationException {
		// Repeats the whole bootstrap, including mapping every registered entity again.
		bootstrapORM();	
	}

	/**
	 * If this runs successfully, then the system is okay.
	 *
	 */
	public boolean ormOkay() throws ApplicationException {
		// Makes up to two passes, and pass 2 rebootstraps first. Each pass deletes every
		// TestEntity row, inserts one with a fresh UID and commits; the result is true only if
		// that commit succeeds.
		boolean okay = false;
		
		int pass = 1;
		while(pass<=2) {
			bug.logMessage(this, "Testing orm (pass " + pass + ")...");
			// For pass 2, reset the orm first.
			if(pass==2) {
				bug.logMessage(this, "Resetting the ORM...");
				ResetORM();
			}
		
			// createEntityManager and getUID sit outside any try, so an ApplicationException from
			// them ends the check instead of moving on to the next pass.
			EntityManager em = createEntityManager();
			EntityTransaction tempTransaction = em.getTransaction();

			try {
				bug.logMessage(this, "beginning transaction...");
				tempTransaction.begin();
			} catch(Exception e) { em.close(); pass++; continue; }
		
			// This code basically forces a commit, and if there is a problem then an exception
			// will be thrown at some point...
			Query query = em.createQuery("select t from TestEntity as t");
			List results = null;
			try {
				// A query failure closes the manager and moves on to the next pass.
				results = query.getResultList();
			} catch(Exception e) { em.close(); pass++; continue; }
			
			// Success, we queried and got results.  So, on to the second stage.
			Iterator it = results.iterator();
			while(it.hasNext()) {
				TestEntity entity = (TestEntity) it.next();
				// Removes every existing test row, so a successful check leaves only the row
				// persisted below.
				em.remove(entity);
			}

			// Now, another (we hope faster test)!
			// Persist it....
			TestEntity entity2 = new TestEntity();
			entity2.setId(getUID());
			em.persist(entity2);

			// Try to commit it...
			try { tempTransaction.commit(); return true; }
			catch(javax.persistence.RollbackException e) {
				// Commit failed; try the next pass.
			} finally {
				// Runs after the commit whether it worked or not, and the return true above still
				// passes through it. Exceptions other than RollbackException propagate after the
				// close.
				em.close();
			}
			pass++;
		}
		// Reached only when both passes fail, so the result here is always false.
		return okay;
	}

	/**
	 * Single attempt with no reset. Returns false when begin or the query fails, or when the
	 * commit is rolled back.
	 */
	public boolean ormOkay(int pass) throws ApplicationException {
		boolean okay = false;
		EntityManager em = createEntityManager();
		EntityTransaction tempTransaction = em.getTransaction();

		try {
			bug.logMessage(this, "beginning transaction...");
			tempTransaction.begin();
		} catch(Exception e) { em.close(); return okay; }
		
		// This code basically forces a commit, and if there is a problem then an exception
		// will be thrown at some point...
		Query query = em.createQuery("select t from TestEntity as t");
		List results = null;
		try {
			results = query.getResultList();
		} catch(Exception e) { em.close(); return okay; }
		
		// Success, we queried and got results.  So, on to the second stage.
		Iterator it = results.iterator();
		while(it.hasNext()) {
			TestEntity entity = (TestEntity) it.next();
			em.remove(entity);
		}

		// Now, another (we hope faster test)!
		// Persist it....
		TestEntity entity2 = new TestEntity();
		entity2.setId(getUID());
		em.persist(entity2);

		// Try to commit it...
		try { tempTransaction.commit(); return true; }
		catch(javax.persistence.RollbackException e) {
			// Commit failed; report not okay.
		} finally {
			em.close();
		}
		return okay;
	}
	/**
	 * Logs a warning and clears the GUI wait state before showing the modal message. The gui
	 * module is looked up at call time, not in initialize.
	 */
	public void handleOrmException(Exception e) throws ApplicationException {
		// Write a message about this to the logs.  
		Application.getUtilities().getLogManager().warning("OrmException detected.", e);
		
		GuiService gs = (GuiService) Application.getUtilities().getModuleManager().getModule("gui");
		gs.setGuiWait(false);

		JOptionPane.showMessageDialog(null, 
				new StringBuilder()
				.append("<html>")
				.append("Network Host did not respond - please try again.<br/><br/>If the problem persists...<br/><br/>Please check that the computer hosting the database is running and connected to the network.<br/>Also verify that this machine is connected to the network.")
				.append("</html>").toString());
	}
	
	/**
	 * Controls whether sql is shown in logs.
	 */
	private static boolean SHOW_SQL_FOR_DEBUGING = true;
	
	/**
	 * Reference to the entity manager factory instance.
	 */
	private EntityManagerFactory entityManagerFactory = null;
	
	/**
	 * This is the name of the default persistence unit.
	 */
	private static final String DEFAULT_PERSISTENCE_UNIT_NAME = "afpPU";
	
	/**
	 * List of the listener to the on-line event from this module.
	 */
    private transient ArrayList<OrmListener> ormListenerList;
}
