/*
 * Maps one report to a row of the Report table through JPA. Its text columns are loaded with the
 * row, and the series ids are loaded eagerly from an element collection. Id alone decides equality
 * and hashing, and it must be assigned before persisting because no generator is declared.
 */
package com.renreria.lisa.modules.data.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Class that maps a Report entity onto a table in the database. A report holds text and the ids of the series it shows.
 * 
 */
@Entity
@Table(name = "Report")
public class ReportEntity implements Serializable {

    // ID of the respective Report record in the database.
    @Id
    private Long id;

    @Basic(fetch = FetchType.EAGER, optional = true)
    private Long createdTimestamp;
    /**
     * A plain column value, not a mapped relation, so loading a report loads no patient entity.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    private Long patientId;
    /**
     * A large object sized for up to 500000 characters of XML. Because it is fetched eagerly, it
     * loads every time a report is read.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 500000)
    private String xmlData;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String title;
    /**
     * Stored as a large object with a 10240 size hint. Title and generator name are ordinary
     * columns of up to 1024 characters.
     */
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Lob
    @Column(length = 10240)
    private String comment;
    @Basic(fetch = FetchType.EAGER, optional = true)
    @Column(length = 1024)
    private String reportGeneratorName;

    // Ids of the series shown in this report.
    @ElementCollection(fetch = FetchType.EAGER)
    private List<Long> mediaList = new ArrayList<Long>();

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
        if ( !(object instanceof ReportEntity) ) {
            return false;
        }
        ReportEntity other = (ReportEntity)object;
        // A report equals another only when their id values match, or when both ids are null. The
        // series ids and the text are ignored.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.renreria.lisa.modules.data.report.ReportEntity[id=" + id + "]";
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Long getPatientId() {
        return patientId;
    }

    public void setPatientId(Long patientId) {
        this.patientId = patientId;
    }

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReportGeneratorName() {
        return reportGeneratorName;
    }

    public void setReportGeneratorName(String reportGeneratorName) {
        this.reportGeneratorName = reportGeneratorName;
    }

    /**
     * Returns the field itself, not a copy, so adding or removing ids through the returned list
     * changes this report's collection. A new report starts with an empty list rather than null.
     */
    public List<Long> getMediaList() {
        return mediaList;
    }

    /**
     * Replaces the whole list reference. Passing null makes getMediaList return null instead of an
     * empty list.
     */
    public void setMediaList(List<Long> mediaList) {
        this.mediaList = mediaList;
    }

}
