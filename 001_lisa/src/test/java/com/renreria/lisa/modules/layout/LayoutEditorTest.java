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

    @Test
    public void savesANewLayoutAndReadsItBack() throws Exception {
        LisaTestSupport.startProgram();
        LayoutService layouts = LisaTestSupport.module("layout");
        // the 1x1 layout of DefaultLayoutModule
        assertEquals(Collections.singleton("default"), layouts.getLayout("default").getPlaceholderNames());

        LayoutEditorModule editor = LisaTestSupport.module("layouteditor");
        click(LisaTestSupport.item("edit", "editlayouts"));
        final LayoutEditorPanel panel = (LayoutEditorPanel) field(editor, "ourPanel");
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
}
