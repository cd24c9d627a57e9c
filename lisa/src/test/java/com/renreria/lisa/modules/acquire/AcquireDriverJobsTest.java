/*
 * Starts the program once for the class with a station settings file, seven demo images and a scan
 * image, makes Rex the current patient and opens the acquisition view. The acquire module, its
 * panel and the driver service are kept in static fields for all tests. Each test picks a driver
 * with select and captures through the Single button. Results are judged by the acquire module's
 * source image count, which keeps growing from test to test, so each test compares against the
 * count it read first.
 */
package com.renreria.lisa.modules.acquire;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientService;

/**
 * Acquisition jobs with the demo driver, the TWAIN stand-in and the Yoshida driver, in one program
 * start: rotating twice, Stop with "Restart TWAIN devices" on, and a Yoshida device.reply.
 */
public class AcquireDriverJobsTest {

    private static AcquireMediaModule acquire;
    private static AcquireGuiPanel panel;
    private static DriverService drivers;

    @BeforeClass
    public static void startWithAPatient() throws Exception {
        File images = new File(workingFolder(), "tempdatabase"); // the demo driver's images
        images.mkdirs();
        // Writes seven 64×48 grey PNGs, 0.png to 6.png.
        for (int i = 0; i <= 6; i++) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "png", new File(images, i + ".png"));
        }
        File scan = new File(workingFolder(), "scan.png").getAbsoluteFile();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", scan);
        // The scan image's absolute path is passed as the system property twain.image.
        System.setProperty("twain.image", scan.getPath());
        // Station settings: restart TWAIN devices on; the Yoshida vendor program is some existing file
        // (it cannot run here, the test answers in its place).
        try (FileWriter w = new FileWriter(new File(workingFolder(), "lisa.props"))) {
            // The minimum heap is lowered to 16 MB, and the Yoshida command points at the scan
            // image only so that it names a file that exists.
            w.write("acquire.restart.twain.devices=true\nacquire.minimum.heap.space=16\n"
                    + "yoshidadriver.decive.command=" + scan.getPath() + "\n");
        }
        // The settings file and the images are written before this start.
        startProgram();
        PatientDAO patients = module("patientdao");
        // patient returns an id, so the entity is loaded to change its gender.
        PatientEntity rex = patients.retrievePatient(patient("Rex", "Smith"));
        rex.setPatientGender("M"); // the Yoshida driver writes it into its patient file
        patients.updatePatient(rex);
        ((PatientService) module("patient")).setCurrentOwnerPatientStudy(null, rex.getId(), null);
        acquire = module("acquire");
        drivers = module("drivers");
        final GuiService gui = module("gui");
        // The view is shown and the panel fetched on the event thread, and the panel is returned
        // to this thread.
        panel = (AcquireGuiPanel) onEdt(new Callable<JPanel>() {
            public JPanel call() throws Exception {
                gui.getMainViewManager().showView("acquisition");
                return acquire.getJPanel();
            }
        });
    }

    private static int images() {
        // The null argument is passed through as it stands.
        return acquire.getSourceImageCount(null);
    }

    /** Clicks Single and waits until the acquire view holds this many images. */
    private static void captureUntil(int count) throws Exception {
        click(panel.beginSingleGrabButton);
        // Polls every 100 ms for at most 600 rounds, about 60 s. The assert then fails on a count
        // that is too low and also on one that is too high.
        for (int i = 0; i < 600 && images() < count; i++) Thread.sleep(100);
        assertEquals(count, images());
    }

    private static void select(String driverName) throws Exception {
        DeviceDriver driver = module(driverName);
        // Waits up to 10 s for the driver to list a device; if it still lists none, get(0) throws.
        for (int i = 0; i < 100 && driver.getHardwareHandles().isEmpty(); i++) Thread.sleep(100);
        drivers.setCurrentHardware(driver, driver.getHardwareHandles().get(0));
        // A fixed 3 s pause, because nothing is polled for readiness.
        Thread.sleep(3000); // the driver reports the device ready a moment later
    }

    @Test
    public void theFilmstripHoldsTheImageOfTheLastRotation() throws Exception {
        select("demodriver");
        int before = images();
        captureUntil(before + 1);
        click(panel.stopButton); // the demo device triggers by itself until Stop
        // Gives the stop 2 s to settle before the rotations.
        Thread.sleep(2000);
        click(panel.rotateRight);
        click(panel.rotateRight);
        // Index before is the image this test captured, since the list held before images until
        // then.
        ImageWrapper listed = (ImageWrapper) acquire.getSourceImageList(null).get(before).getMedia();
        // Each rotation adds one entry to the image's treatment stack, so two clicks give 2.
        assertEquals("both rotations on the filmstrip's image", 2, listed.getTreatmentStack().size());
    }

    @Test
    public void viewEditTakesTheItemAcquireSaved() throws Exception {
        select("demodriver");
        int before = images();
        captureUntil(before + 1);
        click(panel.stopButton);
        Thread.sleep(2000);
        click(panel.rotateLeft);
        click(panel.mirrorButton);
        // Reads View/Edit's currentDiagnosisMedia field and expects the same image at the same
        // index as in acquire.
        StudyPushPull viewEdit = field(module("imageviewedit"), "currentDiagnosisMedia");
        ImageWrapper shown = (ImageWrapper) viewEdit.getStudyMedia().get(before).getMedia();
        assertEquals("rotate and mirror on View/Edit's item", 2, shown.getTreatmentStack().size());
    }

    @Test
    public void twentyClicksOnAFullMouthSchematicSetTheAcquireOrder() throws Exception {
        // No assertion: the test passes when the clicks and the order refresh throw nothing on the
        // event thread.
        final String before = field(acquire, "currentLayoutGeneratorName");
        onEdt(new Act() { public void run() throws Exception {
            acquire.setLayoutPlaceholder("Full Mouth Template", null, true);
            java.util.List<String> names = new java.util.ArrayList<String>(
                    ((com.renreria.lisa.modules.layout.Layout) field(acquire, "currentLayout")).getPlaceholderNames());
            for (int i = 0; i < 20; i++) { // the whole mouth, then two taken again
                // i % names.size() wraps past the last placeholder, so with 18 placeholders clicks
                // 18 and 19 hit names 0 and 1.
                acquire.locationClicked(null, false, names.get(i % names.size()));
            }
            acquire.refreshDynamicOrderSetter();
            // Puts back the layout that was current before, if there was one.
            if (before != null) acquire.setLayoutPlaceholder(before, null, true);
        } });
    }

    @Test
    public void stopEndsTheTwainRestart() throws Exception {
        select("twaindriver");
        int before = images();
        captureUntil(before + 1);
        click(panel.stopButton); // within the 2 s before the restart
        // 8 s covers the restart delay several times; the count must stay at before + 1.
        Thread.sleep(8000);
        assertEquals("no capture after Stop", before + 1, images());
    }

    @Test
    public void aYoshidaReplyWithTwoImagesStoresBoth() throws Exception {
        select("yoshidadriver");
        int before = images();
        click(panel.beginSingleGrabButton);
        // Absolute paths, since they are written into the reply file.
        File a = new File(workingFolder(), "pano1.dcm").getAbsoluteFile();
        File b = new File(workingFolder(), "pano2.dcm").getAbsoluteFile();
        for (File f : new File[] { a, b }) { // the Panoura delivers DICOM files
            BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_BYTE_GRAY);
            DicomObject dcm = new BasicDicomObject();
            dcm.putString(Tag.Modality, VR.CS, "PX");
            // Fills the DICOM object's image attributes from the 80×40 image before it is written.
            DicomCodec.setImageAttributes(img, dcm);
            DicomCodec.sendToFile(dcm, img, f);
        }
        File reply = new File(workingFolder(), "reply.xml").getAbsoluteFile();
        try (FileWriter w = new FileWriter(reply)) {
            // The reply gives an image count of 2 and the path of each DICOM file.
            w.write("<Images><ImageCount>2</ImageCount><Path>" + a + "</Path><Path>" + b + "</Path></Images>");
        }
        Thread.sleep(2000);
        // The vendor program's answer, sent to the program's TCP service port (p2p.tcpip.port).
        try (Socket s = new Socket("localhost", 35679)) {
            // The read of the answer gives up after 30 s instead of blocking.
            s.setSoTimeout(30000);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            // The ~~~-separated header names the device.reply request and localhost:35679 as the
            // reply address; the next object is its argument, the reply file path.
            out.writeObject("REQUEST01123581321~~~0.1b~~~device.reply~~~localhost~~~35679");
            out.writeObject(reply.getPath());
            out.flush();
            // The service writes the path back, which confirms the request was taken.
            assertEquals(reply.getPath(), new ObjectInputStream(s.getInputStream()).readObject());
        }
        // Up to 30 s for both images to arrive.
        for (int i = 0; i < 300 && images() < before + 2; i++) Thread.sleep(100);
        // Stopped before the assert so the device is released whether the assert passes or fails.
        click(panel.stopButton);
        assertEquals(before + 2, images());
    }
}
