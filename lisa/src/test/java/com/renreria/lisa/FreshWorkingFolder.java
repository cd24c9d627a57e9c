package com.renreria.lisa;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Maven runs each test class in a JVM of its own in target/work; this listener empties that folder
 * when the JVM starts its tests, so every class starts the program on a fresh working folder.
 */
public class FreshWorkingFolder extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        File[] files = LisaTestSupport.workingFolder().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
    }

    private static void delete(File f) {
        File[] children = f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
