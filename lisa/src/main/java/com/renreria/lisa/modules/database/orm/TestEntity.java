/*
 * Maps rows of the OrmTest table to a JPA entity whose only state is a Long id. Equality and
 * hashing depend on the id alone, so two instances with the same id are equal, and two instances
 * with null ids are also equal.
 */
package com.renreria.lisa.modules.database.orm;

import java.io.Serializable;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Class used only to check the ORM: rows are deleted and inserted by OrmModule.ormOkay().
 * 
 */
@Entity
@Table(name = "OrmTest")
public class TestEntity implements Serializable {

    // ID of the respective OrmTest record in the database.
    @Id
    private Long id;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof TestEntity) ) {
            return false;
        }
        TestEntity other = (TestEntity)object;
        // The reference test lets two null ids pass. Otherwise a null id on this side returns
        // false, for example null versus 5. Two distinct Long objects holding 500 reach equals()
        // and pass.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.renreria.lisa.modules.database.orm.TestEntity[id=" + id + "]";
    }


}
