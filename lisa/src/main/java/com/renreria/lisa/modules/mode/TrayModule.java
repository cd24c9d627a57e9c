/*
 * Decides at start-up whether the application window is shown or replaced by a system tray icon.
 * initialize fetches the debugger, i18n, format and mode modules, loads the TrayText bundle and
 * registers for application go events. The module manager later calls processGoVisual, which
 * installs the icon through setupSystemTray only in network tray mode. The icon's menu lets the
 * user reopen the window or request shutdown, and its label, image and tooltip differ between vet
 * and other formats.
 */
package com.renreria.lisa.modules.mode;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class TrayModule extends Module implements ApplicationGoListener {
	private DebuggerService bug;
	private I18NService i18n;
	private FormatService formatService;	
	private ResourceBundle myBundle = null;
	/**
	 * Null until setupSystemTray adds an icon to the tray, and set back to null if adding fails;
	 * processGoVisual reads it to decide whether to hide the window.
	 */
	private TrayIcon trayIcon;
	private ModeService modeService;	
	
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger", "gui", "format", "i18n", "mode");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService)moduleManager.getModule("debugger");
		i18n = (I18NService)moduleManager.getModule("i18n");
		formatService = (FormatService)moduleManager.getModule("format");
		modeService = (ModeService)moduleManager.getModule("mode");
		
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.mode.TrayText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.mode.TrayText");	
		
		//register with application go system
		moduleManager.registerApplicationGoListener(this);		
	}

	@Override
	public void destroy() throws ApplicationException {
	}
	
	/**
	 * Builds the popup menu and icon and adds the icon to the tray; it does nothing when the
	 * platform has no system tray. It reads myBundle and formatService, so initialize must have
	 * run first.
	 */
	public void setupSystemTray() {
		if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            MouseListener mouseListener = new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent event) {
				}
				@Override
				public void mouseEntered(MouseEvent event) {
				}
				@Override
				public void mouseExited(MouseEvent event) {
				}
				@Override
				public void mousePressed(MouseEvent event) {
				}
				@Override
				public void mouseReleased(MouseEvent event) {
				}        
            };
            ActionListener listenerExit = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.getInstance().requestApplicationShutdown();
                }
            };
            ActionListener listenerOpen = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.getInstance().setVisible(true);
                }
            };            
            PopupMenu popup = new PopupMenu();
            // Exit is added first and labelled with a fixed string, while the open item below
            // takes its label from the bundle.
            MenuItem defaultItem = new MenuItem("Exit");
            defaultItem.addActionListener(listenerExit);
            popup.add(defaultItem);

            MenuItem openItem;
            Image image;
            String toolTip;
            
            // Vet format uses the tray.*.vet bundle keys and one image, and any other format uses
            // the tray.*.dental keys and another. Both images are resources looked up relative to
            // the Application class.
            if (formatService.isVetFormat()) {
                openItem = new MenuItem(myBundle.getString("tray.menu.vet"));
            	image = Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png"));
            	toolTip = myBundle.getString("tray.tooltip.vet");
            } else {
                openItem = new MenuItem(myBundle.getString("tray.menu.dental"));
            	image = Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png"));
            	toolTip = myBundle.getString("tray.tooltip.dental");
            }
            openItem.addActionListener(listenerOpen);
            popup.add(openItem);
                
            trayIcon = new TrayIcon(image, toolTip, popup);
            
            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            };
            // Auto-size scales the image to the tray's icon size, whatever the size of the loaded
            // file.
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(listener);
            trayIcon.addMouseListener(mouseListener);
            
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                bug.logMessage(this, "Tray icon cound not be loaded.");
                trayIcon = null;
            }
        }		
	}

	@Override
	public void processGo() throws ApplicationException {
	}

	@Override
	public void processGoVisual() throws ApplicationException {
		// The tray is used only when network mode and tray mode are both set and the platform
		// supports a system tray. The icon is installed before the window is hidden, and the window
		// stays shown if the icon could not be added. In every other case the window is shown.
		if (modeService.isNetworkMode() && modeService.isTrayMode() && SystemTray.isSupported()) {
			setupSystemTray();
			// Example: if the icon was added, trayIcon is non-null and setVisible(false) hides the
			// window; if AWTException left trayIcon null, setVisible(true) keeps it shown.
			Application.getInstance().setVisible(trayIcon == null);
		} else {
			Application.getInstance().setVisible(true);
		}		
	}

}
