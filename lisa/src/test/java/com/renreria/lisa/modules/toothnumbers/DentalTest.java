/*
 * Starts the program in dental format and builds shared data in @BeforeClass: a patient with id D1
 * and a date of birth, a study at the first facility, and one single-image series whose id is kept
 * in series. JUnit runs the tests in name order, so a_toothNumbers leaves the numbering system at
 * FDI, a_toothNumbersSaveFailureShown follows, and a_toothNumbersSystemChangedWhileOpen runs last
 * among the a_ tests and sets US itself. chart() opens the tooth editor for that series and finds
 * its window by title; saved() reads the stored tooth string from the database, so asserts check
 * what Save wrote, not what the frame shows. The later tests use the same patient for the report
 * writer and the VDDS ini export.
 */
package com.renreria.lisa.modules.toothnumbers;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.gui.preferences.PreferenceForm;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.sound.SoundPlayerService;
import com.renreria.lisa.modules.vdds.VddsModule;
import com.renreria.lisa.modules.wordprocessor.WordProcessorFrame;
import com.renreria.lisa.modules.wordprocessor.WordProcessorService;

/** Tooth numbers (US and FDI), the report writer, the unknown sound, the VDDS patient export and Tools > Options (dental), in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DentalTest {

    /**
     * Ids of the shared patient and of its image series; every test reads them, and the
     * tooth-number tests save on that series.
     */
    static Long pet, series;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram("app.format=dental");
        pet = patient("Ann", "Molar");
        PatientDAO pd = LisaTestSupport.module("patientdao");
        PatientEntity p = pd.retrievePatient(pet);
        // The date is parsed as month/day/year and passed in milliseconds; the report and the VDDS
        // export expect this birthday back as "May 6, 1990" and "05/06/1990".
        p.setPatientDOB(new java.text.SimpleDateFormat("MM/dd/yyyy").parse("05/06/1990").getTime());
        // D1 is the id that the VDDS ini file asks for in d_vddsPatientExport.
        p.setPatientId("D1");
        pd.updatePatient(p);
        // The study goes to whatever facility retrieveAllFacilities(false) lists first; the call
        // fails if the list is empty.
        Long study = ((StudyDAO) LisaTestSupport.module("studydao")).createStudy(pet,
                ((FacilityDAO) LisaTestSupport.module("facilitydao")).retrieveAllFacilities(false).get(0).getId()).getId();
        SeriesDAO sd = LisaTestSupport.module("seriesdao");
        ImageWrapper w = new ImageWrapper();
        // The series gets a 40x30 grayscale image, encoded into the series and then saved with
        // updateSeries.
        w.setSourceImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
        SingleImageSeriesEntity s = sd.createSingleImageSeries(study);
        sd.encodeMediaItem(s, w);
        sd.updateSeries(s);
        series = s.getId();
    }

    /**
     * The MediaItem is fetched again on every call, so a reopened chart loads the tooth numbers
     * saved last.
     */
    static ToothNumberFrame chart() throws Exception {
        final MediaItem mi = ((SeriesDAO) LisaTestSupport.module("seriesdao")).retrieveSeriesAsMediaItem(series, false);
        onEdt(new Act() { public void run() throws Exception {
            ((ToothNumberService) LisaTestSupport.module("toothnumber")).displaySeriesToothEditor(mi); } });
        return window(ToothNumberFrame.class, "Tooth Numbers");
    }

    /**
     * Reads the series fresh from the DAO each time.
     */
    static String saved() throws Exception {
        return ((SeriesDAO) LisaTestSupport.module("seriesdao")).retrieveSeries(series).getToothNumbers();
    }

    /** Buttons 1, 9 and 32 save as "1,9,32" under US numbering and as "18,21,48" under FDI, and load back. */
    @Test
    public void a_toothNumbers() throws Exception {
        final ToothNumberFrame f = chart();
        onEdt(new Act() { public void run() {
            // Under US numbering the buttons save by their own numbers, giving "1,9,32".
            f.jRadioButton1.setSelected(true); f.jRadioButton9.setSelected(true); f.jRadioButton32.setSelected(true);
            f.SaveButton.doClick(); } });
        assertEquals("1,9,32", saved());

        ((PropertiesService) LisaTestSupport.module("properties")).setClusterProperty("tooth.numbering.system", "FDI");
        final ToothNumberFrame g = chart();
        onEdt(new Act() { public void run() {
            // Deselect All clears whatever the chart already shows, so only the three buttons
            // below are saved. Under FDI, US tooth 1 is 18, 9 is 21 and 32 is 48.
            g.DeselectAllButton.doClick();
            g.jRadioButton1.setSelected(true); g.jRadioButton9.setSelected(true); g.jRadioButton32.setSelected(true);
            g.SaveButton.doClick(); } });
        assertEquals("18,21,48", saved());
        // A new chart loads "18,21,48" and maps it back onto buttons 1, 9 and 32; button 17 stays
        // clear.
        ToothNumberFrame h = chart();
        assertTrue(h.jRadioButton1.isSelected() && h.jRadioButton9.isSelected() && h.jRadioButton32.isSelected());
        assertFalse(h.jRadioButton17.isSelected());
        // Cancel must leave the saved string as it was.
        click(h.CancelButton);
        assertEquals("18,21,48", saved());
    }

    /** A chart opened under US numbering still saves under US when FDI is chosen while it is open. */
    @Test
    public void a_toothNumbersSystemChangedWhileOpen() throws Exception {
        PropertiesService props = LisaTestSupport.module("properties");
        // Set explicitly because a_toothNumbers left the cluster property at FDI.
        props.setClusterProperty("tooth.numbering.system", "US");
        final ToothNumberFrame f = chart();
        props.setClusterProperty("tooth.numbering.system", "FDI");
        // Opening the chart again while it is open returns the same frame, so it keeps the
        // numbering system it was opened with.
        assertSame(f, chart());
        onEdt(new Act() { public void run() {
            f.DeselectAllButton.doClick(); f.jRadioButton1.setSelected(true); f.SaveButton.doClick(); } });
        // Under FDI, button 1 would have saved as "18".
        assertEquals("1", saved());
    }

    /** A save that the database refuses (the image was removed meanwhile) is reported and the chart stays open. */
    @Test
    public void a_toothNumbersSaveFailureShown() throws Exception {
        SeriesDAO sd = LisaTestSupport.module("seriesdao");
        ImageWrapper w = new ImageWrapper();
        w.setSourceImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
        // A second series in the same study, so deleting it below leaves the shared series for the
        // later tests.
        SingleImageSeriesEntity s = sd.createSingleImageSeries(sd.retrieveStudyForSeries(series).getId());
        sd.encodeMediaItem(s, w);
        sd.updateSeries(s);
        final MediaItem mi = sd.retrieveSeriesAsMediaItem(s.getId(), false);
        onEdt(new Act() { public void run() throws Exception {
            ((ToothNumberService) LisaTestSupport.module("toothnumber")).displaySeriesToothEditor(mi); } });
        final ToothNumberFrame f = window(ToothNumberFrame.class, "Tooth Numbers");
        // The series is deleted after its chart opened, so the Save below has no row to update.
        sd.deleteSeries(s.getId());
        onEdt(new Act() { public void run() { f.jRadioButton3.setSelected(true); } });
        List<String> msg = dialogs(press(f.SaveButton), null, "OK");
        assertEquals(1, msg.size());
        // Only the prefix of the message is checked, with the chart and the selected button still
        // in place afterwards.
        assertTrue(msg.get(0), msg.get(0).startsWith("Error 43"));
        assertTrue(f.isShowing() && f.jRadioButton3.isSelected());
        // Closes the chart that the failed save left open.
        click(f.CancelButton);
    }

    /** The report writer needs a patient, inserts its data and saves the report as .vav and as PDF. */
    @Test
    public void b_reportWriter() throws Exception {
        onEdt(new Act() { public void run() throws Exception {
            ((WordProcessorService) LisaTestSupport.module("wordprocessor")).OpenWordProcessor(); } });
        final WordProcessorFrame f = window(WordProcessorFrame.class, "Report Writer");
        // With no current patient, the Patient button shows only this message.
        assertEquals(Arrays.asList("Please select a patient first."), dialogs(press(f.patientButton), null, "OK"));

        ((PatientService) LisaTestSupport.module("patient")).setCurrentOwnerPatientStudy(null, pet, null);
        click(f.patientButton);
        String text = f.pane.getText();
        assertTrue(text, text.startsWith("Ann Molar\nDate of birth: May 6, 1990\n"));

        // The path is given without extension; the saved file is read back below with ".vav"
        // appended, as a serialized StyledDocument whose text must match the editor's.
        File vav = new File(LisaTestSupport.workingFolder(), "report");
        dialogs(press(f.saveMenuItem), file(vav), null);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(vav + ".vav"))) {
            StyledDocument d = (StyledDocument) in.readObject();
            assertEquals(text, d.getText(0, d.getLength()));
        }
        File pdf = new File(LisaTestSupport.workingFolder(), "report.pdf");
        // After the file choice, the first message says Acrobat Reader was not found, yet the file
        // is written: its first four bytes are the PDF header.
        List<String> msg = dialogs(press(f.savePDFMenuItem), file(pdf), null, null, "OK");
        assertTrue(msg.toString(), msg.get(0).contains("Acrobat Reader was not found"));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
    }

    /** An unknown sound id is an error only while sound is on. */
    @Test
    public void c_sounds() throws Exception {
        SoundPlayerService s = LisaTestSupport.module("soundplayer");
        s.setSoundEnabled(true);
        try {
            // With sound on, the call must throw ApplicationException; fail() catches a call that
            // returns normally.
            s.playCommonSound(-7);
            fail();
        } catch (ApplicationException e) {
            assertTrue(e.getMessage().startsWith("Error 231"));
        }
        s.setSoundEnabled(false);
        // With sound off, the same id must not throw; an exception here fails the test.
        s.playCommonSound(-7);
    }

    /** VDDS asks for a patient by id: the ini file gets the patient's data back, birthday included; the id is read from the PATIENT section only. */
    @Test
    public void d_vddsPatientExport() throws Exception {
        File ini = new File(LisaTestSupport.workingFolder(), "vdds.ini");
        // CRLF lines, with PATID=D1 inside the PATIENT section.
        try (FileWriter w = new FileWriter(ini)) { w.write("[PATIENT]\r\nPATID=D1\r\n"); }
        ((VddsModule) LisaTestSupport.module("vdds")).returnPatientInfo(ini.getPath());
        // The answer is written back into the same ini file: the patient's last name, birthday and
        // READY=1.
        String out = new String(Files.readAllBytes(ini.toPath()));
        assertTrue(out, out.contains("LASTNAME=Molar") && out.contains("BIRTHDAY=05/06/1990") && out.contains("READY=1"));
        // a PATID in a later section is not the patient's: nothing is answered
        try (FileWriter w = new FileWriter(ini)) { w.write("[PATIENT]\r\n[INFO]\r\nPATID=D1\r\n"); }
        ((VddsModule) LisaTestSupport.module("vdds")).returnPatientInfo(ini.getPath());
        // Here PATID sits under INFO, so no patient data may come back.
        out = new String(Files.readAllBytes(ini.toPath()));
        assertFalse(out, out.contains("LASTNAME="));
    }

    /** Tools > Options opens (its acquire page asks the layout default of the numbering system) and OK commits it. */
    @Test
    public void e_options() throws Exception {
        dialogs(menu("tools", "options")); // no steps: a message, such as an exception report, fails the call
        PreferenceForm form = window(PreferenceForm.class, null);
        assertNotNull("Options did not open", form);
        // OK is pressed with no expected message, and the form must be hidden afterwards.
        dialogs(press(form.okButton));
        assertFalse(form.isVisible());
    }
}
