/*
 * Maps the columns shared by every kind of series to the Series table. With JOINED inheritance,
 * each concrete subclass keeps its own fields in a separate table joined to this one by id.
 * Identity rests on the id alone: equals and hashCode ignore every other field, so two loaded
 * copies of the same series compare equal.
 */
package com.renreria.lisa.modules.data.series;

import com.renreria.lisa.modules.data.study.StudyEntity;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Abstract base entity class for all series data model classes.
 */
@Entity
@Table(name = "Series")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class SeriesEntity implements Serializable {

	@Id
	protected Long id;
	/**
	 * Each series must belong to a study, and the study is loaded together with the series.
	 */
	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	private StudyEntity study;
	/**
	 * createdTimestamp is required, while modifiedTimestamp may be null.
	 */
	@Basic(optional = false, fetch = FetchType.EAGER)
	private Long createdTimestamp;
	/**
	 * The deleted flag is set to true if the series is in the recycling bin.
	 */
	private boolean deleted;
	private Long modifiedTimestamp;
	/**
	 * The comment is a large text column of up to 16384 characters and may be loaded lazily, only
	 * when it is first read.
	 */
	@Basic(fetch = FetchType.LAZY, optional = true)
	@Lob
	@Column(length = 16384)
	private String comment;
	private String toothNumbers;
	private String acquisitionStation;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		// Hashes only the id, so every entity without an id hashes to 0; the id should not change
		// while the entity sits in a hash-based set.
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof SeriesEntity)) {
			return false;
		}
		SeriesEntity other = (SeriesEntity) object;
		// Two ids match if they are the same reference, including both being null, or are equal by
		// value; for example, ids 7 and 7 held in separate Long objects are equal.
		if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.renreria.lisa.modules.data.series.SeriesEntity[id=" + id + "]";
	}

	public StudyEntity getStudy() {
		return study;
	}

	public void setStudy(StudyEntity study) {
		this.study = study;
	}

	public Long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Long getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public void setModifiedTimestamp(Long modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getToothNumbers() {
		return toothNumbers;
	}

	public void setToothNumbers(String toothNumbers) {
		this.toothNumbers = toothNumbers;
	}

	public String getAcquisitionStation() {
		return acquisitionStation;
	}

	public void setAcquisitionStation(String acquisitionStation) {
		this.acquisitionStation = acquisitionStation;
	}

}
