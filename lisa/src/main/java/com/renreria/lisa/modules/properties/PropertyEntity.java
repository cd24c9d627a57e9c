/*
 * JPA entity for one row of the Property table, holding a key of up to 1024 characters and a large
 * text value, both nullable and loaded eagerly. The id has no generation annotation, so callers
 * set it before persisting, and equality and hashing use the id alone.
 */
package com.renreria.lisa.modules.properties;

import java.io.Serializable;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Class that maps a cluster property (a key/value pair shared by every node) onto a table in the database.
 * 
 */
@Entity
@Table(name = "Property")
public class PropertyEntity implements Serializable {

    // ID of the respective Property record in the database.
    @Id
    private Long id;

    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String propertyKey;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 1000000)
    private String propertyValue;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, so every entity not yet given an id lands in the same bucket.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof PropertyEntity) ) {
            return false;
        }
        PropertyEntity other = (PropertyEntity)object;
        // Passes when both ids are the same reference, both null included, or equal values; two
        // entities with null ids therefore compare equal, and key and value never affect the
        // result.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.renreria.lisa.modules.properties.PropertyEntity[id=" + id + "]";
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }


}
