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
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.dicom.rebuild.DicomRebuild;
import com.renreria.lisa.modules.dicom.rebuild.DicomRebuildConfigPanel;
import com.renreria.lisa.modules.dicom.receiver.DicomReceiver;
import com.renreria.lisa.modules.dicom.worklist.WorklistChoicesDialog;
import com.renreria.lisa.modules.dicom.worklist.WorklistService;

/**
 * DICOM input that other systems send: a Study ID that is not a number (rebuild), an object
 * without pixel data (receiver, storescu to the storescp behind dcmrcv.bat) and a patient name
 * without a caret (worklist answered by wlmscpfs).
 */
public class DicomInputTest {

    private static final int RECEIVE_PORT = 41204;
    private static final int WORKLIST_PORT = 41212;
    private static Process worklistScp;

    private static File wf() {
        return LisaTestSupport.workingFolder();
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        DicomTestKit.installScripts();
        worklistScp = DicomTestKit.worklistScp(WORKLIST_PORT, "(0008,0050) SH [ACC9]\n(0010,0010) PN [Nocaret]\n"
                + "(0010,0020) LO [WL9]\n(0020,000d) UI [1.2.3.9]\n", "dicomReceiver.dicom.receive.default=yes\n"
                + "dicomReceiver.dicom.receive.port=" + RECEIVE_PORT + "\ndicomReceiver.dicom.receive.aet=LISARCV\n"
                + "dicomReceiver.dicom.receive.folder=dcmrcv\n");
        LisaTestSupport.startProgram();
    }

    @AfterClass
    public static void stopPeers() {
        worklistScp.destroy();
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    /** The one patient with this id, and the number of its studies and images. */
    private static int[] studiesAndImages(String patientId) throws Exception {
        List<PatientListDTO> found = ((PatientDAO) LisaTestSupport.module("patientdao")).retrieveAllPatientsWithId(patientId);
        assertEquals(1, found.size());
        List<Long> studies = ((StudyDAO) LisaTestSupport.module("studydao")).retrieveStudyIdsForPatient(found.get(0).getId());
        int images = 0;
        for (Long study : studies) {
            images += ((SeriesDAO) LisaTestSupport.module("seriesdao")).retrieveAllSeriesIdsFromStudy(study, false).size();
        }
        return new int[] {studies.size(), images};
    }

    /**
     * Rebuild tab, Start, twice: two files of one study whose Study ID is not a number, the
     * second in a later run, give one patient with one study of two images.
     */
    @Test
    public void rebuildKeepsStudyWithTextStudyId() throws Exception {
        File src = new File(wf(), "rbsrc");
        File dst = new File(wf(), "rbdst");
        src.mkdirs();
        dst.mkdirs();
        DicomRebuild rebuild = LisaTestSupport.module("dicomRebuild");
        DicomRebuildConfigPanel panel = rebuild.displayDicomRebuildConfigDialog();
        panel.srcFolderTextField.setText(src.getPath());
        panel.dstFolderTextField.setText(dst.getPath());
        for (String name : new String[] {"5101.dcm", "5102.dcm"}) {
            DicomTestKit.dicomFile("rbsrc/" + name, "RB9", "Other", "AB-7", "1.2.826.0.1.3680043.2.1143.77");
            assertEquals(java.util.Arrays.asList("The rebuild has finished."),
                    LisaTestSupport.dialogs(LisaTestSupport.press(panel.startStopButton), null, "OK"));
        }
        assertArrayEquals(new int[] {1, 2}, studiesAndImages("RB9"));
    }

    /** storescu sends an object without pixel data, then an image: the poll imports the image and empties the folder. */
    @Test
    public void receiverSkipsObjectWithoutImage() throws Exception {
        try (FileWriter w = new FileWriter(new File(wf(), "nopixel.dump"))) {
            w.write("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [1.2.826.0.1.3680043.2.1143.78]\n"
                    + "(0010,0010) PN [No^Pixels]\n(0010,0020) LO [RCV8]\n");
        }
        assertEquals(0, DicomTestKit.run("dump2dcm", "+te", "nopixel.dump", "nopixel.dcm"));
        File good = DicomTestKit.dicomFile("good.dcm", "RCV9", "Other", "1", "1.2.826.0.1.3680043.2.1143.77");
        int rc = -1;
        for (int i = 0; i < 40 && rc != 0; i++) {
            Thread.sleep(250);
            rc = DicomTestKit.run("storescu", "-aec", "LISARCV", "127.0.0.1", "" + RECEIVE_PORT, "nopixel.dcm", good.getPath());
        }
        assertEquals("storescu sent both", 0, rc);
        File folder = new File(wf(), "dcmrcv");
        assertEquals(2, folder.listFiles().length);

        // two polls that see the same count import (the timer polls every 30 s after login)
        DicomReceiver receiver = LisaTestSupport.module("dicomReceiver");
        Constructor<?> c = Class.forName(DicomReceiver.class.getName() + "$checkForFiles").getDeclaredConstructor(DicomReceiver.class);
        c.setAccessible(true);
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            ((Runnable) c.newInstance(receiver)).run();
            ((Runnable) c.newInstance(receiver)).run();
        } }, null, "OK", null, "OK"); // Import Images, and that nopixel.dcm is not an image
        assertEquals(1, studiesAndImages("RCV9")[1]);
        assertEquals(0, folder.listFiles().length);
    }

    /** Worklist quick search answered with a patient name without "^": the patient is created. */
    @Test
    public void worklistNameWithoutCaret() throws Exception {
        final WorklistService worklist = LisaTestSupport.module("dicomWorklist");
        new Thread() {
            public void run() {
                worklist.getDicomWorklist();
            }
        }.start();
        final WorklistChoicesDialog d = LisaTestSupport.window(WorklistChoicesDialog.class, null);
        LisaTestSupport.onEdt(new LisaTestSupport.Act() {
            public void run() {
                d.idTextField.setText("WL9");
                d.enterButton.doClick();
            }
        });
        PatientDAO patients = LisaTestSupport.module("patientdao");
        for (int i = 0; i < 100 && patients.retrieveAllPatientsWithId("WL9").isEmpty(); i++) {
            Thread.sleep(200);
        }
        List<PatientListDTO> found = patients.retrieveAllPatientsWithId("WL9");
        assertEquals(1, found.size());
        PatientEntity p = patients.retrievePatient(found.get(0).getId());
        assertEquals("Nocaret", p.getPatientLastName());
    }
}
