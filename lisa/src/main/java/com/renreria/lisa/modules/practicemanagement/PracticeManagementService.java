package com.renreria.lisa.modules.practicemanagement;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

/**
 * Service that exports the Practice Management capability.
 */
public interface PracticeManagementService
{
    /**
     * Used to return whether the Practice Management Mode is enabled or
     * disabled.
     * 
     * @return boolean
     */
    boolean isPMMode();

    /**
     * Used to return the starting tab for the Practice Management Mode module.
     * 
     * @return String
     */
    String getPMStartTab();

    /**
     * Used to check if the patient is a new patient, and open it onto the
     * screen.
     * 
     * @param patientInformation
     *            String
     * @throws ApplicationException
     * @throws OrmException
     */
    void handleNewPMPatient(String patientInformation) throws ApplicationException, OrmException;

    /**
     * Returns true while a received patient is being selected.
     * 
     * @return boolean
     */
    boolean selectNewPatient();
}
