/*
 * Maps one provider to a row of the Provider table through JPA, with every column fetched eagerly
 * along with the row. The numeric id is the primary key and the only input to equals and hashCode.
 * No generated value is declared for it, so it must be set before persisting. The other columns
 * are optional strings whose lengths the column definitions cap, plus one required flag.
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
 * Class that maps a Provider (doctor) entity onto a table in the database.
 * 
 */
@Entity
@Table(name = "Provider")
public class ProviderEntity implements Serializable {

    // ID of the respective Provider record in the database.
    @Id
    private Long id;

    /**
     * A separate 64-character text column, distinct from the numeric primary key id. Equality and
     * hashing ignore it, so two entities with the same providerId but different ids are unequal.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String providerId;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String providerTitle;
    /**
     * Each name part, along with title, is optional and limited to 64 characters.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String providerFirstName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String providerMiddleName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String providerLastName;
    /**
     * The address, city, state and postal code columns each allow up to 1024 characters.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String providerAddress1;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String providerAddress2;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String providerCity;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String providerStateProvince;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String providerZipPostalCode;
    /**
     * Capped at 64 characters, while the email column below allows 1024.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 64)
    private String providerPhone;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String providerEmail;
    /**
     * The only required column besides id. A new instance holds false until setDeleted(true) is
     * called, and setting it does not by itself delete the row.
     */
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean deleted;

    public Long getId() {
        return id;
    }

    /**
     * Assigns the primary key that equals, hashCode and toString all read.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Uses only id, so two providers with equal ids share a hash. Id 42 gives 42, and a null id
     * gives 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof ProviderEntity) ) {
            return false;
        }
        ProviderEntity other = (ProviderEntity)object;
        // Returns false only when the ids differ in value. Two null ids pass the first test
        // because they are the same reference, so they count as equal.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the class name and id alone, for example ProviderEntity[id=5], leaving all names
        // out.
        return "com.renreria.lisa.modules.data.facility.ProviderEntity[id=" + id + "]";
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderTitle() {
        return providerTitle;
    }

    public void setProviderTitle(String providerTitle) {
        this.providerTitle = providerTitle;
    }

    public String getProviderFirstName() {
        return providerFirstName;
    }

    public void setProviderFirstName(String providerFirstName) {
        this.providerFirstName = providerFirstName;
    }

    public String getProviderMiddleName() {
        return providerMiddleName;
    }

    public void setProviderMiddleName(String providerMiddleName) {
        this.providerMiddleName = providerMiddleName;
    }

    public String getProviderLastName() {
        return providerLastName;
    }

    public void setProviderLastName(String providerLastName) {
        this.providerLastName = providerLastName;
    }

    public String getProviderAddress1() {
        return providerAddress1;
    }

    public void setProviderAddress1(String providerAddress1) {
        this.providerAddress1 = providerAddress1;
    }

    public String getProviderAddress2() {
        return providerAddress2;
    }

    public void setProviderAddress2(String providerAddress2) {
        this.providerAddress2 = providerAddress2;
    }

    public String getProviderCity() {
        return providerCity;
    }

    public void setProviderCity(String providerCity) {
        this.providerCity = providerCity;
    }

    public String getProviderStateProvince() {
        return providerStateProvince;
    }

    public void setProviderStateProvince(String providerStateProvince) {
        this.providerStateProvince = providerStateProvince;
    }

    public String getProviderZipPostalCode() {
        return providerZipPostalCode;
    }

    public void setProviderZipPostalCode(String providerZipPostalCode) {
        this.providerZipPostalCode = providerZipPostalCode;
    }

    public String getProviderPhone() {
        return providerPhone;
    }

    public void setProviderPhone(String providerPhone) {
        this.providerPhone = providerPhone;
    }

    public String getProviderEmail() {
        return providerEmail;
    }

    public void setProviderEmail(String providerEmail) {
        this.providerEmail = providerEmail;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


}
