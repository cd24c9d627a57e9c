/*
 * Drives the Tools > Options dialog and a color parameter through Swing. It checks that an edited
 * stack size reaches the active invoker only on OK, and that a color pick is reported exactly
 * once. The program starts once for the whole class, so both tests share one set of modules. The
 * 16 asserted after Cancel is the stack size before any commit in this run.
 */
package com.renreria.lisa.modules.gui;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JColorChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.gui.parameter.GuiParameter;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterColor;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceForm;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;

public class OptionsDialogTest {

    /**
     * Depth-first search, in component order, for the first JTextField under c; returns null when
     * there is none. A nested container that holds a match is searched twice: once to test it and
     * once to return the result.
     */
    static JTextField textField(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField) return (JTextField) k;
            if (k instanceof Container && textField((Container) k) != null) return textField((Container) k);
        }
        return null;
    }

    /** Opens Tools > Options, types the undo stack size and presses OK or Cancel. */
    static void setStackSize(final String size, String button) throws Exception {
        click(item("tools", "options"));
        final PreferenceForm form = window(PreferenceForm.class, null);
        // The General page is expected first, because the first text field found in prefPanel is
        // taken to be the stack size field.
        assertEquals("General", ((PreferenceSet) form.navList.getModel().getElementAt(0)).getTitle());
        assertEquals("OK", form.okButton.getText());
        // The text is set and the field's action is fired on the event thread, and the test waits
        // for both, so the form has seen the value before OK or Cancel is clicked.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JTextField f = textField(form.prefPanel);
                f.setText(size);
                f.postActionEvent();
            }
        });
        // Any button name other than "OK" presses Cancel.
        click("OK".equals(button) ? form.okButton : form.cancelButton);
        // Either button must close the dialog.
        assertFalse(form.isVisible());
    }

    @BeforeClass
    public static void start() throws Exception {
        startProgram();
    }

    @Test
    public void okCommitsAndCancelDrops() throws Exception {
        InvokerService invokers = LisaTestSupport.module("invoker");
        PropertiesService props = LisaTestSupport.module("properties");

        // Cancel must leave the stack size at its earlier value.
        setStackSize("40", "Cancel");
        assertEquals(16, invokers.getActiveInvoker().getMaxStackSize());

        setStackSize("40", "OK");
        assertEquals(40, invokers.getActiveInvoker().getMaxStackSize());
        // OK also stores the value as the string property maxStackSize of the invokergui module,
        // the same key UndoRedoTest writes to lisa.props before startup.
        assertEquals("40", props.getProperty(LisaTestSupport.module("invokergui"), "maxStackSize"));

        // The dialog opens again after a commit (its tree is rebuilt each time).
        setStackSize("25", "OK");
        assertEquals(25, invokers.getActiveInvoker().getMaxStackSize());
    }

    @Test
    public void colorPickedAfterSettingTheSameColorIsReported() throws Exception {
        GuiParameterService params = LisaTestSupport.module("parameters");
        // The parameter is made by type name through the service and cast to the color type; its
        // initial value is RED.
        final GuiParameterColor color = (GuiParameterColor) params.GUIParameterFactory("GuiParameterColor", "Color", null, 0, true);
        color.setInitialValue(Color.RED);
        final int[] changes = {0};
        color.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(GuiParameterData data, boolean adjusting) { changes[0]++; }
        });
        // Both steps run on the event thread. RED is set again through setValue, and then the
        // chooser is moved to BLUE; the later change must still reach the parameter.
        onEdt(new Act() { public void run() throws Exception {
            JColorChooser chooser = find(((GuiParameter) color).getJPanel(), JColorChooser.class);
            color.setValue(Color.RED, false, false);
            chooser.setColor(Color.BLUE); // the user picks blue
        } });
        assertEquals(Color.BLUE, color.getValue());
        // One change in total: setting RED again must not be counted, and the chooser change must
        // be counted once, not twice.
        assertEquals(1, changes[0]);
    }
}
