package com.renreria.lisa.modules.provider;

import com.renreria.lisa.core.ApplicationException;

/**
 * ProviderChangeListener listens for changes in the default provider.
 */
public interface ProviderChangeListener {

    /**
     * Notification of a change in the default provider.
     * @throws ApplicationException
     */
    public void defaultProviderChanged() throws ApplicationException;
    
}
