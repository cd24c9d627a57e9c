package com.renreria.lisa.modules.data.importmedia;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.MediaItem;

import java.io.IOException;

/**
 * Session protocol: start a session with one of the startImportSession overloads, call importImage
 * for each item, then call endImportSession. Only one session can be active, so a second start
 * before the end throws. In ImportMediaListModule, importImage does nothing outside a session.
 */
public interface ImportMediaListService {

    /** Call at the beginning of importing a series of media items. It is not necessary for cases
     * where there is no patient information associated with the series.
     *
     * @param mi Reference media item that is analyzed before any mass import.  All other media items
     * should use a similar header if the media item provides the same level of detail.
     * @param silentFlag If true, does not query the user for patient info and creates a new
     * patient from the MediaItem.
     * @return True if the operation was canceled, false otherwise.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException  */
    boolean startImportSession(MediaItem mi, boolean silentFlag) throws ApplicationException, OrmException;

    /*
     * Call in cases there is a known target to associate the imported media items with.
     * @param patientId The target patient id to associate with imported media items.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException   */
    void startImportSession(Long patientId) throws ApplicationException, OrmException;

    /**
     * Call after calling startImportSession() for each media item to import.
     * @param mi The saved MediaItem.  Meta-data is used to automatically match
     * the image with a study.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     * @throws java.io.IOException
     */
    public void importImage(MediaItem mi) throws ApplicationException, OrmException, IOException;

    /**
     * Call at the end of a bulk data import.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    public void endImportSession() throws ApplicationException, OrmException;

}
