package com.renreria.lisa.modules.file;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Creates the temp, file, dcmrcv and hashfile folders under the working directory during
 * initialize, then hands out File references inside them. Requires the debugger module, which
 * initialize looks up first.
 */
public class FileModule extends Module implements FileService {
	
    private static final String PERMANENT_FILE_SUB_DIR = "file";
    private static final String TEMPORARY_FILE_SUB_DIR = "temp";
    private static final String DEFAULT_HASH_ROOT = "hashfile";
    /**
     * The default volume counts as full once 80% of its partition is in use, for example 400 of
     * 500 GB.
     */
    private static final double DEFAULT_MAX_CAP_VALUE = 0.80;
    
    private static final String DEFAULT_DCMRCV_SUB_DIT = "dcmrcv";
    
    private DebuggerService bug;
    private File rootPath = null;
    private File tempRootPath = null;
    private File dcmRcvPath = null;
    private File permRootPath = null;
    
    private FileVolume defaultFileVolume = null;
    
    @Override
    public List<String> moduleDependencies() {
        return Arrays.asList("debugger");
    }

    @Override
    public void initialize(Properties moduleProperties) throws ApplicationException {
        
        bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
        bug.logMessage(this, "FileModule initializing...");
        
        // setup the root path that we use for this application
        rootPath = Application.getUtilities().getCurrentWorkingDirectoryAsFile();
        bug.logMessage(this, "working dir = " + rootPath.getPath());
        
        // setup the temp path that we use for this application
        tempRootPath = new File(rootPath, TEMPORARY_FILE_SUB_DIR);
        // mkdir returns false when the folder already exists, so its result is not used. The
        // exists and isDirectory checks decide instead, and a plain file named temp fails the
        // second one.
        tempRootPath.mkdir();
        
        if (!tempRootPath.exists())
            throw new ApplicationException("Error 89: There was an error creating the application temporary folder - it could not be created.");
        if (!tempRootPath.isDirectory())
            throw new ApplicationException("Error 89: There is an error with the application temp folder - it is not returning a directory status.");
        
        bug.logMessage(this, "Temp path = " + tempRootPath.getPath());
        
        // setup the permanent file path that we use for this application
        permRootPath = new File(rootPath, PERMANENT_FILE_SUB_DIR);
        permRootPath.mkdir();
        
        if (!permRootPath.exists())
            throw new ApplicationException("Error 90: There was an error creating the application file storage folder - it could not be created.");
        if (!permRootPath.isDirectory())
            throw new ApplicationException("Error 90: There is an error with the application file storage folder - it is not returning a directory status.");
        
        bug.logMessage(this, "Permanent file path = " + permRootPath.getPath());
        
        // clear out anything left in the temp folder from earlier runs
        File[] files = tempRootPath.listFiles();
        // Only entries directly under temp are removed. delete() refuses a subfolder that still
        // holds files, so such a folder survives the cleanup.
        for(File file : files) {
            file.delete();
        }
        
        // make a dcm rcv directory
        dcmRcvPath = new File(rootPath, DEFAULT_DCMRCV_SUB_DIT);
        if (!dcmRcvPath.exists())
            dcmRcvPath.mkdir();
        if (!dcmRcvPath.exists()) 
            throw new ApplicationException("Error 90: There was an error creating the dicom receiver file storage folder - it could not be created.");
        if (!dcmRcvPath.isDirectory()) 
            throw new ApplicationException("Error 90: There was an error creating the dicom receiver file storage folder - it could not be created.");
        
        // now let's setup the hashed file area
        File hashRoot = new File(rootPath, DEFAULT_HASH_ROOT);
        hashRoot.mkdir();
        
        if (!hashRoot.exists())
            throw new ApplicationException("Error 91: There was an error creating the default hashed file storage area - it could not be created.");
        if (!hashRoot.isDirectory())
            throw new ApplicationException("Error 91: There is a error with the default hashed file storage folder - it is not returning a directory status.");
        
        // getDefaultVolume returns null until initialize reaches this point.
        defaultFileVolume = new FileVolume();
        defaultFileVolume.setMaximumCapacityFactor(DEFAULT_MAX_CAP_VALUE);
        defaultFileVolume.setRootDirectory(hashRoot);
        
        bug.logMessage(this, "Default volume for hashed files set to: " + defaultFileVolume.getRootDirectory().getPath());
        bug.logMessage(this, "Maximum capacity factor: " + defaultFileVolume.getMaximumCapacityFactor());

    }
    
    @Override
    public void destroy() throws ApplicationException {
    }

    @Override
    public File getTempFile(String fileExtension) throws ApplicationException {
        // The extension is joined as given, so "dcm" gives ".dcm" and a null gives ".null".
        String suffix = "." + fileExtension;
        
        /* Get calendar set to current date and time */  
        Calendar cal = Calendar.getInstance();                     

        /* The file name prefix is the day of the year */  
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);  
        
        // Pad the day of year to three digits, so day 5 becomes "005". File.createTempFile rejects
        // prefixes shorter than three characters.
        String prefix = String.format("%03d", dayOfYear);
        
        bug.logMessage(this, "TEMP file name prefix: " + prefix);
        
        File tempFile = null;
        try {
            // Unlike getPermanentFile and getHashedFile, this call creates the empty file on disk.
            // The next initialize deletes it along with the rest of temp.
            tempFile = File.createTempFile(prefix, suffix, this.tempRootPath);
        } catch (IOException e) {
            throw new ApplicationException("Unable to create a temporary file.  Error: " + e.getMessage(), "Error 92: Unable to create a temporary file.  Maybe the disk is full?", e);
        }
        return tempFile;
    }

    @Override
    public File getPermanentFile(Module module, String fileBaseName, String fileExtention) throws ApplicationException {
        
        // The extension may be null, and then no dot is added. For example, a module whose
        // getName() is "gui", base "layout" and extension "xml" give file/gui_layout.xml. Only the
        // reference is built.
        if ((module == null) || (fileBaseName == null))
            throw new ApplicationException("Error 93: module or filebasename parameter is null.");
        
        String moduleName = module.getName();
        String fileName = null;
        
        if (fileExtention != null) {
            fileName = moduleName + "_" + fileBaseName + "." + fileExtention;
        } else {
            fileName = moduleName + "_" + fileBaseName;
        }
        
        return new File(this.permRootPath, fileName);

    }

    @Override
    public File getHashedFile(long hash, String extension, boolean create, List<FileVolume> fileVolumeList)
            throws ApplicationException {
        
        if (extension == null)
            throw new ApplicationException("Error 93: extension parameter can not be null.");
        
        // Stays null when the list is empty, when every volume is skipped, or when no volume holds
        // the file in lookup mode.
        File returnFile = null;
        
        
        // Loop through all the volumes provided: when creating, the last acceptable (not full) volume is used;
        // otherwise the first volume in which the hashed file exists is used
        for (FileVolume currentVolume : fileVolumeList) {
            
            boolean skip = false;
            
            // get the root directory for the volume - which is the base directory under which all volume directorys will start from
            File currentRootDirectory = currentVolume.getRootDirectory();
            
            // make sure the volume root directory actually exists (create if necessary)
            boolean rdExists = currentRootDirectory.exists();
            // The root is made in lookup mode too. mkdir makes only the last level, so the root's
            // parent folder must already exist.
            if (!rdExists) { // volume rood directory didn't exist so we should make it.
                rdExists = currentRootDirectory.mkdir();
                if (!rdExists)
                    throw new ApplicationException("Error 94: Unable to create specified root volume directory: " + currentRootDirectory.getPath());
                if (!currentRootDirectory.isDirectory())
                    throw new ApplicationException("Error 94: root directory for volume is not returning a directory status: " + currentRootDirectory.getPath());
            }
            
            
            // if this volume is not in the "create" mode, we don't worry if the volume is full or not
            // we just want to check this volume
            try {
                // Capacity is checked only when creating. A volume whose size cannot be read is
                // skipped just like a full one.
                if (create) { // volumes that are full or can't be allocated should be excluded from being created.
                    skip = currentVolume.isFull();
                }
            } catch (IOException e) {
                // the volume's capacity could not be determined -- so let's just ignore it
                skip = true;
                continue;
            }
            if (skip)
                continue;
            
            
            // get the first level directory name from the one's place digit of the hash and create it if necessary
            long fdr = (hash % 10); // get one's place value of the hash
            // Example: hash 12345 with extension dcm maps to root/5/4/12345.dcm. A negative hash
            // gives negative digits, so -12345 maps to root/-5/-4/-12345.dcm.
            String fdrValue = "" + fdr + "";
            File firstDirectory = new File(currentRootDirectory, fdrValue);
            
            
            // Both levels are made in every acceptable volume the loop visits, not only in the one
            // whose file is finally returned.
            if (create) {
                if (!firstDirectory.exists()) {
                    boolean fdExists = firstDirectory.mkdir();
                    if ( !fdExists) {
                        throw new ApplicationException("Error 95: Unable to make first level of hash directory: " + firstDirectory.getPath());
                    }
                    if (!firstDirectory.isDirectory())
                        throw new ApplicationException("Error 95: Problem with hash directory: " + firstDirectory.getPath());
                }
            }
            
            // get the second level directory name from the ten's place digit of the hash and create it if necessary
            long sdr = ((hash / 10) % 10); // get ten's place value of the hash
            String sdrValue = "" + sdr + "";
            File secondDirectory = new File(firstDirectory, sdrValue);
            if (create) {
                if (!secondDirectory.exists()) {
                    boolean sdExists = secondDirectory.mkdir();
                    if ( !sdExists) {
                        throw new ApplicationException("Error 95: Unable to make first level of hash directory: " + secondDirectory.getPath());
                    }
                    if (!secondDirectory.isDirectory())
                        throw new ApplicationException("Error 95: Problem with hash directory: " + secondDirectory.getPath());
                }
            }
            
            // now get the file name we are looking for
            String hashString = "" + hash + "";
            String fileName = hashString + "." + extension;
            File theFile = new File(secondDirectory, fileName);
            // In create mode each acceptable volume overwrites this, so the last non-full volume
            // in the list wins.
            returnFile = theFile;
            
            // if we are creating, we will not check file existance, so we keep the file reference no matter what
            if (create)
                continue;
            
            // if we are checking for file existence, then return only if it's actually there (we check to make sure)
            if (theFile.exists())
                break;
            
            // Cleared so that a miss in the last volume yields null rather than a path to a file
            // that is not there.
            returnFile = null;
        }
        
        
        return returnFile;
    }

    @Override
    public FileVolume getDefaultVolume() {
        return this.defaultFileVolume;
    }

}
