package com.renreria.lisa.modules.data.patient;

import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * Class that maps a patient to a table in the database.
 * 
 */
@Entity
@Table(name = "Patient")
public class PatientEntity implements Serializable {

    // ID of the respective patient records in the Patabase.
    @Id
    private Long id;    

    /**
     * Owning side of the many-to-many; OwnerEntity.patients is mapped by this field, so
     * patient-owner links are saved only through this list. Both sides load eagerly, so reading a
     * patient also loads its owners and their patients.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    private List<OwnerEntity> owners = new ArrayList<OwnerEntity>();
    
    /**
     * Studies load on first access rather than with the patient, and come newest first by the
     * study's own updateTimestamp.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @OrderBy("updateTimestamp DESC")
    private List<StudyEntity> studies = new ArrayList<StudyEntity>();

    // Flag that indicates if this patient has a STAT order.
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean statPatient;

    /**
     * A provider is required; a patient without one cannot be saved.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    private ProviderEntity provider;
 
    // Basic information of the patient.
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientFirstName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientMiddleName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientLastName;
    
    //True when a patient is deleted.  Deleting a patient does not actually
    //remove the patient from the database.  It merely flags it as deleted
    //so that the patabase remains intact.  Deleting a patient removes it from
    //the application.
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean deleted;
    
    //True when a patient is flagged.  
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean flagged;

    // Patient ID.
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientId;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientBreedRegistrationNumber;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientBreedId;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientSpeciesId;
    /**
     * Gender and neutered status columns allow 16 characters each.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String patientGender;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String patientGenderNeutered;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientColor;
    /**
     * Held as a nullable Long rather than a date type; null means no date of birth is recorded.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    private Long patientDOB;
    /**
     * A nullable Float, so a missing weight stays null instead of defaulting to 0 as a primitive
     * would.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    private Float patientWeight;
    @Basic(fetch = FetchType.EAGER, optional = true)
    private Float patientHeight;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientRFIDTag;
    /**
     * Mapped as a large object with a declared length of 10240 characters.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 10240)
    private String patientComments;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String patientRelationship;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientIssuerOfPatientId;
    /**
     * Limited to 16 characters, while the issuer above allows 64.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String patientTypeOfPatientId;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientBreedRegistryValue;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String patientReferringPhysicianName;
    /**
     * With no annotations this field gets the default basic mapping, including the default string
     * column length of 255.
     */
    private String patientSSN;
    
    /** the time of the last modification of this patient */
    private Long updateTimestamp;


    public Long getId() {
        return id;
    }

    /**
     * The id has no generation annotation, so it must be set before the patient is persisted.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The hash uses only the id, in line with equals; a null id gives 0, so assigning the id after
     * adding the patient to a hash-based collection makes the entry unreachable there.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Two patients are equal when their ids are equal, whatever their other fields hold; patients
     * whose ids are both null compare equal to each other.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if ( !(object instanceof PatientEntity) ) {
            return false;
        }
        PatientEntity other = (PatientEntity)object;
        // Both ids null or the same Long object pass the reference test; other ids are compared by
        // value, because separately boxed values such as 1000 are distinct objects.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the id appears, so no patient details reach logs through toString.
        return "com.renreria.lisa.modules.data.patient.PatientEntity[id=" + id + "]";
    }

    /**
     * @return the owners
     */
    public List<OwnerEntity> getOwners() {
        // Returns the live list; adding or removing owners here changes which owners are linked
        // once the patient is saved.
        return owners;
    }

    /**
     * @param owners the owners to set
     */
    public void setOwners(List<OwnerEntity> owners) {
        // Replaces the list reference; the owners' patient lists are not updated, and the join
        // table follows this list on save.
        this.owners = owners;
    }

    /**
     * @return the studies
     */
    public List<StudyEntity> getStudies() {
        return studies;
    }

    /**
     * @param studies the studies to set
     */
    public void setStudies(List<StudyEntity> studies) {
        // Replaces the list reference; no copy is made.
        this.studies = studies;
    }

    /**
     * @return the statPatient
     */
    public boolean isStatPatient() {
        return statPatient;
    }

    /**
     * @param statPatient the statPatient to set
     */
    public void setStatPatient(boolean statPatient) {
        this.statPatient = statPatient;
    }

    /**
     * @return the provider
     */
    public ProviderEntity getProvider() {
        return provider;
    }

    /**
     * @param provider the provider to set
     */
    public void setProvider(ProviderEntity provider) {
        this.provider = provider;
    }

    /**
     * @return the patientFirstName
     */
    public String getPatientFirstName() {
        return patientFirstName;
    }

    /**
     * @param patientFirstName the patientFirstName to set
     */
    public void setPatientFirstName(String patientFirstName) {
        this.patientFirstName = patientFirstName;
    }

    /**
     * @return the patientMiddleName
     */
    public String getPatientMiddleName() {
        return patientMiddleName;
    }

    /**
     * @param patientMiddleName the patientMiddleName to set
     */
    public void setPatientMiddleName(String patientMiddleName) {
        this.patientMiddleName = patientMiddleName;
    }

    /**
     * @return the patientLastName
     */
    public String getPatientLastName() {
        return patientLastName;
    }

    /**
     * @param patientLastName the patientLastName to set
     */
    public void setPatientLastName(String patientLastName) {
        this.patientLastName = patientLastName;
    }

    /**
     * @return the deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(boolean deleted) {
        // Only sets the flag; the row, its owners and its studies are left in place.
        this.deleted = deleted;
    }

    /**
     * @return the flagged
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * @param flagged the flagged to set
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * @return the patientId
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * @param patientId the patientId to set
     */
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * @return the patientBreedRegistrationNumber
     */
    public String getPatientBreedRegistrationNumber() {
        return patientBreedRegistrationNumber;
    }

    /**
     * @param patientBreedRegistrationNumber the patientBreedRegistrationNumber to set
     */
    public void setPatientBreedRegistrationNumber(String patientBreedRegistrationNumber) {
        this.patientBreedRegistrationNumber = patientBreedRegistrationNumber;
    }

    /**
     * @return the patientBreedID
     */
    public String getPatientBreedId() {
        return patientBreedId;
    }

    /**
     * @param patientBreedID the patientBreedID to set
     */
    public void setPatientBreedId(String patientBreedID) {
        this.patientBreedId = patientBreedID;
    }

    /**
     * @return the patientSpeciesId
     */
    public String getPatientSpeciesId() {
        return patientSpeciesId;
    }

    /**
     * @param patientSpeciesId the patientSpeciesId to set
     */
    public void setPatientSpeciesId(String patientSpeciesId) {
        this.patientSpeciesId = patientSpeciesId;
    }

    /**
     * @return the patientGender
     */
    public String getPatientGender() {
        return patientGender;
    }

    /**
     * @param patientGender the patientGender to set
     */
    public void setPatientGender(String patientGender) {
        this.patientGender = patientGender;
    }

    /**
     * @return the patientGenderNeutered
     */
    public String getPatientGenderNeutered() {
        return patientGenderNeutered;
    }

    /**
     * @param patientGenderNeutered the patientGenderNeutered to set
     */
    public void setPatientGenderNeutered(String patientGenderNeutered) {
        this.patientGenderNeutered = patientGenderNeutered;
    }

    /**
     * @return the patientColor
     */
    public String getPatientColor() {
        return patientColor;
    }

    /**
     * @param patientColor the patientColor to set
     */
    public void setPatientColor(String patientColor) {
        this.patientColor = patientColor;
    }

    /**
     * @return the patientDOB
     */
    public Long getPatientDOB() {
        return patientDOB;
    }

    /**
     * @param patientDOB the patientDOB to set
     */
    public void setPatientDOB(Long patientDOB) {
        this.patientDOB = patientDOB;
    }

    /**
     * @return the patientWeight
     */
    public Float getPatientWeight() {
        return patientWeight;
    }

    /**
     * @param patientWeight the patientWeight to set
     */
    public void setPatientWeight(Float patientWeight) {
        this.patientWeight = patientWeight;
    }

    /**
     * @return the patientHeight
     */
    public Float getPatientHeight() {
        return patientHeight;
    }

    /**
     * @param patientHeight the patientHeight to set
     */
    public void setPatientHeight(Float patientHeight) {
        this.patientHeight = patientHeight;
    }

    /**
     * @return the patientRFIDTag
     */
    public String getPatientRFIDTag() {
        return patientRFIDTag;
    }

    /**
     * @param patientRFIDTag the patientRFIDTag to set
     */
    public void setPatientRFIDTag(String patientRFIDTag) {
        this.patientRFIDTag = patientRFIDTag;
    }


    /**
     * @return the patientComments
     */
    public String getPatientComments() {
        return patientComments;
    }

    /**
     * @param patientComments the patientComments to set
     */
    public void setPatientComments(String patientComments) {
        this.patientComments = patientComments;
    }

    /**
     * @return the patientRelationship
     */
    public String getPatientRelationship() {
        return patientRelationship;
    }

    /**
     * @param patientRelationship the patientRelationship to set
     */
    public void setPatientRelationship(String patientRelationship) {
        this.patientRelationship = patientRelationship;
    }

    /**
     * @return the patientIssuerOfPatientId
     */
    public String getPatientIssuerOfPatientId() {
        return patientIssuerOfPatientId;
    }

    /**
     * @param patientIssuerOfPatientId the patientIssuerOfPatientId to set
     */
    public void setPatientIssuerOfPatientId(String patientIssuerOfPatientId) {
        this.patientIssuerOfPatientId = patientIssuerOfPatientId;
    }

    /**
     * @return the patientTypeOfPatientId
     */
    public String getPatientTypeOfPatientId() {
        return patientTypeOfPatientId;
    }

    /**
     * @param patientTypeOfPatientId the patientTypeOfPatientId to set
     */
    public void setPatientTypeOfPatientId(String patientTypeOfPatientId) {
        this.patientTypeOfPatientId = patientTypeOfPatientId;
    }

    /**
     * @return the patientBreedRegistryValue
     */
    public String getPatientBreedRegistryValue() {
        return patientBreedRegistryValue;
    }

    /**
     * @param patientBreedRegistryValue the patientBreedRegistryValue to set
     */
    public void setPatientBreedRegistryValue(String patientBreedRegistryValue) {
        this.patientBreedRegistryValue = patientBreedRegistryValue;
    }

    /**
     * @return the patientReferringPhysicianName
     */
    public String getPatientReferringPhysicianName() {
        return patientReferringPhysicianName;
    }

    /**
     * @param patientReferringPhysicianName the patientReferringPhysicianName to set
     */
    public void setPatientReferringPhysicianName(String patientReferringPhysicianName) {
        this.patientReferringPhysicianName = patientReferringPhysicianName;
    }
 
    /**
     * @param patientSSN The patient SSN to set
     */
    public void setPatientSSN(String patientSSN) {
        this.patientSSN = patientSSN;
    }
    
    /**
     * @return The patient SSN
     */
    public String getPatientSSN() {
        return patientSSN;
    }

    /**
     * @return the updateTimestamp
     */
    public Long getUpdateTimestamp() {
        return updateTimestamp;
    }

    /**
     * @param updateTimestamp the updateTimestamp to set
     */
    public void setUpdateTimestamp(Long updateTimestamp) {
        // Set by callers; nothing in this class updates it when other fields change.
        this.updateTimestamp = updateTimestamp;
    }


}
