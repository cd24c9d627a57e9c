package com.renreria.lisa.modules.layout;

import static com.renreria.lisa.LisaTestSupport.click;
import static com.renreria.lisa.LisaTestSupport.field;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;


import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.layout.editor.LayoutEditorModule;
import com.renreria.lisa.modules.layout.editor.LayoutEditorPanel;

/** Edit > Layout Editor: a new layout with one placeholder is saved, then read back from the database. */
public class LayoutEditorTest {
    static boolean started;

    static void start() throws Exception {
        if (!started) LisaTestSupport.startProgram();
        started = true;
    }

    @Test
    public void savesANewLayoutAndReadsItBack() throws Exception {
        start();
        LayoutService layouts = LisaTestSupport.module("layout");
        // the 1x1 layout of DefaultLayoutModule
        assertEquals(Collections.singleton("default"), layouts.getLayout("default").getPlaceholderNames());

        LayoutEditorModule editor = LisaTestSupport.module("layouteditor");
        click(LisaTestSupport.item("edit", "editlayouts"));
        final LayoutEditorPanel panel = field(editor, "ourPanel");
        click(panel.newLayoutButton);
        // the placeholder's label, grouped enhancement (none) and acquire order (0), then the layout's name
        LisaTestSupport.dialogs(LisaTestSupport.press(panel.newPlaceholderButton), new LisaTestSupport.Fill() {
            public void in(javax.swing.JDialog d) { LisaTestSupport.find(d, javax.swing.JTextField.class).setText("UL"); }
        }, "OK", null, "OK", null, "OK");
        LisaTestSupport.dialogs(LisaTestSupport.press(panel.saveAsButton), new LisaTestSupport.Fill() {
            public void in(javax.swing.JDialog d) { LisaTestSupport.find(d, javax.swing.JTextField.class).setText("Test Layout"); }
        }, "OK");

        assertTrue(layouts.isLayoutRegistered("Test Layout"));
        assertEquals(Collections.singleton("UL"), layouts.getLayout("Test Layout").getPlaceholderNames());
        assertNotNull(layouts.getLayoutSchematic("Test Layout"));

        // forget the layout and read the saved ones again, as at the next start
        ((Map<?, ?>) field(editor, "savedLayouts")).clear();
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            editor.clusterPropertiesAvailable();
        } });
        Layout l = layouts.getLayout("Test Layout");
        assertEquals(Collections.singleton("UL"), l.getPlaceholderNames());
        assertEquals(0, l.getPlaceholder("UL").getAcquireOrder());
        // painted with no message (an exception report would stay unanswered and fail the call)
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() {
            panel.paintImmediately(panel.getVisibleRect());
        } });
    }

    /** Saving another layout moves the saved ones to other numbered slots; each is still read back as itself. */
    @Test
    public void savedLayoutsReadBackAfterTheyMoveToOtherSlots() throws Exception {
        start();
        final LayoutEditorModule editor = LisaTestSupport.module("layouteditor");
        click(LisaTestSupport.item("edit", "editlayouts"));
        LayoutEditorPanel panel = field(editor, "ourPanel");
        // saved in the order Layout C, Layout B; Layout A then comes first, so both move one slot on
        save(panel, "Layout B", "B1");
        save(panel, "Layout C", "C1");
        reload(editor);
        save(panel, "Layout A", "A1");
        reload(editor);
        Map<?, ?> saved = (Map<?, ?>) field(editor, "savedLayouts");
        for (String n : new String[] { "A", "B", "C" }) {
            Layout l = (Layout) saved.get("Layout " + n);
            assertNotNull("Layout " + n + " in " + saved.keySet(), l);
            assertEquals(Collections.singleton(n + "1"), l.getPlaceholderNames());
        }
    }

    /** A new layout with one placeholder, saved under this name. */
    static void save(LayoutEditorPanel panel, final String name, final String placeholder) throws Exception {
        click(panel.newLayoutButton);
        LisaTestSupport.dialogs(LisaTestSupport.press(panel.newPlaceholderButton), new LisaTestSupport.Fill() {
            public void in(javax.swing.JDialog d) { LisaTestSupport.find(d, javax.swing.JTextField.class).setText(placeholder); }
        }, "OK", null, "OK", null, "OK");
        LisaTestSupport.dialogs(LisaTestSupport.press(panel.saveAsButton), new LisaTestSupport.Fill() {
            public void in(javax.swing.JDialog d) { LisaTestSupport.find(d, javax.swing.JTextField.class).setText(name); }
        }, "OK");
    }

    /** Forgets the layouts and reads the saved ones again, as at the next start. */
    static void reload(final LayoutEditorModule editor) throws Exception {
        ((Map<?, ?>) field(editor, "savedLayouts")).clear();
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            editor.clusterPropertiesAvailable();
        } });
    }
}
