/*
 * Minimal view module for tests. On initialize it reads its weight, puts a label with its module
 * name on its panel and registers itself with the gui module's main view manager. The show and
 * hide callbacks count calls in public fields that tests read directly. It lists gui as its only
 * dependency, and initialize looks that module up.
 */
package com.renreria.lisa.modules.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;

/** A test view: adds itself to the main tabs, weight from modules.txt key "<name>.weight". */
public class SampleView extends Module implements View {
    /**
     * Raised by aboutToShow and justHidden; public so tests can assert how often the view manager
     * notified this view.
     */
    public int shown, hidden;
    private int weight;
    private final JPanel panel = new JPanel();

    public List<String> moduleDependencies() { return Arrays.asList("gui"); }

    public void initialize(Properties p) throws ApplicationException {
        // When the key is missing the weight is 10; a non-numeric value throws
        // NumberFormatException out of initialize.
        weight = Integer.parseInt(p.getProperty(getName() + ".weight", "10"));
        panel.add(new JLabel(getName()));
        ((GuiService) Application.getUtilities().getModuleManager().getModule("gui")).getMainViewManager().addView(this);
    }

    public void destroy() { }
    public void aboutToShow() { shown++; }
    public JPanel getJPanel() { return panel; }
    public void requestUpdate() { }
    /**
     * Always true, so this view never stops the manager from switching away.
     */
    public boolean okayToHide() { return true; }
    public void justHidden() { hidden++; }
    public String getViewName() { return getName(); }
    public String getViewLabel() { return getName(); }
    public Icon getViewIcon() { return null; }
    public int getViewWeight() { return weight; }
}
