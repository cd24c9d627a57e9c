/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

import java.awt.Shape;

/** A region of interest given by a shape. */
public class ROIShape extends ROI {
    public ROIShape(Shape shape) {
        this.shape = shape;
    }
}
