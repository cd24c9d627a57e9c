package com.renreria.lisa.modules.layout;

import static com.renreria.lisa.LisaTestSupport.click;
import static com.renreria.lisa.LisaTestSupport.field;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;

import javax.swing.SwingUtilities;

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
        LisaTestSupport.MessageWatcher watcher = new LisaTestSupport.MessageWatcher("UL", "0", "Test Layout");
        click(LisaTestSupport.menuItem("editlayouts"));
        final LayoutEditorPanel panel = (LayoutEditorPanel) field(editor, "ourPanel");
        click(panel.newLayoutButton);
        click(panel.newPlaceholderButton);
        click(panel.saveAsButton);

        assertTrue(layouts.isLayoutRegistered("Test Layout"));
        assertEquals(Collections.singleton("UL"), layouts.getLayout("Test Layout").getPlaceholderNames());
        assertNotNull(layouts.getLayoutSchematic("Test Layout"));

        // forget the layout and read the saved ones again, as at the next start
        ((Map<?, ?>) field(editor, "savedLayouts")).clear();
        editor.clusterPropertiesAvailable();
        Layout l = layouts.getLayout("Test Layout");
        assertEquals(Collections.singleton("UL"), l.getPlaceholderNames());
        assertEquals(0, l.getPlaceholder("UL").getAcquireOrder());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.repaint();
            }
        });
        Thread.sleep(500);
        watcher.finish();
        assertEquals(Collections.emptyList(), watcher.exceptions());
    }
}
