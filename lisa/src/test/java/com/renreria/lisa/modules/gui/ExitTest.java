/*
 * Starts the program and replaces System.exit with an exception through a security manager. It
 * then checks that File > Exit and the window's close button both ask first, that No keeps the
 * frame open, and that Yes exits with status 0, leaving saved settings in lisa.props.
 */
package com.renreria.lisa.modules.gui;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileReader;
import java.security.Permission;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.Application;

public class ExitTest {
    /**
     * Volatile because checkExit may run on a thread other than the test's.
     */
    static volatile Integer exitStatus;

    @SuppressWarnings("removal")
    @Test
    public void exitAsksAndCloseButtonQuits() throws Exception {
        startProgram();
        JFrame frame = Application.getJFrame();
        // System.exit is turned into an exception so the test can see the exit status.
        System.setSecurityManager(new SecurityManager() {
            // All other permissions are allowed so the running program is not blocked.
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { exitStatus = status; throw new SecurityException("exit " + status); }
        });

        // File > Exit asks; "No" keeps the program running.
        dialogs(menu("file", "exit"), null, "No");
        assertNull(exitStatus);
        assertTrue(frame.isVisible());

        // The close button asks the same; "Yes" destroys the modules and exits with 0.
        try {
            WindowEvent closing = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
            dialogs(new Act() { public void run() {
                // The closing event goes straight to each registered listener, the way the frame
                // would pass it on.
                for (WindowListener l : frame.getWindowListeners()) l.windowClosing(closing);
            } }, null, "Yes");
            // Reached only if Yes did not call System.exit; the SecurityException thrown by
            // checkExit is the expected way out.
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so that the code after this block runs without it.
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        Properties saved = new Properties();
        saved.load(new FileReader(new File(LisaTestSupport.workingFolder(), "lisa.props")));
        assertNotNull(saved.getProperty("gui.width"));
        // The exit path must have saved the settings, including a maxStackSize of 16.
        assertEquals("16", saved.getProperty("invokergui.maxStackSize"));
    }
}
