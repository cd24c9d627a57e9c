package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.ApplicationException;

import java.io.File;
import java.io.IOException;

/**
 * This is the interface to a distributed file object that is being written.  It gives access
 * to the file's id and local file, and closes the file when writing is done.
 */
public interface DFSWriter {

	/**
	 * Access the distributed object by the file object's ID.
	 * @return id Unique 64-bit number 
	 */
	public Long getId() throws ApplicationException, IOException;
	
	/**
	 * Close the DFS object, updates the database and queues the file for copying
	 * 
	 * @throws ApplicationException
	 * @throws IOException
	 */
	public void close() throws ApplicationException, IOException;

	/**
	 * This returns the file object so the client can use java's FileOutputStream method.
	 * 
	 * @return - File object
	 * @throws ApplicationException
	 * @throws IOException
	 */
	public File getFile() throws ApplicationException, IOException;

}
