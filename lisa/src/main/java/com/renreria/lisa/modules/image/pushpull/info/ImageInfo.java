/*
 * Shows the DICOM tags of a single saved image in an editable Swing dialog and writes the edited
 * tags back to the image file and the database. The module registers itself as a media sink named
 * "Info". The push/pull service first hands it images through transferringImagesToSink, which
 * stores the first one in `media`, and then calls postTransferToSinkProcessing, which builds the
 * dialog from the file held in the distributed file system. The dialog's save button calls
 * saveDicomTags. That method rebuilds a DICOM object from the image pixels, the item's metadata
 * and the form fields, overwrites the same file, updates the media item through the series DAO and
 * records a user change. Because `media` is shared state, a transfer must come before the
 * post-transfer call, and a later transfer replaces the image the dialog works on.
 */
package com.renreria.lisa.modules.image.pushpull.info;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.TextUtilities;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.media.jai.RenderedOp;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Holds at most one image at a time in `media`. Every service it uses is looked up in initialize,
 * so no other method works before initialize has run.
 */
@SuppressWarnings("serial")
public class ImageInfo extends Module implements MediaSink {

	/**
	 * Push/pull service that this module registers with as the "Info" sink during initialize.
	 */
	private MediaPushPullService imagePushPullService;
	/**
	 * Logger used when the edit screen or the save gives up early, so those early returns leave a
	 * trace.
	 */
	private DebuggerService bug = null;
	private GuiService guiService = null;
	
	/**
	 * Localization service. It registers this module's default bundle before the bundle is fetched
	 * into myBundle.
	 */
	private I18NService i18n = null;
	/**
	 * Source of every label, title and message text. It stays null until initialize, so any
	 * getString call before that throws a NullPointerException.
	 */
	private ResourceBundle myBundle = null;
	
	/**
	 * Used both to look up the series of an image by id when the dialog opens and to persist the
	 * edited media item on save.
	 */
	private SeriesDAO seriesDAO = null;
	/**
	 * Supplies the image file by its DFS id. saveDicomTags later overwrites that same file.
	 */
	private DistributedFileSystemService dfsService = null;
	private OrmService ormService = null;
	@SuppressWarnings("unused")
	private MetaDataTransferService metaDataTransferService = null;
	@SuppressWarnings("unused")
	private PatientService patientService = null;
	/**
	 * Decides whether the dental layout applies, which hides the veterinary and owner rows of the
	 * form.
	 */
	private FormatService formatService = null;
	/**
	 * Records an "EDIT_DICOM" change after a save completes.
	 */
	private UserService userService = null;
	
	/**
	 * The image currently assigned to this sink. It is set by transferringImagesToSink and read by
	 * both generateMetaDataEditScreen and saveDicomTags, and it is null until the first transfer.
	 */
	private MediaSourceWrapper media; 
	/**
	 * Opened and closed within one call to generateMetaDataEditScreen. It is transient, so Java
	 * serialization skips it.
	 */
	private transient SeekableStream imageSourceStream = null;
	@SuppressWarnings("unused")
	private PatientEntity imagePatientEntity = null;
	@SuppressWarnings("unused")
	private StudyEntity imageStudyEntity = null;
	
	 /****************************Start Depenency Injection****************************/
	@Override
	public List<String> moduleDependencies() {
		// These names are the same eleven keys that initialize passes to getModule, so every
		// module fetched there is declared as a dependency here.
		return Arrays.asList(new String[]{"debugger", "imagepushpull", "gui", "i18n", "seriesdao", "dfs", "orm", "metadatatransfer", "user", "patient", "format"});
	}
	/****************************End Depenency Injection******************************/

	/****************************Start Life Cycle Management**************************/
	@Override
	public void initialize(Properties properties) throws ApplicationException {
		// Each lookup result is cast to its service type, so a module registered under one of
		// these names with another type fails here with a ClassCastException.
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();		
		bug = (DebuggerService)moduleManager.getModule("debugger");
		guiService = (GuiService)moduleManager.getModule("gui");
		imagePushPullService = (MediaPushPullService)moduleManager.getModule("imagepushpull");
		i18n = (I18NService)moduleManager.getModule("i18n");
		seriesDAO = (SeriesDAO)moduleManager.getModule("seriesdao");
		dfsService = (DistributedFileSystemService)moduleManager.getModule("dfs");
		ormService = (OrmService)moduleManager.getModule("orm");
		metaDataTransferService = (MetaDataTransferService)moduleManager.getModule("metadatatransfer");
		patientService = (PatientService)moduleManager.getModule("patient");
		formatService = (FormatService)moduleManager.getModule("format");
		userService = (UserService)moduleManager.getModule("user");
		//Internationalize
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.pushpull.info.infotext");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.image.pushpull.info.infotext");
		//Register this modules capabilities as a sink
		imagePushPullService.registerMediaSink("Info",this);
		
		//Register entities
		ormService.registerEntityClass(new EntityRegistrationWrapper(StudyEntity.class, this));
		// Registers three entity classes with this module as owner. SingleImageSeriesEntity is the
		// type the edit screen casts retrieveSeries results to.
		ormService.registerEntityClass(new EntityRegistrationWrapper(SeriesEntity.class, this));
		ormService.registerEntityClass(new EntityRegistrationWrapper(SingleImageSeriesEntity.class, this));
	}
	
	/**
	 * Does nothing on shutdown. The sink and entity registrations made in initialize are not
	 * undone here.
	 */
	@Override
	public void destroy() throws ApplicationException { }
	/****************************End Life Cycle Management****************************/

	
	/****************************Start MediaSink Management***************************/
	/** 
	 * Get the text label of this sink.
	 */
	@Override
	public String getLocalizedSinkLabel(MediaSink sink) {
		// Returns the same localized label whatever sink is passed in.
		return myBundle.getString("Image.Info.sink.label");
	}
	/**
	 * Tells if the sink supports multiple images at a time.
	 */
	@Override
	public boolean sinkSupportsMultipleImages(MediaSink sink) {
		// Returns false for any sink argument, matching transferringImagesToSink, which keeps only
		// one image.
		return false;
	}
	/**
	 * Keeps the first of the images transferred to this sink.
	 */
	@Override
	public void transferringImagesToSink(MediaSink sink, Object o, List<MediaSourceWrapper> wrappers) 
	throws ApplicationException
	{
		// Keeps only element 0 and replaces any earlier image. An empty list throws
		// IndexOutOfBoundsException from List.get.
		media = wrappers.get(0);
	}
	/**
	 * Shows a dialog for viewing and editing the DICOM tags of the image.
	 */
	private void generateMetaDataEditScreen()
	throws ApplicationException, OrmException, IOException
	{
		// A new panel is built on each call. It is final so the anonymous button listeners below
		// can reach it.
		final ImageMetaDataEdit ourPanel = new ImageMetaDataEdit();
		File newFile = null;
		// A null series id means the image has no saved series. That selects the message branch at
		// the end instead of the dialog.
		Long seriesId = media.getMedia().getSeriesId();
		//set Local
		ourPanel.patientNameLabel.setText(myBundle.getString("Info.gui.patient.name.label"));
		ourPanel.patientSexLabel.setText(myBundle.getString("Info.gui.patient.sex.label"));
		ourPanel.patientDOBLabel.setText(myBundle.getString("Info.gui.patient.dob.label"));
		ourPanel.patientIdLabel.setText(myBundle.getString("Info.gui.patient.id.label"));
		// Keys ending in ".Vet" label the veterinary rows, which the dental layout hides below.
		ourPanel.patientSpeciesLabel.setText(myBundle.getString("Info.gui.patient.species.label.Vet"));
		ourPanel.patientBreedLabel.setText(myBundle.getString("Info.gui.patient.breed.label.Vet"));
		ourPanel.patientBreedRegistrationNumberLabel.setText(myBundle.getString("Info.gui.patient.breed.registration.number.label.Vet"));
		ourPanel.patientNeuteredLabel.setText(myBundle.getString("Info.gui.patient.neutered.label.Vet"));
		ourPanel.patientWeightLabel.setText(myBundle.getString("Info.gui.patient.weight.label"));
		ourPanel.patientReferringPhysicianLabel.setText(myBundle.getString("Info.gui.patient.referring.physician.label"));
		ourPanel.performingPhysicianLabel.setText(myBundle.getString("Info.gui.patient.performing.physician.label"));
		ourPanel.ownerNameLabel.setText(myBundle.getString("Info.gui.owner.name.label"));
		ourPanel.ownerDayPhoneLabel.setText(myBundle.getString("Info.gui.owner.day.phone.label"));
		ourPanel.ownerResponsibleOrganisationLabel.setText(myBundle.getString("Info.gui.owner.responsible.organisation.label.Vet"));
		ourPanel.imageLateralityLabel.setText(myBundle.getString("Info.gui.image.position.label"));
		ourPanel.imageTechniqueKvLabel.setText(myBundle.getString("Info.gui.image.technique.kv.label"));
		ourPanel.imageTechniqueMaLabel.setText(myBundle.getString("Info.gui.image.technique.ma.label"));
		ourPanel.imageTechniqueMasLabel.setText(myBundle.getString("Info.gui.image.technique.mas.label"));
		ourPanel.imageTechniqueSLabel.setText(myBundle.getString("Info.gui.image.technique.s.label"));
		ourPanel.imageTechniqueSidLabel.setText(myBundle.getString("Info.gui.image.technique.sid.label"));
		ourPanel.imageTimeAcquiredLabel.setText(myBundle.getString("Info.gui.image.time.acquired.label"));
		ourPanel.imageTypeLabel.setText(myBundle.getString("Info.gui.image.type.label"));
		ourPanel.imageAcquisitionDateLabel.setText(myBundle.getString("Info.gui.image.date.acquired.label"));
		ourPanel.imageModalityLabel.setText(myBundle.getString("Info.gui.image.modality.label"));
		ourPanel.imageAccessionNumberLabel.setText(myBundle.getString("Info.gui.image.accession.number.label"));
		ourPanel.imageCommentLabel.setText(myBundle.getString("Info.gui.image.comments.label"));
		ourPanel.imageConversionTypeLabel.setText(myBundle.getString("Info.gui.image.conversion.type.label"));
		ourPanel.imagerPixelSpacingLabel.setText(myBundle.getString("Info.gui.image.pixel.spacing.label"));
		ourPanel.hardwareDeviceSerialNumberLabel.setText(myBundle.getString("Info.gui.hardware.device.serial.number.label"));
		ourPanel.hardwareManufacturerLabel.setText(myBundle.getString("Info.gui.hardware.manufacturer.label"));
		ourPanel.facilityNameLabel.setText(myBundle.getString("Info.gui.facility.name.label"));
		ourPanel.facilityAddressLabel.setText(myBundle.getString("Info.gui.facility.address.label"));
		ourPanel.patientHeightLabel.setText(myBundle.getString("Info.gui.patient.height.label"));
		ourPanel.patientRFIdLabel.setText(myBundle.getString("Info.gui.patient.rfid.label.Vet"));
		ourPanel.patientCommentsLabel.setText(myBundle.getString("Info.gui.patient.comments.label"));
		ourPanel.patientIdIssuerLabel.setText(myBundle.getString("Info.gui.patient.idIssuer.label"));
		ourPanel.patientIdTypeLabel.setText(myBundle.getString("Info.gui.patient.idType.label"));
		ourPanel.studyDateLabel.setText(myBundle.getString("Info.gui.study.date.label"));
		ourPanel.studyTimeLabel.setText(myBundle.getString("Info.gui.study.time.label"));
		ourPanel.studyIdLabel.setText(myBundle.getString("Info.gui.study.id.label"));
		ourPanel.studyInstanceIdLabel.setText(myBundle.getString("Info.gui.study.instance.id.label"));
		ourPanel.seriesNumberLabel.setText(myBundle.getString("Info.gui.series.number.label"));
		ourPanel.instanceNumberLabel.setText(myBundle.getString("Info.gui.instance.number.label"));
		ourPanel.headerFileStatusLabel.setText(myBundle.getString("Info.gui.header.file.status.label"));
		ourPanel.patientAnatomicRegionLabel.setText(myBundle.getString("Info.gui.anatomic.projection.label"));
		
		// The three column headers are bolded by building a new font with the same name and size
		// and only the style changed.
		ourPanel.tagNameLabel.setText(myBundle.getString("Info.gui.tag.name.label"));
		ourPanel.tagIdLabel.setText(myBundle.getString("Info.gui.tag.id.label"));
		ourPanel.tagValueLabel.setText(myBundle.getString("Info.gui.tag.value.label"));
		ourPanel.tagNameLabel.setFont(new java.awt.Font(ourPanel.tagNameLabel.getFont().getFontName(),java.awt.Font.BOLD,ourPanel.tagNameLabel.getFont().getSize()));
		ourPanel.tagIdLabel.setFont(new java.awt.Font(ourPanel.tagIdLabel.getFont().getFontName(),java.awt.Font.BOLD,ourPanel.tagIdLabel.getFont().getSize()));
		ourPanel.tagValueLabel.setFont(new java.awt.Font(ourPanel.tagValueLabel.getFont().getFontName(),java.awt.Font.BOLD,ourPanel.tagValueLabel.getFont().getSize()));
		ourPanel.saveButton.setText(myBundle.getString("Info.gui.save.button"));
		ourPanel.closeButton.setText(myBundle.getString("Info.gui.cancel.button"));
		
		
		// These are DICOM group and element numbers shown as text beside each row. Reading and
		// writing use the dcm4che Tag constants, not these strings.
		ourPanel.tagPatientNameLabel.setText("(0010,0010)");
		ourPanel.tagPatientSexLabel.setText("(0010,0040)");
		ourPanel.tagPatientDOBLabel.setText("(0010,0030)");
		ourPanel.tagPatientIdLabel.setText("(0010,0020)");
		ourPanel.tagPatientSpeciesLabel.setText("(0010,2201)");
		ourPanel.tagPatientBreedLabel.setText("(0010,2292)");
		ourPanel.tagPatientBreedRegistrationNumberLabel.setText("(0010,2295)");
		ourPanel.tagPatientNeuteredLabel.setText("(0010,2203)");
		ourPanel.tagPatientHeightLabel.setText("(0010,1020)");
		ourPanel.tagPatientWeightLabel.setText("(0010,1030)");
		ourPanel.tagPatientReferringPhysicianLabel.setText("(0008,0090)");
		ourPanel.tagPatientRFidLabel.setText("(0010,1000)");
		ourPanel.tagPatientCommentsLabel.setText("(0010,4000)");
		ourPanel.tagPatientIdIssuerLabel.setText("(0010,0021)");
		ourPanel.tagPatientIdTypeLabel.setText("(0010,0022)");
		
		ourPanel.tagPerformingPhysicianLabel.setText("(0008,1050)");
		ourPanel.tagOwnerNameLabel.setText("(0010,2297)");
		ourPanel.tagOwnerDayPhoneLabel.setText("(0010,2154)");
		ourPanel.tagOwnerResponsibleOrganisationLabel.setText("(0008,0116)");
		ourPanel.tagImageLateralityLabel.setText("(0020,0062)");
		ourPanel.tagImageTechniqueKvLabel.setText("(0018,5000)");
		ourPanel.tagImageTechniqueMaLabel.setText("(0018,9330)");
		ourPanel.tagImageTechniqueMasLabel.setText("(0018,9332)");
		ourPanel.tagImageTechniqueSLabel.setText("(0018,9328)");
		ourPanel.tagImageTechniqueSidLabel.setText("(0018,1110)");
		ourPanel.tagImageTimeAcquiredLabel.setText("(0008,0032)");
		ourPanel.tagImageAcquistionDateLabel.setText("(0008,0022)");
		ourPanel.tagImageTypeLabel.setText("(0008,0008)");
		ourPanel.tagImageModalityLabel.setText("(0008,0060)");
		ourPanel.tagImageAccessionNumberLabel.setText("(0008,0050)");
		ourPanel.tagImageCommentLabel.setText("(0020,4000)");
		ourPanel.tagImageConversionTypeLabel.setText("(0008,0064)");
		ourPanel.tagImagerPixelSpacingLabel.setText("(0018,1164)");
		
		ourPanel.tagFacilityNameLabel.setText("(0008,0080)");
		ourPanel.tagFacilityAddressLabel.setText("(0008,0081)");
		ourPanel.tagStudyDateLabel.setText("(0008,0020)");
		ourPanel.tagStudyTimeLabel.setText("(0008,0030)");
		ourPanel.tagStudyIdLabel.setText("(0020,0010)");
		ourPanel.tagStudyInstanceIdLabel.setText("(0020,000D)");
		ourPanel.tagInstanceNumberLabel.setText("(0020,0013)");
		ourPanel.tagSeriesNumberLabel.setText("(0020,0011)");
		ourPanel.tagHardwareManufacturerLabel.setText("(0008,0070)");
		ourPanel.tagHardwareDeviceSerialNumberLabel.setText("(0018,1000)");
		// The anatomic region row has no DICOM tag. On save its value goes only into the
		// "image.projection" metadata key.
		ourPanel.tagPatientAnatomicRegionLabel.setText("(----,----)");
		
		
		// In the dental layout the veterinary, owner, RFID, ID issuer and ID type rows are hidden.
		// The hidden text fields still exist, are still filled from the file and are still written
		// back on save.
		if (formatService.isDentalFormat()){
			ourPanel.patientSpeciesCodeLabel.setVisible(false);
			ourPanel.tagPatientSpeciesCodeLabel.setVisible(false);
			ourPanel.patientSpeciesCodeTextField.setVisible(false);
			
			ourPanel.patientSpeciesLabel.setVisible(false);
			ourPanel.tagPatientSpeciesLabel.setVisible(false);
			ourPanel.patientSpeciesTextField.setVisible(false);
			
			ourPanel.patientBreedCodeLabel.setVisible(false);
			ourPanel.tagPatientBreedCodeLabel.setVisible(false);
			ourPanel.patientBreedTextField.setVisible(false);
			
			ourPanel.patientBreedLabel.setVisible(false);
			ourPanel.tagPatientBreedLabel.setVisible(false);
			ourPanel.patientBreedCodeTextField.setVisible(false);
			
			ourPanel.patientBreedRegistrationNumberLabel.setVisible(false);
			ourPanel.tagPatientBreedRegistrationNumberLabel.setVisible(false);
			ourPanel.patientBreedRegistrationNumberTextField.setVisible(false);
			
			ourPanel.patientBreedRegistryCodeLabel.setVisible(false);
			ourPanel.tagPatientBreedRegistryCodeLabel.setVisible(false);
			ourPanel.patientBreedRegistryCodeTextField.setVisible(false);
			
			ourPanel.patientNeuteredLabel.setVisible(false);
			ourPanel.tagPatientNeuteredLabel.setVisible(false);
			ourPanel.patientNeuteredTextField.setVisible(false);
			
			ourPanel.ownerNameLabel.setVisible(false);
			ourPanel.tagOwnerNameLabel.setVisible(false);
			ourPanel.ownerNameTextField.setVisible(false);
			
			// The day phone row stays visible in the dental layout but is relabeled as the
			// patient's phone. The same PatientTelephoneNumbers tag is still used.
			ourPanel.ownerDayPhoneLabel.setText(myBundle.getString("Info.gui.patient.day.phone.label"));
			ourPanel.ownerResponsibleOrganisationLabel.setVisible(false);
			ourPanel.tagOwnerResponsibleOrganisationLabel.setVisible(false);
			ourPanel.ownerResponsibleOrganisationTextField.setVisible(false);
			
			ourPanel.patientRFIdLabel.setVisible(false);
			ourPanel.tagPatientRFidLabel.setVisible(false);
			ourPanel.patientRFIdTextField.setVisible(false);
			
			//Hide issuer as well
			ourPanel.patientIdIssuerLabel.setVisible(false);
			ourPanel.tagPatientIdIssuerLabel.setVisible(false);
			ourPanel.patientIdIssuerTextField.setVisible(false);
			
			ourPanel.patientIdTypeLabel.setVisible(false);
			ourPanel.tagPatientIdTypeLabel.setVisible(false);
			ourPanel.patientIdTypeTextField.setVisible(false);
		}
			
		// These rows are hidden in every format. Some of them, Kv and mAs, are never filled from
		// the file, yet Kv is still written on save when it has a value.
		ourPanel.patientBreedRegistryCodeLabel.setVisible(false);
		ourPanel.tagPatientBreedRegistryCodeLabel.setVisible(false);
		ourPanel.patientBreedRegistryCodeTextField.setVisible(false);
		
		ourPanel.deviceDescriptionLabel.setVisible(false);
		ourPanel.deviceDescriptionTextField.setVisible(false);
		ourPanel.tagDeviceDescriptionLabel.setVisible(false);
		
		ourPanel.patientBreedCodeLabel.setVisible(false);
		ourPanel.patientBreedCodeTextField.setVisible(false);
		ourPanel.tagPatientBreedCodeLabel.setVisible(false);
		
		ourPanel.patientSpeciesCodeLabel.setVisible(false);
		ourPanel.patientSpeciesCodeTextField.setVisible(false);
		ourPanel.tagPatientSpeciesCodeLabel.setVisible(false);
		
		ourPanel.ownerInsuranceLabel.setVisible(false);
		ourPanel.ownerInsuranceTextField.setVisible(false);
		ourPanel.tagOwnerInsuranceLabel.setVisible(false);
		
		ourPanel.patientOrientationLabel.setVisible(false);
		ourPanel.patientOrientationTextField.setVisible(false);
		ourPanel.tagPatientOrientationLabel.setVisible(false);
		
		ourPanel.imagerPixelSpacingLabel.setVisible(false);
		ourPanel.imagerPixelSpacingTextField.setVisible(false);
		ourPanel.tagImagerPixelSpacingLabel.setVisible(false);
		
		ourPanel.imageTechniqueKvLabel.setVisible(false);
		ourPanel.imageTechniqueKvTextField.setVisible(false);
		ourPanel.tagImageTechniqueKvLabel.setVisible(false);
		
		ourPanel.imageTechniqueMasLabel.setVisible(false);
		ourPanel.imageTechniqueMasTextField.setVisible(false);
		ourPanel.tagImageTechniqueMasLabel.setVisible(false);
		
		ourPanel.patientAnatomicRegionLabel.setVisible(false);
		ourPanel.patientAnatomicRegionTextField.setVisible(false);
		ourPanel.tagPatientAnatomicRegionLabel.setVisible(false);
		
		//only images saved in the database have a series to read the tags from
		if (seriesId !=null){
			// The series is cast to SingleImageSeriesEntity, so a series of another entity type
			// throws ClassCastException here.
			Long dfsId = ((SingleImageSeriesEntity)seriesDAO.retrieveSeries(seriesId)).getImageDfsId();
			// Without a DFS id there is no file to read. The method logs the problem and returns
			// without showing any dialog.
			if (dfsId == null)
			{
				bug.logMessage(this,"Could not extract the DFS ID"+dfsId);
				return;
			}
			
			// The whole edit relies on this file. saveDicomTags later writes the rebuilt DICOM
			// object back to the same File.
			newFile = dfsService.retrieveFile(dfsId, false);
			
			if(newFile == null)
			{
				bug.logMessage(this, "Cannot retrieve file from DFS"+newFile);
				return;
			}
			
			// The stream is closed in the finally block whether decoding succeeds or throws. An
			// IOException from either step propagates to postTransferToSinkProcessing.
			imageSourceStream = new FileSeekableStream(newFile);	
			
			if(imageSourceStream == null)
			{
				bug.logMessage(this, "Cannot FileSeekableStream failed"+imageSourceStream);
				return;
			}
			
			DicomCodec codec = new DicomCodec();
			DicomObject dicomFile;
			try {
				dicomFile = codec.readInputStream(imageSourceStream);
			} finally {
				imageSourceStream.close();
			}
			
			// Each tag is read as a string, and null means the tag is absent. Only name, sex and
			// birth date are cleared to "" when absent; the other fields keep whatever text the
			// panel starts with.
			String patientName = dicomFile.getString(Tag.PatientName);
			if(patientName != null)
				ourPanel.patientNameTextField.setText(patientName);
			else 
				ourPanel.patientNameTextField.setText("");
			
			String patientSex = dicomFile.getString(Tag.PatientSex);
			if(patientSex != null)
				ourPanel.patientSexTextField.setText(patientSex);
			else 
				ourPanel.patientSexTextField.setText("");
			
			String patientDob = dicomFile.getString(Tag.PatientBirthDate);
			if(patientDob != null)
				ourPanel.patientDOBTextField.setText(patientDob);
			else 
				ourPanel.patientDOBTextField.setText("");
			
			String patientFacility = dicomFile.getString(Tag.InstitutionName);
			if(patientFacility != null)
				ourPanel.facilityNameTextField.setText(patientFacility);
			
			String facilityAddress = dicomFile.getString(Tag.InstitutionAddress);
			if(facilityAddress != null)
				ourPanel.facilityAddressTextField.setText(facilityAddress);
			
			String performingPhysician = dicomFile.getString(Tag.PerformingPhysicianName);
			if(performingPhysician != null)
				ourPanel.performingPhysicianTextField.setText(performingPhysician);
			
			String ownerName = dicomFile.getString(Tag.ResponsiblePerson);
			if(ownerName != null)
				ourPanel.ownerNameTextField.setText(ownerName);
			
			String ownerPhone = dicomFile.getString(Tag.PatientTelephoneNumbers);
			if(ownerPhone != null)
				ourPanel.ownerDayPhoneTextField.setText(ownerPhone);
			
			String ownerOrg = dicomFile.getString(Tag.ResponsibleOrganization);
			if(ownerOrg != null)
				ourPanel.ownerResponsibleOrganisationTextField.setText(ownerOrg);
			
			String patientId = dicomFile.getString(Tag.PatientID);
			if(patientId != null)
				ourPanel.patientIdTextField.setText(patientId);
			
			// Reads the same tag as the first read, so the name field ends with the same value.
			String patientName2 = dicomFile.getString(Tag.PatientName);
			if(patientName2 != null)
				ourPanel.patientNameTextField.setText(patientName2);
			
			String patientSpecies = dicomFile.getString(Tag.PatientSpeciesDescription);
			if(patientSpecies != null)
				ourPanel.patientSpeciesTextField.setText(patientSpecies);
			
			String patientBreed = dicomFile.getString(Tag.PatientBreedDescription);
			if(patientBreed != null)
				ourPanel.patientBreedTextField.setText(patientBreed);
			
			String patientBreedRegNum = dicomFile.getString(Tag.BreedRegistrationNumber);
			if(patientBreedRegNum != null)
				ourPanel.patientBreedRegistrationNumberTextField.setText(patientBreedRegNum);
			
			// Reads the same tag as before, so the sex field is unchanged by this step.
			String patientSex2 = dicomFile.getString(Tag.PatientSex);
			if(patientSex2 != null)
				ourPanel.patientSexTextField.setText(patientSex2);
			
			String patientIsNeutered = dicomFile.getString(Tag.PatientSexNeutered);
			if(patientIsNeutered != null)
				ourPanel.patientNeuteredTextField.setText(patientIsNeutered);
			
			// Replaces the raw birth date string with the date reformatted as yyyyMMdd, the same
			// pattern save parses with. If getDate throws, the exception is swallowed and the raw
			// string from the earlier read stays.
			try {
				Date patientBirthDate = dicomFile.getDate(Tag.PatientBirthDate);
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				if(patientBirthDate != null)
					ourPanel.patientDOBTextField.setText(format.format(patientBirthDate));
			} catch (Exception e) { }		
			
			String patientWeight = dicomFile.getString(Tag.PatientWeight);
			if(patientWeight != null)
				ourPanel.patientWeightTextField.setText(patientWeight);
			
			String patientHeight = dicomFile.getString(Tag.PatientSize);
			if(patientHeight != null)
				ourPanel.patientHeightTextField.setText(patientHeight);
			
			String patientRFId = dicomFile.getString(Tag.OtherPatientIDs);
			if(patientRFId != null)
				ourPanel.patientRFIdTextField.setText(patientRFId);
			
			String patientComments = dicomFile.getString(Tag.PatientComments);
			if(patientComments != null)
				ourPanel.patientCommentsTextField.setText(patientComments);
			
			String patientIDIssuer = dicomFile.getString(Tag.IssuerOfPatientID);
			if(patientIDIssuer != null)
				ourPanel.patientIdIssuerTextField.setText(patientIDIssuer);
			
			String patientIDType = dicomFile.getString(Tag.TypeOfPatientID);
			if(patientIDType != null)
				ourPanel.patientIdTypeTextField.setText(patientIDType);
			
			String patientRefPhysican = dicomFile.getString(Tag.ReferringPhysicianName);
			if(patientRefPhysican != null)
				ourPanel.patientReferringPhysicianTextField.setText(patientRefPhysican);
			
			// The study date is only filled through the Date path. If the tag is missing or
			// unreadable, the field keeps its initial text.
			try {
				Date studyDate = dicomFile.getDate(Tag.StudyDate);
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				if(studyDate != null)
					ourPanel.studyDateTextField.setText(format.format(studyDate));
			} catch (Exception e) { }
			
			// The study time is shown but made read-only whether or not the tag exists. It is not
			// written back on save.
			String imageTime = dicomFile.getString(Tag.StudyTime);
			if(imageTime != null)
				ourPanel.studyTimeTextField.setText(imageTime);
			ourPanel.studyTimeTextField.setEditable(false);
			
			String studyID = dicomFile.getString(Tag.StudyID);
			if(studyID != null)
				ourPanel.studyIdTextField.setText(studyID);
			ourPanel.studyIdTextField.setEditable(false);
			
			String studyInstanceUID = dicomFile.getString(Tag.StudyInstanceUID);
			if(studyInstanceUID != null)
				ourPanel.studyInstanceIdTextField.setText(studyInstanceUID);
			ourPanel.studyInstanceIdTextField.setEditable(false);
			
			String imageType = dicomFile.getString(Tag.ImageType);
			if(imageType != null)
				ourPanel.imageTypeTextField.setText(imageType);
			
			// The raw acquisition date string is shown first. The reformatted yyyyMMdd value
			// replaces it only when the block below runs without an exception.
			String imageAq = dicomFile.getString(Tag.AcquisitionDate);
			if(imageAq != null)
				ourPanel.imageAcquisitionDateTextField.setText(imageAq);
			
			try {
				Date imgAcquDate = dicomFile.getDate(Tag.AcquisitionDate);
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				String myDateString = format.format(imgAcquDate);
				if(imgAcquDate != null)
					ourPanel.imageAcquisitionDateTextField.setText(myDateString);
			} catch (Exception e) { }			
			
			String imageTimeAcquired = dicomFile.getString(Tag.AcquisitionTime);
			if(imageTimeAcquired != null)
				ourPanel.imageTimeAcquiredTextField.setText(imageTimeAcquired);
			ourPanel.imageTimeAcquiredTextField.setEditable(false);
			
			// Modality is editable. On save an empty value is replaced by "DX".
			String imgAcquiMod = dicomFile.getString(Tag.Modality);
			if(imgAcquiMod != null)
				ourPanel.imageModalityTextField.setText(imgAcquiMod);
			
			String accessionNum = dicomFile.getString(Tag.AccessionNumber);
			if(accessionNum != null)
				ourPanel.imageAccessionNumberTextField.setText(accessionNum);
			ourPanel.imageAccessionNumberTextField.setEditable(false);
			
			// On save the mA field is parsed as a double and exposure time as an int. These fields
			// must hold numeric text when the user presses save.
			String imgTechMa = dicomFile.getString(Tag.XRayTubeCurrentInmA);
			if(imgTechMa != null)
				ourPanel.imageTechniqueMaTextField.setText(imgTechMa);
			
			String imgTechS = dicomFile.getString(Tag.ExposureTime);
			if(imgTechS != null)
				ourPanel.imageTechniqueSTextField.setText(imgTechS);
			
			String imgTechSid = dicomFile.getString(Tag.DistanceSourceToDetector);
			if(imgTechSid != null)
				ourPanel.imageTechniqueSidTextField.setText(imgTechSid);
			
			String imgComments = dicomFile.getString(Tag.ImageComments);
			if(imgComments != null)
				ourPanel.imageCommentTextField.setText(imgComments);
			
			String imgLaterality = dicomFile.getString(Tag.ImageLaterality);
			if(imgLaterality != null)
				ourPanel.imageLateralityTextField.setText(imgLaterality);
			
			// Manufacturer is read-only here, but save still writes it back, with a fixed name
			// substituted if the field is empty.
			String hardWareMan = dicomFile.getString(Tag.Manufacturer);
			if(hardWareMan != null)
				ourPanel.hardwareManufacturerTextField.setText(hardWareMan);
			ourPanel.hardwareManufacturerTextField.setEditable(false);
			
			String hardWareSerialNum = dicomFile.getString(Tag.DeviceSerialNumber);
			if(hardWareSerialNum != null)
				ourPanel.hardwareDeviceSerialNumberTextField.setText(hardWareSerialNum);
			
			// Series and instance numbers are read-only, so save writes back the values read from
			// the file.
			String seriesNumber = dicomFile.getString(Tag.SeriesNumber);
			if(seriesNumber != null)
				ourPanel.seriesNumberTextField.setText(seriesNumber);
			ourPanel.seriesNumberTextField.setEditable(false);
			
			String instanceNum= dicomFile.getString(Tag.InstanceNumber);
			if(instanceNum != null)
				ourPanel.instanceNumberTextField.setText(instanceNum);
			ourPanel.instanceNumberTextField.setEditable(false);
			
			String imageConversionType = dicomFile.getString(Tag.ConversionType);
			if(imageConversionType != null)
				ourPanel.imageConversionTypeTextField.setText(imageConversionType);
			
			// The header status row shows StudyDescription. Each save overwrites that tag with the
			// localized edited marker, so after one save this row shows the marker.
			String headerStatus = dicomFile.getString(Tag.StudyDescription);
			if(headerStatus != null)
				ourPanel.headerFileStatusTextField.setText(headerStatus);
			ourPanel.headerFileStatusTextField.setEditable(false);
			
			// The dialog uses the default modality type, so setVisible(true) at the end blocks
			// until it is hidden. This is why both listeners are attached before it is shown.
			final JDialog dialog = new JDialog();
			dialog.setAlwaysOnTop(true);
			dialog.setTitle(myBundle.getString("Info.gui.dialog.title"));
			dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
			dialog.setLocation(250, 250);
			dialog.setSize(550, 600);
			
			
			// Captured in a final local so the anonymous save listener can use it; newFile itself
			// is reassigned above and cannot be captured.
			final File saveImage = newFile;
			
			// When saving fails through either caught exception, the dialog stays open so the user
			// can correct the fields and press save again.
			ourPanel.saveButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					try {
						// An ApplicationException from saving asks the application to shut down.
						// A number field that cannot be parsed is reported and nothing is saved.
						saveDicomTags(ourPanel, saveImage, dialog);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					} catch (NumberFormatException e) {
						JOptionPane.showMessageDialog(dialog, "Patient weight, patient height and mA must be numbers, and the exposure time must be a whole number.", myBundle.getString("Info.gui.dialog.title"), JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			// Closing discards the edits. Nothing is written to the file or the database.
			ourPanel.closeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					closeDicomTagForm(dialog);
				}
			});
			
			// The panel becomes the whole content pane, so the dialog size set above frames the
			// entire form.
			dialog.setContentPane(ourPanel);
			dialog.setVisible(true);		
		}
		else
		{
			// Images without a series cannot be edited here. This branch clears the GUI wait state
			// before returning.
			JOptionPane.showMessageDialog(Application.getJFrame(), "Please save the image in the database to Edit the tag", "Saved Image to Database",  JOptionPane.INFORMATION_MESSAGE);
			guiService.setGuiWait(false);
			return;
		}
	}
		
		
	/**
	 * Builds a new DICOM object instead of editing the one read from the file. Metadata comes from
	 * the media item, attributes from the pixels, and then every form field. The result is written
	 * over the file, and the media item is updated in the database. The `dialog` parameter is the
	 * form panel and `parent` is the window it sits in.
	 */
	private void saveDicomTags(ImageMetaDataEdit dialog, File saveImage, JDialog parent) throws ApplicationException{
		// With no panel there are no values to save, so the method logs and returns before
		// anything is written.
		if(dialog == null)
		{
			bug.logMessage(this,"Invalid panel argument"+dialog);
			return;
		}
	    
	    MediaItem newMediaItem = media.getMedia();
	    // The cast requires the stored media item to be an ImageWrapper. Any other MediaItem
	    // throws ClassCastException here.
	    ImageWrapper newMediaImageItem = (ImageWrapper)newMediaItem;
	    BufferedImage bufferedImage = null;
	    
	    //Extract the image from the wrapper
	    RenderedOp origImage = newMediaImageItem.getOriginalImage();
	    
	    if (origImage == null)
	    	throw new ApplicationException("Error 147: getOriginalImage returned null from image wrapper.");	    
	
	    // createInstance renders the JAI operation, and getAsBufferedImage supplies the pixel data
	    // that is both described in the header and written to the file.
	    bufferedImage = origImage.createInstance().getAsBufferedImage();
	    
	    if (bufferedImage == null)
	    	throw new ApplicationException("Error 147: getOriginalImage().createInstance().getAsBufferedImage() returned null from image wrapper!");	    
	    

	    // The order matters. Copied metadata and image and application attributes go in first, so
	    // the form values written afterwards replace any tag they share.
	    DicomObject dicomObject  = new BasicDicomObject();
	    
	    /** Copies all previous DICOM MetaData to new */
	    DicomCodec.copyMetaData(newMediaImageItem, dicomObject);
	    
	    /** Set ImageAttributes, if MetaData is not found gives defaults */
	    DicomCodec.setImageAttributes(bufferedImage, dicomObject);
	    
	    //Set ApplicationAttributes
	    DicomCodec.setApplicationAttributes(dicomObject);
	    
	    // One variable is reused for every field. Each block reads, trims and writes one form
	    // field in turn.
	    String tagValue = "";
	    
	    tagValue = dialog.facilityNameTextField.getText().trim();
	    // trim on the text field's string returns a string, so this branch also runs for an empty
	    // field and writes an empty tag and an empty metadata value.
	    if(tagValue != null)
	    {			    	
		    dicomObject.putString(Tag.InstitutionName, VR.LO, tagValue);
		    newMediaItem.setMetaDataValue("facility.name", tagValue);
	    }
	    
	    tagValue = dialog.facilityAddressTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.InstitutionAddress, VR.ST, tagValue);
		    newMediaItem.setMetaDataValue("facility.address.full", tagValue);
	    }
	       
	    tagValue = dialog.performingPhysicianTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PerformingPhysicianName, VR.PN, tagValue);
	    	// PersonName splits the DICOM caret form into components, so "Doe^Jane^Q" gives family
	    	// "Doe", given "Jane" and middle "Q". Any parse exception is swallowed; the tag is
	    	// still written and only the split metadata keys are skipped.
	    	try{
	    		PersonName name = new PersonName(tagValue);
	    		if (name!=null){
					newMediaItem.setMetaDataValue("provider.name.first",name.get(PersonName.GIVEN));
					newMediaItem.setMetaDataValue("provider.name.middle",name.get(PersonName.MIDDLE));  
					newMediaItem.setMetaDataValue("provider.name.last",name.get(PersonName.FAMILY));
					// The name suffix component is stored under the provider title key.
					newMediaItem.setMetaDataValue("provider.title",name.get(PersonName.SUFFIX));
	    		}
	    	}
	    	catch (Exception e){
	    		
	    	}
	    }
		
	    tagValue = dialog.ownerNameTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.ResponsiblePerson, VR.PN, tagValue);
	    	try{
	    		PersonName name = new PersonName(tagValue);
	    		if (name!=null){
					newMediaItem.setMetaDataValue("owner.name.first",name.get(PersonName.GIVEN));
					newMediaItem.setMetaDataValue("owner.name.middle",name.get(PersonName.MIDDLE));  
					newMediaItem.setMetaDataValue("owner.name.last",name.get(PersonName.FAMILY));
					// The full-name key is built from the given, middle and family parts by
					// TextUtilities, while the DICOM tag keeps the caret form typed in the field.
					newMediaItem.setMetaDataValue("owner.name.full", TextUtilities.concatinateNamesLFM(name.get(PersonName.GIVEN), name.get(PersonName.MIDDLE), name.get(PersonName.FAMILY)));
	    		}
	    	}
	    	catch (Exception e){
	    		
	    	}
	    }
	    
	    tagValue = dialog.ownerDayPhoneTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PatientTelephoneNumbers, VR.SH, tagValue);
		    newMediaItem.setMetaDataValue("owner.phone.day",tagValue);
	    }
	    
	    tagValue = dialog.ownerResponsibleOrganisationTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.ResponsibleOrganization, VR.LO, tagValue);
		    newMediaItem.setMetaDataValue("owner.organization",tagValue);
	    }
	    
	    tagValue = dialog.patientIdTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PatientID, VR.LO, tagValue);
		    newMediaItem.setMetaDataValue("patient.id",tagValue);
	    }
	       
	    // Patient name follows the same pattern as the owner: the raw caret string goes to
	    // PatientName, and the parts plus a joined full name go to metadata.
	    tagValue = dialog.patientNameTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PatientName, VR.PN, tagValue);
	    	try{
	    		PersonName name = new PersonName(tagValue);
	    		if (name!=null){
					newMediaItem.setMetaDataValue("patient.name.first",name.get(PersonName.GIVEN));
					newMediaItem.setMetaDataValue("patient.name.middle",name.get(PersonName.MIDDLE));  
					newMediaItem.setMetaDataValue("patient.name.last",name.get(PersonName.FAMILY));
					newMediaItem.setMetaDataValue("patient.name.full", TextUtilities.concatinateNamesLFM(name.get(PersonName.GIVEN), name.get(PersonName.MIDDLE), name.get(PersonName.FAMILY)));
	    		}
	    	}
	    	catch (Exception e){
	    		
	    	}
	    }
	    
	    tagValue = dialog.patientSpeciesTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.PatientSpeciesDescription, VR.LO, tagValue);
	    	newMediaItem.setMetaDataValue("patient.species.description",tagValue);
	    }
	    
	    tagValue = dialog.patientBreedTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PatientBreedDescription, VR.LO, tagValue);
		    newMediaItem.setMetaDataValue("patient.breed.description",tagValue);
	    }
	    
	    tagValue = dialog.patientBreedRegistrationNumberTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.BreedRegistrationNumber, VR.LO, tagValue);
		    newMediaItem.setMetaDataValue("patient.breed.registration.number",tagValue);
	    }
	    
	    //do gender as well
	    tagValue = dialog.patientSexTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PatientSex, VR.CS, tagValue);
		    newMediaItem.setMetaDataValue("patient.gender",tagValue);
	    }
	    
	    tagValue = dialog.patientNeuteredTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.PatientSexNeutered, VR.CS, tagValue);
		    newMediaItem.setMetaDataValue("patient.gender.neutered",tagValue);
	    }
	    
	    // An empty field skips the date entirely. Text is parsed with yyyyMMdd, so "20150307" is
	    // stored as a DA date and its epoch milliseconds at local midnight. SimpleDateFormat is
	    // lenient by default, so an out-of-range month rolls into the next year instead of
	    // failing.
	    tagValue =  dialog.patientDOBTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	try {
	    		Date dob = new SimpleDateFormat("yyyyMMdd").parse(tagValue);
	    		dicomObject.putDate(Tag.PatientBirthDate, VR.DA,dob);
	    		newMediaItem.setMetaDataValue("patient.dob.epoc","" + dob.getTime());
	    		newMediaItem.setMetaDataValue("patient.dob",tagValue);
	    		
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }
	    
	    // Empty weight is skipped. Otherwise the text is parsed to a float and stored as DS, while
	    // the metadata keeps the original text, for example "12.5".
	    tagValue =  dialog.patientWeightTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	// Float.parseFloat throws an unchecked NumberFormatException on text like "12kg". The
	    	// save listener reports it to the user, and the save ends with nothing
	    	// written.
	    	dicomObject.putFloat(Tag.PatientWeight, VR.DS, Float.parseFloat(tagValue));
	    	newMediaItem.setMetaDataValue("patient.weight",tagValue);
	    }
	    
	    tagValue =  dialog.patientHeightTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	// Height is stored in the PatientSize tag with the same float parsing and the same
	    	// empty-field skip as weight.
	    	dicomObject.putFloat(Tag.PatientSize, VR.DS, Float.parseFloat(tagValue));
			newMediaItem.setMetaDataValue("patient.height",tagValue);
	    }
	    
	    tagValue =  dialog.patientRFIdTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.OtherPatientIDs, VR.LO, tagValue);
	    	newMediaItem.setMetaDataValue("patient.rfid",tagValue);
	    }
	    
	    tagValue =  dialog.patientCommentsTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.PatientComments, VR.LT, tagValue);
	    	newMediaItem.setMetaDataValue("patient.comments",tagValue);
	    }
	    
	    tagValue =  dialog.patientIdIssuerTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.IssuerOfPatientID, VR.LO, tagValue);
	    	newMediaItem.setMetaDataValue("patient.id.issuer",tagValue);
	    }
	    
	    tagValue =  dialog.patientIdTypeTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.TypeOfPatientID, VR.CS, tagValue);
	    	newMediaItem.setMetaDataValue("patient.id.type",tagValue);
	    }
	    
	    // An empty referring physician is written explicitly as an empty string, which replaces
	    // any copied value.
	    tagValue =  dialog.patientReferringPhysicianTextField.getText().trim();
	    if(tagValue != null && tagValue.length()!=0){
	    	dicomObject.putString(Tag.ReferringPhysicianName, VR.PN, tagValue);
	    	newMediaItem.setMetaDataValue("patient.referring.physician",tagValue);
	    }
	    else
	    {	
	    	dicomObject.putString(Tag.ReferringPhysicianName, VR.PN, "");
	    	newMediaItem.setMetaDataValue("patient.referring.physician","");
	    }
	    
	    // The study date goes through the same yyyyMMdd parse. Only the epoch milliseconds reach
	    // metadata, under "study.epoc.creation".
	    tagValue =  dialog.studyDateTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	try {
	    		Date studyDate = new SimpleDateFormat("yyyyMMdd").parse(tagValue);
	    		dicomObject.putDate(Tag.StudyDate, VR.DA,studyDate);
	    		newMediaItem.setMetaDataValue("study.epoc.creation","" + studyDate.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }
	   
	    tagValue =  dialog.studyIdTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.StudyID, VR.SH, tagValue);
	    	newMediaItem.setMetaDataValue("study.id",tagValue);
	    }
	    
	    // The study instance UID field is read-only, so the UID from the file is written back
	    // unchanged.
	    tagValue =  dialog.studyInstanceIdTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.StudyInstanceUID, VR.UI, tagValue);
	    	newMediaItem.setMetaDataValue("study.instance.id",tagValue);
	    }
	    
	    // This value is written only to metadata and only when non-empty. The row is hidden, and
	    // no tag is read into it when the dialog opens.
	    tagValue = dialog.patientAnatomicRegionTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	newMediaItem.setMetaDataValue("image.projection",tagValue);
	    }
	    
	    tagValue =  dialog.imageTypeTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.ImageType, VR.CS, tagValue);
	    	newMediaItem.setMetaDataValue("image.type",tagValue);
	    }
	    
	    // The acquisition date is parsed like the other dates. It is stored both as a DA tag and
	    // as epoch milliseconds under "image.epoc.acquired".
	    tagValue =  dialog.imageAcquisitionDateTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
			try {
				Date date;
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				date = formatter.parse(tagValue);
	    		dicomObject.putDate(Tag.AcquisitionDate, VR.DA,date);
	    		newMediaItem.setMetaDataValue("image.epoc.acquired","" + date.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }
	    
	    // An empty modality becomes "DX" in both the tag and the metadata, so the saved file
	    // always has a modality.
	    tagValue =  dialog.imageModalityTextField.getText().trim();
	    if(tagValue != null && tagValue.length()!=0){
	    	dicomObject.putString(Tag.Modality, VR.CS, tagValue);
	    	newMediaItem.setMetaDataValue("image.modality",tagValue);
	    }
	    else
	    {
	    	dicomObject.putString(Tag.Modality, VR.CS, "DX");
	    	newMediaItem.setMetaDataValue("image.modality","DX");
	    }
	    
	    // An empty accession number becomes "1" in both places.
	    tagValue =  dialog.imageAccessionNumberTextField.getText().trim();
	    if(tagValue != null && tagValue.length()!=0){
	    	dicomObject.putString(Tag.AccessionNumber, VR.SH, tagValue);
	    	newMediaItem.setMetaDataValue("image.accession",tagValue);
	    }
	    else
	    {
	    	dicomObject.putString(Tag.AccessionNumber, VR.SH, "1");
	    	newMediaItem.setMetaDataValue("image.accession","1");
	    }
	    
	    // kV is stored as the typed DS string without numeric parsing. Its row is hidden and not
	    // filled from the file.
	    tagValue =  dialog.imageTechniqueKvTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
		    dicomObject.putString(Tag.KVP, VR.DS, tagValue);
		    newMediaItem.setMetaDataValue("image.technique.kv",tagValue);
	    }
	    
	    // mA is parsed with Double.parseDouble, so "200" is stored as 200.0 in an FD tag. Text
	    // such as "200mA" throws NumberFormatException, which the save listener turns into an
	    // error message.
	    tagValue =  dialog.imageTechniqueMaTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	dicomObject.putDouble(Tag.XRayTubeCurrentInmA, VR.FD, Double.parseDouble(tagValue));
	    	newMediaItem.setMetaDataValue("image.technique.ma",tagValue);
	    }
	    
	    // Exposure time uses Integer.parseInt, so "50" is stored but "0.5" throws
	    // NumberFormatException before anything is written.
	    tagValue =  dialog.imageTechniqueSTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	dicomObject.putInt(Tag.ExposureTime, VR.IS, Integer.parseInt(tagValue));
	    	newMediaItem.setMetaDataValue("image.technique.s",tagValue);
	    }
	    
	    // Source-to-detector distance is stored as the typed DS string without parsing.
	    tagValue =  dialog.imageTechniqueSidTextField.getText().trim();
	    if(tagValue != null && tagValue.length()>0){
	    	dicomObject.putString(Tag.DistanceSourceToDetector, VR.DS, tagValue);
	    	newMediaItem.setMetaDataValue("image.technique.sid",tagValue);
	    }
	    
	    // The image comment is written even when empty, which clears any comment copied from the
	    // metadata.
	    tagValue =  dialog.imageCommentTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.ImageComments, VR.LT, tagValue);
	    	newMediaItem.setMetaDataValue("image.comment",tagValue);
	    }
	    else
	    {
	    	dicomObject.putString(Tag.ImageComments, VR.LT, "");
	    	newMediaItem.setMetaDataValue("image.comment","");
	    }
	    
	    tagValue =  dialog.imageLateralityTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.ImageLaterality, VR.CS, tagValue);
	    	newMediaItem.setMetaDataValue("image.laterality",tagValue);
	    }
	    
	    // An empty manufacturer is replaced by a fixed name in both the tag and the metadata.
	    tagValue =  dialog.hardwareManufacturerTextField.getText().trim();
	    if(tagValue != null && tagValue.length()!=0){
	    	dicomObject.putString(Tag.Manufacturer, VR.LO, tagValue);
	    	newMediaItem.setMetaDataValue("hardware.manufacturer",tagValue);
	    }
	    else
	    {
	    	dicomObject.putString(Tag.Manufacturer, VR.LO, "Acme Radiography Inc.");
	    	newMediaItem.setMetaDataValue("hardware.manufacturer","Acme Radiography Inc.");
	    }
	    
	    tagValue =  dialog.hardwareDeviceSerialNumberTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.DeviceSerialNumber, VR.LO, tagValue);
	    	newMediaItem.setMetaDataValue("hardware.device.sn",tagValue);
	    }
	    
	    // Series and instance numbers are written as IS strings from their read-only fields.
	    tagValue =  dialog.seriesNumberTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.SeriesNumber, VR.IS, tagValue);
		    newMediaItem.setMetaDataValue("series.number",tagValue);
	    }
	    
	    tagValue =  dialog.instanceNumberTextField.getText().trim();
	    if(tagValue != null){
	    	dicomObject.putString(Tag.InstanceNumber, VR.IS, tagValue);
	    	newMediaItem.setMetaDataValue("instance.number",tagValue);
	    }
	    
	    tagValue =  dialog.imageConversionTypeTextField.getText().trim();
	    if(tagValue != null){
		    dicomObject.putString(Tag.ConversionType, VR.CS, tagValue);
		    newMediaItem.setMetaDataValue("conversion.type", tagValue);
	    }
	    
	    // StudyDescription is set to the localized edited marker followed by Date.toString, which
	    // uses the pattern "EEE MMM dd HH:mm:ss zzz yyyy". That is the text the header status row
	    // shows the next time the dialog opens.
	    Date editedTime = new Date();
	    dicomObject.putString(Tag.StudyDescription, VR.LO, 
	    		myBundle.getString("Info.gui.header.edited") + editedTime.toString());
	    
	    // Overwrites the file fetched from the DFS. If this throws, the database update below does
	    // not run.
	    DicomCodec.sendToFile(dicomObject, bufferedImage ,saveImage);
	    
	    /*
	     * Updates the media item in the DB
	     */
		try {
			// The file has already been rewritten when this runs. An IOException is logged and
			// reported, and the dialog stays open without the success message.
			seriesDAO.updateMediaItem(newMediaItem,true,false);	
		} catch (IOException e) {
			// On an IOException the method logs, shows the error and returns, so the dialog stays
			// open and no change is recorded.
			bug.logMessage(this,"ImageInfo- saveDicomTags()- udpateMediaItem()-IOException");
			JOptionPane.showMessageDialog(parent, "The image file was updated but the database could not be updated.", 
					myBundle.getString("Info.gui.save.title"), JOptionPane.ERROR_MESSAGE );
			return;
		} catch (OrmException e) {
			// An ORM failure is handed to the ORM service, and then the method carries on to close
			// the form and show the success message.
			ormService.handleOrmException(e);
		} catch (ApplicationException e) {
			// Shutdown is requested, but the method still continues to the close and success steps
			// that follow.
			Application.getInstance().requestApplicationShutdown(e);
		}
		
		// The form closes before the success message. This is not reached when the
		// database update above failed with an IOException.
		closeDicomTagForm(parent);
		
		// showMessageDialog blocks until the user dismisses it, so the change is recorded only
		// after that.
		JOptionPane.showMessageDialog(Application.getInstance(), myBundle.getString("Info.gui.save.message"), 
				myBundle.getString("Info.gui.save.title"), JOptionPane.INFORMATION_MESSAGE );
		
		// Records the edit with the user service once the file has been written and the message
		// dismissed.
		userService.recordChange("DICOM tags were edited.", "EDIT_DICOM");
	}

	/**
	 * Hiding the modal dialog lets the blocked setVisible(true) call return, and dispose then
	 * releases its window resources.
	 */
	private void closeDicomTagForm(JDialog parent){
		parent.setVisible(false);
    	parent.dispose();
	}

	private void validateDicomTags(JDialog parent, ImageMetaDataEdit dialog){
	}

	/**
	 * Must run after transferringImagesToSink, since the edit screen reads `media`. Checked
	 * exceptions are printed, not rethrown, so callers see only unchecked ones.
	 */
	@Override
	public void postTransferToSinkProcessing(MediaSink sink, Object o) throws ApplicationException {
		try {
			generateMetaDataEditScreen();
		} catch (OrmException e) {
			  e.printStackTrace();
		} catch (ApplicationException e) {
			  e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public List<Object> getSelectorList() throws ApplicationException {
		// Always returns null, so this sink supplies no selector list.
		return null;
	}
	/****************************End MediaSink Management*****************************/
}
