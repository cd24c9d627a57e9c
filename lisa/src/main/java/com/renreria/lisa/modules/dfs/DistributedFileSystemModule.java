package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationShutdownListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.file.FileService;
import com.renreria.lisa.modules.file.FileVolume;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.p2pserver.Node;
import com.renreria.lisa.modules.p2pserver.NodeDialog;
import com.renreria.lisa.modules.p2pserver.NodeService;
import com.renreria.lisa.modules.p2pserver.P2PService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This is the main module for the distributed file system.  It starts a background thread
 * for the node-to-node synchronization and for deleting files marked as deleted.
 */
public class DistributedFileSystemModule
extends Module
implements DistributedFileSystemService, NodeService, OrmListener,ApplicationShutdownListener
{
	private static final int PAUSE_AFTER_FILE_DELETE = 600;

    private static final int NUM_FILES_TO_REPLICATE_AT_ONCE = 10;
    private static final long PAUSE_AFTER_EACH_REP_BATCH = 100 * 2;
	
	private static final String EJBQL_SELECT_DELETED_FILES
	= "select dfe from DistributedFileEntity as dfe where dfe.deleted=true";
	private static final String EJBQL_SELECT_ALL_FILE_IDS
		= "select dfe.id from DistributedFileEntity as dfe where dfe.deleted=false";
	private static final String EJBQL_SELECT_ALL_FILES
	= "select dfe from DistributedFileEntity as dfe where dfe.deleted=false";
	/** The name of the service to test for file existence */
	private static final String P2P_FILE_EXIST_SERVICE_NAME = "dfs.fileexist";
	/** The name of the service to send an entire file to the requestor over a socket */
	private static final String P2P_SEND_FILE_SERVICE_NAME = "dfs.sendfile";
	private static final String P2P_RETRIEVE_FILE_SERVICE_NAME = "dfs.retrievefile";
	private static final String NUM_VOLS_KEY = "dfs.numvolumes";
	private static final String VOLUME_INFO_BASE_KEY = "dfs.vol";
	private static final String VOLUME_PATH_KEY = ".path";
	private static final String VOLUME_CAPACITY_KEY = ".cap";
	private static final String DEFAULT_ROOT_DIRECTORY_NAME = "dfs1";
	private static final double DEFAULT_MAX_CAPACITY_VALUE = 0.95d;
	/** Prefix for file ids indicating that the file is a modified image */
	private static final String MODIFIED_IMAGE_PREFIX = "55";

	/** Module for debug logging */
	private DebuggerService bug;
	/** Module for local file management */
	private FileService fileService;
	/** Module for point-to-point socket communications between registered nodes */
	private P2PService p2pService;
	/** Module for database access */
	private DatabaseService databaseService;
	/** Module for Object-relational Mapping. */
	private OrmService ormService;
	/** Module for retrieving properties */
	private PropertiesService propService;
	/** Module for internationalization */
	private I18NService i18n;
	/** Resource bundle for the default locale for this module's messages */
	private ResourceBundle myBundle = null;

	/**
	 * For tracking whether or not the orm service is up and running and the
	 * OrmOnlineEvent method has been called.
	 */
	private boolean ormOnlineEventReceived = false;
    
	/** Set while the background node synchronization is running **/
	private boolean backgroundDFSSynchronizationInProgress = false;
	
	/**
     * Filled with the ids of files that have been modified; DFSCopyModule
     * pushes these files to the server.
     */
    private BlockingQueue<Long> copyQueue = new ArrayBlockingQueue<Long>(100);
	
	/**
	 * A list of repositories in the file system where files are stored locally.
	 */
	private List<FileVolume> fileVolumes = new ArrayList<FileVolume>();

	private volatile boolean stopBackgroundTasks = false;
	
	private volatile boolean replicationInProgress = false;
	
	int filesNotFoundCounter = 0;

	public List<String> moduleDependencies()
	{
		return Arrays.asList(new String[] {
				"debugger",
				"files",
				"p2p",
				"database",
				"orm",
				"properties",
				"i18n"
			});
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException
	{
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();

		bug       = (DebuggerService)moduleManager.getModule("debugger");
		fileService    = (FileService)moduleManager.getModule("files");
		p2pService     = (P2PService)moduleManager.getModule("p2p");
		databaseService = (DatabaseService)moduleManager.getModule("database");
		ormService     = (OrmService)moduleManager.getModule("orm");
		propService = (PropertiesService)moduleManager.getModule("properties");
		i18n = (I18NService)moduleManager.getModule("i18n");
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.dfs.dfsText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.dfs.dfsText");

		bug.logMessage(this,"Initializing the Distributed File System...");
		getVolumeInfo();

		// Register our entity class.
		EntityRegistrationWrapper erw = new EntityRegistrationWrapper(
				DistributedFileEntity.class, this);
		ormService.registerEntityClass(erw);

		// Register our node services.
		p2pService.registerNodeService(P2P_FILE_EXIST_SERVICE_NAME, this);
		p2pService.registerNodeService(P2P_SEND_FILE_SERVICE_NAME,  this);
		p2pService.registerNodeService(P2P_RETRIEVE_FILE_SERVICE_NAME,  this);

		ormService.addOrmListener(this);
		//Start the copy thread
		new Thread(new DFSCopyModule(copyQueue)).start();
	}
	
	public void OrmOnlineEvent() throws ApplicationException {
		// Off to the races.
		ormOnlineEventReceived = true;
		Application.getInstance().getShutdownManager().registerApplicationShutdownListener(this);
		syncNode(false);
	}

	public int processShutdownRequest() {
		int result = 0;
		// Check with user if need to skip this one.
		if (backgroundDFSSynchronizationInProgress)
		{
			if (JOptionPane.showConfirmDialog(
					null,
					"<html>"
						+myBundle.getString("Verify.Shutdown.During.Sync.Message1")
						+"<br/>"+myBundle.getString("Verify.Shutdown.During.Sync.Message2")
						+"</html>",
					myBundle.getString("Verify.Shutdown.During.Sync.Title"),
					JOptionPane.YES_NO_OPTION
					) != JOptionPane.YES_OPTION)	result = -1;
		}
		return result;
	}

	public void syncNode(final boolean showDoneMsg) throws ApplicationException {
		//Create the background tasker
		bug.logMessage(this,"Starting background node synchronization thread...");
		Runnable runnable = new Runnable()
		{
			public void run() 
			{
				try
				{
					doNodeSynchronization();
				}
				catch (ApplicationException e)
				{
					Application.getInstance().requestApplicationShutdown(e);
				}
				if(showDoneMsg){
					// Alert the user that we are done.
					JOptionPane.showMessageDialog(
							null,
							 "<html>"+myBundle.getString("Sync.DFS.Node.Complete.Message")+"</html>",
							myBundle.getString("Sync.DFS.Node.Complete.Title"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		Thread thread = new Thread(runnable);
		// Start the background thread.
		thread.start();
	}

	private void doNodeSynchronization() throws ApplicationException {
		try
		{   
			backgroundDFSSynchronizationInProgress = true;
			int movePullCount = 0;
			OrmContext ormContext = ormService.getOrmContext("DistributedFileSystemModule.syncNode");
			EntityManager em = ormContext.getEntityManager();
			Query query = em.createQuery(EJBQL_SELECT_ALL_FILES);
			List<DistributedFileEntity> dfileArrayList 
				= (List<DistributedFileEntity>)query.getResultList();
			ormContext.close(true);
			
			Node tcpipPrimaryServerNode = p2pService.getTcpipPrimaryServerNode();
			Node ournode = p2pService.getOurNode();
			if (tcpipPrimaryServerNode == null) {
				throw new ApplicationException(
						"Error 64: null value found for Primary Server Node");
			}

			// Files not homed on the primary server are pulled to it when we are
			// the server, or queued for pushing when we are their home node.
			for (DistributedFileEntity dinfo : dfileArrayList)
			{
				Node homenode = dinfo.getHomeNode();
				if (!homenode.equals(tcpipPrimaryServerNode)) {
					//If there are null values in the table for the tcp/ip ServerName
					//and port number fields then update them with the primary node.
					if (homenode.getHostName() == null || homenode.getPort() == null ) {
						Application.getUtilities().getLogManager().info(
							"Found null home node fields for id="+dinfo.getId()+".  Need to update with tcp/ip "
							+ "primary node values.");
						updateDFEHome(dinfo, tcpipPrimaryServerNode);
					}
					else
					if (ournode.equals(tcpipPrimaryServerNode)) {
						// We are running on the server host, so pull the file
						// from its home node.
						Application.getUtilities().getLogManager().info(
								"Need to pull to server: id="+dinfo.getId());
						try {
							retrieveFile(dinfo.getId(), false);
							movePullCount++;
						}
						catch (IOException e) {
							Application.getUtilities().getLogManager().warning(
									"retrieveFile failed: "+e.getMessage(),
									e);
						}
					}
					else
					if (ournode.equals(homenode))
					{
						// We are the home node, so queue the file to be
						// pushed to the server.
						Application.getUtilities().getLogManager().info(
								"Need to 'push' to server: id="+dinfo.getId());
						try { 
							copyQueue.add(dinfo.getId());
						}
						catch(IllegalArgumentException iae){}
						catch(IllegalStateException       ise){
							bug.logMessage(this, "The queque is full");
							JOptionPane.showMessageDialog(
									null,
									myBundle.getString("Queu.Full.Message"));
							return;
						}
						catch(ClassCastException          cce){}
						catch(NullPointerException         npe){}
					}
				}
				if (stopBackgroundTasks) {
					// destroy() has been called.
					break; 
				}
			}

			Application.getUtilities().getLogManager().info(
					"Moved "+movePullCount+" files.");
		}
		catch (OrmException e)
		{
			ormService.handleOrmException(e);
		}
		finally
		{
			backgroundDFSSynchronizationInProgress = false;
		}
	}

	public void destroy() throws ApplicationException
	{
		stopBackgroundTasks = true;
		//Put one thing on the queue, so that if the copy thread is blocking, it will now
		//realize we are no longer online.
   	   	try{ 
   	   		copyQueue.add(new Long("0"));
   	   	} 
   	   	catch(IllegalArgumentException iae){}
   	   	catch(IllegalStateException       ise){
   	   		bug.logMessage(this, "The queque is full");
   	   	} 
   	   	catch(ClassCastException          cce){} 
   	   	catch(NullPointerException         npe){}
   	}

	/**
	 * Transfers a file from the specified node to the file with the
	 * specified local ID.  If there is no local file with the
	 * given ID, then creates a new one.
	 * @param node the node from which to transfer from
	 * @param id the id of the image on the remote node
	 * @param extension the extension that identifies the type of file
	 * @param expectedLength the number of bytes expected to be sent
	 * @return true if the file was transfered complete.  False otherwise
	 * @exception IOException if there was a network IO problem
	 */
	private boolean transferFileFromNodeToLocal(Node node, Long id,
			String extension, long expectedLength)
	throws ApplicationException, IOException
	{
		NodeDialog nodeDialog = p2pService.startNodeDialog(node,
				P2P_SEND_FILE_SERVICE_NAME);
		if (nodeDialog == null)
		{
			bug.logMessage(this,"Unable to establish dialog with "
					+node.getHostName());
			return false;
		}
		// Send the id of the image to get.
		nodeDialog.getObjectSendStream().writeLong(id);
		// Send the extension.
		nodeDialog.getObjectSendStream().writeObject(extension);
		nodeDialog.getObjectSendStream().flush();

		// Receive the file from the remote node into our local DFS.
		InputStream dataStream = 
			nodeDialog.getReceieveStream();

		/* Create the local file for the incoming data.*/
		final File file;
		
			bug.logMessage(this,"Creating local hashfile...");
			file = fileService.getHashedFile(id, extension, true, fileVolumes);
			bug.logMessage(this,"Created local hashfile: f="
					+(file != null?file.getAbsolutePath():file));
		
		if (file == null)
		{
			bug.logMessage(this,"Could not create a new file locally.");	
			JOptionPane.showMessageDialog(
					null,
					myBundle.getString("Create.File.Error.Message"));
			throw new IOException(
					myBundle.getString("Create.File.Error.Message"));
		}

		bug.logMessage(this,"Streaming file from socket to local file...");
		BufferedOutputStream outStream = null;
		try
		{
			// Stream the file.
			BufferedInputStream inStream = 
				new BufferedInputStream(dataStream);
			outStream = new BufferedOutputStream(
					new FileOutputStream(file));
			byte[] buf = new byte[1024];
			int count;
			while ((count = inStream.read(buf)) >= 0)
			{
				outStream.write(buf, 0, count);
			}
		}
		finally
		{
			if (outStream != null)
			{
				try {
					// Flush out any remaining data from our buffer.
					outStream.flush();
				} finally {
					// Close our file.
					outStream.close();
				}
			}
			// Let the other side know that we have received the file.
			nodeDialog.close();
		}

		// Check for file size mismatch.
		if (file.length() < expectedLength)
		{
			bug.logMessage(this,"File sizes do not match.  "+
					"Deleting what we received!  File: "+id);	
			file.delete();
			bug.logMessage(this,
					"The file was not transfered properly.");
			return false;
		}

		bug.logMessage(this,"Finished TransferFromNodeToLocal.");	
		return true;
	}

	/**
	 * @see com.renreria.lisa.modules.p2pserver.NodeService#handleService(java.lang.String,
	 *      java.io.ObjectInputStream, java.io.OutputStream)
	 */
	public void handleService(String serviceName,
			ObjectInputStream objectStream, OutputStream outputStream)
	throws IOException, ApplicationException
	{
		if (ormOnlineEventReceived == false)
		{
			throw new IOException(
					"DistributedFileSystemModule.handleService() called before OrmOnlineEvent received.");
		}

		if (serviceName.equals(P2P_FILE_EXIST_SERVICE_NAME))
		{
			ObjectInputStream ois = objectStream;
			long id = ois.readLong();
			// Read in the extension.
			String extension = null;
			try
			{
				extension = (String)ois.readObject();
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new ApplicationException(
						"Error 61: Class not found exception: "+cnfe.getMessage());
			}
			final File hashedFile = fileService.getHashedFile(
					id, extension, false, fileVolumes);
			final File file = (hashedFile != null && isInsideFileVolumes(hashedFile))
					? hashedFile : null;
			bug.logMessage(this,"Attempting to locate hashfile: f="+
					(file != null?file.getAbsolutePath():file));
			boolean fileExists = true;
			long fileSize = 0;
			if (file == null)
			{
				fileExists = false;
			}
			else
			{
				fileSize = file.length();
			}
			ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeBoolean(fileExists);
			oos.writeLong(fileSize);
			oos.flush();
		}
		else
			/* Streams a file to the requesting node. */
			if (serviceName.equals(P2P_SEND_FILE_SERVICE_NAME))
			{
				ObjectInputStream ois = objectStream;
				long id = ois.readLong();
				// Read in the extension.
				String extension = null;
				try
				{
					extension = (String)ois.readObject();
				}
				catch (ClassNotFoundException cnfe)
				{
					throw new ApplicationException(
							"Error 61: Class not found exception.");
				}
				final File file = fileService.getHashedFile(
						id, extension, false, fileVolumes);
				if (file == null || !isInsideFileVolumes(file))
				{
					// Nothing to do.
					return;
				}

				bug.logMessage(this,"Sending file with id="+
						id+" and f="+file.getAbsolutePath());	

				// Stream the file.
				BufferedOutputStream outStream = 
					new BufferedOutputStream(outputStream);
				BufferedInputStream inStream = 
					new BufferedInputStream(new FileInputStream(file));
				byte[] buf = new byte[1024];
				int count;
				try {
					while ((count = inStream.read(buf)) >= 0)
					{
						outStream.write(buf, 0, count);
					}
					outStream.flush();
				} finally {
					inStream.close();
				}
			}
			else if (serviceName.equals(P2P_RETRIEVE_FILE_SERVICE_NAME)) {
				long id = objectStream.readLong();
				ObjectOutputStream oos = new ObjectOutputStream(outputStream);
				File file;
				try
				{
					file = retrieveFile(id, false);
					long length = file.length();
					oos.writeLong(length);
					bug.logMessage(this,"Just returned: f="+
							file.getAbsolutePath()+" with f.length(): "
							+file.length());	
				}
				catch (IOException e)
				{
					bug.logMessage(this,"IO Exception accessing file "+id
							+": "+e.getMessage());
					oos.writeLong(-1);
				}
				finally{
					oos.flush();
				}
			}
			else
			{
				throw new ApplicationException(
				"Error 62: Asked to handle service that we do know know about.");
			}
	}

	/**
	 * Returns whether the given file lies beneath the root directory of one
	 * of the configured file volumes.
	 */
	private boolean isInsideFileVolumes(File file) throws IOException
	{
		String filePath = file.getCanonicalPath();
		for (FileVolume volume : fileVolumes)
		{
			File root = volume.getRootDirectory();
			if (root == null) continue;
			String rootPath = root.getCanonicalPath();
			if (!rootPath.endsWith(File.separator)) rootPath += File.separator;
			if (filePath.startsWith(rootPath)) return true;
		}
		return false;
	}

	/**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#getFileVolumes()
	 */
	public List<FileVolume> getFileVolumes()
	{
		return fileVolumes;
	}

	/**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#setFileVolumes(java.util.List)
	 */
	public void setFileVolumes(List<FileVolume> fileVolumes) throws ApplicationException
	{
		if(fileVolumes == null){
			throw new ApplicationException(
			"Error 63: A null value was specified for the " +
			"DFS volume list."
			);
		}else
		if(fileVolumes.size() == 0){
			throw new ApplicationException(
			"Error 63: An empty list of volumes was specified for the " +
					"DFS.  At least one volume must be specified."
			);
		}
		this.fileVolumes = fileVolumes;		
		putVolumeInfo();
	}

	private void getVolumeInfo() throws ApplicationException{
		int numVolumes = 0;
		String numVolumesStr = propService.getProperty(this, NUM_VOLS_KEY);
		if(numVolumesStr != null) {
			try{
				numVolumes = Integer.parseInt(numVolumesStr);
			}
			catch(Exception e){
				numVolumes = 0;
			}
		}
		//If no volumes were in the properties file(numVolumes==0), assume we are 
		//doing this for the
		//first time and create a volume using defaults.
		if(numVolumes == 0){
			File pcwdFile = 
				Application.getInstance().getCurrentWorkingDirectoryAsFile();
			File defaultDFSRoot = new File(
					pcwdFile,DEFAULT_ROOT_DIRECTORY_NAME);
			FileVolume volume = new FileVolume();
			volume.setRootDirectory(defaultDFSRoot);
			volume.setMaximumCapacityFactor(DEFAULT_MAX_CAPACITY_VALUE);
			fileVolumes.add(volume);
		}else{
			//read from the properties file.
			for(int vi = 0; vi < numVolumes; vi++){
				String volumePropStr =
					VOLUME_INFO_BASE_KEY+vi+VOLUME_PATH_KEY;
				String capacityPropStr = 
					VOLUME_INFO_BASE_KEY+vi+VOLUME_CAPACITY_KEY;
				String path = propService.getProperty(this, volumePropStr);
				String capacityFactorStr = propService.getProperty(
						this, capacityPropStr);
				Double capacityFactor = DEFAULT_MAX_CAPACITY_VALUE;
				try{
					capacityFactor = Double.parseDouble(capacityFactorStr);
				}catch(Exception e){
					capacityFactor = DEFAULT_MAX_CAPACITY_VALUE;
				}
				FileVolume volume = new FileVolume();
				volume.setRootDirectory(new File(path));
				volume.setMaximumCapacityFactor(capacityFactor);
				fileVolumes.add(volume);
			}
		}
	}

	private void putVolumeInfo() throws ApplicationException{
		if(fileVolumes.size() == 0){
			throw new ApplicationException(
			"Error 63: There are no volumes defined to write " +
			"to properties file in DFS.");
		}
		//Write the number of volumes to the properties file.
		propService.setProperty(
				this, NUM_VOLS_KEY, ""+fileVolumes.size());
		for(int vi = 0; vi < fileVolumes.size(); vi++){
			FileVolume vol = fileVolumes.get(vi);
			String volumePropStr =
				VOLUME_INFO_BASE_KEY+vi+VOLUME_PATH_KEY;
			String capacityPropStr = 
				VOLUME_INFO_BASE_KEY+vi+VOLUME_CAPACITY_KEY;
			propService.setProperty(
					this, volumePropStr,
					vol.getRootDirectory().getPath());
			propService.setProperty(
					this, capacityPropStr, ""+vol.getMaximumCapacityFactor());
		}
	}

	/**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#createFile(java.lang.Long, java.lang.String)
	 */
	public DFSWriter createFile(Long id, String extension) 
	throws ApplicationException, IOException{
		// If extension has not been specified then complain.
		if (extension == null){
			throw new ApplicationException(
					"Error 64: Extension parameter is null for createFile.");
		}
		// If no unique identifier specified then create one.
		if (id == null){
			id = ormService.getUID();
		}

		// See if a record exists already.
		EntityManager em = ormService.createEntityManager();
		boolean eMergeNeeded = false;
		try {
		DistributedFileEntity fi = 
			em.find(DistributedFileEntity.class,id);

		if (fi != null){
			// A modified image may reuse an existing id; its record is merged.
			if(id.toString().startsWith(MODIFIED_IMAGE_PREFIX)
             && id.toString().length()>=14
			   ){
			eMergeNeeded = true;
			}
			else {
				throw new ApplicationException(
						"Error 65: Duplicate distributed file id encountered.");
			}
		} 
		// Create the file and prepare it for writing.
		File file = fileService.getHashedFile(id, extension, true, fileVolumes);
		if (file == null){
			return null;
		}
		file.createNewFile();
		// Add a descriptor so we can keep track of the file.
		DistributedFileEntity dinfo = new DistributedFileEntity();
		dinfo.setId(id);
		dinfo.setExtension(extension);
		dinfo.setDeleted(false);
		dinfo.setBeingWritten(true);
		Node homenode = p2pService.getOurNode();
		dinfo.setHomeNodeHost( homenode.getHostName() );
		dinfo.setHomeNodePort( homenode.getPort()+"" );
		// Add the descriptor to the database.
		EntityTransaction trans = em.getTransaction();
		trans.begin();
		if (eMergeNeeded)
			em.merge(dinfo);
		else
			em.persist(dinfo);
		trans.commit();
		// Return an instance of the DFSWriterImpl.
		return new DFSWriterImpl(
			file, dinfo, ormService, this);
		} finally {
			em.close();
		}
	}

	/**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#retrieveFile(java.lang.Long, boolean)
	 */
	public File retrieveFile(Long id, boolean retrieveDeletedFile)
	throws ApplicationException, IOException
	{
		if (id == null)
		{
			throw new ApplicationException(
					"Error 64: null id value passed to retrieveFile.");
		}

		// First try to get our local file id for the given distributed file.
		EntityManager em = ormService.createEntityManager();
		DistributedFileEntity dinfo 
			= em.find(DistributedFileEntity.class, id);
		em.close();

		// Make sure we find a matching record.
		if (dinfo == null){
			throw new IOException(
					"Unable to find DFS with id="+id);	
		}
		// If the file is marked as deleted, then throw an exception, as
		// long as deleted files are not to be retrieved.
		if (!retrieveDeletedFile && dinfo.isDeleted())
		{
			bug.logMessage(this,
					"The file is deleted, ID = "+id);	
			throw new IOException(
					"Attempted to retrieve deleted file with id="+id);
		}
		final Node tcpipprimary = p2pService.getTcpipPrimaryServerNode();
		final Node homenode = dinfo.getHomeNode();
		final Node ournode = p2pService.getOurNode();

		bug.logMessage(this,"tcpipPrimaryServerNode="+tcpipprimary);	
		bug.logMessage(this,"homeNode="+homenode);	
		bug.logMessage(this,"ourNode="+ournode);	
		//If the local fileService/DFS has it, go get it.
		bug.logMessage(this,"Calling GetHashFile from local DFS.");	
		File file = fileService.getHashedFile(
				dinfo.getId(), dinfo.getExtension(), false, fileVolumes);
		if (file != null){
			// If it is found, return the local file; on the primary server
			// the home node is moved to us first.
			bug.logMessage(this,"The file was found locally: f="
					+file.getAbsolutePath());	
			if ( tcpipprimary!= null 
			  && ournode.equals(tcpipprimary)
			  && !homenode.equals(ournode) ){
				//The local machine should be primary.
				bug.logMessage(this,
						"Need to change host from '"+homenode.getHostName()+
						"' to '"+ournode.getHostName()+
						"' and port from '"+homenode.getPort()+
						"' to '"+ournode.getPort()+
						"'");	
				updateDFEHome(dinfo, ournode);

			} else if (!homenode.equals(ournode)) {
				// The home node is not ours and we are not the primary server;
				// only log the mismatch.
				bug.logMessage(this,
						"Failed updating DFSFILE table. Server name(ourNode) is not matching " +
						"host(tcpip name) name." +
						"Homenode:"+homenode.getHostName()+
						"' to ournode:'"+ournode.getHostName()+
						"' and servername '"+tcpipprimary+
						"' to '"+ournode.getPort()+
						"'");	
			}
			return file;
		}

		//Else if we are not in standalone mode, then go looking for the
		//file on its home node.
		bug.logMessage(this,"The file is not locally saved.");	

		if (p2pService.getMode() == P2PService.Mode.STAND_ALONE){
			bug.logMessage(this,"We are running in Standalone, the File should have been found locally!!!");	
			throw new IOException(
					myBundle.getString("Unable.to.find.file.error.message"));
		}
		int cnt = 0;

		if (ournode.equals(homenode))
		{
			// If the home node is the same as the local node then skip
			// the local node.
			bug.logMessage(this,"Skipping local node: "+ournode);	
			throw new IOException("File with id="+id+" is indicated to exist on this node,"+
            " but does not in fact exist in the local DFS.");
		}

		// First determine if the remote node has the file.
		// Use a point to point socket to do this.
		NodeDialog nodeDialog = p2pService.startNodeDialog(
				homenode, P2P_FILE_EXIST_SERVICE_NAME);
		if (nodeDialog == null){
			bug.logMessage(this,"Unable to contact home node " +
					homenode + ".  Unable to establish dialog.");	
			throw new IOException(
					"Unable to contact home node: " +
					homenode + ".  Unable to establish dialog.");
		}
		boolean found;
		long fileSize;
		try {
		// Send the id of the file we are looking for.
		nodeDialog.getObjectSendStream().writeLong(dinfo.getId());
		// Send the extension.
		nodeDialog.getObjectSendStream().writeObject(dinfo.getExtension());
		// Write the above to the remote node.
		nodeDialog.getObjectSendStream().flush();
		// Read back the answer.
		bug.logMessage(this,"Reading back response from server..."); 
		bug.logMessage(this,"dialog.getObjectReceiveStream = "+nodeDialog.getObjectReceiveStream());
		found = nodeDialog.getObjectReceiveStream().readBoolean();
		bug.logMessage(this,"Got the first response.");
		fileSize = nodeDialog.getObjectReceiveStream().readLong();
		} finally {
			nodeDialog.close();
		}
		if (found == false){
			bug.logMessage(this,"Did not find the file on this node: "
					+ homenode);	
			throw new IOException(
					"Did not find file with id="+id+" on home node="
					+ homenode);
		}
		bug.logMessage(this,"Getting the file from node: "
				+ homenode);	
		// Else the remote node has the file locally. Go get it.
		boolean gotfile = false;
		try{
			gotfile = transferFileFromNodeToLocal(
					homenode, dinfo.getId(), dinfo.getExtension(), fileSize);
		} catch (IOException eio){
			//Delete the file in case of an IO error.
			File candidateDelFile = fileService.getHashedFile(
					dinfo.getId(), dinfo.getExtension(), false, fileVolumes);
			if ( candidateDelFile != null && candidateDelFile.exists()){
				bug.logMessage(this,"Deleting file with id=" +
						dinfo.getId() + " and path: " + candidateDelFile.getAbsolutePath());
				boolean deleteResult = candidateDelFile.delete();
				if (!deleteResult) candidateDelFile.deleteOnExit();
				bug.logMessage(this,"deleteResult=" + deleteResult);
			}
			throw eio;
		}
		if (gotfile){    
			final boolean fileWasSet = true;
			bug.logMessage(this,"Done trying to retrieve file with id="
					+ id + " from home node="
					+ homenode);
			if (fileWasSet == false)
			{
				bug.logMessage(this,"The file was not found or could not be transfered, with ID: "+
						id);	
				throw new IOException(
						myBundle.getString("unable.to.locate.file.error.message"));
			}
			// We got the file, so return the local copy.
			File transferredFile = fileService.getHashedFile(
					dinfo.getId(), dinfo.getExtension(), false, fileVolumes);
			if (transferredFile != null){
				// On the primary server the home node is moved to us.
				if (ournode.equals(tcpipprimary))
				{   
					bug.logMessage(this,
						"Need to change host from '"+homenode.getHostName()+
						"' to '"+ournode.getHostName()+
						"' and port from '"+homenode.getPort()+
						"' to '"+ournode.getPort()+
						"'");
					updateDFEHome(dinfo, ournode);
				}
				return transferredFile;
			}
			else{
				throw new ApplicationException(
						"Error 66: Unable to find file which was just transferred from another node.");
			}
		}
		else
		{
			bug.logMessage(this,"Problem transferring file with id="
					+ id + " from home node="
					+ homenode);	
			throw new IOException(
					"Problem transferring file with id="+id+" from home node="
					+ homenode);
		}
	}

	private void updateDFEHome(DistributedFileEntity dfe, Node resultNode) 
	throws ApplicationException{

		try {

			OrmContext ormContext = ormService.getOrmContext(
					"DistributedFileSystemModule.updateDFEHome");
			EntityManager em = ormContext.getEntityManager();
			
			dfe.setHomeNodeHost( resultNode.getHostName() );
			dfe.setHomeNodePort( resultNode.getPort()+"" );
			bug.logMessage(this,"Merging distributed file entity back into db...");
			em.merge(dfe);
			ormContext.close(true);

		}
		catch (OrmException e){
			ormService.handleOrmException(e);
		}
	}

	/**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#deleteFile(java.lang.Long)
	 */
	public boolean deleteFile(Long id) throws ApplicationException, IOException
	{
		if (id == null)
		{
			throw new ApplicationException(
					"Error 64: null value passed in as id for deleteFile.");
		}
		// Find the record for this image.
		EntityManager em = ormService.createEntityManager();
		DistributedFileEntity dinfo 
			= em.find(DistributedFileEntity.class, id);
		if (dinfo == null)
		{
			em.close();
			return false;
		}
		// Note its deleted status.
		EntityTransaction trans = em.getTransaction();
		trans.begin();
		dinfo.setDeleted(true);
		trans.commit();
		em.close();
		return true;
	}

	public boolean undeleteFile(Long id) throws ApplicationException, IOException
	{
		if (id == null)
		{
			throw new ApplicationException(
					"Error 64: null value passed in as id for undeleteFile.");
		}
		// Find the record for this image.
		EntityManager em = ormService.createEntityManager();
		DistributedFileEntity dinfo 
			= em.find(DistributedFileEntity.class, id);
		if (dinfo == null)
		{
			em.close();
			return false;
		}
		try {
		//See if it exists, if so then mark as undeleted
		File file = retrieveFile(id,true);
		if(file != null){
			// Note its deleted status.
			EntityTransaction trans = em.getTransaction();
			trans.begin();
			dinfo.setDeleted(false);
			trans.commit();
			return true;
		}
		return false;
		} finally {
			em.close();
		}
	}

	/**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#purgeDeletedFiles()
	 */
	public void purgeDeletedFiles() throws ApplicationException
	{
		bug.logMessage(this,"Starting background purge thread...");
		final String purgeDoneMessage = 
			myBundle.getString("Purge.complete.message");
		Runnable runnable = new Runnable()
		{
			public void run() 
			{
				try
				{
					doThePurge();
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(
									null,
									purgeDoneMessage);
						}
					});
				}
				catch (IOException e)
				{
					bug.logMessage(this,
							"IO Exception during purge! "
							+e.getMessage());
				}
				catch (ApplicationException e)
				{
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		// Start the background thread.
		thread.start();
	}

	private void doThePurge()
	throws ApplicationException, IOException
	{
		try 
		{   
			System.gc();
			try {
				Thread.sleep(4000L);
			}
			catch (Exception e) {
				//Not important
			}
			//This is for getting all deleted files.
			OrmContext ormContext = ormService.getOrmContext(
					"DistributedFileSystemModule.doThePurge");
			EntityManager em = ormContext.getEntityManager();
			Query query = em.createQuery(EJBQL_SELECT_DELETED_FILES);
			List<DistributedFileEntity> dfileArrayList 
				= (List<DistributedFileEntity>)query.getResultList();
			ormContext.close(true);
			for (DistributedFileEntity dinfo : dfileArrayList){
				bug.logMessage(this,"Looking for deleted file: "+dinfo.getId());
				File file = fileService.getHashedFile(
						dinfo.getId(), dinfo.getExtension(), false, fileVolumes);
				if (file != null){
					bug.logMessage(this,"Found the file, checking if it exists.");
					if(file.exists()){
						bug.logMessage(this,"It exists, so trying to delete it...");
						if(file.delete()){
						} else{
							bug.logMessage(this,
									"File was not deleted, flagging for delete on exit.");
							file.deleteOnExit();
						}
					}
				}
				//Pause between files.
				try {
					Thread.sleep(PAUSE_AFTER_FILE_DELETE);
				}
				catch (Exception e) {
					//Not important
				}
				if (stopBackgroundTasks) {
					// destroy() has been called.
					break; 
				}
			}

			
			//Now remove local copies of files that live on other home nodes.
			int delmoves = 0;
			Node ournode = p2pService.getOurNode();
			//This is for getting all files that are not deleted.
			ormContext = ormService.getOrmContext(
				"DistributedFileSystemModule.doThePurge");
			em = ormContext.getEntityManager();
			query = em.createQuery(EJBQL_SELECT_ALL_FILES);
			dfileArrayList 
			= (List<DistributedFileEntity>)query.getResultList();
			ormContext.close(true);
			for (DistributedFileEntity dinfo : dfileArrayList){
				Node homenode = dinfo.getHomeNode();
				if (!ournode.equals(homenode)) {
					// Only the local cache of files homed elsewhere is deleted.
					bug.logMessage(this,
						"Looking for locally-cached file: "+dinfo.getId()
                        +" that lives "
						+"on home node: "+homenode);
					File file = fileService.getHashedFile(
							dinfo.getId(), dinfo.getExtension(), false, fileVolumes);
					if (file != null){
						bug.logMessage(this,"Found the file, checking if it exists locally.");
						if(file.exists()){
							bug.logMessage(this,"It exists, so trying to delete it...");
							if(!file.delete()){
								bug.logMessage(this,
										"File was not deleted, flagging for delete on exit.");
								file.deleteOnExit();
							}
							delmoves++;
						}
					}
				}
				//Pause between files.
				try {
					Thread.sleep(PAUSE_AFTER_FILE_DELETE);
				}
				catch (Exception e) {
					//Not important
				}
				if (stopBackgroundTasks) {
					// destroy() has been called.
					break; 
				}
			}

			Application.getUtilities().getLogManager().info(
					"Deleted "+delmoves+" locally-cached files.");
			bug.logMessage(this,"Done with Purge operation.");
			return;
		}
		catch (OrmException e)
		{
			ormService.handleOrmException(e);
		}
	}

	/**
     * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#getCopyQueue()
     */
    public BlockingQueue<Long> getCopyQueue(){
    	return copyQueue;
    }

	/**
	 * @see
	 *      com.renreria.lisa.modules.dfs.DistributedFileSystemService#replicateAllFilesLocally(boolean)
	 */
	public synchronized void replicateAllFilesLocally(final boolean showingDoneMessage)
	throws ApplicationException
	{
		if(replicationInProgress){
			return;
		}
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					doReplication(showingDoneMessage);
					replicationInProgress = false;
				}
				catch (IOException e)
				{
					bug.logMessage(this,
							"IO Exception during replication! "
							+e.getMessage());
					replicationInProgress = false;
				}
				catch (ApplicationException e)
				{
					Application.getInstance().requestApplicationShutdown(e);
					replicationInProgress = false;
				}
			}
		};
		Thread thread = new Thread(runnable);
		replicationInProgress = true;
		thread.start();
	}

	/**
	 * Retrieves all files from the DFS into the local DFS.
	 * 
	 * @throws ApplicationException
	 * @throws IOException
	 */
	private void doReplication(boolean showingDoneMessage)
	throws ApplicationException, IOException{
		bug.logMessage(this,"Background replicator thread started...");
		EntityManager em = ormService.createEntityManager();
		try {
		Query query = em.createQuery(EJBQL_SELECT_ALL_FILE_IDS);
		int firstResult = 0;
		int maxResults = NUM_FILES_TO_REPLICATE_AT_ONCE;
		while (true){
			bug.logMessage(this,"Replication batch: "
					+firstResult+" (qty: "+maxResults+")");
			List<Long> dfileArrayList 
				= (List<Long>)query.setMaxResults(maxResults).
					setFirstResult(firstResult).getResultList();

			bug.logMessage(this,"Number of Files in teh DB: "+dfileArrayList.size());
			for (Long id : dfileArrayList){
				try
				{  
					bug.logMessage(this,"Calling Retreive File, ID: "+id);
					retrieveFile(id, false);
				}
				catch (IOException e)
				{
					bug.logMessage(this,"IO Exception accessing file "+id
							+": "+e.getMessage());
					filesNotFoundCounter++;
				}
			}

			em.clear();
			firstResult += dfileArrayList.size();

			try
			{
				Thread.sleep(PAUSE_AFTER_EACH_REP_BATCH);
			}
			catch (Exception e)
			{
				// Don't care
			}
			//Stop when no more ids are returned or background tasks are stopped.
			if (dfileArrayList.size() == 0 || stopBackgroundTasks) break;
		}
		} finally {
			em.close();
		}

		bug.logMessage(this,"Done with replication operation.");
		if(filesNotFoundCounter > 0){
			// Alert the user that we are done.
			JOptionPane.showMessageDialog(
					null,
					"<html>"+myBundle.getString("Replicate.Files.Incomplete")
                    +"</html>",
					myBundle.getString("Replicate.Files.Complete.Title"),
					JOptionPane.INFORMATION_MESSAGE);	
			filesNotFoundCounter = 0;
		}
		else 
			if(showingDoneMessage){
			// Alert the user that we are done.
			JOptionPane.showMessageDialog(
					null,
					"<html>"+myBundle.getString("Replicate.Files.Complete.Message")
                    +"</html>",
					myBundle.getString("Replicate.Files.Complete.Title"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
     * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#updateModifiedImage(java.lang.Long)
     */
    public void updateModifiedImage(Long id) {
    	Application.getUtilities().getLogManager().info(
    			"Need to 'push' to server: id="+id);
    	try { 
    		copyQueue.add(id);
    	}
    	catch(IllegalArgumentException iae){}
    	catch(IllegalStateException       ise){
    		bug.logMessage(this, "The queque is full");
    	}
    	catch(ClassCastException          cce){}
    	catch(NullPointerException         npe){}
    }

    /**
	 * @see com.renreria.lisa.modules.dfs.DistributedFileSystemService#fileExists(java.lang.Long)
	 */
	public boolean fileExists(Long id){		
		if(id == null){
			return false;
		}
		try{
			EntityManager em = ormService.createEntityManager();
			DistributedFileEntity dinfo 
				= em.find(DistributedFileEntity.class,id);
			em.close();
			if (dinfo == null){
				return false;
			}else
			if (!dinfo.isDeleted()){
				return true;
			}else{
				return false;
			}
		}
		catch (ApplicationException e){
			return false;
		}
	}
	
}
