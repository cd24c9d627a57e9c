package com.renreria.lisa.modules.data.demodata;

import static com.renreria.lisa.LisaTestSupport.dialogs;
import static com.renreria.lisa.LisaTestSupport.modulesTxt;
import static org.junit.Assert.*;

import java.util.ResourceBundle;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.layout.LayoutService;

/**
 * The demonstration database offered at the first login of an empty database: its patients are
 * stored, and its images are placed in the builtin layouts.
 */
public class DemoDataTest {

    @Test
    public void demoDatabaseIsBuiltAtFirstLogin() throws Exception {
        ResourceBundle text = ResourceBundle.getBundle("com.renreria.lisa.modules.data.demodata.demoDataText");
        LisaTestSupport.start(modulesTxt());
        // Yes to the offer, then OK to the message that the database is built
        assertEquals(text.getString("demo.database.complete.status.message"), dialogs(null, null, "Yes", null, "OK").get(1));

        PatientDAO patients = LisaTestSupport.module("patientdao");
        assertEquals(5, patients.retrieveAllPatients().size());
        LayoutService layouts = LisaTestSupport.module("layout");
        assertNotNull(layouts.getLayout("Full Mouth Template").getPlaceholder("MAX CAN-R"));
    }
}
