/*
 * Keeps a registry of named metadata templates and lets the user capture, rename and remove them.
 * User-defined templates sit in metaDataTemplates and are saved as XML in cluster properties.
 * Factory-supplied ones are built on demand from metaDataTemplateGenerators. As a media sink, the
 * module stores the first pushed image in media, and postTransferToSinkProcessing then saves its
 * metadata stack under a new or existing name. initialize must run first to fetch the services.
 * clusterPropertiesAvailable then loads the saved templates, and the manager window edits the user
 * map through undoable invoker commands.
 */
package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuWrapper;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.thoughtworks.xstream.XStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Serves as the template service, the media sink registered in initialize, a preference listener
 * and a properties listener at once, so all four roles share the same maps and dialog fields.
 */
public class MetaDataTemplateModule extends Module implements MetaDataTemplateService, PreferenceListener,
		PropertiesListener {
	/**
	 * Fixed size of the save dialog; openDialog reads it back through getWidth and getHeight when
	 * placing the dialog.
	 */
	private static final Dimension DIALOG_SIZE = new Dimension(380, 280);
	private static final int INSETS = 4;
	/**
	 * Bounding box asked of the pushed image's thumbnail for the save dialog's icon.
	 */
	private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	/**
	 * Set in initialize from the "debugger" module; every logging call in this class goes through
	 * it, so it must be set before any sink or dialog callback runs.
	 */
	DebuggerService bug;

	// and the sources for this service
	private MediaPushPullService imagePushPullService;
	private PropertiesService propertiesService;

	// the treatmentStack service
	private TreatmentService treatmentService = null;
	private PreferenceService preferenceService = null;
	private ResourceBundle myBundle = null;
	private FormatService formatService;

	// A list of MetaDataTemplates that this module knows about
	private Map<String, MetaDataTemplate> metaDataTemplates = new HashMap<String, MetaDataTemplate>();
	/**
	 * Factories keyed by each template name they serve; these names are listed and resolved but
	 * never saved, renamed or removed here.
	 */
	private Map<String, MetaDataTemplateFactory> metaDataTemplateGenerators = new HashMap<String, MetaDataTemplateFactory>();

	/**
	 * Persisted flag written by setProperties and read back, defaulting to true, by getProperties.
	 */
	private boolean collapseAll = true;

	/**
	 * Pending value that commitPreferenceDialog copies into collapseAll; getProperties sets both
	 * to the stored value.
	 */
	private boolean collapseAllTemp = true;

	// The image associated with this treatment
	private MediaSourceWrapper media = null;

	/**
	 * Modal save dialog; non-null only between openDialog and closeDialog.
	 */
	private JDialog dialog = null;

	/**
	 * Panel inside the save dialog; okButtonPressed reads the entered name from it, so it is only
	 * valid while the dialog is open.
	 */
	private PushPullDialog mtd = null;

	// we want to detect name changes as well.
	private boolean metaDataTemplateNameChanged = false;

	// property Names
	private static final String META_DATA_TEMPLATE_NAMES = "MetaDataTemplateNames";
	/**
	 * Stored as "metadatatemplate.CollapseAll", beside the names list
	 * "metadatatemplate.MetaDataTemplateNames" and one "metadatatemplate.<name>" entry per
	 * template.
	 */
	private static final String PROPERTY_COLLAPSE_ALL = "CollapseAll";

	private InvokerService invokerService = null;

	/**
	 * Undo/redo stack for the manager window; created when the form is built and dropped again by
	 * the finish button.
	 */
	private Invoker ourInvoker = null;

	/**
	 * Serves both as the invoker's key in the invoker service and as the name of the Edit menu
	 * item.
	 */
	private static final String ourInvokerName = "demographics";

	private MenuWrapper menu = null;
	/**
	 * Manager window; kept while non-null so a second menu click shows the same form instead of
	 * building a new one.
	 */
	private MetaDataTemplateManagerForm managerForm = null;

	/**
	 * Index of the last list row picked by a mouse click, kept so the selection command can swap
	 * back to it on undo.
	 */
	private int previewListValue = 0;

	/**
	 * Created per manager form and enabled or disabled by the invoker listener according to the
	 * undo list size.
	 */
	JMenuItem undoMenuItem = null;

	JMenuItem redoMenuItem = null;

	public MetaDataTemplateModule() {
	}

	/**
	 * Names of the modules that initialize looks up; each must be registered for the casts there
	 * to succeed.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList(new String[] { "debugger", "properties", "imagepushpull", "treatment", "preferences",
				"i18n", "gui", "format", "invoker" });
	}

	/**
	 * Looks up each service by module name, registers the localized Edit menu entry that opens the
	 * manager form, and registers this object as a media sink and as a properties and preference
	 * listener. Templates are not loaded here but later in clusterPropertiesAvailable.
	 */
	public void initialize(Properties props) throws ApplicationException {
		ModuleManager mm = Application.getUtilities().getModuleManager();
		imagePushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
		propertiesService = (PropertiesService) mm.getModule("properties");
		treatmentService = (TreatmentService) mm.getModule("treatment");
		I18NService i18nService = (I18NService) mm.getModule("i18n");
		preferenceService = (PreferenceService) mm.getModule("preferences");
		invokerService = (InvokerService) mm.getModule("invoker");
		bug = (DebuggerService) mm.getModule("debugger");
		formatService = (FormatService) mm.getModule("format");

		// The default bundle is registered before getBundle so that lookup can find it; every
		// user-visible string in this class then comes from myBundle.
		i18nService.registerDefaultRB(this,
				"com.renreria.lisa.modules.image.metadata.MetaDataTemplateModule");
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.metadata.MetaDataTemplateModule");

		GuiService guiService = (GuiService) mm.getModule("gui");

		MenuItemWrapper mi = new MenuItemWrapper();
		mi.setName(ourInvokerName);
		mi.setMenuPath("edit");
		mi.setText(myBundle.getString("demographics.menu.manage.text"));
		// Weight passed to the menu manager alongside the "edit" menu path.
		mi.setWeight(9);
		mi.getAccessibleContext().setAccessibleDescription(myBundle.getString("demographics.menu.manage.accessibledesc"));

		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				openManagerForm();
			}
		});
		// Clicking the registered item runs openManagerForm.
		guiService.getMenuManager().registerMenuHelper(mi);

		// update our image sources
		imagePushPullService.registerMediaSink("MetaDataTemplate", this);

		// become a listener for properties.
		propertiesService.addPropertiesListener(this);

		preferenceService.registerPreferenceListener(this);
	}

	/**
	 * Properties service callback; loading waits for this point because getProperties reads
	 * cluster properties.
	 */
	public void clusterPropertiesAvailable() throws ApplicationException {
		// now get our properties.
		getProperties();
	}

	public void destroy() throws ApplicationException {
	}

	/**
	 * Merges the user-defined and factory names and sorts them. A name present in both maps is
	 * listed twice: with user "B" and factories "A","B" the result is A, B, B.
	 */
	public String[] getRegisteredMetaDataTemplateNames() {
		List<String> nameList = new ArrayList<String>();
		for (String key : metaDataTemplates.keySet()) {
			nameList.add(key);
		}

		// add the factory as well.
		for (String key : metaDataTemplateGenerators.keySet()) {
			nameList.add(key);
		}

		String[] nameArray = nameList.toArray(new String[0]);
		Arrays.sort(nameArray);
		return nameArray;
	}

	/**
	 * Only the keys of the persisted map, sorted; getSelectorList uses these as overwrite targets,
	 * so factory templates are never offered for overwriting.
	 */
	public String[] getUserDefinedMetaDataTemplateNames() {
		List<String> nameList = new ArrayList<String>();
		for (String key : metaDataTemplates.keySet()) {
			nameList.add(key);
		}

		String[] nameArray = nameList.toArray(new String[0]);
		Arrays.sort(nameArray);
		return nameArray;
	}

	public void registerMetaDataTemplateFactory(String metaDataTemplateName, MetaDataTemplateFactory factory)
			throws ApplicationException {
		// Only factory names are checked, so a factory may share a name with a user template;
		// getMetaDataTemplate then returns the user template.
		if (metaDataTemplateGenerators.containsKey(metaDataTemplateName)) {
			throw new ApplicationException("Error 135: " + myBundle.getString("metatreatment.name.taken")
					+ myBundle.getString("factory.name.taken") + myBundle.getString("factory.name.used")
					+ metaDataTemplateName);
		}
		metaDataTemplateGenerators.put(metaDataTemplateName, factory);
	}

	/**
	 * @see com.renreria.lisa.modules.image.metadata.MetaDataTemplateService#registerMetaDataTemplateFactory(java.util.List,
	 *      com.renreria.lisa.modules.image.metadata.MetaDataTemplateFactory)
	 */
	public void registerMetaDataTemplateFactory(List<String> metaDataTemplateNames, MetaDataTemplateFactory factory)
			throws ApplicationException {
		// Registers the names in list order; on a duplicate the exception stops the loop, and the
		// names before it stay registered.
		for (String metaDataTemplateName : metaDataTemplateNames) {
			registerMetaDataTemplateFactory(metaDataTemplateName, factory);
		}
	}

	/**
	 * @see com.renreria.lisa.modules.image.metadata.MetaDataTemplateService#getMetaDataTemplate(java.lang.String)
	 */
	public MetaDataTemplate getMetaDataTemplate(String templateName) throws ApplicationException {
		// The user-defined map is searched first; if the name is absent there, the factory builds
		// a template on each call. Returns null when neither map knows the name.
		MetaDataTemplate t = metaDataTemplates.get(templateName);
		if (t == null) {
			// get the factory
			MetaDataTemplateFactory f = metaDataTemplateGenerators.get(templateName);
			if (f == null) {
				return null;
			}
			t = f.getMetaDataTemplate(templateName);
		}
		return t;
	}

	/**
	 * @see com.renreria.lisa.modules.image.pushpull.MediaSink#getLocalizedSinkLabel(com.renreria.lisa.modules.image.pushpull.MediaSink)
	 */
	public String getLocalizedSinkLabel(MediaSink mediaSink) {
		return myBundle.getString("sink.label");
	}

	/**
	 * @see com.renreria.lisa.modules.image.pushpull.MediaSink#sinkSupportsMultipleImages(com.renreria.lisa.modules.image.pushpull.MediaSink)
	 */
	public boolean sinkSupportsMultipleImages(MediaSink mediaSink) {
		// we only need 1 ImageWrapper.
		return false;
	}

	/**
	 * @see com.renreria.lisa.modules.image.pushpull.MediaSink#transferringImagesToSink(com.renreria.lisa.modules.image.pushpull.MediaSink,
	 *      java.lang.Object, java.util.List)
	 */
	public void transferringImagesToSink(MediaSink mediaSink, Object sinkTransferId, List<MediaSourceWrapper> list)
			throws ApplicationException {
		// Only the first wrapper is kept in media; an empty list leaves media null, and
		// postTransferToSinkProcessing then does nothing.
		bug.logMessage(this, "transferringImagesToSink");
		bug.logMessage(this, "Number of MediaSourceWrappers = " + list.size());
		// only the first one in the list is used
		media = null;
		if (list.size() > 0) {
			media = list.get(0);
		}
	}

	/**
	 * The transfer object is one entry of getSelectorList. The localized save label means a new
	 * template, so the name dialog is posted to the event thread; any other entry is an existing
	 * user template that is overwritten after a yes/no confirmation.
	 */
	public void postTransferToSinkProcessing(MediaSink mediaSink, Object sinkTransferObject) throws ApplicationException {
		bug.logMessage(this, "postTransferToSinkProcessing");
		if (media == null) {
			return;
		}
		// the sinkTransferObject is the name of the MetaDataTemplate to write to.
		String templateName = (String) sinkTransferObject;
		if (templateName.equals(myBundle.getString("menu.save"))) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						bug.logMessage(this, "callilng openDialog");
						openDialog();
					} catch (ApplicationException e) {
						// We are done with this one
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		} else {
			// A "no" leaves media set and the stored template unchanged.
			int decision = JOptionPane.showConfirmDialog(Application.getJFrame(), myBundle
					.getString("overwrite.name.message"), myBundle.getString("overwrite.title"),
					JOptionPane.YES_NO_OPTION);
			if (decision == JOptionPane.YES_OPTION) {
				// overwrite existing metaTreatment template
				saveMetaDataTemplate(templateName);
			}
		}
	}

	/**
	 * @see com.renreria.lisa.modules.image.pushpull.MediaSink#getSelectorList()
	 */
	public List<Object> getSelectorList() throws ApplicationException {
		// The localized save label always comes first, followed by the sorted user-defined names;
		// postTransferToSinkProcessing tells them apart by comparing against that same label.
		bug.logMessage(this, "getSelectorList");

		List<Object> allItems = new ArrayList<Object>();

		allItems.add(myBundle.getString("menu.save"));

		String[] metaDataList = this.getUserDefinedMetaDataTemplateNames();
		for (String name : metaDataList) {
			allItems.add(name);
		}
		return allItems;
	}

	/**
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#openPreferenceDialog()
	 */
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		// Returns null rather than any PreferenceSet.
		return null;
	}

	/**
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#commitPreferenceDialog()
	 */
	public void commitPreferenceDialog() throws ApplicationException {
		// save the preferences
		collapseAll = collapseAllTemp;
	}

	/**
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#closePreferenceDialog()
	 */
	public void closePreferenceDialog() throws ApplicationException {
		// nothing to do here
	}

	/**
	 * Builds and shows the modal naming dialog for the image held in media, which must be non-null
	 * because its thumbnail is read at once. Both Enter in the name field and OK go through
	 * okButtonPressed, and Cancel only closes.
	 */
	private void openDialog() throws ApplicationException {
		mtd = new PushPullDialog();
		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(media.getMedia().getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE));
		mtd.iconPanel.add(iconLabel);
		mtd.iconPanel.setBorder(BorderFactory.createTitledBorder(""));
		mtd.iconPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		mtd.jLabel1.setText(myBundle.getString("control.set.label"));
		mtd.nameField.setToolTipText(myBundle.getString("control.set.tooltip"));
		// The default text is preselected so typing replaces it; okButtonPressed refuses this
		// default as a name.
		mtd.nameField.setText(myBundle.getString("name.parameter.default"));
		mtd.nameField.selectAll();
		// Enter in the name field runs the same validation and save as the OK button.
		mtd.nameField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					okButtonPressed();
				} catch (ApplicationException e) {
					// We are done with this one
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		mtd.okButton.setText(myBundle.getString("dialog.button.ok"));
		mtd.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					okButtonPressed();
				} catch (ApplicationException e) {
					// We are done with this one
					Application.getUtilities().requestApplicationShutdown(e);
				}
			}
		});
		mtd.cancelButton.setText(myBundle.getString("dialog.button.cancel"));
		mtd.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				closeDialog();
			}
		});

		// dialog is modal
		dialog = new JDialog(Application.getJFrame(), true);

		// The dialog is disposed on close, and closeDialog also disposes it and clears the related
		// fields.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(mtd, BorderLayout.CENTER);
		dialog.setTitle(myBundle.getString("dialog.title"));
		// The size must be set before placement, since the position math below reads getWidth and
		// getHeight.
		dialog.setSize(DIALOG_SIZE);

		// Center the dialog on the mouse cursor on the JFrame.

		// get the size of the screen
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screen = toolkit.getScreenSize();

		// Passing true also counts the pointer when it is over a child component; the result is
		// null when the pointer is outside the frame, which selects the centred-on-screen branch.
		Point mousePosition = Application.getJFrame().getMousePosition(true);

		if (mousePosition != null) {
			// Now we need to convert this point to screen coordinates.
			SwingUtilities.convertPointToScreen(mousePosition, Application.getJFrame());

			// get the dialog's height and width
			int popupWidth = dialog.getWidth();
			int popupHeight = dialog.getHeight();

			// Centres the dialog on the pointer, then clamps it to the screen. With a 1920 wide
			// screen, a 380 wide dialog and the pointer at x 1800: 1800 - 190 = 1610, and 1610 +
			// 380 = 1990 > 1920 gives 1920 - 380 = 1530.
			int popupX = mousePosition.x - popupWidth / 2;

			if ((popupX + popupWidth) > screen.width) {
				popupX = screen.width - popupWidth;
			}
			if (popupX < 0) {
				popupX = 0;
			}

			// The same clamping vertically, first against the bottom edge and then against the
			// top, so a dialog taller than the screen ends at 0.
			int popupY = mousePosition.y - popupHeight / 2;
			if ((popupY + popupHeight) > screen.height) {
				popupY = screen.height - popupHeight;
			}
			if (popupY < 0) {
				popupY = 0;
			}
			dialog.setLocation(popupX, popupY);
		} else {
			// Center on screen
			int popupX = (screen.width - dialog.getWidth()) / 2;
			// Fallback when the pointer is not over the frame: on a 1920x1080 screen the dialog
			// lands at ((1920-380)/2, (1080-280)/2) = (770, 400).
			int popupY = (screen.height - dialog.getHeight()) / 2;
			dialog.setLocation(popupX, popupY);
		}

		// Does not return until user acts.
		dialog.setVisible(true);
		// The user acted.
	}

	/**
	 * Trims the entered name and checks it. An empty name, the default text, or a name already
	 * used by a user template or a factory only shows a message and keeps the dialog open. Any
	 * other name is saved and the dialog closed.
	 */
	private void okButtonPressed() throws ApplicationException {
		// Get the name
		String enteredName = mtd.nameField.getText().trim();
		bug.logMessage(this, "nameField = " + enteredName);
		if ((enteredName.length() == 0) || (enteredName.equals(myBundle.getString("name.parameter.default")))) {
			JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("no.name.message"));
		} else if (metaDataTemplates.containsKey(enteredName) || metaDataTemplateGenerators.keySet().contains(enteredName)) {
			bug.logMessage(this, "The name already exists: " + enteredName);
			JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("conflicting.name.message"));
		} else {
			saveMetaDataTemplate(enteredName);
			// Transfer is done and data was saved here.
			closeDialog();
		}
	}

	/**
	 * Also clears media, so a later sink callback without a fresh transfer returns early.
	 */
	private void closeDialog() {
		dialog.dispose();
		dialog = null;
		mtd = null;
		media = null;
	}

	/**
	 * Acts only when the held media is an ImageWrapper; other media save nothing. A fresh stack is
	 * taken from the treatment service and given the image's settings before it is wrapped in the
	 * template. An existing entry under the same name is replaced, as in the overwrite path, and
	 * then all templates are written out again.
	 */
	private void saveMetaDataTemplate(String name) throws ApplicationException {
		if (media.getMedia() instanceof ImageWrapper) {
			ImageWrapper iw = (ImageWrapper) media.getMedia();
			bug.logMessage(this, "Extracting the treatment stack.");

			MetaDataStack ts = treatmentService.getMetaDataStack();

			// Set all treatments in the current treatment stack to whatever the
			// ImageWrappers treatments are.
			bug.logMessage(this, "Copying the treatment settings.");
			ts.copySettings(iw.getMetaDataStack());

			// create a new MetaDataTemplate and set the MetaDataStack
			bug.logMessage(this, "Create a new MetaDataTemplate and set the MetaDataStack.");
			MetaDataTemplate mt = new MetaDataTemplate(ts, name);

			// Add to the MetaDataTemplate list
			bug.logMessage(this, "Add the new MetaDataStack to our MetaDataTemplate list.");

			metaDataTemplates.put(mt.getName(), mt);
			// Have the new MetaDataTemplate saved to the orm
			bug.logMessage(this, "Update our properties.");
			setProperties();
		}
	}

	/**
	 * Drops the entry and rewrites the stored names list and every remaining template.
	 */
	private void removeMetaDataTemplate(String name) throws ApplicationException {
		// Remove from the MetaDataTemplate list
		bug.logMessage(this, "Add the new MetaDataStack to our MetaDataTemplate list.");
		metaDataTemplates.remove(name);
		// Have the change saved to the orm
		bug.logMessage(this, "Update our properties.");
		setProperties();
	}

	/**
	 * oldName must be a key of the user map. The template keeps its stack but gets the new name as
	 * both name and label, because the manager list shows labels and rename and remove look
	 * templates up by the selected label.
	 */
	private void renameMetaDataTemplate(String oldName, String newName) throws ApplicationException {
		MetaDataTemplate mt = metaDataTemplates.get(oldName);
		// Re-add to the MetaDataTemplate list under the new name
		bug.logMessage(this, "Add the new MetaDataStack to our MetaDataTemplate list.");
		metaDataTemplates.remove(oldName);
		mt.setName(newName);
		mt.setLocalizedLabel(newName);
		metaDataTemplates.put(mt.getName(), mt);
		// Have the new MetaDataTemplate saved to the orm
		bug.logMessage(this, "Update our properties.");
		setProperties();
	}

	/**
	 * Writes each template as XStream XML under "metadatatemplate.<name>", then the
	 * comma-terminated names list, for example "A,B," for templates A and B, then the collapse
	 * flag. A failure from the ORM is logged as a warning and not rethrown, so callers continue
	 * with the in-memory map already changed.
	 */
	private void setProperties() throws ApplicationException {
		XStream xstream = new XStream();
		String objectAsXML = "";
		String propertyName = "";
		try {
			String metaDataTemplateNames = "";
			String[] metaDataTemplateArray = metaDataTemplates.keySet().toArray(new String[0]);
			for (String oneName : metaDataTemplateArray) {
				metaDataTemplateNames += oneName + ",";
				propertyName = "metadatatemplate." + oneName;
				bug.logMessage(this, "Saving property \"" + oneName + "\"");
				objectAsXML = xstream.toXML(metaDataTemplates.get(oneName));
				propertiesService.setClusterProperty(propertyName, objectAsXML);
			}

			propertyName = "metadatatemplate." + META_DATA_TEMPLATE_NAMES;
			propertiesService.setClusterProperty(propertyName, metaDataTemplateNames);

			propertyName = "metadatatemplate." + PROPERTY_COLLAPSE_ALL;
			propertiesService.setClusterProperty(propertyName, Boolean.toString(collapseAll));
		} catch (OrmException e) {
			// could not set the property.
			Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Reads the collapse flag (true when absent) and the names list, then rebuilds each listed
	 * template that has stored XML. Each one is keyed by its listed name, not by the name inside
	 * the XML. ORM failures are logged and not rethrown.
	 */
	private void getProperties() throws ApplicationException {
		XStream xstream = new XStream();
		// Reading is limited to types under the com.renreria.lisa packages. Writing in setProperties
		// uses a plain XStream, so anything stored in a template must stay within those packages
		// to load again.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.renreria.lisa.**" });
		String propertyName = "";
		String objectAsXML = "";
		try {
			propertyName = "metadatatemplate." + PROPERTY_COLLAPSE_ALL;
			objectAsXML = propertiesService.getClusterProperty(propertyName);
			if (objectAsXML == null) {
				objectAsXML = "true";
			}
			collapseAll = Boolean.parseBoolean(objectAsXML);
			collapseAllTemp = collapseAll;

			// Get the list of template names
			String metaDataTemplateNames = "";
			propertyName = "metadatatemplate." + META_DATA_TEMPLATE_NAMES;
			metaDataTemplateNames = propertiesService.getClusterProperty(propertyName);
			if (metaDataTemplateNames == null) {
				metaDataTemplateNames = "";
			}

			// split drops trailing empty strings, so "A,B," yields A and B. An empty list yields
			// one empty name, whose lookup is skipped when it returns null or an empty string.
			String[] metaDataTemplateArray = metaDataTemplateNames.split("\\,");
			for (String name : metaDataTemplateArray) {
				propertyName = "metadatatemplate." + name;
				objectAsXML = propertiesService.getClusterProperty(propertyName);
				if (objectAsXML == null) {
					objectAsXML = "";
				}
				if (objectAsXML.length() > 0) {
					// We have to build this object
					// First load it into the generic MetaDataTemplate

					MetaDataTemplate loaded = (MetaDataTemplate) xstream.fromXML(objectAsXML);
					// and then create a real metaDataTemplate

					MetaDataTemplate decoded = new MetaDataTemplate();
					// The deserialized object only supplies name, label and stack settings; a new
					// template is built around a fresh stack from the treatment service, and the
					// loaded settings are copied into it.
					decoded.setName(loaded.getName());
					decoded.setLocalizedLabel(loaded.getLocalizedLabel());
					MetaDataStack metaDataStack = treatmentService.getMetaDataStack();
					metaDataStack.copySettings(loaded.getMetaDataStack());
					decoded.setMetaDataStack(metaDataStack);
					metaDataTemplates.put(name, decoded);
				}
			}
		} catch (OrmException e) {
			// could not read the property.
			Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Builds the manager window on first use and reuses it while managerForm is non-null. Each
	 * build creates a fresh invoker under ourInvokerName, a list model of labels taken from the
	 * user map, and undoable commands for selection, rename and remove.
	 */
	private void openManagerForm() {
		if (managerForm == null) {
			ourInvoker = invokerService.addInvoker(ourInvokerName);

			managerForm = new MetaDataTemplateManagerForm();

			// Holds the labels of user-defined templates only. The commands below use the selected
			// label as the key into metaDataTemplates, so a template's label must equal its key
			// for rename and remove to find it.
			final DefaultListModel listModel = new DefaultListModel();

			for (MetaDataTemplate mt : metaDataTemplates.values()) {
				listModel.addElement(mt.getLocalizedLabel());
			}

			managerForm.removeButton.setText(myBundle.getString("remove.demographics.overlay"));
			managerForm.renameButton.setText(myBundle.getString("Rename_Demographic_Template"));
            
            managerForm.finishButton.setText(myBundle.getString("dialog.button.ok"));
            
            // ----- Change the icon
            if( formatService.isDentalFormat() ){
                managerForm.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
            }
            else if( formatService.isVetFormat() ){
                managerForm.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
            }

			managerForm.previewList.setModel(listModel);
			// Each click becomes an undoable command. undo swaps the old and current indices, and
			// redo calls undo to swap again. For example, with row 2 selected, a click on row 5
			// sets old=2 and value=5; undo reselects row 2 and makes old=5; redo reselects row 5.
			managerForm.previewList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					ourInvoker.invoke(new Command() {

						int oldPreviewListValue;

						public void execute() throws ApplicationException {
							oldPreviewListValue = previewListValue;
							Object previewListObject = managerForm.previewList.getSelectedValue();
							String previewListText = (String) previewListObject;
							if (previewListObject != null) {
								previewListValue = managerForm.previewList.getSelectedIndex();
								managerForm.previewText.setText(previewListText);
							} else {
								managerForm.previewText.setText("");
								managerForm.previewText.selectAll();
							}
							managerForm.previewText.requestFocus();
						}

						public boolean canUndo() {
							return true;
						}

						public void undo() throws ApplicationException {
							// swap back to the previous selection
							int tempPreviewListValue = oldPreviewListValue;
							oldPreviewListValue = previewListValue;
							previewListValue = tempPreviewListValue;
							managerForm.previewList.setSelectedIndex(previewListValue);
							Object previewListObject = managerForm.previewList.getSelectedValue();
							String previewListText = (String) previewListObject;
							if (previewListObject != null) {
								managerForm.previewText.setText(previewListText);
							} else {
								managerForm.previewText.setText("");
								managerForm.previewText.selectAll();
							}
							managerForm.previewText.requestFocus();
						}

						public boolean canRedo() {
							return true;
						}

						public void redo() throws ApplicationException {
							undo();
						}

						public String getName() {
							return myBundle.getString("set.selection");
						}

					});
				}
			});

			// Rename checks the name only against the user map. The command reads the selection
			// and the text field again when it runs, and undo and redo rename back and forth
			// between the two captured names. Each renamed label is appended at the end of the
			// list.
			managerForm.renameButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Ensure that something is selected.
					if (managerForm.previewList.getSelectedValue() == null) {
						return;
					}

					final String enteredName = managerForm.previewText.getText().trim();
					if ((enteredName.length() == 0) || (enteredName.equals(myBundle.getString("name.parameter.default")))) {
						JOptionPane.showMessageDialog(managerForm, myBundle.getString("no.name.message"));

					} else if (metaDataTemplates.containsKey(enteredName)) {
						JOptionPane.showMessageDialog(managerForm, myBundle.getString("conflicting.name.message"));
					} else {

						if (managerForm.previewList.getSelectedValue() == null) {
							// But nothing is selected at this time.
							return;
						}

						// Invoked only after both checks pass; the text field is cleared
						// afterwards whatever the command did.
						ourInvoker.invoke(new Command() {
							String oldName;
							String newName;

							public void execute() throws ApplicationException {
								oldName = (String) managerForm.previewList.getSelectedValue();
								newName = managerForm.previewText.getText().trim();
								renameMetaDataTemplate(oldName, newName);
								listModel.removeElement(oldName);
								listModel.addElement(newName);
							}

							public boolean canUndo() {
								return true;
							}

							public void undo() throws ApplicationException {
								renameMetaDataTemplate(newName, oldName);
								listModel.removeElement(newName);
								listModel.addElement(oldName);
							}

							public boolean canRedo() {
								return true;
							}

							public void redo() throws ApplicationException {
								renameMetaDataTemplate(oldName, newName);
								listModel.removeElement(oldName);
								listModel.addElement(newName);
							}

							public String getName() {
								return myBundle.getString("Rename_Demographic_Template");
							}

						});
						// everything is done. Clear the name.
						managerForm.previewText.setText("");
					}
				}
			});

			// Remove saves the removed template object in the command so undo can put the same
			// instance back. Undo re-adds its label at the end of the list, and each change
			// rewrites the stored properties.
			managerForm.removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// first ensure that something is selected.
					if (managerForm.previewList.getSelectedValue() == null) {
						return;
					}

					ourInvoker.invoke(new Command() {
						MetaDataTemplate mt;
						String name;

						public void execute() throws ApplicationException {
							name = (String) managerForm.previewList.getSelectedValue();
							mt = metaDataTemplates.get(name);
							metaDataTemplates.remove(name);
							setProperties();
							listModel.removeElement(name);
						}

						public boolean canUndo() {
							return true;
						}

						public void undo() throws ApplicationException {
							metaDataTemplates.put(name, mt);
							setProperties();
							listModel.addElement(name);
						}

						public boolean canRedo() {
							return true;
						}

						public void redo() throws ApplicationException {
							metaDataTemplates.remove(name);
							setProperties();
							listModel.removeElement(name);
						}

						public String getName() {
							return myBundle.getString("remove.demographics.overlay");
						}
					});
					managerForm.previewText.setText("");
				}
			});

			// Discards the undo history with the invoker and clears managerForm, so the next menu
			// click builds a new form and a new invoker.
			managerForm.finishButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// done
					invokerService.removeInvoker(ourInvokerName);
					ourInvoker = null;
					managerForm.dispose();
					managerForm = null;
				}
			});

			managerForm.previewText.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent fe) {
					managerForm.previewText.selectAll();
				}

				public void focusLost(FocusEvent fe) {
					;
				}
			});

			managerForm.addWindowListener(new WindowListener() {
				public void windowOpened(WindowEvent we) {
					managerForm.previewText.selectAll();
					managerForm.previewText.requestFocus();
				}

				public void windowClosing(WindowEvent we) {
				}

				// Closing through the window frame also clears managerForm, so the next open
				// rebuilds the form.
				public void windowClosed(WindowEvent we) {
					managerForm = null;
				}

				public void windowIconified(WindowEvent we) {
				}

				public void windowDeiconified(WindowEvent we) {
				}

				public void windowActivated(WindowEvent we) {
				}

				public void windowDeactivated(WindowEvent we) {
				}
			});

			managerForm.addFocusListener(new FocusListener() {

				public void focusGained(FocusEvent e) {
					managerForm.previewText.selectAll();
					managerForm.previewText.requestFocus();
				}

				public void focusLost(FocusEvent e) {
				}

			});

			// The form's own menu bar is emptied and replaced by just the undo and redo items.
			JMenuBar jjm = managerForm.getJMenuBar();
			jjm.removeAll();

			undoMenuItem = new JMenuItem("");
			undoMenuItem.setName("undo");
			undoMenuItem.setEnabled(false);
			// Uses the icon when the resource exists and sizes the item to it; otherwise falls
			// back to localized text.
			URL undoUrl = MetaDataTemplateModule.class.getResource("edit-undo.png");
			if (undoUrl == null) {
				undoMenuItem.setText(myBundle.getString("menu.undo.text"));
			} else {
				undoMenuItem.setIcon(new ImageIcon(undoUrl));
				undoMenuItem.setPreferredSize(new Dimension(undoMenuItem.getIcon().getIconWidth(), undoMenuItem
						.getIcon().getIconHeight()));
				undoMenuItem.setSize(undoMenuItem.getPreferredSize());
			}
			undoMenuItem.setBackground(jjm.getBackground());

			undoMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					ourInvoker.undo();
				}
			});

			jjm.add(undoMenuItem);

			redoMenuItem = new JMenuItem("");
			redoMenuItem.setName("redo");
			redoMenuItem.setEnabled(false);
			URL redoUrl = MetaDataTemplateModule.class.getResource("edit-redo.png");
			if (redoUrl == null) {
				redoMenuItem.setText(myBundle.getString("menu.redo.text"));
			} else {
				redoMenuItem.setIcon(new ImageIcon(redoUrl));
				redoMenuItem.setPreferredSize(new Dimension(redoMenuItem.getIcon().getIconWidth(), redoMenuItem
						.getIcon().getIconHeight()));
				redoMenuItem.setSize(redoMenuItem.getPreferredSize());
			}

			redoMenuItem.setBackground(jjm.getBackground());
			redoMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					ourInvoker.redo();
				}
			});
			jjm.add(redoMenuItem);

			// Enables undo or redo only while the matching list from the invoker is non-empty;
			// both items start disabled.
			ourInvoker.addInvokerListener(new InvokerListener() {
				public void invokerEvent(List<String> vUndoList, List<String> vRedoList) {
					bug.logMessage(this, "Preferences invokerEvent called");
					bug.logMessage(this, "undoList.size = " + Integer.toString(vUndoList.size()));
					if (vUndoList.size() > 0) {
						undoMenuItem.setEnabled(true);
					} else {
						undoMenuItem.setEnabled(false);
					}
					bug.logMessage(this, "redoList.size = " + Integer.toString(vRedoList.size()));
					if (vRedoList.size() > 0) {
						redoMenuItem.setEnabled(true);
					} else {
						redoMenuItem.setEnabled(false);
					}
				}
			});

		}

		// This keeps it static on the screen
		Application.getJFrame().getLocationOnScreen();
		Application.getJFrame().getSize();
		// The form opens at the same fixed screen position, (40, 80), on every call, whatever the
		// main frame's location.
		managerForm.setLocation(40, 80);
		managerForm.setTitle(myBundle.getString("manager.form.title"));

		// After showing, the name field is cleared and focused so a fresh name can be typed for
		// the next rename.
		managerForm.setVisible(true);
		managerForm.previewText.setText("");
		managerForm.previewText.selectAll();
		managerForm.previewText.requestFocus();
	}
}
