/*
 * Callback interface for components that react to a change of the current owner, patient and
 * study, to study updates, creation and loaded media, and to a request to open the species and
 * breed form over a given dialog.
 */
package com.renreria.lisa.modules.patient;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;

import java.util.EventListener;

import javax.swing.JDialog;

public interface PatientListener extends EventListener {

    public void patientChangeEvent(OwnerEntity currentOwner, PatientEntity currentPatient, StudyEntity currentStudy) throws ApplicationException;

    public void studyUpdatedEvent(StudyEntity currentStudy) throws ApplicationException;

    public void studyMediaLoadedEvent(StudyEntity currentStudy) throws ApplicationException;

    public void launchSpeciesBreedForm(JDialog owner) throws ApplicationException;

    public void studyCreatedEvent(StudyEntity currentStudy) throws ApplicationException;
}
