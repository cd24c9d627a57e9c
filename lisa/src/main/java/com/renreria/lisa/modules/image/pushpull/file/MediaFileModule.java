/*
 * Reads images from disk into the application and writes images back to disk in DICOM, JPEG, PNG,
 * BMP or TIFF form. On import, a menu action opens a file chooser and routes each chosen file to a
 * DICOM or JAI reader. Each reader wraps its image in an ImageWrapper inside a MediaSourceWrapper
 * and appends it to fileMedia, which the push/pull dialog then offers as a source. A DICOMDIR
 * import instead walks the directory records and feeds each referenced image straight into an
 * import session. On export, the sink callbacks or the PSSC commands fill mySinkImages and then
 * run saveFile; saveFile sets msw to each image in turn and calls saveWithDICOM or saveWithJAI.
 * lastSaveDir is shared by every chooser and is also the base folder for DICOMDIR paths, while the
 * cluster property file.export.extension picks the DICOM file suffix.
 */
package com.renreria.lisa.modules.image.pushpull.file;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.importmedia.ImportMediaListService;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.MenuService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuSeparatorWrapper;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.metadata.helper.MetaDataHelperService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.pssc.PSSCListener;
import com.renreria.lisa.modules.pssc.PSSCService;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.Tag;
import org.dcm4che2.media.DicomDirReader;

/**
 * Registers as media source "fileImport", media sink "fileExport", PSSC listener "export",
 * preference contributor and properties listener, so its methods are driven by those services as
 * well as by its own menu items.
 */
public class MediaFileModule extends Module
		implements MediaSource, MediaSink, PreferenceListener, PropertiesListener, PSSCListener, MediaFileService {

	/**
	 * Assigned in initialize and used in openPreferenceDialog to build the extension radio group.
	 */
	@SuppressWarnings("unused")
	private GuiParameterService guiParameterService = null;

	private InvokerService invokerService = null;


	/**
	 * Supplies the treatment, annotation and metadata stacks attached to every image read from
	 * disk, and the window/level operator added for 16-bit images.
	 */
	TreatmentService treatmentService = null;

	/**
	 * Obtained from the GUI service in initialize; setupMenus registers the two File menu items
	 * and the separator with it.
	 */
	MenuService menuService = null;

	/**
	 * Holds every user-facing string and several metadata values; it is loaded in initialize
	 * before setupMenus, which reads menu labels from it.
	 */
	private ResourceBundle myBundle = null;

	/**
	 * Debug log sink for tag dumps, file paths and progress notes.
	 */
	private DebuggerService bug;

	private MediaPushPullService imagePushPullService;
	private MediaPushPullGuiService imagePushPullGuiService;
	private PSSCService psscService;
	private ImportMediaListService importMediaListService;

	private GuiService guiService;
	private OrmService ormService;
	private MetaDataHelperService metaDataHelperService;
	private PreferenceService preferenceService = null;
	private PropertiesService propertiesService = null;

	private IconGeneratorService iconService = null;

	private SeriesDAO seriesDAO;
	private StudyDAO studyDAO;
	private PatientDAO patientDAO;

	/**
	 * Public and shared by the import, DICOMDIR and save choosers, so each chooser opens where the
	 * previous one was approved; extractFilenames also resolves DICOMDIR file IDs against it, so
	 * it must name the DICOMDIR's folder before a scan starts.
	 */
	public File lastSaveDir = null;

	/**
	 * Set to true at the end of openFile, after files have been read.
	 */
	public boolean fileImport = false;

	/**
	 * The filter chosen in the last approved save dialog; saveFile reselects it next time, and
	 * each PSSC command replaces it with a JPEG filter before calling saveFile.
	 */
	private FileFilter lastSaveFilter = null;

	/**
	 * Images read by the current import, in the order the files were chosen; it is cleared at the
	 * start of each chooser pass and handed out as the source list. During a DICOMDIR import it
	 * holds at most the image of the file being imported.
	 */
	private List<MediaSourceWrapper> fileMedia = new ArrayList<MediaSourceWrapper>();
	/**
	 * Images to export; set by transferringImagesToSink or by a PSSC command, walked by saveFile,
	 * and cleared when the options dialog is cancelled.
	 */
	private List<MediaSourceWrapper> mySinkImages;
	/**
	 * The image that saveWithJAI and saveWithDICOM write; saveFile moves it to each entry of
	 * mySinkImages in turn, and setMediaSourceWrapper sets it for callers outside saveFile.
	 */
	private MediaSourceWrapper msw = null;

	/**
	 * The export* flags hold the user's choice of which stacks are applied to exported images;
	 * their current values seed the checkboxes, so a choice carries over to the next export.
	 */
	private boolean exportPreTreatmentStack = true;
	private boolean exportTreatmentStack = true;
	private boolean exportAnalysisTool = false;
	private boolean exportAnnotationStack = true;
	private boolean exportDemographicStack = true;

	@SuppressWarnings("unused")
	private boolean exportPreDemographicStack = true;

	/**
	 * The isPresent* flags record whether the inspected image has each stack;
	 * getCommonExportControls uses them to grey out checkboxes for stacks that do not exist.
	 */
	private boolean isPresentPreTreatmentStack = false;
	private boolean isPresentTreatmentStack = false;
	private boolean isPresentAnalysisTool = false;
	private boolean isPresentAnnotationStack = false;
	private boolean isPresentDemographicStack = false;

	@SuppressWarnings("unused")
	private boolean isPresentPreDemographicStack = false;

	/**
	 * The checkbox fields are recreated on every call to getCommonExportControls; their listeners
	 * write straight back into the matching export* flags.
	 */
	private GuiParameterBoolean exportPreTreatmentStackCheckBox = null;
	private GuiParameterBoolean exportTreatmentStackCheckBox = null;
	private GuiParameterBoolean exportAnalysisToolStackCheckBox = null;
	private GuiParameterBoolean exportAnnotationStackCheckBox = null;
	private GuiParameterBoolean exportDemographicStackCheckBox = null;
	@SuppressWarnings("unused")
	private GuiParameterBoolean exportPreDemographicStackCheckBox = null;

	private GuiParameterSlider exportScaleSlider = null;

	/**
	 * Output scale applied while rendering an image for export; getCommonExportControls resets it
	 * to 1 before each options dialog.
	 */
	private double exportScale = 1;

	private GuiParameterString exportImageWidthString = null;

	/**
	 * Derived as round(exportScale * preScaleImageWidth); with a 1024-pixel pre-scale width and
	 * scale 1 it is 1024.
	 */
	private int exportImageWidth = 0;

	/**
	 * Width reported by the image before output scaling; refreshed after getFinalImage(true) on
	 * the first image to export and on every saved image.
	 */
	private int preScaleImageWidth = 0;

	private GuiParameterString exportImageHeightString = null;

	/**
	 * Derived as round(exportScale * preScaleImageHeight), the same way as the width.
	 */
	private int exportImageHeight = 0;

	/**
	 * Height reported by the image before output scaling, refreshed alongside the pre-scale width.
	 */
	private int preScaleImageHeight = 0;

	/**
	 * JPEG quality from 0.0 to 1.0, set by the slider in openJPEGOptionsDialog and passed to the
	 * JPEG encoder for jpg and jp2 output.
	 */
	private float jpegQuality = (float) 1.0;

	/**
	 * Exists only while the preference dialog is open; commitPreferenceDialog and
	 * closePreferenceDialog set it back to null.
	 */
	private GuiParameterRadio fileExtnRadio;

	/**
	 * Set by the radio listener and checked in commitPreferenceDialog, so the cluster property is
	 * written only when the user touched the radio group.
	 */
	private boolean prefChanged = false;

	/**
	 * One of "dcm", "dic" or "noextn" as loaded by getProperties; it stays null until the first
	 * successful load and keeps its previous value when a load throws.
	 */
	private String fileExtensionType = null;

	private String oldFileExtensionType = null;

	/**
	 * Series gathered by the latest PSSC command; each command builds a new list before assigning
	 * it to mySinkImages.
	 */
	private List<MediaSourceWrapper> mediaList = new ArrayList<MediaSourceWrapper>();

	/**
	 * Reused by psscCommandEvent(List) to hold the studies of the patient being processed.
	 */
	private List<StudyListDTO> studies = new ArrayList<StudyListDTO>();

	/**
	 * Reused by the PSSC commands to hold the series of the study being processed.
	 */
	private List<SeriesEntity> seriesList = new ArrayList<SeriesEntity>();

	/**
	 * Lists "guiconfig" plus every module name that initialize fetches from the module manager.
	 */
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("guiconfig", "debugger", "gui", "parameters", "i18n", "invoker", "imagepushpull",
				"imagepushpullgui", "importmedia", "pssc", "orm", "metadatahelper", "preferences", "parameters", "icon",
				"properties", "treatment", "seriesdao", "studydao", "patientdao");
	}

	/**
	 * Looks up all collaborating services, loads the resource bundle, registers this module with
	 * the push/pull, properties, preference and PSSC services, and finally builds the menus.
	 */
	@Override
	public void initialize(Properties props) throws ApplicationException {
		ModuleManager mm = Application.getUtilities().getModuleManager();

		guiService = (GuiService) Application.getUtilities().getModuleManager().getModule("gui");
		menuService = guiService.getMenuManager();
		invokerService = (InvokerService) mm.getModule("invoker");
		I18NService i18n = (I18NService) mm.getModule("i18n");
		imagePushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
		imagePushPullGuiService = (MediaPushPullGuiService) mm.getModule("imagepushpullgui");
		treatmentService = (TreatmentService) mm.getModule("treatment");
		importMediaListService = (ImportMediaListService) mm.getModule("importmedia");
		ormService = (OrmService) mm.getModule("orm");
		metaDataHelperService = (MetaDataHelperService) mm.getModule("metadatahelper");
		bug = (DebuggerService) mm.getModule("debugger");
		preferenceService = (PreferenceService) mm.getModule("preferences");
		guiParameterService = (GuiParameterService) mm.getModule("parameters");
		iconService = (IconGeneratorService) mm.getModule("icon");
		propertiesService = (PropertiesService) mm.getModule("properties");
		psscService = (PSSCService) mm.getModule("pssc");

		seriesDAO = (SeriesDAO) mm.getModule("seriesdao");
		studyDAO = (StudyDAO) mm.getModule("studydao");
		patientDAO = (PatientDAO) mm.getModule("patientdao");

		// The default bundle is registered before getBundle so that the lookup below can resolve
		// it.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.pushpull.file.MediaFileModule");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.image.pushpull.file.MediaFileModule");

		// Registration under these names is what lets the push/pull dialog list this module as a
		// source and a sink.
		imagePushPullService.registerMediaSource("fileImport", this);
		imagePushPullService.registerMediaSink("fileExport", this);

		propertiesService.addPropertiesListener(this);
		preferenceService.registerPreferenceListener(this);

		// The "export" name is the PSSC command that triggers the three psscCommandEvent
		// overloads.
		psscService.registerPSSCListener("export", this);

		// Runs last because the menu labels need myBundle and the menu helpers need menuService,
		// both set above.
		setupMenus();

	}

	/**
	 * Does nothing; no listener or source registration is undone here.
	 */
	@Override
	public void destroy() throws ApplicationException {
	}

	/**
	 * Adds two File menu entries at weight -4, "import" and "dicomdir", followed by a separator
	 * one weight heavier (-4 + 1 = -3).
	 */
	private void setupMenus() throws ApplicationException {
		MenuItemWrapper menuItem = new MenuItemWrapper(myBundle.getString("menu.file.import.text"));
		menuItem.setWeight(-4);
		menuItem.setMenuPath("file");
		menuItem.setName("import");
		menuItem.setToolTipText(myBundle.getString("menu.file.import.tooltip"));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// openFile returns false when the chooser is cancelled, so no dialog is shown.
					if (!openFile()) {
						return;
					}

					// Offer the gathered files in the push dialog.

					showPushDialog();

				} catch (ApplicationException e) {
					// Any ApplicationException from reading or from the dialog is passed to
					// requestApplicationShutdown.
					Application.getUtilities().requestApplicationShutdown(e);
				}
			}
		});
		menuService.registerMenuHelper(menuItem);

		menuItem = new MenuItemWrapper(myBundle.getString("menu.file.dicomdir.text"));
		menuItem.setWeight(-4);
		menuItem.setMenuPath("file");
		menuItem.setName("dicomdir");
		menuItem.setToolTipText(myBundle.getString("menu.file.dicomdir.tooltip"));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// openDicomDir imports the images itself; showPushDialog only opens when
					// fileMedia has entries, and openDicomDir clears fileMedia after each imported
					// image.
					if (!openDicomDir()) {
						return;
					}

					// Offer the gathered files in the push dialog.
					showPushDialog();

				} catch (ApplicationException e) {
					Application.getUtilities().requestApplicationShutdown(e);
				}
			}
		});
		menuService.registerMenuHelper(menuItem);

		MenuSeparatorWrapper menuSep = new MenuSeparatorWrapper();
		menuSep.setMenuPath("file");
		// Weight is derived from the second menu item, so the separator sorts just after the two
		// entries.
		menuSep.setWeight(menuItem.getWeight() + 1);
		menuService.registerMenuHelper(menuSep);
	}

	/**
	 * Lets the user pick several files, reads each into fileMedia and returns false only when the
	 * first chooser is cancelled. When any file fails, openFile is called again; that call clears
	 * fileMedia if its chooser is approved, and this call still returns true.
	 */
	@SuppressWarnings("deprecation")
	private boolean openFile() throws ApplicationException {
		JFileChooser jfc = new JFileChooser();

		jfc.setMultiSelectionEnabled(true);
		jfc.setAcceptAllFileFilterUsed(true);

		// Set to 0 when any file could not be opened, which brings the chooser up again.
		int openStatus = 1;

		// Reopens in the last approved directory, falling back to the application's working
		// directory on first use.
		if (lastSaveDir != null) {
			jfc.setCurrentDirectory(lastSaveDir);
		} else {
			jfc.setCurrentDirectory(Application.getUtilities().getCurrentWorkingDirectoryAsFile());
		}

		int returnVal = jfc.showOpenDialog(Application.getJFrame());

		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return false;
		}

		// Stored before reading so the next chooser, and a DICOMDIR scan, start from this folder.
		lastSaveDir = jfc.getCurrentDirectory();

		// Cleared before reading so the list holds only this selection.
		fileMedia.clear();

		File[] files = jfc.getSelectedFiles();

		try {
			int count = files.length;

			int i = 0;
			for (File file : files) {
				guiService.setGuiWaitText(myBundle.getString("Status.Message.Reading.File") + file.getName());
				// The counter is pre-incremented, so with 3 files the progress reads 1, 2, 3 of 3.
				guiService.setGuiWaitProgress(++i, count);
				
				// A missing or unreadable file is reported and skipped, and marks the pass as
				// failed so the chooser is shown again.
				if ((!file.exists()) || (!file.canRead())) {
					JOptionPane.showMessageDialog(Application.getJFrame(),
							myBundle.getString("Unable.to.open.file.message") + file.getPath()
									+ myBundle.getString("Skipping.File.Open"));
					openStatus = 0;
					continue;
				}
				try {
					// DICOM is chosen for .dcm or .dic names and for any path whose last character
					// is a digit, such as "IM000123" or "scan.001"; these tests run before the
					// image extension tests.
					if ((file.getPath().toLowerCase().endsWith(".dcm")
							|| (file.getPath().toLowerCase().endsWith(".dic")))
							|| (file.getPath().toLowerCase().endsWith("0")
									|| (file.getPath().toLowerCase().endsWith("1")))
							|| (file.getPath().toLowerCase().endsWith("2")
									|| (file.getPath().toLowerCase().endsWith("3")))
							|| (file.getPath().toLowerCase().endsWith("4")
									|| (file.getPath().toLowerCase().endsWith("5")))
							|| (file.getPath().toLowerCase().endsWith("6")
									|| (file.getPath().toLowerCase().endsWith("7")))
							|| (file.getPath().toLowerCase().endsWith("8")
									|| (file.getPath().toLowerCase().endsWith("9")))) {
						openWithDICOM(file);
					} else if (file.getPath().toLowerCase().endsWith(".jpg")
							|| (file.getPath().toLowerCase().endsWith(".jpeg"))
							|| (file.getPath().toLowerCase().endsWith(".bmp"))
							|| (file.getPath().toLowerCase().endsWith(".tif"))
							|| (file.getPath().toLowerCase().endsWith(".tiff"))
							|| (file.getPath().toLowerCase().endsWith(".orig"))
							|| (file.getPath().toLowerCase().endsWith(".png"))
							|| (file.getPath().toLowerCase().endsWith(".jp2"))) {
						// Image formats that JAI decodes from a seekable stream.
						openWithJAI(file);
					} else if (file.getName().indexOf(".") < 0) {
						openWithDICOM(file);
					} else {
						JOptionPane.showMessageDialog(Application.getJFrame(),
								myBundle.getString("Skipping.File.extension.not.recognized") + file.getName());
						openStatus = 0;
					}

				} catch (ApplicationException e) {
					JOptionPane.showMessageDialog(Application.getJFrame(),
							myBundle.getString("Unable.to.open.file.message") + file.getName() + "\".");
					openStatus = 0;
				}
			}
		} finally {
			// Clears the busy indicator even when an unchecked exception leaves the loop.
			guiService.setGuiWait(false);
		}

		// The repeated chooser lets the user pick again after a failure; its return value is not
		// used here.
		if (openStatus == 0) {
			openFile();
		}

		fileImport = true;
		return true;

	}

	/**
	 * Single-selection chooser for the DICOMDIR file; returns false on cancel or an unreadable
	 * file, otherwise the result of openDicomDir(File).
	 */
	@SuppressWarnings("deprecation")
	private boolean openDicomDir() throws ApplicationException {

		JFileChooser jfc = new JFileChooser();

		jfc.setMultiSelectionEnabled(false);
		jfc.setAcceptAllFileFilterUsed(true);

		if (lastSaveDir != null) {
			jfc.setCurrentDirectory(lastSaveDir);
		} else {
			jfc.setCurrentDirectory(Application.getUtilities().getCurrentWorkingDirectoryAsFile());
		}

		int returnVal = jfc.showOpenDialog(Application.getJFrame());

		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return false;
		}

		// lastSaveDir must hold the DICOMDIR's folder here, because extractFilenames resolves
		// every referenced file against it.
		lastSaveDir = jfc.getCurrentDirectory();

		// Cleared so the import loop in openDicomDir(File) starts from an empty list and can use
		// index 0.
		fileMedia.clear();

		File file = jfc.getSelectedFile();

		if ((!file.exists()) || (!file.canRead())) {
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Unable.to.open.file.message") + file.getPath());
			return false;
		}

		if (openDicomDir(file)) {
			return true;
		}

		return false;
	}

	/**
	 * Opens the push/pull dialog with this module as source and the freshly read images, only when
	 * at least one file was read.
	 */
	private void showPushDialog() throws ApplicationException {
		if (fileMedia.size() > 0) {
			// Only a source is given, so the dialog shows just its send
			// tab.

			imagePushPullGuiService.showPushPullDialog(this, null, null, fileMedia, true);
		}
	}

	/**
	 * Scans a DICOMDIR, collects the image files it references inside lastSaveDir, then imports
	 * them one by one into a single import session started by the first image. Returns true when
	 * the loop finishes or when the first file yields no image; returns false on reader, scan, ORM
	 * or I/O errors or when the session start is cancelled.
	 */
	public boolean openDicomDir(final File directoryFile) throws ApplicationException {
		DicomDirReader dirReader = null;

		try {
			// A file that cannot be opened as a DICOMDIR is reported and the method returns false
			// before anything is imported.
			dirReader = new DicomDirReader(directoryFile);
		} catch (IOException e) {

			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Unable.to.open.file.message") + directoryFile.getPath());
			return false;
		}

		ArrayList<File> fileList = new ArrayList<File>();

		try {
			// The reader is closed after a successful scan, and also when the scan fails.
			extractFilenames(dirReader, dirReader.findFirstRootRecord(), fileList);
			dirReader.close();
		} catch (IOException e) {
			try {
				dirReader.close();
			} catch (IOException ce) {
				bug.logMessage(this, "Unable to close the DICOMDIR reader: " + ce.getMessage());
			}
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Dicom.Dir.File.Error.scanning") + directoryFile.getPath());
			return false;
		}

		// Guards endImportSession in the finally block so a session is ended only if
		// startImportSession succeeded.
		boolean sessionStarted = false;

		try {
			guiService.setGuiWaitText(myBundle.getString("Status.Message.DICOMDIR.importing.images"));

			// With 3 listed files, progress is reported as 0, 1 and 2 of 3, because currentImage
			// is post-incremented after each import.
			int totalImages = fileList.size();
			int currentImage = 0;

			// This next loop imports all the images in dicomdir object.

			for (File listedFile : fileList) {

				guiService.setGuiWaitText(myBundle.getString("Status.Message.Loading.file") + listedFile.getPath());

				bug.logMessage(this, "Loading file: " + listedFile.getPath());

				try {
					// Adds one wrapper to fileMedia, or none when the codec returns no image; an
					// ApplicationException stops the whole import.
					openWithDICOM(listedFile);
				} catch (ApplicationException e) {
					JOptionPane.showMessageDialog(Application.getJFrame(),
							myBundle.getString("Dicom.Dir.File.Error.scanning")
									+ myBundle.getString("import.cancelled"));
					return false;
				}

				// An empty list means this file produced no image; on the first file the import
				// stops and returns true, later files are only skipped.
				if (fileMedia.isEmpty()) {
					if (currentImage == 0) {
						JOptionPane.showMessageDialog(Application.getJFrame(),
								myBundle.getString("Import.Error.Cancelling"));
						return true;
					} else {
						JOptionPane.showMessageDialog(Application.getJFrame(),
								myBundle.getString("Import.Error.Skipping"));
						continue;
					}
				}

				// Index 0 is this file's image because fileMedia is cleared after every import.
				MediaItem media = fileMedia.get(0).getMedia();

				// The first image starts the import session; it is ended
				// with endImportSession() once the loop is left.

				if (currentImage == 0) {

					// Missing metadata is rebuilt before the first image opens the session, and
					// again below before every import, the first image included.
					metaDataHelperService.recreateMissingData(media);

					boolean cancelSession;
					// A true result from startImportSession means the session was cancelled; the
					// list is cleared and sessionStarted stays false, so no end call is made.
					cancelSession = importMediaListService.startImportSession(media, false);
					if (cancelSession) {
						fileMedia.clear();
						guiService.setGuiWait(false);
						return false;
					}
					sessionStarted = true;
				}

				bug.logMessage(this, "importing the image");

				metaDataHelperService.recreateMissingData(media);

				// Each image is imported into the open session, and the list is then cleared so
				// the next file's image lands at index 0.
				importMediaListService.importImage(media);
				fileMedia.clear();
				guiService.setGuiWaitProgress(currentImage++, totalImages);
			}
		} catch (OrmException e) {
			ormService.handleOrmException(e);
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Dicom.Dir.File.Error.scanning") + myBundle.getString("import.cancelled"));
			return false;
		} catch (IOException e) {
			ormService.handleOrmException(e);
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Dicom.Dir.File.Error.scanning") + myBundle.getString("import.cancelled"));
			return false;
		} finally {
			// Runs on every exit path after the scan, including the early returns inside the loop.
			guiService.setGuiWait(false);
			// Ends the import session if one was started.

			if (sessionStarted) {
				try {
					importMediaListService.endImportSession();
				} catch (OrmException e) {
					guiService.setGuiWait(false);
					ormService.handleOrmException(e);
					// A return inside finally replaces any value returned above, so a failing
					// endImportSession makes the method return false.
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Depth-first walk over one sibling list of DICOMDIR records. An IMAGE record becomes a path
	 * built from lastSaveDir plus its ReferencedFileID components; any other record type is
	 * descended into through its first child. Example: components ["DICOM", "IMG001"] under
	 * /media/cd give /media/cd/DICOM/IMG001 on a system whose separator is "/".
	 */
	private void extractFilenames(DicomDirReader dicomDirReader, DicomObject record, ArrayList<File> fileList)
			throws IOException {
		// This loop walks all the records instead of just the image records.

		while (record != null) {
			if (record.getString(Tag.DirectoryRecordType).equals("IMAGE")) {
				String value[] = record.getStrings(Tag.ReferencedFileID);
				// Uses the platform separator, with a backslash only when the property is absent.
				String separator = System.getProperty("file.separator", "\\");
				String filepath = lastSaveDir.getPath();

				for (String component : value) {
					filepath += (separator + component);
				}

				bug.logMessage(this, "Image Found: " + filepath);

				File imageFile = new File(filepath);
				// Keeps only files that resolve inside lastSaveDir, so a component such as ".."
				// cannot point the import outside the DICOMDIR folder.
				if (isInsideDirectory(lastSaveDir, imageFile)) {
					fileList.add(imageFile);
				} else {
					bug.logMessage(this, "Skipping image outside the DICOMDIR folder: " + filepath);
				}

			} else {
				// Descend into the child records of a non-image record.

				DicomObject child = dicomDirReader.findFirstChildRecord(record);
				// Recursion depth follows the record hierarchy, for example patient, study and
				// series records above the image records.
				extractFilenames(dicomDirReader, child, fileList);
			}
			// This next call to the DicomDirReader moves to the next
			// record in the list.

			record = dicomDirReader.findNextSiblingRecord(record);
		}

	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments. The trailing separator stops
	 * a sibling folder from matching: base /data/cd becomes "/data/cd/", so /data/cd2/x.dcm is
	 * rejected while /data/cd/x.dcm is accepted.
	 */
	private boolean isInsideDirectory(File baseDir, File candidate) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return candidate.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Logs the file-set information of a DICOMDIR as text, then hands the same buffer and format
	 * settings to the recursive overload for every record.
	 */
	private void dump(DicomDirReader dicomDirReader) throws IOException {
		DicomObjectToStringParam dump = new DicomObjectToStringParam(true, 64, Integer.MAX_VALUE, 78,
				Integer.MAX_VALUE, "", System.getProperty("line.separator", "\n"));
		StringBuffer sb = new StringBuffer(512);
		dicomDirReader.getFilesetInformation().getDicomObject().toStringBuffer(sb, dump);

		bug.logMessage(this, sb.toString());
		dump(dicomDirReader, dicomDirReader.findFirstRootRecord(), dump, "", sb);
	}

	/**
	 * Logs each record with a hierarchical label built from prefix and a 1-based position, such as
	 * "1.2.3" for the third child of the second child of the first root record. The shared buffer
	 * is reset before each record.
	 */
	private void dump(DicomDirReader dicomDirReader, DicomObject rec, DicomObjectToStringParam dump, String prefix,
			StringBuffer stringBuffer) throws IOException {
		int i = 1;
		while (rec != null) {
			stringBuffer.setLength(0);
			rec.toStringBuffer(stringBuffer, dump);

			bug.logMessage(this, "" + rec.getItemOffset() + ": " + rec.getString(Tag.DirectoryRecordType) + " - "
					+ prefix + i);

			bug.logMessage(this, stringBuffer.toString());

			if (rec.getString(Tag.DirectoryRecordType).equals("IMAGE")) {

				String value[] = rec.getStrings(Tag.ReferencedFileID);
				String separator = System.getProperty("file.separator", "\\");
				// Builds the image path the same way extractFilenames does, without the
				// containment check, for logging only.
				String filepath = lastSaveDir.getPath();

				for (String component : value) {
					filepath += (separator + component);
				}

				bug.logMessage(this, "Image Found: " + filepath);

			} else {
				DicomObject child = dicomDirReader.findFirstChildRecord(rec);
				dump(dicomDirReader, child, dump, prefix + i + '.', stringBuffer);
			}

			rec = dicomDirReader.findNextSiblingRecord(rec);
			i++;
		}

	}

	/**
	 * Decodes a file with JAI's "stream" operator into a BufferedImage and, when the raster band
	 * count differs from the colour space component count, copies it into a plain gray or BGR
	 * image. The result is wrapped with fresh treatment stacks and appended to fileMedia.
	 */
	private void openWithJAI(File file) throws ApplicationException {
		FileSeekableStream fss = null;
		try {
			fss = new FileSeekableStream(file);
		} catch (IOException e) {
			// A failure to open the stream is thrown before the decoding block, so the finally
			// below never sees a null stream.
			throw new ApplicationException("Error creating a seekable stream",
					myBundle.getString("AE.Title.Error.loading.image.file"), e);
		}

		BufferedImage src = null;

		try {

			// Any decoder exception, checked or not, is turned into an ApplicationException; the
			// stream is closed either way.
			RenderedOp roi = JAI.create("stream", fss);

			src = roi.createInstance().getAsBufferedImage();

		} catch (Exception e) {
			throw new ApplicationException("JAI could not interpret the specified file.",
					myBundle.getString("AE.Title.Error.loading.image.file"), e);
		} finally {
			try {
				fss.close();
			} catch (IOException e) {
				bug.logMessage(this, "Unable to close the image file stream: " + e.getMessage());
			}
		}

		int rasterBands = src.getData().getNumBands();
		int colorSpaceComponents = src.getColorModel().getColorSpace().getNumComponents();

		bug.logMessage(this, "Raster bands=" + rasterBands + ", ColorSpace components = " + colorSpaceComponents);

		// A mismatch occurs, for example, with gray plus alpha (2 bands against 1 gray component)
		// or RGBA (4 bands against 3 RGB components).
		if (rasterBands != colorSpaceComponents) {
			BufferedImage newSrc = null;

			int rasterType = src.getData().getDataBuffer().getDataType();
			int width = src.getWidth();
			int height = src.getHeight();

			if (rasterBands == 1 || rasterBands == 2) {

				// Byte data becomes 8-bit gray; any other sample type becomes 16-bit gray.
				if (rasterType == DataBuffer.TYPE_BYTE) {
					newSrc = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
				} else {
					newSrc = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
				}

			} else if (rasterBands == 3 || rasterBands == 4) {
				// Three or four bands become 3-byte BGR, so a fourth band such as alpha is dropped
				// by the copy below.
				newSrc = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			} else {
				// Band counts above 4 are rejected as unreadable.
				throw new ApplicationException("Unrecognized number of bands",
						myBundle.getString("AE.Title.Error.loading.image.file"));
			}

			WritableRaster newRaster = newSrc.getRaster();
			Raster oldRaster = src.getData();
			for (int k = 0; k < height; k++) {
				for (int j = 0; j < width; j++) {
					// Copies only the bands both rasters have: a 4-band source gives 3 bands, a
					// 2-band source gives 1.
					for (int i = 0; i < newRaster.getNumBands() && i < oldRaster.getNumBands(); i++) {
						newRaster.setSample(j, k, i, oldRaster.getSample(j, k, i));
					}
				}
			}

			src = newSrc;
		}

		ImageWrapper iw = new ImageWrapper();

		iw.setSourceImage(src);

		// Each image gets its own stacks from the treatment service, in the same order as in
		// openWithDICOM.
		iw.setPreTreatmentStack(treatmentService.getTreatmentStack());

		iw.setTreatmentStack(treatmentService.getTreatmentStack());

		iw.setAnnotationStack(treatmentService.getAnnotationStack());

		iw.setMetaDataStack(treatmentService.getMetaDataStack());

		// A 16-bit first component, as in TYPE_USHORT_GRAY, adds the window/level/gamma operator
		// to the pre-treatment stack.
		if (src.getColorModel().getComponentSize(0) == 16) { // 16 bit data
			iw.getPreTreatmentStack().addOperator(treatmentService.getTreatment("window.level.gamma"));
		}

		// Both the metadata value and the source label come from the resource bundle.
		iw.setMetaDataValue("hardware.device.sn", myBundle.getString("hardware.device.sn"));

		MediaSourceWrapper msw = new MediaSourceWrapper(iw, myBundle.getString("media.source.base"));

		fileMedia.add(msw);

	}

	/**
	 * Reads a DICOM file through DicomCodec, logs its key pixel tags, and wraps the decoded image
	 * with fresh stacks and the file's DICOM metadata before appending it to fileMedia. When the
	 * codec yields no image the user is told and nothing is added, which callers detect through an
	 * unchanged fileMedia.
	 */
	private void openWithDICOM(File file) throws ApplicationException {
		bug.logMessage(this, "Reading DICOM file: " + file.getPath());

		DicomCodec dc = new DicomCodec();

		// The codec keeps the decoded pixels, which getReadImage returns below; readFile must run
		// first.
		DicomObject dcmObject = dc.readFile(file);

		bug.logMessage(this, "Tag.Rows                      = " + dcmObject.getInt(Tag.Rows));
		bug.logMessage(this, "Tag.Cols                      = " + dcmObject.getInt(Tag.Columns));
		bug.logMessage(this, "Tag.SamplesPerPixel           = " + dcmObject.getInt(Tag.SamplesPerPixel));
		bug.logMessage(this, "Tag.BitsAllocated             = " + dcmObject.getInt(Tag.BitsAllocated));
		bug.logMessage(this, "Tag.BitsStored                = " + dcmObject.getInt(Tag.BitsStored));
		bug.logMessage(this, "Tag.PixelRepresentation       = " + dcmObject.getInt(Tag.PixelRepresentation));
		bug.logMessage(this, "Tag.HighBit                   = " + dcmObject.getInt(Tag.HighBit));
		bug.logMessage(this,
				"Tag.PhotometricInterpretation = " + dcmObject.getString(Tag.PhotometricInterpretation));
		bug.logMessage(this, "Tag.TransferSyntaxUID         = " + dcmObject.getString(Tag.TransferSyntaxUID));
		bug.logMessage(this, "Tag.SpecificCharacterSet      = " + dcmObject.getString(Tag.SpecificCharacterSet));
		bug.logMessage(this, "Tag.PlanarConfiguration       = " + dcmObject.getInt(Tag.PlanarConfiguration));
		bug.logMessage(this,
				"Tag.Tag.PixelDataProviderURL  = " + dcmObject.getString(Tag.PixelDataProviderURL));
		bug.logMessage(this, "Has Tag.PixelData             = " + dcmObject.containsValue(Tag.PixelData));
		bug.logMessage(this, "Tag.NumberOfFrames            = " + dcmObject.getInt(Tag.NumberOfFrames));

		BufferedImage src = dc.getReadImage();

		if (src == null) {
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Invalid.DICOM.file") + file.getName());
			return;
		}

		bug.logMessage(this, "src width                      = " + src.getWidth());
		bug.logMessage(this, "src height                     = " + src.getHeight());

		ImageWrapper iw = new ImageWrapper();

		iw.setSourceImage(src);

		iw.setPreTreatmentStack(treatmentService.getTreatmentStack());

		iw.setTreatmentStack(treatmentService.getTreatmentStack());

		iw.setAnnotationStack(treatmentService.getAnnotationStack());

		iw.setMetaDataStack(treatmentService.getMetaDataStack());

		// Same 16-bit window/level rule as openWithJAI.
		if (src.getColorModel().getComponentSize(0) == 16) { // 16 bit data
			iw.getPreTreatmentStack().addOperator(treatmentService.getTreatment("window.level.gamma"));
		}

		// Copies the file's DICOM attributes into the wrapper; saveWithDICOM calls the same helper
		// with the arguments reversed.
		DicomCodec.copyMetaData(dcmObject, iw);

		MediaSourceWrapper msw = new MediaSourceWrapper(iw, myBundle.getString("media.source.base"));

		fileMedia.add(msw);

	}

	/**
	 * Returns null for any input.
	 */
	@SuppressWarnings("unused")
	private MediaItem importMediaItem(File file) throws ApplicationException {
		return null;
	}

	/**
	 * Asks for a base file name and format, shows the format's options dialog, then writes every
	 * entry of mySinkImages. Names are the base path without extension plus a 4-digit index: base
	 * /tmp/scan and the JPEG filter give /tmp/scan0000.jpg, /tmp/scan0001.jpg and so on.
	 */
	private void saveFile() throws ApplicationException {

		FileFilter theFilter;

		FileNameExtensionFilter DCMFilter = new FileNameExtensionFilter(myBundle.getString("Save.File.Type.DICOM"),
				"dcm");

		JFileChooser jfc = new JFileChooser();

		jfc.setMultiSelectionEnabled(false);
		// With the all-files filter off, the selected filter is one of the
		// FileNameExtensionFilters added here or lastSaveFilter, which the cast below relies on.
		jfc.setAcceptAllFileFilterUsed(false);

		jfc.addChoosableFileFilter(DCMFilter);

		jfc.addChoosableFileFilter(new FileNameExtensionFilter(myBundle.getString("Save.File.Type.JPEG"), "jpg"));

		jfc.addChoosableFileFilter(new FileNameExtensionFilter(myBundle.getString("Save.File.Type.PNG"), "png"));

		jfc.addChoosableFileFilter(new FileNameExtensionFilter(myBundle.getString("Save.File.Type.TIF"), "tif"));

		jfc.addChoosableFileFilter(new FileNameExtensionFilter(myBundle.getString("Save.File.Type.TIF.PB"), "tpb"));

		// On first use the loop finds the DICOM filter by identity and selects it.
		if (lastSaveFilter == null) {
			theFilter = DCMFilter;

			FileFilter[] filters = jfc.getChoosableFileFilters();
			for (FileFilter filter : filters) {
				if (filter.equals(theFilter)) {
					jfc.setFileFilter(filter);
				}
			}
		} else {
			// Reselects the previous filter; PSSC commands set a new JPEG filter here before
			// calling saveFile.
			jfc.setFileFilter(lastSaveFilter);
		}

		if (lastSaveDir != null) {
			jfc.setCurrentDirectory(lastSaveDir);
		} else {
			jfc.setCurrentDirectory(Application.getUtilities().getCurrentWorkingDirectoryAsFile());
		}

		int returnVal = jfc.showSaveDialog(Application.getJFrame());

		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		lastSaveDir = jfc.getCurrentDirectory();
		lastSaveFilter = jfc.getFileFilter();

		File file = jfc.getSelectedFile();

		// Only the first extension of the chosen filter drives the format choice below.
		String[] extensions = ((FileNameExtensionFilter) jfc.getFileFilter()).getExtensions();

		String extension = getExtension(file);

		String pathMinusExtension = file.getPath();

		// Strips any extension the user typed: "/tmp/scan.jpg" becomes "/tmp/scan", and
		// "/tmp/scan." loses its trailing dot. getExtension returns null for "/tmp/scan" and for
		// "/tmp/scan.backup", so those paths are kept whole.
		if (extension != null) {
			int i = file.getPath().lastIndexOf(".");
			pathMinusExtension = file.getPath().substring(0, i);
		}

		bug.logMessage(this, "pathMinusExtension = " + pathMinusExtension);

		// Starts as JOptionPane.CANCEL_OPTION. A filter extension with no options dialog below
		// is therefore handled as a cancelled export.
		int returnCode = JOptionPane.CANCEL_OPTION;
		if (extensions[0].equals("bmp"))

		{
			returnCode = openBMPOptionsDialog();
		} else if (extensions[0].equals("jpg") || extensions[0].equals("jp2")) {
			returnCode = openJPEGOptionsDialog();
		} else if (extensions[0].equals("tif") || extensions[0].equals("tpb") || extensions[0].equals("lzw")) {
			returnCode = openTIFFOptionsDialog();
		} else if (extensions[0].equals("png")) {
			returnCode = openPNGOptionsDialog();
		} else if (extensions[0].equals("dcm")) {
			returnCode = openDCMOptionsDialog();
		}

		// Cancel, closing the dialog or a format without a dialog ends the export with a message
		// and empties the export list.
		if (returnCode != JOptionPane.OK_OPTION) {
			JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("Export.cancelled"));
			mySinkImages.clear();
			return;
		}

		for (int i = 0; i < mySinkImages.size(); i++) {
			// The total is size - 1, so with 3 images progress reads 0, 1 and 2 of 2.
			guiService.setGuiWaitProgress(i, mySinkImages.size() - 1);
			msw = mySinkImages.get(i);

			File newFile = null;
			// Reloads file.export.extension for every image, so a value changed in the cluster
			// property is picked up mid-export.
			getProperties();
			
			if (fileExtensionType.equals("noextn") && extensions[0].equals("dcm")) {

				// "noextn" with the DICOM filter gives names such as /tmp/scan0007; "dic" gives
				// /tmp/scan0007.dic.
				newFile = new File(pathMinusExtension + String.format("%1$04d", i));

			} else if (fileExtensionType.equals("dic") && extensions[0].equals("dcm")) {
				// Here is the code for the modified file extension.
				newFile = new File(pathMinusExtension + String.format("%1$04d", i) + "." + "dic");
			} else {
				// Otherwise the extension of the chosen filter is used.
				newFile = new File(pathMinusExtension + String.format("%1$04d", i) + "." + extensions[0]);
			}

			guiService.setGuiWaitText(myBundle.getString("Saving.file") + newFile.getName());

			try {
				// The DICOM writer is chosen by the filter, so .dic and extensionless names are
				// still written as DICOM.
				if (newFile.getPath().toLowerCase().endsWith(".dcm") || (extensions[0].equals("dcm"))) {
					saveWithDICOM(newFile); 
				} else {
					saveWithJAI(newFile);
				}
			} finally {
				// Clears the busy indicator after each file, whether the write succeeded or threw.
				guiService.setGuiWait(false);
			}
		}
	}

	/**
	 * Writes msw's image through a JAI encoder picked by newFile's extension. For the write, each
	 * stack present on the image is switched to the user's export choice and the output scale set
	 * to exportScale; the final image is rendered, encoded, and the earlier enabled states and
	 * scale are put back. Open and write errors are shown in a dialog instead of being thrown, so
	 * saveFile goes on to the next image.
	 */
	@Override
	public void saveWithJAI(File newFile) throws ApplicationException {
		bug.logMessage(this, "Save filename = " + newFile.getPath());

		if (msw == null) {
			throw new ApplicationException("Error 141: No source image was provided for export.");
		}

		MediaItem mi = msw.getMedia();

		if (mi instanceof ImageWrapper) {
			ImageWrapper iw = (ImageWrapper) mi;

			if (iw == null) {
				throw new ApplicationException("Error 141: Missing or corrupted image. Export aborted.");
			}

			// Renders once with true before the pre-scale size is read from the wrapper.
			iw.getFinalImage(true);
			preScaleImageWidth = iw.getPreScaleWidth();
			preScaleImageHeight = iw.getPreScaleHeight();

			// The isPresent* flags are refreshed from this image, and the *Enable locals remember
			// each stack's state so it can be restored after encoding.
			boolean ptStackEnable = false;
			isPresentPreTreatmentStack = false;
			if (iw.getPreTreatmentStack() != null) {
				isPresentPreTreatmentStack = true;
				ptStackEnable = iw.getPreTreatmentStack().isEnabled();
			}

			boolean tStackEnable = false;
			isPresentTreatmentStack = false;
			if (iw.getTreatmentStack() != null) {
				isPresentTreatmentStack = true;
				tStackEnable = iw.getTreatmentStack().isEnabled();
			}

			boolean toolStackEnable = false;
			isPresentAnalysisTool = false;
			if (iw.getToolTreatment() != null) {
				isPresentAnalysisTool = true;
				toolStackEnable = iw.getToolTreatment().isEnabled();
			}

			boolean aStackEnable = false;
			isPresentAnnotationStack = false;
			if (iw.getAnnotationStack() != null) {
				isPresentAnnotationStack = true;
				aStackEnable = iw.getAnnotationStack().isEnabled();
			}

			boolean demoStackEnable = false;
			isPresentDemographicStack = false;
			if (iw.getMetaDataStack() != null) {
				isPresentDemographicStack = true;
				demoStackEnable = iw.getMetaDataStack().isEnabled();
			}

			// Remembered so the on-screen scale can be restored after the export render.
			float oldScale = iw.getOutputScale();
			// The extension, lower-cased and at most 4 characters, selects one of the encoder
			// branches below.
			String imageFileExtension = getExtension(newFile);

			try {
				FileOutputStream output = null;
				RenderedOp rop = null;

				if (imageFileExtension.equals("bmp")) {

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					// Set after the stack switches so the render below reflects both the export
					// choices and the export scale.
					iw.setOutputScale((float) exportScale);

					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();
					
					output = new FileOutputStream(newFile.getPath());
					output.flush();
					try {
						// A BMP encoder failure is logged only; the stacks and scale are still
						// restored below.
						rop = JAI.create("encode", b, output, "bmp", null);
					} catch (Exception e) {
						bug.logMessage(this, e.getMessage());
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(tStackEnable, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(toolStackEnable, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(aStackEnable, false);
					}

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(demoStackEnable, false);
					}

					iw.setOutputScale(oldScale);
				} else if (imageFileExtension.equals("jpg")) {
					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					iw.setOutputScale((float) exportScale);

					com.sun.media.jai.codec.JPEGEncodeParam param = new com.sun.media.jai.codec.JPEGEncodeParam();
					param.setQuality(jpegQuality);
					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();
					// Non-byte data, for example 16-bit gray from a DICOM file, is converted to
					// 8-bit samples before JPEG encoding.
					if (b.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE) {
						if (b.getData().getNumBands() == 1) {
							// Change the color model from the source's
							// 16 bit gray to 8 bit gray.
							ParameterBlock pb = new ParameterBlock();
							pb.addSource(b);
							ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
							// The target colour model is 8-bit opaque gray; passing it in the
							// ImageLayout hint also gives the ColorConvert output a matching byte
							// sample model.
							ColorModel newCM = new ComponentColorModel(cs, new int[] { 8 }, false, false,
									Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
							pb.add(newCM);
							ImageLayout il = new ImageLayout();
							il.setColorModel(newCM);
							il.setSampleModel(newCM.createCompatibleSampleModel(b.getWidth(), b.getHeight()));
							RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
							b = JAI.create("ColorConvert", pb, hints).createInstance().getAsBufferedImage();
						} else if (b.getData().getNumBands() == 3) {
							// Change the color model from the source's
							// 16-bit RGB to 8-bit RGB.
							ParameterBlock pb = new ParameterBlock();
							pb.addSource(b);
							ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
							ColorModel newCM = new ComponentColorModel(cs, new int[] { 8, 8, 8 }, false, false,
									Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
							pb.add(newCM);
							ImageLayout il = new ImageLayout();
							il.setColorModel(newCM);
							il.setSampleModel(newCM.createCompatibleSampleModel(b.getWidth(), b.getHeight()));
							RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
							b = JAI.create("ColorConvert", pb, hints).createInstance().getAsBufferedImage();
						} else {
							JOptionPane.showMessageDialog(Application.getJFrame(),
									myBundle.getString("Unable.to.save.file"));
							bug.logMessage(this,
									"Unable to save the image since it does not have "
											+ "the correct number of bands: 1 or 3.");
						}
					}

					// In this branch the stacks, the scale and the stream are restored and closed
					// even when encoding throws.
					try {
						output = new FileOutputStream(newFile.getPath());
						output.flush();
						rop = JAI.create("encode", b, output, "jpeg", param);
					} finally {
						if (iw.getPreTreatmentStack() != null) {
							iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
						}

						if (iw.getTreatmentStack() != null) {
							iw.getTreatmentStack().setEnabled(tStackEnable, false);
						}

						if (iw.getToolTreatment() != null) {
							iw.getToolTreatment().setEnabled(toolStackEnable, false);
						}

						if (iw.getAnnotationStack() != null) {
							iw.getAnnotationStack().setEnabled(aStackEnable, false);
						}

						if (iw.getMetaDataStack() != null) {
							iw.getMetaDataStack().setEnabled(demoStackEnable, false);
						}

						iw.setOutputScale(oldScale);

						if (output != null) {
							output.close();
						}
					}
				} else if (imageFileExtension.equals("jp2")) {

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					iw.setOutputScale((float) exportScale);

					com.sun.media.jai.codec.JPEGEncodeParam param = new com.sun.media.jai.codec.JPEGEncodeParam();
					param.setQuality(jpegQuality);
					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();

					if (b.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE) {
						if (b.getData().getNumBands() == 1) {
							// Change the color model from the source's
							// 16 bit gray to 8 bit gray.
							ParameterBlock pb = new ParameterBlock();
							pb.addSource(b);
							ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
							ColorModel newCM = new ComponentColorModel(cs, new int[] { 8 }, false, false,
									Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
							pb.add(newCM);
							ImageLayout il = new ImageLayout();
							il.setColorModel(newCM);
							il.setSampleModel(newCM.createCompatibleSampleModel(b.getWidth(), b.getHeight()));
							RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
							b = JAI.create("ColorConvert", pb, hints).createInstance().getAsBufferedImage();
						} else if (b.getData().getNumBands() == 3) {
							// Change the color model from the source's
							// 16-bit RGB to 8-bit RGB.
							ParameterBlock pb = new ParameterBlock();
							pb.addSource(b);
							ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
							ColorModel newCM = new ComponentColorModel(cs, new int[] { 8, 8, 8 }, false, false,
									Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
							pb.add(newCM);
							ImageLayout il = new ImageLayout();
							il.setColorModel(newCM);
							il.setSampleModel(newCM.createCompatibleSampleModel(b.getWidth(), b.getHeight()));
							RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
							b = JAI.create("ColorConvert", pb, hints).createInstance().getAsBufferedImage();
						} else {
							JOptionPane.showMessageDialog(Application.getJFrame(),
									myBundle.getString("Unable.to.save.file"));
							bug.logMessage(this,
									"Unable to save the image since it does not have "
											+ "the correct number of bands: 1 or 3.");
						}
					}

					output = new FileOutputStream(newFile.getPath());
					output.flush();
					rop = JAI.create("encode", b, output, "jpeg", param);

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(tStackEnable, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(toolStackEnable, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(aStackEnable, false);
					}

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(demoStackEnable, false);
					}

					iw.setOutputScale(oldScale);
				} else if (imageFileExtension.equals("tif")) {
					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					iw.setOutputScale((float) exportScale);

					// Default TIFF parameters are used.
					com.sun.media.jai.codec.TIFFEncodeParam param = new com.sun.media.jai.codec.TIFFEncodeParam();
					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();

					output = new FileOutputStream(newFile.getPath());
					output.flush();

					rop = JAI.create("encode", b, output, "tiff", param);

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(tStackEnable, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(toolStackEnable, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(aStackEnable, false);
					}

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(demoStackEnable, false);
					}

					iw.setOutputScale(oldScale);
				} else if (imageFileExtension.equals("lzw")) {
					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					iw.setOutputScale((float) exportScale);

					com.sun.media.jai.codec.TIFFEncodeParam param = new com.sun.media.jai.codec.TIFFEncodeParam();
					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();

					String filename = newFile.getPath().replace(".lzw", ".tif");
					File tifFile = new File(filename);

					output = new FileOutputStream(tifFile.getPath());
					output.flush();

					rop = JAI.create("encode", b, output, "tiff", param);

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(tStackEnable, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(toolStackEnable, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(aStackEnable, false);
					}

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(demoStackEnable, false);
					}

					iw.setOutputScale(oldScale);
				} else if (imageFileExtension.equals("tpb")) {

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					iw.setOutputScale((float) exportScale);

					com.sun.media.jai.codec.TIFFEncodeParam param = new com.sun.media.jai.codec.TIFFEncodeParam();
					// This next line sets the param to PACKBITS.
					param.setCompression(com.sun.media.jai.codec.TIFFEncodeParam.COMPRESSION_PACKBITS);
					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();

					String filename = newFile.getPath().replace(".tpb", ".tif");
					File tifFile = new File(filename);

					output = new FileOutputStream(tifFile.getPath());
					output.flush();

					rop = JAI.create("encode", b, output, "tiff", param);

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(tStackEnable, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(toolStackEnable, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(aStackEnable, false);
					}

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(demoStackEnable, false);
					}

					iw.setOutputScale(oldScale);
				} else if (imageFileExtension.equals("png")) {
					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
					}

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
					}

					iw.setOutputScale((float) exportScale);

					com.sun.media.jai.codec.PNGEncodeParam param = null;

					BufferedImage b = iw.getFinalImage().createInstance().getAsBufferedImage();

					// The PNG parameters are derived from the rendered image's own layout, after
					// scaling.
					param = com.sun.media.jai.codec.PNGEncodeParam.getDefaultEncodeParam(b);

					output = new FileOutputStream(newFile.getPath());
					output.flush();

					rop = JAI.create("encode", b, output, "png", param);

					if (iw.getPreTreatmentStack() != null) {
						iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
					}

					if (iw.getTreatmentStack() != null) {
						iw.getTreatmentStack().setEnabled(tStackEnable, false);
					}

					if (iw.getToolTreatment() != null) {
						iw.getToolTreatment().setEnabled(toolStackEnable, false);
					}

					if (iw.getAnnotationStack() != null) {
						iw.getAnnotationStack().setEnabled(aStackEnable, false);
					}

					if (iw.getMetaDataStack() != null) {
						iw.getMetaDataStack().setEnabled(demoStackEnable, false);
					}

					iw.setOutputScale(oldScale);
				}

				// Closes the stream of whichever branch ran and releases the encode operation.
				if (output != null) {
					output.flush();
					output.close();
				}

				if (rop != null) {
					rop.dispose();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(Application.getJFrame(),
						myBundle.getString("Unable.to.save.file") + " " + newFile.getName());
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(Application.getJFrame(),
						myBundle.getString("Unable.to.save.file") + " " + newFile.getName());
			}
		} else {
			throw (new ApplicationException("Error 141: Unable to handle non ImageWrapper media items at this time."));
		}
	}

	/**
	 * Writes msw's image as DICOM. The stack and scale overrides are the same as in saveWithJAI.
	 * The file is built from a new DICOM object filled first with the wrapper's metadata, then
	 * with attributes taken from the rendered image and application attributes, before DicomCodec
	 * writes object and pixels to newFile. Earlier stack states and scale are restored after the
	 * write and the tag log.
	 */
	@Override
	public void saveWithDICOM(File newFile) throws ApplicationException {
		bug.logMessage(this, "Save filename = " + newFile.getPath());

		if (msw == null) {
			throw new ApplicationException("Error 142: No source image was provided for export.");
		}

		MediaItem mi = msw.getMedia();

		if (mi instanceof ImageWrapper) {
			ImageWrapper iw = (ImageWrapper) mi;

			if (iw == null) {
				throw new ApplicationException("Error 142: Missing or corrupted image. Export aborted.");
			}

			iw.getFinalImage(true);

			preScaleImageWidth = iw.getPreScaleWidth();
			preScaleImageHeight = iw.getPreScaleHeight();

			boolean ptStackEnable = false;
			isPresentPreTreatmentStack = false;
			if (iw.getPreTreatmentStack() != null) {
				isPresentPreTreatmentStack = true;
				ptStackEnable = iw.getPreTreatmentStack().isEnabled();
			}

			boolean tStackEnable = false;
			isPresentTreatmentStack = false;
			if (iw.getTreatmentStack() != null) {
				isPresentTreatmentStack = true;
				tStackEnable = iw.getTreatmentStack().isEnabled();
			}

			boolean toolStackEnable = false;
			isPresentAnalysisTool = false;
			if (iw.getToolTreatment() != null) {
				isPresentAnalysisTool = true;
				toolStackEnable = iw.getToolTreatment().isEnabled();
			}

			boolean aStackEnable = false;
			isPresentAnnotationStack = false;
			if (iw.getAnnotationStack() != null) {
				isPresentAnnotationStack = true;
				aStackEnable = iw.getAnnotationStack().isEnabled();
			}

			boolean demoStackEnable = false;
			isPresentDemographicStack = false;
			if (iw.getMetaDataStack() != null) {
				isPresentDemographicStack = true;
				demoStackEnable = iw.getMetaDataStack().isEnabled();
			}

			float oldScale = iw.getOutputScale();

			if (iw.getMetaDataStack() != null) {
				iw.getMetaDataStack().setEnabled(exportDemographicStack, false);
			}

			if (iw.getAnnotationStack() != null) {
				iw.getAnnotationStack().setEnabled(exportAnnotationStack, false);
			}

			if (iw.getToolTreatment() != null) {
				iw.getToolTreatment().setEnabled(exportAnalysisTool, false);
			}

			if (iw.getTreatmentStack() != null) {
				iw.getTreatmentStack().setEnabled(exportTreatmentStack, false);
			}

			if (iw.getPreTreatmentStack() != null) {
				iw.getPreTreatmentStack().setEnabled(exportPreTreatmentStack, false);
			}

			iw.setOutputScale((float) exportScale);

			DicomObject dcmObject = new BasicDicomObject();

			// Metadata is copied before the image attributes are set from src, which is rendered
			// after setOutputScale and so carries the export scale.
			DicomCodec.copyMetaData(iw, dcmObject);

			BufferedImage src = iw.getFinalImage().createInstance().getAsBufferedImage();

			DicomCodec.setImageAttributes(src, dcmObject);

			DicomCodec.setApplicationAttributes(dcmObject);

			DicomCodec.sendToFile(dcmObject, src, newFile);

			bug.logMessage(this, "Tag.Rows                      = " + dcmObject.getInt(Tag.Rows));
			bug.logMessage(this, "Tag.Cols                      = " + dcmObject.getInt(Tag.Columns));
			bug.logMessage(this, "Tag.SamplesPerPixel           = " + dcmObject.getInt(Tag.SamplesPerPixel));
			bug.logMessage(this, "Tag.BitsAllocated             = " + dcmObject.getInt(Tag.BitsAllocated));
			bug.logMessage(this, "Tag.BitsStored                = " + dcmObject.getInt(Tag.BitsStored));
			bug.logMessage(this, "Tag.PixelRepresentation       = " + dcmObject.getInt(Tag.PixelRepresentation));
			bug.logMessage(this, "Tag.HighBit                   = " + dcmObject.getInt(Tag.HighBit));
			bug.logMessage(this,
					"Tag.PhotometricInterpretation = " + dcmObject.getString(Tag.PhotometricInterpretation));
			bug.logMessage(this, "Tag.TransferSyntaxUID         = " + dcmObject.getString(Tag.TransferSyntaxUID));
			bug.logMessage(this, "Tag.SpecificCharacterSet      = " + dcmObject.getString(Tag.SpecificCharacterSet));

			if (iw.getPreTreatmentStack() != null) {
				iw.getPreTreatmentStack().setEnabled(ptStackEnable, false);
			}

			if (iw.getTreatmentStack() != null) {
				iw.getTreatmentStack().setEnabled(tStackEnable, false);
			}

			if (iw.getToolTreatment() != null) {
				iw.getToolTreatment().setEnabled(toolStackEnable, false);
			}

			if (iw.getAnnotationStack() != null) {
				iw.getAnnotationStack().setEnabled(aStackEnable, false);
			}

			if (iw.getMetaDataStack() != null) {
				iw.getMetaDataStack().setEnabled(demoStackEnable, false);
			}

			iw.setOutputScale(oldScale);

		} else {
			throw (new ApplicationException("Error 142: Unable to handle non ImageWrapper media items at this time."));
		}
	}

	/**
	 * Returns the lower-cased text after the last dot of the file name. It returns null for a
	 * directory, a name without a dot, a name whose only dot is its first character, or a suffix
	 * longer than 4 characters. It returns an empty string when the name ends with a dot.
	 * Examples: "Scan.JPG" gives "jpg", "a.backup" gives null, "a." gives "".
	 */
	private String getExtension(File f) {

		if (f.isDirectory()) {
			return null;
		}

		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
			if (ext.lastIndexOf(File.separatorChar) > 0) {
				ext = null;
			}
			if (ext.length() > 4) {
				ext = null;
			}
		} else if (i == s.length() - 1) {
			ext = "";
		}
		return ext;
	}

	@Override
	public String getLocalizedSourceLabel(MediaSource ms) {
		return myBundle.getString("media.source.base");
	}

	@Override
	public int getSourceImageCount(MediaSource ms) {
		// The source's image count is the number of files read by the last import.
		return fileMedia.size();
	}

	@Override
	public List<MediaSourceWrapper> getSourceImageList(MediaSource ms) throws ApplicationException {
		// Hands out fileMedia itself, not a copy, so changes by the caller show up in this module.
		return fileMedia;
	}

	/**
	 * Nothing to transfer because the images were already read when the files were opened.
	 */
	@Override
	public void transferringImageFromSource(MediaSource ms, MediaSourceWrapper mw) throws ApplicationException {
		// Not used since files already read in.
		return;
	}

	@Override
	public List<Object> getSelectorList() throws ApplicationException {
		return null;
	}

	@Override
	public String getLocalizedSinkLabel(MediaSink ms) {
		return myBundle.getString("sink.label");
	}

	@Override
	public boolean sinkSupportsMultipleImages(MediaSink ms) {
		// Reports single-image support to the push/pull service.
		return false;
	}

	/**
	 * Keeps a reference to the caller's list and points msw at its first entry, or at null when
	 * the list is empty.
	 */
	@Override
	public void transferringImagesToSink(MediaSink ms, Object domainObject, List<MediaSourceWrapper> mediaSourceWrappers)
			throws ApplicationException {
		bug.logMessage(this, "transferringImagesToSink");
		bug.logMessage(this, "Number of MediaSourceWrappers = " + mediaSourceWrappers.size());

		mySinkImages = mediaSourceWrappers;

		msw = null;

		if (mySinkImages.size() > 0) {
			msw = mySinkImages.get(0);
		}
	}

	/**
	 * Schedules the export on the Swing event thread; an empty list only shows a cancellation
	 * message.
	 */
	@Override
	public void postTransferToSinkProcessing(MediaSink ms, Object domainObject) throws ApplicationException {

		// The dialogs are shown on the event dispatch thread.

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					bug.logMessage(this, "calling saveFile");

					if (mySinkImages.size() > 0) {
						saveFile();
					} else {
						JOptionPane.showMessageDialog(Application.getJFrame(),
								myBundle.getString("Export.cancelled") + myBundle.getString("no.images"));
					}
				} catch (ApplicationException e) {
					// An ApplicationException from the export is passed to
					// requestApplicationShutdown.
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		};

		SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Builds the stack checkboxes shared by every options dialog. Stack presence and pre-scale
	 * size come from the first image to export, so boxes are greyed out for stacks that image
	 * lacks; when that media is not an ImageWrapper the flags keep their earlier values.
	 * exportScale is reset to 1 on every call.
	 */
	@SuppressWarnings("deprecation")
	private GuiParameterSet getCommonExportControls() throws ApplicationException {

		// The stack presence and pre-scale size are taken from the first image to be exported.
		MediaItem firstMedia = mySinkImages.get(0).getMedia();
		if (firstMedia instanceof ImageWrapper) {
			ImageWrapper firstImage = (ImageWrapper) firstMedia;
			firstImage.getFinalImage(true);
			preScaleImageWidth = firstImage.getPreScaleWidth();
			preScaleImageHeight = firstImage.getPreScaleHeight();
			isPresentPreTreatmentStack = firstImage.getPreTreatmentStack() != null;
			isPresentTreatmentStack = firstImage.getTreatmentStack() != null;
			isPresentAnalysisTool = firstImage.getToolTreatment() != null;
			isPresentAnnotationStack = firstImage.getAnnotationStack() != null;
			isPresentDemographicStack = firstImage.getMetaDataStack() != null;
		}

		exportScale = 1;

		// With a pre-scale size of 800 x 600 and scale 1 this yields 800 x 600.
		exportImageWidth = (int) Math.round(exportScale * preScaleImageWidth);
		exportImageHeight = (int) Math.round(exportScale * preScaleImageHeight);

		GuiParameterService gps = (GuiParameterService) Application.getUtilities().getModuleManager()
				.getModule("parameters");

		GuiParameterSet controlsSet = (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("common.control.set.label"), myBundle.getString("common.control.set.tooltip"), 0,
				true);

		exportPreTreatmentStackCheckBox = (GuiParameterBoolean) gps.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("parameter.exportPreTreatmentStack.label"),
				myBundle.getString("parameter.exportPreTreatmentStack.tooltip"), 0, false);
		exportPreTreatmentStackCheckBox.setInitialValue(exportPreTreatmentStack);
		exportPreTreatmentStackCheckBox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				// The flag changes as soon as the box does, before OK or Cancel is pressed, and
				// the same holds for the other boxes below.
				exportPreTreatmentStack = ((GuiParameterBoolean) data).getValue();
			}
		});

		controlsSet.add(exportPreTreatmentStackCheckBox);

		exportTreatmentStackCheckBox = (GuiParameterBoolean) gps.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("parameter.exportTreatmentStack.label"),
				myBundle.getString("parameter.exportTreatmentStack.tooltip"), 1, false);
		exportTreatmentStackCheckBox.setInitialValue(exportTreatmentStack);
		exportTreatmentStackCheckBox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				exportTreatmentStack = ((GuiParameterBoolean) data).getValue();
			}
		});

		controlsSet.add(exportTreatmentStackCheckBox);

		exportAnalysisToolStackCheckBox = (GuiParameterBoolean) gps.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("parameter.exportAnalysisToolStack.label"),
				myBundle.getString("parameter.exportAnalysisToolStack.tooltip"), 2, false);
		exportAnalysisToolStackCheckBox.setInitialValue(exportAnalysisTool);
		exportAnalysisToolStackCheckBox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				exportAnalysisTool = ((GuiParameterBoolean) data).getValue();
			}
		});

		controlsSet.add(exportAnalysisToolStackCheckBox);

		exportAnnotationStackCheckBox = (GuiParameterBoolean) gps.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("parameter.exportAnnotationStack.label"),
				myBundle.getString("parameter.exportAnnotationStack.tooltip"), 3, false);
		exportAnnotationStackCheckBox.setInitialValue(exportAnnotationStack);
		exportAnnotationStackCheckBox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				exportAnnotationStack = ((GuiParameterBoolean) data).getValue();
			}
		});

		controlsSet.add(exportAnnotationStackCheckBox);

		exportDemographicStackCheckBox = (GuiParameterBoolean) gps.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("parameter.exportDemographicStack.label"),
				myBundle.getString("parameter.exportDemographicStack.tooltip"), 4, false);
		exportDemographicStackCheckBox.setInitialValue(exportDemographicStack);
		exportDemographicStackCheckBox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				exportDemographicStack = ((GuiParameterBoolean) data).getValue();
			}
		});

		controlsSet.add(exportDemographicStackCheckBox);

		controlsSet.getJPanel();

		exportPreTreatmentStackCheckBox.setEnabled(isPresentPreTreatmentStack);
		exportTreatmentStackCheckBox.setEnabled(isPresentTreatmentStack);
		exportAnalysisToolStackCheckBox.setEnabled(isPresentAnalysisTool);
		exportAnnotationStackCheckBox.setEnabled(isPresentAnnotationStack);
		exportDemographicStackCheckBox.setEnabled(isPresentDemographicStack);

		return controlsSet;
	}

	/**
	 * Returns the JOptionPane result; saveFile proceeds only on OK_OPTION.
	 */
	private int openBMPOptionsDialog() throws ApplicationException {

		GuiParameterSet controlsSet = getCommonExportControls();

		// Show dialog modally

		int i = JOptionPane.showConfirmDialog(Application.getJFrame(), controlsSet.getJPanel(),
				myBundle.getString("save.options.title.BMP"), JOptionPane.OK_CANCEL_OPTION);

		return i;

	}

	/**
	 * Same common controls as BMP, under the TIFF title; used for tif, tpb and lzw.
	 */
	private int openTIFFOptionsDialog() throws ApplicationException {

		GuiParameterSet controlsSet = getCommonExportControls();

		// Show dialog modally

		int i = JOptionPane.showConfirmDialog(Application.getJFrame(), controlsSet.getJPanel(),
				myBundle.getString("save.options.title.TIFF"), JOptionPane.OK_CANCEL_OPTION);

		return i;

	}

	/**
	 * Same common controls under the PNG title.
	 */
	private int openPNGOptionsDialog() throws ApplicationException {

		GuiParameterSet controlsSet = getCommonExportControls();

		// Show dialog modally

		int i = JOptionPane.showConfirmDialog(Application.getJFrame(), controlsSet.getJPanel(),
				myBundle.getString("save.options.title.PNG"), JOptionPane.OK_CANCEL_OPTION);

		return i;

	}

	/**
	 * With a null parent the dialog is not attached to the application frame, unlike the other
	 * options dialogs.
	 */
	private int openDCMOptionsDialog() throws ApplicationException {

		GuiParameterSet controlsSet = getCommonExportControls();

		// Show dialog modally

		int i = JOptionPane.showConfirmDialog(null, controlsSet.getJPanel(),
				myBundle.getString("save.options.title.DICOM"), JOptionPane.OK_CANCEL_OPTION);

		return i;

	}

	/**
	 * Combines the common stack controls with a JPEG quality slider; the common set is added
	 * first, the quality set second.
	 */
	private int openJPEGOptionsDialog() throws ApplicationException {

		GuiParameterService gps = (GuiParameterService) Application.getUtilities().getModuleManager()
				.getModule("parameters");

		GuiParameterSet set1 = (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("jpeg.control.set.label"), myBundle.getString("jpeg.control.set.tooltip"), 1, true);

		GuiParameterSlider s = (GuiParameterSlider) gps.GUIParameterFactory("GuiParameterSlider",
				myBundle.getString("jpeg.control.quality.label"), myBundle.getString("jpeg.control.quality.tooltip"),
				-1, false);
		s.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		s.setMinValue((float) 0.0);
		s.setMaxValue((float) 1.0);
		// 100 increments over 0.0 to 1.0 give quality steps of 0.01.
		s.setIncrementCount(100);
		s.setTickCount(5);
		s.setLabelCount(5);
		s.setInitialValue(jpegQuality);
		s.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				// Stored immediately, so the chosen quality also applies to later jpg and jp2
				// exports.
				jpegQuality = ((GuiParameterSlider) data).getValue().floatValue();
			}
		});

		set1.add(s);

		GuiParameterSet outerSet = (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet", "", "", 0, false);

		GuiParameterSet commonControls = getCommonExportControls();

		outerSet.add(commonControls);
		outerSet.add(set1);

		// Show dialog modally

		int i = JOptionPane.showConfirmDialog(Application.getJFrame(), outerSet.getJPanel(),
				myBundle.getString("save.options.title.JPEG"), JOptionPane.OK_CANCEL_OPTION);

		return i;

	}

	/**
	 * Builds one preference page with a radio group for the DICOM file suffix, seeded from the
	 * cluster property; selecting an option only sets prefChanged until the page is committed.
	 */
	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {

		PreferenceSet rootPreferenceSet;

		rootPreferenceSet = preferenceService.createPreferenceSet();
		rootPreferenceSet.setName(myBundle.getString("File.export.title"));
		rootPreferenceSet.setIconLabel(myBundle.getString("File.export.title"));
		rootPreferenceSet.setTitle(myBundle.getString("File.export.setting"));
		rootPreferenceSet.setSubSet(false);
		rootPreferenceSet.setPath("");
		rootPreferenceSet.setWeight(10);
		rootPreferenceSet.setToolTipText(myBundle.getString("File.export.setting.tooltip"));

		rootPreferenceSet.setIcon(iconService.getIcon("new_mail_128.png"));

		fileExtnRadio = (GuiParameterRadio) guiParameterService.GUIParameterFactory("GuiParameterRadio",
				myBundle.getString("File.extension.type"), myBundle.getString("File.extension.type.tooltip"), 1, true);

		fileExtnRadio.add("dcm", myBundle.getString("File.standard.dicom.format.text"));
		fileExtnRadio.add("dic", myBundle.getString("File.alternate.dicom.format.text"));
		fileExtnRadio.add("noextn", myBundle.getString("File.no.file.extension.text"));

		fileExtnRadio.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				prefChanged = true;
			}
		});

		// Refreshes fileExtensionType; the radio gets an initial value only for one of the three
		// known options.
		this.getProperties();
		if (fileExtensionType.equals("dcm"))
			fileExtnRadio.setInitialValue(fileExtensionType);
		else if (fileExtensionType.equals("dic"))
			fileExtnRadio.setInitialValue(fileExtensionType);
		else if (fileExtensionType.equals("noextn"))
			fileExtnRadio.setInitialValue(fileExtensionType);


		rootPreferenceSet.add(fileExtnRadio);

		List<PreferenceSet> preferenceSets = Arrays.asList(rootPreferenceSet);

		return preferenceSets;
	}

	/**
	 * Writes the chosen suffix to the cluster property only if the radio was touched, then shows a
	 * notice later on the event thread.
	 */
	@Override
	public void commitPreferenceDialog() throws ApplicationException {
		if (prefChanged) {
			prefChanged = false;
			setProperties(fileExtnRadio.getValue());

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(Application.getJFrame(),
							myBundle.getString("File.export.setting.alert.message"));
				}
			});
		}

		// The radio is dropped whether or not anything was saved, so the next dialog builds a new
		// one.
		fileExtnRadio = null;
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {
		fileExtnRadio = null;
	}

	/**
	 * Loads the export suffix as soon as cluster properties become readable.
	 */
	@Override
	public void clusterPropertiesAvailable() throws ApplicationException {
		getProperties();
	}

	/**
	 * A storage failure is logged as a warning and not rethrown, so the preference page closes
	 * normally.
	 */
	private void setProperties(String fileExtn) throws ApplicationException {
		try {
			propertiesService.setClusterProperty("file.export.extension", fileExtn);
		} catch (OrmException e) {
			Application.getUtilities().getLogManager().warning("Unable to save cluster properties: " + e.getMessage(),
					e);
		}
	}

	/**
	 * A missing property means "dcm"; a read failure is logged and leaves fileExtensionType
	 * unchanged.
	 */
	private void getProperties() throws ApplicationException {
		try {
			String propValue = propertiesService.getClusterProperty("file.export.extension");

			if (propValue != null) {
				fileExtensionType = propValue;
			} else {
				fileExtensionType = "dcm";
			}
		} catch (OrmException e) {
			Application.getUtilities().getLogManager()
					.warning("Unable to load cluster properties: " + e.getMessage(), e);
		}
	}

	@Override
	public String psscGetInternationalizedLabel(String moduleName) throws ApplicationException {
		// Label and tooltip for the PSSC command both use the sink label.
		return myBundle.getString("sink.label");
	}

	@Override
	public String psscGetToolTip(String moduleName) throws ApplicationException {
		return myBundle.getString("sink.label");
	}

	@Override
	public Icon psscGetIcon(String moduleName) throws ApplicationException {
		return iconService.getIcon("save_48.png");
	}

	/**
	 * The capability flags below declare one patient at a time, with any number of studies and
	 * series.
	 */
	@Override
	public boolean psscSupportsMultiplePatients() {
		return false;
	}

	@Override
	public boolean psscSupportsOnlyOnePatient() {
		return true;
	}

	@Override
	public boolean psscSupportsMultipleSTudies() {
		return true;
	}

	@Override
	public boolean psscSupportsOnlyOneStudy() {
		return false;
	}

	@Override
	public boolean psscSupportMultipleSeries() {
		return true;
	}

	@Override
	public boolean psscSupportsOnlyOneSeries() {
		return false;
	}

	/**
	 * Gathers every series of every study of the listed patients, one wrapper per series, and
	 * exports them through saveFile on the calling thread with JPEG preselected. Unknown patient
	 * ids are skipped, and when nothing is found the method returns without a message.
	 */
	@Override
	public void psscCommandEvent(List<Long> patientIds)
			throws ApplicationException, OrmException, IOException {
		guiService.setGuiWait(true);
		// A new list per call keeps a previous export's entries out of this one.
		mediaList = new ArrayList<MediaSourceWrapper>();
		for (Long patientId : patientIds) {

			PatientEntity patient = patientDAO.retrievePatient(patientId);
			if (patient != null) {

				studies = studyDAO.retrieveStudiesForPatient(patient.getId());
				for (StudyListDTO study : studies) {
					seriesList = seriesDAO.retrieveAllSeriesFromStudy(study.getId(), false);

					for (SeriesEntity series : seriesList) {
						MediaSourceWrapper msw = new MediaSourceWrapper();
						msw.setMedia(seriesDAO.retrieveSeriesAsMediaItem(series.getId(), false));
						mediaList.add(msw);
					}
				}

			}
		}
		if (mediaList.isEmpty()) {
			guiService.setGuiWait(false);
			return;
		}
		guiService.setGuiWait(false);
		this.mySinkImages = mediaList;
		// Presets JPEG as the initial format for this export, replacing any filter remembered from
		// a previous save.
		lastSaveFilter = new FileNameExtensionFilter(myBundle.getString("Save.File.Type.JPEG"), "jpg");
		this.saveFile();

	}

	/**
	 * Exports every series of each listed study the same way as the patient variant; the patient
	 * id is not used in the lookup.
	 */
	@Override
	public void psscCommandEvent(Long patientId, List<Long> studyIds)
			throws ApplicationException, OrmException, IOException {
		guiService.setGuiWait(true);
		mediaList = new ArrayList<MediaSourceWrapper>();
		for (Long studyId : studyIds) {

			StudyEntity study = studyDAO.retriveStudy(studyId);
			seriesList = seriesDAO.retrieveAllSeriesFromStudy(study.getId(), false);

			for (SeriesEntity series : seriesList) {
				MediaSourceWrapper msw = new MediaSourceWrapper();
				msw.setMedia(seriesDAO.retrieveSeriesAsMediaItem(series.getId(), false));
				mediaList.add(msw);

			}
		}
		if (mediaList.isEmpty()) {
			guiService.setGuiWait(false);
			return;
		}
		guiService.setGuiWait(false);
		this.mySinkImages = mediaList;
		lastSaveFilter = new FileNameExtensionFilter(myBundle.getString("Save.File.Type.JPEG"), "jpg");
		this.saveFile();

	}

	/**
	 * Wraps each listed series id directly, without checking that the series belongs to the given
	 * patient or study.
	 */
	@Override
	public void psscCommandEvent(Long patientId, Long studyId, List<Long> seriesIds)
			throws ApplicationException, OrmException, IOException {
		guiService.setGuiWait(true);
		mediaList = new ArrayList<MediaSourceWrapper>();
		for (Long seriesId : seriesIds) {

			MediaSourceWrapper msw = new MediaSourceWrapper();
			msw.setMedia(seriesDAO.retrieveSeriesAsMediaItem(seriesId, false));
			mediaList.add(msw);

		}
		if (mediaList.isEmpty()) {
			guiService.setGuiWait(false);
			return;
		}
		guiService.setGuiWait(false);
		this.mySinkImages = mediaList;
		lastSaveFilter = new FileNameExtensionFilter(myBundle.getString("Save.File.Type.JPEG"), "jpg");
		this.saveFile();

	}

	/**
	 * Lets a caller choose the image that saveWithJAI or saveWithDICOM writes when they are called
	 * outside saveFile.
	 */
	@Override
	public void setMediaSourceWrapper(MediaSourceWrapper msw) {
		this.msw=msw;
		
	}

}
