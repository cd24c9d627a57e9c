package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.file.FileVolume;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.license.LicenseModule;
import com.renreria.lisa.modules.license.StringEncrypter;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Class <code>AcquireMediaModule</code> provides oversight of the acquisition
 * process.
 *
 * <p>It essentially is the central controller for the image acquisition
 * process.</p>
 */
public class AcquireMediaModule extends Module implements View,
		DeviceDriverListener, SchematicEventListener, MediaSource,
		ThumbnailClickedListener, PreferenceListener, PatientListener,
		PropertiesListener, AcquireMediaService {

	/** Constant size for image thumbnails. */
	static private final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

	private boolean automaticOverlays;

	private String overlayTemplate;

	private String pedioAge;


	private DebuggerService bug;

	private GuiService guiService;

	private PropertiesService propertiesService;

	private OrmService ormService;

	private SeriesDAO seriesDAO;
	private ResourceBundle myBundle = null;
	private LicenseModule licenseModule;
	private DistributedFileSystemService dfsService;
	StringEncrypter stringEncrypter;
	/** The Swing JPanel. */
	private AcquireGuiPanel ourViewPanel = null;

	/** the currently active placeholder */
	private Placeholder currentPlaceholder = null;

	/** Auto mode is active */
	private boolean autoModeActive = false;

	/** Capture mode is active */
	private boolean captureModeActive = false;

	/** Default capture mode : single of sequence */
	private String captureMode = null;

	/** Default tooth numbering system */
	private String toothNumbering = null;

	/** List of acquire media listeners. */
	private transient ArrayList<AcquireMediaListener> acquireMediaListenerList;

	
	
	public boolean isThirtyTrialMode() {
		
		String allString = null;
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		Date currentDate = null;
		long diffDays = 0;
		String daysLeft = null;
		String salesPass = null;
		String fileName = "\\secondarydb\\";
		String sectionString = "winDriver";
		String fileExt = ".ini";
		String scanConfig = "modules/";
		File configurationsFileDir = new File(scanConfig);
		// If the modules directory cannot be created, no trial is granted.
		if (!configurationsFileDir.exists()) {
			boolean result = configurationsFileDir.mkdir();
			if (!result) {
				return false;
			}
		}
		String sectionOneValue = null;
		
		// The trial start date is kept encrypted and split across winDriver2, 4, 6 and 8 in the
		// modules directory. The existence of winDriver2 alone decides whether the trial has
		// already started.
		File curFile = new File(scanConfig + sectionString +  2 + fileExt);
		if (curFile.exists()) {
			curFile.getPath();
			curFile.getName();
			String strFileInfo = curFile.getParent();
			File[] root = File.listRoots();
			System.out.println("FileInformation:" + strFileInfo);
			strFileInfo = curFile.getAbsolutePath();
		
			Date storedExpDate = null;
			// the encrypted start date is split over four files
			for(int i=1; i<= 4;i++){
				String sectionString1 = licenseModule.readFileJoinString(scanConfig + sectionString + (i*2) + fileExt);
				if(sectionString1!=null){
					if(allString==null){
						allString = sectionString1;
					} else{
						allString+=sectionString1;	
					}
				} else 
					return false;
			}
			try{
				if(allString!=null){
					String logString =stringEncrypter.decrypt(allString);
					storedExpDate = df.parse(logString);		
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// The trial stays valid while no more than 30 days have passed since the stored date.
			long days = LicenseModule.getDaysDiff(new Date(), storedExpDate);
			if(days> 30){
				return false;
			}
			return true;
			}
		else
			if(configurationsFileDir.setWritable(true))	
			{
				String dt=null;
				int c=0;
				String tplusstring = null;
				String tplusc=null;
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				Date curDate = new Date();
				dt = sdf.format(curDate);
				allString = stringEncrypter.encrypt(dt); 
				int start=0;
				int end=0;
				int length =allString.length();
				// Each of the four files gets length/4 characters. For a 24-character cipher text
				// the pieces are [0,6), [6,12), [12,18) and [18,24).
				int partSize = length/4;
				end=partSize;
				// The first file written is winDriver2, the marker checked above. If a later write
				// fails, that marker remains, and the next call finds a part missing and returns
				// false.
				for(int i=1;i<= 4;i++){
					if(licenseModule.createFile(scanConfig + sectionString + (i*2) + fileExt,
							allString.substring(start,end))){
						start=end;
						end+=partSize;
					}
					else 
						return false;
				}
				JOptionPane.showMessageDialog(Application.getInstance(), 
						myBundle.getString("acquire.trail.mode.message") + 
							myBundle.getString("acquire.please.register.message"));
				// The directory is made read-only once all parts are written and the user has been
				// told about trial mode.
				configurationsFileDir.setReadOnly();
			}
			else
				return false;

			return true;
	}

	@Override
	public void launchSpeciesBreedForm(JDialog dlg) throws ApplicationException {

	}

	/**
	 * Return the total size of all files below a directory.
	 *
	 * @param dir
	 *            - directory
	 * @return - Total size of all files
	 */
	static long getFileSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();

		// Subdirectories are summed recursively, so the total covers the whole tree.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size += getFileSize(files[i]);
			} else {
				size += files[i].length();
			}
		}
		return size;
	}

	private boolean checkSpaceRequirement() throws ApplicationException,
			IOException {
		boolean spaceAvailable = false;

		JFileChooser chooser = new JFileChooser();
		File selectedFile = null;
		long requiredSpace = getFileSize(chooser.getCurrentDirectory());
		double effectiveSpace = 0;
		File dirFile = null;

		char curDrive = 'A';

		long effectiveFree = 0;
		double capValue = .95;
		double capacityLeft = 0;
		for (int i = 0; i < dfsService.getFileVolumes().size(); i++) {

			if (i <= dfsService.getFileVolumes().size()) {
				FileVolume volume = (FileVolume) dfsService.getFileVolumes().get(i);
				String directory = volume.getRootDirectory().getPath();
				char dirLetter = volume.getRootDirectory().getPath()
						.charAt(0);
				dirFile = new File(directory);
				String capDefName = "dfs.vol" + i + ".cap";
				String capDefValue = propertiesService.getProperty(this,
						capDefName);
				bug.logMessage(this, "CapValue" + capDefName);
				if (capDefValue != null) {
					// A per-volume cap comes from property dfs.vol<index>.cap. Without it, 0.95 of
					// the free space is used.
					capValue = Double.valueOf(capDefValue);
				} else {
					capValue = .95;
				}

				// if this partition is different from the last one get value
				// else skip it
				if (dirLetter != curDrive) {
					if (capValue != 0) {
						effectiveFree += dirFile.getFreeSpace();

						capacityLeft += effectiveFree * capValue;

					} // else dont use this drive
					curDrive = dirLetter;
				}
			}

		}

		double fileSize = 0;
		if (autoModeActive) {
			String seqPropertyValue = propertiesService.getProperty(this,
					"seq.file.size");
			if (seqPropertyValue == null) {
				// 7.86432E08 bytes is 750 MiB, and 2.62144E07 below is 25 MiB. Each default is
				// written back as a property so later runs read it.
				fileSize = 7.86432E08;
				propertiesService.setProperty(this, "seq.file.size",
						Double.toString(7.86432E08));
			} else {
				fileSize = Double.parseDouble(seqPropertyValue);
			}
		}

		else {
			String singlePropertyValue = propertiesService.getProperty(this,
					"single.file.size");
			if (singlePropertyValue == null) {
				fileSize = 2.62144E07;
				propertiesService.setProperty(this, "single.file.size",
						Double.toString(2.62144E07));
			} else {
				fileSize = Double.parseDouble(singlePropertyValue);
			}
		}
		// Space counts as available only when total free space exceeds the size of the chooser's
		// current directory and the capped capacity exceeds one expected file.
		if (effectiveFree > requiredSpace) {
			if (capacityLeft > fileSize) {
				spaceAvailable = true;
			} else {
				spaceAvailable = false;
			}
		} else {
			spaceAvailable = false;
		}

		return spaceAvailable;
	}

	/**
	 * Initiate CaptureMode
	 *
	 * @throws ApplicationException
	 *             if something goes wrong
	 */
	public void initiateCaptureMode() throws ApplicationException {
		bug.logMessage(this, "initiateCaptureMode");
		try {
			String checkValue = licenseModule.isSoftwareValid();
			// Only these three license states allow capture. Any other state shows its decoded
			// message, and no start event is fired.
			if(checkValue.equals("Pass") || checkValue.equals("ThirtyPass") || checkValue.equals("Sales_Max")){
   				captureMode = propertiesService.getProperty(this, "default.capture.mode");
				// A null mode is treated as "sequence", so auto mode is on. Any other non-sequence
				// value gives single capture.
				if (captureMode != null && !captureMode.equals("sequence")) {
					captureModeActive = true;
					startCaptureForCurrentPlaceholder();
				} else {
					captureModeActive = true;
					autoModeActive = true;
					startCaptureForCurrentPlaceholder();
				}
				// Listeners hear about the start only after capture has begun for the current
				// placeholder.
				fireAcquireMediaListenerAcquireStartEvent();
			}
			else {		
				
				JOptionPane.showMessageDialog(ourViewPanel,licenseModule.decodeStatusMessage(checkValue) );
				
			}
		} catch (OrmException o) {
			this.ormService.handleOrmException(o);
		}
	}

	private void getProperties() throws ApplicationException {
		try {
			String autoOverlays = propertiesService
					.getClusterProperty("use.auto.overlays");
			if (autoOverlays != null) {
				// Only the exact value "false" turns automatic overlays off. A missing or any
				// other value leaves them on.
				if (autoOverlays.equals("false")) {
					this.automaticOverlays = false;
				} else {
					this.automaticOverlays = true;
				}
			} else {
				this.automaticOverlays = true;
			}
			this.overlayTemplate = propertiesService
					.getClusterProperty("automatic.overlay.template");
			// Both an empty and a missing template fall back to "General Info".
			if (this.overlayTemplate != null
					&& this.overlayTemplate.length() == 0) {
				this.overlayTemplate = "General Info";
			} else if (this.overlayTemplate == null) {
				this.overlayTemplate = "General Info";
			}

			this.pedioAge = propertiesService.getClusterProperty("PedioAge");
			if (this.pedioAge == null) {
				this.pedioAge = "12";
			}

			this.toothNumbering = propertiesService
					.getClusterProperty("tooth.numbering.system");
			if (this.toothNumbering == null) {
				this.toothNumbering = "US";
			}
		} catch (OrmException o) {
			// A failed cluster read is logged, not thrown. Fields set before the failure keep
			// their new values, and the rest keep their previous ones.
			Application
					.getUtilities()
					.getLogManager()
					.warning(
							"Unable to load cluster properties: "
									+ o.getMessage(), o);
		}
	}

	@Override
	public void clusterPropertiesAvailable() throws ApplicationException {
		this.getProperties();

	}

	/**
	 * Add an acquire media listener.
	 *
	 * @param listener
	 *            the acquire media listener to add
	 */
	@Override
	public synchronized void addAcquireMediaListener(
			AcquireMediaListener listener) {
		if (this.acquireMediaListenerList == null) {
			this.acquireMediaListenerList = new ArrayList<AcquireMediaListener>();
		}
		// The same listener may be added more than once and will then be notified once per
		// addition.
		this.acquireMediaListenerList.add(listener);
	}

	/**
	 * Remove an acquire media listener.
	 *
	 * @param listener
	 *            the acquire media listener to remove
	 */
	@Override
	public synchronized void removeAcquireMediaListener(
			AcquireMediaListener listener) {
		if (this.acquireMediaListenerList != null) {
			this.acquireMediaListenerList.remove(listener);
		}
	}

	/**
	 * Fire an acquire media listener "start" event.
	 */
	private void fireAcquireMediaListenerAcquireStartEvent()
			throws ApplicationException {
		ArrayList<AcquireMediaListener> listeners = null;
		synchronized (this) {
			if (this.acquireMediaListenerList == null) {
				return;
			}
			// Listeners are called on a copy taken under the lock. They may then add or remove
			// listeners during dispatch, and no lock is held while they run.
			listeners = (ArrayList<AcquireMediaListener>) this.acquireMediaListenerList
					.clone();
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).acquireStartEvent();
		}
	}

	/**
	 * Fire an acquire media listener "finished" event.
	 */
	private void fireAcquireMediaListenerAcquireEndEvent()
			throws ApplicationException {
		ArrayList<AcquireMediaListener> listeners = null;
		synchronized (this) {
			if (this.acquireMediaListenerList == null) {
				return;
			}
			listeners = (ArrayList<AcquireMediaListener>) this.acquireMediaListenerList
					.clone();
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).acquireEndEvent();
		}
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholderName() {
		if (this.currentPlaceholder != null) {
			return this.currentPlaceholder.getName();
		}
		// An empty string, not null, means no placeholder is active.
		return "";
	}

	/** Saves the media item and shows the reloaded series as the main image. */

	private void saveAndReload(MediaSourceWrapper msw)
			throws ApplicationException {
		try {
			this.guiService.setGuiWait(true);
			ImageWrapper iw = (ImageWrapper) msw.getMedia();
			iw.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
			this.seriesDAO.updateMediaItem(msw.getMedia(),
					true, true);
			MediaItem mi = this.seriesDAO.retrieveSeriesAsMediaItem(
					msw.getMedia().getSeriesId(), false);
			// Prepare the replacement wrapper. It points to the updated media
			// item and keeps the label of the original wrapper.
			MediaSourceWrapper reloaded = new MediaSourceWrapper();
			reloaded.setMedia(mi);
			// The reloaded wrapper keeps the original label, so the displayed name does not change
			// after saving.
			reloaded.setLocalizedLabel(msw.getLocalizedLabel());
			this.changeFilmstripMediaList();
			this.setMainImage(null);
			this.setMainImage(reloaded);
			this.guiService.setGuiWait(false);
		} catch (IOException i) {
			this.ormService.handleOrmException(i);
		} catch (OrmException o) {
			this.ormService.handleOrmException(o);
		}
	}

	/**
	 * Holds setup information for a schematic.
	 */
	public class LocationSchematics {

		/**
		 * Fixed capacities: 50 indexes and 20 placeholders per schematic.
		 */
		int[] indexes = new int[50];

		Placeholder[] placeholders = new Placeholder[20];
	}

	/** Combo box item associated with a template name. */
	class TemplateItem {

		/** The generator associated with the template. */
		public String generatorName;

		/** The name of the template. */
		public String localizedLabel;

		/**
		 * Instantiate a template item.
		 *
		 * @param s
		 *            name / description of the template to be associated with
		 *            the item
		 * @param t
		 *            generator associated with the template
		 */
		public TemplateItem(String t, String s) {
			// The generator name comes first in the argument list and the label second.
			this.generatorName = t;
			this.localizedLabel = s;
		}

		/** Return a string representation. */
		@Override
		public String toString() {
			// Combo boxes display this label.
			return this.localizedLabel;
		}
	}
}
