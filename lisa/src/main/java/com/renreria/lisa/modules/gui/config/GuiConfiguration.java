/*
 * Registers the application's basic menus with the gui module's menu manager while this module is
 * initialized: top-level File, Edit, Tools and Help menus, plus an Exit item under File. Labels
 * and tooltips come from a resource bundle obtained through the i18n module. Each weight, which
 * sets the menu's position, is read from the supplied properties. The Exit item's listener asks
 * the application to shut down. destroy does nothing.
 */
package com.renreria.lisa.modules.gui.config;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuWrapper;
import com.renreria.lisa.modules.i18n.I18NService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class GuiConfiguration extends Module
{

    /**
     * These names must match the getModule lookups in initialize, and the casts there expect those
     * modules to implement DebuggerService, I18NService and GuiService; a module of another type
     * fails with a ClassCastException.
     */
    public List<String> moduleDependencies()
    {
        return Arrays.asList
                (
                        "gui",
                        "i18n",
                        "debugger"
                );
    }


       /**
         *  This sets up the key menu entries without which the gui is very hard to use.
         */
    public void initialize(Properties p) throws ApplicationException
    {

        // Set up our vars.
        //
        DebuggerService d = (DebuggerService)(Application.getUtilities().getModuleManager().getModule("debugger"));
        I18NService i18n = (I18NService)(Application.getUtilities().getModuleManager().getModule("i18n"));
        // The same bundle base name is passed to registerDefaultRB and getBundle; a change to one
        // must be made to both.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.gui.config.GuiConfigText");
        ResourceBundle rb = i18n.getBundle("com.renreria.lisa.modules.gui.config.GuiConfigText");


        // Look up the GUI module.
        //
        ModuleManager mm = Application.getUtilities().getModuleManager();
        // This check runs only when the JVM has assertions enabled.
        assert mm!= null;
        GuiService gui = (GuiService)mm.getModule("gui");

        d.logMessage(this, "Adding fixed entries into the menu system.");


        // Add the standard menus placeholders.
        //
        MenuWrapper mw = null;

        // Add the File menu.
        //
        mw = new MenuWrapper(rb.getString("filemenu.label"));       // The default label.
        // Each weight key must be present and hold an integer: a missing key gives parseInt a
        // null, and any other non-integer value also throws NumberFormatException, so initialize
        // fails.
        mw.setWeight(Integer.parseInt(p.getProperty("__global__.menu.file.weight")));
        // An empty menu path makes this a top-level menu.
        mw.setMenuPath("");
        mw.setName("file");
        mw.setMnemonic(KeyEvent.VK_F);          // Alt-F (for File)
        mw.setToolTipText(rb.getString("filemenu.tooltip"));                  // Default tooltip
        mw.getAccessibleContext().setAccessibleDescription(rb.getString("filemenu.tooltip"));
        gui.getMenuManager().registerMenuHelper(mw);


        // Add the Edit menu.
        //
        mw = new MenuWrapper(rb.getString("editmenu.label"));       // The default label.
        mw.setWeight(Integer.parseInt(p.getProperty("__global__.menu.edit.weight")));
        mw.setMenuPath("");
        mw.setName("edit");
        mw.setMnemonic(KeyEvent.VK_E);          // Alt-E (for Edit)
        mw.setToolTipText(rb.getString("editmenu.tooltip"));                  // Default tooltip
        mw.getAccessibleContext().setAccessibleDescription(rb.getString("editmenu.tooltip"));
        gui.getMenuManager().registerMenuHelper(mw);


        // Add the Tools menu.
        //
        mw = new MenuWrapper(rb.getString("toolsmenu.label"));      // The default label.
        mw.setName("tools");
        mw.setMenuPath("");
        mw.setWeight(Integer.parseInt(p.getProperty("__global__.menu.tools.weight")));
        mw.setToolTipText(rb.getString("toolsmenu.tooltip"));               // Default tooltip
        mw.getAccessibleContext().setAccessibleDescription(rb.getString("toolsmenu.tooltip"));
        mw.setMnemonic(KeyEvent.VK_T);          // Alt-T (for Tools)
        gui.getMenuManager().registerMenuHelper(mw);


        // The Help menu registration.
        //
        mw = new MenuWrapper(rb.getString("helpmenu.label"));       // The default label.
        mw.setWeight(Integer.parseInt(p.getProperty("__global__.menu.help.weight")));
        mw.setMenuPath("");
        mw.setName("help");
        mw.setMnemonic(KeyEvent.VK_H);          // Alt-H (for Help)
        mw.setToolTipText(rb.getString("helpmenu.tooltip"));             // Default tooltip
        mw.getAccessibleContext().setAccessibleDescription(rb.getString("helpmenu.tooltip"));
        gui.getMenuManager().registerMenuHelper(mw);


        // The Exit Menu Item that is added under the File menu.
        //
        MenuItemWrapper mi;
        mi = new MenuItemWrapper(rb.getString("filemenu.exititem.label"), KeyEvent.VK_E);
        mi.setWeight(Integer.parseInt(p.getProperty("__global__.menu.file.exit.weight")));
        mi.setName("exit");
        // The path "file" refers to the name given to the File menu above, so renaming that menu
        // also requires changing this path.
        mi.setMenuPath("file");
        mi.setToolTipText(rb.getString("filemenu.exititem.tooltip"));
        mi.getAccessibleContext().setAccessibleDescription(rb.getString("filemenu.exititem.tooltip"));
        mi.addActionListener(new ApplicationExit());
        gui.getMenuManager().registerMenuHelper(mi);

    }

    /**
     * The listener ignores the event and only requests shutdown, so clicking Exit goes through the
     * application's shutdown handling.
     */
    public class ApplicationExit implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Application.getUtilities().requestApplicationShutdown();
        }
    }

    /**
     * No cleanup is done here; the menus registered in initialize are not removed.
     */
    public void destroy() throws ApplicationException
    {
    }

}
