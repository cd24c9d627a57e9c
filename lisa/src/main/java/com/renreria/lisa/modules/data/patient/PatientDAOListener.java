package com.renreria.lisa.modules.data.patient;

import com.renreria.lisa.modules.database.orm.OrmContext;

import java.util.EventListener;

/**
 * Implementations receive each finished search result along with the context it was read in.
 */
public interface PatientDAOListener extends EventListener {
    /**
     * Called when a search result entry was retrieved from the database.
     *
     * @param searchTableDTO The search result added.
     * @param context The orm context of the operation.
     */
    public void onRetrieveSearchResultEntryFinished(SearchTableDTO searchTableDTO, OrmContext context);
}
