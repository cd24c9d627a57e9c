package com.renreria.lisa.modules.debugger;

import com.renreria.lisa.core.AppInstanceLocator;
import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.CheckBoxMenuItemWrapper;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * <p>
 * The Debugger module is used to provide debugging services when developing a
 * new module or application. It is implemented as a console for text based
 * debugging information or can optionally be hidden
 * </p>
 * 
 */

public class DebuggerModule extends Module implements DebuggerService,
		DebuggerModuleMBean {

	/**
	 * Created only when the application goes visual; stays null in headless runs.
	 */
	private CheckBoxMenuItemWrapper cbMenuItem = null;
	/**
	 * Null whenever the debugger window is not open; logMessage checks it to decide whether to
	 * buffer for display.
	 */
	private DebuggerForm ourForm = null;
	/**
	 * Holds "name:message" lines, one per line, appended only on the event thread.
	 */
	private StringBuffer debugMessages = new StringBuffer();
	/**
	 * Every name that has logged since the last clear; feeds the filter combo box.
	 */
	private HashSet<String> moduleNames = new HashSet<String>(32);
	/**
	 * Null means no filter, so all messages are shown.
	 */
	private String moduleFilterName = null;
	private ArrayList<JMenu> moduleMenus = null;
	/**
	 * Stays false unless "debugger.enabled" is exactly "true". While false, every logMessage
	 * returns at once.
	 */
	private boolean debuggerEnabled = false;

	/**
	 * Returns null because this module has no module dependencies.
	 * 
	 * @return null
	 */
	public List<String> moduleDependencies() {
		return null;
	}

	/**
	 * Initialize the debugger module. Visual elements are only created once
	 * the application goes visual, so that nothing is displayed during a
	 * headless initialization process.
	 * 
	 * @param moduleProperties
	 *            Initialization properties that may be specified for the module
	 */
	public void initialize(Properties moduleProperties)
			throws ApplicationException {

		// A missing value or anything other than "true" leaves the module inert: no listener, no
		// menu item, no logging.
		String sDebuggerProperty = moduleProperties
				.getProperty("debugger.enabled");
		if (sDebuggerProperty != null) {
			if (sDebuggerProperty.equals("true")) {
				debuggerEnabled = true;
			} else {
				return;
			}
		} else {
			return;
		}

		logMessage(this, "Debugger Module Enabled and Initializing...");

		ModuleManager mgr = Application.getUtilities().getModuleManager();

		mgr.registerApplicationGoListener(new ApplicationGoListener() {

			public void processGo() throws ApplicationException {
				// Nothing to do during headless initialization.
			}

			// Runs only when the application goes visual, so no menu item or window exists in
			// headless runs.
			public void processGoVisual() throws ApplicationException {

				// At this point a Gui service should be available
				GuiService gui = (GuiService) Application.getUtilities()
						.getModuleManager().getModule("gui");

				cbMenuItem = new CheckBoxMenuItemWrapper("Debugger");

				cbMenuItem.setWeight(9);
				cbMenuItem.setMenuPath("help");
				cbMenuItem.setName("debugger");
				cbMenuItem.setState(false);
				cbMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
						KeyEvent.CTRL_MASK));

				cbMenuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// If the menu item was selected, make sure
						// that the debugger form has been created
						// Otherwise, if the debugger is visible and
						// the menu item is deselected, close the debugger.
						if (((CheckBoxMenuItemWrapper) e.getSource())
								.isSelected()) {
							ensureFormIsVisible();
						} else {
							if (ourForm != null) {
								// Disposing fires windowClosed, which also nulls ourForm and
								// unchecks the menu item.
								ourForm.dispose();
								ourForm = null;
							}
						}
					}
				});

				gui.getMenuManager().registerMenuHelper(cbMenuItem);
			}

		});
		logMessage(this, "Debugger initialization finished.");
		logMessage(this, "Java Runtime: "
				+ System.getProperty("java.runtime.version"));
	}

	public void destroy() {

		if (moduleMenus != null) {
			moduleMenus.clear();
			moduleMenus = null;
		}
	}

	/**
	 * Builds, positions and shows the debugger window. Does nothing when one is already open.
	 */
	private void ensureFormIsVisible() {

		if (ourForm != null) {
			// Form has already been created just leave
			return;
		}

		ourForm = new DebuggerForm();

		// Size the debug window to avoid covering the main form
		Rectangle appBounds = Application.getJFrame().getBounds();
		Rectangle debugBounds = null;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		final int MINIMUM_RIGHT_AVAILABLE = 400;
		final int DEFAULT_DEBUG_WIDTH = 600;
		final int DEFAULT_DEBUG_HEIGHT = 400;

		// Example: a 1920 px wide screen with the app at x=100, width 1200 leaves 620 px. The
		// debugger then docks at x=1300, 620 wide, at the app's height. Otherwise it is 600x400 in
		// the lower right, 60 px above the bottom edge.
		if ((screenSize.width - (appBounds.x + appBounds.width)) >= MINIMUM_RIGHT_AVAILABLE) {
			// We have at least 400 pixels available to the right of our form,
			// so let's just dock it to the right of the main app.
			debugBounds = new Rectangle(appBounds.x + appBounds.width,
					appBounds.y, screenSize.width
							- (appBounds.x + appBounds.width), appBounds.height);
		} else {
			// Otherwise place the debugger in the lower right corner of the
			// screen
			debugBounds = new Rectangle(screenSize.width - DEFAULT_DEBUG_WIDTH,
					screenSize.height - DEFAULT_DEBUG_HEIGHT - 60,
					DEFAULT_DEBUG_WIDTH, DEFAULT_DEBUG_HEIGHT);
		}

		if (debugBounds != null) {
			ourForm.setBounds(debugBounds);
		}

		// Each form is new, so its menu items are added once per opening and never duplicated.
		setupMenus();

		ourForm.clearMessagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Replacing the buffer and clearing the names empties both the text area and the
				// filter list.
				debugMessages = new StringBuffer();
				synchronized (DebuggerModule.this) {
					moduleNames.clear();
				}
				moduleFilterName = null;
				updateLogAndFilter();
			}
		});

		ourForm.addMarkerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String msg = JOptionPane.showInputDialog(ourForm,
						"Enter a message for the marker.");
				if (msg != null) {
					// Marker lines go through logMessage, so they also reach the application log
					// under "***".
					logMessage("***", " ");
					logMessage("***", " ");
					logMessage("***", "         ***** [ " + msg + " ] ***** ");
					logMessage("***", " ");
					logMessage("***", " ");
				}
			}
		});

		// Add an action listener to the Apply Filter button
		ourForm.applyFilterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String s = (String) ourForm.messageFilterComboBox
						.getSelectedItem();
				// "Show All" is the first item that updateLogAndFilter always inserts.
				if (s.equals("Show All")) {
					moduleFilterName = null;
				} else {
					moduleFilterName = s;
				}
				updateLogAndFilter();
			}
		});

		ourForm.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {
				// Do nothing 
			}

			// Fired after dispose. Resetting ourForm lets the next menu toggle build a fresh form.
			public void windowClosed(WindowEvent e) {
				ourForm = null;
				if (cbMenuItem != null) {
					cbMenuItem.setState(false);
				}
			}

			public void windowClosing(WindowEvent e) {
				// Do nothing
			}

			public void windowDeactivated(WindowEvent e) {
				// Do nothing
			}

			public void windowDeiconified(WindowEvent e) {
				// Do nothing
			}

			public void windowIconified(WindowEvent e) {
				// Do nothing
			}

			public void windowOpened(WindowEvent e) {
				// Do nothing
			}
		});

		// Force initial dump of log
		updateLogAndFilter();

		//Lay out the debugger form
		ourForm.validate();
		ourForm.repaint();

		//Show the debugger form
		ourForm.setVisible(true);

	}

	/**
	 * Fills the standard menu on the current form, then appends any menus from installDebugMenu.
	 */
	private void setupMenus() {
		JMenuItem saveItem = new JMenuItem("Save");
		saveItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveDebugMessages();
			}
		});
		ourForm.standardMenu.add(saveItem);

		JMenuItem moduleListItem = new JMenuItem("Module List");
		moduleListItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					logModuleInfo();
				} catch (Exception ee) {
					JOptionPane.showMessageDialog(ourForm, ee.toString());
				}
			}
		});
		ourForm.standardMenu.add(moduleListItem);

		JMenuItem monitorItem = new JMenuItem("Realtime Monitor");
		monitorItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					RealtimeMonitor.startMonitor();
				} catch (Exception ee) {
					JOptionPane.showMessageDialog(ourForm, ee.toString());
				}
			}
		});
		ourForm.standardMenu.add(monitorItem);

		final JCheckBoxMenuItem enableGlobalStopWatchItem = new JCheckBoxMenuItem(
				"Enable Global Stopwatch");
		enableGlobalStopWatchItem.setState(StopWatch.getGlobalInstance()
				.isEnabled());
		enableGlobalStopWatchItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = !StopWatch.getGlobalInstance().isEnabled();
				StopWatch.getGlobalInstance().setEnabled(b);
				enableGlobalStopWatchItem.setState(b);
			}
		});
		ourForm.standardMenu.add(enableGlobalStopWatchItem);

		JMenuItem dumpStopWatchItem = new JMenuItem("Dump global StopWatch");
		dumpStopWatchItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StopWatch.getGlobalInstance().dump();
			}
		});
		ourForm.standardMenu.add(dumpStopWatchItem);

		JMenuItem lafItem = new JMenuItem("Dump Look and Feel Info");
		lafItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UIDefaults uid = UIManager.getLookAndFeelDefaults();
				Iterator<Object> keys = uid.keySet().iterator();
				while (keys.hasNext()) {
					logMessage("LAF", keys.next().toString());
				}
			}
		});
		ourForm.standardMenu.add(lafItem);

		// Test if another instance of the application is running.
		JMenuItem anotherInstanceItem = new JMenuItem("Test for Instance");
		anotherInstanceItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = AppInstanceLocator.isAnotherInstanceCurrentlyRunning();
				// "this" is the anonymous listener, so the message is logged under that listener's
				// class name.
				logMessage(this, "isAnotherInstanceCurrentlyRunning()=" + b);
			}
		});
		ourForm.standardMenu.add(anotherInstanceItem);

		if (moduleMenus != null) {
			Iterator itr = moduleMenus.iterator();
			while (itr.hasNext()) {
				ourForm.debuggerMenuBar.add((JMenu) itr.next());
			}
		}
	}

	private void logModuleInfo() throws ApplicationException {
		ModuleManager manager = Application.getUtilities().getModuleManager();
		Module module;
		for (String name : manager.getModuleList()) {
			module = manager.getModule(name);
			logMessage(this, "Module name: " + name + ", Class: "
					+ module.getClass().getName());
		}
	}

	/**
	 * A null module is logged under the name "no module".
	 */
	public synchronized void logMessage(Module module, String message) {
		if (!debuggerEnabled) {
			return;
		}
		String moduleName;
		if (module != null) {
			moduleName = module.getName();
		} else {
			moduleName = "no module";
		}

		logMessage(moduleName, message);
	}

	/**
	 * This method will update the GUI component so that it displays the
	 * messages held in the String buffer based on the current filter
	 * selection. Finally, it will load the combo box with a list of module
	 * names for the current session.
	 */
	private void updateLogAndFilter() {

		// Each buffered line is "name:text". The filter compares the part before the first colon
		// and shows only what follows it. Example: with filter "gui", the line "gui:Loaded" shows
		// as "Loaded".
		if (moduleFilterName != null) {
			StringReader sr = new StringReader(debugMessages.toString());
			BufferedReader br = new BufferedReader(sr);

			StringBuffer result = new StringBuffer();
			String s = null;
			int pos;
			while (true) {
				try {
					s = br.readLine();
				} catch (Exception e) {
				}
				// A null from readLine marks the end of the buffer.
				if (s == null)
					break;

				pos = s.indexOf(':');
				if (pos == -1)
					continue;

				if (moduleFilterName.equals(s.subSequence(0, pos))) {
					result.append(s.substring(pos + 1));
					result.append("\n");
				}

			}

			ourForm.messageTextArea.setText(result.toString());
		} else {
			ourForm.messageTextArea.setText(debugMessages.toString());
		}

		// Moving the caret to the end scrolls the newest message into view.
		ourForm.messageTextArea.setCaretPosition(ourForm.messageTextArea
				.getText().length());

		// Keep the combo box updated with the latest module list
		ourForm.messageFilterComboBox.removeAllItems();

		// Rebuilding the list resets the selection to "Show All", then reselects the active filter
		// if its name is still listed.
		ourForm.messageFilterComboBox.addItem("Show All");
		ourForm.messageFilterComboBox.setSelectedIndex(0);

		String[] out = null;
		synchronized (this) {
			out = moduleNames.toArray(new String[moduleNames.size()]);
		}
		// Sorted so the filter list is alphabetical.
		Arrays.sort(out);

		for (String s : out) {
			if (moduleFilterName != null) {
				if (moduleFilterName.equals(s)) {
					ourForm.messageFilterComboBox.addItem(s);
					ourForm.messageFilterComboBox.setSelectedItem(s);
				} else {
					ourForm.messageFilterComboBox.addItem(s);
				}
			} else {
				ourForm.messageFilterComboBox.addItem(s);
			}
		}

	}

	/**
	 * Collected menus appear only on forms created after this call.
	 */
	public void installDebugMenu(JMenu menu) {
		if (moduleMenus == null) {
			moduleMenus = new ArrayList<JMenu>();
		}
		moduleMenus.add(menu);
	}

	private void saveDebugMessages() {
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showSaveDialog(ourForm);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			FileWriter writer = null;
			try {
				writer = new FileWriter(file);
				String s = debugMessages.toString();
				// Saved files get CRLF line endings; the buffer itself keeps "\n".
				s = s.replaceAll("\n", "\r\n");
				writer.write(s);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(ourForm,
						"Could not save the log: " + e.toString());
			} finally {
				try {
					if (writer != null)
						writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public synchronized void logMessage(final String moduleName, final String message) {

		if (!debuggerEnabled) {
			return;
		}

		if (!moduleNames.contains(moduleName)) {
			moduleNames.add(moduleName);
		}

		// Newlines are stripped so each message stays a single "name:text" line for the filter.
		final String newMessage = message.replaceAll("\n", "");

		// Every enabled message reaches the log manager, even when no window is open.
		Application.getUtilities().getLogManager()
				.info(moduleName + ":" + newMessage);

		// Messages logged while no form is open go only to the log manager and never appear in the
		// window.
		if (ourForm == null) {
			// Form was never initialized, nothing to do with the
			// message here.
			return;
		}

		// The buffer append and display refresh run on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				try {
					debugMessages.append(moduleName);
					debugMessages.append(":");
					debugMessages.append(newMessage);
					debugMessages.append("\n");
				} catch (OutOfMemoryError oome) {
					JOptionPane.showMessageDialog(null,
							"Debugger String Buffer is full.");
				}
				if (ourForm != null) {
					updateLogAndFilter();
				}
			}
		});
	}

	public void logMessage(Object obj, String message) {
		// The runtime class name of obj is the name used for filtering.
		logMessage(obj.getClass().getName(), message);
	}

	// JMX method, used only for testing JMX.
	public String thisIsATest(String txt) {
		String result = "Input was this: " + txt;
		logMessage("MBean", result);
		return result;
	}

}
