/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/** The colour and sample model asked of an operation's result (KEY_IMAGE_LAYOUT hint). */
public class ImageLayout implements Cloneable {
    private ColorModel colorModel;
    private SampleModel sampleModel;

    public ImageLayout() {
    }

    public ImageLayout setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
        return this;
    }

    public ColorModel getColorModel(java.awt.image.RenderedImage fallback) {
        return colorModel != null ? colorModel : fallback == null ? null : fallback.getColorModel();
    }

    public ImageLayout setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
        return this;
    }

    public SampleModel getSampleModel(java.awt.image.RenderedImage fallback) {
        return sampleModel != null ? sampleModel : fallback == null ? null : fallback.getSampleModel();
    }
}
