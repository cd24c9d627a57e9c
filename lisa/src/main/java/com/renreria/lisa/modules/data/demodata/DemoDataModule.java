/*
 * Seeds an empty patient database with sample facilities, providers, owners, patients, studies and
 * images, so a user who logs in has records to browse. In initialize the module looks up its
 * service modules by name and, unless the application runs in viewer-only mode, registers itself
 * as a user-change listener. Each login then checks whether any owner exists; if none does and the
 * user agrees, a background thread builds a vet or a dental data set. Every generator gets each
 * entity from a DAO, fills its fields and stores it, always parents before children, because a
 * patient needs owner and provider ids, a study needs patient and facility ids, and an image
 * series needs a study id. Each image goes through addImageToStudy, which stores it as a
 * single-image series with a calibration step, and most then go through
 * addLayoutPlaceholderToMedia, which pins the item to a named slot of a layout and saves it again.
 */
package com.renreria.lisa.modules.data.demodata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationDefaultExceptionHandler;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.gui.PatientGuiModule;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class DemoDataModule extends Module implements UserChangeListener {
  /**
   * Size requested when the thumbnail of each image is precached in addImageToStudy; the 96 by 96
   * dimension is passed on unchanged.
   */
  private final static Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

  /**
   * The service references below are set once in initialize from the module manager and only read
   * afterwards, including from the background generation thread started in userLoginEvent.
   */
  private DebuggerService bug;
  private GuiService guiService;
  private OrmService ormService;
  private StudyDAO studyDAO;
  private SeriesDAO seriesDAO;
  private FacilityDAO facilityDAO;
  private PatientDAO patientDAO;
  private FormatService formatService;
  private MetaDataTransferService metaDataTransferService;
  private ModeService modeService;
  private I18NService i18n;
  /**
   * Filled in initialize; userLoginEvent reads its dialog titles and messages from this bundle, so
   * initialize must have run before any login event arrives, which holds because the listener is
   * only registered there.
   */
  private ResourceBundle myBundle = null;
  private TreatmentService treatmentService = null;
  private UserService userService;
  private PatientGuiModule patientGuiModule;

  @Override
  public List<String> moduleDependencies() {
    // The fourteen names here are exactly the names looked up in initialize, so a lookup added
    // there needs its name declared here as well.
    return Arrays.asList(new String[]{"debugger", "gui", "orm", "studydao", "seriesdao", "facilitydao", "patientdao",
      "format", "metadatatransfer", "mode", "i18n", "user", "patientgui", "treatment"});
  }

  @Override
  public void initialize(Properties properties) throws ApplicationException {

    // Each module below is fetched by name and cast to its concrete service type; a module
    // registered under one of these names with a different type would fail at its cast with a
    // ClassCastException.
    ModuleManager moduleManager = Application.getUtilities().getModuleManager();

    bug = (DebuggerService) moduleManager.getModule("debugger");
    guiService = (GuiService) moduleManager.getModule("gui");
    ormService = (OrmService) moduleManager.getModule("orm");
    studyDAO = (StudyDAO) moduleManager.getModule("studydao");
    seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
    facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
    patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
    formatService = (FormatService) moduleManager.getModule("format");
    metaDataTransferService = (MetaDataTransferService) moduleManager.getModule("metadatatransfer");
    modeService = (ModeService) moduleManager.getModule("mode");
    i18n = (I18NService) moduleManager.getModule("i18n");
    // The treatment service supplies the pre-treatment stack and the calibration treatment that
    // addImageToStudy attaches to every stored image.
    treatmentService = (TreatmentService) moduleManager.getModule("treatment");
    userService = (UserService) moduleManager.getModule("user");
    patientGuiModule = (PatientGuiModule) moduleManager.getModule("patientgui");

    // The bundle is fetched by the same base name that is registered on this line.
    i18n.registerDefaultRB(this, "com.renreria.lisa.modules.data.demodata.demoDataText");
    myBundle = i18n.getBundle("com.renreria.lisa.modules.data.demodata.demoDataText");

    /** Exit if we aren't allowed to use this */
    if ( modeService.isViewerOnlyMode() ) {
      // Returning here skips only the listener registration: the service fields and the bundle are
      // already set, but with no listener registered the user service never calls userLoginEvent,
      // so viewer-only mode never offers to create demo data.
      return;
    }

    /** add a listener for user adds/login/etc so we can check if a database exists, and build one if not */
    userService.addUserChangeListener(this);

  }

  @Override
  public void destroy() throws ApplicationException {

  }

  /**
   * Picks a random birth date as epoch milliseconds. Calendar.getInstance starts from the current
   * moment and only the year is changed, so both bounds share today's month, day and time of day,
   * forty years apart; nextDouble returns a value in [0, 1), so the 2000 bound itself is never
   * returned.
   */
  private Long getRandomDate() {

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, 1960);
    // The lower bound is read before the year is moved again, which is why one Calendar can supply
    // both ends of the range.
    long minDay = calendar.getTimeInMillis();
    calendar.set(Calendar.YEAR, 2000);
    long maxDay = calendar.getTimeInMillis();

    // Get a random TimeInMillis in the range
    long timeInMillis = minDay + (long)(new Random().nextDouble() * (maxDay - minDay));

    // Wrapping in a Date and reading getTime back yields the same millisecond value, which is then
    // autoboxed to the Long return type.
    Date date = new Date(timeInMillis);

    return date.getTime();

  }

  /**
   * Same scheme as getRandomDate but over four years from 2010, used for study creation
   * timestamps; a draw of 0.5 lands about two years in, near 2012, and the 2014 bound is never
   * reached.
   */
  private Long getRandomDateStudy() {

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, 2010);
    long minDay = calendar.getTimeInMillis();
    calendar.set(Calendar.YEAR, 2014);
    long maxDay = calendar.getTimeInMillis();

    // Get a random TimeInMillis in the range
    long timeInMillis = minDay + (long)(new Random().nextDouble() * (maxDay - minDay));

    Date date = new Date(timeInMillis);

    return date.getTime();

  }

  /**
   * Loads a bundled image, stores it as a new single-image series under the given study and
   * returns its wrapper with a physical-calibration operator on its pre-treatment stack. A missing
   * resource raises ApplicationException, and IO and ORM errors from reading and storing propagate
   * to the generator and from there to the worker thread in userLoginEvent.
   */
  private MediaItem addImageToStudy(StudyEntity study, String filename) throws ApplicationException, OrmException, IOException {

    /** Initialization */
    BufferedImage image = null;
    SingleImageSeriesEntity series = null;

    /** Load in image */
    URL url = getClass().getResource(filename);
    // getResource resolves a name without a leading slash relative to this class's package, so the
    // demo images must sit beside this class on the classpath; a missing one ends the whole
    // generation here, before any series is created for it.
    if ( url == null ) {
      throw new ApplicationException("Error 24: Unable to find the demo image: "+filename);
    }

    bug.logMessage(this, "loading in image...");
    // The decoded image feeds the wrapper below, and its pixel width later sets the calibration.
    image = ImageIO.read(url);

    /** Create Wrapper */
    bug.logMessage(this, "creating wrapper...");
    ImageWrapper wrapper = new ImageWrapper();
    // The wrapper must hold the source image before the thumbnail, metadata and encoding steps,
    // all of which work on the wrapper.
    wrapper.setSourceImage(image);

    /** Precache the thumbnail */
    bug.logMessage(this, "precaching thumbnail...");
    // The returned icon is discarded; the call is made only to build the thumbnail during
    // generation rather than on first display.
    wrapper.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);

    /** Add Series */
    bug.logMessage(this, "storing in series...");
    // The series is created under the study's id first, because the metadata transfer on the next
    // line needs the series id.
    series = seriesDAO.createSingleImageSeries(study.getId());
    metaDataTransferService.updateMetaData(wrapper,series.getId());
    // Encoding and storing the series happen before the pre-treatment stack is set up, so these
    // calls see the wrapper without the calibration operator.
    seriesDAO.encodeMediaItem(series, wrapper);
    seriesDAO.updateSeries(series);

    /** Initialize the operator stack */
    wrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
    // The stack is set on the wrapper and then read back from it, so the calibration goes onto
    // whatever stack the wrapper holds after the set.
    OperatorStack preTreatmentStack = wrapper.getPreTreatmentStack();

    /** Add PhysicalCalibration */
    double widthMM = 30.0;
    // The 30 mm width is paired with the full pixel width; for a 600-pixel-wide image that is 30 /
    // 600 = 0.05 mm per pixel.
    int widthPX = image.getWidth();
    PhysicalCalibrationTreatment pctreatment;
    // The treatment is fetched by name and cast, and initData runs before the operator goes onto
    // the stack.
    pctreatment = (PhysicalCalibrationTreatment) treatmentService.getTreatment("physicalcalibration");
    pctreatment.initData(widthMM, widthPX);
    preTreatmentStack.addOperator(pctreatment);
    bug.logMessage(this, "done.");

    // Returned as a MediaItem so the caller can pass it straight to addLayoutPlaceholderToMedia.
    return wrapper;

  }

  /**
   * Assigns a media item to one placeholder of one layout. Every entry already held for the same
   * layout name is removed first, so afterwards the item carries exactly one entry for that
   * layout, while entries for other layouts stay. ORM and IO failures while saving go to the ORM
   * handler instead of propagating from here; an ApplicationException does reach the caller.
   */
  private void addLayoutPlaceholderToMedia(MediaItem mediaItem, String layoutName, String placeholderName) throws ApplicationException {

    /** Create a new LayoutPlaceholderDO object we want to add to the MediaItem to assign it to the layout */
    LayoutPlaceholderDO placeholder = new LayoutPlaceholderDO(layoutName, placeholderName);

    /** Get the list */
    List layoutPlaceholderList = mediaItem.getLayoutPlaceholderList();

    /** Remove any existing layout placeholders associated with this layout */
    for ( int x=layoutPlaceholderList.size() - 1 ; x >= 0 ; x-- ) {
      // Walking from the end lets a removal leave every index still to be visited in place; with
      // entries A and B both for this layout, the loop removes B at index 1 and then A at index 0,
      // whereas counting upward would skip the element that slides into a removed slot.
      LayoutPlaceholderDO existing = (LayoutPlaceholderDO) layoutPlaceholderList.get(x);
      // Only the layout name is compared, so an existing entry for this layout is replaced even if
      // its placeholder name matches the new one.
      if ( existing.getLayoutName().equals(layoutName) ) {
        // Removing by object drops the first element equal to existing.
        layoutPlaceholderList.remove(existing);
        mediaItem.setDirtyFlag(true);
      }
    }

    /** Add the layout placeholder */
    layoutPlaceholderList.add(placeholder);

    /** Save the media to the database */
    mediaItem.setDirtyFlag(true);
    // The dirty flag set just above marks the item as changed even when the loop removed nothing,
    // since the added entry is itself a change; the metadata update then runs with a null id, and
    // updateMediaItem writes the item.
    try {
      metaDataTransferService.updateMetaData(mediaItem, null);
      seriesDAO.updateMediaItem(mediaItem, true, false);
    } catch (OrmException e) {
      // ORM and IO failures share the same ORM handler, and either one ends the save for this item
      // only.
      ormService.handleOrmException(e);
    } catch (IOException e) {
      ormService.handleOrmException(e);
    }

  }

  /**
   * Builds the vet data set: one facility, two providers, three owners, five patients and six
   * studies holding 40 images in total (10, 1, 1, 6, 6 and 16 per study). Every patient is created
   * with an owner id and provider1's id, and every study with a patient id and the facility's id,
   * so each of those rows is stored before its children are created.
   */
  private void generateVetDemoDatabase() throws ApplicationException, OrmException, IOException {

    /** Initialization */
    FacilityEntity facility = null;
    ProviderEntity provider1 = null;
    ProviderEntity provider2 = null;
    OwnerEntity owner1 = null;
    OwnerEntity owner2 = null;
    OwnerEntity owner3 = null;
    PatientEntity patient1 = null;
    PatientEntity patient2 = null;
    PatientEntity patient3 = null;
    PatientEntity patient4 = null;
    PatientEntity patient5 = null;
    StudyEntity study1 = null;
    StudyEntity study2 = null;
    StudyEntity study3 = null;
    StudyEntity study4 = null;
    StudyEntity study5 = null;
    StudyEntity study6 = null;

    bug.logMessage(this, "Starting generation of vet demo database...");

    // Eight progress steps: the values 1 to 8 are passed in order as the stages complete, and the
    // final call repeats 8 as the maximum.
    int MAX_PROGRESS = 8;

    /** Create Facility 1 */
    facility = facilityDAO.createFacility();
    // The DAO hands back a new facility, its fields are filled here and updateFacility stores
    // them; every study below is created with this facility's id.
    facility.setFacilityName("General Animal Hospital");
    facility.setFacilityAddress1("123 New Lane");
    facility.setFacilityCity("Elmsford");
    facility.setFacilityStateProvince("NY");
    facility.setFacilityZipPostalCode("10523");
    facility.setFacilityPhone("555-555-0100");
    facility.setFacilityFax("");
    facility.setFacilityWebSite("www.vet-demo.example");
    facilityDAO.updateFacility(facility);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(1, MAX_PROGRESS);

    /** Create Provider 1 */
    provider1 = facilityDAO.createProvider();
    provider1.setProviderId("145987563215589");
    provider1.setProviderFirstName("John");
    provider1.setProviderMiddleName("W");
    provider1.setProviderLastName("Smith");
    // Unused provider contact fields are set to empty strings rather than left unset.
    provider1.setProviderAddress1("");
    provider1.setProviderCity("");
    provider1.setProviderStateProvince("");
    provider1.setProviderZipPostalCode("");
    provider1.setProviderPhone("");
    provider1.setProviderEmail("");
    facilityDAO.updateProvider(provider1);

    /** Create Provider 2 */
    provider2 = facilityDAO.createProvider();
    provider2.setProviderId("9563214587445642");
    provider2.setProviderFirstName("Judy");
    provider2.setProviderMiddleName("A");
    provider2.setProviderLastName("Roberts");
    provider2.setProviderAddress1("");
    provider2.setProviderCity("");
    provider2.setProviderStateProvince("");
    provider2.setProviderZipPostalCode("");
    provider2.setProviderPhone("");
    provider2.setProviderEmail("");
    facilityDAO.updateProvider(provider2);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(2, MAX_PROGRESS);

    /** Set the GUI Wait cursor */
    guiService.setGuiWait(true);

    /** Create Owner 1 */
    owner1 = patientDAO.createOwner();
    // Owners are stored before any patient because createPatient takes an owner id.
    owner1.setOwnerFirstName("Peter");
    owner1.setOwnerMiddleName("R");
    owner1.setOwnerLastName("White");
    owner1.setOwnerAddress1("555 Center Ave");
    owner1.setOwnerCity("City");
    owner1.setOwnerStateProvince("State");
    owner1.setOwnerZipPostalCode("55555");
    owner1.setOwnerDayPhone("555-555-5555");
    owner1.setOwnerEveningPhone("");
    owner1.setOwnerMobilePhone("");
    owner1.setOwnerResponsibleOrganization("");
    owner1.setOwnerInsurance("");
    owner1.setOwnerComments("");
    patientDAO.updateOwner(owner1);

    /** Create Owner 2 */
    owner2 = patientDAO.createOwner();
    owner2.setOwnerFirstName("Jane");
    owner2.setOwnerMiddleName("H");
    owner2.setOwnerLastName("Russell");
    owner2.setOwnerAddress1("555 Duey Road");
    owner2.setOwnerCity("City");
    owner2.setOwnerStateProvince("State");
    owner2.setOwnerZipPostalCode("55555");
    owner2.setOwnerDayPhone("555-555-5555");
    owner2.setOwnerEveningPhone("");
    owner2.setOwnerMobilePhone("");
    owner2.setOwnerResponsibleOrganization("");
    owner2.setOwnerInsurance("");
    owner2.setOwnerComments("");
    patientDAO.updateOwner(owner2);

    /** Create Owner 3 */
    owner3 = patientDAO.createOwner();
    owner3.setOwnerFirstName("Nancy");
    owner3.setOwnerMiddleName("");
    owner3.setOwnerLastName("Drew");
    owner3.setOwnerAddress1("555 Right Street");
    owner3.setOwnerCity("River Heights");
    owner3.setOwnerStateProvince("IL");
    owner3.setOwnerZipPostalCode("55555");
    owner3.setOwnerDayPhone("555-555-5555");
    owner3.setOwnerEveningPhone("");
    owner3.setOwnerMobilePhone("");
    owner3.setOwnerResponsibleOrganization("");
    owner3.setOwnerInsurance("");
    owner3.setOwnerComments("");
    patientDAO.updateOwner(owner3);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(3, MAX_PROGRESS);

    /** Create Patient 1 */
    patient1 = patientDAO.createPatient(owner1.getId(), provider1.getId());
    // Each patient gets a random birth date between 1960 and 2000; the coded breed, species and
    // registry strings that follow are stored as given.
    patient1.setPatientDOB(getRandomDate());
    patient1.setPatientId("123456789");
    patient1.setPatientFirstName("Tigger");
    patient1.setPatientMiddleName("");
    patient1.setPatientLastName("");
    patient1.setPatientGender("M");
    patient1.setPatientGenderNeutered("UNALTERED");
    patient1.setPatientBreedId("L-80945");
    patient1.setPatientBreedRegistrationNumber("");
    patient1.setPatientBreedRegistryValue("109200");
    patient1.setPatientColor("");
    patient1.setPatientHeight(1.4f);
    patient1.setPatientIssuerOfPatientId("");
    patient1.setPatientRFIDTag("");
    patient1.setPatientSpeciesId("L-80700");
    patient1.setPatientWeight(45.5f);
    patient1.setPatientTypeOfPatientId("TEXT");
    patient1.setPatientComments("");
    patientDAO.updatePatient(patient1);

    /** Create Study 1 */
    study1 = studyDAO.createStudy(patient1.getId(), facility.getId());
    study1.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study1);

    /** Add Images to Study 1 */
    MediaItem mediaItem;
    // Each image is stored first and then pinned to its slot in the "Full Mouth Template" layout;
    // the two calls must stay in this order because the placeholder call works on the MediaItem
    // that addImageToStudy returns.
    mediaItem = addImageToStudy(study1, "Dogtooth1.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX CAN-R");
    mediaItem = addImageToStudy(study1, "Dogtooth2.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN INC");
    mediaItem = addImageToStudy(study1, "Dogtooth3.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN M-L");
    mediaItem = addImageToStudy(study1, "Dogtooth4.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-R");
    mediaItem = addImageToStudy(study1, "Dogtooth5.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN M-R");
    mediaItem = addImageToStudy(study1, "Dogtooth6.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-R");
    mediaItem = addImageToStudy(study1, "Dogtooth7.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN CAN-R");
    mediaItem = addImageToStudy(study1, "Dogtooth8.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX M-L");
    mediaItem = addImageToStudy(study1, "Dogtooth9.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-L");
    mediaItem = addImageToStudy(study1, "Dogtooth10.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN CAN-L");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(4, MAX_PROGRESS);

    /** Create Patient 2 */
    patient2 = patientDAO.createPatient(owner1.getId(), provider1.getId());
    patient2.setPatientDOB(getRandomDate());
    patient2.setPatientId("3654AFDGT");
    patient2.setPatientFirstName("Lumbo");
    patient2.setPatientMiddleName("");
    patient2.setPatientLastName("");
    patient2.setPatientGender("M");
    patient2.setPatientGenderNeutered("ALTERED");
    patient2.setPatientBreedId("L-808F1");
    patient2.setPatientBreedRegistrationNumber("");
    patient2.setPatientBreedRegistryValue("109200");
    patient2.setPatientColor("");
    patient2.setPatientHeight(1.4f);
    patient2.setPatientIssuerOfPatientId("");
    patient2.setPatientRFIDTag("");
    patient2.setPatientSpeciesId("L-80700");
    patient2.setPatientWeight(45.5f);
    patient2.setPatientTypeOfPatientId("TEXT");
    patient2.setPatientComments("");
    patientDAO.updatePatient(patient2);

    /** Create Study 2 */
    study2 = studyDAO.createStudy(patient2.getId(), facility.getId());
    study2.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study2);

    /** Add Images to Study 2 */
    mediaItem = addImageToStudy(study2, "DogFullBody.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Dog Template", "Lateral Dog Abdomin");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(5, MAX_PROGRESS);

    /** Create Patient 3 */
    patient3 = patientDAO.createPatient(owner2.getId(), provider1.getId());
    // Patients 1 and 2 belong to owner1, patients 3 to 5 to owner2, and all five are linked to
    // provider1.
    patient3.setPatientDOB(getRandomDate());
    patient3.setPatientId("111555999");
    patient3.setPatientFirstName("Fluffy");
    patient3.setPatientMiddleName("");
    patient3.setPatientLastName("");
    patient3.setPatientGender("F");
    patient3.setPatientGenderNeutered("ALTERED");
    patient3.setPatientBreedId("L-80A87");
    patient3.setPatientBreedRegistrationNumber("");
    patient3.setPatientBreedRegistryValue("109200");
    patient3.setPatientColor("");
    patient3.setPatientHeight(1.4f);
    patient3.setPatientIssuerOfPatientId("");
    patient3.setPatientRFIDTag("");
    patient3.setPatientSpeciesId("L-80A00");
    patient3.setPatientWeight(45.5f);
    patient3.setPatientTypeOfPatientId("TEXT");
    patient3.setPatientComments("");
    patientDAO.updatePatient(patient3);

    /** Create Study 3 */
    study3 = studyDAO.createStudy(patient3.getId(), facility.getId());
    study3.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study3);

    /** Add Images to Study 3 */
    mediaItem = addImageToStudy(study3, "CatBody.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Cat Template","Lateral Abdomin");

    /** Create Study 4 */
    study4 = studyDAO.createStudy(patient3.getId(), facility.getId());
    // A second study for patient3, created after study3 with its own random timestamp, so this
    // patient has two studies.
    study4.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study4);

    /** Add Images to Study 4 */
    mediaItem = addImageToStudy(study4, "Cat-LL.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-R");
    mediaItem = addImageToStudy(study4, "Cat-UL.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-R");
    mediaItem = addImageToStudy(study4, "Cat-LM.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN INC");
    mediaItem = addImageToStudy(study4, "Cat-UM.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX INC");
    mediaItem = addImageToStudy(study4, "Cat-LR.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-L");
    mediaItem = addImageToStudy(study4, "Cat-UR.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-L");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(6, MAX_PROGRESS);

    /** Create Patient 4 */
    patient4 = patientDAO.createPatient(owner2.getId(), provider1.getId());
    patient4.setPatientDOB(getRandomDate());
    patient4.setPatientId("8457977899");
    patient4.setPatientFirstName("Wiskers");
    patient4.setPatientMiddleName("");
    patient4.setPatientLastName("");
    patient4.setPatientGender("M");
    patient4.setPatientGenderNeutered("UNALTERED");
    patient4.setPatientBreedId("L-80A85");
    patient4.setPatientBreedRegistrationNumber("");
    patient4.setPatientBreedRegistryValue("");
    patient4.setPatientColor("");
    patient4.setPatientHeight(1.4f);
    patient4.setPatientIssuerOfPatientId("");
    patient4.setPatientRFIDTag("");
    patient4.setPatientSpeciesId("L-80A00");
    patient4.setPatientWeight(45.5f);
    patient4.setPatientTypeOfPatientId("TEXT");
    patient4.setPatientComments("");
    patientDAO.updatePatient(patient4);

    /** Create Study 5 */
    study5 = studyDAO.createStudy(patient4.getId(), facility.getId());
    // Study 5 mirrors study 4: six images for patient4 on the same six full-mouth slots.
    study5.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study5);

    /** Add Images to Study 5 */
    mediaItem = addImageToStudy(study5, "Cat2-LL.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-R");
    mediaItem = addImageToStudy(study5, "Cat2-UL.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-R");
    mediaItem = addImageToStudy(study5, "Cat2-LM.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN INC");
    mediaItem = addImageToStudy(study5, "Cat2-UM.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX INC");
    mediaItem = addImageToStudy(study5, "Cat2-LR.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-L");
    mediaItem = addImageToStudy(study5, "Cat2-UR.jpg"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-L");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(7, MAX_PROGRESS);

    /** Create Patient 5 */
    patient5 = patientDAO.createPatient(owner2.getId(), provider1.getId());
    // Patient5 is set up like patient4 except for its names and is the last patient in this set.
    patient5.setPatientDOB(getRandomDate());
    patient5.setPatientId("8457977899");
    patient5.setPatientFirstName("Sammy");
    patient5.setPatientMiddleName("");
    patient5.setPatientLastName("Select");
    patient5.setPatientGender("M");
    patient5.setPatientGenderNeutered("UNALTERED");
    patient5.setPatientBreedId("L-80A85");
    patient5.setPatientBreedRegistrationNumber("");
    patient5.setPatientBreedRegistryValue("");
    patient5.setPatientColor("");
    patient5.setPatientHeight(1.4f);
    patient5.setPatientIssuerOfPatientId("");
    patient5.setPatientRFIDTag("");
    patient5.setPatientSpeciesId("L-80A00");
    patient5.setPatientWeight(45.5f);
    patient5.setPatientTypeOfPatientId("TEXT");
    patient5.setPatientComments("");
    patientDAO.updatePatient(patient5);

    /** Create Study 6 */
    study6 = studyDAO.createStudy(patient5.getId(), facility.getId());
    study6.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study6);

    /** Add Images to Study 6 */
    mediaItem = addImageToStudy(study6, "Select-104.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX CAN-R");
    mediaItem = addImageToStudy(study6, "Select-105-106.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-R");
    mediaItem = addImageToStudy(study6, "Select-108-109-110.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX M-R");
    mediaItem = addImageToStudy(study6, "Select-108-109.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "Extra1");
    mediaItem = addImageToStudy(study6, "Select-204.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX CAN-L");
    mediaItem = addImageToStudy(study6, "Select-205-206.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX PM-L");
    mediaItem = addImageToStudy(study6, "Select-208-209-210.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "Extra3");
    mediaItem = addImageToStudy(study6, "Select-208-209.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX M-L");
    mediaItem = addImageToStudy(study6, "Select-304.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN CAN-L");
    mediaItem = addImageToStudy(study6, "Select-305-306-307.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-L");
    mediaItem = addImageToStudy(study6, "Select-309-310-311.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "Extra4");
    mediaItem = addImageToStudy(study6, "Select-404.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN CAN-R");
    mediaItem = addImageToStudy(study6, "Select-405-406-407.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN PM-R");
    mediaItem = addImageToStudy(study6, "Select-409-410-411.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "Extra2");
    mediaItem = addImageToStudy(study6, "Select-man_inc.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAN INC");
    mediaItem = addImageToStudy(study6, "Select-max_inc.png"); addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Template", "MAX INC");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(8, MAX_PROGRESS);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(MAX_PROGRESS, MAX_PROGRESS);

    // Reached only when every step above succeeded; an exception ends the method with the rows
    // already stored left in place, since nothing in this method removes them.
    bug.logMessage(this, "Done with generation of vet demo database.");

  }

  /**
   * Builds the dental data set: one facility, two providers, three owners, three patients and six
   * studies with 23 images. Patient1 gets three studies (4 bitewing, 11 full-mouth and 1 panoramic
   * image), patient2 one study of 3 intra-oral images, and patient3 two studies of 3 and 1 ceph
   * images.
   */
  private void generateDentalDemoDatabase() throws ApplicationException, OrmException, IOException {

    /** Initialization */
    FacilityEntity facility = null;
    ProviderEntity provider1 = null;
    ProviderEntity provider2 = null;
    OwnerEntity owner1 = null;
    OwnerEntity owner2 = null;
    PatientEntity patient1 = null;
    PatientEntity patient2 = null;
    StudyEntity study1 = null;
    StudyEntity study2 = null;
    OwnerEntity owner3 = null;
    PatientEntity patient3 = null;
    StudyEntity study3 = null;

    bug.logMessage(this, "Starting generation of demo database...");

    // The counter is passed before it increments, so the first call reports 0 and each later call
    // one more; the fifteen progress calls in this method pass 0 through 14 against the maximum of
    // 23.
    int MAX_PROGRESS = 23;
    int progressNum = 0;

    // Fixed millisecond value written to patient1 after its random birth date.
    long dob = 50000;

    /** Create Facility 1 */
    facility = facilityDAO.createFacility();
    facility.setFacilityName("Demo Dental Clinic");
    facility.setFacilityAddress1("100 Demo Plaza, Suite 1");
    facility.setFacilityCity("Elmsford");
    facility.setFacilityStateProvince("NY");
    facility.setFacilityZipPostalCode("10523");
    facility.setFacilityPhone("555-555-0100");
    facility.setFacilityFax("555-555-0101");
    facility.setFacilityWebSite("www.dental-demo.example");
    facilityDAO.updateFacility(facility);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Provider 1 */
    provider1 = facilityDAO.createProvider();
    // The dental providers carry a title and full contact details; every patient below is created
    // with provider1's id.
    provider1.setProviderId("100");
    provider1.setProviderTitle("Dr.");
    provider1.setProviderFirstName("Horace");
    provider1.setProviderMiddleName("");
    provider1.setProviderLastName("Wells");
    provider1.setProviderAddress1("100 Demo Plaza, Suite 1");
    provider1.setProviderCity("Elmsford");
    provider1.setProviderStateProvince("NY");
    provider1.setProviderZipPostalCode("10523");
    provider1.setProviderPhone("555-555-0100");
    provider1.setProviderEmail("provider100@dental-demo.example");
    facilityDAO.updateProvider(provider1);

    /** Create Provider 2 */
    provider2 = facilityDAO.createProvider();
    provider2.setProviderId("101");
    provider2.setProviderTitle("Dr.");
    provider2.setProviderFirstName("Lucy");
    provider2.setProviderMiddleName("Hobbs");
    provider2.setProviderLastName("Taylor");
    provider2.setProviderAddress1("100 Demo Plaza, Suite 1");
    provider2.setProviderCity("Elmsford");
    provider2.setProviderStateProvince("NY");
    provider2.setProviderZipPostalCode("10523");
    provider2.setProviderPhone("555-555-0100");
    provider2.setProviderEmail("provider101@dental-demo.example");
    facilityDAO.updateProvider(provider2);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Set the GUI Wait cursor */
    guiService.setGuiWait(true);

    /** Create Owner 1 */
    owner1 = patientDAO.createOwner();
    // The dental owners are stored with address, phone, email and insurance fields but no name
    // fields.
    owner1.setOwnerAddress1("555 Center Ave");
    owner1.setOwnerCity("City");
    owner1.setOwnerStateProvince("State");
    owner1.setOwnerZipPostalCode("55555");
    owner1.setOwnerDayPhone("555-555-5555");
    owner1.setOwnerEveningPhone("");
    owner1.setOwnerMobilePhone("");
    owner1.setOwnerEmail("owner1@dental-demo.example");
    owner1.setOwnerInsurance("Blue Cross");
    owner1.setOwnerComments("");
    patientDAO.updateOwner(owner1);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    // Patient1 is created from owner1 and provider1, both stored above.
    patient1 = patientDAO.createPatient(owner1.getId(), provider1.getId());

    patient1.setPatientDOB(getRandomDate());
    patient1.setPatientId("123456789ABCDEFG");
    patient1.setPatientFirstName("Eva");
    patient1.setPatientMiddleName("");
    patient1.setPatientLastName("Select");
    patient1.setPatientGender("F");

    patient1.setPatientComments("Sample Patient with EVA Select Images");
    // This second birth-date write replaces the random date set above, so patient1 is stored with
    // the fixed dob value.
    patient1.setPatientDOB(dob);
    patient1.setPatientReferringPhysicianName("Dr. Hartwell");


    patientDAO.updatePatient(patient1);

    /** Create Study 1 */
    study1 = studyDAO.createStudy(patient1.getId(), facility.getId());
    study1.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study1);

    /** Add Images to Study 1 */
    MediaItem mediaItem = null;

    // Each bitewing image goes to one of the "Extra" slots of the "BiteWings" layout.
    mediaItem = addImageToStudy(study1, "bitewings1.jpg");
    addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra4");
    mediaItem = addImageToStudy(study1, "bitewings2.jpg");
    addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra2");
    mediaItem = addImageToStudy(study1, "bitewings3.jpg");
    addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra3");
    mediaItem = addImageToStudy(study1, "bitewings4.jpg");
    addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra1");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    // This study belongs to patient1; the study2 variable is reassigned later for patient2's study
    // after this one is already stored, so the reuse loses nothing.
    study2 = studyDAO.createStudy(patient1.getId(), facility.getId());
    study2.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study2);

    /** Add Images to Study 2 */
    mediaItem = addImageToStudy(study2, "marilyn1.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN INC");
    mediaItem = addImageToStudy(study2, "marilyn2.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAX INC");
    mediaItem = addImageToStudy(study2, "marilyn3.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra2");
    mediaItem = addImageToStudy(study2, "marilyn4.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN PM-L");
    mediaItem = addImageToStudy(study2, "marilyn5.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN M-L");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    // The progress call just above splits the eleven full-mouth images of this study into runs of
    // five and six.
    mediaItem = addImageToStudy(study2, "marilyn6.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra1");
    mediaItem = addImageToStudy(study2, "marilyn7.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra3");
    mediaItem = addImageToStudy(study2, "marilyn8.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra4");
    mediaItem = addImageToStudy(study2, "marilyn9.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN PM-R");
    mediaItem = addImageToStudy(study2, "marilyn10.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN M-R");
    mediaItem = addImageToStudy(study2, "marilyn11.png");
    addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAX PM-R");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    // This study also belongs to patient1, and like study2 the study3 variable is reassigned later
    // for patient3.
    study3 = studyDAO.createStudy(patient1.getId(), facility.getId());
    study3.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study3);

    /** Add Images to Study 3 */
    mediaItem = addImageToStudy(study3, "Pan2.JPG"); addLayoutPlaceholderToMedia(mediaItem, "Panoramic", "Panoramic");

    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Owner 2 */
    owner2 = patientDAO.createOwner();
    owner2.setOwnerAddress1("5632 Main Street");
    owner2.setOwnerCity("Tarrytown");
    owner2.setOwnerStateProvince("NY");
    owner2.setOwnerZipPostalCode("10591");
    owner2.setOwnerDayPhone("555-555-5555");
    owner2.setOwnerEveningPhone("");
    owner2.setOwnerMobilePhone("");
    owner2.setOwnerEmail("owner2@dental-demo.example");
    owner2.setOwnerInsurance("");
    owner2.setOwnerComments("");
    patientDAO.updateOwner(owner2);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Patient 2 */
    patient2 = patientDAO.createPatient(owner2.getId(), provider1.getId());
    // Patient2 keeps its random birth date, as no fixed value replaces it.
    patient2.setPatientDOB(getRandomDate());
    patient2.setPatientId("3654AFDGT");
    patient2.setPatientFirstName("Intra-Oral");
    patient2.setPatientMiddleName("");
    patient2.setPatientLastName("Video");
    patient2.setPatientGender("M");
    patient2.setPatientReferringPhysicianName("Dr. Potter");

    patient2.setPatientComments("");
    patientDAO.updatePatient(patient2);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Study 2 */
    study2 = studyDAO.createStudy(patient2.getId(), facility.getId());
    // The study2 variable now names a new study for patient2, not patient1's full-mouth study.
    study2.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study2);

    /** Add Images to Study 2 */
    addImageToStudy(study2, "intraoral1.png");
    // The three intra-oral images are stored without a layout placeholder, so
    // addLayoutPlaceholderToMedia does not run for them and their returned items are dropped.
    addImageToStudy(study2, "intraoral2.png");
    addImageToStudy(study2, "intraoral3.png");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Owner 3 */
    owner3 = patientDAO.createOwner();
    owner3.setOwnerAddress1("18S Smile Lane");
    owner3.setOwnerCity("New York");
    owner3.setOwnerStateProvince("NY");
    owner3.setOwnerZipPostalCode("55555");
    owner3.setOwnerDayPhone("555-555-5555");
    owner3.setOwnerEveningPhone("");
    owner3.setOwnerMobilePhone("");
    owner3.setOwnerEmail("owner3@dental-demo.example");
    owner3.setOwnerInsurance("");
    owner3.setOwnerComments("");
    patientDAO.updateOwner(owner3);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    patient3 = patientDAO.createPatient(owner3.getId(), provider1.getId());

    // Patient3 is created from owner3 and provider1 and receives the two ceph studies below.
    patient3.setPatientDOB(getRandomDate());
    patient3.setPatientId("365236523");
    patient3.setPatientFirstName("Panoura");
    patient3.setPatientMiddleName("18S");
    patient3.setPatientLastName("Panoura");
    patient3.setPatientGender("F");

    patient3.setPatientReferringPhysicianName("Dr. Roberts");

    patient3.setPatientComments("");
    patientDAO.updatePatient(patient3);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Study 3 */
    study3 = studyDAO.createStudy(patient3.getId(), facility.getId());
    study3.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study3);

    // All three images of this study go to the same "Panoramic" slot; since
    // addLayoutPlaceholderToMedia edits only the item passed in, each item keeps its own entry and
    // none displaces another.
    mediaItem = addImageToStudy(study3, "ceph1.png");
    addLayoutPlaceholderToMedia(mediaItem, "Panoramic", "Panoramic");
    mediaItem = addImageToStudy(study3, "ceph2.png");
    addLayoutPlaceholderToMedia(mediaItem, "Panoramic", "Panoramic");
    mediaItem = addImageToStudy(study3, "ceph3.png");
    addLayoutPlaceholderToMedia(mediaItem, "Panoramic", "Panoramic");

    // Declared here rather than with the other locals; this study holds patient3's fourth ceph
    // image.
    StudyEntity study4 = studyDAO.createStudy(patient3.getId(), facility.getId());
    study4.setCreatedTimestamp(getRandomDateStudy());
    studyDAO.updateStudy(study4);

    mediaItem = addImageToStudy(study4, "ceph4.png");
    addLayoutPlaceholderToMedia(mediaItem, "Panoramic", "Panoramic");

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    // As in the vet generator, an exception before this point leaves the rows already stored in
    // place.
    bug.logMessage(this, "Done with generation of demo database.");

  }

  /**
   * Builds a larger set by repeating the three studies of the first dental patient for many
   * patients under one facility, one owner and provider1. Each pass creates one patient with three
   * studies of 4, 11 and 1 images.
   */
  private void generateLargeDentalDemoDatabase() throws ApplicationException, OrmException, IOException {

    /** Initialization */
    FacilityEntity facility = null;
    ProviderEntity provider1 = null;
    ProviderEntity provider2 = null;
    OwnerEntity owner1 = null;
    PatientEntity patient1 = null;
    StudyEntity study1 = null;
    StudyEntity study2 = null;

    bug.logMessage(this, "Starting generation of demo database...");

    // After the three progress calls before the loop the counter is 3 and each pass adds 2, so
    // passes start at 3, 5, ..., 101: fifty patients and 800 images, with the last progress call
    // passing 102 and the loop ending at 103.
    int MAX_PROGRESS = 103;
    int progressNum = 0;

    long dob = 50000;

    /** Create Facility 1 */
    facility = facilityDAO.createFacility();
    facility.setFacilityName("Demo Dental Clinic");
    facility.setFacilityAddress1("100 Demo Plaza, Suite 1");
    facility.setFacilityCity("Elmsford");
    facility.setFacilityStateProvince("NY");
    facility.setFacilityZipPostalCode("10523");
    facility.setFacilityPhone("555-555-0100");
    facility.setFacilityFax("555-555-0101");
    facility.setFacilityWebSite("www.dental-demo.example");
    facilityDAO.updateFacility(facility);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Create Provider 1 */
    provider1 = facilityDAO.createProvider();
    provider1.setProviderId("100");
    provider1.setProviderTitle("Dr.");
    provider1.setProviderFirstName("Horace");
    provider1.setProviderMiddleName("");
    provider1.setProviderLastName("Wells");
    provider1.setProviderAddress1("100 Demo Plaza, Suite 1");
    provider1.setProviderCity("Elmsford");
    provider1.setProviderStateProvince("NY");
    provider1.setProviderZipPostalCode("10523");
    provider1.setProviderPhone("555-555-0100");
    provider1.setProviderEmail("provider100@dental-demo.example");
    facilityDAO.updateProvider(provider1);

    /** Create Provider 2 */
    provider2 = facilityDAO.createProvider();
    provider2.setProviderId("101");
    provider2.setProviderTitle("Dr.");
    provider2.setProviderFirstName("Lucy");
    provider2.setProviderMiddleName("Hobbs");
    provider2.setProviderLastName("Taylor");
    provider2.setProviderAddress1("100 Demo Plaza, Suite 1");
    provider2.setProviderCity("Elmsford");
    provider2.setProviderStateProvince("NY");
    provider2.setProviderZipPostalCode("10523");
    provider2.setProviderPhone("555-555-0100");
    provider2.setProviderEmail("provider101@dental-demo.example");
    facilityDAO.updateProvider(provider2);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** Set the GUI Wait cursor */
    guiService.setGuiWait(true);

    /** Create Owner 1 */
    owner1 = patientDAO.createOwner();
    owner1.setOwnerAddress1("555 Center Ave");
    owner1.setOwnerCity("City");
    owner1.setOwnerStateProvince("State");
    owner1.setOwnerZipPostalCode("55555");
    owner1.setOwnerDayPhone("555-555-5555");
    owner1.setOwnerEveningPhone("");
    owner1.setOwnerMobilePhone("");
    owner1.setOwnerEmail("owner1@dental-demo.example");
    owner1.setOwnerInsurance("Blue Cross");
    owner1.setOwnerComments("");
    patientDAO.updateOwner(owner1);

    /** Set the progress indicator */
    guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    /** The progress counter advances twice per patient and also numbers the patients */
    while (progressNum < MAX_PROGRESS) {

      patient1 = patientDAO.createPatient(owner1.getId(), provider1.getId());
      patient1.setPatientDOB(getRandomDate());
      // The counter supplies the id suffix and the first-name suffix, so the first pass writes id
      // "10003" and a first name ending in 3, the next "10005"; ids stay distinct because the
      // counter only grows.
      patient1.setPatientId("1000" + Integer.toString(progressNum));
      patient1.setPatientFirstName("Eva" + Integer.toString(progressNum));
      patient1.setPatientMiddleName("");
      patient1.setPatientLastName("Select");
      patient1.setPatientGender("F");

      patient1.setPatientComments("Sample Patient with EVA Select Images");
      // As in the smaller set, the fixed dob replaces the random birth date just set.
      patient1.setPatientDOB(dob);
      patient1.setPatientReferringPhysicianName("Dr. Hartwell");

      patientDAO.updatePatient(patient1);
      // study1 and study2 are reassigned on each pass only after the previous pass's studies are
      // stored.
      study1 = studyDAO.createStudy(patient1.getId(), facility.getId());
      study1.setCreatedTimestamp(getRandomDateStudy());
      studyDAO.updateStudy(study1);

      /** Add Images to Study 1 */
      MediaItem mediaItem = null;

      mediaItem = addImageToStudy(study1, "bitewings1.jpg");
      addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra4");
      mediaItem = addImageToStudy(study1, "bitewings2.jpg");
      addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra2");
      mediaItem = addImageToStudy(study1, "bitewings3.jpg");
      addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra3");
      mediaItem = addImageToStudy(study1, "bitewings4.jpg");
      addLayoutPlaceholderToMedia(mediaItem, "BiteWings", "Extra1");

      study2 = studyDAO.createStudy(patient1.getId(), facility.getId());
      study2.setCreatedTimestamp(getRandomDateStudy());
      studyDAO.updateStudy(study2);

      /** Add Images to Study 2 */
      mediaItem = addImageToStudy(study2, "marilyn1.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN INC");
      mediaItem = addImageToStudy(study2, "marilyn2.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAX INC");
      mediaItem = addImageToStudy(study2, "marilyn3.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra2");
      mediaItem = addImageToStudy(study2, "marilyn4.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN PM-L");
      mediaItem = addImageToStudy(study2, "marilyn5.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN M-L");

      /** Set the progress indicator */
      guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

      mediaItem = addImageToStudy(study2, "marilyn6.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra1");
      mediaItem = addImageToStudy(study2, "marilyn7.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra3");
      mediaItem = addImageToStudy(study2, "marilyn8.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "Extra4");
      mediaItem = addImageToStudy(study2, "marilyn9.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN PM-R");
      mediaItem = addImageToStudy(study2, "marilyn10.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAN M-R");
      mediaItem = addImageToStudy(study2, "marilyn11.png");
      addLayoutPlaceholderToMedia(mediaItem, "Full Mouth Examination", "MAX PM-R");

      // A fresh local on each pass, unlike study1 and study2, which are declared before the loop.
      StudyEntity study3 = studyDAO.createStudy(patient1.getId(), facility.getId());
      study3.setCreatedTimestamp(getRandomDateStudy());
      studyDAO.updateStudy(study3);

      /** Add Images to Study 3 */
      mediaItem = addImageToStudy(study3, "Pan2.JPG");
      addLayoutPlaceholderToMedia(mediaItem, "Panoramic", "Panoramic");
      /** Set the progress indicator */
      guiService.setGuiWaitProgress(progressNum++, MAX_PROGRESS);

    }

    // Reached once the counter reaches MAX_PROGRESS; an exception from any pass ends the method,
    // keeping the patients already stored.
    bug.logMessage(this, "Done with generation of demo database.");

  }

  /**
   * Runs on each login that the user service reports. It returns at once when at least one owner
   * exists; otherwise it asks the user and, on Yes, starts a new thread for the generation, so
   * this method returns without waiting for it.
   */
  @Override
  public void userLoginEvent(final String username) throws ApplicationException {

    /** Check to see if the patient database is empty */
    try {
      // Any stored owner counts as an existing database; if the lookup fails, the error goes to
      // the ORM handler and the method carries on to the prompt as if the database were empty.
      List allOwners = patientDAO.retrieveAllOwners();
      if ( allOwners.size() > 0 ) {
        return;
      }
    } catch (OrmException e) {
      ormService.handleOrmException(e);
    }

    /** Confirm that we really need to go about creating these files */
    guiService.setGuiWait(false);
    // The busy cursor is cleared first so the modal dialog can be used; the question text is two
    // bundle entries joined, and a null parent means no owning window.
    int confirm = JOptionPane.showConfirmDialog(
      null,
      myBundle.getString("create.demo.database.question")+myBundle.getString("create.demo.database.time"),
      myBundle.getString("create.demo.database.window.title"),
      JOptionPane.YES_NO_OPTION);

    // Only Yes continues; No or closing the dialog returns without creating anything, and the same
    // prompt comes back on the next login while the database stays empty.
    if ( confirm != JOptionPane.YES_OPTION ) {
      return;
    }

    bug.logMessage(this, "Setting up test database...");
    // The wait text is set on the calling thread before the worker starts, so the status message
    // is in place when generation begins.
    guiService.setGuiWaitText(myBundle.getString("demo.database.status.message"));

    // The worker runs the whole generation, so the login flow is not held up by loading and
    // storing the images.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          try {
            // The vet check comes first, so a format reported as both vet and dental gets the vet
            // set; a format that is neither throws and ends in the shutdown branch below.
            if ( formatService.isVetFormat() ) {
              generateVetDemoDatabase();
            }
            else if ( formatService.isDentalFormat() ) {
              generateDentalDemoDatabase();
            }
            else {
              throw new ApplicationException("Error 25: Unsupported format!");
            }
            // The wait cursor is cleared before the completion dialog so the dialog can be used;
            // the finally block clears it again on every path.
            guiService.setGuiWait(false);
            JOptionPane.showMessageDialog(
              null,
              myBundle.getString("demo.database.complete.status.message"),
              myBundle.getString("demo.database.complete.title"),
              JOptionPane.PLAIN_MESSAGE);
          }
          catch (OrmException e) {
            // ORM and IO failures from any generation step go to the ORM handler and skip the
            // completion message; rows stored before the failure remain.
            ormService.handleOrmException(e);
          }
          catch (IOException e) {
            ormService.handleOrmException(e);
          }
        }
        catch (ApplicationException e) {
          // An ApplicationException, including a missing demo image or the unsupported-format case
          // above, makes the worker ask the application to shut down with that exception.
          Application.getInstance().requestApplicationShutdown(e);
        }
        finally {
          // Runs whether generation succeeded, failed or led to a shutdown request, so the busy
          // state always ends with the worker.
          guiService.setGuiWait(false);
        }
      }
    });
    // Thread.setDefaultUncaughtExceptionHandler sets the JVM-wide default for every thread, not
    // only this worker, and is called before start, so it is in place if the worker throws an
    // unchecked exception.
    Thread.setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
    thread.start();

  }

  /**
   * Never blocks a logout, even while a generation thread is still running.
   */
  @Override
  public boolean okayToLogout(String username) throws ApplicationException {
    return true;
  }

  /**
   * Logout needs no handling here, since demo data is only considered at login.
   */
  @Override
  public void userLogoutEvent(String username) throws ApplicationException {

  }

}
