/*
 * Queries a DICOM modality worklist server by running the external dcm4che dcmmwl script, parses
 * the script's text output and turns each returned record into a local patient plus study, then
 * reports the matched patients to registered listeners. The server settings live in one
 * DicomWorklistInfo: initialize loads it from properties, the config panel edits it and
 * commandUpdate stores it back. getDicomWorklist asks for search criteria in a modal dialog,
 * starts the process with output redirected to workList.txt and returns at once. A Timer then
 * polls through checkFileSize until the output is complete or a deadline passes, and
 * readTheResults fills searchResults from the file. While parsing, the current record is held in
 * instance fields that checkPatientInfo, addPatient and updatePatient read directly, so these
 * calls depend on the order in which lines are seen.
 */
package com.renreria.lisa.modules.dicom.worklist;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendService;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.user.UserService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Acts both as the WorklistService and as the listener for the search dialog's enter button, so
 * actionPerformed here serves only that button; the validate button in the config panel has its
 * own anonymous listener.
 */
public class WorklistModule extends Module implements WorklistService, ActionListener
{

	private DebuggerService bug;
	private ModeService modeService;
	private I18NService i18n;
	private GuiService guiService;
	private ResourceBundle myBundle = null;
	private PropertiesService propertiesService;
	private PatientDAO patientDAO;
	private FacilityDAO facilityDAO;
	private UserService userService;
	/**
	 * Formats and parses the eight-digit year-month-day text used for the query date and for dates
	 * of birth read from the response.
	 */
	public DateFormat usf = new SimpleDateFormat("yyyyMMdd");
	private DicomSendService dicomSend;
	private StudyDAO studyDAO;
	private FacilityService facilityService;
	private FormatService formatService;
	private ListService listService;

	/**
	 * Holds the server settings; loadDicomList leaves exactly one entry, and every reader uses
	 * index 0.
	 */
	private List<DicomWorklistInfo> dicomInfo = new ArrayList<DicomWorklistInfo>();
	/**
	 * Set by displayDicomWorklistConfigDialog and read by commandUpdate, so the panel must be
	 * built before commandUpdate is called.
	 */
	private WorklistConfigPanel panel = null;

	/**
	 * Patients matched in the current query; cleared at the start of getDicomWorklist, filled by
	 * checkPatientInfo on the timer thread and handed to listeners when reading ends.
	 */
	private List<PatientListDTO> searchResults = new ArrayList<PatientListDTO>();
	/**
	 * Last patient chosen or created by checkPatientInfo; it is not reset between records, so a
	 * record that picks no patient leaves the earlier value in place.
	 */
	private PatientListDTO lastResult = new PatientListDTO();

	/**
	 * Fields of the record being parsed; readTheResults fills them line by line and clears them at
	 * each new record, and checkPatientInfo, addPatient and updatePatient read them directly.
	 */
	private String accession = "";
	private String procedureName = "";
	private String stationName = "";
	private String patientID = "";
	private String referringPhysician = "";
	private String patientName = "";
	private String dateOfBirth = "";
	private String gender = "";
	private String weight = "";
	private String fName = "";
	private String lName = "";
	private String fullName = "";
	private int resultCount = 0;

	/**
	 * Matches for the current record's patient ID, refreshed by each checkPatientInfo call.
	 */
	private List<PatientListDTO> patients = null;
	/**
	 * Relative path, so the file resolves against the working directory; it receives the query
	 * process's standard output.
	 */
	private File outputFile = new File("workList.txt");
	private String readLine = "";
	/**
	 * Captures the instant the module is constructed; calendar.getTime() returns that same instant
	 * on every later call, so the default query date is the day the module was created.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Modality filter argument built in getDicomWorklist; it is empty when the saved modality is
	 * ALL.
	 */
	private String modality = "";
	private WorklistChoicesDialog choicesDialog;
	/**
	 * Search criteria typed into the choices dialog; getDicomWorklist replaces each non-empty one
	 * with its command-line form, and actionPerformed refills them from the dialog on the next
	 * search.
	 */
	private String patName = "";
	private String patID = "";
	private String accessionNumber = "";
	private String procedureID = "";
	/**
	 * Set true only by the enter button, so a dialog closed any other way leaves it false.
	 */
	private boolean enterClick = false;
	private String species = "";
	private String breed = "";
	private String vetFields = "";
	private String ownerName = "";
	private String nuetered = "";
	private boolean resultsReady = false;
	private String studyInstanceID = "";

	/**
	 * Copied from the saved confirm setting at each query; when true, checkPatientInfo asks before
	 * adding or updating a patient.
	 */
	private boolean showConfirmWindow = false;
	/**
	 * Deadline after which checkFileSize stops waiting and reads whatever output exists.
	 */
	private Date delayTime;
	/**
	 * Polling timer for the current query; each getDicomWorklist call that reaches the process
	 * start cancels the old one and replaces it.
	 */
	private Timer timer1;
	/**
	 * The running query process; checkFileSize checks it to tell a finished response from a
	 * partial one.
	 */
	private Process worklistProcess;

	/**
	 * Created on first registration; while it is null no listener has registered and firing does
	 * nothing.
	 */
	private transient ArrayList<WorklistListener> worklistListenerList;

	@Override
	public List<String> moduleDependencies()
	{
		// Names the modules this one needs; initialize fetches all of them except orm, using these
		// same keys.
		return Arrays.asList("debugger", "orm", "patientdao", "dicomsend", "facility", "list", "mode", "i18n",
				"facilitydao", "properties", "user", "studydao", "format", "gui");

	}

	@Override
	public void initialize(Properties props) throws ApplicationException
	{

		// Services are looked up by key, and each cast assumes that key maps to a module of that
		// type.
		ModuleManager modMan = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) modMan.getModule("debugger");
		modeService = (ModeService) modMan.getModule("mode");
		i18n = (I18NService) modMan.getModule("i18n");
		propertiesService = (PropertiesService) modMan.getModule("properties");
		guiService = (GuiService) modMan.getModule("gui");
		patientDAO = (PatientDAO) modMan.getModule("patientdao");
		facilityDAO = (FacilityDAO) modMan.getModule("facilitydao");
		userService = (UserService) modMan.getModule("user");
		dicomSend = (DicomSendService) modMan.getModule("dicomsend");
		studyDAO = (StudyDAO) modMan.getModule("studydao");
		facilityService = (FacilityService) modMan.getModule("facility");
		formatService = (FormatService) modMan.getModule("format");
		listService = (ListService) modMan.getModule("list");

		// The bundle is registered before it is fetched and is loaded even in viewer-only mode, so
		// text lookups work there too.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.dicom.worklist.worklistText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.dicom.worklist.worklistText");
		// In viewer-only mode dicomInfo stays empty, and methods that read dicomInfo.get(0) rely
		// on loadDicomList having run.
		if (modeService.isViewerOnlyMode())
			return;

		// Load any information that the user has saved.
		loadDicomList();
	}

	/**
	 * Stores the single settings entry as module properties. The query date is not stored, so
	 * loadDicomList resets it to the default day on the next load.
	 */
	private void saveDicomList() throws ApplicationException
	{

		DicomWorklistInfo info = dicomInfo.get(0);

		propertiesService.setProperty(this, "dicom.Worklist.port", info.port);
		propertiesService.setProperty(this, "dicom.Worklist.aet", info.AET);
		propertiesService.setProperty(this, "dicom.Worklist.ip", info.IP);
		propertiesService.setProperty(this, "dicom.Worklist.modality", info.modality);
		propertiesService.setProperty(this, "dicom.Worklist.confirm", info.confirm ? "true" : "false");
		propertiesService.setProperty(this, "dicom.Worklist.localAET", info.localAET);
		propertiesService.setProperty(this, "dicom.Worklist.responseWaitTime", info.responseWaitTime);
		propertiesService.setProperty(this, "dicom.Worklist.fileWriteTime", info.fileWriteTime);
	}

	/**
	 * Rebuilds dicomInfo as one entry from properties. Port, AE title, IP and modality are read
	 * without a default, and getDicomWorklist treats a null among them as no server being set up;
	 * local AE title and both times fall back to the literals below.
	 */
	private void loadDicomList() throws ApplicationException
	{
		dicomInfo.clear();
		DicomWorklistInfo info = new DicomWorklistInfo();

		info.port = propertiesService.getProperty(this, "dicom.Worklist.port");
		info.AET = propertiesService.getProperty(this, "dicom.Worklist.aet");
		info.IP = propertiesService.getProperty(this, "dicom.Worklist.ip");
		info.modality = propertiesService.getProperty(this, "dicom.Worklist.modality");
		String confirm = propertiesService.getProperty(this, "dicom.Worklist.confirm");
		// Only the exact text true turns confirmation on; null, TRUE or any other value leaves it
		// off.
		if (confirm != null && confirm.equals("true"))
			info.confirm = true;
		else
			info.confirm = false;

		info.date = usf.format(calendar.getTime());
		info.localAET = propertiesService.getProperty(this, "dicom.Worklist.localAET", "IMAGEWORKS");
		info.responseWaitTime = propertiesService.getProperty(this, "dicom.Worklist.responseWaitTime", "10000");
		info.fileWriteTime = propertiesService.getProperty(this, "dicom.Worklist.fileWriteTime", "30000");

		dicomInfo.add(info);
	}

	/**
	 * Builds a new config panel, labels it from the bundle and fills it from the saved settings,
	 * then returns it without showing it. Each call replaces the panel field, so commandUpdate
	 * reads the most recently built panel.
	 */
	public WorklistConfigPanel displayDicomWorklistConfigDialog() throws ApplicationException
	{
		panel = new WorklistConfigPanel();

		panel.portLabel.setText(myBundle.getString("Dicom.Worklist.Port.Label"));
		panel.AETLabel.setText(myBundle.getString("Dicom.Worklist.AE.Label"));
		panel.jLabel1.setText(myBundle.getString("Dicom.Worklist.save.message"));
		panel.IPLabel.setText(myBundle.getString("Dicom.Worklist.IP.Label"));
		panel.DateLabel.setText(myBundle.getString("Dicom.Worklist.Date.Label"));
		panel.ModalityLabel.setText(myBundle.getString("Dicom.Worklist.Modality.Label"));
		panel.validateButton.setText(myBundle.getString("Dicom.Worklist.Validate.Label"));
		panel.ConfirmCheckbox.setText(myBundle.getString("Dicom.Worklist.Confirm.Label"));
		panel.LocalAETLabel.setText(myBundle.getString("Dicom.Worklist.LocalAE.Label"));
		panel.responseWaitTimeLabel.setText(myBundle.getString("Dicom.Worklist.Response.Wait.Label"));
		panel.responseWriteTimeLabel.setText(myBundle.getString("Dicom.Worklist.Response.Write.Label"));

		panel.portLabel.setToolTipText(myBundle.getString("Dicom.Worklist.Port.Tooltip"));
		panel.AETLabel.setToolTipText(myBundle.getString("Dicom.Worklist.AE.Tooltip"));
		panel.IPLabel.setToolTipText(myBundle.getString("Dicom.Worklist.IP.Tooltip"));
		panel.DateLabel.setToolTipText(myBundle.getString("Dicom.Worklist.Date.Tooltip"));
		panel.ModalityLabel.setToolTipText(myBundle.getString("Dicom.Worklist.Modality.Tooltip"));
		panel.validateButton.setToolTipText(myBundle.getString("Dicom.Worklist.Validate.Tooltip"));
		// The checkbox tooltip reuses the checkbox's label text.
		panel.ConfirmCheckbox.setToolTipText(myBundle.getString("Dicom.Worklist.Confirm.Label"));
		panel.LocalAETLabel.setToolTipText(myBundle.getString("Dicom.Worklist.LocalAE.Tooltip"));
		panel.responseWaitTimeLabel.setToolTipText(myBundle.getString("Dicom.Worklist.Response.Wait.Tooltip"));
		panel.responseWriteTimeLabel.setToolTipText(myBundle.getString("Dicom.Worklist.Response.Write.Tooltip"));

		DicomWorklistInfo info = dicomInfo.get(0);

		panel.AETTextField.setText(info.AET);
		panel.portTextField.setText(info.port);
		panel.IPTextField.setText(info.IP);
		panel.DateTextField.setText(info.date);
		panel.ConfirmCheckbox.setSelected(info.confirm);

		// Skipped when no modality has been saved, leaving the combo box on its initial selection.
		if (info.modality != null)
		{
			panel.ModalityComboBox.setSelectedItem(info.modality);
		}

		panel.LocalAETField.setText(info.localAET);
		panel.responseWaitTimeField.setText(info.responseWaitTime);
		panel.responseWriteTimeField.setText(info.fileWriteTime);

		// Validation uses the settings held in dicomInfo, not the text fields, so edits in the
		// panel are checked only after commandUpdate has stored them.
		panel.validateButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				DicomWorklistInfo info = dicomInfo.get(0);
				dicomSend.doValidation(info.AET, info.IP, info.port);
			}
		});

		return panel;
	}

	/**
	 * Copies the trimmed panel values into the settings entry and saves them. No value is checked
	 * here, and an empty combo selection stores an empty modality.
	 */
	public void commandUpdate() throws ApplicationException
	{

		String port = panel.portTextField.getText().trim();
		String aet = panel.AETTextField.getText().trim();
		String ip = panel.IPTextField.getText().trim();
		String date = panel.DateTextField.getText().trim();
		String modality = "";
		if (panel.ModalityComboBox.getSelectedItem() != null)
			modality = panel.ModalityComboBox.getSelectedItem().toString();
		String localAET = panel.LocalAETField.getText().trim();
		String downloadWaitTime = panel.responseWaitTimeField.getText().trim();
		String fileWriteTime = panel.responseWriteTimeField.getText().trim();

		DicomWorklistInfo info = dicomInfo.get(0);
		info.port = port;
		info.AET = aet;
		info.IP = ip;
		// The date is kept in memory for the next query, but saveDicomList does not write it.
		info.date = date;
		info.modality = modality;
		info.confirm = panel.ConfirmCheckbox.isSelected();
		info.localAET = localAET;
		info.responseWaitTime = downloadWaitTime;
		info.fileWriteTime = fileWriteTime;
		saveDicomList();

	}

	/**
	 * Starts a worklist query and returns the searchResults list at once; the timer fills it later
	 * and listeners learn of it through worklistResultsReady. Returns the empty list when settings
	 * are missing, and null when the search dialog closes without the enter button.
	 */
	@Override
	public List<PatientListDTO> getDicomWorklist()
	{
		DicomWorklistInfo info = dicomInfo.get(0);
		searchResults.clear();
		// The old output is removed first because checkFileSize treats a non-empty workList.txt
		// as a finished response once the query process has exited. A leftover file could be read
		// in place of the new output.
		outputFile.delete();

		// Set before the settings check, so it is set even on the early returns below.
		guiService.setGuiWaitText(myBundle.getString("Dicom.Worklist.Gui.Message"));

		// An empty but non-null value passes this check; only null stops the query here.
		if (info.modality == null || info.AET == null || info.port == null || info.IP == null)
		{
			JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Worklist.message.no.server"),
					myBundle.getString("Dicom.Worklist.title"), JOptionPane.PLAIN_MESSAGE);

			return searchResults;
		}

		// Ask the user for the search criteria; a closed dialog leaves enterClick false
		enterClick = false;
		// A throwaway frame owns the modal dialog and is disposed along with it.
		JFrame dialogOwner = new JFrame();
		choicesDialog = new WorklistChoicesDialog(dialogOwner, true);

		choicesDialog.TitleLabel.setText(myBundle.getString("Dicom.Worklist.title.Label"));
		choicesDialog.nameLabel.setText(myBundle.getString("Dicom.Worklist.Patient.Label"));
		choicesDialog.idLabel.setText(myBundle.getString("Dicom.Worklist.id.Label"));
		choicesDialog.accessionLabel.setText(myBundle.getString("Dicom.Worklist.accession.Label"));
		choicesDialog.procedureLabel.setText(myBundle.getString("Dicom.Worklist.procedure.Label"));
		choicesDialog.enterButton.setText(myBundle.getString("Dicom.Worklist.enter.button"));
		choicesDialog.enterButton.addActionListener(this);

		choicesDialog.setSize(250, 250);
		choicesDialog.setLocationByPlatform(true);
		// The dialog is modal, so setVisible blocks here until actionPerformed hides it or the
		// user closes it, and the lines after run only once it is gone.
		choicesDialog.setVisible(true);
		choicesDialog.repaint();
		choicesDialog.dispose();
		dialogOwner.dispose();

		if (!enterClick)
			return null;

		// build command line arguments
		if (info.modality.equals("ALL"))
			modality = "";
		else
			modality = "-qModality=" + info.modality;

		if (patName != null && !patName.equals(""))
		{
			// "First Last" is sent in the DICOM form "Last^First"
			patName = patName.trim();
			// Only the first two words are used: "First Last" gives "-q00100010=Last^First", and a
			// three-word entry "A B C" gives "B^A".
			if (patName.contains(" ")) {
				String[] splitName = patName.split(" ");
				String switchNames = splitName[1] + "^" + splitName[0];
				patName = "-q00100010=" + switchNames;
			} else
				patName = "-q00100010=" + patName;
		}
		// Patient ID, accession number and requested procedure ID become matching keys under their
		// DICOM tags, and an empty field adds no argument.
		if (patID != null && !patID.equals(""))
			patID = "-q00100020=" + patID;
		if (accessionNumber != null && !accessionNumber.equals(""))
			accessionNumber = "-q00080050=" + accessionNumber;
		if (procedureID != null && !procedureID.equals(""))
			procedureID = "-q00401001=" + procedureID;

		// For the vet format the query asks for three extra return keys, whose values
		// readTheResults later picks up.
		if (formatService.isVetFormat())
			vetFields = "-r 00102292 00102201 00102297"; // breed, species and owner name

		if (info.confirm)
			showConfirmWindow = true;
		else
			showConfirmWindow = false;

		try
		{
			String date;
			// An empty saved date falls back to the default day taken from calendar.
			if (info.date.isEmpty())
				date = usf.format(calendar.getTime());
			else
				date = info.date;

			// Called AE title, host and port are joined in the form AET@host:port that dcmmwl
			// expects for the server.
			String serverPath = info.AET + "@" + info.IP + ":" + info.port;

			// The script path is relative to the working directory and names a Windows batch file.
			String script = "dcm4che/bin/dcmmwl.bat";
			List<String> command = new ArrayList<String>();
			command.add(script);
			command.add("-L");
			// -L gives the local AE title that the query is sent from.
			command.add(info.localAET + "@localhost");
			command.add(serverPath);
			// The return keys are split on spaces into separate arguments, because ProcessBuilder
			// passes each list item as one argument.
			if (vetFields != null && !vetFields.isEmpty())
				command.addAll(Arrays.asList(vetFields.split(" ")));
			// addArgument drops empty values, so unused criteria add nothing to the command.
			addArgument(command, modality);
			addArgument(command, patName);
			addArgument(command, patID);
			addArgument(command, accessionNumber);
			addArgument(command, procedureID);
			// The date filter is always sent, as -date= followed by eight digits.
			command.add("-date=" + date);

			bug.logMessage(this, "CommandLine: " + command + " > " + outputFile.toString());

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// Only standard output goes to the file; standard error stays on the process pipe.
			processBuilder.redirectOutput(outputFile);
			worklistProcess = processBuilder.start();

			// responseWaitTime is parsed as milliseconds and used as the first timer delay. The
			// default is 10000, which also applies when the text is not a number.
			long delay = 10000L;
			try {
				// A value such as "5000" starts polling five seconds after launch.
				delay = Long.parseLong(info.responseWaitTime);
			}
			catch (NumberFormatException nfe)
			{
				bug.logMessage(this, "Error with the DICOM Worklist parsing responseWaitTime: " + nfe.getLocalizedMessage());
			}

			// fileWriteTime is also milliseconds, 30000 by default and when parsing fails.
			long fileCreateDelay = 30000L;
			try {
				fileCreateDelay = Long.parseLong(info.fileWriteTime);
			}
			catch (NumberFormatException nfe)
			{
				bug.logMessage(this, "Error with the DICOM Worklist parsing fileWriteTime: " + nfe.getLocalizedMessage());
			}

			Date today = new Date();
			// With the defaults, the first check runs 10 s after launch and then every second
			// until the deadline 30 s after launch, when the output is read whatever its state.
			delayTime = new Date(today.getTime() + fileCreateDelay);
			// Poll for the output file with a timer instead of blocking on the process

			if (timer1 != null)
				timer1.cancel();
			// new Timer() runs its tasks on one background thread, so checkFileSize,
			// readTheResults, checkPatientInfo and the listener callbacks all run off the calling
			// thread.
			timer1 = new Timer();
			timer1.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					try {
						// An ApplicationException is logged here so the task returns normally.
						checkFileSize();
					} catch (ApplicationException e) {
						bug.logMessage(this, "Application Exception: " + e);
					}
				}
			}, delay, 1000L);

		}
		catch (IOException e)
		{
			// A failure to start the process is only logged; no timer is scheduled and the empty
			// searchResults list is still returned.
			bug.logMessage(this, "Error Starting the DICOM Worklist");
		} catch (Exception e) {
			bug.logMessage(this, "Error with the DICOM Worklist: " + e.getLocalizedMessage());
		}

		return searchResults;

	}

	/**
	 * Adds the argument only when it is non-null and non-empty.
	 */
	private static void addArgument(List<String> command, String argument)
	{
		if (argument != null && !argument.isEmpty())
			command.add(argument);
	}

	/**
	 * Called every second by the timer. Either branch cancels the timer before reading, so results
	 * are read and reported once per query.
	 */
	private void checkFileSize() throws ApplicationException
	{
		// Check if we have gone too long without seeing a file created. If so, cancel the timer and
		// move on. If there is a file with a size > 0, do the same
		Date currentDate = new Date();
		// Past the deadline the output is read as it is; if the file was never created, opening it
		// fails, the failure is logged and the no-results message is shown.
		if (currentDate.after(delayTime))
		{
			timer1.cancel();
			readTheResults();
			fireWroklistReadyEvent(searchResults);
		}
		// A non-empty file is taken as the complete response once the query process has exited.
		else if (outputFile.exists() && outputFile.length() > 0 && isProcessFinished(worklistProcess))
		{
			timer1.cancel();
			readTheResults();
			fireWroklistReadyEvent(searchResults);
		}

	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, so a
	 * returned value means it has exited; the value itself is ignored.
	 */
	private boolean isProcessFinished(Process process)
	{
		try {
			process.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	/**
	 * Reads the query output line by line. A line containing Received starts a new record: the
	 * previous record goes to checkPatientInfo and the fields are cleared. Tag lines before the
	 * first such line are ignored, because resultCount is still 0.
	 */
	private void readTheResults()
	{

		// fName, lName, fullName, date of birth, weight, Gender, nuetered, referring Phys, accession, station
		// name, patientID, breed, species, owner and study UID are the fields we care about
		int beginIndex, endIndex = 0;
		int start = 0;

		try
		{
			// An existing empty file means the server returned nothing; returning here also skips
			// the later message, so it is shown once.
			if (outputFile.exists() && outputFile.length() <= 0)
			{
				JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Worklist.message.no.results"),
						myBundle.getString("Dicom.Worklist.title"), JOptionPane.PLAIN_MESSAGE);
				return;
			}
			// add the result to the list. Need to read text file.
			try (BufferedReader in = new BufferedReader(new FileReader(outputFile)))
			{
				while ((readLine = in.readLine()) != null)
				{
					// All the fields share the same format
					// (1032,1032) PersonName [LAST^FIRST] # 8, 1 RequestingPhysician

					// this is the start of a new result
					if (readLine.contains("Received"))
					{
						// Runs before the reset below, so it sees the record that just ended.
						checkPatientInfo();

						// reset all the variables
						resultCount++;
						fullName = "";
						patientID = "";
						accession = "";
						referringPhysician = "";
						dateOfBirth = "";
						gender = "";
						nuetered = "";
						species = "";
						breed = "";
						procedureName = "";
						weight = "";
						stationName = "";
						ownerName = "";
						studyInstanceID = "";
					}
					// Each tag is matched anywhere in the line, and its value is the text between
					// the first [ and the first ]; for example "(0010,0020) LO [12345] # 6, 1
					// PatientID" gives patientID 12345.
					if (resultCount > 0)
					{
						if (readLine.contains("(0008,0050)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							accession = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "Accession Number is " + accession);
						}
						if (readLine.contains("(0008,0090)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							referringPhysician = readLine.substring(start + 1, endIndex);
						}
						if (readLine.contains("(0010,0010)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							patientName = readLine.substring(start + 1, endIndex);
							// "SMITH^JOHN" gives lName "SMITH", fName "JOHN" and fullName
							// "SMITH, JOHN"; a name without a caret is all last name.
							beginIndex = patientName.indexOf("^");
							// DICOM names are LAST^FIRST
							fName = beginIndex < 0 ? "" : patientName.substring(beginIndex + 1);
							lName = beginIndex < 0 ? patientName : patientName.substring(0, beginIndex);
							fullName = lName + ", " + fName;
							bug.logMessage(this, "Patient Name is " + fullName);
						}
						if (readLine.contains("(0010,0020)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							patientID = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "Patient ID is " + patientID);
						}
						if (readLine.contains("(0010,0030)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							dateOfBirth = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "Patient DOB is " + dateOfBirth);
						}
						if (readLine.contains("(0010,0040)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							gender = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "Patient Gender is " + gender);
						}
						if (readLine.contains("(0010,2203)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							nuetered = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "Patient Nuetered is " + nuetered);
						}
						if (readLine.contains("(0010,1030)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							weight = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "Patient weight is " + weight);
						}
						if (readLine.contains("(0040,0007)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							procedureName = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "The procedure description is " + procedureName);
						}
						if (readLine.contains("(0040,0010)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							stationName = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "The station name is " + stationName);
						}
						if (readLine.contains("(0010,2292)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							breed = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "The breed is " + breed);
						}
						if (readLine.contains("(0010,2201)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							species = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "The species is " + species);
						}
						if (readLine.contains("(0010,2297)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							ownerName = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "The owner name is " + ownerName);
						}
						// The study instance UID is later set on a study by checkPatientInfo.
						if (readLine.contains("(0020,000D)"))
						{
							start = readLine.indexOf("[");
							endIndex = readLine.indexOf("]");
							studyInstanceID = readLine.substring(start + 1, endIndex);
							bug.logMessage(this, "The study UID is " + studyInstanceID);
						}
					}
				}
			}

		} catch (IOException e) {
			bug.logMessage(this, "IO Exception" + e.getMessage());
		}
		// Reset so that the next query counts its Received lines from zero again.
		resultCount = 0;

		// Also shown when records were read but no patient was added, for example when every
		// record lacked a name or an ID, or every confirmation was declined.
		if (searchResults.isEmpty())
			JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Worklist.message.no.results"),
					myBundle.getString("Dicom.Worklist.title"), JOptionPane.PLAIN_MESSAGE);

	}

	/**
	 * Handles one finished record: finds patients by its patient ID, then creates one, updates one
	 * or lets the user pick one, adds a study for the accession number and study UID, and appends
	 * the patient to searchResults. Records without both a name and an ID are skipped.
	 */
	private void checkPatientInfo()
	{
		if (fullName.equals("") || patientID.equals(""))
			return;

		bug.logMessage(this, "Patient Name and ID are set.");
		PatientEntity patient = null;
		// Now that the last patient result is complete, check if it corresponds to an existing patient,
		// and create one if it doesn't. Then add the patient to the patient list.
		try {
			// Zero matches create a patient, one match updates it, and more than one asks the user
			// to choose. A null list skips patient handling, so no study is made and lastResult
			// keeps its older value.
			patients = patientDAO.retrieveAllPatientsWithId(patientID);

			if (patients != null)
			{
				if (patients.isEmpty())
				{
					// confirmation message:
					if (showConfirmWindow)
					{
						// Declining leaves patient null, so no study is created for this record.
						int choice = JOptionPane
								.showConfirmDialog(
										null,
										"<html>" + myBundle.getString("Dicom.Worklist.verify.message") + "<br>" + fullName
												+ "<br>" + patientID + "<br>" + accession + "<br>" + procedureName + "<br>"
														+ stationName + "</html>", "", JOptionPane.YES_NO_OPTION);
						if (choice == JOptionPane.YES_OPTION)
						{
							bug.logMessage(this, "Calling addPatient()");
							patient = addPatient();
							String name = patient.getPatientLastName() + ", " + patient.getPatientFirstName();
							lastResult = new PatientListDTO(name, patient.getId());
						}
					}
					else
					{
						bug.logMessage(this, "Calling addPatient()");

						patient = addPatient();
						String name = patient.getPatientLastName() + ", " + patient.getPatientFirstName();
						lastResult = new PatientListDTO(name, patient.getId());
					}
				}
				else if (patients.size() == 1)
				{
					bug.logMessage(this, "Patient ID was found. get existing patient.");
					if (showConfirmWindow)
					{
						int choice = JOptionPane
								.showConfirmDialog(
										null,
										"<html>" + myBundle.getString("Dicom.Worklist.verify.message") + "<br>" + fullName
												+ "<br>" + patientID + "<br>" + accession + "<br>" + procedureName + "<br>"
														+ stationName + "</html>", "", JOptionPane.YES_NO_OPTION);
						// Here declining returns at once, which also skips the study and
						// search-results steps.
						if (choice != JOptionPane.YES_OPTION)
							return;
						updatePatient(patients.get(0).getId());
						patient = patientDAO.retrievePatient(patients.get(0).getId());
						// The list entry's name is kept, not the name updatePatient has just
						// written.
						lastResult = new PatientListDTO(patients.get(0).getName(), patients.get(0).getId());
					}
					else
					{
						updatePatient(patients.get(0).getId());
						patient = patientDAO.retrievePatient(patients.get(0).getId());
						lastResult = new PatientListDTO(patients.get(0).getName(), patients.get(0).getId());
					}
				}
				else
				{
					// The first match is preselected. Cancelling the dialog returns null, which
					// creates a new patient rather than skipping the record.
					PatientListDTO[] choices = patients.toArray(new PatientListDTO[0]);
					PatientListDTO s = (PatientListDTO) JOptionPane.showInputDialog(null,
							myBundle.getString("Dicom.Worklist.select.patient"), "", JOptionPane.WARNING_MESSAGE, null,
							choices, choices[0]);

					// add the selected patient to the list - add patient if selection is null
					if (s == null) {
						bug.logMessage(this, "Calling addPatient()");
						patient = addPatient();
						String name = patient.getPatientLastName() + ", " + patient.getPatientFirstName();
						lastResult = new PatientListDTO(name, patient.getId());
					}
					else
					{

						updatePatient(s.getId());
						patient = patientDAO.retrievePatient(s.getId());
						lastResult = new PatientListDTO(s.getName(), s.getId());
					}
				}
			}

			// Add Studies
			StudyEntity study = null;
			// A study is created only when a patient was found or made and an accession number was
			// read. Each processed record makes a new study, and existing studies are not
			// searched.
			if (patient != null && accession != null && !accession.isEmpty())
			{
				study = studyDAO.createStudy(patient.getId(), facilityService.getDefaultFacilityId());
				study.setAccessionNumber(accession);
				studyDAO.updateStudy(study);
			}
			// The study UID goes on the study just made, or on a new one when there was no
			// accession number.
			if (studyInstanceID != null && !studyInstanceID.isEmpty())
			{
				if (study != null)
				{
					study.setStudyInstanceID(studyInstanceID);
					studyDAO.updateStudy(study);
				}
				else if (patient != null)
				{
					study = studyDAO.createStudy(patient.getId(), facilityService.getDefaultFacilityId());
					study.setStudyInstanceID(studyInstanceID);
					studyDAO.updateStudy(study);
				}
			}

			// lastResult keeps its previous value when no new patient is chosen, so the contains
			// check stops the same entry from being added twice.
			if (lastResult.getId() != null && !searchResults.contains(lastResult)) {
				bug.logMessage(this, "Add patient to search results.");
				searchResults.add(lastResult);
			}
		}
		catch (ApplicationException ae) {
			bug.logMessage(this, ae.getMessage());
		}
		catch (OrmException oe) {
			bug.logMessage(this, oe.getMessage());
		}
	}

	/**
	 * Creates an owner, picks a provider and creates a patient from the current record fields,
	 * then saves the patient and records the change.
	 */
	private PatientEntity addPatient() throws ApplicationException, OrmException
	{
		bug.logMessage(this, "Entering addPatient()");
		PatientEntity patient;
		ProviderEntity provider;

		List<ProviderListDTO> provList = facilityDAO.retrieveAllProviders(false);

		OwnerEntity owner = patientDAO.createOwner();
		// "LAST^FIRST" splits at the first caret into last name LAST and first name FIRST; an
		// empty ownerName has no caret, so the patient's last name is used instead.
		if (ownerName.contains("^"))
		{
			int beginOwnerLast = ownerName.indexOf("^");
			owner.setOwnerLastName(ownerName.substring(0, beginOwnerLast));
			owner.setOwnerFirstName(ownerName.substring(beginOwnerLast + 1));
		}
		else
		{
			owner.setOwnerLastName(lName);
			owner.setOwnerFirstName("");
		}
		patientDAO.updateOwner(owner);

		// With no providers a new one is created; otherwise the first listed provider is used.
		if (provList.isEmpty())
			provider = facilityDAO.createProvider();
		else {
			// use the first one
			bug.logMessage(this, "Use the defualt provider.");
			provider = facilityDAO.retrieveProvider(provList.get(0).getId());
		}

		bug.logMessage(this, "Create new patient.");
		patient = patientDAO.createPatient(owner.getId(), provider.getId());

		patient.setPatientId(patientID);
		patient.setPatientLastName(lName);
		patient.setPatientFirstName(fName);
		patient.setPatientMiddleName("");

		// The birth date is parsed as yyyyMMdd; text that does not parse is logged and the birth
		// date stays unset.
		if (dateOfBirth != null && !dateOfBirth.equals(""))
		{
			try {
				Date date = usf.parse(dateOfBirth);
				long time = date.getTime();
				patient.setPatientDOB(time);
			} catch (ParseException pe) {
				bug.logMessage(this, "Error parsing the birthdate." + pe);
			}
		}

		// Case is ignored: M or male gives M, F or female gives F, and any other value leaves the
		// gender unset.
		if (gender != null && (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("male")))
			patient.setPatientGender("M");
		else if (gender != null && (gender.equalsIgnoreCase("female") || gender.equalsIgnoreCase("F")))
			patient.setPatientGender("F");
		// Neutered status, referring physician and weight are written as read; weight is parsed as
		// a float, so "12.5" gives 12.5, and it is skipped when empty.
		patient.setPatientGenderNeutered(nuetered);

		patient.setPatientReferringPhysicianName(referringPhysician);
		if (!weight.equals(""))
			patient.setPatientWeight(Float.parseFloat(weight));

		/* Retrieve databound lists */
		List<KeyValueListItem> speciesList = listService.generateList("species", null);
		List<KeyValueListItem> breedList = listService.generateList("breed", null);

		/* Set initial values */
		if (!species.isEmpty()) {
			// Species must match a list value exactly, ignoring case; with no match it stays
			// unset.
			for (KeyValueListItem s : speciesList) {
				if (s.getValue().equalsIgnoreCase(species)) {
					patient.setPatientSpeciesId(s.getKey());
					break;
				}
			}
		}
		if (!breed.isEmpty()) {
			for (KeyValueListItem b : breedList) {
				// Breed takes the first list entry that equals it ignoring case or contains it
				// with case kept, so "Terrier" can match "Jack Russell Terrier" if that entry
				// comes first.
				if (b.getValue().equalsIgnoreCase(breed) || b.getValue().contains(breed)) {
					patient.setPatientBreedId(b.getKey());
					break;
				}
			}
		}

		patientDAO.updatePatient(patient);

		// The logged text joins the first and last name with no space between them.
		userService.recordChange("Patient information updated: " + patient.getPatientFirstName() + patient.getPatientLastName(), "EDIT_INFO");

		return(patient);

	}

	/**
	 * Overwrites an existing patient's fields from the current record, using the same rules as
	 * addPatient; the owner and provider are left unchanged.
	 */
	private void updatePatient(Long patientId) throws ApplicationException, OrmException
	{
		bug.logMessage(this, "Entering updatePatient()");

		// Grab the existing patient
		PatientEntity patient = patientDAO.retrievePatient(patientId);

		// Empty record fields still overwrite: an empty fName clears the stored first name, and
		// the middle name is always set to empty.
		patient.setPatientId(patientID);
		patient.setPatientLastName(lName);
		patient.setPatientFirstName(fName);
		patient.setPatientMiddleName("");

		if (dateOfBirth != null && !dateOfBirth.equals(""))
		{
			try {
				Date date = usf.parse(dateOfBirth);
				long time = date.getTime();
				patient.setPatientDOB(time);
			} catch (ParseException pe) {
				bug.logMessage(this, "Error parsing the birthdate." + pe);
			}
		}

		if (gender != null && (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("male")))
			patient.setPatientGender("M");
		else if (gender != null && (gender.equalsIgnoreCase("female") || gender.equalsIgnoreCase("F")))
			patient.setPatientGender("F");
		patient.setPatientGenderNeutered(nuetered);

		patient.setPatientReferringPhysicianName(referringPhysician);
		if (!weight.equals(""))
			patient.setPatientWeight(Float.parseFloat(weight));

		/* Retrieve databound lists */
		List<KeyValueListItem> speciesList = listService.generateList("species", null);
		List<KeyValueListItem> breedList = listService.generateList("breed", null);

		/* Set initial values */
		if (!species.isEmpty()) {
			for (KeyValueListItem s : speciesList) {
				if (s.getValue().equalsIgnoreCase(species)) {
					patient.setPatientSpeciesId(s.getKey());
					break;
				}
			}
		}
		if (!breed.isEmpty()) {
			for (KeyValueListItem b : breedList) {
				if (b.getValue().equalsIgnoreCase(breed) || b.getValue().contains(breed)) {
					patient.setPatientBreedId(b.getKey());
					break;
				}
			}
		}

		patientDAO.updatePatient(patient);

		userService.recordChange("Patient information updated: " + patient.getPatientFirstName() + patient.getPatientLastName(), "EDIT_INFO");

	}

	@Override
	public void destroy() throws ApplicationException
	{

	}

	/**
	 * Serves only the choices dialog's enter button: copies the four criteria as typed, then hides
	 * the dialog, which lets setVisible in getDicomWorklist return.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{

		patName = choicesDialog.nameTextField.getText();
		patID = choicesDialog.idTextField.getText();
		accessionNumber = choicesDialog.accessionTextField.getText();
		procedureID = choicesDialog.procedureTextField.getText();
		choicesDialog.setVisible(false);
		enterClick = true;
	}

	/**
	 * 
	 * Add the listener to the registered list.
	 * 
	 * @param listener the WorklistListener.
	 */
	@Override
	public synchronized void registerWorklistListener(WorklistListener listener) {
		if (worklistListenerList == null) {
			worklistListenerList = new ArrayList<WorklistListener>();
		}
		// Duplicates are not checked, so a listener registered twice is called twice.
		worklistListenerList.add(listener);
	}

	/**
	 * Fire a Worklist Ready event.
	 * 
	 * @throws ApplicationException
	 * 
	 */
	private void fireWroklistReadyEvent(List<PatientListDTO> searchResult) throws ApplicationException {
		bug.logMessage(this, "Firing DeviceDeselected");

		if (worklistListenerList == null)
			return;

		ArrayList<WorklistListener> listenersCopy;
		synchronized (worklistListenerList) {
			// The copy is taken under the list's lock and iterated outside it, so callbacks run
			// without holding that lock.
			listenersCopy = (ArrayList<WorklistListener>) worklistListenerList.clone();
		}

		for (int i = 0; i < listenersCopy.size(); i++) {
			// Runs on the timer thread; every listener receives the same searchResults object.
			listenersCopy.get(i).worklistResultsReady(searchResult);
		}
	}

	/**
	 * Plain holder for one server's settings, all kept as text except confirm; both times are
	 * milliseconds as text and are parsed only when a query starts.
	 */
	public class DicomWorklistInfo
	{
		public String port;
		public String AET;
		public String IP;
		public String date; // default is today
		public String modality; // "ALL" means no modality filter
		public boolean confirm = false; // If true a dialog appears to confirm the request
		public String localAET; // local AE title
		public String responseWaitTime;
		public String fileWriteTime;

		public DicomWorklistInfo() {
		}

		/**
		 * Leaves localAET, responseWaitTime and fileWriteTime null.
		 */
		public DicomWorklistInfo(String port, String AET, String IP, String date, String modality, boolean confirm)
		{
			this.port = port;
			this.AET = AET;
			this.IP = IP;
			this.date = date;
			this.modality = modality;
			this.confirm = confirm;
		}
	}
}
