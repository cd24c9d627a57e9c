package com.renreria.lisa.modules.data.facility;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.utils.TextUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * The Facility Data Access Object Module Implementation.
 *
 */
public class FacilityDAOModule extends Module implements FacilityDAO, OrmListener {

    //Queries
    private static final String QUERY_SELECT_ALL_PROVIDERS = "select p.id,p.providerLastName,p.providerFirstName,p.providerMiddleName,p.deleted from ProviderEntity as p order by p.providerLastName,p.providerFirstName";
    /**
     * The result columns are read by position in retrieveAllProviders: 0 is id, 1 is last name, 2
     * is first name, 3 is middle name and 4 is deleted. Keep the two provider queries in this same
     * column order.
     */
    private static final String QUERY_SELECT_NON_DELETED_PROVIDERS = "select p.id,p.providerLastName,p.providerFirstName,p.providerMiddleName,p.deleted from ProviderEntity as p where p.deleted=false order by p.providerLastName,p.providerFirstName ";
    /**
     * The result columns are read by position in retrieveAllFacilities: 0 is id, 1 is name and 2
     * is deleted. Both facility queries must keep this order.
     */
    private static final String QUERY_SELECT_ALL_FACILITIES = "select f.id,f.facilityName,f.deleted from FacilityEntity as f order by f.facilityName";
    private static final String QUERY_SELECT_NON_DELETED_FACILITIES = "select f.id,f.facilityName,f.deleted from FacilityEntity as f  where f.deleted=false order by f.facilityName";

    //Handles
    private DebuggerService bug;
    private OrmService ormService;
    private I18NService i18n;
    private ResourceBundle myBundle = null;
    private FormatService formatService;

    /**
     * Returns list of modules that this module depends on. This is used to determine start order of a
     * module.
     *
     * @return List of modules that this module depends on
     */
    @Override
    public List<String> moduleDependencies() {
        // These names match the getModule calls in initialize, and the list controls the start
        // order, so all four are started before this module.
        return Arrays.asList("debugger", "orm", "i18n", "format");
    }

    /**
     * Initializes the module: obtains the services, loads the resource bundle and registers the
     * entity classes with the orm layer.
     *
     * @param props Specific startup objects passed in by creator of application.
     * @throws com.renreria.lisa.core.ApplicationException if initialization fails.
     */
    @Override
    public void initialize(Properties props) throws ApplicationException {
        //get the service
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) moduleManager.getModule("debugger");
        ormService = (OrmService) moduleManager.getModule("orm");
        i18n = (I18NService) moduleManager.getModule("i18n");
        formatService = (FormatService) moduleManager.getModule("format");
        // The default bundle is registered before it is fetched. myBundle supplies the default
        // names and the database error text.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.data.facility.facilityDAOModuleText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.data.facility.facilityDAOModuleText");
        //start of initialization here
        bug.logMessage(this, "FacilityDAOModule initializing...");
        //Add our entities
        ormService.registerEntityClass(new EntityRegistrationWrapper(FacilityEntity.class, this));
        // Both entity classes are registered before the listener is added, so they are known by
        // the time OrmOnlineEvent runs the initial check.
        ormService.registerEntityClass(new EntityRegistrationWrapper(ProviderEntity.class, this));
        //Unfortunately, have to wait for initialization of orm layer before we can look at the database
        ormService.addOrmListener(this);
    }

    /**
     * Called when the module is to be destroyed. Nothing to release.
     *
     */
    @Override
    public void destroy() throws ApplicationException {
    }

    //------------------------------------------
    // Service methods.
    //------------------------------------------
    /**
     * Creates a new ProviderEntity with its ID set and persists it.
     *
     * @return new ProviderEntity.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public ProviderEntity createProvider() throws ApplicationException, OrmException {
        // Each service method opens its own context. Every path closes it, passing false on
        // failure and true on success.
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.createProvider");
        ProviderEntity providerEntity = new ProviderEntity();
        // The ID comes from ormService before persist, so the returned entity already carries its
        // ID.
        providerEntity.setId(ormService.getUID());
        try {
            context.getEntityManager().persist(providerEntity);
        } catch (PersistenceException ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        context.close(true);
        // The entity is returned after its context is closed. Any later changes are saved through
        // updateProvider, as checkAndCorrectInitialDatabase does.
        return providerEntity;
    }

    /**
     * Update the ProviderEntity to the database.
     *
     * @param providerEntity The ProviderEntity to save.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public void updateProvider(ProviderEntity providerEntity) throws ApplicationException, OrmException {
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.updateProvider");
        // JPA merge copies the state onto a managed instance; the object passed in does not itself
        // become managed.
        try {
            context.getEntityManager().merge(providerEntity);
        } catch (PersistenceException ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        context.close(true);
    }

    /**
     * Not implemented; does nothing.
     *
     * @param id The ID of the ProviderEntity to be deleted.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public void deleteProvider(Long id) throws ApplicationException, OrmException {
    }

    /**
     * Returns the ProviderEntity from the database.
     *
     * @param id The ID of the ProviderEntity to be return to the caller.
     * @return the ProviderEntity from the database.
     * @throws com.renreria.lisa.core.ApplicationException if id is null
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public ProviderEntity retrieveProvider(Long id) throws ApplicationException, OrmException {
        // A null id is rejected before any context is opened.
        if (id == null) {
            throw new ApplicationException("Error 27: parameter is null.");
        }
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.retrieveProvider");
        ProviderEntity retVal = null;
        try {
            // find returns null when no provider has this id, and that null is passed back to the
            // caller.
            retVal = context.getEntityManager().find(ProviderEntity.class, id);
        } catch (Exception ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        context.close(true);
        return retVal;
    }

    /**
     * Returns a list of all providers for display in the user interface. Deleted providers are
     * prefixed with "* ".
     *
     * @return A {@link List} of {@link ProviderListDTO}
     * @param includeDeleted Whether to include deleted providers in results.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public List<ProviderListDTO> retrieveAllProviders(boolean includeDeleted) throws ApplicationException, OrmException {
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.retrieveAllProviders");
        Query query;
        if (includeDeleted) {
            query = context.getEntityManager().createQuery(QUERY_SELECT_ALL_PROVIDERS);
        } else {
            query = context.getEntityManager().createQuery(QUERY_SELECT_NON_DELETED_PROVIDERS);
        }
        Iterator<?> iterator;
        try {
            iterator = query.getResultList().iterator();
        } catch (Exception ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        Object[] result;
        List<ProviderListDTO> list = new ArrayList<ProviderListDTO>();
        String name;
        while (iterator.hasNext()) {
            result = (Object[]) iterator.next();
            // The names are passed as first, middle, last, taken from columns 2, 3 and 1.
            name = TextUtilities.concatinateNamesLFM((String) result[2], (String) result[3], (String) result[1]);
            // Unboxing throws a NullPointerException if the deleted column is null.
            if ((Boolean) result[4]) { //deleted
                // The "* " prefix can only appear when includeDeleted is true, because the other
                // query filters on deleted=false.
                name = "* " + name;
            }
            list.add(new ProviderListDTO(name, (Long) result[0]));
        }
        context.close(true);
        // The list keeps the query's order: by last name, then first name.
        return list;
    }

    /**
     * Creates a new FacilityEntity with its ID set and persists it.
     *
     * @return new FacilityEntity.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public FacilityEntity createFacility() throws ApplicationException, OrmException {
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.createFacility");
        FacilityEntity facilityEntity = new FacilityEntity();
        // As with providers, the ID is set before persist.
        facilityEntity.setId(ormService.getUID());
        try {
            context.getEntityManager().persist(facilityEntity);
        } catch (PersistenceException ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        context.close(true);
        return facilityEntity;
    }

    /**
     * Update the FacilityEntity to the database.
     *
     * @param facilityEntity The FacilityEntity to save.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public void updateFacility(FacilityEntity facilityEntity) throws ApplicationException, OrmException {
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.updateFacility");
        try {
            context.getEntityManager().merge(facilityEntity);
        } catch (PersistenceException ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        context.close(true);
    }

    /**
     * Not implemented; does nothing.
     *
     * @param id The ID of the FacilityEntity to be deleted.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public void deleteFacility(Long id) throws ApplicationException, OrmException {
    }

    /**
     * Returns the FacilityEntity from the database.
     *
     * @param id The ID of the FacilityEntity to be return to the caller.
     * @return the FacilityEntity from the database.
     * @throws com.renreria.lisa.core.ApplicationException if id is null
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public FacilityEntity retrieveFacility(Long id) throws ApplicationException, OrmException {
        if (id == null) {
            throw new ApplicationException("Error 28: parameter is null.");
        }
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.retrieveFacility");
        FacilityEntity retVal = null;
        try {
            // find returns null for an unknown id.
            retVal = context.getEntityManager().find(FacilityEntity.class, id);
        } catch (Exception ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        context.close(true);
        return retVal;
    }

    /**
     * Returns a list of all facilities for display in the user interface. Deleted facilities are
     * prefixed with "* ".
     *
     * @return A {@link List} of {@link FacilityListDTO}
     * @param includeDeleted Whether to include deleted facilities in results.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public List<FacilityListDTO> retrieveAllFacilities(boolean includeDeleted) throws ApplicationException, OrmException {
        OrmContext context = ormService.getOrmContext("FacilityDAOModule.retrieveAllFacilities");
        Query query;
        if (includeDeleted) {
            query = context.getEntityManager().createQuery(QUERY_SELECT_ALL_FACILITIES);
        } else {
            query = context.getEntityManager().createQuery(QUERY_SELECT_NON_DELETED_FACILITIES);
        }

        Iterator<?> iterator;
        try {
            iterator = query.getResultList().iterator();
        } catch (Exception ex) {
            context.close(false);
            throw new OrmException("Error 246: " + ex.getMessage(), ex);
        }
        Object[] result;
        List<FacilityListDTO> list = new ArrayList<FacilityListDTO>();
        String name;

        while (iterator.hasNext()) {
            result = (Object[]) iterator.next();
            // If the facility name is null, a deleted row shows as "* null" because of string
            // concatenation.
            name = (String) result[1];
            if ((Boolean) result[2]) { //deleted
                name = "* " + name;
            }
            list.add(new FacilityListDTO(name, (Long) result[0]));
        }
        context.close(true);
        return list;
    }

    /**
     * Ensures the database has at least one non-deleted facility and one non-deleted provider,
     * creating defaults if needed.
     *
     * @throws com.renreria.lisa.core.ApplicationException
     *
     */
    private void checkAndCorrectInitialDatabase() throws ApplicationException {
        try {
            bug.logMessage(this, "Checking database to ensure there is at least one facility (not deleted) ...");
            // This needs the database online, which is why it runs only from OrmOnlineEvent and
            // not from initialize.
            List<FacilityListDTO> facilityList = retrieveAllFacilities(false);
            bug.logMessage(this, "Count of facilities: " + facilityList.size());
            //If size of facility list is 0, need to create a new facility.
            if (facilityList.size() == 0) {
                bug.logMessage(this, "Creating default facility...");
                // createFacility persists an unnamed entity. The default name is set afterwards
                // and saved with updateFacility.
                FacilityEntity entity = createFacility();
                entity.setFacilityName(myBundle.getString("Default.Facility.Name"));
                updateFacility(entity);
            }
            bug.logMessage(this, "Checking database to ensure there is at least one provider (not deleted) ...");
            List<ProviderListDTO> providerList = retrieveAllProviders(false);
            bug.logMessage(this, "Count of providers: " + providerList.size());
            if (providerList.size() == 0) {
                bug.logMessage(this, "Creating default provider...");
                ProviderEntity entity = createProvider();
                entity.setProviderFirstName("");
                entity.setProviderMiddleName("");
                // If neither format is active, the last name is never set. If both are active, the
                // dentist name wins because it is set second.
                if (formatService.isVetFormat()) {
                    entity.setProviderLastName(myBundle.getString("Default.Provider.Name"));
                }
                if (formatService.isDentalFormat()) {
                    entity.setProviderLastName(myBundle.getString("Default.Dentist.Name"));
                }
                updateProvider(entity);
            }
        } catch (OrmException ex) {
            // The orm service handles the exception first, and then it is wrapped with the
            // localized database error message.
            ormService.handleOrmException(ex);
            throw new ApplicationException("Unable to initialize.", "Error 26: " + myBundle.getString("Database.Error.Message"), ex);
        }//end of catch OrmException
    }

    //----------------------------
    // OrmListener
    //----------------------------
    /**
     * This is called to indicate database has been found.
     *
     * @throws ApplicationException
     */
    @Override
    public void OrmOnlineEvent() throws ApplicationException {
        // The orm layer calls this once the database is online, after the listener was added in
        // initialize.
        checkAndCorrectInitialDatabase();
    }

}
