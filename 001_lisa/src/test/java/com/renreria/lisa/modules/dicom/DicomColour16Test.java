package com.renreria.lisa.modules.dicom;

import static org.junit.Assert.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;

/** A 16-bit-per-channel colour image (as a 16-bit PNG reads) stored and read back as the series storage does. */
public class DicomColour16Test {

    @Test
    public void rgb16RoundTripKeepsPixelsAndIsInterleaved() throws Exception {
        BufferedImage img = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT), Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, 13, 7, 3, null), false, null);
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 13; x++)
                for (int b = 0; b < 3; b++)
                    img.getRaster().setSample(x, y, b, (x * 4099 + y * 1031 + b * 20011) % 65536);
        DicomObject dcm = new BasicDicomObject();
        DicomCodec.setImageAttributes(img, dcm);
        DicomCodec.setApplicationAttributes(dcm);
        File f = new File(LisaTestSupport.workingFolder(), "rgb16.dcm");
        DicomCodec.sendToFile(dcm, img, f);

        DicomCodec codec = new DicomCodec();
        DicomObject read = codec.readFile(f);
        assertEquals(16, read.getInt(Tag.BitsAllocated));
        assertTrue(read.containsValue(Tag.PlanarConfiguration));
        assertEquals(0, read.getInt(Tag.PlanarConfiguration));
        BufferedImage back = codec.getReadImage();
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 13; x++)
                for (int b = 0; b < 3; b++)
                    assertEquals(x + "," + y + "," + b, img.getRaster().getSample(x, y, b), back.getRaster().getSample(x, y, b));
        // dcmtk refuses colour files without PlanarConfiguration
        Process p = new ProcessBuilder("dcm2pnm", f.getName(), "rgb16.ppm").directory(f.getParentFile()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }
}
