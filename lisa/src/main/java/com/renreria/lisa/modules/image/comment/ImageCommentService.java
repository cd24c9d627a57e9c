package com.renreria.lisa.modules.image.comment;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.MediaItem;

/**
 * Opens an editor only when the media item's series is updatable; otherwise a message is shown.
 */
public interface ImageCommentService {


    /** Displays the image comment editor for a media item.
     *  @param mi a media item 
     *  @throws com.renreria.lisa.core.ApplicationException the exception	
       @throws com.renreria.lisa.modules.database.orm.OrmException the exception	
     */
    public void displaySeriesCommentEditor(final MediaItem mi) throws ApplicationException, OrmException; 
}
