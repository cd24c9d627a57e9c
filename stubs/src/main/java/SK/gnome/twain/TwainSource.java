/*
 * Stand-in for Morena TWAIN (SK.gnome.twain): one source that scans the image file that
 * TwainManager's setting names. It keeps the bit depth; the other settings are ignored.
 */
package SK.gnome.twain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TwainSource {
    private final File imageFile;
    private int bitDepth = 8;
    private boolean pending = true;

    TwainSource(File imageFile) {
        this.imageFile = imageFile;
    }

    @Override
    public String toString() {
        return "Image file " + imageFile.getName();
    }

    /** Reads the image; each source holds one image per transfer. */
    public BufferedImage readImage() throws TwainException {
        try {
            BufferedImage image = ImageIO.read(imageFile);
            if (image == null) {
                throw new TwainException("Unreadable image file: " + imageFile);
            }
            pending = false;
            return image;
        } catch (IOException e) {
            throw new TwainException(e.getMessage());
        }
    }

    /** File transfer: writes the image to the named file in the given format (TIFF when 0). */
    public void acquireImage(boolean showUI, String fileName, int fileFormat) throws TwainException {
        try {
            ImageIO.write(readImage(), "tiff", new File(fileName));
        } catch (IOException e) {
            throw new TwainException(e.getMessage());
        }
    }

    public boolean hasMoreImages() throws TwainException {
        return pending;
    }

    /** TWAIN state 6 (transfer ready) while the image file can be read, else 4 (source open). */
    public int getState() {
        return imageFile.canRead() ? 6 : 4;
    }

    /** Native transfer (0) and file transfer (1). */
    public int[] getSupportedTransferMech() throws TwainException {
        return new int[] { 0, 1 };
    }

    /** TIFF (0). */
    public int[] getSupportedImageFileFormat() throws TwainException {
        return new int[] { 0 };
    }

    public int getBitDepth() throws TwainException {
        return bitDepth;
    }

    public void setBitDepth(int bitDepth) throws TwainException {
        this.bitDepth = bitDepth;
    }

    /** The source scans without a dialog of its own, so it can run with its UI hidden. */
    public boolean getUIControllable() throws TwainException {
        return true;
    }

    public void setVisible(boolean visible) throws TwainException {
    }

    public void setIndicators(boolean indicators) throws TwainException {
    }

    public void maskUnsupportedCapabilityException(boolean mask) {
    }

    public void maskBadValueException(boolean mask) {
    }

    public void setBrightness(double value) throws TwainException {
    }

    public void setContrast(double value) throws TwainException {
    }

    public void setGamma(double value) throws TwainException {
    }

    public void setExposureTime(double value) throws TwainException {
    }

    public void setHighlight(double value) throws TwainException {
    }

    public void setAuthor(String author) throws TwainException {
    }

    public void setCaption(String caption) throws TwainException {
    }

    public void setAutoBright(boolean autoBright) throws TwainException {
    }

    public void setFilter(int filter) throws TwainException {
    }

    public void setImageFilter(int filter) throws TwainException {
    }

    public void setJPEGPixelType(int type) throws TwainException {
    }

    public void setJPEGQuality(int quality) throws TwainException {
    }
}
