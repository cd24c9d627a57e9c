/*
 * Maps one audit entry to a row of the Hippa table through JPA. It records who acted, on which
 * patient, what happened and of what type. Identity depends on id alone, and id has no generator,
 * so it must be assigned before persisting.
 */
package com.renreria.lisa.modules.data.hippa;

import java.io.Serializable;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Class that maps one HIPAA audit entry onto a table in the database.
 * 
 */
@Entity
@Table(name = "Hippa")
public class HippaEntity implements Serializable {

    // ID of the respective Hippa record in the database.
    @Id
    private Long id;

    /**
     * Optional, so an entry may be stored with no timestamp.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    private Long createdTimestamp;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String userName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String patientName;
    /**
     * Declared as a large object, so the text maps to a character LOB rather than a bounded string
     * column. The length of 10240 serves only as a size hint.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 10240)
    private String description;
    /**
     * Free text of up to 255 characters. Nothing here restricts it to fixed values.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Hash comes from id alone, matching equals. Id 9 gives 9, and a null id gives 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof HippaEntity) ) {
            return false;
        }
        HippaEntity other = (HippaEntity)object;
        // Entries with equal id values are equal whatever their other fields hold, and two entries
        // with null ids are equal as well.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.renreria.lisa.modules.data.hippa.HippaEntity[id=" + id + "]";
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


}
