/*
 * Registers this module as the "claims" media sink and writes pushed items as files into a folder
 * per patient below a configurable location. The location and file extension come from cluster
 * properties when clusterPropertiesAvailable runs; that same call also starts a background thread
 * that deletes old exported files. A transfer looks up the patient of the first item's series,
 * creates a folder named after that patient, and saves each item under a unique timestamped name
 * with the DICOM or JAI writer. The preference dialog edits the two values live; commit stores
 * them as cluster properties, and close puts back the values held when the dialog opened unless a
 * commit came first.
 */
package com.renreria.lisa.modules.image.pushpull.claims;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationDefaultExceptionHandler;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterButton;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.pushpull.file.MediaFileService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Module which saves images as files into a per-patient folder
 * below the configured claims location.
 * 
 */
public class ClaimsModule extends Module implements MediaSink, PreferenceListener, PropertiesListener {
    
    // Services
    private MediaPushPullService imagePushPullService;
    /**
     * Services fetched once in initialize; every callback below expects them to be set.
     */
    private DebuggerService bug;
    private GuiService guiService;
    private PreferenceService prefService;
    private IconGeneratorService iconService;
    private GuiParameterService guiParameterService;
    private PropertiesService propertiesService;
    private SeriesDAO seriesDAO;
    private MediaFileService fileService;
    private FormatService formatService;
    
    /** this modules resource bundle  */
    private ResourceBundle myBundle;
    
    // Preference Menu Values
    private String fileLocation;
    /**
     * Decides which writer a transfer uses and which files cleanupClaims may delete.
     */
    private String fileExtension;
    // Values in force when the preference dialog opened, restored if it closes without a commit
    private String savedLocation;
    private String savedExtension;
    /**
     * True from openPreferenceDialog until closePreferenceDialog, which only restores the saved
     * values while it is set.
     */
    private boolean prefsOpen;
    // Last timestamp used in a file name
    private long lastTimestamp;
    /**
     * Cluster property key holding the claims folder path.
     */
    private static final String CLAIMS_LOCATION = "claims_location";
    /**
     * Cluster property key holding the export file extension.
     */
    private static final String CLAIMS_EXTENSION = "claims_extension";
    /**
     * Built once when the instance is created, by appending "Claims" directly to the working
     * directory string, with no separator added here.
     */
    private String defaultLocation = Application.getInstance().getCurrentWorkingDirectoryAsString() + "Claims";
    
    // Patient info
    private File patientFolder;
    /**
     * Set by each transfer from first and last name joined without a separator, e.g. "Ann" and
     * "Lee" give "AnnLee"; used both for the folder and as the file prefix.
     */
    private String patientName;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> moduleDependencies() {
        // Keys of the modules initialize looks up from the module manager.
        return Arrays.asList("debugger",
                "i18n",
                "imagepushpull",
                "gui",
                "properties",
                "seriesdao",
                "file",
                "format", "preferences", "icon", "parameters");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(Properties p) throws ApplicationException {
        // register default resource bundle
        I18NService i18n = (I18NService) Application.getUtilities().getModuleManager().getModule("i18n");
        i18n.registerDefaultRB(this,
                "com.renreria.lisa.modules.image.pushpull.claims.ClaimsText");
        
        myBundle = i18n.getBundle(
                "com.renreria.lisa.modules.image.pushpull.claims.ClaimsText");
        
        ModuleManager m = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) m.getModule("debugger");
        guiService = (GuiService) m.getModule("gui");
        imagePushPullService = (MediaPushPullService) m.getModule("imagepushpull");
        prefService = (PreferenceService) m.getModule("preferences");
        iconService = (IconGeneratorService) m.getModule("icon");
        guiParameterService = (GuiParameterService) m.getModule("parameters");
        propertiesService = (PropertiesService) m.getModule("properties");
        seriesDAO = (SeriesDAO) m.getModule("seriesdao");
        fileService = (MediaFileService) m.getModule("file");
        formatService = (FormatService) m.getModule("format");
        
        // now register with image push-pull service
        imagePushPullService.registerMediaSink(
                "claims", this);
        
        // Hooks the preference dialog callbacks and clusterPropertiesAvailable; fileLocation and
        // fileExtension stay null until the latter runs.
        prefService.registerPreferenceListener(this);
        propertiesService.addPropertiesListener(this);
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() throws ApplicationException {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalizedSinkLabel(MediaSink ms) {
        // Dental format uses one label key, any other format the ".vet" key.
        if(formatService.isDentalFormat())
        return myBundle.getString("claims.sink.label");
        else return myBundle.getString("claims.sink.label.vet");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sinkSupportsMultipleImages(MediaSink ms) {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void transferringImagesToSink(MediaSink ms,
            Object selector,
            List<MediaSourceWrapper> msw) {
        
        guiService.setGuiWait(true);
        
        // mkdir creates only the last directory level, so the parent of fileLocation must already
        // exist.
        File genDir = new File(fileLocation);
        if(!genDir.exists())
            genDir.mkdir();
        
        // Only the first item's series decides the patient, so every item in msw is filed under
        // that patient.
        Long seriesId = msw.get(0).getMedia().getSeriesId();
        
        try {
            // The series is resolved to its study and that study's patient; an ORM failure here is
            // reported as patient not found.
            PatientEntity patient = seriesDAO.retrieveStudyForSeries(seriesId).getPatient();
            patientName = patient.getPatientFirstName() + patient.getPatientLastName();
            
            patientFolder = new File(fileLocation + "/" + patientName);
            // The result of mkdir is ignored; an existing patient folder is simply reused.
            patientFolder.mkdir();
            
            for (MediaSourceWrapper mediaWrapper : msw) {
                
                // The name uses a millisecond timestamp, moved past the last one used so that no
                // two items get the same file name.
                Long timestamp = Math.max(new Date().getTime(), lastTimestamp + 1);
                // Example: two items in the same millisecond 1000 get 1000 and then max(1000,
                // 1001) = 1001.
                lastTimestamp = timestamp;
                
                //Create file, use file service save methods to write media to that file
                String fileName = patientFolder.getAbsolutePath() + "/" + patientName + "_" + timestamp + "." + fileExtension;
                File file = new File(fileName);
                // The file service keeps the wrapper as state, so it is set again before each save
                // so the save writes the current item.
                fileService.setMediaSourceWrapper(mediaWrapper);
                // "dcm" uses the DICOM writer; every other extension, such as jpg, png or tif,
                // goes through the JAI writer.
                if(fileExtension.equals("dcm")){
                    fileService.saveWithDICOM(file);
                }
                else
                    fileService.saveWithJAI(file);
                
            }
            
        } catch (OrmException ex) {
            // Files written before the failure stay on disk; the method returns after the message.
            bug.logMessage(this, "Exception creating patient subfolder");
            JOptionPane.showMessageDialog(null, myBundle.getString("claims.patient.not.found"));
            return;
        } catch (ApplicationException ex) {
            // Any ApplicationException from a save is reported as the location being unreachable,
            // and the remaining items are skipped.
            JOptionPane.showMessageDialog(null, "EVASoft Claims location, " + fileLocation + ", is not accessible.");
            return;
        }finally {
            // Clears the wait cursor on normal end and on both early returns.
            guiService.setGuiWait(false);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void postTransferToSinkProcessing(MediaSink ms,
            Object selector) throws com.renreria.lisa.core.ApplicationException {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List getSelectorList()
    throws com.renreria.lisa.core.ApplicationException {
        // No selectors are offered; the selector argument of transferringImagesToSink is unused.
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
        
        // The current values are saved so that closing without a commit can put them back.
        List<PreferenceSet> list = new ArrayList();
        savedLocation = fileLocation;
        savedExtension = fileExtension;
        prefsOpen = true;
        PreferenceSet ps = prefService.createPreferenceSet();
        // The two branches differ only in which label key fills the name, title and tooltip.
        if(formatService.isDentalFormat()){
        ps.setName("claims");
        ps.setIconLabel(myBundle.getString("claims.sink.label"));
        ps.setTitle(myBundle.getString("claims.sink.label"));
        ps.setSubSet(false);
        ps.setPath("");
        ps.setWeight(7);
        ps.setToolTipText(myBundle.getString("claims.sink.label"));
        ps.setIcon(iconService.getIcon("file_64.png"));
        }
        else {
            ps.setName("claims");
        ps.setIconLabel(myBundle.getString("claims.sink.label.vet"));
        ps.setTitle(myBundle.getString("claims.sink.label.vet"));
        ps.setSubSet(false);
        ps.setPath("");
        ps.setWeight(7);
        ps.setToolTipText(myBundle.getString("claims.sink.label.vet"));
        ps.setIcon(iconService.getIcon("file_64.png"));
        }
        
        // Edits to this field are copied into fileLocation at once, before any commit;
        // closePreferenceDialog undoes them if no commit follows.
        final GuiParameterString path = (GuiParameterString) guiParameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("claims.file.location"), myBundle.getString("claims.file.location"), 2, true);
        path.setInitialValue(fileLocation);
        path.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData source, boolean dialogInitialized) throws ApplicationException {
                fileLocation = path.getValue();
            }
        });
        ps.add(path);
        
        // The browse button opens a chooser, then pushes the result into the path field above.
        GuiParameterButton getPath = (GuiParameterButton) guiParameterService.GUIParameterFactory("GuiParameterButton",
                "Label", "Tooltip", 2, false);
        getPath.setButtonText(myBundle.getString("claims.browse.button"));
        getPath.setButtonHeight(30);
        getPath.setButtonWidth(100);
        
        getPath.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData source, boolean dialogInitialized) throws ApplicationException {
                // If the chooser is cancelled fileLocation is unchanged, so the field is set back
                // to its current value.
                getDirectory();
                path.setValue(fileLocation, true, true);
            }
        });
        
        ps.add(getPath);
        
        final GuiParameterDropDown fileExt = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown",
                myBundle.getString("claims.dropdown.label"), "", 2, false);
        
        // The four choices match the extensions that transferringImagesToSink and cleanupClaims
        // work with; value and label are the same text.
        fileExt.add("dcm", "dcm");
        fileExt.add("jpg", "jpg");
        fileExt.add("png", "png");
        fileExt.add("tif", "tif");
        
        fileExt.setInitialValue(fileExtension);
        fileExt.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData source, boolean dialogInitialized) throws ApplicationException {
                // Like the path field, the choice is applied to fileExtension at once and reverted
                // on close without commit.
                fileExtension = fileExt.getValue();
            }
        });
        ps.add(fileExt);
        
        list.add(ps);
        
        return list;
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void commitPreferenceDialog() throws ApplicationException {
        // Saved values now equal the current ones, so the close that follows restores the same
        // values and the edits are kept.
        savedLocation = fileLocation;
        savedExtension = fileExtension;
        try {
            propertiesService.setClusterProperty(CLAIMS_LOCATION, fileLocation);
            propertiesService.setClusterProperty(CLAIMS_EXTENSION, fileExtension);
        } catch (OrmException ex) {
            // A failed store is only logged; the new values stay in force for this session.
            bug.logMessage(this, ex.getLocalizedMessage());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void closePreferenceDialog() throws ApplicationException {
        // Without a commit, e.g. location changed from A to B then closed, fileLocation returns to
        // A; a second close does nothing because prefsOpen is then false.
        if (prefsOpen) {
            fileLocation = savedLocation;
            fileExtension = savedExtension;
            prefsOpen = false;
        }
    }
    
    // lets the user pick a location; the claims folder is placed below it
    private void getDirectory() {
        
        // Files as well as folders may be picked; whatever is chosen gets "/Claims" appended.
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(false);
        fc.setAcceptAllFileFilterUsed(true);
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        
        File initialDirectory = new File(fileLocation);
        // The chooser starts in the current claims folder only if it exists, otherwise in the
        // chooser's default.
        if (initialDirectory.exists()) {
            fc.setCurrentDirectory(initialDirectory);
        }
        if (fc.showSaveDialog(Application.getJFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        
        File file = fc.getSelectedFile();
        // A Claims folder is appended to whatever is chosen, e.g. choosing C:\Data stores
        // C:\Data\Claims. Cancelling returns earlier and leaves fileLocation as it was.
        fileLocation = file.getPath() + "/Claims";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void clusterPropertiesAvailable() throws ApplicationException {
        
        try {
            
            // Reads the stored folder; null means none has been stored yet.
            fileLocation = propertiesService.getClusterProperty(CLAIMS_LOCATION);
            
            //If the directory isnt set, generate one
            if(fileLocation == null){
                fileLocation = defaultLocation;
                // Only the default folder is created here; a stored location is used as found.
                new File(defaultLocation).mkdir();
            }
            
            fileExtension = propertiesService.getClusterProperty(CLAIMS_EXTENSION);
            
            // With no stored extension, exports default to jpg.
            if(fileExtension == null)
                fileExtension = "jpg";
            
            Thread cleanUp = new Thread(new Runnable() {
                @Override
                public void run(){
                    cleanupClaims();
                }
                
            });
            // This sets the default handler for every thread in the JVM that has none of its own,
            // not only for cleanUp.
            Thread.setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
            
            // Cleanup runs once each time cluster properties become available, alongside whatever
            // the caller does next.
            cleanUp.start();
            
        } catch (OrmException ex) {
            bug.logMessage(this, ex.getLocalizedMessage());
        }
    }
    
    // deletes exported files older than 72 hours
    private void cleanupClaims(){
        
        // fileLocation is read when the thread runs, so a later change to it alters which folder
        // is cleaned.
        File directory = new File(fileLocation);
        if(!directory.exists())
            return;
        
        long currentTime = System.currentTimeMillis();
        // 72 hours in milliseconds: 72 × 60 × 60 × 1000 = 259200000.
        long time72 = 259200000;
        long cutoffPoint = currentTime - time72;
        
        for (File tempFile : getFiles(directory) ) {
            long lastModified = tempFile.lastModified();
            // The match is by substring anywhere in the name, e.g. extension "jpg" matches both
            // "AnnLee_1000.jpg" and "jpg_notes.txt"; files of other extensions are kept.
            if(lastModified < cutoffPoint && tempFile.getName().contains(fileExtension)){
                tempFile.delete();
            }
        }
        
    }
    
    /**
     * Walks root depth-first and returns every plain file at any depth; directories are descended
     * into but never included, so cleanup leaves empty patient folders in place.
     */
    static ArrayList<File> getFiles(File root) {
        ArrayList<File> files = new ArrayList<File>();
        for (File file : root.listFiles()) {
            if (file.isDirectory()) {
                files.addAll(getFiles(file));
            } else {
                files.add(file);
            }
        }
        return files;
    }
    
}
