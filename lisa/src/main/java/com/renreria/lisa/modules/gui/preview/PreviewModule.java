/*
 * Manages named preview windows. It restores them from saved properties at visual startup and
 * saves each window's title, position, size and visibility at destroy. A manager form lets the
 * user add and remove windows, and each of its actions runs as an undoable command on a dedicated
 * invoker. addWindow and removeWindow keep the previews map, previewListModel and the preview menu
 * items in step, and current follows the window last added, focused or chosen. The module also
 * registers itself as both media sink and source under "preview", so pushed media lands in a named
 * preview or in a separate maximized full-screen window, and media shown in previews can be pulled
 * back out.
 */
package com.renreria.lisa.modules.gui.preview;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 *  Module Dependencies<br>
 *  <strong>properties</strong>, <strong>guiconfig</strong>, <strong>debugger</strong>, <strong>i18n</strong>,
 *  <strong>invoker</strong>, <strong>image</strong>, <strong>format</strong><br>
 *  <p>
 *  Properties<br>
 *
 *	 preview.menu.preview.weight
 *	 preview.menu.manage.weight
 *	 preview.menu.clearall.weight
 *
 *	@see MediaPushPullService
 *
 *	@see MediaPushPullGuiService
 *
 */


public class PreviewModule extends Module implements PreviewService, ApplicationGoListener, MediaSink, MediaSource {

	// utilities
	private ApplicationUtility utils = null;

	// services
	private GuiService gui = null;
	private DebuggerService bug = null;
	private PropertiesService properties = null;
	private InvokerService invokerService = null;
	/**
	 * Created when the manager form is first built and set back to null by the Finish button; the
	 * form's commands and undo/redo items all go through it.
	 */
	private Invoker ourInvoker = null;
	/**
	 * Name under which the invoker is added to, and later removed from, the invoker service.
	 */
	private static final String ourInvokerName = "preview";
	private ImageService imageService = null;
	private MediaPushPullService imagePushPullService;
	private MediaPushPullGuiService imagePushPullGuiService;
	private FormatService formatService;

	// menus
	JMenuItem undoMenuItem = null;
	/**
	 * Undo and redo items placed on the manager form's menu bar; the invoker listener enables each
	 * one only while the matching list is non-empty.
	 */
	JMenuItem redoMenuItem = null;

	// I18N
	ResourceBundle myBundle;

	// preview properties
	static final int PV_TITLE = 0;
	/**
	 * Field positions within a saved window value as written by saveProperties, in the order
	 * title, x, y, width, height, visible.
	 */
	static final int PV_XPOS = 1;
	static final int PV_YPOS = 2;
	static final int PV_WIDTH = 3;
	static final int PV_HEIGHT = 4;
	static final int PV_VISIBLE = 5;
	/**
	 * Property holding how many window entries were saved.
	 */
	static final String PV_KEY_COUNT = "count";
	/**
	 * Prefix of the per-window keys, giving window.0 up to window.(count-1).
	 */
	static final String PV_KEY_WINDOW = "window.";
	/**
	 * Symbolic name under which this module registers as both media sink and media source.
	 */
	private static final String SYMBOLIC_NAME_PREFIX = "preview";

	// preview data
	private MenuWrapper menu = null;
	private PreviewManagerForm previewManagerForm = null;
	/**
	 * Index of the list entry last selected in the manager form; the selection command swaps it
	 * with its saved old value on undo.
	 */
	private int previewListValue = 0;
	private PreviewImageSelector previewImageSelector = null;
	/**
	 * Windows keyed by title. The iteration order of this HashMap defines the indices used by
	 * get(int), set(int, ...), remove(int) and the numbering written by saveProperties.
	 */
	private HashMap<String, PreviewWindow> previews = new HashMap<String, PreviewWindow>(16, 0.75f);
	/**
	 * Set by addWindow, by a window gaining focus, by a preview menu item and by a click in the
	 * manager list; cleared by removeWindow.
	 */
	private PreviewWindow current = null; /// keep track of current window
	/**
	 * Titles in the order they were added. Its size sets the menu weight and Ctrl+digit
	 * accelerator of each new window, and contains() is the duplicate check.
	 */
	DefaultListModel previewListModel = new DefaultListModel();
	/**
	 * Built lazily on the first "fullscreen" transfer and reused afterwards; it is not in
	 * previews, so it is never saved, listed, counted or cleared.
	 */
	private PreviewWindow fullScreenWin = null;


	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList(
				"properties",
				"guiconfig",
				"debugger",
				"i18n",
				"invoker",
				"image",
				"format",
				"imagepushpull",
				"imagepushpullgui"

		);
	}

	@Override
	public void initialize(Properties appProperties) throws ApplicationException {
		// Each service is looked up by module name and cast to its interface; a name that maps to
		// a module of another type fails here with ClassCastException.
		utils = Application.getUtilities();
		gui = (GuiService) utils.getModuleManager().getModule("gui");
		bug = (DebuggerService) utils.getModuleManager().getModule("debugger");
		properties = (PropertiesService) utils.getModuleManager().getModule("properties");
		invokerService = (InvokerService) utils.getModuleManager().getModule("invoker");
		imageService = (ImageService) Application.getUtilities().getModuleManager().getModule("image");
		imagePushPullService = (MediaPushPullService) utils.getModuleManager().getModule("imagepushpull");
		imagePushPullGuiService = (MediaPushPullGuiService) utils.getModuleManager().getModule("imagepushpullgui");
		formatService = (FormatService) utils.getModuleManager().getModule("format");

		I18NService i18nService = (I18NService) Application.getUtilities().getModuleManager().getModule("i18n");
		// All user-visible text in this module is read from myBundle, so every key used below must
		// exist in this bundle.
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.gui.preview.PreviewText");
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.gui.preview.PreviewText");

		// register ourselves with ModuleManager for later callback
		bug.logMessage(this, "Preview Module is initializing...");
		// This registration is what later triggers processGo and processGoVisual; no preview
		// window is created until processGoVisual runs.
		Application.getUtilities().getModuleManager().registerApplicationGoListener(this);


		MenuItemWrapper item;

		//	Preview Menu
		menu = new MenuWrapper();
		menu.setName("preview");
		// An empty path makes this a top-level menu; the items below use "preview", this menu's
		// name, as their path.
		menu.setMenuPath("");
		menu.setText(myBundle.getString("preview.menu.text"));
		// Integer.parseInt throws NumberFormatException if the weight property is missing (null)
		// or not a number, which aborts initialize.
		menu.setWeight(Integer.parseInt(appProperties.getProperty("preview.menu.preview.weight")));
		menu.getAccessibleContext().setAccessibleDescription(myBundle.getString("preview.menu.accessibledesc"));
		menu.setMnemonic(KeyEvent.VK_P);
		this.gui.getMenuManager().registerMenuHelper(menu);

		// Preview Manage Menu
		item = new MenuItemWrapper();
		item.setName("manage");
		item.setMenuPath("preview");
		item.setText(myBundle.getString("preview.menu.manage.text"));
		item.setWeight(Integer.parseInt(appProperties.getProperty("preview.menu.manage.weight")));
		item.getAccessibleContext().setAccessibleDescription(myBundle.getString("preview.menu.manage.accessibledesc"));
		item.setMnemonic(KeyEvent.VK_M);
		// add ActionListener
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Builds the form on first use, or reuses the open one, then shows it and resets
				// its name field.
				openPreviewManagerForm();
			}
		});
		this.gui.getMenuManager().registerMenuHelper(item);

		// Clear All Menu
		item = new MenuItemWrapper();
		item.setName("clearall");
		item.setMenuPath("preview");
		item.setText(myBundle.getString("preview.menu.clearall.text"));
		item.setWeight(Integer.parseInt(appProperties.getProperty("preview.menu.clearall.weight")));
		// add ActionListener
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// A failure while clearing media requests application shutdown instead of
					// being passed on.
					clearAllWindows();
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		this.gui.getMenuManager().registerMenuHelper(item);

		// The same object is both sink and source, so the push-pull service calls the MediaSink
		// and MediaSource methods at the end of this class.
		this.imagePushPullService.registerMediaSink(SYMBOLIC_NAME_PREFIX, this);// main handler
		this.imagePushPullService.registerMediaSource(SYMBOLIC_NAME_PREFIX, this);// main handler

	}

	@Override
	public void destroy() throws ApplicationException {
		// Writes the window state that initWindows reads back on the next start.
		saveProperties();
	}

	@Override
	public void processGo() throws ApplicationException {
	}

	@Override
	public void processGoVisual() throws ApplicationException {

		// Saved windows are restored first; a default window is created only when none were
		// restored, and it is created hidden.
		initWindows();

		// if no preview windows initiate first window
		if(previews.isEmpty()) {
			addWindow(myBundle.getString("preview.keep.on.top"), false);
		}

	}

	private void initWindows() throws ApplicationException {

		// Starts at -1 so the loop below runs zero times when no count was saved.
		int wSize = -1;	// preview window count

		String propString = this.properties.getProperty(this, PV_KEY_COUNT);
		if (propString != null) {
			// A saved count that is not a number throws NumberFormatException here.
			wSize = Integer.parseInt(propString);
		}

		for (int i = 0; i < wSize; i++) {

			// Keys follow saveProperties' numbering; a missing entry is skipped and does not stop
			// the loop.
			String key = PV_KEY_WINDOW + Integer.toString(i);
			propString = this.properties.getProperty(this, key);

			if (propString != null) {

				// 0=title, 1=x, 2=y, 3=width, 4=height, 5=visible. Only the last five commas
				// split, so a title that holds a comma stays whole.
				String[] pVals = propString.split(",(?=[^,]*(,[^,]*){0,4}$)");

				// add window and set parameters
				if (addWindow(pVals[0]) != null) {
					// Example: for "Left, top,10,20,300,200,true", pVals is ["Left,
					// top","10","20","300","200","true"], giving location (10,20), size 300x200
					// and a shown window.
					current.setLocation(Integer.parseInt(pVals[1]), Integer.parseInt(pVals[2]));
					current.setSize(Integer.parseInt(pVals[3]), Integer.parseInt(pVals[4]));
					current.setVisible(Boolean.parseBoolean(pVals[5]));
				}

			}
		}
	}

	private void saveProperties() throws ApplicationException {

		String windowKey;
		String pVal;
		PreviewWindow pw;

		// save the preview count as a properties
		this.properties.setProperty(this, PV_KEY_COUNT, Integer.toString(this.previews.size()));
		System.out.println("PreviewManager.saveProperties: previews.size() = " + Integer.toString(this.previews.size()));

		int i = 0;
		// Windows are numbered from 0 in the map's key order, matching the loop in initWindows.
		for (String title : this.previews.keySet()){
			windowKey = PV_KEY_WINDOW + Integer.toString(i);

			// build the property value
			pw = this.previews.get(title);
			// preview title
			pVal = pw.getTitle();
			// xpos
			pVal += "," + Integer.toString(pw.getLocation().x);
			// ypos
			pVal += "," + Integer.toString(pw.getLocation().y);
			// width
			pVal += "," + Integer.toString(pw.getWidth());
			// height
			pVal += "," + Integer.toString(pw.getHeight());
			// isVisible
			pVal += "," + Boolean.toString(pw.isVisible());

			this.properties.setProperty(this, windowKey, pVal);
			i++;
		}
	}

	/**
	 * Callers of the one-argument form always ask for a visible window.
	 */
	private PreviewWindow addWindow(String title) {
		return addWindow(title, true);
	}

	/**
	 * An empty title is ignored. A title already in the list, or equal to the default name, brings
	 * up a message dialog. Otherwise the title is added to the list model, a menu item is
	 * registered for it, and a new PreviewWindow is stored in previews and made current. The
	 * method returns current, so callers that need to know whether a window was added compare the
	 * list size before and after.
	 */
	private PreviewWindow addWindow(String title, boolean visible) {

		MenuItemWrapper item = null;

		// With an empty title nothing is added, but the form's name field is still reset below.
		if(title.length() > 0) {
			if(previewListModel.contains(title)) {
				JOptionPane.showMessageDialog(
					previewManagerForm,
					myBundle.getString("preview.message.nameexists"));
			}
			else if(title.equals(myBundle.getString("preview.default.name"))) {
				JOptionPane.showMessageDialog(
					previewManagerForm,
					myBundle.getString("preview.message.default"));
			}
			else {
				previewListModel.addElement(title);

				// Preview Manage menu
				item = new MenuItemWrapper();
				item.setName("manage");
				item.setMenuPath("preview");
				item.setText(title);
				// The weight is the new title's zero-based position in the list model.
				item.setWeight(previewListModel.getSize() - 1);
				item.getAccessibleContext().setAccessibleDescription(myBundle.getString("preview.menu.window.accessibledesc"));
				// The key is VK_0 plus that position, so the first window gets Ctrl+0 and the
				// third gets Ctrl+2.
				item.setAccelerator(
					KeyStroke.getKeyStroke(
						KeyEvent.VK_0 + previewListModel.getSize() -1 ,
						InputEvent.CTRL_MASK));

				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// The item's text is the window title, which is also its key in previews.
						MenuItemWrapper mi = (MenuItemWrapper) ae.getSource();
						current = previews.get(mi.getText());
						current.setVisible(true);
						current.toFront();
					}
				});
				try {
					gui.getMenuManager().registerMenuHelper(item);
				} catch (ApplicationException e) {
					// A failed registration requests shutdown, but the window is still created
					// below.
					utils.requestApplicationShutdown(new ApplicationException("Could not " +
						"register the helper menu",e));
				}

				current = new PreviewWindow(title);
				current.setTitle(title);
				// Focusing a preview makes it current, so current follows the window the user last
				// touched.
				current.addWindowFocusListener(new WindowFocusListener() {
					@Override
					public void windowGainedFocus(WindowEvent we) {
						current = (PreviewWindow) we.getSource();
					}

					@Override
					public void windowLostFocus(WindowEvent we) {	}
				});

				// The title is the map key, the list model entry and the menu item text;
				// removeWindow relies on all three being equal.
				previews.put(title, current);

				// sets up MediaPushPull
				current.setMediaSink(this);
				current.setMediaSource(this);

				// center in parent window
				if (Application.getJFrame().isVisible()) {
					Point p = Application.getJFrame().getLocationOnScreen();
					Dimension d = Application.getJFrame().getSize();
					// Example: with the frame at (100,50) and 800x600 in size, a 300x200 window is
					// placed at (350,250).
					current.setLocation(
						p.x + ((d.width - current.getSize().width) / 2),
						p.y + ((d.height - current.getSize().height) / 2));

					current.setVisible(visible);
				}
			}
		}

		// The name field is reset and selected whether or not a window was added, so the next name
		// typed replaces it.
		if (previewManagerForm != null) {
			previewManagerForm.previewText.setText(myBundle.getString("preview.default.name"));
			previewManagerForm.previewText.selectAll();
			previewManagerForm.previewText.requestFocus();
		}
		return current;
	}

	/**
	 * Undoes what addWindow did for the title: it removes the first menu item with that text,
	 * hides and disposes the window, drops it from previews and the list model, and clears
	 * current. An unknown title shows a message instead.
	 */
	private void removeWindow(String title) {

		if(title.length() > 0) {

			if(previewListModel.contains(title)) {

				// remove from previews list
				int oldIndex = previewListModel.indexOf(title);

				// remove Preview Manage menu items
				MenuItemWrapper w = null;
				// The scan stops at the first MenuItemWrapper whose text matches, so exactly one
				// item is removed per call.
				for (Component comp : menu.getMenuComponents()) {
					if(comp instanceof MenuItemWrapper) {
						w = (MenuItemWrapper) comp;
						if(w.getText().equals(title)) {
							menu.remove(w);
							break;
						}
					}
				}

				// make window invisible, dispose and remove from HashMap
				PreviewWindow removeW = previews.get(title);
				removeW.setVisible(false);
				removeW.dispose();
				previews.remove(title);
				// current is cleared because it may point at the window just disposed.
				current = null;

				previewListModel.removeElementAt(oldIndex);
			}
			else {
				JOptionPane.showMessageDialog(
					previewManagerForm,
					myBundle.getString("preview.message.windownotfound"));
			}
		}
		// The field is reset as in addWindow; this dereferences previewManagerForm, so
		// removeWindow expects the form to be open.
		previewManagerForm.previewText.setText(myBundle.getString("preview.default.name"));
		previewManagerForm.previewText.selectAll();
		previewManagerForm.previewText.requestFocus();
	}

	@SuppressWarnings("resource")
	private void openPreviewManagerForm() {
		// The form is built once and reused while open. Finish or closing the window sets it to
		// null, so the next call rebuilds it together with a new invoker.
		if(previewManagerForm == null) {

			// The invoker is created with the form, so undo and redo on this form apply only to
			// commands issued from it.
			ourInvoker = invokerService.addInvoker(ourInvokerName);

			// create instance of GUI form
			previewManagerForm = new PreviewManagerForm();
			// The window icon depends on the active format; when neither format matches, no icon
			// is set.
			if (formatService.isDentalFormat()) {
				previewManagerForm.setIconImage(
						Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
			} else if (formatService.isVetFormat()) {
				previewManagerForm.setIconImage(
						Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
			}

			// Internationalize
            previewManagerForm.addButton.setText(myBundle.getString("preview.add.button"));
            previewManagerForm.removeButton.setText(myBundle.getString("preview.remove.button"));
            previewManagerForm.finishButton.setText(myBundle.getString("preview.finish.button"));
            previewManagerForm.setTitle(myBundle.getString("preview.window.title"));

            // The list shares previewListModel, so windows added or removed anywhere show up in it
            // at once.
            previewManagerForm.previewList.setModel(previewListModel);
			previewManagerForm.previewList.addMouseListener( new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent me) {

					// wrap in command
					ourInvoker.invoke(new Command() {
						int oldPreviewListValue;
						// execute command - save old index position and set new
						// index position using previewListValue
						@Override
						public void execute() throws ApplicationException {

							// The old index is kept before any change; when nothing is selected,
							// previewListValue stays as it was.
							oldPreviewListValue = previewListValue;
							Object selection =
								previewManagerForm.previewList.getSelectedValue();

							if(selection != null) {
								previewListValue =
									previewManagerForm.previewList.getSelectedIndex(); // store value
								previewManagerForm.previewText.setText((String) selection);
							}
							else {
								previewManagerForm.previewText.setText(myBundle.getString("preview.default.name"));
								previewManagerForm.previewText.selectAll();
							}
							previewManagerForm.previewText.requestFocus();
						}

						@Override
						public boolean canUndo() { return true; }

						@SuppressWarnings("synthetic-access")
						@Override
						public void undo() throws ApplicationException {

							// Swaps the old and current indices, so a second call reverts the
							// first. Example: old 0 and current 2 selects 0 and stores 2, and
							// calling again selects 2. redo relies on this by calling undo.
							int newPreviewListValue = oldPreviewListValue;
							oldPreviewListValue = previewListValue;
							previewListValue = newPreviewListValue;

							// set the new value
							previewManagerForm.previewList.setSelectedIndex(previewListValue);
							Object selection =
								previewManagerForm.previewList.getSelectedValue();
							if(selection != null) {
								previewManagerForm.previewText.setText((String) selection);
							}
							else {
								previewManagerForm.previewText.setText(myBundle.getString("preview.default.name"));
								previewManagerForm.previewText.selectAll();
							}
							previewManagerForm.previewText.requestFocus();
						}

						@Override
						public boolean canRedo() { return true; }

						@Override
						public void redo() throws ApplicationException {
							undo();
						}

						@Override
						public String getName() {return myBundle.getString("preview.remove"); }
					}); // invoker.invoke
				} // mouseClicked
			}); // add MouseListener

			previewManagerForm.addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {

					ourInvoker.invoke(new Command() {
						String windowName;
						// False when the name was rejected, so undo and redo have nothing to do.
						boolean done;

						@Override
						public void execute() throws ApplicationException {
							windowName = previewManagerForm.previewText.getText();
							// addWindow returns current either way, so a growth in the list size
							// is the only sign the name was accepted.
							int count = previewListModel.getSize();
							addWindow(windowName);
							done = previewListModel.getSize() > count;
						}

						@Override
						public boolean canUndo() { return true; }

						@SuppressWarnings("synthetic-access")
						@Override
						public void undo() throws ApplicationException {
							// Undo of an add removes the window by name; redo builds a fresh
							// window with that name through addWindow.
							if(done) removeWindow(windowName);
						}

						@Override
						public boolean canRedo() { return true; }

						@SuppressWarnings("synthetic-access")
						@Override
						public void redo() throws ApplicationException {
							if(done) addWindow(windowName);
						}

						@Override
						public String getName() { return myBundle.getString("preview.add"); }
					});
				}
			});

			previewManagerForm.removeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					ourInvoker.invoke(new Command() {
						String windowName;
						// False when no window had the name, so undo and redo have nothing to do.
						boolean done;

						@Override
						public void execute() throws ApplicationException {
							windowName = previewManagerForm.previewText.getText();
							int count = previewListModel.getSize();
							removeWindow(windowName);
							// A drop in the list size shows that a window with that name existed
							// and was removed.
							done = previewListModel.getSize() < count;
						}

						@Override
						public boolean canUndo() { return true; }

						@SuppressWarnings("synthetic-access")
						@Override
						public void undo() throws ApplicationException {
							// Undo of a remove re-creates the title through addWindow, which makes
							// a new PreviewWindow rather than reviving the disposed one.
							if(done) addWindow(windowName);
						}

						@Override
						public boolean canRedo() { return true; }

						@SuppressWarnings("synthetic-access")
						@Override
						public void redo() throws ApplicationException {
							if(done) removeWindow(windowName);
						}

						@Override
						public String getName() { return myBundle.getString("preview.remove"); }
					});
				}
			});

			previewManagerForm.finishButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The invoker and the form are released together, and both fields are nulled
					// so the next open builds new ones.
					invokerService.removeInvoker(ourInvokerName);
					ourInvoker = null;
					previewManagerForm.dispose();
					previewManagerForm = null;
				}
			});

			previewManagerForm.previewText.addFocusListener(new FocusListener () {
				@Override
				public void focusGained(FocusEvent fe) {
					previewManagerForm.previewText.selectAll();
				}
				@Override
				public void focusLost(FocusEvent fe) { }
			});

			previewManagerForm.previewText.addKeyListener(new KeyListener () {
				@Override
				public void keyTyped(KeyEvent ke) { }
				@Override
				public void keyPressed(KeyEvent ke) {
					// Pressing Enter in the name field runs the same add command as the Add
					// button.
					if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
						ourInvoker.invoke(new Command() {
							String windowName;
							// False when the name was rejected, so undo and redo have nothing to do.
							boolean done;

							@Override
							public void execute() throws ApplicationException {
								windowName = previewManagerForm.previewText.getText();
								int count = previewListModel.getSize();
								addWindow(windowName);
								done = previewListModel.getSize() > count;
							}

							@Override
							public boolean canUndo() { return true; }

							@SuppressWarnings("synthetic-access")
							@Override
							public void undo() throws ApplicationException {
								if(done) removeWindow(windowName);
							}

							@Override
							public boolean canRedo() { return true; }

							@SuppressWarnings("synthetic-access")
							@Override
							public void redo() throws ApplicationException {
								if(done) addWindow(windowName);
							}

							@Override
							public String getName() { return myBundle.getString("preview.add"); }
						});
					}
				}
				@Override
				public void keyReleased(KeyEvent ke) { }
			});

			// A second listener on the list makes the clicked title's window current; with no
			// selection, the lookup yields null.
			previewManagerForm.previewList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent me) {
					current = previews.get(previewManagerForm.previewList.getSelectedValue());
				}
			});

			// windowClosed nulls the form so the next openPreviewManagerForm call rebuilds it.
			previewManagerForm.addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent we) {
					previewManagerForm.previewText.selectAll();
					previewManagerForm.previewText.requestFocus();
				}
				@Override
				public void windowClosing(WindowEvent we) { }
				@Override
				public void windowClosed(WindowEvent we) { previewManagerForm = null; }
				@Override
				public void windowIconified(WindowEvent we) { }
				@Override
				public void windowDeiconified(WindowEvent we) { }
				@Override
				public void windowActivated(WindowEvent we) { }
				@Override
				public void windowDeactivated(WindowEvent we) { }
			});

			previewManagerForm.addFocusListener(new FocusListener () {
				@Override
				public void focusGained(FocusEvent fe) {
					previewManagerForm.previewText.selectAll();
					previewManagerForm.previewText.requestFocus();
				}
				@Override
				public void focusLost(FocusEvent fe) { }
			});

			// Invoker Menu setup
			JMenuBar mb = previewManagerForm.getJMenuBar();
			// The form's menu bar is cleared so that it holds only the undo and redo items added
			// below.
			mb.removeAll();

			// Undo Menu Button
			undoMenuItem = new JMenuItem("");
			undoMenuItem.setName("undo");
			undoMenuItem.setEnabled(false);
			// The icon is loaded from the class's resources when present and the item is sized to
			// it; otherwise a plain text label is used.
			URL url = PreviewModule.class.getResource("edit-undo.png");
			if (url == null) {
				undoMenuItem.setText("Undo");
			}
			else {
				undoMenuItem.setIcon(new ImageIcon(url));
				undoMenuItem.setPreferredSize(
					new Dimension(
						undoMenuItem.getIcon().getIconWidth(),
						undoMenuItem.getIcon().getIconHeight()));
				undoMenuItem.setSize(undoMenuItem.getPreferredSize());
			}
			undoMenuItem.setBackground(mb.getBackground());
			undoMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// Undoes the most recent command on this form's invoker.
					ourInvoker.undo();
				}
			});
			mb.add(undoMenuItem);

			// Add the Redo Menu Button
			redoMenuItem = new JMenuItem("");
			redoMenuItem.setName("redo");
			redoMenuItem.setEnabled(false);
			url = PreviewModule.class.getResource("edit-redo.png");
			if (url == null) {
				redoMenuItem.setText("Redo");
			}
			else {
				redoMenuItem.setIcon(new ImageIcon(url));
				redoMenuItem.setPreferredSize(
					new Dimension(
						redoMenuItem.getIcon().getIconWidth(),
						redoMenuItem.getIcon().getIconHeight()));
				redoMenuItem.setSize(redoMenuItem.getPreferredSize());
			}
			redoMenuItem.setBackground(mb.getBackground());
			redoMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					ourInvoker.redo();
				}
			});
			mb.add(redoMenuItem);

			// add Invoker Listener
			ourInvoker.addInvokerListener(new InvokerListener() {
				@Override
				public void invokerEvent(List<String> undoList, List<String> redoList) {
					bug.logMessage(this, "Preferences invokerEvent called");
					bug.logMessage(this, "undoList.size = " + Integer.toString(undoList.size()));
					if(undoList.size() > 0) {
						undoMenuItem.setEnabled(true);
					}
					else {
						undoMenuItem.setEnabled(false);
					}
					bug.logMessage(this, "redoList.size = " + Integer.toString(redoList.size()));
					if(redoList.size() > 0) {
						redoMenuItem.setEnabled(true);
					}
					else {
						redoMenuItem.setEnabled(false);
					}
				}
			});
		} // if PreviewManagerForm

		Point p = Application.getJFrame().getLocationOnScreen();
		Dimension d = Application.getJFrame().getSize();
		// The form is placed at a fixed screen position each time it is opened.
		previewManagerForm.setLocation(40, 80);
		previewManagerForm.setVisible(true);

		// The field is reset to the default name and selected, so typing replaces it.
		previewManagerForm.previewText.setText(myBundle.getString("preview.default.name"));
		previewManagerForm.previewText.selectAll();
		previewManagerForm.previewText.requestFocus();
	}

	@Override
	public int getCount() {
		return previews.size();
	}

	@Override
	public PreviewWindow get(int index) {
		// The index selects from the map's key order, which can change as titles are added or
		// removed; an index outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
		return previews.get(previews.keySet().toArray()[index]);
	}

	@Override
	public PreviewWindow get(String name) {
		return previews.get(name);
	}

	@Override
	public PreviewWindow add(String name) {
		return addWindow(name);
	}

	@Override
	public void set(int index, PreviewWindow value) {
		// The index is resolved to a title as in get(int). The old window is disposed before the
		// new one is stored under its own title, which may differ from the old key.
		String title = (String) previews.keySet().toArray()[index];
		previews.get(title).dispose();
		previews.remove(title);
		previews.put(value.getTitle(), value);
	}

	@Override
	public void set(String name, PreviewWindow value){
		// name must be an existing title, otherwise get returns null and dispose throws
		// NullPointerException.
		previews.get(name).dispose();
		previews.remove(name);
		previews.put(value.getTitle(), value);
	}

	@Override
	public void remove(int index) {
		// The index is resolved to a title as in get(int); the window is disposed before it leaves
		// the map.
		String title = (String) previews.keySet().toArray()[index];
		previews.get(title).dispose();
		previews.remove(title);

	}

	@Override
	public void remove(String name) {
		previews.get(name).dispose();
		previews.remove(name);
	}

	@Override
	public Set<String> getPreviewKeys() {
		// Returns the map's live key view, so later additions and removals show through it.
		return previews.keySet();
	}

	/**
	 * Manually call to clear all media from windows
	 * @throws ApplicationException
	 */
	public void clearAllWindows() throws ApplicationException {
		// Clears media in every named preview; the full-screen window is not in previews, so its
		// media stays.
		for (PreviewWindow previewWindow : previews.values()) {
			previewWindow.setMediaItem(null);
		}
	}


	// MediaSink

	@Override
	public String getLocalizedSinkLabel(MediaSink mediaSink) {
		return myBundle.getString("preview.sink.label");
	}


	@Override
	public boolean sinkSupportsMultipleImages(MediaSink mediaSink) {
		// Only one image per transfer, which is why transferringImagesToSink reads just the first
		// element of the block.
		return false;
	}

	@Override
	public void transferringImagesToSink(MediaSink mediaSink, Object mediaSelector, List<MediaSourceWrapper> mediaBlock) throws ApplicationException {

		// Only the first wrapper is used; an empty block throws IndexOutOfBoundsException from
		// get(0).
		MediaSourceWrapper mediaSourceWrapper = mediaBlock.get(0);
		if (mediaSourceWrapper == null) {
			throw new ApplicationException("Error 115: Wrapper was null in transferringImagesToSink.");
		}
		// The selector "fullscreen" routes media to the full-screen window; any other selector
		// must be a title from getSelectorList.
		if (mediaSelector == null) {
			throw new ApplicationException("Error 115: media selector is null in transferringImagesToSink method.");
		}
		else if (mediaSelector.equals("fullscreen")) {

			// if window null, create new PreviewWindow and set title
			if (this.fullScreenWin == null) {

				// The title given here is replaced below by the localized full-screen title.
				this.fullScreenWin = new PreviewWindow("fullscreen");

				// sets up MediaPushPull
				this.fullScreenWin.setMediaSink(this);
				this.fullScreenWin.setMediaSource(this);

			}

			// show full screen window maximized
			this.fullScreenWin.setTitle(this.myBundle.getString("preview.full.screen.title"));
			// The window is maximized on every transfer, so it comes back maximized even if the
			// user restored it.
			this.fullScreenWin.setExtendedState(JFrame.MAXIMIZED_BOTH);
			this.fullScreenWin.setVisible(true);

			// add media to full screen
			this.fullScreenWin.setMediaItem(mediaSourceWrapper.getMedia());

		}
		else {
			// The selector must be a current title; previews.get returns null for any other value.
			PreviewWindow previewWindow = this.previews.get(mediaSelector);
			previewWindow.setMediaItem(mediaSourceWrapper.getMedia());
		}
	}

	@Override
	public void postTransferToSinkProcessing(MediaSink mediaSink, Object mediaSelector) throws ApplicationException {

		// Nothing is done for the full-screen window, because the transfer itself already showed
		// it.
		if ((mediaSelector == null) || "fullscreen".equals(mediaSelector)) {
			// do nothing
		}
		else {
			PreviewWindow previewWindow = this.previews.get(mediaSelector);
			// Shows the target preview if it is hidden and raises it above other windows.
			if (!previewWindow.isVisible()) {previewWindow.setVisible(true);}
			previewWindow.toFront();
		}
	}

	@Override
	public List getSelectorList() throws ApplicationException {
		// Titles are listed in the map's key order; "fullscreen" is accepted as a selector but
		// does not appear in this list.
		List selectorList = new ArrayList();
		for (String title : this.previews.keySet()) {
			selectorList.add(title);
		}
		return selectorList;

	}


	// MediaSource

	@Override
	public String getLocalizedSourceLabel(MediaSource mediaSource) {
		return myBundle.getString("preview.source.label");
	}

	@Override
	public int getSourceImageCount(MediaSource mediaSource) {
		// Counts the named previews holding media; a failure while reading one requests shutdown,
		// and counting continues with the rest.
		int count = 0;
		for (PreviewWindow previewWindow : this.previews.values()) {
			try {
				if (previewWindow.getMediaItem() != null) {
					count++;
				}
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
		return count;
	}

	@Override
	public List<MediaSourceWrapper> getSourceImageList(MediaSource mediaSource) {
		List<MediaSourceWrapper> list = new ArrayList<MediaSourceWrapper>();
		for (String title : this.previews.keySet()) {
			PreviewWindow previewWindow = this.previews.get(title);
			try {
				if (previewWindow.getMediaItem() != null) { // if has media, add to list
					// Each wrapper pairs a window's media with that window's title.
					MediaSourceWrapper wrapper = new MediaSourceWrapper(previewWindow.getMediaItem(), title);
					list.add(wrapper);
				}
			} catch (ApplicationException e) { Application.getInstance().requestApplicationShutdown(e); }
		}
		return list;
	}

	@Override
	public void transferringImageFromSource(MediaSource mediaSource, MediaSourceWrapper mediaSourceWrapper) throws ApplicationException {
		// nothing to do
	}


}
