package com.renreria.lisa.modules.provider;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.database.orm.OrmException;

/**
 * Service giving access to the default provider.
 */
public interface ProviderService {

    /**
     * Sets and stores the default provider id and notifies change listeners. A null id raises
     * ApplicationException.
     */
    public void setDefaultProviderId(Long p) throws ApplicationException;

    /**
     * Return the default provider ID.
     * 
     * @return Default provider ID
     * @throws ApplicationException
     */
    public Long getDefaultProviderId()
    throws ApplicationException, OrmException;
    
    /**
     * Return the default provider.
     *
     * @return Default provider
     * @throws ApplicationException
     */
    public ProviderEntity getDefaultProvider()
    throws ApplicationException, OrmException;


    /**
     * Adds a ProviderChangeListener
     * @param _listener
     */
    public abstract void addProviderChangeListener(
            ProviderChangeListener _listener);

    /**
     * Removes a ProviderChangeListener
     * @param _listener
     */
    public abstract void removeProviderChangeListener(
            ProviderChangeListener _listener);

}
