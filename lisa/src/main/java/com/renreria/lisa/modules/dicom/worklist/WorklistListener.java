package com.renreria.lisa.modules.dicom.worklist;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.patient.PatientListDTO;

import java.util.List;

/**
 * Told by the worklist module when the results of a worklist query are ready.
 */
public interface WorklistListener
{

	/**
	 * @param results the patients found, or null if there are none to show.
	 * @throws ApplicationException
	 */
	public void worklistResultsReady(List<PatientListDTO> results) throws ApplicationException;
}
