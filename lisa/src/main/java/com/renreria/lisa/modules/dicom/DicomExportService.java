package com.renreria.lisa.modules.dicom;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Builds an export tree of numbered patient, study and series folders under a given directory and
 * writes the DICOMDIR index for it. Each setup method creates one folder per id, named by position
 * in the list, and descends into the next level. Folders that cannot be created are skipped.
 */
public interface DicomExportService
{

	/**
	 * This method sets up the export directory structure.
	 * 
	 * @param rootDirectory
	 *            The parent directory.
	 * @param patientIds
	 *            any patients to export.
	 * @throws IOException
	 * @throws OrmException
	 * @throws ApplicationException
	 */

	public abstract void setupPatientDir(File rootDirectory,
			List<Long> patientIds) throws ApplicationException, OrmException,
			IOException;

	/**
	 * This sets up the directory structure for each item in studyIds
	 * 
	 * @param patientDirectory
	 *            The parent directory.
	 * @param studyIds
	 *            the list of study ids to handle.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 * @throws IOException
	 */

	public abstract void setupStudyDir(File patientDirectory,
			List<Long> studyIds) throws ApplicationException, OrmException,
			IOException;

	/**
	 * This sets up the directory structure for each item in seriesIds
	 * 
	 * @param studyDirectory
	 *            The parent directory.
	 * @param seriesIds
	 *            the list of series ids to handle.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 * @throws IOException
	 */

	public abstract void setupSeriesDir(File studyDirectory,
			List<Long> seriesIds) throws ApplicationException, OrmException,
			IOException;

	/**
	 * This writes the dicomdir file.
	 * 
	 * @param parent
	 *            the parent of the Dicomdir
	 * @param root
	 *            the dicom directory
	 * @throws IOException
	 */

	public abstract void writeDicomDir(File parent, File root)
			throws IOException;

}
