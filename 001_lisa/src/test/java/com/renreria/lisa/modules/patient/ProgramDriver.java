package com.renreria.lisa.modules.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.renreria.lisa.LisaTestSupport;

/**
 * Starts the program from the project's modules.txt and drives its Swing views the way a user
 * does: clicks run on the event thread, and modal dialogs are found and answered from the test
 * thread.
 */
public class ProgramDriver {

    /** The program's modules.txt: -Dlisa.modules.txt, else 001_lisa/modules.txt above the working folder. */
    public static String modulesTxt() throws Exception {
        String given = System.getProperty("lisa.modules.txt");
        if (given != null) {
            return new String(Files.readAllBytes(new File(given).toPath()), "UTF-8");
        }
        for (File dir = LisaTestSupport.workingFolder().getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            for (File f : new File[] { new File(dir, "modules.txt"), new File(dir, "001_lisa/modules.txt") }) {
                if (f.isFile() && !dir.equals(LisaTestSupport.workingFolder().getAbsoluteFile())) {
                    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
                }
            }
        }
        throw new IllegalStateException("modules.txt of the project not found; set -Dlisa.modules.txt");
    }

    /** Starts the program; an empty database makes it offer the demo database at login, which is declined. */
    public static void startProgram() throws Exception {
        LisaTestSupport.start(modulesTxt());
        answerOptionPane(JOptionPane.NO_OPTION, 30);
    }

    public static <T> T onEdt(final Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Clicks and waits until the click has been handled (no modal dialog may open). */
    public static void click(final AbstractButton button) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                button.doClick(0);
                return null;
            }
        });
    }

    /** Clicks without waiting, for clicks that open a modal dialog. */
    public static void clickLater(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick(0);
            }
        });
    }

    /** The first component of the type inside a showing dialog, waiting up to the given seconds. */
    public static <T extends Component> T waitForDialogWith(Class<T> type, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    T found = find((Container) w, type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits for a JOptionPane, answers it with the given value and returns its message. */
    public static Object answerOptionPane(final Object value, int seconds) throws Exception {
        final JOptionPane pane = waitForDialogWith(JOptionPane.class, seconds);
        if (pane == null) {
            return null;
        }
        return onEdt(new Callable<Object>() {
            public Object call() {
                Object message = pane.getMessage();
                pane.setValue(value);
                return message;
            }
        });
    }

    public static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Reads a field the module keeps to itself (for example the last search results). */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
