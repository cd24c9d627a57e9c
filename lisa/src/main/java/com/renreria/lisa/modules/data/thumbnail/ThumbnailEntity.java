/*
 * JPA entity for the "Thumbnail" table that pairs an id with one ImageIcon. ThumbnailDAOModule
 * gives each row the id of its series.
 */
package com.renreria.lisa.modules.data.thumbnail;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.swing.ImageIcon;

/**
 * This class is the ORM entity for ImageIcon thumbnails.
 */
@Entity
@Table(name="Thumbnail")
public class ThumbnailEntity implements Serializable {

	//Persistent fields
	
	@Id
	protected Long id; 
	
	/**
	 * The ImageIcon is serialized into the "Thumbnail" large-object column. It is optional so that
	 * a row can exist before any image is stored, and it is lazy so that reading the id does not
	 * load the image.
	 */
	@Lob
    @Column(name = "Thumbnail", length = Integer.MAX_VALUE - 1)
    @Basic(fetch=FetchType.LAZY,optional=true)
    private ImageIcon imageThumbnail;

	// Constructors

	public ThumbnailEntity() {
		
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
	public String toString() {
		return "com.renreria.lisa.modules.data.thumbnail.ImageThumbnailEntity[id=" + id + "]";
	}

	public ImageIcon getImageThumbnail() {
		return imageThumbnail;
	}

	public void setImageThumbnail(ImageIcon imageThumbnail) {
		this.imageThumbnail = imageThumbnail;
	}
}
