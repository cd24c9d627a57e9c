/*
 * Saves an undo stack size of 3 to lisa.props before starting the program. It then runs five
 * counting commands through the active invoker and drives Edit > Undo and Redo. Each step checks
 * both the counter and the enabled state of the two menu items.
 */
package com.renreria.lisa.modules.gui;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JMenuItem;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.invoker.URCommand;

public class UndoRedoTest {
    /**
     * Shared by the test instance and every Step, so it equals the steps executed minus those
     * undone.
     */
    int counter;

    /**
     * execute and redo add one and undo subtracts one, so each click shows up as a change of
     * exactly one.
     */
    class Step extends URCommand {
        public void execute() { counter++; }
        public void undo() { counter--; }
        public void redo() { counter++; }
        public String getName() { return "step"; }
    }

    @Test
    public void editUndoRedoWithTheSavedStackSize() throws Exception {
        // Written before startProgram so the value is present at startup; the file is overwritten,
        // not appended to.
        FileWriter w = new FileWriter(new File(LisaTestSupport.workingFolder(), "lisa.props"));
        w.write("invokergui.maxStackSize=3\n");
        w.close();
        startProgram();
        InvokerService invokers = LisaTestSupport.module("invoker");
        // The saved stack size is in force from startup.
        assertEquals(3, invokers.getActiveInvoker().getMaxStackSize());

        JMenuItem undo = item("edit", "undo"), redo = item("edit", "redo");
        assertFalse(undo.isEnabled());
        for (int i = 0; i < 5; i++) invokers.getActiveInvoker().invoke(new Step());
        assertEquals(5, counter);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // Only the last three steps can be undone.
        for (int i = 0; i < 3; i++) click(undo);
        // 5 − 3 = 2. With a stack of 3, only the last three steps were kept, so the third undo
        // empties the stack and disables Undo.
        assertEquals(2, counter);
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        click(redo);
        // Redo reapplies one step: 2 + 1 = 3, and Undo is enabled again.
        assertEquals(3, counter);
        assertTrue(undo.isEnabled());
    }
}
