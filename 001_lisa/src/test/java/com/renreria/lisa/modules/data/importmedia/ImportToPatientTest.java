package com.renreria.lisa.modules.data.importmedia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.patient.PatientService;

/** File > Import of two images, Send dialog "Save to patient...", the current patient chosen. */
public class ImportToPatientTest {

    @Test
    public void importedImagesLandInTheChosenPatient() throws Exception {
        LisaTestSupport.startProgram();
        final Long patient = LisaTestSupport.patient("Ann", "Lee");
        final PatientService patients = LisaTestSupport.module("patient");
        LisaTestSupport.onEdt(new LisaTestSupport.Act() { public void run() throws Exception {
            patients.setCurrentOwnerPatientStudy(null, patient, null);
        } });
        final File[] files = { new File(LisaTestSupport.workingFolder(), "a.png"), new File(LisaTestSupport.workingFolder(), "b.png") };
        for (File f : files) {
            BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
            img.getRaster().setSample(3, 4, 0, 200);
            ImageIO.write(img, "png", f);
        }

        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() {
                    LisaTestSupport.item("file", "import").doClick();
                } },
                new LisaTestSupport.Fill() { public void in(JDialog d) {
                    javax.swing.JFileChooser c = LisaTestSupport.all(d.getContentPane(), javax.swing.JFileChooser.class).get(0);
                    c.setSelectedFiles(files);
                    c.approveSelection();
                } }, null,
                null, "Save to patient...",
                new LisaTestSupport.Fill() { public void in(JDialog d) {
                    // entry 0 is "new patient", entry 1 the current patient
                    LisaTestSupport.find(d, JList.class).setSelectedIndex(1);
                } }, "OK");

        SeriesDAO series = LisaTestSupport.module("seriesdao");
        // the import runs on the event thread after the chooser closes; each series row is saved
        // before its image and metadata are written
        List<MediaSourceWrapper> stored = series.retrieveAllSeriesFromPatient(patient, false, false);
        for (int i = 0; i < 300 && !(stored.size() == 2 && named(stored)); i++) {
            Thread.sleep(100);
            stored = series.retrieveAllSeriesFromPatient(patient, false, false);
        }
        assertEquals(2, stored.size());
        for (MediaSourceWrapper w : stored)
            assertEquals("Lee", w.getMedia().getMetaDataValue("patient.name.last"));
    }

    private static boolean named(List<MediaSourceWrapper> stored) {
        try {
            for (MediaSourceWrapper w : stored)
                if (!"Lee".equals(w.getMedia().getMetaDataValue("patient.name.last"))) return false;
            return true;
        } catch (Exception e) { // an image still being written
            return false;
        }
    }
}
