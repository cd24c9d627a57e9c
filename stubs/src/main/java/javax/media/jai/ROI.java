/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.Shape;

/** A region of interest. */
public class ROI {
    protected Shape shape;

    protected ROI() {
    }

    public Rectangle getBounds() {
        return shape.getBounds();
    }

    public boolean contains(int x, int y) {
        return shape.contains(x + 0.5, y + 0.5);
    }
}
