package com.renreria.lisa.modules.data.series;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.io.IOException;
import java.util.List;

/**
 * Competently handle communication with the database and related background
 * tasks for the SeriesEntity entity class. SingleImageSeriesEntitys have a parent
 * Study and have to be generated from a mediaItem.
 */
public interface SeriesDAO {

	//<editor-fold defaultstate="collapsed" desc="retrieve/update list of series">
	/**
	 * Retrieve a list of all series entities from the given study.
	 *
	 * The includeDeleted parameter specifies whether deleted series should be
	 * included.
	 *
	 * @param studyId
	 * @param includeDeleted
	 * @throws ApplicationException
	 */
	List<SeriesEntity> retrieveAllSeriesFromStudy(Long studyId, boolean includeDeleted) throws ApplicationException, OrmException;

	/**
	 * Returns a list with an entry for each series in the given study.
	 *
	 * @param studyId
	 * @param includeDeleted
	 * @return list of all series ids for the given study
	 * @throws ApplicationException
	 */
	List<Long> retrieveAllSeriesIdsFromStudy(Long studyId, boolean includeDeleted) throws ApplicationException, OrmException;

	/**
	 * Returns a series as series entity.
	 *
	 * @param seriesId
	 */
	SeriesEntity retrieveSeries(Long seriesId) throws ApplicationException, OrmException;

	/**
	 * Updates a series.
	 *
	 * This can be used to move a series from one study to another.
	 *
	 * @param series
	 */
	void updateSeries(final SeriesEntity series) throws ApplicationException, OrmException;

	/**
	 * Deletes a series from the database.
	 *
	 * @param seriesId
	 */
	void deleteSeries(final Long seriesId) throws ApplicationException, OrmException, IOException;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="retrieve/update series comment">
	String retrieveSeriesComment(Long seriesId) throws ApplicationException, OrmException;

	/**
	 * SeriesEntity declares the comment column with length 16384 and loads it lazily, so this
	 * reads and writes by id instead of through a loaded entity.
	 */
	void updateSeriesComment(Long seriesId, String comment) throws ApplicationException, OrmException;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="media item methods">
	SingleImageSeriesEntity createSingleImageSeries(final Long studyId) throws ApplicationException, OrmException;

	/**
	 * Overload that also takes the series id to use. Both variants return a SingleImageSeriesEntity, the
	 * subclass stored in the ImageSeries table.
	 */
	SingleImageSeriesEntity createSingleImageSeries(final Long studyId, final Long seriesId) throws ApplicationException, OrmException;

	/**
	 * Retrieves a complete generic mediaItem for the given series. The type of mediaItem
	 * returned depends on the subclass of seriesEntity.
	 *
	 * @param series
	 */
	MediaItem generateMediaItem(final SeriesEntity series, final boolean imageDataRequested) throws ApplicationException, IOException;

	/**
	 * Encodes a given mediaItem to the series object.
	 *
	 * @param media
	 * @param newSeries
	 * @throws ApplicationException
	 */
	void encodeMediaItem(final SeriesEntity newSeries, final MediaItem media) throws ApplicationException, IOException;

	/**
	 * Updates the given mediaItem. If the mode is add, insert new series or data otherwise update (if allowed).
	 *
	 * @param item
	 * @param mode
	 * @param previewUpdatable if previewUpdatable is true, no initialSeriesEntity has to be present - only the
	 * appropriate data field changes
	 * @throws ApplicationException
	 */
	void updateMediaItem(final MediaItem item, final boolean mode, final boolean previewUpdatable) throws ApplicationException, OrmException, IOException;

	/**
	 * Checks whether a media Item can be updated or not.
	 *
	 * A user can only update a media Item if:
	 * <ul>
	 * <li> a series with the given id exists and
	 * <li> this series is not locked and
	 * <li> this series was created by the current user.
	 * </ul>
	 *
	 * @param item
	 */
	boolean isMediaItemUpdatable(MediaItem item) throws ApplicationException;

	/**
	 * This method reverts all changes made by an editor to a series. It deletes
	 * any information bound to the id of the media item.
	 *
	 * If revertAll is true, the complete media item will be set back to its
	 * original state. This is done by deleting the info bound to the id and
	 * manually setting the id of the media item to null.
	 *
	 * If revertAll is false, the original state of the media item will be
	 * preserved. This is done by deleting the info bound to the id.
	 *
	 * @param item
	 * @param revertAll
	 */
	void restoreMediaItem(MediaItem item, boolean revertAll) throws ApplicationException, OrmException, IOException;

	/**
	 * Sets or clears the deleted flag of the media item's series. A deleted series is in
	 * the recycling bin; it is not removed.
	 *
	 * @param mediaItem
	 * @param deleted
	 */
	void setDeletedFlagForMediaItem(final MediaItem mediaItem, boolean deleted) throws ApplicationException, OrmException;

	/**
	 * The same as setDeletedFlagForMediaItem, addressed by series id. The deleted flag marks
	 * the series as being in the recycling bin.
	 */
	void setDeletedFlagForSeries(final Long seriesId, final boolean deleted) throws ApplicationException, OrmException;
	//</editor-fold>

	/**
	 * Returns list of series which are marked as deleted.
	 *
	 * @throws ApplicationException
	 */
	List<Long> getDeletedSeriesEntities() throws ApplicationException, OrmException;

	/**
	 *
	 * @param seriesId
	 * @return a MediaItem of either DicomSeriesEntity or SingleImageSeriesEntity type depending on whether the series is a dicom series or not
	 * @throws ApplicationException
	 */
	MediaItem retrieveSeriesAsMediaItem(final Long seriesId, final boolean imageDataRequested) throws ApplicationException, OrmException, IOException;

	/**
	 *
	 * @param studyId
	 * @param imageDataRequested
	 * @return a list of MediaItems of either DicomSeriesEntity or SingleImageSeriesEntity type depending on whether the series is a dicom series or not
	 * @throws ApplicationException
	 */
	List<MediaItem> retrieveMediaItemsFromStudy(final Long studyId, final boolean previewOnly, final boolean imageDataRequested) throws ApplicationException, OrmException, IOException;

	/**
     * Returns the Study Entity for given Series ID.
	 * @param id
	 * @return StudyEntity
	 * @throws ApplicationException
	 */
	StudyEntity retrieveStudyForSeries(final Long id) throws ApplicationException, OrmException;

	/**
	 * The argument is a String, matching the single toothNumbers string that each SeriesEntity
	 * holds.
	 */
	List<Long> getSeriesEntitiesforToothNumber(String toothNumber) throws ApplicationException, OrmException;

	/**
	 * Takes the series id, not the entity, so callers need not load the series first.
	 */
	void updateSeriesToothNumbers(Long seriesId, String toothNumber) throws ApplicationException, OrmException;
        
	/**
	 * Returns list of series having a particular series comment.
	 *
	 * @throws ApplicationException, OrmException
	 */
	List<Long> retrieveSeriesBySeriesComment(final String commentText) throws ApplicationException, OrmException;
        
        /**
         * Covers every series of the patient, not of one study. previewOnly and imageDataRequested
         * have the same meaning as in retrieveMediaItemsFromStudy.
         */
        List<MediaSourceWrapper> retrieveAllSeriesFromPatient(Long patientId, boolean previewOnly, boolean imageDataRequested) throws ApplicationException, OrmException, IOException;

	/**
	 * Returns ids only, like getDeletedSeriesEntities, even though the name ends in Entities.
	 */
	List<Long> getAllSeriesEntities() throws ApplicationException, OrmException;
        
}
