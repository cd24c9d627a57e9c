package com.renreria.lisa.modules.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

/**
 * The "image" store as the preview and the demo drivers use it: images with their settings kept
 * as files in the working folder's tempdatabase.
 */
public class ImageModuleTest {
    static ImageService images;

    @BeforeClass
    public static void startModules() throws Exception {
        LisaTestSupport.startProgram();
        images = LisaTestSupport.module("image");
        new File(LisaTestSupport.workingFolder(), "tempdatabase").mkdirs();
    }

    /** A new image gets an id when saved; it comes back with its treatments by id and by name. */
    @Test
    public void savedImageComesBackWithItsTreatments() throws Exception {
        // the settings are XStream XML that reads java.awt and Swing fields by reflection
        Module m = ImageModuleTest.class.getModule();
        Assume.assumeTrue(java.awt.Point.class.getModule().isOpen("java.awt", m)
            && java.awt.Point.class.getModule().isOpen("javax.swing", m));
        BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
        b.getRaster().setSample(5, 5, 0, 200);
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage(b);
        TreatmentService ts = LisaTestSupport.module("treatment");
        iw.setTreatmentStack(ts.getTreatmentStack()); // as the view and acquire do
        iw.getTreatmentStack().addOperator(ts.getTreatment("invert"));
        assertNull(iw.getSeriesId());

        images.saveImageWrapper(iw);
        Long id = iw.getSeriesId();
        assertNotNull(id);
        assertTrue(new File(LisaTestSupport.workingFolder(), "tempdatabase/" + id + ".png").isFile());
        assertTrue(images.getListOfIds().contains(id));

        for (ImageWrapper back : new ImageWrapper[] { images.findImageWrapper(id), images.findImageWrapper("" + id) }) {
            assertEquals(1, back.getTreatmentStack().size());
            assertEquals("invert", back.getTreatmentStack().getOperator(0).getName());
            assertEquals(40, back.getFinalImage().getWidth());
        }
        assertNull(images.findImageWrapper(id + 1));
    }
}
