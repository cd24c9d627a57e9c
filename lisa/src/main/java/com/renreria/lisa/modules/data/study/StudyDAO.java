/*
 * Declares the persistence operations for studies: creating them, looking them up by id or
 * instance UID, listing them per patient, flagging them deleted, updating them, and linking series
 * to them. Some lookups come in pairs, where one form also takes an OrmContext supplied by the
 * caller. Every method may throw ApplicationException or OrmException.
 */
package com.renreria.lisa.modules.data.study;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

public interface StudyDAO {
	
	/**
	 * One form takes no study id, and the other form receives the study id from the caller.
	 */
	public abstract StudyEntity createStudy(Long patientId, Long facilityId) throws ApplicationException, OrmException;
	public abstract StudyEntity createStudy(Long patientId, Long facilityId, Long studyId) throws ApplicationException, OrmException;
	public abstract StudyEntity retriveStudy(Long studyId) throws ApplicationException, OrmException;
	public abstract StudyEntity retriveStudy(Long studyId, OrmContext ormContext) throws ApplicationException, OrmException;
	/**
	 * Returns StudyListDTO summaries, while retrieveStudyIdsForPatient returns only Long ids.
	 */
	public abstract List<StudyListDTO> retrieveStudiesForPatient(Long patientId) throws ApplicationException, OrmException;
	public abstract List<StudyListDTO> retrieveStudiesForPatient(Long patientId, OrmContext ormContext) throws ApplicationException, OrmException;
	public abstract List<Long> retrieveStudyIdsForPatient(Long patientId) throws ApplicationException, OrmException;
	public abstract StudyEntity retrieveLastStudy(Long patientId) throws ApplicationException, OrmException;
	/**
	 * Returns Long ids rather than StudyEntity objects.
	 */
	public abstract List<Long> getDeletedStudyEntities() throws ApplicationException, OrmException;
	/**
	 * The boolean carries the flag value, so the same method can either set the flag or clear it.
	 */
	public abstract void deleteStudy(Long studyId, boolean deleted) throws ApplicationException, OrmException;
	public abstract void deleteStudy(StudyEntity studyEntity, boolean deleted) throws ApplicationException, OrmException;
	public abstract void updateStudy(StudyEntity studyEntity) throws ApplicationException, OrmException;
	public abstract void updateStudyChangePatient(Long studyId, Long patientId) throws ApplicationException, OrmException;
	public abstract void touchStudy(Long studyId) throws ApplicationException, OrmException;
	public abstract StudyEntity retrieveStudy(String studyInstanceUid) throws ApplicationException, OrmException;
	/**
	 * Maps a series id to the Long id of its study.
	 */
	public abstract Long retreiveStudyforSeries(Long seriesId) throws ApplicationException, OrmException;
	public abstract void updateStudyAddSeries(Long studyKey, Long seriesKey) throws ApplicationException, OrmException;
	public abstract void updateStudyRemoveSeries(Long studyKey, Long seriesKey) throws ApplicationException, OrmException;
	/**
	 * Takes the timestamp as a Long rather than as a date type.
	 */
	public abstract void setStudyUpdateTimestamp(Long studyId, Long timeStampUpdate) throws ApplicationException, OrmException;

}
