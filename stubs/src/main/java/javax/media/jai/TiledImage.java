/*
 * Stand-in for JAI (Java Advanced Imaging) TiledImage, which no registry serves: a writable
 * image made from a copy of (or sharing) another image's pixels.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

public class TiledImage extends PlanarImage {
    public TiledImage(RenderedImage source, boolean shareDataBuffers) {
        PlanarImage p = Ops.wrap(source);
        if (shareDataBuffers) {
            raster = p.raster;
        } else {
            raster = p.raster.createCompatibleWritableRaster();
            raster.setRect(p.raster);
        }
        colorModel = p.colorModel;
        minX = p.minX;
        minY = p.minY;
        properties.putAll(p.properties);
    }
}
