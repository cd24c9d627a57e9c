package com.renreria.lisa.modules.file;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;

import java.io.File;
import java.util.List;

/**
 * Implementations return File references, and callers create the files themselves, except for temp
 * files. Hashed files live under root/<ones digit>/<tens digit>/<hash>.<extension>. Permanent
 * files are named <module name>_<base>[.<extension>] so different modules do not collide.
 */
public interface FileService {

    /**
     * Get a suitable temporary location for file storage.
     * @param fileExtension3Let Give the three letter extension of the file you intend to store
     * @return the suggested temporary location - a file reference that you can use to create a file
     * @throws ApplicationException
     */
    File getTempFile(String fileExtension3Let) throws ApplicationException;
    
    /**
     * Get a suitable permanent file reference for file storage
     * @throws ApplicationException
     */
    File getPermanentFile(Module module, String fileBaseName, String fileExtension) throws ApplicationException;
    
    /**
     * Get a hashed file. This mechanism searches the list of passed locations for the hashed file.
     * 
     * @param hash The hash value of the file (used to path the file correctly)
     * @param fileExtension The three letter extension for the file (without the dot (.) in front of it.
     * @param create To create or not create the file (make directory path and then a  null file, or look for existing file).
     *                  If creating be sure to call create on the file.
     * @param fileVolumes The list of file volumes to use (root directories that are used to store the results like /home/Apps/something)
     * @return A file reference - which is either null or a reference to a file with the given extension in the apppropriate storage path.
     * @throws ApplicationException
     */
    File getHashedFile(long hash, String fileExtension, boolean create, List<FileVolume> fileVolumes) throws ApplicationException;
    
    /**
     * Get the default file volume we use
     * @return the default file volume
     * @throws ApplicationException
     */
    FileVolume getDefaultVolume() throws ApplicationException;
}
