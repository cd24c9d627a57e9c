/*
 * Contract of the module that keeps the current owner, patient, study and series, loads the
 * matching media and notifies registered PatientListener objects. Callers select records by id,
 * read the current selection back through the getters and trigger listener events through the fire
 * methods.
 */
package com.renreria.lisa.modules.patient;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.util.List;

import javax.swing.JDialog;

public interface PatientService {

    public void addPatientListener(PatientListener patientListener);

    public void removePatientListener(PatientListener patientListener);

    /**
     * Either the patient id or the study id may be null; when both are null the selection is
     * cleared, and a study alone implies its own patient.
     */
    public void setCurrentOwnerPatientStudy(Long ownerId, Long patientId, Long studyId) throws ApplicationException, OrmException;

    /**
     * The series id may be null, which clears the series and falls back to the current study's
     * media.
     */
    public void setCurrentSeries(Long seriesId, Runnable onFinished) throws ApplicationException, OrmException;

    public void clearCurrentStudyAndSeries() throws ApplicationException;

    public Long createStudy() throws ApplicationException, OrmException;

    public PatientEntity getCurrentPatient() throws ApplicationException;

    public OwnerEntity getCurrentOwner() throws ApplicationException;

    public StudyEntity getCurrentStudy() throws ApplicationException;

    public SeriesEntity getCurrentSeries() throws ApplicationException;

    public List<MediaSourceWrapper> getStudyMedia();

    /**
     * The onFinished callback may be null.
     */
    public void loadStudyMedia(final Runnable onFinished);

    public void createStatPatient() throws ApplicationException, OrmException;

    public void fireStudyUpdate() throws ApplicationException;

    public void firePatientListenerLaunchSpecies(JDialog owner) throws ApplicationException;

    public void fireStudyWasCreated() throws ApplicationException;
}
