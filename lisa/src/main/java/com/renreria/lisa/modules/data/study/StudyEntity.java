/*
 * JPA entity mapped to the "Study" table. It holds a study's accession number, instance ID,
 * timestamps, optional deleted flag and free text, and it links to one patient, one facility and a
 * list of series. Accessors read and write the fields directly, with no checks. Equality and
 * hashing depend only on the id, so two instances loaded separately for the same row compare
 * equal.
 */
package com.renreria.lisa.modules.data.study;

import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * This class is the ORM entity for Study data.
 */
@Entity
@Table(name = "Study")
public class StudyEntity implements Serializable {

	// Persistent fields

	@Id
	private Long id;

	/**
	 * Starts as an empty list, so getSeries on a fresh entity returns an empty list instead of
	 * null. The lazy fetch lets the provider defer loading the series until the list is accessed.
	 */
	@OneToMany(fetch = FetchType.LAZY)
	private List<SeriesEntity> series = new ArrayList<>();

	/**
	 * optional = false marks this value as required.
	 */
	@Basic(fetch = FetchType.EAGER, optional = false)
	private Long updateTimestamp;

	/**
	 * Many studies can reference the same patient, and the patient is loaded together with the
	 * study.
	 */
	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	private PatientEntity patient;

	/**
	 * Many studies can reference the same facility, and it is loaded eagerly along with the study.
	 */
	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	private FacilityEntity facility;

	@Basic(fetch = FetchType.EAGER, optional = false)
	private Long createdTimestamp;

	/**
	 * This is the only optional basic flag, so the Boolean may be null. Callers of isDeleted must
	 * handle null before unboxing.
	 */
	@Basic(fetch = FetchType.EAGER, optional = true)
	private Boolean deleted;

	@Basic(fetch = FetchType.EAGER, optional = false)
	private String accessionNumber;

	@Basic(fetch = FetchType.EAGER, optional = false)
	private String studyInstanceID;

	/**
	 * Stored as a large object with a 16384-character length hint, and loaded lazily because it
	 * can be big.
	 */
	@Basic(fetch = FetchType.LAZY, optional = true)
	@Lob
	@Column(length = 16384) // 16 * 1024
	private String comment;

	/**
	 * Mapped the same way as comment: a lazy large object with a 16384-character length hint.
	 */
	@Basic(fetch = FetchType.LAZY, optional = true)
	@Lob
	@Column(length = 16384) // 16 * 1024
	private String name;

	// Constructors

	public StudyEntity() {

		// Deliberately Blank
	}

	// Property accessor methods

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// Uses the same single field as equals, so equal ids always give equal hashes. For
		// example, an id of 7 hashes to 7, and a null id hashes to 0.
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(final Object object) {
		// TODO: Warning - this method won't work in the case the id fields are
		// not set
		if (!(object instanceof StudyEntity)) {
			return false;
		}
		final StudyEntity other = (StudyEntity) object;
		// The reference check passes when both ids are the same Long object or both are null.
		// Otherwise Long.equals compares the values, so ids 5 and 5 held in different objects
		// still match.
		if (id != other.id && (id == null || !id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.renreria.lisa.modules.data.study.StudyEntity[id=" + id + "]";
	}

	public List<SeriesEntity> getSeries() {
		return series;
	}

	public void setSeries(final List<SeriesEntity> series) {
		this.series = series;
	}

	public Long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(final Long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public PatientEntity getPatient() {
		return patient;
	}

	public void setPatient(final PatientEntity patient) {
		this.patient = patient;
	}

	public FacilityEntity getFacility() {
		return facility;
	}

	public void setFacility(final FacilityEntity facility) {
		this.facility = facility;
	}

	public Long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(final Long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Returns the boxed value as stored, which can be null when the flag was never set.
	 */
	public Boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(final Boolean deleted) {
		this.deleted = deleted;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(final String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getStudyInstanceID() {
		return studyInstanceID;
	}

	public void setStudyInstanceID(final String studyInstanceID) {
		this.studyInstanceID = studyInstanceID;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
