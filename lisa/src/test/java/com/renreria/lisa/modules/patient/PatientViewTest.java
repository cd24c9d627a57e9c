package com.renreria.lisa.modules.patient;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JPanel;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.patient.gui.PatientEditPanel;
import com.renreria.lisa.modules.patient.gui.PatientGuiModule;
import com.renreria.lisa.modules.patient.gui.PatientGuiPanel;

/**
 * The patient view (vet format): the new-patient dialog's checks, then the searches a user runs
 * from the side panel, read from the results the view holds.
 */
public class PatientViewTest {

    private final ResourceBundle text = ResourceBundle.getBundle("com.renreria.lisa.modules.patient.gui.patientGuiModuleText");
    private PatientGuiModule view;
    private PatientGuiPanel panel;

    /** The number of patients the search found, read on the event thread right after the click. */
    private int results(final javax.swing.AbstractButton go) throws Exception {
        return onEdt(new Callable<Integer>() {
            public Integer call() throws Exception {
                go.doClick(0);
                return ((List<?>) field(view, "searchResults")).size();
            }
        });
    }

    private int search(javax.swing.JTextField field, String value, javax.swing.AbstractButton go) throws Exception {
        field.setText(value);
        return results(go);
    }

    @Test
    public void newPatientIsCheckedThenFoundByEverySearch() throws Exception {
        startProgram();
        view = LisaTestSupport.module("patientgui");
        panel = (PatientGuiPanel) onEdt(new Callable<JPanel>() {
            public JPanel call() throws Exception {
                return view.getJPanel();
            }
        });

        // New patient: OK on the empty form is refused and marks the required fields.
        clickLater(panel.newPatientButton);
        final PatientEditPanel edit = window(PatientEditPanel.class, null);
        assertNotNull("new patient dialog", edit);
        assertEquals(text.getString("Patient.Gui.Required.Fields.Empty"), dialogs(press(edit.okButton), null, "OK").get(0));
        assertEquals(Color.RED, edit.ownerFirstNameLabel.getForeground());
        assertEquals(Color.RED, edit.patientFirstNameLabel.getForeground());

        // An e-mail address without '@' is refused as well; the other fields pass.
        edit.ownerFirstNameTextField.setText("Ann");
        edit.ownerLastNameTextField.setText("Smith");
        edit.ownerEmailTextField.setText("ann.example.com");
        edit.patientFirstNameTextField.setText("Rex");
        edit.patientLastNameTextField.setText("Smith");
        edit.patientIdTextField.setText("P-100");
        assertEquals(1, dialogs(press(edit.okButton), null, "OK").size());
        assertEquals(Color.RED, edit.ownerEmailLabel.getForeground());
        assertFalse(Color.RED.equals(edit.ownerFirstNameLabel.getForeground()));

        edit.ownerEmailTextField.setText("ann@example.com");
        clickLater(edit.okButton);
        for (int i = 0; i < 100 && edit.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse("dialog closes once the form is valid", edit.isShowing());

        // A STAT patient from the toolbar (confirmed).
        assertEquals(1, dialogs(press(panel.emergencyPatientButton), null, "OK").size());
        Thread.sleep(500);

        // Searches: name (any word), exact "first last", owner ("first last" and "last, first"), id.
        assertEquals(1, search(panel.nameSearchTextField, "Rex", panel.nameSearchGoButton));
        panel.exactNameCheckBox.setSelected(true);
        assertEquals(1, search(panel.nameSearchTextField, "Rex Smith", panel.nameSearchGoButton));
        assertEquals(0, search(panel.nameSearchTextField, "Rex Jones", panel.nameSearchGoButton));
        panel.exactNameCheckBox.setSelected(false);
        assertEquals(1, search(panel.ownerSearchTextField, "Ann Smith", panel.ownerSearchGoButton));
        assertEquals(1, search(panel.ownerSearchTextField, "Smith, Ann", panel.ownerSearchGoButton));
        assertEquals(1, search(panel.idSearchTextField, "P-100", panel.idSearchGoButton));
        assertEquals(0, search(panel.idSearchTextField, "P-999", panel.idSearchGoButton));

        // Quick searches: all, STAT, deleted, flagged.
        assertEquals(2, results(panel.showAllPatientsQSButton));
        assertEquals(1, results(panel.statPatientsQSButton));
        assertEquals(0, results(panel.deletedPatientsQSButton));
        assertEquals(0, results(panel.flaggedPatientsQSButton));
    }
}
