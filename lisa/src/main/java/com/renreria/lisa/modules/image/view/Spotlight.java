/*
 * Draws a magnified, contrast-equalized view of the image region lying under this component, so it
 * can float as a spotlight over a MyDisplayJAI display. setSource or reloadImage pull the
 * PlanarImage from the display, and moveit centers the component on a point of the display while
 * keeping that center inside the display's insets. Each paint maps the component's own bounds back
 * to image pixels, crops that region with JAI and scales it by magnification. It then equalizes
 * the result by matching its histogram to a flat cumulative distribution and draws it inside a
 * two-pixel frame. unhook drops the display and the image, so later paints show only the
 * background.
 */
package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Histogram;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.OpImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.JComponent;

public class Spotlight extends JComponent {
    /**
     * Source pixels read from the display; while null, paintComponent draws only the background.
     */
    private PlanarImage image;
    private JComponent parent = null;
    /**
     * Zoom factor used both to size the source region and as the scale factor; at 1.0 one image
     * pixel maps to one screen pixel.
     */
    private float magnification = 1.0f;
    /**
     * Debugger service looked up in the constructor and used for log messages.
     */
    DebuggerService bug;
    
    public Spotlight() {
        super();
        setOpaque(true);
        
        try {
            // If the lookup fails, the constructor requests application shutdown and bug stays
            // null.
            bug=(DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
        } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
        }
    
    }

    /**
     * Only a MyDisplayJAI parent supplies an image. Any other component is still kept as the
     * parent for insets and sizes, and the previous image is left in place.
     */
    public void setSource(javax.swing.JComponent s) {
        this.parent = s;
        if (parent instanceof MyDisplayJAI){
            bug.logMessage(this,"parent is a display jai, getting source.");
            this.image = (PlanarImage)((MyDisplayJAI)parent).getSource();
        }
    }

    /**
     * Re-reads the display's source so the spotlight follows a changed image; it does nothing
     * unless the parent is a MyDisplayJAI.
     */
    public void reloadImage(){
        if (parent instanceof MyDisplayJAI){
            bug.logMessage(this,"parent is a display jai, getting source.");
            this.image = (PlanarImage)((MyDisplayJAI)parent).getSource();
        }    
    }
    
    
    @Override
    public synchronized void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(this.getBackground());
        // The component is opaque, so the background is filled on every call before any early
        // return, and areas not covered by the magnified image are never left stale.
        g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (image == null) {
            return;
        }

        try {
            Dimension sz = getSize();
            Point pt = getLocation();
            Insets ins = parent.getInsets();
            // Source size in image pixels is the view size divided by the zoom, rounded, plus one
            // extra pixel. Example: a width of 100 at magnification 2 gives (int)(50.5) + 1 = 51.
            int w = (int) ((sz.width / magnification) + 0.5f) + 1;
            int h = (int) ((sz.height / magnification) + 0.5f) + 1;
            // Centers the source region under the component's center, in image coordinates
            // measured from the parent's inner edge. Example: location x 200, width 100, w 51 and
            // left inset 5 give 200 + 24 - 5 = 219.
            int x = pt.x + (sz.width - w) / 2 - ins.left;
            int y = pt.y + (sz.height - h) / 2 - ins.top;
            
            int tx = 0;
            int ty = 0;

            // A region starting left of or above the image is clipped to start at 0, and tx/ty
            // shift the drawing by the clipped amount in screen pixels, leaving that strip blank.
            // Example: x = -10 at magnification 2 gives tx = 20.
            if (x < 0) {
                tx = Math.round(-x * magnification);
                x = 0;
            }
            if (y < 0) {
                ty = Math.round(-y * magnification);
                y = 0;
            }

            // make sure we stay in the image.
            if ((x + w) > image.getWidth()) {
                w = image.getWidth() - x;
            }
            if ((y + h) > image.getHeight()) {
                h = image.getHeight() - y;
            }
            // A spotlight lying wholly past the right or bottom edge leaves nothing to crop, so
            // painting stops after the background.
            if (w <= 0 || h <= 0) {
                return;
            }

            // Crop takes x, y, width and height as floats, and after the clipping above all four
            // lie within the image.
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(image);
            pb.add((float) x);
            pb.add((float) y);
            pb.add((float) w);
            pb.add((float) h);
            RenderedOp crop = JAI.create("crop", pb, null);

            ParameterBlock pb2 = new ParameterBlock();
            pb2.addSource(crop);
            pb2.add(magnification);
            pb2.add(magnification);
            // The cropped image keeps its image coordinates, so translating by -x*mag and -y*mag
            // brings the scaled result back to origin 0,0, leaving tx and ty alone to place it.
            pb2.add(-x * magnification);
            pb2.add(-y * magnification);
            pb2.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
            RenderedOp scaled = JAI.create("scale", pb2, null);

            // Value count for the first band's bit depth; for example, 8 bits give 256. The bins
            // then run from 1 to 255 as 254 bins one value wide, so the extreme values fall
            // outside the counted range.
            double maxVal = Math.pow(2, image.getColorModel().getComponentSize(0));

            double[] low = new double[]{1};
            double[] high = new double[]{maxVal - 1};

            int[] bins = new int[]{(int) Math.round(high[0] - low[0])};

            ParameterBlock pb4 = new ParameterBlock();
            pb4.addSource(scaled);
            // Region of interest is the source image's bounds, sampled at every pixel in x and y.
            pb4.add(new ROIShape(image.getBounds()));
            pb4.add(1);
            pb4.add(1);
            pb4.add(bins);
            pb4.add(low);
            pb4.add(high);
            RenderedOp crophisto = JAI.create("histogram", pb4, null);

            // matchcdf needs a source carrying the histogram property, which is why crophisto
            // rather than scaled is passed on.
            Histogram histogram = (Histogram) crophisto.getProperty("histogram");
            ParameterBlock pb5 = new ParameterBlock();
            pb5.addSource(crophisto);
            // Target is a flat cumulative distribution, so matching spreads the region's values
            // evenly over the range and equalizes the contrast of what the spotlight shows.
            pb5.add(getCDF(histogram));
            RenderedOp cdfop = JAI.create("matchcdf", pb5, null);
            // The null op wraps the result so that its rendering can be given no tile cache; each
            // paint builds a new chain whose tiles are not kept.
            RenderedOp rop3 = JAI.create("null", cdfop);
            ((OpImage) rop3.getRendering()).setTileCache(null);
            g2d.drawRenderedImage(rop3, AffineTransform.getTranslateInstance(tx, ty));
            // Two one-pixel rectangles form the frame: black on the outer edge, white just inside
            // it.
            g2d.setColor(Color.BLACK);
            g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g2d.setColor(Color.WHITE);
            g2d.drawRect(1, 1, getWidth() - 3, getHeight() - 3);

        } catch (ApplicationException ex) {
            bug.logMessage(this, ex.getUserMessage());
        }
    }

    /**
     * Builds a uniform CDF for each band with one entry per histogram bin, where entry i is
     * (i+1)/bins, rising evenly to exactly 1.0. Example: 4 bins give 0.25, 0.5, 0.75 and 1.0.
     */
    private float[][] getCDF(Histogram h) throws ApplicationException {
        int num = h.getNumBands();
        int xbin[] = h.getNumBins();
        float xcdf[][] = new float[num][];

        for (int j = 0; j < num; j++) {
            xcdf[j] = new float[xbin[j]];
            for (int i = 0; i < xbin[j]; i++) {
                xcdf[j][i] = ((float) (i + 1) / xbin[j]);
            }
        }
        return xcdf;
    }


    public final void moveit(Point p) {
        moveit(p.x, p.y);
    }

    /**
     * Places the component so its center sits on (xt, yt) in parent coordinates; a point outside
     * the parent's inner area pins the center to that inner edge instead. Example: width 100, a
     * parent 800 wide with no insets and xt = 900 give x = 750, so the center lands at 800.
     */
    public final void moveit(int xt, int yt) {
        Insets ins = parent.getInsets();
        Dimension sz = getSize();
        Dimension pa = parent.getSize();
        int cWidth = sz.width / 2;
        int cHeight = sz.height / 2;
        int x = xt - cWidth;
        int y = yt - cHeight;
        if (xt < ins.left) {
            x = -cWidth + ins.left;
        }
        if (yt < ins.top) {
            y = -cHeight + ins.top;
        }
        if (xt >= pa.width - ins.right) {
            x = pa.width - cWidth - ins.right;
        }
        if (yt >= pa.height - ins.bottom) {
            y = pa.height - cHeight - ins.bottom;
        }
        setLocation(x, y);
    }

    /**
     * After this call the image is null, so paintComponent stops after filling the background
     * until setSource is called again.
     */
    public void unhook() {
        this.parent = null;
        this.image = null;
    }
}
