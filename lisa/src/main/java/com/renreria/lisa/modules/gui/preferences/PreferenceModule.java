package com.renreria.lisa.modules.gui.preferences;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The PreferenceModule is a module used to provide various modules a common
 * display in which to display and edit the preferences for that module. The
 * dialog itself is a PreferenceForm, which is a JFrame.
 */
public class PreferenceModule extends Module implements PreferenceService, PreferenceGuiService {
    private ApplicationUtility utils = null;
    private GuiService guiService = null;
    private DebuggerService bug = null;
    private PropertiesService properties = null;
    private InvokerService invokers = null;
    private Invoker ourInvoker = null;
    private final String ourInvokerName = "preferences";
    private FormatService formatService;

    private ModeService modeService;

    private OrmService ormService;
    private ResourceBundle myBundle = null;

    JMenuItem undoMenuItem = null;
    JMenuItem redoMenuItem = null;

    /**
     * The root preferenceset container.
     */
    private PreferenceSet prefs = null;
    /**
     * The preferenceForm GUI.
     */
    private PreferenceForm preferenceForm = null;

    /**
     * The Preference List backing model for entries in this panels JList.
     */
    private DefaultListModel prefListModel = null;

    /**
     * The index of the current 'child' Perference Set that is being shown in
     * the navigation list.
     */
    private int currentNavListIndex = 0;

    /**
     * A `ArrayList` contain the event listeners of type PreferenceListener.
     */
    private ArrayList<PreferenceListener> preferenceListeners = new ArrayList<PreferenceListener>();

    /**
     * The java.lang.String used to represent the OK button in the dialog.
     */
    private String okButtonText = "OK";
    /**
     * The java.lang.String used to represent the tool tip showing on
     * mouse-over for the OK button. 
     */
    private String okButtonToolTip = "Commits changes to preferences and closes the dialog";
    /**
     * The java.lang.String used to represent the Cancel button in the dialog.
     */
    private String cancelButtonText = "Cancel";
    /**
     * The java.lang.String value used to represent the tooltip text showing
     * on mouse-over for the Cancel button for this dialog.
     */
    private String cancelButtonToolTip = "Cancels preference changes and closes the dialog.";
    /**
     * The java.lang.String used to represent the Undo Menu Item.
     */
    private String undoMenuText = "Undo";
    /**
     * The java.lang.String used to represent the tooltip text showing on
     * mouse-over fot the UNDO menu event.
     */
    private String undoMenuToolTip = "Undo the previous command";
    /**
     * The java.lang.String used to represent the REDO Menu item.
     */
    private String redoMenuText = "Redo";
    /**
     * The java.lang.String used to represent the tooltip text showing on
     * mouse-over for the REDO menu event.
     */
    private String redoMenuToolTip = "Redo the previous command";
    /**
     * The java.lang.String used to indicate the dialog title.
     */
    private String dialogTitle = "Options";
    /**
     * The java.lang.String used to label the MORE button withing the +'s of
     * this dialog.
     */
    private String moreButtonText = "More options...";
    /**
     * The java.lang.String value used to show as the tooltip text for the
     * MORE button for +'s of this dialog. 
     */
    private String moreButtonToolTip = "Press for more options in this category";
    /**
     * The java.lang.String value used in displaying the BACK... button within
     * the +'s of this dialog. 
     */
    private String backButtonText = "Back...";
    /**
     * The java.lang.String used to represent the tool tip text to be shown
     * with the mouse-over of the BACK button.
     */
    private String backButtonToolTip = "Press to return to the previous options...";
    /**
     * The java.lang.String indicating the name to be displayed for any
     * actionEvent that impacts the selection of a set.
     */
    private String selectCommandName = "Set Selection";
    /**
     * The java.lang.String indicating the name to be displayed for any 
     * actionEvent that impacts the showing more options for the set that is
     * being previewed.
     */
    private String moreCommandName = "More options";
    /**
     * The java.lang.String indicating the name to be displayed for any 
     * actionEvent that impacts back from a sub sub.
     */
    private String backCommandName = "Back to Parent Set";

    @Override
    /**
     * {@inheritDoc} Provides the names of the modules this module depends on.
     */
    public List<String> moduleDependencies() {
        // initialize looks up each of these names, so they must be loaded before this module.
        return Arrays.asList("properties", "debugger", "invoker",
                "format","mode","orm","gui","i18n");
    }

    @Override
    /**
     * {@inheritDoc} Looks up the dependent modules and loads the resource
     * bundle of this module.
     */
    public void initialize(Properties moduleProperties)
            throws ApplicationException {
        this.utils = Application.getUtilities();
        this.bug = (DebuggerService) this.utils.getModuleManager().getModule(
                "debugger");
        this.properties = (PropertiesService) this.utils.getModuleManager()
                .getModule("properties");
        this.invokers = (InvokerService) this.utils.getModuleManager()
                .getModule("invoker");
        this.formatService = (FormatService) this.utils.getModuleManager().getModule("format");
        this.modeService = (ModeService) this.utils.getModuleManager().getModule("mode");
        this.ormService = (OrmService) this.utils.getModuleManager().getModule("orm");
        this.guiService = (GuiService) this.utils.getModuleManager().getModule("gui");
        I18NService i18n = (I18NService) this.utils.getModuleManager().getModule("i18n");
        // The default bundle is registered before it is fetched, so getBundle can resolve it.
        i18n.registerDefaultRB(this,"com.renreria.lisa.modules.gui.preferences.PreferencesText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.gui.preferences.PreferencesText");
        this.bug.logMessage(this, "Preferences Module is initializing...");
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void destroy() throws ApplicationException {

        this.bug.logMessage(this, "Preferences Module is shutting down...");

    }

    @Override
    /**
     * Opens the dialog to be used for adjusting the preferences for any module
     * registered as a PreferenceListener and properly handling the changes to
     * those modules preferences.
     */
    public void openDialog() throws ApplicationException {
    	// Only a non-host instance checks the database. The wait text is shown first so it is
    	// visible while ormOkay runs.
    	if (!this.modeService.isDatabaseHost()){
    		guiService.setGuiWaitText(myBundle.getString("DB.check"));
    		// Stays true when the check itself fails; only a negative answer stops the dialog.
    		boolean dbConnectionExists = true;
    		// Make sure that there is an available connection to the database.
    		try {
				dbConnectionExists=ormService.ormOkay(1);
			} catch (ApplicationException e) {
				this.bug.logMessage(this, e.getMessage());
			}
			if (!dbConnectionExists){
				// The wait state is cleared before the modal error message. Returning here leaves
				// prefs null, so a later open is not blocked.
				guiService.setGuiWait(false);
				// database can not be found, return and notify that dialog not available.
				JOptionPane.showMessageDialog(null,
						myBundle.getString("DB.no.connection"), "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
    	}
    	// The wait state is cleared on both remaining paths: this is the host, or the check did
    	// not report a missing connection.
    	guiService.setGuiWait(false);

        // The tree must be built before the dialog opens, because openDialog lists the root's
        // children.
        this.buildPreferenceSet();

        this.openDialog(this.prefs);

    }

    /**
     * Constructs the preference set be called and checking each
     * PrefencesListener to see if they have a preference set returned. This
     * will then decide, based on the path, which Preference Set to place the
     * PreferenceSet underneath. A path of "" places the set directly under
     * the root set.
     * @throws ApplicationException
     */
    private void buildPreferenceSet() throws ApplicationException {
        String[] splitpath = null;
        ListIterator<PreferenceListener> prefItr = null;
        List<PreferenceSet> preferenceSets = null;
        ListIterator<PreferenceSet> ps = null;
        PreferenceSet currentSet = null;
        PreferenceSet nextSet = null;
        PreferenceSet setToAdd = null;
        int i = 0;
        int j = 0;
        
        // prefs is reset to null by closeDialog, or below when a set's path cannot be resolved.
        // If the last dialog was not closed through it, opening fails here rather than merging
        // into the old tree.
        if ( this.prefs == null ) {
            this.prefs = new PreferenceSetImpl();
            this.prefs.setTitle(this.dialogTitle);
        } else {
            throw new ApplicationException("Error 114: Preference container not null. An error may have occured during last preferences dialog close. - There was an error opening the Preferences dialog.");
        }

        currentSet = this.prefs;
        // Listeners are asked in list order, so a set can only name a parent created by an earlier
        // listener or by an earlier set. Otherwise Error 114 is thrown below.
        // registerDefaultPreferenceListener puts listeners at the front for this reason.
        prefItr = this.preferenceListeners.listIterator();
        while ( prefItr.hasNext() ) {
            preferenceSets = prefItr.next().openPreferenceDialog();
            if ( preferenceSets != null ){//process Only if there are some sets.
                ps = preferenceSets.listIterator();
                while ( ps.hasNext() ) {
                    setToAdd = ps.next();// The set whose path will be navigated.
                    // Each set resolves its path from the root, regardless of where the previous
                    // set was placed.
                    currentSet=this.prefs;
                    // A path is split on dots and walked from the root one name per level. For
                    // example, "Display.Fonts" gives ["Display", "Fonts"]: the root's child
                    // "Display" is found, then its child "Fonts", and the new set goes under
                    // "Fonts". An empty path splits to [""], so the set goes straight under the
                    // root.
                    splitpath = setToAdd.getPath().split("\\.");
                    if ( !(splitpath[0].equals("")) ) {
                        for ( i=0 ; i < splitpath.length; i++ ) {
                            for ( j=0 ; j < currentSet.getSetCount(); j++ ) {
                                // need to check if an existing path string
                                // is null since name may not be
                                // required.
                                String currentSetName = currentSet.getSet(j)
                                        .getName();
                                // Names are optional, so unnamed children are skipped. The first
                                // child with a matching name wins.
                                if ( currentSetName != null ) {
                                    if ( currentSetName
                                            .equals(splitpath[i]) ) {
                                        nextSet = currentSet.getSet(j);
                                        break;
                                    }
                                }
                            }
                            // j only reaches getSetCount when no child name matched, including
                            // when the current set has no children at all.
                            if ( j >= currentSet.getSetCount() ) {
                                this.prefs = null;
                                throw new ApplicationException(
                                        "Error 114: PreferenceSet \""
                                                + splitpath[i]
                                                + "\" has not been previously defined."
                                                + "Make sure that any modules that this module depends on have been defined.");
                            }
                            currentSet = nextSet;
                        }
                    }
                    // The set is inserted before the first child with a strictly greater weight.
                    // Equal weights therefore keep arrival order. For example, children weighted
                    // 10, 20, 30 plus a new 20 gives 10, 20, 20(new), 30.
                    for ( i = 0; i < currentSet.getSetCount(); i++ ) {
                        if ( currentSet.getSet(i).getWeight() > setToAdd
                                .getWeight() ) {
                            currentSet.insert(setToAdd, i);
                            break;
                        }
                    }
                    // This relies on insert raising getSetCount, so a set that was just inserted
                    // is not also appended here. Reaching the end of the loop means no child was
                    // heavier, so the set is appended last.
                    if ( i >= currentSet.getSetCount() ) {
                        currentSet.add(setToAdd);
                    }
                }
            }
        }
    }
    /**
     * Opens the preference dialog and presents the preference set into the
     * ParameterSet list so that the user may navigate the set. This also will
     * then refresh the GUI.
     * 
     * @throws ApplicationException
     */
    private void openDialog(final PreferenceSet set) throws ApplicationException {
        // The form, invoker, menu, icons and window/button handlers are built once per open
        // session. Navigating with More or Back calls this method again and only refreshes the
        // list and panel.
        boolean newForm = ( this.preferenceForm == null );
        if ( this.preferenceForm == null ) {
            this.preferenceForm = new PreferenceForm();
            this.preferenceForm.navList
                    .setCellRenderer(new PreferenceListCellRenderer());
            this.currentNavListIndex = 0;
            // The invoker is registered under a fixed name and removed by that name in
            // closeDialog. A null return is treated as a failed creation.
            this.ourInvoker = this.invokers.addInvoker(this.ourInvokerName);
            if ( this.ourInvoker == null ) {
                throw new ApplicationException(
                        "Error 112: System Error: Creation of a new invoker failed.");
            }

            // Build the menu bar and register it to the preference
            // Frame.
            JMenuBar menu = new JMenuBar();
            // add Undo to the menu;
            this.undoMenuItem = new javax.swing.JMenuItem();
            this.undoMenuItem.setName("undo");
            // Undo and redo stay disabled until the invoker listener reports a non-empty history.
            this.undoMenuItem.setEnabled(false);
            URL imageresource = PreferenceModule.class.getResource("edit-undo.png");
            // Without the icon resource the item falls back to its text. With the icon, the item
            // is sized to the icon.
            if ( imageresource == null ) {
                this.undoMenuItem.setText(this.undoMenuText);
            } else {
                this.undoMenuItem.setIcon(new javax.swing.ImageIcon(
                        imageresource));
                this.undoMenuItem.setPreferredSize(new java.awt.Dimension(
                        this.undoMenuItem.getIcon().getIconWidth(),
                        this.undoMenuItem.getIcon().getIconHeight()));
                this.undoMenuItem.setSize(this.undoMenuItem.getPreferredSize());
            }
            this.undoMenuItem.setToolTipText(this.undoMenuToolTip);
            this.undoMenuItem.setBackground(menu.getBackground());
            this.undoMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    PreferenceModule.this.ourInvoker.undo();
                }
            });
            menu.add(this.undoMenuItem);

            // Redo
            this.redoMenuItem = new javax.swing.JMenuItem();
            this.redoMenuItem.setName("redo");
            this.redoMenuItem.setEnabled(false);
            imageresource = PreferenceModule.class.getResource("edit-redo.png");
            if ( imageresource == null ) {
                this.redoMenuItem.setText(this.redoMenuText);
            } else {
                this.redoMenuItem.setIcon(new javax.swing.ImageIcon(
                        imageresource));
                this.redoMenuItem.setPreferredSize(new java.awt.Dimension(
                        this.redoMenuItem.getIcon().getIconWidth(),
                        this.redoMenuItem.getIcon().getIconHeight()));
                this.redoMenuItem.setSize(this.redoMenuItem.getPreferredSize());
            }
            this.redoMenuItem.setToolTipText(this.redoMenuToolTip);
            this.redoMenuItem.setBackground(menu.getBackground());
            this.redoMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    PreferenceModule.this.ourInvoker.redo();
                }
            });
            menu.add(this.redoMenuItem);

            this.preferenceForm.setJMenuBar(menu);

            // The Preference Panel has labels and tooltip settings
            // that are made here.
            this.preferenceForm.okButton.setText(this.okButtonText);
            this.preferenceForm.okButton.setToolTipText(this.okButtonToolTip);
            this.preferenceForm.cancelButton.setText(this.cancelButtonText);
            this.preferenceForm.cancelButton
                    .setToolTipText(this.cancelButtonToolTip);
            // set the icons for these dialogs.
            if(this.formatService.isDentalFormat()){
                this.preferenceForm.setIconImage(Toolkit
                    .getDefaultToolkit().createImage(
                            Application.class
                                    .getResource("EVASoft32.png")));
            } else if(this.formatService.isVetFormat()){
                this.preferenceForm.setIconImage(Toolkit
                        .getDefaultToolkit().createImage(
                                Application.class
                                        .getResource("ViewAll Icon.png")));                
            }
            this.ourInvoker.addInvokerListener(new InvokerListener() {

                public void invokerEvent(List<String> undos, List<String> redos) {
                    bug.logMessage(this, "Preferences invokerEvent called");
                    bug
                            .logMessage(this, "undoList.size = "
                                    + Integer.toString(undos.size()));
                    if ( undos.size() > 0 ) {
                        PreferenceModule.this.undoMenuItem.setEnabled(true);
                    } else {
                        PreferenceModule.this.undoMenuItem.setEnabled(false);
                    }
                    bug
                            .logMessage(this, "redoList.size = "
                                    + Integer.toString(redos.size()));
                    if ( redos.size() > 0 ) {
                        PreferenceModule.this.redoMenuItem.setEnabled(true);
                    } else {
                        PreferenceModule.this.redoMenuItem.setEnabled(false);
                    }
                }

            });

        }
        // The model is reused while navigating. It is cleared so entries of the previously shown
        // set do not remain.
        if ( this.prefListModel == null ) {
            this.prefListModel = new DefaultListModel();
        } else {
            this.prefListModel.clear();
        }
        this.preferenceForm.navList
               .setModel(this.prefListModel);
        
        for ( int i = 0; i < set.getSetCount(); i++ ) {
        	  // Entries are only listed when the set is a sub set.
            if ( set.isSubSet() ) {
                this.prefListModel.addElement(set.getSet(i));
            }
        }
        // This changes the preferenceList setting to the current
        // index that should default to 0. This would allow it to
        // reselect the previous selection between iterations of the
        // preferences panel use.
        this.preferenceForm.navList
                .setSelectedIndex(this.currentNavListIndex);
        this.updateSelectedPreferenceGui();
        if ( newForm ) {
        // Assign Mouse Listener to navList
        this.preferenceForm.navList
                .addMouseListener(new java.awt.event.MouseListener() {

                    public void mouseClicked(MouseEvent evt) {
                        // Each click is pushed onto the invoker as an undoable selection change,
                        // which also updates the undo/redo menu state.
                        PreferenceModule.this.ourInvoker.invoke(
                                new Command() {
                                    int old;

                                    public void execute()
                                            throws ApplicationException {

                                        this.old = PreferenceModule.this.currentNavListIndex;
                                        PreferenceModule.this.currentNavListIndex = PreferenceModule.this.preferenceForm.navList
                                                .getSelectedIndex();
                                        PreferenceModule.this.updateSelectedPreferenceGui();
                                    }

                                    public boolean canUndo() {
                                        return true;
                                    }

                                    public void undo()
                                            throws ApplicationException {
                                        // Undo swaps the stored and current index instead of just
                                        // restoring, so a second call reverses the first. redo
                                        // relies on this. For example, selection 0 to 2, then undo
                                        // gives 0 and stores 2, then redo gives 2 and stores 0.
                                        int tempindex = this.old;
                                        this.old = PreferenceModule.this.currentNavListIndex;
                                        PreferenceModule.this.currentNavListIndex = tempindex;
                                        PreferenceModule.this.preferenceForm.navList
                                                .setSelectedIndex(PreferenceModule.this.currentNavListIndex);
                                        // Panels update;
                                        PreferenceModule.this.updateSelectedPreferenceGui();
                                    }

                                    public boolean canRedo() {
                                        return true;
                                    }

                                    public void redo()
                                            throws ApplicationException {
                                        this.undo();
                                    }

                                    public String getName() {
                                        return PreferenceModule.this.selectCommandName;
                                    }
                                });
                    }

                    public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {
                    }

                    public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
                    }

                    public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {
                    }

                    public void mouseExited(java.awt.event.MouseEvent mouseEvent) {
                    }

                });

        this.preferenceForm.addWindowListener(new WindowListener() {

            public void windowActivated(WindowEvent evt) {
            }

            public void windowClosed(WindowEvent evt) {
            }

            // Closing the window does the same cleanup as Cancel, without committing. A failure
            // requests application shutdown.
            public void windowClosing(WindowEvent evt) {
                try {
                    PreferenceModule.this.closeDialog();
                } catch (ApplicationException e) {
                    Application
                            .getUtilities()
                            .requestApplicationShutdown(
                                    new ApplicationException(
                                            "Exception occured in Preference.Module.closeDialog",
                                            e));
                }
            }

            public void windowDeactivated(WindowEvent evt) {
            }

            public void windowDeiconified(WindowEvent evt) {
            }

            public void windowIconified(WindowEvent evt) {
            }

            public void windowOpened(WindowEvent evt) {
            }

        });
        this.preferenceForm.cancelButton
                .addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            PreferenceModule.this.closeDialog();
                        } catch (ApplicationException e) {
                            Application
                                    .getUtilities()
                                    .requestApplicationShutdown(
                                            new ApplicationException(
                                                    "Exception occured in Preference.Module.closeDialog during cancel button press.",
                                                    e));
                        }
                    }

                });
        this.preferenceForm.okButton.addActionListener(new ActionListener() {

            // OK commits and then closes. The close still runs after a failed commit because each
            // step has its own try.
            public void actionPerformed(ActionEvent evt) {
                try {
                    PreferenceModule.this.commitDialog();
                } catch (ApplicationException e) {
                    Application
                            .getUtilities()
                            .requestApplicationShutdown(
                                    new ApplicationException(
                                            "Exception occured in Preference.Module.commitDialog during ok button press.",
                                            e));
                }
                try {
                    PreferenceModule.this.closeDialog();
                } catch (ApplicationException e) {
                    Application
                            .getUtilities()
                            .requestApplicationShutdown(
                                    new ApplicationException(
                                            "Exception occured in Preference.Module.closeDialog during ok button press.",
                                            e));
                }
            }

        });
        }
        this.preferenceForm.setTitle(set.getTitle());
        this.preferenceForm.setLocation(5, 5);
        this.preferenceForm.setVisible(true);
    }

    /**
     * Commits any changes being made to the current preference sets. This means
     * making any changes required to any modules.
     */
    private void commitDialog() throws ApplicationException {
    	// Listeners are committed in list order, so default listeners registered at the front run
    	// first.
    	guiService.setGuiWait(true);
        ListIterator<PreferenceListener> listeners = this.preferenceListeners
                .listIterator();
        while ( listeners.hasNext() ) {
            listeners.next().commitPreferenceDialog();
        }
        guiService.setGuiWait(false);
    }

    /**
     * Closes the dialog and cleans up any memory consumed by the models of this
     * Module. The Dialog should basically be reconstructed anytime it is
     * Reopened.
     */
    private void closeDialog() throws ApplicationException {
    	// Listeners are told first, while the form and tree still exist.
    	guiService.setGuiWait(true);
        ListIterator<PreferenceListener> listeners = this.preferenceListeners
                .listIterator();
        while ( listeners.hasNext() ) {
            listeners.next().closePreferenceDialog();
        }
        // The null check lets a close with no open form still notify the listeners.
        if ( this.preferenceForm != null ) {
            this.preferenceForm.setVisible(false);
            this.preferenceForm.dispose();
            this.prefListModel = null;
            this.preferenceForm = null;
            // Clearing prefs lets the next buildPreferenceSet pass its guard.
            this.prefs = null;
            // Removing the named invoker lets the next open add a fresh one, with empty undo
            // history.
            this.invokers.removeInvoker(this.ourInvokerName);
            this.ourInvoker = null;
        }
        guiService.setGuiWait(false);
    }

    /**
     * This basically reconstructs the contents of the prefPanel based upon the
     * currently selected index of the preferenceList.
     */
    private void updateSelectedPreferenceGui() {
        // The list only holds PreferenceSet entries, so the cast matches what openDialog adds.
        PreferenceSet selectedSet = (PreferenceSet) this.preferenceForm.navList
                .getSelectedValue();
        this.bug.logMessage("PreferenceModule", "Selected index was "
                + this.preferenceForm.navList.getSelectedIndex());
        this.preferenceForm.prefPanel.removeAll();
        // The title is wrapped in HTML only to render it larger than the set's own labels.
        String labeltext = "<html><font color=black size=+2>"
                + selectedSet.getTitle() + "</font></html>";
        JLabel lab = new JLabel(labeltext);
        lab.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel panel = null;
        try {
			panel = selectedSet.createGui();
		} catch (ApplicationException e) {
			this.utils.requestApplicationShutdown(new ApplicationException("PreferenceModule.updateSelectedPreferenceGui. There was an exception thrown in ParameterSet.createGui.",e));
			return;
		}
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton moreButton = null;
        // More is offered only when the selected set has sub sets.
        if ( selectedSet.getSubSetCount() > 0 ) {
            moreButton = new JButton(this.moreButtonText);
            moreButton.setToolTipText(this.moreButtonToolTip);
            moreButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    PreferenceModule.this.ourInvoker.invoke(
                            new Command() {
                                PreferenceSet theSet = null;

                                int theIndex = 0;

                                public void execute()
                                        throws ApplicationException {
                                    // The selected set and the prior index are recorded before the
                                    // index is reset to 0, so undo can return to the same entry in
                                    // the parent list.
                                    this.theSet = (PreferenceSet) PreferenceModule.this.preferenceForm.navList
                                            .getSelectedValue();
                                    this.theIndex = PreferenceModule.this.currentNavListIndex;
                                    PreferenceModule.this.currentNavListIndex = 0;
                                    PreferenceModule.this
                                            .openDialog(this.theSet);
                                }

                                public boolean canUndo() {
                                    return true;
                                }

                                public void undo()
                                        throws ApplicationException {
                                    int swap = this.theIndex;
                                    this.theIndex = PreferenceModule.this.currentNavListIndex;
                                    PreferenceModule.this.currentNavListIndex = swap;
                                    // After undo, theSet holds the parent. For this reason redo
                                    // reads the selection from the list again rather than reusing
                                    // theSet.
                                    this.theSet = this.theSet.getParent();
                                    PreferenceModule.this
                                            .openDialog(this.theSet);
                                }

                                public boolean canRedo() {
                                    return true;
                                }

                                public void redo()
                                        throws ApplicationException {
                                    this.theSet = (PreferenceSet) PreferenceModule.this.preferenceForm.navList
                                            .getSelectedValue();
                                    this.theIndex = PreferenceModule.this.currentNavListIndex;
                                    PreferenceModule.this.currentNavListIndex = 0;
                                    PreferenceModule.this
                                            .openDialog(this.theSet);
                                }

                                public String getName() {
                                    return PreferenceModule.this.moreCommandName;
                                }

                            });
                }

            });
        }
        JButton backButton = null;
        // Back is offered only when the selected set has a grandparent, that is when it is at
        // least two levels below the root. It reopens the grandparent's children, titled with the
        // grandparent's name.
        if ( selectedSet.getParent().getParent() != null ) {
            backButton = new JButton(this.backButtonText
                    + selectedSet.getParent().getParent().getTitle() + "...");
            backButton.setToolTipText(this.backButtonToolTip);
            backButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    PreferenceModule.this.ourInvoker.invoke(
                            new Command() {
                                // Need to invoke the previous set from
                                // the tree.
                                PreferenceSet childSet = (PreferenceSet) PreferenceModule.this.preferenceForm.navList
                                        .getSelectedValue();

                                PreferenceSet parentSet = this.childSet
                                        .getParent();

                                PreferenceSet topSet = this.parentSet
                                        .getParent();

                                // The index in the topSet of the
                                // parentSet
                                int parentIndex = this.topSet
                                        .getIndex(this.parentSet);

                                // The index in the parentSet of the
                                // ChildSet;
                                int childIndex = this.parentSet
                                        .getIndex(this.childSet);

                                public void execute()
                                        throws ApplicationException {
                                    PreferenceModule.this.currentNavListIndex = this.parentIndex;
                                    PreferenceModule.this
                                            .openDialog(this.topSet);
                                }

                                public boolean canUndo() {
                                    return true;
                                }

                                public void undo()
                                        throws ApplicationException {
                                    PreferenceModule.this.currentNavListIndex = this.childIndex;
                                    PreferenceModule.this
                                            .openDialog(this.parentSet);
                                }

                                public boolean canRedo() {
                                    return true;
                                }

                                public void redo()
                                        throws ApplicationException {
                                    PreferenceModule.this.currentNavListIndex = this.parentIndex;
                                    PreferenceModule.this
                                            .openDialog(this.topSet);
                                }

                                public String getName() {
                                    return PreferenceModule.this.backCommandName;
                                }
                            });
                    try {
                        PreferenceModule.this.openDialog(selectedSet.getParent()
                                .getParent());
                    } catch (ApplicationException e) {
                        PreferenceModule.this.utils.getExceptionManager()
                                .processApplicationException(e);
                    }

                }

            });
        }
        // Panel order is title, 10-pixel gap, the set's own panel, then More and Back, each
        // preceded by a 10-pixel gap.
        BoxLayout myLayout = new BoxLayout(this.preferenceForm.prefPanel,
                BoxLayout.Y_AXIS);
        this.preferenceForm.prefPanel.setLayout(myLayout);
        this.preferenceForm.prefPanel.add(lab);
        this.preferenceForm.prefPanel.add(Box.createVerticalStrut(10));
        this.preferenceForm.prefPanel.add(panel);

        if ( moreButton != null ) {
            this.preferenceForm.prefPanel
                    .add(Box.createVerticalStrut(10));
            this.preferenceForm.prefPanel.add(moreButton);
        }
        if ( backButton != null ) {
            this.preferenceForm.prefPanel
                    .add(Box.createVerticalStrut(10));
            this.preferenceForm.prefPanel.add(backButton);
        }
        // Components were removed and added on a visible panel, so layout and painting must be
        // requested again.
        this.preferenceForm.prefPanel.revalidate();
        this.preferenceForm.prefPanel.repaint();
    }

    @Override
    /**
     * {@inheritDoc} Registers a listener that is of type PreferenceListener to 
     * be informed when the dialog opens, commits and closes.
     * Remember: removeListener must be called when listener is no longer needed.
     */
    public void registerPreferenceListener(PreferenceListener pref) {

        // Duplicates are not checked. A listener registered twice is asked twice on every open,
        // commit and close.
        this.preferenceListeners.add(pref);

    }

    @Override
    /**
     * {@inheritDoc} Removes the indicated preferencelistener from the 
     * list of PreferenceListeners to be notified upon changing events.
     */
    public void removePreferenceListener(PreferenceListener pref) {

        // List.remove drops only the first matching entry.
        this.preferenceListeners.remove(pref);

    }

    @Override
    public PreferenceSet createPreferenceSet() throws ApplicationException {

        // The new set is not attached to the tree. It is placed only when returned from
        // openPreferenceDialog, according to its path and weight.
        return new PreferenceSetImpl();
    }

    /**
     * {@inheritDoc}
     */
    public Invoker getInvoker() {

        // This is null whenever the dialog is not open.
        return this.ourInvoker;
    }

    /**
     * {@inheritDoc}
     */
    public JFrame getJFrame() {

        // This is null whenever the dialog is not open, because closeDialog discards the form.
        return this.preferenceForm;
    }

    public String getOkButtonText() {
        return this.okButtonText;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    public String getOkButtonToolTip() {
        return this.okButtonToolTip;
    }

    public void setOkButtonToolTip(String okButtonToolTip) {
        this.okButtonToolTip = okButtonToolTip;
    }

    public String getCancelButtonText() {
        return this.cancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }

    public String getCancelButtonToolTip() {
        return this.cancelButtonToolTip;
    }

    public void setCancelButtonToolTip(String cancelButtonToolTip) {
        this.cancelButtonToolTip = cancelButtonToolTip;
    }

    public String getUndoMenuText() {
        return this.undoMenuText;
    }

    public void setUndoMenuText(String undoMenuText) {
        this.undoMenuText = undoMenuText;
    }

    public String getUndoMenuToolTip() {
        return this.undoMenuToolTip;
    }

    public void setUndoMenuToolTip(String undoMenuToolTip) {
        this.undoMenuToolTip = undoMenuToolTip;
    }

    public String getRedoMenuText() {
        return this.redoMenuText;
    }

    public void setRedoMenuText(String redoMenuText) {
        this.redoMenuText = redoMenuText;
    }

    public String getRedoMenuToolTip() {
        return this.redoMenuToolTip;
    }

    public void setRedoMenuToolTip(String redoMenuToolTip) {
        this.redoMenuToolTip = redoMenuToolTip;
    }

    public String getDialogTitle() {
        return this.dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getMoreButtonText() {
        return this.moreButtonText;
    }

    public void setMoreButtonText(String moreButtonText) {
        this.moreButtonText = moreButtonText;
    }

    public String getMoreButtonToolTip() {
        return this.moreButtonToolTip;
    }

    public void setMoreButtonToolTip(String moreButtonToolTip) {
        this.moreButtonToolTip = moreButtonToolTip;
    }

    public String getBackButtonText() {
        return this.backButtonText;
    }

    public void setBackButtonText(String backButtonText) {
        this.backButtonText = backButtonText;
    }

    public String getBackButtonToolTip() {
        return this.backButtonToolTip;
    }

    public void setBackButtonToolTip(String backButtonToolTip) {
        this.backButtonToolTip = backButtonToolTip;
    }

    public String getSelectCommandName() {
        return this.selectCommandName;
    }

    public void setSelectCommandName(String selectCommandName) {
        this.selectCommandName = selectCommandName;
    }

    public String getMoreCommandName() {
        return this.moreCommandName;
    }

    public void setMoreCommandName(String moreCommandName) {
        this.moreCommandName = moreCommandName;
    }

    public String getBackCommandName() {
        return this.backCommandName;
    }

    public void setBackCommandName(String backCommandName) {
        this.backCommandName = backCommandName;
    }

    public void registerDefaultPreferenceListener(PreferenceListener pref) {
        // Default listeners go to the front, so their sets are placed first and can serve as
        // parents for paths of later listeners. A later default registration goes ahead of earlier
        // ones.
        this.preferenceListeners.add(0, pref);
        
    }

}
