/*
 * Declares operations to add a patient from a string (returning a long or a String), look up DICOM
 * settings by aet, and check or set a per-patient ready flag.
 */
package com.renreria.lisa.modules.vdds;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

public interface VddsService {
	public long addPatient(String dimaxPatient) throws OrmException, ApplicationException;
	public String getDicomSettings(String aet);
	public boolean checkReadyFlag(String patientId);
	public void SetReadyFlag(String patientId);
	public String addVPACSPatient(String dimaxPatient) throws OrmException, ApplicationException;
	
}
