package com.renreria.lisa.modules.data.metadata;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.MediaItem;

/** A metaData service to move the information from the series, study and patient 
 * tables in the database to the mediaItem object.
 * 
 * @see MetaDataTransferModule
 */
public interface MetaDataTransferService
{
	/** Update the metadata for the gallery selected image
	 * 
	 * @param mediaItem The selected mediaItem
	 * @param currentSeriesId The series of the mediaItem, or null to use the mediaItem's own series id
	 * @throws ApplicationException Unable to generate the metadata
	 * @throws OrmException Unable to access the database
	 */
	public void updateMetaData(MediaItem mediaItem, Long currentSeriesId) throws ApplicationException, OrmException;
}
