/*
 * Registers this module as the "ImageTransfer" media sink and, when items are pushed to it, moves
 * them into a new study for a patient the user picks. initialize must run first because it fills
 * every service field the transfer uses. transferringImagesToSink checks for an admin and wraps
 * failures, doImageTransfer picks the patient and creates the study, and addImageToStudy writes
 * each item into its own single-image series. The series each item came from is deleted once the
 * item has been stored.
 */
package com.renreria.lisa.modules.image.pushpull.ImageTransfer;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.user.UserService;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Both a Module, loaded by the module manager, and a MediaSink, called back by the push-pull
 * service after initialize registers it.
 */
public class ImageTransferModule extends Module implements MediaSink {

    private MediaPushPullService imagePushPullService;
    private DebuggerService bug;
    private GuiService guiService;
    private I18NService i18n;
    private PatientService patientService;
    private PatientDAO patientDAO;
    private SeriesDAO seriesDAO;
    private StudyDAO studyDAO;
    private FacilityService facilityService;
    private MetaDataTransferService metaDataTransferService;
    private UserService userService;
    /** this modules resource bundle  */
    private ResourceBundle myBundle;
    /**
     * Size of the thumbnail icon built before each item is stored, so the icon exists before the
     * item is encoded.
     */
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

    @Override
    public List<String> moduleDependencies() {
        // Keys of the modules this one needs; initialize looks up most of them by the same keys
        // and casts each to its service type.
        return Arrays.asList("debugger", "i18n",
                "imagepushpull", "gui",
                "seriesdao", "orm",
                "patient", "studydao",
                "facility", "user", "patientdao", "metadatatransfer");
    }

    @Override
    public void initialize(Properties p) throws ApplicationException {
        // register default resource bundle
        i18n = (I18NService) Application.getUtilities().getModuleManager().getModule("i18n");
        // The bundle is registered as this module's default and then fetched into myBundle, which
        // supplies the sink label and all dialog text.
        i18n.registerDefaultRB(this,
                "com.renreria.lisa.modules.image.pushpull.ImageTransfer.ImageTransferText");
        myBundle = i18n.getBundle(
                "com.renreria.lisa.modules.image.pushpull.ImageTransfer.ImageTransferText");

        ModuleManager m = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) m.getModule("debugger");
        guiService = (GuiService) m.getModule("gui");
        imagePushPullService = (MediaPushPullService) m.getModule("imagepushpull");

        patientDAO = (PatientDAO) m.getModule("patientdao");
        patientService = (PatientService) m.getModule("patient");
        studyDAO = (StudyDAO) m.getModule("studydao");
        seriesDAO = (SeriesDAO) m.getModule("seriesdao");

        facilityService = (FacilityService) m.getModule("facility");

        // now register with image push-pull service
        imagePushPullService.registerMediaSink(
                "ImageTransfer", this);

        // These two are fetched after sink registration but still inside initialize, so both are
        // set before any transfer call can use userService or metaDataTransferService.
        metaDataTransferService = (MetaDataTransferService) m.getModule("metadatatransfer");
        userService = (UserService) m.getModule("user");
    }

    @Override
    public void destroy() throws ApplicationException {
    }

    /** @see com.renreria.lisa.modules.image.pushpull.MediaSink */
    @Override
    public String getLocalizedSinkLabel(MediaSink ms) {
        // The label is the same for every caller; the MediaSink argument is not used.
        return myBundle.getString("image.transfer.sink.label");
    }

    /** @see com.renreria.lisa.modules.image.pushpull.MediaSink */
    @Override
    public boolean sinkSupportsMultipleImages(MediaSink ms) {
        // A list of several items can arrive in one call; doImageTransfer moves all of them into
        // one new study.
        return true;
    }

    /** @see com.renreria.lisa.modules.image.pushpull.MediaSink */
    @Override
    public void transferringImagesToSink(MediaSink ms,
            Object selector,
            List<MediaSourceWrapper> msw) throws com.renreria.lisa.core.ApplicationException {

        // The wait cursor is cleared on the non-admin return and whenever the transfer ends,
        // errors included.
        guiService.setGuiWait(true);

        try {
            // Only an admin may move images; anyone else sees a message and nothing is read or
            // changed.
            if(!userService.isAdminLoggedIn()) {
                JOptionPane.showMessageDialog(null,
                        myBundle.getString("image.transfer.admin.user.only"));
                guiService.setGuiWait(false);return;
            }
            doImageTransfer(msw);
        } catch(OrmException ode) {
            // ORM and IO failures are rethrown as ApplicationException with the original exception
            // kept as the cause.
            throw new ApplicationException("Orm Error: " + ode, "", ode);
        } catch(IOException ioe) {
            throw new ApplicationException("IO Error" + ioe, "", ioe);
        } finally {
            guiService.setGuiWait(false);
        }
    }

    /**
     * Asks for the target patient, creates one study for that patient at the default facility, and
     * moves every item of msw into it in list order.
     */
    private void doImageTransfer(List<MediaSourceWrapper> msw)
    throws ApplicationException, OrmException, IOException {
        // build patient list and have user select the patient
        List<PatientListDTO> plDTO = patientDAO.retrieveAllPatients();
        // The dialog preselects patientList[0] when at least one patient exists.
        PatientListDTO patientList[] =
                plDTO.toArray(new PatientListDTO[0]);

        // With an array of choices, showInputDialog returns the chosen PatientListDTO, or null on
        // cancel; with no patients the initial selection is null.
        PatientListDTO selectedPatient = (PatientListDTO)
        JOptionPane.showInputDialog(null,
                new StringBuffer().append("<html>").
                append(myBundle.getString("image.transfer.to.patient.message1")).
                append(myBundle.getString("image.transfer.to.patient.message2")).
                append(myBundle.getString("image.transfer.to.patient.message3")).
                append(myBundle.getString("image.transfer.to.patient.message4")).
                append(myBundle.getString("image.transfer.to.patient.message5")).
                append("<html>").toString(),
                myBundle.getString("image.transfer.to.patient.title"),
                JOptionPane.WARNING_MESSAGE,
                null,
                patientList,
                patientList.length > 0 ? patientList[0] : null);

        // Cancelling returns before a study is created, so the database is left unchanged.
        if(selectedPatient == null) return;

        Long facilityId = facilityService.getDefaultFacilityId();

        // create a new study for the selected patient
        Long patientId = selectedPatient.getId();
        // Each transfer creates a new study, even when only one item is moved.
        StudyEntity s = studyDAO.createStudy(patientId, facilityId);
        studyDAO.updateStudy(s);

        // for each msw, move the media item into the new study
        int mswSize = msw.size();
        for(int i = 0 ; i < mswSize ; i++) {
            MediaSourceWrapper mediaWrapper = msw.get(i);
            // The old series id must be read before addImageToStudy, which sets it to null; read
            // afterwards it would be null and the old series would not be deleted.
            MediaItem media = mediaWrapper.getMedia();

            if(media.isMediaFlushed()) {
                media.flushMedia();
            }

            // note series id of the media item
            Long mediaSeriesId = mediaWrapper.getMedia().getSeriesId();

            // plug image into series
            addImageToStudy(s, media);

            // remove the series
            if(mediaSeriesId != null)
                seriesDAO.deleteSeries(mediaSeriesId);
        }
    }

    /** @see com.renreria.lisa.modules.image.pushpull.MediaSink */
    @Override
    public void postTransferToSinkProcessing(MediaSink ms,
            Object selector) throws com.renreria.lisa.core.ApplicationException {
    }

    /** @see com.renreria.lisa.modules.image.pushpull.MediaSink */
    @Override
    public List<Object> getSelectorList()
            throws com.renreria.lisa.core.ApplicationException {
        // No selectors are offered; transferringImagesToSink ignores its selector argument.
        return null;
    }

    /**
     * Creates a single-image series under study s, copies timestamp, comment and station from the
     * item's metadata into it, and encodes the item there.
     */
    private void addImageToStudy(StudyEntity s, MediaItem mi)
    throws ApplicationException, OrmException, IOException {
        bug.logMessage(this,
                "precaching thumbnail...");

        // precache  thumbnail icon
        mi.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);

        bug.logMessage(this,
                "storing in series...");

        // storeImageAndThumnail data
        SingleImageSeriesEntity sE =
                seriesDAO.createSingleImageSeries(s.getId());

        // plug in the creation timestamp
        String imageAcquiredS = mi.getMetaDataValue("image.epoc.acquired");
        if(imageAcquiredS != null) {
            // The stored text is parsed as a long, e.g. "1000" becomes 1000L; a non-numeric value
            // throws NumberFormatException, which is not caught here.
            long imageAcquired = Long.parseLong(imageAcquiredS);
            sE.setCreatedTimestamp(new Long(imageAcquired));
        }

        // grab comment
        String comment = mi.getMetaDataValue("image.comment");
        if(comment != null)
            sE.setComment(comment);

        String station = mi.getMetaDataValue("station.name");
        if(station != null)
            sE.setAcquisitionStation(station);

        // grab comment for study
        String studyDescription = mi.getMetaDataValue("study.description");
        // Each item carrying a description overwrites the study comment, so with several items the
        // last one that has a description wins.
        if(studyDescription != null) {
            s.setComment(studyDescription);
            studyDAO.updateStudy(s);
        }

        // The item no longer points at its old series; the caller deletes that series using the id
        // it read earlier.
        mi.setSeriesId(null);
        // The new patient's and study's data go into the item before it is written, as acquire does.
        metaDataTransferService.updateMetaData(mi, sE.getId());
        // The item is encoded into the new series and the series is then saved, so updateSeries
        // persists both the metadata fields and the encoded item.
        seriesDAO.encodeMediaItem(sE, mi);
        seriesDAO.updateSeries(sE);

        // Logged only after the series update returns; a failure above skips this message.
        bug.logMessage(this,
                "done.");
    }
}
