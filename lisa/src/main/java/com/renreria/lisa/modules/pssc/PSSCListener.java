/*
 * Callbacks a component implements to be stored by name in PSSCModule: label text, tooltip and
 * icon lookups, flags for which patient, study and series selection counts it accepts, and command
 * events carrying DICOM object ids.
 */
package com.renreria.lisa.modules.pssc;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.io.IOException;
import java.util.List;

import javax.swing.Icon;

public interface PSSCListener {
	public String psscGetInternationalizedLabel(String label) throws ApplicationException;
	public String psscGetToolTip(String label) throws ApplicationException;
	public Icon psscGetIcon(String label) throws ApplicationException;
	public boolean psscSupportsMultiplePatients();
	public boolean psscSupportsOnlyOnePatient();
	public boolean psscSupportsMultipleSTudies();
	public boolean psscSupportsOnlyOneStudy();
	public boolean psscSupportMultipleSeries();
	public boolean psscSupportsOnlyOneSeries();
	/**
	 * The overloads differ in whether a study id, or a patient and study id, accompany the object
	 * id list.
	 */
	public void psscCommandEvent(List<Long> dicomObjectIds) throws ApplicationException, OrmException, IOException;
	public void psscCommandEvent(Long studyId, List<Long> dicomObjectIds) throws ApplicationException, OrmException, IOException;
	public void psscCommandEvent(Long patientId, Long studyId, List<Long> dicomObjectIds) throws ApplicationException, OrmException, IOException;
}
