package com.renreria.lisa.modules.user;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.gui.GuiTestKit;

/**
 * The modules.txt lines the small-module tests share: the modules of this area with the ones
 * they need (database, gui), joined under the names the modules.txt fragment gives them.
 */
public class SmallKit {
    static final String[] MODULES = {
        "database=database.DatabaseModule",
        "derby=database.derby.DerbyDatabaseModule",
        "databasesetup=database.setup.PrimaryDatabaseSetupModule",
        "orm=database.orm.OrmModule",
        "patientdao=data.patient.PatientDAOModule",
        "studydao=data.study.StudyDAOModule",
        "seriesdao=data.series.SeriesDAOModule",
        "facilitydao=data.facility.FacilityDAOModule",
        "userdao=data.user.UserDAOModule",
        "hippadao=data.hippa.HippaDAOModule",
        "thumbnaildao=data.thumbnail.ThumbnailDAOModule",
        "metadatatransfer=data.metadata.MetaDataTransferModule",
        "dicomWorklist=dicom.worklist.WorklistModule",
        "debugger=debugger.DebuggerModule",
        "properties=properties.PropertiesModule",
        "format=format.FormatModule",
        "mode=mode.ModeModule",
        "tray=mode.TrayModule",
        "i18n=i18n.I18NModule",
        "invoker=invoker.InvokerModule",
        "list=list.ListModule",
        "userspeciesbreed=list.uservet.UserVetList",
        "gui=gui.GuiModule",
        "guitabs=gui.tabs.TabbedViewsModule",
        "menu=gui.menu.MenuModule",
        "windowview=gui.windowview.WindowViewModule",
        "guiconfig=gui.config.GuiConfiguration",
        "icon=gui.icongenerator.IconGeneratorModule",
        "pngicons=gui.icons.PNGIconsModule",
        "iconhelper=gui.iconhelpers.IconHelperModule",
        "parameters=gui.parameter.GuiParameterModule",
        "preferences=gui.preferences.PreferenceModule",
        "preferencegui=gui.preferences.PreferenceGuiModule",
        "image=image.ImageModule",
        "filmstrip=image.filmstrip.FilmstripModule",
        "doubleclick=image.doubleclick.DoubleClickModule",
        "treatment=image.treatments.TreatmentModule",
        "basictreatments=image.treatments.basic.BasicTreatmentsModule",
        "basicannotations=image.treatments.basic.BasicAnnotationsModule",
        "metadata=image.metadata.MetaDataModule",
        "metadatagui=image.metadata.MetaDataGuiModule",
        "metadatatemplate=image.metadata.MetaDataTemplateModule",
        "imagepushpull=image.pushpull.MediaPushPullModule",
        "imagepushpullgui=image.pushpull.gui.PushPullGuiModule",
        "dicomsend=image.pushpull.dicomsend.DicomSend",
        "layout=layout.LayoutModule",
        "patient=patient.PatientModule",
        "patientgui=patient.gui.PatientGuiModule",
        "version=version.VersionModule",
        "soundplayer=sound.SoundPlayerModule",
        "browser=browser.BrowserModule",
        "printing=printing.PrintingModule",
        "pdf=pdf.PDFModule",
        "pssc=pssc.PSSCModule",
        "files=file.FileModule",
        "wordprocessor=wordprocessor.WordProcessorModule",
        "practicemanagement=practicemanagement.PracticeManagementModule",
        "toothnumber=toothnumbers.ToothNumberModule",
        "facility=facility.FacilityModule",
        "provider=provider.ProviderModule",
        "facilitygui=facility.gui.FacilityGuiModule",
        "providergui=facility.gui.ProviderGuiModule",
        "user=user.UserModule",
        "usergui=user.gui.UserGuiModule",
        "usereditor=user.editor.UserEditorGuiModule",
        "hippagui=user.hippa.HippaGuiModule",
        "ownergui=owner.OwnerGuiModule",
        "recyclebin=recyclebin.MediaRecycleBinGui",
        "p2p=p2pserver.P2PServerModule",
        "ping=p2pserver.ping.Ping",
        "dfs=dfs.DistributedFileSystemModule",
        "dfsgui=dfs.DistributedFileSystemGuiModule",
        "license2=license.LicenseModule",
        "about=about.AboutModule",
        "help=help.HelpModule",
        "vdds=vdds.VddsModule",
        "accessdb=access.AccessDBModule",
        "backup=backup.BackupModule"
    };
    static final String KEYS = "database.primary.initsystem=derby\ndatabase.primary.startserver=true\napp.mode=standalone\ndebugger.enabled=false\nproperties.filename=lisa.props\nproperties.global_label=__global__\napp.format=vet\napp.safemode=false\napp.viewermode=false\napp.pmmode=false\napp.traymode=false\napp.ddemode=false\n__global__.menu.file.weight=1\n__global__.menu.edit.weight=2\n__global__.menu.tools.weight=30\n__global__.menu.help.weight=100\n__global__.menu.file.exit.weight=100\np2p.tcpip.port=35679\np2p.udp.port=35680\np2p.udp.group=239.255.35.80\nlicense.registration.baseurl=http://www.license-registration.example\nhelp.online.baseurl=http://www.vendor.example\nhelp.online.updates.url=http://www.vendor.example\nhelp.online.support.url=http://www.vendor.example/support\n";

    /** modules.txt text: every module above (class names relative to ...modules.) and the keys. */
    public static String modulesTxt(String format, String extra) {
        StringBuilder b = new StringBuilder();
        for (String m : MODULES) {
            String[] p = m.split("=");
            b.append("load.").append(p[0]).append("=com.renreria.lisa.modules.").append(p[1]).append('\n');
        }
        return b.append(KEYS.replace("app.format=vet", "app.format=" + format)).append(extra).toString();
    }

    /** Starts the program and waits until the last user is logged in (the default auto-login). */
    public static void start(String format, String extra, String... args) throws Exception {
        LisaTestSupport.start(modulesTxt(format, extra), args);
        UserService users = LisaTestSupport.module("user");
        for (int i = 0; i < 600 && !users.isUserLoggedIn(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    /** The showing window of this type whose title is this text, waiting up to 10 s. */
    public static <T extends Window> T window(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(title(w)))) return type.cast(w);
            }
            Thread.sleep(50);
        }
        return null;
    }

    static String title(Window w) {
        return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
                : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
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

    public interface Act { void run() throws Exception; }
    public interface Fill { void in(JDialog d) throws Exception; }

    /**
     * Runs act on the event thread while another thread answers the modal dialogs it opens, one
     * per step pair (fill or null, button text or null): fill runs on the event thread, then the
     * button is pressed. Returns the message of each option pane met.
     */
    public static List<String> dialogs(final Act act, final Object... steps) throws Exception {
        final List<String> texts = new ArrayList<String>();
        final java.util.Set<Window> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>());
        for (Window w : Window.getWindows()) done.add(w);
        Thread t = new Thread() {
            public void run() {
                try {
                    for (int s = 0; s < steps.length; s += 2) {
                        JDialog d = null;
                        for (int i = 0; i < 300 && d == null; i++) {
                            for (Window w : Window.getWindows()) {
                                if (w instanceof JDialog && w.isShowing() && !done.contains(w)) d = (JDialog) w;
                            }
                            if (d == null) Thread.sleep(50);
                        }
                        if (d == null) return;
                        done.add(d);
                        for (javax.swing.JOptionPane p : all(d.getContentPane(), javax.swing.JOptionPane.class)) if (p.getMessage() instanceof String) texts.add((String) p.getMessage());
                        final JDialog dd = d;
                        final Fill fill = (Fill) steps[s];
                        final String button = (String) steps[s + 1];
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            try {
                                if (fill != null) fill.in(dd);
                                if (button != null) GuiTestKit.button(dd, button).doClick();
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
            try { act.run(); } catch (Exception e) { ex[0] = e; } finally { ran.countDown(); }
        } });
        t.join(40000);
        if (!ran.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            // A dialog nobody expected is still open: close it so the event thread goes on.
            final List<String> left = new ArrayList<String>();
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && !done.contains(w)) {
                    for (javax.swing.JOptionPane p : all(w, javax.swing.JOptionPane.class)) left.add(String.valueOf(p.getMessage()));
                    w.dispose();
                }
            } });
            ran.await(10, java.util.concurrent.TimeUnit.SECONDS);
            throw new AssertionError("unanswered dialog " + left + " after " + texts);
        }
        if (ex[0] != null) throw ex[0];
        return texts;
    }

    /** Runs act on the event thread and rethrows what it throws. */
    public static void onEdt(final Act act) throws Exception {
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            try { act.run(); } catch (Exception e) { ex[0] = e; }
        } });
        if (ex[0] != null) throw ex[0];
    }

    /** A click on the menu item reached through these names. */
    public static Act menu(final String... names) {
        return new Act() { public void run() { GuiTestKit.item(names).doClick(); } };
    }

    /** Fills a file chooser dialog with this file and approves it. */
    public static Fill file(final java.io.File f) {
        return new Fill() { public void in(JDialog d) {
            javax.swing.JFileChooser c = all(d.getContentPane(), javax.swing.JFileChooser.class).get(0);
            c.setSelectedFile(f);
            c.approveSelection();
        } };
    }

    /** The first component of this type in any showing window, waiting up to 10 s. */
    public static <T> T panel(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, type).isEmpty()) return all(w, type).get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A click on this button on the event thread. */
    public static Act click(final AbstractButton b) {
        return new Act() { public void run() { b.doClick(); } };
    }

    /** A new patient (with a new owner) under the first provider; returns its id. */
    public static Long patient(String first, String last) throws Exception {
        com.renreria.lisa.modules.data.patient.PatientDAO pd = LisaTestSupport.module("patientdao");
        com.renreria.lisa.modules.data.facility.FacilityDAO fd = LisaTestSupport.module("facilitydao");
        com.renreria.lisa.modules.data.patient.OwnerEntity o = pd.createOwner();
        o.setOwnerLastName(last + "owner");
        pd.updateOwner(o);
        com.renreria.lisa.modules.data.patient.PatientEntity p = pd.createPatient(o.getId(), fd.retrieveAllProviders(false).get(0).getId());
        p.setPatientFirstName(first);
        p.setPatientLastName(last);
        pd.updatePatient(p);
        return p.getId();
    }
}
