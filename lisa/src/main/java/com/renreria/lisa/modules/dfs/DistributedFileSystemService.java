package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.file.FileVolume;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Storage of numbered files across one or more file volumes on this node.
 */
public interface DistributedFileSystemService {

	/**
	 * @return a list of FileVolume objects.
	 * @throws ApplicationException
	 */
	List<FileVolume> getFileVolumes() throws ApplicationException;

	/**
	 * Set the File Volumes.
	 * @param volumes
	 * @throws ApplicationException
	 */
	void setFileVolumes(List<FileVolume> volumes) throws ApplicationException;

	/**
	 * Retrieve a file by its id.
	 * @param id
	 * @param rapid
	 * @throws ApplicationException
	 * @throws IOException
	 */
	File retrieveFile(Long id, boolean rapid) throws ApplicationException, IOException;
	
	/**
	 * Create a new file.
	 * @param id
	 * @param extension
	 * @throws ApplicationException
	 * @throws IOException
	 */
	DFSWriter createFile(Long id, String extension) throws ApplicationException, IOException;
	
	/**
	 * @return the DFS queue
	 */
	BlockingQueue<Long> getCopyQueue();
	
	/**
	 * Synchronize this DFS node.
	 * @param completeSync
	 * @throws ApplicationException
	 */
	void syncNode(boolean completeSync) throws ApplicationException;

	/**
	 * Delete a file.
	 * @param id
	 */
	boolean deleteFile(Long id) throws ApplicationException, IOException;
	
	/**
	 * Undelete a file.
	 * @param id
	 */
	boolean undeleteFile(Long id) throws ApplicationException, IOException;
	
	/**
	 * Purge all deleted files.
	 * @throws ApplicationException
	 */
	public void purgeDeletedFiles() throws ApplicationException;

	/**
	 * Replicate all files locally.
	 * @param report
	 * @throws ApplicationException
	 */
	public void replicateAllFilesLocally(boolean report) throws ApplicationException;

	/**
	 * Mark the image with the given file id as modified.
	 * @param id
	 */
	public void updateModifiedImage(Long id);

	/**
	 * @param fileId
	 * @return true if the file with fileId exists, false otherwise.
	 */
	public boolean fileExists(Long fileId);
	
}
