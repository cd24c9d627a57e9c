package com.renreria.lisa.modules.data.patient;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

/**
 * Interface used to set up a class that allows CRUD operations on the database.
 * 
 */
public interface PatientDAO {

    //Create
    
    /**
     * Creates a new owner.
     * 
     * @return                   the new owner object.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public OwnerEntity createOwner() throws ApplicationException, OrmException;   
    
    //Update
    
    /**
     * Updates data about this owner in the database.
     * 
     * @param     owner  the owner object with updated data
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public void updateOwner(OwnerEntity owner) throws ApplicationException, OrmException;
    
    //Delete
    
     /**
     * Sets an owner's deleted field to true, but will not remove it from
     * the database.
     * 
     * @param   ownerId     ID of the owner to delete.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public void deleteOwner(Long ownerId) throws ApplicationException, OrmException;
    
    //Retrieve
    
    /**
     * Retrieves a owner object.
     * 
     * @param   ownerId  ID of the owner to retrieve
     * @return  owner     The owner object.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public OwnerEntity retrieveOwner(Long ownerId) throws ApplicationException, OrmException;

    /**
     * Retrieves the list of patients for a given owner
     * 
     * @param    ownerId      ID of the owner that contains the patient list
     * @return  patients     The list of patients for the owner
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public List<PatientListDTO> retrieveOwnerPatientList(Long ownerId)
    throws ApplicationException, OrmException;
    
    /**
     * Retrieves owners by name.
     * 
     * @param   name        Owner's name
     * @return  owners      List of owners
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public List<OwnerEntity> retrieveOwnerByName(String name) throws ApplicationException, OrmException;

    /**
     * Retrieves a list of all owners.
     * 
     * @return  owners      A list of all owners.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public List<OwnerListDTO> retrieveAllOwners() throws ApplicationException, OrmException;
    
    // PATIENTS

     // Create
    /**
     * Creates a new patient with the given owner and provider.
     * 
     * @param     ownerId      ID of the owner to add to the list
     * @param     providerId   ID of the provider of the patient
     * @return    patient      Patient object.
     * @throws     OrmException      thrown from detached datastore code
     * @throws     ApplicationException thrown from the server
     */
    public PatientEntity createPatient(Long ownerId, Long providerId) throws ApplicationException, OrmException;
    
    // Retrieve
    
    /**
     * Retrieves the patients matching the given name.
     * 
     * @param     name        Name to search
     * @return    patients    List of patients matching name
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public List<PatientEntity> retrievePatientByName(String name) throws ApplicationException, OrmException;

    /**
     * Retrieves a patient based on his/her patient id.
     * 
     * @param     patientId     Id of the patient entity to retireve
     * @return    patientEntity  The patient entity requested.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public PatientEntity retrievePatient(Long patientId) throws ApplicationException, OrmException;
    
    /**
     * Retrieves a patient based on his/her patient id.
     * 
     * @param     patientId     Id of the patient entity to retireve
     * @return    patientEntity  The patient entity requested.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public PatientEntity retrievePatient(Long patientId, OrmContext context) throws ApplicationException, OrmException;
    
    /**
     * Retrieves a patient entity ID given the Patient ID.
     * 
     * @param     patientId     Id of the patient entity to retireve
     * @return    ID of the patient 
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public Long retrievePatientEntityID(String patientId) throws ApplicationException, OrmException;

    /**
     * Retrieves a list of all patients.  The return object only gives basic 
     * information about the patient (such as patient ID and patient full name).
     * 
     * @return  patients    List of all patients.
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public List<PatientListDTO> retrieveAllPatients() throws ApplicationException, OrmException;
    
    /**
     * Retrieves a list of all deleted patients.  The return object only gives basic 
     * information about the patient (such as patient ID and patient full name).
     * 
     * @return  patients    List of all deleted patients.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllDeletedPatients() throws ApplicationException, OrmException;
    
    /**
     * Retrieves a list of all STAT patients.  The return object only gives basic 
     * information about the patient (such as patient ID and patient full name).
     * 
     * @return  patients    List of all STAT patients.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllStatPatients() throws ApplicationException, OrmException;
    
    /**
     * Retrieves a list of all flagged patients.  The return object only gives basic 
     * information about the patient (such as patient ID and patient full name).
     * 
     * @return  patients    List of all flagged patients.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllFlaggedPatients() throws ApplicationException, OrmException;

   /**
     * Retrieves a list of all patients with a study updated within the date range.
     * The return object only gives basic information about the patient (such as patient ID and
     * patient full name and DOB).
     *
     * @param startDate the start date of the range.
     * @param endDate the end date of the range.
     * @return List of all patients within the date range.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByDateRange(long startDate, long endDate)
            throws ApplicationException, OrmException;

        /**
     * Retrieves a list of all patients of the given provider.
     * The return object only gives basic information about the patient (such as patient ID and
     * patient full name and DOB).
     *
     * @param providerId the ID of the provider.
     * @return List of all patients by provider.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByProvider(Long providerId)
            throws ApplicationException, OrmException;

    /**
     * Retrieves a list of all patients of the given breed.
     * The return object only gives basic information about the patient (such as patient ID and 
     * patient full name and DOB).
     * 
     * @param breed The breed of the patient to retrieve.
     * @return  List of all patients by specified breed.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByBreed(String breed) 
            throws ApplicationException, OrmException;
    
    /**
     * Retrieves all patients with a partial match to the patient ID given.
     * The return object only gives basic 
     * information about the patient (such as patient ID and patient full name and
     * DOB).
     * 
     * @param id The Patient ID search string.
     * @return  List of all patients the matching ID.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsById(String id) 
            throws ApplicationException, OrmException;
    
    /**
     * Retrieves all patients with a partial match to the patient first and last name.
     * The return object only gives basic 
     * information about the patient (such as patient ID and patient full name and
     * DOB).
     * 
     * @param firstName The patient's first name
     * @param lastName  The patient's last name
     * @return  List of all patients with the matching name.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByName(String firstName, String lastName) 
            throws ApplicationException, OrmException;
    
    /**
     * Retrieves all patients with a partial match to the patient first and last name.
     * The return object only gives basic 
     * information about the patient (such as patient ID and patient full name and
     * DOB).  This is similar to retrieveAllPatientsByName(firstName, lastName), but
     * takes the name as an array.
     * 
     * @param name Array consisting of exactly two elements that represent the
     *             patient name.  The first element is the first name, and the
     *             second element is the last name.
     * @return  List of all patients with the matching name.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByName(String[] name) 
            throws ApplicationException, OrmException;
    
    /**
     * Retrieves all patients that have owner first and last name given.
     * The return object only gives basic 
     * information about the patient (such as patient ID and patient full name and
     * DOB).
     * 
     * @param firstname  The owner's first name
     * @param lastname   The owner's last name
     * @return  List of all patients the owner name
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByOwnerName(String firstname, String lastname) 
            throws ApplicationException, OrmException;
    
    /**
     * Retrieves all patients that have owner first and last name given.
     * The return object only gives basic 
     * information about the patient (such as patient ID and patient full name and
     * DOB).
     * 
     * @param name The owner's full name.  The array contains two elements, with the first being the
     * owner first name, and the second being the owner last name.
     * @return  List of all patients the owner name
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByOwnerName(String[] name) 
            throws ApplicationException, OrmException;

    /**
     * Retrieves all patients that have series comments that contain the substring comment.
     * The return object only gives basic 
     * information about the patient (such as patient ID and patient full name and
     * DOB).
     * @param comment Comment text to search for
     * @return  List of all patients that contain the comment in any of their series
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsBySeriesComment(String comment)
            throws ApplicationException, OrmException;

    /**
     * Retrieves the list of owners for a given patient
     * 
     * @param    patientId      ID of the patient that contains the owner list
     * @return  owners     The list of owners for the patient
     * @throws OrmException thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public List<OwnerListDTO> retrievePatientOwnerList(Long patientId)
    throws ApplicationException, OrmException;
    
    /**
     * Retrieves all patients that have the tooth number.
     * 
     * @param toothNumber  The tooth number
     * @return  List of the patients that have the tooth number
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsByToothNumber(String toothNumber)
            throws ApplicationException, OrmException;
    
     /**
     * Retrieves all patients that have the partial id match.
     * 
     * @param id The patient partial id match.
     * @return  List of the patients that have the partial id match.
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<PatientListDTO> retrieveAllPatientsWithId(String id)
            throws ApplicationException, OrmException;
    
    /**
     * Get a list of all undeleted OwnerListEntries.
     * An entry is an owner - patient relationship where each owner is linked to each
     * patient it owns.
     * 
     * @return list of all undeleted OwnerListEntries
     * @throws OrmException            thrown from detached datastore code
     * @throws ApplicationException      thrown from the server for other errors
     */
    public List<OwnerListDTO> retrieveAllUndeletedOwners() throws ApplicationException, OrmException;

    /**
     * Checks if there're patients in the patient list without corresponding owner list.
     */
    public void checkOwners();
    
    /**
     * Update the timestamp of a patient.
     * @param patientId the id of the patient to touch
     * @throws OrmException
     * @throws ApplicationException 
     */
    public void touchPatient(Long patientId) throws ApplicationException, OrmException;

    /**
     * Get the max modify timestamp of all patients
     * @return max modify timestamp of all patients
     * @throws OrmException
     * @throws ApplicationException 
     */
    public Long getMaxTimestamp() throws ApplicationException, OrmException;

    // Delete

    /**
     * Deletes a patient.
     * 
     * @param     patientId    ID of the patient to delete
     * @throws     OrmException      thrown from detached datastore code
     * @throws     ApplicationException thrown from the server
     */
    public void deletePatient(Long patientId) throws ApplicationException, OrmException;

    // Update
    
    /**
     * Updates data about this patient in the database.
     * 
     * @param     patient      Patient object
     * @throws     OrmException      thrown from detached datastore code
     * @throws     ApplicationException thrown from the server
     */
    public void updatePatient(PatientEntity patient) throws ApplicationException, OrmException;
    
    //Add an owner to the patient
    /**
     * Add an owner to the owner list, and assign ownership to the
     * patient.
     * 
     * @param   patient   Patient
     * @param     ownerId      ID of the owner to add
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public void updatePatientAddOwner(PatientEntity patient, Long ownerId) throws ApplicationException, OrmException;
    
    //Remove an owner from the patient
    /**
     * Removes an owner from the owner list of the patient.
     * 
     * @param   patient   Patient
     * @param     ownerId      ID of the owner to remove
     * @throws OrmException      thrown from detached datastore code
     * @throws ApplicationException thrown from the server
     */
    public void updatePatientRemoveOwner(PatientEntity patient, Long ownerId) throws ApplicationException, OrmException;
    
    /**
     * Gets the information needed for a search result entry.
     */
    public SearchTableDTO retrieveSearchResultEntry(Long id, final OrmContext context) 
            throws ApplicationException, OrmException; 

    /**
     * Register a patient dao listener.
     *
     * @param l The patient dao listener to register.
     */
    public void registerPatientDAOListener(PatientDAOListener l);

    /**
     * Remove a patient dao listener.
     *
     * @param l The patient dao listener to remove.
     */
    public void removePatientDAOListener(PatientDAOListener l);
}
