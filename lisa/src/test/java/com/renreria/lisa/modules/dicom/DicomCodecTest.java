/*
 * Checks that DicomCodec carries pixels and metadata through a file and back. roundTrip maps a
 * fixed metadata set into a DICOM object with the image and application attributes, writes it to
 * the working folder, reads it with a fresh codec and compares each written key except the
 * creation time. It also runs dcmtk's dcm2pnm on the file. Grey and RGB images at 8 and 16 bits,
 * all filled by one formula, are compared sample by sample. A separate case reads a study date and
 * time back as one timestamp.
 */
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
import org.dcm4che2.data.VR;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;

/**
 * DicomCodec writes an image with its patient/study metadata as a Part 10 file and reads back the
 * same pixels and metadata, as the export, DICOM send and series storage do.
 */
public class DicomCodecTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // Each line is one key=value setting: the load.* lines name the module classes to load,
        // the debugger is loaded with enabled=false, and app.format is set to vet.
        LisaTestSupport.start("load.debugger=com.renreria.lisa.modules.debugger.DebuggerModule\n"
                + "debugger.enabled=false\n"
                + "load.format=com.renreria.lisa.modules.format.FormatModule\n"
                + "app.format=vet\n");
    }

    /**
     * The name must differ per image type, because the file and dcm2pnm's name.pnm output both go
     * in the shared working folder.
     */
    private static ImageWrapper roundTrip(BufferedImage img, String name) throws Exception {
        ImageWrapper out = new ImageWrapper();
        out.setMetaDataValue("patient.name.first", "Rex");
        out.setMetaDataValue("patient.name.last", "Barkley");
        out.setMetaDataValue("patient.id", "PID-7");
        out.setMetaDataValue("patient.gender", "M");
        // The birth date is stored as the millisecond count of local midnight on that day, written
        // as a decimal string. The check below compares against this same string rather than a
        // literal, so it holds in any time zone.
        out.setMetaDataValue("patient.dob.epoc", "" + new java.text.SimpleDateFormat("yyyyMMdd").parse("20150304").getTime());
        out.setMetaDataValue("patient.species.description", "Canine");
        out.setMetaDataValue("study.epoc.creation", "" + System.currentTimeMillis());
        out.setMetaDataValue("study.id", "S12");
        out.setMetaDataValue("study.description", "Dental check");
        out.setMetaDataValue("station.name", "ROOM2");
        out.setMetaDataValue("image.modality", "IO");
        out.setMetaDataValue("image.technique.kv", "60");

        // The object is filled in three steps (metadata, image description, application
        // attributes), and sendToFile then writes it together with img's pixels.
        DicomObject dcm = new BasicDicomObject();
        DicomCodec.copyMetaData(out, dcm);
        DicomCodec.setImageAttributes(img, dcm);
        DicomCodec.setApplicationAttributes(dcm);
        File f = new File(LisaTestSupport.workingFolder(), name);
        DicomCodec.sendToFile(dcm, img, f);

        // getReadImage is taken from this same codec only after readFile, so the pixels returned
        // are the ones decoded from this file.
        DicomCodec codec = new DicomCodec();
        DicomObject read = codec.readFile(f);
        assertEquals("1.2.840.10008.1.2.1", read.getString(Tag.TransferSyntaxUID));
        ImageWrapper back = new ImageWrapper();
        DicomCodec.copyMetaData(read, back);
        assertEquals("Rex", back.getMetaDataValue("patient.name.first"));
        assertEquals("Barkley", back.getMetaDataValue("patient.name.last"));
        assertEquals("PID-7", back.getMetaDataValue("patient.id"));
        assertEquals("M", back.getMetaDataValue("patient.gender"));
        assertEquals(out.getMetaDataValue("patient.dob.epoc"), back.getMetaDataValue("patient.dob.epoc"));
        assertEquals("Canine", back.getMetaDataValue("patient.species.description"));
        assertEquals("S12", back.getMetaDataValue("study.id"));
        assertEquals("Dental check", back.getMetaDataValue("study.description"));
        assertEquals("ROOM2", back.getMetaDataValue("station.name"));
        assertEquals("IO", back.getMetaDataValue("image.modality"));
        assertEquals("60", back.getMetaDataValue("image.technique.kv"));
        // dcmtk reads the file too (it refuses colour files without PlanarConfiguration)
        assertEquals(name, 0, DicomTestKit.run("dcm2pnm", name, name + ".pnm"));
        back.setSourceImage(codec.getReadImage());
        return back;
    }

    /**
     * Fails on the first size, band-count or sample mismatch. A TYPE_INT_RGB raster reports three
     * bands, so colour images are compared per channel.
     */
    private static void assertSamePixels(BufferedImage a, BufferedImage b) {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        assertEquals(a.getRaster().getNumBands(), b.getRaster().getNumBands());
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                for (int band = 0; band < a.getRaster().getNumBands(); band++)
                    assertEquals(a.getRaster().getSample(x, y, band), b.getRaster().getSample(x, y, band));
    }

    /**
     * Fills the first 13 columns and 7 rows of every band in place, so img must be at least 13x7,
     * and returns the same object. Example: x=1, y=1, band 0 gives 977+131 = 1108. That is 84 when
     * max is 255 and stays 1108 when max is 65535, so 16-bit images hold values above 255.
     */
    private static BufferedImage image(BufferedImage img, int max) {
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 13; x++)
                for (int band = 0; band < img.getRaster().getNumBands(); band++)
                    img.getRaster().setSample(x, y, band, (x * 977 + y * 131 + band * 61) % (max + 1));
        return img;
    }

    @Test
    public void grey8Grey16RgbAndRgb16RoundTrip() throws Exception {
        BufferedImage g8 = image(new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_GRAY), 255);
        assertSamePixels(g8, roundTrip(g8, "g8.dcm").getSourceImage());
        BufferedImage g16 = image(new BufferedImage(13, 7, BufferedImage.TYPE_USHORT_GRAY), 65535);
        assertSamePixels(g16, roundTrip(g16, "g16.dcm").getSourceImage());
        BufferedImage rgb = image(new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB), 255);
        assertSamePixels(rgb, roundTrip(rgb, "rgb.dcm").getSourceImage());
        // 16 bits per channel, as a 16-bit PNG reads
        BufferedImage rgb16 = image(new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT), Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, 13, 7, 3, null), false, null), 65535);
        // The three-band ushort raster holds samples up to 65535, so the round trip has to keep
        // all 16 bits of each channel to pass.
        assertSamePixels(rgb16, roundTrip(rgb16, "rgb16.dcm").getSourceImage());
    }

    /** A study taken at 14:30 reads back at 14:30 of its day, not at midnight. */
    @Test
    public void studyTimeReadBack() throws Exception {
        DicomObject dcm = new BasicDicomObject();
        dcm.putString(Tag.StudyDate, VR.DA, "20240305");
        dcm.putString(Tag.StudyTime, VR.TM, "143000");
        ImageWrapper back = new ImageWrapper();
        DicomCodec.copyMetaData(dcm, back);
        // The expected value parses date and time together in the default time zone, so
        // copyMetaData has to join StudyDate and StudyTime into one local timestamp: 20240305 with
        // 143000 gives 14:30 that day.
        assertEquals("" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20240305143000").getTime(),
                back.getMetaDataValue("study.epoc.creation"));
    }
}
