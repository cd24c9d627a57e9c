package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.file.FileService;
import com.renreria.lisa.modules.p2pserver.Node;
import com.renreria.lisa.modules.p2pserver.NodeDialog;
import com.renreria.lisa.modules.p2pserver.P2PService;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * 
 * This module will take an ID and ask the primary server to copy the data.  This is
 * designed to be run as a thread.
 */
public class DFSCopyModule implements Runnable  {

	private DebuggerService bug;
	private FileService fileService;
	private P2PService p2pService;
	private DatabaseService databaseService;
	private OrmService ormService;
	
	//Where the ID's of the files are placed for copying with the local queue
	private BlockingQueue<Long> itemsToCopy;
	
	/**
	 * Stop Sequence used to shutdown the thread
	 */
	private static final Long STOP_SEQUENCE = new Long("0");

	/**
	 * P2P service name of the server side code for DFS retrievefile
	 */
	private static final String P2P_RETRIEVE_FILE_SERVICE_NAME = "dfs.retrievefile";
	

	/**
	 * Default constructor
	 * 
	 * @param itemsToCopy - Local queue to pump the data into
	 */
	public DFSCopyModule(BlockingQueue<Long> itemsToCopy) {
		this.itemsToCopy = itemsToCopy;
	}
	
	@Override
	public void run() {
		try {
			// Services are looked up on the worker thread when it starts. A failed lookup ends
			// run() before any id is taken.
			ModuleManager moduleManager = Application.getUtilities().getModuleManager();
			bug = (DebuggerService)moduleManager.getModule("debugger");
			fileService = (FileService)moduleManager.getModule("files");
			p2pService = (P2PService)moduleManager.getModule("p2p");
			databaseService = (DatabaseService)moduleManager.getModule("database");
			ormService = (OrmService)moduleManager.getModule("orm");
			
			
			//blocking queue requests
			while (true) {
				
				//request the item 
				Long dfsID = itemsToCopy.take();

				//calling check to exit the program
				if (dfsID.equals(STOP_SEQUENCE)) {
					// Long.equals compares values, so any queued Long of 0 ends the thread, and an
					// id of 0 can never be copied.
					break;
				}
				
				copyFileToServer(dfsID);
			}

		} catch (InterruptedException intx) {
			// Any of these exceptions ends the loop, so ids still in the queue are not processed
			// by this thread.
			bug.logMessage(this, intx.getLocalizedMessage() );
		} catch (ApplicationException apx) {
			bug.logMessage(this, apx.getLocalizedMessage() );
		} catch (IOException iox) {
			bug.logMessage(this, iox.getLocalizedMessage() );
		} catch (NullPointerException npx) {
			bug.logMessage(this, npx.getLocalizedMessage() );
		} 
	}
	
	
	/**
	 * Sends the id of a local file to the primary server node and reads back the file size.
	 * If the ORM is not available the id is put back on the queue.
	 * 
	 * @param id - ID of the data that should be copied to the server
	 * @throws ApplicationException
	 * @throws IOException
	 */
	private void copyFileToServer(Long id) throws ApplicationException, IOException {

		bug.logMessage(this, "Start CopyToServer for file: " + id);
		
		if (id == null) {
			throw new ApplicationException("Error 64: null id value passed to copyFileToServer.");
		}

		//Check to make sure the ORM is still live, otherwise requeue the id
		if (!ormService.ormOkay()) {
			// The id goes back to the tail, so later ids are tried first. While the ORM stays
			// down, the loop keeps taking and re-adding with no delay between attempts.
			itemsToCopy.add(id);
			return;
		}

		bug.logMessage(this, "CopyToServer, ORM is OK.");
		
		Node primaryNode = p2pService.getTcpipPrimaryServerNode();

		// When this node is itself the primary, nothing is sent and the id is only logged as
		// finished.
		if (primaryNode.equals(p2pService.getOurNode())) {
			
			bug.logMessage(this, "Skipping local node: " + primaryNode + " (we are the server)");

		} else {
			bug.logMessage(this, "CopyToServer, get dialog.");
			NodeDialog dialog = p2pService.startNodeDialog(primaryNode, P2P_RETRIEVE_FILE_SERVICE_NAME);
		
			try { 

				bug.logMessage(this, "CopyToServer, got the dialog.");
				if (dialog == null) {
					bug.logMessage(this, "Error contacting node " + primaryNode + ".  Unable to establish dialog.");
					throw new IOException("Unable to contact primary tcp/ip server: " + primaryNode);
				}

				bug.logMessage(this, "CopyToServer, Write the id.");
				
				//First send the ID to copy...
				dialog.getObjectSendStream().writeLong(id);
				dialog.getObjectSendStream().flush();

				bug.logMessage(this, "CopyToServer, readLong.");

				
				//then read the length back as confirmation
				long fileSize;
				fileSize = dialog.getObjectReceiveStream().readLong();
				bug.logMessage(this, "Got back fileSize=" + fileSize);
				
			} catch (Exception x) {
				bug.logMessage(this, "An exception was encountered: " + x.getLocalizedMessage());
			} finally {
				// The dialog is closed on both the success and failure paths.
				if (dialog != null) {
					dialog.close();
				}
			}
		}
		
		bug.logMessage(this, "Finished copyFileToServer(): id=" + id);
	}

	
}
