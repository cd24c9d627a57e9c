/*
 * Declares the one call that fills a MediaItem's missing metadata from keys already present.
 */
package com.renreria.lisa.modules.image.metadata.helper;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.MediaItem;

public interface MetaDataHelperService {

    public void recreateMissingData(MediaItem mediaItem) throws ApplicationException;
}
