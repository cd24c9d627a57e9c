package com.renreria.lisa.modules.data.patient;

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
import javax.persistence.Table;

/**
 * Class that maps a Owner entity onto a table in the Patabase.
 * 
 */
@Entity
@Table(name = "Owner")
public class OwnerEntity implements Serializable {

    // ID of the respective Owner record in the Patabase.
    @Id
    private Long id;    

    // Patients that are owned by this owner
    @ManyToMany(mappedBy = "owners", fetch = FetchType.EAGER)
    private List<PatientEntity> patients = new ArrayList<PatientEntity>();
    
    // Basic information of the owner.
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String ownerFirstName;
    /**
     * Name columns allow 64 characters each, far fewer than the 1024 allowed for address parts.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String ownerMiddleName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String ownerLastName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerAddress1;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerAddress2;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerCity;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerStateProvince;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerZipPostalCode;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerCountry;
    /**
     * Phone columns hold at most 16 characters; "+1 (555) 123-4567" is 17 and does not fit.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String ownerDayPhone;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String ownerEveningPhone;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String ownerMobilePhone;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String ownerEmail;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String ownerInsurance;
    /**
     * The role is limited to 16 characters and the organization below to 64.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 16)
    private String ownerResponsiblePersonRole;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String ownerResponsibleOrganization;
   
    /**
     * Mapped as a large object with a declared length of 10240 characters.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 10240)
    private String ownerComments;

    
    //True when a owner is deleted.  Deleting a owner does not actually
    //remove the owner from the database.  It merely flags it as deleted
    //so that the patabase remains intact.  Deleting a owner removes it from
    //the application.
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean deleted;

    public Long getId() {
        return id;
    }

    /**
     * The id has no generation annotation, so it must be assigned before the owner is persisted.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The hash comes only from the id, matching equals; a null id hashes to 0, so setting the id
     * while the owner sits in a hash-based collection moves it to another bucket.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Two owners are equal when their ids are equal, whatever their other fields hold; owners
     * whose ids are both null compare equal to each other.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if ( !(object instanceof OwnerEntity) ) {
            return false;
        }
        OwnerEntity other = (OwnerEntity)object;
        // The reference test passes when both ids are null or are the same Long object; otherwise
        // Long.equals compares values, because separately boxed ids such as 1000 and 1000 are
        // distinct objects.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the id appears, so names and contact details never reach logs through toString.
        return "com.renreria.lisa.modules.data.patient.OwnerEntity[id=" + id + "]";
    }

    /**
     * This side is mapped by PatientEntity.owners, so JPA stores the link from the patient's list;
     * changing only this list does not change the join table.
     */
    public List<PatientEntity> getPatients() {
        return patients;
    }

    /**
     * Replaces the list reference itself; no copy is made and the patients' owner lists are not
     * updated.
     */
    public void setPatients(List<PatientEntity> patients) {
        this.patients = patients;
    }

    /**
     * @return the ownerFirstName
     */
    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    /**
     * @param firstName the ownerFirstName to set
     */
    public void setOwnerFirstName(String firstName) {
        this.ownerFirstName = firstName;
    }

    /**
     * @return the ownerMiddleName
     */
    public String getOwnerMiddleName() {
        return ownerMiddleName;
    }

    /**
     * @param middleName the ownerMiddleName to set
     */
    public void setOwnerMiddleName(String middleName) {
        this.ownerMiddleName = middleName;
    }

    /**
     * @return the ownerLastName
     */
    public String getOwnerLastName() {
        return ownerLastName;
    }

    /**
     * @param lastName the ownerLastName to set
     */
    public void setOwnerLastName(String lastName) {
        this.ownerLastName = lastName;
    }

    /**
     * @return the ownerAddress1
     */
    public String getOwnerAddress1() {
        return ownerAddress1;
    }

    /**
     * @param address1 the ownerAddress1 to set
     */
    public void setOwnerAddress1(String address1) {
        this.ownerAddress1 = address1;
    }

    /**
     * @return the address2
     */
    public String getOwnerAddress2() {
        return ownerAddress2;
    }

    /**
     * @param address2 the ownerAddress2 to set
     */
    public void setOwnerAddress2(String address2) {
        this.ownerAddress2 = address2;
    }

    /**
     * @return the city
     */
    public String getOwnerCity() {
        return ownerCity;
    }

    /**
     * @param city the ownerCity to set
     */
    public void setOwnerCity(String city) {
        this.ownerCity = city;
    }

    /**
     * @return the stateProvince
     */
    public String getOwnerStateProvince() {
        return ownerStateProvince;
    }

    /**
     * @param stateProvince the ownerStateProvince to set
     */
    public void setOwnerStateProvince(String stateProvince) {
        this.ownerStateProvince = stateProvince;
    }

    /**
     * @return the zipPostalCode
     */
    public String getOwnerZipPostalCode() {
        return ownerZipPostalCode;
    }

    /**
     * @param zipPostalCode the ownerZipPostalCode to set
     */
    public void setOwnerZipPostalCode(String zipPostalCode) {
        this.ownerZipPostalCode = zipPostalCode;
    }

    /**
     * @return the ownerCountry
     */
    public String getOwnerCountry() {
        return ownerCountry;
    }

    /**
     * @param country the ownerCountry to set
     */
    public void setOwnerCountry(String country) {
        this.ownerCountry = country;
    }

    /**
     * @return the dayPhone
     */
    public String getOwnerDayPhone() {
        return ownerDayPhone;
    }

    /**
     * @param dayPhone the ownerDayPhone to set
     */
    public void setOwnerDayPhone(String dayPhone) {
        this.ownerDayPhone = dayPhone;
    }

    /**
     * @return the eveningPhone
     */
    public String getOwnerEveningPhone() {
        return ownerEveningPhone;
    }

    /**
     * @param eveningPhone the ownerEveningPhone to set
     */
    public void setOwnerEveningPhone(String eveningPhone) {
        this.ownerEveningPhone = eveningPhone;
    }

    /**
     * @return the mobilePhone
     */
    public String getOwnerMobilePhone() {
        return ownerMobilePhone;
    }

    /**
     * @param mobilePhone the ownerMobilePhone to set
     */
    public void setOwnerMobilePhone(String mobilePhone) {
        this.ownerMobilePhone = mobilePhone;
    }

    /**
     * @return the email
     */
    public String getOwnerEmail() {
        return ownerEmail;
    }

    /**
     * @param email the ownerEmail to set
     */
    public void setOwnerEmail(String email) {
        this.ownerEmail = email;
    }

    /**
     * @return the insurance
     */
    public String getOwnerInsurance() {
        return ownerInsurance;
    }

    /**
     * @param insurance the ownerInsurance to set
     */
    public void setOwnerInsurance(String insurance) {
        this.ownerInsurance = insurance;
    }

    /**
     * @return the responsiblePersonRole
     */
    public String getOwnerResponsiblePersonRole() {
        return ownerResponsiblePersonRole;
    }

    /**
     * @param responsiblePersonRole the ownerResponsiblePersonRole to set
     */
    public void setOwnerResponsiblePersonRole(String responsiblePersonRole) {
        this.ownerResponsiblePersonRole = responsiblePersonRole;
    }

    /**
     * @return the responsibleOrganization
     */
    public String getOwnerResponsibleOrganization() {
        return ownerResponsibleOrganization;
    }

    /**
     * @param responsibleOrganization the ownerResponsibleOrganization to set
     */
    public void setOwnerResponsibleOrganization(String responsibleOrganization) {
        this.ownerResponsibleOrganization = responsibleOrganization;
    }

    /**
     * @return the ownerComments
     */
    public String getOwnerComments() {
        return ownerComments;
    }

    /**
     * @param ownerComments the ownerComments to set
     */
    public void setOwnerComments(String ownerComments) {
        this.ownerComments = ownerComments;
    }

    /**
     * Set whether or not this owner has been deleted.
     * @param deleted Whether or not this owner has been deleted.
     */
    public void setDeleted(boolean deleted) {
        // Only the flag changes; the patients list and all other fields are left as they are, so
        // the record stays linked.
        this.deleted = deleted;
    }

    /**
     * Whether or not this owner has been deleted.
     * @return Whether or not this owner has been deleted.
     */
    public boolean isDeleted() {
        return deleted;
    }
    
}
