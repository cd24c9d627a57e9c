/*
 * Receives DICOM images over the network and imports them into the application's media database.
 * At application start, processGo launches the dcm4che dcmrcv batch receiver as a child process on
 * the database host when auto-start is set. At user login, a timer starts polling the receive
 * folder every 30 seconds after a two-minute delay. Once a poll sees the same nonzero file count
 * as the one before, getFiles decodes each file through openWithDICOM, which fills the shared
 * fileMedia buffer. It then groups the images into import sessions by study ID and accession
 * number, and deletes each file unless its import failed. The single settings entry in dicomInfo
 * is loaded from properties in initialize, edited through the config panel and commandUpdate, and
 * saved back.
 */
package com.renreria.lisa.modules.dicom.receiver;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.acquire.AcquireMediaListener;
import com.renreria.lisa.modules.acquire.AcquireMediaService;
import com.renreria.lisa.modules.data.importmedia.ImportMediaListService;
import com.renreria.lisa.modules.database.derby.standalone.SubprocessStreamSink;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.metadata.helper.MetaDataHelperService;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import org.dcm4che2.data.DicomObject;

public class DicomReceiver extends Module implements ApplicationGoListener, UserChangeListener, AcquireMediaListener {

  private DebuggerService bug;

  private GuiService guiService;

  private OrmService ormService;

  private ModeService modeService;

  private I18NService i18n;

  private ResourceBundle myBundle = null;

  private TreatmentService treatmentService = null;

  private PropertiesService propertiesService;

  private UserService userService;

  private ImportMediaListService importMediaListService;

  private MetaDataHelperService metaDataHelperService;

  private AcquireMediaService acquireMediaService;

  private FormatService formatService;

  /**
   * Hand-off buffer between openWithDICOM, which appends one wrapper per readable file, and
   * getFiles, which reads index 0 and clears the list after each file; it must be empty when a
   * file is opened.
   */
  private List<MediaSourceWrapper> fileMedia = new ArrayList<>();

  /**
   * Its background thread runs checkForFiles, so getFiles and openWithDICOM execute on the timer
   * thread, not the GUI thread.
   */
  private Timer timer = new Timer();

  /**
   * Written by each poll: files and numberOfFiles hold the latest listing, and lastCount holds the
   * count from the poll before, so two equal nonzero counts 30 seconds apart mean the folder has
   * settled.
   */
  private File[] files;
  int numberOfFiles;
  int lastCount = 0;

  /**
   * Holds exactly one entry once loadDicomList has run; every other method reads index 0, so they
   * all need loadDicomList to have run first.
   */
  public List<DicomReceiveInfo> dicomInfo = new ArrayList<>();

  /**
   * Set by displayDicomReceiveConfigDialog and read by commandUpdate, which therefore must come
   * after it.
   */
  private DicomReceiveConfigPanel panel = null;

  /**
   * Set at login when polling starts; destroy uses it to decide whether to end the receiver
   * process.
   */
  boolean receiverRunning = false;

  private Process receiverProcess = null;

  /**
   * True between acquireStartEvent and acquireEndEvent; while it is set, each poll does nothing,
   * not even update lastCount.
   */
  boolean activeAcquire = false;

  @Override
  public List<String> moduleDependencies() {
    // Names of the modules looked up in initialize; each is cast there to its service type.
    return Arrays.asList("debugger", "gui", "orm", "format", "mode", "i18n", "treatment", "properties", "user",
        "metadatahelper", "importmedia", "acquire");
  }

  @Override
  public void initialize(Properties properties) throws ApplicationException {
    ModuleManager mm = Application.getUtilities().getModuleManager();
    bug = (DebuggerService) mm.getModule("debugger");
    guiService = (GuiService) mm.getModule("gui");
    ormService = (OrmService) mm.getModule("orm");
    modeService = (ModeService) mm.getModule("mode");
    i18n = (I18NService) mm.getModule("i18n");
    treatmentService = (TreatmentService) mm.getModule("treatment");
    propertiesService = (PropertiesService) mm.getModule("properties");
    userService = (UserService) mm.getModule("user");
    metaDataHelperService = (MetaDataHelperService) mm.getModule("metadatahelper");
    importMediaListService = (ImportMediaListService) mm.getModule("importmedia");
    acquireMediaService = (AcquireMediaService) mm.getModule("acquire");
    formatService = (FormatService) mm.getModule("format");

    i18n.registerDefaultRB(this, "com.renreria.lisa.modules.dicom.receiver.DicomReceiveText");
    myBundle = i18n.getBundle("com.renreria.lisa.modules.dicom.receiver.DicomReceiveText");

    // In viewer-only mode no listeners are registered and dicomInfo stays empty, so neither the
    // receiver nor polling is ever started.
    if (modeService.isViewerOnlyMode()) {
      return;
    }
    acquireMediaService.addAcquireMediaListener(this);
    userService.addUserChangeListener(this);
    mm.registerApplicationGoListener(this);
    // Must finish before login or processGo, since both read dicomInfo.get(0).
    loadDicomList();
  }

  @Override
  public void destroy() throws ApplicationException {
    if (receiverRunning && receiverProcess != null) {
      // This runs only when login started polling. It ends the receiver that processGo started,
      // with the processes it started in turn, and no other process.
      receiverProcess.descendants().forEach(ProcessHandle::destroy);
      receiverProcess.destroy();
    }
  }

  @Override
  public void processGo() throws ApplicationException {
    DicomReceiveInfo dicomInfoFile = dicomInfo.get(0);
    File destination = Application.getUtilities().getCurrentWorkingDirectoryAsFile();
    // The working directory is quoted and joined to the folder with a backslash for the batch
    // command line; for a directory C:\app and the default folder this gives "C:\app"\dcmrcv.
    String receiverdest = "\"" + destination.getPath() + "\"\\" + dicomInfoFile.folder;

    if (modeService.isDatabaseHost() && dicomInfoFile.autoStart) {
      try {
        // Builds the argument line as AET:port followed by -dest and the destination, e.g. with
        // the default port it reads AET:4006 -dest "C:\app"\dcmrcv.
        String arg = dicomInfoFile.AET + ":" + dicomInfoFile.port + " -dest " + receiverdest;
        // The handle is kept so destroy can end this process and its descendants.
        receiverProcess = Runtime.getRuntime().exec("dcm4che/bin/dcmrcv.bat " + arg);
        // Its output is read as it comes, so the receiver never blocks on a full pipe.
        new Thread(new SubprocessStreamSink("dcmrcv", receiverProcess.getInputStream())).start();
        new Thread(new SubprocessStreamSink("dcmrcv", receiverProcess.getErrorStream())).start();
      } catch (IOException e) {
        // A failed launch is only logged; polling still starts at login.
        bug.logMessage(this, "Error Starting the DICOM receiver" + e.toString());
      }
    }
  }

  @Override
  public void processGoVisual() throws ApplicationException {
  }

  /**
   * Get the files from the receiver directory to import.
   * 
   * @param files a list of the files to be imported
   */
  private void getFiles(File[] files) throws ApplicationException, OrmException {
    // Tracks whether a session is open, so it is ended before the next one starts and after the
    // loop.
    boolean importIsOpen = false;

    int index;
    // Counts files that produced no media; index == skipped below holds only for the first file
    // that did. For an unreadable X followed by Y, X makes skipped 1, and Y at index 1 opens the
    // session.
    int skipped = 0;
    // Local copy that shadows the field of the same name; it bounds the loop and the progress bar.
    int numberOfFiles = files.length;
    MediaItem m;
    String studyID = null;
    // Study ID and accession of the previous file; both start null, so the first file relies on
    // the index check.
    String lastStudyID = null;
    String accession = null;
    String lastAccession = null;

    for (index = 0; index < numberOfFiles; index++) {
      guiService.setGuiWaitText(myBundle.getString("Dicom.Receive.load.image") + files[index].getPath());

      try {
        // If it looks like a DICOM file, open it with the codec
        if (files[index].getPath().toLowerCase().endsWith(".dcm")
            || files[index].getPath().toLowerCase().endsWith(".dic")
            || files[index].getPath().toLowerCase().endsWith("0")
            || files[index].getPath().toLowerCase().endsWith("1") || files[index].getPath().toLowerCase().endsWith("2")
            || files[index].getPath().toLowerCase().endsWith("3") || files[index].getPath().toLowerCase().endsWith("4")
            || files[index].getPath().toLowerCase().endsWith("5") || files[index].getPath().toLowerCase().endsWith("6")
            || files[index].getPath().toLowerCase().endsWith("7") || files[index].getPath().toLowerCase().endsWith("8")
            || files[index].getPath().toLowerCase().endsWith("9")) {
          // Any other name leaves fileMedia empty, so the file is deleted below without being
          // opened.
          openWithDICOM(files[index]);
        }
      } catch (ApplicationException ae) {
        bug.logMessage(this, ae.getMessage());
      }

      // openWithDICOM adds nothing for a file it cannot read (or one not named as DICOM): such a
      // file is skipped and removed like an imported one.
      if (fileMedia.isEmpty()) {
        skipped++;
        files[index].delete();
        continue;
      }
      // Only the first wrapper is used; each openWithDICOM call adds at most one.
      m = fileMedia.get(0).getMedia();

      studyID = m.getMetaDataValue("study.id");
      accession = m.getMetaDataValue("image.accession");
      // Set when the import fails; the file is then kept, so the next poll tries it again.
      boolean failed = false;

      // Check study id and accession number, and import if they have changed
      if ((index == skipped) || (studyID != null && !studyID.equals(lastStudyID))
          || (accession != null && !accession.equals(lastAccession))) {

        // A session opens for the first file with media, or when a non-null study ID or accession
        // differs from the previous file's; a null value never forces one. For A and B of study 1
        // and then C of study 2, A opens a session, B joins it, and C ends it and opens another.
        try {
          if (importIsOpen) {
            importMediaListService.endImportSession();
          }

          metaDataHelperService.recreateMissingData(m);

          // When this returns true, the buffer is cleared and no session is marked open, so a
          // following file opens one only if its study or accession changes; this image is still
          // imported below.
          if (importMediaListService.startImportSession(m, false)) {
            fileMedia.clear();
            guiService.setGuiWait(false);
            importIsOpen = false;
          } else {
            importIsOpen = true;
          }
        } catch (ApplicationException exception) {
          // A failed session start marks the file failed but does not stop the import attempt
          // below.
          failed = true;
          bug.logMessage(this, "Error importing " + files[index].getPath() + ": " + exception);
        } catch (OrmException exception) {
          failed = true;
          bug.logMessage(this, "Error importing " + files[index].getPath() + ": " + exception);
        }
      }

      bug.logMessage(this, "importing the image");

      try {
        // Called again because the session branch is skipped for files that join an open session.
        metaDataHelperService.recreateMissingData(m);
        importMediaListService.importImage(m);
      } catch (ApplicationException exception) {
        failed = true;
        bug.logMessage(this, "Error importing " + files[index].getPath() + ": " + exception);
      } catch (IOException e) {
        failed = true;
        bug.logMessage(this, "Error importing " + files[index].getPath() + ": " + e);
      } catch (OrmException exception) {
        failed = true;
        bug.logMessage(this, "Error importing " + files[index].getPath() + ": " + exception);
      }
      // Updated even after a failure, so a later file of the same study does not reopen a session.
      lastStudyID = studyID;
      lastAccession = accession;

      fileMedia.clear();
      // Reports the zero-based index of the file just handled against the total.
      guiService.setGuiWaitProgress(index, numberOfFiles);

      // Delete the file, unless its import failed
      if (!failed)
        files[index].delete();
    }

    // end import
    guiService.setGuiWait(false);
    // Closes the session left open by the last group of files.
    if (importIsOpen)
      importMediaListService.endImportSession();
  }

  private void startReceiver() throws ApplicationException {
    // First poll after 120000 ms (two minutes), then every 30000 ms; each login adds another task
    // to the current timer.
    timer.schedule(new checkForFiles(), 120000, 30000); // Add task to scheduler
  }

  /**
   * Open the DICOM file with the codec
   * 
   * @param f the DICOM file to be opened
   */
  private void openWithDICOM(File f) throws ApplicationException {
    bug.logMessage(this, "Reading DICOM file: " + f.getPath());
    DicomCodec codec = new DicomCodec();
    // The codec returns the metadata; the image decoded by the same read comes from getReadImage.
    DicomObject dcmo = codec.readFile(f);
    BufferedImage image = codec.getReadImage();

    // An unreadable image shows a modal message naming the file, which holds up the poll until it
    // is dismissed; nothing is added to fileMedia, so getFiles deletes the file.
    if (image == null) {
      JOptionPane.showMessageDialog(Application.getJFrame(),
          myBundle.getString("Dicom.Receive.Invalid.File") + f.getName());
      return;
    }

    // Set up the wrapper
    ImageWrapper imageWrapper = new ImageWrapper();
    imageWrapper.setSourceImage(image);

    imageWrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
    imageWrapper.setTreatmentStack(treatmentService.getTreatmentStack());
    imageWrapper.setAnnotationStack(treatmentService.getAnnotationStack());
    imageWrapper.setMetaDataStack(treatmentService.getMetaDataStack());

    // Enhance very deep (16 bit for example) images
    if (image.getColorModel().getComponentSize(0) == 16) {
      imageWrapper.getPreTreatmentStack().addOperator(treatmentService.getTreatment("window.level.gamma"));
    }

    // Copy the meta-data
    DicomCodec.copyMetaData(dcmo, imageWrapper);

    // Labelled with a localized source name; getFiles takes the wrapper from index 0.
    fileMedia.add(new MediaSourceWrapper(imageWrapper, myBundle.getString("Dicom.Receive.media.source.base")));
  }

  /**
   * Persists only the first entry, writing autoStart as yes or no so that loadDicomList can read
   * it back.
   */
  private void saveDicomList() throws ApplicationException {
    DicomReceiveInfo dicomFile = dicomInfo.get(0);

    if (dicomFile.autoStart) {
      propertiesService.setProperty(this, "dicom.receive.default", "yes");
    } else {
      propertiesService.setProperty(this, "dicom.receive.default", "no");
    }

    propertiesService.setProperty(this, "dicom.receive.folder", dicomFile.folder);
    propertiesService.setProperty(this, "dicom.receive.port", dicomFile.port);
    propertiesService.setProperty(this, "dicom.receive.aet", dicomFile.AET);
  }

  public void loadDicomList() throws ApplicationException {
    dicomInfo.clear();

    DicomReceiveInfo dicomFile = null;

    dicomFile = new DicomReceiveInfo();
    // Missing properties fall back to folder dcmrcv and port 4006; the default AE title depends on
    // whether the dental format is active.
    dicomFile.folder = propertiesService.getProperty(this, "dicom.receive.folder", "dcmrcv");
    dicomFile.port = propertiesService.getProperty(this, "dicom.receive.port", "4006");
    if (formatService.isDentalFormat()) {
      dicomFile.AET = propertiesService.getProperty(this, "dicom.receive.aet", "IMAGEWORKS");
    } else
      dicomFile.AET = propertiesService.getProperty(this, "dicom.receive.aet", "VAVSER");

    // Read without a default: only yes or no, in any case, sets autoStart; a missing or other
    // value keeps the constructor's false.
    String yesOrNo = propertiesService.getProperty(this, "dicom.receive.default");
    if (yesOrNo != null) {
      if (yesOrNo.equalsIgnoreCase("yes")) {
        dicomFile.autoStart = true;
      } else if (yesOrNo.equalsIgnoreCase("no")) {
        dicomFile.autoStart = false;
      }
    }

    dicomInfo.add(dicomFile);
  }

  public DicomReceiveConfigPanel displayDicomReceiveConfigDialog() throws ApplicationException {
    // Each call makes a new panel and replaces the field that commandUpdate reads.
    panel = new DicomReceiveConfigPanel();

    // Internationalization
    panel.autoStartEnableLabel.setText(myBundle.getString("Dicom.Receive.Auto.Start.Label"));
    panel.addressLabel.setText(myBundle.getString("Dicom.Receive.Address.Label"));
    panel.portLabel.setText(myBundle.getString("Dicom.Receive.Port.Label"));
    panel.AETLabel.setText(myBundle.getString("Dicom.Receive.AE.Label"));
    panel.jLabel1.setText(myBundle.getString("Dicom.Receive.save.message"));

    // ToolTips
    panel.addressLabel.setToolTipText(myBundle.getString("Dicom.Receive.Address.Tooltip"));
    panel.portLabel.setToolTipText(myBundle.getString("Dicom.Receive.Port.Tooltip"));
    panel.AETLabel.setToolTipText(myBundle.getString("Dicom.Receive.AE.Tooltip"));

    // Set initial values
    DicomReceiveInfo dicomInfoFile = dicomInfo.get(0);
    panel.addressTextField.setText(dicomInfoFile.folder);
    panel.AETTextField.setText(dicomInfoFile.AET);
    panel.portTextField.setText(dicomInfoFile.port);
    panel.autoStartEnableCheckBox.setSelected(dicomInfoFile.autoStart);
    return panel;
  }

  public void commandUpdate() throws ApplicationException {
    // Gather User Input
    String folder = panel.addressTextField.getText().trim();
    String port = panel.portTextField.getText().trim();
    String AET = panel.AETTextField.getText().trim();
    boolean autoStart = panel.autoStartEnableCheckBox.isSelected();

    // Warn if something is missing
    if (folder.length() == 0 || port.length() == 0) {
      JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Receive.Incomplete.Data.Message"));
      return;
    }

    boolean warnRestart = false;
    // Grab existing dicomInfo
    DicomReceiveInfo dicomInfoFile = dicomInfo.get(0);
    // Warn of restarting if address, port and aet have changed
    if ((dicomInfoFile.folder == null || !folder.equals(dicomInfoFile.folder))
        || (dicomInfoFile.port == null || !port.equals(dicomInfoFile.port))
        || (dicomInfoFile.AET == null || !AET.equals(dicomInfoFile.AET))) {
      warnRestart = true;
    }

    // Update
    dicomInfoFile.autoStart = autoStart;
    dicomInfoFile.folder = folder;
    dicomInfoFile.port = port;
    dicomInfoFile.AET = AET;

    saveDicomList();

    if (warnRestart)
      JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Receive.restart.msg"),
          myBundle.getString("Dicom.Receive.restart.title"), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Settings for one receiver: the auto-start flag, and the receive folder, port and AE title, all
   * kept as strings.
   */
  public class DicomReceiveInfo {
    public boolean autoStart;
    public String folder;
    public String port;
    public String AET;

    public DicomReceiveInfo() {
      autoStart = false;
    }

    public DicomReceiveInfo(boolean autoStart, String folder, String port, String AET) {
      this.autoStart = autoStart;
      this.folder = folder;
      this.port = port;
      this.AET = AET;
    }
  }

  @Override
  public void userLoginEvent(String userID) throws ApplicationException {
    DicomReceiveInfo dicomFile = dicomInfo.get(0);

    // The same condition processGo uses to launch the receiver, so polling runs only where the
    // receiver may run.
    if (modeService.isDatabaseHost() && dicomFile.autoStart) {
      startReceiver();
      receiverRunning = true;
    }
  }

  @Override
  public boolean okayToLogout(String userID) throws ApplicationException {
    // Always return true
    return true;
  }

  @Override
  public void userLogoutEvent(String userID) throws ApplicationException {
    // Stops polling; receiverRunning stays set, so destroy still ends the receiver process.
    timer.cancel();
    // A cancelled timer cannot be reused, so prepare a fresh one for the next login
    timer = new Timer();
  }

  private class checkForFiles extends TimerTask {
    public void run() {
      if (activeAcquire == false) {
        // Saves the previous count before relisting, so that the two can be compared.
        lastCount = numberOfFiles;

        // Obtain the folder name from the properties
        DicomReceiveInfo dicomFile = dicomInfo.get(0);

        // A relative folder name resolves against the JVM's working directory.
        File destination = new File(dicomFile.folder);

        // If the destination directory does not exist, return
        if (!destination.exists()) {
          return;
        }

        files = destination.listFiles();

        numberOfFiles = files.length;

        // If the number of files hasn't changed in 30 seconds
        // and the number of files isn't 0, then start import
        if (lastCount != 0 && numberOfFiles != 0 && lastCount == numberOfFiles) {
          try {
            // Exceptions from getFiles are caught here and ignored; the next poll retries any file
            // still in the folder.
            getFiles(files); // Retrieve files for import to LISA
          } catch (ApplicationException ex) {
          } catch (OrmException ex) {
          }
        }
      }
    }
  }

  // Skip file checks while an acquire is active

  @Override
  public void acquireStartEvent() throws ApplicationException {
    // Set by the acquire service through this listener; checkForFiles skips its work while it is
    // true.
    activeAcquire = true;
  }

  @Override
  public void acquireEndEvent() throws ApplicationException {

    // Lets the next poll list and import again.
    activeAcquire = false;
  }

}
