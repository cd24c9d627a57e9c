/*
 * Connects the distributed file system service to the desktop GUI through Tools menu entries, a
 * preferences page, a free-space check on volumes and a cluster version property written when the
 * ORM comes online. initialize looks up its collaborator services, loads the text bundle,
 * registers this module as a preference listener, adds three menu items that forward to the
 * service, and then checks capacity. openPreferenceDialog builds the preference set and keeps it
 * in a field, so it must run before commitPreferenceDialog, which reads the values back by
 * position. The browse button, the chooser and the path field share the pathValue field.
 * closePreferenceDialog queues a new capacity check.
 */
package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.file.FileVolume;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.parameter.GuiParameterButton;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DistributedFileSystemGuiModule extends Module
		implements PreferenceListener, OrmListener {

	/**
	 * Capacity factor given to the fallback volume that checkDfsCapacity builds on the current
	 * working directory.
	 */
	private static final double INITIAL_CAPACITY_VALUE = 0.95;

	/**
	 * Key of the cluster property that OrmOnlineEvent writes.
	 */
	private static final String DFS_VERSION = "dfs_version";
	
	private DebuggerService bug;
	private DistributedFileSystemService dfsService;
	private PreferenceService preferenceService;
	private GuiParameterService guiParameterService;
	private GuiService guiService;
	private IconGeneratorService iconGeneratorService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private PropertiesService propertiesService;
	
	/**
	 * Set built by openPreferenceDialog and later read by commitPreferenceDialog; it is null until
	 * the dialog has been opened once.
	 */
	private PreferenceSet set;
	/**
	 * Directory path shown in the path field; the browse chooser starts in it and overwrites it
	 * when the user approves a choice.
	 */
	private String pathValue;
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		// Each name here is looked up in initialize and cast to a fixed service type, so the names
		// and types must stay matched.
		return Arrays.asList("debugger", "dfs", "preferences", "parameters", "gui", "guiconfig", "icon", "i18n", "properties");
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#initialize(java.util.Properties)
	 */
	@Override
	public void initialize(Properties properties) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		
		bug = (DebuggerService) moduleManager.getModule("debugger");
		dfsService = (DistributedFileSystemService) moduleManager.getModule("dfs");
		preferenceService = (PreferenceService) moduleManager.getModule("preferences");
		guiParameterService = (GuiParameterService) moduleManager.getModule("parameters");
		guiService = (GuiService) moduleManager.getModule("gui");
		iconGeneratorService = (IconGeneratorService) moduleManager.getModule("icon");
		i18n = (I18NService) moduleManager.getModule("i18n");
		propertiesService = (PropertiesService) moduleManager.getModule("properties");
		
		// The bundle must be loaded before any getString call below, because every menu text and
		// dialog message comes from it.
		myBundle = i18n.getBundle("com.renreria.lisa.modules.dfs.dfsText");
		
		bug.logMessage(this, "Initializing the DistributedFileSystemGuiModule...");
						
		// Registration is what makes the preference service call openPreferenceDialog,
		// commitPreferenceDialog and closePreferenceDialog on this module.
		preferenceService.registerPreferenceListener(this);
		
		// Add a Purge DFS menu item.
		MenuItemWrapper purgeFilesMenu = new MenuItemWrapper();
		purgeFilesMenu.setMenuPath("tools");
		purgeFilesMenu.setWeight(5);
		purgeFilesMenu.setText(myBundle.getString("Purge.Tool.Menu.Text"));
		purgeFilesMenu.setName("purgedfs");
		// A failure in the purge is not shown to the user; it asks the whole application to shut
		// down, and the other two items do the same.
		purgeFilesMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					purgeFiles();
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}
			
		});
		guiService.getMenuManager().registerMenuHelper(purgeFilesMenu);
		
		// Add a Sync Node menu item.
		MenuItemWrapper syncNodeMenu = new MenuItemWrapper();
		syncNodeMenu.setMenuPath("tools");
		syncNodeMenu.setWeight(6);
		syncNodeMenu.setText(myBundle.getString("Sync.Node.Menu.Text"));
		syncNodeMenu.setName("syncdfs");
		syncNodeMenu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					syncNode();
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
			
		});
		guiService.getMenuManager().registerMenuHelper(syncNodeMenu);
		
		// Add a Replicate All Files Locally menu item.
		MenuItemWrapper replicateAllFilesLocally = new MenuItemWrapper();
		replicateAllFilesLocally.setMenuPath("tools");
		// This uses the same weight of 6 as the sync item, so their order depends on how the menu
		// manager breaks ties.
		replicateAllFilesLocally.setWeight(6);
		replicateAllFilesLocally.setText(myBundle.getString("Replicate.Files.Complete.Title"));
		replicateAllFilesLocally.setName("replicate");
		replicateAllFilesLocally.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					replicate();
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
			
		});
		guiService.getMenuManager().registerMenuHelper(replicateAllFilesLocally);
		
		// Runs last, so the user is warned at startup when no volume has free space.
		checkDfsCapacity();
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#destroy()
	 */
	@Override
	public void destroy() throws ApplicationException {
	}

	/**
	 * Check if the DFS partition has run out of space.
	 * @throws ApplicationException
	 */
	private void checkDfsCapacity() throws ApplicationException {
		// The flag starts true, and any volume that is not full sets it to false. With one full
		// volume and one that is not full, no warning appears. With an empty volume list the
		// warning always appears.
		boolean noDiskSpaceAvailable = true;
		// The loop walks a copy because the catch block removes volumes from the service's live
		// list, which would disturb an iteration over that same list.
		for (FileVolume volume : new ArrayList<FileVolume>(dfsService.getFileVolumes())) {
			try {
				if (volume.isFull() == false) {
					noDiskSpaceAvailable = false;
				}
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(null, 
						"<html>" + myBundle.getString("Path.Not.Found.message1") + volume.getRootDirectory().getPath() +
						"<br/>" + myBundle.getString("Path.Not.Found.Message2") + "<br/><br/>" +
						myBundle.getString("Path.Not.Found.Message3") + ioe.getMessage() + "</html>");
				// A volume that cannot be checked is dropped from the service's list after the
				// user has been told.
				dfsService.getFileVolumes().remove(volume);
				
				// We have No Volumes specified. Go back to the default of using the Current Directory.
				if (dfsService.getFileVolumes().isEmpty()) {
					List<FileVolume> defaultvolume = new ArrayList<FileVolume>();
					FileVolume volume1 = new FileVolume();
					volume1.setRootDirectory(Application.getInstance().getCurrentWorkingDirectoryAsFile());
					volume1.setMaximumCapacityFactor(INITIAL_CAPACITY_VALUE);			
					defaultvolume.add(volume1);
					dfsService.setFileVolumes(defaultvolume);
					// The replacement is not in the copied list being looped over, so it is
					// checked here instead.
					try {
						if (volume1.isFull() == false) {
							noDiskSpaceAvailable = false;
						}
					} catch (IOException ioe2) {
						// The working directory could not be checked either, so it does not count as having space.
					}
				}
			}
		}
		if (noDiskSpaceAvailable) {
			JOptionPane.showMessageDialog( null,
					"<html>" +
					myBundle.getString("No.Free.Disk.Space.Message1") +
					"<br/>" + 
					myBundle.getString("No.Free.Disk.Space.Message2") +
					"<br/>" +
					myBundle.getString("No.Free.Disk.Space.Message3") +
					"<br/>" +
					myBundle.getString("No.Free.Disk.Space.Message4") +
					"</html>",
					myBundle.getString("No.Free.Disk.Space.Title"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Purge any deleted files that are marked as deleted in the database, but still exist on the 
	 * file system.
	 * @throws ApplicationException
	 */
	private void purgeFiles() throws ApplicationException {
		int n = JOptionPane.showConfirmDialog(
				Application.getJFrame(),
			    "<html>" + 
				myBundle.getString("Verify.Purge.Message1") +
				"<br/>" +
				myBundle.getString("Verify.Purge.Message2") +
				"</html>",
			    myBundle.getString("Verify.Purge.Title"),
			    JOptionPane.OK_CANCEL_OPTION,
			    JOptionPane.WARNING_MESSAGE);
		// The OK and Cancel dialog returns OK_OPTION on confirm, which has the same value as
		// YES_OPTION. Cancel or closing the dialog purges nothing.
		if (n == JOptionPane.YES_OPTION) {
			dfsService.purgeDeletedFiles();
		}
	}
	
	/**
	 * Replicate all files in every DFS volume of this LISA node.
	 * @throws ApplicationException
	 */
	private void replicate() throws ApplicationException {
		// Passes true for the report flag.
		dfsService.replicateAllFilesLocally(true);
	}
	
	/**
	 * After the user confirms, synchronize this DFS node.
	 * @throws ApplicationException
	 */
	private void syncNode() throws ApplicationException {
		int n = JOptionPane.showConfirmDialog(
				Application.getJFrame(),
			    "<html>" + 
				myBundle.getString("Verify.Sync.Node.Message") +
				"</html>",
			    myBundle.getString("Verify.Sync.Node.Title"),
			    JOptionPane.OK_CANCEL_OPTION,
			    JOptionPane.WARNING_MESSAGE);
		if (n == JOptionPane.YES_OPTION) {	
			// Passes true for completeSync.
			dfsService.syncNode(true);
		}
	}
				
	@Override
	public List<PreferenceSet> openPreferenceDialog()
			throws ApplicationException {
		
		// The add calls below must keep their order: path at index 0, button at 1, slider at 2.
		// commitPreferenceDialog reads the parameters by those indexes.
		set = preferenceService.createPreferenceSet();
		set.setName("DFS");
		set.setIconLabel(myBundle.getString("DFS.icon.label"));
		set.setTitle(myBundle.getString("DFS.title"));
		set.setSubSet(false);
		set.setPath("");
		set.setWeight(7);
		set.setToolTipText(myBundle.getString("DFS.Tooltip"));
		set.setIcon(iconGeneratorService.getIcon("file_64.png"));
		
		/*
		 * Path to the DFS Directory Option (GuiParameterString)
		 */
		FileVolume volume = dfsService.getFileVolumes().get(1-1); // We are only supporting a single DFS Volume at this time.
		pathValue = volume.getRootDirectory().getPath();
		Double capacity = volume.getMaximumCapacityFactor();

		final GuiParameterString path = (GuiParameterString) 
			guiParameterService.GUIParameterFactory("GuiParameterString", 
					myBundle.getString("DFS.Path"),  
					myBundle.getString("DFS.Path.tooltip"),
					2, true);
		path.setInitialValue(pathValue);
		set.add(path);
		
		/*
		 * Browse Option (GuiParameterButton)
		 */
		final GuiParameterButton button = (GuiParameterButton)
			guiParameterService.GUIParameterFactory("GuiParameterButton", 
					"Label",  
					"Tooltip",
					2, false);
		button.setButtonText(myBundle.getString("DFS.Browse.Button")); 
		button.setButtonHeight(30); 
		button.setButtonWidth(100); 
		// getDirectory changes pathValue only when the user approves a directory. The field is set
		// afterwards in every case, so a cancel writes the previous value back.
		button.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			@Override
			public void dataChanged(GuiParameterData data, boolean changingDialog)
					throws ApplicationException {
				getDirectory();
				path.setValue(pathValue, true, true);
			}
		});
		set.add(button);
		
		/*
		 * Maximum capacity factor Option (i.e. what % capacity can be used on the drive for DFS) (GuiParameterSlider)
		 */				
		final GuiParameterSlider capacitySlider = (GuiParameterSlider) 
			guiParameterService.GUIParameterFactory("GuiParameterSlider", 
					myBundle.getString("Maximum.Capacity.Title"),
					myBundle.getString("Maximum.Capcity.Tooltip"), 
					3, true);
		// The range runs from 0.1 to 0.999 in steps of 0.001, shown with three decimals, so the
		// default 0.95 displays as 0.950.
		capacitySlider.setMinValue(0.1);
		capacitySlider.setMaxValue(0.999);
		capacitySlider.setIncrement(0.001);
		capacitySlider.setTickCount(9);
		capacitySlider.setValueDisplayFormat("%.3f");
		capacitySlider.setInitialValue(capacity);
		set.add(capacitySlider);
						
		List<PreferenceSet> preferenceSetList = new ArrayList<PreferenceSet>();
		preferenceSetList.add(set);
		
		return preferenceSetList;
	}

	/**
	 * Prompt the user to select the directory for where the DFS files will be saved.
	 */
	private void getDirectory() {
		final JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(true);
		// Only directories are selectable. The one picked becomes the volume root path.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The chooser opens in the current path if that path exists; otherwise it opens in its own
		// default directory.
		File file = new File(pathValue);
		if (file.exists()) {
			fc.setCurrentDirectory(file);
		}

		// A save dialog is used. Any result other than approve leaves pathValue unchanged.
		int selection = fc.showSaveDialog(preferenceService.getJFrame());
		if (selection != JFileChooser.APPROVE_OPTION) {
			return;
		}
		pathValue = fc.getSelectedFile().getPath();
	}

	
	@Override
	public void commitPreferenceDialog() throws ApplicationException {
		List<FileVolume> volumes = new ArrayList<FileVolume>();
		
		// Index 1 holds the browse button, so it is skipped.
		GuiParameterString path = (GuiParameterString) set.getParameter(0);
		GuiParameterSlider maximumCapacityFactor = (GuiParameterSlider) set.getParameter(2);
		
		// Surrounding spaces are dropped, and a blank path produces no volume.
		String pathText = path.getValue().trim();
		if (pathText.length() > 0) {
			File root = new File(pathText);
			String dfs1 = "dfs1";
			// dfs1 is appended unless the last path element is already named dfs1. For example,
			// /data becomes /data/dfs1, while /data/dfs1 stays as it is, so committing again does
			// not nest it further.
			if (! root.getName().equals(dfs1)) {
				root = new File(root, dfs1);
			}
			FileVolume volume = new FileVolume();
			volume.setRootDirectory(root);
			volume.setMaximumCapacityFactor(maximumCapacityFactor.getValue().doubleValue());
			volumes.add(volume);
		}
		// With no path given, the service's volumes are left untouched and the message is shown
		// later on the Swing event thread.
		if (volumes.isEmpty()) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					JFrame jFrame = null;
					if (preferenceService.getJFrame() != null) {
						jFrame = preferenceService.getJFrame();
					}
					JOptionPane.showMessageDialog(jFrame, myBundle.getString("No.Volume.specified.message"));
				}
			});
		} else {
			dfsService.setFileVolumes(volumes);
		}
	}
	
	@Override
	public void closePreferenceDialog() throws ApplicationException {
		
		// Deferred with invokeLater so the check and its dialogs run after the current event
		// finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					checkDfsCapacity();
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		} );
	}

	/* 
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.database.orm.OrmListener#OrmOnlineEvent()
	 */
	@Override
	public void OrmOnlineEvent() throws ApplicationException {
		try {
			// A failed write is only logged and not rethrown, so the ORM online handling goes on.
			propertiesService.setClusterProperty(DFS_VERSION, "4.0 - Added new Thumbnail Entity.");
		} catch (OrmException orm) {
			bug.logMessage(this, "Error writing the DFS Version property to the database.");
		}
	}
}
