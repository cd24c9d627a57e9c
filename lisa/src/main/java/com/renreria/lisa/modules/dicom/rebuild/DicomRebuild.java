/*
 * Rebuilds database records from DICOM image files. A timer task drains a source folder one file
 * at a time; it is started from the config panel, or two minutes after login on a database host
 * when autostart is enabled. Each image is decoded and given treatment stacks chosen by its size.
 * Its metadata is then matched against stored providers, facilities, patients and studies, and any
 * that are missing are created before a single-image series is saved and the file is moved to the
 * destination folder. The run state, the stop flag and the acquisition flag are shared by the
 * Swing thread, the timer thread and the listener callbacks. Per-file progress goes to a dedicated
 * log file through the inner LogManager.
 */
package com.renreria.lisa.modules.dicom.rebuild;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.LogManagerException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.acquire.AcquireMediaListener;
import com.renreria.lisa.modules.acquire.AcquireMediaService;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.FacilityListDTO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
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
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageThumbnail;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.metadata.helper.MetaDataHelperService;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.ContrastTreatment;
import com.renreria.lisa.modules.image.treatments.basic.DespeckleTreatment;
import com.renreria.lisa.modules.image.treatments.basic.EdgeEnhancementTreatment;
import com.renreria.lisa.modules.image.treatments.basic.FlipTreatment;
import com.renreria.lisa.modules.image.treatments.basic.GammaTreatment;
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.WhiteSquare;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.dcm4che2.data.DicomObject;

/**
 * The module registers itself as an acquisition, user-change and application-go listener only
 * outside viewer-only mode, so in that mode runs are never scheduled by login or acquisition
 * events.
 */
public class DicomRebuild extends Module implements ApplicationGoListener, UserChangeListener, AcquireMediaListener
{
	private DebuggerService bug;
	private GuiService guiService;
	private OrmService ormService;
	private ModeService modeService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private TreatmentService treatmentService = null;
	private PropertiesService propertiesService;
	private UserService userService;
	private MetaDataHelperService metaDataHelperService;
	private MetaDataTransferService metaDataService;
	private AcquireMediaService acquireMediaService;
	private FormatService formatService;
	private PatientDAO patientDAO;
	private FacilityDAO facilityDAO;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	/**
	 * Created only at the end of initialize, after the viewer-only check, so it stays null in
	 * viewer-only mode; every step of a run logs through it.
	 */
	private LogManager logManager;

	/**
	 * Relative defaults resolve against the process working directory; initialize replaces them
	 * with the stored properties and updateSettings with the panel's values.
	 */
	private String srcFolder = "dcmrbldsrc";
	private String dstFolder = "dcmrblddst";
	private boolean shouldAutoStart = false;
	
	/**
	 * One Timer thread runs every CheckSrcFiles task, so scheduled runs execute one after another
	 * and getFiles itself runs off the Swing event thread.
	 */
	final private Timer timer = new Timer();
	/**
	 * Run states: stopped, scheduled by the button, scheduled by login autostart, and running. A
	 * pending state ends when the task fires, or when a logout or an acquisition start cancels it.
	 */
	final private int kStateStopped = 0;
	final private int kStateWillStart = 1;
	final private int kStateWillAutoStart = 2;
	final private int kStateRunning = 3;
	private int state = kStateStopped;
	/**
	 * Polled once per file at the top of the getFiles loop, so a stop takes effect only after the
	 * current file is finished; getFiles clears it when it honours it.
	 */
	private boolean shouldStop = false;
	/**
	 * Held so that a logout or an acquisition start can cancel a scheduled run before it fires.
	 */
	private CheckSrcFiles pendingRun = null;

	/**
	 * Per-run cache from DICOM study keys to database study ids. It is cleared at the start of
	 * every getFiles, so images of one study processed in the same run land in the same study
	 * without a database lookup.
	 */
	private java.util.List<DicomRebuild.StudyAccessionEntry> mappingInfo = new ArrayList<StudyAccessionEntry>();
	
	/**
	 * Stays null until the config dialog is built; the dialogs use it as their parent, and
	 * updateStartStopButton returns early while it is null.
	 */
	private DicomRebuildConfigPanel panel = null;
	/**
	 * True between acquireStartEvent and acquireEndEvent; CheckSrcFiles refuses to start a run
	 * while it is set.
	 */
	private boolean activeAcquire = false;
	
	@Override
	public List<String> moduleDependencies()
	{
		// These names must match the modules fetched in initialize so that each one is loaded
		// before it is looked up.
		return Arrays.asList("debugger", "gui", "orm", "format", "mode", "i18n", "treatment", "properties", "user", "metadatahelper", 
			"metadatatransfer", "facilitydao", "patientdao", "studydao", "seriesdao", "acquire");
	}

	@Override	
	public void initialize(Properties moduleConfigurationInfo) throws ApplicationException{
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) moduleManager.getModule("debugger");
		guiService = (GuiService) moduleManager.getModule("gui");
		ormService = (OrmService) moduleManager.getModule("orm");
		modeService = (ModeService) moduleManager.getModule("mode");
		i18n = (I18NService) moduleManager.getModule("i18n");
		treatmentService = (TreatmentService) moduleManager.getModule("treatment");
		propertiesService = (PropertiesService) moduleManager.getModule("properties");
		userService = (UserService) moduleManager.getModule("user");
		metaDataHelperService = (MetaDataHelperService) moduleManager.getModule("metadatahelper");
		metaDataService = (MetaDataTransferService) moduleManager.getModule("metadatatransfer");
		acquireMediaService = (AcquireMediaService) moduleManager.getModule("acquire");
		formatService = (FormatService) moduleManager.getModule("format");
		patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
		facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
		studyDAO = (StudyDAO) moduleManager.getModule("studydao");
		seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
		
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.dicom.rebuild.DicomRebuildText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.dicom.rebuild.DicomRebuildText");
	
		// In viewer-only mode the module stops here: no listeners, no folder settings and no log
		// manager.
		if(modeService.isViewerOnlyMode()) return;

		acquireMediaService.addAcquireMediaListener(this);
		userService.addUserChangeListener(this);
		moduleManager.registerApplicationGoListener(this);

		srcFolder = propertiesService.getProperty(this, "dicom.rebuild.src", "dcmrbldsrc");
		dstFolder = propertiesService.getProperty(this, "dicom.rebuild.dst", "dcmrblddst");
		String strAutoStart = propertiesService.getProperty(this, "dicom.rebuild.autostart", "no");
		// Only "yes", in any case, enables autostart; anything else, including the "no" default,
		// disables it. updateSettings writes back exactly these two values.
		shouldAutoStart = strAutoStart.equalsIgnoreCase("yes")?true:false;

		// The log path is the working directory string joined directly with the file name; see
		// LogManager.setup.
		logManager = new LogManager("dcmrbld.log", Application.getInstance().getCurrentWorkingDirectoryAsString());

	}
	
	
	@Override	
	public void destroy() throws ApplicationException
	{
		// A running rebuild is asked to stop before its next file, and the timer is released.
		if (this.state == kStateRunning)
		{
			shouldStop = true;
		}
		timer.cancel();
	}

	public void processGo() throws ApplicationException
	{
	}

	public void processGoVisual() throws ApplicationException
	{
	}
	
	/**
	 * Turns a missing metadata value into "" so that the entity setters below receive an empty
	 * string instead of null.
	 */
	private String nonNullString(String in)
	{
		return ((in != null) ? in : "");
	}

	/**
	 * Cuts at the first dot, not the last: "12345.dcm" gives "12345", and "12345.1.dcm" also gives
	 * "12345". A name without a dot is returned unchanged.
	 */
	private String removeFileExtension(String fileName)
	{
		String fileNameWithExt = fileName;
		int iQ = fileNameWithExt.indexOf('.');
		if (-1 != iQ)
		{
			int length	= fileNameWithExt.length() - iQ;
			fileNameWithExt = fileNameWithExt.substring(0, fileNameWithExt.length() - length);
		}
		return (fileNameWithExt);
	}
	
	/**
	 * Drains the source folder, one file per pass, until it is empty, a stop is requested or a
	 * folder disappears. It is called only from CheckSrcFiles on the timer thread. Each DICOM file
	 * is turned into provider, facility, patient, study and series records and then moved to the
	 * destination folder. Checked exceptions thrown per file are logged and the file is skipped.
	 */
	private void getFiles() throws ApplicationException, OrmException
	{
		File srcfolder = new File(srcFolder);
		File dstfolder = new File(dstFolder);
		
		if (!srcfolder.exists() || !dstfolder.exists())
		{
			bug.logMessage(this, "DicomRebuild: Unable to locate the source and/or destination folders during run.");
			if (panel != null)
				JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Rebuild.folders.msg"), myBundle.getString("Dicom.Rebuild.folders.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Set only after both folders are found. On the early return above, CheckSrcFiles resets
		// the state afterwards.
		state = kStateRunning;

		File[] srcfiles = srcfolder.listFiles();
		File[] dstfiles =  dstfolder.listFiles();
		// Files in the destination count as done and the sum of both folders as the total: 3 files
		// already moved and 7 waiting show as 3 of 10.
		guiService.setGuiWaitProgress(dstfiles.length, dstfiles.length+srcfiles.length);
		logManager.info("  Running.  Files completed = " + dstfiles.length + ", files remaining: " + srcfiles.length);

		mappingInfo.clear();
		
		// Each pass takes the first entry of a fresh listing. Every handled file is moved or
		// deleted below, so the next listing no longer holds it.
		while (srcfiles.length > 0)
		{
			File file = srcfiles[0];
				
			if (shouldStop)
			{
				shouldStop = false;
				break;
			}

			guiService.setGuiWaitText(myBundle.getString("Dicom.Rebuild.load.image") + file.getPath());
			// The folders are checked again on every pass because they can vanish mid-run; the
			// loop then breaks before touching the file.
			if (!srcfolder.exists() || !dstfolder.exists())
			{
				bug.logMessage(this, "DicomRebuild: Unable to locate the source and/or destination folders during run.");
				JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Rebuild.folders.msg"), myBundle.getString("Dicom.Rebuild.folders.title"), JOptionPane.INFORMATION_MESSAGE);
				break;
			}

			logManager.info("Processing file: " + file.getPath());
			
			// Accepts names ending in .dcm or .dic in any case, or ending in a digit, such as
			// "IM000012" or "scan.001". Every other file is deleted from the source folder rather
			// than moved.
			if (file.getPath().toLowerCase().endsWith(".dcm") ||
				file.getPath().toLowerCase().endsWith(".dic") ||
				file.getPath().toLowerCase().endsWith("0") ||
				file.getPath().toLowerCase().endsWith("1") ||
				file.getPath().toLowerCase().endsWith("2") ||
				file.getPath().toLowerCase().endsWith("3") ||
				file.getPath().toLowerCase().endsWith("4") ||
				file.getPath().toLowerCase().endsWith("5") ||
				file.getPath().toLowerCase().endsWith("6") ||
				file.getPath().toLowerCase().endsWith("7") ||
				file.getPath().toLowerCase().endsWith("8") ||
				file.getPath().toLowerCase().endsWith("9") )
			{
				try
				{
					// Create Media
					MediaSourceWrapper mediaSourceWrapper = this.openWithDICOM(file);
					// A null wrapper means the codec produced no image. Throwing sends it to the
					// IOException handler, so the file is logged as skipped and still moved by the
					// finally block.
					if (mediaSourceWrapper == null)
						throw new IOException("Unable to read image: " + file.getName());
					MediaItem mediaItem = mediaSourceWrapper.getMedia();
					metaDataHelperService.recreateMissingData(mediaItem);

					// Create the series entity
					String imageIdString = mediaItem.getMetaDataValue("image.id");
					if (imageIdString == null)
						imageIdString = this.removeFileExtension(file.getName());
					
					long imageID = Long.parseLong(imageIdString);

					// A stored series with this id means the image was imported before, so the
					// file is only logged and moved.
					if (seriesDAO.retrieveSeries(imageID) != null)
					{
						logManager.info("  Skipping file.  Image information already exists in the database. ");
					}
					else
					{
						logManager.info("  metadata:");
						// The keys are sorted so that every file's metadata appears in the log in
						// the same alphabetical order.
						String []keys = mediaItem.getMetaDataMap().keySet().toArray(new String[0]);
						Arrays.sort(keys);
						for (String key : keys)
							logManager.info("    " + key + ": " +  mediaItem.getMetaDataValue(key)+ "     ");

						//////
						// Create Provider entity if needed
						ProviderEntity provider = null;
						String providerFirstName = mediaItem.getMetaDataValue("provider.name.first");
						String providerLastName = mediaItem.getMetaDataValue("provider.name.last");
						String providerMiddleName = mediaItem.getMetaDataValue("provider.name.middle");
						String providerTitle = mediaItem.getMetaDataValue("provider.title");
						
						// Takes the first match. A null name part on either the image or the
						// stored provider counts as equal, so an image with no provider metadata
						// matches the first provider listed. Each candidate is loaded in full for
						// the comparison.
						java.util.List<ProviderListDTO> providers = facilityDAO.retrieveAllProviders(false);
						if (providers.isEmpty() == false)
						{
							for(ProviderListDTO dtoFind : providers)
							{
								ProviderEntity findProvider = facilityDAO.retrieveProvider(dtoFind.getId());
								if( (providerFirstName == null || findProvider.getProviderFirstName() == null || providerFirstName.equalsIgnoreCase(findProvider.getProviderFirstName())) &&
									(providerLastName == null || findProvider.getProviderLastName() == null || providerLastName.equalsIgnoreCase(findProvider.getProviderLastName())) &&
									(providerMiddleName == null || findProvider.getProviderMiddleName() == null || providerMiddleName.equalsIgnoreCase(findProvider.getProviderMiddleName())) &&
									(providerTitle == null || findProvider.getProviderTitle() == null || providerTitle.equalsIgnoreCase(findProvider.getProviderTitle())) )
								{
									provider = findProvider;
									break;
								}
							}
						}
						
						// With no match, a new provider is saved with empty strings for missing
						// name parts. The title is stored as read, which may be null.
						if (provider == null)
						{
							String qProviderFirstName = nonNullString(providerFirstName);
							String qProviderMiddleName = nonNullString(providerMiddleName);
							String qProviderLastName = nonNullString(providerLastName);

							provider = facilityDAO.createProvider();
							provider.setProviderFirstName(qProviderFirstName);
							provider.setProviderMiddleName(qProviderMiddleName);
							provider.setProviderLastName(qProviderLastName);
							provider.setProviderTitle(providerTitle);

							facilityDAO.updateProvider(provider);
							logManager.info("  Added Provider - id: " + provider.getId() + "name: " + qProviderLastName + ", " + qProviderFirstName + " " + qProviderMiddleName);
						}

						//////
						// Create Facility entity
						FacilityEntity facility = null;
						String facilityName = mediaItem.getMetaDataValue("facility.name");
						mediaItem.getMetaDataValue("facility.address.full");

						// Facilities match on name alone with the same null rule: an image without
						// a facility name takes the first facility listed.
						java.util.List<FacilityListDTO> facilities = facilityDAO.retrieveAllFacilities(false);
						if (facilities.isEmpty() == false)
						{
							for(FacilityListDTO dtoFind : facilities)
							{
								FacilityEntity findFacility = facilityDAO.retrieveFacility(dtoFind.getId());
								if( (facilityName == null || findFacility.getFacilityName() == null || facilityName.equalsIgnoreCase(findFacility.getFacilityName())) )
								{
									facility = findFacility;
									break;
								}
							}
						}
						
						if (facility == null)
						{
							String qFacilityName = nonNullString(facilityName);
							
							facility = facilityDAO.createFacility();
							facility.setFacilityName(qFacilityName);
							facilityDAO.updateFacility(facility);
							logManager.info("  Added Facility - id: " + facility.getId() + "name: " + qFacilityName);
						}
						
						//////
						// Create Patient entity if needed
						PatientEntity patient = null;
						String patientIdString = mediaItem.getMetaDataValue("patient.id");
						
						// Patients are found by their DICOM patient id; when several share it, the
						// first one listed is used.
						java.util.List<PatientListDTO> patients = patientDAO.retrieveAllPatientsWithId(patientIdString);
						if (patients.isEmpty() == false)
						{
							if (patients.size() == 1)
								patient = patientDAO.retrievePatient(patients.get(0).getId());
							else
							{
								PatientListDTO p = patients.get(0);
								patient = patientDAO.retrievePatient(p.getId());
							}
						}
						
						if (patient == null)
						{
							// The owner is saved first so that it has an id to give createPatient.
							// The provider found or created above becomes the patient's provider.
							OwnerEntity owner = patientDAO.createOwner();
							patientDAO.updateOwner(owner);

							patient = patientDAO.createPatient(owner.getId(), provider.getId());
							patient.setPatientId(patientIdString);
							patient.setPatientLastName(nonNullString(mediaItem.getMetaDataValue("patient.name.last")));
							patient.setPatientFirstName(nonNullString(mediaItem.getMetaDataValue("patient.name.first")));
							patient.setPatientMiddleName(nonNullString(mediaItem.getMetaDataValue("patient.name.middle")));
							patient.setPatientGender(nonNullString(mediaItem.getMetaDataValue("patient.gender")));
							// Date of birth, weight and height are set only when present. A value
							// that does not parse throws NumberFormatException, which is caught
							// below and skips the file.
							String patientDOBString = mediaItem.getMetaDataValue("patient.dob.epoc");
							if (patientDOBString != null)
							{
								long patientDOB = Long.parseLong(patientDOBString);
								patient.setPatientDOB(new Long(patientDOB));
							}
							String patientWeightString = mediaItem.getMetaDataValue("patient.weight");
							if (patientWeightString != null)
							{
								float patientWeight = Float.parseFloat(patientWeightString);
								patient.setPatientWeight(patientWeight);
							}
							String patientHeightString = mediaItem.getMetaDataValue("patient.height");
							if (patientHeightString != null)
							{
								float patientHeight = Float.parseFloat(patientHeightString);
								patient.setPatientHeight(patientHeight);
							}
							patient.setPatientComments(nonNullString(mediaItem.getMetaDataValue("patient.comments")));
							patient.setPatientIssuerOfPatientId(nonNullString(mediaItem.getMetaDataValue("patient.id.issuer")));
							patient.setPatientTypeOfPatientId(nonNullString(mediaItem.getMetaDataValue("patient.id.type")));
							patient.setPatientRelationship(nonNullString(mediaItem.getMetaDataValue("patient.relationship")));
							
							patientDAO.updatePatient(patient);
							logManager.info("  Added Patient - id: " + patient.getId() + "name: " + patient.getPatientLastName() + ", " + patient.getPatientFirstName() + " " + patient.getPatientMiddleName());
						}

						//////
						// Create Study entity if needed
						StudyEntity study = null;
						// findStudyID either reuses a study from this run's cache or the database,
						// or creates one, and returns its id for the new series.
						Long studyId = findStudyID(mediaItem, facility.getId(), patient.getId());
						SingleImageSeriesEntity series = seriesDAO.createSingleImageSeries(studyId, imageID);

						// When the acquisition epoch is present, both the created and the modified
						// timestamps take it; otherwise they keep whatever createSingleImageSeries
						// gave them.
						String createdTimestampString = mediaItem.getMetaDataValue("image.epoc.acquired");
						if (createdTimestampString != null)
						{
							long createdTimestamp = Long.parseLong(createdTimestampString);
							series.setCreatedTimestamp(new Long(createdTimestamp));
							series.setModifiedTimestamp(new Long(createdTimestamp));
						}
						String imageComment = mediaItem.getMetaDataValue("image.comment");
						if (imageComment != null)
							series.setComment(imageComment);
						String stationName = mediaItem.getMetaDataValue("station.name");
						if (stationName != null)
							series.setAcquisitionStation(stationName);
						mediaItem.getThumbnail().getThumbnailIcon(ImageThumbnail.THUMBNAIL_SIZE);
						// The media item is encoded into the series before updateSeries saves it.
						seriesDAO.encodeMediaItem(series, mediaItem);

						seriesDAO.updateSeries(series);
						mediaItem.getThumbnail().getThumbnailIcon(ImageThumbnail.LARGE_THUMBNAIL_SIZE);

						// The study is reloaded only to log its id and how many media items it now
						// holds.
						study = studyDAO.retriveStudy(studyId);
						java.util.List<?> items = seriesDAO.retrieveMediaItemsFromStudy(study.getId(), false, true);
						logManager.info("  Added SingleImageSeries - id: " + series.getId() + ", to study - id: " + study.getId() + ", count: " + items.size());
					}
				} catch (ApplicationException ae)
				{
					// Each checked failure goes to both the debugger log and the rebuild log; the
					// finally block still moves the file, so it is not picked up again on the next
					// pass.
					bug.logMessage(this, ae.getMessage());
					logManager.info("  Skipping file.  Exception: " + ae.getMessage());
				} catch (IOException ioe)
				{
					bug.logMessage(this, ioe.getMessage());
					logManager.info("  Skipping file.  Exception: " + ioe.getMessage());
				} catch (OrmException ormException)
				{
					bug.logMessage(this, ormException.getMessage());
					logManager.info("  Skipping file.  Exception: " + ormException.getMessage());
				} catch (NumberFormatException nfe)
				{
					bug.logMessage(this, nfe.getMessage());
					logManager.info("  Skipping file.  Exception: " + nfe.getMessage());
				} finally
				{
					// Runs whatever the outcome. The file moves to the destination under its own
					// name; if the rename leaves it in place, it is deleted so that it does not
					// remain in the source folder.
					File dstFile = new File(dstFolder, file.getName());
					logManager.info("  Finished file. Moving to location:" + dstFile.getPath());
					file.renameTo(dstFile);
					if (file.exists())
						file.delete();
				}
			} else
			{
				logManager.info("  Skipping file. Non DICOM.");
				file.delete();
			}

			// Listing again after each file picks up files added during the run and keeps the
			// progress counts current.
			srcfiles = srcfolder.listFiles();
			dstfiles = dstfolder.listFiles();
			guiService.setGuiWaitProgress(dstfiles.length, dstfiles.length+srcfiles.length);
		}
		logManager.info("  Stopping.  Files completed = " + dstfiles.length + ", files remaining: " + srcfiles.length);
		// Reached when the folder is empty, on a stop request or when a folder vanished;
		// CheckSrcFiles sets the stopped state again after its final dialog.
		state = kStateStopped;
		guiService.setGuiWait(false);
	}
	
	/**
	 * Decodes a file with DicomCodec and wraps the image with treatment, annotation and metadata
	 * stacks from the treatment service. A pretreatment is chosen from the image dimensions and
	 * bit depth, and the DICOM metadata is then copied onto the wrapper. When no image is decoded,
	 * it shows a dialog and returns null, which getFiles turns into an IOException.
	 */
	private MediaSourceWrapper openWithDICOM(File file) throws ApplicationException
	{
		logManager.info("Reading DICOM file: " + file.getPath());
		DicomCodec dicomCodec = new DicomCodec();
		DicomObject dicomObj = dicomCodec.readFile(file);
		BufferedImage image = dicomCodec.getReadImage();

		if (image == null)
		{
			javax.swing.JOptionPane.showMessageDialog(Application.getJFrame(),
				myBundle.getString("Dicom.Rebuild.Invalid.File") + file.getName());
			return null;
		}
		
		ImageWrapper wrapper = new ImageWrapper();
		wrapper.setSourceImage(image);

		// Each stack comes from its own call to the treatment service.
		wrapper.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
		wrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
		wrapper.setTreatmentStack(treatmentService.getTreatmentStack());
		
		wrapper.setAnnotationStack(treatmentService.getAnnotationStack());
		wrapper.setMetaDataStack(treatmentService.getMetaDataStack());
		
		// Exact sizes select the device path. Height 861 or 664 with width 1201 or 999 goes to
		// processEvaImage, and height 1896 or 1580 with width 1368 or 1050 goes to
		// processEvaSelectImage. Any pairing of a listed height with a listed width matches, for
		// example 664 by 1201.
		if ((image.getHeight() == 861 || image.getHeight() == 664) && (image.getWidth() == 1201 || image.getWidth() == 999)) {   	
			logManager.info("Detected EVA Image - width: " + image.getWidth() + ", height: " + image.getHeight());
			processEvaImage(wrapper);
		} else if ((image.getHeight() == 1896 || image.getHeight() == 1580) && (image.getWidth() == 1368 || image.getWidth() == 1050)) {
			logManager.info("Detected EVA Select Image - width: " + image.getWidth() + ", height: " + image.getHeight());
			processEvaSelectImage(wrapper);
		} else {
			// Any other image gets a window/level/gamma pretreatment only when its first colour
			// component is 16 bits wide; otherwise it is left untreated.
			if (image.getColorModel().getComponentSize(0) == 16) {
				logManager.info("Detected 16-bit grayscale image - width: " + image.getWidth() + ", height: " + image.getHeight());

				wrapper.getPreTreatmentStack().addOperator(treatmentService.getTreatment("window.level.gamma"));
			}
			else {
				logManager.info("Image type not recognized - width: " + image.getWidth() + ", height: " + image.getHeight());
			}
		}

		//Set the metadata info as the minimum, to be used by other functions.
		DicomCodec.copyMetaData(dicomObj, wrapper);

		MediaSourceWrapper mediaWrapper = new MediaSourceWrapper(wrapper, myBundle.getString("Dicom.Rebuild.media.source.base"));
		return mediaWrapper;
	}
	
	/**
	 * Adds a physical calibration and then the pretreatments listed in eva.txt in the working
	 * directory, or window/level/gamma when that file is missing. Finally it puts a white-square
	 * operator on the device stack.
	 */
	private void processEvaImage(ImageWrapper imageWrapper) throws ApplicationException {
		File evaConfigFile = new File("eva.txt");

		OperatorStack deviceStack = imageWrapper.getDeviceTreatmentStack();
		OperatorStack preTreatmentStack = imageWrapper.getPreTreatmentStack();
		BufferedImage image = imageWrapper.getSourceImage();

		int width = image.getWidth();

		PhysicalCalibrationTreatment physicalCalibrationTreatment = (PhysicalCalibrationTreatment)treatmentService.getTreatment("physicalcalibration");

		// Width 999 is calibrated with 30.0; every other width, which on this path means 1201,
		// gets 36.0. Both are passed together with the width.
		if ( image.getWidth() == 999 ) {
			physicalCalibrationTreatment.initData(30.0, width);
		}
		else {
			physicalCalibrationTreatment.initData(36.0, width);
		}

		preTreatmentStack.addOperator(physicalCalibrationTreatment );

		if (!evaConfigFile.exists())
		{
			preTreatmentStack.addOperator(treatmentService.getTreatment("window.level.gamma"));
		}
		else
		{
			try {

				BufferedReader reader = new BufferedReader(new FileReader(evaConfigFile));        
				String line = "";
				String ops = "";
				String[] opParams = null;

				// One treatment per line: the name first, then comma-separated parameters, applied
				// in file order. For example, "contrast,1.5" adds a contrast operator initialised
				// with 1.5. Names are compared ignoring case, and names not listed below add
				// nothing.
				while( (ops = reader.readLine()) != null ) {

					if ( ops.contains(",") ) {
						opParams = ops.split(",");
						ops = opParams[0];
					}

					// Only the name field, the text before the first comma, is checked, so "//
					// contrast,1.2" is skipped as a comment line.
					if (!ops.contains("//"))
					{

						try {
							if (ops.equalsIgnoreCase("window.level.gamma"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if (ops.equalsIgnoreCase("contrast")) {
								ContrastTreatment contrastTreatment = (ContrastTreatment) treatmentService.getTreatment(ops);
								contrastTreatment.initData(Double.parseDouble(opParams[1]));
								preTreatmentStack.addOperator(contrastTreatment);	            
							}
							else if (ops.equalsIgnoreCase("gamma")) {
								GammaTreatment gammaTreatment = (GammaTreatment)treatmentService.getTreatment(ops);
								gammaTreatment.initData(Double.parseDouble(opParams[1]));
								preTreatmentStack.addOperator(gammaTreatment);
							}
							else if (ops.equalsIgnoreCase("linear.stretch"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if (ops.equalsIgnoreCase("equalization"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if (ops.equalsIgnoreCase("despeckle")) {
								DespeckleTreatment despeckle = (DespeckleTreatment)treatmentService.getTreatment(ops);
								// Despeckle takes a text field and an integer; soften below takes
								// a text field, a decimal and an integer. The fields are read by
								// position from the split line.
								despeckle.initData(opParams[1], Integer.parseInt(opParams[2]));
								preTreatmentStack.addOperator(despeckle);
							}
							else if (ops.equalsIgnoreCase("soften")){
								SoftenTreatment softenTreatment = (SoftenTreatment)treatmentService.getTreatment(ops);
								softenTreatment.initData(opParams[1], Double.parseDouble(opParams[2]), Integer.parseInt(opParams[3]));
								preTreatmentStack.addOperator(softenTreatment);
							}
							else if (ops.equalsIgnoreCase("sharpen")) {
								SharpenTreatment sharpen = (SharpenTreatment)treatmentService.getTreatment(ops);
								sharpen.initData(Double.parseDouble(opParams[1]));
								preTreatmentStack.addOperator(sharpen);
							}
							else if (ops.equalsIgnoreCase("auto.crop"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if (ops.equalsIgnoreCase("edge.enhancement")) {
								EdgeEnhancementTreatment edge = (EdgeEnhancementTreatment)treatmentService.getTreatment(ops);
								edge.initData(opParams[1], opParams[2]);
								preTreatmentStack.addOperator(edge);
							}
							else if (ops.equalsIgnoreCase("brightness.contrast.gamma"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if (ops.equalsIgnoreCase("local.linear.stretch"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if (ops.equalsIgnoreCase("unsharpen")) {
								UnSharpenTreatment unSharpenTreatment = (UnSharpenTreatment)treatmentService.getTreatment(ops);
								unSharpenTreatment.initData(Double.parseDouble(opParams[1]), Integer.parseInt(opParams[2]));
								preTreatmentStack.addOperator(unSharpenTreatment);
							}
							else if (ops.equalsIgnoreCase("invert"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));

						} catch (ApplicationException ae) {
							// Only an ApplicationException from getTreatment is caught per line;
							// it is logged as an invalid name, and reading continues with the next
							// line.
							bug.logMessage(this, "Invalid Treatment name:"+ops);
						}
					}
				}                
				reader.close();
			} catch (FileNotFoundException fnfE) {
				bug.logMessage(this, fnfE.toString());
			} catch (IOException ioE) {
				bug.logMessage(this, ioE.toString());
			}
		}

		// Added only on this path, after the pretreatments, whether or not eva.txt was found.
		deviceStack.addOperator((WhiteSquare)treatmentService.getTreatment("white.square"));
		imageWrapper.getFinalImage();
	}

	/**
	 * Works like processEvaImage with evaselect.txt, different calibration values, a flip
	 * treatment in the list and no white square on the device stack.
	 */
	private void processEvaSelectImage(ImageWrapper imageWrapper) throws ApplicationException {
		File evaSelectConfigFile = new File("evaselect.txt");
		OperatorStack preTreatmentStack = imageWrapper.getPreTreatmentStack();

		bug.logMessage(this, "Add image calibration");
		PhysicalCalibrationTreatment physicalCalibrationTreatment = (PhysicalCalibrationTreatment)treatmentService.getTreatment("physicalcalibration");
		int width = imageWrapper.getSourceImage().getWidth();
		// openWithDICOM sends only widths 1050 and 1368 here, so one of these two calibrations is
		// always applied before the operator is added.
		if ( width == 1050 ) {
			physicalCalibrationTreatment.initData( 19.95, width);
		}
		else if ( width == 1368 ) {
			physicalCalibrationTreatment.initData(25.99, width);
		}

		preTreatmentStack.addOperator(physicalCalibrationTreatment);

		// Without evaselect.txt, the pretreatment is calibration, then invert, then
		// window/level/gamma.
		if (!evaSelectConfigFile.exists())
		{
			bug.logMessage(this, "evaselect.txt does not exist, add invert, rotate and WLG");
			preTreatmentStack.addOperator(treatmentService.getTreatment("invert"));
			preTreatmentStack.addOperator(treatmentService.getTreatment("window.level.gamma"));
		}
		else
		{

			try {
				BufferedReader reader = new BufferedReader(new FileReader(evaSelectConfigFile));        
				String line = "";
				String ops = "";
				String[] opParams = null;
				
				while( (ops = reader.readLine()) != null ) {

					if ( ops.contains(",") ) {
						opParams = ops.split(",");
						ops = opParams[0];
					}
					if (!ops.contains("//"))
					{
						try {
							if ( ops.equalsIgnoreCase("invert") )
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("window.level.gamma") )
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("contrast") ) {
								ContrastTreatment contrastTreatment = (ContrastTreatment)treatmentService.getTreatment(ops);
								contrastTreatment.initData(Double.parseDouble(opParams[1]));
								preTreatmentStack.addOperator(contrastTreatment);	            
							}
							else if ( ops.equalsIgnoreCase("gamma") ) {
								GammaTreatment gammaTreatment = (GammaTreatment)treatmentService.getTreatment(ops);
								gammaTreatment.initData(Double.parseDouble(opParams[1]));
								preTreatmentStack.addOperator(gammaTreatment);
							}
							else if ( ops.equalsIgnoreCase("linear.stretch") )
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("equalization") )
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("despeckle") ) {
								DespeckleTreatment despeckle = (DespeckleTreatment)treatmentService.getTreatment(ops);
								despeckle.initData(opParams[1], Integer.parseInt(opParams[2]));
								preTreatmentStack.addOperator(despeckle);
							}
							else if ( ops.equalsIgnoreCase("soften") ) {
								SoftenTreatment softenTreatment = (SoftenTreatment)treatmentService.getTreatment(ops);
								softenTreatment.initData(opParams[1], Double.parseDouble(opParams[2]), Integer.parseInt(opParams[3]));
								preTreatmentStack.addOperator(softenTreatment);
							}
							else if ( ops.equalsIgnoreCase("sharpen") ) {
								SharpenTreatment sharpen = (SharpenTreatment)treatmentService.getTreatment(ops);
								sharpen.initData(Double.parseDouble(opParams[1]));
								preTreatmentStack.addOperator(sharpen);
							}
							else if ( ops.equalsIgnoreCase("auto.crop"))
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("edge.enhancement") ) {
								EdgeEnhancementTreatment edge = (EdgeEnhancementTreatment)treatmentService.getTreatment(ops);
								edge.initData(opParams[1], opParams[2]);
								preTreatmentStack.addOperator(edge);
							}
							else if ( ops.equalsIgnoreCase("brightness.contrast.gamma") )
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("local.linear.stretch") )
								preTreatmentStack.addOperator(treatmentService.getTreatment(ops));
							else if ( ops.equalsIgnoreCase("unsharpen") ) {
								UnSharpenTreatment unSharpenTreatment = (UnSharpenTreatment)treatmentService.getTreatment(ops);
								unSharpenTreatment.initData(Double.parseDouble(opParams[1]), Integer.parseInt(opParams[2]));
								preTreatmentStack.addOperator(unSharpenTreatment);
							}
							else if ( ops.equalsIgnoreCase("flip")) {
								// Flip takes one text parameter and is accepted only from
								// evaselect.txt, not from eva.txt.
								FlipTreatment flipTreatment = (FlipTreatment) treatmentService.getTreatment(ops);
								flipTreatment.initData(opParams[1]);
								preTreatmentStack.addOperator(flipTreatment);
							}
						} catch (ApplicationException ae) {
							bug.logMessage(this, "Invalid Treatment name:"+ops);
						}
					}
				}                
				reader.close();
			} catch (FileNotFoundException fnfE) {
				bug.logMessage(this, fnfE.toString());
			} catch (IOException ioE) {
				bug.logMessage(this, ioE.toString());
			}
		}

		imageWrapper.getFinalImage();
	}

	/**
	 * Resolves the database study for an image in three steps: this run's mappingInfo cache, then
	 * a matching stored study, then a new study. Whenever the cache misses, it gains an entry. For
	 * example, two files of patient 7 with accession "A1": the first finds or creates a study and
	 * caches it, and the second matches on the accession and reuses that id without a database
	 * search.
	 */
	private Long findStudyID(MediaItem item, Long facilityId, Long patientId) throws ApplicationException, OrmException
	{
		Long ourStudyId = null;

		String dicomStudyId = item.getMetaDataValue("study.id");
		String dicomAccessionNumber = item.getMetaDataValue("image.accession");

		if (dicomStudyId == null)
			dicomStudyId = "";
		if (dicomAccessionNumber == null)
			dicomAccessionNumber = "";

		// The study timestamp prefers the study creation epoch and falls back to the image
		// acquisition epoch; with neither, it stays null and is stored that way on a new study.
		Long dicomStudyTimestamp = null;
		String creationTimeStampString = item.getMetaDataValue("study.epoc.creation");
		String imageTimeStampString = item.getMetaDataValue("image.epoc.acquired");
		if (creationTimeStampString != null) {
			long creationTimestamp = Long.parseLong(creationTimeStampString);
			dicomStudyTimestamp = new Long(creationTimestamp);
		} else if (imageTimeStampString != null) {
			long creationTimestamp = Long.parseLong(imageTimeStampString);
			dicomStudyTimestamp = new Long(creationTimestamp);
		}

		for(DicomRebuild.StudyAccessionEntry entry : mappingInfo)
		{
			// A cached study of the same patient matches if any one key matches. Missing study ids
			// and accession numbers were turned into empty strings; empty keys and missing
			// timestamps never match.
			if (patientId.equals(entry.ourPatientId) &&
				((dicomStudyId.length() > 0 && entry.dicomStudyId.equals(dicomStudyId)) ||
				(dicomAccessionNumber.length() > 0 && entry.dicomAccessionNumber.equals(dicomAccessionNumber)) ||
				(dicomStudyTimestamp != null && dicomStudyTimestamp.equals(entry.dicomStudyTimestamp))))
			{
				ourStudyId = entry.ourStudyId;
				break;
			}
		}

		StudyEntity study = null;
		if (ourStudyId != null)
		{
			study = studyDAO.retriveStudy(ourStudyId);
		} else
		{
			// A study from an earlier run is reused: found among the patient's studies by the
			// DICOM study id when that is a number, else by its study instance UID.
			Long createdStudyId = dicomStudyId.matches("\\d{1,18}") ? new Long(dicomStudyId) : null;
			String studyInstanceId = item.getMetaDataValue("study.instance.id");
			// A numeric id is reused only when the patient already owns a study with that id; a
			// study instance UID is tried only when the study id is not numeric.
			if (createdStudyId != null && studyDAO.retrieveStudyIdsForPatient(patientId).contains(createdStudyId))
				study = studyDAO.retriveStudy(createdStudyId);
			else if (createdStudyId == null && studyInstanceId != null && studyInstanceId.length() > 0)
				study = studyDAO.retrieveStudy(studyInstanceId);
			// A new study takes the DICOM study id as its own id when that is a number; otherwise
			// (null) createStudy gives it a new one.
			if (study == null)
			{
				study = studyDAO.createStudy(patientId, facilityId, createdStudyId);
				study.setCreatedTimestamp(dicomStudyTimestamp);
				study.setAccessionNumber(dicomAccessionNumber);
				study.setComment(item.getMetaDataValue("study.description"));
				study.setStudyInstanceID(studyInstanceId);
			
				studyDAO.updateStudy(study);
				// The update timestamp is written by id through the DAO after the study is saved,
				// using the same DICOM timestamp.
				studyDAO.setStudyUpdateTimestamp(study.getId(), dicomStudyTimestamp);
				logManager.info("  Added Study - id:" + study.getId());
			}
			
			// The cache entry is added for reused and new studies alike, so later images of this
			// study are resolved from the cache.
			StudyAccessionEntry sae = new StudyAccessionEntry();
			sae.dicomAccessionNumber = dicomAccessionNumber;
			sae.dicomStudyId = dicomStudyId;
			sae.dicomStudyTimestamp = dicomStudyTimestamp;
			sae.ourStudyId = study.getId();
			sae.ourPatientId = patientId;
			mappingInfo.add(sae);
		}
		
		return(study.getId());
	}
	
  public DicomRebuildConfigPanel displayDicomRebuildConfigDialog() throws ApplicationException
  {
	  // Each call builds a new panel and replaces the field, so the dialogs and the button label
	  // follow the latest panel. Texts come from the bundle, and the fields from the current
	  // settings.
	  panel = new DicomRebuildConfigPanel();
	  
	  panel.autoStartEnableLabel.setText(myBundle.getString("Dicom.Rebuild.Auto.Start.Label"));
	  panel.srcFolderLabel.setText(myBundle.getString("Dicom.Rebuild.SrcFolder.Label"));
	  panel.dstFolderLabel.setText(myBundle.getString("Dicom.Rebuild.DstFolder.Label"));
	  panel.jLabel1.setText((myBundle.getString("Dicom.Rebuild.save.message")));

	  panel.srcFolderLabel.setToolTipText(myBundle.getString("Dicom.Rebuild.SrcFolder.Tooltip"));
	  panel.dstFolderLabel.setToolTipText(myBundle.getString("Dicom.Rebuild.DstFolder.Tooltip"));

	  panel.srcFolderTextField.setText(srcFolder);
	  panel.dstFolderTextField.setText(dstFolder);
	  panel.autoStartEnableCheckBox.setSelected(shouldAutoStart);
	  
	  updateStartStopButton();
	  
	  panel.startStopButton.addActionListener( new ActionListener() {
		  public void actionPerformed(ActionEvent evt) {
			  try{
				  // Settings are validated and saved before any state change; invalid input leaves
				  // the run state as it was.
				  if (!updateSettings()) return;

				  // Stopped schedules a run 100 ms later and marks it pending; a pending run is
				  // left alone; a running one is asked to stop after its current file. The button
				  // therefore toggles between start and stop.
				  if (state == kStateStopped)
				  {
					pendingRun = new CheckSrcFiles();
					timer.schedule(pendingRun, 100);
				  	state = kStateWillStart;
				  } else
				  if ((state == kStateWillStart) || (state == kStateWillAutoStart))
				  {
					  
				  } else
					  shouldStop = true;

				  updateStartStopButton();
			  }catch(ApplicationException ae)
			  {
				  Logger.getLogger(DicomRebuild.class.getName()).log(Level.SEVERE, null, ae);
			  }
		  }
      });
	  
	  return panel;
  }
  
  /**
   * The running label is also shown for both pending states, so a scheduled run shows as active.
   */
  private void updateStartStopButton()
  {
	  if (panel == null)
		  return;

	  if ((state == kStateRunning) || (state == kStateWillStart) || (state == kStateWillAutoStart))
		  panel.startStopButton.setText(myBundle.getString("Dicom.Rebuild.Button.Running"));
	  else
		  panel.startStopButton.setText(myBundle.getString("Dicom.Rebuild.Button.Stopped"));
  }
  
  /**
   * Reads the trimmed panel values and accepts them only when both folders are non-empty and
   * differ ignoring case, so "in" and "IN" are rejected. Accepted values are stored in the fields
   * and persisted. It needs the panel to exist.
   */
  private boolean updateSettings() throws ApplicationException
  {
	  String newSrcFolder = panel.srcFolderTextField.getText().trim();
	  String newDstFolder = panel.dstFolderTextField.getText().trim();
	  boolean newAutoEnable = panel.autoStartEnableCheckBox.isSelected();
	  
	  if ((newSrcFolder.length() != 0) && (newDstFolder.length() != 0))
	  {
		  boolean equal = newSrcFolder.equalsIgnoreCase(newDstFolder);
		  if (equal)
		  {
				JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Rebuild.Folders.Same.Message"));
				return false;
		  }

		  srcFolder = newSrcFolder;
		  dstFolder = newDstFolder;
		  shouldAutoStart = newAutoEnable;

		  propertiesService.setProperty(this, "dicom.rebuild.src", srcFolder);
		  propertiesService.setProperty(this, "dicom.rebuild.dst", dstFolder);
		  if (shouldAutoStart)
			  propertiesService.setProperty(this, "dicom.rebuild.autostart", "yes");
		  else
			  propertiesService.setProperty(this, "dicom.rebuild.autostart", "no");
			  
		  return (true);
	  }
	  
	  JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Rebuild.Incomplete.Data.Message"));
	  return (false);
  }

  public void commandUpdate() throws ApplicationException
  {
	  // The result is ignored; invalid input still shows its dialog and leaves the old settings in
	  // place.
	  updateSettings();
  }
  
  @Override
  public void userLoginEvent(String userName) throws ApplicationException
  {
	  // Autostart happens only on the database host. The delay is 2*60*1000 = 120000 ms, two
	  // minutes after login.
	  if (modeService.isDatabaseHost())
	  {
		  if (shouldAutoStart)
		  {
			  pendingRun = new CheckSrcFiles();
			  timer.schedule(pendingRun, 2*60*1000);
			  state = kStateWillAutoStart;
			  updateStartStopButton();
		  }
	  }
  }
  
  @Override
  public boolean okayToLogout(String userName) throws ApplicationException
  {
	  return(true);
  }
  
  @Override
  public void userLogoutEvent(String userName) throws ApplicationException
  {
	  // Only a pending run is cancelled; a run already in progress continues.
	  if ((state == kStateWillStart) || (state == kStateWillAutoStart))
	  {
		  pendingRun.cancel();
		  state = kStateStopped;
		  updateStartStopButton();
	  }
  }
  
  @Override
  public void acquireStartEvent() throws ApplicationException
  {
	  // The flag is set first so that a task firing at this moment refuses to start. A pending run
	  // is cancelled, and a running one stops after its current file.
	  activeAcquire = true;
	  if ((state == kStateWillStart) || (state == kStateWillAutoStart))
	  {
		  pendingRun.cancel();
		  state = kStateStopped;
		  updateStartStopButton();
	  }	else if (state == kStateRunning)
		  shouldStop = true;
  }

  @Override
  public void acquireEndEvent() throws ApplicationException
  {
	  // Clearing the flag does not reschedule a run that was cancelled when acquisition started.
	  activeAcquire = false;
  }
  
   // Auto dump log data to a log file.
  private class LogManager
  {
      /**
       * User-facing text passed with every LogManagerException thrown by setup.
       */
      private String    componentErrorMessage = "Unable to initialize a necessary component for the application.  If the problem perisits you may need to try re-installing the application.";
      private String    logfilename = "dcmrbld.log";   //Default value may be overridden
      private String    cwd;

      private String    name = "com.renreria.lisa.dcmrbld";
      private Logger	logger = null;

	  // Creates a new instance of LogManager
	  public LogManager() throws LogManagerException
	  {
	      super();
      
		  logger = Logger.getLogger(name);
		  setup();
	  }

      //This constructor sets the filename of the logfile
      public LogManager(String logfilename) throws LogManagerException
      {
          super();

		  logger = Logger.getLogger(name);
          this.logfilename = logfilename;
          setup();
      }
      public LogManager(String logfilename, String cwd) throws LogManagerException
      {
          super();

		  logger = Logger.getLogger(name);
          this.logfilename = logfilename;
          this.cwd = cwd;
          setup();
      }

      private void setup() throws LogManagerException
      {
	  	// Falls back to the application's working directory when no directory was given.
	  	if (cwd == null)
          	cwd = Application.getInstance().getCurrentWorkingDirectoryAsString();

	  	try {
	  		// The path is plain concatenation, so cwd needs a trailing separator: "/work/" +
	  		// "dcmrbld.log" gives "/work/dcmrbld.log", but "/work" gives "/workdcmrbld.log". This
	  		// FileHandler constructor does not append, so each setup starts the file afresh.
	  		FileHandler fh = new FileHandler(cwd + logfilename);
	  		fh.setFormatter(new OurLogFormatter());
	  		logger.addHandler(fh);
	  	}
	  	catch(SecurityException se)
	  	{
			throw new LogManagerException("A SecurityException has been thrown in Application.initLogManager",
				componentErrorMessage, se);
	  	}
	  	catch(IOException ioe)
	  	{
			throw new LogManagerException("An IOException has been thrown in Application.initLogManager",
				componentErrorMessage, ioe);
	  	}

	  	// Level ALL lets every message through the logger to the file handler.
	  	logger.setLevel(Level.ALL);
		logger.info("LogManager is alive.");
      }

      public void severe(String message, Throwable throwable)
      {
	  	// OurLogFormatter writes only the message text, so the throwable attached to this record
	  	// is not printed; the frames are therefore logged one per record and the full trace again
	  	// as info.
	  	logger.log(Level.SEVERE, message, throwable);
	  	for(StackTraceElement ste : throwable.getStackTrace())
            logger.log(Level.SEVERE, ste.toString());

	  	StringWriter sw = new StringWriter();
	  	PrintWriter pw = new PrintWriter(sw,true);
	  	throwable.printStackTrace(pw);
	  	pw.flush();
	  	sw.flush();
	  	logger.info("Stack trace follows: " + sw.toString());
      }

      public void warning(String message, Throwable throwable)
      {
	  	// As with severe, the attached throwable is not printed by the formatter, so the full
	  	// trace follows as a separate info record.
	  	logger.log(Level.WARNING, message, throwable);

	  	StringWriter sw = new StringWriter();
	  	PrintWriter pw = new PrintWriter(sw,true);
	  	throwable.printStackTrace(pw);
	  	pw.flush();
	  	sw.flush();
	  	logger.info("Stack trace follows: " + sw.toString());
      }

      public void info(String message)
      {
	  	logger.info(message);
      }

      private class OurLogFormatter extends Formatter
      {
	  	/**
	  	 * Produces lines such as "INFO:3:Mil 1234:ThreadId: 1:LogManager is alive." ending in
	  	 * CRLF. It uses the raw message, so "{0}" placeholders are not filled in and the record's
	  	 * throwable is left out.
	  	 */
	  	public String format(LogRecord r)
	  	{
	      	StringBuffer sb = new StringBuffer();
	      	sb.append(r.getLevel().toString());
	      	sb.append(":");
	      	sb.append(r.getSequenceNumber());
	      	sb.append(":");
	      	sb.append("Mil ");
	      	sb.append(r.getMillis());
	      	sb.append(":");
	      	sb.append("ThreadId: ");
	      	sb.append(r.getThreadID());
	      	sb.append(":");
	      	sb.append(r.getMessage());
	      	sb.append("\r\n");
	      	return sb.toString();
	    }
	}
}

	  /**
	   * One mappingInfo entry linking the DICOM study id, accession number and timestamp of one
	   * patient to the database study. findStudyID stores empty strings for missing ids, never
	   * null.
	   */
	  private class StudyAccessionEntry
      { 
	      public String dicomStudyId;
	      public String dicomAccessionNumber;
	      public Long dicomStudyTimestamp;
	      public Long ourStudyId;
	      public Long ourPatientId;
	  }

      /**
       * A one-shot task that checks the preconditions and then runs getFiles. A TimerTask cannot
       * be scheduled twice, so every schedule call creates a new instance.
       */
      private class CheckSrcFiles extends TimerTask
	  {
		  @Override
		  public void run()
		  {
			  // A run is refused during acquisition: the state goes back to stopped and the user
			  // is told why.
			  if (activeAcquire)
			  {
			  	state = kStateStopped;
			  	updateStartStopButton();
			  	bug.logMessage(this, "DicomRebuild: Unable to start due active image acquisition.");
			  	JOptionPane.showMessageDialog(DicomRebuild.this.panel, myBundle.getString("Dicom.Rebuild.acquisition.msg"), myBundle.getString("Dicom.Rebuild.acquisition.title"), JOptionPane.INFORMATION_MESSAGE);
			  	return;
			  }
			  
			  File srcfolder = new File(srcFolder);
			  File dstfolder = new File(dstFolder);
			  
			  if (!srcfolder.exists() || !dstfolder.exists())
			  {
			  	state = kStateStopped;
			  	updateStartStopButton();
			  	bug.logMessage(this, "DicomRebuild: Unable to locate the source and/or destination folders at start of run.");
			  	JOptionPane.showMessageDialog(DicomRebuild.this.panel, myBundle.getString("Dicom.Rebuild.folders.msg"), myBundle.getString("Dicom.Rebuild.folders.title"), JOptionPane.INFORMATION_MESSAGE);
			  	return;
			  }
	  		  
			  File[] srcfiles = srcfolder.listFiles();
			  // An empty source folder shows the "no files" dialog without calling getFiles, so
			  // the progress display is left untouched.
			  if (srcfiles.length > 0)
			  {
				  try {
					  // getFiles handles failures per file; an exception reaching this level is
					  // swallowed, and the finished dialog is still shown.
					  getFiles();
				  } catch (ApplicationException ae)
				  {
					  //Could report additional error here as well.
				  } catch (OrmException oe)
				  {
				  	//Could report additional error here as well.
				  }
			      JOptionPane.showMessageDialog(DicomRebuild.this.panel, myBundle.getString("Dicom.Rebuild.finished.msg"), myBundle.getString("Dicom.Rebuild.finished.title"), JOptionPane.INFORMATION_MESSAGE);
			  } else 
			     JOptionPane.showMessageDialog(DicomRebuild.this.panel, myBundle.getString("Dicom.Rebuild.nofiles.msg"), myBundle.getString("Dicom.Rebuild.nofiles.title"), JOptionPane.INFORMATION_MESSAGE);
		  
			  // showMessageDialog blocks until the dialog is closed, so the button keeps its
			  // running label until the user dismisses the message.
			  state = kStateStopped;
			  updateStartStopButton();
		  }
		  
	  }
}
