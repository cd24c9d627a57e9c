/*
 * Exercises the list service on its built-in species, breed, body part and breed registry lists,
 * then drives the Edit > Add species/breed dialog to add and delete user species and breeds. The
 * list contents are checked after each step and again after the stored lists are read back. The
 * dialog is worked on the event thread by text field index and button text, while values() reads
 * the resulting lists.
 */
package com.renreria.lisa.modules.list;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.properties.PropertiesListener;

public class SpeciesBreedTest {
    /**
     * Set inside the test after startProgram, so values() works only from that point on.
     */
    ListService lists;

    /**
     * Keeps only the display values of generateList, in its order; a null parent is used here to
     * ask for the whole list.
     */
    List<String> values(String type, String parent) throws Exception {
        List<String> out = new ArrayList<String>();
        for (KeyValueListItem i : lists.generateList(type, parent)) out.add(i.getValue());
        return out;
    }

    /** Types into the text field at this index and presses the button with this text. */
    static void add(final JDialog d, final int field, final String text, final String button) throws Exception {
        onEdt(new Act() { public void run() {
            all(d.getContentPane(), JTextField.class).get(field).setText(text);
            button(d.getContentPane(), button).doClick();
        } });
    }

    static void select(final JComboBox box, final String value) throws Exception {
        onEdt(new Act() { public void run() {
            // Scans every item, so with several matches the last one stays selected, and with none
            // the selection is left as it was.
            for (int i = 0; i < box.getItemCount(); i++) if (value.equals(box.getItemAt(i).toString())) box.setSelectedIndex(i);
        } });
    }

    @Test
    public void vetListsAndUserSpeciesBreeds() throws Exception {
        startProgram();
        lists = LisaTestSupport.module("list");
        assertTrue(values("species", null).containsAll(java.util.Arrays.asList("Feline", "Equine", "Canine", "Other")));
        // Breeds are filtered by their species key: L-80700 is Canine (see below), so its breeds
        // differ from those under L-80A00.
        assertTrue(values("breed", "L-80700").contains("Bizanian Hound"));
        assertFalse(values("breed", "L-80A00").contains("Bizanian Hound"));
        assertEquals("Canine", lists.findKey("species", "L-80700"));
        assertTrue(values("bodypart", null).contains("Cervical spine"));
        assertTrue(values("breedregistry", null).contains("AKC"));

        // Edit > Add species/breed: two species, a breed of the first, then the first is deleted.
        click(item("edit", "addspeciesbreed"));
        final JDialog d = window(JDialog.class, "Species and Breeds");
        // Index 0 is the species text field and index 1 the breed field, in the content pane's
        // order.
        add(d, 0, "Parrot", "Add species");
        add(d, 0, "Turtle", "Add species");
        List<JComboBox> boxes = all(d.getContentPane(), JComboBox.class);
        select(boxes.get(0), "Parrot");
        add(d, 1, "Macaw", "Add breed");
        assertTrue(values("species", null).contains("Parrot"));
        // The test expects the first user species to be keyed NON-DCM-0, with Macaw as its only
        // breed.
        assertEquals(java.util.Arrays.asList("Macaw"), values("breed", "NON-DCM-0"));

        // The second combo box picks the species to delete, apart from the first one used for
        // adding breeds.
        select(boxes.get(1), "Parrot");
        click((JButton) button(d.getContentPane(), "Delete species"));
        assertFalse(values("species", null).contains("Parrot"));
        assertTrue(values("species", null).contains("Turtle"));
        // Deleting a species also empties its breed list.
        assertTrue(values("breed", "NON-DCM-0").isEmpty());

        // Reading back the stored lists gives the same entries.
        ((PropertiesListener) LisaTestSupport.module("userspeciesbreed")).clusterPropertiesAvailable();
        assertFalse(values("species", null).contains("Parrot"));
        assertTrue(values("species", null).contains("Turtle"));
        assertFalse(values("breed", null).contains("Macaw"));

        // A species added after a delete gets a key no other species has.
        add(d, 0, "Lizard", "Add species");
        List<String> keys = new ArrayList<String>();
        for (KeyValueListItem i : lists.generateList("species", null)) keys.add(i.getKey());
        // A HashSet drops duplicates, so equal sizes mean every key is distinct; the key list is
        // the failure message.
        assertEquals(keys.toString(), keys.size(), new java.util.HashSet<String>(keys).size());
    }
}
