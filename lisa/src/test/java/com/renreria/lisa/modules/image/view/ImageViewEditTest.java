/*
 * Drives the View/Edit tab of a started program from end to end. Images generated in memory reach
 * the tab through a filmstrip double click or a send. The tests then use its zoom, pan and lens
 * controls, its treatment and annotation stacks with undo and redo, grouped enhancements, saving
 * to a patient, comments and the filmstrip. The tests run in name order and share state: the first
 * stores the panel that all later ones click on, and the save test leaves the image and filmstrip
 * item that the comment and filmstrip tests rely on. Helpers reach private fields by name and run
 * Swing work on the event thread.
 */
package com.renreria.lisa.modules.image.view;

import static com.renreria.lisa.LisaTestSupport.button;
import static com.renreria.lisa.LisaTestSupport.click;
import static com.renreria.lisa.LisaTestSupport.field;
import static com.renreria.lisa.LisaTestSupport.onEdt;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.LisaTestSupport.Act;
import com.renreria.lisa.core.Application;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.comment.CommentEditor;
import com.renreria.lisa.modules.image.comment.ImageCommentService;
import com.renreria.lisa.modules.image.filmstrip.FilmstripImpl;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.gui.IconWrapper;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

/**
 * The View/Edit tab as the program joins it: images are made in the test and reach the tab the
 * ways the user sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImageViewEditTest {
    /**
     * The module under test, looked up once for the class.
     */
    static ImageViewEditModule view;
    /**
     * Set by the first test and reused by later ones, which would fail on a null panel if run
     * without it.
     */
    static ImageViewEditPanel panel;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
        view = LisaTestSupport.module("imageviewedit");
    }

    /** Failures are printed at once, as a hung dialog would hide the final report. */
    @Rule
    public TestWatcher report = new TestWatcher() {
        protected void failed(Throwable e, Description d) {
            System.out.println("FAILED " + d.getMethodName());
            e.printStackTrace(System.out);
        }
    };

    /**
     * Saving stores images and enhancements as XStream XML, which reads java.awt and Swing fields
     * (Point, Dimension, the thumbnail's ImageIcon) by reflection: the JVM must open java.awt and
     * javax.swing to the program.
     */
    static void assumeXmlOfAwtFields() {
        // The test's own module must have java.awt and javax.swing opened to it; otherwise Assume
        // skips the calling test rather than failing it.
        Module m = ImageViewEditTest.class.getModule();
        Assume.assumeTrue(java.awt.Point.class.getModule().isOpen("java.awt", m)
            && java.awt.Point.class.getModule().isOpen("javax.swing", m));
    }

    /** The edits of a test are dropped, so the next image opens without the save question. */
    @After
    public void discardEdits() throws Exception {
        // Runs after every test, over all images still listed in the view.
        for (ImageWrapper i : LisaTestSupport.<List<ImageWrapper>>field(view, "currentImageList"))
            i.setDirtyFlag(false);
    }

    /** A small gray gradient image with a white square, as a media item. */
    static ImageWrapper image(int w, int h) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        // Gray levels rise as x * 200 / w from 0 at the left to just under 200 at the right; with
        // w = 120, the middle column 60 holds 100.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.getRaster().setSample(x, y, 0, (x * 200) / w);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.WHITE);
        // The white square starts a quarter of the way in and spans a quarter of each side: 30 by
        // 20 at (30, 20) for a 120 by 80 image.
        g.fillRect(w / 4, h / 4, w / 4, h / 4);
        g.dispose();
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(b);
        return iw;
    }

    /** A source that offers the given images, as a filmstrip or driver does. */
    static MediaSource source(final List<MediaSourceWrapper> list) {
        // It reports a fixed label and the given list and ignores transfers, so the double-click
        // service can work from it without a real driver.
        return new MediaSource() {
            public String getLocalizedSourceLabel(MediaSource s) { return "Test source"; }
            public int getSourceImageCount(MediaSource s) { return list.size(); }
            public List<MediaSourceWrapper> getSourceImageList(MediaSource s) { return list; }
            public void transferringImageFromSource(MediaSource s, MediaSourceWrapper w) {}
        };
    }

    static float zoom() throws Exception {
        // Reads the private currentZoomLevel object and then its zoomValue, where 1 means 100 %.
        return ((Float) field(field(view, "currentZoomLevel"), "zoomValue")).floatValue();
    }

    static void settle() throws Exception {
        // Each empty invokeAndWait waits until everything queued on the event thread before it has
        // run; six rounds also let work that queues further work finish.
        for (int i = 0; i < 6; i++)
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    /** Double clicks one image of a list in a filmstrip: all of them go to the view. */
    static void open(ImageWrapper... images) throws Exception {
        final List<MediaSourceWrapper> list = new ArrayList<MediaSourceWrapper>();
        // Each image is wrapped with the label img. The first one is the item clicked, and the
        // whole list goes with it to the view.
        for (ImageWrapper i : images) list.add(new MediaSourceWrapper(i, "img"));
        final DoubleClickService dc = LisaTestSupport.module("doubleclick");
        onEdt(new Act() { public void run() throws Exception {
            dc.handleMediaDoubleClicked(source(list), list.get(0), list);
        }});
        // Settling lets the view finish building and showing the images before the test reads its
        // fields.
        settle();
    }

    static void press(final Component c, final int x, final int y, final int id) throws Exception {
        onEdt(new Act() { public void run() {
            // Drag events carry the left-button-down mask, as a real drag does, while presses and
            // releases carry none. Each event is sent straight to the component on the event
            // thread with a click count of 1.
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
        }});
    }

    @Test
    public void a_doubleClickOpensTheImageInTheView() throws Exception {
        ImageWrapper img = image(120, 80);
        open(img);
        panel = field(view, "ourPanel"); // built when the tab first shows
        assertSame(img, field(view, "currentImage"));
        GuiService gui = LisaTestSupport.module("gui");
        assertEquals("imageviewedit", gui.getMainViewManager().getCurrentViewName());
        // shown fitted to the pane, with the image's proportions
        MyDisplayJAI pane = field(view, "panelWrappedImage");
        // The shown source keeps the 3 to 2 shape of 120 by 80 within 0.05, and its width is the
        // image width times the fit zoom within 2 pixels.
        assertEquals(120f / 80f, (float) pane.getSource().getWidth() / pane.getSource().getHeight(), 0.05f);
        assertEquals(120 * zoom(), pane.getSource().getWidth(), 2f);
    }

    @Test
    public void b_zoomFitPanMagnifierSpotlightAndFullScreen() throws Exception {
        open(image(200, 160));
        // The fitted zoom is kept so that choosing Fit later can be checked against it.
        float fit = zoom();
        click(panel.zoomInButton);
        float in = zoom();
        assertTrue(in > fit);
        click(panel.zoomOutButton);
        assertTrue(zoom() < in);

        // 400 % from the zoom list, then drag the image: the view pans
        for (int i = 0; i < panel.zoomComboBox.getItemCount(); i++)
            if (panel.zoomComboBox.getItemAt(i).toString().startsWith("400")) {
                // The index is copied to a final local for the event-thread task, and choosing the
                // 400 entry must set the zoom to 4.
                final int k = i;
                onEdt(new Act() { public void run() { panel.zoomComboBox.setSelectedIndex(k); } });
            }
        assertEquals(4f, zoom(), 0.01f);
        MyDisplayJAI pane = field(view, "panelWrappedImage");
        JScrollPane sp = field(view, "selectedScrollPane");
        Point before = sp.getViewport().getViewPosition();
        Component port = sp.getViewport();
        // A press, two drags and a release on the viewport move the pointer 80 left and 70 up, and
        // the view position must change.
        press(port, 100, 100, MouseEvent.MOUSE_PRESSED);
        press(port, 60, 70, MouseEvent.MOUSE_DRAGGED);
        press(port, 20, 30, MouseEvent.MOUSE_DRAGGED);
        press(port, 20, 30, MouseEvent.MOUSE_RELEASED);
        assertNotEquals(before, sp.getViewport().getViewPosition());

        // back to fit
        for (int i = 0; i < panel.zoomComboBox.getItemCount(); i++)
            if (panel.zoomComboBox.getItemAt(i).toString().equals("Fit")) {
                final int k = i;
                onEdt(new Act() { public void run() { panel.zoomComboBox.setSelectedIndex(k); } });
            }
        assertEquals(fit, zoom(), 0.001f);

        // magnifier and spotlight lenses paint the image under them, one at a time
        click(panel.magnifierToggleButton);
        // The magnifier toggle creates the lens, and painting it into an offscreen 200 by 200
        // image must not throw.
        final Magnifier mag = field(view, "ourMag");
        assertNotNull(mag);
        final BufferedImage lens = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        onEdt(new Act() { public void run() { mag.paintComponent(lens.createGraphics()); } });
        // Turning the spotlight on clears the magnifier, so only one lens exists at a time; a
        // second click removes the spotlight too.
        click(panel.spotLightToggleButton);
        assertNull(field(view, "ourMag"));
        final Spotlight spot = field(view, "ourSpotLight");
        assertNotNull(spot);
        onEdt(new Act() { public void run() { spot.paintComponent(lens.createGraphics()); } });
        click(panel.spotLightToggleButton);
        assertNull(field(view, "ourSpotLight"));

        // right click menu: full screen opens a window with the image
        int before2 = Window.getWindows().length;
        JPopupMenu menu = field(view, "imagePopupMenu");
        // The Full Screen item of the image's right-click menu must add a window. A window counts
        // as the full-screen view if it is showing, is not the main frame and is wider than 300
        // pixels; it is then closed.
        click(button(menu, "Full Screen"));
        boolean shown = false;
        for (Window w : Window.getWindows())
            if (w.isShowing() && w != Application.getJFrame() && w.getWidth() > 300) {
                shown = true;
                w.dispose();
            }
        assertTrue(Window.getWindows().length > before2 && shown);
    }

    @Test
    public void c_treatmentsAndAnnotationsWithUndoRedo() throws Exception {
        ImageWrapper img = image(100, 100);
        open(img);
        // The stack size before the add is the baseline, so any treatments the image starts with
        // do not affect the counts.
        int n = img.getTreatmentStack().size();
        click(panel.gammaAddButton);
        assertEquals(n + 1, img.getTreatmentStack().size());
        assertTrue(panel.undoButton.isEnabled());
        click(panel.undoButton);
        assertEquals(n, img.getTreatmentStack().size());
        click(panel.redoButton);
        assertEquals(n + 1, img.getTreatmentStack().size());

        // an annotation from the Add menu of the Annotations tab
        onEdt(new Act() { public void run() { panel.stackSelectorTabbedPane.setSelectedIndex(1); } });
        JPopupMenu add = field(view, "addAnnotationsPopupMenu");
        int a = img.getAnnotationStack().size();
        JMenuItem first = null;
        for (Component c : add.getComponents())
            if (c instanceof JMenuItem) { first = (JMenuItem) c; break; }
        click(first);
        assertEquals(a + 1, img.getAnnotationStack().size());
        // the new annotation is also selected for editing: undo steps back the selection, then the add
        for (int i = 0; i < 3 && img.getAnnotationStack().size() > a; i++)
            click(panel.undoButton);
        // At most three undos are spent above, stopping as soon as the annotation is gone.
        assertEquals(a, img.getAnnotationStack().size());
        // The treatments tab is selected again for the tests that follow.
        onEdt(new Act() { public void run() { panel.stackSelectorTabbedPane.setSelectedIndex(0); } });
    }

    @Test
    public void d_panesCompareTwoImages() throws Exception {
        ImageWrapper one = image(60, 40), two = image(40, 60);
        open(one, two);
        List<ImageWrapper> shown = field(view, "currentImageList");
        // Both images open in the order given, and the second pane keeps its 40 by 60 shape.
        assertSame(one, shown.get(0));
        assertSame(two, shown.get(1));
        List<MyDisplayJAI> panes = field(view, "panelWrappedImageList");
        assertEquals(40f / 60f, (float) panes.get(1).getSource().getWidth() / panes.get(1).getSource().getHeight(), 0.05f);
        // A press and release on the second pane's parent makes its image the current one.
        press(panes.get(1).getParent(), 2, 2, MouseEvent.MOUSE_PRESSED);
        press(panes.get(1).getParent(), 2, 2, MouseEvent.MOUSE_RELEASED);
        assertSame(two, field(view, "currentImage"));
    }

    @Test
    public void e_builtInGroupedEnhancementApplied() throws Exception {
        final ImageWrapper img = image(80, 80);
        open(img);
        // apply the built-in "Soft Tissue"
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() { panel.metaButton.doClick(); } },
            new LisaTestSupport.Fill() { public void in(javax.swing.JDialog dialog) {
                JComboBox box = LisaTestSupport.find(dialog, JComboBox.class);
                for (int i = 0; i < box.getItemCount(); i++)
                    if (box.getItemAt(i).toString().equals("Soft Tissue")) box.setSelectedIndex(i);
                button(dialog, "OK").doClick();
            }}, null);
        // Soft Tissue is picked in the dialog's combo box and confirmed, and it must add two
        // treatments with equalization first.
        assertEquals(2, img.getTreatmentStack().size());
        assertEquals("equalization", img.getTreatmentStack().getOperator(0).getName());
    }

    @Test
    public void f_groupedEnhancementSavedAppliedAndManaged() throws Exception {
        // Skipped unless the XML saving can reach the AWT and Swing fields it needs.
        assumeXmlOfAwtFields();
        final ImageWrapper img = image(80, 80);
        open(img);
        // Two gamma treatments give the image an enhancement stack to save.
        click(panel.gammaAddButton);
        click(panel.gammaAddButton);

        // save the image's enhancements as "Bright" through the sink "metatreatment"
        final MetaTreatmentService mts = LisaTestSupport.module("metatreatment");
        final MediaPushPullService pp = LisaTestSupport.module("imagepushpull");
        final List<Object> selectors = mts.getSelectorList();
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
                // Sending the image to the metatreatment sink with its first selector asks for a
                // name in a dialog, which is answered with Bright.
                pp.pushMedia(pp.getSource("ViewEdit"), new MediaSourceWrapper(img, "x"), mts, selectors.get(0));
            }},
            new LisaTestSupport.Fill() { public void in(javax.swing.JDialog dialog) {
                LisaTestSupport.find(dialog, JTextField.class).setText("Bright");
                button(dialog, "OK").doClick();
            }}, null);
        assertTrue(Arrays.asList(mts.getRegisteredMetaTreatmentNames()).contains("Bright"));
        int n = img.getTreatmentStack().size();
        assertEquals(n, mts.getMetaTreatment("Bright").getTreatmentStack().size());
        PropertiesService props = LisaTestSupport.module("properties");
        // The saved stack has as many treatments as the image, and its stored property names
        // gamma.
        assertTrue(props.getClusterProperty("metatreatment.Bright").contains("gamma"));

        // it is offered and applied like the built-in ones
        img.setDirtyFlag(false);
        final ImageWrapper other = image(50, 50);
        open(other);
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() { panel.metaButton.doClick(); } },
            new LisaTestSupport.Fill() { public void in(javax.swing.JDialog dialog) {
                JComboBox box = LisaTestSupport.find(dialog, JComboBox.class);
                for (int i = 0; i < box.getItemCount(); i++)
                    if (box.getItemAt(i).toString().equals("Bright")) box.setSelectedIndex(i);
                button(dialog, "OK").doClick();
            }}, null);
        assertEquals(n, other.getTreatmentStack().size());
        // The applied enhancement has the same length but different operator objects from the
        // first image's, so the two images do not share treatments.
        assertNotSame(img.getTreatmentStack().getOperator(0), other.getTreatmentStack().getOperator(0));

        // manager: rename, then remove
        final Method openForm = mts.getClass().getDeclaredMethod("openManagerForm");
        openForm.setAccessible(true);
        onEdt(new Act() { public void run() throws Exception { openForm.invoke(mts); } });
        final com.renreria.lisa.modules.image.metatreatment.MetaTreatmentManagerForm form = field(mts, "managerForm");
        // The rename selects the entry, types the new name and presses Rename. The removal then
        // selects the new name and presses Remove and Finish.
        onEdt(new Act() { public void run() {
            form.previewList.setSelectedValue("Bright", false);
            form.previewText.setText("Brighter");
            form.renameButton.doClick();
        }});
        List<String> names = Arrays.asList(mts.getRegisteredMetaTreatmentNames());
        assertTrue(names.contains("Brighter") && !names.contains("Bright"));
        onEdt(new Act() { public void run() {
            form.previewList.setSelectedValue("Brighter", false);
            form.removeButton.doClick();
            form.finishButton.doClick();
        }});
        assertFalse(Arrays.asList(mts.getRegisteredMetaTreatmentNames()).contains("Brighter"));
        // With Brighter removed, the stored name list must be empty, so this test expects no other
        // saved grouped enhancement.
        assertEquals("", props.getClusterProperty("metatreatment.MetaTreatmentNames"));
    }

    /**
     * The id of the patient made in the save test, who becomes the current patient there.
     */
    static Long patient;

    @Test
    public void g_saveTheEditedImageAsANewStudyOfThePatient() throws Exception {
        assumeXmlOfAwtFields();
        patient = LisaTestSupport.patient("Rex", "Quimby");
        final PatientService ps = LisaTestSupport.module("patient");
        // The new patient is made current on the event thread with a null owner and a null study.
        onEdt(new Act() { public void run() throws Exception { ps.setCurrentOwnerPatientStudy(null, patient, null); } });

        final ImageWrapper img = image(64, 48);
        open(img);
        click(panel.gammaAddButton);
        assertTrue(img.isDirty());
        // Save asks where the image should go, and New makes a new study. Afterwards the image has
        // a series id and is clean, and reading the series back gives the same number of
        // treatments.
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() { panel.saveButton.doClick(); } },
            new LisaTestSupport.Fill() { public void in(javax.swing.JDialog dialog) { button(dialog, "New").doClick(); } }, null);
        assertNotNull(img.getSeriesId());
        assertFalse(img.isDirty());
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        ImageWrapper back = (ImageWrapper) series.retrieveSeriesAsMediaItem(img.getSeriesId(), false);
        assertEquals(img.getTreatmentStack().size(), back.getTreatmentStack().size());
        // The filmstrip then holds only the saved image.
        assertEquals(1, ((FilmstripImpl) field(view, "ourFilmStrip")).getMediaList().size());
    }

    @Test
    public void h_commentOfTheSavedImage() throws Exception {
        assumeXmlOfAwtFields();
        // Relies on the save test: the current image is the one it saved, so it already has a
        // series id.
        final ImageWrapper img = field(view, "currentImage");
        assertNotNull(img.getSeriesId());
        final ImageCommentService comments = LisaTestSupport.module("imagecomment");
        onEdt(new Act() { public void run() throws Exception { comments.displaySeriesCommentEditor(img); } });
        // The editor is found as a showing CommentEditor among all open windows.
        CommentEditor editor = null;
        for (Window w : Window.getWindows())
            if (w instanceof CommentEditor && w.isShowing()) editor = (CommentEditor) w;
        assertNotNull(editor);
        final CommentEditor ed = editor;
        onEdt(new Act() { public void run() {
            // Update writes the text to the image's image.comment metadata, and reading the series
            // again must return it.
            ed.textArea.setText("Fractured left tibia");
            ed.updateButton.doClick();
        }});
        assertEquals("Fractured left tibia", img.getMetaDataValue("image.comment"));
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        assertEquals("Fractured left tibia",
            series.retrieveSeriesAsMediaItem(img.getSeriesId(), false).getMetaDataValue("image.comment"));
    }

    @Test
    public void i_filmstripSelectAndDelete() throws Exception {
        assumeXmlOfAwtFields();
        final FilmstripImpl strip = field(view, "ourFilmStrip");
        final List<MediaSourceWrapper> media = strip.getMediaList();
        // The only item is the series saved earlier, and its thumbnail wraps that same wrapper.
        assertEquals(1, media.size());
        final ImageWrapper img = (ImageWrapper) media.get(0).getMedia();
        final IconWrapper icon = LisaTestSupport.find(strip.getJPanel(), IconWrapper.class);
        assertSame(media.get(0), icon.getMediaSourceWrapper());

        // a click selects the thumbnail and shows its image
        press(icon, 5, 5, MouseEvent.MOUSE_PRESSED);
        press(icon, 5, 5, MouseEvent.MOUSE_RELEASED);
        assertTrue(strip.isMediaSourceWrapperSelected(media.get(0)));
        assertSame(img, field(view, "currentImage"));

        // Delete in the filmstrip menu flags the series deleted
        final Method lastClicked = FilmstripImpl.class.getMethod("getLastClickedMSW");
        assertSame(media.get(0), lastClicked.invoke(strip));
        JMenuItem delete = null;
        // Delete is found by its text among the filmstrip's extra menu items. It must empty the
        // strip and leave the stored series flagged deleted.
        List<JMenuItem> items = field(strip, "additionalMenuItems");
        for (JMenuItem m : items) if ("Delete".equals(m.getText())) delete = m;
        click(delete);
        assertTrue(strip.getMediaList().isEmpty());
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        assertTrue(series.retrieveSeries(img.getSeriesId()).isDeleted());
    }

    /** Background work that fails is reported, and the Swing work that rests on it is not run. */
    @Test
    public void j_failedBackgroundWorkIsReportedAndItsSwingWorkSkipped() throws Exception {
        // A one-element array lets the Swing task record that it ran.
        final boolean[] ran = new boolean[1];
        onEdt(new Act() { public void run() {
            // The worker is built on the event thread with a background task that throws and a
            // Swing task that depends on it.
            new ViewWorker("", new Runnable() { public void run() { throw new IllegalStateException("no image"); } },
                    new Runnable() { public void run() { ran[0] = true; } });
        }});
        // The failure must appear in an option pane titled Application Exception.
        assertNotNull("no error shown", LisaTestSupport.window(javax.swing.JOptionPane.class, "Application Exception"));
        assertFalse(ran[0]);
        // The pending dialog is answered No, and the first message it reported must contain the
        // exception's text.
        List<String> messages = LisaTestSupport.dialogs(null, null, "No");
        assertTrue(messages.toString(), messages.get(0).contains("no image"));
    }
}
