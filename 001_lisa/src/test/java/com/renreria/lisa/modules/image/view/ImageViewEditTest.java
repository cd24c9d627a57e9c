package com.renreria.lisa.modules.image.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

/**
 * The View/Edit tab as the program joins it: the program starts with the modules the tab needs
 * (Derby included), images are made in the test and reach the tab the ways the user sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImageViewEditTest {
    private static final String P = "load.%s=com.renreria.lisa.modules.%s\n";
    static final String MODULES = ""
        + String.format(P, "basicannotations", "image.treatments.basic.BasicAnnotationsModule")
        + String.format(P, "basictreatments", "image.treatments.basic.BasicTreatmentsModule")
        + String.format(P, "database", "database.DatabaseModule")
        + String.format(P, "databasesetup", "database.setup.PrimaryDatabaseSetupModule")
        + String.format(P, "debugger", "debugger.DebuggerModule")
        + String.format(P, "defaultmetatreatment", "image.metatreatment.DefaultMetaTreatmentModule")
        + String.format(P, "derby", "database.derby.DerbyDatabaseModule")
        + String.format(P, "dfs", "dfs.DistributedFileSystemModule")
        + String.format(P, "doubleclick", "image.doubleclick.DoubleClickModule")
        + String.format(P, "facility", "facility.FacilityModule")
        + String.format(P, "facilitydao", "data.facility.FacilityDAOModule")
        + String.format(P, "files", "file.FileModule")
        + String.format(P, "filmstrip", "image.filmstrip.FilmstripModule")
        + String.format(P, "format", "format.FormatModule")
        + String.format(P, "gui", "gui.GuiModule")
        + String.format(P, "guitabs", "gui.tabs.TabbedViewsModule")
        + String.format(P, "menu", "gui.menu.MenuModule")
        + String.format(P, "tray", "mode.TrayModule")
        + String.format(P, "hippadao", "data.hippa.HippaDAOModule")
        + String.format(P, "i18n", "i18n.I18NModule")
        + String.format(P, "icon", "gui.icongenerator.IconGeneratorModule")
        + String.format(P, "iconhelper", "gui.iconhelpers.IconHelperModule")
        + String.format(P, "image", "image.ImageModule")
        + String.format(P, "imagecomment", "image.comment.ImageCommentModule")
        + String.format(P, "imagepushpull", "image.pushpull.MediaPushPullModule")
        + String.format(P, "imagepushpullgui", "image.pushpull.gui.PushPullGuiModule")
        + String.format(P, "imageviewedit", "image.view.ImageViewEditModule")
        + String.format(P, "imageviewicons", "image.view.ImageViewIconsModule")
        + String.format(P, "invoker", "invoker.InvokerModule")
        + String.format(P, "layout", "layout.LayoutModule")
        + String.format(P, "list", "list.ListModule")
        + String.format(P, "metadata", "image.metadata.MetaDataModule")
        + String.format(P, "metadatatemplate", "image.metadata.MetaDataTemplateModule")
        + String.format(P, "metadatatransfer", "data.metadata.MetaDataTransferModule")
        + String.format(P, "metatreatment", "image.metatreatment.MetaTreatmentModule")
        + String.format(P, "mode", "mode.ModeModule")
        + String.format(P, "orm", "database.orm.OrmModule")
        + String.format(P, "p2p", "p2pserver.P2PServerModule")
        + String.format(P, "parameters", "gui.parameter.GuiParameterModule")
        + String.format(P, "patient", "patient.PatientModule")
        + String.format(P, "patientdao", "data.patient.PatientDAOModule")
        + String.format(P, "pngicons", "gui.icons.PNGIconsModule")
        + String.format(P, "practicemanagement", "practicemanagement.PracticeManagementModule")
        + String.format(P, "preferences", "gui.preferences.PreferenceModule")
        + String.format(P, "preview", "gui.preview.PreviewModule")
        + String.format(P, "properties", "properties.PropertiesModule")
        + String.format(P, "provider", "provider.ProviderModule")
        + String.format(P, "seriesdao", "data.series.SeriesDAOModule")
        + String.format(P, "studydao", "data.study.StudyDAOModule")
        + String.format(P, "thumbnaildao", "data.thumbnail.ThumbnailDAOModule")
        + String.format(P, "toothnumber", "toothnumbers.ToothNumberModule")
        + String.format(P, "treatment", "image.treatments.TreatmentModule")
        + String.format(P, "user", "user.UserModule")
        + String.format(P, "userdao", "data.user.UserDAOModule")
        + String.format(P, "windowview", "gui.windowview.WindowViewModule")
        + "database.primary.initsystem=derby\ndatabase.primary.startserver=true\napp.mode=standalone\n"
        + "debugger.enabled=false\nproperties.filename=lisa.props\nproperties.global_label=__global__\n"
        + "app.format=vet\napp.safemode=false\napp.viewermode=false\napp.pmmode=false\napp.traymode=false\n"
        + "app.ddemode=false\np2p.tcpip.port=35679\np2p.udp.port=35680\np2p.udp.group=239.255.35.80\n";

    static ImageViewEditModule view;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.start(MODULES);
        view = LisaTestSupport.module("imageviewedit");
    }

    /** A small gray gradient image with a white square, as a media item. */
    static ImageWrapper image(int w, int h) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.getRaster().setSample(x, y, 0, (x * 200) / w);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(w / 4, h / 4, w / 4, h / 4);
        g.dispose();
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(b);
        return iw;
    }

    /** A source that offers the given images, as a filmstrip or driver does. */
    static MediaSource source(final List<MediaSourceWrapper> list) {
        return new MediaSource() {
            public String getLocalizedSourceLabel(MediaSource s) { return "Test source"; }
            public int getSourceImageCount(MediaSource s) { return list.size(); }
            public List<MediaSourceWrapper> getSourceImageList(MediaSource s) { return list; }
            public void transferringImageFromSource(MediaSource s, MediaSourceWrapper w) {}
        };
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        Field f = ImageViewEditModule.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(view);
    }

    /** Runs on the event thread and waits for the work it queues. */
    static void edt(final Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    @Test
    public void a_doubleClickOpensTheImageInTheView() throws Exception {
        final ImageWrapper img = image(120, 80);
        final MediaSourceWrapper msw = new MediaSourceWrapper(img, "one");
        final List<MediaSourceWrapper> list = new ArrayList<MediaSourceWrapper>();
        list.add(msw);
        final DoubleClickService dc = LisaTestSupport.module("doubleclick");
        final Exception[] err = new Exception[1];
        edt(new Runnable() { public void run() {
            try { dc.handleMediaDoubleClicked(source(list), msw); } catch (Exception e) { err[0] = e; }
        }});
        if (err[0] != null) throw err[0];
        assertSame(img, field("currentImage"));
        MyDisplayJAI pane = field("panelWrappedImage");
        assertEquals(120, pane.getSource().getWidth());
    }
}
