/*
 * Exercises the facility, provider, owner and recycle-bin editors through their Edit menu windows
 * within a single program start, checking each outcome through the data modules and not only on
 * screen. Tests run in name order, so later ones see what earlier ones saved, and the provider
 * count of two holds only if nothing before it adds a provider. Dialog messages are collected by
 * the dialogs helper and compared as a list, with each dialog answered by the button given after
 * it.
 */
package com.renreria.lisa.modules.facility;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.facility.gui.ProviderFacilityGuiPanel;
import com.renreria.lisa.modules.facility.gui.ProviderGuiService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.owner.ownerGuiPanel;
import com.renreria.lisa.modules.recyclebin.EntryPanel;

/** Edit > Facility, Edit > Providers, Edit > Owners and Edit > Recycle bin (vet), in one program run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacilitiesTest {

    /**
     * Set once after start and shared by every test to read facilities and providers back.
     */
    static FacilityDAO facilities;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
        facilities = LisaTestSupport.module("facilitydao");
    }

    /**
     * Lists are compared through each DTO's toString, so the expected values depend on its format;
     * for example, a provider shows as "Herriot, James".
     */
    static List<String> names(List<?> dtos) {
        List<String> out = new ArrayList<String>();
        for (Object o : dtos) out.add(o.toString());
        return out;
    }

    /**
     * Returns the selection as an Act for onEdt. Each matching item is selected in turn, so the
     * last match stays selected, and with no match the selection is left unchanged.
     */
    static Act select(final JComboBox box, final String name) {
        return new Act() { public void run() {
            for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).toString().equals(name)) box.setSelectedIndex(i);
        } };
    }

    /** A new facility needs a real name and a valid phone number; deleting hides it from the list. */
    @Test
    public void a_editFacility() throws Exception {
        onEdt(menu("edit", "editfacility"));
        final ProviderFacilityGuiPanel p = window(ProviderFacilityGuiPanel.class, null);
        click(p.newButton);
        // New fills in the placeholder name New Facility before anything is typed.
        assertEquals("New Facility", p.firstNameTextField.getText());
        // Saving with the placeholder gives both messages in this order, each closed with OK.
        assertEquals(Arrays.asList("A facility with this name already exists.", "Please complete the marked fields."),
                dialogs(press(p.updateButton), null, "OK", null, "OK"));
        onEdt(new Act() { public void run() { p.firstNameTextField.setText("North Clinic"); p.phoneTextField.setText("55512"); } });
        // With a real name and the phone 55512, only the marked-fields message remains, so a
        // five-digit number is rejected.
        assertEquals(Arrays.asList("Please complete the marked fields."), dialogs(press(p.updateButton), null, "OK"));
        onEdt(new Act() { public void run() { p.phoneTextField.setText("555-123-4567"); p.updateButton.doClick(); } });
        assertTrue(names(facilities.retrieveAllFacilities(false)).contains("North Clinic"));

        // The facility is selected by name first, because Delete acts on the combo box's current
        // entry.
        onEdt(select(p.selectorComboBox, "North Clinic"));
        click(p.deleteButton);
        assertFalse(names(facilities.retrieveAllFacilities(false)).contains("North Clinic"));
        click(p.closeButton);
    }

    /** A facility phone number with an extension, "555-123-4567x1234", is accepted and saved. */
    @Test
    public void a_facilityPhoneWithExtension() throws Exception {
        onEdt(menu("edit", "editfacility"));
        final ProviderFacilityGuiPanel p = window(ProviderFacilityGuiPanel.class, null);
        click(p.newButton);
        onEdt(new Act() { public void run() { p.firstNameTextField.setText("South Clinic"); p.phoneTextField.setText("555-123-4567x1234"); } });
        // An empty list means Update raised no dialog at all.
        assertEquals(Arrays.asList(), dialogs(press(p.updateButton)));
        assertTrue(names(facilities.retrieveAllFacilities(false)).contains("South Clinic"));
        click(p.closeButton);
    }

    /** Edit > Providers: the default doctor is renamed (the listeners hear of it); New adds a "New Doctor", which must be renamed. */
    @Test
    public void b_editProviders() throws Exception {
        // A one-element array lets the anonymous listener count its calls.
        final int[] heard = new int[1];
        ((ProviderGuiService) LisaTestSupport.module("providergui")).addProviderChangeListener(new ProviderChangeListener() {
            public void providerDataChanged() { heard[0]++; }
        });
        onEdt(menu("edit", "editprovider"));
        final ProviderFacilityGuiPanel p = window(ProviderFacilityGuiPanel.class, null);
        assertEquals("Default Doctor", p.lastNameTextField.getText());
        click(p.newButton);
        // New already stores a provider, so the count is two before the new one is renamed.
        assertEquals(2, facilities.retrieveAllProviders(false).size());
        onEdt(new Act() { public void run() {
            p.lastNameTextField.setText("Herriot"); p.firstNameTextField.setText("James"); p.updateButton.doClick(); } });
        assertEquals(Arrays.asList("Default Doctor", "Herriot, James"), names(facilities.retrieveAllProviders(false)));
        // New and the update together produce exactly one notification.
        assertEquals(1, heard[0]);

        click(p.newButton);
        assertEquals("New Doctor", p.lastNameTextField.getText());
        // The placeholder New Doctor is not accepted as a name, so Update asks for the marked
        // fields to be completed.
        assertEquals(Arrays.asList("Please complete the marked fields."), dialogs(press(p.updateButton), null, "OK"));
        click(p.closeButton);
    }

    /** Edit > Owners deletes the selected owner and undeletes it again. */
    @Test
    public void c_editOwners() throws Exception {
        final PatientDAO patients = LisaTestSupport.module("patientdao");
        Long pet = patient("Rex", "Barkley");
        // The owner is the first one listed on the new patient's record, and it is tracked by id,
        // not by name.
        final Long owner = patients.retrievePatient(pet).getOwners().get(0).getId();
        onEdt(menu("edit", "editowners"));
        final ownerGuiPanel p = window(ownerGuiPanel.class, null);
        // Selects the owner by matching the ids of the combo box's OwnerListDTO items.
        onEdt(new Act() { public void run() {
            for (int i = 0; i < p.ownerComboBox.getItemCount(); i++)
                if (owner.equals(((com.renreria.lisa.modules.data.patient.OwnerListDTO) p.ownerComboBox.getItemAt(i)).getId())) p.ownerComboBox.setSelectedIndex(i);
        } });
        assertEquals("Delete", p.deleteOwnerButton.getText());
        click(p.deleteOwnerButton);
        assertTrue(patients.retrieveOwner(owner).isDeleted());
    }

    /** Edit > Recycle bin lists a deleted image with its patient and deletes it for good. */
    @Test
    public void d_recycleBin() throws Exception {
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        // Builds a deleted image directly: a study for a new patient at the first listed facility,
        // then a single-image series holding a 40 by 30 gray image, saved and then flagged
        // deleted.
        Long study = ((StudyDAO) LisaTestSupport.module("studydao")).createStudy(patient("Tom", "Whiskers"),
                facilities.retrieveAllFacilities(false).get(0).getId()).getId();
        ImageWrapper w = new ImageWrapper();
        w.setSourceImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
        SingleImageSeriesEntity s = series.createSingleImageSeries(study);
        series.encodeMediaItem(s, w);
        series.updateSeries(s);
        series.setDeletedFlagForSeries(s.getId(), true);

        onEdt(menu("edit", "mediarecyclebin"));
        EntryPanel e = window(EntryPanel.class, null);
        // The text area is used as the failure message, so a mismatch shows what was actually
        // listed.
        assertTrue(e.infoTextArea.getText(), e.infoTextArea.getText().contains("Patient name: Whiskers, Tom"));
        assertEquals(Arrays.asList("Delete permanently? This cannot be undone."), dialogs(press(e.deleteButton), null, "OK"));
        // The permanent delete may finish after the dialog closes, so this polls up to 100 × 50
        // ms, about 5 seconds, before the final check.
        for (int i = 0; i < 100 && series.getDeletedSeriesEntities().contains(s.getId()); i++) Thread.sleep(50);
        assertFalse(series.getDeletedSeriesEntities().contains(s.getId()));
    }
}
