package com.renreria.lisa.modules.acquire;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.swing.JPanel;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesService;

/**
 * The acquire view: a single capture with the demo driver for the current patient lands in a new
 * study of that patient.
 */
public class AcquireCaptureTest {

    @Test
    public void singleCaptureWithTheDemoDriverIsSavedInANewStudy() throws Exception {
        // The demo driver takes its images from tempdatabase/ in the working folder.
        java.io.File images = new java.io.File(LisaTestSupport.workingFolder(), "tempdatabase");
        images.mkdirs();
        for (int i = 0; i <= 6; i++) { // one per image set of the demo panel
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_BYTE_GRAY),
                    "png", new java.io.File(images, i + ".png"));
        }
        startProgram();
        PatientDAO patients = LisaTestSupport.module("patientdao");
        StudyDAO studies = LisaTestSupport.module("studydao");
        PatientService patientService = LisaTestSupport.module("patient");
        final GuiService gui = LisaTestSupport.module("gui");
        DriverService drivers = LisaTestSupport.module("drivers");
        final AcquireMediaModule acquire = LisaTestSupport.module("acquire");

        // The capture refuses to start with less free heap than acquire.minimum.heap.space (MB,
        // default 200); the test JVM starts with a small heap, so the setting is lowered.
        PropertiesService settings = LisaTestSupport.module("properties");
        settings.setProperty(acquire, "minimum.heap.space", "16");

        OwnerEntity owner = patients.createOwner();
        owner.setOwnerFirstName("Ann");
        owner.setOwnerLastName("Smith");
        patients.updateOwner(owner);
        FacilityDAO facilities = LisaTestSupport.module("facilitydao");
        PatientEntity patient = patients.createPatient(owner.getId(), facilities.retrieveAllProviders(false).get(0).getId());
        patient.setPatientFirstName("Rex");
        patient.setPatientId("A-1");
        patients.updatePatient(patient);
        patientService.setCurrentOwnerPatientStudy(owner.getId(), patient.getId(), null);
        assertNull(studies.retrieveLastStudy(patient.getId()));

        DeviceDriver demo = drivers.getDriverByName("demodriver");
        drivers.setCurrentHardware(demo, demo.getHardwareHandles().get(0));
        final AcquireGuiPanel panel = (AcquireGuiPanel) onEdt(new Callable<JPanel>() {
            public JPanel call() throws Exception {
                gui.getMainViewManager().showView("acquisition");
                return acquire.getJPanel();
            }
        });

        dialogs(press(panel.beginSingleGrabButton)); // no steps: a message that stops the capture fails the call
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        StudyEntity study = null;
        for (int i = 0; i < 600 && (study == null || series.retrieveAllSeriesIdsFromStudy(study.getId(), false).isEmpty()); i++) {
            Thread.sleep(100);
            study = studies.retrieveLastStudy(patient.getId());
        }
        assertNotNull("capture created a study", study);
        assertEquals(1, series.retrieveAllSeriesIdsFromStudy(study.getId(), false).size());
        assertEquals(patient.getId(), study.getPatient().getId());
    }
}
