/*
 * Imports providers, patients and images from a user-chosen .mdb database into the application's
 * own stores over JDBC, started from a Tools menu item. Clicking the item opens a dialog, and its
 * OK button leads to commandOKButton. That method picks the file, checks the SetupTable marker and
 * version and the free disk space, then runs importProviders, importPatients, importImages and
 * markDatabase in that order. The order matters: the Providers and Patients arrays map source row
 * ids to new entity ids, addPatients reads Providers and defaultProviderID, and importImages reads
 * Patients. Images are decoded with JAI or the DICOM codec, stored as single-image series in
 * studies grouped by time, and given a layout placeholder.
 */
package com.renreria.lisa.modules.access;

import com.renreria.lisa.core.Application;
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
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.file.FileVolume;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuSeparatorWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.license.LicenseService;
import com.renreria.lisa.modules.mode.ModeService;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class AccessDBModule extends Module {

	/**
	 * Services looked up by key in initialize; each is null until initialize has run.
	 */
	private DebuggerService bug;
	private DistributedFileSystemService dfsService;
	private GuiService guiService;
	private OrmService ormService;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	private FacilityDAO facilityDAO;
	private PatientDAO patientDAO;
	private MetaDataTransferService metaDataTransferService;
	/**
	 * Non-null only while the import dialog exists. The menu listener checks it to avoid opening a
	 * second dialog, and windowClosed, commandOKButton and cancelCommand set it back to null.
	 */
	private AccessDBFrame ourViewFrame = null;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private FormatService formatService;
	private ModeService modeService;
	private LicenseService licenseService;

	/**
	 * Working entities for the import loops. Each holds the entity created or looked up for the
	 * current row and is overwritten on the next row, so no value lasts from one row to the next.
	 */
	ProviderEntity provider1;
	ProviderEntity provider2;
	OwnerEntity owner1;
	FacilityEntity facility1;
	PatientEntity patient;
	StudyEntity study;
	SingleImageSeriesEntity series;
	/**
	 * Indexed by the source provider's Id column. Each entry holds the new provider's id as a
	 * decimal string, or "" for rows treated as no provider. Valid indexes are 0 to 499; a larger
	 * source Id raises ArrayIndexOutOfBoundsException.
	 */
	String[] Providers = new String[500];
	/**
	 * Indexed by the source PatientID column and filled by addPatients with the new or matched
	 * patient's id as a string. A null entry means the source patient was not imported, and
	 * importImages skips that patient's images.
	 */
	String[] Patients = new String[50000];
	/**
	 * Set by generateOurViewFrame from whether a driver jar exists at a fixed path. When false the
	 * OK button is disabled and commandOKButton does nothing.
	 */
	Boolean access_lib = false;
	/**
	 * Id of the provider created for rows with no usable provider name. It stays 0 when no such
	 * provider is created in this run, and addPatients passes it to retrieveProvider when a
	 * patient's provider entry is empty.
	 */
	long defaultProviderID = 0;

	/**
	 * Starts as a folder that only serves as the chooser's start directory. commandOKButton
	 * replaces it with the chosen database file, whose path builds every JDBC URL, or with null
	 * when the chooser is cancelled.
	 */
	public File newFile = new File("C:/program files/proimage/data/");
	/**
	 * Replaced with the chooser's directory by openFile. checkSpaceRequirement measures this
	 * directory tree, and importImages prepends it to the relative image paths stored in the
	 * database.
	 */
	public File currentDir = new File("C:/program files/proimage/data/");

	/** Thumbnail size. */
	private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	/** Current date formatter. */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Time delta between various studies.
	 */
	private static final long STUDY_DELTA_TIME = 32 * 3600 * 1000;
	
	/**
	 * Cleared by isUpdated when SetupTable's szValue is non-null and differs from "V6.7"; a null
	 * value leaves it unchanged. Nothing sets it back to true, so once one file fails the version
	 * check, later attempts in the same session also refuse to import.
	 */
	private boolean version67 = true;
	/**
	 * Includes every key that initialize fetches, plus "guiconfig" and "windowview", which this
	 * class never fetches itself.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger", "gui", "guiconfig", "windowview", "orm", "studydao", "seriesdao", "facilitydao", "patientdao",
				"format", "metadatatransfer", "i18n", "dfs", "mode", "license2");
	}

	/**
	 * Order matters: the services must be resolved before the i18n calls, and myBundle must be
	 * loaded before the menu text is read from it.
	 */
	public void initialize(Properties properties) throws ApplicationException {

		ModuleManager mm;

		mm = Application.getUtilities().getModuleManager();
		// Initialize interdependences
		this.dfsService = (DistributedFileSystemService) mm.getModule("dfs");
		this.bug = (DebuggerService) mm.getModule("debugger");

		// Initialize interdependences -- the others
		this.guiService = (GuiService) mm.getModule("gui");
		this.ormService = (OrmService) mm.getModule("orm");
		this.studyDAO = (StudyDAO) mm.getModule("studydao");
		this.seriesDAO = (SeriesDAO) mm.getModule("seriesdao");
		this.facilityDAO = (FacilityDAO) mm.getModule("facilitydao");
		this.patientDAO = (PatientDAO) mm.getModule("patientdao");
		this.metaDataTransferService = (MetaDataTransferService) mm.getModule("metadatatransfer");
		this.i18n = (I18NService) mm.getModule("i18n");
		this.formatService = (FormatService) mm.getModule("format");
		this.modeService = (ModeService)mm.getModule("mode");
		this.licenseService = (LicenseService)mm.getModule("license2");
		
		// Use I18N Module to Register our Default Resource Name
		this.i18n.registerDefaultRB(this, "com.renreria.lisa.modules.access.AccessDBModuleText");

		// Retrieve our Resource Bundle
		this.myBundle = this.i18n.getBundle("com.renreria.lisa.modules.access.AccessDBModuleText");

		/* AccessDB Menu Item */
		MenuItemWrapper MIW_AccessDB = new MenuItemWrapper();
		MIW_AccessDB.setMenuPath("tools");

		MIW_AccessDB.setText(myBundle.getString("access.menu.text"));

		MIW_AccessDB.setName("AccessDB");

		MIW_AccessDB.setWeight(17);
		// Runs on each menu click and only builds a dialog when none is open. Failures while
		// building it are logged and not shown to the user.
		MIW_AccessDB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				try {
					if (ourViewFrame != null)
						return;
					else
						generateOurViewFrame();
				} catch (ApplicationException ae) {
					bug.logMessage(this, ae.getUserMessage());
				}
			}
		});

		this.guiService.getMenuManager().registerMenuHelper(MIW_AccessDB);         
		
		/* Separator */
		MenuSeparatorWrapper MSW_sep1 = new MenuSeparatorWrapper();
	    MSW_sep1.setMenuPath("tools");
	    MSW_sep1.setWeight(18);

	    guiService.getMenuManager().registerMenuHelper(MSW_sep1);

	}

	public void destroy() throws ApplicationException {

	}
	


	/**
	 * Maps the source image-position code to a layout name and placeholder id, then hands both to
	 * addLayoutPlaceholderToMedia. Codes 1 to 18 use "Full Mouth Examination", 67 uses "1X1
	 * Template", 557 to 566 use "Dog Tooth Template" and 567 to 572 use "Cat Tooth Template". For
	 * example, 9 gives ("Full Mouth Examination", "MAX PM-L"). Any other code, including 0,
	 * matches no branch, so the item keeps its current placeholders and nothing is saved.
	 */
	private void addPlaceholder(int loc, MediaItem mi) throws ApplicationException {

		if (loc == 1) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX CAN-R");

		}
		if (loc == 2) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX INC");

		}
		if (loc == 3) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX CAN-L");

		}

		if (loc == 4) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN CAN-R");

		}

		if (loc == 5) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN INC");

		}
		if (loc == 6) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN CAN-L");

		}
		if (loc == 7) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX M-R");

		}

		if (loc == 8) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX PM-R");

		}

		if (loc == 9) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX PM-L");

		}
		if (loc == 10) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAX M-L");

		}
		if (loc == 11) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN M-R");

		}

		if (loc == 12) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN PM-R");

		}

		if (loc == 13) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN PM-L");

		}
		if (loc == 14) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "MAN M-L");

		}
		if (loc == 15) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "Extra1");

		}
		if (loc == 16) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "Extra2");

		}
		if (loc == 17) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "Extra3");

		}

		if (loc == 18) {
			addLayoutPlaceholderToMedia(mi, "Full Mouth Examination", "Extra4");

		}

		if (loc == 67) {
			addLayoutPlaceholderToMedia(mi, "1X1 Template", "Default View");
		}

		if (loc == 557) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAX M-PM");

		}

		if (loc == 558) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAX CAN-R");
		}

		if (loc == 559) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAX INC");
		}

		if (loc == 560) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAX CAN-L");
		}

		if (loc == 561) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAX PM-M");
		}

		if (loc == 562) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAN M-PM");
		}

		if (loc == 563) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAN CAN-R");
		}

		if (loc == 564) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAN INC");

		}

		if (loc == 565) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAN CAN-L");
		}

		if (loc == 566) {
			addLayoutPlaceholderToMedia(mi, "Dog Tooth Template", "Dog MAN PM-M");
		}

		if (loc == 567) {
			addLayoutPlaceholderToMedia(mi, "Cat Tooth Template", "Cat MAX M-PM");
		}

		if (loc == 568) {
			addLayoutPlaceholderToMedia(mi, "Cat Tooth Template", "Cat MAX CAN-INC");
		}

		if (loc == 569) {
			addLayoutPlaceholderToMedia(mi, "Cat Tooth Template", "Cat MAX PM-M");
		}

		if (loc == 570) {
			addLayoutPlaceholderToMedia(mi, "Cat Tooth Template", "Cat MAN M-PM");
		}

		if (loc == 571) {
			addLayoutPlaceholderToMedia(mi, "Cat Tooth Template", "Cat MAN CAN-INC");
		}

		if (loc == 572) {
			addLayoutPlaceholderToMedia(mi, "Cat Tooth Template", "Cat MAN PM-M");
		}

	}

	/**
	 * Returns the table entry at index patientType. Several indexes share one value, so different
	 * source types can map to the same breed id. For example, patientType 1 returns "L-80A78". The
	 * caller only passes values above 0, so entry 0 is never read from addPatients.
	 */
	private String breedLookup(int patientType) {// returns breed id

		String lkup[] = new String[] { "NON-DICOM-1", "L-80A78", "L-80A80", "NON-DICOM-36", "NON-DICOM-2", "NON-DICOM-3",
				"L-80A81", "NON-DICOM-4", "L-80A83", "NON-DICOM-5", "NON-DICOM-6", "NON-DICOM-36", "NON-DICOM-7",
				"NON-DICOM-8", "L-80A85", "L-80A86", "NON-DICOM-9", "NON-DICOM-10", "NON-DICOM-11", "NON-DICOM-12",
				"NON-DICOM-13", "NON-DICOM-14", "NON-DICOM-15", "NON-DICOM-16", "NON-DICOM-17", "NON-DICOM-18",
				"NON-DICOM-19", "NON-DICOM-20", "NON-DICOM-21", "L-80A89", "NON-DICOM-22", "NON-DICOM-23", "L-80A91",
				"L-80A93", "L-80A94", "NON-DICOM-24", "NON-DICOM-36", "NON-DICOM-36", "NON-DICOM-25", "NON-DICOM-26",
				"L-80A96", "L-80A97", "L-80A75", "NON-DICOM-27", "NON-DICOM-28", "NON-DICOM-29", "L-80A99",
				"NON-DICOM-30", "L-80AA1", "NON-DICOM-31", "L-80AA2", "NON-DICOM-32", "L-80AA4", "NON-DICOM-33",
				"NON-DICOM-34", "NON-DICOM-35", "L-80A76",

				"NON-DICOM-50", "NON-DICOM-51", "NON-DICOM-52", "NON-DICOM-52", "NON-DICOM-53", "NON-DICOM-54",
				"NON-DICOM-55", "NON-DICOM-55", "L-80974", "L-808B8", "NON-DICOM-56", "NON-DICOM-57", "NON-DICOM-58",
				"NON-DICOM-59", "NON-DICOM-60", "NON-DICOM-61", "NON-DICOM-62", "NON-DICOM-63", "NON-DICOM-64",
				"NON-DICOM-65", "NON-DICOM-65", "L-808FF", "L-808FF", "NON-DICOM-66", "L-80967", "L-80967", "L-80967",
				"L-80967", "L-807F2", "L-807E2", "NON-DICOM-67", "NON-DICOM-68", "NON-DICOM-69", "L-807E5",
				"NON-DICOM-70", "NON-DICOM-71", "NON-DICOM-72", "NON-DICOM-73", "NON-DICOM-74", "NON-DICOM-75",
				"NON-DICOM-76", "NON-DICOM-76", "NON-DICOM-77", "NON-DICOM-78", "NON-DICOM-78", "NON-DICOM-79",
				"NON-DICOM-80", "NON-DICOM-81", "NON-DICOM-82", "NON-DICOM-83", "NON-DICOM-84", "NON-DICOM-85",
				"NON-DICOM-85", "L-80992", "NON-DICOM-86", "L-80985", "NON-DICOM-87", "NON-DICOM-88", "NON-DICOM-89",
				"NON-DICOM-89", "NON-DICOM-89", "NON-DICOM-90", "NON-DICOM-91", "NON-DICOM-92", "NON-DICOM-93",
				"NON-DICOM-93", "NON-DICOM-94", "NON-DICOM-95", "NON-DICOM-96", "NON-DICOM-97", "NON-DICOM-98",
				"NON-DICOM-96", "NON-DICOM-116", "NON-DICOM-99", "NON-DICOM-99", "NON-DICOM-100", "NON-DICOM-101",
				"NON-DICOM-102", "NON-DICOM-103", "NON-DICOM-104", "NON-DICOM-105", "NON-DICOM-105", "NON-DICOM-106",
				"NON-DICOM-107", "NON-DICOM-108", "NON-DICOM-109", "NON-DICOM-109", "NON-DICOM-109", "NON-DICOM-110",
				"NON-DICOM-111", "NON-DICOM-112", "NON-DICOM-112", "NON-DICOM-113", "NON-DICOM-114", "NON-DICOM-115",
				"L-808A2", "NON-DICOM-116", "NON-DICOM-117", "NON-DICOM-118", "NON-DICOM-119", "NON-DICOM-120",
				"NON-DICOM-121", "NON-DICOM-122", "NON-DICOM-123", "NON-DICOM-124", "NON-DICOM-125", "NON-DICOM-125",
				"NON-DICOM-125", "NON-DICOM-126", "NON-DICOM-127", "NON-DICOM-128", "NON-DICOM-129", "NON-DICOM-130",
				"NON-DICOM-130", "NON-DICOM-131", "NON-DICOM-131", "NON-DICOM-132", "NON-DICOM-133", "NON-DICOM-134",
				"NON-DICOM-134", "NON-DICOM-135", "NON-DICOM-136", "NON-DICOM-136", "NON-DICOM-137", "L-80951",
				"NON-DICOM-138", "NON-DICOM-139", "L-809E7", "NON-DICOM-140", "NON-DICOM-141", "NON-DICOM-142",
				"NON-DICOM-143", "NON-DICOM-144", "NON-DICOM-145", "NON-DICOM-146", "NON-DICOM-147", "NON-DICOM-148",
				"NON-DICOM-149", "NON-DICOM-150", "NON-DICOM-151", "NON-DICOM-152", "NON-DICOM-208", "NON-DICOM-153",
				"NON-DICOM-154", "NON-DICOM-155", "NON-DICOM-156", "NON-DICOM-156", "NON-DICOM-157", "NON-DICOM-158",
				"NON-DICOM-159", "NON-DICOM-159", "L-809D3", "NON-DICOM-160", "NON-DICOM-160", "NON-DICOM-161",
				"NON-DICOM-162", "NON-DICOM-162", "NON-DICOM-163", "NON-DICOM-164", "NON-DICOM-165", "NON-DICOM-166",
				"NON-DICOM-167", "NON-DICOM-168", "NON-DICOM-169", "NON-DICOM-169", "NON-DICOM-170", "NON-DICOM-171",
				"NON-DICOM-162", "NON-DICOM-202", "NON-DICOM-172", "NON-DICOM-173", "NON-DICOM-174", "NON-DICOM-175",
				"NON-DICOM-176", "NON-DICOM-176", "NON-DICOM-228", "NON-DICOM-65", "NON-DICOM-228", "NON-DICOM-177",
				"NON-DICOM-178", "NON-DICOM-179", "NON-DICOM-228", "NON-DICOM-180", "NON-DICOM-180", "NON-DICOM-183",
				"NON-DICOM-182", "NON-DICOM-181", "NON-DICOM-184", "L-807E9", "NON-DICOM-185", "NON-DICOM-186",
				"NON-DICOM-187", "NON-DICOM-188", "NON-DICOM-189", "NON-DICOM-190", "NON-DICOM-191", "NON-DICOM-191",
				"L-808A8", "L-808A8", "NON-DICOM-192", "NON-DICOM-193", "NON-DICOM-193", "NON-DICOM-194",
				"NON-DICOM-195", "NON-DICOM-196", "NON-DICOM-212", "NON-DICOM-197", "NON-DICOM-198", "NON-DICOM-199",
				"NON-DICOM-200", "NON-DICOM-201", "NON-DICOM-202", "NON-DICOM-202", "L-809BD", "NON-DICOM-203",
				"NON-DICOM-203", "NON-DICOM-142", "NON-DICOM-204", "NON-DICOM-205", "NON-DICOM-206", "NON-DICOM-207",
				"NON-DICOM-208", "NON-DICOM-209", "NON-DICOM-210", "NON-DICOM-211", "NON-DICOM-212", "NON-DICOM-213",
				"NON-DICOM-214", "NON-DICOM-215", "NON-DICOM-216", "NON-DICOM-217", "NON-DICOM-218", "NON-DICOM-219",
				"NON-DICOM-220", "NON-DICOM-221", "NON-DICOM-222", "NON-DICOM-223",

				"NON-DICOM-224", "NON-DICOM-225", "NON-DICOM-228", "NON-DICOM-226", "NON-DICOM-125", "NON-DICOM-228",
				"NON-DICOM-227", "NON-DICOM-0", "L-8A1D5", "L-8A19E", "NON-DICOM-0", "NON-DICOM-0", "NON-DICOM-0",
				"L-80482", "NON-DICOM-0", "NON-DICOM-0", "NON-DICOM-0", "L-8A1E3", "NON-DICOM-0", "NON-DICOM-0",
				"L-8A16C", "L-8A1CD", "NON-DICOM-0", "NON-DICOM-0", "NON-DICOM-0", "NON-DICOM-0", "NON-DICOM-0",
				"L-804F4", "L-8A111", "NON-DICOM-0", "L-8A175", "NON-DICOM-0", "NON-DICOM-0", "L-8A112", "NON-DICOM-0",
				"L-8A161", "NON-DICOM-0", "NON-DICOM-0", "L-8040F", "NON-DICOM-0", "NON-DICOM-0", "L-8A1C4", "L-8A113",
				"L-8A1FC", "L-8A1FB", "L-8A1C6", "L-8A1F7", "L-8A1FF", "L-8A1F1", "L-8A1EF", "NON-DICOM-0", "L-80488",
				"NON-DICOM-0", "L-8A14A", "NON-DICOM-0", "NON-DICOM-0", "NON-DICOM-0", "L-8A1D1", "NON-DICOM-0",
				"L-804DA", "NON-DICOM-0", "L-8A195" };

		// Indexes past the end of the table give "". A negative index would raise
		// ArrayIndexOutOfBoundsException, but addPatients never passes one.
		if (patientType < lkup.length) {
			return lkup[patientType];
		} else
			return "";
	}

	/**
	 * Returns null, and stores nothing, when the file is missing, has an unlisted extension, or
	 * cannot be decoded. On success it creates one new single-image series under the given study,
	 * stamps it with the image time, writes the metadata, encodes the image into the series and
	 * saves it. It returns the in-memory wrapper, which the caller then places in a layout.
	 */
	private MediaItem addImageToStudy(StudyEntity study, String filename, long time) throws ApplicationException,
			OrmException, IOException {

		// The wait state is not cleared here; importImages clears it once all rows are done.
		this.guiService.setGuiWait(true);
		BufferedImage sourceImage = null;

		File F;
		F = new File(filename);
		if (F.exists() == false) {
			return null;
		}

		// The path is lowercased before each suffix test, so "SCAN.JPG" and "scan.jpg" both take
		// the JAI branch.
		if ((F.getPath().toLowerCase().endsWith(".jpg") == true)
				|| (F.getPath().toLowerCase().endsWith(".jpeg") == true)
				|| (F.getPath().toLowerCase().endsWith(".bmp") == true)
				|| (F.getPath().toLowerCase().endsWith(".tif") == true)
				|| (F.getPath().toLowerCase().endsWith(".tiff") == true)
				|| (F.getPath().toLowerCase().endsWith(".orig") == true)
				|| (F.getPath().toLowerCase().endsWith(".png") == true)) {

			// openWithJAI usually returns null instead of throwing, so the null check below
			// catches most decode failures. This catch only covers exceptions from the wait-state
			// call.
			try {
				sourceImage = openWithJAI(F);
			} catch (ApplicationException ae) {
				bug.logMessage(this, "File Open Exception encountered. SKIPPING");
				return null;
			}

		} else if ((F.getPath().toLowerCase().endsWith(".dcm") == true)
				|| (F.getPath().toLowerCase().endsWith(".dic") == true)) {

			try {
				sourceImage = openWithDICOM(F);
			} catch (ApplicationException ae) {
				bug.logMessage(this, "Open DICOM Exception encountered. SKIPPING");
				return null;
			}
		} else {
			return null;
		}

		bug.logMessage(this, "creating wrapper...");

		ImageWrapper mi = new ImageWrapper();
		if (sourceImage != null) {
			mi.setSourceImage(sourceImage);
			bug.logMessage(this, "storing in series...");

			// The series is created first because its id is passed to the metadata update. The
			// metadata update, encoding and updateSeries then run in that order, so the stored
			// series carries both the image and its timestamp.
			SingleImageSeriesEntity series = this.seriesDAO.createSingleImageSeries(study.getId());

			series.setCreatedTimestamp(time);

			this.metaDataTransferService.updateMetaData(mi, series.getId());
			this.seriesDAO.encodeMediaItem(series, mi);

			this.seriesDAO.updateSeries(series);
			bug.logMessage(this, "done Adding Image to the Study.");

			// return image
			return mi;

		} else
			return null;

	}

	/**
	 * Decodes any JAI-readable file through a seekable stream. It returns null on any failure
	 * instead of throwing. When the raster's band count differs from the color space's component
	 * count, the samples are copied into a standard gray or BGR BufferedImage so later code sees a
	 * consistent image.
	 */
	private BufferedImage openWithJAI(File F) throws ApplicationException {

		BufferedImage sourceImage = null;

		this.guiService.setGuiWait(true);
		FileSeekableStream stream = null;

		try {
			stream = new FileSeekableStream(F);
		} catch (IOException ioe) {
			bug.logMessage(this, "Error Opening file... SKIPPING.");
			return null;
		}

		try {
			// open with JAI
			RenderedOp rOp = JAI.create("stream", stream);

			// convert to buffered image
			sourceImage = rOp.createInstance().getAsBufferedImage();

			// Example: a byte image with gray and alpha bands has 2 raster bands but 1 color-space
			// component. It is copied into a TYPE_BYTE_GRAY image, and because the copy stops at
			// the smaller band count (1), only the gray band is kept.
			int rNumBands = sourceImage.getData().getNumBands();
			int csNumBands = sourceImage.getColorModel().getColorSpace().getNumComponents();

			bug.logMessage(this, "Raster bands=" + rNumBands + ", ColorSpace components = " + csNumBands);

			if (rNumBands != csNumBands) {
				// create new image
				BufferedImage newSourceImage = null;
				int datatype = sourceImage.getData().getDataBuffer().getDataType();
				int width = sourceImage.getWidth();
				int height = sourceImage.getHeight();

				// create new image based upon the data type size and the
				// number of bands
				if (rNumBands == 1 || rNumBands == 2) {
					if (datatype == DataBuffer.TYPE_BYTE) {
						newSourceImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
					} else {
						newSourceImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
					}
				} else if (rNumBands == 3 || rNumBands == 4) {
					// The raster of TYPE_3BYTE_BGR exposes bands in red, green, blue order, so
					// copying by band index keeps the channel order. A fourth source band is
					// dropped.
					newSourceImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				} else {
					bug.logMessage(this, "Error Opening file... SKIPPING.");
					return null;
				}

				// grabs references to tmpRaster
				WritableRaster newR = newSourceImage.getRaster();
				Raster r = sourceImage.getData();

				// do a smart copy of the data into the new image
				for (int h = 0; h < height; h++) {
					for (int w = 0; w < width; w++) {
						// The copy stops at the smaller of the two band counts, so sources with
						// extra bands are cut down and no out-of-range band is ever read.
						for (int band = 0; band < newR.getNumBands() && band < r.getNumBands(); band++) {
							newR.setSample(w, h, band, r.getSample(w, h, band));
						}
					}
				}

				// use the new source image
				sourceImage = newSourceImage;

			}
		} catch (Exception e) {
			bug.logMessage(this, "openWithJAI Exception found." + e.getLocalizedMessage());
			return null;
			
		} finally {
			// The stream is closed on every exit after it has been opened, including the early
			// null returns inside the try.
			try {
				stream.close();
			} catch (IOException ioe) {
				bug.logMessage(this, "Error closing file.");
			}
		}

		return sourceImage;
	}

	/**
	 * Reads the whole file with DicomCodec and returns the decoded image. It returns null when
	 * reading throws or when no image was produced. The cast requires getReadImage to hand back a
	 * BufferedImage.
	 */
	private BufferedImage openWithDICOM(File F) throws ApplicationException {

		this.guiService.setGuiWait(true);
		BufferedImage sourceImage = null;
		bug.logMessage(this, "Reading DICOM file: " + F.getPath());
		DicomCodec dc = new DicomCodec();
		Object readImage = null;
		try {
			dc.readFile(F);
			readImage = dc.getReadImage();
		} catch (Exception e) {
			bug.logMessage(this, "openWithDICOM Exception found.");
			return null;
		}

		if (readImage != null) {
			sourceImage = (BufferedImage) readImage;
		} else {
			bug.logMessage(this, "BAD DICOM File:" + F.getName() + " - SKIPPING.");
			return null;
		}

		return sourceImage;
	}

	/**
	 * Assigns the media item to the given placeholder of a layout, replacing any
	 * placeholder it already had in that layout, and saves the item.
	 * 
	 * @param newMedia
	 * @param layoutName
	 * @param id
	 * @throws ApplicationException
	 */
	private void addLayoutPlaceholderToMedia(MediaItem newMedia, String layoutName, String id) throws ApplicationException {

		// Each layout can hold this item in only one placeholder: entries for the same layout are
		// removed before the new one is added. Entries for other layouts are kept.
		this.guiService.setGuiWait(true);
		LayoutPlaceholderDO lpdo = new LayoutPlaceholderDO(layoutName, id);

		// Retrieve the list
		List<LayoutPlaceholderDO> placeholderList = newMedia.getLayoutPlaceholderList();

		// Loop thru all elements of the array
		// Removing any elements that match the data in the layoutName
		for (int lp = placeholderList.size() - 1; lp >= 0; lp--) {
			LayoutPlaceholderDO phDO = placeholderList.get(lp);
			if (phDO.getLayoutName().equals(layoutName)) {
				// Remove it from list
				placeholderList.remove(phDO);
				// Signal something is dirty
				newMedia.setDirtyFlag(true);
			}
		}

		// Add appropriate item to it
		placeholderList.add(lpdo);

		// Signal something has changed, force resave of metadata
		newMedia.setDirtyFlag(true);

		// Save the item
		try {
			// Commit the changes to the database
			try {
				// Metadata is updated before updateMediaItem so the saved item carries the new
				// placeholder list.
				this.metaDataTransferService.updateMetaData(newMedia, null);
				this.seriesDAO.updateMediaItem(newMedia, true, false);
			} catch (ApplicationException ae) {

				// The retry clears the whole placeholder list, including the entry just added, so
				// after a retry the item is saved with no placeholders. A second
				// ApplicationException propagates to the caller. OrmException and IOException from
				// either attempt are only logged.
				bug.logMessage(this, "AddtoPlaceholder Application Exception found.");
				bug.logMessage(this, "Try calling update meta data again.");
				newMedia.getLayoutPlaceholderList().clear();
				this.metaDataTransferService.updateMetaData(newMedia, null);
				this.seriesDAO.updateMediaItem(newMedia, true, false);

			}
		} catch (OrmException oe) {
			bug.logMessage(this, "AddtoPlaceholder ORM Exception found.");

		} catch (IOException ie) {
			bug.logMessage(this, "AddtoPlaceholder IO Exception found.");
		}

	}

	/**
	 * Reads every Providers row and creates one provider per row with a usable name, recording new
	 * ids in Providers. Rows whose name is null, "", "*", "(None)" or "ertyu" get an empty entry
	 * instead, and the first such row creates a default provider unless the stored provider names
	 * already contain the expected default name. Address and phone fields are joined by plain
	 * concatenation: area code "555" and phone "1234" give "5551234", and a null column adds the
	 * text "null".
	 */
	public void importProviders() throws ClassNotFoundException, SQLException, ApplicationException, OrmException {
		String providerName = "ProviderName";
		String providerId = "ProviderID";
		String providerAddress1 = "ProviderAddress1";
		String providerAddress2 = "ProviderAddress2";
		String providerCity = "ProviderCity";
		String providerState = "ProviderState";
		String providerZip = "ProviderZip";
		String providerAreaCode = "ProviderAreaCode";
		String providerPhone = "ProviderPhone";
		String providerStar = "*";
		String providerNone = "(None)";
		String providerQwert = "ertyu";
		
		String providerFirst = "";
		String providerMiddle = "";
		String providerEmail = "";
		String ProviderID = "";
		int ProviderFlag = 0;
		int NTPID = 0;
		
		this.guiService.setGuiWaitText(myBundle.getString("access.status.message.importing.providers"));
		// Loading the driver class lets DriverManager resolve the jdbc:access URL built from the
		// chosen file. importPatients, importImages, markDatabase and isUpdated repeat this
		// pattern.
		Class.forName("com.hxtt.sql.access.AccessDriver");
		String file = newFile.getPath();
		String database = "jdbc:access:/" + file;
		Connection conn = DriverManager.getConnection(database, "", "");
		String cmd = "select * from Providers";
		// A scroll-insensitive result set is needed because the row count comes from jumping to
		// the last row and then returning to the start.
		Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		stmt.setMaxRows(0);
		ResultSet rs = stmt.executeQuery(cmd);
		rs.getMetaData();
		rs.last();
		// numrows is only used as the total for the progress bar.
		int numrows = rs.getRow();
		rs.beforeFirst();

		int row = 0;
		int ProvId = 0;
		String ProvName = "";
		// Entry 1 starts as "1" and is overwritten if the source contains a provider with Id 1.
		Providers[1] = "1";
		// Each existing provider's toString is compared with the default name, so the check relies
		// on that string form.
		List<String> ProviderNames = facilityDAO.retrieveAllProviders(false).stream().map(Object::toString).collect(java.util.stream.Collectors.toList());

		if (ProviderNames.contains("ProImage Default Provider")) {
			ProviderFlag = 0;
		} else
			ProviderFlag = 1;

		while (rs.next() == true) {
			row++;
			ProvName = rs.getString(providerName);
			if ((ProvName == null) || (ProvName.equals(providerStar)) || (ProvName.equals(providerQwert))
					|| (ProvName.equals(providerNone)) || (ProvName.equals(""))) {
				ProvId = rs.getInt("Id");
				Providers[ProvId] = "";
				if (ProviderFlag == 1) {
					// create the default provider once
					provider1 = this.facilityDAO.createProvider();
					provider1.setProviderId("123456789101112131415");
					provider1.setProviderLastName(myBundle.getString("access.default.provider.name"));
					this.facilityDAO.updateProvider(provider1);
					ProviderFlag = 0;
					defaultProviderID = provider1.getId();
				}

				guiService.setGuiWaitProgress(row, numrows);
				continue;
			}
			provider1 = this.facilityDAO.createProvider();
			NTPID = 0;
			provider1.setProviderId(rs.getString(providerId));
			provider1.setProviderFirstName(providerFirst);
			provider1.setProviderMiddleName(providerMiddle);
			provider1.setProviderLastName(ProvName);
			provider1.setProviderAddress1(rs.getString(providerAddress1) + rs.getString(providerAddress2));
			provider1.setProviderCity(rs.getString(providerCity));
			provider1.setProviderStateProvince(rs.getString(providerState));
			provider1.setProviderZipPostalCode(rs.getString(providerZip));
			provider1.setProviderPhone(rs.getString(providerAreaCode) + rs.getString(providerPhone));
			provider1.setProviderEmail(providerEmail);
			this.facilityDAO.updateProvider(provider1);
			NTPID = rs.getInt("Id");
			ProviderID = String.valueOf(provider1.getId().longValue());
			// A non-empty id string maps the source Id to the new provider; placeholder rows were
			// already mapped to "" above.
			if (ProviderID.isEmpty() == false) {

				Providers[NTPID] = ProviderID;

			}
			guiService.setGuiWaitProgress(row, numrows);
		}
		// The result set, statement and connection are closed only on normal completion; an
		// exception before this point leaves them open.
		rs.close();
		stmt.close();
		conn.close();
		this.guiService.setGuiWait(false);
	}

	/**
	 * Processes one result set of patient rows and skips rows whose name is null or "*". The name
	 * is split on commas and looked up with the SSN column. Example: "Smith,Rex" gives the lookup
	 * name "Smith, Rex". In vet format the owner's first name becomes "Smith" and the patient's
	 * first name "Rex". In dental format the patient's last name is "Smith" and first name "Rex".
	 * A name without a comma, like "Rex", is used whole.
	 */
	public void addPatients(ResultSet rs) throws ClassNotFoundException, SQLException, ApplicationException, OrmException {
		String patientName = "PatientName";
		String patientSSN = "SSN";
		String patientAddress1 = "Address1";
		String patientAddress2 = "Address2";
		String patientCity = "City";
		String patientState = "State";
		String patientZip = "Zip";
		String patientAreaCode = "AreaCode";
		String patientPhone = "PatientPhone";
		String patientAge = "Age";
		String patientSex = "Gender";
		String patientOfficePhone = "OfficePhone";
		String patientOfficeAreaCode = "OfficeAreaCode";
		String patientComment = "Comment";
		String patientType = "PatientType";
		String providerId = "ProviderID";

		String[] nameSplit = new String[10];
		rs.last();
		int rsRows = rs.getRow();
		rs.beforeFirst(); // move back before the first row.
		while (rs.next() == true) {
			this.guiService.setGuiWaitText(myBundle.getString("access.status.message.importing.patients") + " " + rs.getRow()
					+ "  of  " + rsRows);
			String name = rs.getString(patientName);
			bug.logMessage(this, "Adding patient: " + name);
			bug.logMessage(this, "Start Importing Patient:" + name);
			// Name checks come first: a null name would fail at split, and "*" rows are not
			// patients.
			if ((name != null) && (name.equals("*") == false)) {
				int PatId = 0;
				String PatientID = "";
				nameSplit = name.split(",");
				String Ssn = rs.getString(patientSSN);
				String name1 = "";
				if (nameSplit.length > 1) {
					name1 = nameSplit[0] + ", " + nameSplit[1];
				} else
					name1 = nameSplit[0];
				// An existing patient is reused, so re-running on the same data does not duplicate
				// patients whose SSN and name already match.
				patient = findPatient(Ssn, name1);
				if (patient == null) {
					// New owner and patient records are created only in vet or dental format.
					if (this.formatService.isVetFormat()) {
						owner1 = this.patientDAO.createOwner();
						owner1.setOwnerFirstName(nameSplit[0]);
						owner1.setOwnerMiddleName("");
						owner1.setOwnerLastName("");
						owner1.setOwnerAddress1(rs.getString(patientAddress1) + rs.getString(patientAddress2));
						owner1.setOwnerCity(rs.getString(patientCity));
						owner1.setOwnerStateProvince(rs.getString(patientState));
						owner1.setOwnerZipPostalCode(rs.getString(patientZip));
						owner1.setOwnerDayPhone(rs.getString(patientOfficeAreaCode) + rs.getString(patientOfficePhone));
						owner1.setOwnerEveningPhone(rs.getString(patientAreaCode) + rs.getString(patientPhone));
						owner1.setOwnerMobilePhone("");
						owner1.setOwnerResponsibleOrganization("");
						owner1.setOwnerInsurance("");
						owner1.setOwnerComments("");
						this.patientDAO.updateOwner(owner1);
						// Uses the provider id recorded by importProviders. An empty or missing
						// entry falls back to defaultProviderID.
						String pr = Providers[rs.getInt(providerId)];
						if ((pr != null) && (pr.equals("") == false)) {
							long provId = Long.parseLong(pr.trim());
							provider2 = facilityDAO.retrieveProvider(provId);
						} else
							provider2 = facilityDAO.retrieveProvider(this.defaultProviderID);

						patient = this.patientDAO.createPatient(owner1.getId(), provider2.getId());
						// The Age column is stored as the DOB value unchanged. 0 leaves the DOB
						// unset.
						long age = rs.getLong(patientAge);
						if (age != 0)
							patient.setPatientDOB(age);
						patient.setPatientId(Ssn);
						if (nameSplit.length > 1)
							patient.setPatientFirstName(nameSplit[1]);
						else
							patient.setPatientFirstName(nameSplit[0]);
						patient.setPatientMiddleName("");
						patient.setPatientLastName("");
						// Gender codes: 1 is M unaltered, 2 is F unaltered, 3 is M altered, 4 is F
						// altered, and anything else leaves both fields empty. For example, 3
						// gives "M" with "ALTERED".
						int sex = rs.getInt(patientSex);
						if (sex == 1) {
							patient.setPatientGender("M");
							patient.setPatientGenderNeutered("UNALTERED");
						} else if (sex == 2) {
							patient.setPatientGender("F");
							patient.setPatientGenderNeutered("UNALTERED");
						} else if (sex == 3) {
							patient.setPatientGender("M");
							patient.setPatientGenderNeutered("ALTERED");
						} else if (sex == 4) {
							patient.setPatientGender("F");
							patient.setPatientGenderNeutered("ALTERED");
						} else {
							patient.setPatientGender("");
							patient.setPatientGenderNeutered("");
						}
						// Breed comes from breedLookup for types above 0 and is "" for 0. Species
						// depends on the range: 1 to 57, 58 to 301, above 301, or "NON-DCM-Other"
						// for 0 and below. For example, type 60 gets the breed at table index 60
						// and the second species id.
						int patType = rs.getInt(patientType);
						String species = "";
						if (patType > 0) {
							String breedId = breedLookup(patType);
							patient.setPatientBreedId(breedId);
						}
						if (patType == 0)
							patient.setPatientBreedId("");
						if ((patType >= 1) && (patType <= 57))
							patient.setPatientSpeciesId("L-80A00");
						else if ((patType >= 58) && (patType <= 301))
							patient.setPatientSpeciesId("L-80700");
						else if (patType > 301)
							patient.setPatientSpeciesId("L-80400");
						else
							patient.setPatientSpeciesId("NON-DCM-Other");

						patient.setPatientBreedRegistrationNumber("");
						patient.setPatientBreedRegistryValue("");
						patient.setPatientColor("");
						patient.setPatientHeight(new Float(0));
						patient.setPatientIssuerOfPatientId("");
						patient.setPatientRFIDTag("");
						patient.setPatientWeight(new Float(0));
						patient.setPatientTypeOfPatientId("TEXT");
						patient.setPatientComments(rs.getString(patientComment));
						this.patientDAO.updatePatient(patient);
					} else if (this.formatService.isDentalFormat()) {
						owner1 = this.patientDAO.createOwner();
						owner1.setOwnerAddress1(rs.getString(patientAddress1) + rs.getString(patientAddress2));
						owner1.setOwnerCity(rs.getString(patientCity));
						owner1.setOwnerStateProvince(rs.getString(patientState));
						owner1.setOwnerZipPostalCode(rs.getString(patientZip));
						owner1.setOwnerDayPhone(rs.getString(patientOfficeAreaCode) + rs.getString(patientOfficePhone));
						owner1.setOwnerEveningPhone(rs.getString(patientAreaCode) + rs.getString(patientPhone));
						this.patientDAO.updateOwner(owner1);
						String pr = Providers[rs.getInt(providerId)];
						if ((pr != null) && (pr.equals("") == false)) {
							long provId1 = Long.parseLong(pr.trim());
							provider2 = facilityDAO.retrieveProvider(provId1);
						} else
							provider2 = facilityDAO.retrieveProvider(this.defaultProviderID);

						patient = this.patientDAO.createPatient(owner1.getId(), provider2.getId());
						long age = rs.getLong(patientAge);
						if (age != 0)
							patient.setPatientDOB(age);
						patient.setPatientId(rs.getString(patientSSN));
						if (nameSplit.length > 1) {
							patient.setPatientFirstName(nameSplit[1]);
							patient.setPatientLastName(nameSplit[0]);
						} else {
							patient.setPatientFirstName(nameSplit[0]);
							patient.setPatientLastName("");
						}
						patient.setPatientMiddleName("");
						int sex = rs.getInt(patientSex);
						if (sex == 1)
							patient.setPatientGender("M");
						else if (sex == 2)
							patient.setPatientGender("F");
						else
							patient.setPatientGender("");

						patient.setPatientComments(rs.getString(patientComment));
						this.patientDAO.updatePatient(patient);
					}
				}
				// The mapping is recorded for reused and new patients alike, so images of
				// already-present patients still find their target.
				PatId = rs.getInt("PatientID");
				PatientID = String.valueOf(patient.getId().longValue());
				Patients[PatId] = PatientID;
			}
		}
	}

	/**
	 * Finds patients by id. With no match it returns null. With exactly one match it returns that
	 * patient whatever the name. With several matches it returns the last one whose list name
	 * equals name ignoring case, or null if none does. Example: two patients with id "123" named
	 * "Smith, Rex" and "Smith, Max", looked up with "smith, rex", return the first.
	 */
	private PatientEntity findPatient(String patId, String name) throws ApplicationException, OrmException {

		List<PatientListDTO> dtos;
		PatientEntity foundPatient = null;
		dtos = this.patientDAO.retrieveAllPatientsWithId(patId);

		if (dtos.isEmpty()) {

			return foundPatient;

		}

		/**
		 * If our list contains only 1 patient, go ahead and take it
		 */
		if (dtos.size() == 1) {

			PatientListDTO dto = dtos.get(0);
			foundPatient = this.patientDAO.retrievePatient(dto.getId());

		}

		/**
		 * If we go more than 1 item, loop thru them and find a match
		 */
		else {

			for (PatientListDTO dto : dtos) {

				String personName = dto.getName();

				if (personName.equalsIgnoreCase(name)) {

					foundPatient = this.patientDAO.retrievePatient(dto.getId());

				}

			}

		}

		return foundPatient;

	}

	/**
	 * Runs the Patients query and passes each result set it returns to addPatients. The fetch size
	 * of 1000 is only a hint to the driver about how many rows to pull at once.
	 */
	public void importPatients() throws ClassNotFoundException, SQLException, ApplicationException, OrmException {

		this.guiService.setGuiWaitText(myBundle.getString("access.status.message.importing.patients"));
		Class.forName("com.hxtt.sql.access.AccessDriver");
		String file = newFile.getPath();
		String database = "jdbc:access:/" + file;
		Connection conn = DriverManager.getConnection(database, "", "");
		String cmd = "select * from Patients";
		Statement stmt2 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		stmt2.setFetchSize(1000);
		boolean returnValue = stmt2.execute(cmd);
		if (returnValue == true) {
			ResultSet rs2 = stmt2.getResultSet();
			rs2.setFetchSize(1000);
			addPatients(rs2);
			while (true) {

				// getMoreResults closes the current result set before moving on, so only the last
				// one is closed after the loop.
				if (stmt2.getMoreResults() == true) {
					rs2 = stmt2.getResultSet();
					addPatients(rs2);
				} else
					break;
			}
			rs2.close();
		}

		stmt2.close();
		conn.close();
		this.guiService.setGuiWait(false);
	}

	/**
	 * Creates one new facility per run. It then walks the Images rows, skipping those with
	 * RecycleBin "1" and those whose patient was not imported. Each image goes into the first
	 * existing study of its patient created within STUDY_DELTA_TIME of the image date, or into a
	 * new study. After that the file is decoded, stored and placed in a layout slot from the
	 * Image2Position column.
	 */
	public void importImages() throws ClassNotFoundException, SQLException, ApplicationException, OrmException, IOException,
			ParseException {
		String imageDate = "ImageDate";
		String image2Position = "Image2Position";
		String imagePathName = "ImagePathName";
		String imageFileName = "ImageFileName";
		String patientId = "PatientId";
		String recycleBin = "RecycleBin";

		this.guiService.setGuiWaitText(myBundle.getString("access.status.message.importing.images"));
		this.guiService.setGuiWait(true);
		Class.forName("com.hxtt.sql.access.AccessDriver");
		String file = newFile.getPath();
		String dat2 = "jdbc:access:/" + file;
		Connection conn = DriverManager.getConnection(dat2, "", "");
		try {
		String cmd = "select * from Images";
		// Scrolling is needed for the last-row count used in the progress text.
		Statement stmt2 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		stmt2.setFetchSize(1000);
		ResultSet rs2 = stmt2.executeQuery(cmd);
		rs2.last();
		int numrows2 = rs2.getRow();
		rs2.beforeFirst();
		int rsRows = 0;

		this.facility1 = this.facilityDAO.createFacility();

		facility1.setFacilityName(myBundle.getString("access.default.facility.name"));

		this.facilityDAO.updateFacility(facility1);
		while (rs2.next() == true) {
			String rbin = rs2.getString(recycleBin);
			rsRows++;

			this.guiService.setGuiWaitText(myBundle.getString("access.status.message.importing.images") + " " + rsRows + "  of  "
					+ numrows2);
			bug.logMessage(this, "Start Importing Image:" + rs2.getString(imageFileName));
			if ("1".equals(rbin)) {
				bug.logMessage(this, "Skipped Image: " + rs2.getString(imageFileName));
			} else {

				int PatientId = rs2.getInt(patientId);
				// Entries are null for patients skipped or never seen by addPatients.
				String PatId = Patients[PatientId];
				if (PatId != null) {
					long NTPPatId = Long.parseLong(PatId.trim());
					patient = this.patientDAO.retrievePatient(NTPPatId);

					String date1 = rs2.getString(imageDate);

					// Parsed with the "yyyy-MM-dd HH:mm:ss" pattern. A value that does not match
					// throws ParseException, which ends the whole import and is reported by
					// commandOKButton.
					long time = format.parse(date1).getTime();
					// time is in milliseconds
					Long createdTimestamp = new Long(time);

					// Iterate thru patient's studies.
					study = null;
					// STUDY_DELTA_TIME is 32 hours, or 115,200,000 ms. An image taken 26 hours
					// after a study's timestamp joins that study, while one 40 hours later does
					// not. The first matching study found is used.
					for (StudyListDTO sdto : this.studyDAO.retrieveStudiesForPatient(patient.getId())) {
						// Load the study.
						StudyEntity st = this.studyDAO.retriveStudy(sdto.getId());
						// Check study date.
						if (Math.abs(createdTimestamp - st.getCreatedTimestamp().longValue()) < STUDY_DELTA_TIME) {
							// This will be the study for the image
							study = st;
							break;
						}
					}
					if (study == null) {
						study = this.studyDAO.createStudy(patient.getId(), facility1.getId());
						study.setCreatedTimestamp(createdTimestamp);
					}
					// force the change
					this.studyDAO.updateStudy(study);

					MediaItem mi = null;

					// Nothing is inserted between currentDir and ImagePathName, so the column
					// value must start with a separator. Example: "D:\data" + "\Images" + "\" +
					// "x.jpg" becomes "D:/data/Images/x.jpg" after the replace.
					String fileName = this.currentDir + rs2.getString(imagePathName) + "\\" + rs2.getString(imageFileName);
					fileName = fileName.replace("\\", "/");
					try {
						mi = addImageToStudy(study, fileName, createdTimestamp);
					} catch (IOException ie) {
						bug.logMessage(this, "ImportImages IO Exception found.");
					}

					if (mi != null) {
						try {
							// An ApplicationException while placing the image is only logged, so
							// the image stays stored and the loop goes on.
							int layoutIndex = rs2.getInt(image2Position);
							addPlaceholder(layoutIndex, mi);
						} catch (ApplicationException ae) {
							bug.logMessage(this, "ImportImages Application Exception occured during AddPlaceholder." + ae);
						}
					} else
						bug.logMessage(this, "ImportImages - mi = NULL.");
					bug.logMessage(this, "Image added to patient:" + patient);
					bug.logMessage(this, "Done Importing Image: " + rs2.getString(imageFileName));
				} else {
					bug.logMessage(this, "No Patient Found for Image:" + rs2.getString(imageFileName));
				}
			}
		}

		rs2.close();
		stmt2.close();
		} finally {
		// The connection is closed even when a row throws, but the wait state is then left set
		// until reportImportError clears it.
		conn.close();
		}
		this.guiService.setGuiWait(false);
	}

	/**
	 * Reports whether any series of the patient has a created timestamp equal to the given
	 * milliseconds; the first exact match ends the search.
	 */
	private boolean alreadyImportedImage(long patientId, long createdTimestamp) throws ApplicationException, OrmException,
			IOException {
		boolean found = false;
		for (MediaSourceWrapper mw : this.seriesDAO.retrieveAllSeriesFromPatient(patientId, false, false)) {
			if (this.seriesDAO.retrieveSeries(mw.getMedia().getSeriesId()).getCreatedTimestamp().equals(createdTimestamp)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Writes "Imported" into the type column of SetupTable's first row through an updatable result
	 * set. isUpdated later reads that value to refuse a second import of the same file. The
	 * completion dialog is shown before the connection is closed.
	 */
	private void markDatabase() throws ClassNotFoundException, SQLException, ApplicationException, OrmException,
			IOException, ParseException {

		Class.forName("com.hxtt.sql.access.AccessDriver");
		String file = newFile.getPath();
		String dat = "jdbc:access:/" + file;
		Connection conn = DriverManager.getConnection(dat, "", "");
		String cmd = "select * from SetupTable";
		Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = stmt.executeQuery(cmd);
		rs.first();
		rs.updateString("type", "Imported");
		rs.updateRow();
		JOptionPane.showMessageDialog(null, myBundle.getString("access.popup.message.done"),
				myBundle.getString("access.menu.text"), JOptionPane.PLAIN_MESSAGE);
		rs.close();
		stmt.close();
		conn.close();
	}

	/**
	 * Reads SetupTable's first row. It returns true only when type equals "Imported" ignoring
	 * case, and as a side effect clears version67 when szValue is present and not "V6.7".
	 */
	private boolean isUpdated() throws ClassNotFoundException, SQLException, ApplicationException, OrmException, IOException,
			ParseException {
		int cnt = 0;
		Class.forName("com.hxtt.sql.access.AccessDriver");
		String file = newFile.getPath();
		String database = "jdbc:access:/" + file;
		Connection conn = DriverManager.getConnection(database, "", "");
		String cmd = "select * from SetupTable";
		Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = stmt.executeQuery(cmd);
		boolean result;
		rs.first();
		String type = rs.getString("type");
		String config = rs.getString("szValue");
		if (config != null){
			if (config.equals("V6.7") == false) {
				version67 = false;
			}
		}
		if (type == null)
			result = false;
		else if (type.equalsIgnoreCase("Imported") == true)
			result = true;
		else
			result = false;
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Builds the import dialog, connects its buttons, and makes closing the window reset
	 * ourViewFrame so the menu can open it again. Import is offered only when the app is not in
	 * viewer-only mode, the license is full version and not sales mode, and the driver jar exists.
	 * Otherwise an explanatory message is shown and OK is disabled.
	 */
	private void generateOurViewFrame() throws ApplicationException {

		ourViewFrame = new AccessDBFrame();

		if (this.formatService.isDentalFormat() == true) {

			ourViewFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));

		} else if (this.formatService.isVetFormat() == true) {

			ourViewFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));

		}

		// SETUP BUTTON HOOKS
		ourViewFrame.OKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {

				try {
					try {
						commandOKButton();
					} catch (OrmException e) {

						ormService.handleOrmException(e);

					}
				} catch (ApplicationException ae) {
					bug.logMessage(this, ae.getUserMessage());
				}
			}
		});

		ourViewFrame.CancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {

				try {
					try {
						cancelCommand();
					} catch (OrmException e) {

						ormService.handleOrmException(e);

					}
				} catch (ApplicationException ae) {
					bug.logMessage(this, ae.getUserMessage());
				}

			}
		});

		ourViewFrame.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent arg0) {
			}

			public void windowClosed(WindowEvent arg0) {
				// DISPOSE_ON_CLOSE, set below, makes closing the window fire this event, which
				// re-enables the menu item's check.
				ourViewFrame = null;
			}

			public void windowClosing(WindowEvent arg0) {
			}

			public void windowDeactivated(WindowEvent arg0) {
			}

			public void windowDeiconified(WindowEvent arg0) {
			}

			public void windowIconified(WindowEvent arg0) {
			}

			public void windowOpened(WindowEvent arg0) {
			}
		});

		access_lib = new File("C:/WINDOWS/system32/Access_JDBC30.jar").exists();

		ourViewFrame.setLocationRelativeTo(null);

		ourViewFrame.setTitle(myBundle.getString("access.menu.text"));

		ourViewFrame.jLabel1.setText(myBundle.getString("access.import.warning.message1"));

		// All three license and mode conditions must hold before the driver jar is even
		// considered.
		if ((this.modeService.isViewerOnlyMode() == false) && 
				(licenseService.isFullVersionMode() == true) && (this.licenseService.isSalesMode() == false)) {
			if (access_lib == true) {
				ourViewFrame.proimageMessage.setText("<html>" + "<br />" + myBundle.getString("access.import.warning.message2")
						+ "<br />" + myBundle.getString("access.import.warning.message3") + "<br />" + "<br />"
						+ myBundle.getString("access.import.warning.message4") + "<br />"
						+ myBundle.getString("access.import.warning.message5") + "<br />"
						+ myBundle.getString("access.import.warning.message6") + "<br />" + "<br />"
						+ myBundle.getString("access.import.warning.message7") + "<br />"
						+ myBundle.getString("access.import.warning.message8") + "<br />"
						+ myBundle.getString("access.import.warning.message9") + "<br />" + "<br />"
						+ myBundle.getString("access.import.warning.message10") + "<html>");
			} else {
				ourViewFrame.proimageMessage.setText("<html>" + myBundle.getString("access.import.warning.message1") + "<br />"
						+ myBundle.getString("access.import.warning.message11") + "<br />"
						+ myBundle.getString("access.import.warning.message12") + "<br />"
						+ myBundle.getString("access.import.warning.message13") + "<html>");
				ourViewFrame.OKButton.setEnabled(false);
			}
		} else {
			ourViewFrame.proimageMessage.setText("<html>" + "<br />" + myBundle.getString("access.import.warning.message16")
					+ "<html>");
			ourViewFrame.OKButton.setEnabled(false);
		}

		ourViewFrame.setResizable(false);

		// Tells us what happens when the close button is pressed on the frame
		ourViewFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Size frame to pack whatever threw in it
		ourViewFrame.pack();

		ourViewFrame.validate();

		ourViewFrame.repaint();

		// Show the import dialog
		ourViewFrame.setVisible(true);

	}

	/**
	 * Returns the chosen file, or null when the dialog is not approved. The chooser's directory
	 * becomes currentDir for image paths. The extension filter matches "mdb" regardless of case,
	 * and the all-files filter stays available.
	 */
	private File openFile() throws ApplicationException {

		// open a filechooser to pick file
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(true);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("mdb", "MDB"));

		// set a default working directory
		fc.setCurrentDirectory(newFile);

		// return "open file" dialog
		if (fc.showOpenDialog(Application.getJFrame()) == JFileChooser.APPROVE_OPTION) {
			File newFile1 = fc.getSelectedFile();
			this.currentDir = fc.getCurrentDirectory();
			return newFile1;
		}
		return null;

	}

	/**
	 * Adds up the lengths of all files below the directory, recursing into subdirectories. It
	 * expects a directory, because listFiles returns null for a plain file.
	 */
	static long getFileSize(File inputFile) {
		long size = 0;
		File[] files = inputFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size += getFileSize(files[i]);
			} else {
				size += files[i].length();

			}
		}
		return size;
	}

	/**
	 * Measures currentDir, then adds up free space across the file volumes, counting a drive
	 * letter once when it differs from the previous volume's letter. Only consecutive volumes on
	 * the same letter are merged. The loop's last pass, where i exceeds the volume count, does
	 * nothing. It returns true when 95 percent of the free space exceeds 1.5 times the folder
	 * size: a 10 GB folder passes with 16 GB free (15.2 > 15) but not with 15 GB (14.25 < 15).
	 */
	private boolean checkSpaceRequirement() throws ApplicationException, IOException {

		long folderSpace = 0L;
		boolean flag = false;
		folderSpace = getFileSize(currentDir);
		char previousChar = 'A';

		this.guiService.setGuiWaitText("Checking Space Requirement. Please wait, this could take a few minutes...");

		// get Free Space for every drive that has one or more volumes

		long totalDiskSpace = 0;
		for (int i = 1; i <= (this.dfsService.getFileVolumes().size() + 1); i++) {

			if (i <= this.dfsService.getFileVolumes().size()) {
				// retrieve the root directory
				FileVolume volume = this.dfsService.getFileVolumes().get(i - 1);
				String path = volume.getRootDirectory().getPath();
				char Drive = volume.getRootDirectory().getPath().charAt(0);
				File spaceDirectory = new File(path);

				if (Drive != previousChar) {
					totalDiskSpace += spaceDirectory.getFreeSpace();
					previousChar = Drive;
				}
			}
		}

		if (totalDiskSpace > folderSpace) { // Check disk space
			if (totalDiskSpace * 0.95 > folderSpace * 1.5) { // Check disk space
																// remaining.
				flag = true;
			}
		}
		this.guiService.setGuiWait(false);

		return flag;
	}

	/**
	 * Closes the dialog first, then picks a file and runs the four import steps only if the file
	 * is new to the importer, has the right version and fits on disk. Each checked exception type
	 * is shown to the user through reportImportError. A cancelled chooser leaves newFile null and
	 * ends silently.
	 */
	private void commandOKButton() throws ApplicationException, OrmException {
		ourViewFrame.setVisible(false);
		ourViewFrame.dispose();
		ourViewFrame = null;

		if (access_lib == true) {
			try {

				newFile = openFile();

			} catch (ApplicationException ae) {
				bug.logMessage(this, ae.getUserMessage());
			}

			if (newFile != null) {
				try {
				
					// isUpdated runs before version67 is read in the same condition, so the
					// version flag reflects this file when it is checked.
					if ((isUpdated() == false) && (version67 == true)) {
						
						if (checkSpaceRequirement() == true) {
							importProviders();
							importPatients();
							importImages();
							markDatabase();
						} else
							JOptionPane.showMessageDialog(null, myBundle.getString("access.import.warning.memory"),
									myBundle.getString("access.menu.text"), JOptionPane.PLAIN_MESSAGE);
					} else if (version67 != true) {
						JOptionPane.showMessageDialog(null, myBundle.getString("access.import.warning.message15"),
								myBundle.getString("access.menu.text"), JOptionPane.PLAIN_MESSAGE);
					} else
						JOptionPane.showMessageDialog(null, myBundle.getString("access.import.warning.message14"),
								myBundle.getString("access.menu.text"), JOptionPane.PLAIN_MESSAGE);

				} catch (IOException e) {
					reportImportError("IO Exception encountered");
				} catch (ClassNotFoundException e) {
					reportImportError("Class Not Found Exception encountered");
				} catch (SQLException e) {
					reportImportError("SQL Exception encountered");
				} catch (OrmException e) {
					reportImportError("ORM Exception encountered");
				} catch (ApplicationException e) {
					reportImportError("Application Exception encountered");
				} catch (ParseException e) {
					reportImportError("Parse Exception encountered");
				}

			}
		}
	}

	/**
	 * Closes the dialog and clears the reference so the menu can open a fresh one.
	 */
	private void cancelCommand() throws ApplicationException, OrmException {
		ourViewFrame.setVisible(false);
		ourViewFrame.dispose();
		ourViewFrame = null;

	}

	/**
	 * Clears the wait state before showing the error so the interface does not stay in its busy
	 * state behind the dialog.
	 */
	private void reportImportError(String message) throws ApplicationException {
		bug.logMessage(this, message);
		this.guiService.setGuiWait(false);
		JOptionPane.showMessageDialog(null, message, myBundle.getString("access.menu.text"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns a fixed start day at the current time of day, plus a random offset of up to 356 days
	 * in milliseconds. The product is computed in double, so it cannot overflow before the cast.
	 */
	private Long getRandomDate() {
		Calendar startRandomGen = Calendar.getInstance();
		startRandomGen.set(2008, 00, 01);
		long randomTime = startRandomGen.getTimeInMillis();
		long randomaddDays = (long) (Math.random() * 356 * 24 * 3600 * 1000);
		randomTime = randomTime + randomaddDays;
		return new Long(randomTime);
	}

}
