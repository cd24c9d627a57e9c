/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public final class RandomIterFactory {
    private RandomIterFactory() {
    }

    public static RandomIter create(RenderedImage im, Rectangle bounds) {
        final Raster r = bounds == null ? im.getData() : im.getData(bounds);
        return new RandomIter() {
            public int getSample(int x, int y, int b) {
                return r.getSample(x, y, b);
            }

            public int[] getPixel(int x, int y, int[] iArray) {
                return r.getPixel(x, y, iArray);
            }

            public void done() {
            }
        };
    }
}
