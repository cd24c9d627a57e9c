package com.renreria.lisa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;

/**
 * Starts the program the way Bootstrapper.main does, from a modules.txt written into the working
 * folder (Maven runs each test class in its own JVM in target/work).
 */
public class LisaTestSupport {

    public static File workingFolder() {
        return new File(System.getProperty("user.dir"));
    }

    public static void writeModulesTxt(String content) throws IOException {
        try (FileWriter w = new FileWriter(new File(workingFolder(), "modules.txt"))) {
            w.write(content);
        }
    }

    /** Writes modules.txt, then runs startup and go as Bootstrapper.main does. */
    public static Application start(String modulesTxt, String... args) throws Exception {
        writeModulesTxt(modulesTxt);
        Application app = Application.getInstance();
        app.initLogManager();
        app.setCommandLineArgs(args);
        // A test JVM ends without the program's shutdown; stop the database server it started.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    if (Application.getUtilities().getModuleManager().getModuleMap().containsKey("database")) {
                        Application.getUtilities().getModuleManager().getModule("database").destroy();
                    }
                } catch (Exception e) {
                    System.err.println("database server not stopped: " + e);
                }
            }
        });
        app.startup();
        app.go();
        return app;
    }

    /** The module that modules.txt loads under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) throws ApplicationException {
        return (T) Application.getUtilities().getModuleManager().getModule(name);
    }

    public static ApplicationUtility utilities() {
        return Application.getUtilities();
    }
}
