package com.renreria.lisa.modules.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import com.renreria.lisa.core.Application;

/** The modules.txt lines the GUI tests share, and lookups in the running Swing tree. */
public class GuiTestKit {
    static final String P = "load.%s=com.renreria.lisa.modules.%s\n";
    public static final String BASE =
        String.format(P, "debugger", "debugger.DebuggerModule") + "debugger.enabled=true\n"
        + String.format(P, "database", "database.DatabaseModule")
        + String.format(P, "orm", "database.orm.OrmModule")
        + String.format(P, "properties", "properties.PropertiesModule")
        + "properties.filename=lisa.props\nproperties.global_label=__global__\n"
        + String.format(P, "format", "format.FormatModule") + "app.format=vet\n"
        + String.format(P, "mode", "mode.ModeModule") + "database.primary.startserver=true\n"
        + String.format(P, "tray", "mode.TrayModule")
        + String.format(P, "i18n", "i18n.I18NModule")
        + String.format(P, "invoker", "invoker.InvokerModule")
        + String.format(P, "invokergui", "invoker.DefaultInvokerGuiModule")
        + String.format(P, "list", "list.ListModule")
        + String.format(P, "gui", "gui.GuiModule")
        + String.format(P, "guitabs", "gui.tabs.TabbedViewsModule")
        + String.format(P, "menu", "gui.menu.MenuModule")
        + String.format(P, "windowview", "gui.windowview.WindowViewModule")
        + String.format(P, "guiconfig", "gui.config.GuiConfiguration")
        + "__global__.menu.file.weight=1\n__global__.menu.edit.weight=2\n__global__.menu.tools.weight=30\n"
        + "__global__.menu.help.weight=100\n__global__.menu.file.exit.weight=100\n"
        + String.format(P, "lookfeel", "gui.lookfeel.LookFeel")
        + String.format(P, "icon", "gui.icongenerator.IconGeneratorModule")
        + String.format(P, "pngicons", "gui.icons.PNGIconsModule")
        + String.format(P, "iconhelper", "gui.iconhelpers.IconHelperModule")
        + String.format(P, "parameters", "gui.parameter.GuiParameterModule")
        + String.format(P, "preferences", "gui.preferences.PreferenceModule")
        + String.format(P, "preferencegui", "gui.preferences.PreferenceGuiModule")
        + String.format(P, "viewa", "gui.SampleView") + "viewa.weight=10\n";

    /** The menu item reached through these component names from the main menu bar. */
    public static JMenuItem item(String... names) {
        JMenuBar bar = Application.getJFrame().getJMenuBar();
        Component c = null;
        for (int i = 0; i < bar.getMenuCount() && c == null; i++) {
            if (names[0].equals(bar.getMenu(i).getName())) c = bar.getMenu(i);
        }
        for (int n = 1; n < names.length && c != null; n++) {
            Component next = null;
            for (Component k : ((JMenu) c).getMenuComponents()) {
                if (names[n].equals(k.getName())) next = k;
            }
            c = next;
        }
        return (JMenuItem) c;
    }

    /** Clicks on the event thread and waits. */
    public static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(); } });
    }

    public static <T extends Window> T window(Class<T> type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Starts a thread that presses the button with this text in the next message dialog. */
    public static Thread answer(final String text) {
        Thread t = new Thread() {
            public void run() {
                try {
                    JDialog d = window(JDialog.class, 10000);
                    final AbstractButton b = button(d, text);
                    SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
                } catch (InterruptedException e) { }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }
}
