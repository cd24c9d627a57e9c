/*
 * Connects the imaging application to outside practice-management programs through INI files. At
 * startup, initialize collects the service modules and the paths of one-shot request files from
 * the properties. It may also add this program to a shared VDDS INI file. processGo then handles
 * those requests (adding a patient, listing images, exporting TIFF files) and, in DDE mode, starts
 * a timer that polls dde.ini for commands. Every exchange goes through getPrivateProfileString and
 * writePrivateProfileString, which parse and rewrite INI text line by line and share static
 * fields. Answers are returned as READY keys written into the request file, and the patient or
 * study to show is kept in fields that processGoVisual applies.
 */
package com.renreria.lisa.modules.vdds;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.provider.ProviderService;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JOptionPane;

/**
 * Serves both as the module registered with the module manager and as the go listener it
 * registers. Request state lives in instance fields that one step sets and a later step reads,
 * such as patientToSetID, which addPatient sets and processDDE or processGoVisual uses.
 */
public class VddsModule extends Module implements ApplicationGoListener,VddsService {


	/**
	 * Target enabled states that saveFile gives each overlay stack during a TIFF export. Left at
	 * their false defaults, they switch every overlay present off while the image is encoded.
	 */
	private boolean exportDemographicStack;
	private boolean exportPreTreatmentStack;
	private boolean exportTreatmentStack;
	private boolean exportAnalysisTool;
	private boolean exportAnnotationStack;
	/**
	 * Output scale that saveFile applies while exporting; the viewer's previous scale is put back
	 * afterwards.
	 */
	private double exportScale=1;


	/**
	 * Relative name of the request file polled in DDE mode, resolved against the process's working
	 * directory.
	 */
	private static final String DDE_INI_FILE="dde.ini";

	private DebuggerService bug;

	private GuiService guiService;

	private I18NService i18n;

	private ResourceBundle myBundle=null;



	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	private FacilityDAO facilityDAO;
	private FacilityService facilityService;
	private PatientDAO patientDAO;
	private ModeService modeService;
	private FormatService formatService;
	private PatientService patientService;
	private ProviderService providerService;
	private ListService listService;

	/**
	 * Shared INI file that RegisterVdds extends. Its [BVS] section lists registered programs as
	 * NAME1, NAME2 and so on, SectionName names this program's own section, and StrExe starts each
	 * launch command written there.
	 */
	public String vddsIniFile="c:/WINDOWS/vdds_mmi.ini";
	public String SectionName="AFPImaging_ViewAll";
	public String StrExe="c:/ViewAll/ViewAllVet.exe";
	/**
	 * Set by RegisterVdds; initialize records vddsReg=yes in the properties only when this is
	 * true.
	 */
	public boolean VDDSRegistered=false;

	/**
	 * Set by request handlers whose task needs no user interaction; processGo shuts the
	 * application down when it is true after the startup requests.
	 */
	public boolean infoOnly=false;

	/**
	 * Hand-off from the request handlers to processGoVisual and processDDE: which patient, and
	 * optionally which study, to make current, and whether to open the acquisition view.
	 */
	public boolean setPatient=false;
	public boolean gotoAcquire=false;
	public boolean setStudy=false;
	public Long studyToSetID;
	public Long patientToSetID;

	/**
	 * Static, so the last arguments and the open file handles of any profile read or write are
	 * shared by every instance and every thread, including the DDE polling timer.
	 */
	public static String fileName,secName,keyName,addStr,defStr;
	public static RandomAccessFile raf,tFile;

	/**
	 * Paths of INI request files taken from the startup properties; processGo handles each one
	 * that names an existing file.
	 */
	public String addPatientIniFile=null;
	public String exportMMOIniFile=null;
	public String exportImageFiles=null;
	public String AddPatientPM=null;
	public String viewImage=null;
	public String ddeIniFile=null;

	public boolean ddeMode=false;
	/**
	 * Patient fields passed as pm* properties, used by addPMPatient when pmAddPatient is true.
	 */
	public String  ID=null;
	public String  firstName=null;
	public String  lastName=null;
	public String  dateOfBirth=null;
	public String  sex=null;
	public String  address=null;
	public String zip=null;
	public String city=null;
	public String state=null;


	/**
	 * df reads and writes eight-digit year-month-day dates, tf writes hour and minute, and usf
	 * handles month/day/year dates with slashes.
	 */
	public DateFormat df = new SimpleDateFormat ("yyyyMMdd");
	public DateFormat tf = new SimpleDateFormat ("hh:mm");
	public DateFormat usf = new SimpleDateFormat ("MM/dd/yyyy");

	/**
	 * java.util.Timer starts its background thread when constructed; destroy cancels it in DDE
	 * mode.
	 */
	private Timer timer=new Timer();

	/**
	 * Set once waitForNextPatient has scheduled the polling task, which then repeats on its own.
	 */
	private boolean ddePolling=false;


	/**
	 * Module keys this module needs; initialize fetches most of these services by the same keys
	 * and casts them to their interfaces.
	 */
	public List<String> moduleDependencies()
	{

		return Arrays.asList(
				"debugger",
				"gui",
				"studydao",
				 "list",
				"seriesdao",
				"facilitydao",
				"patientdao",
				"format",
				"provider",
				"metadatatransfer",
				"mode",
				"i18n",
				"facility", "patient");
	}

	/**
	 * Looks up the services, then returns early in viewer-only mode, leaving the resource bundle
	 * unset and the module unregistered as a go listener. Otherwise it registers the text bundle,
	 * registers with VDDS when vddsReg is not yes, and copies the pm* patient fields and the
	 * request file paths out of the properties. Last, it registers itself as an application-go
	 * listener.
	 */
	public void initialize(Properties properties) throws ApplicationException {

		ModuleManager moduleManager = Application.getUtilities().getModuleManager();

		bug=(DebuggerService) moduleManager.getModule("debugger");


		guiService=(GuiService) moduleManager.getModule("gui");
		i18n=(I18NService) moduleManager.getModule("i18n");
		studyDAO=(StudyDAO) moduleManager.getModule("studydao");
		seriesDAO=(SeriesDAO) moduleManager.getModule("seriesdao");
		facilityDAO=(FacilityDAO) moduleManager.getModule("facilitydao");
		patientDAO=(PatientDAO) moduleManager.getModule("patientdao");
		modeService=(ModeService) moduleManager.getModule("mode");
		patientService=(PatientService) moduleManager.getModule("patient");
		formatService=(FormatService) moduleManager.getModule("format");
		facilityService =(FacilityService) moduleManager.getModule("facility");

		listService=(ListService) moduleManager.getModule("list");

		providerService=(ProviderService) moduleManager.getModule("provider");


		if (modeService.isViewerOnlyMode()) {
			return;
		}

		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.vdds.VddsText");

		myBundle=i18n.getBundle("com.renreria.lisa.modules.vdds.VddsText");



		//Register with VDDS if not registered yet
		if (!properties.getProperty("vddsReg","no").equalsIgnoreCase("yes"))
		{
			// RegisterVdds leaves VDDSRegistered false when the shared INI file is absent, and
			// then vddsReg stays unset.
			RegisterVdds();
			if(VDDSRegistered)
			{
				properties.setProperty("vddsReg","yes");
			}
		}

		AddPatientPM=properties.getProperty("pmAddPatient");
		if (AddPatientPM!=null && AddPatientPM.equalsIgnoreCase("true")) {
		}
		ID=properties.getProperty("pmPatientID");
		firstName=properties.getProperty("pmPatientFirstName");
		lastName=properties.getProperty("pmPatientLastName");
		dateOfBirth=properties.getProperty("pmPatientDOB");
		sex=properties.getProperty("pmPatientGender");
		address=properties.getProperty("pmPatientAddress");
		city=properties.getProperty("pmPatientCity");
		state=properties.getProperty("pmPatientState");
		zip=properties.getProperty("pmPatientZip");


		// Each request path is removed from the properties once copied to its field, so later
		// readers of the same Properties object do not see it again.
		this.addPatientIniFile=properties.getProperty("addPatient");
		if (addPatientIniFile!=null) {
			properties.remove("addPatient");
		}

		this.exportMMOIniFile=properties.getProperty("exportImageInfo");
		if (exportMMOIniFile!=null) {
			properties.remove("exportImageInfo");
		}

		this.exportImageFiles=properties.getProperty("exportImageFiles");
		if (exportImageFiles!=null) {
			properties.remove("exportImageFiles");
		}

		this.viewImage=properties.getProperty("viewImage");
		if (viewImage!=null) {
			properties.remove("viewImage");
		}


		this.ddeIniFile=DDE_INI_FILE;

		moduleManager.registerApplicationGoListener(this);

	}

	/**
	 * In DDE mode, ends the external helper process started by processGo, forcibly and by image
	 * name through the Windows TASKKILL command, then stops the polling timer.
	 */
	public void destroy() throws ApplicationException {

		if (modeService.isDdeMode())
		{
			try {
				Runtime.getRuntime().exec("TASKKILL /f /im proimage.exe");
				timer.cancel();
			} catch (IOException e) {
				bug.logMessage(this,"Error killing the proimage.exe dde process"+e.getMessage());
			}
		}
	}


	/**
	 * Creates or updates the patient described by the pm* fields and marks it to be made current.
	 * Nothing happens when ID is null, because no lookup is made and readyToSave stays false.
	 */
	public void addPMPatient() throws ApplicationException, OrmException
	{

		// Compared case-insensitively with each DTO name when several patients share the ID; for
		// example, last name A and first name B give "A, B".
		String fullName= lastName+", "+firstName;
		OwnerEntity owner=null;
		PatientEntity patient=null;
		ProviderEntity provider=null;
		boolean readyToSave=false;


		List patients = null;
		if(ID!=null)
		{
			patients=patientDAO.retrieveAllPatientsWithId(ID);



		// No patient has this ID. A new owner is saved first because createPatient takes its id,
		// and the first listed provider is used, or a new one when there is none.
		if (patients.isEmpty()) {
			readyToSave=true;
			List providers = (facilityDAO.retrieveAllProviders(false));
			owner = patientDAO.createOwner();

			patientDAO.updateOwner(owner);
			if(providers.isEmpty())
			{
				provider=facilityDAO.createProvider();
			}
			else
			{
				provider=facilityDAO.retrieveProvider(((ProviderListDTO) providers.get(0)).getId());
			}
			patient = patientDAO.createPatient(owner.getId(), provider.getId());
			patient.setPatientId(ID);

			patient.setPatientLastName(this.lastName);
			patient.setPatientFirstName(this.firstName);
			patient.setPatientMiddleName("");
			if (dateOfBirth != null) {
			try {

					patient.setPatientDOB(usf.parse(this.dateOfBirth).getTime());

				} catch (java.text.ParseException e) {
					bug.logMessage(this,"Error parsing the birthdate." + e);
				}
			}
			patientDAO.updatePatient(patient);

		} else {
			// A single match is reused; the fields below then overwrite its values.
			if (patients.size() == 1) {
				patient = patientDAO.retrievePatient(((PatientListDTO) patients.get(0)).getId());
				readyToSave = true;
			} else {
				boolean found = false;

				// Each matching name reassigns patient, so with several matches the last one in
				// list order is the one updated.
				for (PatientListDTO p : (List<PatientListDTO>)patients) {
					String name = p.getName();
					Long patId=p.getId();
					if (name.equalsIgnoreCase(fullName)) {

						patient = patientDAO.retrievePatient(p.getId());
						found = true;
						readyToSave = true;

					}
				}
				// No name matched either, so a new patient is created exactly as in the no-match
				// case above.
				if (found == false) {
					readyToSave=true;

					List providers = (facilityDAO.retrieveAllProviders(false));
					owner = patientDAO.createOwner();

					patientDAO.updateOwner(owner);
					if(providers.isEmpty())
					{
						provider=facilityDAO.createProvider();
					}
					else
					{
						provider=facilityDAO.retrieveProvider(((ProviderListDTO) providers.get(0)).getId());
					}
					patient = patientDAO.createPatient(owner.getId(), provider.getId());
					patient.setPatientId(ID);

					patient.setPatientLastName(this.lastName);
					patient.setPatientFirstName(this.firstName);
					patient.setPatientMiddleName("");
					if (dateOfBirth != null) {
					try {

							patient.setPatientDOB(usf.parse(this.dateOfBirth).getTime());


						} catch (java.text.ParseException e) {
							bug.logMessage(this,"Error parsing the birthdate." + e);
						}
					}
					patientDAO.updatePatient(patient);



				}
			}
		}
		}


		// Applies the pm* fields to whichever patient was chosen. A null name or birthdate leaves
		// the stored value alone, and a sex other than M, male, F or female leaves the gender
		// unchanged.
		if (readyToSave) {
			if (lastName != null) {
				patient.setPatientLastName(this.lastName);
			}
			if (firstName != null) {
				patient.setPatientFirstName(this.firstName);
			}
			if (dateOfBirth != null) {
			try {
					patient.setPatientDOB(usf.parse(this.dateOfBirth).getTime());


				} catch (java.text.ParseException e) {
					bug.logMessage(this,"Error parsing the birthdate." + e);
				}
			}

			if ( (sex != null) && (sex.equalsIgnoreCase("M")||sex.equalsIgnoreCase("male")) ) {
				patient.setPatientGender("M");

			} else if ( (sex != null) && (sex.equalsIgnoreCase("F")||sex.equalsIgnoreCase("female")) ) {
				patient.setPatientGender("F");

			}



			patientDAO.updatePatient(patient);
			// The address fields go to the first owner and are written even when null, replacing
			// any stored value.
			List owners=patient.getOwners();
			if (!owners.isEmpty()) {
				owner=(OwnerEntity) owners.get(0);

				owner.setOwnerAddress1(this.address);
				owner.setOwnerCity(this.city);

				owner.setOwnerStateProvince(this.state);
				owner.setOwnerZipPostalCode(this.zip);

				patientDAO.updateOwner(owner);
			}
			// Picked up by processGoVisual to make this patient current.
			setPatient=true;
			patientToSetID=patient.getId();



		}
	}

	/**
	 * Adds this program to the shared VDDS INI file and rewrites its own section. When the file is
	 * absent, it does nothing and VDDSRegistered stays false.
	 */
	public void RegisterVdds() {
		File f=new File(vddsIniFile);
		if (!f.exists()) {
			VDDSRegistered=false;
			return;
		}
		String key="NAME1";
		boolean found=false;
		int currentCount=0;
		int newIntKey=2;

		// Walks [BVS] NAME1, NAME2 and so on until a key has no value or its value equals
		// SectionName, ignoring case, and keeps the highest number seen. Example: NAME1 and NAME2
		// hold other programs and NAME3 is missing, so the loop stops with currentCount 2 and
		// NAME3 is written for this program.
		while ((key!=null) && (found==false)) {

			String value=getPrivateProfileString("BVS",key,null,vddsIniFile);
			if (value!=null) {
				if (value.equalsIgnoreCase(SectionName)) {
					found=true;

				}
				else {
					String digits=key.substring(4);
					if (digits!=null)
					{
						int keyNumber=Integer.parseInt(digits);
						if (currentCount<keyNumber ) {
							currentCount=keyNumber;
						}
					}
				}

			}
			key=(value!=null) ? "NAME"+newIntKey : null;
			newIntKey++;
		}
		if (found==false) {
			int newKey=currentCount+1;
			writePrivateProfileString("BVS","NAME"+newKey,SectionName,vddsIniFile);
		}

		// Clears this program's section before the keys below are written fresh.
		writePrivateProfileString(SectionName,null,null,vddsIniFile);

		// Each launch command is StrExe followed by a verb and a trailing hyphen. The NAME key
		// gets a fixed literal, not SectionName.
		writePrivateProfileString(SectionName,"NAME", "AFPImaging_ViewAll",vddsIniFile);
		writePrivateProfileString(SectionName,"PATDATIMPORT", StrExe+" PATDATIMPORT-",vddsIniFile);
		writePrivateProfileString(SectionName,"PATDATIMPORT_OS","1",vddsIniFile);
		writePrivateProfileString(SectionName,"MMOINFEXPORT", StrExe+" MMOINFEXPORT-",vddsIniFile);
		writePrivateProfileString(SectionName,"MMOINFEXPORT_OS","1",vddsIniFile);
		writePrivateProfileString(SectionName,"MMOEXPORT", StrExe+" MMOEXPORT-",vddsIniFile);
		writePrivateProfileString(SectionName,"MMOEXPORT_OS","1",vddsIniFile);
		writePrivateProfileString(SectionName,"MMOVIEW", StrExe+" MMOVIEW-",vddsIniFile);
		writePrivateProfileString(SectionName,"MMOVIEW_OS","1",vddsIniFile);
		writePrivateProfileString(SectionName,"SUPPORTSELECT","0",vddsIniFile);
		writePrivateProfileString(SectionName,"SUPPORTNEW","0",vddsIniFile);
		writePrivateProfileString(SectionName,"SUPPORTINFO","1",vddsIniFile);
		writePrivateProfileString(SectionName,"SUPPORTDEPTH","0",vddsIniFile);
		writePrivateProfileString(SectionName,"SUPPORTTHUMBNAILS","0",vddsIniFile);
		writePrivateProfileString(SectionName,"STAGES","1345",vddsIniFile);
		writePrivateProfileString(SectionName,"VERSION","1.3",vddsIniFile);



		VDDSRegistered=true;

	}


	/**
	 * Creates or updates the patient in the [PATIENT] section of iniFile, fills in owner and
	 * demographic details, writes READY=1 and returns the patient's database id. It returns 0 when
	 * nothing was saved, for example when PATID is missing, and -1 when the patient found is
	 * marked deleted; in both cases READY is not written.
	 */
	public long addPatient(String iniFile) throws OrmException, ApplicationException {
		ProviderEntity provider=null;
		PatientEntity patient=null;
		OwnerEntity owner=null;
		boolean providerFound=false;

		boolean patientSaved=false;
		Long savedId=0L;
		String patId=null;
		String patientFirstName=null;
		String patientLastName=null;
		String fullName=null;


		// INFO=1 marks the request as information-only, which processGo checks in order to shut
		// down afterwards.
		if (getPrivateProfileString("PATIENT","INFO","0",iniFile).equals("1") ) {
			infoOnly=true;
		}


		// A DOCTOR name is matched case-insensitively against provider names, the last match
		// winning; with no match, a provider with that last name is created. Without DOCTOR the
		// default provider is used. If the provider list is null, no provider is chosen and a
		// patient with a new ID is not created.
		String doctor=getPrivateProfileString("PATIENT","DOCTOR",null,iniFile);
		if(doctor!=null)
		{
			List providers = (facilityDAO.retrieveAllProviders(false));
			if(providers!=null)
			{
				for (ProviderListDTO prov : (List <ProviderListDTO> ) providers) {
					if (prov.getName().equalsIgnoreCase(doctor)) {
						providerFound=true;
						provider=facilityDAO.retrieveProvider(prov.getId());
					}
				}

			if (providerFound==false) {
				provider=facilityDAO.createProvider();
				provider.setProviderLastName(doctor);
				facilityDAO.updateProvider(provider);

				providerFound=true;
			}
			}

		}
		else
		{
			provider=providerService.getDefaultProvider();
			providerFound=true;
		}


		patId=getPrivateProfileString("PATIENT","PATID",null,iniFile);
		patientLastName=getPrivateProfileString("PATIENT","LASTNAME",null,iniFile);
		patientFirstName=getPrivateProfileString("PATIENT","FIRSTNAME",null,iniFile);

		// Used only when several patients share PATID; for example, LASTNAME A and FIRSTNAME B
		// give "A, B". A missing part becomes the text null through string concatenation.
		fullName= patientLastName+", "+patientFirstName;
		String makeMmos=getPrivateProfileString("PATIENT","MAKEMMOS","0",iniFile);




		List patients = null;
		if(patId!=null)
		{
		patients=patientDAO.retrieveAllPatientsWithId(patId);



		// The new owner is saved before the patient because createPatient needs its id.
		if (patients.isEmpty()) {
			owner = patientDAO.createOwner();
			patientDAO.updateOwner(owner);
			if (providerFound) {
				patient = patientDAO.createPatient(owner.getId(), provider.getId());
				patient.setPatientId(patId);

				patient.setPatientLastName(patientLastName);
				patient.setPatientFirstName(patientFirstName);
				patient.setPatientMiddleName("");

				patientDAO.updatePatient(patient);

				patientSaved=true;
			}

		} else {
			// A single patient with this ID is renamed from the request and saved.
			if (patients.size() == 1) {
				patient = patientDAO.retrievePatient(((PatientListDTO) patients.get(0)).getId());
				patient.setPatientLastName(patientLastName);
				patient.setPatientFirstName(patientFirstName);
				patient.setPatientMiddleName("");

				patientDAO.updatePatient(patient);
				patientSaved = true;
				List<StudyListDTO> studies = studyDAO.retrieveStudiesForPatient(patient.getId());
				if (!studies.isEmpty() && makeMmos.equals("1")) {
					AddImageDescriptions(patient, studies, iniFile);
				}
			} else {

				// Every patient whose name matches fullName is renamed and saved, and patient ends
				// up as the last such match. A new patient is created only when none matched.
				for (PatientListDTO p : (List<PatientListDTO>)patients) {
					String name = p.getName();
					if (name.equalsIgnoreCase(fullName)) {

						patient = patientDAO.retrievePatient(p.getId());
						patient.setPatientLastName(patientLastName);
						patient.setPatientFirstName(patientFirstName);
						patient.setPatientMiddleName("");
						patientDAO.updatePatient(patient);
						patientSaved = true;

					}
				}
				if (!patientSaved) {
					owner = patientDAO.createOwner();

					patientDAO.updateOwner(owner);

						patient = patientDAO.createPatient(owner.getId(), provider.getId());
						patient.setPatientId(patId);

						patient.setPatientLastName(patientLastName);
						patient.setPatientFirstName(patientFirstName);
						patient.setPatientMiddleName("");
						patientDAO.updatePatient(patient);
						patientSaved = true;


				}
			}
		}
		}


// owner is still null when an existing patient was reused. Its first owner is taken, or a new
// owner is attached when it has none.
if (patientSaved) {
	if(patient.isDeleted())
	{
		return -1;
	}

	if (owner==null)
	{
		List owners=patient.getOwners();

		if (owners.isEmpty()) {

			owner = patientDAO.createOwner();

			List ownerList=new ArrayList();

			ownerList.add(owner);
			patient.setOwners(ownerList);


		}
		else
		{
			if (owners.size()>=1)
			{
				owner=(OwnerEntity) owners.get(0);
				patientDAO.updateOwner(owner);
			}


		}
	}
// Every value below is optional. A missing key or an empty value yields null, and the matching
// stored field is left alone.
String birthday=getPrivateProfileString("PATIENT","BIRTHDAY",null,iniFile);
String sex=getPrivateProfileString("PATIENT","SEX",null,iniFile);
String street=getPrivateProfileString("PATIENT","STREET",null,iniFile);
String city=getPrivateProfileString("PATIENT","CITY",null,iniFile);
String state=getPrivateProfileString("PATIENT","STATE",null,iniFile);
String zip=getPrivateProfileString("PATIENT","ZIP",null,iniFile);
String phone=getPrivateProfileString("PATIENT","HOMEPHONE",null,iniFile);
String email=getPrivateProfileString("PATIENT","EMAIL",null,iniFile);
String cellPhone=getPrivateProfileString("PATIENT","CELLULAR",null,iniFile);
String insurance=getPrivateProfileString("PATIENT","INSURANCE",null,iniFile);



// A birthday containing a slash is parsed as month/day/year, anything else as eight digits of
// year, month and day. A parse failure is logged and the stored birthdate is kept.
if (birthday != null) {
	if (birthday.contains("/") )
	{
		try {

			patient.setPatientDOB(usf.parse(birthday).getTime());


		} catch (java.text.ParseException e) {
			bug.logMessage(this,"Error parsing the birthdate using MM/dd/yyyy." + e);
		}
	}
	else
	{
		try {

			patient.setPatientDOB(df.parse(birthday).getTime());


		} catch (java.text.ParseException e) {
			bug.logMessage(this,"Error parsing the birthdate using yyyyMMdd." + e);
		}
	}


}

// Comparison ignores case. Besides M and F, the forms man, male, W, Woman and female are
// recognised; any other value leaves the gender unchanged.
if ( (sex != null) && (sex.equalsIgnoreCase("M")||sex.equalsIgnoreCase("man")||sex.equalsIgnoreCase("male")) ) {
	patient.setPatientGender("M");

} else if ( (sex != null) && (sex.equalsIgnoreCase("W")||sex.equalsIgnoreCase("Woman")||sex.equalsIgnoreCase("female")||sex.equalsIgnoreCase("F")) ) {
	patient.setPatientGender("F");

}
if (street!=null) {
	owner.setOwnerAddress1(street);
}
if (city!=null) {
	owner.setOwnerCity(city);
}
if (state!=null) {
	owner.setOwnerStateProvince(state);
}
if (zip!=null) {
	owner.setOwnerZipPostalCode(zip);
}
if (phone!=null) {
	owner.setOwnerDayPhone(phone);
}
if (email!=null) {
	owner.setOwnerEmail(email);
}
if (cellPhone!=null) {
	owner.setOwnerMobilePhone(cellPhone);
}
if (insurance!=null) {
	owner.setOwnerInsurance(insurance);
}
// The owner is saved before the patient, and the patient id is kept for processDDE and
// processGoVisual.
patientDAO.updateOwner(owner);


	patientDAO.updatePatient(patient);

	setPatient=true;
	patientToSetID=patient.getId();
	// Marks the request file as answered. checkReadyFlag treats 1 as not ready, so the poller does
	// not handle the same request again.
	writePrivateProfileString("PATIENT","READY","1",iniFile);
	savedId=patientToSetID;
}

return savedId;
}

	/**
	 * Lists one patient's images into iniFile. [PATID] PATID picks the patient, DATE limits the
	 * list to images modified since that day, and each image gets an MMOn section plus a total in
	 * [MMOS]. A DATE of new or select is answered at once with an empty list; a missing DATE lists
	 * every image.
	 */
	public void exportImageData(String iniFile) throws OrmException, ApplicationException {
		String patId=null;
		String date=null;
		boolean ExportAll=false;

		PatientEntity patient=null;
		Long patientID=null;
		List<StudyListDTO> studies=new ArrayList<StudyListDTO>();
		List<SeriesEntity> series=new ArrayList<SeriesEntity>();
		List<SeriesEntity> images=new ArrayList<SeriesEntity>();
		Long modifiedDate=null;
		int imageCount=0;

		patId=getPrivateProfileString("PATID","PATID",null,iniFile);
		date=getPrivateProfileString("PATID","DATE",null,iniFile);

		if ((date==null) || (date.equalsIgnoreCase("new")) || (date.equalsIgnoreCase("select")))
		{
			if (date!=null && (date.equalsIgnoreCase("new")||date.equalsIgnoreCase("select"))) {
				writePrivateProfileString("MMOS",null,null,iniFile);
				writePrivateProfileString("MMOS","COUNT","0",iniFile);
				writePrivateProfileString("PATID","BVS","ViewAll",iniFile);
				writePrivateProfileString("PATID","ERRORLEVEL","0",iniFile);
				writePrivateProfileString("PATID","READY","1",iniFile);

				return;
			}
			else
			{

				ExportAll=true;
			}

		}
		else
		{
			// A DATE that fails to parse leaves modifiedDate null, so no image passes the filter
			// and an empty list is written.
			try {

				modifiedDate= df.parse(date).getTime();

			} catch (java.text.ParseException e) {
				bug.logMessage(this,"Error parsing the birthdate." + e);
			}
		}


		// retrievePatientEntityID maps the external PATID to the database id. Without a patient
		// nothing is written to the file, not even READY.
		if(patId!=null)
		{
			patientID=patientDAO.retrievePatientEntityID(patId);
			patient=patientDAO.retrievePatient(patientID);


		}

		if (patient!=null)
		{
			studies=studyDAO.retrieveStudiesForPatient(patient.getId());
			for (StudyListDTO study : studies ) {

				images=seriesDAO.retrieveAllSeriesFromStudy(study.getId(),false);



				for (SeriesEntity ser : images) {
					if (ExportAll)
					{
						series.add(ser);
					}
					else
					{
						if (modifiedDate!=null)
						{
						// Inclusive: an image modified exactly at local midnight of the DATE day
						// is listed.
						if (ser.getModifiedTimestamp()>=modifiedDate) {
							series.add(ser);
						}
						}
					}
				}
			}
			imageCount=series.size();
			String mmoSection="MMO";
			// Clearing each section before writing removes keys left by an earlier answer in the
			// same file.
			writePrivateProfileString("MMOS", null, null, iniFile);
			writePrivateProfileString("MMOS", "COUNT", String.valueOf(imageCount), iniFile);
			int key=1;
			for (SeriesEntity ser : series ) {
				String createDate = df.format(ser.getCreatedTimestamp());
				// hh gives a 12-hour value without an AM/PM marker, so a series created at 14:05
				// gets TIME 02:05.
				String createTime = tf.format(ser.getCreatedTimestamp());
				// Sections are numbered from 1, first by study and then by series within it, so
				// the last number equals COUNT.
				mmoSection="MMO"+key;
				writePrivateProfileString(mmoSection,null,null, iniFile);
				writePrivateProfileString(mmoSection,"MMOID",ser.getId().toString(),iniFile);
				writePrivateProfileString(mmoSection,"PRXNR","1",iniFile);
				writePrivateProfileString(mmoSection,"TYPE","Small X-Ray",iniFile);
				writePrivateProfileString(mmoSection,"TYPENR","1",iniFile);
				writePrivateProfileString(mmoSection,"TEETH","",iniFile);
				writePrivateProfileString(mmoSection,"XRAYMS","",iniFile);
				writePrivateProfileString(mmoSection,"XRAYCURRENT","",iniFile);
				writePrivateProfileString(mmoSection,"XRAYVOLTAGE","",iniFile);
				writePrivateProfileString(mmoSection,"EXT","TIF",iniFile);
				writePrivateProfileString(mmoSection,"COLORTYPE","GRAYSCALE",iniFile);
				writePrivateProfileString(mmoSection,"DATE",createDate,iniFile);
				writePrivateProfileString(mmoSection,"TIME",createTime,iniFile);

				if (ser.getComment()!=null) {
					writePrivateProfileString(mmoSection,"XRAYCOMMENT", ser.getComment(),iniFile);
					writePrivateProfileString(mmoSection,"COMMENT", ser.getComment(),iniFile);
				}
				else
				{
					writePrivateProfileString(mmoSection,"XRAYCOMMENT","",iniFile);
					writePrivateProfileString(mmoSection,"COMMENT","",iniFile);
				}

				key++;
			}

			writePrivateProfileString("PATID","BVS","ViewAll",iniFile);

			writePrivateProfileString("PATID","READY","1",iniFile);
		}
		// The INFO flag is read after the answer is written, and it applies whether or not the
		// patient was found.
		if(getPrivateProfileString("PATID","INFO","0",iniFile).equals("1") )
		{
			infoOnly=true;
		}

	}

	public void AddImageDescriptions(PatientEntity patient, List<StudyListDTO> studies, String iniFile)
	{

	}

	/**
	 * Writes each image listed in [MMOIDS] as a TIFF file and replaces its MMOIDn value with the
	 * file's path. Example: COUNT=2 with MMOID1=42 and MMOID2=43 writes 42.tif and 43.tif under
	 * c:/Windows and rewrites both keys. READY=1 follows the loop even when some images failed.
	 */
	public void exportImages(String iniFile ) throws OrmException,ApplicationException {

		int imageCount=0;
		int count=1;

		String bits;
		bits=getPrivateProfileString("MMOIDS","COLORDEPTH","24",iniFile);
		bits=getPrivateProfileString("MMOIDS","GRAYSCALE","8",iniFile);
		String number=getPrivateProfileString("MMOIDS","COUNT","0",iniFile);
		imageCount=Integer.parseInt(number);
		String seriesId=null;
		String section=null;

		for (count=1;count<=imageCount;count++) {
			section="MMOID";
			section=section+count;
			seriesId=getPrivateProfileString("MMOIDS",section,"",iniFile);
			try {
				MediaItem mediaItem = seriesDAO.retrieveSeriesAsMediaItem(Long.parseLong(seriesId), false);

				File tempFile = new File("c:/Windows/"+seriesId+".tif");
				// The key keeps the series id when saveFile returns false, for example for a media
				// item that is not an ImageWrapper.
				if (saveFile(mediaItem,tempFile) ) {
					writePrivateProfileString("MMOIDS",section,tempFile.toString(),iniFile);
				}
			}
			catch (java.io.IOException e)
			{
				bug.logMessage(this,"Error exporting the image."+ e);
			}
		}
		writePrivateProfileString("MMOIDS","READY","1",iniFile);
		if(getPrivateProfileString("MMOIDS","INFO","0",iniFile).equals("1") )
		{
			infoOnly=true;
		}

	}
	/**
	 * Writes a mediaItem to a designated <code>File</code> as a TIFF image.
	 *
	 * @param mediaItem the <code>MediaItem</code> containing/wrapping the image.
	 * @param file the <code>File</code> to save to.
	 * @return true if the image was written.
	 * @exception ApplicationException if the image is missing or corrupted.
	 * @see File
	 * @see MediaItem
	 */
	private boolean saveFile(MediaItem mediaItem,File file) throws ApplicationException {
		boolean isGood=false;
		boolean disablePreTO=false;
		boolean enablePreTO=false;
		boolean disableTO=false;
		boolean enableTO=false;
		boolean disableAnalysis=false;
		boolean enableAnalysis=false;
		boolean disableDemo=false,enableDemo=false,disableAnno=false;
		boolean enableAnno=false;

		// Only ImageWrapper items are encoded; any other media item falls through, and false is
		// returned without creating the file.
		if (mediaItem instanceof ImageWrapper) {

			ImageWrapper im = (ImageWrapper) mediaItem;

			if (im==null) {throw new ApplicationException("Error 237: " +	"Missing or corrupted image. Export aborted.");}


			im.getFinalImage(true);

			im.getPreScaleWidth();
			im.getPreScaleHeight();



			// The current enabled state of each overlay is recorded so the finally block can
			// restore it.
			if (im.getPreTreatmentStack() != null) {
				disablePreTO = true;
				enablePreTO = im.getPreTreatmentStack().isEnabled();

			}



			if (im.getTreatmentStack() != null) {
				disableTO = true;
				enableTO = im.getTreatmentStack().isEnabled();

			}


			if (im.getToolTreatment() != null) {
				disableAnalysis = true;
				enableAnalysis = im.getToolTreatment().isEnabled();

			}

			if (im.getAnnotationStack() != null) {
				disableAnno = true;
				enableAnno = im.getAnnotationStack().isEnabled();
			}

			if (im.getMetaDataStack() != null) {
				disableDemo = true;
				enableDemo = im.getMetaDataStack().isEnabled();
			}


			float oldScale = im.getOutputScale();


			FileOutputStream stream=null;

			RenderedOp op=null;
			TIFFEncodeParam param = null;
			try {

				BufferedImage bis=null;
				// The overlays take the export flags only while the image is encoded.
				if (im.getMetaDataStack() != null) {
					im.getMetaDataStack().setEnabled(exportDemographicStack,
							false);
				}

				if (im.getAnnotationStack() != null) {
					im.getAnnotationStack().setEnabled(exportAnnotationStack,
							false);
				}

				if (im.getToolTreatment() != null) {
					im.getToolTreatment().setEnabled(exportAnalysisTool, false);
				}
				if (im.getTreatmentStack() != null) {
					im.getTreatmentStack().setEnabled(exportTreatmentStack,
							false);
				}
				if (im.getPreTreatmentStack() != null) {
					im.getPreTreatmentStack().setEnabled(
							exportPreTreatmentStack, false);
				}


				im.setOutputScale((float) exportScale);

				param = new TIFFEncodeParam();

				// The final image is rendered at the export scale into a BufferedImage, and JAI
				// then encodes it as TIFF into the stream.
				bis=im.getFinalImage().createInstance().getAsBufferedImage();
				stream = new FileOutputStream(file.getPath());
				stream.flush();

				op = JAI.create("encode", bis, stream, "tiff", param);


				if (stream != null) {
					stream.flush();
					stream.close();
				}
				if (op!=null) {
					op.dispose();

				}
				// Reached only when the stream was opened, written, flushed and closed without an
				// IOException.
				isGood=true;
			} catch (FileNotFoundException e) {
				bug.logMessage(this,"File not found error" + e);


			} catch (java.io.IOException e) {
				       bug.logMessage(this,"IOException: "+e);


			} finally {
				if (im.getPreTreatmentStack() != null) {
					im.getPreTreatmentStack().setEnabled(enablePreTO, false);
				}
				if (im.getTreatmentStack() != null) {
					im.getTreatmentStack().setEnabled(enableTO, false);
				}
				if (im.getToolTreatment() != null) {
					im.getToolTreatment().setEnabled(enableAnalysis, false);
				}
				if (im.getAnnotationStack() != null) {
					im.getAnnotationStack().setEnabled(enableAnno, false);
				}
				if (im.getMetaDataStack() != null) {
					im.getMetaDataStack().setEnabled(enableDemo, false);
				}

				// The viewer's own overlay states and output scale are restored whether or not
				// the export succeeded.
				im.setOutputScale(oldScale);

				// The stream may already be closed. Closing a FileOutputStream again has no
				// effect, and this close only matters when an exception skipped the earlier one.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						bug.logMessage(this,"IOException: "+e);
					}
				}
			}

		}
		return isGood;

	}

	/**
	 * Dispatches the COMMAND key: add, get, delete and acquire. Any other value, including the ""
	 * default, is ignored. A negative result from addPatient means a deleted
	 * patient, and it returns before waitForNextPatient is reached.
	 */
	public void processDDE(String iniFile) throws OrmException, IOException, ApplicationException {
		String command;
		// Reads [DDE] COMMAND; the empty default means no command, which the branches below
		// ignore.
		command=getPrivateProfileString("DDE","COMMAND","",iniFile);
		if (command!=null) {
			if (command.equalsIgnoreCase("add")) {
		     if(addPatient(iniFile)<0)
			 {
				 return;
			 }
				if (patientToSetID!=null) {
					patientService.setCurrentOwnerPatientStudy(null,patientToSetID,null);


				}

				// Frame.NORMAL brings the main window back if it was minimized.
				guiService.getMainViewManager().showView("patient");
				Application.getJFrame().setState(Frame.NORMAL);
			}
			else if (command.equalsIgnoreCase("get")) {
				// get answers into the same file and shows the patient view without restoring the
				// window.
				returnPatientInfo(iniFile);
				guiService.getMainViewManager().showView("patient");


			}
			else if (command.equalsIgnoreCase("delete")) {
				deletePatient(iniFile);
				guiService.getMainViewManager().showView("patient");

			}
			else if (command.equalsIgnoreCase("acquire")) {
				// acquire may create the patient through addPatient, then opens the acquisition
				// view for it.
				acquirePatient(iniFile);
				if (patientToSetID!=null) {
					patientService.setCurrentOwnerPatientStudy(null,patientToSetID,null);


				}
				guiService.getMainViewManager().showView("acquisition");
				Application.getJFrame().setState(Frame.NORMAL);
			}
			else if (command.equalsIgnoreCase("getImages")) {

			}
		}
		//call the timer that waits for the next call
		waitForNextPatient();
	}

	/**
	 * Writes the stored details of the patient with [PATIENT] PATID back into the same section,
	 * followed by READY=1. Nothing is written unless exactly one patient has that ID. PATID is
	 * overwritten with the database id, not the external ID that was looked up.
	 */
	public void returnPatientInfo(String iniFile) throws OrmException, IOException, ApplicationException {
		PatientEntity patient=null;
		OwnerEntity owner=null;
		boolean found=false;
		// With the 0 default, a missing PATID is looked up as ID 0 instead of being skipped.
		String patId=getPrivateProfileString("PATIENT","PATID","0",iniFile);
		if (patId!=null)
		{
			List patients=patientDAO.retrieveAllPatientsWithId(patId);
			if (patients.isEmpty()) {
				return;
			}

			if (patients.size()==1) {
				patient=patientDAO.retrievePatient(((PatientListDTO) patients.get(0)).getId());
				found=true;

			}
			else
			{
				return;

			}

		}

		if (found)
		{
			// Only the first owner's address and contact fields are returned.
			owner=patient.getOwners().get(0);
				//Now write the data back out
			writePrivateProfileString("PATIENT","PATID",patient.getId().toString(),iniFile);
			writePrivateProfileString("PATIENT","FIRSTNAME",patient.getPatientFirstName(),iniFile);
			writePrivateProfileString("PATIENT","MIDDLENAME",patient.getPatientMiddleName(),iniFile);
			writePrivateProfileString("PATIENT","LASTNAME",patient.getPatientLastName(),iniFile);
			writePrivateProfileString("PATIENT","SEX",patient.getPatientGender(),iniFile);
			// A runtime failure while formatting the birthdate is logged, and the remaining fields
			// are still written.
			try {

						writePrivateProfileString("PATIENT","BIRTHDAY",usf.format(new java.util.Date(patient.getPatientDOB())),iniFile);

						} catch (RuntimeException e) {
						bug.logMessage(this,"DOB Parse error" + e);
					}
			writePrivateProfileString("PATIENT","STREET",owner.getOwnerAddress1(),iniFile);
			writePrivateProfileString("PATIENT","CITY",owner.getOwnerCity(),iniFile);
			writePrivateProfileString("PATIENT","STATE",owner.getOwnerStateProvince(),iniFile);
			writePrivateProfileString("PATIENT","ZIP",owner.getOwnerZipPostalCode(),iniFile);
			writePrivateProfileString("PATIENT","HOMEPHONE",owner.getOwnerDayPhone(),iniFile);
			writePrivateProfileString("PATIENT","INSURANCE",owner.getOwnerInsurance(),iniFile);
			writePrivateProfileString("PATIENT","EMAIL",owner.getOwnerEmail(),iniFile);
			writePrivateProfileString("PATIENT","READY","1",iniFile);

			infoOnly=true;


		}


	}


	/**
	 * Deletes the patient with [PATIENT] PATID and its first owner, then shows a confirmation
	 * dialog. With no match or several matches nothing happens.
	 */
	public void deletePatient(String iniFile) throws OrmException, IOException, ApplicationException {
		PatientEntity patient=null;
		OwnerEntity owner=null;
		boolean found=false;
		String patId=getPrivateProfileString("PATIENT","PATID","0",iniFile);
		if (patId!=null)
		{
			List patients=patientDAO.retrieveAllPatientsWithId(patId);
			if (patients.isEmpty()) {
				return;
			}

			if (patients.size()==1) {
				patient=patientDAO.retrievePatient(((PatientListDTO) patients.get(0)).getId());
				found=true;

			}


		}

		if (found)
		{
			owner=patient.getOwners().get(0);
			patientDAO.deletePatient(patient.getId());
			patientDAO.deleteOwner(owner.getId());
			bug.logMessage(this,"Patient and Owner deleted. " + patId);
			// myBundle is set in initialize only outside viewer-only mode. The modal dialog blocks
			// the calling thread until it is dismissed.
			JOptionPane.showMessageDialog(null,myBundle.getString("vdds.delete.done.message")
					, myBundle.getString("vdds.delete.done.title"),JOptionPane.PLAIN_MESSAGE);
			infoOnly=true;
		}


	}

	/**
	 * Finds or creates the patient with [PATIENT] PATID and marks it current, with the acquisition
	 * view requested. With no match it calls addPatient on the same file; with several matches
	 * nothing is set.
	 */
	public void acquirePatient(String iniFile) throws OrmException, IOException, ApplicationException {
		PatientEntity patient=null;
		boolean found=false;

		String patId=getPrivateProfileString("PATIENT","PATID","0",iniFile);
		if (patId!=null)
		{
			List patients=patientDAO.retrieveAllPatientsWithId(patId);
			if (patients.isEmpty()) {
				Long patientId=addPatient(iniFile);
				if (patientId!=null)
				{
				patient=patientDAO.retrievePatient(patientId);
				found=true;
				}

			}
			else if (patients.size()==1) {
				patient=patientDAO.retrievePatient(((PatientListDTO) patients.get(0)).getId());
				found=true;

			}


		}

		if (found)
		{
			writePrivateProfileString("PATIENT","READY","1",iniFile);
			setPatient=true;
			patientToSetID=patient.getId();
			gotoAcquire=true;
		}
	}

	/**
	 * Sets one key in an INI file by copying the file line by line to a temp file with the change
	 * applied, then replacing the original. Section headers match case-insensitively. Example: a
	 * file holding [A], X=1, [B] and a call with section A, key X and value 2 yields [A], X=2,
	 * [B].
	 */
	public void writePrivateProfileString(String secNameVal, String keyNameVal, String addStrVal, String fileNameVal)
	{
		fileName=fileNameVal;
		secName = secNameVal;
		keyName = keyNameVal;
		addStr = addStrVal;
		String tStr="";
		boolean sectionFound=false;
		boolean copied=false;
		// The temp copy lives in a temp folder under the working directory.
		String tempFolder=Application.getInstance().getCurrentWorkingDirectoryAsString()+ "temp";
		String tempIniPath = tempFolder+"\\vddsTest.ini";
		try
		{
			File f;
			f=new File(tempIniPath);
			// RandomAccessFile in rw mode does not truncate, so an older, longer temp file is
			// deleted first to keep stale bytes from trailing the copy.
			if (f.exists()) {
				f.delete();
			}

			// readLine maps each byte to one char and writeBytes keeps each char's low byte, so
			// single-byte text is copied unchanged; every copied line ends in CR LF.
			raf=new RandomAccessFile(fileName,"rw");
			tFile=new RandomAccessFile(tempIniPath,"rw");
			tStr=raf.readLine();
			while (tStr!=null) {
				// Each line is copied before it is examined, so a matched section header is
				// already in the temp file when its body is rewritten.
				tFile.writeBytes(tStr+"\r\n");
				tStr=tStr.trim();

				// Every non-empty line inside the matched section must contain '='.
				if ( (tStr.length()>0) && (tStr.charAt(0)=='[') &&(tStr.charAt(tStr.length()-1)==']'))
				{
					if (tStr.substring(1,tStr.length()-1).equalsIgnoreCase(secName))
					{

						// A null key and a null value drop the section's lines after its header,
						// and the copy goes on with the next section. Callers use this to clear a
						// section before writing fresh keys; a missing section is appended instead.
						if ((keyName == null)&&(addStr == null))
						{
							sectionFound=true;
							tStr=raf.readLine();
							while ((tStr!=null) && !tStr.trim().startsWith("[")) {
								tStr=raf.readLine();
							}
							continue;

						}
						tStr=raf.readLine();
						// Copies the section body and replaces the value of a matching key; a key
						// given with a null value is written with an empty value.
						while (tStr!=null) {

							if (tStr.trim().startsWith("["))
							{
								break;
							}
							tStr=tStr.trim();
							// Each non-blank line is split at its first '='. Blank lines give an
							// empty key, never match, and are copied as blank lines.
							String s=(tStr.length()>0) ? tStr.substring(0,tStr.indexOf('=')) : "";
							if (keyName!= null && s.equalsIgnoreCase(keyName))
							{
								tStr=s+"="+(addStr!=null ? addStr : "")+"\r\n";
								tFile.writeBytes(tStr);
								sectionFound=true;
							}
							else if (tStr!= null)
							{
								tFile.writeBytes(tStr+"\r\n");
							}
							tStr=raf.readLine();
						}
						// A key missing from an existing section is appended at the section's end,
						// before the next header.
						if (sectionFound==false && (addStr!=null)) {
							tFile.writeBytes(keyName+"="+addStr+"\r\n");
							sectionFound=true;
						}
						// tStr already holds the line that ended the section
						continue;
					}
				}

				tStr=raf.readLine();
			}
			// The section was not found, so it is appended at the end of the file, with the key
			// when both key and value are given. A clear request on a missing section therefore
			// leaves a new, empty header.
			if (sectionFound==false)
			{
				tFile.writeBytes("["+secName+"]"+"\r\n");
				if ((keyName!=null) && (addStr !=null))
				{
					tStr=keyName+"="+addStr+"\r\n";
					tFile.writeBytes(tStr);
				}
			}

			tFile.close();
			raf.close();
			copied=true;

		}
		catch (java.io.IOException e)
		{
			bug.logMessage(this,"IO Exception: "+e);

		}
		finally
		{
			closeQuietly(tFile);
			closeQuietly(raf);
		}
		File f = new File(fileName);

		File t = new File(tempIniPath);
		// The temp copy takes the original's name only if it is complete and the original could be
		// deleted; otherwise the original stays as it was. If the rename fails, the temp copy's
		// content is written to the original's name.
		if(copied && f.delete())
		{
			if (!t.renameTo(new File(fileName)))
			{
				try
				{
					copyIniFile(t, f);
				}
				catch (java.io.IOException e)
				{
					bug.logMessage(this,"IO Exception: "+e);
				}
			}
		}
	}


	/**
	 * Returns the value of keyNameVal in section secNameVal, or defStrVal when the section or key
	 * is missing or the value is empty. Names match case-insensitively, but only the whole line is
	 * trimmed: " Count = 3" gives the key "Count " (trailing space), which does not match Count.
	 */
	public String getPrivateProfileString(String secNameVal, String keyNameVal, String defStrVal, String fileNameVal)
	{
		fileName=fileNameVal;
		secName = secNameVal;
		keyName = keyNameVal;
		defStr = defStrVal;
		String tStr="";
		String key="";
		String value="";
		String tempStr="";
		try
		{
			// Opening in rw mode creates an empty file when none exists; the loop then reads
			// nothing and the default is returned.
			raf=new RandomAccessFile(fileName,"rw");
			tStr=raf.readLine();
			while (tStr!=null )
			{
				tStr=tStr.trim();
				if( (tStr.length()>0) && (tStr.charAt(0)=='[') && (tStr.charAt(tStr.length()-1)==']'))
				{
					if (tStr.substring(1,tStr.length()-1).equalsIgnoreCase(secName))
					{
						// the key is searched from here to the next section header
						tempStr=raf.readLine();
						while ((tempStr!=null) && !tempStr.trim().startsWith("["))
						{

							if ((tempStr.trim().length()>0) && (tempStr.trim().charAt(0)!='['))
							{
								tempStr=tempStr.trim();
								int index=tempStr.indexOf('=');
								key=tempStr.substring(0,index);
								if (key.equalsIgnoreCase(keyName))
								{
									value=tempStr.substring(index+1);

									break;
								}
							}
							key="";
							tempStr=raf.readLine();
						}

						// Only the first section with this name is searched.
						break;
					}
				}
				tStr=raf.readLine();
			}

			raf.close();

		}
		catch (java.io.IOException e) {
			bug.logMessage(this,"IOException: "+e);
		}
		finally {
			closeQuietly(raf);
		}
		// An empty value and a missing key both give the default, so an empty value is never read
		// back as empty.
		if (value.equalsIgnoreCase(""))

		{
			return defStr;
		}
		else
		{
			return value;
		}

	}

	/**
	 * Closing an already closed RandomAccessFile has no effect, so this can follow a normal close.
	 */
	private void closeQuietly(RandomAccessFile file) {
		if (file!=null) {
			try {
				file.close();
			} catch (IOException e) {
				bug.logMessage(this,"IOException: "+e);
			}
		}
	}

	/**
	 * Used when the rename fails: reads the whole temp file into memory and writes it over the
	 * target, truncating the target first so no old bytes remain.
	 */
	private void copyIniFile(File from, File to) throws IOException {
		RandomAccessFile in=new RandomAccessFile(from,"r");
		RandomAccessFile out=null;
		try {
			byte[] buf=new byte[(int) in.length()];
			in.readFully(buf);
			out=new RandomAccessFile(to,"rw");
			out.setLength(0);
			out.write(buf);
		} finally {
			in.close();
			if (out!=null) {
				out.close();
			}
		}
	}

	/**
	 * Runs the startup requests in a fixed order: add patient, list images, export image files,
	 * then the pm* patient. Each runs only when its path or flag is set, and for files only when
	 * the file exists. Then, in DDE mode, the helper is launched and polling starts. Last,
	 * infoOnly, set by the earlier steps, shuts the application down without a prompt.
	 */
	public void processGo() throws ApplicationException {

		if (this.addPatientIniFile!=null) {
			File f=new File(this.addPatientIniFile);
			if(f.exists())
			{
				try {
					this.addPatient(addPatientIniFile);
				} catch (OrmException e) {
					bug.logMessage(this,"Add Patient DB error: " + e);
				}
			}
		}
		if (this.exportMMOIniFile!=null) {
			File f=new File(this.exportMMOIniFile);
			if(f.exists())
			{
				try {
					this.exportImageData(exportMMOIniFile);
				} catch (OrmException e) {
					bug.logMessage(this,"Export Image info DB error: " + e);
				}
			}
		}
		if (this.exportImageFiles!=null) {
			File f=new File(this.exportImageFiles);
			if(f.exists())
			{
				try {
					this.exportImages(exportImageFiles);
				} catch (OrmException e) {
					bug.logMessage(this,"Export Image DB error: " + e);
				}
			}
		}
		if (AddPatientPM!=null && AddPatientPM.equalsIgnoreCase("true")) {
			try {
				this.addPMPatient();
			} catch (OrmException e) {
				bug.logMessage(this,"Add patient from the command line DB error: " + e);
			}
		}

		if (modeService.isDdeMode())
		{

			try {
			// exec returns without waiting for the helper to finish.
			Runtime.getRuntime().exec("proimage.exe");
				waitForNextPatient();
			} catch (OrmException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			} catch (IOException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			}
		}

		if (infoOnly)
		{
			// Info-only requests shut the application down.
			Application.getInstance().requestApplicationShutdownNoUserDialog();
		}


	}


	/**
	 * Applies the selection stored by the request handlers in order: the patient, then the patient
	 * with a study when setStudy is set, then the acquisition view.
	 */
	public void processGoVisual() throws ApplicationException {
		if (this.setPatient)
		{
			try {
				patientService.setCurrentOwnerPatientStudy(null,this.patientToSetID,null);
			} catch (OrmException e) {
				bug.logMessage(this, "DB error: " + e);
			}
		}
		if (this.setStudy)
		{
			try {
				patientService.setCurrentOwnerPatientStudy(null,this.patientToSetID,this.studyToSetID);
			} catch (OrmException e) {
				bug.logMessage(this, "DB error: " + e);
			}
		}
		if (this.gotoAcquire)
		{
			guiService.getMainViewManager().showView("acquisition");
		}
	}

	/**
	 * Returns true only when [PATIENT] READY is 0, which the poller takes as a new request. The
	 * values 1 and 2, written when a request is answered or by SetReadyFlag, and a missing key,
	 * read as 3, all give false.
	 */
	public boolean checkReadyFlag(String iniFile)
	{
		String ready="";
		//check for ready flag in the given ini file
		ready=getPrivateProfileString("PATIENT","READY","3",iniFile);
		if (ready.equals("0")){
			return true;
		}
		else if (ready.equals("1")){
			return false;
		}
		else if (ready.equals("2")){
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Joins AEHOST, AETITLE and AEPORT with semicolons, each falling back to its default; for
	 * example, the values h, T and 104 give h;T;104.
	 */
	public String getDicomSettings(String iniFile)
	{
		String host;
		String title;
		String port;
		String settings;
		 host=getPrivateProfileString("PATIENT","AEHOST","localHost",iniFile);
		 title=getPrivateProfileString("PATIENT","AETITLE","AFPPAVS",iniFile);
		 port=getPrivateProfileString("PATIENT","AEPORT","4006",iniFile);
		settings=host+";"+title+";"+port;
		return settings;
	}
	/**
	 * READY=2 keeps checkReadyFlag false, just as 1 does.
	 */
	public void SetReadyFlag(String iniFile)
	{
		writePrivateProfileString("PATIENT","READY","2",iniFile);
	}



	/**
	 * Creates or updates the patient from [PATIENT], attaches a study, and returns the current
	 * patient id and study id joined by a comma, such as 17,42. READY=1 is written in every case.
	 * When PATID is missing, or several patients share it and none matches by name, nothing is
	 * saved and the ids left from earlier calls are returned, printed as null when unset.
	 */
	public String addVPACSPatient(String iniFile) throws OrmException, ApplicationException {
		OwnerEntity owner=null;

		PatientEntity patient=null;

		boolean patientSaved=false;


		String patId=null;
		String patientFirstName=null;
		String patientLastName=null;
		String patientMiddleName;
			String fullName=null;

		ProviderEntity defaultProvider=providerService.getDefaultProvider();


		boolean createAllowed=true;


		patId=getPrivateProfileString("PATIENT","PATID",null,iniFile);
		patientLastName=getPrivateProfileString("PATIENT","PATLASTNAME","",iniFile);
		patientFirstName=getPrivateProfileString("PATIENT","PATFIRSTNAME","",iniFile);
		patientMiddleName=getPrivateProfileString("PATIENT","PATMIDDLENAME","",iniFile);
		// Match key when several patients share PATID: first and last name joined with no
		// separator, so first name B and last name A give BA.
		fullName= patientFirstName+patientLastName;



		List patients = null;
		if(patId!=null)
		{
			patients=patientDAO.retrieveAllPatientsWithId(patId);



			if (patients.isEmpty()) {
				owner = patientDAO.createOwner();

				patientDAO.updateOwner(owner);
				if (createAllowed) {
					patient = patientDAO.createPatient(owner.getId(), defaultProvider.getId());
					patient.setPatientId(patId);

					patient.setPatientLastName(patientLastName);
					patient.setPatientFirstName(patientFirstName);
					patient.setPatientMiddleName(patientMiddleName);

					patientDAO.updatePatient(patient);

					patientSaved = true;

				}

			} else {
				if (patients.size() == 1) {
					patient = patientDAO.retrievePatient(((PatientListDTO) patients.get(0)).getId());
					patient.setPatientLastName(patientLastName);
					patient.setPatientFirstName(patientFirstName);
					patient.setPatientMiddleName(patientMiddleName);

					patientDAO.updatePatient(patient);
					patientSaved = true;
				} else {

					// Each patient whose name matches is updated; with no match nothing is saved.
					for (PatientListDTO p : (List<PatientListDTO>)patients) {
						String name = p.getName();
						Long patID=p.getId();
						if (name.equalsIgnoreCase(fullName)) {

							patient = patientDAO.retrievePatient(p.getId());
							patient.setPatientLastName(patientLastName);
							patient.setPatientFirstName(patientFirstName);
							patient.setPatientMiddleName(patientMiddleName);

							patientDAO.updatePatient(patient);
							patientSaved = true;

						}
					}
				}
			}
		}


		if (patientSaved) {
			// Existing patients keep their first owner, or get a new one attached when they have
			// none.
			if (owner==null)
			{
				List owners=patient.getOwners();

				if (owners.isEmpty()) {

					owner = patientDAO.createOwner();

					List ownerList=new ArrayList();

					ownerList.add(owner);
					patient.setOwners(ownerList);


				}
				else
				{
					if (owners.size()>=1)
					{
						owner=(OwnerEntity) owners.get(0);
						patientDAO.updateOwner(owner);
					}


				}
			}
			String birthday=getPrivateProfileString("PATIENT","BIRTHDAY",null,iniFile);
			String sex=getPrivateProfileString("PATIENT","SEX",null,iniFile);
			String studyUid=getPrivateProfileString("PATIENT","STUDYUID",null,iniFile);
			String seriesUID=getPrivateProfileString("PATIENT","SERIESUID",null,iniFile);
			// The owner names default to empty text, so the null checks below always pass them
			// through.
			String ownerLastName=getPrivateProfileString("PATIENT","OWNERLASTNAME","",iniFile);
			String ownerMiddleName=getPrivateProfileString("PATIENT","OWNERMIDDLENAME","",iniFile);
			String ownerFirstName=getPrivateProfileString("PATIENT","OWNERFIRSTNAME","",iniFile);
			String species=getPrivateProfileString("PATIENT","SPECIES",null,iniFile);
			String breed=getPrivateProfileString("PATIENT","BREED",null,iniFile);

			String accessionNumber=getPrivateProfileString("PATIENT","ACCESSIONNUMBER",null,iniFile);
			String studyDescription=getPrivateProfileString("PATIENT","STUDYDESCRIPTION","",iniFile);
			String referringDoctor=getPrivateProfileString("PATIENT","REFERRINGDOCTOR",null,iniFile);

			// Owner names, species and breed are applied only when formatService reports the
			// veterinary format.
			if (formatService.isVetFormat())
			{
				if(ownerFirstName!=null)
				{
					owner.setOwnerFirstName(ownerFirstName);
				}
				else
				{
					owner.setOwnerFirstName("");
				}
				if(ownerMiddleName!=null)
				{
					owner.setOwnerMiddleName(ownerMiddleName);
				}
				else
				{
					owner.setOwnerMiddleName("");
				}
				if(ownerLastName!=null)
				{
					owner.setOwnerLastName(ownerLastName);
				}
				else
				{
					owner.setOwnerLastName("");
				}
				patientDAO.updateOwner(owner);

				List speciesList=listService.generateList("species",null);
				List breedList=listService.generateList("breed",null);
				if (species!=null)
				{

					// The species text is matched case-insensitively against the list values, and
					// the first match's key is stored; an unknown species leaves the field
					// unchanged.
					Iterator i=speciesList.iterator();
					while(i.hasNext())
					{
						KeyValueListItem item= (KeyValueListItem) i.next();
						if (item.getValue().equalsIgnoreCase(species))
						{
							patient.setPatientSpeciesId(item.getKey());

							break;
						}
					}
				}
				if (breed!=null)
				{

					Iterator i=breedList.iterator();
					while(i.hasNext())
					{
						KeyValueListItem item= (KeyValueListItem) i.next();
						if (item.getValue().equalsIgnoreCase(breed))
						{
							patient.setPatientBreedId(item.getKey());

							break;
						}

					}
				}
			}
			StudyEntity study=null;
			// A known STUDYUID reuses that study. An unknown one creates a study with that UID for
			// this patient at the default facility, and a missing one creates a plain new study.
			if(studyUid!=null)
			{
				study=studyDAO.retrieveStudy(studyUid);
				if (study!=null)
				{
					studyToSetID=study.getId();
				}
				else
				{
					study=studyDAO.createStudy(patient.getId(), facilityService.getDefaultFacilityId());
					study.setStudyInstanceID(studyUid);
					studyDAO.updateStudy(study);
					studyToSetID=study.getId();
				}


			}
			if (study==null)
			{
				study=studyDAO.createStudy(patient.getId(), facilityService.getDefaultFacilityId());
				studyDAO.updateStudy(study);
				studyToSetID=study.getId();
			}

			if (accessionNumber!=null)
			{
				study.setAccessionNumber(accessionNumber);
			}
			// STUDYDESCRIPTION defaults to empty text, so the study comment becomes empty when the
			// key is absent.
			if (studyDescription!=null)
			{
				study.setComment(studyDescription);
			}

			// Only the eight-digit year-month-day form is accepted here; a parse failure is logged
			// and the birthdate kept.
			if (birthday != null) {
				try {
						patient.setPatientDOB(df.parse(birthday).getTime());


					} catch (java.text.ParseException e) {
						bug.logMessage(this,"Error parsing the birthdate." + e);
					}
				}

				// M or male maps to M UNALTERED and F or female to F UNALTERED. N or neutered maps
				// to M ALTERED and S or spayed to F ALTERED. Any other value leaves the gender
				// unchanged.
				if ( (sex != null) && (sex.equalsIgnoreCase("M")||sex.equalsIgnoreCase("male")) ) {
					patient.setPatientGender("M");
					patient.setPatientGenderNeutered("UNALTERED");

				} else if ( (sex != null) && (sex.equalsIgnoreCase("F")||sex.equalsIgnoreCase("female")) ) {
					patient.setPatientGender("F");
					patient.setPatientGenderNeutered("UNALTERED");

				}
				else if ( (sex != null) && (sex.equalsIgnoreCase("N")||sex.equalsIgnoreCase("neutered")) ) {
					patient.setPatientGender("M");
					patient.setPatientGenderNeutered("ALTERED");

				}
				else if ( (sex != null) && (sex.equalsIgnoreCase("S")||sex.equalsIgnoreCase("spayed")) ) {
					patient.setPatientGender("F");
					patient.setPatientGenderNeutered("ALTERED");

				}
			if (referringDoctor!=null)
			{
				patient.setPatientReferringPhysicianName(referringDoctor);
			}
				// Study, owner and patient are saved together at the end, after all fields are
				// set.
				studyDAO.updateStudy(study);
				patientDAO.updateOwner(owner);


				patientDAO.updatePatient(patient);




			patientToSetID=patient.getId();
		}
		writePrivateProfileString("PATIENT","READY","1",iniFile);
		return patientToSetID+","+studyToSetID;
	}

	/**
	 * Starts the DDE poller: a timer task that, from 30 seconds after this call, checks dde.ini
	 * every second. When its READY is 0, the task runs processDDE and then clears the GUI wait
	 * state.
	 */
	private void waitForNextPatient() throws OrmException, ApplicationException, IOException {
		// The polling task repeats on its own, so it is scheduled only once.
		if (ddePolling) {
			return;
		}
		ddePolling=true;


		TimerTask action = new TimerTask ()
		{
			public void run ()
			{

				boolean ready=false;

					// Runs on the Timer's own background thread, not the Swing event thread.
					// processDDE's call back into waitForNextPatient returns at once because
					// ddePolling is already set.
					ready=checkReadyFlag(DDE_INI_FILE);

					if (ready)
					{
						try {
							processDDE(DDE_INI_FILE);
						} catch (OrmException e) {
							bug.logMessage(this, e.getLocalizedMessage());
						} catch (ApplicationException e) {
							bug.logMessage(this, e.getLocalizedMessage());
						} catch (IOException e) {
							bug.logMessage(this, e.getLocalizedMessage());
						}
						// Runs after every handled request, even when processDDE threw one of the
						// caught exceptions.
						guiService.setGuiWait(false);
					}

			}
		};

		Date now=new Date();
		Date d=new Date(now.getTime()+30000);

		// Fixed-rate scheduling with a one-second period: runs that fall behind, for example
		// during a long processDDE, are made up in quick succession.
		timer.scheduleAtFixedRate(action, d, 1000);


	}

}
