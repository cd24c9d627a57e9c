package com.renreria.lisa.modules.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.tabs.TabbedViewsService;
import com.renreria.lisa.modules.gui.windowview.WindowViewService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Builds the main window: an application panel with the main view area in the center and a status
 * bar at the bottom. The main view is attached only when the go-visual event arrives.
 */
public class GuiModule extends Module implements GuiService {
    
    /**
     * These are not final because initialize may replace them with names from the module config.
     * Since they are static, a replacement applies to every instance.
     */
    private static String MAIN_VIEW_MANAGER = "guitabs";
    private static String GUI_MAIN_VIEW_MANAGER_PROPERTY_KEY = "gui.main.viewmanager";
    
    private static String MAIN_MENU_MODULE = "menu";
    private static String GUI_MAIN_MENU_PROPERTY_KEY = "gui.main.menumanager";
    
    
    private ViewManager mainViewManager = null;
    private MenuService mainMenuManager = null;
    private WindowViewService windowViewService = null;
    
    private JPanel applicationPanel;
    private JPanel mainPanel;

    private DebuggerService bug;
    
    private StatusBarPanel ourStatusBarPanel = null;
    
    private boolean guiWait = false;
    
    public GuiModule() {

    }
    
    @Override
    public ViewManager getMainViewManager() throws ApplicationException {
        if (this.mainViewManager == null)
            throw new ApplicationException("Main View Manager has not been specified.  Make sure that your module dependency is setup correctly.  You are calling this too early.");
        return this.mainViewManager;
    }
    
    public MenuService getMenuManager() throws ApplicationException {
        if (this.mainMenuManager == null)
            throw new ApplicationException("Main Menu Manager has not been specified.  Make sure that module dependencies are setup correctly.  This may have been called too early.");
        return this.mainMenuManager;
    }

    @Override
    public List<String> moduleDependencies() {
        // The names are read at call time, so an override set in initialize shows here only when
        // this is called afterwards.
        // "pngicons" (PNGIconsModule) registers the PNG icons, so it must be up before the many
        // modules that depend on gui ask the icon module for one.
        return Arrays.asList("properties", MAIN_VIEW_MANAGER, MAIN_MENU_MODULE, "debugger", "windowview", "pngicons");
    }

    @Override
    public void initialize(Properties moduleProperties) throws ApplicationException {
        
        bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
        bug.logMessage(this, "GUI module starting to initialize...");
        
        PropertiesService props = (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");
        
        
        // Register for the application go events so the main view is shown on the GUI at the correct time
        Application.getUtilities().getModuleManager().registerApplicationGoListener(new ApplicationGoListener() {

            @Override
            public void processGo() throws ApplicationException {
                // do nothing here
            }

            @Override
            public void processGoVisual() throws ApplicationException {
                // The main view is attached on this event rather than in initialize; processGo is
                // ignored.
                handleGoVisualEvent();
            }
        });
        
        // lets see if the main gui components were overriden
        bug.logMessage(this, "Looking for an override to the core GUI modules from the module config file...");
        if (moduleProperties.containsKey(GUI_MAIN_VIEW_MANAGER_PROPERTY_KEY)) {
            this.MAIN_VIEW_MANAGER = moduleProperties.getProperty(GUI_MAIN_VIEW_MANAGER_PROPERTY_KEY);
            bug.logMessage(this, "Found an override for the view manager: " + this.MAIN_VIEW_MANAGER);
        }
        if (moduleProperties.containsKey(GUI_MAIN_MENU_PROPERTY_KEY)) {
            this.MAIN_MENU_MODULE = moduleProperties.getProperty(GUI_MAIN_MENU_PROPERTY_KEY);
            bug.logMessage(this, "Found an override for the menu manager: " + this.MAIN_MENU_MODULE);
        }
        
        // Create the main tab view manager - the module that handles tabbing of main windows
        TabbedViewsService tabsService = (TabbedViewsService) Application.getUtilities().getModuleManager().getModule(this.MAIN_VIEW_MANAGER);
        // The configured view module must implement TabbedViewsService and the menu module must
        // implement MenuService, or the casts fail with ClassCastException.
        this.mainViewManager = tabsService.TabbedViewsFactory("Main Tab View", "Main Tabs");
        
        // setup the menu manager
        this.mainMenuManager = (MenuService) Application.getUtilities().getModuleManager().getModule(this.MAIN_MENU_MODULE);
        
        this.windowViewService = (WindowViewService) Application.getUtilities().getModuleManager().getModule("windowview");
        
        // setup the application panel
        applicationPanel = new JPanel();
        applicationPanel.setLayout(new java.awt.BorderLayout());
        
        // create our panel that we will use later on
        mainPanel = new JPanel();
        mainPanel.setLayout(new java.awt.BorderLayout());
        applicationPanel.add(mainPanel, java.awt.BorderLayout.CENTER);
        
        // setup the footer bar at the bottom of the window
        setupStatusBarFooter();
        
        // The window size is capped at the screen size. A 1366x768 screen gives 1280x768, and a
        // 1920x1200 screen gives 1280x1000.
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        int prefWidth = 1280;
        int prefHeight = 1000;
        int width = Math.min(prefWidth, ss.width);
        int height = Math.min(prefHeight, ss.height);
        
        Application.getJFrame().setExtendedState(Frame.MAXIMIZED_BOTH);
        Application.getJFrame().setBounds(0, 0, width, height);
        Application.getJFrame().getContentPane().add(applicationPanel, java.awt.BorderLayout.CENTER);
        
        bug.logMessage(this, "Done with initialization.");
        
    }

    @Override
    public void destroy() throws ApplicationException {
        
        // save away the size of the window so that we can restore it next startup of the app
        JFrame jFrame = Application.getJFrame();
        Rectangle bounds = jFrame.getBounds();

        PropertiesService props = (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");
        
        // The bounds are stored as strings under x, y, width and height for this module.
        props.setProperty(this, "x", bounds.x + "");
        props.setProperty(this, "y", bounds.y + "");
        props.setProperty(this, "width", bounds.width + "");
        props.setProperty(this, "height", bounds.height + "");
        
        
        // first, let's force the main tab manager to be "hidden" for proper shutdown to actually save state.
        View o = (View) this.mainViewManager;
        // The main view manager must also be a View. okayToHide comes before justHidden, as on a
        // normal hide.
        o.okayToHide();
        o.justHidden();
        
        // now make sure we dereference so that dependency graph does not keep things loaded
        this.mainViewManager = null;
        // After this, getMainViewManager and getMenuManager throw ApplicationException.
        this.mainMenuManager = null;
    }
    
    private void handleGoVisualEvent() throws ApplicationException {
        
        View mainView;
        
        try {
            // Casting null succeeds, so a missing manager is caught by the null check below. A
            // wrong type raises ClassCastException, which is caught here.
            mainView = (View) this.mainViewManager;
        } catch (Exception e) {
            throw new ApplicationException("Unable to typecast the main view manager into a view.  A proper View Manager must also implement the View interface!");
        }
        
        if (mainView == null)
            throw new ApplicationException("The main view manager reference is null during processing of the GO event.  The main view should have been setup already.");

        // notify the main view that it is about to be displayed
        mainView.aboutToShow();
        
        // get the components of this view that are contained in a JPanel
        JPanel mainViewJPanel = mainView.getJPanel();
        
        // just for good measure, let's request an update of the view
        mainView.requestUpdate();
        
        // add the new JPanel to the main application panel
        mainPanel.add(mainViewJPanel, java.awt.BorderLayout.CENTER);
        
        // okay, now let's revalidate the layout
        mainPanel.revalidate();
        // The panel is added after the frame is already built, so it needs a fresh layout and
        // redraw before it shows.
        mainPanel.repaint();
    }

    @Override
    public WindowViewService getWindowViewManager() throws ApplicationException {
        return this.windowViewService;
    }
    
    
    private void setupStatusBarFooter() {
        ourStatusBarPanel = new StatusBarPanel();
        
        // In the SOUTH slot BorderLayout uses only the preferred height, so the bar is 16 pixels
        // tall and as wide as the window.
        ourStatusBarPanel.setPreferredSize(new Dimension(16, 16));
        applicationPanel.add(ourStatusBarPanel, java.awt.BorderLayout.SOUTH);
        ourStatusBarPanel.statusLabel.setText("");
        
    }
    
    private void setStatusLed(boolean on) {
        // Red while in wait mode, green otherwise.
        if (on)
            ourStatusBarPanel.ledPanel.setBackground(Color.RED);
        else
            ourStatusBarPanel.ledPanel.setBackground(Color.GREEN);
        
        try {
          // paintImmediately draws synchronously, so the change shows before control returns to
          // the event loop. The repaint below still queues a normal redraw.
          ourStatusBarPanel.ledPanel.paintImmediately(0,0, ourStatusBarPanel.ledPanel.getWidth(), ourStatusBarPanel.ledPanel.getHeight());
        } catch (Exception e) {
          // if this panel is on hold, the above statement will throw an exception
          // and skip the repaint of the panel.  This solves the problems where 
          // the LED does not update its status when this happens.
        }
        
        ourStatusBarPanel.ledPanel.repaint();
    }
    
    
    private void setStatusText(String msg) {
        bug.logMessage(this, "msg: " + msg);
        ourStatusBarPanel.statusLabel.setText(msg);
        ourStatusBarPanel.validate();
        try {
            ourStatusBarPanel.statusLabel.paintImmediately(0, 0, ourStatusBarPanel.statusLabel.getWidth(), ourStatusBarPanel.statusLabel.getHeight());
        } catch (Exception e) {
          // if this panel is on hold, the above statement will throw an exception
          // and skip the repaint of the panel.  This solves the problems where 
          // the text does not update its status when this happens.
        }
        
        ourStatusBarPanel.statusLabel.repaint();
    }
    
    
    private String getStatusText() {
        return ourStatusBarPanel.statusLabel.getText();
    }
    
    
    private void setProgress(int num, int numTotal) {
        // The bar runs from 0 to numTotal. Leaving wait mode resets it with (0, 100).
        ourStatusBarPanel.progressBar.setMinimum(0);
        ourStatusBarPanel.progressBar.setMaximum(numTotal);
        ourStatusBarPanel.progressBar.setValue(num);
        
        try {
            ourStatusBarPanel.progressBar.paintImmediately(0, 0, ourStatusBarPanel.progressBar.getWidth(), ourStatusBarPanel.progressBar.getHeight());
        } catch (Exception e) {
           // if this panel is on hold, the above statement will throw an exception
           // and skip the repaint of the panel.  This solves the problems where 
           // the progress bar does not update its status when this happens.             
        }
        
        ourStatusBarPanel.progressBar.repaint();
    }

    @Override
    public synchronized void setGuiWait(boolean waitMode) {
        // only do if it is different then current set mode
        
        // we perform the if first so that we
        // don't change cursor if we are already waiting (for example)
        // this allows us to make sure we don't drop the wait for another modules wait processing
        // ie, if module A says wait then module B has a wait block in it, it won't stop module A from waiting.
        // this works only because we only return to default cursor when a OFF setting is received.
        
        // this may not be ideal in a multi-threaded app, where other threads are performing actions and the
        // subsequent OFF command alters the cursor.
        
        if (guiWait != waitMode) {
            bug.logMessage(this, "Gui wait set to: " + waitMode);
            
            guiWait = waitMode;
            
            if (waitMode) {
                Application.getJFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.setStatusLed(waitMode);
            } else {
                Application.getJFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                this.setStatusLed(waitMode);
                // Leaving wait mode also empties the progress bar and clears the status text.
                this.setProgress(0, 100);
                this.setStatusText("");
                
            }
        }
    }

    @Override
    public void setGuiWaitProgress(int num, int numTotal) {
        
        // This method auto opens wait mode if it is closed.
        if (!this.isGuiWait()) {
            // Entering wait mode here also switches the cursor and LED, so progress always appears
            // together with the wait indicator.
            this.setGuiWait(true);
        }
        this.setProgress(num, numTotal);
    }

    @Override
    public void setGuiWaitText(String msg) {
        
        // This method auto opens wait mode if it is closed.
        if (!this.isGuiWait()) {
            this.setGuiWait(true);
        }
        this.setStatusText(msg);
    }

    @Override
    public boolean isGuiWait() {
        return this.guiWait;
    }


    @Override
    public String getGuiWaitText() {
        // It is possible you might get the gui wait text when not in a wait state - but that is not our responsibility to check or perform.
        
        return this.getStatusText();
    }

}
