package com.renreria.lisa.modules.dicom;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;

/**
 * What the DICOM tests share: the toolkit scripts in the working folder, running dcmtk, a worklist
 * SCP and DICOM files as the program writes them.
 */
public class DicomTestKit {

    /** The toolkit scripts the program runs from dcm4che/bin in its working folder. */
    static void installScripts() throws Exception {
        File bin = new File(LisaTestSupport.workingFolder(), "dcm4che/bin");
        bin.mkdirs();
        for (String s : new String[] {"dcmrcv.bat", "dcmmwl.bat", "dcmecho.bat"}) {
            File f = new File(bin, s);
            try (InputStream in = DicomTestKit.class.getResourceAsStream("/dcm4che/bin/" + s)) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            f.setExecutable(true);
        }
    }

    static int run(String... cmd) throws Exception {
        return new ProcessBuilder(cmd).directory(LisaTestSupport.workingFolder())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT)
                .start().waitFor();
    }

    /**
     * Starts dcmtk's wlmscpfs as the worklist SCP WLSCP on this port, with one scheduled procedure
     * step for today of the patient and study in these dump lines, and writes lisa.props: the given
     * lines, then the station's worklist settings (Tools > DICOM settings, Worklist tab).
     */
    static Process worklistScp(int port, String patientAndStudy, String props) throws Exception {
        File wf = LisaTestSupport.workingFolder();
        File ae = new File(wf, "worklists/WLSCP");
        ae.mkdirs();
        new File(ae, "lockfile").createNewFile();
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        try (FileWriter w = new FileWriter(new File(wf, "item.dump"))) {
            w.write(patientAndStudy + "(0008,0090) PN [Ref^Doctor]\n(0032,1060) LO [Dental X-ray]\n"
                    + "(0040,0100) SQ (Sequence with explicit length #=1)\n(fffe,e000) na (Item with explicit length #=8)\n"
                    + "(0008,0060) CS [DX]\n(0040,0001) AE [LISA]\n(0040,0002) DA [" + today + "]\n(0040,0003) TM [100000]\n"
                    + "(0040,0006) PN [Perf^Phys]\n(0040,0007) LO [Bitewing]\n(0040,0009) SH [SPS1]\n(0040,0010) SH [STATION1]\n"
                    + "(fffe,e00d) na (ItemDelimitationItem for re-encoding)\n(fffe,e0dd) na (SequenceDelimitationItem for re-encoding)\n"
                    + "(0040,1001) SH [RP1]\n");
        }
        assertEquals(0, run("dump2dcm", "+te", "item.dump", "worklists/WLSCP/item.wl"));
        Process scp = new ProcessBuilder("wlmscpfs", "-dfp", new File(wf, "worklists").getPath(), "" + port)
                .directory(wf).redirectErrorStream(true).redirectOutput(new File(wf, "wlmscpfs.log")).start();
        try (FileWriter w = new FileWriter(new File(wf, "lisa.props"))) {
            w.write(props + "dicomWorklist.dicom.Worklist.aet=WLSCP\ndicomWorklist.dicom.Worklist.ip=127.0.0.1\n"
                    + "dicomWorklist.dicom.Worklist.port=" + port + "\ndicomWorklist.dicom.Worklist.modality=DX\n"
                    + "dicomWorklist.dicom.Worklist.confirm=false\ndicomWorklist.dicom.Worklist.responseWaitTime=500\n");
        }
        return scp;
    }

    /** A DICOM image file as the program writes one, in the working folder (no Study Instance UID if studyUid is null). */
    static File dicomFile(String name, String patientId, String last, String studyId, String studyUid) throws Exception {
        BufferedImage img = new BufferedImage(24, 16, BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setSample(3, 2, 0, 200);
        ImageWrapper iw = new ImageWrapper();
        iw.setMetaDataValue("patient.id", patientId);
        iw.setMetaDataValue("patient.name.first", "Dog");
        iw.setMetaDataValue("patient.name.last", last);
        iw.setMetaDataValue("study.epoc.creation", "1700000000000");
        iw.setMetaDataValue("study.id", studyId);
        iw.setMetaDataValue("study.instance.id", studyUid);
        DicomObject dcm = new BasicDicomObject();
        DicomCodec.copyMetaData(iw, dcm);
        DicomCodec.setImageAttributes(img, dcm);
        DicomCodec.setApplicationAttributes(dcm);
        File f = new File(LisaTestSupport.workingFolder(), name);
        DicomCodec.sendToFile(dcm, img, f);
        return f;
    }
}
