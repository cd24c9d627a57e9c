/*
 * Keeps a copy of the most recent acquired image on disk as a TIFF, and the current study id in a
 * text file written on every patient change. When the ORM reports it is online, it checks on the
 * Swing event thread whether any series of that study was created within 300 ms of the TIFF's last
 * modification. If none was, it logs that the last image is missing from the database. initialize
 * must run before any events arrive, because it looks up the services and registers this object as
 * a patient and ORM listener.
 */
package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * ImageRecoveryModule is not a working alpha yet.  It only saves the image to the file system
 * and reports when the last saved image is missing from the database.
 * TODO: add functionality that recovers the images from a temporary directory and persist them to a database.
 * 
 */

public class ImageRecoveryModule extends Module implements ImageRecoveryService, PatientListener, OrmListener {

    private DebuggerService bug;
    private PatientService patientService;
    private OrmService ormService;
    private SeriesDAO seriesDAO;

    /**
     * Both paths are relative, so they resolve against the process working directory, and each
     * save replaces the previous file.
     */
    private File file = new File("lastImageAcquired.tif");
    private File infoFile = new File("patientInfo.txt");
    private FileOutputStream stream = null;
    private RenderedOp opOutput = null;
    private String studyID;

    /**
     * Milliseconds, compared with File.lastModified, which is in milliseconds since the epoch.
     */
    private static final int ELAPSED_TIME = 300;

    @Override
    public List<String> moduleDependencies() {

        // These names must match the lookups in initialize, or those casts receive the wrong
        // modules.
        String[] s = {"debugger", "orm", "seriesdao", "patient"};
        return Arrays.asList(s);
    }
    
    @Override
    public void initialize(Properties properties) throws ApplicationException {
        
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService)moduleManager.getModule("debugger");
        patientService = (PatientService)moduleManager.getModule("patient");
        ormService = (OrmService)moduleManager.getModule("orm");
        seriesDAO = (SeriesDAO)moduleManager.getModule("seriesdao");
        
        patientService.addPatientListener(this);
        ormService.addOrmListener(this);
        
    }
    
    @Override
    public void destroy() throws ApplicationException {
        
    }
    
    /**
     * Failures are only logged, never thrown, so a caller cannot tell whether the image reached
     * disk.
     */
    public void saveImageNow(BufferedImage image) {
        
        TIFFEncodeParam param = new TIFFEncodeParam();
        
        try {
            bug.logMessage(this,"Saving acquired image as a tif.");
            stream = new FileOutputStream(file.getPath());
            stream.flush();
            // The encode operation writes the image into the open stream as TIFF using default
            // encoding parameters.
            opOutput = JAI.create("encode", image, stream, "tiff", param);
            stream.close();
            opOutput.dispose();  //Recommended to clean up a RenderedOp associated with the previous image
            bug.logMessage(this,"Image saved.");
        } catch (FileNotFoundException e) {
            bug.logMessage(this,"FileNotFound writing image file.");
        } catch (IOException e) {
            bug.logMessage(this,"IO Exception error writing image file.");
        } finally {
            // Closes the stream on paths where an exception skipped the close above.
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                bug.logMessage(this,"IO Exception closing image file.");
            }
        }
        
    }

    public void patientChangeEvent(OwnerEntity owner, PatientEntity patient, StudyEntity study)throws ApplicationException {
        
        try {
            // FileWriter truncates the file, so a change with a null study leaves it empty.
            // readFile then gets null from readLine, and checkFile skips the lookup and reports
            // the image missing.
            BufferedWriter writer = new BufferedWriter(new FileWriter(infoFile));
            if(study != null) {
                // Stored as decimal text so that checkFile can parse it back with Long.parseLong.
                studyID = "" + study.getId();
                writer.write(studyID);
                writer.newLine();
            }
            writer.close();
        } catch(IOException e) {
            bug.logMessage(this,"IO exception writing to patientInfo file");
        }
        
    }
    
    public void studyUpdatedEvent(StudyEntity study)throws ApplicationException {
        
    }
    
    /**
     * studyMediaLoadedEvent - the user selects a study and media for that study is being loaded.  
     */
    
    public void studyMediaLoadedEvent(StudyEntity study)throws ApplicationException {
        
    }
    
    
    public void studyCreatedEvent(StudyEntity study)throws ApplicationException {
        
    }
    
    public void launchSpeciesBreedForm(JDialog speciesBreedForm) throws ApplicationException {
        
    }

    /**
     * Only the first line is read, which matches the single line patientChangeEvent writes.
     */
    private void readFile() throws FileNotFoundException, IOException {
        
        BufferedReader reader = new BufferedReader(new FileReader(infoFile));
        studyID = reader.readLine();
        reader.close();
        
    }

    public void OrmOnlineEvent() throws ApplicationException {
        
        // Deferred to the event dispatch thread, so the database lookup does not run on the ORM's
        // calling thread and this method returns at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                checkFile();
            }
        });
        
    }
    
    /**
     * checkFile - reports whether a series of the last study was created
     * close to the time the last image file was written.
     */
    private void checkFile() {
        
        // A null value here means no image file exists, so the whole check is skipped without
        // logging.
        Long lastModifiedTime = null;
        int found = 0;
        if(file.exists()) {
            lastModifiedTime = file.lastModified();
        }
        
        if(lastModifiedTime != null) {
            
            try {
                // If reading fails, studyID keeps any value set earlier by patientChangeEvent in
                // this run.
                readFile();
            } catch (FileNotFoundException e) {
                bug.logMessage(this,"FileNotFound error reading text file.");
            } catch (IOException e) {
                bug.logMessage(this,"IO Exception reading text file.");
            }

            try {
                if(studyID != null) {
                    for(SeriesEntity series : seriesDAO.retrieveAllSeriesFromStudy(Long.parseLong(studyID), false)) {
                        // With the file modified at 1000000, a series created at 1000250 differs
                        // by 250 and counts as found. A series created at 1000300 differs by 300,
                        // which is not below the limit.
                        if(Math.abs(series.getCreatedTimestamp() - lastModifiedTime) < ELAPSED_TIME) {
                            found = 1;
                        }
                    }
                }
            } catch (OrmException e) {
                bug.logMessage(this,"Error getting patient entity");
            } catch (ApplicationException e) {
                bug.logMessage(this,"Application Exception encountered.");
            } catch (NumberFormatException e) {
                bug.logMessage(this,"NumberFormat Exception encountered.");
            }
        
            // found also stays 0 when the lookup threw or studyID was null, so those cases log the
            // missing image too.
            if(found == 0) {
                bug.logMessage(this,"The last image was not saved in the database.");
            }
            
        }

    }

}
