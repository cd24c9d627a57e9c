/*
 * Maps one login account to a row of the LisaUser table through JPA, with every column fetched
 * eagerly. The account is identified by id alone for equality and hashing, not by username. Since
 * no generator is declared, callers set id before persisting.
 */
package com.renreria.lisa.modules.data.user;

import java.io.Serializable;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Class that maps a User (login account) entity onto a table in the database.
 * 
 */
@Entity
@Table(name = "LisaUser")
public class UserEntity implements Serializable {

    // ID of the respective LisaUser record in the database.
    @Id
    private Long id;

    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String username;
    /**
     * Stored as given in a column of up to 255 characters.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String password;
    /**
     * Required column. As a primitive it is false for a new account until setAdminFlag(true) is
     * called.
     */
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean adminFlag;
    /**
     * Also required and false by default, so a new account starts with both flags cleared.
     */
    @Basic(fetch = FetchType.EAGER, optional = false)
    private boolean hidden;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 255)
    private String fullName;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String email;
    /**
     * Large object with a 10240 size hint, unlike the bounded name and email columns.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 10240)
    private String contactInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Only id feeds the hash: id 12 gives 12, and a null id gives 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof UserEntity) ) {
            return false;
        }
        UserEntity other = (UserEntity)object;
        // Two accounts with the same username but different ids are unequal, while two accounts
        // with null ids are equal.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.renreria.lisa.modules.data.user.UserEntity[id=" + id + "]";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAdminFlag() {
        return adminFlag;
    }

    public void setAdminFlag(boolean adminFlag) {
        this.adminFlag = adminFlag;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }


}
