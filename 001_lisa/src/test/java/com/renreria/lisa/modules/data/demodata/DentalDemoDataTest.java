package com.renreria.lisa.modules.data.demodata;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.junit.Test;

import com.renreria.lisa.modules.data.patient.PatientDAO;

/** The dental demonstration database, offered at the first login of an empty database, is built whole. */
public class DentalDemoDataTest {

    @Test
    public void dentalDemoDatabaseIsBuiltAtFirstLogin() throws Exception {
        ResourceBundle text = ResourceBundle.getBundle("com.renreria.lisa.modules.data.demodata.demoDataText");
        start(modulesTxt() + "\napp.format=dental\n");
        assertNotNull("demo database offered", answerOptionPane(JOptionPane.YES_OPTION, 60));
        assertEquals(text.getString("demo.database.complete.status.message"), answerOptionPane(JOptionPane.OK_OPTION, 300));
        assertEquals(3, ((PatientDAO) module("patientdao")).retrieveAllPatients().size());
    }
}
