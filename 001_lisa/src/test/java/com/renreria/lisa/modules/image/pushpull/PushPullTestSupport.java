package com.renreria.lisa.modules.image.pushpull;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

/** The modules.txt lines the push/pull, metadata and layout tests start, and what they share. */
public class PushPullTestSupport {

    /** Every module the tested modules need (their moduleDependencies, closed) and the keys. */
    public static final String MODULES =
        "load.database=com.renreria.lisa.modules.database.DatabaseModule\n" +
        "load.derby=com.renreria.lisa.modules.database.derby.DerbyDatabaseModule\n" +
        "load.databasesetup=com.renreria.lisa.modules.database.setup.PrimaryDatabaseSetupModule\n" +
        "load.orm=com.renreria.lisa.modules.database.orm.OrmModule\n" +
        "load.patientdao=com.renreria.lisa.modules.data.patient.PatientDAOModule\n" +
        "load.studydao=com.renreria.lisa.modules.data.study.StudyDAOModule\n" +
        "load.seriesdao=com.renreria.lisa.modules.data.series.SeriesDAOModule\n" +
        "load.facilitydao=com.renreria.lisa.modules.data.facility.FacilityDAOModule\n" +
        "load.userdao=com.renreria.lisa.modules.data.user.UserDAOModule\n" +
        "load.hippadao=com.renreria.lisa.modules.data.hippa.HippaDAOModule\n" +
        "load.importmedia=com.renreria.lisa.modules.data.importmedia.ImportMediaListModule\n" +
        "load.metadatatransfer=com.renreria.lisa.modules.data.metadata.MetaDataTransferModule\n" +
        "load.debugger=com.renreria.lisa.modules.debugger.DebuggerModule\n" +
        "load.properties=com.renreria.lisa.modules.properties.PropertiesModule\n" +
        "load.format=com.renreria.lisa.modules.format.FormatModule\n" +
        "load.mode=com.renreria.lisa.modules.mode.ModeModule\n" +
        "load.i18n=com.renreria.lisa.modules.i18n.I18NModule\n" +
        "load.invoker=com.renreria.lisa.modules.invoker.InvokerModule\n" +
        "load.list=com.renreria.lisa.modules.list.ListModule\n" +
        "load.gui=com.renreria.lisa.modules.gui.GuiModule\n" +
        "load.guitabs=com.renreria.lisa.modules.gui.tabs.TabbedViewsModule\n" +
        "load.menu=com.renreria.lisa.modules.gui.menu.MenuModule\n" +
        "load.windowview=com.renreria.lisa.modules.gui.windowview.WindowViewModule\n" +
        "load.guiconfig=com.renreria.lisa.modules.gui.config.GuiConfiguration\n" +
        "load.icon=com.renreria.lisa.modules.gui.icongenerator.IconGeneratorModule\n" +
        "load.pngicons=com.renreria.lisa.modules.gui.icons.PNGIconsModule\n" +
        "load.iconhelper=com.renreria.lisa.modules.gui.iconhelpers.IconHelperModule\n" +
        "load.parameters=com.renreria.lisa.modules.gui.parameter.GuiParameterModule\n" +
        "load.preferences=com.renreria.lisa.modules.gui.preferences.PreferenceModule\n" +
        "load.image=com.renreria.lisa.modules.image.ImageModule\n" +
        "load.imageviewedit=com.renreria.lisa.modules.image.view.ImageViewEditModule\n" +
        "load.imageviewicons=com.renreria.lisa.modules.image.view.ImageViewIconsModule\n" +
        "load.filmstrip=com.renreria.lisa.modules.image.filmstrip.FilmstripModule\n" +
        "load.doubleclick=com.renreria.lisa.modules.image.doubleclick.DoubleClickModule\n" +
        "load.imagecomment=com.renreria.lisa.modules.image.comment.ImageCommentModule\n" +
        "load.metatreatment=com.renreria.lisa.modules.image.metatreatment.MetaTreatmentModule\n" +
        "load.treatment=com.renreria.lisa.modules.image.treatments.TreatmentModule\n" +
        "load.basictreatments=com.renreria.lisa.modules.image.treatments.basic.BasicTreatmentsModule\n" +
        "load.basicannotations=com.renreria.lisa.modules.image.treatments.basic.BasicAnnotationsModule\n" +
        "load.metadata=com.renreria.lisa.modules.image.metadata.MetaDataModule\n" +
        "load.metadatagui=com.renreria.lisa.modules.image.metadata.MetaDataGuiModule\n" +
        "load.metadatatemplate=com.renreria.lisa.modules.image.metadata.MetaDataTemplateModule\n" +
        "load.metadatahelper=com.renreria.lisa.modules.image.metadata.helper.MetaDataHelperModule\n" +
        "load.metadatadefaults=com.renreria.lisa.modules.image.metadata.DefaultMetaDataTreatmentModule\n" +
        "load.devicemetakeys=com.renreria.lisa.modules.image.metadata.keys.DeviceMetaKeys\n" +
        "load.generalmetakeys=com.renreria.lisa.modules.image.metadata.keys.GeneralMetaKeys\n" +
        "load.vetmetakeys=com.renreria.lisa.modules.image.metadata.keys.VetMetaKeys\n" +
        "load.imagepushpull=com.renreria.lisa.modules.image.pushpull.MediaPushPullModule\n" +
        "load.imagepushpullgui=com.renreria.lisa.modules.image.pushpull.gui.PushPullGuiModule\n" +
        "load.file=com.renreria.lisa.modules.image.pushpull.file.MediaFileModule\n" +
        "load.claims=com.renreria.lisa.modules.image.pushpull.claims.ClaimsModule\n" +
        "load.dicomsend=com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSend\n" +
        "load.email=com.renreria.lisa.modules.image.pushpull.email.Email\n" +
        "load.imageinfo=com.renreria.lisa.modules.image.pushpull.info.ImageInfo\n" +
        "load.pushpullprint=com.renreria.lisa.modules.image.pushpull.print.PushPullPrintModule\n" +
        "load.imagetransfer=com.renreria.lisa.modules.image.pushpull.ImageTransfer.ImageTransferModule\n" +
        "load.layout=com.renreria.lisa.modules.layout.LayoutModule\n" +
        "load.defaultlayout=com.renreria.lisa.modules.layout.defaultlayout.DefaultLayoutModule\n" +
        "load.layouteditor=com.renreria.lisa.modules.layout.editor.LayoutEditorModule\n" +
        "load.layoutgui=com.renreria.lisa.modules.layout.gui.LayoutGuiModule\n" +
        "load.patient=com.renreria.lisa.modules.patient.PatientModule\n" +
        "load.printing=com.renreria.lisa.modules.printing.PrintingModule\n" +
        "load.pdf=com.renreria.lisa.modules.pdf.PDFModule\n" +
        "load.pssc=com.renreria.lisa.modules.pssc.PSSCModule\n" +
        "load.files=com.renreria.lisa.modules.file.FileModule\n" +
        "load.practicemanagement=com.renreria.lisa.modules.practicemanagement.PracticeManagementModule\n" +
        "load.toothnumber=com.renreria.lisa.modules.toothnumbers.ToothNumberModule\n" +
        "load.facility=com.renreria.lisa.modules.facility.FacilityModule\n" +
        "load.provider=com.renreria.lisa.modules.provider.ProviderModule\n" +
        "load.user=com.renreria.lisa.modules.user.UserModule\n" +
        "load.p2p=com.renreria.lisa.modules.p2pserver.P2PServerModule\n" +
        "load.dfs=com.renreria.lisa.modules.dfs.DistributedFileSystemModule\n" +
        "database.primary.initsystem=derby\n" +
        "database.primary.startserver=true\n" +
        "app.mode=standalone\n" +
        "debugger.enabled=false\n" +
        "properties.filename=lisa.props\n" +
        "properties.global_label=__global__\n" +
        "app.format=vet\n" +
        "app.safemode=false\n" +
        "app.viewermode=false\n" +
        "app.pmmode=false\n" +
        "app.traymode=false\n" +
        "app.ddemode=false\n" +
        "__global__.menu.file.weight=1\n" +
        "__global__.menu.edit.weight=2\n" +
        "__global__.menu.tools.weight=30\n" +
        "__global__.menu.help.weight=100\n" +
        "__global__.menu.file.exit.weight=100\n" +
        "preview.menu.preview.weight=20\n" +
        "preview.menu.manage.weight=50\n" +
        "preview.menu.clearall.weight=51\n" +
        "layouteditor.codegenerator=false\n" +
        "p2p.tcpip.port=35679\n" +
        "p2p.udp.port=35680\n" +
        "p2p.udp.group=239.255.35.80\n" +
        "license.registration.baseurl=http://www.license-registration.example\n" +
        "help.online.baseurl=http://www.vendor.example\n" +
        "help.online.updates.url=http://www.vendor.example\n" +
        "help.online.support.url=http://www.vendor.example/support\n";

    /** An image as File > Import builds it: a gradient, with the treatment stacks of the program. */
    public static ImageWrapper image(int w, int h) throws Exception {
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                src.getRaster().setSample(x, y, 0, (x * 7 + y * 3) & 0xff);
        TreatmentService ts = LisaTestSupport.module("treatment");
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(src);
        iw.setPreTreatmentStack(ts.getTreatmentStack());
        iw.setTreatmentStack(ts.getTreatmentStack());
        iw.setAnnotationStack(ts.getAnnotationStack());
        iw.setMetaDataStack(ts.getMetaDataStack());
        return iw;
    }

    /** The main window's menu item of this name (MenuItemWrapper.setName). */
    public static javax.swing.JMenuItem menuItem(String name) {
        return menuItem(com.renreria.lisa.core.Application.getJFrame().getJMenuBar(), name);
    }

    private static javax.swing.JMenuItem menuItem(java.awt.Container c, String name) {
        java.awt.Component[] kids = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
                : c.getComponents();
        for (java.awt.Component k : kids) {
            if (k instanceof javax.swing.JMenuItem && name.equals(k.getName()))
                return (javax.swing.JMenuItem) k;
            if (k instanceof java.awt.Container) {
                javax.swing.JMenuItem m = menuItem((java.awt.Container) k, name);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /** Waits up to 30 s for a showing component of this type in any window. */
    public static <T extends java.awt.Component> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    T found = findIn(w, type);
                    if (found != null)
                        return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static <T extends java.awt.Component> T findIn(java.awt.Container c, Class<T> type) {
        for (java.awt.Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof java.awt.Container) {
                T t = findIn((java.awt.Container) k, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Answers every message box the code shows with OK (Yes) and keeps its text; a text prompt gets
     * the next of the given answers, a choice keeps its preselected entry. The exception report and
     * the quit question that follow a shutdown request are answered No, so the test goes on and
     * can fail on {@link #exceptions()}.
     */
    public static class MessageWatcher extends Thread {
        public final List<String> messages = new ArrayList<String>();
        private final java.util.LinkedList<String> answers = new java.util.LinkedList<String>();
        private volatile boolean stop;

        public MessageWatcher(String... answers) {
            this.answers.addAll(java.util.Arrays.asList(answers));
            setDaemon(true);
            start();
        }

        public void run() {
            while (!stop) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        final JOptionPane pane = find(w);
                        if (pane != null) {
                            synchronized (messages) {
                                messages.add(String.valueOf(pane.getMessage()));
                            }
                            try {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        if (pane.getWantsInput()) {
                                            pane.setInputValue(pane.getSelectionValues() != null
                                                    ? pane.getInitialSelectionValue() : answers.poll());
                                        }
                                        String text = String.valueOf(pane.getMessage());
                                        pane.setValue(Integer.valueOf(text.startsWith("An exception has been encountered")
                                                || text.startsWith("Are you sure you want to quit") ? JOptionPane.NO_OPTION
                                                        : JOptionPane.OK_OPTION));
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void finish() {
            stop = true;
        }

        /** The exception reports shown so far. */
        public List<String> exceptions() {
            List<String> found = new ArrayList<String>();
            synchronized (messages) {
                for (String m : messages)
                    if (m.startsWith("An exception has been encountered"))
                        found.add(m);
            }
            return found;
        }

        private static JOptionPane find(java.awt.Container c) {
            for (java.awt.Component k : c.getComponents()) {
                if (k instanceof JOptionPane)
                    return (JOptionPane) k;
                if (k instanceof java.awt.Container) {
                    JOptionPane p = find((java.awt.Container) k);
                    if (p != null)
                        return p;
                }
            }
            return null;
        }
    }
}
