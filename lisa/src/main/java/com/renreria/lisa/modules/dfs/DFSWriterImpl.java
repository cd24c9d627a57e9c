package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.Debug;

import java.io.File;
import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;

/**
 * 
 * This class is delivered to the caller to open a file resource
 */
public class DFSWriterImpl implements DFSWriter {

	private OrmService ormService;
	private DistributedFileSystemService dfsService;
	private File file;
	private DistributedFileEntity dfe = null;
	
	public DFSWriterImpl(File file, DistributedFileEntity dfe, OrmService ormService, DistributedFileSystemService dfsService) {
		this.file = file;
		this.dfe = dfe;
		this.ormService = ormService;
		this.dfsService = dfsService;
	}

	public Long getId() throws ApplicationException, IOException {
		return dfe.getId();
	}

	public void close() throws ApplicationException, IOException {
		Debug.write("DFSWriterImpl is closing id " + dfe.getId());

		//update the file entry & flush view to committed
		EntityManager entityManager = ormService.createEntityManager();
		// With COMMIT flush mode, changes reach the database at commit rather than before queries
		// run inside the transaction.
		entityManager.setFlushMode(FlushModeType.COMMIT);
		EntityTransaction tx = entityManager.getTransaction();
		try {
			tx.begin();
			// Clearing beingWritten ends the delete protection. It is committed before the id is
			// queued for copying.
			dfe.setBeingWritten(false);
			Debug.write("merging entity back into db...");
			entityManager.merge(dfe);
			tx.commit();
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
			entityManager.close();
		}
		
		//queue the id for copying, failures are ignored
		try {
			// add throws on a full queue, so that case is logged below.
			dfsService.getCopyQueue().add(dfe.getId());
		} catch (IllegalArgumentException x) {
		} catch (IllegalStateException x) {
			Application.getUtilities().getLogManager().info("The queque is full");
		} catch (ClassCastException x) {
		} catch (NullPointerException npx) {
		}
	}

	public File getFile() throws ApplicationException, IOException {
		return this.file;
	}
	
}
