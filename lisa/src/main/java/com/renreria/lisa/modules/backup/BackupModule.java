/*
 * Backs up the database and the application's local working folders, by hand or on a weekly or
 * daily schedule, on the instance that is the database host. initialize looks up the services it
 * needs, loads the saved schedule, starts the timer and registers a Tools menu item. The menu path
 * runs through beginbackup, backupCommand and openFile to pick a destination. The preference
 * page's Backup Now button and the timer task go straight to showBackupDialog with the configured
 * path. showBackupDialog opens a progress frame whose windowOpened event starts doBackup, which
 * runs the database backup and then queues file copies that processNextFileToCopy runs one at a
 * time, each on its own thread, chained back through the Swing event thread.
 */
package com.renreria.lisa.modules.backup;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.LogManager;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterButton;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The main module for backup.
 */
public class BackupModule extends Module implements PreferenceListener {

    //property constants
    private static final String BACKUP_TIME_PROPERTY = "backup.time";
    /**
     * The day value stored under this key is 0 for daily or 1 to 7 for a Calendar day of week; the
     * time key above holds an hour from 0 to 23.
     */
    private static final String BACKUP_DAY_PROPERTY = "backup.day";
    private static final String BACKUP_ENABLE_PROPERTY = "backup.enable";
    private static final String BACKUP_PATH_PROPERTY = "backup.path";

    //log file
    private static final String BACKUP_LOG_FILENAME = "backup.log";

    // Some other modules that we need
    private DebuggerService debuggerService;
    private GuiService guiService;
    private OrmService ormService;
    private PropertiesService propertiesService;
    private FormatService formatService;
    private ModeService modeService;
    private DatabaseService databaseService;
    private PreferenceService preferenceService;
    private GuiParameterService parameterService = null;
    /**
     * Writes backup.log lines: the start, one line per file that failed to copy, and the final
     * error count. It is created in initialize, so no backup may run before initialize has
     * finished.
     */
    private LogManager logManager;

    @Override
    public List<String> moduleDependencies() {
        // These names must be loaded before this module; initialize fetches ten of them by the
        // same names and casts each to its service type, and openPreferenceDialog fetches "icon".
        return Arrays.asList("debugger", "gui", "guiconfig", "menu", "orm", "studydao", "seriesdao", "facilitydao", "patientdao", "format", "metadatatransfer", "i18n", "mode", "database", "preferences", "parameters", "properties", "icon");
    }

    @Override
    public void initialize(Properties props) throws ApplicationException {
        // Every service lookup happens here, so the fields they fill stay null until initialize
        // runs.
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        debuggerService = (DebuggerService) moduleManager.getModule("debugger");
        guiService = (GuiService) moduleManager.getModule("gui");
        ormService = (OrmService) moduleManager.getModule("orm");
        propertiesService = (PropertiesService) moduleManager.getModule("properties");
        i18n = (I18NService) moduleManager.getModule("i18n");
        formatService = (FormatService) moduleManager.getModule("format");
        modeService = (ModeService) moduleManager.getModule("mode");
        databaseService = (DatabaseService) moduleManager.getModule("database");
        preferenceService = (PreferenceService) moduleManager.getModule("preferences");
        parameterService = (GuiParameterService) moduleManager.getModule("parameters");
        // initialize the backups log file
        this.logManager = new LogManager(BACKUP_LOG_FILENAME, new Formatter() {
            @Override
            public String format(LogRecord rec) {
                // Each line is stamped with the time it is formatted, not the record's own time,
                // in long date and time form, and ends in CRLF, giving lines like "[<date time>]:
                // Backup started".
                DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                StringBuilder buf = new StringBuilder();
                buf.append("[");
                buf.append(dateFormatter.format(new Date()));
                buf.append("]: ");
                buf.append(rec.getMessage());
                buf.append("\r\n");
                return buf.toString();
            }
        });

        // Load the localized messages
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.backup.backupModuleText");
        // myBundle supplies every dialog and menu string, so it must be loaded before the menu
        // item is registered below.
        myBundle = i18n.getBundle("com.renreria.lisa.modules.backup.backupModuleText");

        // Only the database host gets the preference listener, the saved schedule, the timer and
        // the menu item; on other instances initialize sets up none of these.
        if (modeService.isDatabaseHost()) {
            // Listen to changes in the preference module
            preferenceService.registerPreferenceListener(this);

            // Load the saved backup settings and schedule the next automatic backup.
            backupTimeValue = Integer.parseInt(propertiesService.getProperty(this, BACKUP_TIME_PROPERTY, "0"));
            // The stored strings are parsed directly, so a non-numeric stored time or day makes
            // parseInt throw NumberFormatException out of initialize.
            backupDayValue = Integer.parseInt(propertiesService.getProperty(this, BACKUP_DAY_PROPERTY, "0"));
            backupEnableValue = Boolean.parseBoolean(propertiesService.getProperty(this, BACKUP_ENABLE_PROPERTY, "false"));
            backupPathValue = propertiesService.getProperty(this, BACKUP_PATH_PROPERTY, "");
            // This must follow the four loads above, because scheduling reads the enable flag and
            // getNextBackupDate reads the time and day.
            scheduleNextBackupEvent();

            // Register the backup/restore menu item
            MenuItemWrapper settings_backup = new MenuItemWrapper();
            settings_backup.setMenuPath("tools");
            settings_backup.setText(myBundle.getString("backup.menu.text"));
            settings_backup.setName("BackupUtility");
            settings_backup.setWeight(3);
            // Menu selections arrive on the event thread, so the ourViewFrame check and the dialog
            // creation cannot interleave with another selection.
            settings_backup.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    try {
                        // only one backup dialog at a time
                        if (ourViewFrame != null) {
                            return;
                        }
                        beginbackup();
                    } catch (ApplicationException ex) {
                        // An ApplicationException while opening the dialog ends in a request to
                        // shut the application down.
                        Application.getInstance().requestApplicationShutdown(ex);
                    }
                }
            });
            // The menu manager receives the item here; nothing from it can be selected until this
            // registration.
            guiService.getMenuManager().registerMenuHelper(settings_backup);
        }
    }

    @Override
    public void destroy() throws ApplicationException {
        // Cancelling the timer stops future automatic backups; a backup whose copy threads are
        // already running is not stopped by this.
        cancelNextBackupEvent();
    }

    /**
     * Opens the backup dialog
     */
    private void beginbackup() throws ApplicationException {
        // ourViewFrame stays non-null while this confirmation dialog exists; the menu listener
        // uses it to refuse a second dialog, and windowClosed, cancelCommand and openFile reset
        // it.
        ourViewFrame = new BackupFrame();
        // The frame icon depends on the format service; for any other format the frame keeps its
        // default icon.
        if (formatService.isDentalFormat()) {
            ourViewFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
        } else if (formatService.isVetFormat()) {
            ourViewFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
        }
        // Continue runs backupCommand; an OrmException is handed to the ORM service, and any
        // ApplicationException requests application shutdown.
        ourViewFrame.ContinueButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    try {
                        backupCommand();
                    } catch (OrmException ex) {
                        ormService.handleOrmException(ex);
                    }
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        // Cancel has the same error handling as Continue but only closes the dialog.
        ourViewFrame.CancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    try {
                        cancelCommand();
                    } catch (OrmException ex) {
                        ormService.handleOrmException(ex);
                    }
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        ourViewFrame.addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
                // With DISPOSE_ON_CLOSE set below, closing by the title bar also disposes the
                // frame and reaches here, so the menu can open the dialog again.
                ourViewFrame = null;
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });

        ourViewFrame.setLocationRelativeTo(null);
        ourViewFrame.setTitle(myBundle.getString("backup.menu.text"));
        // The message joins three bundle strings with line breaks inside an HTML label.
        ourViewFrame.message.setText("<html>" + myBundle.getString("backup.message1") + "<br />" + myBundle.getString("backup.message2") + "<br />" + myBundle.getString("backup.message3") + "<html>");
        ourViewFrame.setResizable(false);
        // Disposing on close is what makes the windowClosed handler above fire when the user
        // closes the window.
        ourViewFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ourViewFrame.pack();
        ourViewFrame.validate();
        ourViewFrame.repaint();
        // The frame is non-modal, so this returns at once and the Continue or Cancel listener does
        // the rest later.
        ourViewFrame.setVisible(true);
    }

    /**
     * Closes the backup dialog without backing up.
     */
    private void cancelCommand() throws ApplicationException, OrmException {
        // The reset to null lets the menu open a new dialog; the windowClosed handler sets the
        // same null again after dispose.
        ourViewFrame.setVisible(false);
        ourViewFrame.dispose();
        ourViewFrame = null;
    }

    /**
     * Show a save as dialog.
     */
    private File openFile() throws OrmException, ApplicationException {
        // The chooser starts in the directory saved in the cluster property from the last run, or
        // in saveDir's current value when none is saved.
        String savedLocation = propertiesService.getClusterProperty("backup.saved.location");
        if (savedLocation != null) {
            saveDir = new File(savedLocation);
        }
        // The confirmation dialog is closed before the modal chooser opens, so only the chooser is
        // on screen while a destination is picked.
        ourViewFrame.setVisible(false);
        ourViewFrame.dispose();
        ourViewFrame = null;
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(true);
        // Files and directories both show, so the user can select a directory or type a new name;
        // a name that does not exist is turned into a directory below.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setCurrentDirectory(saveDir);
        int returnVal = chooser.showSaveDialog(Application.getJFrame());
        // Cancelling the chooser returns null, which doBackup takes as a signal to close the
        // progress frame and do nothing.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File selectedFile = chooser.getSelectedFile();
        if (!selectedFile.exists()) {
            // mkdir creates only the last path element; if the parent is missing nothing is
            // created, and doBackup's own mkdir and isDirectory check then end the run.
            selectedFile.mkdir();
        }
        // The directory the chooser was browsing, not the selected file, is remembered in saveDir
        // and in the cluster property for the next run.
        saveDir = chooser.getCurrentDirectory();
        propertiesService.setClusterProperty("backup.saved.location", saveDir.toString());
        return selectedFile;
    }

    /**
     * Ask for the backup location and start the backup.
     */
    private void backupCommand() throws OrmException, ApplicationException {
        // openFile runs synchronously here because the chooser is modal; a null result still goes
        // on to showBackupDialog.
        final File openFile = openFile();
        // showBackupDialog is posted to run after the Continue event finishes rather than inside
        // it. The finally clause reschedules as soon as the progress frame is shown, which is
        // before any copying ends, since that frame is non-modal.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    showBackupDialog(openFile);
                } catch (ApplicationException ex) {
                    Logger.getLogger(BackupModule.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // schedule the next backup event
                    scheduleNextBackupEvent();
                }
            }
        });
    }

    private void showBackupDialog(final File openFile) throws ApplicationException {
        // Each run starts with the cancel flag cleared, so a Cancel pressed during an earlier run
        // does not stop this one.
        shouldCancelBackup = false;
        backupCancelFrame = new BackupCancelFrame();
        if (formatService.isDentalFormat()) {
            backupCancelFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
        } else if (formatService.isVetFormat()) {
            backupCancelFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
        }

        // Change the button configuration
        backupCancelFrame.CancelButton.setEnabled(false);

        backupCancelFrame.CancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Setting the flag does not interrupt the copy in progress; processNextFileToCopy
                // checks it before taking the next entry, so the current file finishes and the
                // rest of the queue is dropped.
                shouldCancelBackup = true;
            }
        });

        backupCancelFrame.addWindowListener(new WindowListener() {
            // The backup starts only once the frame has opened, and it is posted once more so
            // doBackup runs after this open event returns.
            public void windowOpened(WindowEvent e) {
                // initialize the cancel flag
                shouldCancelBackup = false;
                // start the backup once the cancel dialog is shown
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            doBackup(openFile);
                        } catch (OrmException | ApplicationException ex) {
                            // Errors thrown out of doBackup are only logged here.
                            Logger.getLogger(BackupModule.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
                // Clearing the field tells closeBackupDialog and processNextFileToCopy that the
                // frame is gone.
                backupCancelFrame = null;
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });

        // Keeping the progress frame on top keeps its Cancel button reachable while other windows
        // are used.
        backupCancelFrame.setAlwaysOnTop(true);
        backupCancelFrame.setLocationRelativeTo(null);
        backupCancelFrame.setTitle(myBundle.getString("backup.menu.text"));
        backupCancelFrame.message.setText("<html>" + myBundle.getString("backup.cancel.message1") + "<html>");
        backupCancelFrame.statusMessage.setText(myBundle.getString("backup.status.copying.database"));
        backupCancelFrame.setResizable(false);
        // Closing this frame by the title bar disposes it and clears the field but leaves
        // shouldCancelBackup false, so queued copies keep going.
        backupCancelFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        backupCancelFrame.pack();
        backupCancelFrame.validate();
        backupCancelFrame.repaint();
        backupCancelFrame.setVisible(true);
    }

    /**
     * A second call finds the field null and returns, so both the early exits in doBackup and the
     * completion path in processNextFileToCopy can call this.
     */
    private void closeBackupDialog() {
        if (backupCancelFrame == null) {
            return;
        }
        backupCancelFrame.setVisible(false);
        backupCancelFrame.dispose();
        backupCancelFrame = null;
    }


    /**
     * Back up the database and the local files to the given directory.
     * @param dst the backup destination directory
     * @throws OrmException
     * @throws ApplicationException
     */
    private void doBackup(File dst) throws OrmException, ApplicationException {
        // A null destination comes from a cancelled chooser; the progress frame is closed before
        // the GUI wait is set or anything is logged.
        if (dst == null) {
            closeBackupDialog();
            return;
        }
        // A destination that cannot be created, or that names an existing plain file, fails the
        // isDirectory check and ends the run without a message.
        if (!dst.exists()) {
            dst.mkdir();
        }
        if (!dst.isDirectory()) {
            closeBackupDialog();
            return;
        }
        // There are several files and/or folders that need to be backed up:
        File dfsDstDir = new File(dst + "//dfs1");
        File fileDstDir = new File(dst + "//file");
        File tempDstDir = new File(dst + "//temp");
        File modulesTxtDst = new File(dst + "//modules.txt");
        File lisaPropsDst = new File(dst + "//lisa.props");

        // Show the GUI wait
        guiService.setGuiWait(true);

        // Clear the backup error flag
        backupErrorCount = 0;
        backupHadErrors = false;
        try {
            // Begin the backup process
            logManager.info("Backup started");

            //copy the database
            guiService.setGuiWaitText(myBundle.getString("backup.status.copying.database"));
            backupCancelFrame.statusMessage.setText(myBundle.getString("backup.status.copying.database"));
            // The database is copied first; an SQLException here skips all file copying and goes
            // to the error message below.
            copyDatabase(dst.getAbsolutePath());

            // Copy the local folders
            guiService.setGuiWaitText(myBundle.getString("backup.status.copying"));
            backupCancelFrame.statusMessage.setText(myBundle.getString("backup.status.copying"));

            // Update the Cancel button
            if (backupCancelFrame != null) {
                backupCancelFrame.message.setText("<html>" + myBundle.getString("backup.cancel.message1") + "<br />" + myBundle.getString("backup.cancel.message2") + "<html>");
                backupCancelFrame.CancelButton.setEnabled(true);
            }
            // These calls only build the copy queue in this order; nothing is copied until
            // processNextFileToCopy starts the chain.
            getFilesToCopy(dfsDir, dfsDstDir);
            getFilesToCopy(fileDir, fileDstDir);
            getFilesToCopy(tempDir, tempDstDir);
            getFilesToCopy(modulesTxt, modulesTxtDst);
            getFilesToCopy(lisaProps, lisaPropsDst);
            // If every file is already up to date the queue is empty, so this call finishes at
            // once and shows the completion message.
            processNextFileToCopy();
        } catch (SQLException e) {
            // On a database failure the progress frame and GUI wait are cleared here, since
            // processNextFileToCopy is never reached.
            debuggerService.logMessage(this, "SQL Exception encountered trying to copy the database." + e.getLocalizedMessage());
            closeBackupDialog();
            guiService.setGuiWait(false);
            JOptionPane.showMessageDialog(preferenceService.getJFrame(), myBundle.getString("backup.errors"), myBundle.getString("backup.menu.text"), JOptionPane.PLAIN_MESSAGE);
        }

    }

    /**
     * Copy the derby database.
     */
    private void copyDatabase(String path) throws ApplicationException, SQLException {
        // Runs Apache Derby's system backup procedure, which writes a copy of the database into
        // the directory passed as the parameter.
        String backupSql = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
        debuggerService.logMessage(this, backupSql + " " + path);
        // try-with-resources closes the statement and connection even when execute throws the
        // SQLException that doBackup handles.
        try (Connection connection = databaseService.getPrimaryDatabaseSystem().connectionFactory();
                PreparedStatement ps = connection.prepareStatement(backupSql)) {
            ps.setString(1, path);
            ps.setMaxRows(1000);
            ps.execute();
        }
    }

    /**
     * Queue of pending copies for the current run; created by the first getFilesToCopy add and set
     * back to null when a run ends.
     */
    private ArrayList<CopyFileHelper> copyHelpers;
    /**
     * Total entries queued for the run, used as the progress bar's maximum.
     */
    private int totalCopyHelpers;

    /**
     * Runs on the event thread, first from doBackup and then from each copy thread's invokeLater,
     * so each copy starts only after the previous copy's thread has finished.
     */
    private void processNextFileToCopy() {
        // check if we should cancel the backup operation
        if (copyHelpers == null || copyHelpers.isEmpty() || shouldCancelBackup) {
            // make sure we close the backup progress info dialog
            closeBackupDialog();

            // copying is complete
            totalCopyHelpers = 0;
            // Nulling the queue also drops entries left over by a cancel, so the next run starts
            // from an empty queue.
            copyHelpers = null;

            // notify completion
            logManager.info("Backup completed with " + backupErrorCount + " errors.");
            guiService.setGuiWait(false);

            // A null parent makes JOptionPane use its default frame, so the message still shows
            // when the preference frame is absent.
            JFrame jframe = null;
            if( preferenceService.getJFrame() != null ){
                jframe = preferenceService.getJFrame();
            }
            // A cancelled run with no failed files gets the same "done" message as a complete one.
            if (backupHadErrors) {
                JOptionPane.showMessageDialog(jframe, myBundle.getString("backup.errors"), myBundle.getString("backup.menu.text"), JOptionPane.PLAIN_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(jframe, myBundle.getString("backup.done"), myBundle.getString("backup.menu.text"), JOptionPane.PLAIN_MESSAGE);
            }
            return;
        }

        // Get the next object to copy
        CopyFileHelper helper = copyHelpers.remove(0);

        // Show the progress
        guiService.setGuiWaitProgress(totalCopyHelpers - copyHelpers.size(), totalCopyHelpers);

        // Try to update the progress text.
        guiService.setGuiWaitText(myBundle.getString("backup.status.copying") + helper.getSrcName());
        // Update the status message
        if (backupCancelFrame != null) {
            backupCancelFrame.statusMessage.setText(myBundle.getString("backup.status.copying") + helper.getSrcName());
        }

        // Lets go to next file copy
        helper.doCopy();

    }

    /**
     * Walks src depth-first in list order and queues one entry per source file that is missing
     * from dest or newer than it; destination directories are created now, even when nothing
     * inside them gets queued.
     */
    private void getFilesToCopy(File src, File dest) {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                getFilesToCopy(srcFile, destFile);
            }
        } else {
            // skip files that don't exist
            if (!src.exists()) {
                return;
            }
            // src must be newer than dest. this is a space optimization
            if (dest.exists() && dest.lastModified() >= src.lastModified()) {
                return;
            }
            if (copyHelpers == null) {
                copyHelpers = new ArrayList<>();
            }
            copyHelpers.add(new CopyFileHelper(src, dest));
            // The total is refreshed on each add, so after the walk it equals the queue length.
            totalCopyHelpers = copyHelpers.size();
        }
    }


    /**
     * Copies src to dest synchronously on the calling thread, recursing into directories and
     * passing each file to copyFile; "Directory copied." is logged after every entry, files
     * included.
     */
    private void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String files[] = src.list();
            // Show the progress while copying.
            int pos = 0;
            for (String file : files) {
                // Progress is set before each entry, from 0 to length-1 of length, and restarts
                // within each nested directory.
                guiService.setGuiWaitProgress(pos++, files.length);
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        } else if (!src.exists()) {
            debuggerService.logMessage(this, "File or directory does not exist.");
        } else {
            copyFile(src, dest);
        }
        debuggerService.logMessage(this, "Directory copied.");
    }

    /**
     * Uses the same freshness rule as getFilesToCopy, so an up-to-date destination is left
     * untouched.
     */
    private void copyFile(File src, File dest) throws IOException {
        // Compare the time stamps of the source and destination files.
        // If the destination is older than the source then copy the file to the destination.
        if (dest.exists() && dest.lastModified() >= src.lastModified()) {
            return;
        }

        // If the destination file does not exist then make a new file.
        if (!dest.exists()) {
            dest.createNewFile();
        }

        // Prepare for the transfer of data.
        FileChannel inStream = null, outStream = null;

        try {

            // These are our new speedy convention for block copy.
            inStream = new FileInputStream(src).getChannel();
            // Opening a FileOutputStream truncates an existing destination before the transfer
            // writes into it.
            outStream = new FileOutputStream(dest).getChannel();

            // Transfer the mighty files.
            inStream.transferTo(0, inStream.size(), outStream);

        } catch (IOException ioe) {
            // Note the error for the backup log
            logManager.info("  backup error: " + src.getAbsolutePath());
            // A failed file is counted and logged instead of thrown, so copyDirectory goes on with
            // the next entry.
            backupErrorCount++;
            backupHadErrors = true;
            debuggerService.logMessage(this, "IO Exception encountered writing to backup file.");

        } finally {
            // Closing each channel also closes the stream it came from; a close failure is only
            // logged.
            try {
                // Make sure we free the resources.
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(BackupModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * This method retrieves the next scheduled date for a backup event.
     * The backup date depends on the backupTimeValue combo box.
     * @return the next backup date
     */
    private Date getNextBackupDate() {
        // get "now" as a calendar object
        Calendar now = Calendar.getInstance();

        // get the next backup date
        Calendar next = Calendar.getInstance();
        // The time value is used as HOUR_OF_DAY, so 2 means 2:00:00.000 today before any
        // adjustment.
        next.set(Calendar.HOUR_OF_DAY, backupTimeValue);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        // check the day of week
        if (backupDayValue > 0) {
            // Days 1 to 7 match Calendar.SUNDAY to SATURDAY and move within the current week. For
            // Monday at 2:00 checked on a Wednesday at 10:00, this gives the Monday two days
            // earlier, which is before now, so a week is added to reach next Monday.
            next.set(Calendar.DAY_OF_WEEK, backupDayValue);
            if (next.before(now)) {
                next.add(Calendar.WEEK_OF_YEAR, 1);
            }
        // adjust the date by one day if the time of day has passed
        } else if (next.before(now)) {
            // Daily case: at 10:00 with time 2, today's 2:00 has passed, so the date becomes
            // tomorrow at 2:00; at 1:00 it stays today.
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTime();
    }

    /**
     * This method schedules the next backup event.
     * The backup date depends on the backupTimeValue combo box.
     * If there is an existing backup event scheduled, it will be canceled.
     */
    private void scheduleNextBackupEvent() {
        // cancel the current backup event
        cancelNextBackupEvent();

        // never schedule a backup event is backups are disable
        if (!backupEnableValue) {
            // cancelNextBackupEvent has already cleared the timer and date, so a disabled schedule
            // leaves nothing pending.
            return;
        }

        // get the next backup date
        timerNextBackupDate = getNextBackupDate();

        // schedule the backup event
        timer = new Timer();
        // A new Timer is created for every schedule. cancelNextBackupEvent above discards the
        // previous one, so at most one automatic backup is pending. The task hands its work to
        // the event thread, which calls this method again, and the new Timer then takes the
        // following date.
        timer.schedule( new TimerTask() {
            // Runs on the Timer's own thread, so all work is handed to the event thread, where the
            // dialogs and this module's fields are used.
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        //make sure backups are still enabled
                        if (!backupEnableValue) {
                            // Returning here, before the try, skips the finally reschedule, so no
                            // further timer is set until scheduleNextBackupEvent is called again.
                            return;
                        }

                        try {
                            // show the backup dialog.
                            showBackupDialog(new File(backupPathValue));
                        } catch (ApplicationException ex) {
                            Logger.getLogger(BackupModule.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            // schedule the next backup event
                            scheduleNextBackupEvent();
                        }
                    }
                });
            }
        }, timerNextBackupDate);
    }

    /**
     * Cancel the next backup event, if it exists.
     */
    private void cancelNextBackupEvent() {
        if (timer != null) {
            // A cancelled Timer discards its pending task and its thread ends; it cannot be
            // reused, which is why each schedule builds a new one.
            timer.cancel();
            timer = null;
        }
        // The date is cleared with the timer so it never shows a backup that is no longer pending.
        timerNextBackupDate = null;
    }

    /**
     * Refresh the next backup date label in the preferences dialog.
     * @throws ApplicationException
     */
    private void updateNextBackupDate() throws ApplicationException {
        // compute the next backup date if backups are enabled
        if (backupEnableValue) {
            // Only the displayed date is recomputed; the running timer keeps its old date until
            // commitPreferenceDialog reschedules.
            timerNextBackupDate = getNextBackupDate();
        } else {
            timerNextBackupDate = null;
        }

        // update the next backup date label
        if (nextDateLabel != null) {
            // Medium date and time form in the default locale; the "Next backup" prefix itself is
            // fixed English text.
            DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            if( timerNextBackupDate != null ) {
                nextDateLabel.setText("Next backup: " + dateFormatter.format(timerNextBackupDate));
            } else {
                nextDateLabel.setText("Next backup: none scheduled");
            }
        }
    }

    /**
     * The GUI form of this module.
     */
    private BackupFrame ourViewFrame = null;
    /**
     * Non-null while the progress frame exists; cleared by its windowClosed handler and by
     * closeBackupDialog.
     */
    private BackupCancelFrame backupCancelFrame = null;
    public File currentDir = null;
    /**
     * Starting directory for the save chooser until a cluster-wide saved location exists; openFile
     * updates it after each approved choice.
     */
    public File saveDir = new File("C:/");
    /**
     * Resolved once, when the module object is built, from the application's working directory;
     * the five sources below sit under it.
     */
    private final File appRootPath = Application.getInstance().getCurrentWorkingDirectoryAsFile();
    private final File dfsDir = new File(appRootPath, "dfs1");
    private final File fileDir = new File(appRootPath, "file");
    private final File tempDir = new File(appRootPath, "temp");
    private final File modulesTxt = new File(appRootPath, "modules.txt");
    private final File lisaProps = new File(appRootPath, "lisa.props");
    /**
     * Assigned in initialize and used there to register and load myBundle.
     */
    private I18NService i18n;
    private ResourceBundle myBundle = null;

    // backup error tracking
    private int backupErrorCount;
    /**
     * Set together with the error count on every failed copy; the count goes to the log and this
     * flag picks the final message.
     */
    private boolean backupHadErrors = false;

    // cancel flag
    private boolean shouldCancelBackup  = false;

    // class for storing information for a single copy operation
    private class CopyFileHelper {

        /**
         * Both paths are fixed at construction and each names a single file, never a directory.
         */
        final private File srcPath;
        final private File dstPath;

        /**
         * Built only by getFilesToCopy, which has already checked that the source exists and is
         * newer than the destination.
         */
        CopyFileHelper(File s, File d) {
            srcPath = s;
            dstPath = d;
        }

        /**
         * Return the source file name. The logic here is just in case we want
         * to trim or do something else with the file name.
         * @return the source file name, or an empty string if the source is null.
         */
        public String getSrcName() {
            // The null check covers a helper built with a null source; getFilesToCopy always
            // passes a real file.
            if(srcPath == null)
                return "";
            return srcPath.getName();
        }

        /**
         * Perform the copy operation in a separate thread
         */
        public void doCopy() {
            // Each file gets its own short-lived thread, keeping blocking I/O off the event
            // thread; the innermost finally posts the next step whether the copy worked, failed or
            // failed to close, so one bad file does not stall the queue.
            new Thread(
                    new Runnable() {
                        public void run() {
                            // Prepare for the transfer of data.
                            FileChannel inStream = null, outStream = null;
                            try {
                                // The destination file is created first when missing; its
                                // directory must already exist, which getFilesToCopy arranges.
                                if (!dstPath.exists()) {
                                    dstPath.createNewFile();
                                }
                                inStream = new FileInputStream(srcPath).getChannel();
                                // An existing destination is truncated here and then fully
                                // rewritten by the transfer.
                                outStream = new FileOutputStream(dstPath).getChannel();
                                // Transfer the file from here to there.
                                inStream.transferTo(0, inStream.size(), outStream);
                            } catch (IOException e) {
                                // Note the error for the backup log
                                logManager.info("  backup error: " + srcPath.getAbsolutePath());
                                // Failures are counted for the final message and logged by path,
                                // and the run continues with the next file.
                                backupErrorCount++;
                                backupHadErrors = true;
                            } finally {
                                try {
                                    // Make sure we free the resources.
                                    if (inStream != null) {
                                        inStream.close();
                                    }
                                    if (outStream != null) {
                                        outStream.close();
                                    }
                                } catch (IOException ex) {
                                    Logger.getLogger(BackupModule.class.getName()).log(Level.SEVERE, null, ex);
                                } finally {
                                    // Do the next file copy
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            // Back on the event thread, this either takes the next
                                            // queued file or finishes the run.
                                            processNextFileToCopy();
                                        }
                                    });
                                }
                            }
                        }
                    }
            ).start();
        }
    }

    /**
     * Timer used to schedule automatic backups.
     */
    private Timer timer = null;
    /**
     * Date of the pending timer task, or the date last shown on the preference page; null when
     * backups are disabled or the timer was cancelled.
     */
    private Date timerNextBackupDate;

    /**
     * Configured backup/restore properties.
     */
    private GuiParameterDropDown backupTimeDropDown;
    /**
     * Hour of day from 0 to 23, stored under backup.time and set from the time drop-down.
     */
    private int backupTimeValue = 0;
    private GuiParameterDropDown backupDayDropDown;
    /**
     * 0 means daily; 1 to 7 are Calendar days of week, Sunday to Saturday.
     */
    private int backupDayValue = 0;
    private GuiParameterBoolean backupEnable;
    /**
     * Checked both when scheduling and again when the timer fires.
     */
    private boolean backupEnableValue;
    private GuiParameterLabel backupPath;
    /**
     * Destination for automatic and Backup Now runs; changed by the Browse button and saved on
     * commit.
     */
    private String backupPathValue;
    /**
     * Label showing the next backup date; null until the preference page has been built.
     */
    private GuiParameterLabel nextDateLabel;

    @Override
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
        // Builds one preference set holding seven parameters in display order 1 to 7; each call
        // makes new widgets and overwrites the widget fields, which commitPreferenceDialog then
        // reads.
        List<PreferenceSet> retVal = new ArrayList<PreferenceSet>();

        // Grab the icon module.
        IconGeneratorService igs = (IconGeneratorService) Application.getUtilities().getModuleManager().getModule("icon");
        PreferenceSet backup_module_pset = preferenceService.createPreferenceSet();
        backup_module_pset.setName("Backup");
        backup_module_pset.setIconLabel(myBundle.getString("backup.menu.text"));
        backup_module_pset.setTitle(myBundle.getString("backup.menu.text"));
        backup_module_pset.setSubSet(false);
        backup_module_pset.setPath("");
        backup_module_pset.setWeight(20);
        backup_module_pset.setToolTipText(myBundle.getString("main.control.set.tooltip"));
        backup_module_pset.setIcon(igs.getIcon("save_48.png"));
        retVal.add(backup_module_pset);

        // pos gives each parameter its display order and is bumped after each factory call.
        int pos = 1;

        // Backup enable
        backupEnable = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
                "Back-up Enable",
                "Check to enable automatic backups on the seletec time and day.",
                pos++, false);
        // The checkbox starts from the in-memory flag, which may hold an uncommitted change made
        // through an earlier command.
        backupEnable.setInitialValue(backupEnableValue);
        backupEnable.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean valid) throws ApplicationException {
                // Changes go through the preference invoker as undoable commands; execute updates
                // the field and the date label at once, while the timer and stored properties
                // change only on commit.
                preferenceService.getInvoker().invoke(new Command() {
                    boolean old;

                    public void execute() throws ApplicationException {
                        // The previous value is kept so undo can restore it.
                        old = backupEnableValue;
                        backupEnableValue = ((GuiParameterBoolean) data).getValue();
                        updateNextBackupDate();
                    }

                    public boolean canUndo() {
                        return true;
                    }

                    // Undo swaps the old and current values, so a second call swaps them back:
                    // with old false and current true, undo gives current false and old true, and
                    // redo, which calls undo again, gives current true and old false.
                    public void undo() throws ApplicationException {
                        boolean temp = old;
                        old = backupEnableValue;
                        backupEnableValue = temp;
                        ((GuiParameterBoolean) data).setValue(backupEnableValue, false, false);
                        updateNextBackupDate();
                    }

                    public boolean canRedo() {
                        return true;
                    }

                    public void redo() throws ApplicationException {
                        undo();
                    }

                    public String getName() {
                        return "Back-up Enable";
                    }
                });
            }
        });
        backup_module_pset.add(backupEnable);

        // Backup time
        backupTimeDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
                "Back-up Time",
                "Sets the time at which the automatic backup should start.",
                pos++, false);
        // Keys are hours used directly as HOUR_OF_DAY, shown as 12-hour labels; key 0 is midnight
        // and key 12 is noon.
        backupTimeDropDown.add("0", "12:00 AM");
        backupTimeDropDown.add("1", "1:00 AM");
        backupTimeDropDown.add("2", "2:00 AM");
        backupTimeDropDown.add("3", "3:00 AM");
        backupTimeDropDown.add("4", "4:00 AM");
        backupTimeDropDown.add("5", "5:00 AM");
        backupTimeDropDown.add("6", "6:00 AM");
        backupTimeDropDown.add("7", "7:00 AM");
        backupTimeDropDown.add("8", "8:00 AM");
        backupTimeDropDown.add("9", "9:00 AM");
        backupTimeDropDown.add("10", "10:00 AM");
        backupTimeDropDown.add("11", "11:00 AM");
        backupTimeDropDown.add("12", "12:00 PM");
        backupTimeDropDown.add("13", "1:00 PM");
        backupTimeDropDown.add("14", "2:00 PM");
        backupTimeDropDown.add("15", "3:00 PM");
        backupTimeDropDown.add("16", "4:00 PM");
        backupTimeDropDown.add("17", "5:00 PM");
        backupTimeDropDown.add("18", "6:00 PM");
        backupTimeDropDown.add("19", "7:00 PM");
        backupTimeDropDown.add("20", "8:00 PM");
        backupTimeDropDown.add("21", "9:00 PM");
        backupTimeDropDown.add("22", "10:00 PM");
        backupTimeDropDown.add("23", "11:00 PM");
        // The drop-down is selected by the key string, such as "2" for 2:00 AM.
        backupTimeDropDown.setInitialValue(Integer.toString(backupTimeValue));
        backupTimeDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean valid) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    int old;

                    public void execute() throws ApplicationException {
                        old = backupTimeValue;
                        // The selected key is parsed back to an hour; keys come only from the list
                        // above, so parsing cannot fail.
                        backupTimeValue = Integer.parseInt(((GuiParameterDropDown) data).getValue());
                        updateNextBackupDate();
                    }

                    public boolean canUndo() {
                        return true;
                    }

                    public void undo() throws ApplicationException {
                        // The same swap as the enable command: two undo calls return to the
                        // starting value, which is how redo works.
                        int temp = old;
                        old = backupTimeValue;
                        backupTimeValue = temp;
                        ((GuiParameterDropDown) data).setValue(Integer.toString(backupTimeValue), false, false);
                        updateNextBackupDate();
                    }

                    public boolean canRedo() {
                        return true;
                    }

                    public void redo() throws ApplicationException {
                        undo();
                    }

                    public String getName() {
                        return "Backup Time";
                    }
                });
            }
        });
        backup_module_pset.add(backupTimeDropDown);

        // Backup/Restore Day
        backupDayDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
                "Back-up Day",
                "Sets the day at which the automatic backup should start.",
                pos++, false);
        // Key 0 selects the daily branch of getNextBackupDate; keys 1 to 7 are set directly as
        // DAY_OF_WEEK.
        backupDayDropDown.add("0", "Daily");
        backupDayDropDown.add("1", "Sunday");
        backupDayDropDown.add("2", "Monday");
        backupDayDropDown.add("3", "Tuesday");
        backupDayDropDown.add("4", "Wednesday");
        backupDayDropDown.add("5", "Thursday");
        backupDayDropDown.add("6", "Friday");
        backupDayDropDown.add("7", "Saturday");
        backupDayDropDown.setInitialValue(Integer.toString(backupDayValue));
        backupDayDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean valid) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    int old;

                    public void execute() throws ApplicationException {
                        old = backupDayValue;
                        // Day keys are parsed the same way as the time keys and, like them, take
                        // effect on the timer only at commit.
                        backupDayValue = Integer.parseInt(((GuiParameterDropDown) data).getValue());
                        updateNextBackupDate();
                    }

                    public boolean canUndo() {
                        return true;
                    }

                    public void undo() throws ApplicationException {
                        // Same swap undo as the time command, so redo's second call restores the
                        // value that undo replaced.
                        int temp = old;
                        old = backupDayValue;
                        backupDayValue = temp;
                        ((GuiParameterDropDown) data).setValue(Integer.toString(backupDayValue), false, false);
                        updateNextBackupDate();
                    }

                    public boolean canRedo() {
                        return true;
                    }

                    public void redo() throws ApplicationException {
                        undo();
                    }

                    public String getName() {
                        return "Backup Day";
                    }
                });
            }
        });
        backup_module_pset.add(backupDayDropDown);

        // Back-up/Restore path
        backupPath = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel",
                "Automatic backup path",
                "Location where the automatic backup files will be placed.",
                pos++, true);
        // The label shows the current in-memory path, which may differ from the stored one until
        // commit.
        backupPath.setText("Automatic backup path: " + backupPathValue);
        backup_module_pset.add(backupPath);

        // Add the browse button
        GuiParameterButton backup_path_set_button = (GuiParameterButton) parameterService.GUIParameterFactory("GuiParameterButton",
                "Label", "Tooltip", pos++, false);
        backup_path_set_button.setButtonText(myBundle.getString("backup.path.browse.button"));
        backup_path_set_button.setButtonHeight(30);
        backup_path_set_button.setButtonWidth(200);
        // Browsing is not a command, so a new path cannot be undone; it replaces backupPathValue
        // at once and is persisted only on commit.
        backup_path_set_button.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(GuiParameterData data, boolean valid) throws ApplicationException {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                chooser.setAcceptAllFileFilterUsed(true);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // The chooser opens in the current backup path only when that path exists;
                // otherwise it keeps its default start directory.
                if (backupPathValue != null) {
                    File pathDir = new File(backupPathValue);
                    if (pathDir.exists()) {
                        chooser.setCurrentDirectory(pathDir);
                    }
                }

                int returnVal = chooser.showSaveDialog(preferenceService.getJFrame());
                // Cancelling the chooser leaves the path and its label unchanged.
                if( returnVal != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                backupPathValue = chooser.getSelectedFile().getPath();

                backupPath.setText("Automatic backup path: " + backupPathValue);
            }
        });
        backup_module_pset.add(backup_path_set_button);

        // Automatic backup next scheduled date
        nextDateLabel = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel",
                "Automatic backup path",
                "Location where the automatic backup files will be placed.",
                pos++, true);

        // Fills the label now that nextDateLabel exists, using the in-memory settings.
        updateNextBackupDate();
        backup_module_pset.add(nextDateLabel);

        // Backup now button
        GuiParameterButton backup_set_button = (GuiParameterButton) parameterService.GUIParameterFactory("GuiParameterButton",
                "Label", "Tooltip", pos++, false);
        backup_set_button.setButtonText(myBundle.getString("backup.now.button"));
        backup_set_button.setButtonHeight(30);
        backup_set_button.setButtonWidth(200);
        // Backup Now uses the in-memory path and settings, including uncommitted changes, and
        // reschedules the timer from those same values once the progress frame is shown.
        backup_set_button.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(GuiParameterData data, boolean valid) throws ApplicationException {
                    // show the backup dialog.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                showBackupDialog(new File(backupPathValue));
                            } catch (ApplicationException ex) {
                                Logger.getLogger(BackupModule.class.getName()).log(Level.SEVERE, null, ex);
                            } finally {
                                // schedule the next backup event
                                scheduleNextBackupEvent();
                            }
                        }
                    });
            }
        });
        backup_module_pset.add(backup_set_button);

        return retVal;
    }

    /**
     * Values are read from the widgets rather than the fields, so whatever the widgets show at
     * commit is what gets stored and scheduled.
     */
    @Override
    public void commitPreferenceDialog() throws ApplicationException {
        backupTimeValue = Integer.parseInt(backupTimeDropDown.getValue());
        propertiesService.setProperty(this, BACKUP_TIME_PROPERTY, Integer.toString(backupTimeValue));

        backupDayValue = Integer.parseInt(backupDayDropDown.getValue());
        propertiesService.setProperty(this, BACKUP_DAY_PROPERTY, Integer.toString(backupDayValue));

        backupEnableValue = backupEnable.getValue();
        // The flag is stored as "true" or "false", which parseBoolean reads back in initialize.
        propertiesService.setProperty(this, BACKUP_ENABLE_PROPERTY, "" + backupEnableValue);

        // The path is stored from the field, since its widget is only a label that displays it.
        propertiesService.setProperty(this, BACKUP_PATH_PROPERTY, backupPathValue);

        // reschedule the next backup event
        scheduleNextBackupEvent();
    }

    /**
     * Closing the page needs no cleanup; the widget fields keep their instances until the next
     * openPreferenceDialog replaces them.
     */
    @Override
    public void closePreferenceDialog() throws ApplicationException {
    }
}
