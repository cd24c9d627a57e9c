/*
 * Stand-in for dsj (de.humatic.dsj), DirectShow for Java, which exists only for Windows. It offers
 * one capture device whose frames are the image file named by the system property
 * "camera.image"; without that setting there is no capture device, as on a machine with no
 * camera.
 */
package de.humatic.dsj;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DSCapture {
    /** The system property that names the image file the stand-in camera delivers. */
    public static final String IMAGE_PROPERTY = "camera.image";

    private final JPanel view = new JPanel(new BorderLayout());

    public DSCapture(int flags, DSFilterInfo video, boolean captureAudio, DSFilterInfo audio,
            PropertyChangeListener listener) {
    }

    /** One row per capture device, the device's filter first. */
    public static DSFilterInfo[][] queryDevices(int type) {
        String name = System.getProperty(IMAGE_PROPERTY);
        if (name == null || !new File(name).isFile()) {
            return new DSFilterInfo[0][];
        }
        return new DSFilterInfo[][] { { new DSFilterInfo("Image file camera") } };
    }

    public Component asComponent() {
        return view;
    }

    /** Shows the current frame in the preview component. */
    public void setPreview() {
        view.removeAll();
        view.add(new JLabel(new ImageIcon(getImage())));
    }

    /** The current frame. */
    public BufferedImage getImage() {
        try {
            BufferedImage image = ImageIO.read(new File(System.getProperty(IMAGE_PROPERTY)));
            if (image == null) {
                throw new DSJException("Unreadable camera image");
            }
            return image;
        } catch (IOException | NullPointerException e) {
            throw new DSJException("No frame from the capture device: " + e.getMessage());
        }
    }

    public void dispose() {
        view.removeAll();
    }
}
