package com.renreria.lisa.modules.data.study;

/**
 * Represents a study entity with only its id and label. Used for listing the studies of a patient.
 * 
 */
public class StudyListDTO {

    //ID of the respective database record.
    private Long id;

    //Name shown in lists and choosers.
    private String name;

    /**
     * Leaves id and name null.
     */
    public StudyListDTO() {
    }

    public StudyListDTO(String name, Long id) {
        this.name = name;
        this.id = id;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof StudyListDTO) ) {
            return false;
        }
        StudyListDTO other = (StudyListDTO)object;
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (id != null ? id.hashCode() : 0);
    }

}
