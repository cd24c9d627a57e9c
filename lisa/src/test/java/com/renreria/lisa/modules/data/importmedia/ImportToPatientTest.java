/*
 * Starts the program once for the class; each test then files images under a patient and checks
 * the database. The first two drive File > Import through LisaTestSupport.dialogs, which runs the
 * opening action and then handles each dialog that appears with the given fill and button. The
 * first polls until both images are saved with the patient's name, the second counts patients
 * before and after a cancelled import, and the third calls the import service directly with two
 * study ids.
 */
package com.renreria.lisa.modules.data.importmedia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.patient.PatientService;

/** File > Import of two images, Send dialog "Save to patient...", the current patient chosen. */
public class ImportToPatientTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
    }

    @Test
    public void importedImagesLandInTheChosenPatient() throws Exception {
        final Long patient = LisaTestSupport.patient("Ann", "Lee");
        final PatientService patients = LisaTestSupport.module("patient");
        // The import offers the current patient, so it is set first, on the event thread.
        LisaTestSupport.onEdt(new LisaTestSupport.Act() { public void run() throws Exception {
            patients.setCurrentOwnerPatientStudy(null, patient, null);
        } });
        final File[] files = { new File(LisaTestSupport.workingFolder(), "a.png"), new File(LisaTestSupport.workingFolder(), "b.png") };
        for (File f : files) {
            BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
            // Sets one pixel, at x 3 and y 4, to 200 in each 20×10 grey image.
            img.getRaster().setSample(3, 4, 0, 200);
            ImageIO.write(img, "png", f);
        }

        // The arguments after the action come in fill and button pairs, one pair per dialog: the
        // chooser approves two files with no button, the Send dialog gets "Save to patient...",
        // and the patient list gets entry 1 and OK.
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
        // Polls up to 30 s, about 300 rounds of 100 ms, until exactly two series exist and both
        // carry the name Lee.
        for (int i = 0; i < 300 && !(stored.size() == 2 && named(stored)); i++) {
            Thread.sleep(100);
            stored = series.retrieveAllSeriesFromPatient(patient, false, false);
        }
        assertEquals(2, stored.size());
        for (MediaSourceWrapper w : stored)
            assertEquals("Lee", w.getMedia().getMetaDataValue("patient.name.last"));
    }

    /** Closing the patient dialog with the window's close button cancels the import. */
    @Test
    public void closingThePatientDialogImportsNothing() throws Exception {
        PatientDAO patients = LisaTestSupport.module("patientdao");
        // A cancelled import must not even create a new patient, so the patient count is compared.
        int before = patients.retrieveAllPatients().size();
        final File file = new File(LisaTestSupport.workingFolder(), "c.png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY), "png", file);

        LisaTestSupport.dialogs(LisaTestSupport.menu("file", "import"),
                new LisaTestSupport.Fill() { public void in(JDialog d) {
                    javax.swing.JFileChooser c = LisaTestSupport.all(d.getContentPane(), javax.swing.JFileChooser.class).get(0);
                    c.setSelectedFiles(new File[] { file });
                    c.approveSelection();
                } }, null,
                null, "Save to patient...",
                new LisaTestSupport.Fill() { public void in(JDialog d) {
                    // A WINDOW_CLOSING event acts like the close button; the null that follows
                    // means no button is pressed.
                    d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
                } }, null);
        // An empty action on the event thread, so the count is read only after the events queued
        // before it have run.
        LisaTestSupport.onEdt(new LisaTestSupport.Act() { public void run() { } });

        assertEquals(before, patients.retrieveAllPatients().size());
    }

    /** Images without accession numbers but with different study ids are filed in two studies. */
    @Test
    public void imagesOfTwoStudyIdsLandInTwoStudies() throws Exception {
        Long patient = LisaTestSupport.patient("Cy", "Dunn");
        ImportMediaListService imports = LisaTestSupport.module("importmedia");
        // Images imported between startImportSession and endImportSession are filed under this
        // patient.
        imports.startImportSession(patient);
        for (String studyId : new String[] { "S1", "S2" }) {
            ImageWrapper iw = LisaTestSupport.image(20, 10);
            // Only study.id differs (S1 and S2), so the two images should form two studies.
            iw.setMetaDataValue("study.id", studyId);
            imports.importImage(iw);
        }
        imports.endImportSession();

        StudyDAO studies = LisaTestSupport.module("studydao");
        assertEquals(2, studies.retrieveStudiesForPatient(patient).size());
    }

    /**
     * True for an empty list too; the caller's size check rules that out.
     */
    private static boolean named(List<MediaSourceWrapper> stored) {
        try {
            for (MediaSourceWrapper w : stored)
                if (!"Lee".equals(w.getMedia().getMetaDataValue("patient.name.last"))) return false;
            return true;
        } catch (Exception e) { // an image still being written
            // A metadata read that throws counts as not yet named, and the poll goes on.
            return false;
        }
    }
}
