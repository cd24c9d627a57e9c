package com.renreria.lisa.modules.dicom.worklist;

import com.renreria.lisa.modules.data.patient.PatientListDTO;

import java.util.List;

/**
 * Queries a DICOM modality worklist and hands the patients it returns to the registered
 * listeners.
 */
public interface WorklistService
{

	/**
	 * Runs a worklist query with the stored settings.
	 * 
	 * @return the patients found
	 */
	public List<PatientListDTO> getDicomWorklist();

	/**
	 * Adds a listener that is told when worklist results are ready.
	 * 
	 * @param listener the WorklistListener.
	 */
	public void registerWorklistListener(WorklistListener listener);
}
