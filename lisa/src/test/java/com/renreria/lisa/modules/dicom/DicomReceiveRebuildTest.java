package com.renreria.lisa.modules.dicom;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.dicom.rebuild.DicomRebuild;
import com.renreria.lisa.modules.dicom.rebuild.DicomRebuildConfigPanel;
import com.renreria.lisa.modules.dicom.receiver.DicomReceiver;

/**
 * Receiving images sent by a DICOM peer (dcmtk's storescu) into the database, and rebuilding the
 * database from a folder of DICOM files.
 */
public class DicomReceiveRebuildTest {

    private static final int RECEIVE_PORT = 41104;

    @BeforeClass
    public static void startProgram() throws Exception {
        DicomTestKit.installScripts();
        try (FileWriter w = new FileWriter(new File(LisaTestSupport.workingFolder(), "lisa.props"))) {
            w.write("dicomReceiver.dicom.receive.default=yes\ndicomReceiver.dicom.receive.port=" + RECEIVE_PORT
                    + "\ndicomReceiver.dicom.receive.aet=LISARCV\ndicomReceiver.dicom.receive.folder=dcmrcv\n");
        }
        LisaTestSupport.startProgram();
    }

    @AfterClass
    public static void stopReceiver() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    private static int imagesOf(String patientId) throws Exception {
        List<PatientListDTO> found = ((PatientDAO) LisaTestSupport.module("patientdao")).retrieveAllPatientsWithId(patientId);
        assertEquals(1, found.size());
        int images = 0;
        StudyDAO studies = LisaTestSupport.module("studydao");
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        for (Long study : studies.retrieveStudyIdsForPatient(found.get(0).getId())) {
            images += series.retrieveAllSeriesIdsFromStudy(study, false).size();
        }
        return images;
    }

    /** The receiver started at go takes a file from storescu; the folder poll imports it. */
    @Test
    public void receivesFromStorescuIntoDatabase() throws Exception {
        File sent = DicomTestKit.dicomFile("sent.dcm", "RCV1", "Received", "1", null);
        int rc = -1;
        for (int i = 0; i < 40 && rc != 0; i++) {
            Thread.sleep(250);
            rc = DicomTestKit.run("storescu", "-aec", "LISARCV", "127.0.0.1", "" + RECEIVE_PORT, sent.getPath());
        }
        assertEquals("storescu sent the file", 0, rc);
        File folder = new File(LisaTestSupport.workingFolder(), "dcmrcv");
        assertEquals(1, folder.listFiles().length);

        // the receiver's poll (every 30 s after login) imports once two polls see the same count
        DicomReceiver receiver = LisaTestSupport.module("dicomReceiver");
        Class<?> poll = Class.forName(DicomReceiver.class.getName() + "$checkForFiles");
        Constructor<?> c = poll.getDeclaredConstructor(DicomReceiver.class);
        c.setAccessible(true);
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            ((Runnable) c.newInstance(receiver)).run();
            ((Runnable) c.newInstance(receiver)).run();
        } }, null, "OK"); // Import Images
        assertEquals(1, imagesOf("RCV1"));
        assertEquals("received files are removed once imported", 0, folder.listFiles().length);
    }

    /** Whether storescp, which the receiver runs, is running under this program. */
    private static boolean receiving() {
        return ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("storescp"));
    }

    /** Closing the program stops the receiver it started at go. */
    @Test
    public void destroyStopsTheReceiver() throws Exception {
        for (int i = 0; i < 40 && !receiving(); i++) Thread.sleep(250);
        assertTrue("the receiver runs", receiving());
        DicomReceiver receiver = LisaTestSupport.module("dicomReceiver");
        receiver.destroy();
        for (int i = 0; i < 40 && receiving(); i++) Thread.sleep(250);
        boolean ended = !receiving();
        receiver.processGo(); // the other cases receive through it
        assertTrue("the receiver has ended", ended);
    }

    /** Tools > DICOM settings, Rebuild tab, Start: the images of the source folder go into the database. */
    @Test
    public void rebuildsFromFolder() throws Exception {
        File src = new File(LisaTestSupport.workingFolder(), "dcmrbldsrc");
        File dst = new File(LisaTestSupport.workingFolder(), "dcmrblddst");
        src.mkdirs();
        dst.mkdirs();
        DicomTestKit.dicomFile("dcmrbldsrc/4242.dcm", "RBL1", "Rebuilt", "1", null);
        DicomTestKit.dicomFile("dcmrbldsrc/4243.dcm", "RBL1", "Rebuilt", "1", null);

        DicomRebuild rebuild = LisaTestSupport.module("dicomRebuild");
        final DicomRebuildConfigPanel panel = rebuild.displayDicomRebuildConfigDialog();
        panel.srcFolderTextField.setText(src.getPath());
        panel.dstFolderTextField.setText(dst.getPath());
        LisaTestSupport.dialogs(LisaTestSupport.press(panel.startStopButton), null, "OK"); // the rebuild has finished
        assertEquals(2, dst.listFiles().length);
        assertEquals(0, src.listFiles().length);
        assertEquals(2, imagesOf("RBL1"));
    }

    /** One rebuild run of two patients' files without an accession number: each patient keeps its own study and image. */
    @Test
    public void rebuildKeepsPatientsApart() throws Exception {
        File src = new File(LisaTestSupport.workingFolder(), "rbsrc3");
        File dst = new File(LisaTestSupport.workingFolder(), "rbdst3");
        src.mkdirs();
        dst.mkdirs();
        DicomTestKit.dicomFile("rbsrc3/4301.dcm", "RBA1", "Alpha", "KA-1", null);
        DicomTestKit.dicomFile("rbsrc3/4302.dcm", "RBB1", "Beta", "KB-1", null);

        DicomRebuild rebuild = LisaTestSupport.module("dicomRebuild");
        final DicomRebuildConfigPanel panel = rebuild.displayDicomRebuildConfigDialog();
        panel.srcFolderTextField.setText(src.getPath());
        panel.dstFolderTextField.setText(dst.getPath());
        LisaTestSupport.dialogs(LisaTestSupport.press(panel.startStopButton), null, "OK"); // the rebuild has finished
        assertEquals(1, imagesOf("RBA1"));
        assertEquals(1, imagesOf("RBB1"));
    }

    /** File > Logout and login, then Start on the Rebuild tab: the rebuild runs. */
    @Test
    public void rebuildStartsAfterLogout() throws Exception {
        File src = new File(LisaTestSupport.workingFolder(), "rbsrc4");
        File dst = new File(LisaTestSupport.workingFolder(), "rbdst4");
        src.mkdirs();
        dst.mkdirs();
        DicomTestKit.dicomFile("rbsrc4/4401.dcm", "RBL4", "Later", "LT-4", null);
        LisaTestSupport.patient("Dog", "Earlier"); // so the login offers no demonstration database
        LisaTestSupport.dialogs(LisaTestSupport.menu("file", "logout"), null, "Login");

        DicomRebuild rebuild = LisaTestSupport.module("dicomRebuild");
        final DicomRebuildConfigPanel panel = rebuild.displayDicomRebuildConfigDialog();
        panel.srcFolderTextField.setText(src.getPath());
        panel.dstFolderTextField.setText(dst.getPath());
        assertEquals(java.util.Arrays.asList("The rebuild has finished."),
                LisaTestSupport.dialogs(LisaTestSupport.press(panel.startStopButton), null, "OK"));
        assertEquals(1, imagesOf("RBL4"));
    }
}
