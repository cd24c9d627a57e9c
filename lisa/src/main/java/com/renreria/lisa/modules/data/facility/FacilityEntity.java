/*
 * Maps one facility to a row of the Facility table through JPA annotations, with every column
 * loaded together with the row. Identity rests on id alone because equals and hashCode read
 * nothing else. No generator is declared for id, so the caller must assign it before the entity is
 * persisted.
 */
package com.renreria.lisa.modules.data.facility;

import java.io.Serializable;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Class that maps a Facility (practice) entity onto a table in the database.
 * 
 */
@Entity
@Table(name = "Facility")
public class FacilityEntity implements Serializable {

    // ID of the respective Facility record in the database.
    @Id
    private Long id;

    /**
     * Optional (may be null) and capped at 255 characters by the column definition.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String facilityName;
    /**
     * This column and the city, state, postal code and web site columns below allow up to 1024
     * characters each, and all are optional.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String facilityAddress1;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String facilityAddress2;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String facilityCity;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String facilityStateProvince;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String facilityZipPostalCode;
    /**
     * Phone and fax are capped at 64 characters, far shorter than the address columns.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String facilityPhone;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String facilityFax;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String facilityWebSite;
    /**
     * Non-optional, and as a primitive it starts false on a new instance. The setter only changes
     * the field, so marking a facility deleted does not by itself remove the row.
     */
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean deleted;

    public Long getId() {
        return id;
    }

    /**
     * Sets the primary key. Changing it on an entity already held in a HashSet changes its hash
     * and strands it there.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Derived from id only, to agree with equals: an id of 42 hashes to 42, and a null id gives 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof FacilityEntity) ) {
            return false;
        }
        FacilityEntity other = (FacilityEntity)object;
        // Reference check first, then value check: two distinct Long objects both holding 7 reach
        // equals and match. A null id against 7 returns false, while two null ids compare equal.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the class name and id, for example FacilityEntity[id=3], or id=null before an
        // id is set.
        return "com.renreria.lisa.modules.data.facility.FacilityEntity[id=" + id + "]";
    }

    public String getFacilityName() {
        return facilityName;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public String getFacilityAddress1() {
        return facilityAddress1;
    }

    public void setFacilityAddress1(String facilityAddress1) {
        this.facilityAddress1 = facilityAddress1;
    }

    public String getFacilityAddress2() {
        return facilityAddress2;
    }

    public void setFacilityAddress2(String facilityAddress2) {
        this.facilityAddress2 = facilityAddress2;
    }

    public String getFacilityCity() {
        return facilityCity;
    }

    public void setFacilityCity(String facilityCity) {
        this.facilityCity = facilityCity;
    }

    public String getFacilityStateProvince() {
        return facilityStateProvince;
    }

    public void setFacilityStateProvince(String facilityStateProvince) {
        this.facilityStateProvince = facilityStateProvince;
    }

    public String getFacilityZipPostalCode() {
        return facilityZipPostalCode;
    }

    public void setFacilityZipPostalCode(String facilityZipPostalCode) {
        this.facilityZipPostalCode = facilityZipPostalCode;
    }

    public String getFacilityPhone() {
        return facilityPhone;
    }

    public void setFacilityPhone(String facilityPhone) {
        this.facilityPhone = facilityPhone;
    }

    public String getFacilityFax() {
        return facilityFax;
    }

    public void setFacilityFax(String facilityFax) {
        this.facilityFax = facilityFax;
    }

    public String getFacilityWebSite() {
        return facilityWebSite;
    }

    public void setFacilityWebSite(String facilityWebSite) {
        this.facilityWebSite = facilityWebSite;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


}
