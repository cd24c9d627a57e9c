package com.renreria.lisa.modules.data.facility;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

/**
 * The Facility Data Access Object Interface.
 *
 */
public interface FacilityDAO {

    /**
     * Creates a new ProviderEntity with its ID set and persists it.
     *
     * @return new ProviderEntity.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public ProviderEntity createProvider() throws ApplicationException, OrmException;

    /**
     * Update the ProviderEntity to the database.
     *
     * @param providerEntity The ProviderEntity to save.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public void updateProvider(ProviderEntity providerEntity) throws ApplicationException, OrmException;

    /**
     * Delete ProviderEntity from database.
     *
     * @param id The ID of the ProviderEntity to be deleted.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public void deleteProvider(Long id) throws ApplicationException, OrmException;

    /**
     * Returns the ProviderEntity from the database.
     *
     * @param id The ID of the ProviderEntity to be return to the caller.
     * @return the ProviderEntity from the database.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public ProviderEntity retrieveProvider(Long id) throws ApplicationException, OrmException;

    /**
     * Returns a list of all providers for display in the user interface.
     *
     * @return A {@link List} of {@link ProviderListDTO}
     * @param includeDeleted Whether to include deleted providers in results.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public List<ProviderListDTO> retrieveAllProviders(boolean includeDeleted) throws ApplicationException, OrmException;

    /**
     * Creates a new FacilityEntity with its ID set and persists it.
     *
     * @return new FacilityEntity.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public FacilityEntity createFacility() throws ApplicationException, OrmException;

    /**
     * Update the FacilityEntity to the database.
     *
     * @param facilityEntity The FacilityEntity to save.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public void updateFacility(FacilityEntity facilityEntity) throws ApplicationException, OrmException;

    /**
     * Delete FacilityEntity from database.
     *
     * @param id The ID of the FacilityEntity to be deleted.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public void deleteFacility(Long id) throws ApplicationException, OrmException;

    /**
     * Returns the FacilityEntity from the database.
     *
     * @param id The ID of the FacilityEntity to be return to the caller.
     * @return the FacilityEntity from the database.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public FacilityEntity retrieveFacility(Long id) throws ApplicationException, OrmException;

    /**
     * Returns a list of all facilities for display in the user interface.
     *
     * @return A {@link List} of {@link FacilityListDTO}
     * @param includeDeleted Whether to include deleted facilities in results.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public List<FacilityListDTO> retrieveAllFacilities(boolean includeDeleted) throws ApplicationException, OrmException;
}
