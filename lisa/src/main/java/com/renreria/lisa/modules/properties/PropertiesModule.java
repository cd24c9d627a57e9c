package com.renreria.lisa.modules.properties;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.database.orm.OrmService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

/**
 * This class reads and writes to the properties file. The getProperty and
 * setProperty methods are overloaded to either use global values or values local
 * to the calling module.
 * 
 * It also stores cluster properties in the database and notifies PropertiesListeners
 * when the ORM comes online.
 */
public class PropertiesModule extends Module implements PropertiesService, OrmListener {

    /**
     * Exact key match; callers expect at most one row.
     */
    private final static String RETRIEVE_PROP_USING_KEY = "select pe"
                                                                  + " from PropertyEntity as pe"
                                                                  + " where pe.propertyKey = :key";

    /**
     * LIKE match; getClusterPropertyGroup wraps the key in % wildcards before binding.
     */
    private final static String RETRIEVE_GROUP_PROP_USING_KEY = "select pe"
                                                                        + " from PropertyEntity as pe"
                                                                        + " where pe.propertyKey like :key";

    /**
     * Holds the file-backed local and global properties. It is written back to prop_file on every
     * change.
     */
    private Properties properties;
    private File prop_file = null;
    /**
     * Replaced in initialize by the configured label, which prefixes every global key.
     */
    private String global_label = "__global__";
    OrmService lisaOrm;
    private transient ArrayList<PropertiesListener> propertiesListenerList;

    public PropertiesModule() {
        super();

        properties = new Properties();
    }

    /**
     * Returns the dependencies that this module requires.
     * 
     * @return a list of module names
     */
    @Override
    public List<String> moduleDependencies() {
        // Depends on "orm" so the ORM module is initialized before initialize looks it up.
        return Arrays.asList("orm");
    }

    @Override
    public void initialize(Properties module_config) throws ApplicationException {
        lisaOrm = (OrmService) Application.getUtilities().getModuleManager().getModule("orm");
        // PropertyEntity must be registered before any cluster property query runs.
        lisaOrm.registerEntityClass(new EntityRegistrationWrapper(PropertyEntity.class, this));

        Exception proppath_exp = null;

        ApplicationUtility util = Application.getUtilities();
        // Registers for OrmOnlineEvent, which forwards the ORM-online notice to
        // PropertiesListeners.
        lisaOrm.addOrmListener(this);

        global_label = module_config.getProperty(getName() + ".global_label", global_label);

        File proppath;

        proppath = util.getCurrentWorkingDirectoryAsFile();

        // new File(File, String) throws NullPointerException for a null child, so a missing
        // filename key is caught below and reported.
        try {
            prop_file = new File(proppath, module_config.getProperty(getName() + ".filename"));
        }
        catch (NullPointerException e) {
            throw new ApplicationException("Error 221: The property,  " + getName()
                    + ".filename" + "does not exist in the module config file");
        }

        // A missing file is not an error. Properties start empty and the file is created on the
        // first save.
        if (prop_file.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(prop_file));
                try {
                    properties.load(is);
                }
                finally {
                    is.close();
                }
            }
            catch (FileNotFoundException e) {
                throw new ApplicationException("Error 221: The properties file does not exist: "
                        + e.toString());
            }
            catch (IOException e) {
                throw new ApplicationException(
                        "Error 221: IO Error loading properties from file: " + e.toString());
            }
        }

    }

    @Override
    public void destroy() throws ApplicationException {
        Application.getUtilities().setStatusMessage("PropertiesManager is closing!");
        System.out.println("PropertiesManager is closing!");
        // Writes the properties to disk once more on shutdown.
        save();
    }

    /**
     * Return a property.
     * 
     * This method returns a property for a specific module.
     * 
     * @param module Module name.
     * @param key the key to be looked up.
     * @return String with the property information, null if the key is not found.
     */
    @Override
    public String getProperty(Module module, String key) {
        // Module keys are "<module name>.<key>". For example, module "provider" with key "x" is
        // stored as "provider.x".
        String mpkey = module.getName() + "." + key;
        return properties.getProperty(mpkey);
    }

    /**
     * Return a property, with default.
     * 
     * This method returns a property for a specific module.
     * 
     * @param module Module name.
     * @param key the key to be looked up.
     * @param def The default to return if the key isn't found.
     * @return String with the property information.
     */
    @Override
    public String getProperty(Module module, String key, String def) {
        String result = getProperty(module, key);
        if (null == result)
            result = def;
        return result;
    }

    /**
     * Set a property.
     * 
     * This method sets a property for a specific module.
     * 
     * @param module Module name.
     * @param key the key to be set.
     * @param value the property value to be set.
     */
    @Override
    public void setProperty(Module module, String key, String value) throws ApplicationException {
        String mpkey = module.getName() + "." + key;
        properties.setProperty(mpkey, value);
        // Every change rewrites the whole file at once.
        save();
    }

    /**
     * Return a property.
     * 
     * This method returns a global property
     * 
     * @param key the key to be looked up.
     * @return String with the property information, null if the key is not found.
     */
    @Override
    public String getGlobalProperty(String key) {
        // Global keys use the global label as prefix, so they never collide with a module key
        // unless a module has that same name.
        String gbkey = global_label + "." + key;
        return properties.getProperty(gbkey);
    }

    /**
     * Set a property.
     * 
     * This method sets a global property.
     * 
     * @param key the key to be set.
     * @param value the property value to be set.
     */
    @Override
    public void setGlobalProperty(String key, String value) throws ApplicationException {
        String gbkey = global_label + "." + key;
        properties.setProperty(gbkey, value);
        save();
    }

    /**
     * Writes the properties to a file.
     * 
     * This method saves the properties to disk. If in the process of savings an
     * IO Error occurs an error is raised.
     */
    private void save() throws ApplicationException {

        try {
            // Opening the stream truncates the file, and store then rewrites every property.
            FileOutputStream w = new FileOutputStream(prop_file);
            try {
                properties.store(w, "Lisa Properties File");
            }
            finally {
                w.close();
            }
        }
        catch (FileNotFoundException e) {
            throw new ApplicationException("Error 222: The properties file does not exist: "
                    + e.toString());
        }
        catch (IOException e) {
            throw new ApplicationException("Error 222: IO Error writing properties to file: "
                    + e.toString());
        }
    }

    /**
     * Updates the row for this key, or creates one when none exists.
     */
    public void setClusterProperty(String key, String value) throws ApplicationException,
            OrmException {

        // first look up the property in the database
        OrmContext ormContext = lisaOrm.getOrmContext("PropertiesModule.setClusterProperty");
        EntityManager entityManager = ormContext.getEntityManager();
        Query query = entityManager.createQuery(RETRIEVE_PROP_USING_KEY);
        query.setParameter("key", key);

        PropertyEntity propertyEntity = null;
        try {
            propertyEntity = (PropertyEntity) query.getSingleResult();
        }
        catch (NoResultException enr) {

            // OK, there aren't any so we will just make a new one below
            propertyEntity = null;
        }
        catch (NonUniqueResultException enur) {
            // Each failure path closes the context with false before throwing; only the success
            // path closes with true.
            ormContext.close(false);

            throw new ApplicationException("Error 223: Multiple properties entries found in DB.");
        }
        catch (Exception e) {
            ormContext.close(false);

            throw new OrmException("Error 253: " + e.getMessage(), e);
        }

        // If there is an existing property update its value.
        if (propertyEntity != null) {
            // The entity was loaded through this entity manager, so changing its value needs no
            // persist call.
            propertyEntity.setPropertyValue(value);
        }
        else {
            // otherwise create a new one
            PropertyEntity newPropEntity = new PropertyEntity();
            // A new row takes its id from the ORM service's UID generator.
            newPropEntity.setId(lisaOrm.getUID());
            newPropEntity.setPropertyKey(key);
            newPropEntity.setPropertyValue(value);
            entityManager.persist(newPropEntity);
        }

        ormContext.close(true);
    }

    public String getClusterProperty(String key) throws ApplicationException, OrmException {

        OrmContext ormContext = lisaOrm.getOrmContext("PropertiesModule.getClusterProperty");
        EntityManager entityManager = ormContext.getEntityManager();
        Query query = entityManager.createQuery(RETRIEVE_PROP_USING_KEY);
        query.setParameter("key", key);

        PropertyEntity propertyEntity = null;
        try {
            propertyEntity = (PropertyEntity) query.getSingleResult();
        }
        catch (NoResultException enr) {

            // no such property, null is returned below
            propertyEntity = null;
        }
        catch (NonUniqueResultException enur) {

            ormContext.close(false);
            throw new ApplicationException("Error 223: Multiple properties entries found in DB.");
        }
        catch (Exception e) {

            ormContext.close(false);
            throw new OrmException("Error 253: " + e.getMessage(), e);
        }

        // The entity is already loaded, so its value is read after the context is closed.
        ormContext.close(true);

        // If there is an existing property return its value.
        if (propertyEntity != null) {
            return propertyEntity.getPropertyValue();
        }
        else {
            return null;
        }
    }

    @SuppressWarnings("unchecked") // can't fix typing of ORM query
    public List<PropertyEntity> getClusterPropertyGroup(String key) throws ApplicationException,
            OrmException {

        // Reuses the getClusterProperty context label.
        OrmContext ormContext = lisaOrm.getOrmContext("PropertiesModule.getClusterProperty");
        EntityManager entityManager = ormContext.getEntityManager();
        Query query = entityManager.createQuery(RETRIEVE_GROUP_PROP_USING_KEY);
        StringBuilder keyString = new StringBuilder();
        // Matches the key anywhere in propertyKey. For example, "abc" becomes "%abc%" and also
        // matches "xabcy". A % or _ inside the key acts as a wildcard too.
        keyString.append("%");
        keyString.append(key);
        keyString.append("%");
        query.setParameter("key", keyString.toString());

        Iterator<PropertyEntity> iterator;
        try {

            List<PropertyEntity> resultList;
            resultList = (List<PropertyEntity>) query.getResultList();
            iterator = resultList.iterator();
        }
        catch (Exception e) {

            ormContext.close(false);
            throw new OrmException("Error 253: " + e.getMessage(), e);
        }

        // Results are copied into a plain ArrayList before the context closes, and that copy is
        // what the caller receives.
        List<PropertyEntity> list = new ArrayList<PropertyEntity>();
        while (iterator.hasNext()) {
            list.add(iterator.next());

        }

        ormContext.close(true);

        return list;

    }

    /**
     * Add an event listener for PropertiesManager events
     * 
     * @param listener
     */
    public synchronized void addPropertiesListener(PropertiesListener listener) {
        // The list is created on first registration; until then, firing finds null and returns.
        if (propertiesListenerList == null)
            propertiesListenerList = new ArrayList<PropertiesListener>();
        propertiesListenerList.add(listener);
    }

    /**
     * Remove an event listener for PropertiesManager events
     * 
     * @param listener
     */
    public synchronized void removePropertiesListener(PropertiesListener listener) {
        if (propertiesListenerList == null)
            return;
        propertiesListenerList.remove(listener);
    }

    @SuppressWarnings("unchecked") // can't fix casting with clone
    private void firePropertiesListenerClusterPropertiesAvailable() throws ApplicationException {
        ArrayList<PropertiesListener> list = null;
        synchronized (this) {
            if (propertiesListenerList == null)
                return;
            // Listeners are notified from a snapshot taken under the lock. They run outside the
            // lock and may add or remove listeners without disturbing this loop.
            list = (ArrayList<PropertiesListener>) propertiesListenerList.clone();
        }

        // An exception from one listener stops notification of the ones after it.
        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).clusterPropertiesAvailable();
        }
    }

    @Override
    public void OrmOnlineEvent() throws ApplicationException {
        firePropertiesListenerClusterPropertiesAvailable();
    }

}
