/*
 * Runs DICOM export and the modality worklist against the database and dcmtk tools. Before any
 * case, the class installs the scripts, starts a worklist SCP process on a fixed port with one
 * prepared entry, and then starts the program. The process is destroyed after the last case. The
 * export case stores two images of one patient in two studies, writes the patient tree and a
 * DICOMDIR, and then walks the DICOMDIR records, opening each referenced file with DicomCodec. The
 * worklist case answers the search dialog from a helper thread while the test thread is inside the
 * query.
 */
package com.renreria.lisa.modules.dicom;

import static com.renreria.lisa.LisaTestSupport.module;
import static com.renreria.lisa.LisaTestSupport.patient;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.media.DicomDirReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.dicom.worklist.WorklistChoicesDialog;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.dicom.worklist.WorklistService;
import com.renreria.lisa.modules.image.ImageWrapper;

/**
 * The DICOM jobs with the database: export of a patient as a file set with a DICOMDIR, and a
 * modality worklist query answered by dcmtk's wlmscpfs (through the dcmmwl.bat stand-in).
 */
public class DicomJobsTest {

    private static final int WORKLIST_PORT = 41112;
    private static Process worklistScp;

    private static File wf() {
        return LisaTestSupport.workingFolder();
    }

    static void installScripts() throws Exception {
        DicomTestKit.installScripts();
    }

    static int run(String... cmd) throws Exception {
        return DicomTestKit.run(cmd);
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        installScripts();
        // The entry is given as (group,element) VR [value] lines. Its accession number, name,
        // patient ID, sex and study UID are the values the worklist case asserts on.
        worklistScp = DicomTestKit.worklistScp(WORKLIST_PORT, "(0008,0005) CS [ISO_IR 100]\n(0008,0050) SH [ACC001]\n"
                + "(0010,0010) PN [Smith^John]\n(0010,0020) LO [WL123]\n(0010,0030) DA [19800102]\n(0010,0040) CS [M]\n"
                + "(0020,000d) UI [1.2.3.4.5.6]\n", "");
        LisaTestSupport.startProgram();
    }

    @AfterClass
    public static void stopPeers() {
        // The guard keeps teardown from throwing when startProgram failed before the process was
        // assigned.
        if (worklistScp != null) {
            worklistScp.destroy();
        }
    }

    /** Export of a patient with two images in two studies: IM files under PA/ST/SE and a DICOMDIR. */
    @Test
    public void exportWritesFileSetWithDicomDir() throws Exception {
        StudyDAO studies = module("studydao");
        SeriesDAO series = module("seriesdao");
        // Studies are created under the first stored facility, so get(0) needs at least one
        // facility in the database.
        Long facility = ((FacilityDAO) module("facilitydao")).retrieveAllFacilities(false).get(0).getId();
        Long patient = patient("Rex", "Export");
        // The DICOMDIR record and each exported file must carry the patient's shown ID, not its
        // database key.
        String shownId = ((PatientDAO) module("patientdao")).retrievePatient(patient).getPatientId();
        List<BufferedImage> sources = new ArrayList<BufferedImage>();
        for (int s = 0; s < 2; s++) {
            StudyEntity study = studies.createStudy(patient, facility);
            // Widths 30 and 31 mark the two images, so a read-back image is matched to its source
            // by its width minus 30: a width of 31 selects sources.get(1).
            ImageWrapper wrapper = LisaTestSupport.image(30 + s, 20);
            sources.add(wrapper.getSourceImage());
            SingleImageSeriesEntity entity = series.createSingleImageSeries(study.getId());
            ((MetaDataTransferService) module("metadatatransfer")).updateMetaData(wrapper, entity.getId());
            series.encodeMediaItem(entity, wrapper);
            series.updateSeries(entity);
        }

        // what the patient panel's "dcmexport" button does once the folder is chosen
        File root = new File(wf(), "export");
        // The per-patient tree goes under DICOM and the DICOMDIR goes in its parent, so the
        // referenced file IDs resolve against root.
        File dicom = new File(root, "DICOM");
        dicom.mkdirs();
        DicomExportService export = module("dicomexport");
        export.setupPatientDir(dicom, Arrays.asList(patient));
        export.writeDicomDir(root, dicom);

        File dicomdir = new File(root, "DICOMDIR");
        // dcmdump exiting with 0 shows that an independent reader accepts the DICOMDIR before its
        // records are walked.
        assertEquals("dcmtk reads the DICOMDIR", 0, run("dcmdump", "-q", dicomdir.getPath()));
        DicomDirReader reader = new DicomDirReader(dicomdir);
        DicomObject pat = reader.findFirstRootRecord();
        assertEquals("PATIENT", pat.getString(Tag.DirectoryRecordType));
        assertEquals(shownId, pat.getString(Tag.PatientID));
        assertNull(reader.findNextSiblingRecord(pat));
        int images = 0;
        // Each study record is checked only through its first series and first image. The count
        // lets the final assertion confirm that both studies were exported.
        for (DicomObject st = reader.findFirstChildRecord(pat); st != null; st = reader.findNextSiblingRecord(st)) {
            assertEquals("STUDY", st.getString(Tag.DirectoryRecordType));
            DicomObject se = reader.findFirstChildRecord(st);
            assertEquals("SERIES", se.getString(Tag.DirectoryRecordType));
            DicomObject im = reader.findFirstChildRecord(se);
            assertEquals("IMAGE", im.getString(Tag.DirectoryRecordType));
            // ReferencedFileID holds the path components relative to root, joined here with the
            // platform separator.
            File f = new File(root, String.join(File.separator, im.getStrings(Tag.ReferencedFileID)));
            assertTrue(f.getPath(), f.isFile());
            DicomCodec codec = new DicomCodec();
            DicomObject dcm = codec.readFile(f);
            assertEquals(shownId, dcm.getString(Tag.PatientID));
            assertEquals(st.getString(Tag.StudyInstanceUID), dcm.getString(Tag.StudyInstanceUID));
            BufferedImage src = sources.get(codec.getReadImage().getWidth() - 30);
            // One sample at (7, 5) in band 0 ties the decoded pixels to the right source image.
            assertEquals(src.getRaster().getSample(7, 5, 0), codec.getReadImage().getRaster().getSample(7, 5, 0));
            images++;
        }
        reader.close();
        assertEquals(2, images);
    }

    /** Worklist quick search: the search dialog, the query, and the patient and study it creates. */
    @Test
    public void worklistQueryCreatesPatientAndStudy() throws Exception {
        WorklistService worklist = module("dicomWorklist");
        final List<List<PatientListDTO>> ready = new ArrayList<List<PatientListDTO>>();
        // Each callback stores a copy of its list and wakes the test thread waiting below.
        worklist.registerWorklistListener(new WorklistListener() {
            public void worklistResultsReady(List<PatientListDTO> results) {
                synchronized (ready) {
                    ready.add(new ArrayList<PatientListDTO>(results));
                    ready.notifyAll();
                }
            }
        });
        // getDicomWorklist runs on the test thread, so this helper answers the search dialog. It
        // polls all windows every 100 ms, up to 200 times, for a showing WorklistChoicesDialog. It
        // then types WL123 and presses enter on the event thread, once.
        Thread user = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 200; i++) {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof WorklistChoicesDialog && w.isShowing()) {
                                final WorklistChoicesDialog d = (WorklistChoicesDialog) w;
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        d.idTextField.setText("WL123");
                                        d.enterButton.doClick();
                                    }
                                });
                                return;
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // An exception here is only printed, and the test then fails on the result
                    // wait or the patient lookup.
                    e.printStackTrace();
                }
            }
        };
        user.start();
        worklist.getDicomWorklist();
        // Waits at most 30 s in 500 ms slices. Rechecking the list in the loop covers results that
        // arrived before the wait began and wakeups that bring no result.
        synchronized (ready) {
            long end = System.currentTimeMillis() + 30000;
            while (ready.isEmpty() && System.currentTimeMillis() < end) {
                ready.wait(500);
            }
        }
        // The results arrive once; the patient view, the first listener, shows them and empties the list.
        assertEquals(1, ready.size());

        PatientDAO patients = module("patientdao");
        List<PatientListDTO> found = patients.retrieveAllPatientsWithId("WL123");
        assertEquals(1, found.size());
        PatientEntity p = patients.retrievePatient(found.get(0).getId());
        // The entry's Smith^John is split at the caret into last name Smith and first name John.
        assertEquals("John", p.getPatientFirstName());
        assertEquals("Smith", p.getPatientLastName());
        assertEquals("M", p.getPatientGender());
        StudyDAO studies = module("studydao");
        assertEquals(1, studies.retrieveStudiesForPatient(p.getId()).size());
        // The one study created for the patient carries the entry's accession number and study
        // instance UID.
        StudyEntity study = studies.retrieveLastStudy(p.getId());
        assertEquals("ACC001", study.getAccessionNumber());
        assertEquals("1.2.3.4.5.6", study.getStudyInstanceID());
    }
}
