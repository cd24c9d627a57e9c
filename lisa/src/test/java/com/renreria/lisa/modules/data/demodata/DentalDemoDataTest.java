package com.renreria.lisa.modules.data.demodata;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.ResourceBundle;

import org.junit.Test;

import com.renreria.lisa.modules.data.patient.PatientDAO;

/** The dental demonstration database, offered at the first login of an empty database, is built whole. */
public class DentalDemoDataTest {

    @Test
    public void dentalDemoDatabaseIsBuiltAtFirstLogin() throws Exception {
        ResourceBundle text = ResourceBundle.getBundle("com.renreria.lisa.modules.data.demodata.demoDataText");
        start(modulesTxt() + "\napp.format=dental\n");
        // Yes to the offer, then OK to the message that the database is built
        assertEquals(text.getString("demo.database.complete.status.message"), dialogs(null, null, "Yes", null, "OK").get(1));
        assertEquals(3, ((PatientDAO) module("patientdao")).retrieveAllPatients().size());
    }
}
