/*
 * Starts the program with two extra SampleView modules under the keys viewa and viewb, then checks
 * the main frame's menus and view switching in one test. Menus are read by index and compared by
 * name in order, and single items are looked up by menu and item name. For switching, the test
 * asks the gui module's view manager to show each view and reads the counters that SampleView
 * keeps.
 */
package com.renreria.lisa.modules.gui;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.Application;

public class MainWindowTest {

    @Test
    public void mainWindowShowsMenusAndTabs() throws Exception {
        // Both keys name the same class, so the two views differ only by the module name each one
        // is fetched by below.
        startProgram("load.viewa=com.renreria.lisa.modules.gui.SampleView", "load.viewb=com.renreria.lisa.modules.gui.SampleView");
        JFrame frame = Application.getJFrame();
        assertTrue(frame.isVisible());

        // Top-level menus in weight order, labelled from the GuiConfigText bundle.
        JMenuBar bar = frame.getJMenuBar();
        List<String> names = new ArrayList<String>();
        // getName is the component name, not the label: the list holds the internal names, and
        // getText below gives the shown text.
        for (int i = 0; i < bar.getMenuCount(); i++) names.add(bar.getMenu(i).getName());
        assertEquals(Arrays.asList("file", "edit", "drivers", "preview", "tools", "help"), names);
        assertEquals("File", bar.getMenu(0).getText());
        assertEquals("Exit", item("file", "exit").getText());
        assertNotNull(item("tools", "options"));
        assertNotNull(item("tools", "languageSelection"));
        assertNotNull(item("edit", "undo"));

        // Switching views hides the one shown and shows the other.
        GuiService gui = LisaTestSupport.module("gui");
        SampleView a = LisaTestSupport.module("viewa"), b = LisaTestSupport.module("viewb");
        assertTrue(gui.getMainViewManager().showView("viewb"));
        assertTrue(b.getJPanel().isShowing());
        assertTrue(gui.getMainViewManager().showView("viewa"));
        // Exactly one justHidden on viewb and one aboutToShow on viewa; a second call on either
        // would mean the switch notified a view twice.
        assertEquals(1, b.hidden);
        assertEquals(1, a.shown);
        assertEquals("viewa", gui.getMainViewManager().getCurrentViewName());
    }
}
