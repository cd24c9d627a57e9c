/*
 * Stand-in for JAI (Java Advanced Imaging) PlanarImage, which no registry serves: only the
 * members this program calls. An image is one raster (origin 0,0 in the raster, placed at
 * minX/minY) with a colour model and a property table.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds an image as one writable raster placed at minX/minY, with a colour model and a property
 * table. The accessors read through img(), so a subclass that overrides it serves the pixels of
 * another image.
 */
public abstract class PlanarImage implements RenderedImage {
    WritableRaster raster;
    ColorModel colorModel;
    int minX, minY;
    Hashtable<String, Object> properties = new Hashtable<>();

    protected PlanarImage() {
    }

    /** The image that holds the pixels now (a RenderedOp answers its current rendering). */
    PlanarImage img() {
        return this;
    }

    public static ColorModel createColorModel(SampleModel sm) {
        return Ops.standardColorModel(sm.getDataType(), sm.getNumBands());
    }

    public BufferedImage getAsBufferedImage() {
        PlanarImage p = img();
        WritableRaster copy = p.raster.createCompatibleWritableRaster();
        copy.setRect(p.raster);
        ColorModel cm = p.colorModel != null ? p.colorModel
                : Ops.standardColorModel(copy.getDataBuffer().getDataType(), copy.getNumBands());
        return new BufferedImage(cm, copy, cm.isAlphaPremultiplied(), null);
    }

    public BufferedImage getAsBufferedImage(Rectangle rect, ColorModel cm) {
        BufferedImage all = getAsBufferedImage();
        Rectangle r = rect == null ? getBounds() : rect.intersection(getBounds());
        return all.getSubimage(r.x - getMinX(), r.y - getMinY(), r.width, r.height);
    }

    public Rectangle getBounds() {
        return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
    }

    public int getNumBands() {
        return img().raster.getNumBands();
    }

    public void dispose() {
    }

    public Vector<RenderedImage> getSources() {
        return null;
    }

    // RenderedImage
    public int getWidth() { return img().raster.getWidth(); }
    public int getHeight() { return img().raster.getHeight(); }
    public int getMinX() { return img().minX; }
    public int getMinY() { return img().minY; }
    public ColorModel getColorModel() { return img().colorModel; }
    public SampleModel getSampleModel() { return img().raster.getSampleModel(); }
    /**
     * The tile count is fixed at one here, whereas JAI works it out from the tile grid. Likewise,
     * getTile and getTileIndices ignore their arguments and always answer the single tile at the
     * image origin.
     */
    public int getNumXTiles() { return 1; }
    public int getNumYTiles() { return 1; }
    public int getMinTileX() { return 0; }
    public int getMinTileY() { return 0; }
    public int getTileWidth() { return getWidth(); }
    public int getTileHeight() { return getHeight(); }
    public int getTileGridXOffset() { return getMinX(); }
    public int getTileGridYOffset() { return getMinY(); }

    public Object getProperty(String name) {
        Object v = img().properties.get(name.toLowerCase());
        return v == null ? Image.UndefinedProperty : v;
    }

    public String[] getPropertyNames() {
        return img().properties.keySet().toArray(new String[0]);
    }

    public Raster getTile(int tileX, int tileY) {
        PlanarImage p = img();
        return p.raster.createTranslatedChild(p.minX, p.minY);
    }

    public Raster getData() {
        PlanarImage p = img();
        WritableRaster copy = p.raster.createCompatibleWritableRaster();
        copy.setRect(p.raster);
        return copy.createTranslatedChild(p.minX, p.minY);
    }

    public Raster getData(Rectangle rect) {
        PlanarImage p = img();
        Rectangle r = rect.intersection(p.getBounds());
        WritableRaster out = p.raster.createCompatibleWritableRaster(r.width, r.height);
        out.setRect(p.minX - r.x, p.minY - r.y, p.raster);
        return out.createTranslatedChild(r.x, r.y);
    }

    public WritableRaster copyData(WritableRaster dest) {
        PlanarImage p = img();
        if (dest == null) {
            return (WritableRaster) getData();
        }
        dest.setRect(p.raster.createTranslatedChild(p.minX, p.minY));
        return dest;
    }

    public Point[] getTileIndices(Rectangle region) {
        return new Point[] {new Point(0, 0)};
    }

    /** A version stamp that changes whenever the pixels may have changed (used by RenderedOp). */
    long version() {
        return System.identityHashCode(this);
    }
}
