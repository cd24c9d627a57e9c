/*
 * Stand-in for JAI (Java Advanced Imaging) OpImage, which no registry serves: the rendering of
 * a RenderedOp, holding its computed pixels.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class OpImage extends PlanarImage {
    OpImage(WritableRaster raster, ColorModel colorModel, int minX, int minY) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.minX = minX;
        this.minY = minY;
    }

    /** Tiles are not cached in this stand-in: the whole image is one tile. */
    public void setTileCache(TileCache cache) {
    }
}
