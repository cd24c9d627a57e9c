/*
 * Exports selected patients, studies or series from the database as a DICOM file set. The output
 * is a folder named DICOM holding nested PA/ST/SE folders of .dcm images, plus a DICOMDIR index
 * written beside that folder. Each of the three psscCommandEvent overloads is an entry point from
 * the PSSC service. Each asks for a target folder, clears any earlier DICOM folder and DICOMDIR
 * after confirmation, and builds the tree by descending through setupPatientDir, setupStudyDir,
 * setupSeriesDir and writeImages, then calls writeDicomDir. writeDicomDir scans the finished tree
 * with addFile, which works through the shared dicomdir field, so addFile only works after
 * writeDicomDir has created the writer.
 */
package com.renreria.lisa.modules.dicom;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.pssc.PSSCListener;
import com.renreria.lisa.modules.pssc.PSSCService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.media.ApplicationProfile;
import org.dcm4che2.media.DicomDirReader;
import org.dcm4che2.media.DicomDirWriter;
import org.dcm4che2.media.FilesetInformation;
import org.dcm4che2.media.StdGenJPEGApplicationProfile;

/**
 * Serves both as the PSSC export action (label, tooltip, icon, support flags, command events) and
 * as the DicomExportService that does the writing; initialize must run before any of these are
 * used.
 */
public class DicomExportModule extends Module implements PSSCListener, DicomExportService
{

	/**
	 * Folder and file names are one of these prefixes followed by a zero-padded six-digit index,
	 * so index 2 gives PA000002 and index 0 gives IM000000.
	 */
	private static final String basePatientDirectoryName = "PA";

	private static final String baseStudyDirectoryName = "ST";

	private static final String baseSeriesDirectoryName = "SE";

	private static final String baseImageFileName = "IM";

	private DebuggerService bug;
	private GuiService guiService;
	private PSSCService psscService;

	private IconGeneratorService iconService;
	private PatientDAO patientDAO;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	private I18NService i18n;
	private ResourceBundle myBundle;

	/**
	 * Holds the writer that writeDicomDir creates; it is declared as the reader type, so writer()
	 * casts it back, and it is null until the first writeDicomDir call.
	 */
	private DicomDirReader dicomdir;
	/**
	 * Turns each header read by addFile into the patient, study, series and instance directory
	 * records.
	 */
	private ApplicationProfile ap = new StdGenJPEGApplicationProfile();

	/**
	 * Last folder chosen in getRootDirectory; the next chooser opens there, or in the working
	 * directory while this is still null.
	 */
	private File lastSaveDir = null;

	@Override
	public List<String> moduleDependencies()
	{
		// The same module names that initialize fetches from the module manager and casts to their
		// service types.
		return Arrays.asList("pssc", "icon", "patientdao", "i18n", "studydao", "seriesdao", "debugger", "gui");
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException
	{
		psscService = (PSSCService) Application.getUtilities()
				.getModuleManager().getModule("pssc");
		iconService = (IconGeneratorService) Application.getUtilities()
				.getModuleManager().getModule("icon");

		patientDAO = (PatientDAO) Application.getUtilities()
				.getModuleManager().getModule("patientdao");

		studyDAO = (StudyDAO) Application.getUtilities().getModuleManager()
				.getModule("studydao");

		seriesDAO = (SeriesDAO) Application.getUtilities().getModuleManager()
				.getModule("seriesdao");

		bug = (DebuggerService) Application.getUtilities().getModuleManager()
				.getModule("debugger");

		guiService = (GuiService) Application.getUtilities().getModuleManager()
				.getModule("gui");

		i18n = (I18NService) Application.getUtilities().getModuleManager()
				.getModule("i18n");

		// The default bundle is registered under the same name that is fetched just below; every
		// label and message in this class comes from myBundle.
		i18n.registerDefaultRB(DicomExportModule.this,
				"com.renreria.lisa.modules.dicom.DicomText");

		myBundle = i18n
				.getBundle("com.renreria.lisa.modules.dicom.DicomText");

		// Register as PSSC listener
		psscService.registerPSSCListener("dcmexport", this);
	}

	@Override
	public void destroy() throws ApplicationException
	{
		// Nothing to do
	}

	// /////////////////////////////////////////////7
	// PSCC Listener Methods
	// ////////////////////////////////////////////////7

	@Override
	public String psscGetInternationalizedLabel(String itemClass)
			throws ApplicationException
	{
		// Returns the same label whatever itemClass is passed, as do the tooltip and icon methods.
		return myBundle.getString("Dicom.Dir.label");
	}

	@Override
	public String psscGetToolTip(String itemClass) throws ApplicationException
	{
		return myBundle.getString("Dicom.Dir.Tooltip");
	}

	@Override
	public Icon psscGetIcon(String itemClass) throws ApplicationException
	{
		return iconService.getIcon("save_48__DIR.png");
	}

	@Override
	public boolean psscSupportsMultiplePatients()
	{
		// All six support flags return true.
		return true;
	}

	@Override
	public boolean psscSupportsOnlyOnePatient()
	{
		return true;
	}

	@Override
	public boolean psscSupportsMultipleSTudies()
	{
		return true;
	}

	@Override
	public boolean psscSupportsOnlyOneStudy()
	{
		return true;
	}

	@Override
	public boolean psscSupportMultipleSeries()
	{
		return true;
	}

	@Override
	public boolean psscSupportsOnlyOneSeries()
	{
		return true;
	}

	@Override
	public void psscCommandEvent(List<Long> patientIds)
			throws ApplicationException, OrmException, IOException
	{
		// Only one patient is exported at a time; with two or more ids the user is told and
		// nothing is written. An empty list still produces an empty DICOM folder and a DICOMDIR
		// with no entries.
		if (patientIds.size() > 1)
		{
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("Single.patient.only.message"),
					myBundle.getString("Single.patient.only.title"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Get directory
		File rootDir = getRootDirectory();
		// Null means the chooser was cancelled or failed, so only a message is shown and nothing
		// on disk changes.
		if (rootDir == null)
		{
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("dicom.dir.cancelled.by.user.message"));
		}
		else
		{
			// Check to see if a prior Dicom directory exists
			String op = System.getProperty("file.separator", "\\");
			// The export folder is always named DICOM inside the chosen folder, while the DICOMDIR
			// file goes in the chosen folder itself.
			String nPath = rootDir.getPath() + op + "DICOM";
			File nDir = new File(nPath);
			if (nDir.exists())
			{
				int retVal = JOptionPane.showConfirmDialog(
						Application.getJFrame(), myBundle
								.getString("overwrite.warning.message"),
						myBundle.getString("overwrite.warning.title"),
						JOptionPane.YES_NO_OPTION);
				// Any answer other than No, including closing the dialog, goes on to delete the
				// old DICOM folder and DICOMDIR.
				if (retVal == JOptionPane.NO_OPTION)
				{
					JOptionPane
							.showMessageDialog(
									Application.getJFrame(),
									myBundle.getString("dicom.dir.cancelled.by.user.message"));
					return;
				}
				else
				{
					delete(nDir);
					// The old DICOMDIR is removed with the folder so no index is left for files
					// that were just deleted.
					new File(rootDir, "DICOMDIR").delete();
				}
			}
			// Create new DICOM directory
			if (nDir.exists() == false)
			{
				nDir.mkdir();
			}
			// mkdir's failure is only detected by this second check; when the folder still does
			// not exist the export stops before any file is written.
			if (nDir.exists() == false)
			{
				JOptionPane
						.showMessageDialog(
								Application.getJFrame(),
								myBundle.getString("Error.creating.patient.dir.message")
										+ nPath
										+ myBundle
												.getString("dicom.dir.error.cancelled.message"));
				return;
			}
			// We have a DICOM dir to write to...send patientids to setupDir for
			// writing
			setupPatientDir(nDir, patientIds);
			// Runs only after the whole tree has been written, since the index is built by reading
			// the files back from disk; an exception from setupPatientDir skips this step.
			writeDicomDir(rootDir, nDir);
		}
	}

	@Override
	public void psscCommandEvent(Long psscPatientId, List<Long> psscStudyIds)
			throws ApplicationException, OrmException, IOException
	{
		// Same folder choice, overwrite prompt and DICOM folder creation as the patient-list
		// overload.
		File rootDir = getRootDirectory();
		if (rootDir == null)
		{
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("dicom.dir.cancelled.by.user.message"));
		}
		else
		{
			// Check to see if a prior Dicom directory exists
			String op = System.getProperty("file.separator", "\\");
			String nPath = rootDir.getPath() + op + "DICOM";
			File nDir = new File(nPath);
			if (nDir.exists())
			{
				int retVal = JOptionPane.showConfirmDialog(
						Application.getJFrame(), myBundle
								.getString("overwrite.warning.message"),
						myBundle.getString("overwrite.warning.title"),
						JOptionPane.YES_NO_OPTION);
				if (retVal == JOptionPane.NO_OPTION)
				{
					JOptionPane
							.showMessageDialog(
									Application.getJFrame(),
									myBundle.getString("dicom.dir.cancelled.by.user.message"));
					return;
				}
				else
				{
					delete(nDir);
					new File(rootDir, "DICOMDIR").delete();
				}
			}
			// Create new DICOM directory
			if (nDir.exists() == false)
			{
				nDir.mkdir();
			}
			if (nDir.exists() == false)
			{
				JOptionPane
						.showMessageDialog(
								Application.getJFrame(),
								myBundle.getString("Error.creating.patient.dir.message")
										+ nPath
										+ myBundle
												.getString("dicom.dir.error.cancelled.message"));
				return;
			}
			// Have a new Dicom directory...Create patient directory.
			String patientDirName = nDir.getPath()
					+ System.getProperty("file.separator", "\\")
					+ DicomExportModule.basePatientDirectoryName
					+ String.format("%1$06d", 0);
			// The one patient always goes in PA000000, and the given studies are numbered under it
			// from ST000000.
			File patientDirectory = new File(patientDirName);
			if (patientDirectory.exists() == false)
			{
				patientDirectory.mkdir();
			}
			if (patientDirectory.exists() == false)
			{
				JOptionPane
						.showMessageDialog(
								Application.getJFrame(),
								myBundle.getString("Error.creating.patient.dir.message")
										+ patientDirName
										+ myBundle
												.getString("dicom.dir.error.cancelled.message"));
				return;
			}
			try
			{
				// Send to Study setup.
				setupStudyDir(patientDirectory, psscStudyIds);
			} finally
			{
				// Turns off the wait indicator even when setupStudyDir throws; the exception still
				// propagates and no DICOMDIR is written.
				guiService.setGuiWait(false);
			}

			// Complete
			writeDicomDir(rootDir, nDir);
		}
	}

	@Override
	public void psscCommandEvent(Long psscPatientId, Long psscStudyId,
			List<Long> psscSeriesIds) throws ApplicationException, OrmException,
			IOException
	{
		// Same steps as the other overloads, followed by fixed folders PA000000 and ST000000 for
		// the one study.
		File rootDir = getRootDirectory();
		if (rootDir == null)
		{
			JOptionPane.showMessageDialog(Application.getJFrame(),
					myBundle.getString("dicom.dir.cancelled.by.user.message"));
		}
		else
		{
			// Check to see if a prior Dicom directory exists
			String op = System.getProperty("file.separator", "\\");
			String nPath = rootDir.getPath() + op + "DICOM";
			File nDir = new File(nPath);
			if (nDir.exists())
			{
				int retVal = JOptionPane.showConfirmDialog(
						Application.getJFrame(), myBundle
								.getString("overwrite.warning.message"),
						myBundle.getString("overwrite.warning.title"),
						JOptionPane.YES_NO_OPTION);
				if (retVal == JOptionPane.NO_OPTION)
				{
					JOptionPane
							.showMessageDialog(
									Application.getJFrame(),
									myBundle.getString("dicom.dir.cancelled.by.user.message"));
					return;
				}
				else
				{
					delete(nDir);
					new File(rootDir, "DICOMDIR").delete();
				}
			}
			// Create new DICOM directory
			if (nDir.exists() == false)
			{
				nDir.mkdir();
			}
			if (nDir.exists() == false)
			{
				JOptionPane
						.showMessageDialog(
								Application.getJFrame(),
								myBundle.getString("Error.creating.patient.dir.message")
										+ nPath
										+ myBundle
												.getString("dicom.dir.error.cancelled.message"));
				return;
			}
			// Have a new Dicom directory...Create patient directory.
			String patientDirName = nDir.getPath()
					+ System.getProperty("file.separator", "\\")
					+ DicomExportModule.basePatientDirectoryName
					+ String.format("%1$06d", 0);
			File patientDirectory = new File(patientDirName);
			if (patientDirectory.exists() == false)
			{
				patientDirectory.mkdir();
			}
			if (patientDirectory.exists() == false)
			{
				JOptionPane
						.showMessageDialog(
								Application.getJFrame(),
								myBundle.getString("Error.creating.patient.dir.message")
										+ patientDirName
										+ myBundle
												.getString("dicom.dir.error.cancelled.message"));
				return;
			}
			// Create study directory
			String studyDirName = patientDirectory.getPath()
					+ System.getProperty("file.separator", "\\")
					+ DicomExportModule.baseStudyDirectoryName
					+ String.format("%1$06d", 0);
			// The given series are numbered under this single study folder from SE000000.
			File studyDirectory = new File(studyDirName);
			if (studyDirectory.exists() == false)
			{
				studyDirectory.mkdir();
			}
			if (studyDirectory.exists() == false)
			{
				JOptionPane
						.showMessageDialog(
								Application.getJFrame(),
								myBundle.getString("Error.creating.patient.dir.message")
										+ studyDirName
										+ myBundle
												.getString("dicom.dir.error.cancelled.message"));
				return;
			}
			try
			{
				// Send to Series setup
				setupSeriesDir(studyDirectory, psscSeriesIds);
			} finally
			{
				// Clears the wait indicator whether or not the series were written; an exception
				// then skips writeDicomDir.
				guiService.setGuiWait(false);
			}
			// Complete
			writeDicomDir(rootDir, nDir);
		}
	}

	// //////////////////////////////////////////
	// Dicom Export Service Methods
	// //////////////////////////////////////////

	/**
	 * This method sets up the export directory structure.
	 * 
	 * @param rootDirectory
	 *            The parent directory.
	 * @param patientIds
	 *            any patients to export.
	 * @throws IOException
	 * @throws OrmException
	 * @throws ApplicationException
	 */
	public void setupPatientDir(File rootDirectory, List<Long> patientIds)
			throws ApplicationException, OrmException, IOException
	{
		// Patient folders are numbered by position in the list, not by id: the first id gets
		// PA000000, the third PA000002. The index rises even for a folder that could not be
		// created, so a skipped patient leaves a gap in the numbering.
		String errStr = "";
		String op = System.getProperty("file.separator", "\\");
		String pName = "";
		File pDir;
		try
		{
			int i = 0;
			int total = patientIds.size();
			for (Long id : patientIds)
			{
				// // update gui
				guiService.setGuiWaitText(patientDAO.retrievePatient(id)
						.getPatientFirstName());
				// Progress is reported before i is incremented, so with three patients it shows 0,
				// 1 and 2 of 3. The study and series loops below report into the same indicator.
				// The wait text is the patient's first name, read from the database once per id.
				guiService.setGuiWaitProgress(i, total);
				// // create Patient dir.
				pName = rootDirectory.getPath() + op
						+ DicomExportModule.basePatientDirectoryName
						+ String.format("%1$06d", i++);
				pDir = new File(pName);
				if (pDir.exists() == false)
				{
					pDir.mkdir();
				}
				if (pDir.exists() == false)
				{
					// A folder that cannot be created is reported and skipped, and the loop goes
					// on with the next patient.
					errStr = myBundle.getString("Error.creating.patient.dir.message")
							+ pName
							+ myBundle.getString("Skipping.message");
					JOptionPane.showMessageDialog(Application.getJFrame(),
							errStr);
				}
				else
				{
					// Create study dirs.
					List<Long> studyIds = studyDAO
							.retrieveStudyIdsForPatient(id);
					setupStudyDir(pDir, studyIds);
				}
			}
		} finally
		{
			// Turns off the wait indicator however the loop ends, including when a nested call
			// throws.
			guiService.setGuiWait(false);
		}
	}

	/**
	 * This sets up the directory structure for each item in studyIds
	 * 
	 * @param patientDirectory
	 *            The parent directory.
	 * @param studyIds
	 *            the list of study ids to handle.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 * @throws IOException
	 */
	public void setupStudyDir(File patientDirectory, List<Long> studyIds)
			throws ApplicationException, OrmException, IOException
	{
		String errStr = "";
		String op = System.getProperty("file.separator", "\\");
		File sDir;
		String sName = "";
		int i = 0;
		int total = studyIds.size();
		// Study folders are named ST000000, ST000001 and so on in list order. Progress, gap and
		// skip handling work as in setupPatientDir.
		for (Long id : studyIds)
		{
			// Create study dirs.
			guiService.setGuiWaitProgress(i, total);
			sName = patientDirectory.getPath() + op
					+ DicomExportModule.baseStudyDirectoryName
					+ String.format("%1$06d", i++);
			sDir = new File(sName);
			if (sDir.exists() == false)
			{
				sDir.mkdir();
			}
			if (sDir.exists() == false)
			{
				errStr = myBundle.getString("Error.creating.study.dir.message")
						+ sName
						+ myBundle.getString("Skipping.message");
				JOptionPane.showMessageDialog(Application.getJFrame(),
						errStr);
			}
			else
			{
				// create series dir.
				List<Long> seriesIds = seriesDAO.retrieveAllSeriesIdsFromStudy(id, false);
				// Each study's series ids are fetched with the flag false, and each series gets
				// its own SE folder below the study folder.
				setupSeriesDir(sDir, seriesIds);
			}
		}
	}

	/**
	 * This sets up the directory structure for each item in seriesIds
	 * 
	 * @param studyDirectory
	 *            The parent directory.
	 * @param seriesIds
	 *            the list of series ids to handle.
	 * 
	 * @throws ApplicationException
	 * @throws OrmException
	 * @throws IOException
	 */
	public void setupSeriesDir(File studyDirectory, List<Long> seriesIds)
			throws ApplicationException, OrmException, IOException
	{
		String errStr = "";
		String op = System.getProperty("file.separator", "\\");
		String seName = "";
		File sDir;

		int i = 0;
		int total = seriesIds.size();
		// Series folders are numbered from SE000000 in list order, and a folder that fails to
		// create is reported and skipped.
		for (Long id : seriesIds)
		{
			// Create series dir.
			guiService.setGuiWaitProgress(i, total);
			seName = studyDirectory.getPath() + op
					+ DicomExportModule.baseSeriesDirectoryName
					+ String.format("%1$06d", i++);
			sDir = new File(seName);
			if (sDir.exists() == false)
			{
				sDir.mkdir();
			}
			if (sDir.exists() == false)
			{
				errStr = myBundle.getString("error.creating.series.dir.message")
						+ seName
						+ myBundle.getString("Skipping.message");
				JOptionPane.showMessageDialog(Application.getJFrame(),
						errStr);
			}
			else
			{
				// // write DICOM files.
				MediaItem series = seriesDAO.retrieveSeriesAsMediaItem(id,
						false);
				// Each series is loaded as one media item and written straight into its SE folder.
				writeImages(sDir, series);
			}
		}
	}

	/**
	 * This writes the image of a media item in DICOM format to the target
	 * directory.
	 * 
	 * The image will be written to the specified directory...no subdirectories
	 * will be created.
	 * 
	 * @param targetDirectory
	 *            the directory to place the images.
	 * @param images
	 *            the media item to write
	 * @return true if the operation completed successfully, false otherwise.
	 * @throws ApplicationException
	 */
	public boolean writeImages(File targetDirectory, MediaItem images)
			throws ApplicationException
	{
		// The counter starts at zero on every call and one image is written per call, so each
		// series folder receives the single file IM000000.dcm.
		int i = 0;
		String imgName = "";
		String op = System.getProperty("file.separator", "\\");

		// Only ImageWrapper items are written; any other MediaItem returns false without creating
		// a file.
		if (images instanceof ImageWrapper)
		{
			ImageWrapper imageWrapper = (ImageWrapper) images;
			float oScale = imageWrapper.getOutputScale();
			// The output scale is forced to 1.0 so the exported pixels come from the unscaled
			// image. The previous scale is restored in finally, even when writing fails.
			imageWrapper.setOutputScale(1.0f);
			try
			{
				BasicDicomObject dcmObj = new BasicDicomObject();
				DicomCodec.copyMetaData(imageWrapper, dcmObj);
				// The same rendered image supplies the pixel attributes set on the dataset and the
				// pixel data sent to the file.
				BufferedImage imageToSend = imageWrapper.getFinalImage()
						.createInstance().getAsBufferedImage();
				DicomCodec.setImageAttributes(imageToSend, dcmObj);
				DicomCodec.setApplicationAttributes(dcmObj);
				// write out to file
				imgName = targetDirectory.getPath()
						+ op
						+ DicomExportModule.baseImageFileName
						+ String.format("%1$06d", i++) + ".dcm";
				DicomCodec.sendToFile(dcmObj, imageToSend, new File(imgName));
			} catch (ApplicationException e)
			{
				// An ApplicationException from the codec is logged as a skipped image and turns
				// into false. Any other exception propagates after the scale is restored.
				bug.logMessage(
						DicomExportModule.this,
						myBundle.getString("Application.Exception.Image.skipped.message")
								+ "\n " + e.getMessage());
				return false;
			} finally
			{
				imageWrapper.setOutputScale(oScale);
			}
			return true;
		}
		return false;
	}

	/**
	 * This writes the dicomdir file.
	 * 
	 * @param parent
	 *            the parent of the Dicomdir
	 * @param root
	 *            the dicom directory
	 * @throws IOException
	 */
	public void writeDicomDir(File parent, File root) throws IOException
	{
		// Create DicomDir file
		String op = System.getProperty("file.separator", "\\");
		// DICOMDIR is placed in parent, beside root, so the recursive scan of root never tries to
		// read the index itself.
		String path = parent.getPath() + op + "DICOMDIR";
		File dirFile = new File(path);
		FilesetInformation fs = new FilesetInformation();
		fs.init();
		// Each export replaces the shared dicomdir field with a new writer, which addFile and
		// writer() then use.
		dicomdir = new DicomDirWriter(dirFile, fs);
		// The index is written with explicit sequence and item lengths rather than undefined
		// lengths.
		writer().setExplicitSequenceLength(true);
		writer().setExplicitItemLength(true);
		// Add files
		int type;
		try
		{
			// type is the total number of records added over the whole tree. For example, one
			// patient, study and series with two images gives 4 records for the first file and 1
			// for the second, 5 in all. The writer is closed in finally even if a file fails to
			// parse.
			type = addFile(root);
		} finally
		{
			dicomdir.close();
		}
		bug.logMessage(DicomExportModule.this, "Added " + type
				+ " DicomDir entries");
	}

	/** Convert to DICOM writer. */
	DicomDirWriter writer()
	{
		// Valid only after writeDicomDir has stored a DicomDirWriter; before that the field is
		// null.
		return (DicomDirWriter) dicomdir;
	}

	/** Add File to dcmDir. */
	public int addFile(File file) throws IOException
	{
		// Directories are walked recursively and their counts summed; only plain files are opened
		// as DICOM.
		if (file.isDirectory())
		{
			int add = 0;

			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++)
			{
				add += addFile(list[i]);
			}
			return add;
		}
		DicomInputStream dis = new DicomInputStream(file);
		try
		{
			// Reading stops at the Pixel Data tag, so only the header attributes needed for the
			// directory records are parsed.
			dis.setHandler(new StopTagInputHandler(Tag.PixelData));
			DicomObject dcmobj = dis.readDicomObject();
			DicomObject previous = dcmobj;
			int type = 0;
			DicomObject refParent = null;
			// Records are added top-down, and the record each add call returns becomes the parent
			// for the next level. That returned record is either rec itself or one the writer
			// already holds.
			DicomObject rec = ap.makePatientDirectoryRecord(dcmobj);
			refParent = writer().addPatientRecord(rec);
			// A level is counted only when the returned record is the one just made, meaning it
			// was newly added.
			if (refParent == rec)
				type++;
			previous = refParent;
			rec = ap.makeStudyDirectoryRecord(dcmobj);
			refParent = writer().addStudyRecord(previous, rec);
			if (refParent == rec)
				type++;
			previous = refParent;
			rec = ap.makeSeriesDirectoryRecord(dcmobj);
			refParent = writer().addSeriesRecord(previous, rec);
			if (refParent == rec)
				type++;
			previous = refParent;
			// The instance record refers to the image through the file ID that toFileID derives
			// from its path.
			rec = ap.makeInstanceDirectoryRecord(dcmobj, dicomdir.toFileID(file));
			refParent = writer().addChildRecord(previous, rec);
			// The instance record is counted for every file, so each image adds at least 1 to the
			// total.
			type++;
			return type;
		} finally
		{
			dis.close();
		}
	}

	/** Deletes a file, or a folder with everything below it. */
	private static void delete(File file)
	{
		// listFiles returns null for a plain file, so files skip the loop. Children are removed
		// first because a directory must be empty before it can be deleted. A failed delete is not
		// reported.
		File[] list = file.listFiles();
		if (list != null)
		{
			for (File f : list)
			{
				delete(f);
			}
		}
		file.delete();
	}

	/**
	 * Prompts the user for a root directory.
	 * 
	 * @return the user choice.
	 */
	private File getRootDirectory()
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(myBundle.getString("Dicom.Dir.Export.Title"));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(false);
		if (lastSaveDir != null)
		{
			fc.setCurrentDirectory(lastSaveDir);
		}
		else
		{
			fc.setCurrentDirectory(Application.getUtilities()
					.getCurrentWorkingDirectoryAsFile());
		}
		File result = null;
		int rVal = fc.showSaveDialog(Application.getJFrame());
		// Any result other than approve, such as cancel, close or error, returns null.
		if (rVal == JFileChooser.APPROVE_OPTION)
		{
			result = fc.getSelectedFile();
			// Remembers the chosen folder itself, so the next dialog opens inside it.
			lastSaveDir = result;
		}
		return result;
	}

}
