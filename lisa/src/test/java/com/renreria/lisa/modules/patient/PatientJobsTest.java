/*
 * Drives the patient view of one started program (vet format) through three jobs, sharing static
 * state that startProgram sets up once: the view module, its panel built on the event thread, the
 * patient DAO and service, and two patients, Rex and Tom, each with an owner. JUnit runs the tests
 * in name order, so each test sees the database and view left by the ones before it: a_ edits
 * Rex's owner, b_ gives Rex a study and then opens Tom, and c_ searches for Tom while the view
 * still holds b_'s result list. The show helper builds an event-thread step that makes an owner
 * and patient current and picks an info tab. Results are read back from the DAO or from the view's
 * private fields.
 */
package com.renreria.lisa.modules.patient;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.patient.gui.PatientEditPanel;
import com.renreria.lisa.modules.patient.gui.PatientGuiModule;
import com.renreria.lisa.modules.patient.gui.PatientGuiPanel;
import com.renreria.lisa.modules.patient.gui.PatientInfoPanel;

/** Jobs of the patient view (vet): Edit Owner, the 30 Days search, a search from the Owner/Patient tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PatientJobsTest {

    static PatientGuiModule view;
    static PatientGuiPanel panel;
    static PatientDAO patients;
    static PatientService current;
    static Long rex, rexOwner, tom, tomOwner;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
        view = module("patientgui");
        patients = module("patientdao");
        current = module("patient");
        // getJPanel is called on the event thread through a Callable; the cast works because the
        // view's panel is a PatientGuiPanel.
        panel = (PatientGuiPanel) onEdt(new Callable<JPanel>() { public JPanel call() throws Exception { return view.getJPanel(); } });
        rex = patient("Rex", "Barkley");
        rexOwner = ownerOf(rex);
        tom = patient("Tom", "Cobb");
        tomOwner = ownerOf(tom);
    }

    /**
     * Takes the id of the patient's first owner; patients made by patient(...) have one, and
     * get(0) throws IndexOutOfBoundsException on a patient without owners.
     */
    static Long ownerOf(Long patient) throws Exception {
        return patients.retrievePatient(patient).getOwners().get(0).getId();
    }

    /**
     * Only builds the step; nothing happens until it is passed to onEdt. The parameters are final
     * so the anonymous Act can capture them.
     */
    static Act show(final Long owner, final Long patient, final int tab) {
        return new Act() { public void run() throws Exception {
            current.setCurrentOwnerPatientStudy(owner, patient, null);
            panel.infoTabPane.setSelectedIndex(tab);
        } };
    }

    /** Edit Owner opens the owner editor; the new address is saved on that owner, who keeps the patient. */
    @Test
    public void a_editOwner() throws Exception {
        onEdt(show(rexOwner, rex, 0));
        // The Edit Owner button sits on the view's private ourPatientInfoPanel, reached with
        // field(...); the editor is then found by class with window(...).
        clickLater(((PatientInfoPanel) field(view, "ourPatientInfoPanel")).editOwnerButton);
        final PatientEditPanel edit = window(PatientEditPanel.class, null);
        assertNotNull("owner editor", edit);
        // The new text and the OK click run in one event-thread task, so the editor reads the
        // fields as set here.
        onEdt(new Act() { public void run() {
            edit.ownerFirstNameTextField.setText("Ann");
            edit.ownerAddress1TextField.setText("1 Elm Street");
            edit.okButton.doClick(0);
        } });
        assertFalse("editor closed", edit.isShowing());
        assertEquals("1 Elm Street", patients.retrieveOwner(rexOwner).getOwnerAddress1());
        // Same owner id and still one owner: saving changed the existing owner record and did not
        // attach a new one to Rex.
        assertEquals(rexOwner, ownerOf(rex));
        assertEquals(1, patients.retrievePatient(rex).getOwners().size());
    }

    /** 30 Days finds the patients with studies from the last 30 days, not those merely opened. */
    @Test
    public void b_searchByStudyDate() throws Exception {
        onEdt(new Act() { public void run() throws Exception {
            // Rex gets a study and Tom is only made current afterwards, so Tom is the patient that
            // was merely opened and the search must return Rex alone.
            current.setCurrentOwnerPatientStudy(rexOwner, rex, null);
            current.createStudy();
            current.setCurrentOwnerPatientStudy(tomOwner, tom, null);
        } });
        // The ids are copied from the view's private searchResults list on the event thread, in
        // the same task as the click, so the list is the one this search produced.
        List<Long> found = onEdt(new Callable<List<Long>>() { public List<Long> call() throws Exception {
            panel.lastMonthQSButton.doClick(0);
            List<Long> ids = new ArrayList<Long>();
            for (Object p : (List<?>) field(view, "searchResults")) ids.add(((PatientListDTO) p).getId());
            return ids;
        } });
        assertEquals(java.util.Arrays.asList(rex), found);
    }

    /** A search started from the Owner/Patient tab shows its own results, not the previous list. */
    @Test
    public void c_searchFromOwnerPatientTab() throws Exception {
        // Tab 0 is selected first; the assert below expects the search to move the view to tab 1.
        onEdt(show(tomOwner, tom, 0));
        onEdt(new Act() { public void run() {
            panel.nameSearchTextField.setText("Tom");
            panel.nameSearchGoButton.doClick(0);
        } });
        // The root of the unfiltered tree model is fetched once; its children are read later, on
        // the event thread.
        final TreeNode root = (TreeNode) ((DefaultTreeTableModel) field(view, "searchResultsTreeModelOrig")).getRoot();
        String first = null;
        // Polls up to 100 times at 100 ms, about 10 s, until the tree has a first row. The row's
        // first column is then read as text.
        for (int i = 0; i < 100 && first == null; i++) {
            Thread.sleep(100);
            first = onEdt(new Callable<String>() { public String call() {
                return root.getChildCount() == 0 ? null : String.valueOf(((TreeTableNode) root.getChildAt(0)).getValueAt(0));
            } });
        }
        assertEquals(1, panel.infoTabPane.getSelectedIndex());
        assertEquals("Cobb, Tom", first);
    }
}
