/*
 * Acts as the "Email" media sink. transferringImagesToSink turns each pushed image into a temp
 * JPEG, zips the JPEGs under the patient's name, deletes them and builds a text summary of
 * facility, patient, owner and series details. With a verified SMTP account, openEmailDialog lets
 * the user edit and address the message, and SendEmailWorker sends it with the zip. Otherwise the
 * zip goes to the Desktop folder and the system mail client opens with the text. getProperties
 * loads the account settings, setProperties saves them, the set built by openPreferenceDialog
 * edits them, and ValidateWorker checks them; commitPreferenceDialog and validate need that set
 * built first.
 */
package com.renreria.lisa.modules.image.pushpull.email;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterButton;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.license.StringEncrypter;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.media.jai.codec.JPEGEncodeParam;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Registered with the push-pull service as a sink and with the preference service as a listener.
 * One instance holds the account settings, the media and JPEG files of the last transfer, and the
 * live preference widgets.
 */
public class Email extends Module implements MediaSink, PreferenceListener {

    private DebuggerService bug;
    private MediaPushPullService pushPullService;
    private GuiService guiService;
    private PropertiesService propertiesService;
    private ResourceBundle myBundle = null;
    private PatientDAO patientDAO;
    private StudyDAO studyDAO;
    private SeriesDAO seriesDAO;
    public DateFormat usf = new SimpleDateFormat("MM/dd/yyyy");
    private FormatService formatService = null;
    /**
     * Built by plain concatenation, so the working directory string must end with a separator.
     * Files are later placed under it with a "/" separator.
     */
    private final String TEMP_DIR = Application.getInstance().getCurrentWorkingDirectoryAsString() + "temp";
    /**
     * Encrypts the SMTP user name and password before setProperties stores them. getProperties
     * decrypts them when the matching "encrypted" flag reads "true".
     */
    StringEncrypter stringEncrypter = null;
    /**
     * Media list of the current transfer, replaced on each call to transferringImagesToSink.
     */
    private List<MediaSourceWrapper> myMedia;
    /**
     * Slot i holds the JPEG made for media item i. Null slots are skipped when zipping and when
     * deleting. Each transfer replaces the array with one sized to its media list.
     */
    private File[] imagesToBeZipped = new File[25];
    /**
     * Size in bytes of the chunk createZipArchive reads from each JPEG and writes to the zip; a
     * 25,000-byte file is copied in reads of 10240, 10240 and 4520 bytes.
     */
    public static int BUFFER_SIZE = 10240;
    /**
     * Result of the last createZipArchive call. It is cleared at the start and set only after both
     * streams close without an exception, so the caller reads this flag instead of a return value.
     */
    private boolean zipArchiveCreated = false;
    //
    //  Preference stuff
    //
    private GuiParameterService parameterService = null;
    private PreferenceService preferenceService = null;
    private IconGeneratorService iconGeneratorService;
    //
    //  Preference Account Fields
    //
    private static final String SMTP_ACCOUNT_NAME = "smtp.account.name";
    private static final String SMTP_ACCOUNT_EMAIL = "smtp.account.email";
    private static final String SMTP_ACCOUNT_HOST = "smtp.account.host";
    private static final String SMTP_ACCOUNT_PORT = "smtp.account.port";
    private static final String SMTP_ACCOUNT_SSL = "smtp.account.ssl";
    private static final String SMTP_ACCOUNT_USER = "smtp.account.user";
    private static final String SMTP_ACCOUNT_USER_ENCRYPTED = "smtp.account.user.encrypted";
    private static final String SMTP_ACCOUNT_PASSWORD = "smtp.account.password";
    private static final String SMTP_ACCOUNT_PASSWORD_ENCRYPTED = "smtp.account.password.encrypted";
    private static final String SMTP_ACCOUNT_VALID = "smtp.account.valid";
    /**
     * Current account settings, filled by getProperties and commitPreferenceDialog. The SMTP send
     * path reads these fields, not the preference widgets, so unsaved edits are not used when
     * sending.
     */
    private String smtpAccountName = "Default";
    private String smtpAccountEmail = "";
    private String smtpAccountHost = "";
    private String smtpAccountPort = "";
    private boolean smtpAccountSSL = true; // default should be true
    private String smtpAccountUser = "";
    private String smtpAccountPassword = "";
    /**
     * Chooses the transfer path. True sends through the in-app dialog over SMTP; false saves the
     * zip to the Desktop folder and opens the system mail client. Only setSmtpAccountIsValid and
     * getProperties change it.
     */
    private boolean smtpAccountIsValid = false;
    //
    //  Preference Account Gui Parameters
    //
    private GuiParameterString smtpAccountNameGuiParameter;
    private GuiParameterString smtpAccountEmailGuiParameter;
    private GuiParameterString smtpAccountHostGuiParameter;
    private GuiParameterString smtpAccountPortGuiParameter;
    private GuiParameterBoolean smtpAccountSSLGuiParameter;
    private GuiParameterString smtpAccountUserGuiParameter;
    private GuiParameterString smtpAccountPasswordGuiParameter;
    /**
     * setSmtpAccountIsValid retitles the status label and verify button whenever the validity flag
     * changes.
     */
    private GuiParameterLabel smtpAccountStatusGuiParameter;
    private GuiParameterButton verifyButton;
    /**
     * Most recent connection check; validate cancels a still-running one before creating the next.
     */
    private ValidateWorker validateWorker = null;

    /**
     * Uses a fixed passphrase, so values written by setProperties can be decrypted by
     * getProperties when a later instance loads them.
     */
    public Email() {
        // Obfuscate the information stored in the properties file.
        stringEncrypter = new StringEncrypter(
                "ENCRYPTION_PASSPHRASE_PLACEHOLDER");
    }

    /**
     * Names of the modules this one looks up by name; initialize fetches most of them from the
     * module manager and casts each to its service type.
     */
    public List<String> moduleDependencies() {
        List<String> mdl = Arrays.asList(new String[]{
                    "debugger",
                    "imagepushpull",
                    "gui",
                    "properties",
                    "preferences",
                    "i18n",
                    "orm",
                    "studydao",
                    "seriesdao",
                    "patientdao",
                    "format"});
        return mdl;
    }

    public void initialize(Properties moduleProperties) throws ApplicationException {

        final ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) moduleManager.getModule("debugger");
        pushPullService = (MediaPushPullService) moduleManager.getModule("imagepushpull");
        guiService = (GuiService) moduleManager.getModule("gui");
        studyDAO = (StudyDAO) moduleManager.getModule("studydao");
        seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
        patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
        propertiesService =
                (PropertiesService) moduleManager.getModule("properties");

        preferenceService = (PreferenceService) moduleManager.getModule("preferences");
        formatService = (FormatService) moduleManager.getModule("format");
        final I18NService i18nService = (I18NService) moduleManager.getModule("i18n");
        // The default bundle is registered before it is fetched. myBundle must be set before the
        // sink is registered, because getLocalizedSinkLabel and the transfer code read messages
        // from it.
        i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.image.pushpull.email.emailText");
        myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.pushpull.email.emailText");
        // Must come after the propertiesService lookup, since getProperties reads every account
        // setting through it.
        getProperties();
        // Registering under the name "Email" makes this module a target for pushed media; from
        // here on transferringImagesToSink can be called.
        pushPullService.registerMediaSink("Email", this);
        preferenceService.registerPreferenceListener(this);
    }

    public void destroy() throws ApplicationException {
        // Writes the current fields back, so changes made since the last commit persist, such as a
        // validity flag set by a connection check.
        setProperties();
    }

    /**
     * Returns the same localized label whatever sink is passed.
     */
    public String getLocalizedSinkLabel(final MediaSink sink) {
        return myBundle.getString("Email.Sink.Label");

    }

    /**
     * Runs the whole transfer on the calling thread. It looks up each item's series and converts
     * the item to JPEG, then reaches study and patient through the first item's series. It builds
     * the zip, deletes the JPEGs and takes one of two send paths chosen by smtpAccountIsValid.
     * Each JPEG and each comment is stored at the index of its media item.
     */
    public void transferringImagesToSink(final MediaSink sink, final Object selector,
            List<MediaSourceWrapper> myMedia) throws ApplicationException {

        // Defaults shown when lookups fail or values are absent. patientName also names the zip,
        // so a failed patient lookup yields "---.zip".
        String patientName = "---";
        String patientInfo = null;
        String ownerInfo = null;
        String ownerAddress = null;
        String facilityInfo = null;
        String creationDate = "---";
        String dobDate = "---";

        // One comment slot per media item; slots stay null if an OrmException stops the loop
        // before reaching them.
        String[] imageComments = new String[myMedia.size()];
        this.myMedia = myMedia;
        imagesToBeZipped = new File[myMedia.size()];

        // The text describes the study of the first item's series even when later items belong to
        // others; an empty list throws IndexOutOfBoundsException here.
        Long seriesID = this.myMedia.get(0).getMedia().getSeriesId();


        try {

            for (int i = 0; i < myMedia.size(); i++) {

                MediaSourceWrapper myImage = this.myMedia.get(i);
                final SeriesEntity series = seriesDAO.retrieveSeries(myImage.getMedia().getSeriesId());
                // creationDate is not reset per item, so a series with no timestamp shows the date
                // of the previous item, or "---" for the first item.
                final Long seriesCreationDate = series.getCreatedTimestamp();
                if (seriesCreationDate != null) {
                    creationDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seriesCreationDate));
                }

                // Example: a series with comment "left molar" gives "\nCreated on:
                // <date>\nComments: left molar\n"; the date uses the default locale's medium
                // style.
                imageComments[i] = "\nCreated on: " + creationDate + "\n";
                if (series.getComment() != null) {
                    imageComments[i] += "Comments: " + series.getComment() + "\n";
                }

                MediaItem mi = myImage.getMedia();

                // Only ImageWrapper items become JPEGs; other media keep a null slot, which
                // createZipArchive and the delete loop skip.
                if (mi instanceof ImageWrapper) {

                    // A null return from a failed conversion is stored as it is.
                    final File jpegImageFile = convertDicomToJpeg((ImageWrapper) mi);

                    imagesToBeZipped[i] = jpegImageFile;

                }

            }

            // Uses the saved series ID of the first item, not the one from the loop.
            final StudyEntity study = seriesDAO.retrieveStudyForSeries(seriesID);

            final FacilityEntity facility = study.getFacility();

            // Facility info
            facilityInfo = facility.getFacilityName() + "\n"
                    + facility.getFacilityAddress1() + "\n"
                    + facility.getFacilityCity() + "\n"
                    + facility.getFacilityStateProvince() + ", "
                    + facility.getFacilityZipPostalCode() + "\n"
                    + facility.getFacilityPhone() + "\n";
            // Patient Info
            PatientEntity patient = study.getPatient();
            // Patients from DICOMDIR import, the receiver or a STAT capture have no owner.
            OwnerEntity owner = patient.getOwners().isEmpty() ? null : patient.getOwners().get(0);

            // patientInfo joins the name parts with spaces for display, while patientName joins
            // them with nothing. For example, Ann, M and Lee give "AnnMLee", which becomes the zip
            // file name.
            patientInfo = "Patient: " + patient.getPatientFirstName()
                    + " " + patient.getPatientMiddleName() + " "
                    + patient.getPatientLastName() + "\n";
            patientName = patient.getPatientFirstName() + patient.getPatientMiddleName()
                    + patient.getPatientLastName();

            if (owner == null) {
                ownerInfo = "";
                ownerAddress = "";
            } else {
                // ownerInfo is filled only in vet format; in other formats it keeps its null
                // initial value even when an owner exists.
                if (formatService.isVetFormat()) {
                    ownerInfo = "Owner: " + owner.getOwnerFirstName() + " "
                            + owner.getOwnerMiddleName() + " "
                            + owner.getOwnerLastName() + "\n";
                }

                ownerAddress = owner.getOwnerAddress1() + "\n"
                        + owner.getOwnerCity() + "\n"
                        + owner.getOwnerStateProvince() + ", "
                        + owner.getOwnerZipPostalCode() + "\n";
            }


            // A null date of birth leaves dobDate at "---".
            final Long patientDOBLong = patient.getPatientDOB();
            if (patientDOBLong != null) {
                dobDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(patientDOBLong));
            }


        } catch (OrmException ex) {
            // A lookup failure is logged, and the transfer continues with the strings set so far;
            // JPEGs already made are still zipped.
            Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
        }
        File zipFile = null;

        // Set the zip file name          
        if (smtpAccountIsValid) {
            // On the SMTP path the zip is temporary: it is deleted when the dialog is cancelled or
            // closed, or after the send attempt finishes.
            zipFile = new File(TEMP_DIR + "/" + patientName + ".zip");
        } else {
            // Without SMTP, the zip is kept in the Desktop folder under the user's home so the
            // user can attach it in the mail client. If user.home is unset, the bare name lands in
            // the working directory.
            String home = System.getProperties().getProperty("user.home");
            String path = null;
            if (home == null) {
                path = patientName + ".zip";
            } else {
                path = home + "/Desktop/" + patientName + ".zip";
            }
            zipFile = new File(path);
        }

        // Copy the image files to the zip file and then delete the temp files
        createZipArchive(zipFile, imagesToBeZipped);
        // The JPEGs are deleted whether or not zipping worked, since a successful zip already
        // holds copies of them.
        for (File f : imagesToBeZipped) {
            if (f != null) {
                f.delete();
            }
        }
        // On failure, only a temp zip is removed; a desktop zip path is left as it is before the
        // error message is shown.
        if (!zipArchiveCreated) {
            if (smtpAccountIsValid) {
                zipFile.delete();
            }
            JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("Unable.to.save.file"));
            return;
        }

        if (smtpAccountIsValid) {
            //
            // Add the text to the email dialog
            //
            String subject = "";
            String body = "";
            String message = "";
            // Dental format labels the birth date and leaves out ownerInfo; the other format lists
            // the date unlabeled and includes ownerInfo.
            if (formatService.isDentalFormat()) {
                subject = "EVAsoft Images";
                body = patientInfo + "Birthday: " + dobDate + "\n" + ownerAddress + "\n" + facilityInfo + "\n";
                message = "Sent using EVAsoft Dental Imaging Software by Northwind Labs ";
            } else {
                subject = "Digital Images";
                body = patientInfo + "\n" + dobDate + "\n" + ownerInfo + "\n" + ownerAddress + "\n" + facilityInfo + "\n";
                message = "Sent using ViewAll Vet by Northwind Labs ";
            }

            // Walks one slot per media item.
            for (int i = 0; i < imageComments.length; i++) {
                // Images are numbered from 1 for the reader, so slot 0 reads "Image 1".
                int imageNumber = i + 1;
                if (imageComments[i] != null) {
                    body += "Image " + imageNumber + ": " + imageComments[i] + "\n";
                }
            }

            // open the dialog
            openEmailDialog(subject, body + "\n\n" + message + "\n\n", patientName + ".zip", zipFile);

        } else {
            // no smtp account is set up email must be send using the os email system
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {

                // Reached only when the platform supports Desktop and its MAIL action. The client
                // opens with text only; the user attaches the saved zip by hand.
                Desktop desktop = Desktop.getDesktop();
                String text = "";

                // The part after the scheme starts with "?subject=", so no recipient is filled in
                // and the user enters one in the client.
                if (formatService.isDentalFormat()) {
                    text = "?subject=" + "EVAsoft Images"
                            + "&body=" + patientInfo + "Birthday: " + dobDate + "\n" + ownerAddress + "\n" + facilityInfo + "\n";
                } else {
                    text = "?subject=" + "Digital Images"
                            + "&body=" + patientInfo + "\n" + dobDate + "\n" + ownerInfo + "\n" + ownerAddress + "\n" + facilityInfo + "\n";
                }
                for (int i = 0; i < imageComments.length; i++) {
                    int imageNumber = i + 1;
                    if (imageComments[i] != null) {
                        text += "Image " + imageNumber + ": " + imageComments[i] + "\n";
                    }
                }
                // example: mailto:someone@mail.example?cc=other@mail.example&subject=Whatever&body=Hello
                URI uriMailTo = null;

                try {
                    if (text.length() > 0) {
                        // The three-argument URI constructor quotes characters not allowed in a
                        // URI, so spaces and newlines in the text become %20 and %0A in the mailto
                        // link.
                        uriMailTo = new URI("mailto", text, null);
                        desktop.mail(uriMailTo);
                    } else {
                        desktop.mail();
                    }
                } catch (IOException ex) {
                    // Failures to launch the client or build the URI are only printed; no message
                    // is shown to the user.
                    ex.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached when no SMTP account is verified and no usable system mail client is
                // found.
                JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("email.client.missing"));
                bug.logMessage(this, "The application email client has not been setup AND no email client was detected on the computer.");
            }
        }

    }

    /**
     * Nothing runs after a transfer; temp files are cleaned up inside transferringImagesToSink and
     * the dialog handlers.
     */
    public void postTransferToSinkProcessing(final MediaSink sink,
            final Object selector) throws ApplicationException {
    }

    /**
     * This sink offers no selectors; callers receive null.
     */
    public List getSelectorList() throws ApplicationException {
        return null;
    }

    /**
     * Lets one transfer pass many media items; each converted image becomes one zip entry.
     */
    public boolean sinkSupportsMultipleImages(final MediaSink sink) {
        return true;
    }

    /**
     * Create a Zip Archive
     * 
     * @param destinationFile
     * @param sources
     */
    protected void createZipArchive(File destinationFile, File[] sources) {


        // Writes each usable source into destinationFile as one entry named by the source's bare
        // file name. The result is reported only through zipArchiveCreated.
        zipArchiveCreated = false;
        try {
            int count;
            byte data[] = new byte[BUFFER_SIZE];

            // creating the ZIP file
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile));
            ZipOutputStream zos = new ZipOutputStream(bos);

            try {
                for (int i = 0; i < sources.length; i++) {

                    InputStream fis;
                    // check if the file exists
                    if (sources[i] == null || !sources[i].exists()
                            || sources[i].isDirectory()) {
                        // Null, missing or directory sources are skipped, for example the slot of
                        // a failed conversion or of a non-image item.
                        continue;
                    }
                    bug.logMessage(this, "Adding image files to ZIP file");
                    // zipping the file
                    ZipEntry entry = new ZipEntry(sources[i].getName());
                    // Entry names are bare file names, so two sources with the same name make
                    // putNextEntry throw a ZipException for the duplicate entry. The archive then
                    // ends with the flag false.
                    entry.setTime(sources[i].lastModified());

                    zos.putNextEntry(entry);

                    // adding the file to the target
                    fis = new BufferedInputStream(
                            new FileInputStream(sources[i]));

                    try {
                        // read returns -1 at end of file, which ends the loop; each pass copies
                        // count bytes, at most BUFFER_SIZE.
                        while ((count = fis.read(data, 0, data.length)) > 0) {
                            zos.write(data, 0, count);
                        }
                    } finally {
                        // Each input is closed even when a write fails, before the exception
                        // reaches the outer catch.
                        fis.close();
                    }

                }
            } finally {
                // Closing finishes the archive and closes bos and the file beneath it.
                // java.util.zip throws a ZipException when finishing an archive with no entries,
                // so if every source was skipped the flag stays false.
                zos.close();
            }
            bos.close();
            // close the stream
            bug.logMessage(this, "Done adding files.");
            // Set last, so any exception from opening, writing or closing leaves it false.
            zipArchiveCreated = true;
        } catch (Exception e) {
            // prompt error message
            e.printStackTrace();
            // All failures end here, including a destination that cannot be created, and are only
            // logged.
            bug.logMessage(this, "Error: " + e.getMessage());
        }
    }

    /**
     * Renders the image and writes it as a top-quality JPEG into the temp directory, named after
     * the source file. Returns that file, or null after a caught failure. Images whose samples are
     * not bytes are first converted to 8 bits per band.
     */
    private File convertDicomToJpeg(ImageWrapper _myImage) throws ApplicationException {

        _myImage.getFinalImage(true);

        try {

            OutputStream out = null;
            JPEGEncodeParam param = null;
            BufferedImage bufferedImage = null;
            RenderedOp op = null;

            // Each stack is switched on with setEnabled(true, false) only when present; the null
            // checks let images lacking a given stack through.
            if (_myImage.getMetaDataStack() != null) {
                _myImage.getMetaDataStack().setEnabled(true, false);
            }
            if (_myImage.getAnnotationStack() != null) {
                _myImage.getAnnotationStack().setEnabled(true, false);
            }
            if (_myImage.getToolTreatment() != null) {
                _myImage.getToolTreatment().setEnabled(true, false);
            }
            if (_myImage.getTreatmentStack() != null) {
                _myImage.getTreatmentStack().setEnabled(true, false);
            }
            if (_myImage.getPreTreatmentStack() != null) {
                _myImage.getPreTreatmentStack().setEnabled(true, false);
            }

            _myImage.setOutputScale(1.0f);

            param = new JPEGEncodeParam();
            // JPEG quality runs from 0 to 1; 1.0 asks the encoder for the least compression loss.
            param.setQuality(1.0f);
            // Get the bufferedImage
            bufferedImage = _myImage.getFinalImage().createInstance().getAsBufferedImage();

            // Baseline JPEG holds 8-bit samples, so images with other sample types, such as 16-bit
            // grayscale, go through ColorConvert first; byte images go straight to writing.
            if (bufferedImage.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE) {

                // Non-byte data is converted to 8 bits per band before JPEG encoding.
                if (bufferedImage.getData().getNumBands() == 1) {

                    // The target color model goes in the parameter block and the matching layout
                    // in the rendering hint, so ColorConvert yields an 8-bit gray image of the
                    // same width and height.
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(bufferedImage);

                    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                    ColorModel cm = new ComponentColorModel(cs,
                            new int[]{8},
                            false,
                            false,
                            ColorModel.OPAQUE,
                            DataBuffer.TYPE_BYTE);
                    pb.add(cm);

                    ImageLayout il = new ImageLayout();
                    il.setColorModel(cm);
                    il.setSampleModel(cm.createCompatibleSampleModel(bufferedImage.getWidth(),
                            bufferedImage.getHeight()));
                    RenderedOp op1 = JAI.create("ColorConvert", pb, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il));
                    bufferedImage = op1.createInstance().getAsBufferedImage();
                } else if (bufferedImage.getData().getNumBands() == 3) {

                    // The same conversion for three bands, into 8-bit sRGB.
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(bufferedImage);

                    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    ColorModel cm = new ComponentColorModel(cs,
                            new int[]{8, 8, 8},
                            false,
                            false,
                            ColorModel.OPAQUE,
                            DataBuffer.TYPE_BYTE);
                    pb.add(cm);

                    ImageLayout il = new ImageLayout();
                    il.setColorModel(cm);
                    il.setSampleModel(cm.createCompatibleSampleModel(bufferedImage.getWidth(),
                            bufferedImage.getHeight()));
                    RenderedOp op1 = JAI.create("ColorConvert", pb, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il));
                    bufferedImage = op1.createInstance().getAsBufferedImage();
                } else {
                    // Band counts other than 1 or 3 show the error and log it, but the method does
                    // not return; it goes on to encode the unconverted image.
                    JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("Unable.to.save.file"));
                    bug.logMessage(this, "Unable to save the image since it does not have the correct number of bands: 1 or 3.");
                }
            }

            // Save the jpeg copy using the image file name
            String copyPath = TEMP_DIR + "/" + _myImage.getImageSourcePath().getName();
            // replace removes every ".dcm" in the whole path, TEMP_DIR included. Sources named
            // "scan.dcm" and "scan" both give TEMP_DIR + "/scan.jpeg".
            if (copyPath.contains(".dcm")) {
                copyPath = copyPath.replace(".dcm", "");
            }
            copyPath += ".jpeg";

            // An existing file at this path is overwritten, so a later image with the same name
            // replaces an earlier one.
            File jpegCopy = new File(copyPath);
            out = new BufferedOutputStream(new FileOutputStream(jpegCopy));
            try {
                out.flush();
                // The JAI encode operation writes to out as it is created, so the stream must stay
                // open until it returns; the finally closes it even if encoding throws.
                op = JAI.create("encode", bufferedImage, out, "jpeg", param);
                out.flush();
            } finally {
                out.close();
            }
            // Releases the operation's resources once the file has been written.
            if (null != op) {
                op.dispose();
            }

            return jpegCopy;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (RuntimeException e) {
            // RuntimeExceptions are caught too, so a JAI failure yields null instead of ending the
            // transfer.
            e.printStackTrace();
        }

        // Reached only after a failure while writing; the caller stores the null in its slot.
        return null;
    }

    //
    // Preference stuff
    //
    /**
     * Sets the validity flag and updates the status label and the
     * verify button to match.
     * @param isValid 
     */
    private void setSmtpAccountIsValid(boolean isValid) {
        this.smtpAccountIsValid = isValid;
        try {
            // The widgets are null until openPreferenceDialog builds them, so an earlier call only
            // sets the field.
            if (smtpAccountStatusGuiParameter != null) {
                smtpAccountStatusGuiParameter.setText(smtpAccountIsValid ? myBundle.getString("preference.smtp.account.status.verified") : myBundle.getString("preference.smtp.account.status.notverified"));
            }
            if (verifyButton != null) {
                verifyButton.setButtonText(smtpAccountIsValid ? myBundle.getString("preference.smtp.account.verify.button.verified") : myBundle.getString("preference.smtp.account.verify.button"));
            }
        } catch (ApplicationException ex) {
            Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * set the value of the data in the properties file
     */
    private void setProperties() throws ApplicationException {

        // Writes every setting on each call. User and password are encrypted and their flags set
        // to "true", so getProperties decrypts them on the next load.
        propertiesService.setProperty(this, SMTP_ACCOUNT_NAME, smtpAccountName);
        propertiesService.setProperty(this, SMTP_ACCOUNT_EMAIL, smtpAccountEmail);
        propertiesService.setProperty(this, SMTP_ACCOUNT_HOST, smtpAccountHost);
        propertiesService.setProperty(this, SMTP_ACCOUNT_PORT, smtpAccountPort);
        // Booleans are stored as the strings "true" and "false", the only values getProperties
        // acts on.
        propertiesService.setProperty(this, SMTP_ACCOUNT_SSL, smtpAccountSSL ? "true" : "false");
        propertiesService.setProperty(this, SMTP_ACCOUNT_USER, stringEncrypter.encrypt(smtpAccountUser));
        propertiesService.setProperty(this, SMTP_ACCOUNT_USER_ENCRYPTED, "true");
        propertiesService.setProperty(this, SMTP_ACCOUNT_PASSWORD, stringEncrypter.encrypt(smtpAccountPassword));
        propertiesService.setProperty(this, SMTP_ACCOUNT_PASSWORD_ENCRYPTED, "true");
        // The validity flag is saved too, so a verified account stays on the SMTP path after a
        // restart.
        propertiesService.setProperty(this, SMTP_ACCOUNT_VALID, smtpAccountIsValid ? "true" : "false");


    }

    /**
     * get the properties
     */
    private void getProperties() {
        String prop = null;
        smtpAccountName = propertiesService.getProperty(this, SMTP_ACCOUNT_NAME, "Default");
        smtpAccountEmail = propertiesService.getProperty(this, SMTP_ACCOUNT_EMAIL, "");
        smtpAccountHost = propertiesService.getProperty(this, SMTP_ACCOUNT_HOST, "");
        // The port defaults to "465" when none is stored.
        smtpAccountPort = propertiesService.getProperty(this, SMTP_ACCOUNT_PORT, "465");
        prop = propertiesService.getProperty(this, SMTP_ACCOUNT_SSL, "true");
        // Only "true" or "false" change the field. A missing entry reads as the default "true",
        // "false" clears the flag, and any other text, such as "yes", leaves the current value.
        if (prop != null && !prop.equals("false")) {
            if (prop.equals("true")) {
                smtpAccountSSL = true;
            }
        } else {
            smtpAccountSSL = false;
        }

        smtpAccountUser = propertiesService.getProperty(this, SMTP_ACCOUNT_USER, "");
        // The encrypted flag defaults to "false", so a stored value without it is used as plain
        // text; only "true" triggers decryption.
        prop = propertiesService.getProperty(this, SMTP_ACCOUNT_USER_ENCRYPTED, "false");
        if (prop != null && prop.equals("true")) {
            smtpAccountUser = stringEncrypter.decrypt(smtpAccountUser);
        }

        smtpAccountPassword = propertiesService.getProperty(this, SMTP_ACCOUNT_PASSWORD, "");
        prop = propertiesService.getProperty(this, SMTP_ACCOUNT_PASSWORD_ENCRYPTED, "false");
        if (prop != null && prop.equals("true")) {
            smtpAccountPassword = stringEncrypter.decrypt(smtpAccountPassword);
        }

        prop = propertiesService.getProperty(this, SMTP_ACCOUNT_VALID, "false");
        // Same three-way parse as SSL but with a default of "false"; "yes", for example, leaves
        // the field at its current value.
        if (prop != null && !prop.equals("false")) {
            if (prop.equals("true")) {
                smtpAccountIsValid = true;
            }
        } else {
            smtpAccountIsValid = false;
        }
    }

    /**
     * Builds a single "Email" preference set of nine parameters with indexes 0 to 8 in display
     * order, seeded from the current fields. Each widget is kept in a field so validate,
     * commitPreferenceDialog and setSmtpAccountIsValid can reach it.
     */
    @Override
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {

        int parameterCount = 0;

        final ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        // These services are looked up each time the dialog opens; the preference service lookup
        // repeats the one in initialize.
        parameterService = (GuiParameterService) moduleManager.getModule("parameters");
        preferenceService = (PreferenceService) moduleManager.getModule("preferences");
        iconGeneratorService = (IconGeneratorService) moduleManager.getModule("icon");

        List<PreferenceSet> preferenceSetVector = new ArrayList<PreferenceSet>();

        /*************************************************
         * Build the Email Account Preference Set
         * ***********************************************/
        PreferenceSet emailPrefSet = preferenceService.createPreferenceSet();

        // Name of this set
        emailPrefSet.setName("Email");
        // Name to show on navigation bar
        emailPrefSet.setIconLabel("Email Preferences");
        // Title to show on preference panel
        emailPrefSet.setTitle(myBundle.getString("preference.set.title"));
        //
        // This preference set will have its own entry in the navigation bar
        emailPrefSet.setSubSet(false);
        // Path used to set off module as a subset of another.
        emailPrefSet.setPath("");
        // Affects the order of preference sets in the navigation bar
        emailPrefSet.setWeight(25);
        // Help
        emailPrefSet.setToolTipText(myBundle.getString("preference.set.tooltip"));
        // Nav bar icon
        emailPrefSet.setIcon(iconGeneratorService.getIcon("new_mail_128.png"));

        preferenceSetVector.add(emailPrefSet);

        // Email Account Name for identification of this account.        
        smtpAccountNameGuiParameter = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("preference.smtp.account.name"),
                myBundle.getString("preference.smtp.account.name.tooltip"),
                parameterCount++,
                false);
        // Name and email get no change listener, so editing them keeps a verified status; changing
        // host, port, SSL, user or password marks the account unverified.
        smtpAccountNameGuiParameter.setInitialValue(smtpAccountName);
        emailPrefSet.add(smtpAccountNameGuiParameter);

        // Email Account Email address
        smtpAccountEmailGuiParameter = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("preference.smtp.account.email"),
                myBundle.getString("preference.smtp.account.email.tooltip"),
                parameterCount++,
                false);
        smtpAccountEmailGuiParameter.setInitialValue(smtpAccountEmail);
        emailPrefSet.add(smtpAccountEmailGuiParameter);

        // Email Account SMTP Host
        smtpAccountHostGuiParameter = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("preference.smtp.account.host"),
                myBundle.getString("preference.smtp.account.host.tooltip"),
                parameterCount++,
                false);
        smtpAccountHostGuiParameter.setInitialValue(smtpAccountHost);
        // Any edit to the connection details clears the verified flag at once, which turns off the
        // SMTP send path until the new values pass a check.
        smtpAccountHostGuiParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData _guiParameter, boolean withinPanel) throws ApplicationException {
                setSmtpAccountIsValid(false);
            }
        });
        emailPrefSet.add(smtpAccountHostGuiParameter);

        // Email Account SMTP Port
        smtpAccountPortGuiParameter = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("preference.smtp.account.port"),
                myBundle.getString("preference.smtp.account.port.tooltip"),
                parameterCount++,
                false);
        smtpAccountPortGuiParameter.setInitialValue(smtpAccountPort);
        smtpAccountPortGuiParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData _guiParameter, boolean withinPanel) throws ApplicationException {
                setSmtpAccountIsValid(false);
            }
        });
        emailPrefSet.add(smtpAccountPortGuiParameter);

        // Email Account SSL
        // Use SSL to send emails
        smtpAccountSSLGuiParameter = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
                myBundle.getString("preference.smtp.account.ssl"),
                myBundle.getString("preference.smtp.account.ssl.tooltip"),
                parameterCount++,
                false);
        smtpAccountSSLGuiParameter.setInitialValue(smtpAccountSSL);
        smtpAccountSSLGuiParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData _guiParameter, boolean withinPanel) throws ApplicationException {
                setSmtpAccountIsValid(false);
            }
        });
        emailPrefSet.add(smtpAccountSSLGuiParameter);


        // Email Account Username        
        smtpAccountUserGuiParameter = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("preference.smtp.account.user"),
                myBundle.getString("preference.smtp.account.user.tooltip"),
                parameterCount++,
                false);
        smtpAccountUserGuiParameter.setInitialValue(smtpAccountUser);
        smtpAccountUserGuiParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData _guiParameter, boolean withinPanel) throws ApplicationException {
                setSmtpAccountIsValid(false);
            }
        });
        emailPrefSet.add(smtpAccountUserGuiParameter);

        // Email Account Password
        smtpAccountPasswordGuiParameter = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterPassword",
                myBundle.getString("preference.smtp.account.password"),
                myBundle.getString("preference.smtp.account.password.tooltip"),
                parameterCount++,
                false);
        // Created as "GuiParameterPassword" but read and written through the string parameter
        // type, like the other text fields.
        smtpAccountPasswordGuiParameter.setInitialValue(smtpAccountPassword);
        smtpAccountPasswordGuiParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData _guiParameter, boolean withinPanel) throws ApplicationException {
                setSmtpAccountIsValid(false);
            }
        });
        emailPrefSet.add(smtpAccountPasswordGuiParameter);

        // Status
        smtpAccountStatusGuiParameter = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel",
                "Label",
                "Tooltip",
                parameterCount++,
                false);
        // Label and button text show the flag as it is at opening; setSmtpAccountIsValid keeps
        // them current afterwards.
        if (smtpAccountIsValid == true) {
            smtpAccountStatusGuiParameter.setText(myBundle.getString("preference.smtp.account.status.verified"));
        } else {
            smtpAccountStatusGuiParameter.setText(myBundle.getString("preference.smtp.account.status.notverified"));
        }
        emailPrefSet.add(smtpAccountStatusGuiParameter);

        // Verify
        verifyButton = (GuiParameterButton) parameterService.GUIParameterFactory("GuiParameterButton",
                "Label",
                "Tooltip",
                parameterCount++,
                false);
        if (smtpAccountIsValid == true) {
            verifyButton.setButtonText(myBundle.getString("preference.smtp.account.verify.button.verified"));
        } else {
            verifyButton.setButtonText(myBundle.getString("preference.smtp.account.verify.button"));
        }


        verifyButton.setButtonHeight(30);
        verifyButton.setButtonWidth(100);
        // A press reaches dataChanged, which runs validate on the current, uncommitted widget
        // values.
        verifyButton.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData _guiParameter, boolean withinPanel) throws ApplicationException {
                validate();
            }
        });
        emailPrefSet.add(verifyButton);

        // The list holds only the Email set.
        return preferenceSetVector;
    }

    @Override
    public void commitPreferenceDialog() throws ApplicationException {
        // Copies every widget into the fields and saves. The validity flag is not read from the
        // widgets, since setSmtpAccountIsValid sets it directly. The widgets exist only after
        // openPreferenceDialog has run.
        smtpAccountName = smtpAccountNameGuiParameter.getValue();
        smtpAccountEmail = smtpAccountEmailGuiParameter.getValue();
        smtpAccountHost = smtpAccountHostGuiParameter.getValue();
        smtpAccountPort = smtpAccountPortGuiParameter.getValue();
        smtpAccountSSL = smtpAccountSSLGuiParameter.getValue();
        smtpAccountUser = smtpAccountUserGuiParameter.getValue();
        smtpAccountPassword = smtpAccountPasswordGuiParameter.getValue();
        setProperties();
    }

    /**
     * Nothing to release; the widgets stay referenced for later calls to setSmtpAccountIsValid.
     */
    @Override
    public void closePreferenceDialog() throws ApplicationException {
    }
    /*
     * ********************************************************************
     * Preference action methods
     * ********************************************************************
     */

    private void validate() {
        // Checks email, host, port, user and password in that order and stops at the first empty
        // or unparsable one with a message. The initial 65535 is always replaced, since each path
        // that reaches the worker parses the port.
        int portInt = 65535;

        if (smtpAccountEmailGuiParameter.getValue().length() == 0) {
            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    myBundle.getString("preference.smtp.account.email.missing"));
            return;
        }

        if (smtpAccountHostGuiParameter.getValue().length() == 0) {
            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    myBundle.getString("preference.smtp.account.host.missing"));
            return;
        }

        if (smtpAccountPortGuiParameter.getValue().length() == 0) {
            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    myBundle.getString("preference.smtp.account.port.missing"));
            return;
        } else {
            try {
                // Only parsing is checked: "587" gives 587, while "smtp" or " 587" shows the
                // invalid-port message.
                portInt = Integer.parseInt(smtpAccountPortGuiParameter.getValue());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                        myBundle.getString("preference.smtp.account.port.invalid"));
                return;
            }

        }

        if (smtpAccountUserGuiParameter.getValue().length() == 0) {
            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    myBundle.getString("preference.smtp.account.user.missing"));
            return;
        }

        if (smtpAccountPasswordGuiParameter.getValue().length() == 0) {
            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    myBundle.getString("preference.smtp.account.password.missing"));
            return;
        }

        // A still-running earlier check is cancelled with interruption before the new one is
        // created.
        if (validateWorker != null && validateWorker.isDone() == false) {
            if (validateWorker.cancel(true)) {
                Logger.getLogger(Email.class.getName()).log(Level.INFO, "validateWorker cancelled");
            }
        }
        // The SSL box picks the "smtps" protocol, otherwise plain "smtp". The values come from the
        // widgets, so an unsaved account can be tested.
        validateWorker = new ValidateWorker(
                smtpAccountSSLGuiParameter.getValue() ? "smtps" : "smtp",
                smtpAccountHostGuiParameter.getValue(),
                portInt,
                smtpAccountUserGuiParameter.getValue(),
                smtpAccountPasswordGuiParameter.getValue());
        // execute returns at once; ValidateWorker.done reports the result on the event thread.
        validateWorker.execute();

    }

    /**
     * 
     * @param emailSubject
     * @param emailMessage
     * @param emailAttachmentName
     * @param emailAttachment
     */
    private void openEmailDialog(final String emailSubject, final String emailMessage, final String emailAttachmentName, final File emailAttachment) {
        // Shows an editor prefilled with subject, body and attachment name, and the user supplies
        // recipients. The temp zip is deleted on cancel, on window close, or by SendEmailWorker
        // after the send attempt.
        final EmailEditPanel ourEditPanel = new EmailEditPanel();
        ourEditPanel.subjectTextField.setText(emailSubject);
        ourEditPanel.messageText.setText(emailMessage);
        ourEditPanel.attachmentLabel.setText(emailAttachmentName);
        JDialog dialog = new JDialog();
        // The window's close button does nothing by default; windowClosing below hides the dialog,
        // disposes it and deletes the attachment itself.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setSize(500, 600);
        dialog.setAlwaysOnTop(false);
        // DEFAULT_MODALITY_TYPE is application-modal, so setVisible(true) at the end blocks the
        // caller until the dialog is disposed.
        dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
        dialog.setTitle(emailSubject);
        dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
        dialog.setContentPane(ourEditPanel);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Determine the new location of the window  
        int w = dialog.getSize().width;
        int h = dialog.getSize().height;
        // Centers the dialog: on a 1920 by 1080 screen the 500 by 600 dialog goes to x 710, y 240.
        int x = (d.width - w) / 2;
        int y = (d.height - h) / 2;
        // Move the window  
        dialog.setLocation(x, y);
        dialog.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            // When focus leaves, the dialog is sent behind other windows.
            public void focusLost(FocusEvent e) {
                dialog.toBack();
            }
        });

        dialog.addWindowListener(new WindowListener() {

            public void windowOpened(WindowEvent e) {
                // Puts the cursor in the message body when the dialog first opens.
                ourEditPanel.messageText.requestFocus();
            }

            public void windowClosing(WindowEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
                emailAttachment.delete();
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });

        ourEditPanel.sendButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Uses the saved port field, not the preference widget; a non-numeric saved port
                // stops the send with a message.
                int portInt = 0;
                try {
                    portInt = Integer.parseInt(smtpAccountPort);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(Application.getJFrame(),
                            myBundle.getString("preference.smtp.account.port.invalid"));
                    return;
                }
                int recipientCount = 0;
                InternetAddress[] toAddresses = null;
                InternetAddress[] ccAddresses = null;
                InternetAddress[] bccAddresses = null;
                try {
                    // An empty field parses to an empty array. A To field that fails to parse is
                    // reported and the dialog stays open; a CC or BCC field that fails to parse
                    // leaves its array null and adds nothing to the count.
                    toAddresses = InternetAddress.parse(ourEditPanel.toTextField.getText());
                    recipientCount += toAddresses.length;
                } catch (AddressException ex) {
                    Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(ourEditPanel, ex.getLocalizedMessage());
                    return;
                }
                try {
                    ccAddresses = InternetAddress.parse(ourEditPanel.ccTextField.getText());
                    recipientCount += ccAddresses.length;
                } catch (AddressException ex) {
                    Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
                }
                try {
                    bccAddresses = InternetAddress.parse(ourEditPanel.bccTextField.getText());
                    recipientCount += bccAddresses.length;
                } catch (AddressException ex) {
                    Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Checked in order, at least one recipient and then a non-empty subject; either
                // failure leaves the dialog open for correction.
                if (recipientCount == 0) {
                    JOptionPane.showMessageDialog(ourEditPanel, myBundle.getString("email.address.missing"));
                } else if (ourEditPanel.subjectTextField.getText().length() == 0) {
                    JOptionPane.showMessageDialog(ourEditPanel, myBundle.getString("email.subject.missing"));
                } else {
                    // The worker is built from the saved account fields as they are at this
                    // moment, not from the preference widgets.
                    SendEmailWorker sendEmailWorker = new SendEmailWorker(
                            smtpAccountSSL ? "smtps" : "smtp",
                            smtpAccountHost,
                            portInt,
                            smtpAccountUser,
                            smtpAccountPassword);
                    // Addresses and content reach the worker through its public fields, which must
                    // be set before execute.
                    sendEmailWorker.toAddresses = toAddresses;
                    sendEmailWorker.ccAddresses = ccAddresses;
                    sendEmailWorker.bccAddresses = bccAddresses;
                    sendEmailWorker.subject = ourEditPanel.subjectTextField.getText();
                    sendEmailWorker.message = ourEditPanel.messageText.getText();
                    sendEmailWorker.emailAttachment = emailAttachment;
                    sendEmailWorker.emailAttachmentName = emailAttachmentName;
                    sendEmailWorker.execute();

                    // The dialog closes without deleting the zip, because the worker still needs
                    // it; SendEmailWorker.done deletes it after the attempt.
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            }
        });


        ourEditPanel.cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
                // Cancelling discards the temp zip along with the dialog.
                emailAttachment.delete();
            }
        });
        ourEditPanel.subjectTextField.addKeyListener(new KeyListener() {

            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                // Keeps the dialog title equal to the subject as it is typed.
                dialog.setTitle(ourEditPanel.subjectTextField.getText());

            }
        });

        // With modality this call blocks until a cancel, close or send disposes the dialog.
        dialog.setVisible(true);

    }

    /**
     * Tests the account by opening an authenticated SMTP connection off the event thread, without
     * sending a message; done applies the result.
     */
    private class ValidateWorker extends SwingWorker<Void, Void> {

        private boolean isValid = false;
        private final String prot;
        private final String host;
        private final String user;
        private final String pass;
        private final int port;

        ValidateWorker(final String _prot, final String _host, final int _port, final String _user, final String _pass) {
            prot = _prot;
            host = _host;
            port = _port;
            user = _user;
            pass = _pass;
        }

        protected Void doInBackground() throws Exception {
            SMTPTransport t = null;

            try {

                // create Properties object
                Properties props = new Properties();

                // Property names carry the protocol, for example "mail.smtps.host" and
                // "mail.smtps.auth" when SSL is on, so they match the transport fetched below.
                props.put("mail." + prot + ".host", host);
                props.put("mail." + prot + ".auth", "true");

                // create Session and Transport Objects
                Session session = Session.getInstance(props, null);

                // The session has no authenticator; the credentials are passed to connect instead.
                t = (SMTPTransport) session.getTransport(prot);
                // A successful connect, which authenticates, is the whole test; the finally closes
                // the connection.
                t.connect(host, port, user, pass);
                isValid = true;
            } catch (AuthenticationFailedException ex) {
                // Bad credentials and any other mail failure both leave the account unverified,
                // and the exception is logged.
                Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
                isValid = false;
            } catch (MessagingException msex) {
                Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, msex);
                isValid = false;
            } finally {
                if (t != null) {
                    t.close();
                }
            }
            return null;
        }

        @Override
        public void done() {
            // done runs on the event thread after doInBackground ends, so the widgets are updated
            // here. An exception not caught above still reaches done with isValid false.
            setSmtpAccountIsValid(isValid);

            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    isValid ? myBundle.getString("preference.smtp.account.verify.success.message")
                    : myBundle.getString("preference.smtp.account.verify.fail.message"));

        }
    }

    /**
     * Sends one message with the text and an optional zip attachment off the event thread;
     * recipients and content are set through its public fields before execute.
     */
    private class SendEmailWorker extends SwingWorker<Void, Void> {

        private boolean sendOK = false;
        private final String prot;
        private final String host;
        private final String user;
        private final String pass;
        private final int port;
        public InternetAddress[] toAddresses;
        public InternetAddress[] ccAddresses;
        public InternetAddress[] bccAddresses;
        public String subject;
        public String message;
        public File emailAttachment;
        public String emailAttachmentName;

        SendEmailWorker(final String _prot, final String _host, final int _port, final String _user, final String _pass) {
            prot = _prot;
            host = _host;
            port = _port;
            user = _user;
            pass = _pass;
        }

        protected Void doInBackground() throws Exception {
            SMTPTransport t = null;

            try {

                // create Properties object
                Properties props = new Properties();

                props.put("mail." + prot + ".host", host);
                props.put("mail." + prot + ".auth", "true");

                // create Session and Transport Objects
                Session session = Session.getInstance(props, null);

                // create MimeMessage object & set its fields
                MimeMessage msg = new MimeMessage(session);
                // The From address is the saved account email, not the login user name.
                msg.setFrom(smtpAccountEmail);
                msg.setRecipients(Message.RecipientType.TO, toAddresses);
                // A null CC or BCC array, left by a failed parse, removes that header.
                msg.setRecipients(Message.RecipientType.CC, ccAddresses);
                msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
                msg.setSubject(subject);


                MimeBodyPart textPart = new MimeBodyPart();
                // The body is marked UTF-8, so non-ASCII names in the text arrive intact.
                textPart.setText(message, "UTF-8");

                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(textPart);

                if (null != emailAttachment) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    FileInputStream fis = new FileInputStream(emailAttachment);
                    ByteArrayDataSource bds;
                    try {
                        // ByteArrayDataSource reads the whole zip into memory. The file can then
                        // be closed and later deleted while the message still holds its bytes.
                        bds = new ByteArrayDataSource(fis, "application/zip");
                    } finally {
                        // release the file so it can be deleted once sent
                        fis.close();
                    }
                    attachment.setDataHandler(new DataHandler(bds));
                    // The content type and file name make the part appear as a named zip
                    // attachment in mail clients.
                    attachment.setHeader("Content-Type", "application/zip");
                    attachment.setFileName(emailAttachmentName);
                    mp.addBodyPart(attachment);
                }

                msg.setContent(mp);
                t = (SMTPTransport) session.getTransport(prot);
                t.connect(host, port, user, pass);
                // getAllRecipients joins To, CC and BCC, so every parsed address receives the
                // message.
                t.sendMessage(msg, msg.getAllRecipients());

                sendOK = true;
            } catch (MessagingException msex) {
                // Any mail or file error marks the send failed and is logged; no retry is made.
                sendOK = false;
                Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, msex);
            } catch (FileNotFoundException ex) {
                sendOK = false;
                Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                sendOK = false;
                Logger.getLogger(Email.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (t != null) {
                    t.close();
                }
            }
            return null;
        }

        @Override
        public void done() {

            // The zip is deleted whatever the outcome, so after a failed send a new transfer is
            // needed to try again.
            if (emailAttachment != null) {
                emailAttachment.delete();
            }

            JOptionPane.showMessageDialog(Application.getJFrame(),
                    sendOK ? myBundle.getString("email.message.sent")
                    : myBundle.getString("email.message.failed"));

        }
    }
}
