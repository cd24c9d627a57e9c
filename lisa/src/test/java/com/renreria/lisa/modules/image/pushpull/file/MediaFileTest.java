/*
 * Exports one generated 40 by 30 image through the file module to PNG, JPEG and DICOM. It then
 * imports the three files back through the File > Import menu and checks the pixels, the Send
 * dialog's offer and the module's source list. Two further tests drive the export options dialog
 * and the Claims preference through the same module lookups. The program is started once for the
 * class, and each dialog is answered by a handler given in the order the dialogs appear.
 */
package com.renreria.lisa.modules.image.pushpull.file;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.pushpull.claims.ClaimsModule;
import com.renreria.lisa.modules.image.pushpull.gui.PushPullDialogPanel;
import com.renreria.lisa.modules.properties.PropertiesService;

/** Export to PNG, JPEG and DICOM files, then File > Import of those files into the Send dialog. */
public class MediaFileTest {

    /**
     * Reads back the pixels an imported item shows. The media is cast to ImageWrapper, so every
     * item passed here must wrap an image; its final image is rendered to a BufferedImage.
     */
    private static BufferedImage pixels(MediaSourceWrapper msw) throws Exception {
        return ((ImageWrapper) msw.getMedia()).getFinalImage().createInstance().getAsBufferedImage();
    }

    @BeforeClass
    public static void start() throws Exception {
        LisaTestSupport.startProgram();
    }

    @Test
    public void exportedFilesImportWithTheSamePixels() throws Exception {
        MediaFileService files = LisaTestSupport.module("file");
        ImageWrapper image = LisaTestSupport.image(40, 30);
        BufferedImage original = image.getFinalImage().createInstance().getAsBufferedImage();
        File dir = LisaTestSupport.workingFolder();
        final File png = new File(dir, "export.png");
        final File jpg = new File(dir, "export.jpg");
        final File dcm = new File(dir, "export.dcm");
        // The saves take only a file, so the image they write is the wrapper set here first.
        files.setMediaSourceWrapper(new MediaSourceWrapper(image, "test"));
        files.saveWithJAI(png);
        files.saveWithJAI(jpg);
        files.saveWithDICOM(dcm);

        // File > Import: the chosen files, then the Send dialog they are offered in (closed here)
        final PushPullDialogPanel[] dialog = new PushPullDialogPanel[1];
        // The first handler selects the three files in PNG, JPEG, DICOM order and approves the
        // chooser. The later one only captures the Send dialog's panel and closes it. A
        // one-element array carries the panel out, since an anonymous class can only read final
        // locals.
        List<String> messages = LisaTestSupport.dialogs(LisaTestSupport.menu("file", "import"), new LisaTestSupport.Fill() {
            public void in(JDialog d) {
                JFileChooser chooser = LisaTestSupport.find(d, JFileChooser.class);
                chooser.setSelectedFiles(new File[] { png, jpg, dcm });
                chooser.approveSelection();
            } }, null, new LisaTestSupport.Fill() {
            public void in(JDialog d) {
                dialog[0] = LisaTestSupport.find(d, PushPullDialogPanel.class);
                d.dispose();
            } }, null);
        // The returned messages go into the failure text, so a missing Send dialog shows what was
        // reported instead.
        assertNotNull("no Send dialog " + messages, dialog[0]);
        MediaFileModule module = LisaTestSupport.module("file");
        // The file module is its own source here, so its list holds what the import just read.
        List<MediaSourceWrapper> imported = module.getSourceImageList(module);
        assertEquals(3, imported.size());
        // The offer panel is expected to hold two components per offered image: 6 components for 3
        // files.
        assertEquals(3, dialog[0].pushIconPanel.getComponentCount() / 2);

        // Indices 0 and 2 are the PNG and DICOM files, since the list follows the selection order;
        // both must match the original sample for sample.
        for (int i : new int[] { 0, 2 }) {
            BufferedImage back = pixels(imported.get(i));
            assertEquals(40, back.getWidth());
            assertEquals(30, back.getHeight());
            // A sparse grid of rows 0, 7, 14, 21, 28 and columns 0, 9, 18, 27, 36 gives 25 band-0
            // samples per file.
            for (int y = 0; y < 30; y += 7)
                for (int x = 0; x < 40; x += 9)
                    assertEquals("file " + i + " at " + x + "," + y, original.getRaster().getSample(x, y, 0),
                            back.getRaster().getSample(x, y, 0));
        }
        // JPEG is lossy, so only its width and one centre sample are checked: (20, 15) must be
        // within 8 levels of the original.
        BufferedImage fromJpeg = pixels(imported.get(1));
        assertEquals(40, fromJpeg.getWidth());
        assertEquals(original.getRaster().getSample(20, 15, 0), fromJpeg.getRaster().getSample(20, 15, 0), 8);
    }

    /** Send > Save to files: the options dialog offers the stacks of the image being exported. */
    @Test
    public void exportOptionsFollowTheImageToExport() throws Exception {
        // The first save leaves the module holding a plain 20 by 10 image. The options dialog
        // below must reflect the tool image handed over in the transfer, not this earlier one.
        final MediaFileModule module = LisaTestSupport.module("file");
        // an earlier export of an image without an analysis tool
        module.setMediaSourceWrapper(new MediaSourceWrapper(LisaTestSupport.image(20, 10), "test"));
        module.saveWithJAI(new File(LisaTestSupport.workingFolder(), "plain.png"));

        // now an image with the threshold tool on it
        ImageWrapper tool = LisaTestSupport.image(40, 30);
        // The threshold analysis tool is set on the new image, which is what should make the
        // Analysis tools option available.
        tool.setToolTreatment(((TreatmentService) LisaTestSupport.module("treatment")).getAnalysisTool("threshold"), false);
        final List<MediaSourceWrapper> images = new java.util.ArrayList<MediaSourceWrapper>(Arrays.asList(new MediaSourceWrapper(tool, "test")));
        final List<String> enabled = new java.util.ArrayList<String>();
        // The transfer and its post-processing both run inside the handled action, so their
        // dialogs are answered in turn. The chooser gets the png filter and a file name, and the
        // options dialog has its enabled check boxes recorded.
        List<String> messages = LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
                module.transferringImagesToSink(module, null, images);
                module.postTransferToSinkProcessing(module, null);
            } }, new LisaTestSupport.Fill() { public void in(JDialog d) {
                JFileChooser chooser = LisaTestSupport.find(d, JFileChooser.class);
                // Every choosable filter is cast to FileNameExtensionFilter, so a filter of
                // another kind would throw here; the one whose first extension is png is selected.
                for (FileFilter f : chooser.getChoosableFileFilters())
                    if (((FileNameExtensionFilter) f).getExtensions()[0].equals("png")) chooser.setFileFilter(f);
                chooser.setSelectedFile(new File(LisaTestSupport.workingFolder(), "options.png"));
                chooser.approveSelection();
            } }, null, new LisaTestSupport.Fill() { public void in(JDialog d) {
                for (JCheckBox c : LisaTestSupport.all(d, JCheckBox.class))
                    if (c.isEnabled()) enabled.add(c.getText());
            } }, "Cancel", null, "OK");
        // The only message expected is the cancellation notice, so no error may be reported along
        // the way.
        assertEquals(Arrays.asList("Export cancelled."), messages);
        assertTrue(enabled.toString(), enabled.contains("Analysis tools"));
    }

    /** Preferences > Claims: a location typed into the path field, not browsed to, is the one stored. */
    @Test
    public void aTypedClaimsLocationIsStored() throws Exception {
        final ClaimsModule claims = LisaTestSupport.module("claims");
        // A path under the working folder that is never browsed to; getPath keeps the platform's
        // separator.
        final String typed = new File(LisaTestSupport.workingFolder(), "typed/Claims").getPath();
        LisaTestSupport.onEdt(new LisaTestSupport.Act() { public void run() throws Exception {
            PreferenceSet set = claims.openPreferenceDialog().get(0);
            JTextField field = LisaTestSupport.find(set.getParameter(0).getJPanel(), JTextField.class);
            // postActionEvent fires the field's action listeners as pressing Enter would, before
            // the dialog is committed and closed.
            field.setText(typed);
            field.postActionEvent();
            claims.commitPreferenceDialog();
            claims.closePreferenceDialog();
        } });
        assertEquals(typed, ((PropertiesService) LisaTestSupport.module("properties")).getClusterProperty("claims_location"));
    }
}
