package com.renreria.lisa.modules.data.importmedia;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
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
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 * Implements both the import service and a media sink. Holds at most one import session at a time:
 * sesssionActive, patientId and mappingInfo together describe the session, and endImportSession
 * resets all three.
 */
public class ImportMediaListModule extends Module implements ImportMediaListService,
        MediaSink {

    private static final boolean INCLUDE_TEST_STUFF = false;
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
    private static final boolean INCLUDE_AST_FLAG = false;
    private DebuggerService bug;
    private MediaPushPullService pushPullService;
    private GuiService guiService;
    private PatientService patientService;
    private SeriesDAO seriesDAO;
    private OrmService ormService;
    private PatientDAO patientDAO;
    private FacilityService facilityService;
    private FacilityDAO facilityDAO;
    private StudyDAO studyDAO;
    private FormatService formatService;
    private I18NService i18n;
    private ResourceBundle myBundle = null;
    private ListService listService;
    private MetaDataTransferService metaDataService;
    /**
     * Only startImportSession(Long) sets this to true. importImage and endImportSession do nothing
     * while it is false, and both startImportSession overloads throw Error 30 while it is true.
     */
    private boolean sesssionActive = false;
    private Long patientId = null;
    /**
     * Per-session cache that maps an item's accession number and study id to the study created for
     * it. Later items in the same session reuse that study. It is cleared when a session starts
     * and when it ends.
     */
    private List<StudyAccessionEntry> mappingInfo = new ArrayList<StudyAccessionEntry>();
    /**
     * Set by transferringImagesToSink and drained by postTransferToSinkProcessing. It is the
     * caller's own list, not a copy.
     */
    private List<MediaSourceWrapper> images;

    /**
     * Returns a list of modules that must be initialized before initialize(Properties) is called.
     *
     * @return A list of any modules on which this module depends.
     */
    @Override
    public List<String> moduleDependencies() {
        return Arrays.asList(new String[]{"debugger", "imagepushpull", "gui", "patient",
                    "seriesdao", "orm", "patientdao", "facility", "facilitydao", "studydao",
                    "format", "i18n", "list", "metadatatransfer"});
    }

    /**
     * Initialize the module and acquire references to any modules that it relies on.
     *
     * @param properties Startup properties, if any.
     * @throws com.renreria.lisa.core.ApplicationException
     */
    @Override
    public void initialize(Properties properties) throws ApplicationException {
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();

        bug = (DebuggerService) moduleManager.getModule("debugger");
        pushPullService = (MediaPushPullService) moduleManager.getModule("imagepushpull");
        guiService = (GuiService) moduleManager.getModule("gui");
        patientService = (PatientService) moduleManager.getModule("patient");
        seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
        ormService = (OrmService) moduleManager.getModule("orm");
        patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
        facilityService = (FacilityService) moduleManager.getModule("facility");
        facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
        studyDAO = (StudyDAO) moduleManager.getModule("studydao");
        formatService = (FormatService) moduleManager.getModule("format");
        i18n = (I18NService) moduleManager.getModule("i18n");
        listService = (ListService) moduleManager.getModule("list");
        metaDataService = (MetaDataTransferService) moduleManager.getModule("metadatatransfer");

        // localize...
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.data.importmedia.ImportMediaText");
        // The default bundle has to be registered before it is fetched. Every dialog label and
        // status text in this class comes from myBundle.
        myBundle = i18n.getBundle("com.renreria.lisa.modules.data.importmedia.ImportMediaText");

        // now register with image push-pull service ("Save to patient...")
        pushPullService.registerMediaSink("importmedia", this);
    }

    @Override
    public void destroy() throws ApplicationException {
    }

    /**
     * Manual check that re-imports an existing series into a new session. Cancelling the prompt
     * returns quietly. Text that is not a number makes parseLong throw NumberFormatException.
     */
    private void importTest() throws ApplicationException, OrmException, IOException {

        String result = JOptionPane.showInputDialog("Enter a series id for testing");
        if (result == null) {
            return;
        }

        Long seriesId = new Long(Long.parseLong(result));
        MediaItem mi = seriesDAO.retrieveSeriesAsMediaItem(seriesId, false);
        if (mi == null) {
            return;
        }

        // NOTE: make sure that there's no series id set!  It could have come directly
        // from the database and it's important that we start with one new..
        mi.setSeriesId(null);

        startImportSession(mi, false);
        importImage(mi);
        endImportSession();
    }

    /**
     * Returns the study for this item within the current session. The first cached entry whose
     * accession number or study id matches wins. If none matches, a study is created for the
     * session patient under the default facility and then cached.
     */
    private Long findStudyId(MediaItem mi) throws ApplicationException,
            OrmException {

        // If we've already got an acc-to-lisa-study mapping, use it.
        // else, look at the dicom study_id for a mapping
        // if no mapping was found, create one.

        // check to see that the study id or accession # is already present in the mapping cache.
        StudyEntity study;
        String dicomStudyId = mi.getMetaDataValue("study.id");
        String dicomAccessionNumber = mi.getMetaDataValue("image.accession");

        // A missing value becomes "" so equals() never meets null. An empty value matches only
        // when both fields are empty on both sides.
        if (dicomStudyId == null) {
            dicomStudyId = "";
        }
        if (dicomAccessionNumber == null) {
            dicomAccessionNumber = "";
        }
        for (StudyAccessionEntry sae : mappingInfo) {

            // try to match accession #'s first

            if (dicomAccessionNumber.length() > 0
                    && sae.dicomAccessionNumber.equals(dicomAccessionNumber)) {
                return sae.ourStudyId;
            }

            // if the acccession #'s don't match, but the study ids do,
            // consider it a match..

            if ((dicomStudyId.length() > 0
                    || sae.dicomAccessionNumber.equals(dicomAccessionNumber))
                    && sae.dicomStudyId.equals(dicomStudyId)) {
                return sae.ourStudyId;
            }
        }

        // if no cached info was found, create a new study..

        Long facilityId = facilityService.getDefaultFacilityId();
        study = studyDAO.createStudy(patientId, facilityId);

        String epoc = mi.getMetaDataValue("study.epoc.creation");
        String imageEpoc = mi.getMetaDataValue("image.epoc.acquired");

        // Creation time comes from the study time if present, else from the image acquisition
        // time. If neither is present, createStudy's value stays. Non-numeric text throws
        // NumberFormatException.
        if (epoc != null) {
            long epocLong = Long.parseLong(epoc);
            study.setCreatedTimestamp(new Long(epocLong));
            studyDAO.updateStudy(study);
        } else if (imageEpoc != null) {
            long imageEpocLong = Long.parseLong(imageEpoc);
            study.setCreatedTimestamp(new Long(imageEpocLong));
            studyDAO.updateStudy(study);
        }

        StudyAccessionEntry sae = new StudyAccessionEntry();
        sae.dicomAccessionNumber = dicomAccessionNumber;
        sae.dicomStudyId = dicomStudyId;
        sae.ourStudyId = study.getId();
        // Cached so that later items with the same accession number or study id join this study
        // instead of creating another one.
        mappingInfo.add(sae);
        return study.getId();
    }

    /**
     * Call at the beginning of importing a series of media items. It is not necessary for cases
     * where there is no patient information associated with the series.
     *
     * @param mi Reference media item that is analyzed before any mass import. All other media items
     * should use a similar header if the media item provides the same level of detail.
     * @return True if the operation was canceled, false otherwise.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     */
    @Override
    public synchronized boolean startImportSession(MediaItem mi,
            boolean silentFlag) throws ApplicationException, OrmException {
        bug.logMessage(this, "startImportSession(MediaItem,boolean) called.  mi = " + mi);
        if (mi == null) {
            throw new ApplicationException("Error 29: media item is null.");
        }
        if (sesssionActive) {
            throw new ApplicationException("Error 30: An import session is already active "
                    + "or a previous one was not closed.");
        }

//        TODO : need to figure out how to import patient name in europe where it goes
//        last, first, not first, last!

        String patientId = mi.getMetaDataValue("patient.id");
        String lastName = mi.getMetaDataValue("patient.name.last");
        String firstName = mi.getMetaDataValue("patient.name.first");
        String compoundOwnerLastName = mi.getMetaDataValue("owner.name.last");
        String compoundOwnerFirstName = mi.getMetaDataValue("owner.name.first");

        bug.logMessage(this, "patient id/last/first, owner last/first :"
                + patientId + "/" + lastName + "/" + firstName + "/"
                + compoundOwnerLastName + "/" + compoundOwnerFirstName);

        Long patientIdLong = null;

        // In silent mode no dialog is shown and patientIdLong stays null, so a new patient is
        // always created from the item's metadata.
        if (!silentFlag) {

            // get currently active patient...
            PatientEntity cPatient;

            // query user for existing patient or to create a new one.

            ImportMediaPanel importMediaPanel = new ImportMediaPanel();

            // Set the top label..
            importMediaPanel.topLabel.setText(myBundle.getString("import.options.select.patient"));
            DefaultListModel dlm = new DefaultListModel();
            importMediaPanel.patientList.setModel(dlm);

            // 1st item added -- start new patient option
            SelectionItem si = new SelectionItem();
            // Always the first entry and selected by default at index 0. Its patientId is null,
            // which sends the code into the create-patient branch below.
            si.newPatientFlag = true;
            si.label = myBundle.getString("import.options.new.patient")
                    + TextUtilities.concatinateNamesLFM(firstName, null, lastName);
            si.patientId = null;
            dlm.addElement(si);

            // Add the currently loaded patient (if it's there)

            cPatient = patientService.getCurrentPatient();
            // Appended only when a patient is currently loaded, and always before any search
            // results, so addToModel skips that patient if a search returns it again.
            if (cPatient != null) {
                si = new SelectionItem();
                si.currentPatientFlag = true;
                si.patientId = cPatient.getId();
                si.label = myBundle.getString("import.options.append.active.patient")
                        + TextUtilities.concatinateNamesLFM(
                        cPatient.getPatientFirstName(),
                        cPatient.getPatientMiddleName(),
                        cPatient.getPatientLastName());
                dlm.addElement(si);
            }

            // using the patientId, find the any exiting patients

            List<PatientListDTO> foundPatients = null;

            // Search results are merged through addToModel, which drops ids already listed.
            if (patientId != null) {
                foundPatients = patientDAO.retrieveAllPatientsById(patientId);
                addToModel(dlm, foundPatients);
            }

            // using the last and firstName to find any existing items
            if (firstName != null || lastName != null) {

                if (lastName == null) {
                    foundPatients = patientDAO.retrieveAllPatientsByName(new String[]{firstName});
                } else if (firstName == null) {
                    foundPatients = patientDAO.retrieveAllPatientsByName(new String[]{lastName});
                } else {
                    foundPatients = patientDAO.retrieveAllPatientsByName(firstName, lastName);
                }
                addToModel(dlm, foundPatients);
            }

            importMediaPanel.patientList.setSelectedIndex(0);
            int result = JOptionPane.showConfirmDialog(Application.getJFrame(),
                    importMediaPanel, myBundle.getString("import.options.title"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null);

            // return true for cancel operation...

            if (result != JOptionPane.OK_OPTION) {
                sesssionActive = false;
                return true;
            }

            si = (SelectionItem) importMediaPanel.patientList.getSelectedValue();
            if (si == null) {
                // should never get here.
                sesssionActive = false;
                return true;
            }

            // This is null when the new-patient entry was chosen, and the patient's id for any
            // other entry.
            patientIdLong = si.patientId;
        }
        if (patientIdLong == null) {

            // create a owner

            OwnerEntity ownerEntity = null;

            // Dental format always gets an owner. Vet format gets one only when some owner name is
            // present. In every other case the patient is created with a null owner id.
            if (formatService.isDentalFormat()
                    || (formatService.isVetFormat()
                    && (compoundOwnerFirstName != null
                    || compoundOwnerLastName != null))) {
                ownerEntity = patientDAO.createOwner();
                ownerEntity.setOwnerFirstName(TextUtilities.convertNullToEmptyString(compoundOwnerFirstName));
                ownerEntity.setOwnerLastName(TextUtilities.convertNullToEmptyString(compoundOwnerLastName));
                ownerEntity.setOwnerMiddleName(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.name.middle")));

                ownerEntity.setOwnerAddress1(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.address1")));
                ownerEntity.setOwnerAddress2(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.address2")));
                ownerEntity.setOwnerCity(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.city")));
                ownerEntity.setOwnerStateProvince(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.state")));
                ownerEntity.setOwnerZipPostalCode(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.zip")));

                ownerEntity.setOwnerDayPhone(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.phone.day")));
                ownerEntity.setOwnerEveningPhone(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.phone.evening")));
                ownerEntity.setOwnerMobilePhone(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.phone.mobile")));

                ownerEntity.setOwnerEmail(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.email")));
                ownerEntity.setOwnerInsurance(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.insurance")));
                ownerEntity.setOwnerComments(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.comments")));
                ownerEntity.setOwnerResponsiblePersonRole(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.role")));
                if (formatService.isVetFormat()){
                    ownerEntity.setOwnerResponsibleOrganization(TextUtilities.convertNullToEmptyString(mi.getMetaDataValue("owner.organization")));
                }
                patientDAO.updateOwner(ownerEntity);
            }

            // create a new patient
            Long providerId = facilityDAO.retrieveAllProviders(false).get(0).getId();
            PatientEntity pe = patientDAO.createPatient(ownerEntity != null ? ownerEntity.getId() : null, providerId);

            // populate the patient...

            if (firstName != null) {
                pe.setPatientFirstName(firstName);
            } else {
                pe.setPatientFirstName("");
            }
            if (lastName != null) {
                pe.setPatientLastName(lastName);
            } else {
                pe.setPatientLastName("");
            }

            pe.setPatientId(patientId);
            pe.setPatientMiddleName(mi.getMetaDataValue("patient.name.middle"));
            pe.setPatientGender(mi.getMetaDataValue("patient.gender"));

            String patientDobEpoc = mi.getMetaDataValue("patient.dob.epoc");
            if (patientDobEpoc != null) {
                long patientDobEpocLong = Long.parseLong(patientDobEpoc);
                pe.setPatientDOB(new Long(patientDobEpoc));
            }
            String patientWeight = mi.getMetaDataValue("patient.weight");
            if (patientWeight != null) {
                // Weight and height are parsed only when present. Non-numeric text throws
                // NumberFormatException.
                pe.setPatientWeight(Float.parseFloat(patientWeight));
            }

            String  patientHeight = mi.getMetaDataValue("patient.height");    
            if (patientHeight != null){
                pe.setPatientHeight(Float.parseFloat(patientHeight));
            }

            pe.setPatientComments(mi.getMetaDataValue("patient.comments"));

            pe.setPatientIssuerOfPatientId(mi.getMetaDataValue("patient.id.issuer"));

            pe.setPatientTypeOfPatientId(mi.getMetaDataValue("patient.id.type"));

            if(formatService.isVetFormat()){
                // Species and breed are matched by substring: the first list entry whose value
                // occurs in the description wins. For example, "Domestic Shorthair Cat" matches an
                // entry "Cat". List order decides between several matches, and with no match the
                // id is left unset.
                List<KeyValueListItem> speciesList = listService.generateList("species",null);
                List<KeyValueListItem> breedList = listService.generateList("breed",null);

                String speciesKey = mi.getMetaDataValue("patient.species.description");
                bug.logMessage(this, "startImportSession: SpeciesKey=" + speciesKey);
                if(speciesKey == null){
                    speciesKey = "";
                }

                String breedKey = mi.getMetaDataValue("patient.breed.description");
                bug.logMessage(this, "startImportSession: breedKey=" + breedKey);
                 if(breedKey == null){
                    breedKey = "";
                }
                for(KeyValueListItem kvli : speciesList){
                    bug.logMessage(this, "startImportSession:Species- kvli.getValue" + kvli.getValue());
                    if(speciesKey.contains(kvli.getValue())){
                        pe.setPatientSpeciesId(kvli.getKey());
                        break;
                    }
                }
                
                for(KeyValueListItem kvli : breedList){
                    bug.logMessage(this, "startImportSession:Breed- kvli.getValue" + kvli.getValue());
                    if(breedKey.contains(kvli.getValue())){
                       pe.setPatientBreedId(kvli.getKey());
                       break;
                    }
                }
                
                pe.setPatientBreedRegistrationNumber(mi.getMetaDataValue("patient.breed.registration.number"));
                pe.setPatientBreedRegistryValue(mi.getMetaDataValue("patient.breed.registry.code"));

                pe.setPatientGenderNeutered(mi.getMetaDataValue("patient.gender.neutered"));
                pe.setPatientColor(mi.getMetaDataValue("patient.color"));
                pe.setPatientRFIDTag(mi.getMetaDataValue("patient.rfid"));
            } else if (formatService.isDentalFormat()){
                pe.setPatientRelationship(mi.getMetaDataValue("patient.relationship"));
            }
            // save it..
            patientDAO.updatePatient(pe);
            patientIdLong = pe.getId();
        }

        // set active patient to selected if null...
        patientService.setCurrentOwnerPatientStudy(null, patientIdLong, null);

        // start report import session...
        startImportSession(patientIdLong);
        return false;
    }

    /**
     * Appends one entry per patient whose id is not already in the model. The new-patient entry is
     * skipped during the check because its patientId is null. A null list adds nothing.
     */
    private void addToModel(DefaultListModel dlm, List<PatientListDTO> patients) {
        if (patients == null) {
            return;
        }

        for (PatientListDTO p : patients) {

            // if not already added, add this one.
            boolean addFlag = true;
            for (int i = 0; i < dlm.size(); i++) {
                SelectionItem tempSi = (SelectionItem) dlm.getElementAt(i);
                if (tempSi.newPatientFlag) {
                    continue;
                }
                if (p.getId().equals(tempSi.patientId)) {
                    addFlag = false;
                    break;
                }
            }

            if (addFlag) {
                SelectionItem si = new SelectionItem();
                si.patientId = p.getId();
                bug.logMessage(this, "si.patientId = " + si.patientId);
                si.label = myBundle.getString("import.options.append.other.patient") + p.getName();
                dlm.addElement(si);
            }
        }
    }

    /**
     * Starts a session for a known patient. It throws on a null id or when a session is already
     * active, and it empties the study cache so studies from an earlier session are never reused.
     */
    @Override
    public synchronized void startImportSession(Long patientId) throws
            ApplicationException, OrmException {
        bug.logMessage(this, "startImportSession(Long) called...");
        if (patientId == null) {
            throw new ApplicationException("Eror 31: parameter is null");
        }
        if (sesssionActive) {
            throw new ApplicationException("Error 30: An import session is already active.");
        }
        sesssionActive = true;
        mappingInfo.clear();
        this.patientId = patientId;

    }

    /**
     * Call after calling startImportSession() for each media item to import.
     *
     * @param mi The saved MediaItem. Meta-data is used to automatically match
     * the image with a study.
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws com.renreria.lisa.modules.database.orm.OrmException
     * @throws java.io.IOException
     */
    @Override
    public void importImage(MediaItem mi) throws ApplicationException,
            OrmException, IOException {
        // Not synchronized, unlike the session methods. The item must not already carry a series
        // id, which is why callers clear it first. Each call creates one single-image series
        // inside the study chosen by findStudyId.
        bug.logMessage(this, "importImage called..., mi = " + mi);

        // just return if the session is not active...
        //TODO: Create a more descriptive error message to propogate back to the user.
        if (!sesssionActive) {
            return;
        }

        // An id here would make the item look already stored. Importing a database-loaded item
        // requires setSeriesId(null) first.
        if (mi.getSeriesId() != null) {
            throw new ApplicationException("Error 32: Imported media item already has an "
                    + "assigned series id! id=" + mi.getSeriesId());
        }

        Long studyId = findStudyId(mi);

        // make sure the thumbnail is generated...
        mi.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);

        SingleImageSeriesEntity sise = seriesDAO.createSingleImageSeries(studyId);
        String epoc = mi.getMetaDataValue("image.epoc.acquired");
        if (epoc != null) {
            long epocLong = Long.parseLong(epoc);
            sise.setCreatedTimestamp(new Long(epocLong));
        }
        String comment = mi.getMetaDataValue("image.comment");
        if (comment != null) {
            sise.setComment(comment);
        }

        // The metadata (patient, study) goes into the item before it is written, as acquire does.
        metaDataService.updateMetaData(mi, sise.getId());

        // set the media item data...
        seriesDAO.encodeMediaItem(sise, mi);
        seriesDAO.updateSeries(sise);
        bug.logMessage(this, "Encoded media item into a new SingleImageSeriesEntity, series/study = " + sise.getId() + "/" + studyId);
    }

    @Override
    public synchronized void endImportSession() throws ApplicationException, OrmException {
        // Safe to call when no session is active, because it returns without changes. Afterwards a
        // new startImportSession is accepted.
        bug.logMessage(this, "endImportSession called...");

        // return if session not active...
        if (!sesssionActive) {
            return;
        }
        for (StudyAccessionEntry si : mappingInfo) {
            bug.logMessage(this, "StudyAccessionEntry (study/accession/our id: " + si.dicomStudyId + "/" + si.dicomAccessionNumber + "/" + si.ourStudyId);
        }
        sesssionActive = false;
        patientId = null;
        mappingInfo.clear();

    }

    @Override
    public String getLocalizedSinkLabel(MediaSink mediaSink) {
        // return the label used for the button in right-panel popup... "save to patient.."
        return myBundle.getString("import.options.sink.label");
    }

    @Override
    public boolean sinkSupportsMultipleImages(MediaSink mediaSink) {
        // return true if this sink supports batch transfers...
        return true;
    }

    /**
     * Keeps a reference to the caller's list. postTransferToSinkProcessing removes entries from
     * it, so the caller sees the list emptied.
     */
    @Override
    public void transferringImagesToSink(MediaSink mediaSink, Object o,
            List<MediaSourceWrapper> wrappers) throws ApplicationException {

        // a batch of images is being selected to be transferred to a specified sink.
        // save a reference to the images (they'll be needed in the postTransferToSinkProcessing method)
        images = wrappers;
    }

    /**
     * Imports the images saved by transferringImagesToSink into a patient chosen by the user.
     * @param mediaSink The media sink.
     * @param o Not used.
     */

    @Override
    public void postTransferToSinkProcessing(MediaSink mediaSink, Object o)
            throws ApplicationException {

        // An empty batch does nothing and never shows the patient dialog.
        if (images.size() == 0) {
            return;
        }

        boolean sessionStarted = false;
        try {
            guiService.setGuiWaitText(myBundle.getString("import.status.message"));

            // start the import session.

            // use the first image in thr wrappers to query for it's patient...

            boolean cancelFlag;

            // The first image alone decides the patient for the whole batch, and every image is
            // imported under that patient.
            cancelFlag = startImportSession(images.get(0).getMedia(), false);
            sessionStarted = !cancelFlag;
            if (cancelFlag) {

                // Cleanup and return
                images.clear();
                guiService.setGuiWait(false);
                return;

            }

            // batch update with progress bar...
            int totalImages = images.size();

            int imageCount = 0;
            // Each image is removed only after it has been imported, so if an exception escapes,
            // the list holds exactly the images not yet imported. With 3 images the progress shows
            // 0/3, 1/3 and 2/3 before each import.
            while (images.size() > 0) {
                MediaItem mi = images.get(0).getMedia();
                // Clears any series id so that importImage does not throw Error 32 for items
                // loaded from the database.
                mi.setSeriesId(null);
                guiService.setGuiWaitProgress(imageCount++, totalImages);
                importImage(mi);
                images.remove(0);
            }

            // end import session, end progress bar & return..
            endImportSession();
            guiService.setGuiWait(false);
            return;

        } catch (OrmException ex) {
            guiService.setGuiWait(false);
            ormService.handleOrmException(ex);
        } catch (IOException ex) {
            guiService.setGuiWait(false);
            ormService.handleOrmException(ex);
        } finally {
            guiService.setGuiWait(false);
            if (sessionStarted) {
                try {
                    endImportSession();
                } catch (OrmException ex) {
                    ormService.handleOrmException(ex);
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public List getSelectorList() throws ApplicationException {

        // this can just return null...
        return null;
    }

    /**
     * One cache row: the metadata accession number and study id (never null, "" when missing) and
     * the study id created for them.
     */
    private class StudyAccessionEntry {

        public String dicomStudyId;
        public String dicomAccessionNumber;
        public Long ourStudyId;
    }

    /**
     * One row in the patient dialog. JList shows toString(), which is the label. patientId is null
     * only for the new-patient row.
     */
    private class SelectionItem {

        public String label;
        public Long patientId;
        public boolean newPatientFlag = false;
        public boolean currentPatientFlag = false;

        @Override
        public String toString() {
            return label;
        }
    }
}
