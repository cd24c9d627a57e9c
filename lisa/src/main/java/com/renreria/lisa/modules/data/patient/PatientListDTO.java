package com.renreria.lisa.modules.data.patient;

import java.text.DateFormat;
import java.util.Date;

/**
 * Represents a patient entity but only has basic information about the
 * patient.  Used for listing patients in a patient list.
 * 
 */
public class PatientListDTO {

    
    //ID of the respective Patabase Patient record.
    private Long id;
    
    //Patient's full name
    private String name;
    
    //Date of birth
    private Long dob;
    
    /**
     * Leaves id, name and dob null.
     */
    public PatientListDTO() {
    }
    
    public PatientListDTO(String name, Long id) {
        this.name = name;
        this.id = id;
    }
    
    public PatientListDTO(String name, Long id, Long dob) {
        this.name = name; this.id = id; this.dob = dob;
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

    /**
     * @return the dob
     */
    public Long getDob() {
        return dob;
    }

    /**
     * @param dob the dob to set
     */
    public void setDob(Long dob) {
        this.dob = dob;
    }

    /**
     * Shows the name alone when dob is null; otherwise appends the date in the default locale's
     * short format, reading dob as milliseconds since the epoch. A null name prints as "null".
     */
    @Override
    public String toString() {
        String string = name;
        if (dob != null) {
            DateFormat localShortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            string += " - DOB: " + localShortFormat.format(new Date(dob));
        }
        return string;
    }

    /**
     * Equality rests on the id alone, so two entries with different names but the same id are
     * equal.
     */
    @Override
    public boolean equals(Object object) {
        if ( !(object instanceof PatientListDTO) ) {
            return false;
        }
        PatientListDTO other = (PatientListDTO)object;
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
    
}
