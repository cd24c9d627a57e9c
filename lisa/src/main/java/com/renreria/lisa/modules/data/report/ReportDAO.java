package com.renreria.lisa.modules.data.report;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.MediaItem;

import java.io.IOException;
import java.util.List;

/**
 * Interface for creating, reading, updating and deleting a report and for 
 * manipulating its media items.
 */
public interface ReportDAO {

	/**
	 * Create a new report for the given patient.
	 * 
	 * @param patientId
	 * @return report entity
	 */
	ReportEntity createReport(Long patientId) throws ApplicationException, OrmException;

	/**
	 * Merges changes made to a report back to the database. To delete a report 
	 * please use deleteReport.
	 * 
	 * @param report
	 */
	void updateReport(ReportEntity report) throws ApplicationException, OrmException;

	/**
	 * Delete a report.
	 *
	 * @param reportId
	 */
	void deleteReport(final Long reportId) throws ApplicationException, OrmException;

	/**
	 * Retrieves an existing report by id. 
	 * 
	 * Throws an ApplicationException if the given id is null.
	 * 
	 * @param reportId
	 * @return the report entity
	 */
	ReportEntity retrieveReport(final Long reportId) throws ApplicationException, OrmException;

	/**
	 * Retrieve all reports for a given patient. 
	 * 
	 * @param patientId
	 */
	List<ReportDTO> retrieveAllReports(final Long patientId) throws ApplicationException, OrmException;


	/**
	 * Retrieves a report and gets its media list. Series ids are returned instead of the actual data.
	 *
	 * @param reportId
	 * @return list of series ids of the report
	 * @throws ApplicationException
	 */
	List<Long> retrieveMediaListFromReport(Long reportId) throws ApplicationException, OrmException, IOException ;

	/**
	 * Adds or removes a media item from the report.
	 * @param item
         * @param add
	 */
	void updateMediaItem(final MediaItem item, final ReportEntity report, final boolean add) throws ApplicationException, OrmException, IOException;

}
