/*
 * Provides the logger used by the bootstrapper and the ping thread, writing "location: text" lines
 * through a LogManager to a log file in the working directory. The constructor reads modules.txt
 * from the working directory and turns logging on only when debugger.enabled is exactly "true";
 * otherwise each logMessage returns without writing. The Module and Object overloads derive a
 * location name and delegate to the String overload.
 */
package com.renreria.lisa.modules.database.derby.standalone;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.LogManager;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JMenu;

public class DerbyLoggingModule implements DebuggerService {


    private static String moduleConfigErrorMessage = "Error 6: Unable to find a resource for the application.  If the problem persists, please try reinstalling the application.";
    private static String moduleConfigFileName = "modules.txt";
    private static File moduleConfigFile = new File(System.getProperty("user.dir"), moduleConfigFileName);
    private Properties moduleConfig = new Properties();
    /**
     * Static, so once any instance sets it true it stays true for the whole process; an instance
     * that later reads "false" does not reset it.
     */
    private static boolean debuggerEnabled = false;
    private static final String LOG_FILE_NAME = "derbybootstrapper.log";
    private LogManager logManager;

    public DerbyLoggingModule() throws ApplicationException {

        // Load the configuration file
        try {
            // A missing or unreadable file becomes an ApplicationException wrapping the
            // IOException, so an instance never exists without a loaded config.
            try (BufferedInputStream configStream = new BufferedInputStream(new FileInputStream(moduleConfigFile))) {
                moduleConfig.load(configStream);
            }
            if ("true".equals(moduleConfig.getProperty("debugger.enabled"))) {
                debuggerEnabled = true;
            }
        } catch (IOException ioException) {
            throw new ApplicationException("Unable to load module config file - IO Exception.  The file is probably missing or in the wrong directory.", moduleConfigErrorMessage, ioException);
        }

        logManager = new LogManager(LOG_FILE_NAME, getCurrentWorkingDirectoryAsString());
    }

    @Override
    public void logMessage(Module module, String text) {
        if (!debuggerEnabled) {
            return;
        }

        // A null module logs as "No module", and a module whose name is null or the text "null"
        // logs under this class's name.
        String moduleName = null;
        if (module != null) {
            moduleName = module.getName();
            if (moduleName == null || moduleName.equals("null")) {
                moduleName = "DerbyLoggingModule";
            }
        } else {
            moduleName = "No module";
        }

        logMessage(moduleName, text);
    }

    @Override
    public void logMessage(String location, String text) {
        if (!debuggerEnabled) {
            return;
        }
        logManager.info(location + ": " + text);
    }

    @Override
    public void logMessage(Object object, String text) {
        if (!debuggerEnabled) {
            return;
        }
        // Uses the runtime class name as the location; the object must be non-null when logging is
        // on.
        logMessage(object.getClass().getName(), text);
    }

    @Override
    public void installDebugMenu(JMenu menu) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Returns the working directory with a trailing separator so a file name can be appended; for
     * example, "/opt/app" becomes "/opt/app/". Existing trailing slashes or backslashes are not
     * doubled, and "\\" is used if file.separator is unset.
     */
    public static String getCurrentWorkingDirectoryAsString() {
        String workingDirectory = System.getProperty("user.dir");
        String fileSep = System.getProperty("file.separator", "\\");
        if (!workingDirectory.endsWith("\\") && !workingDirectory.endsWith("/") && !workingDirectory.endsWith(fileSep)) {
            workingDirectory += fileSep;
        }

        return workingDirectory;
    }
}
