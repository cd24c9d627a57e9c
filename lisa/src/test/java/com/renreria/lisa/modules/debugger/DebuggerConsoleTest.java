package com.renreria.lisa.modules.debugger;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;

public class DebuggerConsoleTest {

    @Test
    public void helpDebuggerShowsFiltersAndCloses() throws Exception {
        startProgram("debugger.enabled=true");
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) item("help", "debugger");
        click(item);
        final DebuggerForm form = window(DebuggerForm.class, null);
        assertNotNull(form);
        // Only messages logged while the console is open are shown.
        ((DebuggerService) LisaTestSupport.module("debugger")).logMessage("gui", "hello");

        // The icon module's debug menu is on the console; its item logs the cache counts.
        JMenu icons = null;
        for (int i = 0; i < form.debuggerMenuBar.getMenuCount(); i++)
            if ("Icons".equals(form.debuggerMenuBar.getMenu(i).getText())) icons = form.debuggerMenuBar.getMenu(i);
        click(icons.getItem(0));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertTrue(form.messageTextArea.getText().contains("gui:hello"));
        assertTrue(form.messageTextArea.getText().contains("icon:IconGenerator Caching Information"));

        // Filtering on one module shows only its lines, without the name prefix.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                form.messageFilterComboBox.setSelectedItem("icon");
                form.applyFilterButton.doClick();
            }
        });
        String shown = form.messageTextArea.getText();
        assertTrue(shown.contains("IconGenerator Caching Information"));
        assertFalse(shown.contains("icon:"));
        assertFalse(shown.contains("hello"));

        // Unchecking the menu item closes the console.
        click(item);
        assertFalse(form.isDisplayable());
        assertFalse(item.isSelected());

        // A message logged just before the console closes is dropped without an error.
        click(item);
        final DebuggerService debugger = LisaTestSupport.module("debugger");
        final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            onEdt(new Act() { public void run() { debugger.logMessage("gui", "bye"); item.doClick(0); } });
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", uncaught.toString());
    }
}
