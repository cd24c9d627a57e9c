package com.renreria.lisa.modules.data.hippa;

/**
 * Represents one HIPAA audit entry. Used for listing the entries in the traceability log.
 * 
 */
public class HippaListDTO {

    //ID of the respective database record.
    private Long id;

    //Time the entry was made, in milliseconds since the epoch.
    private Long createdTimestamp;

    private String userName;
    private String patientName;
    private String description;
    private String type;

    public HippaListDTO(Long id, Long createdTimestamp, String userName, String patientName,
            String description, String type) {
        this.id = id;
        this.createdTimestamp = createdTimestamp;
        this.userName = userName;
        this.patientName = patientName;
        this.description = description;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getUserName() {
        return userName;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return userName + " - " + patientName + " - " + description;
    }

}
