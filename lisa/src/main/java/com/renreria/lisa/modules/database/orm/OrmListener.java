package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * Listener interface for the OrmService.  If registered with the ormService then it will be called
 * whenever the orm system comes "on-line".
 * 
 *
 */
public interface OrmListener extends EventListener {
    /**
     * Called after the factory has been built for a database online event. An ApplicationException
     * thrown here stops the remaining listeners from being called.
     */
    public void OrmOnlineEvent() throws ApplicationException;
}
