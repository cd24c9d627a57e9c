/*
 * Implements report data access as a pluggable module. initialize looks up the debugger, orm, gui
 * and dfs services and registers ReportEntity with the orm service, and it must run before any
 * other method because they all use those fields. Each data method opens its own named OrmContext,
 * does one entity-manager step (persist, merge, find, remove or a query), and closes the context
 * with true to commit or false to roll back. updateMediaItem edits a report's list of series ids
 * and then saves the report through updateReport.
 */
package com.renreria.lisa.modules.data.report;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.image.MediaItem;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Competently handle communication with the database and related background 
 * tasks for the ReportEntity entity class. ReportEntities comprise text information and a list of series/studys.
 */
public class ReportDAOModule extends Module implements ReportDAO {

	
	private static final boolean USE_DICOM_FOR_DFS = true;
	// database query for fetching a list of reports for a patient
	private static final String QUERY_SELECT_ALL_REPORTS_FOR_PATIENT =
			"select r.id, r.createdTimestamp from ReportEntity as r " +
			"where r.patientId=:pid order by r.createdTimestamp DESC ";
	
	/**
	 * Service handles filled in by initialize; they stay null until it has run.
	 */
	private DebuggerService bug;
	private OrmService ormService;
	private GuiService guiService;
	private DistributedFileSystemService dfsService;

	//<editor-fold defaultstate="collapsed" desc="module administration">
	@Override
	public List<String> moduleDependencies() {
		// These names match the ones initialize passes to getModule.
		return Arrays.asList("debugger","orm","gui","dfs");
	}
	
	@Override
	public void initialize(Properties args) throws ApplicationException {
		// retrieve service modules
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		// Each lookup is cast to its service interface, so a module registered under one of these
		// names with another type fails here with a ClassCastException.
		bug = (DebuggerService) moduleManager.getModule("debugger");
		ormService = (OrmService) moduleManager.getModule("orm");
		guiService = (GuiService) moduleManager.getModule("gui");
		dfsService = (DistributedFileSystemService) moduleManager.getModule("dfs");
		
		bug.logMessage(this,"ReportDAOModule initializing...");
		
		// Wraps ReportEntity together with this module and hands it to the orm service.
		ormService.registerEntityClass(new
				EntityRegistrationWrapper(ReportEntity.class,this));
	}
	
	@Override
	public void destroy() throws ApplicationException {
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="ReportDAO implementation">
	@Override
	public ReportEntity createReport(final Long patientId) throws ApplicationException , OrmException {
		// create report entity to be stored in the database.
		OrmContext ctx = ormService.getOrmContext("ReportDAOModule.createReport");
		// A new report gets a fresh id from getUID and the current epoch timestamp; its text
		// fields start as empty strings rather than null.
		ReportEntity report = new ReportEntity();
		report.setId(ormService.getUID());
		report.setCreatedTimestamp(ormService.getEpocTimestamp());
		report.setPatientId(patientId);
		report.setXmlData("");
		report.setTitle("");
		report.setComment("");
                report.setReportGeneratorName("");
		try { // add report to database.
			ctx.getEntityManager().persist(report);
		} catch (PersistenceException ex) {
			// On a failed persist the transaction is rolled back before the exception is wrapped,
			// so the context is not left open.
			ctx.close(false); // rollback
			throw new OrmException("Error 248: "+ex.getMessage(),ex);
		}
		// everything ok, commit transaction and close entity manager.
		ctx.close(true);

		return report;
	}

	@Override
	public void updateReport(ReportEntity report) throws ApplicationException, OrmException {
		// merge copies the state of the given, possibly detached, report onto the managed
		// instance; a report whose id is not stored yet is inserted by merge.
		OrmContext ctx = ormService.getOrmContext("ReportDAOModule.updateReport");
		// update report.
		ctx.getEntityManager().merge(report);
		ctx.close(true); // commit and close
	}

	@Override
	public void deleteReport(final Long reportId) throws ApplicationException , OrmException {
		OrmContext ctx = ormService.getOrmContext("ReportDAOModule.deleteReport");
		// For an unknown id find returns null, and there is nothing to delete.
		ReportEntity report = ctx.getEntityManager().find(ReportEntity.class, reportId);
		if (report == null) {
			ctx.close(false);
			return;
		}
		// delete report.
		ctx.getEntityManager().remove(report);
		ctx.close(true); // commit and close
	}

	@Override
	public ReportEntity retrieveReport(final Long reportId) throws ApplicationException , OrmException {
		if (reportId == null) {
			throw new ApplicationException("Error 41: parameter is null.");
		}
		
		// read report entity from database
		OrmContext ctx = ormService.getOrmContext("ReportDAOModule.retrieveReport");
		// For an unknown id find returns null, and that null is passed on to the caller; the
		// context is committed even though nothing was written.
		ReportEntity report = ctx.getEntityManager().find(ReportEntity.class, reportId);
		ctx.close(true);
		
		return report;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ReportDTO> retrieveAllReports(final Long patientId) throws ApplicationException , OrmException  {
		
		OrmContext ctx = ormService.getOrmContext("ReportDAOModule.retrieveAllReports");
		
		// Each result row is an Object[] of {id, createdTimestamp} in the order of the select
		// clause, with the newest report first.
		Query query = ctx.getEntityManager().createQuery(QUERY_SELECT_ALL_REPORTS_FOR_PATIENT);
		query.setParameter("pid",patientId);
		Iterator<Object[]> it = query.getResultList().iterator();
		
		List<ReportDTO> reportDTOs = new ArrayList<ReportDTO>();
		
		// The date text uses the medium date and time style of the default locale and time zone.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		
		while(it.hasNext()) {
			Object[] currentRow = it.next();
			// The timestamp is read as epoch milliseconds; for example, 86400000 is one day after
			// the epoch, shown in local time.
			long createdTimestamp = ((Long) currentRow[1]).longValue();
			reportDTOs.add(new ReportDTO(df.format(new Date(createdTimestamp)), (Long) currentRow[0]));
		}
		ctx.close(true);

		return reportDTOs;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<Long> retrieveMediaListFromReport(final Long reportId) throws ApplicationException, OrmException, IOException {

		// A null id is rejected before any context is opened.
		if (reportId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		// retrieve report entity
		OrmContext ctx = ormService.getOrmContext("ReportDAOModule.retrieveMediaListFromReport");
		ReportEntity reportEntity = null;
		try {
			reportEntity = ctx.getEntityManager().find(ReportEntity.class, reportId);
		} catch (Exception ex) {
			// Any failure in find rolls back and is rethrown as an OrmException that carries the
			// original cause.
			ctx.close(false);
			throw new OrmException("Error 249: "+ex.getMessage(),ex);
		}
		
		// An unknown id is an error here, unlike in retrieveReport, which returns null.
		if (reportEntity == null) {
			ctx.close(false);
			throw new ApplicationException("Error 42: Did not find study.");
		}

		// Remembers the gui wait flag so that it can be set back after the lookup.
		boolean prevGuiWait = guiService.isGuiWait();

		final List<Long> result;

		// A report without a media list yields an empty list instead of null, so callers can
		// iterate without a check.
		if (reportEntity.getMediaList() == null) {
			result = new ArrayList<Long>();
		} else {
			result = reportEntity.getMediaList();
		}

		ctx.close(true);

		// clear the gui wait state if it was not set before
		if (!prevGuiWait) {
			guiService.setGuiWait(false);
		}

		return result;
	}

	@Override
	public void updateMediaItem(MediaItem item, ReportEntity report, boolean add) throws ApplicationException, OrmException, IOException {
		// Both arguments and the item's series id are required; each missing one raises an
		// ApplicationException with its own message.
		if (item != null && report != null) {
			if (item.getSeriesId() != null) {
				
				// store report in database
				if (add) {
					// add item and update database
					if (!report.getMediaList().contains(item.getSeriesId())) {
						report.getMediaList().add(item.getSeriesId());
					}
				} else {
					// remove item and update database
					if (report.getMediaList().contains(item.getSeriesId())) {
						// The series id is an object, so remove(Object) deletes that value rather
						// than the element at an index.
						report.getMediaList().remove(item.getSeriesId());
					}
				}
				// The report is saved through updateReport whether or not the list changed.
				updateReport(report);
			} else {
				throw new ApplicationException("Error 43: Media item does not have an id, unable to update database (don't know which series to use).");
			}
		} else {
			throw new ApplicationException("Error 42: null parameter passed to updateMediaItem.");
		}
	}

//</editor-fold>

}
