/*
 * Holds the data for a single unpacked image series in the ImageSeries table, joined by id to the
 * Series row that carries the fields inherited from SeriesEntity.
 */
package com.renreria.lisa.modules.data.series;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Stores all data bound to a single unpacked series (image).
 */
@Entity
@Table(name = "ImageSeries")
public class SingleImageSeriesEntity extends SeriesEntity implements Serializable {

	/**
	 * The image wrapper XML is an optional large text column of up to 500000 characters, loaded
	 * eagerly with the entity.
	 */
	@Basic(optional = true, fetch = FetchType.EAGER)
	@Lob
	@Column(length = 500000)
	private String imageWrapperXml;
	/**
	 * An optional id stored alongside the XML, also loaded eagerly.
	 */
	@Basic(optional = true, fetch = FetchType.EAGER)
	private Long imageDfsId;

	@Override
	public String toString() {
		return "com.renreria.lisa.modules.data.series.SingleImageSeriesEntity[id=" + id + "]";
	}

	public String getImageWrapperXml() {
		return imageWrapperXml;
	}

	public void setImageWrapperXml(String imageWrapperXml) {
		this.imageWrapperXml = imageWrapperXml;
	}

	public Long getImageDfsId() {
		return imageDfsId;
	}

	public void setImageDfsId(Long imageDfsId) {
		this.imageDfsId = imageDfsId;
	}

}
