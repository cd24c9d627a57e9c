package com.renreria.lisa;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.Bootstrapper;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

/**
 * Starts the program the way Bootstrapper.main does (Maven runs each test class in its own JVM in
 * target/work) and drives its Swing views the way a user does: clicks run on the event thread, and
 * modal dialogs are found and answered from the test thread.
 */
public class LisaTestSupport {

    public interface Act { void run() throws Exception; }
    public interface Fill { void in(JDialog d) throws Exception; }

    public static File workingFolder() {
        return new File(System.getProperty("user.dir"));
    }

    public static void writeModulesTxt(String content) throws IOException {
        try (FileWriter w = new FileWriter(new File(workingFolder(), "modules.txt"))) {
            w.write(content);
        }
    }

    /** Writes modules.txt, then starts the program with these command-line arguments through Bootstrapper.main. */
    public static Application start(String modulesTxt, String... args) throws Exception {
        writeModulesTxt(modulesTxt);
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
        Bootstrapper.main(args);
        return Application.getInstance();
    }

    /** The program's modules.txt: -Dlisa.modules.txt, else lisa/modules.txt above the working folder. */
    public static String modulesTxt() throws Exception {
        String given = System.getProperty("lisa.modules.txt");
        if (given != null) {
            return new String(Files.readAllBytes(new File(given).toPath()), "UTF-8");
        }
        File work = workingFolder().getAbsoluteFile();
        for (File dir = work.getParentFile(); dir != null; dir = dir.getParentFile()) {
            for (File f : new File[] { new File(dir, "modules.txt"), new File(dir, "lisa/modules.txt") }) {
                if (f.isFile()) {
                    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
                }
            }
        }
        throw new IllegalStateException("modules.txt of the project not found; set -Dlisa.modules.txt");
    }

    /** {@link #startProgram(String[], String...)} without command-line arguments. */
    public static void startProgram(String... lines) throws Exception {
        startProgram(new String[0], lines);
    }

    /**
     * Starts the program with these command-line arguments from its modules.txt with these lines
     * added (a later key wins, so "app.format=dental" overrides), declines the demo database an
     * empty database offers at login, and waits until the default user is logged in.
     */
    public static void startProgram(String[] args, String... lines) throws Exception {
        StringBuilder b = new StringBuilder(modulesTxt()).append('\n');
        for (String l : lines) b.append(l).append('\n');
        start(b.toString(), args);
        com.renreria.lisa.modules.data.patient.PatientDAO patients = module("patientdao");
        if (patients.retrieveAllOwners().isEmpty()) dialogs(null, null, "No"); // an "add;..." argument stores a patient
        com.renreria.lisa.modules.user.UserService users = module("user");
        for (int i = 0; i < 600 && !users.isUserLoggedIn(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    /** The module that modules.txt loads under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) throws ApplicationException {
        return (T) Application.getUtilities().getModuleManager().getModule(name);
    }

    public static ApplicationUtility utilities() {
        return Application.getUtilities();
    }

    /** Runs the task on the event thread and returns its result, or rethrows what it throws. */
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
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    public static void onEdt(final Act act) throws Exception {
        onEdt(new Callable<Object>() { public Object call() throws Exception { act.run(); return null; } });
    }

    /** Clicks on the event thread and waits until the click has been handled (no modal dialog may open). */
    public static void click(final AbstractButton b) throws Exception {
        onEdt(new Act() { public void run() { b.doClick(0); } });
    }

    /** A click on this button, as the act of {@link #dialogs}. */
    public static Act press(final AbstractButton b) {
        return new Act() { public void run() { b.doClick(); } };
    }

    /** Clicks without waiting, for clicks that open a modal dialog. */
    public static void clickLater(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(0); } });
    }

    /** The menu item reached through these component names from the main menu bar. */
    public static JMenuItem item(String... names) {
        JMenuBar bar = Application.getJFrame().getJMenuBar();
        Component c = null;
        for (int i = 0; i < bar.getMenuCount() && c == null; i++) {
            if (names[0].equals(bar.getMenu(i).getName())) c = bar.getMenu(i);
        }
        for (int n = 1; n < names.length && c != null; n++) {
            Component next = null;
            for (Component k : ((JMenu) c).getMenuComponents()) {
                if (names[n].equals(k.getName())) next = k;
            }
            c = next;
        }
        return (JMenuItem) c;
    }

    /** A click on the menu item reached through these names. */
    public static Act menu(final String... names) {
        return new Act() { public void run() { item(names).doClick(); } };
    }

    /**
     * The showing window of this type, else the first component of this type in a showing window,
     * whose window title is this text (any title if null), waiting up to 30 s; null if none.
     */
    public static <T> T window(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing() || (title != null && !title.equals(title(w)))) continue;
                T found = type.isInstance(w) ? type.cast(w) : find(w, type);
                if (found != null) return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static String title(Window w) {
        return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
                : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
    }

    public static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) return b;
        }
        return null;
    }

    /** Every component of this type under c, in tree order. */
    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(all((Container) k, type));
        }
        return out;
    }

    /** The first component of this type under root, or null. */
    public static <T> T find(Container root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Runs act on the event thread while another thread answers the modal dialogs it opens, one
     * per step pair (fill or null, button text or null): fill runs on the event thread, then the
     * button is pressed. Each dialog is waited for up to 300 s. A null act answers the dialogs
     * that earlier or background work opens, those already showing included. Returns the message
     * of each option pane met.
     */
    public static List<String> dialogs(final Act act, final Object... steps) throws Exception {
        final List<String> texts = new ArrayList<String>();
        final java.util.Set<Window> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>());
        if (act != null) for (Window w : Window.getWindows()) done.add(w);
        Thread t = new Thread() {
            public void run() {
                try {
                    for (int s = 0; s < steps.length; s += 2) {
                        JDialog d = null;
                        for (int i = 0; i < 6000 && d == null; i++) {
                            for (Window w : Window.getWindows()) {
                                if (w instanceof JDialog && w.isShowing() && !done.contains(w)) d = (JDialog) w;
                            }
                            if (d == null) Thread.sleep(50);
                        }
                        if (d == null) return;
                        done.add(d);
                        for (JOptionPane p : all(d.getContentPane(), JOptionPane.class)) if (p.getMessage() instanceof String) texts.add((String) p.getMessage());
                        final JDialog dd = d;
                        final Fill fill = (Fill) steps[s];
                        final String button = (String) steps[s + 1];
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            try {
                                if (fill != null) fill.in(dd);
                                if (button != null) button(dd, button).doClick();
                            } catch (Exception e) { throw new RuntimeException(e); }
                        } });
                    }
                } catch (InterruptedException e) { }
            }
        };
        t.start();
        final java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            try { if (act != null) act.run(); } catch (Exception e) { ex[0] = e; } finally { ran.countDown(); }
        } });
        t.join();
        if (!ran.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            // A dialog nobody expected is still open: close it so the event thread goes on.
            final List<String> left = new ArrayList<String>();
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && !done.contains(w)) {
                    for (JOptionPane p : all(w, JOptionPane.class)) left.add(String.valueOf(p.getMessage()));
                    w.dispose();
                }
            } });
            ran.await(10, java.util.concurrent.TimeUnit.SECONDS);
            throw new AssertionError("unanswered dialog " + left + " after " + texts);
        }
        // The last fill and button, and the code after the dialog they close, have run.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        if (ex[0] != null) throw ex[0];
        return texts;
    }

    /** Fills a file chooser dialog with this file and approves it. */
    public static Fill file(final File f) {
        return new Fill() { public void in(JDialog d) {
            javax.swing.JFileChooser c = all(d.getContentPane(), javax.swing.JFileChooser.class).get(0);
            c.setSelectedFile(f);
            c.approveSelection();
        } };
    }

    /** An image as File > Import builds it: a gradient, with the treatment stacks of the program. */
    public static ImageWrapper image(int w, int h) throws Exception {
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                src.getRaster().setSample(x, y, 0, (x * 7 + y * 3) & 0xff);
        TreatmentService ts = module("treatment");
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(src);
        iw.setPreTreatmentStack(ts.getTreatmentStack());
        iw.setTreatmentStack(ts.getTreatmentStack());
        iw.setAnnotationStack(ts.getAnnotationStack());
        iw.setMetaDataStack(ts.getMetaDataStack());
        return iw;
    }

    /** A new patient (with a new owner) under the first provider; returns its id. */
    public static Long patient(String first, String last) throws Exception {
        com.renreria.lisa.modules.data.patient.PatientDAO pd = module("patientdao");
        com.renreria.lisa.modules.data.facility.FacilityDAO fd = module("facilitydao");
        com.renreria.lisa.modules.data.patient.OwnerEntity o = pd.createOwner();
        o.setOwnerLastName(last + "owner");
        pd.updateOwner(o);
        com.renreria.lisa.modules.data.patient.PatientEntity p = pd.createPatient(o.getId(), fd.retrieveAllProviders(false).get(0).getId());
        p.setPatientFirstName(first);
        p.setPatientLastName(last);
        pd.updatePatient(p);
        return p.getId();
    }

    /** Reads a field the module keeps to itself (for example the last search results). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
