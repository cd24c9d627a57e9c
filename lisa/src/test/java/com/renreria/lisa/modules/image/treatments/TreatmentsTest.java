/*
 * Builds small gray images in memory and runs treatments, filters, analysis tools and annotations
 * from the treatment registry over them. It checks the rendered samples, often against worked
 * values. The helper treated() wraps a source image, attaches a treatment stack from the registry
 * service and appends the treatments. out() renders that stack again, so a test can change a
 * treatment's settings between calls and read the new result. Drag-style updates, undo and redo go
 * through the program's default invoker, so those tests also check that a drag's steps form one
 * undoable edit.
 */
package com.renreria.lisa.modules.image.treatments;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.AnnotationStack;
import com.renreria.lisa.modules.image.treatments.basic.*;

/**
 * The treatments and annotations as the image view applies them: made by name through the
 * "treatment" registry, appended to an image's treatment (or annotation) stack, read back from
 * the stack's rendered output. The pixels are worked by the JAI stand-in.
 */
public class TreatmentsTest {
    /**
     * Set once in the class setup and shared by every test and helper.
     */
    static TreatmentService ts;

    @BeforeClass
    public static void startModules() throws Exception {
        LisaTestSupport.startProgram();
        ts = LisaTestSupport.module("treatment");
    }

    /** A one-band 8-bit image, row by row. */
    static BufferedImage gray(int w, int h, int... v) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        // setSamples takes v row-major, so it must hold exactly w * h values. For example, gray(3,
        // 2, 0, 64, 255, 10, 20, 30) gives rows 0 64 255 and 10 20 30.
        b.getRaster().setSamples(0, 0, w, h, 0, v);
        return b;
    }

    static int[] samples(BufferedImage b) {
        // Band 0 is read row by row into a new array, since a null array asks the raster to
        // allocate one; the layout matches what gray() takes, so the two compare directly.
        return b.getRaster().getSamples(0, 0, b.getWidth(), b.getHeight(), 0, (int[]) null);
    }

    /** The image wrapper of src, its treatment stack holding the given treatments. */
    static ImageWrapper treated(BufferedImage src, Treatment... list) throws Exception {
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(src);
        TreatmentStack stack = ts.getTreatmentStack();
        // The treatments are appended in argument order after the stack is attached to the
        // wrapper.
        iw.setTreatmentStack(stack);
        for (Treatment t : list) {
            stack.addOperator(t);
        }
        // The treated image is requested once before returning, so a test's later setting changes
        // act on a stack that has already rendered.
        iw.getTreatedImage();
        return iw;
    }

    static BufferedImage out(ImageWrapper iw) throws Exception {
        return iw.getTreatedImage().getAsBufferedImage();
    }

    @Test
    public void registryListsTheTreatmentsAndMakesEachByName() throws Exception {
        // Seventeen registered treatments are expected. Each name must make a treatment reporting
        // that same name and a non-empty label, and each annotation needs a label too.
        assertEquals(17, ts.getRegisteredTreatmentNames().length);
        for (String n : ts.getRegisteredTreatmentNames()) {
            Treatment t = ts.getTreatment(n);
            assertEquals(n, t.getName());
            assertFalse(t.getLocalizedLabel().isEmpty());
        }
        for (String n : ts.getRegisteredAnnotationNames()) {
            assertFalse(ts.getAnnotation(n).getLocalizedLabel().isEmpty());
        }
        assertEquals("rotate_90_c_48.png", ts.getTreatment("rotate.cw.90").getIconName());
    }

    @Test
    public void cropGammaAndDragBrightnessContrastWithUndo() throws Exception {
        BufferedImage src = gray(3, 2, 0, 64, 255, 10, 20, 30);
        CropTreatment crop = (CropTreatment) ts.getTreatment("crop");
        ImageWrapper iw = treated(src, crop);
        // The crop keeps columns 1 and 2 of both rows: 64 and 255 from the first row, 20 and 30
        // from the second.
        crop.setROIRectangle(new Rectangle(1, 0, 2, 2), false, true);
        BufferedImage c = out(iw);
        assertEquals(2, c.getWidth());
        assertArrayEquals(new int[] {64, 255, 20, 30}, samples(c));

        GammaTreatment gamma = (GammaTreatment) ts.getTreatment("gamma");
        iw = treated(src, gamma);
        // With gamma 2, 64 becomes 255 * sqrt(64 / 255) = 127.75, truncated to 127; 0 and 255 stay
        // where they are.
        gamma.setGamma(2.0, false, false);
        // 255 * (v / 255) ^ (1 / 2), truncated
        assertArrayEquals(new int[] {0, 127, 255, 50, 71, 87}, samples(out(iw)));

        // the image view's mouse drag: real-time steps, then the closing step that records undo
        BrightnessContrastTreatment bc = (BrightnessContrastTreatment) ts.getTreatment("brightness.contrast");
        iw = treated(src, bc);
        // Brightness 20 and contrast 150 act as 0.2 and 1.5. So 64 gives 64 * 1.5 + 51 = 147, and
        // 255 gives 433.5, clamped to 255. The undo below must return to the source, not to the
        // first step at brightness 10, so all three calls form one edit.
        bc.updateBrightnessContrast(10, 150, true);
        bc.updateBrightnessContrast(20, 150, true);
        bc.updateBrightnessContrast(20, 150, false);
        // v * 1.5 + 255 * 0.2, clamped
        assertArrayEquals(new int[] {51, 147, 255, 66, 81, 96}, samples(out(iw)));
        ((com.renreria.lisa.modules.invoker.InvokerService) LisaTestSupport.module("invoker")).getDefaultInvoker().undo();
        assertArrayEquals(samples(src), samples(out(iw)));
    }

    @Test
    public void brightnessContrastShowsInTheFinalImageWithoutOtherStages() throws Exception {
        BufferedImage src = gray(3, 2, 0, 64, 255, 10, 20, 30);
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(src);
        BrightnessContrastTreatment bc = (BrightnessContrastTreatment) ts.getTreatment("brightness.contrast");
        // Here the treatment is not on the treatment stack but set as the wrapper's
        // brightness/contrast stage, and the final image must still show it.
        iw.setBrightnessContrastTreatment(bc, false);   // as the image view's bc mode does
        // The node is built before any update arrives, so the updates change an existing
        // rendering.
        bc.getRenderedNode();
        bc.updateBrightnessContrast(20, 150, true);
        bc.updateBrightnessContrast(20, 150, false);
        assertArrayEquals(new int[] {51, 147, 255, 66, 81, 96}, samples(iw.getFinalImage().getAsBufferedImage()));
    }

    @Test
    public void aBrightnessContrastReleaseWithoutDragStepsIsApplied() throws Exception {
        BufferedImage src = gray(3, 2, 0, 64, 255, 10, 20, 30);
        BrightnessContrastTreatment bc = (BrightnessContrastTreatment) ts.getTreatment("brightness.contrast");
        ImageWrapper iw = treated(src, bc);
        // A release with no real-time step before it must still apply the change and record an
        // edit that undo reverses.
        bc.updateBrightnessContrast(20, 150, false);
        assertArrayEquals(new int[] {51, 147, 255, 66, 81, 96}, samples(out(iw)));
        ((com.renreria.lisa.modules.invoker.InvokerService) LisaTestSupport.module("invoker")).getDefaultInvoker().undo();
        assertArrayEquals(samples(src), samples(out(iw)));
    }

    @Test
    public void aChangeToADisabledFilterShowsOnlyOnceItIsEnabled() throws Exception {
        // n = 31 gives 961 pixels, and c = 15 * 31 + 15 = 480 is the centre pixel, the only one
        // set to 250.
        int n = 31, c = 15 * n + 15;
        int[] v = new int[n * n];
        java.util.Arrays.fill(v, 100);
        v[c] = 250;
        BufferedImage src = gray(n, n, v);
        DespeckleTreatment d = (DespeckleTreatment) ts.getTreatment("despeckle");
        ImageWrapper iw = treated(src, d);
        // While the filter is disabled, the output equals the source, so the speck stays at 250
        // even after the mask size changes.
        d.setEnabled(false, false);
        assertArrayEquals(v, samples(out(iw)));
        d.setMaskSize(5, false, false);   // e.g. Reset or undo while disabled
        assertArrayEquals(v, samples(out(iw)));
        d.setEnabled(true, false);
        // Once the filter is enabled, the despeckle runs and the centre drops to the background
        // value 100.
        assertEquals(100, samples(out(iw))[c]);
    }

    @Test
    public void filtersWorkOnTheNeighbourhood() throws Exception {
        int n = 31, c = 15 * n + 15;
        int[] v = new int[n * n];
        java.util.Arrays.fill(v, 100);
        v[c] = 250;   // one bright speck in the middle, far from the corners
        BufferedImage src = gray(n, n, v);
        int[] d = samples(out(treated(src, ts.getTreatment("despeckle"))));
        assertEquals(100, d[c]);
        int[] soft = samples(out(treated(src, ts.getTreatment("soften"))));
        // Softening spreads the speck. The centre drops below 250 but stays above its right
        // neighbour, which in turn rises above 100.
        assertTrue(soft[c] < 250 && soft[c] > soft[c + 1] && soft[c + 1] > 100);
        // Index 0, the top-left corner, lies far from the speck, so every filter must leave it at
        // 100.
        assertEquals(100, soft[0]);
        int[] sharp = samples(out(treated(src, ts.getTreatment("sharpen"))));
        // Sharpening drives the centre to the 255 ceiling. Unsharpen also pushes the right
        // neighbour below 100, and edge enhancement must give the two sides of the speck different
        // values.
        assertEquals(255, sharp[c]);
        assertEquals(100, sharp[0]);
        int[] unsharp = samples(out(treated(src, ts.getTreatment("unsharpen"))));
        assertTrue(unsharp[c] == 255 && unsharp[c + 1] < 100);
        assertEquals(100, unsharp[0]);
        int[] edge = samples(out(treated(src, ts.getTreatment("edge.enhancement"))));
        assertEquals(100, edge[0]);
        assertNotEquals(edge[c - 1], edge[c + 1]);
    }

    @Test
    public void windowLevelAndItsCopyKeepTheLevel() throws Exception {
        BufferedImage src = gray(4, 1, 0, 64, 100, 200);
        WindowLevelTreatment wl = (WindowLevelTreatment) ts.getTreatment("window.level");
        ImageWrapper iw = treated(src, wl);
        // Window 50 and level 40 give a ramp of slope 2 starting at 89.25. So 100 maps to (100 -
        // 89.25) * 2 = 21.5, rounded to 22, and 200 maps to 221.5, rounded to 222. Both 0 and 64
        // fall below the start and clamp to 0.
        wl.setWindow(50, false, false);
        wl.setLevel(40, false, false);
        int[] first = samples(out(iw));
        // slope 100 / 50 from 255 * (60 - 25) / 100 = 89.25 on
        assertArrayEquals(new int[] {0, 0, 22, 222}, first);
        WindowLevelTreatment copy = (WindowLevelTreatment) ts.getTreatment("window.level");
        // The copy is a separate treatment from the registry. copySettings must carry the window
        // and level over, so the copy renders the same samples on a new stack.
        copy.copySettings(wl);
        assertArrayEquals(first, samples(out(treated(src, copy))));

        // the default window/level/gamma of an import spreads the image over the range
        int[] v = new int[16];
        // Samples 100, 103, ... 145 cover a narrow band; the default settings must push the first
        // below 100 and the last above 145.
        for (int i = 0; i < 16; i++) {
            v[i] = 100 + i * 3;
        }
        int[] wlg = samples(out(treated(gray(4, 4, v), ts.getTreatment("window.level.gamma"))));
        assertTrue(wlg[0] < 100 && wlg[15] > 145);
    }

    @Test
    public void thresholdPseudoColorAndAutoCropTools() throws Exception {
        BufferedImage src = gray(2, 1, 10, 128);
        ThresholdTreatment th = (ThresholdTreatment) ts.getAnalysisTool("threshold");
        ImageWrapper iw = treated(src);
        // The threshold is set on the wrapper's tool stage, not appended to the treatment stack,
        // and is read through getToolImage.
        iw.setToolTreatment(th, false);
        // The tool image is requested once before the overlay colour changes, so the change acts
        // on an existing rendering.
        iw.getToolImage();
        th.setOverlayColor(Color.RED, false, false);
        BufferedImage t = iw.getToolImage().getAsBufferedImage();
        int outside = t.getRGB(0, 0), inside = t.getRGB(1, 0);
        // Sample 10 falls outside the threshold and stays gray, 10 in each of red, green and blue.
        // Sample 128 falls inside and takes the red overlay, so its red channel must exceed its
        // blue by more than 60.
        assertEquals(0xff0a0a0a, outside);
        assertTrue(Integer.toHexString(inside), (inside >> 16 & 255) > (inside & 255) + 60);

        iw = treated(src);
        PseudoColorTreatment pseudo = (PseudoColorTreatment) ts.getAnalysisTool("pseudocolor");
        iw.setToolTreatment(pseudo, false);
        BufferedImage pc = iw.getToolImage().getAsBufferedImage();
        // Pseudo colour turns the one-band source into three bands and must give 10 and 128
        // different colours.
        assertEquals(3, pc.getRaster().getNumBands());
        assertNotEquals(pc.getRGB(0, 0), pc.getRGB(1, 0));
        // a new phase (slider released, or undo) recolours the image
        pseudo.setPhase(120, false, false);
        int shifted = iw.getToolImage().getAsBufferedImage().getRGB(0, 0);
        assertNotEquals(pc.getRGB(0, 0), shifted);
        pseudo.setPhase(240, false, false);
        assertNotEquals(shifted, iw.getToolImage().getAsBufferedImage().getRGB(0, 0));

        BufferedImage rgb = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(5, 6, 8, 9);
        g.dispose();
        // The white 8 by 9 square at (5, 6) sits on black, and auto crop is expected to return 9
        // by 10.
        BufferedImage ac = out(treated(rgb, ts.getTreatment("auto.crop")));
        assertEquals(new java.awt.Dimension(9, 10), new java.awt.Dimension(ac.getWidth(), ac.getHeight()));
    }

    @Test
    public void boxAnnotationIsDrawn() throws Exception {
        BufferedImage src = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(src);
        AnnotationStack stack = ts.getAnnotationStack();
        iw.setAnnotationStack(stack);
        BoxAnnotation box = (BoxAnnotation) ts.getAnnotation("box");
        stack.addOperator(box);
        iw.getAnnotatedImage();
        // The box spans x and y from 4 to 13 in a black 20 by 20 image, and it is set after the
        // first render.
        box.setROIRectangle(new Rectangle(4, 4, 10, 10), false, false);
        BufferedImage a = iw.getAnnotatedImage().getAsBufferedImage();
        // a light grey frame with a dark grey shadow
        assertEquals(0xffc0c0c0, a.getRGB(4, 9));
        assertEquals(0xff404040, a.getRGB(5, 9));
        assertEquals(0xff000000, a.getRGB(9, 9));
        assertEquals(0xff000000, a.getRGB(1, 1));
    }

    @Test
    public void undoOfALineDragMovesTheDraggedPointBack() throws Exception {
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB));
        AnnotationStack stack = ts.getAnnotationStack();
        iw.setAnnotationStack(stack);
        LineAnnotation line = (LineAnnotation) ts.getAnnotation("line");
        stack.addOperator(line);
        iw.getAnnotatedImage();
        java.awt.Point p0 = line.getEditPoint(0), p1 = line.getEditPoint(1);
        // Two real-time steps are followed by the release at the same point. Undo must return
        // point 1 to p1, not to (30, 31), and must leave point 0 alone.
        line.setEditPoint(1, new java.awt.Point(30, 31), true);
        line.setEditPoint(1, new java.awt.Point(33, 35), true);
        line.setEditPoint(1, new java.awt.Point(33, 35), false);
        assertEquals(new java.awt.Point(33, 35), line.getEditPoint(1));
        ((com.renreria.lisa.modules.invoker.InvokerService) LisaTestSupport.module("invoker")).getDefaultInvoker().undo();
        assertEquals(p1, line.getEditPoint(1));
        assertEquals(p0, line.getEditPoint(0));
    }

    @Test
    public void aMirrorChosenWhileDisabledShowsWhenEnabled() throws Exception {
        BufferedImage src = gray(3, 1, 10, 20, 30);
        FlipTreatment flip = (FlipTreatment) ts.getTreatment("flip");
        // The flip is disabled before it joins the stack, and the horizontal mirror is chosen
        // afterwards. The output keeps 10, 20, 30 until enabling reverses it to 30, 20, 10.
        flip.setEnabled(false, false);
        ImageWrapper iw = treated(src, flip);
        flip.setFlipSetting(FlipTreatment.FLIP_HORIZONTAL, false, false);
        assertArrayEquals(new int[] {10, 20, 30}, samples(out(iw)));
        flip.setEnabled(true, false);
        assertArrayEquals(new int[] {30, 20, 10}, samples(out(iw)));
    }

    @Test
    public void localStretchWorksWhenEnabledAfterBeingAddedDisabled() throws Exception {
        int[] v = new int[32 * 32];
        for (int i = 0; i < v.length; i++) {
            v[i] = 90 + (i % 32) * 2 + (i / 32);   // 90 .. 183
        }
        BufferedImage src = gray(32, 32, v);
        Treatment ls = ts.getTreatment("local.linear.stretch");
        // Added disabled, the stretch must pass the ramp through unchanged. Once enabled, its
        // output must equal that of a stretch added enabled to a fresh stack, and the darkest
        // corner must fall below 90.
        ls.setEnabled(false, false);
        ImageWrapper iw = treated(src, ls);
        assertArrayEquals(v, samples(out(iw)));
        ls.setEnabled(true, false);
        int[] o = samples(out(iw));
        assertArrayEquals(samples(out(treated(src, ts.getTreatment("local.linear.stretch")))), o);
        assertTrue(o[0] < 90);
    }

    @Test
    public void localStretchWithoutOverlapKeepsTheTileEdges() throws Exception {
        int[] v = new int[32 * 32];
        for (int i = 0; i < v.length; i++) {
            v[i] = 183 - (i % 32) * 2 - (i / 32);   // 183 .. 90, brightest at each tile's left edge
        }
        LocalStretchEqualization ls = (LocalStretchEqualization) ts.getTreatment("local.linear.stretch");
        ImageWrapper iw = treated(gray(32, 32, v), ls);
        // Overlap 0 is set after the first render. On every row, column 8 must not be darker than
        // column 9, and column 9 must stay above 0, so the descending ramp keeps its order across
        // those columns.
        ls.setOverlapPercent(0, false, false);
        int[] o = samples(out(iw));
        for (int y = 0; y < 32; y++) {
            assertTrue("row " + y, o[y * 32 + 8] >= o[y * 32 + 9] && o[y * 32 + 9] > 0);
        }
    }

    @Test
    public void undoOfAWindowLevelDragRestoresTheStartValues() throws Exception {
        int[] v = new int[64];
        for (int i = 0; i < 64; i++) {
            v[i] = 60 + i * 2;
        }
        WindowLevelGammaTreatment wlg = (WindowLevelGammaTreatment) ts.getTreatment("window.level.gamma");
        ImageWrapper iw = treated(gray(8, 8, v), wlg);
        // The auxiliary panel is requested before the private wlgControl field is read by
        // reflection; the drag below goes through that control.
        wlg.getAuxiliaryPanel();
        java.lang.reflect.Field f = WindowLevelGammaTreatment.class.getDeclaredField("wlgControl");
        f.setAccessible(true);
        com.renreria.lisa.modules.gui.parameter.GuiParameterWLGControl control =
                (com.renreria.lisa.modules.gui.parameter.GuiParameterWLGControl) f.get(wlg);
        double w0 = wlg.getWindow(), l0 = wlg.getLevel();
        int[] before = samples(out(iw));
        // a drag of the window marker: real-time steps, then the release
        control.setWindowValue(w0 / 2, true, true);
        control.setWindowValue(w0 / 3, true, true);
        control.setWindowValue(w0 / 3, true, false);
        assertNotEquals(w0, wlg.getWindow(), 1e-6);
        ((com.renreria.lisa.modules.invoker.InvokerService) LisaTestSupport.module("invoker")).getDefaultInvoker().undo();
        assertEquals(w0, wlg.getWindow(), 1e-9);
        assertEquals(l0, wlg.getLevel(), 1e-9);
        assertArrayEquals(before, samples(out(iw)));
    }

    @Test
    public void redoOfAWindowLevelDragReappliesIt() throws Exception {
        int[] v = new int[64];
        for (int i = 0; i < 64; i++) {
            v[i] = 60 + i * 2;
        }
        WindowLevelGammaTreatment wlg = (WindowLevelGammaTreatment) ts.getTreatment("window.level.gamma");
        ImageWrapper iw = treated(gray(8, 8, v), wlg);
        wlg.getAuxiliaryPanel();
        java.lang.reflect.Field f = WindowLevelGammaTreatment.class.getDeclaredField("wlgControl");
        f.setAccessible(true);
        com.renreria.lisa.modules.gui.parameter.GuiParameterWLGControl control =
                (com.renreria.lisa.modules.gui.parameter.GuiParameterWLGControl) f.get(wlg);
        double w0 = wlg.getWindow();
        // A drag step and its release leave the window at w0 / 3. Undo returns it to w0, and redo
        // must restore w1 and the same rendered samples.
        control.setWindowValue(w0 / 2, true, true);
        control.setWindowValue(w0 / 3, true, false);
        double w1 = wlg.getWindow();
        int[] after = samples(out(iw));
        com.renreria.lisa.modules.invoker.Invoker inv =
                ((com.renreria.lisa.modules.invoker.InvokerService) LisaTestSupport.module("invoker")).getDefaultInvoker();
        inv.undo();
        assertEquals(w0, wlg.getWindow(), 1e-9);
        inv.redo();
        assertEquals(w1, wlg.getWindow(), 1e-9);
        assertArrayEquals(after, samples(out(iw)));
    }
}
