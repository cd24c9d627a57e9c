/*
 * Keeps the application's current owner, patient, study and series, loads the media that belongs
 * to them and notifies registered PatientListener objects. initialize looks up the collaborating
 * modules and registers a StudyPushPull helper as the "PatientStudy" media source. The selection
 * methods clear the helper's media list, and loadStudyMedia refills it on the Swing event thread.
 * setCurrentOwnerPatientStudy validates ids through the DAOs, updates the current fields, fires
 * the patient change event and reloads media when the study changed. The MediaSource methods at
 * the end forward to the same helper.
 */
package com.renreria.lisa.modules.patient;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Thumbnail;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;

import java.awt.Dimension;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class PatientModule extends Module implements PatientService, MediaSource {

    // declare modules used by this module
    private DebuggerService bug;
    private PatientDAO patientDAO;
    private StudyDAO studyDAO;
    /**
     * Looked up lazily on the first setCurrentOwnerPatientStudy or setCurrentSeries call rather
     * than in initialize; "seriesdao" is not among the declared module dependencies.
     */
    private SeriesDAO seriesDAO;

    private FacilityDAO facilityDAO;
    private I18NService i18n;
    // resource bundle
    private ResourceBundle myBundle = null;
    private FormatService formatService;
    private GuiService guiService;
    /**
     * Fetched lazily together with seriesDAO; "orm" is also absent from moduleDependencies.
     */
    private OrmService ormService;
    // listeners
    private transient ArrayList<PatientListener> patientListenerList;
    // local variables
    private PatientEntity currentPatient = null;
    /**
     * The owner can be null while a patient is selected, when that patient has no owners; the
     * study is null when only a patient is selected.
     */
    private OwnerEntity currentOwner = null;
    private StudyEntity currentStudy = null;
    /**
     * Set only by setCurrentSeries; setCurrentOwnerPatientStudy and clearCurrentStudyAndSeries
     * reset it to null.
     */
    private SeriesEntity currentSeries = null;
    /**
     * Both sizes are requested for each media item right after it is added, so the thumbnails are
     * produced during loading.
     */
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
    private static final Dimension LARGE_THUMBNAIL_SIZE = new Dimension(256, 256);
    /**
     * Created in initialize, so every method that touches the media list needs initialize to have
     * run first.
     */
    private StudyPushPull studyPushPullHelper = null;

    /**
     * Each module named here is fetched by the same name in initialize.
     */
    public List<String> moduleDependencies() {

        return Arrays.asList(new String[]{"debugger",
                    "patientdao",
                    "studydao",
                    "facilitydao",
                    "i18n",
                    "format",
                    "gui",
                    "imagepushpull"
                });
    }

    @Override
    public void initialize(Properties properties) throws ApplicationException {
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) moduleManager.getModule("debugger");
        patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
        studyDAO = (StudyDAO) moduleManager.getModule("studydao");
        facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
        i18n = (I18NService) moduleManager.getModule("i18n");
        formatService = (FormatService) moduleManager.getModule("format");
        guiService = (GuiService) moduleManager.getModule("gui");

        // The default bundle is registered before getBundle so that the lookup finds it.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.patient.patientModuleText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.patient.patientModuleText");

        bug.logMessage(this, "Patient Module initializing...");

        MediaPushPullService imagePullService = (MediaPushPullService) moduleManager.getModule("imagepushpull");
        studyPushPullHelper = new StudyPushPull();
        // The source label comes from the bundle, which is why the bundle is loaded above.
        studyPushPullHelper.setLocalizedSourceLabel(myBundle.getString("PatientModule.Current.Patient.Study"));

        // Registering under "PatientStudy" makes the helper available to the push-pull service as
        // a media source.
        imagePullService.registerMediaSource("PatientStudy", studyPushPullHelper);
    }

    public void destroy() throws ApplicationException {
    }

    //-------------------------------------------------------------------------------
    // misc methods
    //-------------------------------------------------------------------------------
    // listener mgt
    synchronized public void addPatientListener(PatientListener l) {
        // The list is created on the first registration; until then every fire method returns
        // without notifying anyone.
        if (patientListenerList == null) {
            patientListenerList = new ArrayList<PatientListener>();
        }
        // Duplicates are not checked, so a listener added twice is notified twice per event.
        patientListenerList.add(l);
    }

    synchronized public void removePatientListener(PatientListener l) {
        if (patientListenerList != null) {
            // ArrayList.remove drops only the first matching entry.
            patientListenerList.remove(l);
        }
    }

    private void firePatientListenerPatientChangeEvent(OwnerEntity currentOwner, PatientEntity currentPatient,
            StudyEntity currentStudy) throws ApplicationException {
        // make a copy of the listener list in case anyone adds/removes
        // listeners
        ArrayList targets;
        // The list is cloned under the same lock as add and remove, then iterated outside it, so a
        // listener can add or remove listeners during its callback without affecting this round.
        // An ApplicationException from one listener stops delivery to the rest and propagates to
        // the caller.
        synchronized (this) {
            if (patientListenerList != null) {
                targets = (ArrayList) patientListenerList.clone();
            } else {
                return;
            }
        }

        for (int i = 0; i < targets.size(); i++) {
            PatientListener target = (PatientListener) targets.get(i);

            target.patientChangeEvent(currentOwner, currentPatient, currentStudy);
        }
    }

    /**
     * Follows the same copy-then-iterate pattern, passing the given study to each listener.
     */
    private void firePatientListenerStudyUpdatedEvent(StudyEntity currentStudy) throws ApplicationException {
        // make a copy of the listener list in case anyone adds/removes
        // listeners
        ArrayList targets;
        synchronized (this) {
            if (patientListenerList != null) {
                targets = (ArrayList) patientListenerList.clone();
            } else {
                return;
            }
        }

        for (int i = 0; i < targets.size(); i++) {
            PatientListener target = (PatientListener) targets.get(i);

            target.studyUpdatedEvent(currentStudy);
        }
    }

    /**
     * Takes no argument; each listener receives the currentStudy field as it is at delivery time.
     */
    private void firePatientListenerStudyMediaLoadedEvent() throws ApplicationException {
        // make a copy of the listener list in case anyone adds/removes
        // listeners
        ArrayList targets;
        synchronized (this) {
            if (patientListenerList != null) {
                targets = (ArrayList) patientListenerList.clone();
            } else {
                return;
            }
        }

        for (int i = 0; i < targets.size(); i++) {
            PatientListener target = (PatientListener) targets.get(i);

            target.studyMediaLoadedEvent(currentStudy);
        }
    }

    /**
     * This event fires when a study is created.
     *
     * @throws ApplicationException
     */
    public void fireStudyWasCreated() throws ApplicationException {
        // Nothing is fired when no study is current.
        if (currentStudy == null) {
            return;
        }
        // make a copy of the listener list in case anyone adds/removes
        // listeners
        ArrayList targets;
        synchronized (this) {
            if (patientListenerList != null) {
                targets = (ArrayList) patientListenerList.clone();
            } else {
                return;
            }
        }

        for (int i = 0; i < targets.size(); i++) {
            PatientListener target = (PatientListener) targets.get(i);

            target.studyCreatedEvent(currentStudy);
        }
    }

    /**
     * Passes the same owner dialog to each registered listener in registration order.
     */
    public void firePatientListenerLaunchSpecies(JDialog owner) throws ApplicationException {
        // make a copy of the listener list in case anyone adds/removes
        // listeners
        ArrayList targets;
        synchronized (this) {
            if (patientListenerList != null) {
                targets = (ArrayList) patientListenerList.clone();
            } else {
                return;
            }
        }

        for (int i = 0; i < targets.size(); i++) {
            PatientListener target = (PatientListener) targets.get(i);

            target.launchSpeciesBreedForm(owner);
        }
    }

    public void setCurrentOwnerPatientStudy(Long ownerId, Long patientId, Long studyId) throws ApplicationException, OrmException {
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();

        // seriesDAO and ormService are fetched on first use here, since initialize does not look
        // them up.
        if (seriesDAO == null) {
            seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
        }

        if (ormService == null) {
            ormService = (OrmService) moduleManager.getModule("orm");
        }

        // Determine if changing study
        boolean studyChanged = ((currentStudy == null) && (studyId != null)) || ((currentStudy != null)
                && !currentStudy.getId().equals(studyId));

        // With current study 5, a studyId of 5 gives false, while 7 or null give true
        // (5.equals(null) is false). With no current study, only a non-null id counts as a change.
        // On a change, the media list is emptied before anything else is checked.
        if (studyChanged) {
            // the patient push pull helper has one list of images representing the study
            studyPushPullHelper.getStudyMedia().clear();
        }

        // We will ALWAYS clear the current series because the only way to set the series is to explicitly
        // call setCurrentSeries()
        currentSeries = null;

        // No patient and no study clears the whole selection. Listeners hear about it only if a
        // patient was selected before, and they receive three nulls.
        if ((patientId == null) && (studyId == null)) {
            // the larger requirement is that the patient is null
            // when we null out the study the custom listener view will see a null patient and able to check that
            if (currentPatient != null) {
                currentStudy = null;
                currentPatient = null;
                currentOwner = null;
                firePatientListenerPatientChangeEvent(null, null, null);
            } else {
                currentStudy = null;
                currentPatient = null;
                currentOwner = null;
            }

            // With nothing selected, loadStudyMedia just empties the list, fires the media loaded
            // event and ends the GUI wait.
            if (studyChanged) {
                loadStudyMedia(null);
            }
            // more memory hack
            runGC();
            return;
        } else if ((studyId != null) && patientId == null) {
            // retrieve the study
            StudyEntity newStudy = studyDAO.retriveStudy(studyId);

            // In the study-only branch, ownerId is ignored, a missing study is an error, and the
            // patient is taken from the study itself.
            if (newStudy == null) {
                throw new ApplicationException("Error 216: Can not make study current, study not found. ID: " + studyId);
            }

            bug.logMessage(this, "newStudy ID: " + newStudy.getId());

            PatientEntity newPatient = newStudy.getPatient();
            if (newPatient == null) {
                throw new ApplicationException("Error 216: Patient entity does not exist for given study. Study id: " + newStudy.getId());
            }

            // check if the same patient
            if ((currentPatient != null) && newPatient.equals(currentPatient)) {
                // same patient
                currentStudy = newStudy;

                // For the same patient, currentOwner stays as it was and only the study is
                // replaced.
                patientDAO.touchPatient(currentPatient.getId());
            } else {
                currentPatient = newPatient;

                patientDAO.touchPatient(currentPatient.getId());

                // A newly selected patient gets its first listed owner, or none when the owner
                // list is empty.
                if (newPatient.getOwners().size() >= 1) {
                    currentOwner = newPatient.getOwners().get(0);
                } else {
                    currentOwner = null;
                }

                currentStudy = newStudy;
            }
            // Now notify every one of the change to the current patient and/or study
            firePatientListenerPatientChangeEvent(currentOwner, currentPatient, currentStudy);
            if (studyChanged) {
                loadStudyMedia(null);
            }
            // more memory hack
            runGC();
            return;
        }

        // else make patient current 
        assert patientId != null;

        // retrieve the patient
        PatientEntity newPatient = patientDAO.retrievePatient(patientId);

        // In the patient branch, everything below is validated before the current owner, patient
        // and study are assigned, so a thrown error leaves them as they were. The series and, on a
        // study change, the media list were already cleared above.
        if (newPatient == null) {
            throw new ApplicationException("Error 216: Can not make patient current, patient not found. patientId: " + patientId);
        }

        // retrieve the owner
        OwnerEntity newOwner;

        // Without an owner id, the patient's first owner is used, or null for a patient without
        // owners.
        if (ownerId == null) {
            if (newPatient.getOwners().size() > 0) {
                newOwner = newPatient.getOwners().get(0);
            } else {
                // pet has no owner
                newOwner = null;
            }
        } else {
            newOwner = patientDAO.retrieveOwner(ownerId);

            if (newOwner == null) {
                throw new ApplicationException("Error 216: Can not make patient current, owner not found. ownerId: " + ownerId);
            }
        }

        // make sure the owner and patient are related
        if ((newOwner != null) && !newPatient.getOwners().contains(newOwner)) {
            // An explicit owner must appear in the patient's owner list; for example, owner 3 with
            // a patient whose owners do not include owner 3 is rejected.
            throw new ApplicationException("Error 216: Patient and owner are not related, owner/patient id: " + ownerId
                    + ", " + patientId);
        }

        // newStudy can be null
        StudyEntity newStudy = null;

        if (studyId != null) {
            // retrieve the study
            newStudy = studyDAO.retriveStudy(studyId);

            if (newStudy == null) {
                throw new ApplicationException("Error 216: Study does not exist: " + studyId);
            }

            bug.logMessage(this, "newStudy ID: " + newStudy.getId());

            // The study must belong to the patient being selected; the ids are compared with
            // equals.
            if (!newStudy.getPatient().getId().equals(newPatient.getId())) {
                throw new ApplicationException("Error 216: Selected study (" + studyId + ")"
                        + "does not belong to selected patient (" + patientId + ")");
            }
        }

        // All checks have passed, so the three fields are replaced together, including a null
        // study.
        currentStudy = newStudy;
        currentPatient = newPatient;
        currentOwner = newOwner;

        patientDAO.touchPatient(currentPatient.getId());

        firePatientListenerPatientChangeEvent(currentOwner, currentPatient, currentStudy);

        // Media reloads only when the study differs from the previous one, as computed before any
        // field changed.
        if (studyChanged) {
            loadStudyMedia(null);
        }
        // more memory hack
        runGC();
    }

    /**
     * Sets the current series. The series must be within the current study!
     *
     * @param seriesId The id of the series to set as the current.
     * @param onFinished A runnable that is executed once the series loading has
     * completed.
     * @throws ApplicationException
     * @throws OrmException
     */
    public void setCurrentSeries(Long seriesId, Runnable onFinished) throws ApplicationException, OrmException {
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();

        if (seriesDAO == null) {
            seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
        }

        if (ormService == null) {
            ormService = (OrmService) moduleManager.getModule("orm");
        }

        // Was the current study and series previously NULL or has it changed to another series?
        boolean studyChanged = ((currentStudy == null) || (currentStudy != null) && (currentStudy.getId() != seriesId));

        if (studyChanged) {
            studyPushPullHelper.getStudyMedia().clear();
        }

        SeriesEntity newSeries = null;

        // A null id clears the current series, and loadStudyMedia then falls back to the whole
        // current study.
        if (seriesId != null) {
            // retrieve the series
            newSeries = seriesDAO.retrieveSeries(seriesId);

            if (newSeries == null) {
                throw new ApplicationException("Error 216: Series does not exist: " + seriesId);
            }
        }

        currentSeries = newSeries;

        // Media is reloaded on every call; onFinished runs on the event thread once loading ends.
        loadStudyMedia(onFinished);

        // more memory hack
        runGC();
    }

    /**
     * Owner and patient stay selected, and no patient change event fires; the reload with nothing
     * selected empties the media list and fires only the media loaded event.
     */
    public void clearCurrentStudyAndSeries() throws ApplicationException {
        currentStudy = null;
        currentSeries = null;
        loadStudyMedia(null);
    }

    public Long createStudy() throws ApplicationException, OrmException {
        Long retVal = null;

        // Without a current patient, nothing is created and null is returned.
        if (currentPatient != null) {
            Long facilityId;
            // The study is created at the default facility reported by the facility module, which
            // is fetched by name on each call.
            facilityId = ((FacilityService) Application.getUtilities().getModuleManager().getModule("facility")).
                    getDefaultFacilityId();
            StudyEntity study = studyDAO.createStudy(currentPatient.getId(), facilityId);
            if (study != null) {
                retVal = study.getId();

                // The new study becomes current without a patient change event or media reload;
                // currentSeries is left as it was, and listeners learn of the study only through
                // studyCreatedEvent.
                currentStudy = study;

                // the patient push pull helper has one list of images representing the study
                studyPushPullHelper.getStudyMedia().clear();
                fireStudyWasCreated();
            }
        }
        return retVal;
    }

    /**
     * This is silly, but it seems to help with memory usage.
     */
    private void runGC() {
        // Called after every selection change; Runtime.gc only asks the JVM to collect and does
        // not force it.
        Runtime runTime = Runtime.getRuntime();

        if (runTime == null) {
            // Some kind of odd error shouldn't break the rest of the app though
            bug.logMessage(this, "PatientModule - run garbage collection - Invalid runTime variable");
        } else {
            runTime.gc();
        }
    }

    public PatientEntity getCurrentPatient() throws ApplicationException {
        return currentPatient;
    }

    public OwnerEntity getCurrentOwner() throws ApplicationException {
        return currentOwner;
    }

    public StudyEntity getCurrentStudy() throws ApplicationException {
        return currentStudy;
    }

    public SeriesEntity getCurrentSeries() throws ApplicationException {
        return currentSeries;
    }

    public List<MediaSourceWrapper> getStudyMedia() {
        return studyPushPullHelper.getStudyMedia();
    }

    public void loadStudyMedia(final Runnable onFinished) {
        bug.logMessage(this, "loadStudyMedia called.");

        // The wait text is set only when something is selected; the callback's finally block ends
        // the wait either way.
        if ((currentSeries != null) || (currentStudy != null)) {
            // indicate loading media
            guiService.setGuiWaitText(myBundle.getString("PatientModule.Status.loading.study"));
        }

        // Cleared on the calling thread, before the load is queued.
        studyPushPullHelper.getStudyMedia().clear();

        // Load the media on the EDT
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The runnable reads currentSeries and currentStudy when it runs on the event
                // thread, not when it was queued, so a selection change in between alters what
                // gets loaded.
                try {
                    // A selected series takes priority over the study and yields a single item
                    // with an empty label.
                    if (currentSeries != null) {
                        // Load the images for only the selected series
                        try {
                            MediaItem media = seriesDAO.retrieveSeriesAsMediaItem(currentSeries.getId(), true);

                            // add the image(s)
                            studyPushPullHelper.getStudyMedia().add(new MediaSourceWrapper(media, ""));

                            // force create thumbnails
                            Thumbnail t = media.getThumbnail();
                            t.getThumbnailIcon(THUMBNAIL_SIZE);
                            t.getThumbnailIcon(LARGE_THUMBNAIL_SIZE);
                        } catch (OrmException ex) {
                            // ORM and I/O failures go to the ORM service's handler, and the media
                            // loaded event still fires afterwards.
                            ormService.handleOrmException(ex);
                        } catch (IOException ex) {
                            ormService.handleOrmException(ex);
                        }
                    } else if (currentStudy != null) {
                        // load all the images for now
                        try {
                            List<MediaItem> media = null;

                            try {
                                media = seriesDAO.retrieveMediaItemsFromStudy(currentStudy.getId(), false, true);
                            } catch (OrmException ex) {
                                ormService.handleOrmException(ex);
                                // When study media fails to load, the runnable returns early, so
                                // no media loaded event fires; the finally block still runs
                                // onFinished and ends the wait.
                                return;
                            } catch (IOException ex) {
                                ormService.handleOrmException(ex);
                                return;
                            }

                            // add the image(s) to the studyPushPullHelper
                            int i = 1;
                            // Items are labelled "1", "2" and so on, in the order the DAO returns
                            // them.
                            for (MediaItem item : media) {
                                studyPushPullHelper.getStudyMedia().add(new MediaSourceWrapper(item, "" + i++));

                                // force create thumbnails now
                                Thumbnail t = item.getThumbnail();
                                t.getThumbnailIcon(THUMBNAIL_SIZE);
                                t.getThumbnailIcon(LARGE_THUMBNAIL_SIZE);
                            }
                        } catch (ApplicationException ex) {
                            Logger.getLogger(PatientModule.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    // Fires even when nothing was selected or loaded.
                    firePatientListenerStudyMediaLoadedEvent();
                } catch (ApplicationException ex) {
                    // Listener failures are only logged, because Runnable.run cannot throw a
                    // checked exception.
                    Logger.getLogger(PatientModule.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // run the given onFinished runnable (if not NULL)
                    if (onFinished != null) {
                        // onFinished runs on the event thread before the wait state is cleared.
                        onFinished.run();
                    }
                    // remove the gui wait text, we can go back to business as usual
                    guiService.setGuiWait(false);
                }
            }
        });

    }

    /**
     * This creates a new stat patient and owner in the database
     */
    public void createStatPatient() throws ApplicationException, OrmException {
        // Find a provider in the database so we can set the stat's vetId
        List<ProviderListDTO> providers = facilityDAO.retrieveAllProviders(false);

        // A stat patient needs a provider, and the first one returned supplies its vet id.
        if (providers.isEmpty()) {
            throw new ApplicationException("Error 217: No providers in system, unable to create stat patient.");
        }

        // just take the first we find
        Long vetId = providers.get(0).getId();

        // The owner is created first because its id is needed to create the patient.
        OwnerEntity stat = patientDAO.createOwner();

        PatientEntity statPatient = patientDAO.createPatient(stat.getId(), vetId);

        statPatient.setStatPatient(true);
        statPatient.setPatientLastName(myBundle.getString("PatientModule.Stat.Patient"));

        // The owner's last name text depends on whether the format service reports vet format.
        if (formatService.isVetFormat()) {
            stat.setOwnerLastName(myBundle.getString("PatientModule.Stat.Owner.Vet"));
        } else {
            stat.setOwnerLastName(myBundle.getString("PatientModule.Stat.Family"));
        }

        // The first name is the current date and time in the default locale's short format, so
        // each stat patient carries its creation time.
        statPatient.setPatientFirstName(DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(new Date()));

        patientDAO.updatePatient(statPatient);
        // After both are saved, the pair is made current with no study.
        // setCurrentOwnerPatientStudy throws unless the patient's owner list contains this owner.
        patientDAO.updateOwner(stat);

        // make the owner and patient current
        setCurrentOwnerPatientStudy(stat.getId(), statPatient.getId(), null);
    }

    /**
     * Does nothing when no study is current; otherwise it passes the current study to each
     * listener's studyUpdatedEvent.
     */
    public void fireStudyUpdate() throws ApplicationException {
        if (currentStudy == null) {
            return;
        }
        firePatientListenerStudyUpdatedEvent(currentStudy);
    }

    //-----------------------------------------------------------------------------
    //-----------------------------------------------------------------------------
    //     Push Pull of study media
    //-----------------------------------------------------------------------------
    //-----------------------------------------------------------------------------
    public String getLocalizedSourceLabel(MediaSource source) {
        // These MediaSource methods forward each call unchanged to the helper registered as the
        // "PatientStudy" source.
        return studyPushPullHelper.getLocalizedSourceLabel(source);
    }

    public int getSourceImageCount(MediaSource source) {
        return studyPushPullHelper.getSourceImageCount(source);
    }

    public List<MediaSourceWrapper> getSourceImageList(MediaSource source) throws ApplicationException {
        return studyPushPullHelper.getSourceImageList(source);
    }

    public void transferringImageFromSource(MediaSource source, MediaSourceWrapper wrapper) throws ApplicationException {
        studyPushPullHelper.transferringImageFromSource(source, wrapper);
    }
}
