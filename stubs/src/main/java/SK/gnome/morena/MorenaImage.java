/*
 * Stand-in for Morena (SK.gnome.morena): the image producer of a native TWAIN transfer. It scans
 * the stand-in TwainSource at once; getStatus() gives the ImageConsumer status of the transfer.
 */
package SK.gnome.morena;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

public class MorenaImage implements ImageProducer {
    private ImageProducer producer;
    private int status;

    public MorenaImage(TwainSource source) throws TwainException {
        try {
            producer = source.readImage().getSource();
            status = ImageConsumer.STATICIMAGEDONE;
        } catch (TwainException e) {
            status = ImageConsumer.IMAGEERROR;
        }
    }

    public int getStatus() {
        return status;
    }

    public void addConsumer(ImageConsumer ic) {
        producer.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return producer.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        producer.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        producer.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        producer.requestTopDownLeftRightResend(ic);
    }
}
