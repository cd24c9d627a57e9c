/*
 * Runs a Derby network server as a standalone desktop process and gives the user a tray menu, or a
 * window when no tray exists, to start, stop, inspect and exit it. The constructor sets up the
 * database module and the authenticator with the same credentials. It pings first and exits with
 * status 1 if a server already answers; otherwise it starts the server and a DerbyPingThread that
 * watches it. One SystemTrayListener handles every menu item, button, tray-icon action and window
 * event, choosing a branch by the action command string. Start, stop and info calls run inside
 * blocks synchronized on derbyDBModule, the lock the ping thread holds while pinging, so a ping
 * never overlaps them.
 */
package com.renreria.lisa.modules.database.derby.standalone;

import com.renreria.lisa.modules.database.derby.CustomDerbyAuthenticator;
import com.renreria.lisa.modules.database.derby.DerbyDatabaseModule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyBootStrapper {

    /**
     * These labels also serve as action commands, since MenuItem and JButton default their command
     * to their label; actionPerformed compares against these constants, so editing a label text
     * changes which branch it triggers.
     */
    private static final String SHOW_GUI_TEXT = "Show GUI";
    private static final String HIDE_GUI_TEXT = "Hide GUI";
    private static final String START_TEXT = "Start";
    private static final String STOP_TEXT = "Stop";
    private static final String GET_DB_INFO_TEXT = "Get DB Info";
    private static final String EXIT_TEXT = "Exit";

    /**
     * Resolved relative to this class's package through getClass().getResource.
     */
    private static final String TRAY_ICON_IMAGE_LOCATION = "db.png";
    
    public DerbyBootStrapper() throws Exception {

        // loggingModule is a field initializer, so it is already built when the constructor body
        // runs.
        derbyDBModule = new DerbyDatabaseModule(loggingModule);
        derbyDBModule.setAuthorizedUser("afpuser");
        derbyDBModule.setAuthorizedPassword("<derby-password>");
        derbyDBModule.initialize(null);

        // Gives the authenticator the same user and password as the module, plus a database name.
        CustomDerbyAuthenticator.setValidData("afpuser", "<derby-password>", "primarydb");

        derbyServer = derbyDBModule.getDerbyServer();

        // test to see if Derby server is already running...
        try {
            // A ping that succeeds means a server is already listening, so the process exits with
            // status 1 rather than start a second one; the normal path is the exception branch.
            derbyServer.ping();
            loggingModule.logMessage("DerbyBootStrapper",
                    "Ping succeeded. Derby server must already be running. Exiting now...");
            System.exit(1);
        } catch (Exception e) {
            loggingModule.logMessage("DerbyBootStrapper",
                    "As expected, ping failed. Starting a new derby server.");
        }

        // Takes the module lock like every later start or stop, although the ping thread has not
        // started yet at this point.
        synchronized (derbyDBModule) {
            loggingModule.logMessage("DerbyBootStrapper",
                    "About to call derbyDBModule.startServer()");
            derbyDBModule.startServer();
        }

        //Thread that continuously pings the server and exits after repeated failures
        derbyPingThread = new DerbyPingThread(this, derbyDBModule, derbyServer, loggingModule);
        // The thread records its start time when constructed and ends the process after three
        // consecutive failed pings.
        derbyPingThread.start();

        //setup gui
        jframe = new JFrame("ImageWorks Database Server");
        JPanel panel = new JPanel();
        jframe.getContentPane().add(panel, BorderLayout.CENTER);
        showHideItem = new MenuItem(SHOW_GUI_TEXT);
        startItem = new MenuItem(START_TEXT);
        // Start is disabled at launch because the server is already running; the listener swaps
        // the Start and Stop enable states on each start or stop.
        startItem.setEnabled(false);
        stopItem = new MenuItem(STOP_TEXT);
        getInfoItem = new MenuItem(GET_DB_INFO_TEXT);
        exitItem = new MenuItem(EXIT_TEXT);
        startButton = new JButton(START_TEXT);
        startButton.setEnabled(false);
        stopButton = new JButton(STOP_TEXT);
        getInfoButton = new JButton(GET_DB_INFO_TEXT);
        exitButton = new JButton(EXIT_TEXT);

        // add actionlisteners and listeners
        SystemTrayListener listener = new SystemTrayListener();
        showHideItem.addActionListener(listener);
        startItem.addActionListener(listener);
        stopItem.addActionListener(listener);
        getInfoItem.addActionListener(listener);
        exitItem.addActionListener(listener);
        startButton.addActionListener(listener);
        stopButton.addActionListener(listener);
        getInfoButton.addActionListener(listener);
        exitButton.addActionListener(listener);
        panel.add(startButton);
        panel.add(stopButton);
        panel.add(getInfoButton);
        panel.add(exitButton);
        jframe.addWindowListener(listener);
        // The close button is left to windowClosing, which only hides the window when a tray
        // exists; without a tray, closing does nothing and Exit is the way out.
        jframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        jframe.pack();
        jframe.setLocationRelativeTo(null);
        // With a tray the window starts hidden and the icon is the entry point; without one the
        // window is shown at once, since it is the only route to the controls.
        if (systemTraySupported) {
            Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource(TRAY_ICON_IMAGE_LOCATION));
            final PopupMenu popup = new PopupMenu();
            popup.add(showHideItem);
            popup.addSeparator();
            popup.add(startItem);
            popup.add(stopItem);
            popup.add(getInfoItem);
            popup.addSeparator();
            popup.add(exitItem);
            TrayIcon trayIcon = new TrayIcon(image, "Tray Demo", popup);
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("ImageWorks Database Server");

            // add actionlistener
            trayIcon.addActionListener(listener);
            SystemTray systemtTray = SystemTray.getSystemTray();
            systemtTray.add(trayIcon);
        } else {
            jframe.setVisible(true);
        }
    }

    /**
     * The process stays alive after main returns because the ping thread and the AWT event thread
     * keep running.
     */
    public static void main(String[] args) throws Exception {
        new DerbyBootStrapper();
    }

    /**
     * A single listener serves as both ActionListener and WindowAdapter; actionPerformed routes by
     * command text, and any command that matches no constant toggles the window.
     */
    private class SystemTrayListener extends WindowAdapter implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            // The enable states change only if startServer returns normally; an exception is
            // logged and leaves the controls as they were.
            if (START_TEXT.equals(command)) {
                try {
                    synchronized (derbyDBModule) {
                        derbyDBModule.startServer();
                    }
                    // A fresh thread is needed because the previous one was finished at stop; the
                    // new thread's start time resets the run time shown by Get DB Info.
                    derbyPingThread = new DerbyPingThread(DerbyBootStrapper.this,
                            derbyDBModule, derbyServer, loggingModule);
                    derbyPingThread.start();

                    startItem.setEnabled(false);
                    startButton.setEnabled(false);
                    stopItem.setEnabled(true);
                    stopButton.setEnabled(true);
                } catch (Exception exception) {
                    loggingModule.logMessage("SystemTrayListener",
                            "Exception on starting derby server: " + exception.toString());
                }

            } else if (STOP_TEXT.equals(command)) {
                try {
                    synchronized (derbyDBModule) {
                        derbyDBModule.stopServer();
                    }
                } catch (Exception exception) {
                    loggingModule.logMessage("SystemTrayListener",
                            "Exception on stopping derby server: " + exception.toString());
                }
                
                // finish and the control swap run even if stopServer threw, so the ping loop ends
                // and the info view reports a stop time either way.
                derbyPingThread.finish();
                startItem.setEnabled(true);
                startButton.setEnabled(true);
                stopItem.setEnabled(false);
                stopButton.setEnabled(false);


            } else if (GET_DB_INFO_TEXT.equals(command)) {
                try {
                    JTextPane textPane = new JTextPane();
                    StyledDocument stdDoc = textPane.getStyledDocument();
                    Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
                    Style headerStyle = stdDoc.addStyle("header", defaultStyle);
                    StyleConstants.setBold(headerStyle, true);
                    StyleConstants.setUnderline(headerStyle, true);

                    // If the ping fails, this section is replaced by a notice, and the
                    // bootstrapper timing and credentials below are still shown.
                    try {
                        synchronized (derbyDBModule) {
                            derbyServer.ping();
                            stdDoc.insertString(stdDoc.getLength(), "Runtime Info", headerStyle);
                            stdDoc.insertString(stdDoc.getLength(), "\n\n" + derbyServer.getRuntimeInfo() + "\n\n", defaultStyle);
                            stdDoc.insertString(stdDoc.getLength(), "System Info", headerStyle);
                            stdDoc.insertString(stdDoc.getLength(), "\n\n" + derbyServer.getSysinfo() + "\n\n", defaultStyle);
                        }
                    } catch (Exception exception) {
                        stdDoc.insertString(stdDoc.getLength(), "Derby server must be running to retrieve runtime and system info.\n\n", defaultStyle);
                    }
                    // Times come from the current ping thread, so they cover only the most recent
                    // start.
                    long startTime = derbyPingThread.getStartTime();
                    long stopTime = derbyPingThread.getStopTime();
                    long timeNow = System.currentTimeMillis();

                    stdDoc.insertString(stdDoc.getLength(), "DerbyBootStrapper Info", headerStyle);
                    stdDoc.insertString(stdDoc.getLength(), "\n\nDerby server start time: " + new Date(startTime), defaultStyle);
                    long timeDelta;

                    // A stopTime of zero means finish has not been called, so run time counts up
                    // to now; for example, a start 90000 ms ago shows "1 minutes 30 seconds".
                    if (stopTime != 0) {
                        timeDelta = stopTime - startTime;
                        stdDoc.insertString(stdDoc.getLength(), "\nDerby server stop time: " + new Date(stopTime), defaultStyle);
                    } else {
                        timeDelta = timeNow - startTime;
                    }
                    stdDoc.insertString(stdDoc.getLength(), "\nDerby server run time: " + getRunTimeDescription(timeDelta), defaultStyle);
                    stdDoc.insertString(stdDoc.getLength(), "\nDerby server ping count: " + derbyPingThread.getPingCount() + "\n\n", defaultStyle);
                    stdDoc.insertString(stdDoc.getLength(), "Credentials", headerStyle);
                    stdDoc.insertString(stdDoc.getLength(), "\n\nDefault username: afpuser", defaultStyle);
                    stdDoc.insertString(stdDoc.getLength(), "\nDefault password: <derby-password>", defaultStyle);

                    JScrollPane scroller = new JScrollPane(textPane);
                    Dimension dim = new Dimension(625, 400);
                    scroller.setPreferredSize(dim);
                    scroller.setMinimumSize(dim);
                    // Puts the caret at the start so the scroll pane opens at the top of the text.
                    textPane.setCaretPosition(0);
                    JOptionPane.showMessageDialog(jframe, scroller, "Derby Server Info", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception exception) {
                    loggingModule.logMessage("SystemTrayListener",
                            "Exception on getting derby server info: " + exception.toString());
                }

            } else if (EXIT_TEXT.equals(command)) {
                int result = JOptionPane.showConfirmDialog(jframe,
                        "Are you sure you want to exit the Derby Server application? If the Derby Server is shut down, the EVASoft application will not function properly.",
                        "Exit?", JOptionPane.YES_NO_OPTION);
                // On YES, the finally block calls System.exit(0) even when stopServer throws, so
                // the return in the catch does not keep the application running.
                if (result == JOptionPane.YES_OPTION) {
                    try {
                        synchronized (derbyDBModule) {
                            derbyDBModule.stopServer();
                        }
                    } catch (Exception exception) {
                        return;
                    } finally {
                        System.exit(0);
                    }
                }
            } else {
                // Reached by the Show/Hide item, whose label is never a matched constant, and by
                // the tray icon. The label follows the visibility toggled here, and NORMAL
                // restores a minimized window when it is shown.
                jframe.setVisible(!jframe.isVisible());

                if (showHideItem.getLabel().equals(SHOW_GUI_TEXT)) {
                    jframe.setState(Frame.NORMAL);
                    showHideItem.setLabel(HIDE_GUI_TEXT);
                } else {
                    showHideItem.setLabel(SHOW_GUI_TEXT);
                }
            }
        }

        /**
         * Splits the duration by successive division and subtraction and drops leftover
         * milliseconds; zero units are omitted and plurals are fixed. For example, 90061000 ms
         * gives "1 days 1 hours 1 minutes 1 seconds", and anything under one second gives an empty
         * string.
         */
        private String getRunTimeDescription(long millis) {
            long second = 1000;
            long minute = second * 60;
            long hour = minute * 60;
            long day = hour * 24;

            long days = millis / day;
            millis -= days * day;
            long hours = millis / hour;
            millis -= hours * hour;
            long minutes = millis / minute;
            millis -= minutes * minute;
            long seconds = millis / second;

            StringBuilder description = new StringBuilder();

            if (days > 0) {
                description.append(days).append(" days ");
            }
            if (hours > 0) {
                description.append(hours).append(" hours ");
            }
            if (minutes > 0) {
                description.append(minutes).append(" minutes ");
            }
            if (seconds > 0) {
                description.append(seconds).append(" seconds");
            }

            return description.toString();
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Without a tray this does nothing, and because the close operation is
            // DO_NOTHING_ON_CLOSE the window stays open.
            if (systemTraySupported) {
                jframe.setVisible(false);
                showHideItem.setLabel(SHOW_GUI_TEXT);
            }
        }

        @Override
        public void windowIconified(WindowEvent e) {
            // Minimizing is treated like closing, so with a tray the window hides into it and the
            // menu label resets to Show GUI.
            windowClosing(e);
        }
    }
    /**
     * Evaluated once per instance, before the constructor body runs.
     */
    private boolean systemTraySupported = SystemTray.isSupported();
    private JFrame jframe;
    private MenuItem showHideItem;
    private MenuItem startItem;
    private MenuItem stopItem;
    private MenuItem getInfoItem;
    private MenuItem exitItem;
    private JButton startButton;
    private JButton stopButton;
    private JButton getInfoButton;
    private JButton exitButton;
    private DerbyDatabaseModule derbyDBModule;
    private DerbyPingThread derbyPingThread;
    private NetworkServerControl derbyServer;
    /**
     * Its constructor throws if modules.txt cannot be read, which makes constructing the
     * bootstrapper fail before any server work.
     */
    private DerbyLoggingModule loggingModule = new DerbyLoggingModule();
}
