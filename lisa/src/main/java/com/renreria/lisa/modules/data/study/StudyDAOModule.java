/*
 * Reads and writes study rows through the ORM service, acting as a module that looks up its
 * debugger, ORM, patient DAO and i18n modules by name in initialize and registers StudyEntity with
 * the ORM. Each operation without an OrmContext argument opens its own context, works on entities
 * found in it, and closes it with true on success or false on each failure path before throwing.
 * The overloads that take an OrmContext use the caller's context and never close it. Most read
 * paths pass each loaded study through checkStudyAccessionNumber, which backfills a missing
 * accession number and study instance ID on that entity. Patient study lists skip studies flagged
 * deleted and treat an unset flag as not deleted.
 */
package com.renreria.lisa.modules.data.study;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.i18n.I18NService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * An implementation of the Study DAO interface.
 * 
 * The module that does the actual work when it comes to reading and writing Study Entities to the database.
 */
public class StudyDAOModule extends Module implements StudyDAO {
	/**
	 * Newest update first, so callers get the most recently deleted study IDs at the front.
	 */
	private static final String SELECT_ALL_DELETED_STUDIES = "select s.id from StudyEntity as s where s.deleted=true order by s.updateTimestamp DESC";
	private static final String SELECT_ALL_NULL_STUDIES = "select s.id from StudyEntity as s where s.deleted=null order by s.id ASC";
	/**
	 * Ascending ID order, so retrieveStudy(String) scans from the lowest ID and returns the
	 * lowest-ID match.
	 */
	private static final String SELECT_ALL_STUDIES = "select s.id from StudyEntity as s order by s.id ASC";

	/**
	 * These references stay null until initialize runs; every operation except destroy depends on
	 * them, and the label text in the list methods comes from myBundle.
	 */
	private DebuggerService bug;
	private OrmService ormService;
	private PatientDAO patientDAO;
	private I18NService i18n;
	private ResourceBundle myBundle = null;

	@Override
	public List<String> moduleDependencies() {
		// These names are the keys that initialize later passes to the module manager, so the two
		// lists must stay in step.
		return Arrays.asList(new String[] { "debugger", "orm", "patientdao", "i18n" });
	}

	@Override
	public void destroy() throws ApplicationException {
		// See if anything needs to be done here.
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) moduleManager.getModule("debugger");
		ormService = (OrmService) moduleManager.getModule("orm");
		patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
		i18n = (I18NService) moduleManager.getModule("i18n");

		// The bundle is registered as this module's default before it is fetched, so getBundle is
		// called only after registerDefaultRB.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.data.study.StudyDAOModuleText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.data.study.StudyDAOModuleText");

		bug.logMessage(this, "StudyDAO module initializing...");
		// Registers StudyEntity with the ORM and passes this module along with it.
		ormService.registerEntityClass(new EntityRegistrationWrapper(StudyEntity.class, this));
	}

	/**
	 * Loads the patient and facility in one context, builds a new study, and persists it. The ID
	 * and the accession number come from two separate getUID calls. The study instance ID starts
	 * empty, and both timestamps are stamped.
	 */
	@Override
	public StudyEntity createStudy(Long pID, Long fID) throws ApplicationException, OrmException {
		// The check runs before any context is opened, so this throw has nothing to close.
		if (pID == null || fID == null) {
			throw new ApplicationException("Error 44: one or more parameters is null: peID = " + pID + ", feID = " + fID);
		}

		PatientEntity pe;
		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.createStudy");

		try {
			pe = ormContext.getEntityManager().find(PatientEntity.class, pID); // pe is already a managed object
		} catch (Exception e) {
			// The context is already open at this point, so every failure path from here on closes
			// it with false before throwing.
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (pe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Patient does not exist.");
		}

		FacilityEntity fe;
		try {
			fe = ormContext.getEntityManager().find(FacilityEntity.class, fID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (fe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Facility does not exist.");
		}

		StudyEntity study = new StudyEntity();
		study.setId(ormService.getUID());
		study.setAccessionNumber(ormService.getUID().toString());
		study.setStudyInstanceID("");
		study.setPatient(pe);
		// Without this add, the patient's in-memory studies list would not contain the new study
		// within this context.
		pe.getStudies().add(study); // This object relationship between patient and study is bidirectional.
		study.setFacility(fe); // Since facility is on the one-side of the relationship, you don't do this.

		study.setCreatedTimestamp(ormService.getEpocTimestamp());
		study.setUpdateTimestamp(ormService.getEpocTimestamp());

		try {
			// Only PersistenceException is caught here; the try block around it closes the context
			// and logs the message before wrapping it.
			ormContext.getEntityManager().persist(study);
		} catch (PersistenceException e) {
			ormContext.close(false);
			bug.logMessage(this, e.getMessage());
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		ormContext.close(true);
		return study;
	}

	/**
	 * Works the same as the two-argument createStudy, except that the caller can fix the study's
	 * primary key.
	 */
	@Override
	public StudyEntity createStudy(Long pID, Long fID, Long studyID) throws ApplicationException, OrmException {
		if (pID == null || fID == null) {
			throw new ApplicationException("Error 44: one or more parameters is null: peID = " + pID + ", feID = " + fID);
		}

		PatientEntity pe;
		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.createStudy");

		try {
			pe = ormContext.getEntityManager().find(PatientEntity.class, pID); // pe is already a managed object
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (pe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Patient does not exist.");
		}

		FacilityEntity fe;
		try {
			fe = ormContext.getEntityManager().find(FacilityEntity.class, fID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (fe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Facility does not exist.");
		}

		StudyEntity study = new StudyEntity();
		// A null studyID falls back to a generated UID. Otherwise the given value is used as is,
		// so a clash with an existing key shows up when the study is persisted.
		if (studyID == null) {
			study.setId(ormService.getUID());
		} else {
			study.setId(studyID);
		}
		study.setAccessionNumber(ormService.getUID().toString());
		study.setStudyInstanceID("");
		study.setPatient(pe);
		pe.getStudies().add(study); // This object relationship between patient and study is bidirectional.
		study.setFacility(fe); // Since facility is on the one-side of the relationship, you don't do this.

		study.setCreatedTimestamp(ormService.getEpocTimestamp());
		study.setUpdateTimestamp(ormService.getEpocTimestamp());

		try {
			ormContext.getEntityManager().persist(study);
		} catch (PersistenceException e) {
			ormContext.close(false);
			bug.logMessage(this, e.getMessage());
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		ormContext.close(true);
		return study;
	}

	/**
	 * Finds a study by ID in its own context. If no row exists, find yields null and
	 * checkStudyAccessionNumber dereferences it. The catch turns that into an OrmException, so an
	 * absent ID raises an error instead of returning null.
	 */
	@Override
	public StudyEntity retriveStudy(Long studyID) throws ApplicationException, OrmException {
		if (studyID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.retriveStudy");
		StudyEntity se = null;

		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
			// The backfill runs on the managed entity before close(true), so any filled-in values
			// belong to this context.
			checkStudyAccessionNumber(se);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		ormContext.close(true);
		return se;
	}

	/**
	 * Retrieve a study row from the database.
	 * 
	 * @param studyID
	 *            study ID number.
	 * @param ormContext
	 *            the ORM context to use.
	 * @return StudyEntity object.
	 */
	@Override
	public StudyEntity retriveStudy(Long studyID, OrmContext ormContext) throws ApplicationException, OrmException {
		if (studyID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}
		if (ormContext == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		StudyEntity se = null;

		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
			checkStudyAccessionNumber(se);
		} catch (Exception e) {
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		return se;
	}

	/**
	 * Builds a label and ID pair for each non-deleted study of the patient. If the first find
	 * throws, patientDAO.checkOwners runs and the find is tried once more. A second failure raises
	 * Error 247 with the first exception's message and the second exception as its cause.
	 */
	@Override
	public List<StudyListDTO> retrieveStudiesForPatient(Long patientID) throws ApplicationException, OrmException {
		if (patientID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.retrieveStudiesForPatient");
		PatientEntity pe = null;

		try {
			pe = ormContext.getEntityManager().find(PatientEntity.class, patientID);
		} catch (Exception e) {
			// Check the patient owners, then retry the lookup.
			patientDAO.checkOwners();

			try {
				pe = ormContext.getEntityManager().find(PatientEntity.class, patientID);
			} catch (Exception e2) {
				ormContext.close(false);
				throw new OrmException("Error 247: " + e.getMessage(), e2);
			}
		}

		if (pe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find patient.");
		}

		// The patient's collection is iterated directly, so the result follows the order of that
		// collection.
		List<StudyEntity> studies = pe.getStudies();
		String dateString;
		List<StudyListDTO> listStudies = new ArrayList<StudyListDTO>();

		Iterator<StudyEntity> it = studies.iterator();
		while (it.hasNext()) {
			StudyEntity se = it.next();
			// The backfill runs on every study, including deleted ones that are left out of the
			// result.
			checkStudyAccessionNumber(se);

			// Unnamed studies are labelled with their creation (or last update) time.
			if (se.getName() == null) {
				// Example: an unnamed study with a creation time gives the Study.Name text, then "
				// - ", then that time. The time is formatted with a MEDIUM date and SHORT time in
				// the default locale. Without a creation time, the update time is used, and
				// without either, the Study.Name.Date.Time text is used.
				dateString = myBundle.getString("Study.Name");
				DateFormat ldf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				Long createdTimestamp = se.getCreatedTimestamp();

				if (createdTimestamp != null) {
					dateString = dateString + " - " + ldf.format(new Date(createdTimestamp));
				} else {
					Long updateTimestamp = se.getUpdateTimestamp();
					if (updateTimestamp != null) {
						dateString = dateString + " - " + ldf.format(new Date(updateTimestamp));
					} else {
						dateString = dateString + " - " + myBundle.getString("Study.Name.Date.Time");
					}
				}
			} else {
				dateString = se.getName();
			}

			try {
				// isDeleted is unboxed here, so an unset flag throws NullPointerException, which
				// the catch below handles.
				if (!se.isDeleted()) {
					StudyListDTO slDTO = new StudyListDTO(dateString, se.getId());
					listStudies.add(slDTO);
				}
			} catch (NullPointerException e) {
				// If deleted is null - just set it to 'not deleted'
				se.setDeleted(false);
				StudyListDTO slDTO = new StudyListDTO(dateString, se.getId());
				listStudies.add(slDTO);
			}
		}

		// Because the return sits in finally, the collected list is returned whatever close
		// throws. An OrmException from close is logged first.
		try {
			ormContext.close(true);
		} catch (OrmException e) {
			bug.logMessage(this, e.getMessage());
		} finally {
			return listStudies;
		}
	}

	/**
	 * Uses the caller's context and does not close it. Unlike the one-argument form, it does no
	 * owner check and retry, and it always labels studies by their timestamps, even when they have
	 * a name.
	 */
	@Override
	public List<StudyListDTO> retrieveStudiesForPatient(Long patientID, OrmContext ormContext) throws ApplicationException,
			OrmException {
		if (patientID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}
		if (ormContext == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		PatientEntity pe = null;

		try {
			pe = ormContext.getEntityManager().find(PatientEntity.class, patientID);
		} catch (Exception e2) {
			throw new OrmException("Error 250: " + e2.getMessage(), e2);
		}
		if (pe == null) {
			throw new ApplicationException("Error 44: Could not find patient.");
		}

		List<StudyEntity> studies = pe.getStudies();
		String dateString;
		List<StudyListDTO> listStudies = new ArrayList<StudyListDTO>();

		Iterator<StudyEntity> it = studies.iterator();
		while (it.hasNext()) {
			StudyEntity se = it.next();
			checkStudyAccessionNumber(se);

			dateString = myBundle.getString("Study.Name");
			DateFormat ldf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			Long createdTimestamp = se.getCreatedTimestamp();

			if (createdTimestamp != null) {
				dateString = dateString + " - " + ldf.format(new Date(createdTimestamp));
			} else {
				Long updateTimestamp = se.getUpdateTimestamp();
				if (updateTimestamp != null) {
					dateString = dateString + " - " + ldf.format(new Date(updateTimestamp));
				} else {
					// This really should never happen, but it could so just use something generic here.
					dateString = dateString + " - " + myBundle.getString("Study.Name.Date.Time");
				}
			}

			try {
				if (!se.isDeleted()) {
					StudyListDTO slDTO = new StudyListDTO(dateString, se.getId());
					listStudies.add(slDTO);
				}
			} catch (NullPointerException e) {
				// If deleted is null - just set it to 'not deleted'
				se.setDeleted(false);
				StudyListDTO slDTO = new StudyListDTO(dateString, se.getId());
				listStudies.add(slDTO);
			}
		}

		return listStudies;
	}

	/**
	 * Returns the IDs of the patient's non-deleted studies in collection order. An unset deleted
	 * flag is written as false, and that study is included.
	 */
	@Override
	public List<Long> retrieveStudyIdsForPatient(Long patientID) throws ApplicationException, OrmException {
		if (patientID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.retrieveStudyIdsForPatient");
		PatientEntity pe = null;

		try {
			pe = ormContext.getEntityManager().find(PatientEntity.class, patientID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		if (pe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find patient.");
		}

		List<StudyEntity> studies = pe.getStudies();
		List<Long> listStudies = new ArrayList<Long>();

		Iterator<StudyEntity> it = studies.iterator();
		while (it.hasNext()) {
			StudyEntity se = it.next();
			checkStudyAccessionNumber(se);

			// If not deleted then list it.
			try {
				if (!se.isDeleted()) {
					listStudies.add(se.getId());
				}
			} catch (NullPointerException e) {
				// If deleted is null - just set it to 'not deleted'
				se.setDeleted(false);
				listStudies.add(se.getId());
			}
		}

		ormContext.close(true);

		return listStudies;
	}

	/**
	 * Returns the first study the patient's collection yields, or null when the collection is
	 * empty. Studies flagged deleted are not skipped.
	 */
	@Override
	public StudyEntity retrieveLastStudy(Long patientID) throws ApplicationException, OrmException {
		if (patientID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.retrieveLastStudy");
		StudyEntity lastStudy = null;
		PatientEntity pe = null;

		try {
			pe = ormContext.getEntityManager().find(PatientEntity.class, patientID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		if (pe == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find patient.");
		}

		List<StudyEntity> studies = pe.getStudies();

		Iterator<StudyEntity> it = studies.iterator();
		if (it.hasNext()) {
			lastStudy = it.next();
			checkStudyAccessionNumber(lastStudy);
		}

		ormContext.close(true);
		return lastStudy;
	}

	/**
	 * Works on an entity supplied by the caller. The flag and timestamp are set on that object in
	 * place, and merge copies its state into the new context.
	 */
	@Override
	public void deleteStudy(StudyEntity se, boolean deleted) throws ApplicationException, OrmException {
		if (se == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.deleteStudy");

		// The flag is written, stamped and merged only when it changes. Repeating a call with the
		// current value leaves the update timestamp unchanged. An unset flag counts as false.
		if (Boolean.TRUE.equals(se.isDeleted()) != deleted) {
			se.setDeleted(deleted);
			se.setUpdateTimestamp(ormService.getEpocTimestamp());
			ormContext.getEntityManager().merge(se);
		}

		ormContext.close(true);
	}

	/**
	 * Example: if the stored flag is true and deleted is false, TRUE.equals(true) gives true,
	 * which differs from false. The flag is then cleared and the update timestamp restamped. If
	 * both are true, nothing is written.
	 */
	@Override
	public void deleteStudy(Long studyID, boolean deleted) throws ApplicationException, OrmException {
		if (studyID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.deleteStudy");

		StudyEntity se = null;
		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find study.");
		}

		if (Boolean.TRUE.equals(se.isDeleted()) != deleted) {
			se.setDeleted(deleted);
			se.setUpdateTimestamp(ormService.getEpocTimestamp());
			ormContext.getEntityManager().merge(se);
		}

		ormContext.close(true);
	}

	/**
	 * Always restamps the update time, then merges the whole state of the given entity, whatever
	 * else the caller changed on it.
	 */
	@Override
	public void updateStudy(StudyEntity se) throws ApplicationException, OrmException {
		if (se == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.updateStudy");

		se.setUpdateTimestamp(ormService.getEpocTimestamp());
		ormContext.getEntityManager().merge(se);

		ormContext.close(true);
	}

	/**
	 * Moves a study to another patient by updating both sides of the relationship. No merge is
	 * called, because both entities come from find in this context and the changes are made on
	 * those objects. The update timestamp is left unchanged.
	 */
	@Override
	public void updateStudyChangePatient(Long studyID, Long patientID) throws ApplicationException, OrmException {
		if (studyID == null || patientID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.updateStudyChangePatient");
		StudyEntity se = null;
		PatientEntity fpe = null;
		PatientEntity pe = null;

		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
			pe = ormContext.getEntityManager().find(PatientEntity.class, patientID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		if (pe != null && se != null) {
			// The study is removed from its current patient's list before being added to the new
			// one, so it never appears in both lists.
			fpe = se.getPatient(); // fpe is 'from' patient pe is 'to' patient
			fpe.getStudies().remove(se); // Remove the study from its current patient.
			pe.getStudies().add(se); // Add the study to the new patient.

			se.setPatient(pe); // Set the new patient as the owner of the study.
		} else {
			// One of the rows did not exist in the database.
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find patient and/or study.");
		}

		ormContext.close(true);
	}

	/**
	 * Sets the update time to the current epoch timestamp on the study found in this context, with
	 * no merge call, and changes nothing else.
	 */
	@Override
	public void touchStudy(Long studyID) throws ApplicationException, OrmException {
		if (studyID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.touchStudy");
		StudyEntity se = null;
		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find study.");
		}

		se.setUpdateTimestamp(ormService.getEpocTimestamp());
		ormContext.close(true);
		return;
	}

	/**
	 * Returns the IDs of studies flagged true, with the most recently updated first. Studies with
	 * an unset flag do not match deleted=true and are not included.
	 */
	@Override
	public List<Long> getDeletedStudyEntities() throws ApplicationException, OrmException {
		List<Long> listDeletedStudys = new ArrayList<Long>();
		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.getDeletedStudyEntities");

		// get all studys that are deleted
		Query q = ormContext.getEntityManager().createQuery(SELECT_ALL_DELETED_STUDIES);
		List<Object> deletedStudyIds;
		try {
			deletedStudyIds = q.getResultList();
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		@SuppressWarnings("unchecked")
		Iterator<Object> it = deletedStudyIds.iterator();
		while (it.hasNext()) {
			// Each result row is cast to Long, which matches the single-column ID select in the
			// query.
			Long object = (Long) it.next();
			listDeletedStudys.add(object);
		}

		ormContext.close(true);

		return listDeletedStudys;
	}

	/**
	 * Looks up a study by instance ID, ignoring case. Only the ID query runs in this context. Each
	 * candidate is then loaded by retriveStudy in a context of its own, so the cost grows with the
	 * number of studies. The first match in ascending ID order is returned, or null if nothing
	 * matches.
	 */
	@Override
	public StudyEntity retrieveStudy(String studyUID) throws ApplicationException, OrmException {
		if (studyUID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		StudyEntity se = null;
		List<Long> listStudy = new ArrayList<Long>();
		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.retrieveStudy");

		// get all studies
		Query in = ormContext.getEntityManager().createQuery(SELECT_ALL_STUDIES);
		List<Object> allStudies;
		try {
			allStudies = in.getResultList();
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		@SuppressWarnings("unchecked")
		Iterator<Object> it = allStudies.iterator();
		while (it.hasNext()) {
			Long object = (Long) it.next();
			listStudy.add(object);
		}
		for (int i = 0; i < listStudy.size(); i++) {
			// The IDs come from the query just run, so each one names an existing row when this
			// loop reaches it.
			se = retriveStudy(listStudy.get(i));
			if (se != null) {// checking studies which have null studyuids
				if (se.getStudyInstanceID() != null) {
					if (se.getStudyInstanceID().equalsIgnoreCase(studyUID)) {
						checkStudyAccessionNumber(se);
						ormContext.close(true);
						return se;
					}
				}	
			}
			
		}
		ormContext.close(true);
		return null;
	}

	/**
	 * Finds the series in its own context and returns the ID of the study it belongs to, after
	 * backfilling that study's accession number and instance ID.
	 */
	@Override
	public Long retreiveStudyforSeries(Long seriesID) throws ApplicationException, OrmException {
		if (seriesID == null) {
			throw new ApplicationException("Error 44: one or more parameters is null: peID = " + seriesID);
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.retrieveStudyforSeries");

		SeriesEntity se;
		StudyEntity ste;
		Long studyID;
		try {
			se = ormContext.getEntityManager().find(SeriesEntity.class, seriesID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: series does not exist.");
		}
		ste = se.getStudy();
		checkStudyAccessionNumber(ste);
		studyID = ste.getId();

		ormContext.close(true);
		return studyID;
	}

	/**
	 * Fills in a missing accession number from a fresh UID and a missing instance ID with an empty
	 * string. Fields that are already set are left as they are. The entity is changed in place, so
	 * callers pass entities from an open context. A null argument throws NullPointerException,
	 * which some callers' catch blocks wrap as an OrmException.
	 */
	private void checkStudyAccessionNumber(StudyEntity se) throws ApplicationException {
		if (se.getAccessionNumber() == null) {
			se.setAccessionNumber(ormService.getUID().toString());
		}
		if (se.getStudyInstanceID() == null) {
			se.setStudyInstanceID("");
		}
	}

	/**
	 * Removes the series from the study's collection only. The series' own study reference and the
	 * study's update timestamp are left as they are.
	 */
	@Override
	public void updateStudyRemoveSeries(Long studyID, Long seriesID) throws ApplicationException, OrmException {
		if (studyID == null || seriesID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}
		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.updateStudyRemoveSeries");
		StudyEntity se = null;
		SeriesEntity series = null;
		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
			series = ormContext.getEntityManager().find(SeriesEntity.class, seriesID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		if (se != null && series != null) {
			se.getSeries().remove(series);
		} else {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find study.");
		}

		ormContext.close(true);
	}

	/**
	 * Links both sides: the series is added to the study's collection, the series points back to
	 * the study, and the study's update time is restamped. Both entities are managed in this
	 * context, so no merge is called.
	 */
	@Override
	public void updateStudyAddSeries(Long studyID, Long seriesID) throws ApplicationException, OrmException {
		if (studyID == null || seriesID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}
		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.updateStudyAddSeries");
		StudyEntity se = null;
		SeriesEntity series = null;
		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
			series = ormContext.getEntityManager().find(SeriesEntity.class, seriesID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}

		if (se != null && series != null) {
			se.getSeries().add(series);
			se.setUpdateTimestamp(ormService.getEpocTimestamp());
			series.setStudy(se);
		} else {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find study.");
		}

		ormContext.close(true);
	}

	/**
	 * Sets an explicit update time, or the current epoch timestamp when updateTimestamp is null.
	 * The context is opened under the same label that touchStudy uses.
	 */
	@Override
	public void setStudyUpdateTimestamp(Long studyID, Long updateTimestamp) throws ApplicationException, OrmException {
		if (studyID == null) {
			throw new ApplicationException("Error 44: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("StudyDAOModule.touchStudy");
		StudyEntity se = null;
		try {
			se = ormContext.getEntityManager().find(StudyEntity.class, studyID);
		} catch (Exception e) {
			ormContext.close(false);
			throw new OrmException("Error 250: " + e.getMessage(), e);
		}
		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 44: Could not find study.");
		}

		if (updateTimestamp != null) {
			se.setUpdateTimestamp(updateTimestamp);
		} else {
			se.setUpdateTimestamp(ormService.getEpocTimestamp());
		}
		ormContext.close(true);
		return;
	}

}
